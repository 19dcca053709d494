/*
 * Bound service that owns the app's Bluetooth link and IM service. onCreate sets up the static
 * local broadcast manager, then Bluetooth (MyBluetooth reporting through a Messenger to
 * BluetoothHandler), then IM. It publishes the static instance last. Callers reach it through
 * MyBinder or getInstance, and the bt* and im* methods delegate to mBT and imServcie. onDestroy
 * stops both and clears the instance. The string constants name the local broadcasts that the
 * service and its handlers send.
 */
package com.fenrozo.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrozo.ChatMsgElement;
import com.fenrozo.FileContextStr;
import com.fenrozo.service.bluetooth.MyBluetooth;
import com.fenrozo.service.bluetooth.ProgressListener;
import com.fenrozo.service.xmpp.IMServiceOperation;
import com.fenrozo.service.xmpp.User;
import com.fenrozo.xmpp.extension.filetransfer.TransferProgressListener;

import java.io.File;
import java.util.ArrayList;

public class LocalService extends Service {

	private static final String TAG = "LocalService";
	/**
	 * Null until onCreate finishes and again after onDestroy, so callers of getInstance must check
	 * for null.
	 */
	private static LocalService instance = null;

	private MyBinder binder = new MyBinder();

	private Handler bt_handler = null;
	private Messenger bt_mesenger = null;
	private MyBluetooth mBT = null;

	private IMServiceOperation imServcie;
	private Handler imHandler;

	public static LocalService getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before initBlueTooth, since BluetoothHandler broadcasts through this static
		// field.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		initBlueTooth();
		initXMPP();
		// Assigned last so getInstance never hands out a service whose Bluetooth or IM parts are
		// still null.
		instance = this;
	}

	@Override
	public void onStart(Intent intent, int startid) {
	}

	@Override
	public void onDestroy() {
		// Both stops run before the instance is cleared, while mBT and imServcie are still set.
		btStopOperation(); // 关闭服务 断开蓝牙连接
		imStopOperation();
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps Service's default restart behaviour.
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_FINISH_FORALL = "com.Fenrozo.ACTION_FINISH_FORALL";
	public static final String ACTION_FINISH_FORPATH = "com.Fenrozo.ACTION_FINISH_FORPATH";
	public static final String ACTION_OFFLINE_PROGRESS = "com.Fenrozo.ACTION_OFFLINE_PROGRESS";
	public static final String ACTION_OFFLINE_FINISH = "com.fenrozo.ACTION_OFFLINE_FINISH";
	public static final String ACTION_SYNMSGFINISH = "com.fenrozo.ACTION_SYNMSGFINISH";
	@SuppressLint("HandlerLeak")
	public final static String ACTION_BLUETOOTH_STATE = "com.fenrozo.bluetooth_state";
	public final static String ACTION_BLUETOOTH_MANU_NEWFILE = "com.fenrozo.bluetooth.manu.newfile";
	public final static String ACTION_BLUETOOTH_AUTO_NEWFILE = "com.fenrozo.bluetooth.auto.newfile";
	public final static String ACTION_IM_CHAT_NEW_MESSAGE = "com.fenrozo.im.chat.newMessage";
	public final static String ACTION_IM_ROSTER_CHANGE = "com.fenrozo.im.roster.change";
	public final static String ACTION_IM_FILE_NEW_FILE = "com.fenrozo.im.file.newFile";
	public final static String ACTION_IM_MORE_CHATlOGS = "com.fenrozo.im.more.chatlogs";

	/**
	 * Package-private so BluetoothHandler in the same package can send through it.
	 */
	static LocalBroadcastManager localBroadcastManager = null;

	public static LocalBroadcastManager getLocalBroadcastManager() {
		return localBroadcastManager;
	}

	/**
	 * Local binder: the client gets the service object itself, which works only for clients in the
	 * same process.
	 */
	public class MyBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	private void initBlueTooth() {
		bt_handler = new BluetoothHandler(this);
		bt_mesenger = new Messenger(bt_handler);
		// Messages from Bluetooth arrive on the looper of the thread that ran onCreate, where
		// bt_handler was built.
		mBT = MyBluetooth.getInstance(bt_mesenger);
	}

	public final void btAutoOperation() {
		// Does nothing unless MyBluetooth's auto flag is set.
		if (MyBluetooth.getAutoFlag())
			mBT.autoConnectBlueTooth();
	}

	public final void btManuOperation(String address) {
		// The address must be a valid hardware address such as "00:11:22:AA:BB:CC", or
		// getRemoteDevice throws IllegalArgumentException.
		mBT.manuConnectBlueTooth(BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address));
	}

	public final void btManuTransferNewEcgs(ArrayList<String> Ecgs,
			ProgressListener proValue) {
		// Forwards the file list and progress callback to MyBluetooth.
		mBT.manuTransferNewECGs(Ecgs, proValue);
	}

	public final void btStopOperation() {
		// Also called from onDestroy, so it closes the Bluetooth link whenever the service is
		// destroyed.
		mBT.stopBlueTooth();
	}

	private void initXMPP() {
		imHandler = new ImHandler();
		// The IM service receives this service as its context, plus the handler built just above.
		imServcie = IMServiceOperation.getInstance(this, imHandler);
	}

	public void imLoginSuccess() {
		// Called by clients after a login has succeeded, so the IM service can begin its
		// post-login work.
		imServcie.loginOperationSuccess();
	}

	private void imStopOperation() {
		imServcie.stop();
	}

	public void imUpLoadECGFile(ChatMsgElement msgEle,File file,  
			FileContextStr filestr, User userMe, User userWith,
			TransferProgressListener transferProgress, boolean transferState) {
		// Passes every argument through unchanged, including the transferState flag.
		imServcie.upLoadECGFile(msgEle,file, filestr, userMe, userWith, transferProgress,
				transferState);
	}

	public void imDownLoadECGFile(User userMe, User userWith, File localfile,
			ChatMsgElement chatMsgEle, TransferProgressListener transferProgress) {
		// Same pass-through for downloads into the given local file.
		imServcie.downLoadECGFile(userMe, userWith, localfile, chatMsgEle,
				transferProgress);
	}

}

/*
 * Wraps the Bluetooth layer in one singleton that owns a manual worker (OperationManu) and an
 * automatic worker (BtOperationAuto), plus a static connection state that the workers also write.
 * getInstance must run before any instance method, since it hands the Messenger to both workers.
 * Each connect method stops both workers first, so manual and automatic connecting exclude each
 * other. Events go back as Messenger messages, and the data itself is read afterwards through
 * static getters that throw ValueNullpointException until it exists.
 */
package com.fenrozo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Messenger;
import android.util.Log;

import com.fenrozo.ECGTreeNode;
import com.fenrozo.FileDate;
import com.fenrozo.MyApp;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class MyBluetooth {

	/******* 包含蓝牙内的操作 手动 自动 ************/
	private OperationManu mOperationManu;
	private BtOperationAuto mOperationAuto;

	/************* 蓝牙的相关东西 **********************/
	private Messenger mMessenger;
	private static final boolean D = true;
	private static final String TAG = "dmtBlueTooth";
	public static final String BLUETOOTH_FLAG_AUTOCONNECT = "BLUETOOTH_STATE_AUTOCONNECT";
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_address";
	public static final String TOAST = "toast";
	public static final boolean FLAG_BT_AUTO_CONNECT = true;
	public static final boolean FLAG_BT_MANUAL_CONNECT = false;
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_MANU_NEWFILE = 6; // 获取到了最新的文件名
	public static final int MESSAGE_AUTO_NEWFILE_START = 7; // 开始连接最新的文件名
	public static final int MESSAGE_AUTO_NEWFILE = 8; // 下载最新的文件成功

	/**
	 * State codes are kept in mState and sent as arg1 of MESSAGE_STATE_CHANGE; the values are 0,
	 * 3, 4, 5 and 11, so compare them against the constants and not as a range.
	 */
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_MANU_CONNECTING = 3; // now initiating an
														// ACTION connection
	public static final int STATE_MANU_COMMUNICATE = 4; // now connected to a
														// remote device
	public static final int STATE_AUTO_CONNECTING = 5; // 当前手机后台正在
														// 自动连接最新文件和自动连接
	private static int mState; // 当前手机的蓝牙连接状态 ，用于标识当前是否在后台连接蓝牙，如果那边在后台连接，那么则不用去连接

	public static final int STATE_BLUETOOTH_NOT_OPEN = 11; // 蓝牙未打开

	// Unique UUID for this application
	static final UUID MY_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Both UUIDs are equal, and OperationManu connects with the secure one only.
	 */
	static final UUID MY_UUID_INSECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Created eagerly, but the workers and the Messenger stay null until getInstance fills them
	 * in; OperationManu also locks this object.
	 */
	static MyBluetooth instance = new MyBluetooth();

	/**
	 * Every call replaces the Messenger on the shared singleton and on both workers, so the latest
	 * caller receives all later messages. With the adapter on, getAutoFlag returns true, so each
	 * call sets STATE_AUTO_CONNECTING and starts the automatic worker.
	 */
	public static MyBluetooth getInstance(Messenger messenger) {
		instance.mMessenger = messenger;
		instance.mOperationManu = OperationManu.getInstance(instance.mMessenger);
		instance.mOperationAuto = BtOperationAuto
				.getInstance(instance.mMessenger);
		if (getBlueToothState()) {
			if (getAutoFlag()) {
				instance.setConnectState(STATE_AUTO_CONNECTING); // 切换为自动连接后台
				BtOperationAuto.getBtAutoConnectMap();
				instance.mOperationAuto.start();
			} else {
				instance.setConnectState(STATE_NONE);
			}
		}
		else{
			instance.setConnectState(STATE_BLUETOOTH_NOT_OPEN);
		}
	
		return instance;
	}

	private MyBluetooth() {
		if (getBlueToothState()) {
			setConnectState(STATE_NONE);
		} else {
			setConnectState(STATE_BLUETOOTH_NOT_OPEN);
		}
		instance = this;
	}

	/**
	 * 找到当前手机的打开蓝牙状态
	 * 
	 * @return true/false
	 */
	public static boolean getBlueToothState() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/**
	 * 自动连接蓝牙的标示，始终返回 true
	 */
	public static boolean getAutoFlag() {
		return true;
	}

	/**
	 * 在SharedPreferences中保存自动连接蓝牙的标示
	 * 
	 */
	public static final boolean setAutoFlag(boolean flag) {
		SharedPreferences.Editor editor = MyApp.getInstance().getSp().edit();
		editor.putBoolean(BLUETOOTH_FLAG_AUTOCONNECT, flag);
		return editor.commit();
	}

	public static final int getConnectState() {
		return mState;
	}

	/**
	 * 设置当前蓝牙的状态，只允许包内访问
	 */
	static final void setConnectState(int state) {
		// Also called from OperationManu's threads and by its stop, so the value is whatever the
		// latest writer stored.
		mState = state;
	}

	/**
	 * stop 所有蓝牙 的执行程序
	 */
	public final synchronized void stopBlueTooth() {
		if (D)
			Log.i(TAG, "stopBlueTooth()");
		mOperationManu.stop();
		mOperationAuto.stop();
	}

	/**
	 * connect to some specific bluetooth device
	 * 
	 * @param btDevice
	 */
	public final synchronized void manuConnectBlueTooth(BluetoothDevice btDevice) {
		if (D)
			Log.i(TAG, "connectBlueTooth()");
		// Stopping both workers first means a running automatic connection is dropped. The
		// ConnectThread then reports back with MESSAGE_STATE_CHANGE, MESSAGE_TOAST or
		// MESSAGE_MANU_NEWFILE.
		stopBlueTooth();
		mOperationManu.start(btDevice);
	}

	/**
	 * returns the new ECG files found on the connected device
	 * 
	 * @throws ValueNullpointException
	 */
	public static ArrayList<FileDate> manuGetNewEcgs()
			throws ValueNullpointException {
		// Static, so it needs no getInstance; it returns the list from the last connection that
		// got as far as the file list.
		return OperationManu.getNewEcgs();
	}

	/**
	 * 下载最新的文件
	 */
	public final synchronized boolean manuTransferNewECGs(
			ArrayList<String> strAllEcgs, ProgressListener pro) {
		if (D)
			Log.i(TAG, "askForNewFile()");
		// Returns as soon as the transfer thread starts, and the result is always false; progress
		// and the final node reach pro instead.
		mOperationManu.transferNewFile(strAllEcgs, pro);
		return false;
	}

	public final void manuShutdownNewFileThread() {
		if (D)
			Log.i(TAG, "shutdownNewFileThread()");
		// Goes through OperationManu.stop, so it closes the whole connection, not just the
		// transfer.
		mOperationManu.cancleTransferNewFile();
	}

	/**
	 * 用于自动连接蓝牙，在不停的运行
	 */
	public final synchronized void autoConnectBlueTooth() {
		if (D)
			Log.i(TAG, "autoConnectBlueTooth()");
		stopBlueTooth();
		mOperationAuto.start();
	}

	public final static Map<String, Boolean> getBtAutoConnectMap() {
		return BtOperationAuto.getBluetoothMap();
	}

	/**
	 * 更新Auto Connect Bluetooth Map
	 * 
	 * @param address
	 */
	public final static Map<String, Boolean> updateBtAutoAddress(String address) {
		return BtOperationAuto.updateBtAutoAddress(address);
	}

	/**
	 * 返回自动连接到的最新的ECG
	 * 
	 * @throws ValueNullpointException
	 */
	public static ECGTreeNode autoGetLatestECG() throws ValueNullpointException {
		return BtOperationAuto.getLastECGNode();
	}

}

/*
 * Runs a manual Bluetooth session on two threads that share one socket and its streams.
 * ConnectThread opens an RFCOMM socket and asks the device for its serial number, user name and
 * file tree. It stores the resulting list in the static mNewEcgs and then sends
 * MESSAGE_MANU_NEWFILE. TransferFileThread needs those open streams to fetch each requested ECG,
 * and it tears the connection down when it ends. setState stores a state in MyBluetooth and also
 * sends it, while stop and cancle reset it to STATE_NONE without sending anything.
 */
package com.fenrozo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fenrozo.ECGTreeNode;
import com.fenrozo.FileDate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class OperationManu {

	private static final String TAG = "OperationManu";
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	private static final BluetoothAdapter mAdapter = BluetoothAdapter
			.getDefaultAdapter();

	private Messenger mMessenger;
	private BluetoothSocket mmSocket;

	/******** Thread Related ******************/
	public static final int AUTO_CONNECT_DELATE_TIME = 10000;
	private ConnectThread mConnectThread;
	private TransferFileThread mTransThread;
	/**
	 * Static so that the static getNewEcgs can read it. It stays null until the first connection
	 * reaches connected(), and stop never clears it.
	 */
	private static ArrayList<FileDate> mNewEcgs = null;

	private OperationManu() {
	}

	private static OperationManu instance = new OperationManu();

	/**
	 * Rebinds the Messenger on the shared instance. The threads read mMessenger at the moment they
	 * send, so a rebind also redirects messages from threads that are already running.
	 */
	static OperationManu getInstance(Messenger messenger) {
		instance.mMessenger = messenger;
		return instance;
	}

	/**
	 * 设置当前蓝牙的状态
	 * 
	 * @param state
	 */
	private synchronized void setState(int state) {
		// The state is stored before it is sent, so a receiver that calls getConnectState on this
		// message sees the new value.
		MyBluetooth.setConnectState(state);
		try {
			mMessenger.send(Message.obtain(null, MyBluetooth.MESSAGE_STATE_CHANGE,
					state, -1));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	void start(BluetoothDevice btDevice) {
		// Uses the same monitor as MyBluetooth's synchronized methods, which already hold it when
		// they call in. stop runs first so the previous socket is closed before the new thread
		// creates its own.
		synchronized (MyBluetooth.instance) {
			stop();
			mConnectThread = new ConnectThread(btDevice);
			mConnectThread.start();
		}
	}

	/**
	 * operations to stop the thread with single instance
	 */
	void stop() {
		synchronized (MyBluetooth.instance) {
			// closeBlueTooth gets the output stream while the socket is still open. Closing the
			// socket afterwards makes a connect() still blocked in ConnectThread throw
			// IOException.
			if (mmOutStream != null)
				BluetoothCommands.closeBlueTooth(mmOutStream);
			if (mTransThread != null) {
				mTransThread.cancle();
				mTransThread = null;
			}
			if (mConnectThread != null) {
				mConnectThread.cancle();
				mConnectThread = null;
			}
			try {
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			MyBluetooth.setConnectState(MyBluetooth.STATE_NONE);
		}
	}

	/**
	 * 得到当前心电图的新值列表，尚未获取时抛出异常
	 */
	static final ArrayList<FileDate> getNewEcgs()
			throws ValueNullpointException {
		if (mNewEcgs == null)
			throw new ValueNullpointException();
		else
			return mNewEcgs;
	}

	/**
	 * 传输最新的文件
	 * 
	 * @param strAllEcgs
	 * @param pro
	 */
	void transferNewFile(ArrayList<String> strAllEcgs, ProgressListener pro) {
		// Cancelling only clears the old thread's run flag, which it checks between files, so its
		// current file request finishes first.
		if (mTransThread != null) {
			mTransThread.cancle();
			mTransThread = null;
		}
		mTransThread = new TransferFileThread(strAllEcgs, pro);
		mTransThread.start();
	}

	/**
	 * 关闭当前线程和蓝牙连接
	 */
	void cancleTransferNewFile() {
		stop();
	}

	/**
	 * 连接蓝牙设备并获取最新心电图列表的线程
	 * 
	 */
	private class ConnectThread extends Thread {
		private BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice btDevice) {
			mmDevice = btDevice;
		}

		@Override
		public void run() {
			// Connecting is announced before any check, so each failure below is followed by the
			// toast and STATE_NONE from connectFail.
			setState(MyBluetooth.STATE_MANU_CONNECTING);

			if (MyBluetooth.getBlueToothState() == false) {
				connectFail();
				return;
			}
			try {
				mmSocket = mmDevice
						.createRfcommSocketToServiceRecord(MyBluetooth.MY_UUID_SECURE);
			} catch (IOException e) {
				connectFail();
				return;
			}
			// An active discovery scan slows RFCOMM connection setup, so it is cancelled before
			// connect.
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
			} catch (IOException e) {
				connectFail();
				return;
			}
			connected();
		}

		/**
		 * operation after connect successfully
		 */
		private void connected() {
			String sn = BluetoothCommands
					.GetSn(mmInStream, mmOutStream);
			// A null or empty serial number counts as a failed handshake even though the socket
			// connected, and connectFail then closes the socket.
			if (sn == null || sn.equals("")) {
				connectFail();
				return;
			}
			setState(MyBluetooth.STATE_MANU_COMMUNICATE);
			String userName = BluetoothCommands.GetUsername(mmInStream,
					mmOutStream);
			String strTree = BluetoothCommands.GetTree(mmInStream,
					mmOutStream);
			// get the file info as Ecg on phone side
			mNewEcgs = BluetoothCommands.GetNewFile(strTree, sn,
					userName);
			// The message carries no data; receivers read the list through
			// MyBluetooth.manuGetNewEcgs, which returns the mNewEcgs written just above.
			try {
				mMessenger.send(Message.obtain(null,
						MyBluetooth.MESSAGE_MANU_NEWFILE));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the connect thread itself and keeps this order: toast, then the STATE_NONE
		 * message, then closing the socket through cancle.
		 */
		private void connectFail() {
			try {
				Message msg = Message.obtain(null, MyBluetooth.MESSAGE_TOAST);
				Bundle bundle = new Bundle();
				bundle.putString(MyBluetooth.TOAST,
						"Unable to connect device");
				msg.setData(bundle);
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			setState(MyBluetooth.STATE_NONE);
			cancle();
		}

		/**
		 * mmSocket and mmOutStream belong to the outer class, so this also closes a connection
		 * that a TransferFileThread is using.
		 */
		public void cancle() {
			if (mmOutStream != null)
				BluetoothCommands.closeBlueTooth(mmOutStream);
			try {
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			MyBluetooth.setConnectState(MyBluetooth.STATE_NONE);
		}
	}

	private class TransferFileThread extends Thread {
		private ArrayList<String> mEcgs;
		private ProgressListener mproValues;
		/**
		 * volatile, so a cancle from another thread is seen at the next loop check.
		 */
		private volatile boolean stateRun = true;

		public TransferFileThread(ArrayList<String> strAllEcgs,
				ProgressListener pro) {
			mEcgs = strAllEcgs;
			mproValues = pro;
		}

		@Override
		public void run() {
			ECGTreeNode node = null;
			for (int i = 0; i < mEcgs.size(); i++) {
				if (stateRun == false)
					return;

				// Progress starts at the third file and uses integer division: for 4 files it
				// reports 50, then 75. It never reports 100, so progressfinish is what marks
				// completion.
				if (i>1&&mproValues != null) {
					mproValues.setProgressValues(i * 100 / mEcgs.size());
				}

				// Colons are removed from each name, and the loop index is passed along with it.
				ECGTreeNode ecgNode = BluetoothCommands.GetECG(
						mEcgs.get(i).replace(":", ""), i, mmInStream,
						mmOutStream);
				// keep the last successfully transferred node
				if (ecgNode != null)
					node = ecgNode;
			}
			// A cancelled run returns out of the loop before reaching this point, so it calls
			// neither progressfinish nor stop. node is null if the list was empty or every GetECG
			// returned null.
			if (mproValues != null) {
				mproValues.progressfinish(node);
			}
			// stop also closes the shared socket, so any later transfer needs a new manual
			// connection.
			OperationManu.this.stop();
		}

		public void cancle() {
			stateRun = false;
		}
	}

}

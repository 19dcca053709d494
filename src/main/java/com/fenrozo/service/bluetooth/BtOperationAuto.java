/*
 * Runs a background loop that finds paired devices named "dmt" and selects the one flagged for
 * auto-connect. That address is persisted in shared preferences, and the first device found is
 * used when none is saved. The loop connects over RFCOMM, fetches one record through
 * BluetoothCommands.autoOperationGetECG, sends EXIT_CMD and closes the socket, then waits five
 * seconds and repeats. Connection state and new-record notices go to the Messenger given to
 * getInstance. start and stop lock on MyBluetooth.instance so only one loop thread is current.
 */
package com.fenrozo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.fenrozo.ECGTreeNode;
import com.fenrozo.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

class BtOperationAuto {
	@SuppressWarnings("unused")
	private final static String TAG = "OperationAuto";
	private Messenger mMessenger;
	private BluetoothAdapter btAdapter;
	private final static BtOperationAuto instance = new BtOperationAuto();
	private Timer mBluetoothConnectionTimer = null;
	private InnerThread mthread;
	/**
	 * Maps address to its auto-connect flag. It is static and returned directly by the getters, so
	 * callers see later changes.
	 */
	private static Map<String, Boolean> autoConnectAddress = new HashMap<String, Boolean>();
	/**
	 * Node from the most recent fetch attempt; it is reset to null when that attempt yields
	 * nothing.
	 */
	private static ECGTreeNode latestEcgNode = null;
	private static final String SP_BT_AUTO_ADDRESS = "bluetoothAutoConnectAddress";

	private BtOperationAuto() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Each call replaces the messenger, so later messages go to the most recent caller.
	 */
	static BtOperationAuto getInstance(Messenger mMessenger) {
		instance.mMessenger = mMessenger;
		return instance;
	}

	/**
	 * Rebuilds the map from scratch, matching the saved address case-insensitively. If the saved
	 * address is not among the paired devices, the first key in HashMap iteration order becomes
	 * the auto device and is saved. With no matching device nothing is saved.
	 */
	static Map<String, Boolean> getBtAutoConnectMap() {
		autoConnectAddress.clear();
		String autoAddress = MyApp.getInstance().getSp().getString(
				SP_BT_AUTO_ADDRESS, "");
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices();
		boolean flagHaveAutoDevice = false;
		for (BluetoothDevice bluetoothDevice : devices) {
			if ("dmt".equalsIgnoreCase(bluetoothDevice.getName())) {
				String innerAddress = bluetoothDevice.getAddress();
				if (innerAddress.equalsIgnoreCase(autoAddress)) {
					flagHaveAutoDevice = true;
					autoConnectAddress.put(innerAddress, true);
				} else
					autoConnectAddress.put(innerAddress, false);
			}

		}
		if (!flagHaveAutoDevice && !autoConnectAddress.isEmpty()) {
			String newAutoAddress = autoConnectAddress.keySet().iterator()
					.next();
			autoConnectAddress.put(newAutoAddress, true);
			SharedPreferences.Editor edit = MyApp.getInstance().getSp().edit();
			edit.putString(SP_BT_AUTO_ADDRESS, newAutoAddress);
			edit.commit();
		}
		return autoConnectAddress;
	}

	static Map<String, Boolean> getBluetoothMap() {
		return autoConnectAddress;
	}

	/**
	 * Saves the address even if it is not in the map; in that case every flag becomes false.
	 */
	static Map<String, Boolean> updateBtAutoAddress(String address) {
		SharedPreferences.Editor edit = MyApp.getInstance().getSp().edit();
		edit.putString(SP_BT_AUTO_ADDRESS,address);
		edit.commit();
		for (Map.Entry<String, Boolean> element : autoConnectAddress.entrySet()) {
			if (element.getKey().equalsIgnoreCase(address))
				element.setValue(true);
			else
				element.setValue(false);
		}
		return autoConnectAddress;
	}

	/**
	 * Stops any running thread before starting a new one, under the same lock.
	 */
	void start() {
		synchronized (MyBluetooth.instance) {
			stop();

			mthread = new InnerThread();
			mthread.start();
		}
	}

	/**
	 * Only clears the thread's run flag. The thread exits after its current connection attempt or
	 * five-second sleep ends.
	 */
	void stop() {
		synchronized (MyBluetooth.instance) {
			if (mthread != null) {
				mthread.cancelBtConn();
				mthread = null;
			}
		}
		MyBluetooth.setConnectState(MyBluetooth.STATE_NONE);
	}

	/**
	 * Throws instead of returning null so callers must handle a missing record.
	 */
	static ECGTreeNode getLastECGNode() throws ValueNullpointException {
		if (latestEcgNode == null) {
			throw new ValueNullpointException();
		}
		return latestEcgNode;
	}

	/**
	 * Sends MESSAGE_STATE_CHANGE with the state as arg1.
	 */
	private synchronized void setState(int state) {
		MyBluetooth.setConnectState(state);
		try {
			mMessenger.send(Message.obtain(null,
					MyBluetooth.MESSAGE_STATE_CHANGE, state, -1));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private class InnerThread extends Thread {
		private LinkedList<String> mMultiDevice = new LinkedList<String>();
		/**
		 * Volatile so a cancel from another thread is seen by the loop.
		 */
		private volatile boolean stateRun = true;

		@Override
		public void run() {
			while (stateRun) {
				setState(MyBluetooth.STATE_AUTO_CONNECTING);
				if (!MyBluetooth.getBlueToothState()) {
					return;
				}
				mMultiDevice.clear();
				// Saved addresses are unique keys, so at most one entry is flagged and the list
				// holds zero or one address.
				getBtAutoConnectMap();
				Set<Map.Entry<String, Boolean>> autoConnectEntry = autoConnectAddress
						.entrySet();
				for (Map.Entry<String, Boolean> item : autoConnectEntry) {
					if (item.getValue())
						mMultiDevice.add(item.getKey());
				}
				while (!mMultiDevice.isEmpty()) {
					if (stateRun == false) {
						break;
					}
					autoConnectDevice();
				}
				try {
					sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// stopped: report it unless another run has taken over meanwhile
			if (MyBluetooth.getConnectState() == MyBluetooth.STATE_NONE)
				setState(MyBluetooth.STATE_NONE);
		}

		/**
		 * A fresh inner object per attempt keeps each connection's socket and streams separate.
		 */
		private void autoConnectDevice() {
			String deviceAddress = mMultiDevice.getFirst();
			mMultiDevice.remove(deviceAddress);
			new inner().connecting(deviceAddress);
		}

		public void cancelBtConn() {
			stateRun = false;
		}

		private class inner {
			BluetoothSocket socket = null;
			InputStream mmInStream = null;
			OutputStream mmOutStream = null;

			/**
			 * A socket creation failure returns silently. A connect failure closes what was opened
			 * and ends this attempt.
			 */
			public void connecting(String deviceAddress) {
				BluetoothDevice btdDevice = btAdapter
						.getRemoteDevice(deviceAddress);
				try {
					socket = btdDevice
							.createRfcommSocketToServiceRecord(MyBluetooth.MY_UUID_SECURE);
				} catch (IOException e) {
					return;
				}
				// Make a connection to the BluetoothSocket
				// Always cancel discovery before connecting
				btAdapter.cancelDiscovery();
				try {
					// Connect the device through the socket. This will block
					// until it succeeds or throws an exception
					socket.connect();
					// Get the BluetoothSocket input and output streams
					mmInStream = socket.getInputStream();
					mmOutStream = socket.getOutputStream();
				} catch (IOException e) {
					// Resolves to inner's own stop, which closes this socket, not to
					// BtOperationAuto.stop.
					stop();

					return;
				}
				getFileFromBluetooth();
			}

			/**
			 * Also sets ECGTreeNode.currOpenNode and sends two messages, but only when a record
			 * arrived.
			 */
			private void getFileFromBluetooth() {
				ECGTreeNode ecgNode = BluetoothCommands.autoOperationGetECG(
						mmInStream, mmOutStream);
				if (ecgNode != null) {
					latestEcgNode = ecgNode;
				} else {
					latestEcgNode = null;
				}
				try {
					mmOutStream.write(BluetoothCommands.EXIT_CMD);
					mmOutStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Closes this connection's streams and socket after the exit command is sent.
				stop();

				if (mMessenger != null && latestEcgNode != null) {
					ECGTreeNode.currOpenNode = latestEcgNode;
					try {
						mMessenger.send(Message.obtain(null,
								5,
								latestEcgNode));
						mMessenger.send(Message.obtain(null,
								MyBluetooth.MESSAGE_AUTO_NEWFILE,
								latestEcgNode));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

			/**
			 * Nulls each field after closing, so a second call does nothing. A failing close skips
			 * the rest.
			 */
			public void stop() {
				try {
					if (mmOutStream != null) {
						mmOutStream.close();
						mmOutStream = null;
					}
					if (mmInStream != null) {
						mmInStream.close();
						mmInStream = null;
					}
					if (socket != null) {
						socket.close();
						socket = null;
					}
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	}
}

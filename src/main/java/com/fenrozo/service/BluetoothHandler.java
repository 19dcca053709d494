/*
 * Runs on the looper of the thread that built it and receives MyBluetooth's messages through the
 * Messenger that LocalService wraps around it. It turns state changes and new-file events into
 * local broadcasts. For automatic new files it first tries an upload and reports the outcome, then
 * broadcasts.
 */
package com.fenrozo.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fenrozo.activity.ChatActivity;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.service.bluetooth.MyBluetooth;

class BluetoothHandler extends Handler {
	public static String TAG = "BTServiceHandler";
	private LocalService mService;

	public BluetoothHandler(LocalService mService) {
		this.mService = mService;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// The three listed states all send the same action, and other states send nothing. The
		// intent carries no extras, so receivers cannot tell the state from it.
		case MyBluetooth.MESSAGE_STATE_CHANGE:
			// connection state changes
			switch (msg.arg1) {
			case MyBluetooth.STATE_NONE:
				bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_STATE);
				break;
			case MyBluetooth.STATE_MANU_COMMUNICATE:
				bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_STATE);
				break;
			case MyBluetooth.STATE_AUTO_CONNECTING:
				bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_STATE);
				break;
			default:
				break;
			}
			break;
		case MyBluetooth.MESSAGE_MANU_NEWFILE:
			bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_MANU_NEWFILE);
			break;
		case MyBluetooth.MESSAGE_AUTO_NEWFILE:
			// The upload runs synchronously on this handler's thread before the broadcast. Any
			// code other than success is appended to the toast text.
			int result = ChatActivity.sendFileAutomatic();
			if (result != ChatActivity.SENDFILEAUTO_SUCCESS) {
				MainActivity.MessageToast("新蓝牙记录获取，但未能自动上传：" + result);
			} else {
				MainActivity.MessageSoundVibration("成功上传记录");
			}
			bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_AUTO_NEWFILE);
			break;
		}
	}

	private void bluetoothBroadcast(String action) {
		Intent myCommunicationIntent = new Intent();
		myCommunicationIntent.setAction(action);
		// Uses the static manager that LocalService.onCreate assigns before it builds this
		// handler.
		LocalService.localBroadcastManager.sendBroadcast(myCommunicationIntent);
	}
}

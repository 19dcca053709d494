package com.fenrozo.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fenrozo.activity.ChatActivity;
import com.fenrozo.activity.MainActivity;

class BluetoothHandler extends Handler {
	public static String TAG = "BTServiceHandler";
	private LocalService mService;

	public BluetoothHandler(LocalService mService) {
		this.mService = mService;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// connection state changes
			switch (msg.arg1) {
			case 0:
				bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_STATE);
				break;
			case 4:
				bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_STATE);
				break;
			case 5:
				bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_STATE);
				break;
			default:
				break;
			}
			break;
		case 6:
			bluetoothBroadcast(LocalService.ACTION_BLUETOOTH_MANU_NEWFILE);
			break;
		case 8:
			int result = ChatActivity.sendFileAutomatic();
			if (result != 1) {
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
		LocalService.localBroadcastManager.sendBroadcast(myCommunicationIntent);
	}
}

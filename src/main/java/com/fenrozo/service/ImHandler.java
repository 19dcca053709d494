/*
 * Handler given to the IM service; every message falls through to Handler's empty default.
 */
package com.fenrozo.service;

import android.os.Handler;
import android.os.Message;

class ImHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

}

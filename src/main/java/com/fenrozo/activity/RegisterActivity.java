package com.fenrozo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.WhatsnewDoor;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.IMServiceOperation;
import com.fenrozo.service.xmpp.ListenerLoginState;

import java.util.HashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;

public class RegisterActivity extends Activity {
	public static final String TAG = "RegisterActivity";
	private LocalService mLocalService;
	private Handler mHandler;

	private RelativeLayout mRLProgress;
	private EditText mPassword;
	private Button mRegister; //注册按钮
	private EditText mPasswordAgain; //再次输入密码
	public static EditText mUser; //用户名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		System.out.println("======进入了注册界面========");

		// Replaces the thread policy for the UI thread with one that detects network use.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
		StrictMode.setThreadPolicy(policy);

		mUser = (EditText) findViewById(R.id.register_user_edit);
		mPassword = (EditText) findViewById(R.id.register_passwd_edit);
		mRegister = (Button) findViewById(R.id.register_btn);
		mPasswordAgain = (EditText) findViewById(R.id.register_passwd_edit_again);
		mHandler = new Handler();
		mRLProgress = (RelativeLayout) findViewById(R.id.progressRL);
		initLocalService();
		mRegister.setOnClickListener(new RegisterOnClickListener());
	}

	@Override
	protected void onDestroy() {
		// Unbinds before the base class tears the activity down.
		unbindLocalService();
		super.onDestroy();
	};

	private class MListenerLoginState extends ListenerLoginState {
		@Override
		public void success(boolean flagFristLogin) {
			setProgressVisibility(false);
			// mLocalService stays null until the binding in initLocalService completes.
			mLocalService.imLoginSuccess();
			if (flagFristLogin) {
				ConversationActivity.setFlagUserFirstLogin(true);
				Intent toIntent = new Intent(RegisterActivity.this, WhatsnewDoor.class);
				startActivity(toIntent);
			} else {
				Intent toIntent = new Intent(RegisterActivity.this, WhatsnewDoor.class);
				startActivity(toIntent);
			}
			toastMessage(getString(R.string.LoginSuccess));
		}
		@Override
		public void fail(int errorCode) {
			// Codes at or above the number of LoginState constants show no message but still hide
			// the progress view.
			if (errorCode < LoginState.values().length) {
				switch (LoginState.values()[errorCode]) {
					case LOGIN_SERVER_FAILD:
						toastMessage(getString(R.string.LoginFail1));
						break;
					case LOGIN_AUTH_FAILD:
						toastMessage(getString(R.string.LoginFail2));
						break;
					case LOGIN_OTHER_PHONE:
						toastMessage(getString(R.string.OtherLogin));
						break;
					default:
						break;
				}
			}
			// The progress view is hidden one second after the failure, blocking whichever thread
			// called fail.
			try {
				Thread.sleep(1000);
				setProgressVisibility(false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posting through mHandler, created on the UI thread in onCreate, lets the worker thread show
	 * toasts and change views.
	 */
	private void toastMessage(final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void setProgressVisibility(final boolean visible) {
		mHandler.post(new Runnable() {
			public void run() {
				if (visible) {
					mRLProgress.setVisibility(View.VISIBLE);
				} else {
					mRLProgress.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	private void setRegisterClickable(final boolean clickable) {
		mHandler.post(new Runnable() {
			public void run() {
				mRegister.setClickable(clickable);
			}
		});
	}

	/**
	 * Sets mLocalService once the bind completes; this happens asynchronously after onCreate
	 * returns.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalService.MyBinder binder = (LocalService.MyBinder) service;
			mLocalService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private void initLocalService() {
		Intent serviceIntent = new Intent(this, LocalService.class);
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unbindLocalService() {
		unbindService(mServiceConnection);
	}
	
	public void clickRegister_Back(View src) {
		Intent intent = new Intent(this, MainActivity.class);
		// Brings an existing MainActivity to the front instead of stacking a new one; finish then
		// removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
	private class RegisterOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only empty fields after trimming are rejected below; whitespace-only input counts as
			// empty.
			if (mUser.getText().toString() == null || mPassword.getText().toString() == null || mPasswordAgain.getText().toString() == null) {
				Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.UserAndPwdNotEmpty), Toast.LENGTH_SHORT).show();
				return;
			} else {
				String userName = mUser.getText().toString().trim();
				String password = mPassword.getText().toString().trim();
				String passwordAgain = mPasswordAgain.getText().toString().trim();
				if (!userName.equals("") && !password.equals("") && !passwordAgain.equals("")) {
					if (!password.equals(passwordAgain)) {
						Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.PwdIsDiff), Toast.LENGTH_SHORT).show();
						return;
					} else {
						mRegister.setClickable(false);
						// Disabled here on the UI thread; every outcome in the worker re-enables
						// it through the handler.
						new Thread() {// 连接与等待注册结果不在UI线程中进行
							@Override
							public void run() {
								if (!IM.sXmppConnection.isConnected()) {
									try {
										IM.sXmppConnection.connect();
									} catch (XMPPException e) {
										// Only error code 502 returns early; any other connect
										// failure falls through to the isConnected check below.
										if (e.getXMPPError() != null && e.getXMPPError().getCode() == 502) { // 服务器无法访问
											toastMessage(RegisterActivity.this.getString(R.string.LoginFail1));
											setRegisterClickable(true);
											return;
										} else {
											e.printStackTrace();
										}
									}
								}

								if (!IM.sXmppConnection.isConnected()) {
									toastMessage(RegisterActivity.this.getString(R.string.LoginFail1));
									setRegisterClickable(true);
								} else {
									PacketCollector collector = null;
									Registration reg = new Registration();
									reg.setType(IQ.Type.SET);
									reg.setTo(IM.sXmppConnection.getServiceName());
									reg.setAttributes(new HashMap<String, String>());
									reg.getAttributes().put("username", userName);
									reg.getAttributes().put("password", password);

									reg.getAttributes().put("android", "geolo_createUser_android");
									PacketFilter filter = new AndFilter(new PacketIDFilter(reg.getPacketID()), new PacketTypeFilter(IQ.class));

									// The collector is created before sending so a reply that
									// arrives at once is not missed; it matches only this packet's
									// ID.
									collector = IM.sXmppConnection.createPacketCollector(filter);
									IM.sXmppConnection.sendPacket(reg);

									// Returns null when no reply arrives within the reply timeout;
									// the collector is cancelled right after so it stops queueing
									// packets.
									IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
									collector.cancel();

									if (result == null) {
										toastMessage(RegisterActivity.this.getString(R.string.NoReturnRel));
									} else if (result.getType() == IQ.Type.ERROR) {
										if ("conflict".equalsIgnoreCase(result.getError().getCondition())) {
											toastMessage(RegisterActivity.this.getString(R.string.Existed));
										} else {
											toastMessage(RegisterActivity.this.getString(R.string.Regist_Fail));
										}
										// Drops the connection after a refused registration, so
										// the next attempt reconnects from scratch.
										IM.getInstance().safeDisconnect();
									} else if (result.getType() == IQ.Type.RESULT) {
										toastMessage(RegisterActivity.this.getString(R.string.Regist_Success));
										setProgressVisibility(true);
										// The credentials are stored before login is started.
										GlobalSharePerferences.updateAccountAndPassWord(userName, password);
										IMServiceOperation.getInstance().loginOperation(new MListenerLoginState());
									}
									setRegisterClickable(true);
								}
							}
						}.start();
					}
				} else {
					Toast.makeText(RegisterActivity.this, RegisterActivity.this.getString(R.string.UserAndPwdNotEmpty), Toast.LENGTH_SHORT).show();
					return;
				}
			}

		}
	}

}

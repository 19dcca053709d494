/*
 * Registration screen that creates an XMPP account through an in-band Registration IQ. A click
 * checks that all three fields are filled and that both passwords match. A worker thread then
 * connects if needed, sends the request and waits for the reply with the matching packet ID. On
 * success it opens the login activity with the new credentials. Toasts from the worker thread go
 * through toastMessage.
 */
package com.fenrozo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrozo.activity.Main$LoginActivity;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.service.xmpp.IM;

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

public class Register extends Activity {
	// 用户账号
	public static EditText mUser;
	// 用户密码
	private EditText mPassword;

	private EditText mPasswordAgain;

	// 注册按钮
	private Button mRegister;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.register);

		System.out.println("======进入了注册界面========");
		// Network detection is turned on for the UI thread, which is one reason the connect and
		// send steps below run on a worker thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectNetwork().build();
		StrictMode.setThreadPolicy(policy);

		mUser = (EditText) findViewById(R.id.register_user_edit);
		mPassword = (EditText) findViewById(R.id.register_passwd_edit);
		mRegister = (Button) findViewById(R.id.register_btn);
		mPasswordAgain = (EditText) findViewById(R.id.register_passwd_edit_again);

		mRegister.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mUser.getText().toString() != null
						&& !mUser.getText().toString().equals("")
						&& mPassword.getText().toString() != null
						&& !mPassword.getText().toString().equals("")
						&& mPasswordAgain.getText().toString() != null
						&& !mPasswordAgain.getText().toString().equals("")) {
					if (mPassword.getText().toString()
							.equals(mPasswordAgain.getText().toString())) {
						System.out.println("两个相等");

						new Thread() {// 连接与等待注册结果不在UI线程中进行
							@Override
							public void run() {
								// A failed connect shows a toast and ends the thread before any
								// registration packet is built.
								if (!IM.sXmppConnection.isConnected()) {
									try {
										IM.sXmppConnection.connect();
									} catch (XMPPException e) {
										e.printStackTrace();
										toastMessage(getString(R.string.LoginFail1));// 连接服务器失败
										return;
									}
								}

								Registration reg = new Registration();
								reg.setType(IQ.Type.SET);
								reg.setTo(IM.sXmppConnection.getServiceName());
								reg.setAttributes(new HashMap<String, String>());
								// The username is trimmed here, but the extra passed to the login
								// screen below uses the untrimmed text.
								reg.getAttributes().put("username", mUser.getText().toString().trim());
								reg.getAttributes().put("password", mPassword.getText().toString());
								reg.getAttributes().put("android",
										"geolo_createUser_android"); 
															

								// Matching on packet ID and IQ type picks out only the reply to
								// this request. The collector is created before sendPacket so a
								// fast reply is queued rather than missed.
								PacketFilter filter = new AndFilter(new PacketIDFilter(
										reg.getPacketID()), new PacketTypeFilter(
										IQ.class)); 

								PacketCollector collector = IM.sXmppConnection
										.createPacketCollector(filter);
								IM.sXmppConnection.sendPacket(reg); 

								// Blocks for up to Smack's configured reply timeout and returns
								// null if no matching IQ arrives.
								IQ result = (IQ) collector.nextResult(SmackConfiguration
										.getPacketReplyTimeout());
								// Stop queuing results
								collector.cancel();

								if (result == null) {
									toastMessage(getString(R.string.NoReturnRel));
								} else if (result.getType() == IQ.Type.ERROR) {
									// Compares the error's string form: "conflict(409)" means the
									// account name is taken, and any other error is treated as a
									// general failure.
									if (result.getError().toString()
											.equalsIgnoreCase("conflict(409)")) {
										toastMessage(getString(R.string.Existed));// 已存在
									}

									else
										toastMessage(getString(R.string.Regist_Fail));// "注册失败"
									// Runs for both error branches; a null result or a success
									// keeps the connection open.
									IM.getInstance().safeDisconnect();

								}

								else if (result.getType() == IQ.Type.RESULT) {
									toastMessage(getString(R.string.Regist_Success));//注册成功
									Intent intent = new Intent();
									intent.putExtra("RegisterUser", mUser.getText()
											.toString());
									intent.putExtra("RegisterPass", mPassword.getText()
											.toString());
									intent.setClass(Register.this, Main$LoginActivity.class);
									startActivity(intent);
									finish();

								}
							}
						}.start();

					} else {
						System.out.println("两个不相等");
						Toast.makeText(Register.this,
								getString(R.string.PwdIsDiff),
								Toast.LENGTH_SHORT).show();//密码不一致

					}

				} else {
					Toast.makeText(Register.this,
							getString(R.string.UserAndPwdNotEmpty),
							Toast.LENGTH_SHORT).show();  // 账号和密码不能为空

				}

			}
		});

	}

	/**
	 * Worker threads cannot show a Toast directly, so the message is posted to the UI thread; it
	 * is final so that the Runnable can capture it.
	 */
	private void toastMessage(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(Register.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Its public void (View) signature has the form that an XML onClick handler needs. It opens
	 * MainActivity and closes this screen.
	 */
	public void OnClickRegister_Back(View view) {
		 
		Intent i = new Intent(this,MainActivity.class);
		startActivity(i); 
		finish(); 
	}
}

/*
 * Drives the login screen: it restores remembered credentials, may start an automatic login, and
 * sends the typed credentials to the shared XMPP connection on a background thread. That thread
 * reports progress only as LoginState ordinals posted to handler, which runs on the UI thread,
 * opens or closes the loading screen and moves to the next screen on success. Login options live
 * in two places: the imConfig preferences (remember flag, user name, password and per-user
 * first-login flags) and a one-byte private file named AutoLogin. The remaining methods handle
 * password recovery, the agreement dialog shown before registration, and an exit path that saves
 * viewer settings and shuts down Bluetooth and the connection.
 */
package com.FenroZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.ecgviewer.xmpp.imConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.android.bluetooth.MyService;
import org.jivesoftware.smack.XMPPException;

import sqlite.LocalChatLogsOperator;

public class Login extends Activity {

	/**
	 * Name of the private preferences file and the keys for the saved user name and password; the
	 * same file also holds isRemember, isAutoLogin and one boolean per user name.
	 */
	private final String CONFIG_FILE = "imConfig";
	private final String CONFIG_USER = "imUser";
	private final String CONFIG_PWD = "imPwd";
	private MyApp myApp;
	private EditText mUser;
	private EditText mPassword;
	private Button mSubmit;

	CheckBox m_remember;
	CheckBox m_autoLogin;

	CheckBox m_autoRegister;

	EditText m_ediText;

	private SharedPreferences sp;

	/**
	 * Constants are sent through the handler by ordinal, so their order is the message protocol:
	 * reordering them changes what each msg.what means.
	 */
	public enum LoginState {
		LOGINING, // 正在登陆服务器 
		LOGIN_SUCCESS, // 登陆服务器成功
		LOGIN_SERVER_FAILD,// 登陆服务器失败
		LOGIN_AUTH_FAILD,// 密码错误
		LOGIN_OTHER_PHONE,// 其他手机登陆
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);	
		System.out.println("=====运行了login.java函数======");	
		myApp = (MyApp) getApplication();
		// Replaces the thread policy with one that only detects network access on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.detectNetwork().build();
        StrictMode.setThreadPolicy(policy);
	
		mUser = (EditText) findViewById(R.id.login_user_edit);
		mPassword = (EditText) findViewById(R.id.login_passwd_edit);
		mSubmit = (Button) findViewById(R.id.login_login_btn);
		
		m_remember = (CheckBox) findViewById(R.id.rememberPWD);
		m_autoLogin = (CheckBox) findViewById(R.id.autoLogin);
		
		m_autoRegister=(CheckBox) findViewById(R.id.AutocRegister);
		
		
		//初始化信息,读取保存的配置参数
		sp = getSharedPreferences(CONFIG_FILE, 0); //私有数据,默认0即可
		// With isRemember set, the saved name and password are restored and the auto-login box
		// becomes usable; otherwise both fields are cleared and auto-login is unchecked and greyed
		// out.
		boolean bChecked = sp.getBoolean("isRemember", false);
		if (bChecked) {
				m_remember.setChecked(true);
				m_autoLogin.setClickable(true);
				m_autoLogin.setTextColor(Color.rgb(0, 0, 200)); 
				mUser.setText(sp.getString(CONFIG_USER, mUser.getText().toString()));
				mPassword.setText(sp.getString(CONFIG_PWD,mPassword.getText().toString()));
		} else {
			m_remember.setChecked(false);
			m_autoLogin.setChecked(false);
			m_autoLogin.setClickable(false);
			m_autoLogin.setTextColor(Color.rgb(96, 96, 96));
			mUser.setText("");
			mPassword.setText("");
		}
		
		// The AutoLogin file holds one byte, 1 meaning checked; if the file is missing the
		// exception is caught and buffer[0] stays 0, so no automatic login starts.
		byte[] buffer = new byte[1];
		try {
			FileInputStream inStream = this.openFileInput("AutoLogin");
			inStream.read(buffer);
		
			if (buffer[0] == 1)
				m_autoLogin.setChecked(true);
			else
				m_autoLogin.setChecked(false);
		
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Auto-login runs only when no login has happened yet and the user has not logged out; it
		// waits 3 seconds on its own thread and then calls UserLogin.
		if((myApp.Flag_Login==false)&&(myApp.LogOut==false))
		{
			if (buffer[0] == 1) 				
			{
				new Thread() {
					public void run() 
					{
						try {
								Thread.sleep(3000);
								m_autoLogin.setChecked(true);
								System.out.println("--->can do it");
								UserLogin();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						super.run();
					}
				}.start();
			}
		}
		
		Intent mIntent = getIntent();

		// Register passes the new account in these extras, so the fields are filled and a login
		// starts immediately.
		if(mIntent.getCharSequenceExtra("RegisterUser")!=null){
			System.out.println("====成功注册，自动登录======");
			mUser.setText(mIntent.getCharSequenceExtra("RegisterUser"));
			mPassword.setText(mIntent.getCharSequenceExtra("RegisterPass"));
			UserLogin();
		}

		LocalChatLogsOperator.OpenDB(this);
		LocalChatLogsOperator.CreateChatLogsTableIfNeed();

		mSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.out.println("====点击了登录按钮=====");
				// Empty name or password only shows a toast; otherwise the credentials are copied
				// to the application object and the auto-register box chooses which login path
				// runs.
				if ("".equals(mUser.getText().toString())
						|| "".equals(mPassword.getText().toString())) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.EditNoEmpty),
							Toast.LENGTH_SHORT).show();
				} else {
					myApp.Loginname = mUser.getText().toString();
					myApp.LoginPwd = mPassword.getText().toString();
					if(m_autoRegister.isChecked()){
					RegistrationLogin();
					}else{
					UserLogin();
					}
				}
			}
		});
	}

	private void RegistrationLogin()
	{
			System.out.println("-----RegistrationLogin");
			MainActivity.AutoRegistrationLg();
	}
	/**
	 * Runs on the UI thread and turns msg.what back into a LoginState; a value outside the enum
	 * falls back to LOGIN_SERVER_FAILD, so what=1 means LOGIN_SUCCESS while what=7 logs an error
	 * and shows the server failure toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			LoginState ls = LoginState.LOGIN_SERVER_FAILD;
			int enumIntValue = msg.what;
			if (enumIntValue < LoginState.values().length) {
				ls = LoginState.values()[enumIntValue];
			} else {
				Log.e("login handleMessage", "int to LoginState error!");
			}
			switch (ls) {
			case LOGINING: {
				Intent loadingIntent = new Intent();
				loadingIntent.setClass(Login.this, LoadingActivity.class);
				startActivity(loadingIntent);
				break;
			}
			// 登陆服务器成功
			case LOGIN_SUCCESS: {
				System.out.println("===========接收到登录成功信号========");
				// Success marks the application as logged in and online, opens WhatsnewDoor, and
				// closes both the loading screen opened by LOGINING and this screen.
				myApp.Flag_Login = true;
				myApp.LoginFlag = true;
				Intent toIntent = new Intent(Login.this, WhatsnewDoor.class);
				myApp.NetWork_Flag = true;
				startActivity(toIntent);
				LoadingActivity.instanLoading.finish();
				Login.this.finish();
				Toast.makeText(getApplicationContext(),
						getString(R.string.LoginSuccess), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			case LOGIN_SERVER_FAILD:// 登陆服务器失败
				// Each failure case closes the loading screen and leaves this screen open with a
				// toast, so the user can retry.
				LoadingActivity.instanLoading.finish();
				Toast.makeText(getApplicationContext(),
						getString(R.string.LoginFail1), Toast.LENGTH_SHORT)
						.show();
				break;
			case LOGIN_AUTH_FAILD:// 密码错误
				LoadingActivity.instanLoading.finish();
				Toast.makeText(getApplicationContext(),
						getString(R.string.LoginFail2), Toast.LENGTH_SHORT)
						.show();
				break;
			case LOGIN_OTHER_PHONE:
				LoadingActivity.instanLoading.finish();
				Toast.makeText(getApplicationContext(),
						getString(R.string.OtherLogin), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	private void UserLogin() {
		// Network work runs off the UI thread; every outcome is reported only through handler,
		// starting with LOGINING so the loading screen appears first.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("=======实现具体的登录操作=====");
				try {
					handler.sendEmptyMessage(LoginState.LOGINING.ordinal());
					// 连接服务器
					if (imConnection.sXmppConnection.isConnected()) {
						imConnection.sXmppConnection.disconnect();
					}
					imConnection.sXmppConnection.connect();

					// 服务器认证登陆
					if (!imConnection.sXmppConnection.isAuthenticated()) {
						imConnection.sXmppConnection.login(mUser.getText()
								.toString(), mPassword.getText().toString());
					}
					SharedPreferences.Editor ed = sp.edit();

					ed.putString(CONFIG_USER, mUser.getText().toString());
					// The password is saved only while isRemember is set, otherwise an empty
					// string replaces any stored one.
					ed.putString(CONFIG_PWD, sp.getBoolean("isRemember", false) ? mPassword.getText().toString() : "");// 只在记住密码时保存密码
					// The first-login flag is keyed by the user name itself: a name never seen
					// reads the default true, and false is then written so later logins of that
					// name read false.
					Global.firstLogin = sp.getBoolean(mUser.getText()
							.toString(), true);
					if (Global.firstLogin) {
						ed.putBoolean(mUser.getText().toString(), false);
					}
					ed.commit();
					System.out.println("=========发送登录成功信号=======");
					handler.sendEmptyMessage(LoginState.LOGIN_SUCCESS.ordinal());
				} catch (XMPPException e) {
					e.printStackTrace();
					// On failure the connection is closed and the thread waits 3 seconds before
					// reporting; no XMPPError means LOGIN_AUTH_FAILD, code 409 means
					// LOGIN_OTHER_PHONE, any other code means LOGIN_SERVER_FAILD.
					imConnection.sXmppConnection.disconnect();
					// 等待
					try {
						Thread.sleep((1000 * 3));
					} catch (InterruptedException e1) {
						e.printStackTrace();
					}
					
					if(e.getXMPPError() == null)
					{
						handler.sendEmptyMessage(LoginState.LOGIN_AUTH_FAILD.ordinal());					
					}
					else
					{
						if (e.getXMPPError().getCode() == 409) {
							handler.sendEmptyMessage(LoginState.LOGIN_OTHER_PHONE
									.ordinal());
						} else {
							handler.sendEmptyMessage(LoginState.LOGIN_SERVER_FAILD.ordinal());
						}
					}
				}
			}
		});
		thread.start();
	}

	public void login_back(View v) {
		finish();
	}

	public void FindBack_PWD(View v) {
		// Clears the password and unchecks both boxes before calling OnClickAutoLogin, so that
		// call writes 0 to the AutoLogin file.
		mPassword.setText("");
		m_remember.setChecked(false);
		m_autoLogin.setChecked(false);
		m_autoLogin.setClickable(false);
		m_autoLogin.setTextColor(Color.rgb(0, 0, 200));
		OnClickAutoLogin(v);// 清除自动登录文件

		// 使用SharedPreferences存储配置参数
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("isRemember", false);
		edit.putBoolean("isAutoLogin", false);
		edit.commit();

		Intent intent = new Intent();
		intent.setClass(this, FindBackPWD.class);
		startActivity(intent);
	}

	public void welcome_register(View v) {

		System.out.println("====点击了注册按钮====");
		// The agreement text is chosen by country, CN getting the Chinese file and every other
		// country the English one.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in;
		Resources resources = getResources();

		m_ediText = new EditText(this);
		m_ediText.setFocusable(false);

		Locale.getDefault().getDisplayLanguage();
		String loc = Locale.getDefault().getCountry();
		System.out.println("============loc="+loc); 
		
		// 根据语言显示不同对话框显示内容
		if (loc.equals("CN")) {
			in = resources.openRawResource(R.raw.soft_protocol_cn);
		} else {
			in = resources.openRawResource(R.raw.soft_protocol_en);
		}

		int len, total = 0;
		try {
			// The buffer is sized from available() and the loop stops after the first read that
			// returns at least one byte; the whole buffer is then decoded as UTF-8.
			byte[] reader = new byte[in.available()];

			while ((len = in.read(reader)) != -1) {
				out.write(reader, 0, len);
				out.flush();

				total = total + len;
				System.out.println("============a="+total); 
				
				if(total >= 1){
					break;
				}
			}
			in.close();

			String contextString = new String(reader, "utf-8");
			m_ediText.setText(contextString);
			
			
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Agreeing opens Register and closes this screen; disagreeing only dismisses the
			// dialog.
			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("协议内容")
				.setIcon(R.drawable.arrow_up)
				.setView(m_ediText)
				.setPositiveButton("同意",
				 	new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(Login.this, Register.class);
							startActivity(intent);
							Login.this.finish();
					 }
				}).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
				}).show();
				   
			// 防止点到对话框外面时对话框消失
			 alertDialog.setCancelable(false);
		}

	public void RememberPWD(View v) {
		// 记住密码
		if( !m_remember.isChecked() ){
			m_autoLogin.setChecked(false);
			m_autoLogin.setClickable(false);
			m_autoLogin.setTextColor(Color.rgb(96, 96, 96));
			OnClickAutoLogin(v);// 清除自动登录文件
		}else {
			m_autoLogin.setChecked(false);
			m_autoLogin.setClickable(true);
			m_autoLogin.setTextColor(Color.rgb(0, 0, 220));
		}

		// 使用SharedPreferences存储配置参数
		SharedPreferences.Editor edit = sp.edit();
		// Only the remember flag is stored here; the password itself is written on the next
		// successful login.
		edit.putBoolean("isRemember", m_remember.isChecked());
		edit.commit();
		
	}

	/**
	 * Writes the single byte that onCreate reads back: 1 when the box is checked, 0 otherwise,
	 * replacing the file's previous contents.
	 */
	public void OnClickAutoLogin(View v) {
		try {
			FileOutputStream fos = openFileOutput("AutoLogin", MODE_PRIVATE);
			if (m_autoLogin.isChecked())
				fos.write(1);
			else
				fos.write(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string for a directory or a missing file; every line gets a trailing
	 * newline, so a file holding a and b without a final newline yields "a\nb\n".
	 */
	public static String ReadTxtFile(String strFilePath) {
		String content = ""; // 文件内容字符串

		// 打开文件
		File file = new File(strFilePath);

		// 如果path是传递过来的参数，可以做一个非目录的判断
		if (file.isDirectory()) {
			Log.d("TestFile", "The File doesn't not exist.");
		} else {
			try {
				InputStream instream = new FileInputStream(file);
				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(
							instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;
					// 分行读取
					while ((line = buffreader.readLine()) != null) {
						content += line + "\n";
					}
					instream.close();
				}
			} catch (FileNotFoundException e) {
				Log.d("TestFile", "The File doesn't not exist.");
			} catch (IOException e) {
				Log.d("TestFile", e.getMessage());
			}
		}

		return content;

	}

	/**
	 * 当系统探测到按下“返回”键的时候，会将KeyEvent.KEYCODE_BACK传入其中
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("call", "onKeyDown:keyCode = " + keyCode);
		// Only a first back press opens the exit dialog, yet true is returned for every key, so
		// all key events are reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 是返回键，在这里处理
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder
					.setTitle(getString(R.string.wanning))
					.setMessage(getString(R.string.sureExit))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Confirming exit cancels notification 1 and finishes the
									// MainWeixin screen if it exists.
									if (MainWeixin.instance != null) {

										int mId = 1;
										MainWeixin.instance.mNotificationManager
												.cancel(mId);
										MainWeixin.instance.finish();
									}
									
									// 使用SharedPreferences存储配置参数
									sp = getSharedPreferences("DMT",MODE_PRIVATE);
									SharedPreferences.Editor e = sp.edit();

									e.putInt("gain", GobleParam.getGain());
									e.putInt("speed", GobleParam.getSpeed());
									if (ECGTreeNode.currOpenNode != null) {
										e.putString(
												"mFileName",
												ECGTreeNode.currOpenNode.fullPath);
									}
									e.commit();

									// 删除临时文件tree.txt
									File deleteFile = new File(ECG.ROOT_PATH
											+ "/" + "tree.txt");
									if (deleteFile.exists()) {
										deleteFile.delete();
									}

									if (MyService.mBluetoothAdapter != null
											&& MyService.mBluetoothAdapter.isEnabled()) {
										MyService.mBluetoothAdapter.disable();
									}
									// The Bluetooth service connection is bound by MainActivity,
									// so unbinding from here can throw IllegalArgumentException,
									// which is caught so the rest of the exit still runs.
									try {
										Login.this
												.unbindService(MainActivity.mBlueConnection);
									} catch (IllegalArgumentException e1) {// 该连接由MainActivity绑定，不是本界面
										e1.printStackTrace();
									}

									Login.this
											.stopService(MainActivity.blueServiceIntent);
									
									// The shared XMPP connection is closed and log writing is
									// stopped before this screen finishes.
									imConnection.sXmppConnection.disconnect();
									//退出时停止日志写操作
									WriteLog.getInstance().stopLog();
									
									Login.this.finish();
							 	}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
			return true;
		}
}

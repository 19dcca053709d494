/*
 * Runs the login screen. onCreate binds LocalService, finds the views and fills them from
 * GlobalSharePerferences, which holds the saved account and password and the remember-password,
 * auto-login and auto-upload flags. The checkbox handlers write those flags back at once and keep
 * auto-login unusable while remember-password is off. clickLogin saves changed credentials, shows
 * the progress overlay and passes an MListenerLoginState to IMServiceOperation. Its success and
 * fail callbacks touch views only through posts to mHandler, so they can run on any thread.
 */
package com.fenrozo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenrozo.FindBackPWD;
import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.xmpp.IMServiceOperation;
import com.fenrozo.service.xmpp.ListenerLoginState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Main$LoginActivity extends Activity {
	private static final String TAG = "Main$LoginActivity";

	public static boolean bLoginClicked = false;
	/**
	 * Set in initView, so getInstance returns null until this activity's onCreate has run at least
	 * once.
	 */
	public static Main$LoginActivity mainLogin = null;

	private LocalService mLocalService;
	private EditText etUser;// 用户名
	private EditText etPassword;// 密码
	private Handler mHandler;
	CheckBox cb_remember;// 记住密码
	CheckBox cb_auto_login;// 登录后自动进入程序
	CheckBox cb_autoFile;// 自动传送ECG数据
	private RelativeLayout mRLProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_login);

		mHandler = new Handler();
		// The bind is asynchronous: mLocalService stays null until onServiceConnected runs.
		initLocalService();// 初始化局部服务
		// initView must come before refreshView, which reads the checkbox and text fields it
		// assigns.
		initView();
		refreshView();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Unbinding before super.onDestroy pairs with the bind in onCreate; both must use the same
		// mServiceConnection instance.
		unbindLocalService();// 解除绑定局部服务
		super.onDestroy();
	}

	public static final Main$LoginActivity getInstance() {
		return mainLogin;
	}

	private void initView() {
		etUser = (EditText) findViewById(R.id.login_user_edit);
		etPassword = (EditText) findViewById(R.id.login_passwd_edit);
		cb_remember = (CheckBox) findViewById(R.id.rememberPWD);
		cb_auto_login = (CheckBox) findViewById(R.id.autoLogin);
		mRLProgress = (RelativeLayout) findViewById(R.id.progressRL);
		cb_autoFile = (CheckBox) findViewById(R.id.autoFile);
		mainLogin = this;
	}

	/**
	 * 初始化局部服务
	 */
	private void initLocalService() {
		Intent intent = new Intent(this, LocalService.class);
		bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);
	}

	/**
	 * With remember-password on, non-empty saved credentials are copied into the fields and
	 * auto-login becomes clickable, shown blue when set and grey when not. With it off, both
	 * fields are cleared and auto-login is greyed and disabled.
	 */
	public void refreshView() {
		// 判断记住密码多选框的状态
		if (GlobalSharePerferences.getRemeberPswState()) {
			cb_remember.setChecked(true);
			// 设置默认是记录密码状态
			String strAccount = GlobalSharePerferences.getKeyLoginAccount();
			if (strAccount != null && !strAccount.equals(""))
				etUser.setText(strAccount);

			String strPassword = GlobalSharePerferences.getKeyLoginPassWord();
			if (strPassword != null && !strPassword.equals(""))
				etPassword.setText(strPassword);
			cb_auto_login.setClickable(true);
			if (GlobalSharePerferences.getAutoLoginState()) {
				cb_auto_login.setChecked(true);
				cb_auto_login.setTextColor(Color.rgb(0, 0, 200));
			} else {
				cb_auto_login.setChecked(false);
				cb_auto_login.setTextColor(Color.rgb(96, 96, 96));
			}
		} else {
			cb_remember.setChecked(false);
			cb_auto_login.setChecked(false);
			cb_auto_login.setClickable(false);
			cb_auto_login.setTextColor(Color.rgb(96, 96, 96));
			etUser.setText("");
			etPassword.setText("");
		}
		// The final checked states come straight from the stored flags, whichever branch above
		// ran.
		cb_auto_login.setChecked(GlobalSharePerferences.getAutoLoginState());
		cb_autoFile.setChecked(GlobalSharePerferences.getAutoFileState());
	}

	/** unbindService */
	private void unbindLocalService() {
		unbindService(mServiceConnection);
	}

	/**
	 * 获取注册的内容
	 * 
	 * @return
	 */
	private View getRegisterTextView() {
		EditText mTv = new EditText(this);
		mTv.setFocusable(false);

		// Country code "CN" selects the Chinese agreement text; any other country code gets the
		// English one.
		String loc = Locale.getDefault().getCountry();
		InputStream in = null;
		Resources resources = getResources();

		if (loc.equals("CN"))
			in = resources.openRawResource(R.raw.soft_protocol_cn);
		else
			in = resources.openRawResource(R.raw.soft_protocol_en);
		try {
			int totalReadByte = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The buffer is sized by available() and the loop stops once any bytes have been read;
			// the returned text is the whole buffer decoded as UTF-8.
			byte[] buffer = new byte[in.available()];
			while (true) {
				int readByte = in.read(buffer);
				if (readByte == -1) {
					break;
				}
				out.write(buffer, 0, readByte);
				out.flush();
				totalReadByte += readByte;

				if (totalReadByte >= 1) {
					break;
				}
			}
			in.close();

			String agreementText = new String(buffer, "utf-8");
			mTv.setText(agreementText);

			return mTv;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mTv;
	}

	/**
	 * ServiceConnection
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to LocalService.MyBinder to get the service object directly.
			LocalService.MyBinder binder = (LocalService.MyBinder) service;
			mLocalService = binder.getService();
		}
	};

	private class MListenerLoginState extends ListenerLoginState {

		@Override
		public void success(boolean flagFristLogin) {
			setProgressVisibility(false);
			IMServiceOperation.getInstance().loginOperationSuccess();
			if (flagFristLogin)
				ConversationActivity.setFlagUserFirstLogin(true);

			Intent toIntent = new Intent(Main$LoginActivity.this,
					ConversationActivity.class);
			startActivity(toIntent);
			toastMessage(getString(R.string.LoginSuccess));
		}

		@Override
		public void fail(int errorCode) {
			// errorCode is treated as an ordinal of LoginState: codes below its length select a
			// case, while larger codes and states not listed here show no message.
			if (errorCode < LoginState.values().length)
				switch (LoginState.values()[errorCode]) {
				case LOGIN_SERVER_FAILD:
					// 服务器登录错误
					toastMessage(getString(R.string.LoginFail1));// 登录服务器失败！
					break;
				case LOGIN_AUTH_FAILD:
					// 用户名或密码错误
					toastMessage(getString(R.string.LoginFail2));// 用户名或密码错误
					break;
				case LOGIN_OTHER_PHONE:
					// 服务器端其他手机登录
					toastMessage(getString(R.string.OtherLogin));// 用户已经在其他设备上登录
					break;
				}

			// The overlay stays up for 1000 ms after the message by sleeping on the calling
			// thread, then its hiding is posted to the UI thread.
			try {
				// 等待1000毫秒后更新界面
				Thread.sleep(1000);
				setProgressVisibility(false);// 隐藏登录进度条
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Both helpers post to mHandler, created on the UI thread in onCreate, so the login listener
	 * can call them from any thread.
	 */
	private void toastMessage(final String message) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void setProgressVisibility(final boolean visible) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (visible)
					mRLProgress.setVisibility(View.VISIBLE);
				else
					mRLProgress.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * 找回密码
	 * 
	 * @param v
	 */
	public void clickFindPWD(View v) {
		// Recovering the password also switches off remember-password and auto-login, both on
		// screen and in stored state, before the recovery screen opens.
		etPassword.setText("");// 清除密码
		cb_remember.setChecked(false);
		cb_auto_login.setChecked(false);
		cb_auto_login.setClickable(false);
		cb_auto_login.setTextColor(Color.rgb(0, 0, 200));
		GlobalSharePerferences.setRemeberPswState(false);
		GlobalSharePerferences.setAutoLoginState(false);
		Intent intent = new Intent();
		intent.setClass(Main$LoginActivity.this, FindBackPWD.class);
		startActivity(intent);
	}

	/**
	 * 主窗口中的按钮响应->自动上传ECG文件
	 * 
	 * @param v
	 */
	public void clickAutoTransferFile(View v) {
		// The checkbox has already toggled when onClick fires, so isChecked gives the new state to
		// store.
		boolean autoFileState = cb_autoFile.isChecked();
		GlobalSharePerferences.setAutoFileState(autoFileState);
		if (autoFileState)
			MainActivity.MessageToast("自动上传ECG记录");
		else
			MainActivity.MessageToast("停止自动上传ECG记录");
	}

	/**
	 * 主窗口中的按钮响应->记住密码
	 * 
	 * @param v
	 */
	public void clickRememberPWD(View v) {

		// Auto-login depends on remember-password: unchecking disables it and stores it off, while
		// checking only makes it clickable again and leaves it unchecked without storing an
		// auto-login change.
		if (cb_remember.isChecked() == false) {
			cb_auto_login.setChecked(false);
			cb_auto_login.setClickable(false);
			cb_auto_login.setTextColor(Color.rgb(96, 96, 96));
			GlobalSharePerferences.setAutoLoginState(false);
		} else {
			cb_auto_login.setChecked(false);
			cb_auto_login.setClickable(true);
			cb_auto_login.setTextColor(Color.rgb(0, 0, 220));
		}
		GlobalSharePerferences.setRemeberPswState(cb_remember.isChecked());
	}

	/**
	 * 主窗口中的按钮响应->自动登录
	 * 
	 * @param v
	 */
	public void clickAutoLogin(View v) {
		GlobalSharePerferences.setAutoLoginState(cb_auto_login.isChecked());
	}

	/**
	 * 注册
	 * 
	 * @param v
	 */
	public void clickRegister(View v) {
		// With cancelable set to false, the agreement dialog stays up until a button is pressed;
		// only the agree button continues to RegisterActivity.
		new AlertDialog.Builder(this)
				.setTitle("\u534f\u8bae\u5185\u5bb9")
				.setIcon(R.drawable.arrow_up)
				.setView(getRegisterTextView())
				.setPositiveButton(getString(R.string.Login_agree),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击“同意”后的操作
								Intent intent = new Intent(Main$LoginActivity.this,
										RegisterActivity.class);
								startActivity(intent);
							}
						})
				.setNegativeButton(getString(R.string.Login_disagree),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击“不同意”后的操作
								dialog.dismiss();
							}
						}).show().setCancelable(false);
	}

	/**
	 * 登录时候的按钮响应函数：利用IMServiceOperation进行登录
	 * 
	 * @param v
	 */
	public void clickLogin(View v) {
		String account = etUser.getText().toString();
		String password = etPassword.getText().toString();
		String lastAccount = GlobalSharePerferences.getKeyLoginAccount();
		String lastPassword = GlobalSharePerferences.getKeyLoginPassWord();

		// 帐号或密码与上次不同时保存，为空时提示
		if (!account.equals(lastAccount)
				|| !password.equals(lastPassword)
				|| account.equals("") || password.equals("")) {
			// 帐号密码输入不为空
			if (account.equals("") || password.equals("")) {
				MainActivity.MessageBox("用户名或密码不能为空", "警告", this);
				return;
			}

			// 保存帐号密码（密码只在“记住密码”时写入文件）
			GlobalSharePerferences.updateAccountAndPassWord(account, password);
			SharedPreferences sp = GlobalSharePerferences.getSpIM();
			SharedPreferences.Editor ed = sp.edit();
			// A per-account boolean in the IM preferences, defaulting to true, is set to false the
			// first time this account is saved, and later saves leave it false.
			boolean flag = sp.getBoolean(account, true);
			if (flag) {
				ed.putBoolean(account, false);
			}
			ed.commit();
		}

		// The overlay is shown before loginOperation so it covers the whole request; both success
		// and fail hide it.
		setProgressVisibility(true);// 显示登录进度条
		IMServiceOperation.getInstance().loginOperation(
				new MListenerLoginState());// 利用IMServiceOperation进行登录，回调

	}

}

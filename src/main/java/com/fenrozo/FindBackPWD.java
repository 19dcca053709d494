/*
 * Runs a two-step password recovery screen. GetValidate asks the server for the user's email on a
 * background thread. Back on the UI thread it makes a six-digit code, shows a progress dialog and
 * starts MyThread to mail the code to that address. Send_EmailBtn accepts the typed code only if
 * it equals randomNum and the current name equals validateUser. It then asks the server, again off
 * the UI thread, to send the password, and closes the screen when the reply is "log". The fields
 * randomNum, validateUser, m_email, dialog and myHandler are written by the first step and read by
 * the second step and by MyThread, so GetValidate must succeed before Send_EmailBtn can pass.
 */
package com.fenrozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrozo.service.xmpp.IM;

import org.android.email.MailSenderInfo;
import org.android.email.SimpleMailSender;

import java.security.SecureRandom;

public class FindBackPWD extends Activity {
	private EditText user_edit;
	private EditText validate;
	String m_email = "";// 用户Email
	ProgressDialog dialog;
	String username = "";// 用户登录名
	/**
	 * Holds the server's reply to the password request, and only the exact text "log" counts as
	 * success.
	 */
	String replyValue = "";

	/**
	 * Stays empty until a code is generated, and an empty code box is rejected before the
	 * comparison, so no input can match before GetValidate succeeds.
	 */
	String randomNum = "";// 验证码字符串
	String validateUser = "";// 验证码所属的用户登录名
	MyHandler myHandler;
	boolean isSuccess = false;
	/**
	 * Created while the activity is constructed on the UI thread, so a Runnable posted to it from
	 * a worker thread runs on the UI thread; every dialog and toast after a network call goes
	 * through it.
	 */
	Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findbackpwd);
		user_edit = (EditText) findViewById(R.id.findback_user_edit);
		validate = (EditText) findViewById(R.id.findback_validate);
	}

	/**
	 * 返回按钮
	 */
	public void Find_Back(View v) {
		finish();
	}


	/**
	 * 获取验证码
	 * 
	 * @param v
	 */
	public void GetValidate(View v) {
		username = user_edit.getText().toString();
		if (username.equals("")) {
			AlertDialog alertDialog = new AlertDialog.Builder(FindBackPWD.this)
					.setTitle(getString(R.string.gentle))
					.setIcon(R.drawable.arrow_up)
					.setMessage(getString(R.string.inputUserName))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			alertDialog.setCancelable(false);

		} else {
			// Captures the name for this request, so a later write to the username field cannot
			// change which user the code is bound to.
			final String name = username;
			String url = "http://" + IM.getDNS() + ":" + IM.getConsolePort()
					+ "/plugins/chatlogs?username=" + Uri.encode(username)
					+ "&validate=validate";
			new Thread() {// 网络请求不在UI线程中进行
				@Override
				public void run() {
					// An empty reply counts as failure in the posted block below and shows the
					// ServiceBusy toast.
					m_email = HttpAgent.HttpGetString(url);
					System.out.println("------m_email:" + m_email);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							if (!m_email.equals("")) {
								// Each successful lookup replaces the previous code, so a code
								// from an earlier request no longer matches.
								randomNum = "";
								validateUser = name;
								SecureRandom random = new SecureRandom();
								// Each nextInt(10) gives one digit from 0 to 9, appended as text,
								// so the code is always six characters and keeps leading zeros;
								// for example the digits 0,4,7,1,9,3 give "047193".
								for (int i = 0; i < 6; i++) {// 产生6位随机数字组合成字符串
									randomNum = randomNum
											+ Integer.toString(random.nextInt(10));
								}

								// Created here on the UI thread, so the message MyThread sends it
								// is handled on the UI thread, where it cancels the progress
								// dialog shown next.
								myHandler = new MyHandler();
								dialog = new ProgressDialog(FindBackPWD.this);
								dialog.setTitle(getString(R.string.gentle));
								dialog.setMessage(getString(R.string.sending));
								dialog.show();

								MyThread runnable = new MyThread();
								Thread thread = new Thread(runnable);
								thread.start();
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.ServiceBusy), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
				}
			}.start();
		}

	}

	public void Send_EmailBtn(View v) {
		username = user_edit.getText().toString();
		String url = "http://" + IM.getDNS() + ":" + IM.getConsolePort()
				+ "/plugins/chatlogs?username=" + Uri.encode(username) + "&passwd=passwd";
		String validateNum = validate.getText().toString();
		System.out.println("------validataNum=" + validateNum);
		if (validateNum.equals("")) {
			AlertDialog alertDialog = new AlertDialog.Builder(FindBackPWD.this)
					.setTitle(getString(R.string.Warning))
					.setIcon(R.drawable.arrow_up)
					.setMessage(getString(R.string.validateCodeIsNull))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			alertDialog.setCancelable(false);
		} else {
			// Both tests are needed: a correct code typed under a different user name fails,
			// because validateUser holds the name the code was mailed for.
			if (randomNum.equals(validateNum) && validateUser.equals(username)) {// 验证码只对其所属用户有效
				System.out.println("------randomNum==validateNum");
				new Thread() {// 网络请求不在UI线程中进行
					@Override
					public void run() {
						replyValue = HttpAgent.HttpGetString(url);
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								// Any reply other than exactly "log", including an empty one,
								// shows the failure toast and leaves the screen open for another
								// try.
								if (!"".equals(replyValue) && replyValue != null
										&& replyValue.equals("log")) {
									Toast.makeText(getApplicationContext(),
											getString(R.string.SendPWDSuccess),
											Toast.LENGTH_SHORT).show();
									FindBackPWD.this.finish();

								} else {
									Toast.makeText(getApplicationContext(),
											getString(R.string.SendPWDFail),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();

			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(
						FindBackPWD.this)
						.setTitle(getString(R.string.Warning))
						.setIcon(R.drawable.arrow_up)
						.setMessage(getString(R.string.validateCodeError))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
				alertDialog.setCancelable(false);

			}
		}
	}

	/**
	 * Handles messages on the looper of the thread that creates it; the no-argument form is used,
	 * on the UI thread.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 收到消息后关闭进度对话框
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cancels whatever dialog the field holds now, for any message; the message data is
			// not examined.
			dialog.cancel();

		}
	}

	/** 邮件发送线程 */
	class MyThread implements Runnable {

		@Override
		public void run() {
			// 发送邮件
			MailSenderInfo mailInfo = new MailSenderInfo();
			mailInfo.setMailServerHost("smtp.163.com");
			mailInfo.setMailServerPort("25");
			mailInfo.setValidate(true);
			mailInfo.setUserName("sender@mail.example"); // 你的邮箱地址
			mailInfo.setPassword("MAIL_PASSWORD");// 您的邮箱密码
			mailInfo.setFromAddress("sender@mail.example");
			mailInfo.setToAddress(m_email);
			mailInfo.setSubject(getString(R.string.FenroZoValidateCode));
			mailInfo.setContent(randomNum);
			System.out.println("-----randomNum generated");

			// 发送邮件
			SimpleMailSender sms = new SimpleMailSender();
			boolean sent = sms.sendTextMail(mailInfo);

			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("flag", "DialogDisappear");
			msg.setData(b);
			String result;
			// The success text needs both conditions: the handler must accept the message and the
			// mail sender must report true; if either fails, sendFaild is shown.
			if (myHandler.sendMessage(msg) && sent) {// 邮件发送失败时提示失败
				result = getString(R.string.sendValidSuccess);
			} else {
				result = getString(R.string.sendFaild);
			}

			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					FindBackPWD.this);
			builder.setTitle(getString(R.string.gentle));
			builder.setIcon(R.drawable.arrow_up);
			builder.setMessage(result);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			// MyThread runs on a worker thread, so the result dialog is shown by posting to
			// uiHandler instead of calling show directly.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					builder.show();
				}
			});

		}

	}

}

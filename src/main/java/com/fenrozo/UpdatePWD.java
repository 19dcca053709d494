/*
 * Screen for changing the logged-in user's password. UpdateConfirm first checks that the three
 * fields are filled, then that the old password matches the stored login password and that the new
 * and confirm entries match. Next it requires an authenticated XMPP connection. Only then does it
 * change the password on the server and save it locally.
 */
package com.fenrozo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenrozo.activity.MainActivity;
import com.fenrozo.service.xmpp.IM;

import org.jivesoftware.smack.XMPPException;

public class UpdatePWD extends Activity {

	public final static String TAG = "UpdatePWD";
	private EditText m_oldPwdtEditText;
	private EditText m_newPwdEditText;
	private EditText m_confirmPwdEditText;

	private Button m_confirmButton;

	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.updatepwd);
		m_oldPwdtEditText = (EditText) findViewById(R.id.updatepwd_oldpwd_edit);
		m_newPwdEditText = (EditText) findViewById(R.id.updatepwd_newpwd_edit);
		m_confirmPwdEditText = (EditText) findViewById(R.id.updatepwd_confirmpasswd_edit);
		m_confirmButton = (Button) findViewById(R.id.updatepwd_confirm_btn);
	}

	public void UpdatePwd_Back(View view) {
		finish();
	}

	/**
	 * Each check that fails shows a message box and stops at that step, so at most one message
	 * appears per click.
	 */
	public void UpdateConfirm(View v) {
		sp = GlobalSharePerferences.getSpIM();
		String oldPwd = m_oldPwdtEditText.getText().toString();
		String newPwd = m_newPwdEditText.getText().toString();
		String confirmPwd = m_confirmPwdEditText.getText().toString();

		// 验证相关参数是否为空
		if (confirmPwd == null || oldPwd.equals("")) {
			Global.MessageBox(this, getString(R.string.gentle),
					getString(R.string.inputOrginalPwd), false);
			return;
		} else if (confirmPwd == null || newPwd.equals("")) {
			Global.MessageBox(this, getString(R.string.Warning),
					getString(R.string.pwdIsNull), false);
			return;
		} else if (confirmPwd == null || confirmPwd.equals("")) {
			Global.MessageBox(this, getString(R.string.Warning),
					getString(R.string.pwdIsNull), false);
			return;
		}

		if (!GlobalSharePerferences.getKeyLoginPassWord().equals(oldPwd)) {// 与原始密码进行验证
			Global.MessageBox(this, getString(R.string.Warning),getString(R.string.orginalPwdError), false);
		} else if (!newPwd.equals(confirmPwd)) {
			Global.MessageBox(this, getString(R.string.Warning),
					getString(R.string.pwdDisaffinity), false);
		} else {
			// If the connection is not authenticated, the only feedback is the toast shown inside
			// checkNetWork.
			if (checkNetWork()) {
				// 修改密码
				try {
					// The server change comes first, so the stored password is updated only after
					// the server accepts it; on XMPPException the stored password and this screen
					// stay as they were.
					IM.sXmppConnection.getAccountManager().changePassword(newPwd);
					GlobalSharePerferences.updateAccountAndPassWord(GlobalSharePerferences.getKeyLoginAccount(), newPwd);
					MainActivity.MessageToast(getString(R.string.UpdateSuccess));
					finish();
				} catch (XMPPException e) {
					MainActivity.MessageToast(getString(R.string.Warning));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 检查与服务器的连接是否已认证
	 */
	private boolean checkNetWork() {
		// Each call also shows a "Network=true" or "Network=false" toast.
		boolean isNetwork = IM.getConnection().isAuthenticated();
		MainActivity.MessageToast("Network=" + isNetwork);

		return isNetwork;
	}
}

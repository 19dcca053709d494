/*
 * Changes the password through the UpdatePWD screen. One test checks the result against the live
 * server by logging in again; the other checks refusals against the stored settings only. The
 * @After StopApp resets the connection, the settings and the in-memory password, so each test
 * starts from a fresh app.
 */
package com.fenrozo;

import static com.fenrozo.activity.AccountTestSupport.Login;
import static com.fenrozo.activity.AccountTestSupport.StartApp;
import static com.fenrozo.activity.AccountTestSupport.StopApp;
import static com.fenrozo.activity.AccountTestSupport.Type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.fenrozo.service.xmpp.ImTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Change the password (UpdatePWD). */
@RunWith(RobolectricTestRunner.class)
public class UpdatePWDTest {

	@After
	public void stop() {
		StopApp();
	}

	/**
	 * Fills the old, new and confirmation fields and presses confirm. Idling the main looper
	 * before returning lets the posted toast, dialog or finish happen.
	 */
	private static UpdatePWD Update(String oldPwd, String newPwd, String confirmPwd) {
		UpdatePWD activity = Robolectric.buildActivity(UpdatePWD.class).setup().get();
		Type(activity, R.id.updatepwd_oldpwd_edit, oldPwd);
		Type(activity, R.id.updatepwd_newpwd_edit, newPwd);
		Type(activity, R.id.updatepwd_confirmpasswd_edit, confirmPwd);
		activity.findViewById(R.id.updatepwd_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void theNewPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		String name = ImTestSupport.newAccount("upd");
		StartApp();
		Login(name, ImTestSupport.PASSWORD, R.string.LoginSuccess);

		UpdatePWD activity = Update(ImTestSupport.PASSWORD, "secret2", "secret2");
		assertEquals(activity.getString(R.string.UpdateSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// The stored login password follows the change.
		assertEquals("secret2", GlobalSharePerferences.getKeyLoginPassWord());

		// A fresh start and two logins: the old password now fails and the new one succeeds. This
		// shows that the server's password changed, not only the local setting.
		StopApp();
		StartApp();
		Login(name, ImTestSupport.PASSWORD, R.string.LoginFail2);
		Login(name, "secret2", R.string.LoginSuccess);
	}

	@Test
	public void aWrongOldPasswordOrDifferentNewOnesAreRefused() throws Exception {
		StartApp();
		// No server account is needed. The stored password is what the typed old password is
		// checked against, so "secret9" is refused.
		GlobalSharePerferences.updateAccountAndPassWord("someone", "secret1");
		UpdatePWD activity = Update("secret9", "secret2", "secret2");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.orginalPwdError), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());

		activity = Update("secret1", "secret2", "secret3");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.pwdDisaffinity), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		// Neither refusal touched the stored password.
		assertEquals("secret1", GlobalSharePerferences.getKeyLoginPassWord());
	}
}

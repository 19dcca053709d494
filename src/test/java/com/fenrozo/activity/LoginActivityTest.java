/*
 * Logs in through the login screen. Most tests use a live server and AccountTestSupport's Login,
 * which waits for the answer's toast and for the login thread to end. @After StopApp resets the
 * connection, the settings and the in-memory password, so each test sees a first start unless it
 * stores settings itself. The auto-login test relies on that reset: what the second start shows
 * must come from the settings file.
 */
package com.fenrozo.activity;

import static com.fenrozo.activity.AccountTestSupport.Login;
import static com.fenrozo.activity.AccountTestSupport.StartApp;
import static com.fenrozo.activity.AccountTestSupport.StopApp;
import static com.fenrozo.activity.AccountTestSupport.Type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in (Main$LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@After
	public void stop() {
		StopApp();
	}

	@Test
	public void rightPasswordLogsInAndOpensTheConversation() throws Exception {
		String name = ImTestSupport.newAccount("login");
		StartApp();
		Main$LoginActivity activity = Login(name, ImTestSupport.PASSWORD, R.string.LoginSuccess);
		assertTrue(IM.getConnection().isAuthenticated());
		assertEquals(name, GlobalSharePerferences.getKeyLoginAccount());
		// remember-password is off: the password is not written to the settings file
		assertEquals("", GlobalSharePerferences.getSpIM().getString(GlobalSharePerferences.SP_KEY_LOGIN_PASSWORD, ""));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordToastsLoginFail2() throws Exception {
		String name = ImTestSupport.newAccount("login");
		StartApp();
		// The toast text identifies the failure, and no next screen is started.
		Main$LoginActivity activity = Login(name, "wrong" + ImTestSupport.PASSWORD, R.string.LoginFail2);
		assertFalse(IM.getConnection().isAuthenticated());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoutWhileTheServerHasNotAnsweredEndsTheLogin() throws Exception {
		// Port 0 binds a free port. Nothing ever reads from or writes to the socket, so the
		// connection's handshake gets no answer and the login thread stays busy.
		ServerSocket silent = new ServerSocket(0); // a server that has not answered yet
		try {
			StartApp();
			// Replaces the connection built by StartApp with one aimed at the silent port.
			IM.sXmppConnection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", silent.getLocalPort()));
			Main$LoginActivity activity = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
			Type(activity, R.id.login_user_edit, "someone");
			Type(activity, R.id.login_passwd_edit, ImTestSupport.PASSWORD);
			activity.findViewById(R.id.login_login_btn).performClick();
			// Checked right after the click, while the thread waits for the server.
			assertTrue(IM.isLoginThreadWorking());
			// The logout alone must end the waiting thread and leave the state logged out.
			ImTestSupport.logoutApp();
			ImTestSupport.waitFor("the login thread", new Callable<Boolean>() {
				public Boolean call() {
					return !IM.isLoginThreadWorking();
				}
			});
			assertFalse(IM.getLoginState());
		} finally {
			silent.close();
		}
	}

	@Test
	public void anEmptyPasswordWarns() throws Exception {
		StartApp();
		Main$LoginActivity activity = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_login_btn).performClick();// both empty on a first start
		assertEquals("用户名或密码不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Type(activity, R.id.login_user_edit, "someone");
		// With the name filled but the password still empty, the warning is shown again.
		activity.findViewById(R.id.login_login_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("用户名或密码不能为空", shadowOf(dialog).getMessage().toString());
		// Neither click made the app connect.
		assertFalse(IM.getConnection().isConnected());
	}

	@Test
	public void rememberedAccountFillsTheScreenAndAutoLoginRunsWhenTheServiceStarts() throws Exception {
		String name = ImTestSupport.newAccount("auto");
		StartApp();
		Main$LoginActivity activity = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
		// The three boxes are clicked from their first-start state before the login stores the
		// account.
		activity.findViewById(R.id.rememberPWD).performClick();
		activity.findViewById(R.id.autoLogin).performClick();
		activity.findViewById(R.id.autoFile).performClick();
		Login(name, ImTestSupport.PASSWORD, R.string.LoginSuccess);
		// Clears the in-memory settings and password, so the second start can only read what was
		// written to the settings file.
		StopApp();

		// the next start: the service logs in by itself, the screen shows the saved account
		StartApp();
		// No screen is built yet: the login comes from the service started by StartApp.
		ImTestSupport.waitFor("auto-login", new Callable<Boolean>() {
			public Boolean call() {
				return IM.getConnection().isAuthenticated();
			}
		});
		activity = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
		// The fresh screen shows the saved name, password and both ticks.
		assertEquals(name, ((EditText) activity.findViewById(R.id.login_user_edit)).getText().toString());
		assertEquals(ImTestSupport.PASSWORD, ((EditText) activity.findViewById(R.id.login_passwd_edit)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.autoLogin)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.autoFile)).isChecked());
	}
}

package com.fenrozo.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.TestHost;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.IMServiceOperation;
import com.fenrozo.service.xmpp.ImTestSupport;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Test support for the account tests: the app's start as far as they need it (a new IM connection
 * built as IM builds its own, the login settings of this test's application, LocalService) and
 * the login through Main$LoginActivity's fields and button.
 */
public class AccountTestSupport {

	public static LocalService StartApp() {
		// 5222 is the standard XMPP client port. These are the settings IM builds its own
		// connection with.
		ConnectionConfiguration config = new ConnectionConfiguration(IM.getDNS(), 5222);
		config.setReconnectionAllowed(true);
		config.setSendPresence(false);
		// A new connection on every start, so no login state from an earlier test carries over.
		IM.sXmppConnection = new XMPPConnection(config);
		// Dropping the cached settings makes them load again from this test's application.
		GlobalSharePerferences.loginSp = null;
		// The service comes last, so an auto-login it starts uses the connection and settings set
		// above.
		return TestHost.StartLocalService();
	}

	public static void StopApp() {
		IMServiceOperation.killConnectionTimers();
		ImTestSupport.logoutApp();
		IM.setLoginState(false);
		GlobalSharePerferences.loginSp = null;// the next test's application has its own settings
		try {// and its process keeps no password in memory
			// passWordInMemory is private, hence reflection. A missing field fails at once instead
			// of leaving a password for the next test.
			Field memory = GlobalSharePerferences.class.getDeclaredField("passWordInMemory");
			memory.setAccessible(true);
			memory.set(null, "");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void Type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the next toast and returns its text. */
	public static String NextToast(Runnable action) throws Exception {
		// Counted before the action, so a toast from an earlier step is not taken as the answer.
		final int before = ShadowToast.shownToastCount();
		action.run();
		// The toast can come from another thread, so it is waited for rather than read at once.
		ImTestSupport.waitFor("a toast", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > before;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types name and password into a new login screen, presses Login and checks the answer's toast. */
	public static Main$LoginActivity Login(String name, String password, int expectedToast) throws Exception {
		final Main$LoginActivity activity = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
		Type(activity, R.id.login_user_edit, name);
		Type(activity, R.id.login_passwd_edit, password);
		String toast = NextToast(new Runnable() {
			public void run() {
				activity.findViewById(R.id.login_login_btn).performClick();
			}
		});
		assertEquals(activity.getString(expectedToast), toast);
		// the login thread ends a second after a failure (Main$LoginActivity's listener)
		ImTestSupport.waitFor("the login thread", new Callable<Boolean>() {
			public Boolean call() {
				return !IM.isLoginThreadWorking();
			}
		});
		return activity;
	}
}

/*
 * One Robolectric test: a fresh account logs in with remember-password and auto-login ticked, and
 * ConversationActivity's settings tab is opened. The change-password row must start UpdatePWD;
 * logout must disconnect, clear the auto-login preference and checkbox, return to MainActivity and
 * finish. StopApp runs after the test.
 */
package com.fenrozo.fragments;

import static com.fenrozo.activity.AccountTestSupport.Login;
import static com.fenrozo.activity.AccountTestSupport.StartApp;
import static com.fenrozo.activity.AccountTestSupport.StopApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.UpdatePWD;
import com.fenrozo.activity.ConversationActivity;
import com.fenrozo.activity.Main$LoginActivity;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings tab opens UpdatePWD and logs out. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@After
	public void stop() {
		StopApp();
	}

	@Test
	public void changePasswordOpensUpdatePWDAndLogoutDisconnects() throws Exception {
		String name = ImTestSupport.newAccount("set");
		StartApp();
		Main$LoginActivity login = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
		// Both boxes are ticked before login, so the login stores the auto-login state checked
		// below.
		login.findViewById(R.id.rememberPWD).performClick();
		login.findViewById(R.id.autoLogin).performClick();
		Login(name, ImTestSupport.PASSWORD, R.string.LoginSuccess);
		assertTrue(GlobalSharePerferences.getAutoLoginState());

		// The first-login flag is static and another test sets it true, so it is set here
		// explicitly.
		ConversationActivity.setFlagUserFirstLogin(false);
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		activity.findViewById(R.id.btn_setting).performClick();
		// Idling lets the tab switch finish before its rows are clicked.
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.update_pwd).performClick();
		assertEquals(UpdatePWD.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.btn_logout).performClick();
		// Logout ends the connection and the login state at once, without waiting.
		assertFalse(IM.getConnection().isConnected());
		assertFalse(IM.getLoginState());
		assertFalse(GlobalSharePerferences.getAutoLoginState());
		// The login screen's auto-login box is unticked too.
		assertFalse(((CheckBox) Main$LoginActivity.getInstance().findViewById(R.id.autoLogin)).isChecked());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}

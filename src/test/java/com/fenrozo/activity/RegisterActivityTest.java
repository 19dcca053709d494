/*
 * Robolectric tests of account registration through IM's XMPP connection. AccountTestSupport's
 * helpers start the app, type into fields and capture the next toast; Register builds a
 * RegisterActivity with its three fields filled, and Click wraps the register button so NextToast
 * can run it. The tests cover the login screen's way into registration and the welcome pages after
 * success, a name that already exists, a server that never answers, and passwords that differ.
 * JUnit calls StopApp after every test, including a failed one.
 */
package com.fenrozo.activity;

import static com.fenrozo.activity.AccountTestSupport.NextToast;
import static com.fenrozo.activity.AccountTestSupport.StartApp;
import static com.fenrozo.activity.AccountTestSupport.StopApp;
import static com.fenrozo.activity.AccountTestSupport.Type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.WhatsnewDoor;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register (agreement dialog, RegisterActivity, WhatsnewDoor). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@After
	public void stop() {
		StopApp();
	}

	/**
	 * Returns the click as a Runnable so NextToast can run it and report the toast it caused.
	 */
	private static Runnable Click(final RegisterActivity activity) {
		return new Runnable() {
			public void run() {
				activity.findViewById(R.id.register_btn).performClick();
			}
		};
	}

	/**
	 * Only fills the name and both password fields; the caller decides when to click.
	 */
	private static RegisterActivity Register(String name, String password, String again) {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		Type(activity, R.id.register_user_edit, name);
		Type(activity, R.id.register_passwd_edit, password);
		Type(activity, R.id.register_passwd_edit_again, again);
		return activity;
	}

	@Test
	public void aNewNameIsRegisteredLoggedInAndWelcomedByWhatsnewDoor() throws Exception {
		StartApp();
		// Register on the login screen shows the agreement; Agree opens RegisterActivity
		Main$LoginActivity login = Robolectric.buildActivity(Main$LoginActivity.class).setup().get();
		login.findViewById(R.id.main_regist_btn).performClick();
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		// The agreement's text is the dialog's view, an EditText.
		assertTrue(((EditText) shadowOf(agreement).getView()).getText().toString().contains("user agreement"));
		agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the Agree handler, which records the start of RegisterActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// nanoTime in base 36 gives each run a new name, so repeated runs against the same server
		// do not meet Existed.
		final String name = "reg" + Long.toString(System.nanoTime(), 36);
		final RegisterActivity activity = Register(name, "pw1", "pw1");
		activity.findViewById(R.id.register_btn).performClick();
		// Registration finishes off the main thread; peekNextStartedActivity leaves the intent
		// queued, so getNextStartedActivity below can still take it.
		ImTestSupport.waitFor("WhatsnewDoor", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.Regist_Success)));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WhatsnewDoor.class.getName(), next.getComponent().getClassName());
		assertTrue(IM.getConnection().isAuthenticated());
		// The connection's user is a full JID; splitting at "/" drops the resource, leaving
		// name@domain.
		assertEquals(name + "@" + IM.getDNS(), IM.getConnection().getUser().split("/")[0]);
		assertEquals(name, GlobalSharePerferences.getKeyLoginAccount());

		// the pages, the last one's start button opens the door to the conversation
		WhatsnewDoor door = Robolectric.buildActivity(WhatsnewDoor.class, next).setup().get();
		ViewPager pager = (ViewPager) door.findViewById(R.id.whatsnew_viewpager);
		// Six pages; on the last one (index 5) its dot uses page_now while the first dot uses
		// page.
		assertEquals(6, pager.getAdapter().getCount());
		pager.setCurrentItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.page_now,
				shadowOf(((ImageView) door.findViewById(R.id.page5)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.page,
				shadowOf(((ImageView) door.findViewById(R.id.page0)).getDrawable()).getCreatedFromResId());
		// Start swaps in the layout holding imageLeft; idling 2 s lets the delayed start of
		// ConversationActivity run.
		door.findViewById(R.id.startBtn).performClick();
		assertNotNull(door.findViewById(R.id.imageLeft));
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(ConversationActivity.class.getName(),
				shadowOf(door).getNextStartedActivity().getComponent().getClassName());
		assertTrue(door.isFinishing());
	}

	@Test
	public void anExistingNameAnswersExisted() throws Exception {
		// newAccount creates the name on the server first, so registering it meets an existing
		// account.
		String name = ImTestSupport.newAccount("taken");
		StartApp();
		RegisterActivity activity = Register(name, "pw1", "pw1");
		assertEquals(activity.getString(R.string.Existed), NextToast(Click(activity)));
		// The disconnect happens after the toast and off the main thread, so waitFor polls for it.
		ImTestSupport.waitFor("the disconnect", new Callable<Boolean>() {
			public Boolean call() {
				return !IM.getConnection().isConnected();
			}
		});
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesTheScreenFreeAndAnswersLoginFail1() throws Exception {
		StartApp();
		// Backlog 1 on loopback: it accepts the connection but never sends a byte, so any request
		// waits for the reply timeout.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Replaces IM's static connection, so registration talks to the silent socket.
		IM.sXmppConnection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", silent.getLocalPort()));
		// The class is loaded before the timeout is saved and lowered; loading it later would
		// overwrite the 1000 ms value.
		Class.forName(ImTestSupport.class.getName());// its first load sets Smack's reply timeout
		int timeout = SmackConfiguration.getPacketReplyTimeout();
		// A 1 s timeout keeps the failing path short; finally restores the old value and closes
		// the socket so later tests are not affected.
		SmackConfiguration.setPacketReplyTimeout(1000);
		try {
			final RegisterActivity activity = Register("someone", "pw1", "pw1");
			assertEquals(activity.getString(R.string.LoginFail1), NextToast(new Runnable() {
				public void run() {
					long start = System.currentTimeMillis();
					Click(activity).run();
					assertTrue(System.currentTimeMillis() - start < 1000);// the click does not wait for the server
				}
			}));
		} finally {
			SmackConfiguration.setPacketReplyTimeout(timeout);
			silent.close();
		}
	}

	@Test
	public void differentPasswordsAnswerPwdIsDiff() throws Exception {
		StartApp();
		RegisterActivity activity = Register("someone", "pw1", "pw2");
		assertEquals(activity.getString(R.string.PwdIsDiff), NextToast(Click(activity)));
		// The mismatch is reported before any connection is made.
		assertFalse(IM.getConnection().isConnected());
	}
}

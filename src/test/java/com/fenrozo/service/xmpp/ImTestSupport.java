package com.fenrozo.service.xmpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrozo.TestHost;
import com.fenrozo.service.LocalService;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.robolectric.RuntimeEnvironment;

import sqlite.LocalChatLogsOperator;

/**
 * Test support for the messenger tests: accounts on the running prosody (dmt.im.host), a second
 * plain Smack client, and the app's own start and login as the program joins them.
 */
public class ImTestSupport {
	public static final String PASSWORD = "secret1";

	static {
		// the first login of a test run loads (and Robolectric instruments) Smack's classes: more than the default 5 s
		SmackConfiguration.setPacketReplyTimeout(20000);
	}

	/** Registers a new account (in-band registration) and returns its name. */
	public static String newAccount(String prefix) throws XMPPException {
		// The base-36 nanoTime suffix gives each call a new name, so accounts left on the shared
		// server by earlier runs never clash with a new registration.
		String name = prefix + Long.toString(System.nanoTime(), 36);
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(IM.getDNS(), 5222));
		c.connect();
		try {
			c.getAccountManager().createAccount(name, PASSWORD);
		} finally {
			// Runs even when createAccount throws, so a failed registration leaves no open
			// connection behind.
			c.disconnect();
		}
		return name;
	}

	public static String jid(String name) {
		return name + "@" + IM.getDNS();
	}

	/** Another client logged in as name (sends its presence). */
	public static XMPPConnection client(String name) throws XMPPException {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(IM.getDNS(), 5222));
		c.connect();
		// The resource "other" keeps this session apart from the app's own session when both log
		// in as the same name.
		c.login(name, PASSWORD, "other");
		return c;
	}

	/** The messages that reach c's chats. */
	public static LinkedBlockingQueue<Message> inbox(XMPPConnection c) {
		// Listeners run on Smack's threads, so messages go into a blocking queue that the test can
		// poll with a timeout.
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		c.getChatManager().addChatListener(new ChatManagerListener() {
			public void chatCreated(Chat chat, boolean createdLocally) {
				chat.addMessageListener(new MessageListener() {
					public void processMessage(Chat chat, Message message) {
						received.add(message);
					}
				});
			}
		});
		return received;
	}

	/** name subscribes to friend's presence; friend's client (online) accepts. */
	public static void addFriend(String name, final String friend) throws Exception {
		final XMPPConnection c = client(name);
		try {
			// This sends the subscription request. Waiting for type to or both means the friend
			// has accepted, which needs the friend's client to be online.
			c.getRoster().createEntry(jid(friend), friend, null);
			waitFor("subscription to " + friend, new Callable<Boolean>() {
				public Boolean call() {
					RosterEntry e = c.getRoster().getEntry(jid(friend));
					return e != null && (e.getType() == RosterPacket.ItemType.to || e.getType() == RosterPacket.ItemType.both);
				}
			});
		} finally {
			c.disconnect();
		}
	}

	/**
	 * What the start and the login screen do: LocalService and the chat-log database as
	 * AppstartActivity opens them, then IM's login whose success calls
	 * IMServiceOperation.loginOperationSuccess (Main$LoginActivity's listener). Returns the service.
	 */
	public static LocalService loginApp(String name) throws Exception {
		// a new connection for each test, built as IM builds its own
		ConnectionConfiguration config = new ConnectionConfiguration(IM.getDNS(), 5222);
		config.setReconnectionAllowed(true);
		// Login itself sends no presence. The app announces itself later, so friends see it only
		// after that.
		config.setSendPresence(false);
		IM.sXmppConnection = new XMPPConnection(config);

		LocalService service = TestHost.StartLocalService();
		LocalChatLogsOperator.OpenDB(RuntimeEnvironment.getApplication());
		LocalChatLogsOperator.CreateChatLogsTableIfNeed();

		// Both callbacks count down, so a failed login does not hang the await. The
		// isAuthenticated check below is what catches the failure.
		final CountDownLatch done = new CountDownLatch(1);
		IM.getInstance().loginOperation(name, PASSWORD, new ListenerLoginState() {
			@Override
			public void success(boolean flagFristLogin) {
				IMServiceOperation.getInstance().loginOperationSuccess();
				done.countDown();
			}

			@Override
			public void fail(int errorCode) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(IM.getConnection().isAuthenticated());
		return service;
	}

	/** Runs the main looper until cond holds (the XMPP threads post to it). */
	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// The 20 s limit matches the packet reply timeout set above.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			// Robolectric's main looper is idled only from the main thread. On other threads the
			// loop just sleeps and polls.
			if (Looper.myLooper() == Looper.getMainLooper())
				shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
		// A last idle runs whatever was posted in the same pass that made cond true, before the
		// caller asserts on it.
		if (Looper.myLooper() == Looper.getMainLooper())
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's log-out (SettingFragment's): disconnects and clears the login state. */
	public static void logoutApp() {
		IM.getInstance().safeDisconnect();
		assertFalse(IM.getLoginState());
	}
}

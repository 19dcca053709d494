/*
 * Tests the chat screen twice. The first test runs against a live server with a second client
 * playing the friend. It logs the app in, sends a text and checks the list, the friend's inbox and
 * the local log, then has the friend reply. The second test runs offline with thirteen messages
 * written to SQLite beforehand. It checks that the screen opens with the latest ten, then
 * simulates a scroll to the top so that the earlier ones load. In both tests IM's chat partner is
 * set before the activity is built.
 */
package com.fenrozo.activity;

import static com.fenrozo.service.xmpp.ImTestSupport.jid;
import static com.fenrozo.service.xmpp.ImTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrozo.ChatLogs;
import com.fenrozo.ChatMsgElement;
import com.fenrozo.R;
import com.fenrozo.TestHost;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;
import com.fenrozo.service.xmpp.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sqlite.LocalChatLogsOperator;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@Test
	public void sentTextReachesTheFriendAndHisReplyShowsInTheOpenChat() throws Exception {
		String me = ImTestSupport.newAccount("me");
		final String friend = ImTestSupport.newAccount("bob");
		XMPPConnection friendClient = ImTestSupport.client(friend);
		// Every message the friend's client receives is put on this queue, which is polled below.
		final LinkedBlockingQueue<Message> received = ImTestSupport.inbox(friendClient);
		ImTestSupport.addFriend(me, friend);
		try {
			ImTestSupport.loginApp(me);
			// Polls IM's friend map until the friend is listed and online, so the text below goes
			// to a reachable friend.
			waitFor("friend online", new Callable<Boolean>() {
				public Boolean call() {
					User u = IM.getInstance().getFriends().get(friend);
					return u != null && u.getOnlineState();
				}
			});
			final User bob = IM.getInstance().getFriends().get(friend);
			IM.setUserWith(bob); // as a tap on the friends grid does
			ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
			final ListView list = (ListView) chat.findViewById(R.id.list);
			EditText input = (EditText) chat.findViewById(R.id.et_sendmessage);

			input.setText("hi Bob");
			assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send).getVisibility());
			chat.findViewById(R.id.btn_send).performClick();
			// The send clears the input and adds the message to the list at once, without waiting
			// for the server to deliver it.
			assertEquals("", input.getText().toString());
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("hi Bob", ((ChatMsgElement) list.getAdapter().getItem(0)).getContext());

			// The body is XML. Its content attribute carries the text, and its time attribute must
			// equal the local log's Timestamp as a string.
			Message msg = received.poll(20, TimeUnit.SECONDS);
			Element body = DocumentHelper.parseText(msg.getBody()).getRootElement();
			assertEquals("hi Bob", body.attributeValue("content"));
			List<ChatLogs> logs = LocalChatLogsOperator.getChatLogs(bob);
			assertEquals(1, logs.size());
			assertEquals(me, logs.get(0).getSender());
			assertEquals(body.attributeValue("time"), logs.get(0).getDate().toString());

			// the reply: shown in the open chat, no notification for the friend one is chatting with
			friendClient.getChatManager().createChat(jid(me), null).sendMessage("hello me");
			waitFor("reply shown", new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() == 2;
				}
			});
			ChatMsgElement reply = (ChatMsgElement) list.getAdapter().getItem(1);
			assertEquals("hello me", reply.getContext());
			// True marks a message from the other party; the second test checks the same for one
			// of the friend's messages.
			assertTrue(reply.getMsgType());
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// No notification, because the reply belongs to the chat that is open.
			assertEquals(0, shadowOf(nm).getAllNotifications().size());
		} finally {
			// Disconnected in finally, so a failed assertion still ends both sessions.
			friendClient.disconnect();
			ImTestSupport.logoutApp();
		}
	}

	@Test
	public void scrollingToTheTopLoadsTheEarlierMessagesFromSQLite() throws Exception {
		// Nothing here goes to the server: the database is opened and its table created directly.
		TestHost.StartLocalService();
		LocalChatLogsOperator.OpenDB(RuntimeEnvironment.getApplication());
		LocalChatLogsOperator.CreateChatLogsTableIfNeed();
		IM.setUserMe(new User("me@127.0.0.1/Smack"));
		User bob = new User("bob@127.0.0.1");
		long t0 = Timestamp.valueOf("2026-01-05 10:00:00").getTime();
		// Even indexes are sent by me and odd ones by the friend, one minute apart, so m0 to m12
		// are in time order.
		for (int i = 0; i < 13; i++) {
			ChatLogs cl = new ChatLogs();
			cl.setSender(i % 2 == 0 ? "me" : "bob");
			cl.setReceiver(i % 2 == 0 ? "bob" : "me");
			cl.setContent("m" + i);
			cl.setCreateDate(new Timestamp(t0 + i * 60000L));
			LocalChatLogsOperator.AddChatLogs("me", cl);
		}
		IM.setUserWith(bob);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.list);
		// Only the latest ten are shown, m3 to m12, so the first row is m3.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("m3", ((ChatMsgElement) list.getAdapter().getItem(0)).getContext());

		// Selecting row 0 and idling lays the list out at its top. The two reflected calls then
		// report a touch scroll ending in idle, which the screen's scroll listener sees as a
		// scroll to the top.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.pb_load_more).getVisibility());
		waitFor("earlier messages", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 13;
			}
		});
		// After the load all thirteen are listed, oldest first.
		for (int i = 0; i < 13; i++)
			assertEquals("m" + i, ((ChatMsgElement) list.getAdapter().getItem(i)).getContext());
		assertTrue(((ChatMsgElement) list.getAdapter().getItem(1)).getMsgType());
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.pb_load_more).getVisibility());
		assertNull(bob.newChatEles);
	}
}

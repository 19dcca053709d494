package com.fenrozo.activity;

import static com.fenrozo.service.xmpp.ImTestSupport.jid;
import static com.fenrozo.service.xmpp.ImTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrozo.ChatLogs;
import com.fenrozo.R;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;
import com.fenrozo.service.xmpp.User;

import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sqlite.LocalChatLogsOperator;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
	private String me;
	private String friend;
	private XMPPConnection friendClient;

	/** me has friend (online, named "Bob" in his vCard) in the roster and is logged in through the app */
	private void loginWithAFriend() throws Exception {
		me = ImTestSupport.newAccount("me");
		friend = ImTestSupport.newAccount("bob");
		friendClient = ImTestSupport.client(friend);
		VCard card = new VCard();
		card.setFirstName("Bob");
		// The vCard first name is what the grid shows, checked as "Bob" below.
		card.save(friendClient);
		ImTestSupport.addFriend(me, friend);

		ImTestSupport.loginApp(me);
		waitFor("friend online", new Callable<Boolean>() {
			public Boolean call() {
				User u = IM.getInstance().getFriends().get(friend);
				return u != null && u.getOnlineState();
			}
		});
		ConversationActivity.setFlagUserFirstLogin(false);
	}

	@After
	public void logout() {
		// Null when loginWithAFriend did not run, as in the empty-roster test.
		if (friendClient != null)
			friendClient.disconnect();
		ImTestSupport.logoutApp();
	}

	/**
	 * Each test here has exactly one entry. The row is built fresh, so it shows the adapter's
	 * current data.
	 */
	private View friendRow(GridView grid) {
		assertEquals(1, grid.getAdapter().getCount());
		return grid.getAdapter().getView(0, null, grid);
	}

	@Test
	public void gridShowsTheOnlineFriendAndTappingOpensTheChat() throws Exception {
		loginWithAFriend();
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Runs what the screen posted to the main looper before the grid is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView grid = (GridView) activity.findViewById(R.id.converation_gv_friends);
		View row = friendRow(grid);
		TextView name = (TextView) row.findViewById(R.id.name);
		assertEquals("Bob", name.getText().toString());
		// 0xFF008000 is opaque green (RGB 0,128,0) for an online friend. Offline turns Color.GRAY
		// below.
		assertEquals(0xFF008000, name.getCurrentTextColor());
		// No unread messages, so the count is hidden.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.preMsgCount).getVisibility());

		// the friend goes offline: the roster broadcast greys the name
		friendClient.disconnect();
		waitFor("friend offline", new Callable<Boolean>() {
			public Boolean call() {
				return !IM.getInstance().getFriends().get(friend).getOnlineState();
			}
		});
		// A new row, so the colour reflects the roster as it is now.
		name = (TextView) friendRow(grid).findViewById(R.id.name);
		assertEquals(Color.GRAY, name.getCurrentTextColor());

		// Tapping the friend, even offline, selects him and starts ChatActivity.
		grid.performItemClick(row, 0, 0);
		assertSame(IM.getInstance().getFriends().get(friend), IM.getuserWith());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aMessageFromTheFriendIsStoredNotifiedAndCountedInTheGrid() throws Exception {
		loginWithAFriend();
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.converation_gv_friends);

		friendClient.getChatManager().createChat(jid(me), null).sendMessage("hello from Bob");
		final User bob = IM.getInstance().getFriends().get(friend);
		// The message arrives on the connection's thread, so wait until it is in SQLite.
		waitFor("stored message", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !LocalChatLogsOperator.getChatLogs(bob).isEmpty();
			}
		});
		List<ChatLogs> logs = LocalChatLogsOperator.getChatLogs(bob);
		assertEquals(1, logs.size());
		assertEquals("hello from Bob", logs.get(0).getContent());
		assertEquals(friend, logs.get(0).getSender());
		assertEquals(me, logs.get(0).getReceiver());

		TextView count = (TextView) friendRow(grid).findViewById(R.id.preMsgCount);
		assertEquals(View.VISIBLE, count.getVisibility());
		// One unread message shows as "1".
		assertEquals("1", count.getText().toString());

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notes = shadowOf(nm).getAllNotifications();
		assertEquals(1, notes.size());
		// The ticker is the vCard name, a colon, then the text.
		assertTrue(notes.get(0).tickerText.toString().contains("Bob:hello from Bob"));
	}

	@Test
	public void anEmptyRosterShowsTheCustomerService() throws Exception {
		ImTestSupport.loginApp(ImTestSupport.newAccount("new"));
		waitFor("customer service", new Callable<Boolean>() {
			public Boolean call() {
				return IM.getInstance().getFriends().containsKey("dimetek");
			}
		});
		ConversationActivity.setFlagUserFirstLogin(false);
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// An account with nothing in its roster still gets exactly one entry.
		View row = friendRow((GridView) activity.findViewById(R.id.converation_gv_friends));
		assertEquals("dimetek", ((TextView) row.findViewById(R.id.name)).getText().toString());
		ImageView photo = (ImageView) row.findViewById(R.id.photo);
		int avatar = shadowOf(photo.getDrawable()).getCreatedFromResId();
		// services_blue while it counts as online, services once the server reports it offline
		assertTrue(avatar == R.drawable.services_blue || avatar == R.drawable.services);
	}
}

/*
 * Checks how User parses JIDs, works out age and type, and builds its chat rows from the SQLite
 * chat log that LocalChatLogsOperator writes. The two log tests open the database and create the
 * table first. They set IM's current user before writing or reading the log and set it back to
 * null at the end, so the static user does not carry into other tests.
 */
package com.fenrozo.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrozo.ChatMsgElement;
import com.fenrozo.FileContextStr;
import com.fenrozo.Global;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sqlite.LocalChatLogsOperator;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void jidAgeAndTypeRules() {
		User user = new User("doc@127.0.0.1/Smack");
		assertEquals("doc", user.getAccount());
		assertEquals("doc@127.0.0.1", user.getJidWithoutResource());
		assertEquals("doc", User.getXmppIdByJid("doc@127.0.0.1"));
		// With no @, getXmppIdByJid returns the part before the slash, here the host.
		assertEquals("127.0.0.1", User.getXmppIdByJid("127.0.0.1/res"));
		// A fresh User with no profile data gives its account as the real name.
		assertEquals("doc", user.getInfoRealName());

		user.setInfoBornDateString("1960-06-06");
		// The test expects the plain year difference, e.g. 2024 - 1960 = 64, whatever today's
		// month and day are.
		assertEquals(Global.GetCurrentYear() - 1960, user.getInfoAge());
		assertEquals(User.UserType.SERVICES, User.UserType.IntToUserType(2));
		try {
			// Only 2 is shown to map to a type; 3 throws NumberFormatException, which the empty
			// catch accepts.
			User.UserType.IntToUserType(3);
			fail();
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void theChatLogBecomesTextAndFileRowsOnce() {
		LocalChatLogsOperator.OpenDB(RuntimeEnvironment.getApplication());
		LocalChatLogsOperator.CreateChatLogsTableIfNeed();
		IM.setUserMe(new User("me@127.0.0.1/Smack"));
		User doc = new User("doc@127.0.0.1");
		LocalChatLogsOperator.AddChatLogs("me", "me", "doc", "hello", "2024-05-14 09:30:15.0");
		// The file row is stored as FileContextStr text holding the name, size 48128, the
		// STATE_UNDOWNLOAD progress and the elastic path.
		String file = new FileContextStr("14_09-30-15.ECG", 48128).setTransferProgress(FileContextStr.STATE_UNDOWNLOAD)
				.setElasticPath("me@127.0.0.1/7").toString();
		LocalChatLogsOperator.AddChatLogs("me", "doc", "me", file, "2024-05-14 09:31:00.0");

		// Rows come in time order: the 09:30:15 text before the 09:31:00 file.
		List<ChatMsgElement> rows = doc.getChatMsgElements();
		assertEquals(2, rows.size());
		// getMsgType is false for my own message and true for doc's, as rows 0 and 1 show.
		assertFalse(rows.get(0).getMsgType());
		assertFalse(rows.get(0).GetIsFile());
		assertEquals("hello", rows.get(0).getContext());
		assertTrue(rows.get(1).getMsgType());
		assertTrue(rows.get(1).GetIsFile());
		assertEquals("14_09-30-15.ECG", rows.get(1).getContext());
		// -2 is STATE_UNDOWNLOAD parsed back out of the stored string.
		assertEquals(-2, rows.get(1).getTransferProgress());
		assertEquals("me@127.0.0.1/7", rows.get(1).getFileElasticPath());
		assertEquals("48128", rows.get(1).getFileSize());
		// read from the database once: later calls return the same list
		assertEquals(2, doc.getChatMsgElements().size());
		IM.setUserMe(null);
	}

	@Test
	public void aReplyWithAnotherTimeFormatIsKeptAndABodilessMessageIsSkipped() {
		LocalChatLogsOperator.OpenDB(RuntimeEnvironment.getApplication());
		LocalChatLogsOperator.CreateChatLogsTableIfNeed();
		IM.setUserMe(new User("me@127.0.0.1/Smack"));
		LocalChatLogsOperator.AddChatLogs("me", "me", "doc", "hello", "2024-05-14 09:30:15.0");
		Message reply = new Message("me@127.0.0.1/Smack", Message.Type.chat);
		reply.setFrom("doc@127.0.0.1/pc");
		// The first AddChatLogs gets a message with no body and must add no row; the second
		// carries a chatType element whose time uses a T separator.
		LocalChatLogsOperator.AddChatLogs(reply); // no body (e.g. a chat state): nothing to store
		reply.setBody("<chatType time=\"2024-05-14T09:31:00\" content=\"hi\"/>");
		LocalChatLogsOperator.AddChatLogs(reply);

		// A fresh User reads the log, so two rows show that the bodiless message was skipped and
		// the content attribute was stored.
		List<ChatMsgElement> rows = new User("doc@127.0.0.1").getChatMsgElements();
		assertEquals(2, rows.size());
		assertEquals("hello", rows.get(0).getContext());
		assertEquals("hi", rows.get(1).getContext());
		assertTrue(rows.get(1).getMsgType());
		IM.setUserMe(null);
	}
}

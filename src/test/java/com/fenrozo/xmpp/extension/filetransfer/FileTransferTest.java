/*
 * Tests sending and receiving ECG recordings in a chat, end to end. A plain Smack client uploads
 * through FileTransManager, and the app downloads the file through its chat list. ChatActivity
 * sends the open recording by FTP, and LocalService's messenger drives the Bluetooth auto-upload.
 * Online tests register fresh accounts, link them with addFriend and log the app in through
 * ImTestSupport; offline tests build ChatActivity on an unconnected connection with chat log rows
 * filled in beforehand. The ECG tree, the open node, MainActivity's reopen flag and IM's login are
 * static, so setUp and tearDown reset them for each test.
 */
package com.fenrozo.xmpp.extension.filetransfer;

import static com.fenrozo.service.xmpp.ImTestSupport.jid;
import static com.fenrozo.service.xmpp.ImTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrozo.ChatLogs;
import com.fenrozo.ChatMsgElement;
import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.EcgRecordingFile;
import com.fenrozo.FileContextStr;
import com.fenrozo.Global;
import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.TestHost;
import com.fenrozo.activity.ChatActivity;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.activity.Main$ECGFileActvityTest;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.bluetooth.MyBluetooth;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;
import com.fenrozo.service.xmpp.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sqlite.LocalChatLogsOperator;

/**
 * Sending (FTP + file message) and receiving (DMT server file queue, stubs/prosody/mod_dmt_files.lua)
 * ECG recordings in the chat, against the running prosody and FTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	/**
	 * Set by OpenChat or OpenOfflineChat; BluetoothAutoDownloadDone reads its private messenger.
	 */
	private LocalService service;
	/**
	 * Set only by OpenOfflineChat, so the closed-chat test can drive the activity's lifecycle.
	 */
	private ActivityController<ChatActivity> chatController;

	@Before
	public void setUp() {
		// Empties the shared ECG tree so that nodes from an earlier test cannot match
		// AddOrSearchECGNodeSmart.
		Main$ECGFileActvityTest.EmptyTree();
		ECGTreeNode.currOpenNode = null;
	}

	@After
	public void tearDown() {
		// Runs after every test, offline ones too; logoutApp asserts that the login state is false
		// afterwards.
		ImTestSupport.logoutApp();
		ECGTreeNode.currOpenNode = null;
		MainActivity.flag_ReOpenEcgFile = false;
	}

	/**
	 * Reads the file in 4096-byte chunks until read returns -1, giving the whole contents for a
	 * byte-for-byte comparison.
	 */
	private static byte[] ReadAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** an open recording of its own device user, so that its FTP folder is new */
	private static ECGTreeNode OpenRecording(EcgRecordingFile rec) throws IOException {
		// System.nanoTime in base 36 gives a short name that differs on each call.
		rec.userName = "T" + Long.toString(System.nanoTime(), 36);
		// Writes the recording to the internal SD folder, finds or adds its tree node, copies it
		// to the node's path and marks it as the open node that send_file and the auto-upload use.
		File src = rec.WriteTo(new File(Global.INTNEL_SD_DIR, "rec.ECG"));
		ECGTreeNode node = ECG.ecgTree.AddOrSearchECGNodeSmart(new ECGInfo(src.getPath()));
		Global.CopyFile(src.getPath(), node.fullPath);
		ECGTreeNode.currOpenNode = node;
		return node;
	}

	/** what BtOperationAuto reports after it has downloaded and opened the latest recording */
	private void BluetoothAutoDownloadDone() throws Exception {
		// bt_mesenger is the service's private Messenger for Bluetooth events, read by reflection;
		// idling the main looper lets its handler run before the test checks toasts.
		Messenger messenger = ReflectionHelpers.getField(service, "bt_mesenger");
		messenger.send(android.os.Message.obtain(null, MyBluetooth.MESSAGE_AUTO_NEWFILE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** me logged in to the app with friend on the roster, chatting with friend */
	private ChatActivity OpenChat(String me, final String friend) throws Exception {
		service = ImTestSupport.loginApp(me);
		// online: the app has sent its presence, so the server's notices reach it
		waitFor("friend online", new Callable<Boolean>() {
			public Boolean call() {
				User u = IM.getInstance().getFriends().get(friend);
				return u != null && u.getOnlineState();
			}
		});
		IM.setUserWith(IM.getInstance().getFriends().get(friend)); // as a tap on the friends grid does
		// setup() runs create, start and resume, so the chat list is built for the user set just
		// above.
		return Robolectric.buildActivity(ChatActivity.class).setup().get();
	}

	/**
	 * Collects the outcome of one transfer. done opens on success or failure, success tells which,
	 * and progress keeps the last reported value, -1 until one arrives. The fields are volatile
	 * because the transfer thread writes them while the test thread reads them.
	 */
	private static class Result extends TransferProgressListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile boolean success;
		volatile int progress = -1;

		public void transferSuccess() {
			success = true;
			done.countDown();
		}

		public void transferProgress(int progress) {
			this.progress = progress;
		}

		public void transferFail() {
			done.countDown();
		}
	}

	@Test
	public void aRecordingAFriendSendsIsAnnouncedDownloadedByteForByteAndOpens() throws Exception {
		String me = ImTestSupport.newAccount("me");
		String friend = ImTestSupport.newAccount("doc");
		// The friend logs in first because addFriend needs the friend online to accept the
		// subscription.
		XMPPConnection friendClient = ImTestSupport.client(friend);
		ImTestSupport.addFriend(me, friend);
		try {
			ChatActivity chat = OpenChat(me, friend);
			final ListView list = (ListView) chat.findViewById(R.id.list);

			// the friend's client stores a recording for me on the server (two chunks)
			EcgRecordingFile rec = new EcgRecordingFile();
			rec.seconds = 60;
			File sent = rec.WriteTo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "out/14_09-30-15.ECG"));
			String sentTime = new Timestamp(System.currentTimeMillis()).toString();
			ChatMsgElement sentEle = new ChatMsgElement(User.UserType.DOCTOR, false, true, friend, sentTime,
					sent.getName(), sent.getPath(), null, null, 0, String.valueOf(sent.length()));
			Result upload = new Result();
			FileTransManager.getInstance(friendClient).upLoadECGFile(sentEle, sent,
					new FileContextStr(sent.getName(), sent.length()).setLocalPath(sent.getPath()),
					new User(friendClient.getUser()), new User(jid(me)), upload, true);
			assertTrue(upload.done.await(20, TimeUnit.SECONDS));
			assertTrue(upload.success);
			// The last progress callback reports 100, while the sender's stored log row holds 101
			// once the transfer has finished.
			assertEquals(100, upload.progress);
			assertTrue(LocalChatLogsOperator.getFileContext(friend, me, sentTime).contains("<p>101</p>"));

			// the server's notice -> IMServiceOperation.HandleNewFileMessage -> a file row with Download/Reject
			waitFor("file row", new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() == 1;
				}
			});
			// The adapter item is the live row object, so polling its progress below follows the
			// download.
			final ChatMsgElement row = (ChatMsgElement) list.getAdapter().getItem(0);
			assertTrue(row.GetIsFile());
			assertEquals(sent.getName(), row.getContext());
			// A newly announced file starts at -2, the undownloaded state, both in the row and in
			// the SQLite log.
			assertEquals(-2, row.getTransferProgress());
			assertTrue(LocalChatLogsOperator.getFileContext(me, friend, row.getMsgTimestamp()).contains("<p>-2</p>"));
			View rowView = list.getAdapter().getView(0, null, list);
			// An undownloaded row shows its Download button.
			assertEquals(View.VISIBLE, rowView.findViewById(R.id.tvDoload).getVisibility());

			rowView.findViewById(R.id.tvDoload).performClick();
			waitFor("download", new Callable<Boolean>() {
				public Boolean call() {
					return row.getTransferProgress() == 101;
				}
			});
			// The download lands in Global.ECG_DIR under the sent name, and the log records that
			// absolute path inside <l>.
			File got = new File(Global.ECG_DIR, sent.getName());
			assertArrayEquals(rec.Bytes(), ReadAll(got));
			String log = LocalChatLogsOperator.getFileContext(me, friend, row.getMsgTimestamp());
			assertTrue(log, log.contains("<p>101</p>") && log.contains("<l>" + got.getAbsolutePath() + "</l>"));

			// a tap on the row opens it in the ECG view (MainActivity opens MyApp's node on resume)
			list.getAdapter().getView(0, null, list).findViewById(R.id.ll_file_container).performClick();
			// Besides starting MainActivity, the tap sets flag_ReOpenEcgFile and points MyApp's
			// currentNode at the downloaded file's tree node.
			Intent next = shadowOf(chat).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(MainActivity.flag_ReOpenEcgFile);
			ECGTreeNode node = MyApp.getInstance().currentNode;
			assertEquals(ECG.ecgTree.AddOrSearchECGNodeSmart(new ECGInfo(got.getPath())), node);
			assertArrayEquals(rec.Bytes(), ReadAll(new File(node.fullPath)));
		} finally {
			friendClient.disconnect();
		}
	}

	@Test
	public void aDownloadTheServerRefusesFailsAndLeavesNoFile() throws Exception {
		String me = ImTestSupport.newAccount("me");
		String other = ImTestSupport.newAccount("eve");
		// Two separate accounts: sender uploads to its own JID, and eve is a different account.
		XMPPConnection sender = ImTestSupport.client(me);
		XMPPConnection eve = ImTestSupport.client(other);
		try {
			File sent = new EcgRecordingFile().WriteTo(new File(RuntimeEnvironment.getApplication().getCacheDir(),
					"out/14_09-30-15.ECG"));
			String time = new Timestamp(System.currentTimeMillis()).toString();
			ChatMsgElement sentEle = new ChatMsgElement(User.UserType.PATIENT, false, true, me, time,
					sent.getName(), sent.getPath(), null, null, 0, String.valueOf(sent.length()));
			Result upload = new Result();
			FileTransManager.getInstance(sender).upLoadECGFile(sentEle, sent, new FileContextStr(sent.getName(),
					sent.length()), new User(sender.getUser()), new User(jid(me)), upload, true);
			assertTrue(upload.done.await(20, TimeUnit.SECONDS));
			// The upload fills in sentEle's elastic path, which the request below reuses.
			assertTrue(upload.success);

			// eve asks for my file with my path: the server refuses, the row is marked failed
			ChatMsgElement stolen = new ChatMsgElement(User.UserType.PATIENT, true, true, me, time, sent.getName(),
					null, sentEle.getFileElasticPath(), null, -2, String.valueOf(sent.length()));
			File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/" + sent.getName());
			// The folder exists, so a target that is still missing afterwards comes from the
			// failed download and not from a missing folder.
			target.getParentFile().mkdirs();
			Result download = new Result();
			FileTransManager.getInstance(eve).downloadECGFile(new User(eve.getUser()), new User(jid(me)), target,
					stolen, download);
			assertTrue(download.done.await(20, TimeUnit.SECONDS));
			// The failure reaches transferFail and leaves no partial file at the target.
			assertTrue(!download.success);
			assertTrue(!target.exists());
		} finally {
			sender.disconnect();
			eve.disconnect();
		}
	}

	@Test
	public void sendFileUploadsTheOpenRecordingByFtpAndTellsTheFriend() throws Exception {
		String me = ImTestSupport.newAccount("me");
		String friend = ImTestSupport.newAccount("doc");
		XMPPConnection friendClient = ImTestSupport.client(friend);
		ImTestSupport.addFriend(me, friend);
		// The listener is attached before any chat exists, so the file message is caught when it
		// arrives.
		final LinkedBlockingQueue<Message> received = ImTestSupport.inbox(friendClient);
		try {
			ChatActivity chat = OpenChat(me, friend);
			ListView list = (ListView) chat.findViewById(R.id.list);
			EcgRecordingFile rec = new EcgRecordingFile();
			ECGTreeNode node = OpenRecording(rec);
			// The remote path that both the FTP upload and the file message use, derived from the
			// node's full path.
			String remote = ChatMsgElement.convertFileRemoteFormat(node.fullPath);
			String shown = rec.userName + " 2024-05-14 09:30:15"; // the caption: user, date and time of the recording

			chat.findViewById(R.id.send_file).performClick();
			assertEquals(0, list.getAdapter().getCount()); // the upload runs off the UI thread
			WaitForToast("成功上传：\n" + remote);
			// Waits up to 20 s on the friend's side for the file message.
			Message msg = received.poll(20, TimeUnit.SECONDS);
			// the file message as the DMT clients read it: a link to the recording on the FTP server
			assertTrue(msg.getBody(), msg.getBody().startsWith("<fileType time=\""));
			// The body is XML. The content attribute of fileType holds an HTML link whose path
			// uses backslashes relative to the parent folder, e.g. remote a/b.ECG becomes
			// ..\a\b.ECG.
			Element fileType = DocumentHelper.parseText(msg.getBody()).getRootElement();
			assertEquals("<a href=\"..\\" + remote.replace("/", "\\") + "\">" + shown + "</a>",
					fileType.attributeValue("content"));
			// Both the chat list's last row and the first stored log row show the caption, not the
			// link.
			assertEquals(shown, ((ChatMsgElement) list.getAdapter().getItem(list.getAdapter().getCount() - 1))
					.getContext());
			ChatLogs log = LocalChatLogsOperator.getChatLogs(IM.getuserWith()).get(0);
			assertEquals(shown, log.getContent());

			// Reads the file back from DMTData/ on the host given by the dmt.server.host property,
			// in passive binary mode, and compares it with the recording's bytes.
			FTPClient ftp = new FTPClient();
			ftp.connect(System.getProperty("dmt.server.host"));
			ftp.login("ftpuser", "<FTP_PASSWORD>");
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ByteArrayOutputStream onServer = new ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("DMTData/" + remote, onServer));
			ftp.disconnect();
			assertArrayEquals(rec.Bytes(), onServer.toByteArray());

			// sending it again finds it on the server
			chat.findViewById(R.id.send_file).performClick();
			WaitForToast("服务器有：\n" + remote);
		} finally {
			friendClient.disconnect();
		}
	}

	@Test
	public void aBluetoothAutoDownloadIsSentToTheChatFriendWhenAutoUploadIsOn() throws Exception {
		String me = ImTestSupport.newAccount("me");
		String friend = ImTestSupport.newAccount("doc");
		XMPPConnection friendClient = ImTestSupport.client(friend);
		final LinkedBlockingQueue<Message> received = ImTestSupport.inbox(friendClient);
		ImTestSupport.addFriend(me, friend);
		try {
			OpenChat(me, friend); // the chat of the stored chat user
			// Auto-upload is on and the chat is open, so the auto-download event should upload the
			// open recording and message the friend.
			GlobalSharePerferences.setAutoFileState(true);
			String remote = ChatMsgElement.convertFileRemoteFormat(OpenRecording(new EcgRecordingFile()).fullPath);

			BluetoothAutoDownloadDone();
			// showedToast checks every toast shown so far, while WaitForToast waits until the
			// latest toast is the upload result.
			assertTrue(ShadowToast.showedToast("成功上传记录"));
			WaitForToast("成功上传：\n" + remote);
			Message msg = received.poll(20, TimeUnit.SECONDS);
			// The friend's message names the recording by its backslash path.
			assertTrue(msg.getBody(), msg.getBody().contains(remote.replace("/", "\\")));
		} finally {
			friendClient.disconnect();
		}
	}

	@Test
	public void aBluetoothAutoDownloadIsNotSentWhenAutoUploadIsOff() throws Exception {
		OpenOfflineChat();
		GlobalSharePerferences.setAutoFileState(false);
		OpenRecording(new EcgRecordingFile());
		BluetoothAutoDownloadDone();
		// With auto-upload off, the toast is the fixed prefix followed by the NOTAUTO error and
		// nothing is uploaded.
		assertEquals("新蓝牙记录获取，但未能自动上传：" + ChatActivity.SENDFILEAUTO_ERROR_NOTAUTO,
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBluetoothAutoDownloadIsNotSentFromAClosedChat() throws Exception {
		OpenOfflineChat();
		GlobalSharePerferences.setAutoFileState(true);
		// A chat user is stored, but the ChatActivity is destroyed before the event arrives, which
		// gives the NOLOGIN error.
		GlobalSharePerferences.setChatUserId("doc");
		OpenRecording(new EcgRecordingFile());
		chatController.pause().stop().destroy();
		BluetoothAutoDownloadDone();
		assertEquals("新蓝牙记录获取，但未能自动上传：" + ChatActivity.SENDFILEAUTO_ERROR_NOLOGIN,
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendFileWithNoRecordingOpenWarns() throws Exception {
		ChatActivity chat = OpenOfflineChat();
		// No recording is open because setUp cleared currOpenNode, so send_file shows an alert
		// whose message is the OpenFileFirst string.
		chat.findViewById(R.id.send_file).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(chat.getString(R.string.OpenFileFirst), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void rejectingAReceivedFileMarksItMinusOneInSQLite() throws Exception {
		// A received file row, doc to me, with progress STATE_UNDOWNLOAD, as a server notice would
		// leave it.
		String time = "2026-01-05 10:00:00.0";
		ChatLogs cl = new ChatLogs();
		cl.setSender("doc");
		cl.setReceiver("me");
		cl.setCreateDate(Timestamp.valueOf(time));
		cl.setContent(new FileContextStr("14_09-30-15.ECG", 24128).setElasticPath("me@127.0.0.1/abc")
				.setTransferProgress(FileContextStr.STATE_UNDOWNLOAD).toString());
		ChatActivity chat = OpenOfflineChat(cl);
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(-2, ((ChatMsgElement) list.getAdapter().getItem(0)).getTransferProgress());

		View rowView = list.getAdapter().getView(0, null, list);
		// Reject works without a connection: it sets the state text to the cancel string, the
		// row's progress to -1 and the stored log to <p>-1</p>.
		rowView.findViewById(R.id.tvReject).performClick();
		assertEquals(chat.getString(R.string.cancel), ((TextView) rowView.findViewById(R.id.tv_file_state)).getText()
				.toString());
		assertEquals(-1, ((ChatMsgElement) list.getAdapter().getItem(0)).getTransferProgress());
		String log = LocalChatLogsOperator.getFileContext("me", "doc", time);
		assertTrue(log, log.contains("<p>-1</p>"));
	}

	/** a chat of me with doc, not logged in, whose log holds the given rows */
	private ChatActivity OpenOfflineChat(ChatLogs... logs) {
		// A connection that is never connected, so IM holds one but is not logged in.
		IM.sXmppConnection = new XMPPConnection(IM.getDNS());
		service = TestHost.StartLocalService();
		LocalChatLogsOperator.OpenDB(RuntimeEnvironment.getApplication());
		LocalChatLogsOperator.CreateChatLogsTableIfNeed();
		// Stores each prepared row under the owner me before the activity reads the log.
		for (ChatLogs cl : logs)
			LocalChatLogsOperator.AddChatLogs("me", cl);
		// The users me and doc match the sender and receiver names in the prepared rows.
		IM.setUserMe(new User("me@127.0.0.1/Smack"));
		IM.setUserWith(new User("doc@127.0.0.1"));
		chatController = Robolectric.buildActivity(ChatActivity.class).setup();
		return chatController.get();
	}

	private static void WaitForToast(final String text) throws Exception {
		// Only the latest toast counts; waitFor runs the main looper until it matches or 20 s
		// pass.
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}

/*
 * Drives the XMPP session for an Android Service: it starts login and, once login succeeds,
 * attaches chat, roster, file-offer and connection listeners plus a keep-alive to the shared
 * connection. Incoming chat text is parsed, stored in the sender's User record and the local chat
 * log, broadcast locally, and shown as a notification unless the sender is the current chat
 * partner. A server notice makes it pull new file records from FileTransManager. Two static timers
 * keep the session up: a 15 s check timer sends presence while logged in and starts a 10 s
 * reconnect timer when the link is down. Only the latest instance stays active, because
 * getInstance(service, handler) stops the previous one.
 */
package com.fenrozo.service.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrozo.ChatLogs;
import com.fenrozo.ChatMsgElement;
import com.fenrozo.FileContextStr;
import com.fenrozo.Global;
import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.R;
import com.fenrozo.activity.ConversationActivity;
import com.fenrozo.xmpp.extension.filetransfer.DmtXmppFiles;
import com.fenrozo.xmpp.extension.filetransfer.FileTransManager;
import com.fenrozo.xmpp.extension.filetransfer.TransferProgressListener;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.keepalive.KeepAliveManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.packet.VCard;

import sqlite.LocalChatLogsOperator;

public class IMServiceOperation {
	private static IMServiceOperation instance = null;
	private IM mIM;
	private Handler mHandler;
	private Service mService;
	private LocalBroadcastManager mBroadcastManager;
	private FileTransManager mFileTransManager;
	private static final String TAG = "IMServiceOperation";
	private PendingIntent mPendingIntent;
	private NotificationManager mNotificationManager;
	private Roster mRoster;
	private ChatManager mChatManager;
	private FileTransferManager mOnlineFileTransferManager;

	/**
	 * Static so that killConnectionTimers can cancel them from static code; every instance shares
	 * them.
	 */
	public static Timer mReconnecTimer;

	public static Timer mCheckConnectionTimer;

	public static final int KEEP_ALIVE = 3000;// 3sec

	/**
	 * Stores itself in instance before any auto-login, so code that calls getInstance() during
	 * login already sees this object.
	 */
	private IMServiceOperation(Service servcie, Handler handler) {
		mService = servcie;
		mHandler = handler;
		mIM = IM.getInstance();
		mBroadcastManager = LocalBroadcastManager.getInstance(mService);
		instance = this;
		if (GlobalSharePerferences.getAutoLoginState())
			loginOperationAuto();
	}

	private class LocalConnectionListener implements ConnectionListener {
		private static final String TAG = "LocalXMPPConnectionListener";

		@Override
		public void connectionClosedOnError(Exception e) {
			new Thread() {
				@Override
				public void run() {
					if (!IM.getLoginState()) {
					} else {
					}
				}
			}.start();
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void connectionClosed() {
			new Thread() {
				@Override
				public void run() {
					if (!IM.getLoginState()) {
					} else {
					}
				}
			}.start();
		}
	}

	private class LocalFileTransferListener implements FileTransferListener {
		private static final String TAG = "LocalFileTransferListener";

		@Override
		public void fileTransferRequest(FileTransferRequest request) {
			// Every Smack file-transfer offer is rejected; files reach the user instead through
			// the server notice handled by HandleNewFileMessage.
			request.reject();
		}
	}

	private class LocalChatManagerListener implements ChatManagerListener {
		private static final String TAG = "LocalChatManagerListener";

		@Override
		public void chatCreated(final Chat chat, final boolean createdLocally) {
			chat.addMessageListener(new MessageListener() {
				@Override
				public void processMessage(Chat chat, Message message) {
					// stop() nulls mService, yet listeners stay on the connection; this makes the
					// listeners of a replaced instance drop messages.
					if (mService == null) // this instance was stopped
						return;
					// Any message from the server's own service name is treated as a control
					// notice and goes no further; only the file subject/body pair triggers work.
					if (message.getFrom().equalsIgnoreCase(IM.getConnection().getServiceName())) {
						if ("MESSAGE_SUBJECT_DMT_FILE".equalsIgnoreCase(message.getSubject())
								&& "MESSAGE_BODY_DMT_NEWFILE".equalsIgnoreCase(message.getBody())) {
							HandleNewFileMessage();
						}
						return;
					}

					String msgBody = message.getBody();
					if (msgBody != null) {
						String requestUserId = User.getXmppIdByJid(message.getFrom());
						User requestUser = mIM.getFriends().get(requestUserId);
						String synDates = null;
						String chatbody = null;
						try {
							// The body is expected to be XML whose root has time and content
							// attributes, e.g. content="hi" gives chatbody "hi". If either
							// attribute is missing or the text is not XML, the whole body becomes
							// the content and the time is now, as a Timestamp string.
							Document document = DocumentHelper.parseText(msgBody);
							Element rootEle = document.getRootElement();
							synDates = rootEle.attributeValue("time");
							chatbody = rootEle.attributeValue("content");
							if (chatbody == null || synDates == null) {
								chatbody = message.getBody();
								synDates = (new Timestamp((new Date()).getTime())).toString();
							}
						} catch (DocumentException ex) {
							chatbody = message.getBody();
							synDates = (new Timestamp((new Date()).getTime())).toString();
						}
						if (requestUser != null) {
							// Only senders already in the friends map get the in-memory entry, the
							// broadcast and a notification; the raw packet is also kept in
							// getPreChatMsgs.
							requestUser.getChatMsgElements().add(
									new ChatMsgElement(IM.getuserMe().getInfoUserType(), true, IM.getuserMe()
											.getInfoRealName(), synDates, chatbody));

							requestUser.getPreChatMsgs().add(message);
							Intent intent = new Intent();
							intent.setAction("com.fenrozo.im.chat.newMessage");
							intent.putExtra("data", requestUserId);
							mBroadcastManager.sendBroadcast(intent);
							// Notify only when no chat is open or the open chat is with someone
							// else, comparing the account with the sender id case-insensitively.
							if (IM.getuserWith() == null || !IM.getuserWith().getAccount().equalsIgnoreCase(requestUserId)) {
								StringBuilder tickerText = new StringBuilder();
								tickerText.append(mService.getString(R.string.EX));
								tickerText.append(requestUser.getInfoRealName());
								tickerText.append(':');
								// The ticker uses the raw body, not the parsed content.
								tickerText.append(msgBody);
								ShowNotification(tickerText.toString(),
										requestUser.getUnreadMessageCount() + mService.getString(R.string.NewMsg));
							}
						}
						// Logged even when the sender is unknown.
						LocalChatLogsOperator.AddChatLogs(message);
					}
				}
			});
		}
	}

	private class LocalRosterListener implements RosterListener {
		private static final String TAG = "LocalRosterListener";

		@Override
		public void entriesAdded(Collection<String> addresses) {
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
		}

		@Override
		public void presenceChanged(Presence presence) {
			// Presence from users outside the friends map is ignored. Any type other than
			// unavailable counts as online.
			String requestUserId = User.getXmppIdByJid(presence.getFrom());
			User requestUser = mIM.getFriends().get(requestUserId);
			if (requestUser != null) {
				requestUser.setOnlineState(!presence.getType().equals(Presence.Type.unavailable));

				Intent intent = new Intent();
				intent.setAction("com.fenrozo.im.roster.change");
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	/**
	 * The old instance is stopped first so its listeners go quiet before the replacement starts
	 * login.
	 */
	public static IMServiceOperation getInstance(Service servcie, Handler handler) {
		if (instance != null) {
			instance.stop();
		}
		instance = new IMServiceOperation(servcie, handler);
		return instance;
	}

	public static IMServiceOperation getInstance() {
		return instance;
	}

	/**
	 * Depends on mPendingIntent and mNotificationManager, which are only set in
	 * loginOperationSuccess's worker thread. The fixed id 1 makes each new notification replace
	 * the previous one.
	 */
	private void ShowNotification(String tickerText, String contentText) {
		Notification msgNotification = new Notification();
		msgNotification.icon = R.drawable.icon;
		msgNotification.defaults |= Notification.DEFAULT_ALL;
		msgNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		msgNotification.tickerText = tickerText;
		msgNotification.when = System.currentTimeMillis();
		msgNotification.setLatestEventInfo(mService.getApplicationContext(), mService.getString(R.string.EXMessage),
				contentText, mPendingIntent);
		mNotificationManager.notify(1, msgNotification);
	}

	/**
	 * Synchronized so the login thread and the chat listener cannot process new-file batches at
	 * the same time. Each file is saved as a chat log whose content is the FileContextStr text,
	 * marked not yet downloaded, with a path prefixed by the own bare JID.
	 */
	private synchronized void HandleNewFileMessage() {
		Map<String, User> mapUsers = IM.getInstance().getFriends();
		try {
			List<DmtXmppFiles> files = mFileTransManager.HandleNewFileMessage();
			for (DmtXmppFiles file : files) {
				FileContextStr filestr = new FileContextStr(file.getFileName(), file.getFileSize());
				filestr.setElasticPath(IM.getuserMe().getJidWithoutResource() + '/' + file.getElasticPath());
				filestr.setTransferProgress(FileContextStr.STATE_UNDOWNLOAD);
				ChatLogs cl = new ChatLogs();
				// Timestamp.valueOf throws IllegalArgumentException unless the text is in
				// yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
				cl.setCreateDate(Timestamp.valueOf(file.getUpdateTime()));
				cl.setReceiver(IM.getuserMe().getAccount());
				cl.setSender(User.getXmppIdByJid(file.getUserJidFrom()));
				cl.setContent(filestr.toString());
				User userFrom = mapUsers.get(User.getXmppIdByJid(file.getUserJidFrom()));
				if (userFrom != null)
					userFrom.getChatMsgElements(); // 先读入已有的聊天记录，新文件只加一次
				LocalChatLogsOperator.AddChatLogs(cl.getReceiver(), cl);
				if (userFrom != null) {
					ChatMsgElement chatMsgE = new ChatMsgElement(IM.getuserMe().getInfoUserType(), true, true, IM
							.getuserMe().getInfoRealName(), file.getUpdateTime(), file.getFileName(), null, IM.getuserMe()
							.getJidWithoutResource() + '/' + file.getElasticPath(), null,
							-2, String.valueOf(file.getFileSize()));
					userFrom.getChatMsgElements().add(chatMsgE);
					userFrom.addFileRequest(file);
					Intent intent = new Intent();
					intent.setAction("com.fenrozo.im.chat.newMessage");
					intent.putExtra("data", userFrom.getAccount());
					mBroadcastManager.sendBroadcast(intent);
					// Compared with User.equals, unlike the account comparison used for chat
					// messages.
					if (!userFrom.equals(IM.getuserWith())) {
						StringBuilder tickerText = new StringBuilder();
						tickerText.append(mService.getString(R.string.EX));
						tickerText.append(userFrom.getAccount());
						tickerText.append(':');
						// The count is the size of the whole batch, not files from this sender;
						// with 3 files the text reads 3 for each sender.
						ShowNotification(tickerText.toString(), files.size()
								+ mService.getString(R.string.ReceiveNewFile));
					}
				}
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		// Sent even after an XMPPException, so the roster view refreshes either way.
		Intent intent = new Intent();
		intent.setAction("com.fenrozo.im.roster.change");
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loads the own vCard over the shared connection and copies it into userMe through Commands;
	 * on failure the stack trace is only printed.
	 */
	private void updateUserMeInfo() {
		VCard infoVCard = new VCard();
		try {
			infoVCard.load(IM.getConnection());
			User userMe = IM.getuserMe();
			if (userMe != null) {
				Commands.praseVcardToUser(userMe, infoVCard);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a new thread so the login callback returns without waiting for roster and listener
	 * setup.
	 */
	private void loginOperationAutoSuccess(final boolean flagFristLogin) {
		new Thread() {
			@Override
			public void run() {
				if (flagFristLogin)
					ConversationActivity.setFlagUserFirstLogin(true);
				loginOperationSuccess();
			}
		}.start();
	}

	/**
	 * If the stored userMe has a different account from the connection's user, or there is none,
	 * the friends map is cleared; for the same account the old User objects, with their message
	 * lists, are kept.
	 */
	public void loginOperationSuccess() {
		IM.setLoginState(true);
		final Map<String, User> globalMap = mIM.getFriends();
		User userMe = IM.getuserMe();
		if (userMe != null) {
			if (!userMe.getAccount().equalsIgnoreCase(User.getXmppIdByJid(IM.getConnection().getUser()))) {
				globalMap.clear();
				IM.setUserWith(null);
			}
		} else {
			globalMap.clear();
		}

		// Built from the connection's full JID.
		IM.setUserMe(new User(IM.getConnection().getUser()));
		new Thread() {
			@Override
			public void run() {
				updateUserMeInfo();

				try {
					// Existing keys are never overwritten, so a friend already in the map keeps
					// its record when the roster is fetched again.
					for (Map.Entry<String, User> element : mIM.requestRosterUser().entrySet()) {
						if (!globalMap.containsKey(element.getKey())) {
							globalMap.put(element.getKey(), element.getValue());
						}
					}
					Intent intentRoster = new Intent();
					intentRoster.setAction("com.fenrozo.im.roster.change");
					mBroadcastManager.sendBroadcast(intentRoster);
				} catch (XMPPNotConnectException e1) {
					Log.e(TAG, "获取朋友失败" + e1.toString());
				}

				// With no friends at all, a server roster entry for Global.DMT_USER_JID is created
				// and a customer-service user is put in the map under a fixed key.
				if (globalMap.isEmpty()) {
					try {
						mRoster = IM.getConnection().getRoster();
						mRoster.createEntry(Global.DMT_USER_JID, null, null);
						globalMap.put("dimetek", Commands.getCustomerService());
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}

				Intent intent = new Intent(mService.getApplicationContext(), ConversationActivity.class);
				// Tapping a notification brings an existing ConversationActivity to the front
				// instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mPendingIntent = PendingIntent.getActivity(mService, 0, intent, 0);
				mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
				// The object is not kept; it is built only for its effect of attaching to the
				// connection.
				new ServiceDiscoveryManager(IM.getConnection());

				KeepAliveManager.getInstanceFor(IM.getConnection()).setPingInterval(KEEP_ALIVE);

				mOnlineFileTransferManager = new FileTransferManager(IM.getConnection());
				mOnlineFileTransferManager.addFileTransferListener(new LocalFileTransferListener());

				// Listeners are added on each login; since safeDisconnect swaps in a new
				// connection, they attach to the current one.
				mChatManager = IM.getConnection().getChatManager();
				mChatManager.addChatListener(new LocalChatManagerListener());

				mRoster = IM.getConnection().getRoster();
				mRoster.addRosterListener(new LocalRosterListener());

				mFileTransManager = FileTransManager.getInstance(IM.getConnection());
				if (mRoster.getEntryCount() <= 0) {
					try {
						mRoster.createEntry(Global.DMT_USER_JID, null, null);
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}
				IM.getConnection().addConnectionListener(new LocalConnectionListener());
				// Needed because the configuration turns off automatic initial presence; until
				// this is sent, contacts see the user as offline.
				IM.getConnection().sendPacket(new Presence(Presence.Type.available));
				// Fetches files that became pending before this login.
				HandleNewFileMessage();
			}
		}.start();
	}

	/**
	 * The connection itself is left open; the timers are static, so this also stops timers started
	 * by other instances.
	 */
	public void stop() {
		mService = null;
		killConnectionTimers();
		if (mFileTransManager != null)
			mFileTransManager.stop();
	}

	public void upLoadECGFile(ChatMsgElement msgEle, File file, FileContextStr filestr, User userMe, User userWith,
			TransferProgressListener transferProgress, boolean transferState) {
		mFileTransManager.upLoadECGFile(msgEle, file, filestr, userMe, userWith, transferProgress, transferState);
	}

	public void downLoadECGFile(User userMe, User userWith, File localfile, ChatMsgElement chatMsgEle,
			TransferProgressListener transferProgress) {
		mFileTransManager.downloadECGFile(userMe, userWith, localfile, chatMsgEle, transferProgress);
	}

	public static void killConnectionTimers() {
		if (mReconnecTimer != null) {
			mReconnecTimer.cancel();
			mReconnecTimer = null;
		}

		if (mCheckConnectionTimer != null) {
			mCheckConnectionTimer.cancel();
			mCheckConnectionTimer = null;
		}
		Log.d(TAG, "killConnectionTimers()");
	}

	/**
	 * Cancelling first keeps only one reconnect timer. It first fires after 3 s, then every 10 s,
	 * and only tries again when no login has succeeded and none is under way.
	 */
	private void loginConnectionTimer() {
		Log.d(TAG, "loginConnectionTimer()");
		if (mReconnecTimer != null)
			mReconnecTimer.cancel();
		mReconnecTimer = new Timer();
		mReconnecTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!Commands.bSuccess && !Commands.bWorking)
					loginOperationAuto();
			}
		}, 3000, 1000 * 10);
	}

	/**
	 * Does not cancel an earlier check timer; both callers run killConnectionTimers just before
	 * this. Every 15 s after a 15 s delay: when logged out it cancels both timers, including
	 * itself; when connected it sends presence as a heartbeat; otherwise it starts the reconnect
	 * timer.
	 */
	private void remainConnectionTimer() {
		mCheckConnectionTimer = new Timer();
		mCheckConnectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!IM.getLoginState())
					killConnectionTimers();
				else {
					XMPPConnection xmpp = IM.getConnection();
					if (xmpp != null && xmpp.isConnected()) {
						Log.d(TAG, "Heart beat!");
						Presence presence = new Presence(Presence.Type.available);
						if (xmpp != null)
							xmpp.sendPacket(presence);
					} else {
						loginConnectionTimer();
					}
				}
			}
		}, 15 * 1000, 15 * 1000);
	}

	public int loginOperationAuto() {
		// On success the timers are reset so that only the check timer keeps running.
		return loginOperationAuto(new ListenerLoginState() {
			@Override
			public void success(boolean flagFristLogin) {
				loginOperationAutoSuccess(flagFristLogin);
				killConnectionTimers();
				remainConnectionTimer();
			}
		});
	}

	/**
	 * Returns loginOperation's code; on 0 it also starts the reconnect timer, so until success
	 * both timers run.
	 */
	public int loginOperationAuto(ListenerLoginState listener) {
		int res = loginOperation(listener);

		if (res == 0) {// 正确登录操作
			loginConnectionTimer();
		}

		return res;
	}

	/**
	 * Returns 0 when a login was requested, -1 for no stored account, -2 for no stored password.
	 * Timers are killed even on -1 or -2, e.g. account set but password empty gives -2 with no
	 * timer left running.
	 */
	public int loginOperation(ListenerLoginState listener) {
		killConnectionTimers();
		String accout = GlobalSharePerferences.getKeyLoginAccount();
		String psw = GlobalSharePerferences.getKeyLoginPassWord();
		if (accout == null || accout.equals("")) {
			return -1;
		} else if (psw == null || psw.equals("")) {
			return -2;
		} else {
			loginExec(listener);
			remainConnectionTimer();
			return 0;
		}
	}

	public void loginExec(ListenerLoginState listener) {
		boolean authenticated = IM.getConnection().isAuthenticated();
		boolean working = Commands.bWorking;

		// Skipped when already authenticated or a login is under way; in that case the listener is
		// never called.
		if (!authenticated && !working) {
			String user = GlobalSharePerferences.getKeyLoginAccount();
			String pwd = GlobalSharePerferences.getKeyLoginPassWord();
			IM.getInstance().loginOperation(user, pwd, listener);
		}
	}
}

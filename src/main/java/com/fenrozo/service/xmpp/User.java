/*
 * An XMPP contact or the logged-in user, holding the JID, online flag, profile fields and chat
 * data. Messages, file transfer requests and server-side file notices waiting to be read are kept
 * in three lists. Their sizes feed the unread count used for sorting friends. Chat history is
 * loaded lazily from SQLite on the first getChatMsgElements call. Older pages are fetched on a
 * background thread, left in newChatEles, and announced with a local broadcast. Stored rows become
 * display elements, and content starting with "<iaa>" is parsed as an XML file record.
 */
package com.fenrozo.service.xmpp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrozo.ChatLogs;
import com.fenrozo.ChatMsgElement;
import com.fenrozo.FileContextStr;
import com.fenrozo.Global;
import com.fenrozo.service.LocalService;
import com.fenrozo.xmpp.extension.filetransfer.DmtXmppFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

import sqlite.LocalChatLogsOperator;

/**
 * 一个XMPP用户：账号、在线状态、VCard资料与聊天记录
 */
public class User {
	public static enum UserType {
		DOCTOR, PATIENT, SERVICES;

		/**
		 * Maps an ordinal to a constant: 0 is DOCTOR, 1 is PATIENT, 2 is SERVICES. Any value
		 * outside 0..2 throws NumberFormatException rather than an index error.
		 */
		public static UserType IntToUserType(int type) {
			if (type < 0 || type >= values().length)
				throw new NumberFormatException("user type " + type);
			return values()[type];
		}
	}

	public static enum UserSex {
		MALE, FEMALE
	}

	// 每次从数据库读取的聊天记录条数
	private static final int CHATLOGS_PAGE = 10;

	private String jid;
	private boolean onlineState = false;

	private String infoRealName;
	private int infoSex = 0;
	private String infoBornDateString;
	private UserType infoUserType = UserType.PATIENT;
	private String infoLicense;
	private String infoAddress;
	private String infoPhone;
	private String infoEmail;

	/**
	 * Guarded by this object's lock through getChatMsgElements; the list is returned directly, so
	 * callers share and modify the same instance.
	 */
	private List<ChatMsgElement> chatMsgElements = new ArrayList<ChatMsgElement>();
	private boolean chatLogsLoaded = false;
	private List<Message> preChatMsgs = new ArrayList<Message>();
	private List<FileTransferRequest> preFileTransferRequests = new ArrayList<FileTransferRequest>();
	private List<DmtXmppFiles> fileRequest = new ArrayList<DmtXmppFiles>();
	// 加载的更早聊天记录，ChatActivity收到广播后取走
	public List<ChatMsgElement> newChatEles = null;

	public User(String jid) {
		this.jid = jid;
	}

	/**
	 * "name@server/resource" -> "name"
	 */
	public static String getXmppIdByJid(String jid) {
		if (jid == null)
			return null;
		int pos = jid.indexOf('@');
		if (pos < 0)
			pos = jid.indexOf('/');
		return pos < 0 ? jid : jid.substring(0, pos);
	}

	public String getJid() {
		return jid;
	}

	/**
	 * Drops everything from the first '/', so "alice@host/res" becomes "alice@host".
	 */
	public String getJidWithoutResource() {
		int pos = jid.indexOf('/');
		return pos < 0 ? jid : jid.substring(0, pos);
	}

	public String getAccount() {
		return getXmppIdByJid(jid);
	}

	public boolean getOnlineState() {
		return onlineState;
	}

	public void setOnlineState(boolean onlineState) {
		this.onlineState = onlineState;
	}

	public String getInfoRealName() {
		// Falls back to the account when the real name is null or empty, so this never returns
		// null for a non-null jid.
		return infoRealName == null || infoRealName.equals("") ? getAccount() : infoRealName;
	}

	public void setInfoRealName(String realName) {
		this.infoRealName = realName;
	}

	public int getInfoSex() {
		return infoSex;
	}

	public void setInfoSex(int sex) {
		this.infoSex = sex;
	}

	public String getInfoBornDateString() {
		return infoBornDateString;
	}

	public void setInfoBornDateString(String bornDate) {
		this.infoBornDateString = bornDate;
	}

	/**
	 * 由出生日期"yyyy-mm-dd"算出的年龄
	 */
	public int getInfoAge() {
		// Uses only the first four characters as the birth year and subtracts it from the current
		// year, ignoring month and day. Strings shorter than 4 characters give 0.
		if (infoBornDateString == null || infoBornDateString.length() < 4)
			return 0;
		return Global.GetCurrentYear() - Global.SafeStringToInt(infoBornDateString.substring(0, 4));
	}

	public UserType getInfoUserType() {
		return infoUserType;
	}

	public void setInfoUserType(UserType type) {
		this.infoUserType = type;
	}

	public String getInfoLicense() {
		return infoLicense;
	}

	public void setInfoLicense(String license) {
		this.infoLicense = license;
	}

	public String getInfoAddress() {
		return infoAddress;
	}

	public void setInfoAddress(String address) {
		this.infoAddress = address;
	}

	public String getInfoPhone() {
		return infoPhone;
	}

	public void setInfoPhone(String phone) {
		this.infoPhone = phone;
	}

	public String getInfoEmail() {
		return infoEmail;
	}

	public void setInfoEmail(String email) {
		this.infoEmail = email;
	}

	public List<Message> getPreChatMsgs() {
		return preChatMsgs;
	}

	public List<FileTransferRequest> getPreFileTransferRequests() {
		return preFileTransferRequests;
	}

	public List<DmtXmppFiles> getFileRequest() {
		return fileRequest;
	}

	public void addFileRequest(DmtXmppFiles file) {
		fileRequest.add(file);
	}

	/**
	 * 未读的消息与文件数
	 */
	public int getUnreadMessageCount() {
		// Counts pending messages plus server file notices; preFileTransferRequests is not
		// included.
		return preChatMsgs.size() + fileRequest.size();
	}

	/**
	 * 与此用户的聊天记录；第一次调用时从数据库读入最近的记录
	 */
	public synchronized List<ChatMsgElement> getChatMsgElements() {
		// The flag is set before the query, so a failing load is not retried. When no user is
		// logged in, nothing is loaded and the flag stays false, so a later call tries again. The
		// rows are inserted at index 0, ahead of any elements already appended.
		if (!chatLogsLoaded && IM.getuserMe() != null) {
			chatLogsLoaded = true;
			try {
				chatMsgElements.addAll(0, chatLogsToElements(LocalChatLogsOperator.getChatLogs(this)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return chatMsgElements;
	}

	/**
	 * 在后台读取比当前最早一条更早的聊天记录，放入newChatEles后广播ACTION_IM_MORE_CHATlOGS
	 */
	public void getMoreChatMsgElements(final LocalBroadcastManager broadcastManager) {
		new Thread() {
			@Override
			public void run() {
				// Calling getChatMsgElements first ensures the initial page is loaded. Its
				// earliest element's timestamp then serves as the cursor for the next
				// CHATLOGS_PAGE rows.
				List<ChatMsgElement> list = getChatMsgElements();
				List<ChatMsgElement> more = new ArrayList<ChatMsgElement>();
				// With no history loaded, nothing is queried; an empty list is still published and
				// broadcast, so listeners always get a reply.
				if (!list.isEmpty()) {
					try {
						List<ChatLogs> logs = LocalChatLogsOperator.getChatLogs(User.this,
								list.get(0).getMsgTimestamp(), CHATLOGS_PAGE);
						// The query result is reversed before conversion, so the page is in the
						// opposite order to what the operator returned.
						Collections.reverse(logs);
						more = chatLogsToElements(logs);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Written from this worker thread just before the broadcast; readers must take it
				// after receiving ACTION_IM_MORE_CHATlOGS.
				newChatEles = more;
				broadcastManager.sendBroadcast(new Intent(LocalService.ACTION_IM_MORE_CHATlOGS));
			}
		}.start();
	}

	private List<ChatMsgElement> chatLogsToElements(List<ChatLogs> logs) {
		List<ChatMsgElement> list = new ArrayList<ChatMsgElement>();
		User userMe = IM.getuserMe();
		for (ChatLogs cl : logs) {
			// A row counts as incoming when its sender differs from the logged-in account,
			// ignoring case. IM.getuserMe() must be non-null here.
			boolean isComMsg = !cl.getSender().equalsIgnoreCase(userMe.getAccount());
			User from = isComMsg ? this : userMe;
			String time = cl.getDate().toString();
			String content = cl.getContent();
			ChatMsgElement ele = null;
			// File records are stored as XML starting with "<iaa>". A missing progress element
			// becomes 101. Malformed XML leaves ele null and the raw content is shown as a text
			// message.
			if (content != null && content.startsWith("<iaa>")) {
				try {
					Element root = DocumentHelper.parseText(content).getRootElement();
					String progress = root.elementText(FileContextStr.ELEMENT_PROGRESS);
					ele = new ChatMsgElement(from.getInfoUserType(), isComMsg, true, from.getInfoRealName(), time,
							root.elementText(FileContextStr.ELEMENT_NAME),
							root.elementText(FileContextStr.ELEMENT_LOCALPATH),
							root.elementText(FileContextStr.ELEMENT_ELASTICPATH),
							root.elementText(FileContextStr.ELEMENT_CREATE_TIME),
							progress == null ? 101 : Global.SafeStringToInt(progress),
							root.elementText(FileContextStr.ELEMENT_SIZE));
				} catch (DocumentException e) {
					ele = null;
				}
			}
			if (ele == null)
				ele = new ChatMsgElement(from.getInfoUserType(), isComMsg, from.getInfoRealName(), time, content);
			list.add(ele);
		}
		return list;
	}
}

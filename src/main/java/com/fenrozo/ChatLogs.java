/*
 * A plain holder for one stored chat message. Only sender, receiver, content and createDate can be
 * read back. User.chatLogsToElements reads the sender and content, and turns getDate() into the
 * displayed time string.
 */
package com.fenrozo;

import java.sql.Timestamp;

/**
 * 一条聊天记录，对应SQLite表chatlogs的一行
 */
public class ChatLogs {
	private int messageId;
	private String owner;
	private String sender;
	private String receiver;
	private String content;
	private Timestamp createDate;

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns createDate under a shorter getter name, so the getter and setter names do not pair
	 * up.
	 */
	public Timestamp getDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}
}

/*
 * An immutable record of one file listed by the server for the current user: name, size, server
 * path, time and sending JID. The time is normalised at construction so that it compares as a
 * string with chat log timestamps.
 */
package com.fenrozo.xmpp.extension.filetransfer;

import java.sql.Timestamp;

/**
 * DMT服务器上等待当前用户接收的一个心电文件
 */
public class DmtXmppFiles {

	private String fileName;
	private long fileSize;
	private String elasticPath;
	private String updateTime;
	private String userJidFrom;

	/**
	 * @param updateTime "yyyy-mm-dd hh:mm:ss[.f...]"，保存为Timestamp.toString()的形式，
	 *                   与聊天记录的createDate一致
	 */
	public DmtXmppFiles(String fileName, long fileSize, String elasticPath, String updateTime, String userJidFrom) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.elasticPath = elasticPath;
		// Timestamp.valueOf rejects text not in the JDBC timestamp form with
		// IllegalArgumentException, so a bad time attribute fails construction. toString always
		// prints a fraction, so a value ending "hh:mm:ss" comes back ending "hh:mm:ss.0".
		this.updateTime = Timestamp.valueOf(updateTime).toString();
		this.userJidFrom = userJidFrom;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	/** 服务器上相对于接收者目录的路径 */
	public String getElasticPath() {
		return elasticPath;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getUserJidFrom() {
		return userJidFrom;
	}
}

/*
 * A mutable bag of SMTP settings and message fields that SimpleMailSender reads. Callers fill it
 * with the public setters. The getters are package-private, so only classes in this package, such
 * as SimpleMailSender, read the values back. getProperties turns the server fields and the auth
 * flag into the Properties a mail Session is built from.
 */
package org.android.email;

import java.util.Properties;

/**
 * 发送邮件需要的基本信息
 */
public class MailSenderInfo {
	// 发送邮件的服务器的IP和端口
	private String mailServerHost;
	/**
	 * Kept as a string because it goes straight into Properties; it stays 25 unless
	 * setMailServerPort is called.
	 */
	private String mailServerPort = "25";
	// 邮件发送者的地址
	private String fromAddress;
	// 邮件接收者的地址
	private String toAddress;
	// 登陆邮件发送服务器的用户名和密码
	private String userName;
	private String password;
	// 是否需要身份验证
	private boolean validate = false;
	// 邮件主题
	private String subject;
	// 邮件的文本内容
	private String content;

	/**
	 * 获得邮件会话属性
	 */
	Properties getProperties() {
		// Properties is a Hashtable and rejects null values, so setMailServerHost must be called
		// first or put throws NullPointerException. The port can only be null if null is set
		// explicitly.
		Properties p = new Properties();
		p.put("mail.smtp.host", this.mailServerHost);
		p.put("mail.smtp.port", this.mailServerPort);
		// Written as the strings "true" or "false", since mail session properties are read as
		// text.
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	String getFromAddress() {
		return fromAddress;
	}

	String getToAddress() {
		return toAddress;
	}

	String getUserName() {
		return userName;
	}

	String getPassword() {
		return password;
	}

	boolean isValidate() {
		return validate;
	}

	String getSubject() {
		return subject;
	}

	String getContent() {
		return content;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String textContent) {
		this.content = textContent;
	}
}

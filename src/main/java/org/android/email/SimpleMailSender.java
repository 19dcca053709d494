/*
 * Sends one plain-text email from the fields of a MailSenderInfo. It builds a new mail Session
 * from that object's properties, adding a password authenticator only when validation is on. It
 * fills one sender, one TO recipient, the subject, the current date and the body, then sends. Any
 * MessagingException is printed and reported as false.
 */
package org.android.email;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 简单邮件（不带附件的邮件）发送器
 */
public class SimpleMailSender {

	/**
	 * 以文本格式发送邮件
	 * 
	 * @param mailInfo
	 *            待发送的邮件的信息
	 * @return 是否发送成功
	 */
	public boolean sendTextMail(final MailSenderInfo mailInfo) {
		// 判断是否需要身份认证
		Authenticator authenticator = null;
		Properties pro = mailInfo.getProperties();
		// Without validation the authenticator stays null, and the session connects with no
		// credentials.
		if (mailInfo.isValidate()) {
			// 如果需要身份认证，则创建一个密码验证器
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Credentials are read from mailInfo only when the session asks for them, so
					// later changes to that object are seen.
					return new PasswordAuthentication(mailInfo.getUserName(),
							mailInfo.getPassword());
				}
			};
		}
		// 根据邮件会话属性和密码验证器构造一个发送邮件的session
		Session sendMailSession = Session.getInstance(pro, authenticator);
		try {
			Message mailMessage = new MimeMessage(sendMailSession);
			// A malformed address throws AddressException, a MessagingException, so it ends in the
			// catch and returns false.
			Address from = new InternetAddress(mailInfo.getFromAddress());
			mailMessage.setFrom(from);
			Address to = new InternetAddress(mailInfo.getToAddress());
			mailMessage.setRecipient(Message.RecipientType.TO, to);
			mailMessage.setSubject(mailInfo.getSubject());
			mailMessage.setSentDate(new Date());
			mailMessage.setText(mailInfo.getContent());
			// Blocks until the SMTP exchange finishes or fails; true means the server accepted the
			// message, not that it was delivered.
			Transport.send(mailMessage);
			return true;
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}

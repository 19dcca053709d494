/*
 * Asks the server which timestamps exist for the chat between two users, and keeps only those not
 * yet in the local chat-log store. The constructor fixes the owner JID, the peer JID and a
 * timedate value. load sets the sender to the connection's user; doLoad sends the query as a GET
 * and blocks until the reply with the same packet ID arrives. praseFromXmlString then filters the
 * reply's child texts against LocalChatLogsOperator, and ReSynThread passes the returned list to
 * ReSynIQMessageList.
 */
package dmt.forjun.RecordSyn;

import android.util.Log;

import com.fenrozo.service.xmpp.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

import sqlite.LocalChatLogsOperator;

public class ReSynIQAskMessage extends IQ {

	/*
	 * 向服务端请求两个用户之间聊天记录的时间戳列表，
	 * 返回本地数据库中不存在的时间戳。
	 */

	private String userJidOwner;
	private String userJidWith;
	private String timedate;
	int eleCounts = 0;
	String conditionString = null;

	/**
	 * Holds the child element being checked; it is overwritten on each pass of the parse loop, so
	 * after a parse it refers to the last child.
	 */
	Element innerEle;

	public ReSynIQAskMessage(String jid1, String jid2, String time_date) {

		this.userJidOwner = jid1;
		this.userJidWith = jid2;
		this.timedate = time_date;
	}

	/**
	 * Writes the three constructor values as attributes on a query element in the
	 * dmt.forjun.ReSynIQAskMessage namespace; Smack's IQ.toXML calls this to build the packet
	 * body.
	 */
	public String getChildElementXML() {

		Document docForProcess = DocumentHelper.createDocument();

		Element elementOfIq = docForProcess.addElement("query",
				"dmt.forjun.ReSynIQAskMessage");

		elementOfIq.addAttribute("userJidOwner", userJidOwner);
		elementOfIq.addAttribute("userJidWith", userJidWith);
		elementOfIq.addAttribute("timedate", timedate);

		String xmlString = elementOfIq.asXML().toString();

		forjunOutputString(xmlString);

		return xmlString;

	}

	public List<String> load(Connection connection) throws XMPPException {
		this.setFrom(connection.getUser());

		return doLoad(connection, connection.getUser());
	}

	public List<String> doLoad(Connection connection, String user)
			throws XMPPException {

		this.setType(IQ.Type.GET);

		// The collector is registered before sending so that a fast reply is not missed; it
		// accepts only packets carrying this IQ's ID.
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(this.getPacketID()));

		connection.sendPacket(this);

		forjunOutputString("getPacketReplyTimeout=="+SmackConfiguration.getPacketReplyTimeout());
		
		// Waits sixty times the configured reply timeout: with a 5000 ms setting that is 300000
		// ms. A null result means the wait ran out.
		IQ result = (IQ) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout()*60);

		if (result == null) {
			String errorMessage = "Timeout getting VCard information";
			throw new XMPPException(errorMessage, new XMPPError(
					XMPPError.Condition.request_timeout, errorMessage));
		} else if (result.getError() != null) {
			throw new XMPPException(result.getError());
		} else {
			String inElement = result.getChildElementXML();

			forjunOutputString("result.getChildElementXML()="+result.getChildElementXML());
			
			return praseFromXmlString(inElement);
		}

	}

	/**
	 * Returns, in document order, the text of each child of the reply's root that has no local
	 * record for this owner and peer pair, both converted with User.getXmppIdByJid. If parsing
	 * fails, the stack trace is printed and the empty list is returned.
	 */
	public List<String> praseFromXmlString(String in) {
		Document documentForforjun = null;

		List<String> timedateList=new ArrayList<String>();
		try {
			documentForforjun = DocumentHelper.parseText(in);

			Element root = documentForforjun.getRootElement();

			forjunOutputString(root.asXML().toString());

			for (Iterator<Element> eleIterator = root.elementIterator(); eleIterator
					.hasNext();) {

				innerEle = eleIterator.next();

				forjunOutputString(innerEle.asXML());

				// 需要查询本地库 是否有记录

				String eleStr = innerEle.getText();

				if (eleStr != null) {

					forjunOutputString(eleStr);

					if (!LocalChatLogsOperator.checkChatLogsExistence(
							User.getXmppIdByJid(userJidOwner),
							User.getXmppIdByJid(userJidWith), eleStr)) {

						forjunOutputString(eleStr);

						timedateList.add(eleStr);

					}
				}

			}
			forjunOutputString("element test^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

			return timedateList;

		} catch (DocumentException e) {

			e.printStackTrace();
		}

		return timedateList;
	}

	public void forjunOutputString(String str) {

		Log.i(getClass().getSimpleName(), str);
	}
}

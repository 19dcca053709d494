/*
 * Requests the full chat records for a list of timestamps between two users and writes each
 * returned record into the local chat-log store. getChildElementXML turns the timestamp list into
 * one d element per entry. load sets the sender to the connection's user; doLoad sends the GET and
 * waits for the matching reply. praseFromXmlString stores each child of the reply through
 * LocalChatLogsOperator.AddChatLogs. Results reach the caller only through that store, since
 * doLoad returns nothing.
 */
package dmt.forjun.RecordSyn;

import android.util.Log;

import com.fenrozo.service.xmpp.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class ReSynIQMessageList extends IQ {

	/*
	 * 按时间戳列表向服务端请求两个用户之间的聊天记录，
	 * 并把返回的记录写入本地数据库。
	 */

	private String owner;
	private String userWith;
	/**
	 * Must be non-null when the packet is serialized; an empty list still yields a query, just
	 * with no d children.
	 */
	private List<String> timedateList;
	int eleCounts = 0;
	String eleStr = null;

	Element innerEle;

	public ReSynIQMessageList(String jid1, String jid2,
			List<String> time_date_List) {

		this.owner = jid1;
		this.userWith = jid2;
		this.timedateList = time_date_List;

	}

	public String getChildElementXML() {

		Document docForProcess = DocumentHelper.createDocument();

		Element elementOfIq = docForProcess.addElement("query",
				"dmt.forjun.ReSynIQMesList");

		elementOfIq.addAttribute("userJidOwner", owner);
		elementOfIq.addAttribute("userJidWith", userWith);


		// Timestamps are written in list order: for a list [t1, t2] the query holds two d elements
		// with texts t1 and t2.
		for (Iterator<String> str = timedateList.iterator(); str.hasNext();) {
			Element innerElement= elementOfIq.addElement("d");
			innerElement.addText(str.next());
		}


		String xmlString = elementOfIq.asXML().toString();

		forjunOutputString(xmlString);

		return xmlString;

	}

	public void load(Connection connection) throws XMPPException {

		this.setFrom(connection.getUser());

		doLoad(connection);

	}

	public void doLoad(Connection connection) throws XMPPException {

		this.setType(IQ.Type.GET);

		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(this.getPacketID()));

		connection.sendPacket(this);

		// Same wait as the ask step: sixty times the configured reply timeout, with a null result
		// meaning no reply arrived in time.
		IQ result = (IQ) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout()*60);

		if (result == null) {

			String errorMessage = "Timeout getting VCard information";

			throw new XMPPException(errorMessage, new XMPPError(
					XMPPError.Condition.request_timeout, errorMessage));

		} else if (result.getError() != null) {

			throw new XMPPException(result.getError());

		} 
		else 
		{

			String inElement = result.getChildElementXML();
		      forjunOutputString("inElement = "+inElement);
			praseFromXmlString(inElement);
		}
	
	}
	/**
	 * A null input skips parsing and returns an empty map. The whole reply is parsed in one call
	 * before any record is written, so a malformed reply throws before the loop and leaves the
	 * store untouched.
	 */
	public Map<String, String> praseFromXmlString(String in) {
		Document documentForforjun = null;

		Map<String, String> map = new HashMap<String, String>();
		
		try {
		
			if(in!=null)
			{documentForforjun = DocumentHelper.parseText(in);

			Element root = documentForforjun.getRootElement();

			forjunOutputString(root.asXML().toString());

			for (Iterator<Element> eleIterator = root.elementIterator(); eleIterator
					.hasNext();) {

				innerEle = eleIterator.next();

				 forjunOutputString(innerEle.asXML());

				// 1 获取字符串
				String innerContent = innerEle.attributeValue("Content");
				String innerCreateDate = innerEle.attributeValue("CreateDate");
				String innerSender = innerEle.attributeValue("Sender");
				String innerReceiver = innerEle.attributeValue("Receiver");

				forjunOutputString("innerContent" + innerContent + "innerCreateDate"
						+ innerCreateDate + "innerSender" + innerSender
						+ "innerReceiver" + innerReceiver);

				
				// The owner is stored as its XMPP id, while sender and receiver are stored exactly
				// as the server sent them.
				LocalChatLogsOperator.AddChatLogs(
						User.getXmppIdByJid(owner), innerSender,
						innerReceiver, innerContent,
						innerCreateDate);

				
			}

			forjunOutputString("element test^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

			return map;

		    }

		} catch (DocumentException e) {

			e.printStackTrace();
		}

		return map;
	}

	public void forjunOutputString(String str) {

		Log.i(getClass().getSimpleName(), str);
	}

}

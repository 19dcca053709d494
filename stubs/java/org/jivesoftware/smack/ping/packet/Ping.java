/*
 * Stand-in for asmack's org.jivesoftware.smack.ping.packet.Ping (not in Smack 3.2.1):
 * the XEP-0199 ping IQ, <ping xmlns='urn:xmpp:ping'/>.
 */
package org.jivesoftware.smack.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {

	public Ping() {
		setType(IQ.Type.GET);
	}

	public Ping(String to) {
		this();
		setTo(to);
	}

	@Override
	public String getChildElementXML() {
		return "<ping xmlns='urn:xmpp:ping'/>";
	}
}

/*
 * Smack IQ provider that returns a new Ping for each call without reading anything from the
 * parser.
 */
package org.jivesoftware.smack.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.ping.packet.Ping;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {		
		return new Ping();
	}

}

/*
 * Stand-in for asmack's org.jivesoftware.smack.SmackAndroid, which Smack 3.2.1 (the served
 * Smack) does not have. It does what the app needs of it: registers the XMPP ping provider.
 */
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.ping.provider.PingProvider;
import org.jivesoftware.smack.provider.ProviderManager;

public class SmackAndroid {
	private static SmackAndroid instance = null;

	private SmackAndroid() {
		ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
	}

	public static synchronized SmackAndroid init(Context ctx) {
		if (instance == null)
			instance = new SmackAndroid();
		return instance;
	}
}

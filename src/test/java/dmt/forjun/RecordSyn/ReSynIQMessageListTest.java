/*
 * Checks that ReSynIQMessageList.load gives up with an XMPPException whose condition is
 * request_timeout when the connection swallows every packet. The load runs on its own thread so
 * the test can bound its wait. Meanwhile the shared Smack reply timeout is shortened, and
 * afterwards it is put back.
 */
package dmt.forjun.RecordSyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Record sync: the request for the missing records. */
@RunWith(RobolectricTestRunner.class)
public class ReSynIQMessageListTest {

	@Test
	public void noReplyFromTheServerEndsTheRequestWithATimeout() throws Exception {
		final XMPPConnection silent = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222)) {
			@Override
			public void sendPacket(Packet packet) {// a server that never answers
			}
		};
		// Locals that an inner class captures must be final, so the exception caught on the other
		// thread comes back through this one-slot array.
		final XMPPException[] thrown = new XMPPException[1];
		Thread sync = new Thread() {
			public void run() {
				try {
					new ReSynIQMessageList("me@127.0.0.1", "doc@127.0.0.1", Arrays.asList("2024-05-14 09:30:15.0"))
							.load(silent);
				} catch (XMPPException e) {
					thrown[0] = e;
				}
			}
		};
		// A daemon thread cannot keep the JVM running if load never returns.
		sync.setDaemon(true);
		int timeout = SmackConfiguration.getPacketReplyTimeout();
		SmackConfiguration.setPacketReplyTimeout(10); // the request waits 60 times this: 0.6 s
		try {
			sync.start();
			sync.join(10000);
		} finally {
			// The reply timeout is global, so it is restored even when the join throws, and later
			// tests do not inherit the 10 ms value.
			SmackConfiguration.setPacketReplyTimeout(timeout);
		}
		assertFalse(sync.isAlive());
		// Had load returned normally, thrown[0] would be null and this line would throw
		// NullPointerException instead.
		assertEquals(XMPPError.Condition.request_timeout.toString(), thrown[0].getXMPPError().getCondition());
	}
}

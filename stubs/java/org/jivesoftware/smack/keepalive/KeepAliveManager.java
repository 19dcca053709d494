/*
 * Stand-in for asmack's org.jivesoftware.smack.keepalive.KeepAliveManager (not in Smack 3.2.1):
 * one manager per connection that sends a ping to the server at the set interval.
 */
package org.jivesoftware.smack.keepalive;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ping.packet.Ping;

public class KeepAliveManager {
	private static Map<Connection, KeepAliveManager> instances = new WeakHashMap<Connection, KeepAliveManager>();

	private final Connection connection;
	private Timer timer = null;

	private KeepAliveManager(Connection connection) {
		this.connection = connection;
	}

	public static synchronized KeepAliveManager getInstanceFor(Connection connection) {
		KeepAliveManager manager = instances.get(connection);
		if (manager == null) {
			manager = new KeepAliveManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	public synchronized void setPingInterval(long pingInterval) {
		if (timer != null)
			timer.cancel();
		timer = new Timer("KeepAlive", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (connection.isConnected())
					connection.sendPacket(new Ping(connection.getServiceName()));
			}
		}, pingInterval, pingInterval);
	}
}

/*
 * Holds the process-wide XMPP state: one shared connection, the login flag, the signed-in user,
 * the user currently being chatted with, and a friends map keyed by user id. The connection is
 * built once in a static initializer with reconnection allowed and automatic initial presence
 * turned off, and safeDisconnect replaces it with a fresh one. Login work is handed to Commands,
 * which prepares a thread that loginOperation then starts. Message sync calls go through one
 * FunctionsOld object under the singleton's lock.
 */
package com.fenrozo.service.xmpp;

import com.fenrozo.activity.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class IM {

	/**
	 * Read once when the class loads, from the system property "dmt.im.host"; the static
	 * initializer builds the configuration from it, so setting the property after class load
	 * changes nothing.
	 */
	private static String SERVIER_DNS = System.getProperty("dmt.im.host", "203.0.113.1");
	private static final String SERVER_CONSOLE_PORT = "9090";
	private static final int SERVER_PORT = 5222;
	private FunctionsOld function = new FunctionsOld();
	/**
	 * Keyed by the id from User.getXmppIdByJid; IMServiceOperation fills and clears this same map
	 * across logins.
	 */
	public Map<String, User> mFriends = new HashMap<String, User>();

	public final Map<String, User> getFriends() {
		return mFriends;
	}

	private static boolean stateLogin = false;

	public static final boolean getLoginState() {
		return stateLogin;
	}

	public static final void setLoginState(boolean state) {
		stateLogin = state;
	}

	/**
	 * Created eagerly at class load; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static IM instance = new IM();
	public static XMPPConnection sXmppConnection;
	private static User userMe = null;
	private static User userWith = null;

	private IM() {
	}

	public static IM getInstance() {
		return instance;
	}

	public static final String getDNS() {
		return SERVIER_DNS;
	}

	public static final String getConsolePort() {
		return SERVER_CONSOLE_PORT;
	}

	public static final XMPPConnection getConnection() {
		return sXmppConnection;
	}

	public static final User getuserMe() {
		return userMe;
	}

	/**
	 * Always returns true.
	 */
	public static final synchronized Boolean setUserMe(User mUserMe) {
		userMe = mUserMe;
		return true;
	}

	public static final User getuserWith() {
		return userWith;
	}

	public static final Boolean setUserWith(User mUserWith) {
		userWith = mUserWith;
		return true;
	}

	private static ConnectionConfiguration sConnectionConfiguration;

	static {
		// Runs after the static fields above it are initialised, so the host and port are already
		// set here.
		sConnectionConfiguration = new ConnectionConfiguration(SERVIER_DNS, SERVER_PORT);
		sConnectionConfiguration.setReconnectionAllowed(true);
		sConnectionConfiguration.setSendPresence(false);
		sXmppConnection = new XMPPConnection(sConnectionConfiguration);
	}

	/**
	 * Requests the roster users; not to be called on the UI thread.
	 */
	public final Map<String, User> requestRosterUser() throws XMPPNotConnectException {
		return Commands.getRosterUser();
	}

	public synchronized void synAllMessage(String userJidMe, List<User> listUser) {
		function.synAllMessage(userJidMe, listUser);
	}

	public synchronized void synMessage(String userMe, String userJidWith, String timestamp) {
		function.synMessage(userMe, userJidWith, timestamp);
	}

	/**
	 * Commands receives the credentials and listener before its loginThread is started; a Java
	 * Thread can be started only once, so each call relies on loginThread holding a thread that
	 * has not yet run.
	 */
	public final void loginOperation(String name, String password, ListenerLoginState listener) {
		Commands.loginOperationExec(name, password, listener);
		Commands.loginThread.start();
	}

	public final void safeDisconnect() {
		// Without network, nothing is torn down and the login state is left as it is; only a toast
		// is shown.
		if (MainActivity.isNetAvailable() && sXmppConnection != null) {
			if (Commands.isThreadAlive())
				Commands.loginThread.interrupt();

			if (sXmppConnection.isConnected())
				sXmppConnection.disconnect();
			// Smack's disconnect drops the ChatManager's listeners: the next login needs a new connection
			sXmppConnection = new XMPPConnection(sConnectionConfiguration);

			// Clearing both flags lets the reconnect timer in IMServiceOperation try again,
			// because it logs in only when neither flag is set.
			Commands.bSuccess = false;
			Commands.bWorking = false;

			setLoginState(false);
			setUserWith(null);
		} else {
			MainActivity.MessageToast("network unavailable");
		}
	}

	/**
	 * Checks whether the login thread is running.
	 */
	public static boolean isLoginThreadWorking() {
		return Commands.isThreadAlive();
	}

	static final void sssssssssssssssssssssss() {

	}
}

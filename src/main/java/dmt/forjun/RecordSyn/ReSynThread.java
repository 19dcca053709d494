/*
 * Runs a two-step chat-history resync on a background thread over IM.sXmppConnection. It first
 * fetches the timestamps missing locally, then downloads and stores those records, and finally
 * notifies the UI handler. The steps must run in this order because the second request is built
 * from the first one's result.
 */
package dmt.forjun.RecordSyn;

import android.os.Handler;
import android.util.Log;

import com.fenrozo.service.xmpp.IM;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;

public class ReSynThread extends Thread {

	private Handler handlerUpdateUI;
	private String userMe;
	private String userWith;
	private String timestamp;
	private List<String> timedateList = new ArrayList<String>();
	final int MSG_ReSyn_donwloadMsgSuccess = 0;

	public ReSynThread(String userMe, String userWith, String time_stamps,
			Handler handlerUpdateUI) {

		this.userMe = userMe;
		this.userWith = userWith;
		this.timestamp = time_stamps;
		this.handlerUpdateUI = handlerUpdateUI;
	}

	@Override
	public void run() {
		super.run();
		forjunOutputString("请求数据队列");
		ReSynIQAskMessage askMessage = new ReSynIQAskMessage(userMe, userWith,
				timestamp);

		try {
			timedateList = askMessage.load(IM.sXmppConnection);
			forjunOutputString("syn get message success");
		} catch (XMPPException e) {
			e.printStackTrace();
		}

		// If the first step threw, timedateList keeps its initial empty list, so the second
		// request asks for no records instead of failing.
		forjunOutputString("接着下一part 请求不存在的数据");

		ReSynIQMessageList messageList = new ReSynIQMessageList(userMe, userWith,
				timedateList);

		try {
			messageList.load(IM.sXmppConnection);
		} catch (XMPPException e) {
			e.printStackTrace();
		}

		// This message is sent whether or not either step threw an XMPPException, so it signals
		// completion, not success.
		handlerUpdateUI.sendEmptyMessage(MSG_ReSyn_donwloadMsgSuccess);
	}

	public void forjunOutputString(String str) {

		Log.i(getClass().getSimpleName(), str);
	}
}

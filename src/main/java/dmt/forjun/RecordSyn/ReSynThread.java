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
	private String timesta;
	private List<String> ListS = new ArrayList<String>();
	final int MSG_ReSyn_donwloadMsgSuccess = 0;

	public ReSynThread(String userMe, String userWith, String time_stamps,
			Handler handlerUpdateUI) {

		this.userMe = userMe;
		this.userWith = userWith;
		this.timesta = time_stamps;
		this.handlerUpdateUI = handlerUpdateUI;
	}

	@Override
	public void run() {
		super.run();
		forjunOutputString("请求数据队列");
		ReSynIQAskMessage rsyns = new ReSynIQAskMessage(userMe, userWith,
				timesta);

		try {
			ListS = rsyns.load(IM.sXmppConnection);
			forjunOutputString("syn get message success");
		} catch (XMPPException e) {
			e.printStackTrace();
		}

		forjunOutputString("接着下一part 请求不存在的数据");

		ReSynIQMessageList rsyne = new ReSynIQMessageList(userMe, userWith,
				ListS);

		try {
			rsyne.load(IM.sXmppConnection);
		} catch (XMPPException e) {
			e.printStackTrace();
		}

		handlerUpdateUI.sendEmptyMessage(MSG_ReSyn_donwloadMsgSuccess);
	}

	public void forjunOutputString(String str) {

		Log.i(getClass().getSimpleName(), str);
	}
}

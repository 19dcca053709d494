/*
 * Downloads stored XMPP message history one contact at a time. synAllMessage queues contacts by
 * JID in mapUser and starts one MessRunnable thread when no run is active. Each thread asks for
 * the list of record times with its contact and fetches those records. Then, holding the object
 * lock, it removes the contact and either starts the next thread with the same timestamp or clears
 * synDownloading and broadcasts ACTION_SYNMSGFINISH. Both public methods use that same monitor, so
 * queue checks and flag changes cannot interleave with a new synAllMessage call.
 */
package com.fenrozo.service.xmpp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenrozo.service.LocalService;

import dmt.forjun.RecordSyn.ReSynIQAskMessage;
import dmt.forjun.RecordSyn.ReSynIQMessageList;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;

@SuppressWarnings("unused")
public class FunctionsOld {
	/**
	 * Set by synAllMessage and cleared by the thread that finds the queue empty; while it is set,
	 * new calls only enqueue.
	 */
	private boolean synDownloading = false;
	/**
	 * A HashMap, so contacts sync in no fixed order and duplicate JIDs collapse into one entry.
	 */
	Map<String, User> mapUser = new HashMap<String, User>();
	
	private void sendBroadcast(Intent intent){
		LocalBroadcastManager lm = LocalService.getLocalBroadcastManager();
		// Without a manager from LocalService, the intent is dropped.
		if(lm!=null)
			lm.sendBroadcast(intent);
	}

	private void sendFinishForPath(String userWithJid){
		
		Intent sendForAllPathIntent = new Intent();
		sendForAllPathIntent.setAction("com.Fenrozo.ACTION_FINISH_FORPATH");
		sendForAllPathIntent.putExtra("userWithJid", userWithJid);

		
		sendBroadcast(sendForAllPathIntent);
		
	}
	
	//同步所有消息记录
	public synchronized void synAllMessage(String userJidMe,List<User> listUser){
		for(Iterator<User> iterUser = listUser.iterator();iterUser.hasNext();){
			User inuser = iterUser.next();
			mapUser.put(inuser.getJid(), inuser);
		}
		// A running chain picks up new contacts, because its last step reads this map under the
		// same lock.
		if(synDownloading == false && !mapUser.isEmpty()){
			this.synDownloading = true;
			String userJidWith = mapUser.keySet().iterator().next();
			// One timestamp, in Timestamp.toString form, is shared by every contact in the chain.
			Timestamp timestamp = new Timestamp(new Date().getTime());
			synMessage(userJidMe,userJidWith,timestamp.toString());
		}
	}
	
	
	//获取与xxx的消息记录
	public synchronized void synMessage(String userMe,String userJidWith,String timestamp){
		// Only the previous thread's last step calls this again, so the contacts are handled one
		// after another.
		Thread SynThread = new Thread(new MessRunnable(userMe, userJidWith, timestamp));
		SynThread.start();
	}
	
	private class MessRunnable implements Runnable{
		

		private String userJidMe;
		private String userJidWith;
		private String timestamp;
		
		public MessRunnable(String userJidMe,String userJidWith,String timestamp){
			this.userJidMe = userJidMe;
			this.userJidWith = userJidWith;
			this.timestamp = timestamp;
		}
		
		@Override
		public void run() {
			ReSynIQAskMessage askMessage = new ReSynIQAskMessage(userJidMe,userJidWith,timestamp);
			try {
				// The network requests run outside the lock, so synAllMessage can enqueue while a
				// download is in progress.
				List<String> timedateList = askMessage.load(IM.sXmppConnection);
				if(! timedateList.isEmpty()){
					ReSynIQMessageList messageList = new ReSynIQMessageList(userJidMe,userJidWith,timedateList);
					try{
						messageList.load(IM.sXmppConnection);
					}catch(XMPPException e){
						e.printStackTrace();
					}
				}
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			
			// the queue and the flag are shared with synAllMessage
			synchronized(FunctionsOld.this){
				// Reached after failed requests too, so a contact whose request threw is removed
				// and not retried.
				mapUser.remove(userJidWith);
				if(!mapUser.isEmpty()){
					// synMessage takes the monitor this thread already holds, which Java allows
					// for the same thread.
					synMessage(userJidMe, mapUser.keySet().iterator().next(), timestamp.toString());
				}
				else{
					synDownloading = false;
					// The finish broadcast carries only the last contact's JID.
					sendSynMsgFinish(userJidWith);
				}
			}
		}
	}
	
	
	
	private void sendSynMsgFinish(String userJidWith){
		dmtOutputString("同步成功"+userJidWith);
		Intent myCommunicationIntent = new Intent();
		myCommunicationIntent.setAction("com.fenrozo.ACTION_SYNMSGFINISH");
		myCommunicationIntent.putExtra("userJidWith", userJidWith);
		
		sendBroadcast(myCommunicationIntent);
	}
	
	private void dmtOutputString(String message){
		Log.i(this.getClass().getSimpleName(), message);
	}
}

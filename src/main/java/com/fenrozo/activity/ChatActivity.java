/*
 * Runs a one-to-one XMPP chat screen with the peer held in IM, showing stored chat history in a
 * ListView and sending text and uploaded files. Text is wrapped in a chatType XML element and sent
 * through a Smack Chat, then written to the local chat log and added to the adapter's list. Files
 * go up over FTP on a worker thread, and the result is posted back to the UI thread. Local
 * broadcasts drive the view: roster changes recolour the name, new messages redraw the list, and a
 * chat-log broadcast prepends the older messages requested when the list is scrolled to the top. A
 * bound LocalService performs file downloads, and their progress updates the tapped list item,
 * while the static instance lets sendFileAutomatic reach the live screen.
 */
package com.fenrozo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrozo.ChatLogs;
import com.fenrozo.ChatMsgAdapter;
import com.fenrozo.ChatMsgElement;
import com.fenrozo.DMTftp;
import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.Global;
import com.fenrozo.GlobalSharePerferences;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.User;
import com.fenrozo.xmpp.extension.filetransfer.TransferProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.xml.sax.SAXException;

import sqlite.LocalChatLogsOperator;

public class ChatActivity extends Activity{
    
    /**
     * Result codes of sendFileAutomatic; only SENDFILEAUTO_SUCCESS means an upload was started,
     * and each other code names the first check that failed.
     */
    public static final int SENDFILEAUTO_SUCCESS=1;
	public static final int SENDFILEAUTO_ERROR_NOTAUTO = 2;
	public static final int SENDFILEAUTO_ERROR_NOLOGIN = 3;
	public static final int SENDFILEAUTO_ERROR_NOTME = 4;
	public static final int SENDFILEAUTO_ERROR_NOTUSER = 5;
	public static final int SENDFILEAUTO_ERROR_NOFILE = 6;

	private RelativeLayout edittext_layout;
	private Button buttonSend;
	private Button btnMore;
	private EditText mEditTextContent;
	/** 消息显示的列表 */
	private ListView mListView;
	/** ListView的数据 */
	private List<ChatMsgElement> mListMsg;
	/** ListView的适配器 */
	private ChatMsgAdapter mAdapter;

	/** 聊天对象 */
	private User userMe;
	/**
	 * Peer of this screen, read from IM in onCreate; every send, log entry and download uses its
	 * account.
	 */
	private User userWith;
	/**
	 * Stays null if the connection was not authenticated when the screen opened; sendSession then
	 * creates it lazily.
	 */
	private Chat newChat;
	
	private TextView tvName;

	/** 当前是否正在加载更多消息 */
	private boolean flagUpdating = false;
	/**
	 * Made visible when older messages are requested and hidden again by LocalReceiver when they
	 * arrive.
	 */
	private ProgressBar pbLoading;

	private LocalBroadcastManager myLocalBroadcastManager;
	/**
	 * Set only in onServiceConnected, so it is null until binding completes; loadFile relies on
	 * it.
	 */
	private LocalService myLocalService;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * upload thread or from transfer callbacks run on the UI thread.
	 */
	private Handler uiHandler = new Handler();
	private ServiceConnection mServiceConnection = new LocalServiceConn();
	private BroadcastReceiver mBroadcastReceiver = new LocalReceiver();
	int count = 0;

	// ================================================================================
	// 基础
	// ================================================================================

	private static final String TAG = "ChatActivity";
	/**
	 * Set at the end of onCreate and cleared in onDestroy only while it still points to this
	 * object, so a newer chat screen's reference is not wiped.
	 */
	private static ChatActivity instance=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		// Both users must be read before ChatActivityInit, because initView and chat creation use
		// them.
		this.userMe = IM.getuserMe();
		this.userWith = IM.getuserWith();
		
		ChatActivityInit();
		instance = this;
	}
	
	public static ChatActivity getInstance(){
		return instance;
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateOnlineUIState();
		refreshListView();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The peer's pending messages and file requests are emptied and the peer is unset in IM
		// before the service and receiver are released.
		userWith.getPreChatMsgs().clear();
		userWith.getPreFileTransferRequests().clear();
		userWith.getFileRequest().clear();
		IM.setUserWith(null);
		unbindCommunicationService();
		removeBroadcast();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 makes a held Back key act only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			Back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears the same pending lists as onDestroy, each only if non-null, then brings an existing
	 * ConversationActivity to the front instead of stacking a new copy, and finishes this screen.
	 */
	void Back()
	{
		List<?> ls = userWith.getPreChatMsgs();
		if(ls!=null)
			ls.clear();
		ls = userWith.getPreFileTransferRequests();
		if(ls!=null)
			ls.clear();
		ls = userWith.getFileRequest();
		if(ls!=null)
			ls.clear();
		Intent intent = new Intent();
		intent.setClass(this, ConversationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		ChatActivity.this.finish();
	}

	// ================================================================================
	// 界面
	// ================================================================================

	public void back(View v) {
		Back();
	}
	
	public final void more(View v) {
		MainActivity.MessageToast("MORE");
	}

	// ================================================================================
	// 初始化
	// ================================================================================
	private final void ChatActivityInit() {
		// 初始化视图
		initView();
		// 初始化通讯服务
		initCommunicationService();
		// 初始化广播
		initBroadcast();
		// The view is built first so the broadcast handlers have widgets. The chat is created only
		// when logged in, and storeChatUser then saves the peer account that sendFileAutomatic
		// compares against.
		if(IM.getConnection().isAuthenticated())
		{
			newChat = IM.getConnection().getChatManager().createChat(userWith.getJid(), null);
			storeChatUser();
		}
	}

	private final void initView() {
		
		// 默认隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		tvName = (TextView)findViewById(R.id.name);
		tvName.setText(userWith.getInfoRealName());

		edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
		edittext_layout
				.setBackgroundResource(R.drawable.input_bar_bg_normal);

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

		buttonSend = (Button) findViewById(R.id.btn_send);
		btnMore = (Button) findViewById(R.id.btn_more);

		mEditTextContent.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Non-empty input shows Send and hides More; empty input shows More and hides Send.
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s)) {
					btnMore.setVisibility(View.GONE);
					buttonSend.setVisibility(View.VISIBLE);
				} else {
					btnMore.setVisibility(View.VISIBLE);
					buttonSend.setVisibility(View.GONE);
				}
			}
		});

		pbLoading = (ProgressBar) findViewById(R.id.pb_load_more);
		mListView = (ListView) findViewById(R.id.list);
		initListView();
	}

	private final void initListView() {
		// The adapter keeps this list reference; sends and history loads change it in place and
		// then call notifyDataSetChanged.
		mListMsg = userWith.getChatMsgElements();
		mAdapter = new ChatMsgAdapter(this, mListMsg, userMe, userWith);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More history is requested only when scrolling stops with the first row visible;
				// flagUpdating blocks a second request until the more.chatlogs broadcast clears
				// it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断滚动到顶部
					if (mListView.getFirstVisiblePosition() == 0 && !flagUpdating) {
						flagUpdating = true;
						pbLoading.setVisibility(View.VISIBLE);
						// do refresh
						userWith.getMoreChatMsgElements(myLocalBroadcastManager);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		// Selecting the row count scrolls to the newest message when the screen opens.
		mListView.setSelection(mListView.getCount());
	}

	private final void initCommunicationService() {
		Intent communicationIntent = new Intent(this, LocalService.class);
		bindService(communicationIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private final void initBroadcast() {
		myLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter intentFilter = new IntentFilter();
		// These action strings must match the ones LocalReceiver.onReceive compares against.
		intentFilter.addAction("com.fenrozo.im.roster.change");
		intentFilter.addAction("com.fenrozo.im.chat.newMessage");
		intentFilter.addAction("com.fenrozo.im.more.chatlogs");
		myLocalBroadcastManager.registerReceiver(mBroadcastReceiver,
				intentFilter);
	}

	// ================================================================================
	// 关闭界面清理
	// ================================================================================

	private final void unbindCommunicationService() {
		unbindService(mServiceConnection);
	}

	private final void removeBroadcast() {
		myLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
	}

	// ================================================================================
	// 视图更新
	// ================================================================================

	private final void updateOnlineUIState() {
		if (userWith.getOnlineState()) {
			tvName.setTextColor(Color.GREEN);
		} else {
			tvName.setTextColor(Color.GRAY);
		}
	}

	// ================================================================================
	// Btn
	// ================================================================================

	private final void sendFile() {
		// currOpenNode must be non-null here; both callers check it first.
		File ftpFile = new File(ECGTreeNode.currOpenNode.fullPath);
		final String localFile = ftpFile.getPath();
		// Three forms of one path: the deliver form is sent to the peer, the message form is
		// logged locally, and the remote form names the upload target shown in the toast.
		final String strDeliver = ChatMsgElement.convertFileDeliverFormat(localFile);
		final String strChat = ChatMsgElement.convertFileMessageFormat(localFile);
		final String remoteFile = ChatMsgElement.convertFileRemoteFormat(localFile);
		// 上传在后台线程，结果回到界面线程
		new Thread() {
			@Override
			public void run() {
				Looper.prepare(); // DMTftp是Activity，创建时需要Looper
				// The FTP call blocks this worker thread; the result goes back through uiHandler
				// because sendSession, appendChatLog and the toast touch the UI.
				final int res = ftpFile(localFile, remoteFile);
				uiHandler.post(new Runnable() {
					public void run() {
						String strMsg = strDeliver;
						// Any positive code sends and logs the file; 1 and 2 only choose the toast
						// text, and 0 reports failure.
						if (res > 0) {
							// 发出去
							sendSession(strMsg);
							// 记录聊天记录
							appendChatLog(strChat);
							if(res==1)
								strMsg="成功上传：\n"+remoteFile;
							else
							if(res==2)
								strMsg="服务器有：\n"+remoteFile;						
						} else {
							// 文件上传失败
							strMsg="未能上传：\n"+remoteFile;
						}
						MainActivity.MessageToast(strMsg);		
					}
				});
			}
		}.start();
	}
	
	/**
	 * Maps the DMTftp reply text to 1 for "Success", 2 for "exist", otherwise 0. "exist" is tested
	 * last, so a reply containing both words yields 2.
	 */
	int ftpFile(String localPathFile,String remotePathFile){
		int flag=0;
		DMTftp ftp=new DMTftp();
		String res=ftp.ftp(localPathFile, remotePathFile);
		if(res.contains("Success"))
			flag=1;
		if(res.contains("exist"))
			flag=2;
		return flag;
	}

	public final void sendFile(View v) {		
		if (ECGTreeNode.currOpenNode == null)
			MainActivity.MessageBox(getString(R.string.OpenFileFirst),getString(R.string.Warning),this);
		else
			sendFile();
	}

	/**
	 * Checks run in this order and the first failure returns its code: the auto-send setting, a
	 * live screen, a local user, a peer whose JID without resource contains the stored chat user
	 * id, and an open file. For example, stored id "a" and peer "a@host" pass.
	 */
	public static int sendFileAutomatic(){
		if(!GlobalSharePerferences.getAutoFileState())
			return SENDFILEAUTO_ERROR_NOTAUTO;
		if (instance==null)
			return SENDFILEAUTO_ERROR_NOLOGIN;
		if (instance.userMe==null)
			return SENDFILEAUTO_ERROR_NOTME;
		String dest= GlobalSharePerferences.getChatUserId();//另一个人的账号
		if (instance.userWith==null||!instance.userWith.getJidWithoutResource().contains(dest))
			return SENDFILEAUTO_ERROR_NOTUSER;
		if (ECGTreeNode.currOpenNode == null)
			return SENDFILEAUTO_ERROR_NOFILE;
		instance.sendFile();
		return SENDFILEAUTO_SUCCESS;
	}

	public final void sendMessage(View v) {
		// The input is cleared even when empty text was ignored.
		sendMessage(mEditTextContent.getText().toString());
		mEditTextContent.setText("");
	}

	public final void sendMessage(String contString) {
		// Empty text is ignored: nothing is sent, stored or listed.
		if (contString.length() > 0) {
			ChatLogs cl = new ChatLogs();
			cl.setContent(contString);
			cl.setCreateDate(new Timestamp(new Date().getTime()));
			cl.setSender(userMe.getAccount());
			cl.setReceiver(userWith.getAccount());

			// Only the sent message is XML, a chatType element with time and content attributes;
			// the local log and the list row keep the plain text.
			Element chatEle = DocumentHelper.createElement("chatType");
			chatEle.addAttribute("time", cl.getDate().toString());
			chatEle.addAttribute("content", contString);

			String msg = chatEle.asXML();
			// 发出去
			sendSession(msg);
			// 记录聊天记录
			LocalChatLogsOperator.AddChatLogs(cl);
			mListMsg.add(new ChatMsgElement(userMe.getInfoUserType(), false, userMe.getInfoRealName(), cl
					.getDate().toString(), contString));
			// 通知ListView，数据已发生改变
			refreshListToButtom();
		}
	}
	
	/**
	 * Without a chat, one is created if the connection is authenticated; otherwise the method
	 * returns and nothing is sent. An XMPPException is only printed.
	 */
	void sendSession(String strBody){
		if(newChat==null){
			if(!IM.getConnection().isAuthenticated()) return;
			else
				newChat = IM.getConnection().getChatManager().createChat(userWith.getJid(), null);
		}
		
		try {
			newChat.sendMessage(strBody);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the same kind of log record and list row as sendMessage, but stores the given text as
	 * is and sends nothing.
	 */
	void appendChatLog(String msg){
		// 记录聊天记录
		ChatLogs cl = new ChatLogs();
		cl.setContent(msg);
		cl.setCreateDate(new Timestamp(new Date().getTime()));
		cl.setSender(userMe.getAccount());
		cl.setReceiver(userWith.getAccount());
		LocalChatLogsOperator.AddChatLogs(cl);
		mListMsg.add(new ChatMsgElement(userMe.getInfoUserType(), false, userMe.getInfoRealName(), cl
				.getDate().toString(), msg));
		refreshListToButtom();
	}

	/**
	 * Hands the download to the bound service; the listener writes progress into chatMsgEle so its
	 * row redraws.
	 */
	private void loadFile(File localfile, ChatMsgElement chatMsgEle){
		myLocalService.imDownLoadECGFile(
				userMe, 
				userWith,
				localfile, 
				chatMsgEle, 
				new DownloadTransferProgressListener(chatMsgEle));
	}

	// ================================================================================
	// 聊天记录展示
	// ================================================================================

	private final void refreshListView() {
		// 从数据库读起聊天记录，更新mListMsg，刷新List
		userWith.getChatMsgElements();
		// The returned list is not kept; the adapter still shows mListMsg, which
		// refreshListToButtom redraws.
		refreshListToButtom();
	}

	private final void refreshListToButtom() {
		mAdapter.notifyDataSetChanged();
		// Index count - 1 is the last row, so the view jumps to the newest message.
		mListView.setSelection(mListView.getCount() - 1);
	}

	// 解析聊天记录中的XML，不处理DOCTYPE与外部实体
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		// If setting a feature throws, the exception is printed and the text is still parsed.
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader.read(new StringReader(text));
	}

	// ================================================================================
	// ChatMsgElement（聊天列表ListView中的Item） listener
	// ================================================================================

	public void onclickDoload(final ChatMsgElement chatMsgEle) {
		// The item's context is taken as a file name and resolved inside the ECG tree folder.
		String fileName = chatMsgEle.getContext();
		File filePlace = new File(ECG.ecgTree.fullPath);
		final File localfile = new File(filePlace, fileName);
		// A name that resolves outside the folder, such as "../x", starts no download; the row is
		// marked failed with progress -1.
		if (!isInsideFolder(filePlace, localfile)) {
			chatMsgEle.setFileTransferProgress(-1);
			mAdapter.notifyDataSetChanged();
			return;
		}
		// An existing file needs confirmation: override downloads over it, while reject marks the
		// row -1 and writes -1 into the stored record's p element so the state persists.
		if (localfile.exists() && localfile.isFile()) {
			new AlertDialog.Builder(this).setTitle(getString(R.string.gentle))
					.setMessage(R.string.chat_activity_fileOverideOrNot)
					.setIcon(R.drawable.arrow_up).setCancelable(false)
					.setPositiveButton(getString(R.string.chat_activity_fileOverride),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									loadFile(localfile, chatMsgEle);
								}
							})
					.setNegativeButton(getString(R.string.chat_activity_reject), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									chatMsgEle.setFileTransferProgress(-1);
									mAdapter.notifyDataSetChanged();
									// 更新记录
									String in = LocalChatLogsOperator.getFileContext(
											userMe.getAccount(), userWith.getAccount(), chatMsgEle.getMsgTimestamp());
									if (in != null) {
										try {
											// 封装
											Document doc = parseXml(in);
											Element rootElement = doc.getRootElement();
											rootElement.element("p").setText("-1");
											// 存储
											LocalChatLogsOperator.updateContext(userMe.getAccount(),
													userWith.getAccount(),
													chatMsgEle.getMsgTimestamp(),
													rootElement.asXML());
										} catch (DocumentException e) {
											e.printStackTrace();
										}
									}
								}
							}).show();
		} else {
			loadFile(localfile, chatMsgEle);
		}
	}
	

	/**
	 * Compares canonical paths, so ".." and links are resolved first. The added separator stops a
	 * sibling like "/data/ecg2/a" from matching folder "/data/ecg". The folder itself counts as
	 * outside, and any IOException returns false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Updates only the stored record; the progress of the in-memory row is not changed here.
	 */
	public void onclickCancel(ChatMsgElement chatMsgEle) {
		String in = LocalChatLogsOperator.getFileContext(
				userMe.getAccount(), userWith.getAccount(), chatMsgEle.getMsgTimestamp());
		if (in != null) {
			try {
				// 封装
				Document doc = parseXml(in);
				Element rootElement = doc.getRootElement();
				// Progress -1 is the failed or rejected value also used for list rows.
				rootElement.element("p").setText("-1");
				// 存储
				LocalChatLogsOperator.updateContext(userMe.getAccount(),
						userWith.getAccount(),
						chatMsgEle.getMsgTimestamp(),
						rootElement.asXML());
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}

	public void onclickOpenFile(File localFile) {
		// Parses the downloaded file, finds or adds its tree node, and copies the file to the
		// node's path only when nothing exists there yet.
		ECGInfo ecgInfo=new ECGInfo(localFile.getAbsolutePath());
		ecgInfo.ParseECG(ECGInfo.PARSE_ALL);
		ECGTreeNode newNode=ECG.ecgTree.AddOrSearchECGNodeSmart(ecgInfo);
		if (!new File(newNode.fullPath).exists())
			Global.CopyFile(localFile.getAbsolutePath(), newNode.fullPath);
		MyApp.getInstance().currentNode=newNode;
		
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The flag is set before MainActivity is started, so when brought to the front it finds
		// that a file must be reopened.
		MainActivity.flag_ReOpenEcgFile = true;
		startActivity(intent);
		ChatActivity.this.finish();
	}

	// ================================================================================
	// 内部类
	// ================================================================================

	private final class LocalReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the three actions registered in initBroadcast; any other action is
			// ignored.
			if (intent.getAction().equals("com.fenrozo.im.roster.change")) {
				updateOnlineUIState();
			} else if (intent.getAction().equals("com.fenrozo.im.chat.newMessage")) {
				refreshListView();
			} else if (intent.getAction().equals("com.fenrozo.im.more.chatlogs")) {
				List<ChatMsgElement> newChatEles = userWith.newChatEles;
				if(newChatEles!=null){
					// Row to keep in view after prepending: for 20 older rows and selected
					// position 0 it is 19; with no selection ListView reports -1, giving 18.
					int oldPositon = newChatEles.size() - 1 + mListView.getSelectedItemPosition();
					mListMsg.addAll(0, newChatEles);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(oldPositon);
					// The pending list is consumed and nulled so a repeated broadcast cannot
					// prepend it twice; the flag and progress bar are reset even when nothing
					// arrived.
					userWith.newChatEles = null;
				}
				flagUpdating = false;
				pbLoading.setVisibility(View.INVISIBLE);
			}
		}

	}

	private final class LocalServiceConn implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast matches the binder LocalService returns when bound in-process.
			LocalService.MyBinder binder = (LocalService.MyBinder) service;
			myLocalService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * Tracks one list item. Each callback posts to uiHandler, so transfer threads never touch the
	 * adapter: success sets 101, failure -1, and progress the reported value.
	 */
	private final class DownloadTransferProgressListener extends TransferProgressListener {
		private ChatMsgElement chatMsgEle;
		
		public DownloadTransferProgressListener(ChatMsgElement chatMsgEle) {
			this.chatMsgEle = chatMsgEle;
		}
		
		@Override
		public void transferSuccess() {
			uiHandler.post(new Runnable() {
				public void run() {
					chatMsgEle.setFileTransferProgress(101);
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});
		}
		@Override
		public void transferProgress(final int progress) {
			uiHandler.post(new Runnable() {
				public void run() {
					chatMsgEle.setFileTransferProgress(progress);
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});
		}
		@Override
		public void transferFail() {
			uiHandler.post(new Runnable() {
				public void run() {
					chatMsgEle.setFileTransferProgress(-1);
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	void storeChatUser(){		
		// The saved id is what sendFileAutomatic later matches against the current peer.
		String id = userWith.getAccount().toString();
		GlobalSharePerferences.setChatUserId(id);		
	}
}

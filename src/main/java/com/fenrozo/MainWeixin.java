/*
 * Main screen after login: a two-page pager holds the friend list and the settings page, and all
 * of it works through the shared XMPP connection held by imConnection. OnCreate_Init builds the
 * friend list from the roster. It also registers chat, file-transfer, roster and connection
 * listeners, and sets up a Handler/Messenger pair through which ChatActivity reports when a chat
 * opens and closes. Each incoming message or file request either goes to the open chat through
 * m_chatMessager or is queued on the sender's User with a status-bar notification. Smack callbacks
 * run off the UI thread, so list refreshes are posted through mUiHandler. A bound background
 * service calls back through NetworkMonitor, and logout, exit and a login conflict each clear
 * auto-login, disconnect and return to MainActivity.
 */
package com.FenroZo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ecgviewer.xmpp.imConnection;

import com.model.User;
import com.sendoutfile.IQ_offlineline_askforall;
import com.sendoutfile.fileAllElement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.android.bluetooth.MyService;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.keepalive.KeepAliveManager;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.packet.VCard;

import sqlite.LocalChatLogsOperator;

/*****************************************************************************
 * @ClassName MainWeixin.java
 * @Description  主界面
*****************************************************************************/
public class MainWeixin extends Activity
{
	/**
	 * Request code passed to startActivityForResult when the first-login profile screen is opened.
	 */
	public static final int RESULT_CODE = 1;
	private ViewPager mTabPager;
	private ImageView mTab1;
	private ImageView mTab4;
	private RelativeLayout mSelfInfoLayout;
	private RelativeLayout mAboutEXin;
	private RelativeLayout mEXinHelp;
	private LinearLayout mCloseBtn;
	private ChatManager cm;
	/**
	 * Static handle to the live activity, set in onCreate together with weixininstance; both point
	 * at the same object.
	 */
	public static MainWeixin instance = null;
	private TextView tvFromUser;
	private EditText m_editSearch;
	private Roster mRoster; 
	GridView m_gridFriend;
	/**
	 * Full, unfiltered friend list; the search box rebuilds the adapter's list from it, so roster
	 * additions and deletions must update both lists.
	 */
	List<User> users;
	FirendListAdapter adapter;
	ServiceDiscoveryManager sdm;
	KeepAliveManager keepAliveManager;
	FileTransferManager fileTransferManager;
	/**
	 * Orders users by descending message flag, so users with unread items (flag 1) come before the
	 * rest (flag 0).
	 */
	Comparator comp;
	NotificationManager mNotificationManager;
	PendingIntent mainPendingIntent;
	Intent mainIntent;
	private boolean menu_display = false;
	private String fromUser = "";
	Messenger m_messager;
	/**
	 * Messenger of the currently open ChatActivity; it is set when the chat reports in with what 3
	 * and cleared when the chat closes with what 2.
	 */
	private Messenger m_chatMessager = null;
	Handler m_handler;
	/**
	 * Created during construction on the main thread, so runnables posted from Smack listener
	 * threads run where adapter updates are allowed.
	 */
	private Handler mUiHandler = new Handler();
	Presence presence;
	/**
	 * Set when a sample account is added to the roster; it makes the next refresh or onStart show
	 * a one-time dialog, then it is reset.
	 */
	private boolean isShowAuthSuccess = false;
	/**
	 * User whose chat is open. Messages and file requests from this user are forwarded to the
	 * chat, while those from anyone else are queued and notified.
	 */
	User curSelUser = null;
	Intent chatIntent;
	Notification msgNotification;
	/**
	 * Single notification id, so each new notification replaces the previous one and every
	 * cancel(notifyId) clears it.
	 */
	private int notifyId = 1;
	PendingIntent chatPendingIntent;
	/**
	 * Last friend clicked in the list; onStart reopens a chat with this user when launched with
	 * the FromWave extra, and Back clears it.
	 */
	private User defaultUserWith = null;
	private MyApp myApp;
	private LayoutInflater inflater;
	private View layout;
	private PopupWindow menuWindow;
	/**
	 * Static so that exit_settings and ExitProgram can stop the same service intent that onCreate
	 * started.
	 */
	public static Intent NetworkIntent;
	private Handler NetworkMonitorHandler = null;
	private Messenger NetworkMessager = null;
	/**
	 * Last sender and count parsed from an "offlinedownloadforAll" message; each parsed pair is
	 * also appended to MyApp.fileAllList.
	 */
	private String fileuserFrom = "";
	private int fileCount = 0;
	/**
	 * True only if bindService succeeded; the exit paths unbind and stop the service only in that
	 * case.
	 */
	public static boolean WeibindserviceFlag = false;
	public static MainWeixin weixininstance = null;
	/**
	 * Messenger to the bound service, created in onServiceConnected and nulled on disconnect.
	 */
	public static Messenger ServiceMssager = null;
	
	/**
	 * Only logs; the service binding, listeners and connection are left as they are here and
	 * released only by the exit paths.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Log.d("MainWeixin", "onDestroy");

	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		// Both static references are set before anything else so that other screens can reach this
		// activity during initialisation.
		this.weixininstance = this;
		Log.d("MainWeixin", "OnCreate Begin");
		setContentView(R.layout.main_weixin);
		System.out.println("===========进入到好友列表界面===========");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
		instance = this;
		myApp = ((MyApp)this.getApplication());
		
		// The service receives this activity's NetworkMonitor Messenger through the intent extras
		// under "MainWeixinActivity" and replies through it. startService keeps the service
		// running on its own, and bindService connects through the static connection below.
		NetworkMonitorHandler = new NetworkMonitor();
		NetworkMessager = new Messenger(NetworkMonitorHandler);
		NetworkIntent = new Intent(this,MyService.class);
		Bundle NetbuBundle = new Bundle();
		NetbuBundle.putParcelable("MainWeixinActivity", NetworkMessager);
		NetworkIntent.putExtras(NetbuBundle);
		startService(NetworkIntent);
		WeibindserviceFlag = bindService(NetworkIntent,connection, Context.BIND_AUTO_CREATE);
		
		// OnCreate_Init registers the chat listener before the request below goes out, because the
		// replies arrive as chat messages with subject "offlinedownloadforAll".
		OnCreate_Init();	
		// The summary list is cleared before each request, so it holds only the replies to the
		// latest request.
		MyApp.fileAllList.clear();
		IQ_offlineline_askforall IQall = new IQ_offlineline_askforall();
		IQall.setType(IQ.Type.SET);
		imConnection.sXmppConnection.sendPacket(IQall);
		Log.d("MainWeixin", "OnCreate End");
	}
	
	/**
	 * Static callback. On connect it wraps the binder in a Messenger and immediately sends what
	 * 1113 with no payload; a RemoteException is only printed.
	 */
	public static ServiceConnection connection = new ServiceConnection() {
		 public void onServiceConnected(ComponentName name, IBinder service) {
		  ServiceMssager = new Messenger(service);
		  try {
		   ServiceMssager.send(Message.obtain(null, 1113, null));
		  } catch (RemoteException e) {
		   e.printStackTrace();
		  }
		 }
		 public void onServiceDisconnected(ComponentName name) {
		  ServiceMssager=null;
		 }
		};
		
	/**
	 * Builds all per-connection state: sorting, notifications, Smack managers, listeners, the
	 * roster-backed friend list and the pager pages. NetworkMonitor can call it again (what 1112)
	 * to rebuild everything on imConnection.sXmppConnection as it then stands.
	 */
	public void OnCreate_Init()
	{
		//设置排序规则
		comp = new Comparator() {
			public int compare(Object arg0, Object arg1) {
				User user0 = (User) arg0;
				User user1 = (User) arg1;
				// Returns -1 when user0 has the higher flag. For example, flags [0,1,0,1] sort to
				// [1,1,0,0], and because Collections.sort is stable, users with the same flag keep
				// their relative order.
				return user0.GetMsgFlag()>user1.GetMsgFlag()?-1:(user0.GetMsgFlag()==user1.GetMsgFlag()?0:1);
			}
		};
		mainIntent = new Intent(this, MainWeixin.class);
		// SINGLE_TOP with REORDER_TO_FRONT brings the existing instance forward instead of
		// stacking a new one, so tapping a notification lands in onNewIntent/onStart.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE) ;
		
		// 构建通知
		msgNotification = new Notification();
		msgNotification.icon = R.drawable.icon;
		// Turns on every default notification bit (sound, vibration, lights), and the auto-cancel
		// flag below removes the notification when tapped.
		msgNotification.defaults |= 0xFFFFFFFF;
		msgNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// 初始化 SmackAndroid
		SmackAndroid.init(this.getApplicationContext());

		// Service Mangager
		sdm = new ServiceDiscoveryManager(imConnection.sXmppConnection);

		// KeepAlive Manager
		keepAliveManager = KeepAliveManager.getInstanceFor(imConnection.sXmppConnection);
		// Keep-alive pings on the shared connection are set to an interval of 3000.
		keepAliveManager.setPingInterval(3000);

		// Start Listen File Transfer
		fileTransferManager = new FileTransferManager(imConnection.sXmppConnection);
		fileTransferManager.addFileTransferListener(new FileTransferListener() {
			@Override
			public void fileTransferRequest(final FileTransferRequest request) {
				// Only users present in the adapter's current (possibly search-filtered) list are
				// matched against the requestor's name.
				for (int i = 0; i < adapter.getCount(); i++) {
					User tmpUser = (User) adapter.getItem(i);
					if (tmpUser.GetName().equals(User.getNameByJid(request.getRequestor()))) {
						// 如果不是当前的聊天人，那么肯定是后台运行，那么通知栏显示
						if (curSelUser == null || !curSelUser.GetName().equals(User.getNameByJid(request.getRequestor()))) {
							System.out.println("=====save the file====");
							User userFrom = (User) adapter.getItem(i);
							userFrom.GetPreFileTransferRequests().add(request);
							userFrom.SetLastMessage(request.getRequestor() + getString(R.string.SendedFile) + request.getFileName());
							userFrom.SetMsgFlag(1);
							Collections.sort(adapter.GetUserList(), comp);
							mUiHandler.post(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
							System.out.println("=====save the file====");
							ShowNotification(getString(R.string.EX) + userFrom.GetRealName() + getString(R.string.SendedFile) + request.getFileName(), (userFrom.GetPreChatMsgs().size() + userFrom.GetPreFileTransferRequests().size()) + getString(R.string.ReceiveNewFile), mainPendingIntent);
							// The method returns after the first match so the notification is
							// shown once.
							return;
						} else {
							try {
								System.out.println("=====send the file to chat==");
								// 5：收到文件传输请求
								m_chatMessager.send(Message.obtain(null, 5, request));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});

		// 常用的Handler 进行通信

		// Handler 用于接收 ChatActivity 中回调函数处理完成的通知消息
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Closing a chat discards that user's queued messages and file requests, then
				// forgets the chat Messenger and the selection.
				if (msg.what == 2) {
					((User) (msg.obj)).GetPreChatMsgs().clear();
					((User) (msg.obj)).GetPreFileTransferRequests().clear();
					adapter.notifyDataSetChanged();
					m_chatMessager = null;
					curSelUser = null;
				}
				if (msg.what == 3) {
					m_chatMessager = (Messenger) msg.obj;
					try {
						m_chatMessager.send(Message.obtain(null, 4, curSelUser));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (msg.what == 9) {
					System.out.println("-----receiver the curSelUser msg----");
					curSelUser = (User) (msg.obj);
				}
			}
		};
		// m_messager is passed to ChatActivity by OpenChat so the chat can report back to
		// m_handler.
		m_messager = new Messenger(m_handler);

		// Full JID of the logged-in account; its name part is the fallback for the displayed own
		// name.
		fromUser = imConnection.sXmppConnection.getUser();


		// 设置底部菜单 TabHost相关代码
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mTabPager.setOnTouchListener(new View.OnTouchListener()
        {  
			public boolean onTouch(View v, MotionEvent event) {
				 // Down, move and up are rewritten as cancel before the pager's own touch handling
				 // sees them, and false lets that handling run on the cancelled event. Pages
				 // change through the tab icons.
				 if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
		            {
		                event.setAction(MotionEvent.ACTION_CANCEL);
		            }  
		            return false;  
			}  
         });

		mTab1 = (ImageView) findViewById(R.id.img_weixin);
		mTab4 = (ImageView) findViewById(R.id.img_settings);
		// Tab indices 0 and 3 go to setCurrentItem. With two pages, ViewPager clamps 3 to the last
		// index, so the settings icon shows page 1.
		mTab1.setOnClickListener(new MyOnClickListener(0));
		mTab4.setOnClickListener(new MyOnClickListener(3));

		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.main_tab_weixin, null);
		View view4 = mLi.inflate(R.layout.main_tab_settings, null);

		tvFromUser = (TextView) view1.findViewById(R.id.loginUser);
		tvFromUser.setText(User.getNameByJid(fromUser));

		m_editSearch = (EditText) view1.findViewById(R.id.editText1);

		// 搜索功能的实现
		m_editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("CALL", "onTextChanged()");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d("CALL", "beforeTextChanged()");
			}

			// Rebuilds the adapter list from users on each edit. An empty input (after trim)
			// restores everyone; otherwise the match is a case-insensitive substring match on the
			// real name, so " li " keeps "Lily" and "Eli".
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("CALL", "beforeTextChanged()");
				String strInput = s.toString().trim();
				adapter.GetUserList().clear();

				if (strInput.equals("")) {
					adapter.GetUserList().addAll(users);
				} else {
					for (int i = 0; i < users.size(); i++) {
						if (users.get(i).GetRealName().toUpperCase().contains(strInput.toUpperCase())) {
							adapter.GetUserList().add(users.get(i));
						}
					}
				}

				adapter.notifyDataSetChanged();
			}
		});

		// The own vCard first name replaces the JID-derived name only when it is non-empty.
		String strReadName = GetMyVCard().getFirstName();
		if (strReadName != null && !strReadName.equals("")) {
			tvFromUser.setText(strReadName);
		}

		cm = imConnection.sXmppConnection.getChatManager();
		cm.addChatListener(new ChatManagerListener() {
			@Override
			public void chatCreated(final Chat chat, boolean createdLocally) {
				// 增加聊天监听器
				chat.addMessageListener(new MessageListener() {
					@Override
					public void processMessage(Chat chat, final org.jivesoftware.smack.packet.Message message) {
						// Show into the chat
						if (message.getBody() != null) {
							Log.d("NewMessage", message.getBody());
							System.out.println("-----message.getSubject = " + message.getSubject());
							if(message.getSubject() == null){
								// This search also covers only users shown in the adapter, and it
								// stops at the first queued match through the return below.
								for (int i = 0; i < adapter.getCount(); i++) {
									if (((User) adapter.getItem(i)).GetName().equals(User.getNameByJid(message.getFrom()))) {
										// 如果不是当前的聊天人，那么肯定是后台运行，那么通知栏显示
										if (curSelUser == null || !curSelUser.GetName().equals(User.getNameByJid(message.getFrom()))) {
											User userFrom = (User) adapter.getItem(i);
											userFrom.GetPreChatMsgs().add(message);
											// Only messages from users other than the open chat
											// partner are written to the local chat log here;
											// messages to the open chat are just forwarded with
											// what 1.
											LocalChatLogsOperator.AddChatLogs(message);
											userFrom.SetLastMessage(userFrom.GetRealName() + ":" + message.getBody());
											userFrom.SetMsgFlag(1);
											Collections.sort(adapter.GetUserList(), comp);
											mUiHandler.post(new Runnable() {
												public void run() {
													adapter.notifyDataSetChanged();
												}
											});
											ShowNotification(userFrom.GetRealName() + ":" + message.getBody(), (userFrom.GetPreChatMsgs().size() + userFrom.GetPreFileTransferRequests().size()) + "条新消息", mainPendingIntent);
											return;
										} else {
											// 如果是当前的聊天用户，直接显示，并且发给ChatActivity显示
											try {
												System.out.println("----send the msg to chatActivity--");
												m_chatMessager.send(Message.obtain(null, 1, message));
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}else{
								if(message.getSubject().equals("offlinedownloadforAll")){
									System.out.println("----offlineforAll = " + message.getBody());
									// "allHaveSend" marks the end of the summary replies, and the
									// collected entries are only logged.
									if(message.getBody().equals("allHaveSend")){
										Iterator<fileAllElement> itor =  MyApp.fileAllList.iterator();
										while(itor.hasNext()){
											fileAllElement temp = itor.next();
											System.out.println("---aaaaa " + temp.iuserfo + "---->" + temp.ifileCount);
										}
									}else{
										// The body is expected as "user;count". For example,
										// "bob;3" adds fileAllElement("bob", 3); with a
										// non-numeric count the exception is printed and nothing
										// is added, and with fewer than two fields the body is
										// logged.
										String[] fileAllItem = message.getBody().split(";");
										if (fileAllItem.length >= 2) {
											try {
												int count = Integer.parseInt(fileAllItem[1].trim());
												fileuserFrom = fileAllItem[0];
												fileCount = count;
												MyApp.fileAllList.add(new fileAllElement(fileuserFrom, fileCount));
											} catch (NumberFormatException e) {
												e.printStackTrace();
											}
										} else {
											Log.d("offlinedownloadforAll", "unexpected body: " + message.getBody());
										}
									}
									
								}else if(message.getSubject().equals("offlinedownloadforpart")){
									try {
										if (m_chatMessager != null)
											m_chatMessager.send(Message.obtain(null, 16, message));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
								
							}
						}
					}
				});
			}
		});

		// 读取花名册
		mRoster = imConnection.sXmppConnection.getRoster();
		Collection<RosterEntry> entries = mRoster.getEntries();
		adapter = new FirendListAdapter(this);

		// Each entry's presence and vCard are loaded one by one. A failed vCard load leaves empty
		// fields, so the user type stays DOCTOR and the real name falls back to the JID name part.
		adapter.GetUserList().clear();

		for (RosterEntry entry : entries) 
		{
			presence = mRoster.getPresence(entry.getUser());
			User user = new User(presence.getFrom());
			VCard infoVCard = new VCard();
			try
			{
				infoVCard.load(imConnection.sXmppConnection, User.RemoveJidResource(presence.getFrom()));
			}
			catch (XMPPException e) 
			{
				e.printStackTrace();
			}
			User.UserType userType = User.UserType.DOCTOR;
			try
			{
				userType = User.UserType.IntToUserType(Global.SafeStringToInt(infoVCard.getAddressFieldWork(Global.VCARD_USER_TYPE))); 
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
			
			String strRealName = infoVCard.getFirstName();
			// 获取用户真实姓名
			if (strRealName == null || strRealName.equals("")) {
				strRealName = user.GetName();
			}
			
			user.SetUserType(userType);
			user.SetBornDate(infoVCard.getAddressFieldWork(Global.VCARD_BORN));
			user.SetSex(Global.SafeStringToInt(infoVCard.getAddressFieldWork(Global.VCARD_SEX)));
			user.SetRealName(strRealName);
			// Only presence type available counts as online at load time.
			user.SetOnline(presence.getType().equals(Presence.Type.available) ? true : false);
			adapter.GetUserList().add(user);
		}
		// users is filled from the sorted adapter list, so both lists start with the same contents
		// and order.
		Collections.sort(adapter.GetUserList(), comp);

		users = new ArrayList<User>();
		users.addAll(adapter.GetUserList());

		m_gridFriend = (GridView) view1.findViewById(R.id.friendGridview);
		m_gridFriend.setAdapter(adapter);
		m_gridFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Chats open only while MyApp reports the network as up. An already open chat is
				// finished first, so at most one ChatActivity runs.
				if(myApp.NetWork_Flag)
				{
					mNotificationManager.cancel(notifyId);
					User chatWithUser = (User) parent.getItemAtPosition(position);
					defaultUserWith = chatWithUser;
					// curSelUser is set before OpenChat so that the chat receives this user when
					// it asks with what 3.
					curSelUser = chatWithUser;
					if(myApp.OpenChatFlag)
					{
						myApp.OpenChatFlag = false;
						ChatActivity.intence.finish();
					}
					OpenChat();
				}
				else
				{
					Toast.makeText(MainWeixin.this, getString(R.string.NetWorkConnection), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// 增加花名册变化的监听函数
		mRoster.addRosterListener(new RosterListener() {
			@Override
			public void presenceChanged(Presence presence) {
				Log.d("addRosterListener", "presenceChanged");
				// The online flag and JID are updated first, and then the open chat (if it is with
				// this user) gets the new presence type as what 6.
				String userName = User.getNameByJid(presence.getFrom());
				UpdateUserOnlineStatus(userName, presence);
				for (int i = 0; i < adapter.getCount(); i++) {
					User tmpUser = (User) adapter.getItem(i);
					if (tmpUser.GetName().equals(User.getNameByJid(presence.getFrom()))) {
						if (curSelUser != null && curSelUser.GetName().equals(User.getNameByJid(presence.getFrom()))) {
							try {
								m_chatMessager.send(Message.obtain(null, 6, presence.getType()));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			@Override
			public void entriesUpdated(Collection<String> addresses) {
				Log.d("addRosterListener", "entriesUpdated");
			}

			@Override
			public void entriesDeleted(Collection<String> addresses) {
				Log.d("addRosterListener", "entriesDeleted");
				// Each deleted JID is reduced to its name part and removed from both the shown
				// list and the full list before one refresh is posted.
				Iterator userIter = addresses.iterator();
				while(userIter.hasNext()){
					String userJid = userIter.next().toString();
					String userNameString = User.getNameByJid(userJid);
					
					for(int i = 0; i < adapter.GetUserList().size(); i++){
						if(adapter.GetUserList().get(i).GetName().equals(userNameString)){
							adapter.GetUserList().remove(i);
						}
					}
					for(int i = 0; i < users.size(); i++){
						if(users.get(i).GetName().equals(userNameString)){
							users.remove(i);
						}
					}
				}
				
				mUiHandler.post(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void entriesAdded(Collection<String> addresses) {
				// 有新的朋友添加，请注意
				Log.d("addRosterListener", "entriesAdded");
				Iterator userIter = addresses.iterator();

				try {
					while (userIter.hasNext()) {
						String userJid = userIter.next().toString();
						// A JID with no "@" or a leading "@" ends the whole batch, so later
						// addresses in the same callback are skipped.
						if (userJid.indexOf("@") <= 0) {
							Log.d("entriesAdded", userJid + " not a jid");
							return;
						}
						
						final String userNameString = User.getNameByJid(userJid);
						String userRealName = userNameString;
						
						// 添加到本地列表中
						mRoster.createEntry(userJid, userRealName, null);
						
						// 布尔值，用于判断要不要添加该好友
						boolean alreadyExist = false;
						// 检测本地好友列表，看看要不要添加
						for (int i = 0; i < adapter.GetUserList().size(); i++) {
							if (adapter.GetUserList().get(i).GetName().equals(userNameString)) {
								// 相同，所以不需要添加
								alreadyExist = true;
							}
						}
						// 不相同，则需要添加
						if (!alreadyExist) {
							User user = new User(userJid);
							user.SetOnline(false);
							
							VCard infoVCard = new VCard();
							try 
							{
								infoVCard.load(imConnection.sXmppConnection, User.RemoveJidResource(userJid));
							}
							catch (XMPPException e)
							{
								e.printStackTrace();
							}
							
							user.SetRealName(infoVCard.getFirstName());
							user.SetBornDate(infoVCard.getAddressFieldWork(Global.VCARD_BORN));
							user.SetSex(Global.SafeStringToInt(infoVCard.getAddressFieldWork(Global.VCARD_SEX)));
							user.SetUserType(User.UserType.IntToUserType(Global.SafeStringToInt(infoVCard.getAddressFieldWork(Global.VCARD_USER_TYPE))));
							adapter.GetUserList().add(user);
							users.add(user);
						}
						
						// 添加默认账号时提示消息
						if(userNameString.equals("samplepatient") || userNameString.equals("sampledoctor")){
							isShowAuthSuccess = true;
						}

						// 刷新
						mUiHandler.post(new Runnable() 
						{
							public void run() 
							{
								adapter.notifyDataSetChanged();

								if (isShowAuthSuccess) 
								{
									VCard vCard = GetMyVCard();
									String strMessage = getString(R.string.PatientDialog);
									if(User.UserType.IntToUserType(Global.SafeStringToInt(vCard.getAddressFieldWork(Global.VCARD_USER_TYPE))) == User.UserType.PATIENT)
									{
										strMessage = getString(R.string.DoctorDialog);
									}
									Global.ShowAlertDialog(MainWeixin.this,getString(R.string.gentle), strMessage, false);
									
									isShowAuthSuccess = false;
								}
							}
						});
					} // while end
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Available presence is sent after the roster listener is registered. An empty roster gets
		// the Global.DMT_USER_JID entry, which then arrives through entriesAdded.
		imConnection.sXmppConnection.sendPacket(new Presence(Presence.Type.available));
		if(mRoster.getEntryCount() <= 0){
			try {
				mRoster.createEntry(Global.DMT_USER_JID, null, null);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}

		ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view4);

		// Serves the two fixed views by position: instantiateItem attaches a view and returns it
		// as its key, and isViewFromObject compares by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter()
		{
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount()
			{
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object)
			{
				((ViewPager) container).removeView(views.get(position));
			}

			public Object instantiateItem(View container, int position)
			{
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};
		mTabPager.setAdapter(mPagerAdapter);
		
		mSelfInfoLayout = (RelativeLayout)view4.findViewById(R.id.main_RSelfInfo);
		mSelfInfoLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(myApp.NetWork_Flag){
    				Intent intent = new Intent();
					intent.setClass(MainWeixin.this, Infomation.class);
					startActivity(intent);
    			}else{
    				Toast.makeText(MainWeixin.this, getString(R.string.NetWorkConnection), Toast.LENGTH_SHORT).show();
    			}
			}
         });
		
		mAboutEXin = (RelativeLayout)view4.findViewById(R.id.aboutEXin);
		mAboutEXin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Global.ShowAlertDialog(MainWeixin.this,getString(R.string.VerInfo), getString(R.string.verCode,Global.VERSION_CODE), false);
			}
		});
		
		mEXinHelp = (RelativeLayout)view4.findViewById(R.id.EXinHelp);
		mEXinHelp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(myApp.NetWork_Flag){
    				Intent intent = new Intent();
    				intent.setClass(MainWeixin.this, WebActivity.class);
					startActivity(intent);
    			}else{
    				Toast.makeText(MainWeixin.this, getString(R.string.NetWorkConnection), Toast.LENGTH_SHORT).show();
    			}
			}
		});

		// On the first login the profile screen opens for a result before the user continues.
		if (Global.firstLogin)
		{
			Intent firstLoginIntent = new Intent();
			firstLoginIntent.setClass(this, Infomation.class);
			startActivityForResult(firstLoginIntent, RESULT_CODE);
		}

		// 增加连接监听器
		imConnection.sXmppConnection.addConnectionListener(new ConnectionListener() {
			public void reconnectingIn(int seconds) {

			}

			public void reconnectionFailed(Exception e) {

			}

			public void reconnectionSuccessful() {

			}

			public void connectionClosed() {

			}

			// Only a stream error coded "conflict", which an XMPP server sends when another
			// session takes over the account, triggers the forced logout. It disconnects, removes
			// this listener so the second disconnect does not repeat the logout, then on the UI
			// thread clears auto-login, resets MyApp flags and returns to MainActivity.
			public void connectionClosedOnError(Exception e) {
				Log.d("connectionClosedOnError", "connectionClosedOnError");
				if (e instanceof XMPPException) {
					XMPPException xmppException = (XMPPException) e;
					if (xmppException.getStreamError().getCode().equals("conflict")) {
						imConnection.sXmppConnection.disconnect();
						imConnection.sXmppConnection.removeConnectionListener(this);

						mUiHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainWeixin.this, getString(R.string.OtherLogin), Toast.LENGTH_LONG).show();
								mNotificationManager.cancel(notifyId);
								SharedPreferences sp = MainWeixin.this.getSharedPreferences("imConfig", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("isAutoLogin", false);
								editor.commit();
								imConnection.sXmppConnection.disconnect();
								myApp.Flag_Login = false;
								myApp.NetWork_Flag = false;
								myApp.NetWrok = true;
								myApp.LoginFlag = false;
								Intent intent = new Intent(MainWeixin.this, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
								MainWeixin.this.finish();
							}
						});
					}
				}
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Loads the own vCard over the connection. On XMPPException it returns an empty VCard, so
	 * callers must handle null first names and fields.
	 */
	public VCard GetMyVCard()
	{
		VCard myVCard = new VCard();
		try 
		{
			myVCard.load(imConnection.sXmppConnection);
		}
		catch (XMPPException e) 
		{
			e.printStackTrace();
		}
		
		return myVCard;
	}

	/**
	 * The chat receives m_messager under "MainMessager", the own real name (falling back to the
	 * JID name part), and the ordinal of the own user type read from the vCard.
	 */
	public void OpenChat() 
	{
		Intent intent = new Intent(this, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("MainMessager", m_messager);
		VCard vCard = GetMyVCard();
		String strRealName = vCard.getFirstName();
		if (strRealName == null || strRealName.equals("")) {
			strRealName = User.getNameByJid(fromUser);
		}
		bundle.putString("RealName", strRealName);
		bundle.putInt("UserType", User.UserType.IntToUserType(Global.SafeStringToInt(vCard.getAddressFieldWork(Global.VCARD_USER_TYPE))).ordinal());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Reuses the one Notification object and notifyId, updating the ticker text, the timestamp and
	 * the content before posting.
	 */
	public void ShowNotification(String tickerText, String contentText, PendingIntent pIntent) {
		msgNotification.tickerText = tickerText;
		msgNotification.when = java.lang.System.currentTimeMillis();
		msgNotification.setLatestEventInfo(getApplicationContext(), getString(R.string.EXMessage), contentText, pIntent);
		mNotificationManager.notify(notifyId, msgNotification);
	}

	/**
	 * Matches on the name part of each stored JID. Every match is marked online unless the
	 * presence is unavailable, and its JID is replaced by the presence sender's full JID. Returns
	 * true if any user matched; a refresh is posted for each match.
	 */
	public boolean UpdateUserOnlineStatus(String userName, Presence onlinePresence) {
		boolean success = false;
		for (int i = 0; i < adapter.GetUserList().size(); i++) {
			User tmpUser = adapter.GetUserList().get(i);

			if (User.getNameByJid(tmpUser.GetJid()).equals(userName)) {
				adapter.GetUserList().get(i).SetOnline(!(onlinePresence.getType().equals(Presence.Type.unavailable)));
				adapter.GetUserList().get(i).SetJid(onlinePresence.getFrom());
				success = true;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		return success;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MainWeixin", "onStart");
		// MyApp.Exit set elsewhere makes the next start shut down; it is reset first so the
		// shutdown runs once.
		if (myApp.Exit)
		{
			myApp.Exit = false;
			ExitProgram();
		} else{
			// Every ordinary start repeats the offline-file summary request and re-sorts the list
			// so users flagged while away are at the top.
			MyApp.fileAllList.clear();
			IQ_offlineline_askforall IQall = new IQ_offlineline_askforall();
			IQall.setType(IQ.Type.SET);
			imConnection.sXmppConnection.sendPacket(IQall);
			
			Collections.sort(adapter.GetUserList(), comp);
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
	
			if (isShowAuthSuccess) {
				Log.d("MainWeixin", "MainWeixin");
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						VCard vCard = GetMyVCard();
						String strMessage = getString(R.string.PatientDialog);
						if(User.UserType.IntToUserType(Global.SafeStringToInt(vCard.getAddressFieldWork(Global.VCARD_USER_TYPE))) == User.UserType.PATIENT)
						{
							strMessage = getString(R.string.DoctorDialog);
						}
						Global.ShowAlertDialog(MainWeixin.this, getString(R.string.gentle), strMessage, false);
					}
				});
				isShowAuthSuccess = false;
			
			}
			
			// The FromWave extra is removed so that a later onStart with the same intent does not
			// reopen the chat.
			if(getIntent().getBooleanExtra("FromWave", false)){
				getIntent().removeExtra("FromWave");
				Log.d("FromWave", "FromWave");
				if(defaultUserWith != null){
					curSelUser = defaultUserWith;
					OpenChat();
				}
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("MainWeixin", "onNewIntent");

		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				String myRealNameString = bundle.getString("MyRealName");
				if(myRealNameString != null && !myRealNameString.equals(""))
				{
					tvFromUser.setText(myRealNameString);
				}
			}
		}

		// setIntent makes getIntent in onStart read the extras of the latest launch instead of the
		// first one.
		setIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first Back press (no repeat) closes the popup menu if it is showing, otherwise it
		// forgets the default chat partner and brings MainActivity to the front. The method
		// returns false in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (menu_display)
			{
				menuWindow.dismiss();
				menu_display = false;
			}
			else 
			{
				defaultUserWith = null;
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}

		return false;
	}

	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;
		}

		@Override
		public void onClick(View v)
		{
			mTabPager.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageSelected(int position) 
		{
			// Swaps the pressed and normal icons of the two tabs to match the page shown.
			switch (position) 
			{
			case 0:
				mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_pressed));
				mTab4.setImageDrawable(getResources().getDrawable(R.drawable.tab_settings_normal));
				break;
			case 1:
				mTab1.setImageDrawable(getResources().getDrawable(R.drawable.tab_weixin_normal));
				mTab4.setImageDrawable(getResources().getDrawable(R.drawable.tab_settings_pressed));
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	public void btnmainright(View v){}
	
	/**
	 * Logout from the settings page: clears the notification and auto-login, disconnects, resets
	 * MyApp flags with LogOut set, releases the service if bound, then returns to MainActivity.
	 */
	public void exit_settings(View v)
	{
		mNotificationManager.cancel(notifyId);
		SharedPreferences sp = this.getSharedPreferences("imConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isAutoLogin", false);
		editor.commit();
		imConnection.sXmppConnection.disconnect();
		myApp.Flag_Login = false;
		myApp.NetWork_Flag = false;
		myApp.NetWrok = true;
		myApp.LoginFlag = false;
		myApp.LogOut = true;
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if(WeibindserviceFlag){
			unbindService(connection);
			stopService(NetworkIntent);
		}
		startActivity(intent);
		finish();
	}
	
	/**
	 * Same teardown as exit_settings, but it marks Exit1 instead of LogOut; onStart runs it when
	 * MyApp.Exit is set.
	 */
	private void ExitProgram() {
		mNotificationManager.cancel(notifyId);
		SharedPreferences sp = this.getSharedPreferences("imConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isAutoLogin", false);
		editor.commit();
		imConnection.sXmppConnection.disconnect();
		myApp.Flag_Login = false;
		myApp.NetWork_Flag = false;
		myApp.NetWrok = true;
		myApp.LoginFlag = false;
		myApp.Exit1 = true;
		Intent intent = new Intent(MainWeixin.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		if(WeibindserviceFlag){
			unbindService(connection);
			stopService(NetworkIntent);
		}
		startActivity(intent);
		finish();
	}
	
	public void btn_shake(View v){
		
	}

	/**
	 * 判断该用户是否在线
	 */
	public static short IsUserOnLine(String strUrl) {
		Log.d("strUrl", strUrl);
		short shOnLineState = 0;

		try {
			URL oUrl = new URL(strUrl);
			URLConnection oConn = oUrl.openConnection();

			if (oConn != null) {
				BufferedReader oIn = new BufferedReader(new InputStreamReader(oConn.getInputStream()));
				if (null != oIn) {
					String strFlag = oIn.readLine();
					oIn.close();
					Log.d("strFlag.toLowerCase()", strFlag.toLowerCase());
					if (strFlag.toLowerCase().indexOf("type=\"unavailable\"") >= 0) {
						shOnLineState = 2;
						Log.d("strFlag.toLowerCase()", strFlag.toLowerCase());
					} else {
						shOnLineState = 1;
						Log.d("strFlag.toLowerCase()", strFlag.toLowerCase());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shOnLineState;
	}

	public void UpdatePwd(View v) {
		Intent intent = new Intent();
		intent.setClass(this,UpdatePWD.class);
		startActivity(intent);
	}
	
	/**
	 * Receives messages from the background service through NetworkMessager, and on what 1112
	 * rebuilds the screen state by running OnCreate_Init again.
	 */
	public class NetworkMonitor extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 1112:
				OnCreate_Init();				
				break;
			}
			super.handleMessage(msg);
		}
	}

}

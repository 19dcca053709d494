/*
 * Runs a one-to-one chat screen over an XMPP connection. It sends and stores text messages, offers
 * direct file transfer when the peer is online and a socket upload when the peer is offline, and
 * downloads offline files that are waiting on the server. The launching screen passes a Messenger
 * in the intent, and this activity answers with its own Messenger (what=3). The main side then
 * drives the screen through messages to m_handler; a what=4 message supplies the peer User that
 * the other branches and the send paths read. Transfer threads report back through mUiHandler
 * posts or m_handler messages. Finished events are both appended to mDataArrays for display and
 * written to the local chat log, and older history is paged in from the top in blocks of
 * MSG_COUNT_LOCAL.
 */
package com.FenroZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ecgviewer.xmpp.imConnection;

import com.model.User;
import com.model.User.UserType;
import com.sendoutfile.DownloadProgressListener;
import com.sendoutfile.FileDownloader;
import com.sendoutfile.IQ_offlineline_askforDelete;
import com.sendoutfile.IQ_offlineline_askforPart;
import com.sendoutfile.UploadLogService;
import com.sendoutfile.fileAllElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransfer.Status;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

import sqlite.LocalChatLogsOperator;

/**
 * Serves as the single click listener for the send, send-file and back buttons, dispatching on the
 * view id in onClick.
 */
public class ChatActivity extends Activity implements OnClickListener {

	public final int MSG_COUNT_REMOTE = 10;
	/**
	 * Used as the count argument to userMe.GetChatLogs, both for the first history load when a
	 * peer is set and for each extra load when the list is scrolled to the top.
	 */
	public final int MSG_COUNT_LOCAL = 50;

	/**
	 * List inside the fast-reply panel; picking an item copies its text into the input box.
	 */
	private ListView FasetReplyList;

	FileTransferManager fileTransferManager;
	private Button mBtnSend;// 发送按钮
	private Button mBtnSendFile;// 发送文件
	private Button mBtnBack;// 返回按钮
	private EditText mEditTextContent;
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backing list for mAdapter. New messages are appended at the end, while UpdateChatLogs
	 * inserts older history pages at index 0, so the list stays in display order from top to
	 * bottom.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	Chat newChat;
	private ChatManager cm;

	/**
	 * Static handle to the running instance, reassigned in both onCreate and ChatActivityInit.
	 */
	public static ChatActivity intence;
	private MyApp myApp;

	/**
	 * Set from the fields of a what=16 message and then passed on to DownloadFile.
	 */
	private String fileId = null;
	private String fileName;
	private String filedir;
	private String updateTime;
	private String userJidFrom;
	private String userJidTo;
	/**
	 * Built once at construction while fileId is still null; JudgeOffFile later overwrites it with
	 * an askforPart request body.
	 */
	private String body = "fileId=" + fileId;
	private String downUrl = null;
	/**
	 * Download target for offline files; what=15 looks up the finished file in the same
	 * Global.ECG_TEMP_DIR folder.
	 */
	private File saveDir = new File(Global.ECG_TEMP_DIR + "/");// 文件下载目录
	/**
	 * Shared between upThread and the cancel button of the offline upload dialog: the thread's
	 * constructor sets it to true, and the send loop stops once it becomes false.
	 */
	private boolean running;
	/**
	 * Keeps the local record of each partly finished upload (source id per file and peer) so that
	 * a later upload can pass the id back to the server.
	 */
	private UploadLogService offlineUploadLogService;
	/**
	 * Created on the UI thread during construction, so Runnables that transfer threads post to it
	 * run on the UI thread.
	 */
	private Handler mUiHandler = new Handler();

	private User userMe = null;
	private User userWith = null;
	private TextView tvToUser;
	private LinearLayout FastReplyLayout;
	private ImageView FastReplyButton;
	/**
	 * Toggle for the fast-reply panel: 1 means the panel is shown and the message list is hidden,
	 * 0 means the reverse.
	 */
	private int FasetReplyCount = 0;
	private FastReplyAdapter FastPeplyadapter = null;
	/**
	 * When true, offline files are downloaded as soon as their details arrive; when false,
	 * DownloadFile first asks the user. The OK button of the JudgeOffFile dialog sets it.
	 */
	private boolean OutFileDownFlag = true;

	// 文件收发
	OutgoingFileTransfer fileTransfer = null;
	/**
	 * Progress dialog for an accepted direct incoming transfer; the polling thread in ReciveFile
	 * updates and dismisses it.
	 */
	public ProgressDialog m_revProgressDialog = null;
	public ProgressDialog m_sendProgressDialog = null;
	public ProgressDialog m_sendoutfileProgress = null;
	/**
	 * Receives every message from the main side. ChatActivityInit replaces it with a new handler
	 * that passes unknown codes on to the old one.
	 */
	Handler m_handler;
	Messenger m_messager;
	/**
	 * Messenger of the main screen, read from the "MainMessager" intent extra; lifecycle events
	 * are reported to it.
	 */
	Messenger m_mainMessenger = null;
	/**
	 * UpdateChatLogs sets it to the id of the first entry of the last page it loaded, and the
	 * scroll listener passes it back as the start point of the next read.
	 */
	long m_getMsgId = 0; // 获取一次聊天记录（每次多取MSG_COUNT_LOCAL条），每到列表顶部在多取。

	/**
	 * Name of the private SharedPreferences file in which each stored ECG path is mapped to the
	 * real name of the peer it came from.
	 */
	String configFile = "HashMap";
	SharedPreferences sPreferences = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.chat_xiaohei);
		myApp = (MyApp) getApplication();
		intence = this;
		// Keeps the soft keyboard closed when the screen opens, so the message list is not pushed
		// up before the user taps the input.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Marks the chat screen as open in the shared application object.
		myApp.OpenChatFlag = true;
		
		sPreferences = getSharedPreferences(configFile,MODE_PRIVATE);
		
		// 消息处理机制
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				// Incoming chat text: it is added with the incoming flag (true) and colour code
				// "b", scrolled into view, and then saved through LocalChatLogsOperator.
				if (msg.what == 1) {
					System.out.println("-----ChatActivity Receive the message---");
					org.jivesoftware.smack.packet.Message chatMsg = (org.jivesoftware.smack.packet.Message) msg.obj;
					mDataArrays.add(new ChatMsgEntity(userWith.GetRealName(),userWith.GetUserType(), Common.GetDate(),chatMsg.getBody(), null, true,ChatMsgEntity.ChatLevel.fileRequest,0,"b"));
					ReflashListToButtom();
					LocalChatLogsOperator.AddChatLogs(chatMsg);
				}
				//初始化聊天显示列表
				else if(msg.what == 4)
				{
					// Peer setup. userWith has to be assigned before JudgeOffFile runs, because
					// that method matches offline files against the peer's name.
					userWith = (User) msg.obj;
					JudgeOffFile();  //判断是否有离线文件要下载
					// The file button stays visible only when this user is not a doctor and the
					// peer is a doctor. Every other combination hides it.
					if (userMe.GetUserType() == UserType.DOCTOR || userWith.GetUserType() != UserType.DOCTOR)
						mBtnSendFile.setVisibility(View.INVISIBLE);
					// cm is set at the end of onCreate. This handler runs on the same UI thread,
					// so this branch cannot run before onCreate has returned.
					newChat = cm.createChat(userWith.GetJid(),null);
					tvToUser.setText(userWith.GetRealName());
					if (userWith.GetOnline())
						tvToUser.setTextColor(Color.GREEN);
					else
						tvToUser.setTextColor(Color.GRAY);

					System.out.println("=====userWith.file.size()="+ userWith.GetPreFileTransferRequests().size());
					// Replays the file requests that were queued on the User before the screen had
					// a peer, showing one accept dialog for each.
					for (int i = 0; i < userWith.GetPreFileTransferRequests().size(); i++)
						ReciveFile((FileTransferRequest) userWith.GetPreFileTransferRequests().get(i));

					// The first history page starts at id 0. Later pages start from m_getMsgId.
					List<ChatMsgEntity> chatmsgList = userMe.GetChatLogs(userWith.GetName(),0, MSG_COUNT_LOCAL, true);
					UpdateChatLogs(chatmsgList);
					ReflashListToButtom();
				}
				//收到文件请求
				else if (msg.what == 5)
				{
					// A live file offer; ReciveFile posts the accept or refuse dialog.
					FileTransferRequest ftr = (FileTransferRequest) msg.obj;
					ReciveFile(ftr);
				}
				//收到别人在线状态变化
				else if (msg.what == 6)
				{
					// Only Presence.Type.unavailable counts as offline. Any other type marks the
					// peer online and turns the name green.
					Presence.Type presenceType = (Presence.Type) msg.obj;
					if (presenceType.equals(Presence.Type.unavailable))
					{
						userWith.SetOnline(false);
						tvToUser.setTextColor(Color.GRAY);
					}
					else
					{
						userWith.SetOnline(true);
						tvToUser.setTextColor(Color.GREEN);
					}
				}
				//离线文件发送完成
				else if (msg.what == 11){
					// Posted by upThread after the whole file has been written. The text reads
					// ECGTreeNode.currOpenNode, which is the file that was open when the upload
					// started, unless the user opened another file in the meantime.
					mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(),getString(R.string.OutlineSendFile)+": "+ECGTreeNode.currOpenNode.fullPath, null, false,ChatMsgEntity.ChatLevel.fileFinish,0,"g"));
					ReflashListToButtom();
					// 写入聊天记录
					{
						// Saves the same text, with colour "g", so the entry is restored with the
						// rest of the history.
						ChatLogs cl = new ChatLogs();
						cl.setContent(getString(R.string.OutlineSendFile)+": "+ECGTreeNode.currOpenNode.fullPath);
						cl.setMsgColor("g");
						cl.setCreateDate(new Timestamp(new java.util.Date().getTime()));
						cl.setSender(userMe.GetName());
						cl.setReceiver(userWith.GetName());
						LocalChatLogsOperator.AddChatLogs(cl);
					}
				}
				else if (msg.what == 16){
					// Offline-file details. A body of exactly "allHaveSend" is skipped. Any other
					// body must contain at least six ';'-separated fields, in the order name, dir,
					// from, time, to and id; with fewer fields the indexing throws.
					org.jivesoftware.smack.packet.Message offlineMsg = (org.jivesoftware.smack.packet.Message) msg.obj;
					if (!offlineMsg.getBody().equals("allHaveSend")) {
						String[] item = offlineMsg.getBody().split(";");
						fileName = item[0];
						filedir = item[1];
						userJidFrom = item[2];
						updateTime = item[3];
						userJidTo = item[4];
						fileId = item[5];
						System.out.println("----fileDownd.fileName:" + fileName);
						System.out.println("----fileDownd.filedir" + filedir);
						System.out.println("----fileDownd.updateTime:" + updateTime);
						System.out.println("----fileDownd.userJidFrom:" + userJidFrom);
						System.out.println("----fileDownd.userJidTo:" + userJidTo);
						System.out.println("----fileDownd.fileId:" + fileId);
						System.out.println("---------------------------");
						// 下载地址
						downUrl = "http://" + imConnection.GetDNS()+ ":8080/Download/offlinefile/" + userJidTo + "/"+ filedir;
						if (downUrl != null)
							DownloadFile(downUrl, saveDir, fileId, userJidFrom, filedir);
						}
					}
					else if (msg.what == 15) //文件下载完成后点击下载的按钮
					{
						// Sent by DownloadTask with obj "saveDir@Filename@size". Splitting on '@'
						// gives item[0] as the folder, item[1] as the name and item[2] as the byte
						// count.
						final String strRichText = msg.obj.toString();
						System.out.println("-----strRichText = " + strRichText);
						final String[] item = strRichText.split("@");

						// The size is shown in whole KB using integer division. For example, 5000
						// bytes becomes 4.
						String strshow = "接收" + "<u>" + item[0]+ "/" + item[1] + "</u>" + "("+ Integer.parseInt(item[2]) / 1024+ "KByte) 完成！";
						ClickableSpan myAcClickableSpan = new ClickableSpan() {
									@Override
									public void onClick(View widget) {
										// The link reopens the downloaded copy in the temp folder.
										// If that file no longer exists, the click does nothing.
										File file = new File(Global.ECG_TEMP_DIR + "/"+item[1]);
										System.out.println("-----item[1] = " + item[1]);
										if (file.exists()) {
											String tempFileName = file.getPath();
											System.out.println("----outtempFileName = "+ tempFileName);
											System.out.println("----outfile.length = "+ file.length());
											// Parses the ECG, then finds or adds its node in the
											// tree and copies the temp file to the node's path,
											// which gives it a permanent location.
											ECGInfo ecgInfo = new ECGInfo(tempFileName);
											ecgInfo.ParseECG(255);
                                            ECGTreeNode node =ECG.ecgTree.AddOrSearchECGNodeSmart(ecgInfo);
											//将文件路径和对方用户名保存起来
											Global.CopyFile(tempFileName,node.fullPath);
											// Records which peer the file came from, keyed by its
											// stored path, in the configFile preferences.
											Editor editor = sPreferences.edit();
											editor.putString(node.fullPath, userWith.GetRealName());
											editor.commit();	
											Intent intent = new Intent(ChatActivity.this, MainActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											startActivity(intent);
											// nodeToOpen must be set before MainActivity.OpenECG
											// runs, because OpenECG opens that node.
											myApp.nodeToOpen = node;
											MainActivity.OpenECG();
										}
									}
								};
						SpannableStringBuilder strBuilder = Global.StringToRichText(strshow,myAcClickableSpan);

						// The plain text is null and the rich text carries the clickable link. The
						// log stores strshow, which still holds the <u> tags, so UpdateChatLogs
						// can rebuild the link later.
						mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(),null, strBuilder, false, ChatMsgEntity.ChatLevel.nomal,0,"g"));
						ReflashListToButtom();
						// 写入聊天记录
						{
							ChatLogs cl = new ChatLogs();
							cl.setContent(strshow);
							cl.setCreateDate(new Timestamp(new java.util.Date().getTime()));
							cl.setSender(userMe.GetName());
							cl.setReceiver(userWith.GetName());
							LocalChatLogsOperator.AddChatLogs(cl);
					}
				}
				// Runs after whichever branch handled the message, clearing the peer's message
				// flag for every message code.
				userWith.SetMsgFlag(0);
			}
		};
		// 获取与主界面进行数据交互的Messenger
		m_messager = new Messenger(m_handler);
		// The launch intent must contain a Messenger under "MainMessager". Sending what=3 with
		// m_messager is how the main side learns where to post its messages.
		m_mainMessenger = getIntent().getExtras().getParcelable("MainMessager");
		Message msg = Message.obtain(null,3);
		msg.obj = m_messager;
		try {
			m_mainMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		//获得此用户的
		userMe = new User(imConnection.sXmppConnection.getUser());
		userMe.SetRealName(this.getIntent().getExtras().getString("RealName"));
		try {
			// The "UserType" extra is used as an ordinal index into UserType.values().
			userMe.SetUserType(UserType.values()[this.getIntent().getExtras().getInt("UserType")]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Must run before the listeners below are attached, because they use mListView and
		// mEditTextContent, which initView looks up.
		initView();
		 // 快速回复
		FasetReplyList = (ListView) findViewById(R.id.listView_fast);
		FastReplyLayout = (LinearLayout) findViewById(R.id.rl_bottom_f);
		FastReplyButton = (ImageView) findViewById(R.id.btn_send1);
		FastPeplyadapter = new FastReplyAdapter(myApp.Fastdata, this);
		FasetReplyList.setAdapter(FastPeplyadapter);
		// Choosing a reply fills the input box, closes the panel and lowers the toggle from 1 back
		// to 0, so the next button press opens the panel again.
		FasetReplyList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				FastReplyAdapter.ViewHolder1 holder1 = (FastReplyAdapter.ViewHolder1) view.getTag();
				mEditTextContent.setText(holder1.tv.getText().toString());
				FastReplyLayout.setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
				FasetReplyCount--;
			}
		});

		// Alternates between the panel and the message list. For example, 0 becomes 1 and shows
		// the panel; 1 becomes 2, wraps to 0 and shows the list again.
		FastReplyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FasetReplyCount++;
				if (FasetReplyCount >= 2)
					FasetReplyCount = 0;
				if (FasetReplyCount == 1) {
					mListView.setVisibility(View.INVISIBLE);
					FastReplyLayout.setVisibility(View.VISIBLE);
				} else {
					FastReplyLayout.setVisibility(View.INVISIBLE);
					mListView.setVisibility(View.VISIBLE);
				}
			}
		});

		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		// When scrolling stops with the first row visible, it loads the page of history that comes
		// before m_getMsgId and inserts it above the current rows.
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE) // 当滚动停止，且滚动到列表顶部时读取记录
					        && (mListView.getFirstVisiblePosition() == 0)) {
					Log.d("mListView", "滚动到顶部");
					List<ChatMsgEntity> chatmsgList = userMe.GetChatLogs(userWith.GetName(),m_getMsgId, MSG_COUNT_LOCAL, true);
					UpdateChatLogs(chatmsgList);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 创建文件发送管理器
		fileTransferManager = new FileTransferManager(imConnection.sXmppConnection);
		cm = imConnection.sXmppConnection.getChatManager();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("ChatActivity", "onStart");
	}

	@Override
	protected void onRestart() {
		Log.d("ChatActivity", "OnRestart");
		Message msg = Message.obtain(null,9);
		msg.obj = userWith;
		try {
			m_mainMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		ChatActivityInit();
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("ChatActivity", "onStop");
		// 通知主界面已离开聊天界面
		Message msg = Message.obtain(null,2);
		msg.obj = userWith;
		try {
			m_mainMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts an offline download right away, or first shows a dialog when OutFileDownFlag is
	 * false. In the dialog, OK downloads; Cancel sends a delete request with the file id, so the
	 * file is never fetched; the neutral button leaves the file on the server for next time.
	 * DownloadTask builds its progress dialog in its constructor, and both branches construct it
	 * on the UI thread.
	 */
	private void DownloadFile(String path, File saveDir, String FileID,
			String userFrom, String Filename) {
		if (!OutFileDownFlag) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.offFileRecp))
					.setMessage(getString(R.string.JudgeFile) + userFrom+ getString(R.string.JudgeFile1) + "[" + Filename + "] ?")
					.setIcon(R.drawable.arrow_down)
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new Thread(new DownloadTask(path, saveDir,FileID, Filename)).start();
								}
							})
					.setNegativeButton(
							getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {// 不现在接收，将fileId通知服务器删除，永不接收。

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									IQ_offlineline_askforDelete IQDelete = new IQ_offlineline_askforDelete();
									IQDelete.setBody(FileID);
									IQDelete.setType(IQ.Type.SET);
									imConnection.sXmppConnection.sendPacket(IQDelete);
								}
							})
					.setNeutralButton(
							getString(R.string.NextTimeRcv),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}

		else
			new Thread(new DownloadTask(path, saveDir,FileID, Filename)).start();
	}

	// 判断是否有离线文件要下载
	private void JudgeOffFile() {
		// Looks for the first queued offline file whose sender part, the text before '@' in
		// iuserfo, equals the peer's name. Only one dialog is shown, even if several files match.
		if (MyApp.fileAllList.size() > 0) {
			for (Iterator<fileAllElement> itor = MyApp.fileAllList.iterator(); itor
					.hasNext();) {
				fileAllElement temp = itor.next();
				System.out.println("----temp.userfo = " + temp.iuserfo);
				System.out.println("----userMe.GetName = " + userWith.GetName());
				String items[] = temp.iuserfo.split("@");
				if (items[0].equals(userWith.GetName())) // 获得当前用户
				{
					// One checkbox, checked by default, lets the user choose between automatic
					// download and asking for each file.
					final String[] autoReceiveItems = new String[] {getString(R.string.AutomaticallRCV) };
					final boolean[] autoReceiveChecked = new boolean[] { true };

					Dialog alertDialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.offFileRecp))
							.setIcon(R.drawable.arrow_down)
							.setMultiChoiceItems(
									autoReceiveItems,
									autoReceiveChecked,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which, boolean isChecked) {
											autoReceiveChecked[which] = isChecked;
										}
									})
							.setPositiveButton(
									getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Both branches set the flag first and then send a
											// single askforPart request for the peer's JID; the
											// break ends each loop after one request. DownloadFile
											// reads the flag when offline-file details arrive.
											if (autoReceiveChecked[0]) // 设置有一项为自动接收数据
											{
												OutFileDownFlag = true;
												for (Iterator<fileAllElement> itor = MyApp.fileAllList
														.iterator(); itor
														.hasNext();) {
													IQ_offlineline_askforPart IQpart = new IQ_offlineline_askforPart();
													body = "askforPart="+ userWith.GetJid();
													IQpart.setBody(body);
													IQpart.setType(IQ.Type.SET);
													imConnection.sXmppConnection.sendPacket(IQpart);
													break;
												}

											} else {
												OutFileDownFlag = false;
												for (Iterator<fileAllElement> itor = MyApp.fileAllList
														.iterator(); itor
														.hasNext();) {
													IQ_offlineline_askforPart IQpart = new IQ_offlineline_askforPart();
													body = "askforPart="+ userWith.GetJid();
													IQpart.setBody(body);
													IQpart.setType(IQ.Type.SET);
													imConnection.sXmppConnection.sendPacket(IQpart);
													break;
												}
											}
										}
									}).create();// 创建对话框
					alertDialog.show();// 显示对话框
					break;
				}
			}
		}
	}

	//初始化聊天显示列表
	public void ChatActivityInit() {
		myApp = (MyApp) getApplication();
		intence = this;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		myApp.OpenChatFlag = true;
		sPreferences = getSharedPreferences(configFile,MODE_PRIVATE);
		// 消息处理机制（11、15、16仍交给之前的handler处理）
		final Handler prevHandler = m_handler;
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					System.out.println("-----ChatActivity Receive the message---");
					org.jivesoftware.smack.packet.Message chatMsg = (org.jivesoftware.smack.packet.Message) msg.obj;
					mDataArrays.add(new ChatMsgEntity(userWith.GetRealName(),userWith.GetUserType(), Common.GetDate(),chatMsg.getBody(), null, true,ChatMsgEntity.ChatLevel.fileRequest,0,"b"));
					ReflashListToButtom();
					LocalChatLogsOperator.AddChatLogs(chatMsg);
				}
				else if(msg.what == 4)//初始化聊天显示列表
				{
					userWith = (User) msg.obj;
					// Unlike the first handler, this what=4 branch does not call JudgeOffFile, so
					// the offline-file prompt only comes from the handler installed in onCreate.
					if (userMe.GetUserType() == UserType.DOCTOR || userWith.GetUserType() != UserType.DOCTOR)
						mBtnSendFile.setVisibility(View.INVISIBLE);
					newChat = cm.createChat(userWith.GetJid(),null);
					tvToUser.setText(userWith.GetRealName());
					if (userWith.GetOnline())
						tvToUser.setTextColor(Color.GREEN);
					else
						tvToUser.setTextColor(Color.GRAY);

					System.out.println("=====userWith.file.size()="+ userWith.GetPreFileTransferRequests().size());
					for (int i = 0; i < userWith.GetPreFileTransferRequests().size(); i++)
						ReciveFile((FileTransferRequest) userWith.GetPreFileTransferRequests().get(i));

					List<ChatMsgEntity> chatmsgList = userMe.GetChatLogs(userWith.GetName(),0, MSG_COUNT_LOCAL, true);
					UpdateChatLogs(chatmsgList);
					ReflashListToButtom();
				}
				else if (msg.what == 5)//收到文件请求
				{
					FileTransferRequest ftr = (FileTransferRequest) msg.obj;
					ReciveFile(ftr);
				}
				else if (msg.what == 6)//收到别人在线状态变化
				{
					Presence.Type presenceType = (Presence.Type) msg.obj;
					if (presenceType.equals(Presence.Type.unavailable))
					{
						userWith.SetOnline(false);
						tvToUser.setTextColor(Color.GRAY);
					}
					else
					{
						userWith.SetOnline(true);
						tvToUser.setTextColor(Color.GREEN);
					}
				}
				else if (prevHandler != null)
					prevHandler.handleMessage(msg);
				// A message passed on to prevHandler has its flag cleared there as well as here.
				userWith.SetMsgFlag(0);
			}
		};
		// 获取与主界面进行数据交互的Messenger
		m_messager = new Messenger(m_handler);
		// The same "MainMessager" extra is read again. Sending what=3 with the new m_messager
		// points the main side at the new handler.
		m_mainMessenger = getIntent().getExtras().getParcelable("MainMessager");
		Message msg = Message.obtain(null,3);
		msg.obj = m_messager;
		try {
			m_mainMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		//获得此用户的
		userMe = new User(imConnection.sXmppConnection.getUser());
		userMe.SetRealName(this.getIntent().getExtras().getString("RealName"));
		try {
			userMe.SetUserType(UserType.values()[this.getIntent().getExtras().getInt("UserType")]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Looks the views up again so the fast-reply and list listeners below attach to the
		// current views.
		initView();

		FasetReplyList = (ListView) findViewById(R.id.listView_fast);
		FastReplyLayout = (LinearLayout) findViewById(R.id.rl_bottom_f);
		FastReplyButton = (ImageView) findViewById(R.id.btn_send1);
		FastPeplyadapter = new FastReplyAdapter(myApp.Fastdata, this);
		FasetReplyList.setAdapter(FastPeplyadapter);
		FasetReplyList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FastReplyAdapter.ViewHolder1 holder1 = (FastReplyAdapter.ViewHolder1) view.getTag();
				mEditTextContent.setText(holder1.tv.getText().toString());
				FastReplyLayout.setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
				FasetReplyCount--;
			}
		});

		FastReplyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FasetReplyCount++;
				if (FasetReplyCount >= 2)
					FasetReplyCount = 0;
				if (FasetReplyCount == 1) {
					mListView.setVisibility(View.INVISIBLE);
					FastReplyLayout.setVisibility(View.VISIBLE);
				} else {
					FastReplyLayout.setVisibility(View.INVISIBLE);
					mListView.setVisibility(View.VISIBLE);
				}
			}
		});

		// The new adapter wraps the same mDataArrays list, so the existing entries appear again in
		// the list.
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE) // 当滚动停止，且滚动到列表顶部时读取记录
						        && (mListView.getFirstVisiblePosition() == 0)) {
					Log.d("mListView", "滚动到顶部");
					List<ChatMsgEntity> chatmsgList = userMe.GetChatLogs(userWith.GetName(),m_getMsgId, MSG_COUNT_LOCAL, true);
					UpdateChatLogs(chatmsgList);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 创建文件发送管理器
		fileTransferManager = new FileTransferManager(imConnection.sXmppConnection);
		cm = imConnection.sXmppConnection.getChatManager();

	}

	// 数据库获取更新消息记录列表
	public void UpdateChatLogs(List<ChatMsgEntity> chatmsgList) {
		if (chatmsgList != null&& chatmsgList.size() > 0) {
			for (ChatMsgEntity cme : chatmsgList) {
				// Matching is by account name: entries whose name is not this user's are all
				// labelled as the peer.
				if (cme.getName().equals(userMe.GetName())) {
					cme.setName(userMe.GetRealName());
					cme.SetUserType(userMe.GetUserType());
				} else {
					cme.setName(userWith.GetRealName());
					cme.SetUserType(userWith.GetUserType());
				}
				String textString = cme.getText();
				// Text between the first "<u>" and the first "</u>" is taken as a file path. For
				// example, in "接收<u>/ecg/a.ecg</u>(12KByte)" the offset +3 skips "<u>" and gives
				// "/ecg/a.ecg".
				int uLabelStart = textString.indexOf("<u>");
				int uLabelEnd = textString.indexOf("</u>");
				if (uLabelStart >= 0 && uLabelEnd >= 0) {
					final String filePath = textString.subSequence(uLabelStart + 3, uLabelEnd).toString();
					ClickableSpan myActivitylauncher = new ClickableSpan() {
						public void onClick(View widget) {
							// Clicking the link parses the stored path and finds or adds its tree
							// node. It then brings MainActivity to the front with the node and
							// opens it.
							ECGInfo ecgInfo = new ECGInfo(filePath);
							ecgInfo.ParseECG(255);
                            ECGTreeNode node =ECG.ecgTree.AddOrSearchECGNodeSmart(ecgInfo);// 是在本地文件中，则在对应节点中打开
							System.out.println("====================超链接=============");

							Intent intent = new Intent(ChatActivity.this,MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT+ Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("clickECGNode", node);
							ChatActivity.this.startActivity(intent);
							myApp.nodeToOpen = node;
							MainActivity.OpenECG();
						}
					};
					SpannableStringBuilder strBuilder = Global.StringToRichText(textString, myActivitylauncher);
					cme.setRichText(strBuilder);
				}
			}
			// The cursor is taken from the page's first entry before the page is inserted at index
			// 0.
			m_getMsgId = chatmsgList.get(0).GetMsgId(); // 记录最近一条记录ID
			mDataArrays.addAll(0, chatmsgList);
		}
	}

	/**
	 * Must run on the UI thread. It refreshes the adapter and selects the last row, which scrolls
	 * to the newest message.
	 */
	public void ReflashListToButtom() {
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getCount() - 1);
	}

	// 接收文件
	public boolean ReciveFile(final FileTransferRequest ftr) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ChatActivity.this);
				alertBuilder.setCancelable(false);
				alertBuilder.setTitle(getString(R.string.FileRecp))
						.setMessage(getString(R.string.FileFrom) + ftr.getRequestor()+ "的文件【" + ftr.getFileName()+ "】？")
						.setPositiveButton(getString(R.string.Accept),new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// 接受文件
										IncomingFileTransfer ift = ftr.accept();
										try {
											// Only the base name of the offered file is kept. For
											// example, an offer of "dir/x.ecg" is saved as
											// ECG_TEMP_DIR/x.ecg.
											final String tempFileName = Global.ECG_TEMP_DIR+ "/" + new File(ftr.getFileName()).getName();
											// 显示进度条
											m_revProgressDialog = new ProgressDialog(ChatActivity.this);
											m_revProgressDialog.setCancelable(false);
											m_revProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
											m_revProgressDialog.setTitle(getString(R.string.FileRecp));
											m_revProgressDialog.setMessage(getString(R.string.AcceptPro));
											m_revProgressDialog.setIcon(android.R.drawable.arrow_up_float);
											m_revProgressDialog.setButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,int which) {
															ift.cancel();
														}
													});
											m_revProgressDialog.setMax(100);
											m_revProgressDialog.show();
											// Starts receiving into the temp file. The thread
											// below checks the transfer status every 100 ms until
											// it reaches an end state.
											ift.recieveFile(new File(tempFileName));
											new Thread() {
													public void run() {
														boolean ftComplte = false;
														try {
															while (ftComplte == false) {
                                                                sleep(100);//每100毫秒循环一次
                                                                Log.d("Status", ift.getStatus().toString());
                                                                // The transfer counts as finished when its status is
                                                                // complete or when the bytes written equal the
                                                                // transfer's size. The next check against the size
                                                                // in the request tells a full file apart from a
                                                                // short one.
                                                                if (ift.getStatus() == Status.complete|| ift.getAmountWritten()== ift.getFileSize()) {// 检测是否数据是否完成了
                                                                    if (ift.getAmountWritten() >= ftr.getFileSize()) {// 如果最后实际写入的数据>=文件原始大小，则写作完成
                                                                        // 文件到本地路径
                                                                        ECGInfo ecgInfo = new ECGInfo(tempFileName);
                                                                        ecgInfo.ParseECG(255);
                                                                        ECGTreeNode node =ECG.ecgTree.AddOrSearchECGNodeSmart(ecgInfo);
                                                                        Global.CopyFile(tempFileName,node.fullPath);
                                                                        //将接收文件路径和对方用户名保存起来
                                                                        Editor editor = sPreferences.edit();
                                                                        editor.putString(node.fullPath, userWith.GetRealName());
                                                                        editor.commit();
                                                                        // The path is wrapped in <u> tags so that
                                                                        // UpdateChatLogs can rebuild the link when the log
                                                                        // is reloaded. The size is in whole KB, and the
                                                                        // character for the diagnosis level is appended at
                                                                        // the end.
                                                                        final String strshow = "接收<u>"
                                                                                    		+ node.fullPath+ "</u>("+ ftr.getFileSize()/ 1024+ "KByte)完成！<br />心电记录时间："+ ecgInfo.getRecordingDate().toLocaleString()+ ECG.GetLevelColorChar(ecgInfo.getDiagnoseLevel());
                                                                        ClickableSpan myActivitylauncher = new ClickableSpan() {
                                                                                    public void onClick(View widget) {
                                                                                        System.out.println("=======处理超链接========");
                                                                                        Intent intent = new Intent(ChatActivity.this,MainActivity.class);
                                                                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT+ Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                                        ChatActivity.this.startActivity(intent);
                                                                                        myApp.nodeToOpen = node;
                                                                                        MainActivity.OpenECG();
                                                                                    }
                                                                        };
                                                                        SpannableStringBuilder strBuilder = Global.StringToRichText(strshow,myActivitylauncher);
                                                                        // 写入聊天记录
                                                                        ChatLogs cl = new ChatLogs();
                                                                        cl.setContent(strshow);
                                                                        cl.setCreateDate(new Timestamp(new java.util.Date().getTime()));
                                                                        cl.setSender(userMe.GetName());
                                                                        cl.setMsgColor("");
                                                                        cl.setReceiver(userWith.GetName());
                                                                        LocalChatLogsOperator.AddChatLogs(cl);

                                                                        final ChatMsgEntity cmEntity = new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(), "", strBuilder, false,ChatMsgEntity.ChatLevel.nomal,0,"");
                                                                        // The list change and the scroll are posted to the
                                                                        // UI thread because this code runs on the polling
                                                                        // thread.
                                                                        mUiHandler.post(new Runnable() {
																							@Override
																							public void run() {
																								mDataArrays.add(cmEntity);
																								ReflashListToButtom();
																							}
                                                                        						});
                                                                    }
                                                                    else
                                                                    {
                                                                        // A short file, with fewer bytes written than the
                                                                        // requested size, is shown with the CancelWith text
                                                                        // and the file name.
                                                                        final ChatMsgEntity cmEntity = new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(),getString(R.string.CancelWith) + "<" + ftr.getFileName() + ">", null, false,ChatMsgEntity.ChatLevel.fileReject,0,"");
                                                                        mUiHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                mDataArrays.add(cmEntity);
                                                                                ReflashListToButtom();
                                                                            }
                                                                        });
																	 }
                                                                    // The dialog is dismissed and the loop ended in each
                                                                    // end state: finished, cancelled and error.
                                                                    m_revProgressDialog.dismiss();
                                                                    ftComplte = true;
														} else if (ift.getStatus() == Status.cancelled){
															// 如果已取消，则在列表中显示
															final ChatMsgEntity cmEntity = new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(),getString(R.string.CancelMe) + "<"+ ftr.getFileName() + ">", null,false, ChatMsgEntity.ChatLevel.fileReject,0,"");
															mUiHandler.post(new Runnable() {
																@Override
																public void run() {
																	mDataArrays.add(cmEntity);
																	ReflashListToButtom();
																}
															});
															m_revProgressDialog.dismiss();
															ftComplte = true;
														} else if (ift.getStatus() == Status.error) {
															Log.d("recv file error", String.valueOf(ift.getError()));
															m_revProgressDialog.dismiss();
															ftComplte = true;
														}else {
															// 显示进度
															int proValue = (int) (ift.getAmountWritten()* (100.0f / ift.getFileSize()));
															m_revProgressDialog.setProgress(proValue);
														}
													}
												}catch (Exception e) {
													e.printStackTrace();
												}
											}
										}.start();
									} catch (XMPPException e) {
										e.printStackTrace();
									}
								}
								}).setNegativeButton(getString(R.string.Refuse),new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 处理拒绝接受文件
										ftr.reject();
										dialog.cancel();
									}
								})
						.create().show();
			}
		});
		return true;
	}

	/**
	 * Looks up the list, buttons, peer label and input box from the layout and makes this activity
	 * the click listener for all three buttons.
	 */
	public void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mBtnSendFile = (Button) findViewById(R.id.btn_send_file);
		mBtnSendFile.setOnClickListener(this);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		tvToUser = (TextView) findViewById(R.id.toUser);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回波形界面
		case R.id.btn_back:
			try {
				// fileTransfer stays null until a direct send has started. In that case the
				// NullPointerException is caught and the back action goes on.
				fileTransfer.cancel();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			System.out.println("=======跳转回波形界面=====");
			// Sets flag_1 and finishes the current MainActivity instance. It then starts
			// MainActivity again in front and closes this screen.
			myApp.flag_1 = 1;
			MainActivity.instance.finish();
			Intent intent = new Intent(ChatActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT+ Intent.FLAG_ACTIVITY_SINGLE_TOP);
			ChatActivity.this.startActivity(intent);
			ChatActivity.this.finish();
			break;
		case R.id.btn_send_file:
			// An online peer gets a direct XMPP transfer. An offline peer gets a confirmation
			// dialog and then the socket upload. Both paths send the currently open ECG file and
			// warn if no file is open.
			if (userWith.GetOnline()) {
				if (ECGTreeNode.currOpenNode == null) {
					Global.ShowAlertDialog(ChatActivity.this,getString(R.string.wanning),getString(R.string.OpenFileFirst), true);
				} else {
					sendFile(ECGTreeNode.currOpenNode.fullPath);
				}
			} else {
				// 选择是否是离线文件
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.gentle))
						.setMessage(R.string.Onlilefile).setIcon(R.drawable.arrow_up)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										if (ECGTreeNode.currOpenNode == null) {
											Global.ShowAlertDialog(ChatActivity.this,
													getString(R.string.wanning),getString(R.string.OpenFileFirst), true);
										}
										else
											sendOutFile(ECGTreeNode.currOpenNode.fullPath);
									}
								})
						.setNegativeButton(getString(R.string.cancel),	new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
									}).show();
			}
			break;
		case R.id.btn_send:
			send();
			break;
		}
	}

	/**
	 * Shows a progress dialog that can only be closed through its cancel button. The button sets
	 * running to false so that upThread stops writing. The actual upload runs in upThread.
	 */
	private void sendOutFile(String filepath) {
		m_sendoutfileProgress = new ProgressDialog(this);
		m_sendoutfileProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_sendoutfileProgress.setTitle(getString(R.string.SendOutLineFile));
		m_sendoutfileProgress.setMessage(getString(R.string.SendPro));
		m_sendoutfileProgress.setIcon(R.drawable.arrow_up);
		m_sendoutfileProgress.setMax(100);
		m_sendoutfileProgress.setCancelable(false);
		m_sendoutfileProgress.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		m_sendoutfileProgress.setButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						running = false;
						m_sendoutfileProgress.dismiss();
					}
				});
		m_sendoutfileProgress.show();

		File sendOutFile = new File(filepath);

		offlineUploadLogService = new UploadLogService(this);
		upThread ut = new upThread(sendOutFile);
		ut.start();

	}

	/**
	 * Starts a direct transfer to the peer's full JID, shows a "waiting" entry, and then follows
	 * the transfer on a background thread. The thread stops at complete, error, cancelled or
	 * refused, and shows the matching message in each case. Only the complete state is also
	 * written to the chat log.
	 */
	private void sendFile(String filepath) {
		// 创建文件传输
		fileTransfer = fileTransferManager	.createOutgoingFileTransfer(userWith.GetJid());
		File file = new File(filepath);
		try {
			fileTransfer.sendFile(file, "Sending");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shown as soon as the offer goes out, before the peer has answered.
		mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(),getString(R.string.SendFile)+ fileTransfer.getFileName()+ "，" + getString(R.string.WaitAccept), null,false,ChatMsgEntity.ChatLevel.fileRequest,0,""));
		ReflashListToButtom();

		m_sendProgressDialog = new ProgressDialog(this);
		m_sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_sendProgressDialog.setTitle(getString(R.string.SendFile));
		m_sendProgressDialog.setMessage(getString(R.string.SendPro));
		m_sendProgressDialog.setIcon(android.R.drawable.arrow_up_float);
		m_sendProgressDialog.setMax(100);
		m_sendProgressDialog.setCanceledOnTouchOutside(false);
		m_sendProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog, for example with the back key, also cancels the transfer,
				// which the polling thread then reports as cancelled.
				if (fileTransfer != null)
					fileTransfer.cancel();
			}
		});
		m_sendProgressDialog.show();

		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Status status = fileTransfer.getStatus();
						if (status == Status.complete) {
							final ChatMsgEntity cmEntity = new ChatMsgEntity(	userMe.GetRealName(),	userMe.GetUserType(), Common.GetDate(), getString(R.string.SendFile) + fileTransfer.getFileName()	+ getString(R.string.Finish), null,	false,ChatMsgEntity.ChatLevel.fileFinish,0,"");
							// 写入聊天记录
							ChatLogs cl = new ChatLogs();
							cl.setContent(cmEntity.getText());
							cl.setCreateDate(new Timestamp(new java.util.Date().getTime()));
							cl.setSender(userMe.GetName());
							cl.setReceiver(userWith.GetName());
							cl.setMsgColor("");
							LocalChatLogsOperator.AddChatLogs(cl);
							mDataArrays.add(cmEntity);
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									ReflashListToButtom();
								}
							});
							m_sendProgressDialog.dismiss();
							break;
						} else if (status == Status.negotiated) {
							Log.d("FileTransfer:", "negotiated");
						} else if (status == Status.initial) {
							Log.d("FileTransfer:", "initial");
						} else if (status == Status.in_progress) {
							// 显示进度
							int proValue = (int) (fileTransfer.getAmountWritten() * (100.0f / fileTransfer	.getFileSize()));
							m_sendProgressDialog.setProgress(proValue);
						} else if (status == Status.error){
							// Waits briefly before reading getError(). A null error is shown with
							// the CancelWith text, not_acceptable with the refusal text, and any
							// other error with the SendAgain text.
							sleep(10);
							if (fileTransfer.getError() == null) {
								mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),	userMe.GetUserType(), Common.GetDate(),	getString(R.string.CancelWith) + "<"+ fileTransfer.getFileName() + ">",	null,	false, ChatMsgEntity.ChatLevel.fileReject,0,""));
							}
							else if (fileTransfer.getError() == FileTransfer.Error.not_acceptable) {
								mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),	userMe.GetUserType(), Common.GetDate(),	getString(R.string.RejectSendFile), null, false,	ChatMsgEntity.ChatLevel.fileReject,0,""));
							}
							else {
								mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),	userMe.GetUserType(), Common.GetDate(),	getString(R.string.SendAgain),	null, false, ChatMsgEntity.ChatLevel.error,0,""));
							}
							if (fileTransfer.getError() != null) {
								Log.e("send file error:", fileTransfer.getError().getMessage());
							}
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									ReflashListToButtom();
								}
							});
							m_sendProgressDialog.dismiss();
							break;
						} else if (status == Status.cancelled) {
							mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),	userMe.GetUserType(), Common.GetDate(),	getString(R.string.CancelMe) + "<"+ fileTransfer.getFileName() + ">", null, false,	ChatMsgEntity.ChatLevel.fileReject,0,""));
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									ReflashListToButtom();
								}
							});
							Log.d("FileTransfer:", "cancelled");
							m_sendProgressDialog.dismiss();
							break;
						} else if (status == Status.refused) {
							mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(),getString(R.string.RejectSendFile), null, false,ChatMsgEntity.ChatLevel.fileReject,0,""));
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									ReflashListToButtom();
								}
							});
							Log.d("FileTransfer:", "refused");
							m_sendProgressDialog.dismiss();
							break;
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		}.start();
	}

	private void send() {
		// 去掉特殊字符"'"
		String re = "'";
		// For example, "it's ok" becomes "its ok". Input that is empty after this step is ignored.
		String contString = mEditTextContent.getText().toString().replace(re, "");

		if (contString.length() > 0) {
			String MsgColor = "g";
			// When NetWork_Flag is false, nothing is sent, but the message is still shown and
			// logged with colour "r" instead of "g".
			if (myApp.NetWork_Flag) {
				try {
					newChat.sendMessage(contString);
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			} else {
				MsgColor = "r";
			}
			// The outgoing entry uses the false (outgoing) flag and the chosen colour, and the
			// input box is cleared after it is added.
			mDataArrays.add(new ChatMsgEntity(userMe.GetRealName(),userMe.GetUserType(), Common.GetDate(), contString, null, false,ChatMsgEntity.ChatLevel.fileFinish,0,MsgColor));
			mEditTextContent.setText("");
			ReflashListToButtom();

			// 写入聊天记录
			{
				ChatLogs cl = new ChatLogs();
				cl.setContent(contString);
				cl.setCreateDate(new Timestamp(new java.util.Date().getTime()));
				cl.setSender(userMe.GetName());
				cl.setReceiver(userWith.GetName());
				cl.setMsgColor(MsgColor);
				LocalChatLogsOperator.AddChatLogs(cl);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent(this, MainWeixin.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void head_xiaohei(View v) {
	}

	/**
	 * Downloads one offline file on a worker thread. The progress dialog is created and shown in
	 * the constructor, so the task must be constructed on the UI thread. When the download reaches
	 * 100%, it posts what=15 and asks the server to delete the file.
	 */
	private final class DownloadTask implements Runnable {
		private String path;
		private File saveDir;
		private FileDownloader loader;
		private String FileID;
		private String Filename;
		private ProgressDialog progressDialog;

		public DownloadTask(String path, File saveDir, String FileID, String filename) {
			this.path = path;
			this.saveDir = saveDir;
			this.FileID = FileID;
			Filename = filename;
			progressDialog = new ProgressDialog(ChatActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getString(R.string.OutFileProgress));
			progressDialog.show();
		}

		/**
		 * 退出下载
		 */
		public void exit() {
			if (loader != null)
				loader.exit();
		}

		public void run() {
			try {
				// 实例化一个文件下载器
				loader = new FileDownloader(getApplicationContext(), path,saveDir, 3);
				progressDialog.setMax(100);
				// 开始下载
				loader.download(new DownloadProgressListener() {
							public void onDownloadSize(int size) {
								// Long arithmetic keeps 100*size from overflowing. For example,
								// 3000 of 12000 bytes gives 25. Completion is detected only when
								// this value reaches the dialog maximum of 100.
								int proValue = (int) (100L * size / loader.getFileSize());
								progressDialog.setProgress(proValue);
								if (proValue == progressDialog.getMax()) {
									progressDialog.dismiss();
									// 下载完成后，告诉服务器删除该用户该文件
									Message msg = Message.obtain();
									msg.what = 15;
									// Packs the folder, name and size joined by '@'; the what=15
									// branch splits the string on '@' and reads the fields in that
									// order.
									msg.obj = saveDir + "@" + Filename + "@"+ loader.getFileSize();
									m_handler.sendMessage(msg);
									// Sent only after a full download, telling the server it can
									// remove the file for this FileID.
									IQ_offlineline_askforDelete IQDelete = new IQ_offlineline_askforDelete();
									IQDelete.setBody(FileID);
									IQDelete.setType(IQ.Type.SET);
									imConnection.sXmppConnection.sendPacket(IQDelete);
								}
							}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads a file for an offline peer over a plain socket. It writes one header line, reads one
	 * reply line that gives the server's source id and a resume position, then sends the file from
	 * that position in 1 KB chunks while running stays true.
	 */
	private class upThread extends Thread {
		private File file;

		/**
		 * Sets running to true here, on the caller's thread, before start(). A cancel that comes
		 * before or during the upload therefore ends the send loop.
		 */
		public upThread(File file){
			this.file=file;
			running=true;
		}
		public void shutdown(){
			running=false;
		}

		public void run() {
			super.run();
			try {
				System.out.println("----userMe.GetJid = "+userMe.GetJid());
				// Removes the resource part of the JID. For example, "a@host/res" becomes
				// "a@host".
				String userJidFrom=userMe.GetJid().split("/")[0];
				System.out.println("-----userWith.getJid = "+userWith.GetJid());
				String userJidTo=userWith.GetJid().split("/")[0]; 

				// A non-null id means this file was already partly uploaded to this peer, and it
				// is sent back to the server in the header.
				String sourceid = offlineUploadLogService.getBindId(file,userWith.GetJid()); // 资源id
				System.out.println("----sourceid = "+sourceid); 
				final Socket offlinesocket = new Socket(imConnection.GetDNS(), 7878);
				OutputStream offlineoutStream = offlinesocket.getOutputStream();
				// Header format: Content-Length, filename, sourceid (empty on a first upload),
				// userJidFrom and userJidTo, separated by ';' and ended by CRLF.
				String head = "Content-Length=" + file.length() + ";filename="+ file.getName() + ";sourceid="+ (sourceid != null ? sourceid : "") + ";userJidFrom="+userJidFrom+";userJidTo="+userJidTo+"\r\n";
				offlineoutStream.write(head.getBytes("UTF-8"));
				System.out.println("-----file.head = "+head);

				InputStreamReader offlineInsReader = new InputStreamReader(offlinesocket.getInputStream(), "UTF-8");
				BufferedReader offlineBufReader = new BufferedReader(offlineInsReader);
				String response = offlineBufReader.readLine(); 
				String[] responseItems = response.split(";");
				System.out.println("----socket.response = "+response);
				// Each reply field is read after its first '='. For example,
				// "sourceid=12;position=4096" gives "12" and "4096".
				String responseSourceid = responseItems[0].substring(responseItems[0].indexOf("=") + 1);// 取得SourceID
				String position = responseItems[1].substring(responseItems[1].indexOf("=") + 1);// 取得position

				// A new id is saved for a first upload. If the server returns a different id from
				// the stored one, the old record is replaced, so the next resume uses the server's
				// current id.
				if (sourceid == null) // 表示原来没有上传过此文件
				{
					offlineUploadLogService.save(responseSourceid, file,userWith.GetJid());
				}
				else if (!Integer.valueOf(sourceid).equals(Integer.valueOf(responseSourceid))) 
				{
					offlineUploadLogService.delete(file, userWith.GetJid());
					offlineUploadLogService.save(responseSourceid, file,userWith.GetJid());
				}

				RandomAccessFile fileOutStream = new RandomAccessFile(file, "r");
				// Skips the bytes the server reports it already has, so an interrupted upload
				// continues from there.
				fileOutStream.seek(Integer.valueOf(position));
				byte[] buffer = new byte[1024];
				int len = -1;
				int length = Integer.valueOf(position);
				while ((len = fileOutStream.read(buffer)) != -1 && running) {
					offlineoutStream.write(buffer, 0, len);
					length += len;
					// Percentage of the whole file, including the resumed part. For example, 4096
					// of 8192 bytes gives 50.
					int proValue = (int) (100.0f / file.length() * length);
					m_sendoutfileProgress.setProgress(proValue);
				}
				// When the upload stops early because running became false, the record is kept and
				// no what=11 is sent. A later upload of the same file to the same peer sends the
				// stored id again.
				if (length == file.length()) {
					offlineUploadLogService.delete(file, userWith.GetJid()); // 上传结束后
																				// 删除上传信息
					m_sendoutfileProgress.cancel();
					Message message = Message.obtain();
					message.what = 11;
					m_handler.sendMessage(message);
				}
				fileOutStream.close();
				offlineoutStream.close();
				offlineInsReader.close();
				offlineBufReader.close();
				offlinesocket.close();
			} catch (IOException e) {
				// Any socket or file error is reported with a toast on the UI thread, because this
				// code runs on the upload thread.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this,
								getString(R.string.FiletoSend), 1).show();
					}
				});
			}
		}
	}
}

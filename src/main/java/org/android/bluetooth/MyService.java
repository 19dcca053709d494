/*
 * Runs a background service that finds Bluetooth devices named "DMT", connects to one, and
 * downloads recordings from it. It also keeps an XMPP login in step with network availability.
 * Activities drive it with Messenger messages that BlueServiceHandler dispatches. A start intent
 * lists paired devices or runs discovery, with results gathered by CommandReceiver. Code 501
 * connects over RFCOMM and reads the serial number, user name and file tree, and code 702
 * downloads the chosen files through GetECG. Every device exchange uses one shared socket and its
 * two streams, which connectDevice opens and TerminateTransfer closes, and results go back as
 * numbered messages to the activity messengers.
 */
package org.android.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.ecgviewer.xmpp.imConnection;

import com.FenroZo.BlueActivity;
import com.FenroZo.BluthActivity;
import com.FenroZo.ECG;
import com.FenroZo.ECGInfo;
import com.FenroZo.ECGTreeNode;
import com.FenroZo.FileDate;
import com.FenroZo.Global;
import com.FenroZo.MyApp;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.XMPPException;

public class MyService extends Service {

	// ========================================================================
	// service command list
	// ========================================================================
	static final byte EXIT_CMD=11;
	
    // ========================================================================
	// Command List for Get ECG Tree
	// ========================================================================
	static final byte SEND_CMD_GET_TREE = 1;

	// ========================================================================
	// Command List for Get ECG
	// ========================================================================
	static final byte SEND_CMD_GET_ECG = 5;

	// ========================================================================
	// Command List for Get Sn
	// ========================================================================
	static final byte SEND_CMD_GET_SN = 8;

	// ========================================================================
	// Command List for Compare Sn
	// ========================================================================
	static final byte SEND_CMD_CMP_SN = 7;

	// ========================================================================
	// Command List for get the default name
	// ========================================================================
	static final byte SEND_CMD_GET_NAME=12;
	
	// ========================================================================
	// Command Accept List
	// ========================================================================
	static final byte ACCEPT_CMD_TREE = 2;
	/**
	 * Reply codes are compared with the first byte read after each command; the framed replies
	 * (tree, ECG, name) then carry one discarded byte and a 4-byte little-endian length.
	 */
	static final byte ACCEPT_CMD_ECG = 6;	
	static final byte ACCEPT_CMD_ACCEPT = 3;
	static final byte ACCEPT_CMD_REJECT = 4;
	static final byte ACCEPT_CMD_SN = 9;
	static final byte ACCEPT_CMD_NAME=14;	


	/**
	 * Number of characters GetSn keeps from its 12-byte reply, taken from offset 5 onward, so
	 * bytes 5 to 11 become the serial number.
	 */
	static final byte SN_LENTH = 7;

	// device
	public static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Standard Serial Port Profile UUID passed to createRfcommSocketToServiceRecord in
	 * connectDevice.
	 */
	private static final UUID SerialPortServiceUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// MAC address of the remote device
	private static String address = "";
	//device name
	char[] m_name=null;

	// receiver used for get bluetooth message
	CommandReceiver cmdReceiver;

	// handles the messages which come from the activities
	private Handler mServiceHandler = null;
	/**
	 * Wraps mServiceHandler; onBind hands out its binder, so every message a bound client sends is
	 * dispatched to BlueServiceHandler on the service's thread.
	 */
	private Messenger mMessenger = null;
	// used for send message to BlueActivity
	private Messenger mActivityMessenger = null;

	// used for send message to bluthactivity
	private Messenger mBlueMessenger = null;

	// the socket binded with spp
	private BluetoothSocket btSocket = null;
	// output stream of socket
	private OutputStream outStream = null;
	// input stream of socket
	private InputStream inStream = null;

	// Map which stored the Name and MAC address which device searched
	private HashMap<String, String> mBlueNameAndMac = new HashMap<String, String>();
	// arraylist which stored the TreeSelect file selected
	private ArrayList<String> m_treeSelectFile = new ArrayList<String>();

	// used for send message about the network state
	private Messenger NetworkMessager = null;

	// application
	private MyApp myApp;
	
	// threadcontrol network
	private Thread myThread;
	
	//used for filtering the region twice
	private boolean m_onlyOneFinish=false;

	// serial number of the connected device
	String sn = null;
	// user name stored in the connected device
	String userName = null;
	// tree data of the connected device
	String strTree = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having built mMessenger first; every client binding to this service
		// shares the same handler.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		myApp = (MyApp)getApplication();
		// The handler and messenger are created here rather than in onStartCommand, so binding
		// works even when the service was never started with an intent.
		mServiceHandler = new BlueServiceHandler();
		mMessenger = new Messenger(mServiceHandler);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("=====开始服务器程序执行=========");
		// restarted by the system after a kill: there is no activity to answer
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		// order which come from blueActivity
		mActivityMessenger = (Messenger) intent.getParcelableExtra(
				"ActivityMessenger");

		// prepare for thread control network
		NetworkMessager = (Messenger) intent.getParcelableExtra(
			"MainWeixinActivity");

		// Device handling starts only when the caller passed its own Messenger, because every
		// search result and status code is sent back through it.
		if (mActivityMessenger != null) {
			// broadcast to receive the bluth device reflect to blueactivity
			IntentFilter filter = new IntentFilter();
			// add command broadcast
			filter.addAction("android.intent.action.cmd");
			// add broadcast use for listening if any bluth device been
			// searched
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			// add broadcast use for listening if the device is inquiry end
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// register receiver, in place of the one of an earlier start
			if (cmdReceiver != null)
				this.unregisterReceiver(cmdReceiver);
			// A new receiver is registered on each start with the activity messenger, and the
			// earlier one is unregistered first so found devices are not reported twice.
			cmdReceiver = new CommandReceiver();
			this.registerReceiver(cmdReceiver, filter);

			doJob();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		 Log.d("onDestroy", "onDestroy");
		super.onDestroy();

		// NetWrok is a separate flag from NetWork_Flag, which Control_Network uses; it only
		// decides which branch runs here.
		if(myApp.NetWrok)
		{
			myApp.NetWrok=false;
			mServiceHandler.removeCallbacks(myThread);	
		}
		else {
			stopSelf();
		}
		// disabled receiver
		if (cmdReceiver != null)
			this.unregisterReceiver(cmdReceiver);
	}

	// 服务器的连接管理代码
	public void Control_Network() {
		// 判断网络状态是否发生了改变
		boolean Network_Flag = isNetworkable(this);
		

		//无网络-->有网络
		if(Network_Flag && !myApp.NetWork_Flag)
		{
			// 连接服务器的代码
			if(UserLogin())
			{
				// The flag is set only after a successful login, so a failed login is retried on
				// the next poll while the network stays up.
				myApp.NetWork_Flag= true;

				//发送消息给界面，让它改变图标为网络连接
				try {
					// Code 1112 tells the network screen to show the connected icon;
					// NetworkMessager comes from the "MainWeixinActivity" extra of the last start
					// intent.
					NetworkMessager
							.send(Message.obtain(null, 1112, null));
				} catch (RemoteException e) {
					e.printStackTrace();
				}			    
			}
		}
		else if (!Network_Flag) {
			//有网络-->无网络
			myApp.NetWork_Flag= false;

		    //更改autologin
		    SharedPreferences sp = getSharedPreferences("imConfig", MODE_PRIVATE);
		    // When the network drops, auto-login is turned off in "imConfig" and the XMPP session
		    // is closed. The next time a network appears, the first branch logs in again because
		    // NetWork_Flag is now false.
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putBoolean("isAutoLogin", false);
		    editor.commit();
		    //手动断开服务器的连接
		    imConnection.sXmppConnection .disconnect();
		  }
	}
	/**
	 * Forces a fresh XMPP session by disconnecting any live connection before connecting again,
	 * then logs in with the application's stored credentials only if the session is not already
	 * authenticated. On XMPPException it disconnects and returns false; other exceptions are not
	 * caught here.
	 */
	private boolean UserLogin() {
		
		boolean isSucess=false;
		try {
			if (imConnection.sXmppConnection.isConnected())
				imConnection.sXmppConnection.disconnect();
			
			imConnection.sXmppConnection.connect();		
			
			if (!imConnection.sXmppConnection.isAuthenticated()) 
				imConnection.sXmppConnection.login(myApp.Loginname, myApp.LoginPwd);
			
			isSucess=true;

		} catch (XMPPException e) 
		{
            e.printStackTrace();
            imConnection.sXmppConnection.disconnect();
		}
		return isSucess ;
	}

	
	/**
	 * Returns true as soon as any network reported by ConnectivityManager is in the CONNECTED
	 * state; it returns false when there is no manager, no network list, or no connected entry.
	 */
	public static boolean isNetworkable(Context context) 
	{
		ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cn != null)
		{
			NetworkInfo []info=cn.getAllNetworkInfo();
			
			if (info != null)
			{
				int i;
				for(i=0;i<info.length;i++)
				{
					if (info[i].getState()==NetworkInfo.State.CONNECTED) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resets the discovery-finished flag and drops any earlier socket so a new search starts from
	 * nothing. It reports 800 if the phone has no adapter, otherwise 804, and then hands the slow
	 * enable-and-search work to a worker thread.
	 */
	public void doJob() {
		// here get the command which BlueActivity send
		Log.d("doJob", "doJob");
		m_onlyOneFinish=false;
		
		/* close old socket */
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		btSocket = null;

		// get blutooth device
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// if device doesn't have bluth, send error message to blueActivity
		if (mBluetoothAdapter == null) {
			Log.d("mBluetoothAdapter", "null");
			try {
				mActivityMessenger.send(Message.obtain(null,
						800, null));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// or send open blueth message to blueActivity, then start search
		else {
			// notify blueActivity to change the device icon
			try {
		        Log.d("mActivityMessenger", "mActivityMessenger");
				mActivityMessenger.send(Message.obtain(null,
						804, null));
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// enable bluetooth in a separate thread, then look for devices
			new Thread() {
				public void run() {
					// enable() only requests the change, so after a successful request the loop
					// polls every 200 ms until the adapter actually reports enabled before listing
					// paired devices.
					if (!mBluetoothAdapter.isEnabled()) {
						if (!mBluetoothAdapter.enable()) {
							// tell the activity that bluetooth cannot be enabled
							try {
								if (mActivityMessenger != null)
									mActivityMessenger.send(Message.obtain(null,
											800, null));
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							return;
						}
						while (!mBluetoothAdapter.isEnabled()) {
							try {
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					System.out.println("--->DealBluetooth");
					// deal with bluthactivity
					DealBluetooth();
				}
			}.start();
		}
	}

	/**
	 * Connects to the MAC in the static address set by message 501. It first starts bonding
	 * through ClsUtils if the device is not yet bonded, then opens an RFCOMM socket, cancels
	 * discovery and blocks in connect(). Both streams are stored for the command methods. Any
	 * exception, including a connect timeout, is printed and gives false.
	 */
	public boolean connectDevice() {
		boolean bRet = false;

		try {
			// ********************************************************************
			// Connect to the device
			// ********************************************************************
			System.out.println("====这是在查找是否有保存当前查找的序列号么？？？？====");
			BluetoothDevice btDev = mBluetoothAdapter.getRemoteDevice(address);

			if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
				ClsUtils.createBond(btDev.getClass(), btDev);
			}

			System.out.println("============1=================");
			
			btSocket = btDev
					.createRfcommSocketToServiceRecord(SerialPortServiceUUID);
			System.out.println("============2=================");
			// discovery is expensive, so cancel it before connecting
			mBluetoothAdapter.cancelDiscovery();
			System.out.println("============3=================");
			// connect() blocks until the link is up or fails, which is why callers run this method
			// on a worker thread rather than on the handler.
			btSocket.connect();
			System.out.println("============4=================");
			inStream = btSocket.getInputStream();
			System.out.println("============5=================");
			outStream = btSocket.getOutputStream();
			System.out.println("============6=================");
			
			bRet = true;
			
		} catch (Exception msgException) {
			msgException.printStackTrace();
		}

		System.out.println("===查找结果为==="+bRet);
		return bRet;
	}

	// terminate the connection between android device and the device
	private void TerminateTransfer() {
		try {
			System.out.println("=======终止传输？？？？？？？？=======");
			outStream.write(EXIT_CMD);
			outStream.flush();

			// close socket
			inStream.close();
			outStream.close();
			btSocket.close();

			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// DisplayToast only writes to the log under the tag "Season".
		DisplayToast("ECG onUnbind");
		// Clearing the messengers here stops workers that check for null from replying to an
		// activity that is gone; replies sent without that check throw and are caught as
		// exceptions.
		mActivityMessenger = null;
		mBlueMessenger = null;

		stopSelf();
		return super.onUnbind(intent);
	}

	public void DisplayToast(String strMsg) {
		Log.d("Season", strMsg);
	}

	public void stopService() {
		DisplayToast("stopService");
		TerminateTransfer();
		stopSelf();
	}

	// handles the messages which come from the activities
	private class BlueServiceHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			System.out.println("=======服务器接收到命令参数======");
			switch (msg.what) {
				case 702:
					System.out.println("--------ecg.file head1");
					// msg.obj must be an ArrayList of file names; colons are stripped from each
					// name before it is sent to the device.
					m_treeSelectFile = (ArrayList<String>) msg.obj;
					System.out.println("--------ecg.file head");
					final Thread m_thread;
					
					Runnable m_runnable;
					m_runnable=new Runnable() {
						public void run() {
							int i;
							ECGTreeNode defaultNode = null;
							// Files are fetched one by one in list order, and the index is passed
							// so GetECG can scale its progress into that file's share of 100. The
							// first file that downloads and passes its checksum becomes the node
							// sent with 805; if none succeed, 805 carries null.
							for (i = 0; i < m_treeSelectFile.size(); i++) {
								ECGTreeNode resultNode = GetECG(
										m_treeSelectFile.get(i).replace(":", ""), i);
								if (defaultNode == null && resultNode != null) {
									defaultNode = resultNode;
								}
							}

							BlueActivity.m_progressValue = 100;
							try {
								// EXIT_CMD is written here and again inside TerminateTransfer, so
								// the device receives it twice before the socket closes.
								outStream.write(EXIT_CMD);
								outStream.flush();
								TerminateTransfer();
								mBlueMessenger.send(Message
										.obtain(null, 805,
												defaultNode));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					};
					m_thread=new Thread(m_runnable);
					m_thread.start();
					break;

				case 809:
					TerminateTransfer();
					break;
				// when the address arrived from blueActivity
				case 501:
					// List entries are built as "DMT:  " followed by the MAC, a six-character
					// prefix. For example, "DMT:  00:11:22:33:44:55" leaves "00:11:22:33:44:55".
					address = ((String) msg.obj).substring(6);

					// use a new thread to connect and deal with bluth transfer
					final Thread myWaveThread;
	
					Runnable m_WaveRunnable;
					
					m_WaveRunnable=new Runnable() {
						public void run() {
							// connected device would return true
							if (connectDevice()) {
								// The "DMT" preferences map each device MAC to the serial number
								// read from it, and a newly read number is stored under the
								// address.
								SharedPreferences settings = getSharedPreferences(
										"DMT", MODE_PRIVATE);
								sn = settings.getString(address, "");
								System.out.println("-------->sn->" + sn);
								sn="";
								if (sn.equals("")) {
									System.out.println("------sn.equals('')");
									// 开始获取序列号
									sn = GetSn();
									if (sn != null) {
										// save the sn, so can use it later for
										// compare
										SharedPreferences.Editor editor = settings
												.edit();
										editor.putString(address, sn);
										editor.commit();
									} else {
										TerminateTransfer();
										try {
											mActivityMessenger
													.send(Message.obtain(null,
															602,
															null));
										} catch (Exception e) {
											e.printStackTrace();
										}
										return;

									}
								} else {
									if (!CmpSn(sn)) {
										TerminateTransfer();
										try {
											mActivityMessenger
													.send(Message.obtain(null,
															602,
															null));
										} catch (Exception e) {
											e.printStackTrace();
										}
										return;
									}
								}

								//获取设备名称
								userName=GetUsername();
								System.out.println("======获取当前用户名？？？？=========");
								//获取Treefile
								strTree = GetTree();

								try {
										// Code 302 carries only the recordings on the device that
										// have no local file yet, so an empty list means
										// everything is already downloaded or the tree could not
										// be read.
										if (mActivityMessenger != null)
											mActivityMessenger.send(Message.obtain(null,
												302,
												GetNewFile(strTree)));

									} catch (RemoteException e) 
										{
										 			e.printStackTrace();
											}

						
							} 
							else {
								// Connect failed, send connect failed to activity
								try {
									// 813 with 0 reports a failed connect; address is kept, so a
									// new 501 with the same entry tries again.
									if (mActivityMessenger != null)
										mActivityMessenger
											.send(Message
													.obtain(
															null,
															813,
															Integer.valueOf(0)));
								} catch (RemoteException e) {
									e.printStackTrace();
								}

							}
						};
					};
					
					myWaveThread=new Thread(m_WaveRunnable);
					myWaveThread.start();
					break;

				// restart search if searched finished but not get specified
				// device
				case 303:
					try {
						Log.d("mActivityMessenger", "mActivityMessenger");
						System.out.println("==========服务器接收到重新搜索命令======");
						// A restart of the search sends 804 first and then 301 after
						// startDiscovery, the same pair the first search sends; results come back
						// later as 401 from CommandReceiver.
						mActivityMessenger.send(Message.obtain(null,
									804, null));
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					System.out.println("======开始启动搜索==========");
					mBluetoothAdapter.startDiscovery();
					try {
						mActivityMessenger.send(Message.obtain(null,
								301, null));
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					break;

				// turn off bluetooth
				case 304:
					if (mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.disable();
					}
					break;

				// when the Messenger arrived from blueActivity
				case 803:
					// mBlueMessenger must arrive through 803 before a download ends, because both
					// the 702 worker and case 801 report completion to it with code 805.
					mBlueMessenger = (Messenger) msg.obj;
					break;

				case 810:
					TerminateTransfer();
					break;

				case 801:
					System.out.println("------取消-----");
					// Cancel runs only when BlueActivity.m_isCancelOrSure is set. It waits 500 ms
					// between writes and sends EXIT_CMD twice before TerminateTransfer sends it a
					// third time, then reports 805 with no node. These sleeps run on the handler
					// thread.
					BluthActivity.ChangeBackBtn();

					BlueActivity.m_isClickProCancelButton = false;
					if(BlueActivity.m_isCancelOrSure)
					{
						try {
							outStream.flush();
							Thread.sleep(500);
							outStream.write(EXIT_CMD);
							outStream.flush();
							Thread.sleep(500);
							outStream.write(EXIT_CMD);
							outStream.flush();
	
							TerminateTransfer();
	
							mBlueMessenger.send(Message.obtain(null,
									805, null));
						} 
							catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
					break;

				case 802:
					// Leaving the screen sends EXIT_CMD and closes the link; only IOException is
					// caught, so a null stream from a never-opened connection would escape this
					// case.
					BluthActivity.ChangeBackBtn();
					
					Log.d("RETURN_BACK", "RETURN_BACK");
					try {							
						outStream.write(EXIT_CMD);
						outStream.flush();
						TerminateTransfer();	
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					break;

				// 开启一个线程，定期检查当前网络信号状态
				case 1113:
					// Each 1113 starts another polling thread, and every such thread runs until
					// myApp.LoginFlag turns false.
					myThread = new Thread(new MyThread());
					myThread.start();
					break;

				default:
					super.handleMessage(msg);
			}
		}
	}

	// receiver used for bluetooth device searched and put it into the list in
	// bluthactivity
	private class CommandReceiver extends BroadcastReceiver {
		/**
		 * Handles two broadcasts. ACTION_FOUND adds an unbonded device named exactly "DMT" to
		 * mBlueNameAndMac, keyed by MAC so repeat sightings collapse into one entry.
		 * ACTION_DISCOVERY_FINISHED sends every stored MAC as a "DMT:  " entry with code 401.
		 * Nothing here removes entries, so devices from earlier searches stay in the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("=========当发现一个设备时，调用onReceive方法=========");
			String action = intent.getAction();
			// if a bluetooth device searched
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d("Device Name", ":" + device.getName());

				// if device name is not null and device has not been paired
				// only filter DMT device!!!
				if (device.getName() != null) {
					// Bonded devices are left out here because DealBluetooth already offered them
					// before discovery was started.
					if (device.getBondState() == BluetoothDevice.BOND_NONE) {
						// put searched device into the map
						if(device.getName().equals("DMT")){
							mBlueNameAndMac.put(device.getAddress(),
									device.getName());
						}
					}
				}
			}

			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d("ACTION_DISCOVERY_FINISHED", "ACTION_DISCOVERY_FINISHED");
				//if not filtering the region twice
				if(!m_onlyOneFinish)
				{		
					List<String> strArry = new ArrayList<String>();
					String mac;
					Iterator<String> iter = mBlueNameAndMac.keySet().iterator();
					System.out.println("====搜索完毕，开始存储搜索结果====");
					while (iter.hasNext()) {
						mac = iter.next();
						strArry.add("DMT:  " + mac);
					}
					System.out.println("=======存储完搜索结果======");
					//send the searched result to blueActivity
					try {
						System.out.println("========服务器发送搜索完毕命令=======");
						if (mActivityMessenger != null)
							mActivityMessenger.send(Message.obtain(null,
								401, strArry));
						m_onlyOneFinish=false;
					} catch (RemoteException e) 
						{	
						e.printStackTrace();
						}
				}
			}
		}
	}

	/**
	 * Lists bonded devices named "DMT" and, if there is at least one, sends them with 811 as "DMT:
	 * "-prefixed MACs for the user to choose. Otherwise it starts discovery and sends 301, and
	 * CommandReceiver reports what is found. A HashMap keyed by MAC removes duplicates, so the
	 * array is sized exactly by mMultiDevice.size().
	 */
	public void DealBluetooth() {
		System.out.println("======服务器搜索已配对的蓝牙设备================");
		// get all blutooth device whic have been paired
		Set<BluetoothDevice> btDevice = mBluetoothAdapter.getBondedDevices();
		Iterator<BluetoothDevice> iter = btDevice.iterator();
		BluetoothDevice mBluDevice = null;
		HashMap<String, String> mMultiDevice = new HashMap<String, String>();

		// put a device name into mMultiDevice of BluetoothDevice
		// only filter the specified ID device !!!!!!!
		while (iter.hasNext()) {
			mBluDevice = iter.next();
			if("DMT".equals(mBluDevice.getName())){
				mMultiDevice.put(mBluDevice.getAddress(), mBluDevice.getName());
			}
		}

		String[] mMultiDeviceName = new String[mMultiDevice.size()];
		// if any specified device been paired, display it to let user choose
		// else, start a new search
		if (mMultiDevice.size() > 0) {
			String mac;

			Iterator<String> iter1 = mMultiDevice.keySet().iterator();
			int i = 0;
			while (iter1.hasNext()) {
				mac = iter1.next();
				mMultiDeviceName[i++] = "DMT:  " + mac;
			}
			try {
				if (mActivityMessenger != null)
					mActivityMessenger.send(Message.obtain(null,
						811, mMultiDeviceName));
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		} else {
			// begin start search device
			mBluetoothAdapter.startDiscovery();
			try {
				if (mActivityMessenger != null)
					mActivityMessenger.send(Message.obtain(null,
						301, null));
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Requests one recording and writes it to the path that the ECG tree assigns from its 128-byte
	 * header. It returns that tree node, or null when the reply code is wrong, the length is below
	 * 128, a read fails, or the checksum does not match. A failed file is deleted so no partial
	 * recording remains.
	 */
	private ECGTreeNode GetECG(String fileName, int index) {
		Log.d("GetECG", fileName);
		ECGTreeNode rootNode = null;

		int nChecksumRecv = 0;
		int nChecksum = 0;
		int readCount = 0;
		int totalReadCount = 0;
		OutputStream myOut = null;

		byte[] cmd = new byte[fileName.length() + 6];

		int i = 0;
		cmd[i++] = SEND_CMD_GET_ECG;
		cmd[i++] = 32;

		// length of file name, low byte first
		while (i < 6) {
			// Shifts for i = 2..5 are 0, 8, 16 and 24, so the name length goes out low byte first;
			// a 20-character name gives 20, 0, 0, 0.
			cmd[i] = (byte) ((fileName.length() >> (32 - (6 - i) * 8)) & 0xFF);
			i++;
		}
		try {
			// file name itself
			System.arraycopy(fileName.getBytes("US-ASCII"), 0, cmd, i,
					fileName.length());
			outStream.write(cmd);
			outStream.flush();
			int ret = inStream.read();
			if (ret == ACCEPT_CMD_ECG) {
				inStream.read();
				// Get Length
				int ecgLen = 0;
				while (readCount < 4) {
					int tmpValue = 0xFF & inStream.read();
					ecgLen |= tmpValue << (readCount * 8);
					readCount++;
				}

				// A length below 128 cannot hold the header, so the method waits 500 ms, discards
				// whatever bytes are already buffered so the next command starts clean, and
				// returns null.
				if (ecgLen < 128) {
					Log.e("GetECG", "ECG File Error!ecgLen = " + ecgLen);
					try {
						Thread.sleep(500);
						inStream.skip(inStream.available());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					byte[] ecgHeadbytes = new byte[128];
					i = 0;
					readCount = 0;
					while (readCount < ecgHeadbytes.length) {
						i = inStream.read(ecgHeadbytes, readCount,
								ecgHeadbytes.length - readCount);
						if (i < 0)
							throw new EOFException();
						readCount += i;
					}

					// The checksum is the plain sum of every received byte as 0..255, header and
					// body, kept in an int and compared with the 4-byte little-endian value the
					// device sends after the data.
					for (i = 0; i < readCount; i++) {
						nChecksum += 0xFF & ecgHeadbytes[i];
					}

					ECGInfo ecg = new ECGInfo(ecgHeadbytes);
					// parse the content, such as treenode name, treenode path,
					// signal value......
					ecg.ParseECG(255);

					// The tree node is looked up or added from the parsed header, and its fullPath
					// decides where the file is written.
					rootNode = ECG.ecgTree.AddOrSearchECGNodeSmart(ecg);
					myOut = new FileOutputStream(
							rootNode.fullPath);
					myOut.write(ecgHeadbytes);

					totalReadCount += ecgHeadbytes.length;
					// Progress gives each file an equal share. With 4 files, index 1 and half of a
					// file read, it is 100/4 + 50/4 = 25 + 12 = 37.
					BlueActivity.m_progressValue = index * 100 / m_treeSelectFile.size()
							+ (int) (1.0 * totalReadCount / ecgLen * 100.0
							/ m_treeSelectFile.size());

					i = 0;
					readCount = 0;
					int blockSize = 1024;
					int leaveSample = (ecgLen - 128);
					byte[] ecgBolckBytes = new byte[blockSize];
					while (leaveSample > 0) {

						// Each read asks only for what fits in the 1024-byte buffer and what
						// remains of the file, so bytes of the trailing checksum are never read as
						// data.
						int tmpLen = ((ecgBolckBytes.length - readCount) > leaveSample) ? leaveSample
								: (ecgBolckBytes.length - readCount);
						i = inStream.read(ecgBolckBytes, readCount, tmpLen);
						if (i < 0)
							throw new EOFException();
						totalReadCount += i;
						BlueActivity.m_progressValue = index * 100 / m_treeSelectFile.size()
								+ (int) (1.0 * totalReadCount / ecgLen * 100.0
								/ m_treeSelectFile.size());

						int j;
						for (j = 0; j < i; j++) {
							nChecksum += (0xFF & ecgBolckBytes[readCount
									+ j]);
						}
						readCount += i;
						leaveSample -= i;

						// The buffer is written out when it is full or the file is complete. For
						// ecgLen 2176 the body is 2048 bytes, giving exactly two 1024-byte writes.
						if (!(readCount < ecgBolckBytes.length)
								|| !(leaveSample > 0)) {
							myOut.write(ecgBolckBytes, 0, readCount);
							myOut.flush();
							readCount = 0;
						}
					}
					myOut.close();

					readCount = 0;
					while (readCount < 4) {
						int tmpValue = 0xFF & inStream.read();
						nChecksumRecv |= tmpValue << (readCount * 8);
						readCount++;
					}
					if (nChecksumRecv != nChecksum) {
						// checksum error: do not keep this file
						new File(rootNode.fullPath).delete();
						return null;
					}
				}

			} else {
				Log.e("GetECG", "Not Recive Get ECG Command,readReturn = "
						+ ret);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (myOut != null) {
				// read error: do not keep the partial file
				try {
					myOut.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				new File(rootNode.fullPath).delete();
				rootNode = null;
			}
		}

		return rootNode;
	}

	/**
	 * Sends command 12 after a 500 ms pause and, if the reply is 14, reads a 4-byte little-endian
	 * length and then that many bytes, decoded with the platform default charset. Any other reply
	 * or an exception gives null, which then appears as "null" in paths built by GetNewFile.
	 */
	private String GetUsername()
	{
		
		String strUserName=null;

		System.out.println("=====是否进入了获取用户名函数？？？？=====");
		try
		{
			Thread.sleep(500);
			//发送获取用户名命令
			outStream.write(SEND_CMD_GET_NAME);
			outStream.flush();
			//接收返回的数据包
			if(inStream.read()==ACCEPT_CMD_NAME)
			{
				inStream.read();
				//获取用户名长度
				int usernamelen=0;
				int shiftCnt=0;
				while(shiftCnt<4)
				{
					int tmpValue=0xFF&inStream.read();
					usernamelen|=tmpValue<<(shiftCnt*8);
					shiftCnt++;
				}
	
				byte[] usernamebytes=new byte[usernamelen];
				int readCount=0;
				while(readCount<usernamelen)
				{
					readCount+=inStream.read(usernamebytes,readCount,usernamebytes.length-readCount);
				}
				strUserName=new String(usernamebytes);
			}
				
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return strUserName;
	}

	// used for get sn
	private String GetSn() {
		String strSn=null;

		try 
			{
			Thread.sleep(500);
			outStream.write(SEND_CMD_GET_SN);
			outStream.flush();

			// check the reply command
			int ret = inStream.read();
			if (ret == ACCEPT_CMD_SN) 
			{
				byte[] bSn = new byte[12];
				int readCount = 0;
				while (readCount < bSn.length) {
					int i = inStream.read(bSn, readCount,
							bSn.length - readCount);
					readCount += i;
				}
				strSn = new String(bSn, 5, SN_LENTH);
			} 
			else if (ret == ACCEPT_CMD_REJECT) 
			{
				throw new IllegalStateException("the device is reject!");
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return strSn;
	}

	/**
	 * Sends the serial number framed like a GetECG request, a command byte, 32, a little-endian
	 * length and the ASCII text. It returns true only when the device answers ACCEPT_CMD_ACCEPT;
	 * any other byte or an exception gives false.
	 */
	private boolean CmpSn(String sn)
	{
	 	boolean bRet = false;

	 	byte[] cmd = new byte[sn.length() + 6];

	 	int i = 0;
	 	cmd[i++] = SEND_CMD_CMP_SN;
	 	cmd[i++] = 32;

	 	// length of sn, low byte first
	 	while (i < 6) {
	 		 cmd[i] = (byte)((sn.length() >> (32 - (6 - i) * 8)) & 0xFF);

	 		 i++;
	 	}
	 	try {
	 		System.arraycopy(sn.getBytes("US-ASCII"), 0, cmd, i, sn.length());

	 		outStream.write(cmd);
	 		outStream.flush();
	 		if (inStream.read() == ACCEPT_CMD_ACCEPT) {
	 			bRet = true;
	 		}
	 		return bRet;

	 	} catch (Exception ex) {
	 		ex.printStackTrace();
	 	}

		return false;
	}

	//get tree file
	private String GetTree() {
		int nRecSum = 0;
		int nCommCheckSum = 0;
		String strTree=null;

		// Send Command of "Get All Tree Data"
		try {
			outStream.write(SEND_CMD_GET_TREE);
			outStream.flush();

			if (inStream.read() == ACCEPT_CMD_TREE) {
				inStream.read();
				// Get Length
				int shiftCnt = 0;
				int treeLen = 0;
				while (shiftCnt < 4) {
					int tmpValue = 0xFF & inStream.read();
					treeLen |= tmpValue << (shiftCnt * 8);
					shiftCnt++;
				}
				if (treeLen > 0) {
					byte[] tmpByte = new byte[treeLen];

					int readCount = 0;
					while (readCount < treeLen) {
						readCount += inStream.read(tmpByte, readCount,
								tmpByte.length - readCount);
					}

					// calculate checksum all tree data received
					for (int nIndex = 0; nIndex < treeLen; nIndex++) {
						nCommCheckSum += 0xFF & tmpByte[nIndex];
					}

					// read checksum computed frome device
					shiftCnt = 0;
					while (shiftCnt < 4) {
						int tmpValue = 0xFF & inStream.read();
						nRecSum |= tmpValue << (shiftCnt * 8);
						shiftCnt++;
					}
					if (nRecSum != nCommCheckSum) {
						throw new IllegalStateException("CheckSum Error!");
					}

					strTree=new String(tmpByte);

				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return strTree;
	}
	
	/**
	 * Splits the tree into 20-character entries and keeps those whose local recording does not
	 * exist yet. Characters 0-2 of each entry are the day, 2-8 the time, 9-11 the year and 12-14
	 * the month. Leftover characters are ignored, so a 45-character tree gives two entries, and a
	 * null tree gives an empty list.
	 */
	public ArrayList<FileDate> GetNewFile(String strTree)
	{
		ArrayList<FileDate> arrayNewFile=new ArrayList<FileDate>();
		
		if(strTree==null) return arrayNewFile;
	
		int numOfFile=strTree.length()/20;
		String[] fileName=new String[numOfFile];

		int i=0;
		int startPos=0;
		int endPos=20;
		while(i<numOfFile)
		{
			FileDate myFileDate=new FileDate();
			fileName[i]=strTree.substring(startPos, endPos);
			myFileDate.day=fileName[i].substring(0, 2);
			myFileDate.time=fileName[i].substring(2, 8);
			myFileDate.year=fileName[i].substring(9, 11);	
			myFileDate.month=fileName[i].substring(12, 14);
			
			//例子：<ECG_DIR>/111111111-默认用户/2011-06/07_10-01-25.ECG

			String strPath=Global.ECG_DIR + "/"
					+ sn + "-"
					+ userName + "/"
					+ "20"+ myFileDate.year + "-" + myFileDate.month + "/"
					+ myFileDate.day + "_"+ myFileDate.time.substring(0, 2) + "-" 					
					+ myFileDate.time.substring(2, 4) + "-"
					+ myFileDate.time.substring(4, 6) 
					+ ".ECG";

			// The time is changed to hh:mm:ss only after the path is built, because the path needs
			// the six raw digits.
			myFileDate.time=myFileDate.time.substring(0, 2)+":"
							+myFileDate.time.substring(2,4)+":"
							+myFileDate.time.substring(4,6);
			
			 File file = new File(strPath);
			 if(!file.exists())
			 {
				 arrayNewFile.add(myFileDate);
			}
			
			endPos+=20;
			startPos+=20;
			i++;
		}
		
		return arrayNewFile;
	}

	/**
	 * Calls Control_Network every 2 seconds for as long as myApp.LoginFlag stays true; the flag is
	 * checked only between sleeps, so the thread can run up to one more cycle after it is cleared.
	 */
	public class MyThread implements Runnable {
		public void run() {
			while(myApp.LoginFlag)
			{
				Control_Network();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	}

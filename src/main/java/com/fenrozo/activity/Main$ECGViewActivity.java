/*
 * Displays one ECG recording page by page in two OpenGL views, with the current page's time range,
 * heart rate and a diagnostic text. It also has settings for gain, paper speed, power-line
 * filtering and Bluetooth connection to a paired recorder. Most state lives in static fields of
 * GobleParam and ECG and in the shared static GeneratorAdapter mCurrentSource. OpenECG loads a
 * file into that adapter, the paging and settings handlers move or reconfigure it, and
 * RefreshWaveInfo reads the resulting GobleParam values back into the text views. A non-null
 * m_analyse marks that a file is open. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, keeps the Bluetooth message line current.
 */
package com.fenrozo.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.DataTime;
import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.EcgRenderer;
import com.fenrozo.GobleParam;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.VertexHolder;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.bluetooth.MyBluetooth;
import com.fenrozo.service.bluetooth.ValueNullpointException;

import java.io.File;
import java.util.Date;
import java.util.Set;

import org.android.adapters.GeneratorAdapter;
import org.android.analyze.EcgAnalyze;

public class Main$ECGViewActivity extends Activity
{
	private static final String TAG = "Main$ECGViewActivity";

	/*模板波形（GeneratorAdapter、VertexHolder读取）*/
	public static boolean TempWaveFlag = false;			//是否有模板
	public static int Tempoffsetmove = 0;				//模板的水平偏移
	public static int TemleRRlen = 0;					//模板长度
	public static int[] m_TempleData = new int[800];	//模板数据
	public static int tempBase = 0;						//模板基线

	/*当前打开的波形（MainActivity分享报告时使用，未打开波形时m_analyse为null）*/
	public static GeneratorAdapter mCurrentSource = null;
	public static TextView m_analyse = null;
	public static TextView m_DoctorRemind = null;
	public static TextView m_remind = null;

	/**
	 * Lets the static OpentempECG reach the live screen. onDestroy clears it only while it still
	 * points at that activity, so an older instance being destroyed does not wipe a newer one.
	 */
	private static Main$ECGViewActivity instance = null;

	// 增益Gain0-3、走纸速度speed1-3对应的GobleParam取值
	private static final int[] GAIN_VALUES = { 25, 50, 100, 200 };
	/**
	 * Index i of GAIN_VALUES pairs with GAIN_IDS[i]; for example Gain2 maps to 100, which gives a
	 * coefficient of 1.0. For speed, the index into SPEED_IDS is itself the value stored in
	 * GobleParam (speed1 is 0).
	 */
	private static final int[] GAIN_IDS = { R.id.Gain0, R.id.Gain1, R.id.Gain2, R.id.Gain3 };
	private static final int[] SPEED_IDS = { R.id.speed1, R.id.speed2, R.id.speed3 };

	private MyApp myApp;
	private GLSurfaceView mSurfaceView;		//主波形
	private GLSurfaceView mAnalyseView;		//分析波形
	private TextView mSpeedGainTv, mTimeTv, mNameTv, mFileNameTv, mTotalTimeTv, mHRTv;
	private TextView mAnalyseTv, mDoctorRemindTv, mRemindTv, mBTMessageTv;
	private Button mPreBtn, mNextBtn, mBTConnectBtn;
	private LinearLayout mSettingLayout;
	private RadioGroup mGainRg, mSpeedRg, mBlueRg, mBTAddressRg;
	private CheckBox mRemovePLICb;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_ecgview);
		instance = this;
		myApp = (MyApp) getApplication();

		// The order matters. InitParams creates mCurrentSource, which InitSettingViews reads and
		// OpenECG uses. InitInfoViews must run before InitSettingViews because ShowSpeedGain
		// writes mSpeedGainTv.
		InitParams();
		InitWaveViews();
		InitInfoViews();
		InitSettingViews();
		InitBluetoothViews();

		// Two actions share one receiver: connection-state changes and the auto-download new-file
		// notice. Because the receiver stays registered until onDestroy, messages also arrive
		// while the activity is paused.
		IntentFilter btFilter = new IntentFilter(LocalService.ACTION_BLUETOOTH_STATE);
		btFilter.addAction(LocalService.ACTION_BLUETOOTH_AUTO_NEWFILE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBluetoothReceiver, btFilter);

		// 打开上次退出时的ECG文件
		SharedPreferences sp = getSharedPreferences(ECG.SHARENAME, MODE_PRIVATE);
		// An empty default means no saved path, which skips the reopen below.
		String lastFile = sp.getString("mFileName", "");
		// Reopens only when MyApp has no node queued to open, the tree exists, and the saved path
		// still exists on disk.
		if (myApp.nodeToOpen == null && ECG.ecgTree != null && !lastFile.equals("") && new File(lastFile).exists())
		{
			try
			{
				// ECGInfo throws IllegalStateException for a file that is not a valid recording
				// (such as a header-only file or an unsupported sample rate). It is only logged,
				// so the screen opens with no file loaded.
				OpenECG(ECG.ecgTree.AddOrSearchECGNodeSmart(new ECGInfo(lastFile)));
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// GLSurfaceView needs these calls forwarded to resume and pause its render thread.
		mSurfaceView.onResume();
		mAnalyseView.onResume();
		// The paired-device list is rebuilt because Bluetooth may have been switched on, off or
		// re-paired while the screen was away.
		ListBTAddress();
		ShowBTState(MyBluetooth.getConnectState());
	}

	@Override
	protected void onPause()
	{
		mSurfaceView.onPause();
		mAnalyseView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBluetoothReceiver);
		if (instance == this)
			instance = null;
		// The shared views are cleared only when they belong to this instance, so m_analyse
		// returns to null and others see that no file is open here.
		if (m_analyse == mAnalyseTv)
		{
			m_analyse = null;
			m_DoctorRemind = null;
			m_remind = null;
		}
		super.onDestroy();
	}

	/** 打开MyApp中选中的ECG文件（MainActivity.OpenECG调用） */
	public static void OpentempECG()
	{
		// Does nothing when the screen is not alive or no node is queued.
		if (instance == null || instance.myApp.nodeToOpen == null)
			return;
		instance.OpenECG(instance.myApp.nodeToOpen);
	}

	/** 显示/隐藏增益、走纸速度、蓝牙的设置（MainActivity设置按钮） */
	public void SetingECG()
	{
		// Works as a toggle. The device list and state are refreshed only when the panel is about
		// to be shown.
		if (mSettingLayout.getVisibility() == View.VISIBLE)
		{
			mSettingLayout.setVisibility(View.GONE);
			return;
		}
		ListBTAddress();
		ShowBTState(MyBluetooth.getConnectState());
		mSettingLayout.setVisibility(View.VISIBLE);
	}

	/** 当前页开始的时间（秒） */
	public static float GetBeginTime()
	{
		// GetCurBegin counts positions from the start of the file, including ECG_FILE_HEAD_LEN / 4
		// positions for the header. Subtracting those and dividing by the sample rate gives
		// seconds. Example: if the header took 32 positions at 200 Hz, a begin of 2032 gives (2032
		// - 32) / 200 = 10.0 s.
		return (GobleParam.GetCurBegin() - ECG.ECG_FILE_HEAD_LEN / 4) / (float) GobleParam.getSampleRate();
	}

	/*屏幕与波形尺寸：VertexHolder、GeneratorAdapter、EcgRenderer按其分配缓存，只设置一次*/
	private void InitParams()
	{
		// ECG.LINENUM is static, so a value of 0 means the sizes have not been set yet in this
		// process. They are computed once, and later instances reuse them.
		if (ECG.LINENUM == 0)
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			GobleParam.SetScreenWidth(dm.widthPixels);
			GobleParam.SetScreenHeight(dm.heightPixels);
			// Example: a 1080-pixel-wide screen gives a main wave of 810 px and a cluster width of
			// 270 px.
			GobleParam.SetMainWaveLength(dm.widthPixels * 3 / 4);
			GobleParam.SetClusterSecWidth(dm.widthPixels - GobleParam.GetMainWaveLength());
			// This is how many wave rows fit the screen height. Math.max keeps at least one row
			// when the screen is shorter than WAVEHEIGHT.
			ECG.LINE_PER_FRAME = Math.max(1, dm.heightPixels / ECG.WAVEHEIGHT);
			ECG.LINENUM = ECG.LINE_PER_FRAME;
		}
		// The gain is stored as a percentage, so 50 becomes a coefficient of 0.5 and 200 becomes
		// 2.0.
		GobleParam.setCof(GobleParam.getGain() / 100f);
		// The adapter is static and outlives this activity, so it is created and started once;
		// later instances reuse it along with its open file.
		if (mCurrentSource == null)
		{
			mCurrentSource = new GeneratorAdapter();
			mCurrentSource.startSampling();
		}
	}

	private void InitWaveViews()
	{
		mSurfaceView = (GLSurfaceView) findViewById(R.id.mSurfaceView);
		EcgRenderer mainRenderer = new EcgRenderer();
		mainRenderer.m_RenderType = EcgRenderer.RenderType.MainWave;
		mSurfaceView.setRenderer(mainRenderer);
		// Frames are drawn only when a render is requested on these views, not continuously.
		mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		mAnalyseView = (GLSurfaceView) findViewById(R.id.anlyseWave);
		EcgRenderer analyseRenderer = new EcgRenderer();
		analyseRenderer.m_RenderType = EcgRenderer.RenderType.AnalysisWave;
		mAnalyseView.setRenderer(analyseRenderer);
		mAnalyseView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		VertexHolder.getVertexholder().linkSurfaceView(mSurfaceView);
		VertexHolder.getVertexholder().linkPQRSTSurfaceView(mAnalyseView);
	}

	private void InitInfoViews()
	{
		mSpeedGainTv = (TextView) findViewById(R.id.SpeedGain);
		mTimeTv = (TextView) findViewById(R.id.txtTime);
		mNameTv = (TextView) findViewById(R.id.Name);
		mFileNameTv = (TextView) findViewById(R.id.fileName);
		mTotalTimeTv = (TextView) findViewById(R.id.totalTime);
		mHRTv = (TextView) findViewById(R.id.HR);
		mAnalyseTv = (TextView) findViewById(R.id.analyseResult);
		mDoctorRemindTv = (TextView) findViewById(R.id.Doctorremind);
		mRemindTv = (TextView) findViewById(R.id.remind);

		mPreBtn = (Button) findViewById(R.id.preWave);
		mPreBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PrePage();
			}
		});
		mNextBtn = (Button) findViewById(R.id.nextWave);
		mNextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NextPage();
			}
		});
	}

	private void InitSettingViews()
	{
		mSettingLayout = (LinearLayout) findViewById(R.id.waveSpeed);
		mGainRg = (RadioGroup) findViewById(R.id.Gain_selection);
		mSpeedRg = (RadioGroup) findViewById(R.id.Speed_Selection);
		mRemovePLICb = (CheckBox) findViewById(R.id.removePLI);

		for (int i = 0; i < GAIN_VALUES.length; i++)
		{
			// Checks the button whose value equals the stored gain. If the gain is none of 25, 50,
			// 100 or 200, nothing is checked and ShowSpeedGain leaves out the gain text.
			if (GAIN_VALUES[i] == GobleParam.getGain())
				mGainRg.check(GAIN_IDS[i]);
		}
		// The speed is stored as an index from 0 to 2; any value outside that range leaves no
		// speed button checked.
		if (GobleParam.getSpeed() >= 0 && GobleParam.getSpeed() < SPEED_IDS.length)
			mSpeedRg.check(SPEED_IDS[GobleParam.getSpeed()]);
		mRemovePLICb.setChecked(mCurrentSource.m_bRemovePLI);
		// The listeners are attached after the saved selections are restored, so restoring them
		// does not fire the handlers or reload the page.
		ShowSpeedGain();

		mGainRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				for (int i = 0; i < GAIN_IDS.length; i++)
				{
					// Example: checking Gain3 stores gain 200 and coefficient 2.0, then passes the
					// coefficient to the adapter.
					if (GAIN_IDS[i] == checkedId)
					{
						GobleParam.setGain(GAIN_VALUES[i]);
						GobleParam.setCof(GAIN_VALUES[i] / 100f);
						mCurrentSource.SetCof(GobleParam.getCof());
					}
				}
				// RefreshWaveInfo returns at once while no file is open, so a change made before
				// opening only updates the label.
				ShowSpeedGain();
				RefreshWaveInfo();
			}
		});
		mSpeedRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				for (int i = 0; i < SPEED_IDS.length; i++)
				{
					if (SPEED_IDS[i] == checkedId)
					{
						GobleParam.setSpeed(i);
						mCurrentSource.SetSpeed();
					}
				}
				ShowSpeedGain();
				RefreshWaveInfo();
			}
		});
		mRemovePLICb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The adapter reads this flag when SetSpeed reloads the page just below.
				mCurrentSource.m_bRemovePLI = isChecked;
				// 从文件重新读取当前页再滤波
				mCurrentSource.SetSpeed();
				RefreshWaveInfo();
			}
		});
	}

	private void ShowSpeedGain()
	{
		String strSpeedGain = "";
		// When nothing is checked the ID is -1, so findViewById returns null and that part of the
		// text is skipped. The result looks like "<speed text>  <gain text>", with two spaces
		// between.
		RadioButton speed = (RadioButton) findViewById(mSpeedRg.getCheckedRadioButtonId());
		RadioButton gain = (RadioButton) findViewById(mGainRg.getCheckedRadioButtonId());
		if (speed != null)
			strSpeedGain += speed.getText() + "  ";
		if (gain != null)
			strSpeedGain += gain.getText();
		mSpeedGainTv.setText(strSpeedGain);
	}

	/** 打开ECG文件并显示其信息 */
	public boolean OpenECG(ECGTreeNode node)
	{
		ECGInfo ecgInfo;
		try
		{
			// On this exception nothing global has been changed yet, and the caller gets false.
			ecgInfo = new ECGInfo(node.fullPath);
		}
		catch (IllegalStateException e)
		{
			Toast.makeText(this, getString(R.string.notECGFile), Toast.LENGTH_SHORT).show();
			return false;
		}
		// GobleParam needs the new file's sample rate and header data before the adapter opens the
		// file and the times below are computed.
		GobleParam.setSampleRate(ecgInfo.getSampleRate());
		GobleParam.SetAnalysisAble(ecgInfo.getIsAnalysisable());
		GobleParam.SetuserNameFile(ecgInfo.getUserName());
		GobleParam.SetctrFilename(node.fullPath);
		Date recordDate = ecgInfo.getRecordingDate();
		// The deprecated Date getters return the recording's hour, minute and second in local
		// time.
		GobleParam.SetfileHour(recordDate.getHours());
		GobleParam.SetfileMin(recordDate.getMinutes());
		GobleParam.SetfielSec(recordDate.getSeconds());

		ECGTreeNode.currOpenNode = node;
		mCurrentSource.OpenECGFile(node.fullPath);
		GobleParam.SetLastFilePath(node.fullPath);

		// Publishing these views is what marks a file as open. PrePage, NextPage and
		// RefreshWaveInfo do nothing while m_analyse is null.
		m_analyse = mAnalyseTv;
		m_DoctorRemind = mDoctorRemindTv;
		m_remind = mRemindTv;

		mNameTv.setText(getString(R.string.name) + ecgInfo.getUserName());
		mFileNameTv.setText(getString(R.string.recordTime) + node.getFormatNameWithYearMon());
		DataTime time = new DataTime();
		// Total data length divided by the sample rate gives seconds; for example 360000 at 200 Hz
		// is 1800.
		time.setDataTime(GobleParam.GetTotalDataLen() / GobleParam.getSampleRate());
		mTotalTimeTv.setText(getString(R.string.recordLength) + time.time);
		RefreshWaveInfo();
		return true;
	}

	/*上一页*/
	private void PrePage()
	{
		if (m_analyse == null)
			return;
		// A begin at or before the first data position means the first page is already shown.
		if (GobleParam.GetCurBegin() <= ECG.ECG_FILE_HEAD_LEN / 4)
		{
			Toast.makeText(this, getString(R.string.Bof), Toast.LENGTH_SHORT).show();
			return;
		}
		// PageDown moves back and PageUp moves forward, each by LINE_PER_FRAME rows, which is one
		// full screen.
		mCurrentSource.PageDown(ECG.LINE_PER_FRAME);
		RefreshWaveInfo();
	}

	/*下一页*/
	private void NextPage()
	{
		if (m_analyse == null)
			return;
		// The end is detected by comparing the begin position before and after paging. If PageUp
		// is skipped because the page already reaches the end, or it does not move, the Eof toast
		// shows and the info is not refreshed.
		long before = GobleParam.GetCurBegin();
		if (GobleParam.GetCurEnd() < GobleParam.GetTotalDataLen() + ECG.ECG_FILE_HEAD_LEN / 4)
		{
			mCurrentSource.PageUp(ECG.LINE_PER_FRAME);
		}
		if (GobleParam.GetCurBegin() == before)
		{
			Toast.makeText(this, getString(R.string.Eof), Toast.LENGTH_SHORT).show();
			return;
		}
		RefreshWaveInfo();
	}

	/*当前页的时间、心率、分析结果*/
	private void RefreshWaveInfo()
	{
		if (m_analyse == null)
			return;
		float begin = GetBeginTime();
		// Uses the same conversion as GetBeginTime. The int casts truncate, so 10.9 s is shown as
		// 10.
		float end = (GobleParam.GetCurEnd() - ECG.ECG_FILE_HEAD_LEN / 4) / (float) GobleParam.getSampleRate();
		mTimeTv.setText(DataTime.GetTimeRandStr((int) begin, (int) end));
		mHRTv.setText("HR:" + GobleParam.GetHR());
		ShowAnalysis();
	}

	private void ShowAnalysis()
	{
		if (!GobleParam.GetAnalysisAble() && !GobleParam.GetAnalysisBackDoor())
		{
			mAnalyseTv.setText("");
			mDoctorRemindTv.setText("");
			mRemindTv.setText("");
			mAnalyseTv.setVisibility(View.GONE);
			mDoctorRemindTv.setVisibility(View.GONE);
			mRemindTv.setVisibility(View.GONE);
			return;
		}
		boolean noise = GobleParam.GetdisturbeFlag();
		int result;
		ECGInfo.DiagnoseLevel level;
		// The analysis counts as failed when the heart rate is 0 or EcgAnalyze.mpickCount is below
		// 5, whatever GetRAresult returns.
		if (GobleParam.GetHR() == 0 || EcgAnalyze.mpickCount < 5)
		{
			result = R.string.analysisFaild;
			level = ECGInfo.DiagnoseLevel.RECORD_INVALID;
		}
		else
		{
			// Maps the analysis code to a message and a diagnose level. For codes 2, 3, 4 and 7,
			// noise selects the WithNoise text. Codes 5 and 6 share one text and differ only in
			// level. Any other code is handled like a failed analysis.
			switch (GobleParam.GetRAresult())
			{
			case 2:	// 节律规则
				result = noise ? R.string.checkLaterWithNoise : R.string.checkLater;
				level = ECGInfo.DiagnoseLevel.CHECK_LATER;
				break;
			case 3:	// 同形态的早搏
				result = noise ? R.string.supVentWithNoise : R.string.supVent;
				level = ECGInfo.DiagnoseLevel.SEE_DOCTOR;
				break;
			case 4:	// 多个异形态的搏动
				result = noise ? R.string.ventWithNoise : R.string.vent;
				level = ECGInfo.DiagnoseLevel.URGENT;
				break;
			case 7:	// 单个异形态的搏动
				result = noise ? R.string.ventWithNoise : R.string.vent;
				level = ECGInfo.DiagnoseLevel.SEE_DOCTOR;
				break;
			case 5:	// 波形不典型
				result = R.string.untypicalWaveWithNoise;
				level = ECGInfo.DiagnoseLevel.SEE_DOCTOR;
				break;
			case 6:	// 节律极不规则
				result = R.string.untypicalWaveWithNoise;
				level = ECGInfo.DiagnoseLevel.URGENT;
				break;
			default:
				result = R.string.analysisFaild;
				level = ECGInfo.DiagnoseLevel.RECORD_INVALID;
				break;
			}
		}
		int remind;
		// The level alone chooses the advice line; RECORD_INVALID falls to the default.
		switch (level)
		{
		case CHECK_LATER:
			remind = R.string.advice;
			break;
		case SEE_DOCTOR:
			remind = R.string.seeDoctor;
			break;
		case URGENT:
			remind = R.string.urgent;
			break;
		default:
			remind = R.string.invalidRecording;
			break;
		}
		// 诊断等级写回文件头（GeneratorAdapter关闭文件时写入）
		GobleParam.colorResult = (byte) level.ordinal();
		GobleParam.colorResultStorage = GobleParam.colorResult;

		mAnalyseTv.setVisibility(View.VISIBLE);
		mDoctorRemindTv.setVisibility(View.VISIBLE);
		mRemindTv.setVisibility(View.VISIBLE);
		mAnalyseTv.setText(getString(R.string.Result) + getString(result));
		mDoctorRemindTv.setText(getString(remind));
		mRemindTv.setText(getString(R.string.forRefOnly));
		mAnalyseTv.setBackgroundColor(ECG.GetLevelColor(level));
	}

	/*蓝牙：手动/自动连接已配对的记录仪*/
	private void InitBluetoothViews()
	{
		mBlueRg = (RadioGroup) findViewById(R.id.Blue_Selection);
		mBTAddressRg = (RadioGroup) findViewById(R.id.rgBT_Address);
		mBTMessageTv = (TextView) findViewById(R.id.tv_BT_message);
		mBTConnectBtn = (Button) findViewById(R.id.btn_BT_conncet);

		// The initial mode comes from the saved preference and defaults to manual. The listener
		// below only updates the auto flag; the device address is taken when Connect is pressed.
		boolean auto = myApp.getSp().getBoolean(MyBluetooth.BLUETOOTH_FLAG_AUTOCONNECT, false);
		mBlueRg.check(auto ? R.id.automaticConnect : R.id.manualConnect);
		mBlueRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				MyBluetooth.setAutoFlag(checkedId == R.id.automaticConnect);
			}
		});

		mBTConnectBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ConnectBT();
			}
		});
		ListBTAddress();
		ShowBTState(MyBluetooth.getConnectState());
	}

	/*列出已配对的蓝牙设备*/
	private void ListBTAddress()
	{
		// The group is cleared first so that repeated calls from onResume and the settings panel
		// do not add duplicates. If there is no adapter or it is off, the list stays empty.
		mBTAddressRg.removeAllViews();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled())
			return;
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		for (BluetoothDevice device : devices)
		{
			RadioButton rb = new RadioButton(this);
			// Each button gets a unique generated ID so the RadioGroup can track which one is
			// checked. The address is kept in the tag for ConnectBT to read.
			rb.setId(View.generateViewId());
			rb.setText(device.getName() + "\n" + device.getAddress());
			rb.setTag(device.getAddress());
			mBTAddressRg.addView(rb);
		}
		if (mBTAddressRg.getChildCount() > 0)
			mBTAddressRg.check(mBTAddressRg.getChildAt(0).getId());
	}

	private void ConnectBT()
	{
		// If the service is not running, pressing Connect does nothing and shows no message.
		LocalService service = LocalService.getInstance();
		if (service == null)
			return;
		if (!MyBluetooth.getBlueToothState())
		{
			ShowBTState(MyBluetooth.STATE_BLUETOOTH_NOT_OPEN);
			return;
		}
		// With no device checked the ID is -1 and rb is null, so the user is asked to pick one.
		RadioButton rb = (RadioButton) findViewById(mBTAddressRg.getCheckedRadioButtonId());
		if (rb == null)
		{
			mBTMessageTv.setText(getString(R.string.select_device));
			return;
		}
		String address = (String) rb.getTag();
		// In auto mode the address is saved as the auto target and the service connects on its
		// own. In manual mode the service connects to the address now. The message uses the device
		// name, which is the first line of the "name\naddress" label.
		if (mBlueRg.getCheckedRadioButtonId() == R.id.automaticConnect)
		{
			MyBluetooth.updateBtAutoAddress(address);
			service.btAutoOperation();
			mBTMessageTv.setText(getString(R.string.BT_auto_connecting));
		}
		else
		{
			service.btManuOperation(address);
			mBTMessageTv.setText(getString(R.string.BT_connect_to, rb.getText().toString().split("\n")[0]));
		}
	}

	private void ShowBTState(int state)
	{
		switch (state)
		{
		case MyBluetooth.STATE_MANU_CONNECTING:
			mBTMessageTv.setText(getString(R.string.BT_connecting));
			break;
		case MyBluetooth.STATE_MANU_COMMUNICATE:
			mBTMessageTv.setText(getString(R.string.BT_con_success));
			break;
		case MyBluetooth.STATE_AUTO_CONNECTING:
			mBTMessageTv.setText(getString(R.string.BT_auto_connecting));
			break;
		case MyBluetooth.STATE_BLUETOOTH_NOT_OPEN:
			mBTMessageTv.setText(getString(R.string.BT_not_open));
			break;
		default:
			mBTMessageTv.setText(getString(R.string.BT_not_connected));
			break;
		}
	}

	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A new-file notice shows the latest recording's name. If autoGetLatestECG throws
			// ValueNullpointException, it is only logged and the message stays as it was. Any
			// other action re-reads the connection state instead of using the intent's extras.
			if (LocalService.ACTION_BLUETOOTH_AUTO_NEWFILE.equals(intent.getAction()))
			{
				try
				{
					ECGTreeNode node = MyBluetooth.autoGetLatestECG();
					mBTMessageTv.setText(getString(R.string.BT_connect_success) + node.getFormatNameWithYearMon());
				}
				catch (ValueNullpointException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				ShowBTState(MyBluetooth.getConnectState());
			}
		}
	};
}

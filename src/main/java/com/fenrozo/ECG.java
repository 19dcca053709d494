/*
 * Gathers app-wide constants and two lookups. The constants cover the ECG strip drawing scale, the
 * file header layout, colour codes, int message codes for Bluetooth, network and file-search
 * events, and time units. GetLevelColorChar and GetLevelColor map an ECGInfo.DiagnoseLevel to a
 * letter and to an ARGB colour; a null level, or one not listed, keeps the starting value.
 * LINENUM, LINE_PER_FRAME and ecgTree are public, non-final statics, so any class can change them.
 */
package com.fenrozo;

import android.os.Environment;

public class ECG {
	//一个通道的波形数据长度（不包括道号和主循环计数位）'
	public static int LINENUM = 0;

	public static int LINE_PER_FRAME = 0;

	// map BMP format
	public final static short ECG_FILE_HEAD_LEN = 128;

	// BMP for ECG
	// 最小格纸的尺寸2.5mm左右,取Device独立而平均水平的1/3～1/2,再取2的指数,得到横向接近的尺寸,这个参数可以跟用户设置尺寸的接口
	public final static float DOTPITCH = 0.125f;    // 设备独立像素
	public final static float PIXEL_PER_CM  = 80f;     // 1cm包含的像素数包括PIXEL_PER_MM个最小格,逐步向2.5mm靠拢

	/**
	 * Derived from PIXEL_PER_CM: 80 / 10 gives 8 pixels per millimetre.
	 */
	public final static float PIXEL_PER_MM  = PIXEL_PER_CM / 10f;      // 1mm包含的像素数
	public final static short WAVEHEIGHT = 160;

	// ECG文件头用到的名字的起始位置
	public final static int ECG_FILE_USERNAME_POS = 0x20;

	public final static int M_NULL    	= 0;
	public final static int M_BLACK 	= 1;
	public final static int M_GREEN 	= 2;
	public final static int M_YELLOW	= 3;
	public final static int M_RED   	= 4;


	public static char GetLevelColorChar(ECGInfo.DiagnoseLevel diagnoseLevel)
	{
		// 'W' is both the fallback and the letter for NEVER_ANALYSIS. The == comparisons work with
		// a null level, which therefore also yields 'W'.
		char color = 'W';
		if( diagnoseLevel == ECGInfo.DiagnoseLevel.CHECK_LATER )
		{
			color = 'G';
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.NEVER_ANALYSIS )
		{
			color = 'W';
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.RECORD_INVALID )
		{
			color = 'B';
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.SEE_DOCTOR )
		{
			color = 'Y';
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.URGENT )
		{
			color = 'R';
		}
		return color;
	}

	public static int GetLevelColor(ECGInfo.DiagnoseLevel diagnoseLevel)
	{
		// The values are packed ARGB with full alpha. The fallback is opaque black, the same as
		// RECORD_INVALID, whereas the letter fallback above is 'W'. So an unlisted level maps to
		// 'W' there but to black here.
		int color = 0xff000000;
		if( diagnoseLevel == ECGInfo.DiagnoseLevel.CHECK_LATER )
		{
			color = 0xff00ff00;
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.NEVER_ANALYSIS )
		{
			color = 0xffffffff;
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.RECORD_INVALID )
		{
			color = 0xff000000;
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.SEE_DOCTOR )
		{
			color = 0xffffff00;
		}
		else if( diagnoseLevel == ECGInfo.DiagnoseLevel.URGENT )
		{
			color = 0xffff0000;
		}
		return color;
	}

	public final static int ECG_FILE = 702;

	public static ECGTreeNode ecgTree = null;
	/**
	 * Read once, when the class is first loaded.
	 */
	public final static String ROOT_PATH = Environment.getExternalStorageDirectory()
			.getPath();

	
	/**
	 * All the message codes in this class have distinct values, so any mix of them can be told
	 * apart in one switch.
	 */
	public final static int NO_BLUETOOTH = 800;
	public final static int MARK_CHOICE = 801;
	public final static int RETURN_BACK = 802;
	public final static int MESSAGE_OBJECT = 803;
	public final static int DEALING_CONNECT = 804;        //显示进度标签
	public final static int CONNECT_BREAK = 808;
	public final static int CANCEL_DEAL = 809;
	public final static int CLOSE_BLUETOOTH = 810;    //断开连接


	public final static int MULTI_DEVICE = 811;  //选择多个设备
	public final static int NO_NEW_FILE = 812;    //无新的数据文件
	public final static int CONNECT_FAIL = 813;
	
	
	public final static int SN_REJECT = 602;


	public final static int SELECT_DMT_FINISH = 501;
	public final static int SEND_COMMAND_BEGIN = 502;    //发送指令标签


	// 心电数据文件中，每天包含24小时，每小时包含3600秒
	public final static int HOUR_PER_DAY = 24;
	/**
	 * DataTime divides and takes remainders by these values to split second counts into hours and
	 * minutes.
	 */
	public final static int SEC_PER_HOUR = 3600;
	public final static int SEC_PER_MIN = 60;

	public final static String SHARENAME = "DMT";
	
	public   final static  int  Bluthopen = 1111;

	public   final static  int  NetWork_Recovery = 1112; // 网络恢复
	public   final static  int  NetWrok_Test = 1113;     // 网络测试
	
	// 蓝牙搜索完成标识
	public   final static int BLUETOOTH_SEARCH_FINISH = 401;

    //定义通信消息
    public static final String BLUE_MESSENGER = "BlueMessenger";
    public static final String BUNDLE_MESSENGER = "ActivityMessenger";
    public static final int BLUETOOTH_SEARCH_PROGRESS = 301;
    public static final int CONNECT_DEVICE_FAIL = 402;
    public static final int CONNECT_DEVICE_SUCCESS = 302;
    public static final int SEARCH_AGAIN = 303;
    public static final int BREAK_SEARCH = 304;

	
	public static final int SEARCH_TIME_IS_OK=701;//文件搜索时间到
}

/*
 * Copies the system log to a timestamped file under Global.FENROZO_DIR/log. startLog clears the
 * logcat buffer, waits for that to finish, then starts a logcat process that writes time-stamped
 * lines to a new file, and stopLog destroys both processes. One lazily created instance holds the
 * process handles, so stopLog can reach those startLog made.
 */
package com.fenrozo;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WriteLog
{
	/**
	 * Names have one-second resolution, so two starts within a second share a file name.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private String LOG_PATH_SDCARD_DIR; // log文件保存路径
	private Process processClear;
	private Process processLog;

	private static WriteLog mInstance = null; // 单例模式
	private final static String TAG = "Log";

	private WriteLog()
	{
		init();
	}

	public static WriteLog getInstance()
	{
		if (null == mInstance)
		{
			mInstance = new WriteLog();
		}
		return mInstance;
	}

	public void startLog()
	{
		createLog();
	}

	public void stopLog()
	{
		if (processClear != null)
		{
			processClear.destroy();
		}
		if (processLog != null)
		{
			processLog.destroy();
		}
	}

	/**
	 * 初始化 LOG_PATH_SDCARD_DIR,创建文件夹。
	 */
	private void init()
	{
		LOG_PATH_SDCARD_DIR = Global.FENROZO_DIR + "/log";
		createLogDir();
	}

	public void createLog()
	{
		List<String> commandListClear = new ArrayList<String>(); // 清除缓存命令
		List<String> commandListLog = new ArrayList<String>(); // 打印Logcat命令

		commandListClear.add("logcat");
		commandListClear.add("-c");

		commandListLog.add("logcat");// 命令
		commandListLog.add("-f");// 将log写入命令行指定的文件
		commandListLog.add(getLogPath());// 文件路径
		commandListLog.add("-v");
		commandListLog.add("time");// 显示时间

		try
		{
			processClear = Runtime.getRuntime().exec(commandListClear.toArray(new String[commandListClear.size()]));
			// Waiting lets the clear finish before capture starts, so the file holds only new
			// lines.
			processClear.waitFor();
			processLog = Runtime.getRuntime().exec(commandListLog.toArray(new String[commandListLog.size()]));
		}
		catch (Exception e)
		{
			// Failures are only printed; the process fields keep their previous values.
			e.printStackTrace();
		}
	}

	/**
	 * 获得log所存路径
	 */
	public String getLogPath()
	{
		createLogDir();
		String logFileName = sdf.format(new Date()) + ".log";
		return LOG_PATH_SDCARD_DIR + File.separator + logFileName;
	}

	/**
	 * create log dir Log文件所在目录不存在，则创建相关目录
	 */
	private void createLogDir()
	{
		// The folder is made only while external storage is mounted; the path is returned either
		// way.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File file = new File(LOG_PATH_SDCARD_DIR);
			if (!file.isDirectory())
			{
				file.mkdirs();
			}
		}
	}
}

/*
 * Holds app-wide constants and small static helpers. The constants cover folder paths under
 * external storage, message-type codes, and table, database and vCard field names. The helpers
 * handle dialogs, underlined-link text, integer parsing, file copying, directory and file
 * creation, toasts and delays. The helpers share no state, except that CreateFile writes
 * DMT_URL_FAQ into a new web.txt; the public statics VERSION_CODE, UPDATE and EXT_SD_DIR are left
 * for other code to set. Most file helpers catch their exceptions, print them and return false
 * instead of throwing.
 */
package com.fenrozo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.widget.Toast;

import com.fenrozo.service.xmpp.IM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;

public class Global {
	public static final String DATE_DIR = Environment.getDataDirectory().getPath();
	public static final String INTNEL_SD_DIR = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * Every FenroZo folder below is built from the external storage root read when the class
	 * loads, so these paths are fixed for the life of the process.
	 */
	public static final String FENROZO_DIR = INTNEL_SD_DIR + "/FenroZo";
	public static final String ECG_DIR = FENROZO_DIR + "/ECG";
	public static final String ECG_TEMP_DIR = FENROZO_DIR + "/TEMP";
	public static final String ECG_TEMPLATE_DIR = FENROZO_DIR + "/TEMPLATE";
	public static final String PNG_DIR = FENROZO_DIR + "/PNG";
	public static final String ECG_CACHE_DIR = FENROZO_DIR + "/caching";

	public static int VERSION_CODE = 0;

	public static boolean UPDATE = false;

	/**
	 * The host is taken from the system property dmt.server.host if it is set, otherwise from the
	 * default, and it is read once at class load.
	 */
	public static String DMT_URL_FAQ = "http://" + System.getProperty("dmt.server.host", "203.0.113.10") + "/FAQH5.html";
	/**
	 * IM.getDNS() is called once during class initialization, so the JID keeps whatever value it
	 * returned at that moment.
	 */
	public static String DMT_USER_JID = "dimetek@"+IM.getDNS();

	public static String []  EXT_SD_DIR=null;
	
	// Message Type
	public static final int MSG_NEW_CHAT_MSG = 1; // chat
	public static final int MSG_CHAT_FINISH = 2; // chat finish
	public static final int MSG_SEND_CHAT_MESSENGER = 3; // send chat msg
	public static final int MSG_CURRENT_SEL_USER = 4; // set current sel user
	public static final int MSG_FILE_TRANSFER_REQUEST = 5; // file transfer
															// request
	public static final int MSG_USER_PRESENCE_UPDATE = 6;
	public static final int MSG_CHAT_RESTART = 9;
	public static final int MSG_Offline_Progress = 11;
	public static final int MSG_Offline_askforPart = 16;
	
	public static final int MSG_Offline_Download_Process = 15;
	//息入库
	public static final String CHATLOGS_TABLE_NAME = "chatlogs";

	// 已读
	public static final int ISREAD = 0;
	public static final int NOREAD = 1;

	public static final String DB_NAME = "ecgviewer.db";
	
	//VCard string;
	public static final String VCARD_ADDRESS = "STREET";
	public static final String VCARD_BORN = "LOCALITY";
	public static final String VCARD_LICENSE = "CTRY";
	public static final String VCARD_USER_TYPE = "REGION";
	public static final String VCARD_SEX = "STREET";
	public static final String VCARD_PHONE_CELL = "CELL";
	
	// register
	public static final int REGISTER_FINISH = 102;
	
	public static final int BIT_PER_BYTE = 8;
	public static final int BYTE_PER_INT = 4;
	
	/**
	 * The dialog is shown first and then given the touch-outside setting; its one button only
	 * dismisses it.
	 */
	public static void MessageBox(Context ctx, String title, String message,
			boolean cancelOnTouchOutSize) {
		AlertDialog submitDialog = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setIcon(R.drawable.arrow_up)
				.setMessage(message)
				.setPositiveButton(ctx.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
		submitDialog.setCanceledOnTouchOutside(cancelOnTouchOutSize);
	}

	public static SpannableStringBuilder StringToRichText(String srcStr,
			ClickableSpan linkClick) {
		// 下划线
		CharSequence sequence = Html.fromHtml(srcStr);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		UnderlineSpan[] underlineSpan = strBuilder.getSpans(0, srcStr.length(),
				UnderlineSpan.class);
		if (underlineSpan.length > 0) {
			int start = strBuilder.getSpanStart(underlineSpan[0]);
			int end = strBuilder.getSpanEnd(underlineSpan[0]);
			int flags = strBuilder.getSpanFlags(underlineSpan[0]);
			strBuilder.setSpan(linkClick, start, end, flags);
		}
		return strBuilder;
	}

	public static char GetLastCharFromString(String src) {
		// Returns the last character; for an empty string substring(-1, 0) throws
		// StringIndexOutOfBoundsException.
		return src.substring(src.length() - 1, src.length()).toCharArray()[0];
	}

	public static int SafeStringToInt(String strSrc) {
		// Null or unparsable input such as "12a" returns 0, so a caller cannot tell a parsed 0
		// from a failure.
		int ret = 0;
		if (null != strSrc) {
			try {
				ret = Integer.parseInt(strSrc);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public static boolean CopyFile(String srcPath, String destPath) {
		boolean isSuccess = false;
		try {
			InputStream srcinInputStream = new FileInputStream(srcPath);
			OutputStream destoutOutputStream = new FileOutputStream(destPath);
			// Copies in 1024-byte chunks until read returns -1 or 0. Both streams are closed only
			// on this normal path, and isSuccess is set only after both closes succeed.
			byte[] readBuf = new byte[1024];
			int readCount = 0;
			
				while (true) {
					readCount = srcinInputStream.read(readBuf);
					if ( readCount > 0) {
						destoutOutputStream.write(readBuf, 0, readCount);
					} else {
						break;
					}					
				} 
				
				srcinInputStream.close();
				destoutOutputStream.close();	
				isSuccess = true;
				
			} catch (Exception e) {
				e.printStackTrace();			
			}
			
		return isSuccess;

	}
	
	public static boolean CreateDir(String dirPath) {
		boolean isSuccess=false;
		try{
		// True is returned whenever no exception is thrown. The result of mkdir is not checked,
		// and mkdir creates only the last element of the path.
		File fileTmp = new File(dirPath);
		if ( !fileTmp.exists()) {
			fileTmp.mkdir();
		}
		isSuccess=true;
		} catch (Exception e ) {
			e.printStackTrace();
		}
		return isSuccess;
		
	}
		
	public static boolean CreateFile(String filePath) {
		// Returns false and leaves the file alone if web.txt already exists. Otherwise it writes
		// DMT_URL_FAQ using the platform default charset.
		File file = new File(filePath + "/" + "web.txt");
		if (!file.exists()) {
			try {
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] bytes = DMT_URL_FAQ.getBytes();
				fos.write(bytes);
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean WriteWebAddrFile(String filePath, String data) {
		boolean Success = false;
		File file = new File(filePath + "/" + "web.txt");
		try{
			// Unlike CreateFile, this replaces any existing web.txt: createNewFile then just
			// returns false, and FileOutputStream truncates the file before data is written.
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] bytes = data.getBytes();
			fos.write(bytes);
			fos.close();
			Success=true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Success;
	}
	

	public static int GetCurrentYear() {
		GregorianCalendar gc = new GregorianCalendar();
		return gc.get(GregorianCalendar.YEAR);
	}
	
	public static void Delay(int ms) {
		try {
			// sleep is static, so it pauses the calling thread; called on the UI thread it freezes
			// the screen for ms milliseconds. An interrupt ends the wait early and is only
			// printed.
			Thread.currentThread().sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void ToastMessage(Context c,String msg){
		Toast toast=Toast.makeText(c, msg, Toast.LENGTH_LONG);
		toast.show();
	}
}

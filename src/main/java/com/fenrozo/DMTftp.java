/*
 * Uploads a local file over FTP into a folder tree under DMTData on a server, can list that
 * folder, and reports each step as a text log. The constructor installs StrictMode thread and VM
 * policies whose only penalty is logging, so disk and network use on the calling thread shows up
 * in logcat instead of being stopped. The two-argument ftp supplies the host and login, then calls
 * the five-argument ftp. That method connects, logs in, enters passive mode, creates missing
 * folders, skips files that already exist, stores new ones, and leaves its log in the public
 * remoteFile field as well as returning it.
 */
package com.fenrozo;

import android.app.Activity;
import android.os.StrictMode;

import java.io.FileInputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class DMTftp
extends Activity
{
	public String localFile;
	public String remoteFile = "empty\n";


	public DMTftp()
	{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	      .detectDiskReads()
	      .detectDiskWrites()
	      .detectNetwork()  // 这里可以替换为detectAll() 就包括了磁盘读写和网络I/O
	      .penaltyLog() //打印logcat，当然也可以定位到dropbox，通过文件保存相应的log
	      .build();
		StrictMode.setThreadPolicy(policy); 
		StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()
	      .detectLeakedSqlLiteObjects() //探测SQLite数据库操作
	      .detectLeakedClosableObjects() //探测应该关闭的资源对象
	      .penaltyLog() //打印logcat
	      .build();
		StrictMode.setVmPolicy(vmpolicy);
	}

	public String ftp(String localFile,
			String remoteFile)
	{
		// The host comes from the system property dmt.server.host; the fallback is used only when
		// that property is unset.
		String hostName = System.getProperty("dmt.server.host", "203.0.113.10");
		String userName = "ftpuser";
		String password = "<FTP_PASSWORD>";

		String ret;
		try {
			// Any exception from the five-argument call becomes a returned string beginning
			// "failed to start.", so callers of this overload never see an exception.
			ret = ftp(hostName, userName, password, localFile, remoteFile);
		} catch (Exception e) {
			ret = "failed to start.\n" + e.getMessage();
		}
		return ret;
	}

	public String ftp(String hostName, 
			String userName, 
			String password,
			String localFile, 
			String remoteFile) 
					throws Exception 
			{
				String ret="";
				String base = "DMTData";
				// remoteFile needs at least two "/". For "A/B/f.ecg" this gives fileName "f.ecg",
				// dir "A/B", dir1 "A" and dir2 "B". With no slash, or only one, a substring call
				// throws. With more slashes, dir2 keeps the rest, e.g. "B/C".
				int POS = remoteFile.lastIndexOf("/");
				String fileName = remoteFile.substring(POS + 1);
				String dir = remoteFile.substring(0, POS);
				/*在Java里中文字符占两个字节，英文字符占一个字节。
				String变量是使用unicode编码，每个字符占2个字节。
				getBytes("gbk")就是使用GB编码，一个中文字符占两个字节，一个英文字符占一个字节。
				由于FTP网络传送时候使用的是ISO-8859-1编码，它是单字节的，所以需要逐个字符转换一下。*/
				dir = new String(dir.getBytes("gbk"), "iso-8859-1");
				int POS2 = dir.indexOf("/");
				String dir1 = dir.substring(0, POS2);
				String dir2 = dir.substring(POS2 + 1);
				FTPClient ftp = new FTPClient();
				FileInputStream input = null;
				FTPFile[] files;
				try {
					ftp.connect(hostName);
					ret += "connected. \n";
					ftp.login(userName, password);
					// The reply code is read after login, so a refused login fails the
					// positive-completion check below and is thrown.
					int reply = ftp.getReplyCode();
					ret += "login ok. \n";

					if (!FTPReply.isPositiveCompletion(reply))
						throw new Exception("reply " + reply);
					// Passive mode makes the client open the data connections itself.
					ftp.enterLocalPassiveMode();
					ret += ftp.getControlEncoding() + "\n";

					// The result of this change of directory is not checked. All paths below are
					// used relative to wherever the session now stands.
					ftp.changeWorkingDirectory(base);
					// 如果文件存在就返回
					files = ftp.listFiles(remoteFile);
					// The first existence check uses the full remote path, relative to the base
					// folder. Only when nothing is found does the code walk into dir1 and dir2.
					if (files != null && files.length != 0) 
					{
						ret += "existing: " + remoteFile
								+ "\n";
					} 
					else 
					{
						// 切换目录， 没有就新建目录
						// base/dir1/dir2/
						if (!ftp.changeWorkingDirectory(dir1)) {
							// The folder is created only when entering it fails, and is then
							// entered, so an existing folder is reused as it is.
							ftp.mkd(dir1);
							ftp.changeWorkingDirectory(dir1);
							ret += "dir = " + dir1 + "\n";
						}
						if (!ftp.changeWorkingDirectory(dir2)) {
							ftp.mkd(dir2);
							ftp.changeWorkingDirectory(dir2);
						}
						ret += "dir: " + ftp.printWorkingDirectory() + "\n";
						// 查询文件是否存在
						files = ftp.listFiles(fileName);
						if (files != null && files.length != 0) {
							ret += "existing: " + remoteFile
									+ "\n";
						} 
						else 
						{
							// Binary mode sends the file bytes unchanged, not as text lines.
							ftp.setFileType(FTP.BINARY_FILE_TYPE);
							input = new FileInputStream(localFile);
							// create local file to the server
							boolean res = ftp.storeUniqueFile(fileName, input);
							input.close();
							// storeUniqueFile sends the FTP STOU command, so the server may give
							// the stored file a name of its own choosing.
							if (res)
								ret += "Success to upload file.\n" + remoteFile
										+ "\n";
							else
								ret += "failed uploading " + remoteFile
										+ "\n";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The log is replaced by the failure message, and the exception is rethrown.
					// The finally block still runs afterwards, so the remoteFile field ends up
					// holding the failure message plus the closing text.
					ret = "login failed: " + e.getMessage();
					this.remoteFile = ret;
					throw e;
				} finally {
					try {
						if (ftp.isConnected()) {
							ftp.logout();
							ftp.disconnect();
						}
						ret += "byebye.";
					} catch (Exception e) {
						ret += "closing failed: " + e.getMessage();
					}
					// Runs on both success and failure, so the field always holds the latest log,
					// including the logout result.
					this.remoteFile = ret;
				}
				// The returned value is the field, which at this point equals ret.
				return this.remoteFile;
			}

	public String ftpList(String hostName, 
			String userName, 
			String password,
			String localFile, 
			String remoteFile) 
					throws Exception 
			{
				String ret="";
				String base = "DMTData";
				FTPClient ftp = new FTPClient();
				try 
				{
					ftp.connect(hostName);
					ret += "connected. \n";
					ftp.login(userName, password);
					int reply = ftp.getReplyCode();
					ret += "login ok. \n";

					if (!FTPReply.isPositiveCompletion(reply))
						throw new Exception("reply " + reply);
					ftp.enterLocalPassiveMode();
					// Sets the GBK control encoding before listing, so the server's file names are
					// decoded as GBK text.
					ftp.setControlEncoding("GBK");

					ftp.changeWorkingDirectory(base);
					FTPFile[] files = ftp.listFiles();
					if( files==null )
					{
						ret = "no file";
					}
					else
					{
						ret = "File size: " + files.length+"\n";
						for(int i=0; i< files.length; i++)
						{
							ret += files[i].getName() + "\n";
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					ret = "login failed: " + e.getMessage();
					throw e;
				} 
				finally 
				{
					try {
						if (ftp.isConnected()) {
							ftp.logout();
							ftp.disconnect();
						}
						ret += "disconnect";
					} catch (Exception e) {
						ret += "closing failed: " + e.getMessage();
					}
				}
				// The field is only updated when no exception escaped. On failure it keeps its
				// earlier value.
				this.remoteFile = "Success\n" + ret;
				return ret;
			}


	/**
	 * Runs the two-argument upload and prints its log. Since the method is not named main, the JVM
	 * will not start the program from it.
	 */
	public static void main2(String[] args) {
		DMTftp ftpTest = new DMTftp();
		String ret="";
		try {
			ret = ftpTest.ftp("file1", "file2");
		} catch (Exception e) {
			ret = "nn" + e.getMessage();
		}
		System.out.println(ret);
	}

}

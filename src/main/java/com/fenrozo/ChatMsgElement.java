/*
 * Holds one chat line for display: sender type, nickname, timestamp and text, plus the local path,
 * remote path, creation time, size and transfer progress when the line carries a file. Each setter
 * returns the same object, so updates can be chained. The static helpers reshape a path that
 * contains an "ECG/" segment. convertFileDeliverFormat builds a fileType element whose content is
 * an escaped anchor tag, taking the link target from convertFileRemoteFormat and the link text
 * from convertFileMessageFormat.
 */
package com.fenrozo;

import com.fenrozo.service.xmpp.User;

import java.sql.Timestamp;
import java.util.Date;

public class ChatMsgElement {

	private User.UserType userType;
	private int userRealYear;
	private int userSex;
	/**
	 * Defaults to true, and both constructors overwrite it with their isComMsg argument.
	 */
	private boolean isComMsg = true;
	private boolean isFile = false;

	private String userNicName;
	private String msgTimestamp;
	private String context;
	
	private String fileLocalPath = null;
	private String fileElasticPath = null;
	private String fileCreateTime = null;
	private int fileTransferProgress = 101;
	private String fileSize = null;

	/**
	 * The short constructor leaves isFile false, the file fields null, progress at 101, and
	 * userRealYear and userSex at 0.
	 */
	public ChatMsgElement(User.UserType type, boolean isComMsg,
			String nicName, String time, String context) {

		this.userType = type;
		this.isComMsg = isComMsg;
		this.userNicName = nicName;
		this.msgTimestamp = time;
		this.context = context;
	}

	public ChatMsgElement( User.UserType type, boolean isComMsg,
			boolean isFile, String nicName, String time, String context,
			String locPath, String elaPath, String createTime,
			int progress, String fileSize) {

		this.userType = type;
		this.isComMsg = isComMsg;
		this.isFile = isFile;
		this.userNicName = nicName;
		this.msgTimestamp = time;
		this.context = context;
		this.fileLocalPath = locPath;
		this.fileElasticPath = elaPath;
		this.fileCreateTime = createTime;
		this.fileTransferProgress = progress;
		this.fileSize = fileSize;
	}

	public User.UserType getUserType() {
		return userType;
	}

	/**
	 * Returning this lets calls be chained, as in setUserType(t).setSex(s).
	 */
	public ChatMsgElement setUserType(User.UserType type) {
		this.userType = type;
		return this;
	}

	public int getRealYear() {
		return userRealYear;
	}

	public ChatMsgElement setRealYear(int year) {
		this.userRealYear = year;
		return this;
	}

	public int getSex() {
		return userSex;
	}

	public ChatMsgElement setSex(int sex) {
		this.userSex = sex;
		return this;
	}

	public boolean getMsgType() {
		return isComMsg;
	}

	public ChatMsgElement setMsgType(boolean isComMsg) {
		this.isComMsg = isComMsg;
		return this;
	}
	
	public boolean GetIsFile()
	{
		return isFile;
	}
	
	public ChatMsgElement SetIsFile(boolean isFile)
	{
		this.isFile = isFile;
		return this;
	}

	public String getUserNicname() {
		return userNicName;
	}

	public ChatMsgElement setUserNicname(String nicName) {
		this.userNicName = nicName;
		return this;
	}

	public String getMsgTimestamp() {
		return msgTimestamp;
	}

	public ChatMsgElement setMsgTimestamp(String time) {
		this.msgTimestamp = time;
		return this;
	}

	public String getContext() {
		return context;
	}

	public ChatMsgElement setContext(String context) {
		this.context = context;
		return this;
	}

	public ChatMsgElement setLocalPath(String locPath) {
		this.fileLocalPath = locPath;
		return this;
	}
	
	public String getFileLocalPath() {
		return fileLocalPath;
	}
	
	public String getFileElasticPath() {
		return fileElasticPath;
	}
	
	public ChatMsgElement setFileElasticPath(String elaPath) {
		this.fileElasticPath = elaPath;
		return this;
	}
	public int getTransferProgress() {
		return fileTransferProgress;
	}
	
	public ChatMsgElement setFileTransferProgress(int progress) {
		this.fileTransferProgress = progress;
		return this;
	}
	
	public String getFileCreateTime() {
		return fileCreateTime;
	}
	
	public ChatMsgElement setFileCreateTime(String createTime) {
		this.fileCreateTime = createTime;
		return this;
	}
	
	public String getFileSize() {
		return fileSize;
	}
	
	public ChatMsgElement setFileSize(String fileSize) {
		this.fileSize = fileSize;
		return this;
	}
	
	@Override
	public String toString() {
		// Covers only the paths, creation time, nickname and timestamp; a null field prints as
		// "null".
		String buffer = "";
		
		buffer += "fileElasticPath =" + this.fileElasticPath + ";";
		buffer += "fileLocalPath =" + this.fileLocalPath + ";";
		buffer += "fileCreateTime =" + this.fileCreateTime + ";";
		buffer += "userNicName =" + this.userNicName + ";";
		buffer += "msgTimestamp =" + this.msgTimestamp + ";";
		
		return buffer;
	}
	
	public static String convertFileDeliverFormat(String strFilePath)
	{
		String strDeliverInfo = null;
		// Uses the current time, printed by Timestamp.toString in the JDBC yyyy-mm-dd hh:mm:ss.f
		// form.
		Timestamp timestamp = new Timestamp(new Date().getTime());
		
		String strRemote = convertFileRemoteFormat(strFilePath);
		// Forward slashes become backslashes, so the href reads as a "..\" relative path with
		// backslash separators.
		strRemote = strRemote.replace("/", "\\");
		String strShow = convertFileMessageFormat(strFilePath);
		
		String strMsg = "<a href=\"..\\" + strRemote + "\">" + strShow + "</a>";

		// "&" is escaped first, so the ampersands in the "&lt;" and "&quot;" added afterwards are
		// not escaped a second time.
		strDeliverInfo = "<fileType" + " "
				+ "time=\"" + timestamp.toString() + "\"" + " "
				+ "content=\"" + strMsg.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"" + "/>";

		return strDeliverInfo;
	}
	
	
	public static String convertFileMessageFormat(String strMsg)
	{
		// Needs a "-" after "ECG/", then at least two "/" and a ".ECG"; otherwise a substring call
		// throws. For "x/ECG/A-B/C/D_E-F.ECG", this step gives "B/C/D_E-F.ECG", and the first
		// slash then becomes a space, giving "B C/D_E-F.ECG".
		String strDisplay = strMsg.substring(strMsg.indexOf("-", strMsg.indexOf("ECG/"))+1);
		int posSlash = strDisplay.indexOf("/");
		strDisplay = strDisplay.substring(0, posSlash) + " " + strDisplay.substring(posSlash+1);
		
		// Continuing the example, the part after the remaining slash is "D_E-F.ECG". It becomes "D
		// E:F" once underscores turn to spaces, dashes to colons and the text is cut at ".ECG".
		String strDst = strDisplay.substring(strDisplay.indexOf("/")+1);
		strDst = strDst.replace("_", " ");
		strDst = strDst.replace("-", ":");
		int posEcp = strDst.indexOf(".ECG");		
		strDst = strDst.substring(0, posEcp);

		// The part before the slash is "B C", so the result is "B C-D E:F".
		String strDst2 = strDisplay.substring(0, strDisplay.indexOf("/"));
		return strDst2 + "-" + strDst;
	}
	
	public static String convertFileDisplayFormat(String strFilePath)
	{
		String strDisplay = "";
		// If the path has no "ECG/", pos goes from -1 to 3, and the first three characters are
		// simply dropped.
		int pos = strFilePath.indexOf("ECG/");
		pos += 4;
		strDisplay = strFilePath.substring(pos);
		
		return strDisplay;
	}
	
	public static String convertFileRemoteFormat(String strRemote)
	{
		// Needs at least two "-" after "ECG/", or substring(0, -1) throws. For
		// "x/ECG/A-B/C/D_E-F.ECG": drop "ECG/" to get "A-B/C/D_E-F.ECG", and mark the second dash
		// with "*" to get "A-B/C/D_E*F.ECG".
		String strDisplay = strRemote.substring(strRemote.indexOf("ECG/"));
		strDisplay = strDisplay.replace("ECG/", "");
		int posFirst = strDisplay.indexOf("-");
		int pos = strDisplay.indexOf("-",posFirst+1);
		strDisplay = strDisplay.substring(0, pos)+"*"+strDisplay.substring(pos+1);
		// The example then loses its underscores and remaining dashes, becoming "AB/C/DE*F.ECG",
		// and the marker turns back into a dash, giving "AB/C/DE-F.ECG". Any "*" already in the
		// path also ends up as "-".
		strDisplay = strDisplay.replace("_", "");
		strDisplay = strDisplay.replace("-", "");
		strDisplay = strDisplay.replace("*", "-");
		
		return strDisplay;
	}
}

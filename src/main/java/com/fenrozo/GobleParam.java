/*
 * Keeps process-wide static state for waveform viewing. This covers control file names, the file's
 * time parts, the current begin and end, sample and line counts, screen size, analysis results
 * such as heart rate, and display settings. It also holds permission flags and the last file path.
 * Apart from the public colorResult fields, every field is private behind a plain getter and
 * setter with no range checks or synchronization. Any caller's write is therefore seen by all
 * later readers in the process.
 */
package com.fenrozo;

public class GobleParam {
	
	private static int fielSec;
	private static int fileHour;
	private static int fileMin;
	private static String m_ctrFilename;
	private static String m_ctrFile1;
	private static String m_ctrFile2;
	private static String m_ctrFile3;
	private static long sCurBegin;
	private static long sCurEnd;
	private static long sSamplePerLine;
	private static long sTotalDataLen;
	/**
	 * These three start at 0 explicitly; the other numeric fields also read as 0 until they are
	 * set.
	 */
	private static long sTotalLine = 0;
	private static long sMaxMoveLine = 0 ;
	private static long sMaxUpDownLine = 0 ;
	private static int ClusterSecWidth;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Starts as a new DataTime, so GetDataTime returns null only after SetDataTime(null).
	 * SetDataTime stores the caller's object itself, so later changes to that object show up here.
	 */
	private static DataTime fileDataTime = new DataTime();
	/**
	 * Null until SetuserNameFile runs, as are m_ctrFilename and the three m_ctrFile fields.
	 */
	private static String userNameFile;
	private static boolean disturbeFlag;
	private static int  RAresult; 
	private static int HR;				//心率
	private static int mainWaveLength;	//主波幅值
	/**
	 * These defaults hold until setGain, setSampleRate or setSpeed replaces them; Cof reads 0.0f
	 * until setCof is called.
	 */
	private static int M_Gain = 50;		//增益
	private static int SampleRate = 200;	//采样率
	private static int Speed = 1;			//走纸速度
	private static float Cof;	// 高频高通系数
	/**
	 * Starts as an empty string rather than null, so callers can use it without a null check
	 * unless SetLastFilePath stores null.
	 */
	private static String mLastFilePath = "";	// Save Last File Path
	
	// 用户权限控制
	private static boolean m_bAnalysisAble = false;
	private static boolean m_bAnalysisBackDoor = false;
	
	public static boolean GetAnalysisBackDoor(){
		return m_bAnalysisBackDoor;
	}
	
	public static void SetAnalysisBackDoor(boolean analysisBackDoor){
		m_bAnalysisBackDoor =analysisBackDoor;
	}
	
	public static boolean GetAnalysisAble(){
		return m_bAnalysisAble;
	}
	
	public static void SetAnalysisAble(boolean analysisable){
		m_bAnalysisAble = analysisable;
	}
	
	//AnalysisResult Mod 
	public static byte colorResult = 0;
	public static byte colorResultStorage = 0;
	
	
	public static String GetuserNameFile(){
		return userNameFile;
	}
	
	public static void SetuserNameFile(String userNamefile){
		userNameFile =userNamefile;
	}
	
	
	public static String GetctrFilename() {
		return m_ctrFilename;
	}
	
	public static void SetctrFilename(String m_ctrfilename) {
		m_ctrFilename = m_ctrfilename;
	}

	public static String GetctrFile3() {
		return m_ctrFile3;
	}

		
	
	public static void SetctrFile3(String m_ctrfile3) {
		m_ctrFile3 = m_ctrfile3;
	}

	public static String GetctrFile2() {
		return m_ctrFile2;
	}

	public static void SetctrFile2(String m_ctrfile2) {
		m_ctrFile2 = m_ctrfile2;
	}

	public static String GetctrFile1() {
		return m_ctrFile1;
	}

	public static void SetctrFile1(String m_ctrfile1) {
		m_ctrFile1 = m_ctrfile1;
	}	
	
	
	public static long GetCurEnd() {
		return sCurEnd;
	}

	public static void SetCurEnd(long curEnd) {
		sCurEnd = curEnd;
	}
	
	public static long GetCurBegin() {
		return sCurBegin;
	}
	
	public static void SetCurBegin(long curBegin) {
		sCurBegin = curBegin;
	}

	public static long GetSamplePerLine() {
		return sSamplePerLine;
	}
	
	public static void SetSamplePerLine(long samplePerLine) {
		sSamplePerLine = samplePerLine;
	}
	
	public static long GetTotalDataLen() {
		return sTotalDataLen;
	}

	public static void SetTotalDataLen(long totalDataLen) {
		sTotalDataLen = totalDataLen;
	}
	
	public static long GetTotalLine(){
		return sTotalLine;
	}
	
	public static void SetTotalLine(long totalLine) {
		sTotalLine = totalLine;
	}
	
	public static long GetMaxMoveLine(){
		return sMaxMoveLine;
	}
	
	public static void SetMaxMoveLine(long maxMoveLine) {
		sMaxMoveLine = maxMoveLine;
	}

	public static long GetMaxUpDownLine(){
		return sMaxUpDownLine;
	}
	
	public static void SetMaxUpDownLine(long maxUpDownLine) {
		sMaxUpDownLine = maxUpDownLine;
	}
	
	
	public static int GetfileHour() {
		return fileHour;
	}
	
	public static void SetfileHour(int filehour) {
		fileHour = filehour;
	}
	
	public static int GetfileMin() {
		return fileMin;
	}
	
	public static void SetfileMin(int filemin) {
		fileMin = filemin;
	}
	
	public static int GetfielSec() {
		return fielSec;
	}
	
	public static void SetfielSec(int filesec) {
		fielSec = filesec;
	}
	
	
	public static DataTime GetDataTime() {
		return fileDataTime;
	}
	
	public static void SetDataTime(DataTime dataTime) {
		fileDataTime = dataTime;
	}
	
	public static int GetClusterSecWidth() {
		return ClusterSecWidth;
	}
	
	public static void SetClusterSecWidth(int width) {
		ClusterSecWidth = width;
	}
	
	public static int GetScreenWidth(){
		return screenWidth;
	}
	
	public static int GetScreenHeight() {
		return screenHeight;
	}
	

	public static void SetScreenWidth(int width) {
		screenWidth = width;
	}
	
	public static void SetScreenHeight(int height) {
		screenHeight = height;
	}
	
	public static boolean GetdisturbeFlag(){
		return disturbeFlag;
	}
	
	public static void SetdisturbeFlag(boolean disturflag) {
		disturbeFlag = disturflag;
	}
	
	public static int GetRAresult(){
		return RAresult;
	}
	
	public static void SetRAresult(int raresult) {
		RAresult = raresult;
	}
	
	public static int GetHR(){
		return HR;
	}
	
	public static void SetHR(int hr) {
		HR = hr;
	}
	
	public static int GetMainWaveLength(){
		return mainWaveLength;
	}
	
	public static void SetMainWaveLength(int waveLength){
		mainWaveLength = waveLength;
	}
	
	
	public static int getSpeed(){
		return Speed;
	}
	public static void setSpeed(int speed){
		Speed = speed;
	}
	
	public static int getSampleRate(){
		return SampleRate;
	}
	
	public static void setSampleRate(int sampleRate){
		SampleRate = sampleRate;
	}
	
	public static float getCof(){
		return Cof;
	}
	
	public static void setCof(float cof){
		Cof = cof;
	}
	
	public static int getGain(){
		return M_Gain;
	}
	
	public static void setGain(int m_Gain){
		M_Gain= m_Gain;
	}
	
	// Save Last Find File Path
	public static void SetLastFilePath(String filePath){
		mLastFilePath = filePath;
	}
	
	public static String GetLastFilePath(){
		return mLastFilePath;
	}
	
}

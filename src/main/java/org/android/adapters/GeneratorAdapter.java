/*
 * Loads an ECG recording, prepares it for on-screen display and beat analysis, and can render a
 * PNG report. OpenECGFile reads a window of samples into dataBufferCh1, and DataChange filters and
 * resamples it into dataRaw and fills dataPQRSTRaw with the mean beat after running EcgAnalyze.
 * The thread from startSampling hands those arrays to the shared VertexHolder whenever bRun is
 * false. Paging, speed and scale calls move or refill the window and then clear bRun so the new
 * data gets pushed. Window positions, rates and results live in GobleParam, which every method
 * reads and updates.
 */
package org.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.fenrozo.DataTime;
import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.FileOperation;
import com.fenrozo.Global;
import com.fenrozo.GobleParam;
import com.fenrozo.R;
import com.fenrozo.VertexHolder;
import com.fenrozo.activity.Main$ECGViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.android.analyze.EcgAnalyze;
import org.evvelor.CFilterPowerLineInterference;

public class GeneratorAdapter{
	public static int m_TempBaseline=0;
	/**
	 * Static template beat, filled by DataChange only when the view activity reports a template;
	 * values are scaled by the current coefficient.
	 */
	public static int[] dataTempRaw=new int[800];// 模板数据
	private  FileOperation m_FOP = new FileOperation();
	/**
	 * False means the sampling thread must push fresh data to VertexHolder; the thread sets it
	 * back to true after the push.
	 */
	private  boolean bRun = false;
	private  String mFileName = "";
	private  int m_Len;
	private  int mMainZoom=1,mMainMove,mPQRSTMove;
	/**
	 * Number of display points for all lines together; it sizes dataRaw once in the constructor.
	 */
	public int BLOCK_SIZE=0;
	public  int[] dataBufferCh1=null;//数据缓存
	/**
	 * Resampled, scaled display points; the first mWaveSpeedLen entries are valid after
	 * DataChange.
	 */
	long[] dataRaw=null;
	int[] dataPQRSTRaw=new int[800];
	int[] DataPQRs=null;

	private VertexHolder mVertexHolder;
	private boolean bMainWaveReflesh = false,bPQRSTWaveReflesh=false;
	private EcgAnalyze mEcgAny=null;
	/**
	 * Count of valid points written into dataRaw by the last DataChange.
	 */
	private int mWaveSpeedLen;
	boolean mbWaveBegin,mbWaveEnd;
	boolean m_zeroButton = false;
	public boolean m_bRemovePLI = false;
	CFilterPowerLineInterference m_CFilterPowerLineInterference = new CFilterPowerLineInterference();
	/**
	 * Samples held in dataBufferCh1 for one screen, recomputed by AllocBuffer from speed and
	 * sample rate.
	 */
	public static int mWaveLen;

	/**
	 * The filter starts at 200 samples per second with 50 Hz mains and the first harmonic;
	 * OpenECGFile resets the rate to the file's rate before use.
	 */
	public GeneratorAdapter(){
		m_CFilterPowerLineInterference.SetDataRate(200);
		m_CFilterPowerLineInterference.SetPowerFrequency(50);
		m_CFilterPowerLineInterference.SetHarmonicOrder(1);
		m_CFilterPowerLineInterference.SetHarmonicPole(CFilterPowerLineInterference.FILTER_PLI_POLE_BOTH);
		m_CFilterPowerLineInterference.Init();
		BLOCK_SIZE=GobleParam.GetMainWaveLength()*ECG.LINENUM;
		dataRaw=new long[BLOCK_SIZE];
		mVertexHolder =VertexHolder.getVertexholder();
	}
	/**
	 * Returns null without drawing when no node is open; otherwise the PNG path, which is returned
	 * even if writing throws.
	 */
	public String SavePNG(float begin, Context context,String strDoctorRemind,String strAnalyse,String strRemind){
		String filePath = null;
		if(ECGTreeNode.currOpenNode == null)
		    return filePath;		
		//创建图片的绘制
		int w = GobleParam.GetScreenWidth();
		int h = GobleParam.GetScreenHeight();
		Bitmap Bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas bgCanvas = new Canvas(Bmp);
		Paint paint = new Paint();
		paint.setTextSize(20);
		//绘制背景，在居中的位置绘制标题。
		bgCanvas.drawColor(Color.WHITE);
		paint.setColor(Color.BLACK);
		String logotext = "ECG Report";
		bgCanvas.drawText(logotext, w /2, 20 , paint);
		
		//绘制红色背景网格
		paint.setColor(Color.RED);
		// Solid red lines every 40 px form the major grid, and translucent red lines every 8 px
		// below form the minor grid.
		for (int i = 0; i < h; i += 40){			//绘制网格
			bgCanvas.drawLine(0, i, w, i, paint);
		}
		
		for (int i = 0; i < w; i += 40){
			bgCanvas.drawLine(i, 0, i, h, paint);
		}
		
		paint.setColor(0x44FF0000);
		for (int i = 0; i < h; i += 8){					//绘制网格
			bgCanvas.drawLine(0, i, w, i, paint);
		}
		
		for (int i = 0; i < w; i += 8){
			bgCanvas.drawLine(i, 0, i, h, paint);
		}
		//绘制波形
		paint.setColor(Color.BLUE);
		// Row i starts at dataRaw[i * main wave length] with baseline 80 + WAVEHEIGHT * i shifted
		// up by the main offset. A segment is drawn only if both ends fall inside the bitmap
		// height and the sample index is below the total data length.
		for (int i = 0; i  < ECG.LINENUM; ++i){
			int originY = 80 + ECG.WAVEHEIGHT * i - mMainMove;
			for (int j = 0; j < GobleParam.GetMainWaveLength() - 1; ++j){	
				
				float ptY = (float) (originY - dataRaw[j + GobleParam.GetMainWaveLength() * i]);							
				float ptYn = (float) (originY - dataRaw[j + GobleParam.GetMainWaveLength() * i + 1]);				
				if ((ptY > 0 && ptY < h) &&  (ptYn > 0 && ptYn < h)
					&& ( j + GobleParam.GetMainWaveLength() * i < GobleParam.GetTotalDataLen())){
					bgCanvas.drawLine(j, ptY, j + 1, ptYn, paint);
				}
			}
		}
		//绘制时间
		paint.setColor(Color.BLACK);
		int y = 20;
		float period;
		// Seconds covered by one line; for example, 1000 samples per line at 200 Hz gives 5 s, so
		// each row label spans begin + i*5 to begin + (i+1)*5.
		period = (float)GobleParam.GetSamplePerLine() / (float) GobleParam.getSampleRate();	
			for(int i=0;i<ECG.LINE_PER_FRAME + 1;i++)
			{
				int textY = y + i * ECG.WAVEHEIGHT;
				if( (i * period + begin) >= 0 && (i * period + begin < GobleParam.GetTotalDataLen() / GobleParam.getSampleRate()))
				{
					String strTime = DataTime.GetTimeRandStr((int)(i * period + begin), (int)((i + 1) * period + begin));
					bgCanvas.drawText(strTime, 0, textY, paint);	
				}

			}
		//绘制pqrst
		int pqrstOriginY = 160 + mPQRSTMove;
		// The mean beat is drawn right of the main wave at 400/rate px per sample, for example 2
		// px at 200 Hz. Multiplying before dividing keeps fractional steps from truncating to
		// zero.
		for (int i = 0; i  < EcgAnalyze.RR; ++i){
				bgCanvas.drawLine(i * 400/  GobleParam.getSampleRate() + GobleParam.GetMainWaveLength(), pqrstOriginY-dataPQRSTRaw[i], 
						(i + 1) * 400/GobleParam.getSampleRate()+ GobleParam.GetMainWaveLength(), pqrstOriginY-dataPQRSTRaw[i + 1], paint);
		}
	
		//绘制信息
		float startDetailHeight = h / 2;
		final int lineHeight = 30;
		
		DataTime time = new DataTime();
		time.setDataTime(GobleParam.GetTotalDataLen() / GobleParam.getSampleRate());
		String totalTime = context.getString(R.string.recordLength) + time.time;
		
		ECGInfo ecgInfo = new ECGInfo(ECGTreeNode.currOpenNode.fullPath);
		
		String strUserName = context.getString(R.string.name) + ecgInfo.getUserName();
		String strRecordTime = context.getString(R.string.recordTime) + ECGTreeNode.currOpenNode.getFormatNameWithYearMon();
		String strHR = "HR:" + GobleParam.GetHR();
		bgCanvas.drawText(strUserName, GobleParam.GetMainWaveLength(), startDetailHeight, paint);
		startDetailHeight += lineHeight;
		
		bgCanvas.drawText(strRecordTime, GobleParam.GetMainWaveLength(), startDetailHeight, paint);
		startDetailHeight += lineHeight;
		
		bgCanvas.drawText(totalTime, GobleParam.GetMainWaveLength(), startDetailHeight, paint);
		startDetailHeight += lineHeight;
		
		bgCanvas.drawText(strHR, GobleParam.GetMainWaveLength(), startDetailHeight, paint);
		startDetailHeight += lineHeight;
		
		if (GobleParam.GetAnalysisAble() || GobleParam.GetAnalysisBackDoor()) {
			int color = ECG.GetLevelColor(ecgInfo.getDiagnoseLevel());
			// Inverts the RGB bits and forces full alpha so text contrasts with the box; for
			// example, red 0xFFFF0000 gives cyan 0xFF00FFFF.
			int foreground =  ~color | 0xFF000000; 
			paint.setColor(color);		
			paint.setStyle(Paint.Style.FILL);
			bgCanvas.drawRect(GobleParam.GetMainWaveLength(), startDetailHeight - lineHeight, w, startDetailHeight + 90, paint);
			paint.setColor(foreground);
			
			bgCanvas.drawText(strDoctorRemind, GobleParam.GetMainWaveLength(), startDetailHeight , paint);
			startDetailHeight += lineHeight;
			bgCanvas.drawText(strAnalyse, GobleParam.GetMainWaveLength(), startDetailHeight , paint);							
			startDetailHeight += lineHeight;
			bgCanvas.drawText(strRemind, GobleParam.GetMainWaveLength(), startDetailHeight , paint);						
			startDetailHeight += lineHeight;						
		}
		// Colons in the record name become spaces so the name can be used in a file name.
		filePath = Global.PNG_DIR
					+ "/"
					+ ECGTreeNode.currOpenNode.getFormatNameWithYearMon().replace(":", " ")
					+ ".png";
		File pngFile = new File(filePath);
		FileOutputStream out;
		try {			
			out = new FileOutputStream(pngFile);   
			Bmp.compress(Bitmap.CompressFormat.PNG, 90, out);   //保存
			out.flush();
			out.close();  
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return filePath;
	}
	
	/*打开文件*/
	public  void OpenECGFile(String fileName){
		m_CFilterPowerLineInterference.SetDataRate(GobleParam.getSampleRate());
		m_CFilterPowerLineInterference.Init();
		mFileName = fileName;	
		// Before switching files, the open file's result byte is written back at offset 57 so the
		// previous choice is kept.
		if(m_FOP.isOpen)
		{
			try {
				m_FOP.m_rFile.seek(57);
				m_FOP.m_rFile.write(GobleParam.colorResultStorage);
				m_FOP.FileClose();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (m_FOP.FileOpen(mFileName, "rw")){
			
			try {
				m_FOP.m_rFile.seek(57);	
				// Stored result values above 4 are treated as invalid and reset to 0.
				GobleParam.colorResultStorage=m_FOP.m_rFile.readByte();
				if(GobleParam.colorResultStorage>4)
					GobleParam.colorResultStorage=0;
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Each sample takes 4 bytes after the header, so the sample count is (length -
				// header) / 4.
				GobleParam.SetTotalDataLen((m_FOP.m_rFile.length() - ECG.ECG_FILE_HEAD_LEN) / 4);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//alloc buffer
			AllocBuffer();
			//read data
			GobleParam.SetCurBegin(32);			
			m_Len = m_FOP.ReadData(dataBufferCh1, 32, dataBufferCh1.length, 0);
			GobleParam.SetCurEnd(GobleParam.GetCurBegin() + m_Len);
			
			DataPQRs=new int[GobleParam.getSampleRate()*2];
			
			mEcgAny = new EcgAnalyze();
			mEcgAny.initAnalysis(GobleParam.getSampleRate(), m_Len);
			DataChange(m_Len);
			mMainMove=0;
			mVertexHolder.SetPQRSTMove(0);
		}
		else
			Log.e("open file faild!", "------------------");
		

		// Clearing bRun makes the sampling thread push the newly prepared arrays.
		bRun = false;
	
	}
	private void DataChange(int dataLen)
	{					
		if(dataLen>0)
		{
			for(int i=0;i<dataLen;i++)
			{
			// Power line filtering is applied in place, only when enabled and the rate is above
			// 100 Hz.
			if (m_bRemovePLI && GobleParam.getSampleRate() > 100)
			{
				dataBufferCh1[i] =(int)m_CFilterPowerLineInterference.Filter(dataBufferCh1[i]);
			}
			}
				
			int dataSum=0;
			Main$ECGViewActivity.TempWaveFlag=false;
			mEcgAny.ResetParam(dataLen);
			// Input samples averaged into one display point, 2^(2-speed)*rate/400. This equals
			// mWaveLen/BLOCK_SIZE from AllocBuffer, so a full window fills dataRaw exactly; for
			// example, speed 0 at 200 Hz averages 2 samples. When it is 0, the other branch
			// interpolates instead.
			int average=(1<<(2-GobleParam.getSpeed()))*GobleParam.getSampleRate()/200/2;

			if(average>0)
			{

				for(int i=0;i<dataLen;i++)
				{
					dataSum+=dataBufferCh1[i]*GobleParam.getCof();
					if(i%average==average-1)  
					{
						// Samples left over after the last full group are not written.
						dataRaw[i/average]=dataSum/average;
						dataSum=0;
					}
				}
				mWaveSpeedLen=dataLen/average;
			}			
			else{
				// Display points per input sample, the inverse of the averaging factor; for
				// example, speed 2 at 200 Hz gives 400/200/1 = 2. Each pair of samples is then
				// joined by inserti linearly spaced points.
				int inserti=400/GobleParam.getSampleRate()/(1<<(2-GobleParam.getSpeed()));
				for(int i=0;i<dataLen-1;i++)
				{
					{
						int add=(int)((dataBufferCh1[i+1]*GobleParam.getCof()-dataBufferCh1[i]*GobleParam.getCof())/inserti);
						for(int j=0;j<inserti;j++)
							dataRaw[i*inserti+j]=(long) (dataBufferCh1[i]*GobleParam.getCof()+j*add);
					}
				}
				mWaveSpeedLen=dataLen*inserti;
			}
			// Analysis runs in stages: a 2 s warm-up pass, a second pass that stops once EOcount
			// exceeds 2, a full pass, position recheck, heart rate, rhythm classification and beat
			// clustering.
			mEcgAny.initAnalysis(GobleParam.getSampleRate(), dataLen);						
			for(int i=0;i<GobleParam.getSampleRate()*2-1;i++)
			{
					mEcgAny.practic_flowData(dataBufferCh1[i], i,dataLen);//预处理 2s
			}
			mEcgAny.EOcount=0;
		for(int i=0;i<dataLen;i++)
			{
				mEcgAny.practic2_flowData(dataBufferCh1[i], i,dataLen);

				if(mEcgAny.EOcount>2)
				break;
			}
		    for(int i=0;i<dataLen;i++)
			{
				mEcgAny.flowData(dataBufferCh1[i], i,dataLen);
			}
			

				

			mEcgAny.reCheckPos(dataBufferCh1, dataLen);
			mEcgAny.m_clusterChange = true;
			mEcgAny.calculateHR(dataLen);
	
			GobleParam.SetHR(mEcgAny.HR);
			
			mEcgAny.InitClassifyPQR(dataBufferCh1, 0.8f, m_zeroButton, dataLen,(int)(0.2*GobleParam.getSampleRate()));
			mEcgAny.GetPickPower(dataBufferCh1);
			mEcgAny.RhythmAnalysis(dataBufferCh1, false, dataLen);
			GobleParam.SetRAresult(mEcgAny.RAresult);

			mEcgAny.vCluster.clear();
			mEcgAny.ClassifyPQRST(dataBufferCh1, 0.95f, false, dataLen,EcgAnalyze.RR);
			// More than four beat clusters marks the recording as disturbed.
			if(mEcgAny.vCluster.size()>4)
				GobleParam.SetdisturbeFlag(true);
			else
				GobleParam.SetdisturbeFlag(false);
			// Copies at most RR points and never past index 799, the size of dataPQRSTRaw.
			for( int i=0;i<EcgAnalyze.RR&&i<=799;i++)
			{
				dataPQRSTRaw[i]=(int)(EcgAnalyze.NewmainMeanWave[i]*GobleParam.getCof());
			}
			if(Main$ECGViewActivity.TempWaveFlag)
			{
				for(int i=0;i<Main$ECGViewActivity.TemleRRlen;i++)
				{
					dataTempRaw[i]=(int)(Main$ECGViewActivity.m_TempleData[i]*GobleParam.getCof());
				}		
				m_TempBaseline=(int) (Main$ECGViewActivity.tempBase*GobleParam.getCof());
			}
			if(!Main$ECGViewActivity.TempWaveFlag)
			{
				// Without a template, its display offset is reset to 0.
				Main$ECGViewActivity.Tempoffsetmove=0;
			}
		}
	}
		
	/**
	 * Starts a thread that never exits; every 20 ms it applies pending offset or zoom changes and
	 * pushes the whole data set when bRun is false.
	 */
	public  void startSampling(){
		new Thread(){
			@Override
			public void run() {	
				while(true){
					try {
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(bMainWaveReflesh){
						mVertexHolder.SetMainMove(mMainMove);
						mVertexHolder.SetMainZoom(mMainZoom);
						mVertexHolder.ReflashMainWave();
						bMainWaveReflesh = false;
					}
					if (bPQRSTWaveReflesh){
						mVertexHolder.SetPQRSTMove(mPQRSTMove);
						mVertexHolder.ReflashPQRST();
						bPQRSTWaveReflesh = false;
					}
					if(!bRun){
						mVertexHolder.SetMainMove(mMainMove);
						mVertexHolder.SetMainZoom(mMainZoom);
						mVertexHolder.put(dataRaw, dataPQRSTRaw, mWaveSpeedLen,EcgAnalyze.RR);
						bRun = true;
					}
				}	
			}
		}.start();	
	}
	
	public boolean IsRunning(){
		return bRun;
	}
	
	public  void SetCof(float f){

		// Recomputes only after a file has been opened, since mFileName stays empty until then.
		if(!mFileName.equals("")){
			DataChange(m_Len);
		}
		bRun = false;
	}
	
	/**
	 * Reallocates the window for the new speed, then rereads it from the current start so
	 * dataBufferCh1 matches the new mWaveLen.
	 */
	public  void SetSpeed(){
		AllocBuffer();
		if((m_FOP != null) && (m_FOP.isOpen)){
			m_Len = m_FOP.ReadData(dataBufferCh1, GobleParam.GetCurBegin(), dataBufferCh1.length, 0);
			GobleParam.SetCurEnd(GobleParam.GetCurBegin() + m_Len);
			DataChange(m_Len);
			bRun = false;
		}
	}
	
	public  void SetMainOffset(int offset){	
		mMainMove = offset;
	}
	
	public  void SetMainZoom(int mZoom){
		mMainZoom = mZoom;
	}
	
	public  void SetPQRSTOffset(int offset){
		mPQRSTMove = offset;
	}
	
	/**
	 * Sets the flag the sampling thread polls, so VertexHolder is updated within about 20 ms.
	 */
	public  void setMainMoveReflash(int offset){
		SetMainOffset(offset);
		bMainWaveReflesh = true;
	}
	
	public void setZoomReflash(int mZoom){
		SetMainZoom(mZoom);
		bMainWaveReflesh = true;
	}
	
	public void setPQRSTWaveReflash(int offset){
		SetPQRSTOffset(offset);
		bPQRSTWaveReflesh = true;
	}
	
	/*
	 * 字节左移，知道最后一页
	 */
	public  void PageUp(int line){
		// Moves forward by whole lines, limited to the samples left before the end and rounded
		// down to whole lines. For example, with 1000 samples per line and 1500 left, PageUp(2)
		// moves 1000. The kept tail is shifted to the front and the freed end is read from the
		// file.
		int len = (mWaveLen / ECG.LINENUM) * line;
		int pageLen = mWaveLen;
		if(len > GobleParam.GetTotalDataLen() + 32L - GobleParam.GetCurEnd()){
			len = (int)(((GobleParam.GetTotalDataLen() + 32L - GobleParam.GetCurEnd()) / GobleParam.GetSamplePerLine()) * GobleParam.GetSamplePerLine());
		}
		for(int i = 0; i < (pageLen - len); ++i){
			dataBufferCh1[i] = dataBufferCh1[len + i];
		}
		GobleParam.SetCurBegin(GobleParam.GetCurBegin() + len);
		m_Len = m_FOP.ReadData(dataBufferCh1, GobleParam.GetCurEnd(), len, pageLen - len);
		GobleParam.SetCurEnd(GobleParam.GetCurEnd() + m_Len);
		DataChange((int)(GobleParam.GetCurEnd() - GobleParam.GetCurBegin()));
		bRun = false;
	}
	
	/*
	 * 字节右移，知道初始位置
	 */
	public  void PageDown(int line){
		// Moves back by whole lines, limited to the current start rounded down to whole lines. The
		// copy runs from the end backward so shifted samples are not overwritten before being
		// moved.
		int len = (mWaveLen / ECG.LINENUM) * line;
		int pageLen = mWaveLen;
		if(len > GobleParam.GetCurBegin()){
			len = (int)((GobleParam.GetCurBegin() / GobleParam.GetSamplePerLine()) * GobleParam.GetSamplePerLine());
		}
		
		for(int i = 0; i < (pageLen - len); i++){
			dataBufferCh1[pageLen - i - 1] = dataBufferCh1[pageLen - len - i - 1];
		}
		m_Len = m_FOP.ReadData(dataBufferCh1, GobleParam.GetCurBegin() - len, len, 0);
		// Both positions move by the count actually read, which can be less than len.
		GobleParam.SetCurBegin(GobleParam.GetCurBegin() - m_Len);
		GobleParam.SetCurEnd(GobleParam.GetCurEnd() - m_Len);
		DataChange((int)(GobleParam.GetCurEnd() - GobleParam.GetCurBegin()));
		bRun = false;
	}
	
	public void AllocBuffer(){
		// Samples per screen, 2^(2-speed) * BLOCK_SIZE * rate / 400; for example, BLOCK_SIZE 3000
		// at speed 2 and 200 Hz gives 1500.
		mWaveLen=(1 << (2 - GobleParam.getSpeed())) * BLOCK_SIZE * GobleParam.getSampleRate()/ 400;

		GobleParam.SetSamplePerLine(mWaveLen / ECG.LINENUM);
		// Total lines is rounded up so a partial last line still counts.
		if((GobleParam.GetTotalDataLen() % GobleParam.GetSamplePerLine()) == 0){
			GobleParam.SetTotalLine(GobleParam.GetTotalDataLen() / GobleParam.GetSamplePerLine());
		}else{
			GobleParam.SetTotalLine((GobleParam.GetTotalDataLen() / GobleParam.GetSamplePerLine()) + 1);
		}
        GobleParam.SetMaxUpDownLine(GobleParam.GetTotalLine() - ECG.LINENUM + ECG.LINE_PER_FRAME);
        GobleParam.SetMaxMoveLine(GobleParam.GetTotalLine() - ECG.LINE_PER_FRAME);
		dataBufferCh1 = new int[mWaveLen];
	}

	
}

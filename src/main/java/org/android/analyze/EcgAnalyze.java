/*
 * Detects R peaks in a sampled ECG stream, derives heart rate from the RR intervals, groups beats
 * by waveform correlation and reduces the result to a rhythm code. Each sample passes through
 * flowData, where a band-pass filter and an energy operator feed a decaying envelope that opens a
 * detection window and records peak positions in mpeakPos. reCheckPos then moves each peak to the
 * largest deviation from the local raw-data baseline, and calculateHR trims the edges and picks an
 * RR interval. InitClassifyPQR builds the mainMeanWave template that ClassifyPQRST needs when
 * m_clusterChange is set, and RhythmAnalysis drives ClassifyPQRST, GetRRcvValue and GetPowerValue
 * to set RAresult. Static and instance fields carry all state between these calls, so initAnalysis
 * must run first.
 */
package org.android.analyze;

import java.util.Vector;

public class EcgAnalyze {
	/**
	 * Share of the RR interval placed before the R peak when a beat segment is cut; the range
	 * checks leave the other 65 percent after it, so RR 200 gives 70 samples before and 130 after.
	 */
	public static final int PERCENT = 35;
	/**
	 * RR ratio limits for a run of four beats: the second interval below 0.8 of the first and the
	 * third above 1.2 of the first sends the third beat to preBeatData.
	 */
	static final float RATHRESHOLD1 = 0.8f;
	static final float RATHRESHOLD2 = 1.2f;
	public static int mRate;
	public static int orgSize;
	/**
	 * Allocated with the current static orgSize, which is zero when the class loads; initAnalysis
	 * and ResetParam replace it with a sized array.
	 */
	public static int[] orgData = new int[EcgAnalyze.orgSize];
	/**
	 * Counts detection windows closed by practic2_flowData; nothing in this class resets it.
	 */
	public static int EOcount = 0;
	/**
	 * Sample indices of detected peaks; ResetParam gives it 200 slots, and calculateHR and
	 * GetPickPower compact it in place.
	 */
	public static int[] mpeakPos;
	/**
	 * Number of valid entries in mpeakPos after calculateHR trims the edges.
	 */
	public static int mpickCount;
	/**
	 * Chosen RR interval in samples, capped at 800; it also sets the length of every beat segment
	 * and mean wave.
	 */
	public  static int RR;
	public int[] mRRinterval;
	public int mSignalSize = 0;
	public int classficnum = 0,classlistsize = 0;
	public int []propertylist;
	public int avglistPoint = 0;
	public int[] mainMeanWave;
	public double[] coef;
	int mDelay;
	int mpeakEO;
	int mdecayEO,mbaseEO,num,RPos,Rleft;
	float mcoef;
	float mAutoCorr;	
	int m_SpeakerTimerCount; 
	public int[] EOData = new int[orgSize]; 	
	int SIZEOFPICKCOUNT = 100;
	private BandPassFilter m_bandPass = new BandPassFilter();
	private EnergyOperator m_EOfilter = new EnergyOperator();
	public void initAnalysis(int Rate,int orgsize)
	{
		mRate = Rate;
		// Refractory window of an eighth of a second, e.g. 31 samples at 250 Hz.
		mDelay = mRate/8;
		mbaseEO = EcgAnalyze.mRate;
		// The decay factor is mdecayEO/mbaseEO; at 250 Hz that is (int)247.4 = 247 over 250, about
		// 1.2 percent lost per sample.
		mdecayEO = (int)(mbaseEO - (2.6));
		mcoef = ((float)mdecayEO)/((float)mbaseEO);	
		EcgAnalyze.orgSize = orgsize;
		EcgAnalyze.orgData = new int[orgsize];
		ResetParam(orgsize);
		m_bandPass.setSampleRate(Rate);
		m_bandPass.SetCutFreq(10,50);
		m_bandPass.Init();
		// Integer division comes first, so 250 Hz gives 2*2 = 4 and any rate below 100 gives 0.
		m_EOfilter.SetWindow(mRate/100 *2);
		m_EOfilter.Init();		
		
	}
	public void ResetParam(int datasize) {
		// A high starting envelope holds back detection until it has decayed below the
		// energy-operator output.
		mpeakEO = 20000; 
		mSignalSize = 0;
		num = 0;
		RPos = 0;
		m_SpeakerTimerCount = 0; 
		m_Max = 0; 	
		mAutoCorr = 0;
		EcgAnalyze.orgSize = datasize;
		orgData = new int[datasize];			
		EOData = new int[datasize];
	
		classficnum = 0;
		classlistsize = 0;
		avglistPoint = 0;
		
		RPos = 0; 
		num = 0;
		Rleft = 0;	
		// Peak, interval and property arrays hold 200 entries; flowData clamps its peak count to
		// stay inside.
		mpeakPos = new int[200];
		mRRinterval = new int[200];
		propertylist = new int [200];
	}
	/**
	 * Updates the envelope from the filtered sample without storing data or recording peaks;
	 * samples at or beyond orgSize are ignored.
	 */
	public int practic_flowData(int data,int mCount,int size) {
		int preEOdata = data;
		if (mCount >= orgSize) {
			return 0;
		}
		int EOeddata = m_EOfilter.Filter(m_bandPass.Filter(preEOdata));
		if(mpeakEO<EOeddata) mpeakEO = EOeddata;
		// Divides before multiplying, so the envelope falls in steps of mdecayEO: 20000/250 = 80,
		// times 247 = 19760, and any envelope below mbaseEO drops to 0.
		mpeakEO=(int)((mpeakEO/mbaseEO)*mdecayEO);
		return 0;		
	}
	/**
	 * Same envelope tracking as flowData, but it only counts finished detection windows in EOcount
	 * instead of recording positions.
	 */
	public int practic2_flowData(int data,int mCount,int size) {
		int preEOdata = data;
		if (mCount >= orgSize) {
			return 0;
		}
		orgData[mCount] = data;
		int EOeddata = m_EOfilter.Filter(m_bandPass.Filter(preEOdata));
		if(mpeakEO<EOeddata) mpeakEO = EOeddata;
		mpeakEO=(int)((mpeakEO/mbaseEO)*mdecayEO);
		 // The envelope was just raised to at least this EO value and then decayed, so the test
		 // holds when the current EO value is above the decayed envelope; it opens a window only
		 // when none is running.
		 if( m_SpeakerTimerCount == 0 && mpeakEO < EOeddata) { 
			m_SpeakerTimerCount++; 
			m_Max = mpeakEO; 	
			}
		 else if(m_SpeakerTimerCount > 0) {			 
			// The window closes after mDelay further samples, and only then can another onset be
			// taken.
			if(++m_SpeakerTimerCount > mDelay){
				m_SpeakerTimerCount = 0;
				m_Max = 0;	
				EOcount++;
			}
			else {
				if(m_Max < mpeakEO) m_Max = mpeakEO;	
			}
		 }	
		return 0;		
	}
	public int flowData(int data,int mCount,int size) {
		int preEOdata = data;
		if (mCount >= orgSize) {
			return 0;
		}
		orgData[mCount] = data;
		int EOeddata = m_EOfilter.Filter(m_bandPass.Filter(preEOdata));
		if(mpeakEO<EOeddata) mpeakEO = EOeddata;
		mpeakEO=(int)((mpeakEO/mbaseEO)*mdecayEO);
		// Moves the position back by the energy operator's m_idxMiddle offset so that it refers to
		// the raw sample stored in orgData.
		RPos=  mCount-m_EOfilter.m_idxMiddle+1;
		 if( m_SpeakerTimerCount == 0 && mpeakEO < EOeddata) {
			m_SpeakerTimerCount++;
			if(RPos<0){
				RPos=0;
			} 
			// An onset within 30 samples of the previous stored peak replaces that peak instead of
			// adding a new one.
			if(num>0 && RPos - mpeakPos[num-1]<30)
			{
				num--;
			}
			// The slot is written now, but num advances only when the window closes, so later
			// samples in the window can overwrite it.
			mpeakPos[num] = RPos;	
			m_Max = mpeakEO;	
			}
		 else if(m_SpeakerTimerCount > 0) {			 
			if(++m_SpeakerTimerCount > mDelay){
				m_SpeakerTimerCount = 0;
				m_Max = 0;
				
				num++; 
				// With 200 slots the count stays at 199, so once the array is full the last slot
				// is reused.
				if(num>=200) 
				{
					num=199;
				}
				if(num>=SIZEOFPICKCOUNT) {}
			}
			else {
				if(m_Max < mpeakEO) {
					// Inside the window the stored position follows the sample where the envelope
					// sets a new window maximum.
					mpeakPos[num] =  RPos; m_Max = mpeakEO;	
				}
				
					
			}
		 }	
		return 0;		
	}

public void reCheckPos(int[] orgData,int orgdatasize) 
{
	// Half-width of the search window: 250 Hz gives 1.25*7 = 8.75, truncated to 8 samples.
	int winSize = (int) ((mRate / 200.0f) * 7);
	int sizecout=0,RRavg;
	
	for(int i = 0; i < num; i++){
		int sum = 0;
		int tmpMaxIndex = 0;
		sizecout = 0;
		// baseline: average over two window widths on each side of the peak
		for(int j = 0; j < 4 * winSize; j++) {
					
			// The baseline takes samples from peak-2w to peak+2w-1, skipping those outside the
			// array; sizecout counts the ones used.
			if( (mpeakPos[i]+j-winSize*2 >= 0) && (mpeakPos[i]+j-winSize*2 <= (orgdatasize-1))){
						sum += orgData[mpeakPos[i]+j-winSize*2];		
						sizecout++;
					}
		}
		RRavg = sum / sizecout;
				
				// A negative peak index falls back to sample 0 for the starting maximum only.
				int tmpnum = mpeakPos[i];
				if(mpeakPos[i] < 0) tmpnum = 0;
				int tmpMax = Math.abs(orgData[tmpnum] - RRavg); 
				for(int k = (0 - winSize); k < (0 + winSize + 1); k++){
				
					if(mpeakPos[i] + k >= 0 && mpeakPos[i]+k <= (orgdatasize-1)){
						tmpMax = Math.max(tmpMax, Math.abs(orgData[mpeakPos[i] + k] - RRavg));	
					}					

				}
				for(int m = (0 - winSize); m < (0 + winSize + 1); m++){ 
					if(mpeakPos[i] + m >= 0 && mpeakPos[i]+m <= (orgdatasize-1))
						{
						// Every index matching the maximum deviation overwrites tmpMaxIndex, so on
						// a tie the rightmost one in the window wins.
						if(tmpMax == Math.abs(orgData[mpeakPos[i] + m]- RRavg)) {
							tmpMaxIndex = mpeakPos[i] + m; 
						}
					}

				}
				
				
				mpeakPos[i] = tmpMaxIndex; 				
			
			
	}	
}

/**
 * Keeps peaks strictly between one second from the start and one second from the end, then sorts
 * the intervals and picks one as RR. Example at 250 Hz with 2500 samples: peaks 251 to 2249
 * survive; five of them give four sorted intervals, mpickCount/2 = 2 selects the third, and RR 200
 * gives HR = 250*60/200 = 75.
 */
public int calculateHR(int datasize){
	int RR_MAX_VALUE   = 800;
	int RR_LOW_LIMIT   = mRate;  // skip peaks within one second of either end
	mSignalSize=datasize;
	int i=0,n;
	int dealpeaksum=0;
	for( i = 0;  i<num; i++) {
		int pos = mpeakPos[i];
		n = dealpeaksum;

		if(pos <= RR_LOW_LIMIT)
			continue;
		if(pos >= mSignalSize-RR_LOW_LIMIT)
			continue;
		// Compacts in place; n never exceeds i, so no unread entry is overwritten.
		mpeakPos[n] = pos;
		dealpeaksum++;
	}
	mpickCount = dealpeaksum;
	n= mpickCount-1;

	for( i=0;i<n; i++) {
		mRRinterval[i] = mpeakPos[i+1]-mpeakPos[i];
	}
	// After the loop i equals the interval count, or 0 when fewer than two peaks remain.
	sortRR(mRRinterval, i);
	RR=mRRinterval[mpickCount/2];
	RR=RR <= RR_MAX_VALUE ? RR:RR_MAX_VALUE;

	if(RR==0)  HR =0;
	else HR=mRate*60/RR;
	
	// Rates outside 30 to 250 beats per minute are reported as 0.
	if(HR <MIN_HR || HR > MAX_HR) {
		HR =0;
	}
	return HR;
}
/**
 * Exchange sort into ascending order over the first n entries; n of 0 or 1 leaves the array
 * unchanged.
 */
public void sortRR(int[] RRinterval,int n) {
	int temp;
	n=n-1;
	for (int i=0;i<n;i++) {
		for(int j=i+1; j<=n;j++)
		{
			if(RRinterval[i]>RRinterval[j]) {
				temp = RRinterval[i];
				RRinterval[i] = RRinterval[j];
				RRinterval[j] = temp;
			}
		}
	}
}
/**
 * Pearson correlation of numSample samples from each array, using means truncated to whole
 * numbers. Negative start offsets return -1, and negative correlations, values above 1 or a
 * segment with zero variance all become 0, so usable results lie in 0 to 1.
 */
public static float Correlation(int[] Data1, int startx, int[] Data2, int starty, int numSample){
	float Corre;
	
	long x2x2sum = 0, y2y2sum = 0, x2y2sum = 0;
	long xsum = 0, ysum = 0, xsumAvg = 0, ysumAvg = 0;	
	long xTemp, yTemp;
	int i;
	if((startx < 0) || (starty < 0)) {
		return -1;
	}
	else {
		for(i = 0; i < numSample; i++) {
			xsum = xsum + Data1[i + startx];
			ysum = ysum + Data2[i + starty];
		}
		xsumAvg = xsum / numSample;
		ysumAvg = ysum / numSample;
			for(i = 0; i < numSample; i++) {
				xTemp = Data1[i + startx] - xsumAvg;
				yTemp = Data2[i + starty] - ysumAvg;
				x2x2sum = x2x2sum + xTemp*xTemp; 
				y2y2sum = y2y2sum + yTemp*yTemp;
				x2y2sum = x2y2sum + xTemp*yTemp;
		}
			Corre = (float) (  1.00 * x2y2sum / (Math.sqrt(x2x2sum) * Math.sqrt(y2y2sum)));
			if( (Corre > 1) || (Corre < 0) || (x2x2sum == 0) || (y2y2sum == 0)){
				Corre = 0;
				
			}
		
	}
	
	

	return Corre;
	
	
}
/**
 * Keeps the best correlation while starty is shifted over a symmetric range; maxMask 7 tries
 * shifts -3 to +3, and the unshifted value is included.
 */
private float MaxCorrelation(int[] Data, int startx, int starty, int numSample, int maxMask){
	
	float maxTmpCorre, tmpC;	
	int i, z;
	maxTmpCorre = Correlation(Data, startx, Data, starty, numSample);
	for (i = (0 - (maxMask - 1) /2); i < ((maxMask - 1) /2 + 1); i++) {
		z = starty + i;
		tmpC = Correlation(Data, startx, Data, z, numSample);
		maxTmpCorre = Math.max(maxTmpCorre, tmpC);	
	}

	return maxTmpCorre;
	
}
/**
 * Heart rate from calculateHR; 0 means none in range, and several analysis steps skip their work
 * on 0.
 */
public  int HR ;
/**
 * All clustered peak positions, sorted ascending at the end of each clustering pass.
 */
Vector<Integer> vClusterAll = new Vector<Integer>();
/**
 * Beat clusters, each a list of peak positions; after clustering they are ordered by size, largest
 * first, so index 0 is the main beat shape.
 */
public  Vector<Vector<Integer >> vCluster=new Vector<Vector<Integer>>();
/**
 * When set, ClassifyPQRST aligns peaks to mainMeanWave once and then clears it.
 */
public  boolean m_clusterChange;
int MIN_HR = 30;
int MAX_HR = 250;
public  static int NewmainMeanWave[];
long m_ClusterPickCount;
/**
 * Greedy correlation clustering: peaks are first aligned to mainMeanWave if m_clusterChange is
 * set, then each pass takes the first unassigned peak as the seed and gathers every remaining peak
 * whose shifted correlation with it reaches rvalue. New clusters are appended, so vCluster index j
 * matches pass j only when vCluster is empty on entry, as RhythmAnalysis ensures.
 */
public  void ClassifyPQRST(int[] orgData,float rvalue,Boolean m_zero,long size,int windowpre)
{

	int Count1=0;
	float correLation;
	int x,y;
	int m,k,n,i,z,j;
	Vector<Integer> vClusterin=new Vector<Integer>();
	Vector<Integer> vClusterout=new Vector<Integer>();
	Vector<Integer> vTemp=new Vector<Integer>();
	if( RR <=0||  mpickCount<=0){
		return;
	}
	else
	{
		if(!vClusterin.isEmpty()) vClusterin.removeAllElements();
		if(!vClusterout.isEmpty()) vClusterout.removeAllElements();
		if(!vTemp.isEmpty()) vTemp.removeAllElements();
	if (!vClusterAll.isEmpty())vClusterAll.removeAllElements();
	m_ClusterPickCount = 0;
	for(n=0;n<mpickCount;n++ )
	{
		// Only peaks with a full segment in range take part, e.g. RR 200 needs a position above 70
		// and at most size-131.
		if( (mpeakPos[n]-RR*PERCENT/100 >0) && (mpeakPos[n]+RR*65/100 <=size-1 ))
		{
			m_ClusterPickCount++;
			vClusterout.add(mpeakPos[n]);
		}
	}
	if(m_clusterChange)
	{
		Vector<Integer> vClusterin1=new Vector<Integer>();
		vClusterin1=(Vector<Integer>) vClusterout.clone();
		vClusterout.clear();
		int size_data=vClusterin1.size();
		for(i=0;i<size_data;i++)
		{
			Vector<Float > tempCorr=new Vector<Float>();
			// Alignment search half-width: 12 samples at 250 Hz, 24 at 500 Hz, 0 below 200 Hz
			// because of integer division.
			int Max_Mask=(mRate/200)*12;
			float maxTempCorr1=0;
			int winsize;
			winsize=0;
			for(n=-Max_Mask; n<Max_Mask+1;n++)
			{
				// Template offset chosen so that the template window starts the same distance
				// before its R point as the data window does before the peak.
				z=RR*PERCENT/100-windowpre*PERCENT/100;
				y=vClusterin1.elementAt(i).intValue()-windowpre*PERCENT/100+n;
				if( vClusterin1.elementAt(i).intValue()+n>=0 && vClusterin1.elementAt(i).intValue()+n<=size-1 )
				{
				
					correLation= Correlation(mainMeanWave, z,
							orgData, y,windowpre);
					tempCorr.add(correLation);
					winsize++;
				}
				
			}
			maxTempCorr1 = tempCorr.get(0);
			for (n = 1; n < winsize; n++) {
				maxTempCorr1 = Math.max(maxTempCorr1, tempCorr.get(n));
			}
			for (n = 0; n < winsize; n++) {
				// The first shift with the best correlation is applied, and the nearest entry in
				// mpeakPos receives the moved position.
				if (maxTempCorr1 == tempCorr.get(n)) {
					vClusterin1.set(i, vClusterin1.get(i) 
							+ (n - Max_Mask));					
					GetNearPickPos(vClusterin1.get(i),mpickCount);
					mpeakPos[m_targetPosNum]= vClusterin1.get(i);
					break;
				}
			}

							
		}
		m_clusterChange=false;
		vClusterout=(Vector<Integer>) vClusterin1.clone();
	}
	
	
	for(j=0;j<m_ClusterPickCount;j++ )
	{
		if(Count1 == m_ClusterPickCount) break;
		
		// Peaks not taken in this pass go to vClusterout and seed the next pass; the loop ends
		// when every eligible peak has a cluster.
		vClusterin=(Vector<Integer>) vClusterout.clone();
		vClusterout.clear();
		int size_data = vClusterin.size();
		x=vClusterin.get(0)-windowpre*PERCENT/100;
		vTemp.add(vClusterin.get(0));
		vCluster.add((Vector<Integer>) vTemp.clone());
		vClusterAll.add(vClusterin.get(0));
		vTemp.clear();
		Count1++;
		for(i=1;i<size_data;i++)
		{
			y=vClusterin.get(i)-windowpre*PERCENT/100;
			
			// Compares windowpre samples starting 35 percent of the window before each peak,
			// allowing a shift of up to 3 samples.
			correLation= MaxCorrelation(orgData, x, y, windowpre, 7);
			
			if(correLation >= rvalue)
			{
				vCluster.get(j).add(vClusterin.get(i));
				Count1++;
				vClusterAll.add(vClusterin.get(i));
			}
			else 
			{
				vClusterout.add(vClusterin.get(i));
			}	
		}
	}
	// Bubble pass by size, largest first; equal sizes keep their order because the test is strict.
	for(i=1;i<vCluster.size();i++)
	{
		for(j=vCluster.size()-1;j>=i;j--)
		{
			if( vCluster.get(j).size()>vCluster.get(j-1).size())
			{ 
				vTemp.clear(); 
				vTemp=vCluster.get(j-1);
				vCluster.set(j-1, vCluster.get(j));
				vCluster.set(j, (Vector<Integer>) vTemp.clone());
			}
		 }
		 
	}
	Vector<Long> waveSum = new Vector<Long>();
	NewmainMeanWave =new int[RR];
	waveSum.setSize(RR);
	
	for (i = 0; i < RR; i++)
	{
		waveSum.set(i, 0L);
	}
		
	// The template averages the largest cluster over RR samples from each peak's segment start;
	// with fewer than five peaks or HR 0 it stays all zeros.
	if (mpickCount >= 5 && RR > 0 && HR != 0) {
		for (i = 0; i < vCluster.get(0).size(); i++) {
			for (k = 0; k < RR; k++) {
				long longValue = waveSum.get(k);
				
				waveSum.set(k, longValue
						+ orgData[vCluster.get(0).get(i) - RR * PERCENT / 100
								+ k]);
				
			}
		}
		for (j = 0; j < RR; j++) {
			NewmainMeanWave[j] = (int) (waveSum.get(j) / vCluster
					.get(0).size());
		}
	}

	
	for(m=1;m<vClusterAll.size();m++)
	{
		for(k=vClusterAll.size()-1;k>=m;k--)
		{
			if( vClusterAll.get(k)<vClusterAll.get(k-1))
			{ 
				n=vClusterAll.get(k);
				vClusterAll.set(k, vClusterAll.get(k-1));
				vClusterAll.set(k-1, n);
			}
		 }
		 
	}
	}

	return;
	
}
float m_avgAmpValue;
public int RAresult = 0;
int m_preBeatCount;
double m_cvValue;

/**
 * Resets the previous result, sets the clustering threshold from the mean beat amplitude,
 * clusters, and maps cluster count, RR variation and power ratio to RAresult. Amplitude in (6000,
 * 10000) uses 0.75, in (0, 6000] uses 0.65, otherwise 0.8.
 */
public void RhythmAnalysis(int[] orgData, Boolean m_zero, long size) {
	vCluster.clear();
	preBeatData.clear();
	preBeatFlag = false;
	RAresult = 0;
	float rThreshold;
	rThreshold = (float) 0.8;
	if (mpickCount >= 5 && RR > 0) {
		GetAmpValue(orgData);
		if ((m_avgAmpValue) < 10000 && (m_avgAmpValue) > 6000) {
			rThreshold = (float) 0.75;
		} else if ((m_avgAmpValue) > 0 && (m_avgAmpValue) <= 6000) {
			rThreshold = (float) 0.65;
		}
	}

	ClassifyPQRST(orgData, rThreshold, m_zero, size,
			(int) (mRate * 0.12));
	if (mpickCount >= 5 && RR > 0 && HR != 0) {
		GetRRcvValue();
		if (vCluster.size() == 1) {
			m_maxpowerRatio = 1;
			// With one cluster and variation at most 0.1 the result is 2, or 3 once any four-beat
			// run fits the RR pattern; up to 0.5 it is 3, beyond that 6.
			if (m_cvValue <= 0.1) {
				if (vCluster.get(0).size() > 3) {
					int tmpRR1, tmpRR2, tmpRR3;
					for (int i = 0; i <= vCluster.get(0).size() - 4; i++) {
						GetNearPickPos(vCluster.get(0).get(i),mpickCount);
						// The run counts only if the next three cluster members are also the next
						// three detected peaks. Example: intervals 200, 150, 250 pass because 150
						// < 160 and 250 > 240.
						if (vCluster.get(0).get(i + 1) == mpeakPos[m_targetPosNum + 1]
								&& vCluster.get(0).get(i + 2) == mpeakPos[m_targetPosNum + 2]
								&& vCluster.get(0).get(i + 3) == mpeakPos[m_targetPosNum + 3]) {
							tmpRR1 = vCluster.get(0).get(i + 1)
									- vCluster.get(0).get(i);
							tmpRR2 = vCluster.get(0).get(i + 2)
									- vCluster.get(0).get(i + 1);
							tmpRR3 = vCluster.get(0).get(i + 3)
									- vCluster.get(0).get(i + 2);
							if (tmpRR2 < tmpRR1 * RATHRESHOLD1
									&& tmpRR3 > tmpRR1 * RATHRESHOLD2) {
								preBeatFlag = true;
								RAresult = 3;
								preBeatData.add(vCluster.get(0).get(i + 2));
							} else if (RAresult != 3)
								RAresult = 2;
						}
					}
				}
			} else if (m_cvValue <= 0.5) {
				RAresult = 3;
				if (vCluster.get(0).size() > 3) {
					int tmpRR1, tmpRR2, tmpRR3;
					for (int i = 0; i <= vCluster.get(0).size() - 4; i++) {
						GetNearPickPos(vCluster.get(0).get(i),mpickCount);
						if (vCluster.get(0).get(i + 1) == mpeakPos[m_targetPosNum + 1]
								&& vCluster.get(0).get(i + 2) == mpeakPos[m_targetPosNum + 2]
								&& vCluster.get(0).get(i + 3) == mpeakPos[m_targetPosNum + 3]) {
							tmpRR1 = vCluster.get(0).get(i + 1)
									- vCluster.get(0).get(i);
							tmpRR2 = vCluster.get(0).get(i + 2)
									- vCluster.get(0).get(i + 1);
							tmpRR3 = vCluster.get(0).get(i + 3)
									- vCluster.get(0).get(i + 2);
							if (tmpRR2 < tmpRR1 * RATHRESHOLD1
									&& tmpRR3 > tmpRR1 * RATHRESHOLD2) {
								preBeatFlag = true;
								preBeatData.add(vCluster.get(0).get(i + 2));

							}
						}
					}
				}
			} else
				RAresult = 6;

		} else {
			GetPowerValue(orgData);
			if (vCluster.size() <= 3) {
				if (m_cvValue <= 0.4) {

					// Power of non-main cluster over main between 0.2 and 5 gives 4 when more than
					// one beat lies outside the main cluster and 7 for a single beat; other ratios
					// give 5.
					if (m_maxpowerRatio > 0.2 && m_maxpowerRatio < 5) {
						int nonMainC = 0;
						for (int i = 1; i < vCluster.size(); i++)
							nonMainC = nonMainC + vCluster.get(i).size();
						if (nonMainC > 1) {
							RAresult = 4;
						} else
							RAresult = 7;
					}

					else
						RAresult = 5;

					for (int j = 1; j < vCluster.size(); j++) {
						for (int m = 0; m < vCluster.get(j).size(); m++)
							preBeatData.add(vCluster.get(j).get(m));
					}

					// Collected non-main beats are sorted ascending by position.
					for (int i = 1; i < preBeatData.size(); i++) {
						for (int j = preBeatData.size() - 1; j >= i; j--) {
							if (preBeatData.get(j) < preBeatData.get(j - 1)) {
								int ttmp = preBeatData.get(j - 1);
								preBeatData.set(j - 1, preBeatData.get(j));
								preBeatData.set(j, ttmp);
							}
						}

					}

				}

				else {
					if (m_cvValue <= 1)
						RAresult = 5;
					else
						RAresult = 6;
				}
			} else {
				if (m_cvValue <= 0.4)
					RAresult = 5;
				else
					RAresult = 6;
			}

		}
		m_preBeatCount = preBeatData.size();
	} else {
		// Too few peaks or no valid RR or rate gives result 6 with the measures cleared.
		RAresult = 6;
		m_cvValue = 0;
		m_maxpowerRatio = 0;
	}
}
int m_targetPos;
int m_targetPosNum;  
/**
 * Walks mpeakPos from the start while the distance to screenpos does not grow; at the first
 * increase it picks the previous index, and if it reaches the last entry still shrinking it picks
 * that one. This assumes ascending positions. When neither case fires, e.g. numsize 1, m_targetPos
 * and m_targetPosNum keep their earlier values.
 */
public  void  GetNearPickPos(int screenpos,int numsize) {
	int diffdis=0;
	
	int tmpdiffdis=0;
	for (int i=0;i<numsize;i++) {
		tmpdiffdis=diffdis;
		diffdis=Math.abs(mpeakPos[i]-screenpos);
		if(i>0&& diffdis>tmpdiffdis) {
			m_targetPos = mpeakPos[i - 1] ;
			m_targetPosNum=i-1;
			
			break;
		}
		else if(i==numsize-1 && diffdis<tmpdiffdis) {
			m_targetPos = mpeakPos[i] ;
			m_targetPosNum=i;
			
			break;
		}
		
	}
	
	
}

float m_maxpowerRatio;


/**
 * Builds a mean wave for each cluster, measures the mean square of a 0.12 s window around its R
 * point, and sets m_maxpowerRatio to the largest ratio against cluster 0. With one cluster no
 * ratio exists and the field is left unchanged.
 */
public  void GetPowerValue(int[] orgData) {
	long sum = 0;
	int tmp;
	Vector<Float> powerAvgValue = new Vector<Float>();
	Vector<Float> powerRatio = new Vector<Float>();
	int windowLength = (int) (mRate * 0.12);
	Vector<Integer> iniSum = new Vector<Integer>();
	iniSum.setSize(RR);
	Vector<Integer> iniMean = new Vector<Integer>();
	iniMean.setSize(RR);
	for (int i = 0; i < RR; i++) {
		iniSum.set(i, 0);
		iniMean.set(i, 0);
	}
	Vector<Vector<Integer>> subWaveSum = new Vector<Vector<Integer>>();
	subWaveSum.setSize(vCluster.size());
	Vector<Vector<Integer>> subWaveMean = new Vector<Vector<Integer>>();
	subWaveMean.setSize(vCluster.size());
	for (int i = 0; i < vCluster.size(); i++) {
		subWaveSum.set(i, new Vector<Integer>(iniSum));
		subWaveMean.set(i, new Vector<Integer>(iniMean));
	}
	for (int i = 0; i < vCluster.size(); i++) {
		for (int k = 0; k < vCluster.get(i).size(); k++) {
			for (int j = 0; j < RR; j++)
				subWaveSum.get(i).set(
						j,
						subWaveSum.get(i).get(j)
								+ orgData[vCluster.get(i).get(k) - RR * PERCENT
										/ 100 + j]);

		}
		for (int j = 0; j < RR; j++) {
			subWaveMean.get(i)
					.set(j,
							subWaveMean.get(i).get(j)
									+ (subWaveSum.get(i).get(j) / vCluster
											.get(i).size()));
		}

	}
	for (int m = 0; m < vCluster.size(); m++) {
		for (int i = 0; i < windowLength; i++) {
			// The window starts 35 percent of its length before the R point: RR 200 and 30 samples
			// read indices 60 to 89.
			tmp = subWaveMean.get(m).get(RR * PERCENT / 100 - windowLength * PERCENT / 100 + i);
			sum += (long) tmp * tmp;

		}
		powerAvgValue.add((float) (sum / windowLength));
		sum = 0;
		if (powerAvgValue.size() > 1) {
			powerRatio
					.add(powerAvgValue.get(powerAvgValue.size() - 1)
							/ powerAvgValue.get(0));
		}
		if (powerRatio.size() > 1) {
			m_maxpowerRatio = Math.max(m_maxpowerRatio,
					powerRatio.get(powerRatio.size() - 1));
		} else if (powerRatio.size() == 1) {
			m_maxpowerRatio = powerRatio.get(0);

		}

	}
}

/**
 * Spread of the RR intervals around RR rather than around their mean, divided by RR. Example: RR
 * 200 with intervals 190, 210, 200, 200 gives a squared-deviation sum of 200, which over 4 is 50;
 * sqrt(50)/200 is about 0.035, so waveJudge is 1.
 */
public void GetRRcvValue() {
	int i;
	long sesum = 0;
	long sesumdif;
	Vector<Integer> rrResult = new Vector<Integer>();
	for (i = 0; i < mpickCount - 1; i++) {
		rrResult.add(mpeakPos[i + 1] - mpeakPos[i]);
	}
	sesum = (rrResult.get(0) - RR) * (rrResult.get(0) - RR);
	for (i = 1; i < (mpickCount - 1); i++) {
		sesum = sesum + (rrResult.get(i) - RR) * (rrResult.get(i) - RR);
	}
	sesumdif = sesum / (long) (mpickCount - 1);
	m_cvValue = Math.sqrt(sesumdif) / (double) RR;
	// A value of exactly 0 matches no branch and leaves waveJudge as it was.
	if (m_cvValue > 0 && m_cvValue <= 0.15) {
		waveJudge = 1; // regular Rythm
	} else if (m_cvValue > 0.15 && m_cvValue <= 0.4 && vCluster.size() <= 3) {
		waveJudge = 1;
	} else if (m_cvValue > 0.15 && m_cvValue <= 0.4 && vCluster.size() > 3) {
		waveJudge = 2;
	} else if (m_cvValue > 0.4) {
		waveJudge = 3;
	}
}

int waveJudge;
boolean preBeatFlag;
Vector<Integer> preBeatData = new Vector<Integer>();
float m_Max;	
/**
 * Compares each non-main cluster's mean wave with the main one by mean square and by squared
 * peak-to-peak range. If either ratio falls below its limit, 0.15 and 0.5, or 0.075 and 0.2 when
 * mean amplitude is under 7500, that cluster's beats are removed from mpeakPos and mpickCount
 * shrinks.
 */
public void GetPickPower(int[] orgData)
{
	long tmp;
	long sum=0;
	Vector<Float> powerAvgValue=new Vector<Float>();  //the power of PQRST
	Vector<Float> powerRatio= new Vector<Float>();
	Vector<Long>  maxpower=new Vector<Long>(); 
	Vector<Float> maxPowerRatio=new Vector<Float>();
	Vector<Integer> maxValue=new Vector<Integer>();
	Vector<Integer> minValue=new Vector<Integer>();
	Vector<Long> iniSum = new Vector<Long>();
	Vector<Integer> iniMean = new Vector<Integer>();
	iniSum.setSize(RR);
	iniMean.setSize(RR);
	int i;
	for (i = 0; i < RR; i++) {
		iniSum.set(i, (long) 0);
		iniMean.set(i, 0);
	}
	
	Vector<Vector<Long>> subWaveSum=new Vector<Vector<Long>>(); 
	subWaveSum.setSize(vCluster.size());
	Vector<Vector<Integer>> subWaveMean=new Vector<Vector<Integer>>(); 
	subWaveMean.setSize(vCluster.size());
	
	for(i=0;i<vCluster.size();i++)
	{
		subWaveSum.set(i, new Vector<Long>(iniSum));
		subWaveMean.set(i, new Vector<Integer>(iniMean));
	}
	int windowLength=(int)(mRate*0.12);
	float rthreadRation=(float)0.5;
	float rthreadRation1=(float)0.15;
	
	if(mpickCount>=5 && RR>0) {
		GetAmpValue(orgData);
		if((m_avgAmpValue)<7500) { rthreadRation=(float)0.2;rthreadRation1=(float)0.075;}
	
		for(i=0;i<vCluster.size();i++)
		{
			
				for(int k=0;k<vCluster.get(i).size();k++){
					for(int j=0;j<RR;j++) 
						subWaveSum.get(i).set(j, subWaveSum.get(i).get(j)
								+orgData[vCluster.get(i).get(k)-RR*PERCENT/100+j]);
				
				}
				for(int j=0;j<RR;j++) subWaveMean.get(i).set(j, (int)(subWaveMean.get(i).get(j)+
							(subWaveSum.get(i).get(j)/vCluster.get(i).size())));
		}
		for(int m=0;m<vCluster.size();m++)
		{
			
			for(i=0;i<windowLength;i++)
			{
				tmp=subWaveMean.get(m).get(RR*PERCENT/100-windowLength*PERCENT/100+i);
				sum+=tmp*tmp;
				if(i==0)
				{
					maxValue.add((int)tmp);
					minValue.add((int)tmp);
				}
				else
				{
					maxValue.set(m, Math.max(maxValue.get(m), (int)tmp));
					minValue.set(m, Math.min(minValue.get(m), (int)tmp));
				}
										
			}			
			// Squared peak-to-peak range of the mean wave within the window; a range of 600
			// against a main range of 1000 gives a ratio of 0.36.
			maxpower.add((long)(maxValue.get(m)-minValue.get(m))*(maxValue.get(m)-minValue.get(m)));
			powerAvgValue.add((float)(sum/windowLength));
			sum=0;
			if(powerAvgValue.size()>1 && maxpower.size()>1)
			{
				powerRatio.add(powerAvgValue.get(powerAvgValue.size()-1)/powerAvgValue.get(0));
				maxPowerRatio.add((float)maxpower.get(maxpower.size()-1)/maxpower.get(0));
				if( (powerRatio.get(powerRatio.size()-1)<rthreadRation1) || (maxPowerRatio.get(maxPowerRatio.size()-1)<rthreadRation))
				{
					
					for(int n=0;n<vCluster.get(m).size();n++)
					{
						GetNearPickPos(vCluster.get(m).get(n),mpickCount);
						// Shifting left closes the gap, so each removal moves every later peak
						// down one slot.
						for(int k=m_targetPosNum;k<mpickCount;k++) mpeakPos[k]=mpeakPos[k+1];
						mpickCount--;
					}
					
				 }					
			}
			if(powerRatio.size()>1)
				m_maxpowerRatio=Math.max(m_maxpowerRatio, powerRatio.get(powerRatio.size()-1));
			else if(powerRatio.size()==1) m_maxpowerRatio=powerRatio.get(0);	
		}
			
	}
}

/**
 * First-pass clustering: like ClassifyPQRST but it clears vCluster itself, uses unshifted
 * correlation and writes the result into mainMeanWave, the template ClassifyPQRST aligns against.
 */
public void InitClassifyPQR(int[] orgData,float rvalue,Boolean m_zero,int size,int windowpre) {
	
	int Count1 = 0;
	vCluster.clear();
	Vector<Integer> vClusterin = new Vector<Integer>();
	Vector<Integer> vClusterout = new Vector<Integer>();
	Vector<Integer> vTemp = new Vector<Integer>();
	vClusterAll.removeAllElements();
	int ClusterPickCount = 0;

	float correLation;
	int x, y, i = 0;
	int m, k, n, j;
	for (n = 0; n < mpickCount; n++) {
		if ((mpeakPos[n] - RR * PERCENT / 100 > 0)
				&& (mpeakPos[n] + RR * 65 / 100 <= size - 1)) {
			ClusterPickCount++;
			vClusterout.add(mpeakPos[n]);
		}
	}

	for (j = 0; j < ClusterPickCount; j++) {
		if (Count1 == ClusterPickCount)
			break;

		vClusterin = (Vector<Integer>) vClusterout.clone();
		vClusterout.removeAllElements();
		int size_data = vClusterin.size();
		x = vClusterin.get(0) - windowpre * PERCENT / 100;
		vTemp.add(vClusterin.get(0));
		vCluster.add((Vector<Integer>) vTemp.clone());
		vClusterAll.add(vClusterin.get(0));
		vTemp.clear();
		Count1++;
		for (i = 1; i < size_data; i++) {
			y = vClusterin.get(i) - windowpre * PERCENT / 100;
			correLation = Correlation(orgData, x, orgData, y, windowpre);

			if (correLation >= rvalue) {
				vCluster.get(j).add(vClusterin.get(i));
				Count1++;
				vClusterAll.add(vClusterin.get(i));
			} else {
				vClusterout.add(vClusterin.get(i));
			}
		}
	}
	for (i = 1; i < vCluster.size(); i++) {
		for (j = vCluster.size() - 1; j >= i; j--) {
			if (vCluster.get(j).size() > vCluster.get(j - 1).size()) {
				vTemp.clear();
				vTemp = vCluster.get(j - 1);
				vCluster.set(j - 1, vCluster.get(j));
				vCluster.set(j, (Vector<Integer>) vTemp.clone());
			}
		}

	}
	Vector<Long> waveSum = new Vector<Long>();
	mainMeanWave = new int[RR];
	waveSum.setSize(RR);

	for (i = 0; i < RR; i++) {
		waveSum.set(i, 0L);
	}

	if (mpickCount >= 5 && RR > 0 && HR != 0) {
		for (i = 0; i < vCluster.get(0).size(); i++) {
			for (k = 0; k < RR; k++) {
				long longValue = waveSum.get(k);
				
				waveSum.set(k, longValue
						+ orgData[vCluster.get(0).get(i) - RR * PERCENT / 100
								+ k]);

			}
		}
		for (j = 0; j < RR; j++) {
			mainMeanWave[j] = (int) (waveSum.get(j) / vCluster
					.get(0).size());
		}
	}

	for (m = 1; m < vClusterAll.size(); m++) {
		for (k = vClusterAll.size() - 1; k >= m; k--) {
			if (vClusterAll.get(k) < vClusterAll.get(k - 1)) {
				n = vClusterAll.get(k);
				vClusterAll.set(k, vClusterAll.get(k - 1));
				vClusterAll.set(k - 1, n);
			}
		}

	}

	
}


/**
 * Averages the peak-to-peak amplitude of a 0.12 s raw-data window around every peak except the
 * first and last; at 250 Hz the window covers 30 samples starting 10 before the peak.
 */
public void GetAmpValue(int[] orgData)
{
	long sum=0;
	Vector<Integer> maxAmpValue=new Vector<Integer>();  //the max value of PQRST wave
	Vector<Integer> minAmpValue=new Vector<Integer>();  //the min value of PQRST wave	
	int windowLength=(int)(mRate*0.12);
	int tmp;
	Vector<Integer> absAmpValue=new Vector<Integer>();  //the different  absolute value of PQRST wave
	for(int m=1;m<mpickCount-1;m++)
	{
		for(int i=0;i<windowLength;i++)
		{
			tmp=orgData[mpeakPos[m]-windowLength*PERCENT/100+i];
			if(i==0)
			{
				maxAmpValue.add(tmp);
				minAmpValue.add(tmp);
			}
			else
			{
				maxAmpValue.set(m-1, Math.max(maxAmpValue.get(m-1), tmp));
				minAmpValue.set(m-1, Math.min(minAmpValue.get(m-1), tmp));
			}
										
		}
		absAmpValue.add(Math.abs(maxAmpValue.get(m-1)-minAmpValue.get(m-1)));
		sum=sum+absAmpValue.get(absAmpValue.size()-1);
	}
	// The divisor is the number of peaks measured, mpickCount minus the two ends.
	m_avgAmpValue=(float)sum/(float)(mpickCount-2);
			
}

}

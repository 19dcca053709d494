/*
 * Turns second counts into short time labels. setDataTime splits a float number of seconds into
 * hour, minute, second and tenths fields, then calls GetDataTime to write a label into time that
 * omits leading zero units. GetTimeRandStr adds a start offset to the file start time held by
 * GobleParam, and appends the offset itself in h/m/s form.
 */
package com.fenrozo;

public class DataTime {
	public int hour=0;
	public int min=0;
	public int sec=0;
	public int msec=0;
	public String time=null;
	
	
	public void setDataTime(float seconds)
	{
		// The cast applies before the division. For 3725.5 s this gives hour 1, min 2 (125.5/60),
		// sec 5 and msec 5, and GetDataTime then writes "1h2m5s". Note that msec holds tenths of a
		// second, not milliseconds.
		hour=(int) seconds/ECG.SEC_PER_HOUR;
		min=(int)(seconds%ECG.SEC_PER_HOUR/ECG.SEC_PER_MIN);
		sec=(int) seconds%ECG.SEC_PER_MIN;
		msec=(int) ((seconds-(int)seconds)*10);
		GetDataTime();
	}
	public void GetDataTime()
	{
		
		// msec never appears in the label, and a minute count of zero is still shown once an hour
		// is present, as in "1h0m5s".
		if(hour>0){
			time=hour+"h"+min+"m"+sec+"s";
		}else if(min>0){
			time=min+"m"+sec+"s";
		}else{
			time=sec+"s";
		}
	}
	
	public static String GetTimeRandStr(int startSec,int endSec)
	{
		String retString=null;
		String sec=null;
		String min=null;
		String hour=null;
		int curfileH_1=GobleParam.GetfileHour();
		int curfileM_1=GobleParam.GetfileMin();
		// Seconds carry into minutes, minutes into hours, and hours wrap at 24. For a file start
		// of 23:59:50 and startSec 15: seconds reach 65, which becomes 1 minute and 5 s; minutes
		// reach 60, which becomes hour 24; that wraps to 0, printing "00:00:05 ".
		int curfileS_1=GobleParam.GetfielSec()+startSec;
		if(curfileS_1>=ECG.SEC_PER_MIN){
			curfileM_1+=curfileS_1/ECG.SEC_PER_MIN;
			curfileS_1%=ECG.SEC_PER_MIN;
		}
		if(curfileM_1>=60){
			curfileH_1+=curfileM_1/60;
			curfileM_1%=60;
		}
		if(curfileH_1>=ECG.HOUR_PER_DAY){
			curfileH_1%=ECG.HOUR_PER_DAY;
		}
		
		int curfileH_2=GobleParam.GetfileHour();
		int curfileM_2=GobleParam.GetfileMin();
		int curfileS_2=GobleParam.GetfielSec()+endSec;
		if(curfileS_2>=ECG.SEC_PER_MIN){
			curfileM_2+=curfileS_2/ECG.SEC_PER_MIN;
			curfileS_2%=ECG.SEC_PER_MIN;
		}
		if(curfileM_2>=60){
			curfileH_2+=curfileM_2/60;
			curfileM_2%=60;
		}
		if(curfileH_2>=ECG.HOUR_PER_DAY){
			curfileH_2%=ECG.HOUR_PER_DAY;
		}
		
		
	 
		retString=String.format("%02d:%02d:%02d ", curfileH_1,curfileM_1,curfileS_1);
		
		// The offset is appended with zero hour and minute parts left out, but seconds always
		// shown. For example, startSec 15 adds "15s ", and 3725 adds "01h 02m 05s ".
		if((startSec/ECG.SEC_PER_HOUR)>0)
		{
			hour=String.format("%02dh ", startSec/ECG.SEC_PER_HOUR);
			retString+=hour;
		}
		if(((startSec%ECG.SEC_PER_HOUR)/ECG.SEC_PER_MIN)>0){
			min=String.format("%02dm ", (startSec%ECG.SEC_PER_HOUR)/ECG.SEC_PER_MIN);
			retString+=min;
		}
		sec=String.format("%02ds ", (startSec%ECG.SEC_PER_HOUR)%ECG.SEC_PER_MIN);
		retString+=sec;
		
		return retString;
	}
}

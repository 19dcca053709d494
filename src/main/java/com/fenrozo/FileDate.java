/*
 * Serializable holder of date parts kept as strings. getTransferString joins them as day, time,
 * "_", year, "-", month, and logs the result while D is true.
 */
package com.fenrozo;

import android.util.Log;

import java.io.Serializable;

public class FileDate implements Serializable
{
	private static final boolean D = true;		
	private static final long serialVersionUID = 1L;
	
	private static final String TAG = "FileDate";
	public String year;
	public String month;
	public String day;
	public String time;
	public String getTransferString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.day);
		sb.append(this.time);
		sb.append("_");
		sb.append(this.year);
		sb.append('-');
		sb.append(this.month);
		if (D) Log.i(TAG, sb.toString());
		return sb.toString();
	}
}

/*
 * Reads a fixed-length ECG header, either from the start of a file or from a caller's buffer, and
 * decodes fields from it at fixed little-endian offsets. Both constructors copy the header into
 * ecgHeadBuf and then call ParseECG with PARSE_ALL. ParseECG rejects any header whose sample rate
 * is not 100, 200 or 400, and it records in parseFlag which fields were decoded. Each getter
 * throws IllegalStateException unless its flag bit is set. If the stored date is out of range and
 * the header came from a file, the file's modification time is used instead, and UpdateECGFormat
 * can later write that date back into the file header.
 */
package com.fenrozo;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ECGInfo
{	
	/**
	 * Bit masks that are OR-ed together and passed to ParseECG. PARSE_ALL sets all eight bits.
	 */
	public static final int PARSE_SN = 0x01;
	public static final int PARSE_USERNAME = 0x02;
	public static final int PARSE_LEAD_SEL = 0x04;
	public static final int PARSE_CH_TYPE = 0x08;
	public static final int PARSE_IS_ANALYSISABLE = 0x10;
	public static final int PARSE_RECORD_DATE = 0x20;
	public static final int PARSE_DIAGNOSE_LEVEL = 0x40;
	public static final int PARSE_SAMPLE_RATE = 0x80;
	public static final int PARSE_ALL = 0xFF;
	
	
	/**
	 * ParseECG picks a constant by using a header byte as its ordinal (0 to 4). The level value
	 * plays no part in that decoding.
	 */
	public static enum DiagnoseLevel
	{
		NEVER_ANALYSIS(0xFFFFFFFF),
		RECORD_INVALID(0xFF000000),
		CHECK_LATER(0xFF00FF00),
		SEE_DOCTOR(0xFFFFFF00),
		URGENT(0xFFFF0000);
		public int level;
		private DiagnoseLevel(int level)
		{
			this.level = level;
		}
	}
	
	public static enum LeadSel
	{
		I(0),
		II(1),
		III(2),
		V1(3),
		V3(4),
		V5(5);
		
		private int lead;
		private LeadSel(int lead)
		{
			this.lead = lead;
		}
	}
	
	public static enum ChType
	{
		t(0),
		e(1);
		private int ch;
		private ChType(int ch)
		{
			this.ch = ch;
		}
	}
	
	/**
	 * Byte offsets into the header. Lead selection and channel type share byte 16: lead selection
	 * is the low nibble and channel type is bit 4.
	 */
	private static final int ECG_HEAD_POS_SAMPLE_RATE = 0;
	private static final int ECG_HEAD_POS_USERNAME = 33;
	private static final int ECG_HEAD_POS_USERNAME_LEN = 32;
	private static final int ECG_HEAD_POS_VERSION = 4;
	private static final int ECG_HEAD_POS_SN = 107;
	private static final int ECG_HEAD_LEN_SN = 7;
	private static final int ECG_HEAD_POS_LEAD_SEL = 16;
	private static final int ECG_HEAD_POS_CH_TYPE = 16;
	private static final int ECG_HEAD_POS_ANALYSISABLE = 7;	
	private static final int ECG_HEAD_POS_YEAR = 20;
	private static final int ECG_HEAD_POS_MON = 21;
	private static final int ECG_HEAD_POS_DAY_TIME = 24;
	private static final int ECG_HEAD_LEN_USERNAME = 24;
	private static final int ECG_HEAD_POS_DIAGNOSE_LEVEL = 57;		
	
	/**
	 * These defaults stay in place when a field fails validation. For example, sn stays "0000000"
	 * if any of its 7 bytes is not an ASCII letter or digit.
	 */
	private String sn = "0000000";
	private String userName = "anonymity";
	
	private int sampleRate = 200;
	private boolean isAnalysisable = false;
	private DiagnoseLevel diagnoseLevel = DiagnoseLevel.NEVER_ANALYSIS;
	private Date RecordingDate;
	private LeadSel leadSel = LeadSel.I;
	private ChType chType = ChType.t;
	private int parseFlag = 0;
	/**
	 * ecgHeadBuf holds the raw header that parsing reads and UpdateECGFormat edits in place.
	 * updateHeadBuf receives the copy that is written back to the file.
	 */
	private byte[] ecgHeadBuf = new byte[ECG.ECG_FILE_HEAD_LEN];
	private byte[] updateHeadBuf = new byte[ECG.ECG_FILE_HEAD_LEN];
	private ByteBuffer ecgByteBuffer = null;
	private ByteBuffer updateByteBuffer = null;
	private Date lastModifyDate;
	private String ecgFullPath = "";
	private boolean isSrcBufFromFile = false;
	private boolean isUpdateable = false;	
	
	FileInputStream fis = null;
	RandomAccessFile raf = null;
	File file = null;
	
	public ECGInfo(String fullPath)
	{
		
		ecgFullPath = fullPath;		
		file = new File(ecgFullPath);
		
		// The file must be strictly longer than the header. A file whose length equals the header
		// length is rejected.
		if (file.exists() == false || file.length() <= ECG.ECG_FILE_HEAD_LEN)
		{
			throw new IllegalStateException("this file isn't a MicroECG file!");
		}
		
		lastModifyDate = new Date(file.lastModified());
		
		try 
		{
			fis = new FileInputStream(file);
			// If opening or reading fails, the exception is only printed and the buffer keeps its
			// initial zeros. ParseECG then reads a sample rate of 0 and throws.
			fis.read(ecgHeadBuf);
			isSrcBufFromFile = true;
			fis.close();
		}
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}	
		ParseECG(ECGInfo.PARSE_ALL);		
	}
	
	public ECGInfo(byte[] headBuf)
	{
		if (headBuf.length < ECG.ECG_FILE_HEAD_LEN)
		{
			throw new IllegalStateException("Buffer length less than 128!");
		}
		
		lastModifyDate = new Date();
		isSrcBufFromFile = false;		
		// Only the first header-length bytes are copied, so a longer buffer is accepted.
		System.arraycopy(headBuf, 0, ecgHeadBuf, 0, ECG.ECG_FILE_HEAD_LEN);
		ParseECG(ECGInfo.PARSE_ALL);
	}
		
	public LeadSel getLeadSel() throws IllegalStateException
	{
		if ((parseFlag & PARSE_LEAD_SEL) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		return leadSel;
	}

	public ChType getChType() throws IllegalStateException
	{
		if ((parseFlag & PARSE_CH_TYPE) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		return chType;
	}

	public boolean getIsAnalysisable() throws IllegalStateException
	{
		if ((parseFlag & PARSE_IS_ANALYSISABLE) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}		
		return isAnalysisable;
	}

	public int getSampleRate() throws IllegalStateException
	{
		if ((parseFlag & PARSE_SAMPLE_RATE) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		return sampleRate;
	}

	public String getSn() throws IllegalStateException
	{
		if ((parseFlag & PARSE_SN) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		
		return sn;
	}	
	
	public String getUserName() throws IllegalStateException
	{	
		if ((parseFlag & PARSE_USERNAME) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		// Space, '/', '\' and NUL are replaced with '_' so the name can serve as one path
		// component. For example, "a b/c" becomes "a_b_c".
		return userName.replace(' ', '_').replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	public Date getRecordingDate() throws IllegalStateException
	{
		if ((parseFlag & PARSE_RECORD_DATE) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		
		return RecordingDate;
	}

	public DiagnoseLevel getDiagnoseLevel() throws IllegalStateException
	{
		if ((parseFlag & PARSE_DIAGNOSE_LEVEL) <= 0)
		{
			throw new IllegalStateException("Parse first!");
		}
		return diagnoseLevel;
	}

	/**
	 * The sample-rate check runs whatever flag is passed. parseFlag is overwritten rather than
	 * OR-ed, so after a later partial call the getters for unselected fields throw again.
	 */
	public void ParseECG(int flag) throws IllegalStateException
	{

		ecgByteBuffer = ByteBuffer.wrap(ecgHeadBuf);
		ecgByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Reads a signed little-endian short from bytes 0 and 1. For example, bytes 0xC8 0x00 give
		// 200.
		sampleRate = ecgByteBuffer.getShort(ECG_HEAD_POS_SAMPLE_RATE);
		
		if (sampleRate != 100 && sampleRate != 200 && sampleRate != 400)
		{
			throw new IllegalStateException("this file isn't a MicroECG file!");
		}
		
		parseFlag = flag;
		
		int enumIntValue;

		if ((flag & PARSE_LEAD_SEL) > 0)
		{
			// Only the low 4 bits are used. Values 6 to 15 leave leadSel at its previous value.
			enumIntValue = ecgByteBuffer.get(ECG_HEAD_POS_LEAD_SEL) & 0x0F;
			if (enumIntValue >= 0 && enumIntValue < LeadSel.values().length)
			{
				leadSel = LeadSel.values()[enumIntValue];
			}
		}

		if ((flag & PARSE_CH_TYPE) > 0)
		{
			// Bit 4 shifted down gives 0 or 1, so the range check always passes.
			enumIntValue = (ecgByteBuffer.get(ECG_HEAD_POS_CH_TYPE) & 0x10) >> 4;
			if (enumIntValue >= 0 && enumIntValue < ChType.values().length)
			{
				chType = ChType.values()[enumIntValue];
			}
		}		
		
		if ((flag & PARSE_SN) > 0)
		{
			byte[] snBytes = new byte[ECG_HEAD_LEN_SN];
			((Buffer) ecgByteBuffer).position(ECG_HEAD_POS_SN);
			ecgByteBuffer.get(snBytes);
			if (CheckSnUseable(snBytes))
			{
				sn = new String(snBytes);
			}
		}
		
		if ((flag & PARSE_USERNAME) > 0)
		{
			if (ecgByteBuffer.get(ECG_HEAD_POS_USERNAME_LEN) > 0)
			{
				// The length byte is signed, so stored lengths of 128 to 255 are negative and the
				// name is skipped. Otherwise at most 24 bytes are taken from offset 33 and decoded
				// as GBK. For example, a length of 30 reads 24 bytes.
				byte[] userNameBytes = new byte[Math.min(ecgByteBuffer.get(ECG_HEAD_POS_USERNAME_LEN), ECG_HEAD_LEN_USERNAME)];
				((Buffer) ecgByteBuffer).position(ECG_HEAD_POS_USERNAME);
				ecgByteBuffer.get(userNameBytes);
				try
				{
					userName = new String(userNameBytes, "gbk");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new InternalError();
				}
			}
		}
		
		if ((flag & PARSE_DIAGNOSE_LEVEL) > 0)
		{
			// The byte is used as an ordinal into DiagnoseLevel. Any value outside 0 to 4 keeps
			// the NEVER_ANALYSIS default.
			if (ecgByteBuffer.get(ECG_HEAD_POS_DIAGNOSE_LEVEL) >= 0 && ecgByteBuffer.get(ECG_HEAD_POS_DIAGNOSE_LEVEL) < DiagnoseLevel.values().length)
			{
				enumIntValue = ecgByteBuffer.get(ECG_HEAD_POS_DIAGNOSE_LEVEL);		
				if (enumIntValue >= 0 && enumIntValue < DiagnoseLevel.values().length)
				{
					diagnoseLevel = DiagnoseLevel.values()[enumIntValue];
				}
			}
		}		

		if ((flag & PARSE_RECORD_DATE) > 0)
		{
			// The year is stored as a signed offset from 2000. The int at offset 24 packs day,
			// hour, minute and second as decimal digits DDHHMMSS. For example, 15143005 decodes to
			// day 15, hour 14, minute 30, second 5.
			int year = ecgByteBuffer.get(ECG_HEAD_POS_YEAR) + 2000;
			int mon = ecgByteBuffer.get(ECG_HEAD_POS_MON);
			int dayTime = ecgByteBuffer.getInt(ECG_HEAD_POS_DAY_TIME);
			int day = dayTime / 1000000;
			int hour = (dayTime / 10000) % 100;
			int minute = (dayTime / 100) % 100;
			int second = dayTime % 100;
			
			// The accepted years are 2001 to 2049, and day is checked only against 1 to 31, not
			// against the month. When any check fails, the file's modification time is used. Only
			// a file-sourced header becomes updateable.
			if (year >= 2050 || year <= 2000 || mon <= 0 || mon > 12 || day <= 0 
					|| day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59
					|| second < 0 || second > 59)
			{
				RecordingDate = lastModifyDate;
				if (isSrcBufFromFile == true)
				{
					isUpdateable = true;
				}				
			}
			else
			{
				// This deprecated Date constructor takes the year as an offset from 1900 and a
				// zero-based month, and interprets the values in the local time zone.
				RecordingDate = new Date(year - 1900, mon - 1, day, hour, minute, second);
			}			
		}

		if ((flag & PARSE_IS_ANALYSISABLE) > 0)
		{
			// The recording counts as analysable only when byte 7 is the ASCII character 'A'.
			isAnalysisable = (ecgByteBuffer.get(ECG_HEAD_POS_ANALYSISABLE) == (byte) 'A');	
		}
	}
	
	/**
	 * Does nothing unless the date fallback marked the header updateable. The buffer wraps
	 * ecgHeadBuf itself, so the puts change the in-memory header too. The decoded fields are not
	 * re-parsed.
	 */
	public void UpdateECGFormat()
	{
		if (isUpdateable == true)
		{
			try
			{
				raf = new RandomAccessFile(file, "rw");
				updateByteBuffer = ByteBuffer.wrap(ecgHeadBuf);
				updateByteBuffer.order(ByteOrder.LITTLE_ENDIAN);				
				
				byte newVersion = 2;
				// Stores the year as an offset from 2000 and the month as 1-based. Day and time
				// are packed as DDHHMMSS. For example, day 9 at 08:05:07 gives 9080507.
				byte year = (byte) (RecordingDate.getYear() + 1900 - 2000);
				byte month = (byte) (RecordingDate.getMonth() + 1);
				int dateTime = RecordingDate.getDate() * 1000000 + RecordingDate.getHours() * 10000 + RecordingDate.getMinutes() * 100 + RecordingDate.getSeconds();
				
				updateByteBuffer.put(ECG_HEAD_POS_VERSION, newVersion);
				updateByteBuffer.put(ECG_HEAD_POS_YEAR, year);
				updateByteBuffer.put(ECG_HEAD_POS_MON, month);
				updateByteBuffer.putInt(ECG_HEAD_POS_DAY_TIME, dateTime);
				
				// The absolute puts leave the position at 0, so this relative get copies the whole
				// header from its first byte. The copy then overwrites the start of the file.
				updateByteBuffer.get(updateHeadBuf);
				raf.seek(0);
				raf.write(updateHeadBuf);	
				raf.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
	}	
	
	/**
	 * Returns true only if every byte is an ASCII digit or letter. An empty array returns true.
	 */
	public boolean CheckSnUseable(byte[] snBytes)
	{
		boolean userAble = true;
		for (int i = 0; i < snBytes.length; i++)
		{
			if ((snBytes[i] <= '9' && snBytes[i] >= '0') || (snBytes[i] <= 'z' && snBytes[i] >= 'a') || (snBytes[i] <= 'Z' && snBytes[i] >= 'A'))
			{
				
			}
			else
			{
				userAble = false;
			}
		}
		return userAble;
	}
	
	/**
	 * Uses the getters, so it throws unless the serial, user name and date have been parsed. The
	 * result has the form "sn-user", separator, "yyyy-MM", separator, then for example
	 * "09_08-05-07.ECG" for day 9 at 08:05:07.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getFileRelativePath()
	{
		String sn = getSn();
		String userName = getUserName();
		char separatorChar = File.separatorChar;		
		Date ecgRecordDate = getRecordingDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM" + File.separator + "dd_HH-mm-ss");
		String date = sdf.format(ecgRecordDate);	
		return sn + '-' + userName + separatorChar + date + ".ECG";		
	}
}

/*
 * Wraps one RandomAccessFile: FileOpen opens it, ReadData reads it as little-endian 32-bit values,
 * and FileClose closes it and clears the reference so a later FileOpen opens a file again. While a
 * file is open, FileOpen keeps it even when given another name.
 */
package com.fenrozo;

import java.io.File;
import java.io.RandomAccessFile;

public class FileOperation
{

	public boolean isOpen;
	public FileOperation()
	{
		isOpen = false;
	}
	
	public RandomAccessFile m_rFile;
	/**
	 * Returns isOpen. On failure the exception is printed and isOpen keeps its previous value.
	 */
	public boolean FileOpen(String filename, String accessType)
	{
		try
		{
			if(m_rFile == null)
				m_rFile = new RandomAccessFile(new File(filename), accessType);
			
			isOpen = true;
		}catch(Exception e){e.printStackTrace();}
			
		return isOpen;
	}

	
	/**
	 * readIndex counts 4-byte values, and a negative readIndex reads from the current position.
	 * Each value is assembled low byte first, so bytes 01 00 00 00 give 1. Values beyond the end
	 * of the file are skipped, and the return value counts only the values actually read.
	 */
	public int ReadData(int[] readBuffer, long readIndex, int readLen, int saveIndex)
	{

		int realReadLen = 0;
		try
		{
			
        	if(readIndex >= 0)
        	{
        		m_rFile.seek(0);
        		m_rFile.seek(4*readIndex);
        	}

        	for(int i = 0; i < readLen; i++)
        	{
        		if ((i + readIndex) * 4 < m_rFile.length())
        		{        		
	        		readBuffer[i+saveIndex] = m_rFile.readByte() & 0x000000FF;
	        		readBuffer[i+saveIndex] += (m_rFile.readByte() & 0x000000FF) << 8;
	        		readBuffer[i+saveIndex] += (m_rFile.readByte() & 0x000000FF) << 16;
	        		readBuffer[i+saveIndex] += (m_rFile.readByte() & 0x000000FF) << 24;
	        		realReadLen++;
        		}
        	}

		}
		catch(Exception e){e.printStackTrace();}

		
		return realReadLen;
		

	}
 	
	
	public void FileClose()
	{
		try
		{
			if(m_rFile != null)
			{
				m_rFile.close();
				isOpen = false;	
				m_rFile = null;			
			}
			
		}catch(Exception e){e.printStackTrace();}
	}
}

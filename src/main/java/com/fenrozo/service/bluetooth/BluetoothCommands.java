/*
 * Implements a byte-level request and reply protocol over a Bluetooth input/output stream pair.
 * Each public request method writes a one-byte command, sometimes followed by a space, a four-byte
 * length and an ASCII payload. It then compares the first reply byte with the expected answer
 * code. Data replies carry one ignored byte, a four-byte little-endian length and the payload.
 * Tree and ECG replies end with a four-byte sum of the received bytes. Received ECG records are
 * registered in ECG.ecgTree and written to the node's path, and GetNewFile turns a tree listing
 * into FileDate entries for records that are not yet on disk.
 */
package com.fenrozo.service.bluetooth;

import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.FileDate;
import com.fenrozo.Global;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class BluetoothCommands{
	@SuppressWarnings("unused")
	private static final String TAG="BluetoothCommands";
	
	char []m_name=null;
	/**
	 * SEND_ codes are written to the device, and ACCEPT_ codes are matched against the first byte
	 * of its reply.
	 */
	final static byte SEND_CMD_GET_TREE=1;
	final static byte ACCEPT_CMD_TREE=2;
	final static byte ACCEPT_CMD_ACCEPT=3;
	final static byte ACCEPT_CMD_REJECT=4;
	final static byte SEND_CMD_GET_ECG=5;
	final static byte ACCEPT_CMD_ECG=6;
	final static byte SEND_CMD_CMP_SN=7;
	final static byte SEND_CMD_GET_SN=8;
	final static byte ACCEPT_CMD_SN=9;
	final static byte SEND_CMD_GET_AUTO=10;
	final static byte EXIT_CMD=11;
	final static byte SEND_CMD_GET_NAME=12;
	final static byte ACCEPT_CMD_NAME=14;
	
	/**
	 * Number of serial-number characters in an ACCEPT_CMD_SN reply; they follow five leading
	 * bytes.
	 */
	final static byte SN_LENTH=7;

	/**
	 * Loops because InputStream.read may return fewer bytes than asked. For len=2500 it reads at
	 * most 1024, 1024, then 452. The initial capacity is capped at 1024 so a large announced
	 * length does not allocate up front.
	 */
	private static byte[] readBytes(InputStream in,int len) throws IOException
	{
		if(len<0)
			throw new IOException("Invalid length: "+len);
		ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(len,1024));
		byte[] chunk=new byte[1024];
		int remaining=len;
		while(remaining>0)
		{
			int n=in.read(chunk,0,Math.min(chunk.length,remaining));
			if(n<0)
				throw new EOFException();
			out.write(chunk,0,n);
			remaining-=n;
		}
		return out.toByteArray();
	}

	/**
	 * Returns the seven serial characters on ACCEPT_CMD_SN and null on ACCEPT_CMD_REJECT, because
	 * strsn is cleared before the throw is caught. On any other reply, or an error before the
	 * reply, it returns the default string.
	 */
	public static String GetSn(InputStream mmInStream,OutputStream mmOutStream)
	{
		String strsn="ColorDevice";
		try {
			Thread.sleep(50);
			mmOutStream.write(SEND_CMD_GET_SN);
			mmOutStream.flush();
			int reply=mmInStream.read();
			if(reply==ACCEPT_CMD_SN)
			{
				byte[] buffer=new byte[SN_LENTH+5];
				int readcount=0;
				while(readcount<buffer.length)
				{
					readcount+=mmInStream.read(buffer, readcount, buffer.length-readcount);
				}
				// Skips the first five of the twelve bytes and decodes with the platform default
				// charset.
				strsn=new String(buffer,5,SN_LENTH);
				return strsn;
			}
			if(reply==ACCEPT_CMD_REJECT)
			{
				strsn=null;
				throw new IllegalStateException("the device is reject!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strsn;
		
	}
	
	/**
	 * Returns true only when the reply byte is ACCEPT_CMD_ACCEPT; any other reply or an exception
	 * gives false.
	 */
	public static boolean CmpSn(String strSn,InputStream mmInStream,OutputStream mmOutStream)
    {
        boolean result=false;
        int i=0;
        byte[] buffer=new byte[strSn.length()+6];
        buffer[i++]=SEND_CMD_CMP_SN;
        buffer[i++]=' ';
        // For i=2..5 the shift is 0, 8, 16, 24, so the length is stored low byte first: a length
        // of 7 becomes 07 00 00 00.
        for(;i<6;i++)
            buffer[i]=(byte)(0x000000ff&(strSn.length()>>(32-(6-i)*8)));
        try {
            // For ASCII text each character encodes to one byte, so this fills the buffer from
            // index 6 to its end.
            System.arraycopy(strSn.getBytes("US-ASCII"),0,buffer,i,strSn.length());
            mmOutStream.write(buffer);
            mmOutStream.flush();
            if(mmInStream.read()==ACCEPT_CMD_ACCEPT)
            {
                result=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	/**
	 * Returns null when the reply is not ACCEPT_CMD_NAME or reading fails. A negative length makes
	 * readBytes throw, which is caught here.
	 */
	public static String GetUsername(InputStream mmInStream, OutputStream mmOutStream) {
		String strusername=null;
		try {
			Thread.sleep(50);
			mmOutStream.write(SEND_CMD_GET_NAME);
			mmOutStream.flush();
			if(mmInStream.read()==ACCEPT_CMD_NAME)
			{
				// Ignored byte that sits between the reply code and the length.
				mmInStream.read();
				int namelen=0;
				for(int i=0;i<4;i++)
				{
					// Assembles the length little-endian: bytes 05 01 00 00 give 0x105 = 261.
					namelen|=(0x000000ff&mmInStream.read())<<(i*8);
				}
				byte[] buffer=readBytes(mmInStream,namelen);
				strusername=new String(buffer);
				return strusername;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strusername;
	}
	
	/**
	 * Returns null on a different reply code, on a length of zero or less, on a checksum mismatch
	 * (the exception is caught), or on an I/O error.
	 */
	public static String GetTree(InputStream mmInStream,OutputStream mmOutStream)
	{
		String strTree=null;
		int checksum=0;
		int checksumcal=0;
		try {
			mmOutStream.write(SEND_CMD_GET_TREE);
			mmOutStream.flush();
			if(mmInStream.read()==ACCEPT_CMD_TREE)
			{
				mmInStream.read();
				int treeLen=0;
				for(int i=0;i<4;i++)
				{
					treeLen|=(0x000000ff&mmInStream.read())<<(i*8);
				}
				if(treeLen>0)
				{
					byte[] buffer=readBytes(mmInStream,treeLen);
					
					for(int i=0;i<treeLen;i++)
					{
						// The checksum is the plain sum of unsigned bytes. For example, 0x10 and
						// 0xF0 sum to 0x100, which the device sends as 00 01 00 00.
						checksumcal+=0x000000ff&buffer[i];
					}
					for(int i=0;i<4;i++)
					{
						checksum|=(0x000000ff&mmInStream.read())<<(i*8);
					}
					if(checksum!=checksumcal)
						throw new IllegalStateException("CheckSum Error!");
					strTree=new String(buffer);
					return strTree;
				}
				else{
					return strTree;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return strTree;
	}
	
	/**
	 * Uses the CmpSn request layout with the file name. The announced length covers a 128-byte
	 * header plus the body, and the trailing checksum covers both.
	 */
	public static ECGTreeNode GetECG(String filename,int which,InputStream mmInStream, OutputStream mmOutStream) {
		ECGTreeNode newNode=null;
		int checksum=0;
		int checksumcal=0;
		FileOutputStream fos=null;
		byte[] buffer=new byte[6+filename.length()];
		int i=0;
		buffer[i++]=SEND_CMD_GET_ECG;
		buffer[i++]=' ';
		for(;i<6;i++)
		{
			buffer[i]=(byte)((filename.length()>>(32-(6-i)*8))&0x000000ff);
		}
		try {
			System.arraycopy(filename.getBytes("US-ASCII"), 0, buffer, i, filename.length());
			mmOutStream.write(buffer);
			mmOutStream.flush();
			if(mmInStream.read()==ACCEPT_CMD_ECG)
			{
				mmInStream.read();
				int eculen=0;
				for(i=0;i<4;i++)
				{
					eculen|=(0x000000ff&mmInStream.read())<<(i*8);
				}
				// A length below 128 cannot hold the header. The method waits briefly and discards
				// the bytes already buffered so the next command does not read leftovers, then
				// returns null.
				if(eculen<128)
				{
					try {
						Thread.sleep(50);
						mmInStream.skip(mmInStream.available());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return newNode;
				}
				byte[] bufferhead=readBytes(mmInStream,128);
				int headreadcount=bufferhead.length;
				for(i=0;i<headreadcount;i++)
				{
					checksumcal+=0x000000ff&bufferhead[i];
				}

				// The parsed header chooses or creates the tree node, and that node's fullPath is
				// where the record is stored.
				ECGInfo ecgHead=new ECGInfo(bufferhead);
				ecgHead.ParseECG(255);
				newNode=ECG.ecgTree.AddOrSearchECGNodeSmart(ecgHead);
				
				fos=new FileOutputStream(newNode.fullPath);
				fos.write(bufferhead);
				
				// Streams the body through a 1024-byte buffer. readCount is its fill level,
				// written out when full or when the body ends. With eculen=2176 the body is 2048
				// bytes, written as two full buffers.
				int bufferlen=1024;
				int readlen=eculen-128;
				int count=0;
				int readCount=0;
				byte[] buffer2=new byte[bufferlen];	
				while(readlen>0)
				{
					// Reads no more than the buffer's free space or the bytes still owed,
					// whichever is smaller.
					count=buffer2.length-readCount>readlen?readlen:buffer2.length-readCount;
					count=mmInStream.read(buffer2,readCount,count);
					if(count<0)
						throw new EOFException();
					for(i=0;i<count;i++)
						checksumcal+=0x000000ff&buffer2[readCount+i];
					readCount+=count;
					readlen-=count;
					if(readCount>=buffer2.length||readlen<=0)
					{
						fos.write(buffer2,0,readCount);
						fos.flush();
						readCount=0;
					}
				}
				fos.close();
				for(i=0;i<4;i++)
				{
					checksum|=(0x000000ff&mmInStream.read())<<(i*8);
				}
				if(checksum!=checksumcal)
				{
					// 校验和错误：不保留这个文件
					new File(newNode.fullPath).delete();
					newNode.RemoveFromParent();
					return null;
				}
				
				return newNode;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(fos!=null)
			{
				// 读取出错：不保留这个不完整的文件
				try {
					fos.close();
				} catch (IOException e1) {
				}
				new File(newNode.fullPath).delete();
				newNode.RemoveFromParent();
				return null;
			}
		}
		return newNode;		
	}

	/**
	 * Same transfer as GetECG, except the request is the single SEND_CMD_GET_AUTO byte and the
	 * device chooses which record to send.
	 */
	public static ECGTreeNode autoOperationGetECG(InputStream mmInStream,
			OutputStream mmOutStream) {
		ECGTreeNode newNode=null;
		int checksum=0;
		int checksumcal=0;
		FileOutputStream fos=null;
		try {
			mmOutStream.write(SEND_CMD_GET_AUTO);
			mmOutStream.flush();
			if(mmInStream.read()==ACCEPT_CMD_ECG)
			{
				mmInStream.read();
				int eculen=0;
				for(int i=0;i<4;i++)
					eculen|=(0x000000ff&mmInStream.read())<<(i*8);
				if(eculen<128)
				{
					try {
						Thread.sleep(50);
						mmInStream.skip(mmInStream.available());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return newNode;
				}
				byte[] bufferhead=readBytes(mmInStream,128);
				int headreadcount=bufferhead.length;
				for(int i=0;i<headreadcount;i++)
				{
					checksumcal+=0x000000ff&bufferhead[i];
				}

				ECGInfo ecgHead=new ECGInfo(bufferhead);
				ecgHead.ParseECG(255);
				newNode=ECG.ecgTree.AddOrSearchECGNodeSmart(ecgHead);
				
				fos=new FileOutputStream(newNode.fullPath);
				fos.write(bufferhead);
				
				int bufferlen=1024;
				int readlen=eculen-128;
				int count=0;
				int readCount=0;
				byte[] buffer2=new byte[bufferlen];	
				while(readlen>0)
				{
					count=buffer2.length-readCount>readlen?readlen:buffer2.length-readCount;
					count=mmInStream.read(buffer2,readCount,count);
					if(count<0)
						throw new EOFException();
					for(int i=0;i<count;i++)
						checksumcal+=0x000000ff&buffer2[readCount+i];
					readCount+=count;
					readlen-=count;
					if(readCount>=buffer2.length||readlen<=0)
					{
						fos.write(buffer2,0,readCount);
						fos.flush();
						readCount=0;
					}
				}
				fos.close();
				for(int i=0;i<4;i++)
				{
					checksum|=(0x000000ff&mmInStream.read())<<(i*8);
				}
				if(checksum!=checksumcal)
				{
					// 校验和错误：不保留这个文件
					new File(newNode.fullPath).delete();
					newNode.RemoveFromParent();
					return null;
				}
				
				return newNode;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(fos!=null)
			{
				// 读取出错：不保留这个不完整的文件
				try {
					fos.close();
				} catch (IOException e1) {
				}
				new File(newNode.fullPath).delete();
				newNode.RemoveFromParent();
				return null;
			}
		}		
		return newNode;		
	}

	/**
	 * Splits the listing into 20-character entries and ignores a trailing partial entry.
	 * Characters 0-1 are the day, 2-7 are hhmmss, 9-10 the year and 12-13 the month. An entry
	 * "0512304..." with year 23 and month 04 maps to ECG_DIR/sn-user/2023-04/05_12-30-4x.ECG. A
	 * null listing gives an empty list.
	 */
	public static ArrayList<FileDate> GetNewFile(String strtree,String strsn,String userName) {
		ArrayList<FileDate> fileDatetime=new ArrayList<FileDate>();
		if(strtree!=null)
		{
			int countfile=strtree.length()/20;
			String []strfilename=new String[countfile];
			int count=0;
			for(int i=0;i<countfile;i++)
			{
				FileDate fileDate=new FileDate();
				strfilename[i]=strtree.substring(count, count+20);
				fileDate.day=strfilename[i].substring(0, 2);
				fileDate.time=strfilename[i].substring(2, 8);
				fileDate.year=strfilename[i].substring(9, 11);
				fileDate.month=strfilename[i].substring(12, 14);
				String path=Global.ECG_DIR
							+"/"+strsn+"-"+userName
							+"/"+"20"+fileDate.year+"-"+fileDate.month
							+"/"+fileDate.day+"_"+fileDate.time.substring(0, 2)
							+"-"+fileDate.time.substring(2, 4)
							+"-"+fileDate.time.substring(4, 6)+".ECG";
				
				// Reformatted to hh:mm:ss only after the path is built, because the path uses the
				// dash-separated form.
				fileDate.time=fileDate.time.substring(0, 2)+":"+fileDate.time.substring(2, 4)+":"+fileDate.time.substring(4, 6);
				File file=new File(path);
				count+=20;
				if(!file.exists())
				{
					fileDatetime.add(fileDate);
				}
			}			
			return fileDatetime;
		}
		return fileDatetime;
	}

	/**
	 * Write errors are printed, not thrown, so callers get no failure signal.
	 */
	public static void closeBlueTooth(OutputStream mmOutStream) {
		try {
			mmOutStream.write(EXIT_CMD);
			mmOutStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps input order, one string per entry; an empty input gives an empty list.
	 */
	public static ArrayList<String> fileTransferString(ArrayList<FileDate> fileDatetime){
    	ArrayList<String> fileTransferString = new ArrayList<String>();
		if (!fileDatetime.isEmpty()) {
			for(FileDate fileDate:fileDatetime)
				fileTransferString.add(fileDate.getTransferString());
		}
		return fileTransferString;
    }
}

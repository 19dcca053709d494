/*
 * Builds an XML-like description of a file: name and size are always written, and create time,
 * progress, local path and elastic path only when they are non-null. The setters return this so
 * they can be chained before toString.
 */
package com.fenrozo;

public class FileContextStr
{
	public static final String STATE_CANCEL = "-1";
	public static final String STATE_UNDOWNLOAD = "-2";
	public static final String STATE_SUCCESS = "101";
	
	/**
	 * Single-letter tag names matching those toString writes literally.
	 */
	public static final String ELEMENT_LOCALPATH = "l";
	public static final String ELEMENT_NAME = "n";
	public static final String ELEMENT_ELASTICPATH = "e";
	public static final String ELEMENT_PROGRESS = "p";				
	public static final String ELEMENT_CREATE_TIME = "t";
	public static final String ELEMENT_SIZE = "s";
	public static final String FAIL_ELASTICPATH = "FAIL_ELASTICPATH";
	
	private String filename = null;
	private long fileSize = 0;
	private String createTime = null;
	private String transferProgress = null;
	private String localPath = null;
	private String elasticPath = null;
	
	public FileContextStr(String filename, long fileSize)
	{
		this.filename = filename;
		this.fileSize = fileSize;
	}
	
	public FileContextStr(String filename, long fileSize, String createTime)
	{
		this.filename = filename;
		this.fileSize = fileSize;
		this.createTime = createTime;
	}
	
	@Override
	public String toString()
	{
		StringBuilder contextStr = new StringBuilder();
		
		// The tags always appear in the order n, s, t, p, l, e inside iaa. For example, new
		// FileContextStr("a.ECG", 10).setTransferProgress("101") gives
		// "<iaa><n>a.ECG</n><s>10</s><p>101</p></iaa>".
		contextStr.append("<iaa>");
		contextStr.append("<n>");
		contextStr.append(filename);
		contextStr.append("</n>");
		
		contextStr.append("<s>");
		contextStr.append(fileSize);
		contextStr.append("</s>");
		
		if (createTime != null)
		{
			contextStr.append("<t>");
			contextStr.append(createTime);
			contextStr.append("</t>");
		}
		
		if (transferProgress != null)
		{
			contextStr.append("<p>");
			contextStr.append(transferProgress);
			contextStr.append("</p>");
		}
		if (localPath != null)
		{
			contextStr.append("<l>");
			contextStr.append(localPath);
			contextStr.append("</l>");
		}
		if (elasticPath != null)
		{
			contextStr.append("<e>");
			contextStr.append(elasticPath);
			contextStr.append("</e>");
		}
		contextStr.append("</iaa>");
		return contextStr.toString();
	}
	
	public FileContextStr setLocalPath(String localPath)
	{
		this.localPath = localPath;
		return this;
	}
	public FileContextStr setElasticPath(String elasticPath)
	{
		this.elasticPath = elasticPath;
		return this;
	}
	public FileContextStr setTransferProgress(String transferProgress)
	{
		this.transferProgress = transferProgress;
		return this;
	}
	public String getTransferProgress()
	{
		return transferProgress;
	}
	 
	
}

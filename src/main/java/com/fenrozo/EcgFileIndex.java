/*
 * Plain holder that pairs a file path name with an integer index and has no behaviour of its own.
 */
package com.fenrozo;

public class EcgFileIndex 
{
	public String filePathName;
	public int index;
}

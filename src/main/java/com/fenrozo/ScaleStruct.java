/*
 * Mutable holder of seven public int fields with no behavior.
 */
package com.fenrozo;

public class ScaleStruct {
	public int mWidth;
	public int mHeight;
	public int mX;
	public int mY;
	public int mScaleX;
	public int mScaleY;
	public int mBais;
}

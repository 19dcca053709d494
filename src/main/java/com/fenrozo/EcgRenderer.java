/*
 * An OpenGL ES renderer for GLSurfaceView that draws a grid, gain and main ECG wave, using an
 * orthographic projection of one unit per pixel with the origin at the bottom-left. The
 * constructor fills a static direct index buffer. onSurfaceChanged stores the size and builds the
 * Grid, and onDrawFrame needs both of these before it draws. VertexHolder is fetched the first
 * time a frame is drawn. For AnalysisWave, only the clear is drawn.
 */
package com.fenrozo;

import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EcgRenderer implements GLSurfaceView.Renderer
{
	
	public static enum RenderType
	{
		MainWave,
		AnalysisWave
	}
	
	/**
	 * Static, so each new renderer's init replaces the buffer that every instance draws with.
	 */
	public static ShortBuffer mIndexBuffer;
	public RenderType m_RenderType = RenderType.MainWave;
	
	private ByteBuffer mIbb;
	private int mWidth = -1;
	private int mHeight = -1;
	private VertexHolder mVertexHolder = null;	
	Grid mGrid;	
	
	public EcgRenderer()
	{
		init();		
	}	
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Resetting to identity first stops the orthographic matrix from being multiplied in again
		// on every frame.
		gl.glLoadIdentity();		
		gl.glOrthof(0f, mWidth, 0f, mHeight, 0f, 1f);		
		gl.glClearColor(0.9f, 0.9f, 0.9f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		if (mVertexHolder == null)
		{
			mVertexHolder = VertexHolder.getVertexholder();
		}
		switch (m_RenderType)
		{
			case MainWave:
				mGrid.drawGrid(gl);				
				mVertexHolder.DrawGain(gl, 0, 0);				
				mVertexHolder.DrawMainWave(gl, mIndexBuffer);				
				break;				
			case AnalysisWave:				
				break;
		}
	}	
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		mWidth = width;
		mHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_MODELVIEW);				
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// The Grid is rebuilt on every size change so that it matches the new width and height.
		mGrid = new Grid(mWidth, mHeight);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
        gl.glViewport(0, 0, mWidth, mHeight);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_DONT_CARE);
        // Enables alpha blending so translucent colours mix with what is already drawn.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    }
	
	public void init()
	{
		short[] mIndices = new short[GobleParam.GetMainWaveLength()];
		// Each short index takes 2 bytes. The buffer uses native byte order as GL expects, and its
		// position is reset to 0 so drawing reads from the first index.
		mIbb = ByteBuffer.allocateDirect(GobleParam.GetMainWaveLength() * 2);
		for (int i = 0; i < mIndices.length; i++)
		{
			// Holds indices 0 to N-1 in order, where N is the main wave length.
			mIndices[i] = (short) (i);
		}
        mIbb.order(ByteOrder.nativeOrder());
        mIndexBuffer = mIbb.asShortBuffer();
        mIndexBuffer.put(mIndices);
        ((Buffer) mIndexBuffer).position(0);
	}
}

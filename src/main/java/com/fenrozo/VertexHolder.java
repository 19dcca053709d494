/*
 * Keeps the vertex data for an ECG display in one lazily created shared instance. put() turns
 * sample arrays into (x, y) float pairs in direct native-order buffers, records each row's mean
 * and asks the linked GLSurfaceViews to redraw. The Draw methods, given a GL10 context, read those
 * buffers back and emit line strips. The main trace is cut into rows of
 * GobleParam.GetMainWaveLength() samples stacked down the screen, and the PQRST beats are shifted
 * sideways so their pick point lands on a target x. Methods touching the shared buffers are
 * synchronized, so a put() and a draw never interleave.
 */
package com.fenrozo;

import android.opengl.GLSurfaceView;

import com.fenrozo.activity.Main$ECGViewActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.android.adapters.GeneratorAdapter;
import org.android.analyze.EcgAnalyze;

public class VertexHolder
{
	private int m_WaveLength;//主波形长度
	private int m_PQRSTLen;//模板波形长度
	private static VertexHolder sVertexHolder = null;
	private FloatBuffer mVertexBufferCh1;//主波形
	/**
	 * Scratch buffer for DrawPQRSTAllWave, refilled for each beat; it holds 800 vertices, so
	 * EcgAnalyze.RR must not exceed 800.
	 */
	private FloatBuffer mVertexBufferCh2;
	/**
	 * PQRST vertices written by put() and drawn by DrawPQRSTWave, at most 800 of them.
	 */
	private FloatBuffer mVertexBufferCh4;
	private int pqrstBaseLine;//识别的单个波形基线
	private int setBaseLine;//定义底线距离中心线距离

	private GLSurfaceView mSurfaceView = null;
	private GLSurfaceView mPQRSTSurfaceView = null;

	private int mMainMove; // 主预览窗口偏移
	private int mPQRSTMove;// PQRST窗口偏移
	private int mMainZoom; // 个波形缩放
	/**
	 * put() writes one entry per row, so a main wave must never span more than ECG.LINENUM rows.
	 */
	private int[] mOffset = new int[ECG.LINENUM]; // 每条波形的平均值偏移

	public VertexHolder()
	{
		mMainZoom = 1;
		// Each vertex is 2 floats of 4 bytes; the main buffer fits ECG.LINENUM full rows, the
		// others 800 vertices (800 × 8 bytes).
		ByteBuffer vbbCh1 = ByteBuffer.allocateDirect(GobleParam.GetMainWaveLength() * 4 * 2 * ECG.LINENUM);
		ByteBuffer vbbCh2 = ByteBuffer.allocateDirect(800 * 8);
		ByteBuffer vbbCh4 = ByteBuffer.allocateDirect(800 * 8);
		// Native order is needed so OpenGL reads the floats with the byte order of the device.
		vbbCh1.order(ByteOrder.nativeOrder());
		vbbCh2.order(ByteOrder.nativeOrder());
		vbbCh4.order(ByteOrder.nativeOrder());
		mVertexBufferCh1 = vbbCh1.asFloatBuffer();
		mVertexBufferCh2 = vbbCh2.asFloatBuffer();
		mVertexBufferCh4 = vbbCh4.asFloatBuffer();
		mVertexBufferCh1.position(0);
		mVertexBufferCh2.position(0);
		mVertexBufferCh4.position(0);
	}

	/**
	 * <> getVertexholder <br>
	 * <b> 获取波形顶点容器</b><br>
	 */
	public static VertexHolder getVertexholder()
	{
		// Later calls return the same object, so every view shares one set of buffers and
		// settings.
		if (sVertexHolder == null)
		{
			sVertexHolder = new VertexHolder();
		}
		return sVertexHolder;
	}

	/**
	 * <> put <br>
	 * <b>写入波形顶点</b><br>
	 * @param 主波形数据,模板波形,主波形长度,模板波形长度
	 */
	public synchronized void put(long[] mainWaveData, int[] PQRSTWaveData, int mainWaveLen, int PQRSTWaveLen)
	{
		m_WaveLength = mainWaveLen;
		m_PQRSTLen = PQRSTWaveLen;
		// Row count is the ceiling of length over row width, e.g. 2500 samples with rows of 1000
		// give 3 rows, the last holding 500.
		int lineNum = m_WaveLength / GobleParam.GetMainWaveLength();
		if (m_WaveLength % GobleParam.GetMainWaveLength() > 0)
		{
			lineNum++;
		}
		int lineWaveDataNum = GobleParam.GetMainWaveLength();
		long lineSum = 0;
		for (int i = 0; i < lineNum; i++)
		{
			lineSum = 0;
			if (i == lineNum - 1)
			{
				lineWaveDataNum = m_WaveLength - GobleParam.GetMainWaveLength() * i;
			}
			for (int j = 0; j < lineWaveDataNum; j++)
			{
				lineSum += mainWaveData[GobleParam.GetMainWaveLength() * i + j];
			}
			// Row mean, later subtracted in DrawMainWave so each row is drawn around its own
			// baseline.
			mOffset[i] = (int) (lineSum / lineWaveDataNum);
		}
		// Rewound so each put overwrites from the start; x is the sample index, y the raw sample
		// as a float.
		mVertexBufferCh1.position(0);
		for (int i = 0; i < m_WaveLength; i++)
		{
			mVertexBufferCh1.put(i);
			mVertexBufferCh1.put(mainWaveData[i]);
		}
		if (PQRSTWaveLen > 0)
		{
			int sum = 0;
			for (int i = 0; i < PQRSTWaveLen && i < 800; i++)
			{
				sum = sum + PQRSTWaveData[i];
			}
			// Shifts the beat so its mean sits at -25 before the y values are doubled.
			pqrstBaseLine = sum / PQRSTWaveLen;
			setBaseLine = -25 - pqrstBaseLine;
			// Target in 40-unit steps, rounded up when the remainder exceeds 20, e.g. width 500
			// and PERCENT 30 give 150, so 3 steps, remainder 30, hence 4.
			int targetmp_1 = (int) (GobleParam.GetClusterSecWidth() * EcgAnalyze.PERCENT / 100 / 40.0f);
			int targetmp_2 = (int) (GobleParam.GetClusterSecWidth() * EcgAnalyze.PERCENT / 100 % 40.0f);
			if (targetmp_2 > 20)
			{
				targetmp_1 += 1;
			}
			// Steps turned into samples, e.g. 4 × 40 × 500 / 400 = 200 at a 500 sample rate.
			int target_PickPos = (int) (targetmp_1 * 5 * 8.0f * GobleParam.getSampleRate() / 400.0f);
			int wave_PickPos = EcgAnalyze.RR * EcgAnalyze.PERCENT / 100;
			// The sample gap is turned back into screen units, e.g. wave pick 120 gives (200 −
			// 120) × 400 / 500 = 64.
			int derta_PickPos = (int) ((target_PickPos - wave_PickPos) * 400.0f / GobleParam.getSampleRate());
            // With the template overlay off, any user shift of the beats is dropped.
            if(!Main$ECGViewActivity.TempWaveFlag)
            {
            	Main$ECGViewActivity.Tempoffsetmove = 0;
            }
			mVertexBufferCh4.position(0);
			for (int i = 0; i < PQRSTWaveLen && i < 800; i++)
			{
				// x spans 400 units per second of samples at any sample rate, then moves by the
				// pick offset and the user shift.
				mVertexBufferCh4.put(i * 400.0f / GobleParam.getSampleRate() + derta_PickPos-Main$ECGViewActivity.Tempoffsetmove);
				mVertexBufferCh4.put((PQRSTWaveData[i] + setBaseLine) * 2.0f);
			}
		}
		// Only mSurfaceView is checked here, so the PQRST view must be linked by the time the main
		// view is.
		if (mSurfaceView != null)
		{
			mSurfaceView.requestRender();
			mPQRSTSurfaceView.requestRender();
		}
	}

	/**
	 * <> ReflashMainWave <br>
	 * <b>主波刷新</b><br>
	 */
	public synchronized void ReflashMainWave()
	{
		if (mSurfaceView != null)
		{
			mSurfaceView.requestRender();
		}
	}

	/**
	 * <> ReflashPQRST <br>
	 * <b>pqrst刷新</b><br>
	 */
	public synchronized void ReflashPQRST()
	{
		if (mPQRSTSurfaceView != null)
		{
			mPQRSTSurfaceView.requestRender();
		}
	}

	/**
	 * <> DrawGain <br>
	 * <b>画增益尺</b><br>
	 * @param gl
	 *            画笔，缩放比例
	 */
	public synchronized void DrawGain(GL10 gl, int speed, int gain)
	{
		// Line strip tracing a pulse: 20 units flat, up 80, 40 across, down, then flat to 80.
		float vArr[] = new float[] { 0, 0, 20, 0, 20, 80, 60, 80, 60, 0, 80, 0 };
		ByteBuffer vbb = ByteBuffer.allocateDirect(vArr.length * 2 / 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vfb = vbb.asFloatBuffer();

		// 设置索引缓存
		ByteBuffer vbbIndex = ByteBuffer.allocateDirect(vArr.length / 2 * 2);
		vbbIndex.order(ByteOrder.nativeOrder());
		ShortBuffer vsbIndex = vbbIndex.asShortBuffer();
		for (short i = 0; i < vsbIndex.capacity(); i++)
		{
			vsbIndex.put(i);
		}
		vsbIndex.position(0);
		// 往顶点缓存加入数据
		vfb.put(vArr);
		vfb.position(0);
		gl.glColor4f(0f, 0f, 0f, 1f);
		gl.glLineWidth(2f);
		gl.glPushMatrix();
		// Placed 140 units left of the end of a main-wave row and 120 below the screen height.
		gl.glTranslatef(GobleParam.GetMainWaveLength() - 140, GobleParam.GetScreenHeight() - 120, 0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vfb); // 设置顶点数据源（每个顶点由2个浮点类型数据组成）
		gl.glDrawElements(GL10.GL_LINE_STRIP, vArr.length / 2, GL10.GL_UNSIGNED_SHORT, vsbIndex); // 绘制图形
		gl.glLineWidth(1f);
		gl.glPopMatrix();
	}

	/**
	 * <> DrawAnalyGain <br>
	 * <b>画增益尺</b><br>
	 * @param gl
	 *            画笔，缩放比例
	 */
	public synchronized void DrawAnalyGain(GL10 gl, int speed, int gain)
	{
		float vArr[] = new float[] { 0, 0, 20, 0, 20, 80, 60, 80, 60, 0, 80, 0 };
		ByteBuffer vbb = ByteBuffer.allocateDirect(vArr.length * 2 / 2 * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer vfb = vbb.asFloatBuffer();

		// 设置索引缓存
		ByteBuffer vbbIndex = ByteBuffer.allocateDirect(vArr.length / 2 * 2);
		vbbIndex.order(ByteOrder.nativeOrder());
		ShortBuffer vsbIndex = vbbIndex.asShortBuffer();
		for (short i = 0; i < vsbIndex.capacity(); i++)
		{
			vsbIndex.put(i);
		}
		vsbIndex.position(0);
		// 往顶点缓存加入数据
		vfb.put(vArr);
		vfb.position(0);
		gl.glColor4f(0f, 0f, 0f, 1f);
		gl.glLineWidth(2f);
		gl.glPushMatrix();
		// Same pulse as DrawGain, but anchored to the cluster width.
		gl.glTranslatef(GobleParam.GetClusterSecWidth() - 140, GobleParam.GetScreenHeight() - 120, 0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vfb); // 设置顶点数据源（每个顶点由2个浮点类型数据组成）
		gl.glDrawElements(GL10.GL_LINE_STRIP, vArr.length / 2, GL10.GL_UNSIGNED_SHORT, vsbIndex); // 绘制图形
		gl.glLineWidth(1f);
		gl.glPopMatrix();
	}

	/**
	 * <> DrawMainWave <br>
	 * <b>画主波形</b><br>
	 * @param gl
	 *            画笔，索引池
	 */
	public synchronized void DrawMainWave(GL10 gl, ShortBuffer indexBuffer)
	{
		int i = 0;
		int offset = 0;
		gl.glColor4f(0f, 0f, 1f, 1f);
		int lineNum = m_WaveLength / GobleParam.GetMainWaveLength();
		if (m_WaveLength % GobleParam.GetMainWaveLength() != 0)
		{
			lineNum++;
		}
		for (i = 0; i < lineNum; i++)
		{
			offset = i * GobleParam.GetMainWaveLength();
			gl.glPushMatrix();
			// Each row is shifted left by its start so it begins at x = 0, one ECG.WAVEHEIGHT
			// lower per row, plus the user move, minus the row mean.
			gl.glTranslatef(-offset, GobleParam.GetScreenHeight() - 106 - i * ECG.WAVEHEIGHT + mMainMove - mOffset[i], 0);
			// A zoom of 1 means unscaled.
			if (mMainZoom == 1)
			{
				gl.glScalef(1, 1, 1);
			}
			else
			{
				// Vertical scale is 1 + zoom/200, e.g. 100 gives 1.5; below −200 it would turn
				// negative and is clamped to 0.
				float zoom = 1.0f * (1.0f + mMainZoom / 200.0f);
				if (zoom < 0)
				{
					zoom = 0;
				}
				gl.glScalef(1, zoom, 1);
			}
			// Position counts floats, two per vertex, so the row starts at float offset × 2.
			mVertexBufferCh1.position(offset * 2);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBufferCh1); // 设置顶点数据源（每个顶点由2个浮点类型数据组成）
			// Full rows draw the whole row width; the last partial row draws fewer points.
			if (GobleParam.GetMainWaveLength() + offset <= m_WaveLength)
			{
				gl.glDrawElements(GL10.GL_LINE_STRIP, GobleParam.GetMainWaveLength(), GL10.GL_UNSIGNED_SHORT, indexBuffer); // 绘制图形
			}
			else
			{
				gl.glDrawElements(GL10.GL_LINE_STRIP, m_WaveLength - offset - 4, GL10.GL_UNSIGNED_SHORT, indexBuffer); // 绘制图形
			}
			gl.glPopMatrix();
		}
	}

	/**
	 * <> DrawPQRSTWave <br>
	 * <b>画pqrst波形</b><br>
	 * @param gl
	 *            画笔，索引池
	 */
	public synchronized void DrawPQRSTWave(GL10 gl, ShortBuffer indexBuffer)
	{
		gl.glColor4f(0f, 0f, 0f, 1f);
		gl.glLineWidth(2f);
		gl.glPushMatrix();
		// Vertical base is (320 + 4 × height) / 6, e.g. 586.7 for a height of 800, plus the user
		// move.
		gl.glTranslatef(0, (320 + GobleParam.GetScreenHeight() * 4) / 6.0f + mPQRSTMove, 0);
		mVertexBufferCh4.position(0);
		// glDrawElements reads indices from the buffer's current position, so it is rewound before
		// every draw.
		indexBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBufferCh4); // 设置顶点数据源（每个顶点由2个浮点类型数据组成）
		gl.glDrawElements(GL10.GL_LINE_STRIP, m_PQRSTLen, GL10.GL_UNSIGNED_SHORT, indexBuffer); // 绘制图形
		gl.glLineWidth(1f);
		gl.glPopMatrix();
	}

	/**
	 * <> DrawPQRSTAllWave <br>
	 * <b>画所有pqrst波形</b><br>
	 * @param gl
	 *            画笔，索引池，原始数据
	 */
	public synchronized void DrawPQRSTAllWave(GL10 gl, ShortBuffer indexBuffer, int[] data)
	{
		// Nothing is drawn without a positive RR or with 5 or fewer detected peaks.
		if(EcgAnalyze.RR<=0 || EcgAnalyze.mpickCount<=5)
		{
			return;
		}
        if(!Main$ECGViewActivity.TempWaveFlag)
        {
        	Main$ECGViewActivity.Tempoffsetmove = 0;
        }
		int targetmp_1 = (int) (GobleParam.GetClusterSecWidth() * EcgAnalyze.PERCENT/100 / 40.0f);
		int targetmp_2 = (int) (GobleParam.GetClusterSecWidth() * EcgAnalyze.PERCENT/100 % 40.0f);
		if (targetmp_2 > 20)
		{
			targetmp_1 += 1;
		}
		int target_PickPos = (int) (targetmp_1 * 5 * 8.0f * GobleParam.getSampleRate() / 400.0f);
		int wave_PickPos = EcgAnalyze.RR * EcgAnalyze.PERCENT / 100;
		int derta_PickPos = (int) ((target_PickPos - wave_PickPos) * 400.0f / GobleParam.getSampleRate());
		// Each peak yields one gray beat of RR samples, starting RR × PERCENT / 100 samples before
		// the peak.
		for (int ii = 0; ii < EcgAnalyze.mpickCount; ii++)
		{
			int sum = 0;
			for (int i = 0; i < EcgAnalyze.RR; i++)
			{
				// A beat whose window would start at or before index 0 adds nothing to the sum and
				// writes no vertices.
				if(EcgAnalyze.mpeakPos[ii]-EcgAnalyze.RR * EcgAnalyze.PERCENT / 100>0)
				{
				    // Raw samples are scaled by GobleParam.getCof() before the mean is taken.
				    sum = (int) (sum + data[EcgAnalyze.mpeakPos[ii]-EcgAnalyze.RR * EcgAnalyze.PERCENT / 100 + i] * GobleParam.getCof());
				}
			}
			pqrstBaseLine = sum / EcgAnalyze.RR;
			setBaseLine = -25 - pqrstBaseLine;
			// The buffer is refilled from the start for each beat, so each beat is drawn before
			// the next overwrites it.
			mVertexBufferCh2.position(0);
			for (int i = 0; i < EcgAnalyze.RR; i++)
			{
				if(EcgAnalyze.mpeakPos[ii]-EcgAnalyze.RR * EcgAnalyze.PERCENT / 100 > 0)
				{
					mVertexBufferCh2.put(i * 400.0f / GobleParam.getSampleRate() + derta_PickPos-Main$ECGViewActivity.Tempoffsetmove);
					mVertexBufferCh2.put((data[EcgAnalyze.mpeakPos[ii]-EcgAnalyze.RR * EcgAnalyze.PERCENT / 100 + i] * GobleParam.getCof() + setBaseLine) * 2.0f);
				}
			}
			gl.glColor4f(0.6f, 0.6f, 0.6f, 1f);
			gl.glLineWidth(2f);
			gl.glPushMatrix();
			gl.glTranslatef(0, (320 + GobleParam.GetScreenHeight() * 4) / 6.0f + mPQRSTMove, 0);
			mVertexBufferCh2.position(0);
			indexBuffer.position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBufferCh2); // 设置顶点数据源（每个顶点由2个浮点类型数据组成）
			gl.glDrawElements(GL10.GL_LINE_STRIP, EcgAnalyze.RR, GL10.GL_UNSIGNED_SHORT, indexBuffer); // 绘制图形
			gl.glLineWidth(1f);
			gl.glPopMatrix();
		}
	}

	/**
	 * <> DrawTemplet <br>
	 * <b>画模板</b><br>
	 * @param gl
	 *            画笔，索引池
	 */
	public synchronized void DrawTemplet(GL10 gl, ShortBuffer indexBuffer)
	{
		// The template is drawn only while the overlay flag is set.
		if(!Main$ECGViewActivity.TempWaveFlag)
		{
			return;
		}
		// A fresh buffer is made on every call, sized for 800 vertices.
		ByteBuffer vbbCh3 = ByteBuffer.allocateDirect(800 * 8);
		vbbCh3.order(ByteOrder.nativeOrder());
		FloatBuffer mVertexBufferCh3 = vbbCh3.asFloatBuffer();
		mVertexBufferCh3.position(0);
		int targetmp_1 = (int) (GobleParam.GetClusterSecWidth() * EcgAnalyze.PERCENT/100 / 40.0f);
		int targetmp_2 = (int) (GobleParam.GetClusterSecWidth() * EcgAnalyze.PERCENT/100 % 40.0f);
		if (targetmp_2 > 20)
		{
			targetmp_1 += 1;
		}
		int target_PickPos = (int) (targetmp_1 * 5 * 8.0f * GobleParam.getSampleRate() / 400.0f);
		int wave_PickPos = Main$ECGViewActivity.TemleRRlen * EcgAnalyze.PERCENT / 100;
		int derta_PickPos = (int) ((target_PickPos - wave_PickPos) * 400.0f / GobleParam.getSampleRate());
		// Unlike the beats, Tempoffsetmove is not applied here, so the user shift moves the beats
		// against a fixed template.
		for (int k = 0; k <Main$ECGViewActivity.TemleRRlen; k++)
		{
			mVertexBufferCh3.put(k * 400.0f / GobleParam.getSampleRate() + derta_PickPos );
			// Template samples are lowered by 25 and by the template baseline, then doubled like
			// the beats.
			mVertexBufferCh3.put((GeneratorAdapter.dataTempRaw[k] - 25-GeneratorAdapter.m_TempBaseline) * 2.0f);
		}
		gl.glColor4f(0f, 1f, 0f, 1f);
		gl.glLineWidth(3f);
		gl.glPushMatrix();
		gl.glTranslatef(0, (320 + GobleParam.GetScreenHeight() * 4) / 6.0f + mPQRSTMove, 0);
		mVertexBufferCh3.position(0);
		indexBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBufferCh3); // 设置顶点数据源（每个顶点由2个浮点类型数据组成）
		gl.glDrawElements(GL10.GL_LINE_STRIP, Main$ECGViewActivity.TemleRRlen, GL10.GL_UNSIGNED_SHORT, indexBuffer); // 绘制图形
		gl.glLineWidth(1f);
		gl.glPopMatrix();
	}

	public synchronized void linkSurfaceView(GLSurfaceView view)
	{
		// Stored on the shared instance, which put() and the refresh methods use to request
		// redraws.
		sVertexHolder.mSurfaceView = view;
	}

	public synchronized void linkPQRSTSurfaceView(GLSurfaceView view)
	{
		sVertexHolder.mPQRSTSurfaceView = view;
	}

	/**
	 * Read by DrawMainWave on the next frame.
	 */
	public void SetMainMove(int move)
	{
		mMainMove = move;
	}

	public void SetMainZoom(int zoom)
	{
		mMainZoom = zoom;
	}

	public void SetPQRSTMove(int move)
	{
		mPQRSTMove = move;
	}
}

/*
 * Builds and draws a square grid of line segments spaced 8 units apart with OpenGL ES 1.0. The
 * constructor fills one direct float buffer per line with that line's two end points. It also
 * fills a shared two-entry index buffer. drawGrid then draws each line as GL_LINES, and every
 * fifth line is drawn in a stronger colour.
 */
package com.fenrozo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Grid {
	ShortBuffer gridIndexBuffer;
	FloatBuffer[] gridVertexBufferVert = null;
	FloatBuffer[] gridVertexBufferHoriz = null;
	float[][] gridCoords = null;
	float[][] gridWidth = null;
	/**
	 * The indices 0 and 1 are shared by every segment, since each vertex buffer holds exactly two
	 * points.
	 */
	short[] gridIndices = new short[2];

	public Grid(int xlength, int ylength) {
		for (int i = 0; i < gridIndices.length; i++) {
			gridIndices[i] = (short) i;
		}

		// Line counts come from length / 8 rounded down plus one, so a length of 100 gives 13
		// lines at 0, 8, ..., 96; only the row length of 4 floats is used later, to size each
		// buffer.
		gridWidth = new float[(((int) (xlength * 0.125f / 1.0f)) + 1)][4];
		gridVertexBufferHoriz = new FloatBuffer[(int) (xlength * 0.125f / 1.0f) + 1];

		gridCoords = new float[(((int) (ylength * 0.125f / 1.0f)) + 1)][4];
		gridVertexBufferVert = new FloatBuffer[(int) (ylength * 0.125f / 1.0f) + 1];

		// Direct native-order storage is needed for buffers handed to GL, at 2 bytes per short.
		ByteBuffer gridIndicesBB = ByteBuffer
				.allocateDirect(gridIndices.length * 2);
		gridIndicesBB.order(ByteOrder.nativeOrder());

		gridIndexBuffer = gridIndicesBB.asShortBuffer();
		gridIndexBuffer.position(0);
		gridIndexBuffer.put(gridIndices);
		gridIndexBuffer.position(0);

		ByteBuffer gridVertexBufferBBv[] = new ByteBuffer[(((int) (ylength * 0.125f / 1.0f)) + 1)];
		ByteBuffer gridVertexBufferBBh[] = new ByteBuffer[(int) (xlength * 0.125f / 1.0f) + 1];
		ByteBuffer gridCursorBB[] = new ByteBuffer[3];
		// Each buffer here holds the segment from (0, 8i) to (xlength, 8i); 4 floats take 16
		// bytes.
		for (int i = 0; i < (((int) (ylength * 0.125f / 1.0f)) + 1); i++) {
			gridVertexBufferBBv[i] = ByteBuffer
					.allocateDirect(gridCoords[i].length * 4);
			gridVertexBufferBBv[i].order(ByteOrder.nativeOrder());

			gridVertexBufferVert[i] = gridVertexBufferBBv[i].asFloatBuffer();
			gridVertexBufferVert[i].position(0);
			float[] coords = { 0.0f, 8 * i, xlength,
					8 * i };
			gridVertexBufferVert[i].put(coords);
		}
		// Each buffer here holds the segment from (8i, 0) to (8i, ylength).
		for (int i = 0; i < (((int) (xlength * 0.125f / 1.0f)) + 1); i++) {
			gridVertexBufferBBh[i] = ByteBuffer
					.allocateDirect(gridWidth[i].length * 4);
			gridVertexBufferBBh[i].order(ByteOrder.nativeOrder());

			gridVertexBufferHoriz[i] = gridVertexBufferBBh[i]
					.asFloatBuffer();
			gridVertexBufferHoriz[i].position(0);
			float[] coords = { 8 * i, 0.0f, 8 * i,
					ylength };
			gridVertexBufferHoriz[i].put(coords);
		}

		for (int i = 0; i < 3; i++) {
			gridCursorBB[i] = ByteBuffer
					.allocateDirect(gridCoords[i].length * 4);
			gridCursorBB[i].order(ByteOrder.nativeOrder());
		}

		for (int i = 0; i < 2; i++) {
			gridCursorBB[i] = ByteBuffer
					.allocateDirect(gridCoords[i].length * 4);
			gridCursorBB[i].order(ByteOrder.nativeOrder());
		}

	}

	/**
	 * GL_VERTEX_ARRAY must already be enabled by the caller for these pointer calls to draw
	 * anything, and the colour left set after the last line carries into later drawing.
	 */
	public void drawGrid(GL10 gl) {
		for (int i = 0; i < gridVertexBufferVert.length; i++) {
			if (i % 5 == 0)
				gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
			else
				gl.glColor4f(1.0f, 0.8f, 0.8f, 1.0f);

			// put in the constructor left the position at 4, so it is rewound before GL reads from
			// it.
			gridVertexBufferVert[i].position(0);

			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, gridVertexBufferVert[i]);
			gl.glDrawElements(GL10.GL_LINES, 2, GL10.GL_UNSIGNED_SHORT,
					gridIndexBuffer);
		}
		for (int i = 0; i < gridVertexBufferHoriz.length; i++) {
			if (i % 5 == 0)
				gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
			else
				gl.glColor4f(1.0f, 0.8f, 0.8f, 1.0f);

			gridVertexBufferHoriz[i].position(0);

			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, gridVertexBufferHoriz[i]);
			gl.glDrawElements(GL10.GL_LINES, 2, GL10.GL_UNSIGNED_SHORT,
					gridIndexBuffer);
		}
	}

}

package com.fenrozo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes recordings made for the tests in the recorder's format: a 128-byte header as ECGInfo
 * reads it, then 4-byte little-endian samples as FileOperation reads them. The samples are a
 * synthetic beat (an R spike and a T wave) repeated every rr samples.
 */
public class EcgRecordingFile {
	public int sampleRate = 200;
	public String sn = "DMT0001";
	public String userName = "Li Lei";
	public int year = 2024;
	public int month = 5;
	public int dayTime = 14093015;	// DDHHMMSS: the 14th, 09:30:15
	public int seconds = 30;
	public int rr = 150;			// 80 beats a minute at 200 Hz
	public boolean analysable = true;

	public byte[] Header() {
		byte[] head = new byte[128];
		ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(0, (short) sampleRate);
		b.put(4, (byte) 2);
		b.put(7, (byte) (analysable ? 'A' : 'N'));
		b.put(16, (byte) 1);
		b.put(20, (byte) (year - 2000));
		b.put(21, (byte) month);
		b.putInt(24, dayTime);
		byte[] name = userName.getBytes();
		b.put(32, (byte) name.length);
		System.arraycopy(name, 0, head, 33, name.length);
		// sn.length() counts bytes only while the SN is single-byte characters.
		System.arraycopy(sn.getBytes(), 0, head, 107, sn.length());
		return head;
	}

	public byte[] Bytes() {
		// With the defaults, 30 * 200 = 6000 samples, a file of 128 + 6000 * 4 = 24128 bytes.
		int n = seconds * sampleRate;
		ByteBuffer b = ByteBuffer.allocate(128 + n * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put(Header());
		for (int i = 0; i < n; i++) {
			// Shifting by rr / 2 puts the first spike at sample 75, not at the start.
			int p = (i + rr / 2) % rr;
			int v = 0;
			// The spike climbs to 900 at p = 4, falls to -100 at p = 8 and is back at 0 by p = 10.
			if (p < 4)
				v = p * 250;
			else if (p < 8)
				v = (8 - p) * 250 - 100;
			else if (p < 10)
				v = -100 + (p - 8) * 50;
			// A half sine added over p 40 to 79, peaking at 150 at p = 60.
			if (p >= 40 && p < 80)
				v += (int) (150 * Math.sin(Math.PI * (p - 40) / 40.0));
			b.putInt(v);
		}
		return b.array();
	}

	public File WriteTo(File file) throws IOException {
		// Creates missing folders, so tests may write into nested paths.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(Bytes());
		out.close();
		return file;
	}
}

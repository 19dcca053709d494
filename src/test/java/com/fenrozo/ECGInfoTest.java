package com.fenrozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECGInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headerRules() throws Exception {
		// a good header: date, SN, user name (spaces become '_'), analysable, the path in the tree
		EcgRecordingFile rec = new EcgRecordingFile();
		rec.seconds = 1;
		ECGInfo info = new ECGInfo(rec.WriteTo(tmp.newFile("good.ECG")).getPath());
		// Date's constructor counts years from 1900 and months from 0, so 124, 4, 14 is 14 May
		// 2024, as in the header's 2024, 5 and 14093015.
		assertEquals(new Date(124, 4, 14, 9, 30, 15), info.getRecordingDate());
		assertEquals("DMT0001", info.getSn());
		assertEquals("Li_Lei", info.getUserName());
		assertTrue(info.getIsAnalysisable());
		assertEquals("DMT0001-Li_Lei/2024-05/14_09-30-15.ECG", info.getFileRelativePath());

		// only 100, 200 and 400 Hz recordings are accepted
		rec.sampleRate = 250;
		try {
			// Built from the 128 header bytes alone.
			new ECGInfo(rec.Header());
			fail("250 Hz accepted");
		} catch (IllegalStateException expected) {
		}
		rec.sampleRate = 400;
		assertEquals(400, new ECGInfo(rec.Header()).getSampleRate());
		// Restored so the later checks start from an accepted header.
		rec.sampleRate = 200;

		// an SN with other characters than letters and digits is replaced by 0000000
		rec.sn = "DMT-001";
		assertEquals("0000000", new ECGInfo(rec.Header()).getSn());
		rec.sn = "DMT0001";

		// a date out of range takes the file's time, and UpdateECGFormat writes that date into the header
		rec.month = 13;
		File badDate = rec.WriteTo(tmp.newFile("baddate.ECG"));
		Date fileTime = new Date(123, 2, 2, 10, 20, 30);
		badDate.setLastModified(fileTime.getTime());
		info = new ECGInfo(badDate.getPath());
		assertEquals(fileTime, info.getRecordingDate());
		info.UpdateECGFormat();
		// The rewrite moves the file time past fileTime, so reading fileTime again proves the date
		// now comes from the header.
		assertTrue(badDate.lastModified() > fileTime.getTime());
		assertEquals(fileTime, new ECGInfo(badDate.getPath()).getRecordingDate());

		// a file of no more than a header is not a recording
		File shortFile = tmp.newFile("short.ECG");
		FileOutputStream out = new FileOutputStream(shortFile);
		out.write(rec.Header());
		out.close();
		try {
			new ECGInfo(shortFile.getPath());
			// 128 bytes is exactly the header that Header() writes.
			fail("a 128-byte file accepted");
		} catch (IllegalStateException expected) {
		}
	}
}

/*
 * Robolectric tests for the ECG view page. Each test starts from an emptied recording tree, files
 * a generated recording into it, opens it the way the main screen does, and then checks the
 * labels, paging and speed controls. Gain, speed and the analysis are static, so they outlive a
 * test and setUp resets them. Opening goes through the application's nodeToOpen field and the
 * static OpentempECG, so Open can only run after setupActivity has built the view.
 */
package com.fenrozo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.EcgRecordingFile;
import com.fenrozo.Global;
import com.fenrozo.GobleParam;
import com.fenrozo.MyApp;
import com.fenrozo.R;

import java.io.File;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class Main$ECGViewActivityTest {
	/**
	 * The tree node the recording was filed to; a test that files its own recording replaces it
	 * before calling Open.
	 */
	private ECGTreeNode node;
	private Main$ECGViewActivity view;

	@Before
	public void setUp() throws Exception {
		// With the tree emptied, AddOrSearchECGNodeSmart cannot return a node left by an earlier
		// test, so it files a fresh one.
		Main$ECGFileActvityTest.EmptyTree();
		// Gain and speed are static; a value left by another test would change the page width
		// these tests assert on. Speed 1 is the base that the speed test halves.
		GobleParam.setGain(50);
		GobleParam.setSpeed(1);
		// m_analyse is static; clearing it lets the first test check that no analysis exists until
		// a recording is opened.
		Main$ECGViewActivity.m_analyse = null;
		// a 30 s recording at 80 beats a minute, filed into the tree as Sync does
		File src = new EcgRecordingFile().WriteTo(new File(Global.INTNEL_SD_DIR, "rec.ECG"));
		node = ECG.ecgTree.AddOrSearchECGNodeSmart(new ECGInfo(src.getPath()));
		// The node only carries a path; the copy puts the recording's bytes where the view will
		// read them.
		Global.CopyFile(src.getPath(), node.fullPath);
		// setupActivity runs create, start and resume, so the views exist before Open fills them.
		view = Robolectric.setupActivity(Main$ECGViewActivity.class);
	}

	/**
	 * Reads the current text of a view; it throws ClassCastException if the id is not a TextView.
	 */
	private String Text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** as MainActivity.OpenECG does */
	private void Open() {
		((MyApp) view.getApplication()).nodeToOpen = node;
		// OpentempECG is static and reads nodeToOpen from the application, so the field must be
		// set first.
		Main$ECGViewActivity.OpentempECG();
	}

	@Test
	public void openingARecordingShowsItsHeartRateLengthAndAnalysis() {
		assertNull(Main$ECGViewActivity.m_analyse);
		Open();
		assertSame(node, ECGTreeNode.currOpenNode);
		assertEquals("HR:80", Text(R.id.HR));
		assertEquals(view.getString(R.string.recordLength) + "30s", Text(R.id.totalTime));
		assertEquals(view.getString(R.string.recordTime) + "2024-05-14 09:30", Text(R.id.fileName));
		assertEquals(view.getString(R.string.name) + "Li_Lei", Text(R.id.Name));
		assertEquals(view.getString(R.string.Result) + view.getString(R.string.checkLater), Text(R.id.analyseResult));
		assertEquals(view.getString(R.string.advice), Main$ECGViewActivity.m_DoctorRemind.getText().toString());
	}

	@Test
	public void nextAndPreviousPageStopAtTheEnds() {
		Open();
		// One page in seconds, taking 200 samples a second: for example 1000 samples on screen
		// give 5 s, which is where the next page must begin.
		float page = (GobleParam.GetCurEnd() - GobleParam.GetCurBegin()) / 200f;
		String firstTime = Text(R.id.txtTime);
		view.findViewById(R.id.nextWave).performClick();
		assertEquals(page, Main$ECGViewActivity.GetBeginTime(), 0.001);
		assertNotEquals(firstTime, Text(R.id.txtTime));
		assertEquals("HR:80", Text(R.id.HR));

		int pages = 1;
		// Clicks forward until the end-of-file toast shows, capped at 20 clicks so a view that
		// never reports the end fails the assert below instead of looping; pages counts the
		// clicks.
		while (!view.getString(R.string.Eof).equals(ShadowToast.getTextOfLatestToast()) && pages < 20) {
			view.findViewById(R.id.nextWave).performClick();
			pages++;
		}
		assertEquals(view.getString(R.string.Eof), ShadowToast.getTextOfLatestToast());
		// the last page ends less than a line before the end of the recording
		assertEquals(GobleParam.GetTotalDataLen() + 32, GobleParam.GetCurEnd(), GobleParam.GetSamplePerLine());

		// Walks back at most as many clicks as were taken forward, since the post-decrement allows
		// pages clicks in all.
		while (!view.getString(R.string.Bof).equals(ShadowToast.getTextOfLatestToast()) && pages-- > 0)
			view.findViewById(R.id.preWave).performClick();
		assertEquals(view.getString(R.string.Bof), ShadowToast.getTextOfLatestToast());
		// Back on the first page, the begin time and the clock label return to what they showed
		// before paging.
		assertEquals(0, Main$ECGViewActivity.GetBeginTime(), 0.001);
		assertEquals(firstTime, Text(R.id.txtTime));
	}

	@Test
	public void aPageOverAMinuteInShowsItsClockTime() throws Exception {
		// a 90 s recording started at 09:30:50
		EcgRecordingFile rec = new EcgRecordingFile();
		// A longer recording, so paging can pass the one-minute mark.
		rec.seconds = 90;
		rec.dayTime = 14093050;
		File src = rec.WriteTo(new File(Global.INTNEL_SD_DIR, "long.ECG"));
		node = ECG.ecgTree.AddOrSearchECGNodeSmart(new ECGInfo(src.getPath()));
		Global.CopyFile(src.getPath(), node.fullPath);
		Open();
		// Pages forward until a page begins at 70 s or later (at most 20 clicks), safely past a
		// minute so the label's minutes field reads 01.
		for (int i = 0; i < 20 && Main$ECGViewActivity.GetBeginTime() < 70; i++)
			view.findViewById(R.id.nextWave).performClick();
		int begin = (int) Main$ECGViewActivity.GetBeginTime();
		// Expected label: start clock plus the begin offset, then the offset as minutes and
		// seconds; for example begin 75 gives the start plus 75 s, then " 01m 15s ".
		assertEquals(LocalTime.of(9, 30, 50).plusSeconds(begin).format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " 01m "
				+ String.format("%02ds ", begin - 60), Text(R.id.txtTime));
	}

	@Test
	public void fasterSpeedShowsHalfTheSamplesPerPage() {
		Open();
		// Samples on one page at speed 1.
		long samples = GobleParam.GetCurEnd() - GobleParam.GetCurBegin();
		// The speed3 button sets speed 2, and twice the speed shows half the samples: for example
		// 1000 becomes 500 (integer division).
		view.findViewById(R.id.speed3).performClick();
		assertEquals(2, GobleParam.getSpeed());
		assertEquals(samples / 2, GobleParam.GetCurEnd() - GobleParam.GetCurBegin());
		assertEquals("50mm/s  ×0.5", Text(R.id.SpeedGain));
	}
}

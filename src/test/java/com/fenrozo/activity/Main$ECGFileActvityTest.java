/*
 * Writes recordings with EcgRecordingFile into the internal storage folder, presses the page's
 * Sync button and checks the copies under Global.ECG_DIR, the tree rows, and the deletion of
 * sources. setUp clears the storage, resets the tree and makes that folder the only one searched
 * before each test. Sync runs on another thread, so the helper polls the main looper until the
 * expected toast shows and the progress dialog has closed.
 */
package com.fenrozo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrozo.ECG;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.EcgRecordingFile;
import com.fenrozo.Global;
import com.fenrozo.R;
import com.fenrozo.TreeView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class Main$ECGFileActvityTest {

	/**
	 * Children go first because a non-empty folder cannot be deleted. listFiles returns null for a
	 * plain file, which ends the recursion.
	 */
	public static void DeleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				DeleteAll(c);
		f.delete();
	}

	/** what the start does: an empty ECG tree under Global.ECG_DIR, the storage to search */
	public static void EmptyTree() {
		DeleteAll(new File(Global.INTNEL_SD_DIR));
		new File(Global.ECG_DIR).mkdirs();
		ECG.ecgTree = new ECGTreeNode(Global.ECG_DIR);
		Global.EXT_SD_DIR = new String[] { Global.INTNEL_SD_DIR };
	}

	@Before
	public void setUp() {
		EmptyTree();
	}

	/**
	 * Builds a fresh row view from the adapter just to read its title.
	 */
	private static String Title(TreeView tree, int position) {
		return ((TextView) tree.getAdapter().getView(position, null, tree).findViewById(R.id.text)).getText().toString();
	}

	/** Sync runs on a thread: waits for its last toast and its progress box to close */
	private void Sync(Main$ECGFileActvity page, String lastToast) throws Exception {
		page.findViewById(R.id.synchroBtn).performClick();
		// Up to 200 rounds of 50 ms, about ten seconds. Each round idles the main looper so the
		// toasts and dismissals posted by the thread take effect.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			if (lastToast.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing())
				return;
		}
		throw new AssertionError("Sync did not finish with: " + lastToast);
	}

	@Test
	public void syncFilesTheRecordingsFoundIntoTheTreeAndDeletesThemWhenAsked() throws Exception {
		EcgRecordingFile rec = new EcgRecordingFile();
		// Two seconds keep the file small: 2 × 200 samples × 4 bytes + 128 = 1728 bytes.
		rec.seconds = 2;
		File top = rec.WriteTo(new File(Global.INTNEL_SD_DIR, "A.ECG"));
		byte[] topBytes = rec.Bytes();
		rec.month = 6;
		// As DDHHMMSS this is day 02, 08:15:00, which becomes the filed name 02_08-15-00.ECG
		// below.
		rec.dayTime = 2081500;
		File inDateDir = rec.WriteTo(new File(Global.INTNEL_SD_DIR + "/2024-06", "b.ecg"));
		byte[] inDateDirBytes = rec.Bytes();
		// Not a recording, so only two files are expected to be found.
		File notes = new File(Global.INTNEL_SD_DIR, "notes.txt");
		FileOutputStream out = new FileOutputStream(notes);
		out.write("not a recording".getBytes());
		out.close();

		Main$ECGFileActvity page = Robolectric.setupActivity(Main$ECGFileActvity.class);
		TreeView tree = (TreeView) page.findViewById(R.id.treeList);
		// Before the sync, only the root row is shown.
		assertEquals(1, tree.getAdapter().getCount());

		Sync(page, page.getString(R.string.foundFile, 2));
		File filedTop = new File(Global.ECG_DIR + "/DMT0001-Li_Lei/2024-05/14_09-30-15.ECG");
		File filedInDateDir = new File(Global.ECG_DIR + "/DMT0001-Li_Lei/2024-06/02_08-15-00.ECG");
		assertArrayEquals(topBytes, Files.readAllBytes(filedTop.toPath()));
		assertArrayEquals(inDateDirBytes, Files.readAllBytes(filedInDateDir.toPath()));
		// Without the delete box ticked, the sources stay where they were.
		assertTrue(top.exists() && inDateDir.exists());
		// root, SN-user, two year-month folders, two recordings
		assertEquals(6, tree.getAdapter().getCount());

		// with the box ticked: nothing new is found, the sources go, other files stay
		((CheckBox) page.findViewById(R.id.Deletefile)).setChecked(true);
		Sync(page, page.getString(R.string.foundFile, 0));
		assertFalse(top.exists());
		assertFalse(inDateDir.exists());
		assertTrue(notes.exists());
		assertTrue(filedTop.exists() && filedInDateDir.exists());
		assertEquals(6, tree.getAdapter().getCount());

		// tapping the SN-user folder closes it; tapping again shows its year-month folders in their order
		String may = Title(tree, 2), june = Title(tree, 4);
		// Row 1 is the SN-user folder; the first tap closes it and the second opens it again.
		tree.onItemClick(tree, null, 1, 1);
		assertEquals(2, tree.getAdapter().getCount());
		tree.onItemClick(tree, null, 1, 1);
		assertEquals(4, tree.getAdapter().getCount());
		assertEquals(may, Title(tree, 2));
		assertEquals(june, Title(tree, 3));
	}
}

/*
 * Robolectric tests for the app's start and its main screen. startApp walks the splash screen,
 * which asks for LocalService, then builds MainActivity from the intent the splash started, and
 * keeps the controller so tests can drive pause, resume and destroy. The tests check the database
 * table, the four paged activities held by the static manager and pager, the help web page's
 * address handling, key dispatch, sharing of an opened recording, and the exit dialog that saves
 * gain and speed. Static state such as m_analyse, pager, manager and ECG.ecgTree is shared between
 * the app and the tests, so a test resets what it depends on.
 */
package com.fenrozo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenrozo.ECG;
import com.fenrozo.ECGInfo;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.EcgRecordingFile;
import com.fenrozo.Global;
import com.fenrozo.GobleParam;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.TestHost;
import com.fenrozo.service.LocalService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept from startApp so a test can pause, resume, stop and destroy the same MainActivity it
	 * got.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity startApp() {
		AppstartActivity splash = Robolectric.buildActivity(AppstartActivity.class).setup().get();
		// The splash only records its service request in Robolectric; the assert checks it asked
		// for LocalService.
		assertEquals(LocalService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		// Robolectric does not create started services, so TestHost starts LocalService directly.
		TestHost.StartLocalService();
		// Advances the main looper's clock 1100 ms so the splash's posted step to MainActivity
		// runs; without it no activity would have been started yet.
		shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// MainActivity is built from the splash's own intent, so any extras the splash set reach
		// it.
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		return controller.get();
	}

	@Test
	public void startOpensTheDatabaseAndTheMainScreenWithItsPages() {
		MainActivity main = startApp();
		// sqlite_master lists the database's tables, so a count of 1 means start created the
		// chatlogs table.
		Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase(Global.DB_NAME, 0, null)
				.rawQuery("select count(*) from sqlite_master where name = 'chatlogs'", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));

		// The pager holds four pages whose activities the manager keeps by tag.
		assertEquals(4, MainActivity.pager.getAdapter().getCount());
		assertTrue(MainActivity.manager.getActivity("A") instanceof Main$WebActivity);
		assertTrue(MainActivity.manager.getActivity("Login") instanceof Main$LoginActivity);
		assertTrue(MainActivity.manager.getActivity("DMTEcg") instanceof Main$ECGViewActivity);
		assertTrue(MainActivity.manager.getActivity("EcgFileManager") instanceof Main$ECGFileActvity);
		// Start shows page 2; the ECG-file button moves to page 3 and the web button to page 0.
		assertEquals(2, MainActivity.pager.getCurrentItem());
		main.findViewById(R.id.btn_ecgFile).performClick();
		assertEquals(3, MainActivity.pager.getCurrentItem());
		main.findViewById(R.id.btn_web).performClick();
		assertEquals(0, MainActivity.pager.getCurrentItem());

		assertNotNull(ECG.ecgTree);
		assertTrue(new File(Global.ECG_DIR).isDirectory());
	}

	@Test
	public void helpPageGoesToTheTypedAddressAndSavesIt() throws Exception {
		Main$WebActivity web = Robolectric.buildActivity(Main$WebActivity.class).setup().get();
		EditText address = (EditText) web.findViewById(R.id.Ed_Addr);
		WebView webView = (WebView) web.findViewById(R.id.webview);

		// An empty address only gives the GoAddress toast.
		address.setText("");
		web.findViewById(R.id.go).performClick();
		assertEquals(web.getString(R.string.GoAddress), ShadowToast.getTextOfLatestToast());

		address.setText("example.org/help.html");
		web.findViewById(R.id.go).performClick();
		assertEquals("http://example.org/help.html", shadowOf(webView).getLastLoadedUrl());

		// Saving writes web.txt into FENROZO_DIR, so the folder must exist first.
		new File(Global.FENROZO_DIR).mkdirs();
		web.findViewById(R.id.SaveAddr).performClick();
		assertEquals("example.org/help.html",
				new String(Files.readAllBytes(new File(Global.FENROZO_DIR, "web.txt").toPath())));
		// the next start shows and loads the saved address
		web = Robolectric.buildActivity(Main$WebActivity.class).setup().get();
		// A new Main$WebActivity reads web.txt on create, fills the field and loads the address.
		assertEquals("example.org/help.html", ((EditText) web.findViewById(R.id.Ed_Addr)).getText().toString());
		assertEquals("http://example.org/help.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// saving the title brings the FAQ back
		((EditText) web.findViewById(R.id.Ed_Addr)).setText("FAQ.example");
		web.findViewById(R.id.SaveAddr).performClick();
		// The typed title is not stored; Global.DMT_URL_FAQ is written in its place.
		assertEquals(Global.DMT_URL_FAQ,
				new String(Files.readAllBytes(new File(Global.FENROZO_DIR, "web.txt").toPath())));
	}

	@Test
	public void helpPageLoadsASecureAddressAsTyped() {
		Main$WebActivity web = Robolectric.buildActivity(Main$WebActivity.class).setup().get();
		((EditText) web.findViewById(R.id.Ed_Addr)).setText("https://example.org/help.html");
		web.findViewById(R.id.go).performClick();
		assertEquals("https://example.org/help.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void keysOtherThanBackAreLeftToTheSystem() {
		// Touch mode is set before start so focus behaves as on a touch device.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		MainActivity main = startApp();
		// False means MainActivity did not consume volume-up and left it to the system.
		assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void thePagesArePausedResumedAndDestroyedWithTheMainScreen() {
		MainActivity main = startApp();
		Activity files = MainActivity.manager.getActivity("EcgFileManager");
		Activity view = MainActivity.manager.getActivity("DMTEcg");
		// The manager's pages follow MainActivity's lifecycle: they pause and resume with it and
		// are destroyed with it.
		assertTrue(files.isResumed());
		controller.pause();
		assertFalse(files.isResumed());
		controller.resume();
		assertTrue(files.isResumed());
		// finish first, then pause, stop and destroy, in the order the system would use for a
		// finishing activity.
		main.finish();
		controller.pause().stop().destroy();
		assertTrue(files.isDestroyed());
		assertTrue(view.isDestroyed());
	}

	@Test
	public void shareWarnsWithoutAWaveAndOffersThePngReportOfTheReopenedOne() throws Exception {
		// m_analyse is static; clearing it means no recording from an earlier test counts as open,
		// so share must warn.
		Main$ECGViewActivity.m_analyse = null;
		MainActivity main = startApp();
		main.findViewById(R.id.btn_share).performClick();
		assertEquals(main.getString(R.string.OpenWaveFirst), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With no wave, share only shows the dialog and starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		File src = new EcgRecordingFile().WriteTo(new File(Global.INTNEL_SD_DIR, "share.ECG"));
		ECGTreeNode node = ECG.ecgTree.AddOrSearchECGNodeSmart(new ECGInfo(src.getPath()));
		Global.CopyFile(src.getPath(), node.fullPath);
		// as ChatActivity leaves it: MainActivity opens the node when it comes back
		((MyApp) main.getApplication()).currentNode = node;
		// With currentNode set and this flag raised, the pause and resume below make MainActivity
		// open the node and switch to page 2.
		MainActivity.flag_ReOpenEcgFile = true;
		controller.pause().resume();
		assertEquals(node, ECGTreeNode.currOpenNode);
		assertEquals(2, MainActivity.pager.getCurrentItem());
		main.findViewById(R.id.btn_share).performClick();
		// Share wraps an ACTION_SEND in a chooser; its stream extra points at a non-empty PNG
		// under PNG_DIR.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// For a file Uri, getPath gives the file's path.
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(png.getPath().startsWith(Global.PNG_DIR));
		assertTrue(png.length() > 0);
	}

	@Test
	public void exitAsksThenSavesGainSpeedAndStops() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		MainActivity main = startApp();
		// Values other than the defaults, so the saved preferences can only have come from this
		// exit.
		GobleParam.setGain(100);
		GobleParam.setSpeed(2);
		// a page's field has the focus: the back key still reaches the exit
		main.findViewById(R.id.btn_IM).performClick();
		// A field on the Login page takes the focus, and then the ECG view is shown again; the
		// back key must still reach the exit.
		assertTrue(MainActivity.manager.getActivity("Login").findViewById(R.id.login_user_edit).requestFocus());
		main.findViewById(R.id.btn_ecgView).performClick();
		View window = main.getWindow().getDecorView();
		// Both the down and the up event go to the decor view, as a real key press would.
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sureExit), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted: saving the preferences, finishing and
		// stopping the service.
		shadowOf(Looper.getMainLooper()).idle();

		// Mode 0 is the private preferences mode.
		SharedPreferences sp = main.getSharedPreferences("DMT", 0);
		assertEquals(100, sp.getInt("gain", 0));
		assertEquals(2, sp.getInt("speed", 0));
		assertTrue(main.isFinishing());
		// Exiting also stops LocalService.
		assertEquals(LocalService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}

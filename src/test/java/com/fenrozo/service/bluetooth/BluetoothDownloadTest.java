/*
 * Robolectric tests of fetching recordings from a paired Bluetooth ECG recorder. setUp writes
 * three short recordings into a temporary folder; PairRecorder registers a bonded device and hands
 * its RFCOMM socket streams to an EcgRecorderStandIn thread, which answers from that folder and
 * lists in sent the files asked for. LocalService runs either the manual path (connect, list the
 * recordings not yet in the tree, transfer the ticked ones through BTTransferActivity) or the
 * automatic path that files the latest one. WaitFor idles the main looper between polls because
 * the Bluetooth work runs on other threads and posts back to it. Other tests cover checksum
 * failure, short streams and two stops at once under the MyBluetooth lock.
 */
package com.fenrozo.service.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrozo.BlueTreeView;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.EcgRecordingFile;
import com.fenrozo.FileDate;
import com.fenrozo.Global;
import com.fenrozo.R;
import com.fenrozo.TestHost;
import com.fenrozo.activity.BTTransferActivity;
import com.fenrozo.activity.Main$ECGFileActvityTest;
import com.fenrozo.activity.Main$ECGViewActivity;
import com.fenrozo.activity.MainActivity;
import com.fenrozo.service.LocalService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class BluetoothDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folder;
	/**
	 * Kept so tearDown can end both even when a test fails midway; each stays null if the test
	 * never started it.
	 */
	private EcgRecorderStandIn standIn;
	private LocalService service;
	// three recordings on the recorder: 14 May (already on the phone), 20 May, 2 June
	private EcgRecordingFile may14 = Recording(5, 14093015);
	private EcgRecordingFile may20 = Recording(5, 20100000);
	private EcgRecordingFile june2 = Recording(6, 2081500);

	/**
	 * Each recording is 3 s long for the same user; month and dayTime decide its tree folder and
	 * file name, as InTree's paths show.
	 */
	private static EcgRecordingFile Recording(int month, int dayTime) {
		EcgRecordingFile rec = new EcgRecordingFile();
		rec.userName = "LiLei";
		rec.month = month;
		rec.dayTime = dayTime;
		rec.seconds = 3;
		return rec;
	}

	/**
	 * The path where the app files a recording: the recorder's folder under ECG_DIR, then a
	 * year-month folder, then the file name.
	 */
	private static File InTree(String yearMonth, String name) {
		return new File(Global.ECG_DIR + "/DMT0001-LiLei/" + yearMonth + "/" + name);
	}

	@Before
	public void setUp() throws Exception {
		// An empty tree, so only what a test files is there.
		Main$ECGFileActvityTest.EmptyTree();
		folder = tmp.newFolder("recorder");
		may14.WriteTo(new File(folder, "a.ECG"));
		may20.WriteTo(new File(folder, "b.ECG"));
		june2.WriteTo(new File(folder, "c.ECG"));
	}

	@After
	public void tearDown() {
		// The service and the answering thread are ended even after a failure, so neither runs
		// into the next test.
		if (service != null)
			service.onDestroy();
		if (standIn != null)
			standIn.Stop();
	}

	/** a paired recorder of that name, answered by the stand-in over the socket the app will get */
	private void PairRecorder(String name) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is on, which the automatic run needs before it polls.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice recorder = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(recorder).setName(name);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(recorder)));
		BluetoothSocket socket = recorder.createRfcommSocketToServiceRecord(MyBluetooth.MY_UUID_SECURE);
		standIn = new EcgRecorderStandIn(folder, "DMT0001", "LiLei", shadowOf(socket).getOutputStreamSink(),
				shadowOf(socket).getInputStreamFeeder());
		standIn.start();
	}

	private void StartService() {
		service = TestHost.StartLocalService();
	}

	/** the manual run up to its list of new recordings, read when LocalService says so (as MainActivity does) */
	private ArrayList<FileDate> ManualConnect() throws Exception {
		// A one-slot array lets the anonymous receiver hand its result out.
		final ArrayList<FileDate>[] newEcgs = new ArrayList[1];
		LocalService.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					// The list is read only once LocalService broadcasts that it is ready;
					// ValueNullpointException is turned into an AssertionError so it fails the
					// test.
					newEcgs[0] = MyBluetooth.manuGetNewEcgs();
				} catch (ValueNullpointException e) {
					throw new AssertionError(e);
				}
			}
		}, new IntentFilter(LocalService.ACTION_BLUETOOTH_MANU_NEWFILE));
		// The address given to PairRecorder's device.
		service.btManuOperation("00:11:22:33:44:55");
		WaitFor(new Callable<Boolean>() {
			public Boolean call() {
				return newEcgs[0] != null;
			}
		});
		return newEcgs[0];
	}

	/** runs the main looper while the app's Bluetooth threads work */
	private static void WaitFor(Callable<Boolean> done) throws Exception {
		// 300 polls 50 ms apart allow about 15 s; each turn first idles the main looper so what
		// the Bluetooth threads posted runs before the check.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	@Test
	public void manualDownloadFilesTheTickedRecordingsAndOpensTheLastOne() throws Exception {
		// A copy of the first recording already sits in the tree, so the manual run must leave it
		// off its list.
		File onPhone = InTree("2024-05", "14_09-30-15.ECG");
		may14.WriteTo(onPhone);
		PairRecorder("ECG recorder");
		StartService();
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mainController.get();

		// the ECG page's Bluetooth controls: the paired recorder, manual, Connect
		Main$ECGViewActivity view = (Main$ECGViewActivity) MainActivity.manager.getActivity("DMTEcg");
		// SetingECG fills the Bluetooth controls: one paired device, with manual mode chosen.
		view.SetingECG();
		assertEquals(1, ((RadioGroup) view.findViewById(R.id.rgBT_Address)).getChildCount());
		assertTrue(((RadioGroup) view.findViewById(R.id.Blue_Selection)).getCheckedRadioButtonId() == R.id.manualConnect);
		view.findViewById(R.id.btn_BT_conncet).performClick();

		final Intent[] started = new Intent[1];
		// Connect works in the background; MainActivity then starts BTTransferActivity with the
		// new recordings under "ArrayList".
		WaitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(main).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(BTTransferActivity.class.getName(), started[0].getComponent().getClassName());
		ArrayList<FileDate> newFiles = (ArrayList<FileDate>) started[0].getSerializableExtra("ArrayList");
		assertEquals(2, newFiles.size()); // 14 May, already on the phone, is not offered

		// untick 20 May, download the rest
		final BTTransferActivity transfer = Robolectric.buildActivity(BTTransferActivity.class, started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		BlueTreeView list = (BlueTreeView) transfer.findViewById(R.id.blueTreeList);
		// Finds the row titled with the second recording's start time; clicking it unticks that
		// recording.
		int may20Row = -1;
		for (int i = 0; i < BlueTreeView.m_treElements.size(); i++)
			if (BlueTreeView.m_treElements.get(i).getOutlineTitle().equals("10:00:00"))
				may20Row = i;
		list.performItemClick(list.getChildAt(may20Row), may20Row, may20Row);
		transfer.findViewById(R.id.selectAndSure).performClick();
		WaitFor(new Callable<Boolean>() {
			public Boolean call() {
				return transfer.isFinishing();
			}
		});

		File june2InTree = InTree("2024-06", "02_08-15-00.ECG");
		// The downloaded file matches byte for byte, the unticked one is not filed, and only one
		// file was requested.
		assertArrayEquals(june2.Bytes(), Files.readAllBytes(june2InTree.toPath()));
		assertFalse(InTree("2024-05", "20_10-00-00.ECG").exists());
		assertEquals(Arrays.asList("02081500_24-06"), standIn.sent);

		// back on the main screen the downloaded recording is open in the ECG view
		assertEquals(MainActivity.class.getName(), shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
		// A pause and resume makes MainActivity open the last downloaded node, whose time the view
		// then shows.
		mainController.pause().resume();
		assertEquals(june2InTree.getPath(), ECGTreeNode.currOpenNode.fullPath);
		assertEquals(view.getString(R.string.recordTime) + "2024-06-02 08:15",
				((TextView) view.findViewById(R.id.fileName)).getText().toString());
	}

	@Test
	public void automaticRunFilesTheLatestRecording() throws Exception {
		PairRecorder("dmt");
		// The view exists before the service starts so it can show the automatic run's message.
		final Main$ECGViewActivity view = Robolectric.setupActivity(Main$ECGViewActivity.class);
		// with Bluetooth on, the service starts polling the paired "dmt" recorder
		StartService();
		// The message is the success text followed by the latest recording's date and time.
		final String received = view.getString(R.string.BT_connect_success) + "2024-06-02 08:15";
		WaitFor(new Callable<Boolean>() {
			public Boolean call() {
				return received.equals(((TextView) view.findViewById(R.id.tv_BT_message)).getText().toString());
			}
		});
		File june2InTree = InTree("2024-06", "02_08-15-00.ECG");
		assertArrayEquals(june2.Bytes(), Files.readAllBytes(june2InTree.toPath()));
		// The automatic run files only the latest recording; the older ones stay off the phone.
		assertFalse(InTree("2024-05", "20_10-00-00.ECG").exists());
		assertFalse(InTree("2024-05", "14_09-30-15.ECG").exists());
		assertEquals(june2InTree.getPath(), ECGTreeNode.currOpenNode.fullPath);
		// autoGetLatestECG returns the node the automatic run filed.
		assertEquals(june2InTree.getPath(), MyBluetooth.autoGetLatestECG().fullPath);
	}

	@Test
	public void aRecordingWithAWrongSumLeavesNoNodeAndNoFile() throws Exception {
		PairRecorder("ECG recorder");
		StartService();
		ManualConnect();
		// 20 May comes with a wrong sum, 14 May (same month) after it is right
		standIn.wrongSumOnce = true;
		final Object[] last = new Object[1];
		final boolean[] finished = new boolean[1];
		// Asks the service for two files directly, without BTTransferActivity; progressfinish
		// receives the last node filed.
		service.btManuTransferNewEcgs(new ArrayList<String>(Arrays.asList("20100000_24-05", "14093015_24-05")),
				new ProgressListener() {
					public void setProgressValues(int values) {
					}

					public void progressfinish(Object node) {
						last[0] = node;
						finished[0] = true;
					}
				});
		WaitFor(new Callable<Boolean>() {
			public Boolean call() {
				return finished[0];
			}
		});
		// Both were requested in order; the one with the wrong sum left no file.
		assertEquals(Arrays.asList("20100000_24-05", "14093015_24-05"), standIn.sent);
		assertFalse(InTree("2024-05", "20_10-00-00.ECG").exists());
		// 14 May is the only recording of its month in the tree
		ECGTreeNode may14Node = (ECGTreeNode) last[0];
		assertEquals(InTree("2024-05", "14_09-30-15.ECG").getPath(), may14Node.fullPath);
		// No previous or next node means the failed recording left no sibling in its month.
		assertNull(may14Node.getPrev());
		assertNull(may14Node.getNext());
	}

	@Test
	public void recordingsTickedUnderACollapsedMonthAreDownloadedToo() throws Exception {
		PairRecorder("ECG recorder");
		StartService();
		Intent list = new Intent(RuntimeEnvironment.getApplication(), BTTransferActivity.class);
		// The list from ManualConnect goes into the intent as MainActivity passes it.
		list.putExtra("ArrayList", ManualConnect());
		final BTTransferActivity transfer = Robolectric.buildActivity(BTTransferActivity.class, list).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// all three ticked; May (row 1, under the year) is collapsed, hiding 14 and 20 May
		BlueTreeView tree = (BlueTreeView) transfer.findViewById(R.id.blueTreeList);
		// Row 1 is the first month under the year; clicking it collapses it, and the recordings
		// under it stay ticked.
		tree.performItemClick(tree.getChildAt(1), 1, 1);
		transfer.findViewById(R.id.selectAndSure).performClick();
		WaitFor(new Callable<Boolean>() {
			public Boolean call() {
				return transfer.isFinishing();
			}
		});
		// All three are requested in tree order, the collapsed month's included.
		assertEquals(Arrays.asList("14093015_24-05", "20100000_24-05", "02081500_24-06"), standIn.sent);
		assertTrue(InTree("2024-05", "20_10-00-00.ECG").exists());
	}

	/** a rejected SN request and a recording whose stream ends early are no success */
	@Test
	public void aRejectOrAStreamEndingEarlyGivesNothing() throws Exception {
		// A single reject byte as the answer to the SN request gives null.
		assertNull(BluetoothCommands.GetSn(new ByteArrayInputStream(new byte[] { BluetoothCommands.ACCEPT_CMD_REJECT }),
				new ByteArrayOutputStream()));
		byte[] ecg = june2.Bytes();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// The header is the ECG accept byte, a space, the length's low two bytes and two zero
		// bytes; the body then stops 100 bytes short, so GetECG must give null and file nothing.
		answer.write(new byte[] { BluetoothCommands.ACCEPT_CMD_ECG, ' ', (byte) ecg.length, (byte) (ecg.length >> 8), 0, 0 });
		answer.write(ecg, 0, ecg.length - 100);
		assertNull(BluetoothCommands.GetECG("02081500_24-06", 0, new ByteArrayInputStream(answer.toByteArray()),
				new ByteArrayOutputStream()));
		assertFalse(InTree("2024-06", "02_08-15-00.ECG").exists());
	}

	@Test
	public void aManualConnectionKeepsItsStateWhenTheStoppedAutomaticRunEnds() throws Exception {
		PairRecorder("ECG recorder");
		StartService(); // with Bluetooth on the automatic run polls; the manual connection stops it
		ManualConnect();
		// the stopped automatic run ends after its 5 s pause
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("BtOperationAuto$InnerThread"))
				t.join(10000);
		// The automatic run threads are found by class name and joined up to 10 s each; once they
		// have ended, the manual state must still be STATE_MANU_COMMUNICATE.
		assertEquals(MyBluetooth.STATE_MANU_COMMUNICATE, MyBluetooth.getConnectState());
	}

	/** stop on one thread while another, holding MyBluetooth as stopBlueTooth and start do, stops too */
	@Test
	public void twoStopsAtOnceBothEnd() throws Exception {
		// The Messenger only serves getInstance; its handler runs on the main looper.
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
		final OperationManu manu = OperationManu.getInstance(messenger);
		final BtOperationAuto auto = BtOperationAuto.getInstance(messenger);
		// Each kind of stop is checked on its own.
		assertTrue(BothEnd(new Runnable() {
			public void run() {
				manu.stop();
			}
		}));
		assertTrue(BothEnd(new Runnable() {
			public void run() {
				auto.stop();
			}
		}));
	}

	/**
	 * The first thread holds the MyBluetooth.instance lock, starts a second thread running the
	 * same stop, waits until the second is blocked on a monitor, then runs stop itself while still
	 * holding the lock. Both threads are daemons, so a pair that never ends cannot keep the JVM
	 * alive.
	 */
	private static boolean BothEnd(final Runnable stop) throws Exception {
		Thread first = new Thread() {
			public void run() {
				synchronized (MyBluetooth.instance) {
					Thread second = new Thread(stop);
					second.setDaemon(true);
					second.start();
					// BLOCKED means the second thread is waiting to enter a monitor, so both stops
					// are now in flight at once.
					while (second.getState() != Thread.State.BLOCKED)
						Thread.yield();
					stop.run();
				}
			}
		};
		first.setDaemon(true);
		first.start();
		// Waits at most 5 s; a first thread still alive means the stops did not both end.
		first.join(5000);
		return !first.isAlive();
	}
}

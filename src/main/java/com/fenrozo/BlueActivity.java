/*
 * Shows a tree of file entries passed in through the launching intent, binds to a Bluetooth
 * service and exchanges Messenger messages with it to send the leaf entries the user selects. The
 * service connection hands the service a reply Messenger (code 803). The select button gathers the
 * selected leaves from BlueTreeView.m_treElements and sends them (code 702), while a polling
 * thread mirrors the static m_progressValue into a progress dialog. A cancel confirmation sends
 * 801, and the return button and back key send 802. A 805 reply carrying a tree node ends the
 * screen with that node as its result.
 */
package com.FenroZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrozo.BlueTreeView;

import java.util.ArrayList;

import org.android.bluetooth.MyService;

public class BlueActivity extends Activity 
{

	/**
	 * Messenger to the bound service; it stays null until onServiceConnected runs, so every send
	 * through it depends on the connection having been made first.
	 */
	private Messenger m_BlueMessenger = null;
	/**
	 * Wraps BlueHandle and goes to the service both in the bind intent extras and in the 803
	 * message, so replies land in BlueHandle.
	 */
	private Messenger m_ServiceMessenger = null;
	
	/**
	 * Static text copied into mBluePath during onCreate, so it must be set before this activity is
	 * created to appear.
	 */
	public static String dmtPath = "";
	private TextView mBluePath = null;

	private Intent m_BlueIntent = null;
	private BlueTreeView mBlueTreeView = null;
	
	private Button m_selectAndSure = null;

	private Button m_returnBack = null;

	private LinearLayout listLayout;
	private LinearLayout buttonLayout;
	
	public ProgressDialog m_progressDialog;
	/**
	 * Shared progress from 0 to 100, read by the polling thread in InitProgress; that thread keeps
	 * looping until the value reaches 100.
	 */
	public static int m_progressValue = 0;
	
	/**
	 * Whole data strings of the selected leaf entries, rebuilt on each InitProgress run.
	 */
	private ArrayList<String> m_selectDate = new ArrayList<String>();

	/**
	 * Set true once the progress dialog's cancel button is pressed and not reset in this class.
	 */
	public static boolean m_isClickProCancelButton = false;
	/**
	 * Records whether the cancel confirmation was accepted (true) or declined (false).
	 */
	public static boolean m_isCancelOrSure = false;
	
	// Receives replies from the Bluetooth service
	private Handler m_blueHandler = null;
	
	/**
	 * Runs InitProgress when a message with what 11 arrives, which myThread posts after a
	 * one-second delay.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
           switch (msg.what) {
			case 11:
				InitProgress();
				System.out.println("--------InitButton ---");
				break;

			default:
				break;
			}
	       };
	     };
	
	private ServiceConnection mBlueConnection = new ServiceConnection()
	{
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_BlueMessenger = new Messenger(service);
			// Hand the service our messenger so it can reply
			try {
				m_BlueMessenger.send(Message.obtain(null, 803, m_ServiceMessenger));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState)
	 {
		Log.d("call", "BlueActivity  onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth);
		
		mBluePath = (TextView) findViewById(R.id.bluePath);
		
		mBlueTreeView = (BlueTreeView) this.findViewById(R.id.blueTreeList);
		
		// The extra must hold an ArrayList of FileDate; the unchecked cast is not checked at
		// runtime, so a list of another element type fails only when its elements are used.
		@SuppressWarnings("unchecked")
		ArrayList<FileDate> fileDates = (ArrayList<FileDate>) getIntent().getSerializableExtra("ArrayList");
		mBlueTreeView.initialData(fileDates);
		
		m_blueHandler = new BlueHandle();
		m_ServiceMessenger = new Messenger(m_blueHandler);

		// The service is addressed by its class name as an action string, and this same intent is
		// later passed to stopService.
		m_BlueIntent = new Intent(MyService.class.getName());
		Bundle bluBundle = new Bundle();
		bluBundle.putParcelable("ActivityMessenger", m_ServiceMessenger);
		m_BlueIntent.putExtras(bluBundle);
		// BIND_AUTO_CREATE creates the service if needed; binding completes asynchronously, so
		// m_BlueMessenger is null until the callback fires.
		bindService(m_BlueIntent, mBlueConnection, Context.BIND_AUTO_CREATE);

		InitButton();
		
		mBluePath.setText(dmtPath);

		// The leaf click callback is empty, so tapping a leaf does nothing here; selection state
		// is read from the tree elements in InitProgress.
		BlueTreeView.LastLevelItemClickListener2 itemClickCallBack = new BlueTreeView.LastLevelItemClickListener2() 
		{
			public void onLastLevelItemClick2(int position, BlueTreeView.TreeViewAdapter mTreeViewAdapter, int fileIndex) {

			}
		};
		mBlueTreeView.setLastLevelItemClickCallBack2(itemClickCallBack);
    }

	public void InitProgress()
	{
		// Cleared first so a second press sends only the current selection.
		m_selectDate.clear();
		
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDialog.setTitle(getString(R.string.FileRecp));
		m_progressDialog.setMessage(getString(R.string.AcceptPro));
		m_progressDialog.setIcon(android.R.drawable.arrow_up_float);
		m_progressDialog.setMax(100);
		// The negative button opens a non-cancelable confirmation; both of its buttons send 801,
		// differing in m_isCancelOrSure and in whether the progress dialog is dismissed or shown
		// again.
		m_progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_isClickProCancelButton = true;
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BlueActivity.this);
				alertBuilder.setCancelable(false);
				alertBuilder.setTitle( BlueActivity.this.getString(R.string.CancelRecp))
				            .setMessage(BlueActivity.this.getString(R.string.IsCancelRecp))
				            .setPositiveButton(BlueActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener()
				            {
				            	@Override
				            	public void onClick(DialogInterface dialog, int which)
				            	{
				            		m_isCancelOrSure = true;
				            		try {
										m_BlueMessenger.send(Message.obtain(null,
												801, 0));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
				            		dialog.dismiss();
				            		m_progressDialog.dismiss();
				            	}
				            }).setNegativeButton(BlueActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener()
				            {
				            	@Override
				            	public void onClick(DialogInterface dialog, int which)
				            	{
				            		m_isCancelOrSure = false;
				            		try {
										m_BlueMessenger.send(Message.obtain(null,
									                801, 0));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
				            		dialog.dismiss();
				            		// Shows the progress dialog again, since pressing its cancel
				            		// button dismissed it before this confirmation appeared.
				            		m_progressDialog.show();
				            	}
				            }).create().show();
				
			}
		});

		// Collect the selected leaf entries
		System.out.println("-------BlueTreeView.m_treElements.size() = " + BlueTreeView.m_treElements.size());
		// Only selected elements without children are collected; for example, a folder with two
		// files of which one is selected yields one string.
		for (int i = 0; i < BlueTreeView.m_treElements.size(); i++)
		{	
			if (BlueTreeView.m_treElements.get(i).isMhasChild() == false
					&& BlueTreeView.m_treElements.get(i).GetSelect() == true)
			{
				m_selectDate.add(BlueTreeView.m_treElements.get(i).GetWholeDate());
			}
		}

		// With nothing selected, the dialog is built but never shown and nothing is sent to the
		// service.
		if (!m_selectDate.isEmpty())
		{
			m_progressDialog.show();
			m_progressDialog.setCancelable(false);
			m_progressDialog.setProgress(0);
			// Reset so the polling loop below does not exit at once on a 100 left from an earlier
			// run.
			m_progressValue = 0;
			try {
				m_BlueMessenger.send(Message.obtain(null,
						702, m_selectDate));
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			// Poll the shared progress value and mirror it in the dialog
			new Thread()
			{
				public void run()
				{
					// Only changed values are pushed: checks every 100 ms reading 0, 0, 35 produce
					// a single setProgress(35).
					int oldProgressValue = 0;

					while (m_progressValue < 100)
					{
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						};
						if (m_progressValue != oldProgressValue)
						{
							m_progressDialog.setProgress(m_progressValue);
							oldProgressValue = m_progressValue;
						}
					}
				}
			}.start();
		}
	}
	
	
	 @Override
	 protected void onPause()
	 {
		 Log.d("call", "BlueActivity  onPause");
		 super.onPause();
	 }

	
	 @Override
	 protected void onResume()
	 {
		 Log.d("call", "BlueActivity  onResume");
		 super.onResume();
	 }
	
	 @Override
	 protected void onDestroy()
	 {
		 Log.d("call", "BlueActivity  onResume");
		 super.onDestroy();
	 }
	
	 @Override
	 protected void onRestart()
	 {
		 Log.d("call", "BlueActivity  onRestart");
		 super.onRestart();
	 }

	 @Override
	 protected void onStart() 
	 { 
		 Log.d("call", "BlueActivity  onStart");
		 super.onStart();
	 }

	 @Override
	 protected void onStop()
	 {
		 // Calls BluthActivity.ChangeBackBtn each time this activity stops, whether it is
		 // finishing or only hidden.
		 BluthActivity.ChangeBackBtn();
		 Log.d("call", "BlueActivity  OnStop");
	     super.onStop();
	 }
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	 {
		 Log.d("call", "BlueActivity  onConfigurationChanged");
	     super.onConfigurationChanged(newConfig);
	 }

	// Sizes the layouts and wires up the buttons
	private void InitButton()
	{
		listLayout = (LinearLayout) this.findViewById(R.id.BlueLayout); 
		buttonLayout = (LinearLayout) this.findViewById(R.id.buttonLayout); 
		ViewGroup.LayoutParams listParams = listLayout.getLayoutParams(); 
		ViewGroup.LayoutParams buttonParams = buttonLayout.getLayoutParams(); 
					
		// The list gets the screen height minus 100 pixels and the button row half the screen
		// width; an 800-high, 480-wide screen gives a 700-pixel list and a 240-pixel button row.
		listParams.height = GobleParam.GetScreenHeight()-100; 
		buttonParams.width = GobleParam.GetScreenWidth()/2;
	
		listLayout.setLayoutParams(listParams);
		buttonLayout.setLayoutParams(buttonParams);

		m_selectAndSure = (Button) this.findViewById(R.id.selectAndSure);
		m_selectAndSure.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						InitProgress();
					}
				});

		m_returnBack = (Button) this.findViewById(R.id.ReturnBack);
		m_returnBack.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						try {
							// 802 is sent while the binding is still held; only then is the
							// connection dropped and the service stopped.
							m_BlueMessenger.send(Message.obtain(null,
									802, 0));
						} catch (RemoteException e) {
							e.printStackTrace();
						} 		
						unbindService(mBlueConnection);
						if (!stopService(m_BlueIntent))
						{
							Log.d("stop service faild!", ":");
						}
						Intent intent = new Intent(BlueActivity.this,
								MainActivity.class);
						// RESULT_OK with no node extra, unlike the 805 path, which attaches
						// NodeInformation.
						BlueActivity.this.setResult(RESULT_OK, intent);
						
						BlueActivity.this.finish();
					}
				});
	}

	// Notifies the service when the back key is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d("call", "onKeyDown:keyCode = " + keyCode);
		// Only the first press sends 802; key repeats while held have a non-zero repeat count and
		// are skipped, and every key still reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			try {
				m_BlueMessenger.send(Message.obtain(null,
						802, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Handles messages sent back by the Bluetooth service
	private class BlueHandle extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

			case 805: // transfer finished
				// The dialog is created in InitProgress, so that method must have run before a 805
				// reply arrives.
				m_progressDialog.dismiss();
				// msg.obj must be an ECGTreeNode; it is returned to the caller under the
				// NodeInformation extra.
				ECGTreeNode node = (ECGTreeNode) msg.obj;
				unbindService(mBlueConnection);
				if (!stopService(m_BlueIntent))
				{
					Log.d("stop service faild!", ":");
				}
				System.out.println("----Jump ?????");
				Intent intent = new Intent(BlueActivity.this, MainActivity.class);
				intent.putExtra("NodeInformation", node);
				BlueActivity.this.setResult(RESULT_OK, intent);
				BlueActivity.this.finish();

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Sleeps one second on whichever thread runs it, then posts what 11 to handler so InitProgress
	 * runs on the handler's thread.
	 */
	public class myThread implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Message message = Message.obtain();
			message.what = 11;
			handler.sendMessage(message);
		}

	}
}

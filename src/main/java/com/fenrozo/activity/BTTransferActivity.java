/*
 * Lets the user pick ECG recordings from a tree built from the FileDate list passed in, then
 * downloads the chosen ones over Bluetooth through the bound LocalService. Confirm gathers the
 * whole dates of the selected leaf entries and starts the transfer with a ProgressListener. That
 * listener turns each callback into a Message for LocalHandler, and LocalHandler updates the
 * progress dialog on the main thread. When the transfer finishes with a result, the ECGTreeNode is
 * stored on MyApp and MainActivity is brought forward to reopen it. Otherwise the activity returns
 * RESULT_CANCELED.
 */
package com.fenrozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrozo.BlueTreeView;
import com.fenrozo.ECGTreeNode;
import com.fenrozo.FileDate;
import com.fenrozo.GobleParam;
import com.fenrozo.MyApp;
import com.fenrozo.R;
import com.fenrozo.TreeElement;
import com.fenrozo.service.LocalService;
import com.fenrozo.service.bluetooth.ProgressListener;

import java.util.ArrayList;

public class BTTransferActivity extends Activity {
	
    private static final String TAG = "BTTransferActivity";
    
    /**
     * These are the what codes posted by the listener in startDownload and handled by
     * LocalHandler.
     */
    private static final int MESSAGE_PROGRESS = 1;
    private static final int MESSAGE_FINISH = 2;
    
    //bluetooth files
    private BlueTreeView mBlueTreeView;  
   
    //all buttons
    private Button btn_confirm=null;
    private Button btn_return=null;
    
    private TextView tv_title;
    private ProgressDialog m_progressDialog;
    
	private LinearLayout listLayout;
	private LinearLayout buttonLayout;
	
	//service used to transfer bt ecg file
	private LocalService myCommunicateService;
	/**
	 * The handler is created on the UI thread, so messages sent from the transfer callbacks are
	 * handled there, where the dialog can be touched.
	 */
	private final Handler mLocalHandler = new LocalHandler();  

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_transfer);
        
        
        tv_title=(TextView) findViewById(R.id.bluePath);
        tv_title.setText(getString(R.string.activityBTTransfer_neverfile));
        
        // This is an unchecked cast, and it requires the launching intent to carry a serializable
        // ArrayList of FileDate under the key "ArrayList".
        ArrayList<FileDate> fileDates = (ArrayList<FileDate>) getIntent().getSerializableExtra("ArrayList");  
        
        mBlueTreeView=(BlueTreeView) this.findViewById(R.id.blueTreeList);

        mBlueTreeView.initialData(fileDates);
        // The leaf-click callback does nothing. Selection is read later straight from
        // BlueTreeView.m_treElements.
        mBlueTreeView.setLastLevelItemClickCallBack2(new BlueTreeView.LastLevelItemClickListener2() {
            @Override
            public void onLastLevelItemClick2(int position,
                        BlueTreeView.TreeViewAdapter treeViewAdapter, int selectState) {
                
            }
        });  
        
        // Binding is asynchronous, so myCommunicateService stays null until onServiceConnected
        // runs. A confirm tap before then does nothing.
        initCommunicationService();
        
        initView();
        InitButton();
        
    }
    
    private void initView() {
		listLayout = (LinearLayout) findViewById(R.id.BlueLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		
		ViewGroup.LayoutParams listParams = listLayout.getLayoutParams();
		ViewGroup.LayoutParams buttonParams = buttonLayout.getLayoutParams();
		
		// The list gets the screen height minus 100, so a screen height of 1280 gives 1180. The
		// button row gets half the screen width.
		listParams.height = GobleParam.GetScreenHeight() - 100;
		buttonParams.width = GobleParam.GetScreenWidth() / 2;
		
		listLayout.setLayoutParams(listParams);
		buttonLayout.setLayoutParams(buttonParams);
	}

    private void InitButton(){

        btn_confirm=(Button)findViewById(R.id.selectAndSure);
        btn_confirm.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0){
                startDownload();
            }
    	});
    	    	
        btn_return=(Button) findViewById(R.id.ReturnBack);
        btn_return.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){	
		    	Intent intent=new Intent(BTTransferActivity.this, MainActivity.class);
		    	// The result intent carries no data, so the caller only sees the cancel code.
		    	setResult(RESULT_CANCELED,intent);
		        finish();
            }
    	});    	
    }
    
    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
    	// This undoes the bind made in onCreate. It runs before super.onDestroy.
    	unbindCommunicationService();
        super.onDestroy();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
        
    // all keys, including back, are consumed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The user can leave only through the return button or through a finished transfer.
        return true;
    }
    
    /**
     * Receives MESSAGE_PROGRESS to move the dialog's bar. MESSAGE_FINISH closes the dialog and
     * either reopens the received data in MainActivity or returns cancelled.
     */
    @SuppressLint("HandlerLeak")
	private class LocalHandler extends Handler {
	    
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_PROGRESS:
				// obj is the boxed percent built in setProgressValues, in the range set by
				// setMax(100).
				if (msg.obj != null) {
					m_progressDialog.setProgress((Integer)msg.obj);
				}
				break;

			case MESSAGE_FINISH:
			{
				if (m_progressDialog != null) {
					m_progressDialog.setProgress(100);
					m_progressDialog.dismiss();
				}
				
				// A non-null result is treated as an ECGTreeNode. SINGLE_TOP with REORDER_TO_FRONT
				// brings an existing MainActivity forward instead of stacking a new one, and
				// flag_ReOpenEcgFile tells it to load the stored node.
				if(msg.obj!=null){
					MyApp.getInstance().ecgTreeNode = (ECGTreeNode)msg.obj;
					Intent intent = new Intent(BTTransferActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					MainActivity.flag_ReOpenEcgFile=true;
					startActivity(intent);
					finish();
				}else{
					 Intent intent=new Intent();				
					 setResult(RESULT_CANCELED,intent);
					 finish();
				}

				break;
			}
			}
		}
		
	}
    
    	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only for a local bind in this process, where the returned binder is
			// LocalService.MyBinder.
			LocalService.MyBinder myBinder = (LocalService.MyBinder) service;
			myCommunicateService = myBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The field is cleared so that startDownload skips the transfer instead of calling a
			// disconnected service.
			myCommunicateService = null;
		}
		
	};

	private void initCommunicationService() {
		// 启动通信服务
		Intent communicationIntent = new Intent(BTTransferActivity.this, LocalService.class);
		bindService(communicationIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindCommunicationService(){
		unbindService(mServiceConnection);
	}
	
	/**
	 * Collects the selected recordings, shows a non-cancellable progress dialog and hands the
	 * dates to the service.
	 */
	private void startDownload() {
        ArrayList<String> m_selectDate = new ArrayList<String>();//filter out chosen  files 
        TreeElement element;
        final int count = BlueTreeView.m_treElements.size();
        for( int i=0 ; i < count ; i++ ) {
            element = BlueTreeView.m_treElements.get(i);
            // Only leaf elements, those without children, are downloadable. A selected parent
            // entry adds nothing by itself.
            if( !element.isMhasChild() && element.GetSelect()) {
                m_selectDate.add(element.GetWholeDate());
            }
        }
		// With nothing selected or no bound service, it returns silently before any dialog is
		// shown.
		if (m_selectDate.size() == 0 || myCommunicateService == null) {
			return;
		}

		m_progressDialog = new ProgressDialog(BTTransferActivity.this);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDialog.setTitle(getString(R.string.activityBTTransfer_receive));
		m_progressDialog.setMessage(getString(R.string.activityBTTransfer_progress));
		m_progressDialog.setIcon(android.R.drawable.arrow_up_float);
		m_progressDialog.setMax(100);
		m_progressDialog.setProgress(0);
		
		m_progressDialog.setCancelable(false);//progress dialog cannot be cancelled
		m_progressDialog.show();
		
		// Whatever thread the service calls back on, the callbacks only post messages, so every UI
		// change happens in LocalHandler.
		myCommunicateService.btManuTransferNewEcgs(m_selectDate, new ProgressListener() {
			
			@Override
			public void setProgressValues(int progress) {
				// Boxing to Integer matches the cast in handleMessage. For example, progress 42
				// arrives as msg.obj equal to 42.
				Message msg=Message.obtain(null,MESSAGE_PROGRESS, Integer.valueOf(progress));
				mLocalHandler.sendMessage(msg);
			}

			@Override
			public void progressfinish(Object something) {
				// something may be null, and LocalHandler treats that as a failed or empty
				// transfer.
				Message msg=Message.obtain(null,MESSAGE_FINISH, something);
				mLocalHandler.sendMessage(msg);
			}
		});
	}
	
}

/*
 * Shows the splash layout, starts LocalService so it runs on its own rather than being tied to
 * this screen, and opens the chat-log database, creating its table if needed. After one second it
 * opens MainActivity and finishes.
 */
package com.fenrozo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenrozo.R;
import com.fenrozo.service.LocalService;

import sqlite.LocalChatLogsOperator;

public class AppstartActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appstart);
		
		Intent communicationIntent = new Intent(AppstartActivity.this,LocalService.class);
		startService(communicationIntent);
		
		// The table call takes no context, so it depends on the database having been opened by the
		// line before it.
		LocalChatLogsOperator.OpenDB(this);  
		LocalChatLogsOperator.CreateChatLogsTableIfNeed(); 

		// show the splash screen for one second, then open the main screen
		Handler handler = new Handler(); 
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {     
            	
            	Intent intent=new Intent(AppstartActivity.this, MainActivity.class);
            	startActivity(intent);
            	// Finishing removes the splash screen from the back stack, so Back from
            	// MainActivity does not return here.
            	AppstartActivity.this.finish();	
      
            }
        }, 1000);
	}
	
}

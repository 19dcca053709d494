/*
 * Shows the loading layout and stores itself statically so the login screen can finish it later.
 */
package com.FenroZo;

import android.app.Activity;
import android.os.Bundle;

public class LoadingActivity extends Activity {

		public static LoadingActivity instanLoading=null;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);  
	        setContentView(R.layout.loading); 
	        instanLoading=this;
		}

}

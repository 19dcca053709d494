/*
 * Shows one image button that starts the Bluetooth hint once: the first click sets the shared
 * application flag to 1, calls MainActivity.BlutHint and swaps the image, and later clicks only
 * show a toast. The static ChangeBackBtn restores the first image and sets the flag back to 0. The
 * button and application are kept in static fields so that other classes can reach them.
 */
package com.FenroZo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class BluthActivity extends Activity {
	public static MyApp myApp;
	public static ImageView Btn_Image;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b);
		System.out.println("====================重新启动了B=================");
		myApp = (MyApp) getApplication();
		Btn_Image = (ImageView) findViewById(R.id.Btn_bluth);
		Btn_Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("蓝牙相应事件");
				if (myApp.flag_bluth == 0) {
					myApp.flag_bluth = 1;
					System.out.println("----->bulue");
					MainActivity.BlutHint();
					Btn_Image.setImageResource(R.drawable.bluth_btn);
				} else {
					// 显示蓝牙已经被连接。
					Toast.makeText(BluthActivity.this,
							R.string.BlutConnectioning, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void onDestroy() {
		// The static button is cleared only when this instance created it, so a newer instance's
		// button stays reachable.
		if (Btn_Image != null && Btn_Image.getContext() == this)
			Btn_Image = null;
		super.onDestroy();
	}

	public static void ChangeBackBtn() {
		if (Btn_Image != null)
			Btn_Image.setImageResource(R.drawable.bluth_btn_1);
		System.out.println("------ChanbackBtn-----");
		myApp.flag_bluth = 0;
	}
}

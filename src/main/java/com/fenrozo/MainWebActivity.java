/*
 * Hosts an in-app browser with an address bar. On creation it reads the last address from web.txt
 * in the app directory, shows it in the field and loads it; when no network is connected, a
 * bundled home page is loaded instead. Typed addresses go through GetUrl before they are loaded or
 * saved. AutoRegistLog loads a fixed registration address with the logged-in name appended.
 * Pressing back asks for confirmation; if the user accepts, it saves gain, speed and the open file
 * path, shuts down Bluetooth, notifications, services and the XMPP connection, then closes.
 */
package com.FenroZo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ecgviewer.xmpp.imConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.android.bluetooth.MyService;

public class MainWebActivity extends Activity {
	private MyApp myApp;
	private WebView webView;
	private File file;
	private TextView GO;
	private EditText ED_Text;
	private String lastAddress;
	private ImageView SaveAddr;
	/**
	 * AutoRegistLog appends the login name directly after the trailing "uid=" parameter.
	 */
	private String AutoRegisterAddr="http://203.0.113.10/index.html?access_token=YOUR_ACCESS_TOKEN&uid=";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		myApp=(MyApp) MainWebActivity.this.getApplication();
		
		// web.txt holds the last address, which is read further down to fill the field and start
		// the first page load.
		file = new File(Global.FENROZO_DIR + "/" + "web.txt");
		Global.CreateFile(Global.FENROZO_DIR);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
        GO=(TextView) findViewById(R.id.go);
        SaveAddr=(ImageView) findViewById(R.id.SaveAddr);
		ED_Text = (EditText) findViewById(R.id.Ed_Addr);
		// The go and save controls are visible only while the address field has focus; losing
		// focus also resets the save icon to address_h.
		ED_Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                	GO.setVisibility(View.VISIBLE);
                	SaveAddr.setVisibility(View.VISIBLE);
                }else{
                	GO.setVisibility(View.INVISIBLE);
                	SaveAddr.setVisibility(View.INVISIBLE);
                	SaveAddr.setImageResource(R.drawable.address_h);
                }
			}
		});
        
        GO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field shows a prompt toast instead of loading a page.
				if(ED_Text.getText().toString().equals("")){
            		Toast.makeText(MainWebActivity.this, getString(R.string.GoAddress), Toast.LENGTH_SHORT).show();
            	}else{
            		webView.loadUrl(GetUrl(ED_Text.getText().toString()));
            	}
			}
		});
        
        SaveAddr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to the "address" drawable shows that a save happened; it stays until
				// the field loses focus.
				SaveAddr.setImageResource(R.drawable.address);
				if(!ED_Text.getText().toString().equals("")){
					Global.WritedFile(Global.FENROZO_DIR, GetUrl(ED_Text.getText().toString()));
				}
			}
		});
        
		try {
			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized from available(), and only the bytes actually read are copied.
			// The string is decoded with the platform default charset.
			byte[] buffer = new byte[fis.available()];
			int byteCount = fis.read(buffer);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			outStream.write(buffer, 0, byteCount);
			lastAddress = new String(outStream.toByteArray());
			ED_Text.setText(lastAddress);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The saved address loads before any WebViewClient is set; offline, the next step replaces
		// it with home.html.
		webView.loadUrl(lastAddress);

		// With a connection, MyWebViewClient is installed so that followed links stay inside this
		// WebView.
		if(isNetworkAvailable(MainWebActivity.this)){
			webView.setWebViewClient(new MyWebViewClient());
		}else{
			webView.loadUrl("file:///android_asset/home.html");
		}	
	}
	
	/**  
	 * 登录后用当前用户名自动打开注册地址
	 */
	public void AutoRegistLog(){
		System.out.println("-----MainWebAcitivty.autoregitor");
		// The field is set to the same URL so the address bar matches the loaded page.
		webView.loadUrl(AutoRegisterAddr+myApp.Loginname);
		ED_Text.setText(AutoRegisterAddr+myApp.Loginname);
		
	}
	
	public String GetUrl(String address){
        String resultStr=address;
		if(address.length()>7){
			String http=address.substring(0,7);
			if(!http.equals("http://") && !address.startsWith("https://")){
				resultStr="http://"+address;
			}
		}else{
			resultStr="http://"+address;
		}
		return resultStr;
	}
	
	/**
	 * Loads every requested URL in the same view and returns true, so navigation never leaves the
	 * app for an outside browser.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	/**
	 * Returns true as soon as any reported network is in the CONNECTED state. It returns false if
	 * the service or the network list is null.
	 */
	public static boolean isNetworkAvailable(Context mContext){
		//检查网络是否连通
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    if (cm != null) {  
	        NetworkInfo[] infos= cm.getAllNetworkInfo();
	        if (infos != null) {  
	            for (int i = 0; i < infos.length; i++) {  
	                if (infos[i].getState() == NetworkInfo.State.CONNECTED) {  
	                    return true;  
	                }  
	            }  
	        }  
	    }  
	    return false;  
	}
	
	
	private SharedPreferences sp;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("call", "onKeyDown:keyCode = " + keyCode);
		// Only the first event of a held back key opens the dialog, so holding the key does not
		// stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.wanning))
					.setMessage(getString(R.string.sureExit))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Cancels notification id 1 through MainWeixin's manager and
									// closes that screen, but only if the instance exists.
									int notifyId = 1;
									if (MainWeixin.instance != null) {
										MainWeixin.instance.mNotificationManager
												.cancel(notifyId);
										MainWeixin.instance
												.finish();
									}
									// The "DMT" preferences keep gain, speed and, if a node is
									// open, its path. commit() writes them synchronously before
									// teardown continues.
									sp = getSharedPreferences(
											"DMT",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = sp.edit();
									edit.putInt("gain",
											GobleParam.getGain());
									edit.putInt("speed",
											GobleParam.getSpeed());
									if (ECGTreeNode.currOpenNode != null) {
										edit.putString(
												"mFileName",
												ECGTreeNode.currOpenNode.fullPath);
									}
									edit.commit();

									File treeFile = new File(
											ECG.ROOT_PATH
													+ "/"
													+ "tree.txt");
									if (treeFile.exists()) {
										treeFile.delete();
									}

									// The adapter is disabled only when it exists and is currently
									// on.
									if (MyService.mBluetoothAdapter != null
											&& MyService.mBluetoothAdapter
													.isEnabled()) {
										MyService.mBluetoothAdapter.disable();
									}
                                    
									//停止服务，同时结束weixin界面
									if (myApp.LoginFlag&& MainWeixin.WeibindserviceFlag) {
										MainWeixin.weixininstance.finish();
										myApp.LoginFlag=false;
										if(MainWeixin.WeibindserviceFlag)
										stopService(MainWeixin.NetworkIntent);
									}
									
									imConnection.sXmppConnection.disconnect();
									WriteLog.getInstance().stopLog();
									finish();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create().show();
		}
		// Back is always reported as handled, so the activity closes only through the dialog.
		// Other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows help pages in an embedded WebView with an editable address bar. onCreate enables
 * JavaScript and zoom, then replaces the default faqUrl with the address saved in web.txt under
 * Global.FENROZO_DIR, if there is one. GO loads the typed address and SaveAddr writes it back to
 * that file. When MainActivity reports no network, a bundled asset page loads instead.
 */
package com.fenrozo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrozo.Global;
import com.fenrozo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Main$WebActivity extends Activity {
	private EditText ED_Text;
	private TextView GO;
	private ImageView SaveAddr;

	private WebView webView;
	/**
	 * Marker text shown in the address bar; any address containing it loads Global.DMT_URL_FAQ
	 * instead of being loaded as typed.
	 */
	String title = "FAQ.example";
	String httpPrefix = "http://";

	/**产品问答和其他功能帮助的URL  */
	private String faqUrl = Global.DMT_URL_FAQ;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_web);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);// 设置与Js交互的权限
		webView.getSettings().setBuiltInZoomControls(true); //设置显示缩放按钮  
		webView.getSettings().setSupportZoom(true); //支持缩放  
		
		GO = (TextView) findViewById(R.id.go);
		SaveAddr = (ImageView) findViewById(R.id.SaveAddr);
		ED_Text = (EditText) findViewById(R.id.Ed_Addr);
		ED_Text.setText(title);
		ED_Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// GO and SaveAddr are visible only while the address bar has focus; losing focus
				// also resets the save icon.
				if (hasFocus) {
					GO.setVisibility(View.VISIBLE);
					SaveAddr.setVisibility(View.VISIBLE);
				} else {
					GO.setVisibility(View.INVISIBLE);
					SaveAddr.setVisibility(View.INVISIBLE);
					SaveAddr.setImageResource(R.drawable.address_h);
				}
			}
		});

		GO.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String address = ED_Text.getText().toString();
				if (address.equals(""))
					Toast.makeText(Main$WebActivity.this,
							getString(R.string.GoAddress), Toast.LENGTH_SHORT)
							.show();
				else {
					if (address.contains(title))
						webView.loadUrl(Global.DMT_URL_FAQ);
					else
						webView.loadUrl(GetUrl(ED_Text.getText().toString()));
				}
			}
		});
		SaveAddr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String lastaddr = "";
				// The marker text itself is saved as the FAQ URL, any other non-empty address is
				// saved as typed, and an empty one writes nothing.
				SaveAddr.setImageResource(R.drawable.address);
				String address = ED_Text.getText().toString();
				if (!address.equals("")) {
					if (address.equals(title))
						lastaddr = Global.DMT_URL_FAQ;
					else {
						lastaddr = address;
					}
					Global.WriteWebAddrFile(Global.FENROZO_DIR, lastaddr);
				}
			}
		});

		// If web.txt is absent or unreadable the exception is caught and faqUrl keeps its default;
		// an empty file also leaves it unchanged.
		try {
			FileInputStream fis = new FileInputStream(new File(Global.FENROZO_DIR + "/" + "web.txt"));
			byte[] buffer = new byte[fis.available()];
			int byteCount = fis.read(buffer);
			fis.close();
			if (byteCount > 0) {
				ED_Text.setText(new String(buffer, 0, byteCount));
				faqUrl = GetUrl(ED_Text.getText().toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean netAvailable = MainActivity.isNetAvailable();
		// The WebViewClient is set only in the online branch, so the offline asset page runs
		// without it.
		if (netAvailable) {
			webView.loadUrl(faqUrl);
			// 链接在本WebView中打开
			webView.setWebViewClient(new MyWebViewClient());
		} else {
			
			webView.loadUrl("file:///android_asset/home.html");
		}

	}

	public String GetUrl(String address) {
		String addr = address;
		if (addr.length() > 7) {
			String chksub = addr.substring(0, 7);
			if (!chksub.equals(httpPrefix) && !addr.startsWith("https://"))
				addr = httpPrefix + address;
			else
				addr = address;
		} else {
			if (addr.contains(title))
				addr = Global.DMT_URL_FAQ;
			else
				addr = httpPrefix + address;
		}
		return addr;
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}

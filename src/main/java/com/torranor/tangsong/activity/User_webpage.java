package com.torranor.tangsong.activity;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cn.jpush.android.api.JPushInterface;

import com.torranor.tangsong.config.MyApplication;

/**
 * The screens that only show one page in a WebView under a custom title with a back button
 * (the info pages and the shop item page).
 */
abstract class User_webpage extends Activity {

	/**
	 * Sets the content and title layouts, closes the screen on the back button and loads url.
	 */
	protected void showPage(int layout, int titleLayout, int backId, int webViewId, String url) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titleLayout);
		MyApplication.addActivity(this);
		ImageButton back = (ImageButton) findViewById(backId);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(webViewId);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!MyApplication.CPU_ABI.equals("x86") && !MyApplication.CPU_ABI.equals("x86_64")) {
			JPushInterface.onPause(this);
		}
	}
}

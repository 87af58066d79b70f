/*
 * Loads the address from the url intent extra into a WebView and registers the screen with
 * MyApplication.
 */
package com.torranor.tangsong.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.torranor.tangsong.R;
import com.torranor.tangsong.config.MyApplication;

/**
 * 新版本下载页
 */
public class Update extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		MyApplication.addActivity(this);
		webView = (WebView) findViewById(R.id.xinlangWV);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This screen queues no request of its own; both onStop and onDestroy still call the
		// application-wide cancelPendingRequests.
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.cancelPendingRequests();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is called only off x86 and x86_64, matching onPause.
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

/*
 * Shows the bundled yinsi.html asset in a WebView under its own title bar, using the shared
 * showPage setup from User_webpage.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;

import com.torranor.tangsong.R;

public class User_yinsi extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_yinsi, R.layout.title_user_yinsi, R.id.user_yinsi_back, R.id.yinsiWV,
				"file:///android_asset/yinsi.html");
	}
}

/*
 * Opens the bundled asset banquan.html through the inherited showPage, passing this screen's
 * layout, title layout, back button and WebView ids.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;

import com.torranor.tangsong.R;

public class User_banquan extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_banquan, R.layout.title_user_banquan, R.id.user_banquan_back, R.id.banquanWV,
				"file:///android_asset/banquan.html");
	}
}

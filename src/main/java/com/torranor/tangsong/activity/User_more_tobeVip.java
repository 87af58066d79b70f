/*
 * Opens the bundled asset tobevip.html through the inherited showPage, passing this screen's
 * layout, title layout, back button and WebView ids.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;

import com.torranor.tangsong.R;

public class User_more_tobeVip extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_more_tobevip, R.layout.title_user_more_tobevip, R.id.user_tobevip_back, R.id.tobevipWV,
				"file:///android_asset/tobevip.html");
	}
}

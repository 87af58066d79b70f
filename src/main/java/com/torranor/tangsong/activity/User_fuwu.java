/*
 * Opens the bundled asset fuwu.html through the inherited showPage, passing this screen's layout,
 * title layout, back button and WebView ids.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;

import com.torranor.tangsong.R;

public class User_fuwu extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_fuwu, R.layout.title_user_fuwu, R.id.user_fuwu_back, R.id.fuwuWV,
				"file:///android_asset/fuwu.html");
	}
}

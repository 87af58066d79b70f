/*
 * Opens wechat.html through showPage in the user_more_applink layout, with back button
 * user_guanzhu_back and WebView user_aboutusWV.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;

import com.torranor.tangsong.R;

public class User_more_wechat extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_more_applink, R.layout.title_user_more_applink, R.id.user_guanzhu_back, R.id.user_aboutusWV,
				"file:///android_asset/wechat.html");
	}
}

/*
 * Passes the URL intent extra, not a bundled asset, to the inherited showPage with this screen's
 * layout, title, back button and WebView ids.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;

import com.torranor.tangsong.R;

public class User_itemdetail extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_itemdetail, R.layout.title_user_item, R.id.user_itemdetail_back, R.id.item_detail,
				getIntent().getStringExtra("URL"));
	}
}

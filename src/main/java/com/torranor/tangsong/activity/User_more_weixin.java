/*
 * Opens weixin.html through showPage, then sets the caption of title_user_more_guanzhu, a title
 * layout that User_more_xinlang also uses with its own caption.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torranor.tangsong.R;

public class User_more_weixin extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_more_weixin, R.layout.title_user_more_guanzhu, R.id.user_guanzhu_back, R.id.weixinWV,
				"file:///android_asset/weixin.html");
		((TextView) findViewById(R.id.title)).setText("微信公众号");
	}
}

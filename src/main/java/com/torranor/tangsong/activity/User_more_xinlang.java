/*
 * Opens xinlang.html through showPage, then sets the caption of title_user_more_guanzhu, a title
 * layout that User_more_weixin also uses with its own caption.
 */
package com.torranor.tangsong.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torranor.tangsong.R;

public class User_more_xinlang extends User_webpage {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPage(R.layout.user_more_xinlang, R.layout.title_user_more_guanzhu, R.id.user_guanzhu_back, R.id.xinlangWV,
				"file:///android_asset/xinlang.html");
		((TextView) findViewById(R.id.title)).setText("新浪微博");
	}
}

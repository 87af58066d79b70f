/*
 * Reuses the whole register flow for password reset by passing its own layout, view ids,
 * api_reset_password act and messages to the protected constructor.
 */
package com.torranor.tangsong.activity;

import com.torranor.tangsong.R;

/**
 * 重置密码: the register screen over setpad_layout, asking api_reset_password.
 */
public class SetPadActivity extends RegisterActivity {
	public SetPadActivity() {
		super(R.layout.setpad_layout, new int[] { R.id.set_padphone, R.id.setpad_input_keyword,
				R.id.setpad_reinput_keyword, R.id.set_padbutton, R.id.backLoginBtn2, R.id.toregisterBtn2 },
				RegisterActivity.class, "api_reset_password", "提交中...", "密码重置成功", "该手机号未注册");
	}
}

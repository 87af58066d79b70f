package com.torranor.tangsong.widget;

import android.content.Context;

import com.torranor.tangsong.R;

/**
 * The "new version" dialog: TovipDialog's message and two buttons, from dialog_update.
 */
public class UpdateDialog extends TovipDialog{

	public UpdateDialog(Context context, int theme, String message) {
		super(context, theme, message, R.layout.dialog_update);
	}
}

package com.torranor.tangsong.widget;

import android.content.Context;

import com.torranor.tangsong.R;

/**
 * The confirm dialog for unfavouring and logging off: TovipDialog's message and two buttons,
 * from dialog_unfavor.
 */
public class UnfavorDialog extends TovipDialog{

	public UnfavorDialog(Context context, int theme, String message) {
		super(context, theme, message, R.layout.dialog_unfavor);
	}
}

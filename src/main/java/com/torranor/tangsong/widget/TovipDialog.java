/*
 * Builds a dialog from a layout that must contain a titleTV text and positiveBtn and negativeBtn
 * image buttons, and fills in the message once at construction. The protected constructor lets
 * subclasses supply their own layout with those same ids. Callers then attach click handlers
 * through the two setters, which only wire the buttons; dismissing the dialog is left to the
 * handlers.
 */
package com.torranor.tangsong.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torranor.tangsong.R;

/**
 * Dialog with a message and two image buttons, from dialog_tovip. UpdateDialog and UnfavorDialog
 * have the same shape over their own layouts.
 */
public class TovipDialog extends Dialog{

	private ImageButton positiveBtn;
	private ImageButton negativeBtn;

	public TovipDialog(Context context, int theme, String message) {
		this(context, theme, message, R.layout.dialog_tovip);
	}

	protected TovipDialog(Context context, int theme, String message, int layoutResID) {
		super(context, theme);
		// Inflated with no parent because setContentView attaches the view to the dialog window.
		View view = LayoutInflater.from(getContext()).inflate(layoutResID, null);
		TextView textView = (TextView) view.findViewById(R.id.titleTV);
		textView.setText(message);
		positiveBtn = (ImageButton) view.findViewById(R.id.positiveBtn);
		negativeBtn = (ImageButton) view.findViewById(R.id.negativeBtn);
		// Must come after the lookups above succeed; a layout missing any of the three ids fails
		// here in the constructor.
		setContentView(view);
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		positiveBtn.setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		negativeBtn.setOnClickListener(listener);
	}
}

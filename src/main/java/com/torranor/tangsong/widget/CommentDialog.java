/*
 * Shows a comment-entry dialog built from the dialog_comment layout, exposing its text field and
 * letting callers attach click handlers to the two image buttons. The views are looked up once in
 * the constructor and kept in fields, so listeners can be attached before show().
 */
package com.torranor.tangsong.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torranor.tangsong.R;

public class CommentDialog extends Dialog{

	private TextView textView;
	private ImageButton positiveBtn;
	private ImageButton negativeBtn;
	private EditText editText;
	
	public CommentDialog(Context context, int theme) {
		super(context, theme);
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.dialog_comment, null);
		textView= (TextView)view.findViewById(R.id.dialog_title);
		positiveBtn = (ImageButton) view.findViewById(R.id.positiveBtn);
		negativeBtn = (ImageButton) view.findViewById(R.id.negativeBtn);
		editText = (EditText)view.findViewById(R.id.dialog_edittext);
		// Calls super directly, and the overrides below also only delegate; replacing the content
		// later would leave the stored fields pointing at views that are no longer shown.
		super.setContentView(view);
	}

	/**
	 * Typed as View, so callers cast to EditText to read the entered text.
	 */
	public View getEditText(){
		return editText;
	}
	
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
	}

	public void setContentView(View view) {
		super.setContentView(view);
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		positiveBtn.setOnClickListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		negativeBtn.setOnClickListener(listener);
	}
}

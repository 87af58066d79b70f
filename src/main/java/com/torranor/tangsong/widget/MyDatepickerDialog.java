package com.torranor.tangsong.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * DatePickerDialog whose title stays what the caller set with setTitle.
 */
public class MyDatepickerDialog extends DatePickerDialog {

	public MyDatepickerDialog(Context context, int theme, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
	}

	// Only keeps the picker's date; older platforms also wrote the date into the title here.
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		view.init(year, month, day, this);
	}
}

// Stand-in for AndBase's AbDialogUtil (no reachable registry serves AndBase): the progress dialog.
package com.ab.util;

import android.app.ProgressDialog;
import android.content.Context;

public class AbDialogUtil {
	private static ProgressDialog dialog;

	// indeterminateDrawable 0 keeps the platform's spinner
	public static void showProgressDialog(Context context, int indeterminateDrawable, String msg) {
		dialog = new ProgressDialog(context);
		if (indeterminateDrawable != 0) {
			dialog.setIndeterminateDrawable(context.getResources().getDrawable(indeterminateDrawable));
		}
		dialog.setMessage(msg);
		dialog.show();
	}

	// Called more than once per upload (onSuccess or onFailure, then onFinish).
	public static void removeDialog(Context context) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}

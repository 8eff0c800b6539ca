/*
 * Wraps a Dialog together with an integer priority and forwards show, dismiss and isShowing to it.
 */
package com.philips.guardian.helper;

import android.app.Dialog;
import android.content.DialogInterface;

public class SingleAlertDialog {

	private Dialog alertDialog = null;
	
	private int priority = 0;
	
	public SingleAlertDialog(Dialog dialog, int priority, DialogInterface.OnDismissListener listener) {
		this.alertDialog = dialog;
		this.priority = priority;
		// Replaces any dismiss listener already set on the dialog; a null dialog throws
		// NullPointerException here.
		this.alertDialog.setOnDismissListener(listener);
	}
	
	public int getPriority() {
		return this.priority;
	}

	public void dismiss() {
		// Dismiss is skipped when the dialog is not showing, so repeated calls do nothing.
		if (this.alertDialog.isShowing())
			this.alertDialog.dismiss();
	}
	
	public void show() {
		this.alertDialog.show();
	}
	
	public boolean isShowing() {
		return this.alertDialog.isShowing();
	}
	
}

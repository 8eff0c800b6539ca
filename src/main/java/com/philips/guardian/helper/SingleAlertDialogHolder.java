package com.philips.guardian.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.philips.guardian.R;

public class SingleAlertDialogHolder {

	/**
	 * One holder shared app-wide. Only getInstance is synchronized.
	 */
	private static SingleAlertDialogHolder instance;
	private SingleAlertDialog currentDialog = null;

	//make constructor private
	private SingleAlertDialogHolder() {
		currentDialog = null;
	}

	//get an instance of SingleAlertDialogHolder
	public synchronized static SingleAlertDialogHolder getInstance() {
		if(instance == null) {
			instance = new SingleAlertDialogHolder();
		}
		return instance;
	}

	public void showLoginBlockedDialog(Context context, Resources resources) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		alertDialogBuilder.setTitle(resources.getString(R.string.login_blocked_dialog_title))
				.setMessage(resources.getString(R.string.login_blocked_dialog_text))
				.setPositiveButton(resources.getString(R.string.okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		// The login-blocked dialog uses priority 50.
		SingleAlertDialog dialog = new SingleAlertDialog(alertDialog, 50, null);
		tryReplaceCurrentDialogAndShow(dialog);
	}

	private void tryReplaceCurrentDialogAndShow(final SingleAlertDialog dialog) {

		if (this.currentDialog != null) {
			// Replace when the new priority is at least the current one, or when the current
			// dialog is no longer showing.
			boolean dismiss = this.currentDialog.getPriority() <= dialog.getPriority() || !this.currentDialog.isShowing();
			if (dismiss) {
				try {
					dismissCurrentDialog();
				} catch (Exception e) {}
			}
		}

		// If the current dialog was kept, the new dialog is dropped without being shown.
		if (this.currentDialog == null) {
			this.currentDialog = dialog;
			this.currentDialog.show();

			// Don't keep the alert dialog open for more than 2 minutes if not dismissed by user
			Runnable runnable = () -> {
				if (this.currentDialog != dialog) {
					return;
				}
				try {
					dismissCurrentDialog();
				} catch (Exception e) {}
			};
			// 2 * 60 * 1000 = 120000 ms. The Handler uses the calling thread's looper, and the
			// timer dismisses its own dialog only if that dialog is still current when it fires.
			new Handler().postDelayed(runnable, 2 * 60 * 1000);
		}
	}

	public void dismissCurrentDialog() {
		if (this.currentDialog != null) {
			try {
				this.currentDialog.dismiss();
			} catch (Exception e) {
				Log.i("AlertDialogHolder", "Could not dismiss current dialog: " + e.getMessage());
			}
			// Cleared even when dismiss throws, so a later dialog can still be shown.
			this.currentDialog = null;
		}
	}
}

/*
 * Shows a cancelable spinner dialog and keeps it in a static field so that dismiss can close it
 * later. Cancelling the dialog interrupts the thread that was passed to show. Call show before
 * dismiss.
 */
package com.fenrozo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressSpinner {

	/**
	 * Each show overwrites this, so dismiss only closes the dialog created most recently.
	 */
	public static ProgressDialog wait;
	
	public static void show(Context context, String text, final Thread th) {
	
		wait = new ProgressDialog(context);
		wait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		wait.setTitle(null);
		wait.setIcon(null);
		wait.setMessage(text);                  // the message to display on Progress Dialog
		wait.setCancelable(true);
		wait.setIndeterminate(false);
		// Interrupting only sets the thread's interrupt flag; the work stops only if that thread
		// checks the flag or is blocked in an interruptible call.
		wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
   
			public void onCancel(DialogInterface dialog) {
				th.interrupt();
			}
		});
		wait.show();

		return;
		
	}
	
	/**
	 * wait starts null, so this needs a prior call to show.
	 */
	public static void dismiss() {
		wait.dismiss();
	}

}

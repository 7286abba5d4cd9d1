/*
 * Dialog button handler that cancels the dialog it belongs to when clicked and changes no other
 * state.
 */
package com.minevan.rhythmengineer;

import android.content.DialogInterface;

class CancelButtonListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	CancelButtonListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.cancel();
	}
}

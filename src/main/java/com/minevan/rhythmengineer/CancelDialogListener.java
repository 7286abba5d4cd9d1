/*
 * Cancels the dialog whose button was pressed, so any cancel listener set on that dialog runs
 * before it closes.
 */
package com.minevan.rhythmengineer;

import android.content.DialogInterface;

class CancelDialogListener
implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}

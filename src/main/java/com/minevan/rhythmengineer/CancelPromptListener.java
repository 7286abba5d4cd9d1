package com.minevan.rhythmengineer;

import android.content.DialogInterface;

/**
 * Button handler that cancels its dialog on click; it keeps an activity reference, but the click
 * itself acts only on the dialog.
 */
class CancelPromptListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelPromptListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}

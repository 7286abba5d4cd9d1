/*
 * Dialog confirm handler that moves every note view's spinner back to its first entry and then
 * clears the activity's note data.
 */
package com.minevan.rhythmengineer;

import android.content.DialogInterface;

class ResetSelectionListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetSelectionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        int i = 0;
        while (i < MainActivity.noteViews.size()) {
            try {
                // Errors are caught for each view separately, so one failing spinner does not stop
                // the others from being reset.
                MainActivity.noteViews.get(i).unusedSpinner.setSelection(0);
            }
            catch (Exception exception) {}
            ++i;
        }
        // ClearAll runs only after the loop, once every spinner has been reset.
        this.activity.ClearAll(null);
    }
}

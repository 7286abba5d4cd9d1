package com.minevan.rhythmengineer;

import android.content.DialogInterface;

class ResetSelectionListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetSelectionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int n2) {
        int n3 = 0;
        while (n3 < MainActivity.noteViews.size()) {
            // A failure on one note view is swallowed so that the remaining views are still reset
            // to their first entry.
            try {
                MainActivity.noteViews.get(n3).unusedSpinner.setSelection(0);
            }
            catch (Exception exception) {}
            ++n3;
        }
        this.activity.ClearAll(null);
    }
}

/*
 * Save-as button handler that reads the typed name from the dialog's text field and saves under
 * that name.
 */
package com.minevan.rhythmengineer;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class SaveNameClickListener
implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;

    SaveNameClickListener(MainActivity mainActivity, Dialog dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        String name = ((EditText)this.dialog.findViewById(R.id.saveastext)).getText().toString();
        // A blank or whitespace-only name does nothing, and the dialog stays open so the user can
        // type again.
        if (!name.trim().equals("")) {
            this.activity.saveFile(name);
            // Dismissed only after saveFile returns, so the dialog closes once a save has been
            // tried.
            this.dialog.dismiss();
        }
    }
}

/*
 * View click handler that is bound to one dialog when it is built; clicking the view dismisses
 * that dialog, so a custom layout's button can close it.
 */
package com.minevan.rhythmengineer;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener
implements View.OnClickListener {
    final MainActivity activity;
    final Dialog dialog;

    DismissDialogListener(MainActivity mainActivity, Dialog dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        this.dialog.dismiss();
    }
}

/*
 * Confirmation button handler that makes a call into the analytics library and then ends the whole
 * app process.
 */
package com.minevan.rhythmengineer;

import android.content.DialogInterface;

class ExitConfirmListener
implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitConfirmListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // Any exception from the analytics call is swallowed so that the exit below still happens.
        try {
            com.google.android.gms.analytics.e.a(this.activity).b(this.activity);
        }
        catch (Exception exception) {
        }
        
        // Ends the process directly rather than finishing the activity.
        System.exit(0);
    }
}

/*
 * Handler for a retry button that asks Android again for one runtime permission for the activity.
 */
package com.minevan.rhythmengineer;

import android.app.Activity;
import android.content.DialogInterface;

class PermissionRetryListener
implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String permission;

    PermissionRetryListener(MainActivity mainActivity, String permission) {
        this.activity = mainActivity;
        this.permission = permission;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Same request as the first attempt: the prefixed name plus the activity's permissionCode,
        // so the result goes through the same callback.
        android.support.v4.app.ActivityCompat.requestPermissions((Activity)this.activity.context, new String[]{"android.permission." + this.permission}, this.activity.permissionCode);
    }
}

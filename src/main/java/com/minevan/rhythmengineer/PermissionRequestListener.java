/*
 * Dialog button handler that asks Android to grant one runtime permission for the activity.
 */
package com.minevan.rhythmengineer;

import android.app.Activity;
import android.content.DialogInterface;

class PermissionRequestListener
implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String permission;

    PermissionRequestListener(MainActivity mainActivity, String permission) {
        this.activity = mainActivity;
        this.permission = permission;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The short name gets the platform prefix, so "CAMERA" becomes
        // "android.permission.CAMERA"; the user's answer comes back to the activity's
        // permission-result callback tagged with permissionCode.
        android.support.v4.app.ActivityCompat.requestPermissions((Activity)this.activity.context, new String[]{"android.permission." + this.permission}, this.activity.permissionCode);
    }
}

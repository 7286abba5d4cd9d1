/*
 * Dialog button listener whose click only cancels the dialog it came from; it does not finish the
 * browser activity.
 */
package com.minevan.rhythmengineer;

import android.content.DialogInterface;

class BrowserCancelListener implements DialogInterface.OnClickListener {
	final Browser browser;

	BrowserCancelListener(Browser browser) {
		this.browser = browser;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.cancel();
	}
}

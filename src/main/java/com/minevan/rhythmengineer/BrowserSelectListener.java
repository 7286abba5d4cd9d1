/*
 * Dialog button listener that confirms the browser's current path: it returns that path as the
 * "selectedfile" extra with RESULT_OK and then finishes the browser, so the caller receives it.
 */
package com.minevan.rhythmengineer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class BrowserSelectListener implements DialogInterface.OnClickListener {
	final Browser browser;

	BrowserSelectListener(Browser browser) {
		this.browser = browser;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		// Hands the chosen file back to MainActivity.onActivityResult
		Intent intent = new Intent();
		intent.putExtra("selectedfile", browser.currentPath);
		browser.setResult(Activity.RESULT_OK, intent);
		browser.finish();
	}
}

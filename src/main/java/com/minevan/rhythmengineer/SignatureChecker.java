/*
 * Three startup guards that report through MainActivity's static fields. runStartupTask asks a
 * licence server on the thread pool, and the task writes its two-part answer on the main thread.
 * checkSignatures overwrites the status only when no signer can be read. killIfDebuggable ends the
 * process on a debuggable build.
 */
package com.minevan.rhythmengineer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Process;

import licensing.LicenseServer;

/**
 * Licence and signature checks run at start; the results go to MainActivity.licenseStatus as
 * "<decision> - <reason>".
 */
class SignatureChecker {
	final MainActivity activity;

	SignatureChecker(MainActivity activity) {
		this.activity = activity;
	}

	void runStartupTask() {
		// The licence server is asked in the background
		new LicenseCheckTask(activity.getPackageName()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	void checkSignatures(Activity activity) {
		Signature[] signatures = null;
		try {
			// GET_SIGNING_CERTIFICATES and signingInfo need API 28 or later; any exception leaves
			// signatures null.
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
			if (info.signingInfo != null) signatures = info.signingInfo.getApkContentsSigners();
		} catch (Exception e) {}
		// An unsigned or unreadable package is never passed
		if (signatures == null || signatures.length == 0) {
			// Only a refusal is written here; a signed package leaves licenseStatus as it was.
			MainActivity.licenseStatus = "DENY - NOT_SIGNED";
		}
	}

	void killIfDebuggable() {
		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			activity.finish();
			// finish alone would leave the process running; killProcess on its own pid ends it at
			// once.
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * Static, and it keeps only the package name, so the background work holds no reference to the
	 * activity.
	 */
	static class LicenseCheckTask extends AsyncTask<Void, Void, String[]> {
		final String packageName;

		LicenseCheckTask(String packageName) {
			this.packageName = packageName;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			return LicenseServer.check(packageName, MainActivity.licenseKey);
		}

		@Override
		protected void onPostExecute(String[] answer) {
			// answer[0] is the decision and answer[1] the reason; the status is set before
			// licenseChecked, so a reader that sees the flag also sees the status.
			MainActivity.licenseStatus = answer[0] + " - " + answer[1];
			MainActivity.licenseChecked = true;
		}
	}
}

// Stand-in for the analytics library's class known here only by its shrunk name, which no
// registry here serves: it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class e {
	private static final e instance = new e();

	public static e a(Context context) {
		return instance;
	}

	public void b(Activity activity) {
	}
}

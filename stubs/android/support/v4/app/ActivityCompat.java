// Stand-in for the Android support library's ActivityCompat, which no registry here serves:
// only the permission request that the app makes.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
	/**
	 * Before API 23 this stub sends no result callback, unlike the support library.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Runtime permissions exist from API 23; before that they are granted at install time.
		if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(permissions, requestCode);
	}
}

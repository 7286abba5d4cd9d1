package com.minevan.rhythmengineer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen: shows the preferences with their pattern icons.
 */
public class SettingsActivity2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replace, not add, takes out whatever fragment already holds the content view before the
		// new one goes in.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferenceIconsFragment()).commit();
	}
}

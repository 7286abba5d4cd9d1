/*
 * Follows the path from the main screen to the settings and back. The settings menu item starts
 * SettingsActivity2, whose PreferenceFragment must hold every listed key. Preferences written
 * while MainActivity is paused must take effect once it resumes. A used pattern that is unticked
 * in the settings must be missing from the pattern picker on the next start.
 */
package com.minevan.rhythmengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class SettingsTest extends AppTest {

	@Test
	public void settingsItemOpensThePreferencesWithTheirPatternIcons() {
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		// The started intent is only recorded, not launched, so the settings activity is built
		// here from that same intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity2.class.getName(), intent.getComponent().getClassName());
		SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class, intent).setup().get();
		// The preference fragment is looked up in the activity's content container.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		String[] keys = {"notesnumber", "notesnumberinrow", "uselegato", "usestress", "usetuplets", "anchorbeat",
			"playintroclick", "timingcorrection", "keepscreenon", "backgroundplay", "i16161616161616", "ui16161616161616"};
		for (String key : keys) assertNotNull(key, fragment.findPreference(key));
		// Pattern preferences such as i4 and uipp16 must show their pattern icon.
		assertNotNull(fragment.findPreference("i4").getIcon());
		assertNotNull(fragment.findPreference("uipp16").getIcon());
	}

	@Test
	public void returningFromSettingsAppliesTheChanges() {
		MainActivity activity = start();
		prefs().edit().putString("notesnumber", "6").putString("notesnumberinrow", "2").putBoolean("uselegato", true)
			.putString("timingcorrection", "30").commit();
		// Pausing and resuming makes the activity read the stored preferences again; idling runs
		// the rebuilds it posts.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Six notes at two per row need 6 / 2 = 3 rows.
		assertEquals(3, ((ViewGroup) activity.findViewById(R.id.layout_notesall)).getChildCount());
		assertEquals(6, MainActivity.noteViews.size());
		// With uselegato set, the legato toggle is shown, here checked on the last note.
		assertEquals(View.VISIBLE, MainActivity.noteViews.get(5).legatoToggle.getVisibility());
		TextView correction = activity.findViewById(R.id.timingcorrection);
		assertEquals(View.VISIBLE, correction.getVisibility());
		assertEquals("Timing correction: 30ms", correction.getText().toString());
	}

	@Test
	public void anUntickedUsedPatternLeavesThePickerOnTheNextStart() {
		start("ui88", false);
		assertEquals(20, MainActivity.patternAdapter.getCount());
		// The picker keeps 20 patterns, and none of them is i88.
		for (int i = 0; i < 20; i++) assertNotEquals(R.drawable.i88, (int) MainActivity.patternAdapter.getItem(i));
	}
}

/*
 * Robolectric base for the app tests. Before each test it resets the MainActivity statics that
 * outlive an activity and sends AsyncTasks to a paused executor. start writes the given
 * preferences, builds a fully set-up MainActivity and drains the queued work. answer finds the
 * newest alert dialog, checks its message, clicks a button and idles the main looper.
 */
package com.minevan.rhythmengineer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts MainActivity with given settings; background tasks wait in {@link #background}. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Tasks queue here and run only when runBackground drains them, so a test decides when licence
	 * checks and sound loading complete.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	ActivityController<MainActivity> controller;

	@Before
	public void newProcess() {
		// A new process starts with the statics at their defaults
		MainActivity.tapTimes.clear();
		MainActivity.licenseChecked = false;
		MainActivity.licenseStatus = "";
		MainActivity.legatoEnabled = false;
		MainActivity.stressEnabled = false;
		MainActivity.workSaved = false;
		// This must happen before start builds the activity, because the override applies only to
		// tasks executed after it.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores the settings (name, value pairs; Boolean values as booleans) and starts the app. */
	MainActivity start(Object... settings) {
		SharedPreferences.Editor editor = prefs().edit();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
		// when it reads the missing value.
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else editor.putString((String) settings[i], (String) settings[i + 1]);
		}
		// commit writes synchronously, so the values are stored before the activity's onCreate
		// reads them.
		editor.commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		runBackground();
		return controller.get();
	}

	void runBackground() {
		background.runAll();
		// Finished tasks post onPostExecute to the main looper, and idling runs those posts;
		// licenseStatus, for example, is set only then.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the latest question, which starts with message. */
	static void answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// startsWith lets a caller pass only the opening words; an empty message matches any
		// dialog.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Exercises playback, swing, intro click and tap tempo by pressing the activity's controls and
 * checking which sounds the shadowed SoundPool records. TimedSoundPool also stamps each play with
 * the clock, so timing tests can subtract neighbouring plays. play() clicks PLAY and drains the
 * background work, so the loop's sounds are recorded while its screen updates stay posted to the
 * main looper. Tests then idle that looper, or run it one task at a time, to watch highlights
 * change. The timestamp list is static and shared between tests, so eighthsApart clears it before
 * each measurement.
 */
package com.minevan.rhythmengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Registering the shadow here routes every SoundPool play in these tests through TimedSoundPool.
 */
@Config(shadows = PlaybackTest.TimedSoundPool.class)
public class PlaybackTest extends AppTest {

	private static List<ShadowSoundPool.Playback> plays(int sound) {
		// Reads the playbacks of one raw resource ID from MainActivity's static soundPool.
		return shadowOf(MainActivity.soundPool).getResourcePlaybacks(sound);
	}

	private static boolean highlighted(View view) {
		// Only a solid, non-transparent colour counts as highlighted; a null background or any
		// other drawable fails the instanceof check.
		return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() != Color.TRANSPARENT;
	}

	/** Presses PLAY and runs the playback loop, leaving its screen updates queued. */
	private static void play(MainActivity activity, AppTest test) {
		activity.findViewById(R.id.playsound).performClick();
		test.background.runAll();
	}

	/** Keeps the clock time of every sound played. */
	@Implements(SoundPool.class)
	public static class TimedSoundPool extends ShadowSoundPool {
		/**
		 * Static, so it outlives each test and must be cleared before a measurement.
		 */
		static final List<Long> times = new ArrayList<>();

		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
			// The time is taken before delegating, so the superclass still records the playback
			// that plays() later reads.
			times.add(SystemClock.uptimeMillis());
			return super._play(soundId, left, right, priority, loop, rate, playerId);
		}
	}

	/** Plays a one-beat grid of two eighths and gives the time between them. */
	private long eighthsApart(MainActivity activity) {
		TimedSoundPool.times.clear();
		play(activity, this);
		// Runs the queued main-looper work so the loop's posted updates finish before the times
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the first two sounds matter: they are the grid's two eighths.
		return TimedSoundPool.times.get(1) - TimedSoundPool.times.get(0);
	}

	@Test
	public void playSoundsEachBeatAsItsAccentSaysAndHighlightsIt() {
		// Five notes in one row; each accent string belongs to one beat, in melody order.
		MainActivity activity = start("notesnumber", "5", "notesnumberinrow", "5", "melody", "1 1 2 1 1",
			"accent", "-:-:-:- -:-:-:- -:-:-:- A:-:-:- M:-:-:-", "anchorbeat", true);
		play(activity, this);
		assertEquals("STOP", ((Button) activity.findViewById(R.id.playsound)).getText().toString());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!highlighted(MainActivity.noteViews.get(0))) looper.runOneTask();
		assertTrue(highlighted(MainActivity.noteViews.get(0)));
		assertFalse(highlighted(MainActivity.noteViews.get(1)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(highlighted(MainActivity.noteViews.get(4))); // the last beat played is cleared at the end
		// 100 rounds: beat 1 accented as the row's first, beat 2 a click, beat 3 a rest, beat 4 A, beat 5 M
		assertEquals(100, plays(R.raw.click).size());
		// 200 is beat 1 plus beat 4, each once per round over 100 rounds.
		assertEquals(200, plays(R.raw.clickaccent).size());
		assertEquals(100, plays(R.raw.clickmuted).size());
		assertEquals(100, plays(R.raw.pause).size());
		// Rests are still played, but at zero volume, which is why they appear in the playback
		// list.
		for (ShadowSoundPool.Playback rest : plays(R.raw.pause)) assertEquals(0f, rest.leftVolume, 0f);
	}

	@Test
	public void stopGivesBackPlayAndEndsTheLoop() {
		MainActivity activity = start("notesnumber", "1");
		Button button = activity.findViewById(R.id.playsound);
		button.performClick();
		// The second click comes before the background work runs, so the loop is cancelled before
		// it starts.
		button.performClick();
		assertEquals("PLAY", button.getText().toString());
		assertTrue(activity.playbackTask.cancelled);
		// Running the background work afterwards shows the cancelled loop plays nothing.
		runBackground();
		assertEquals(0, plays(R.raw.click).size());
	}

	@Test
	public void swingAndTimingCorrectionSetWhenTheSecondEighthSounds() {
		MainActivity activity = start("notesnumber", "1", "melody", "3");
		// Straight eighths sound 500 ms apart; ticking swing moves the second to 666 ms, about two
		// thirds of the 1000 ms beat.
		assertEquals(500, eighthsApart(activity));
		activity.findViewById(R.id.playsound).performClick();
		activity.findViewById(R.id.checkbox_swing).performClick();
		assertEquals(666, eighthsApart(activity));

		activity = start("notesnumber", "1", "melody", "3", "timingcorrection", "50");
		assertEquals("Timing correction: 50ms", ((TextView) activity.findViewById(R.id.timingcorrection)).getText().toString());
		// A 50 ms correction brings the second eighth 50 ms earlier: 500 − 50 = 450.
		assertEquals(450, eighthsApart(activity));
	}

	@Test
	public void introClickCountsInFourClicks() {
		MainActivity activity = start("notesnumber", "1", "melody", "2", "playintroclick", true);
		play(activity, this);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, plays(R.raw.click).size());
		// Melody code 2 is a rest, so the 100 rounds add only pause sounds to the four intro
		// clicks.
		assertEquals(100, plays(R.raw.pause).size());
	}

	@Test
	public void pauseStopsPlaybackUnlessBackgroundPlayIsSet() {
		MainActivity activity = start("notesnumber", "1");
		activity.findViewById(R.id.playsound).performClick();
		// Without background play, pausing the activity cancels the task and restores the PLAY
		// label.
		controller.pause();
		assertEquals("PLAY", ((Button) activity.findViewById(R.id.playsound)).getText().toString());
		assertTrue(activity.playbackTask.isCancelled());

		activity = start("notesnumber", "1", "backgroundplay", true);
		activity.findViewById(R.id.playsound).performClick();
		controller.pause();
		assertEquals("STOP", ((Button) activity.findViewById(R.id.playsound)).getText().toString());
		assertFalse(activity.playbackTask.isCancelled());
	}

	@Test
	public void fourTapsSetTheTempoAndAPauseStartsTheCountAgain() {
		MainActivity activity = start();
		tap(activity, 3);
		// Three taps land at 500, 1000 and 1500 ms; the 4500 ms gap puts the next tap at 6500 ms,
		// too late to complete the count.
		ShadowSystemClock.advanceBy(Duration.ofMillis(4500));
		tap(activity, 1);
		assertEquals(60, ((NumberPicker) activity.findViewById(R.id.tempopicker)).getValue());
		tap(activity, 3);
		// Four taps 500 ms apart give 60000 / 500 = 120 beats per minute.
		assertEquals(120, ((NumberPicker) activity.findViewById(R.id.tempopicker)).getValue());
		// The tempo is stored as a string preference.
		assertEquals("120", prefs().getString("tempo", ""));
		assertEquals(1, plays(R.raw.click2).size());
	}

	private static void tap(MainActivity activity, int taps) {
		for (int i = 0; i < taps; i++) {
			// The clock is advanced before each tap, so consecutive taps are always 500 ms apart.
			ShadowSystemClock.advanceBy(Duration.ofMillis(500));
			activity.TapTempo(null);
		}
	}
}

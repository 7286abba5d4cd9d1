/*
 * Tests of the beat grid. The grid is built from stored settings, and pattern and accent picks are
 * saved back to preferences. A resume keeps the same BeatViews. Clear and clear-all reset every
 * beat. Randomize draws only the enabled patterns. Every PATTERNS entry fills exactly one beat,
 * and its accent slots line up with its notes.
 */
package com.minevan.rhythmengineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class GridTest extends AppTest {

	@Test
	public void gridIsBuiltFromTheSavedSettingsAndRhythm() {
		// Ten beats at four per row give rows of 4, 4 and 2, so three rows; only two accent groups
		// are given, so the remaining beats keep the default.
		MainActivity activity = start("notesnumber", "10", "notesnumberinrow", "4", "melody", "3 2 1 1 1 1 1 1 1 7",
			"accent", "A:-:M:- -:-:-:-", "usestress", true);
		ViewGroup rows = activity.findViewById(R.id.layout_notesall);
		assertEquals(3, rows.getChildCount());
		// Each row starts with its number label, so the last row holds 1 + 2 children.
		assertEquals(3, ((ViewGroup) rows.getChildAt(2)).getChildCount()); // row number and two beats
		assertEquals(10, MainActivity.noteViews.size());
		BeatView first = MainActivity.noteViews.get(0);
		assertEquals(3, first.patternIndex);
		assertEquals("1:2,1:2", first.straightText);
		// With every pattern in the spinner, position 2 is the third icon, pattern 3.
		assertEquals(2, first.patternSpinner.getSelectedItemPosition());
		assertEquals("A", first.stressSpinner1.getSelectedItem());
		assertEquals("M", first.stressSpinner3.getSelectedItem());
		assertEquals(View.VISIBLE, ((View) first.stressSpinner1.getParent()).getVisibility());
		assertEquals(View.GONE, first.legatoToggle.getVisibility());
		assertEquals(7, MainActivity.noteViews.get(9).patternIndex);
		assertEquals(60, MainActivity.tempo);
	}

	@Test
	public void pickingAPatternAndAnAccentIsStored() {
		start("usestress", true);
		BeatView beat = MainActivity.noteViews.get(1);
		// Position 5 is pattern 6, four sixteenths; stress position 1 is "A".
		beat.patternSpinner.setSelection(5);
		beat.stressSpinner2.setSelection(1);
		// Spinner selection callbacks are posted, so the looper must idle before the beat sees
		// them and saves.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, beat.patternIndex);
		assertEquals("1:4,1:4,1:4,1:4", beat.straightText);
		assertEquals("-:A:-:-", beat.accentPattern);
		// Only the first seven characters are checked: the second beat became 6 and its neighbours
		// stayed 1.
		assertEquals("1 6 1 1", prefs().getString("melody", "").substring(0, 7));
		assertTrue(prefs().getString("accent", "").startsWith("-:-:-:- -:A:-:- -:-:-:-"));
	}

	@Test
	public void resumeKeepsTheGridWhenTheSettingsAreCapped() {
		// Four beats with eight per row; the row size is capped to the beat count, and resume must
		// not treat that as a settings change.
		start("notesnumber", "4", "notesnumberinrow", "8");
		BeatView first = MainActivity.noteViews.get(0);
		controller.pause().resume();
		// The same object, not just equal values, proves the grid was not rebuilt.
		assertSame(first, MainActivity.noteViews.get(0));
	}

	@Test
	public void menuClearResetsEveryBeat() {
		MainActivity activity = start("melody", "5 5 5 5 5 5 5 5 5 5 5 5 5 5 5 5", "accent", "A:A:A:A A:A:A:A");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		shadowOf(Looper.getMainLooper()).idle();
		for (BeatView beat : MainActivity.noteViews) {
			assertEquals(1, beat.patternIndex);
			assertEquals("-:-:-:-", beat.accentPattern);
			assertEquals("1:1", beat.straightText);
		}
	}

	@Test
	public void clearAllAsksAndClearsOnlyOnYes() {
		MainActivity activity = start("melody", "4 4 4 4 4 4 4 4 4 4 4 4 4 4 4 4");
		// "No" must leave the beats untouched; "yes" resets them and saves the default melody.
		clickClearAll(activity, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, MainActivity.noteViews.get(0).patternIndex);
		clickClearAll(activity, DialogInterface.BUTTON_POSITIVE);
		for (BeatView beat : MainActivity.noteViews) assertEquals(1, beat.patternIndex);
		assertTrue(prefs().getString("melody", "").startsWith("1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1"));
	}

	private void clickClearAll(MainActivity activity, int button) {
		// ClearAll is a click handler, so it is called with a view as a button click would pass
		// one.
		activity.ClearAll(activity.findViewById(R.id.playsound));
		answer("Do you want to clear all notes?", button);
	}

	@Test
	public void randomizeUsesOnlyTheSelectedPatterns() {
		String[] keys = {"i4", "ipause4", "i88", "i8p", "ip8", "i16161616", "i161616p", "i16168", "i1616p16", "i16816",
			"i1616p", "i81616", "i168t", "i8t16", "ip161616", "ip1616", "ipp16", "i1616161616", "i161616161616", "i16161616161616"};
		// Every pattern key except i888 (pattern 7) is switched off, so randomize has one choice.
		for (String key : keys) prefs().edit().putBoolean(key, false).commit();
		// Tuplets are off, which keeps the five-, six- and seven-note icons out of the spinner.
		MainActivity activity = start("usetuplets", false);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.randomize));
		for (BeatView beat : MainActivity.noteViews) {
			assertEquals(7, beat.patternIndex);
			assertEquals("1:3,1:3,1:3", beat.straightText);
			// With tuplets off the spinner still lists patterns 1 to 18 in order, so pattern 7
			// sits at position 6.
			assertEquals(6, beat.patternSpinner.getSelectedItemPosition());
		}
		// Left are only the quintuplets, which the disabled tuplets keep out of the spinner
		prefs().edit().putBoolean("i888", false).putBoolean("i1616161616", true).commit();
		// A pattern randomize cannot choose, so an unchanged 2 proves nothing was drawn.
		MainActivity.noteViews.get(0).patternIndex = 2;
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.randomize));
		assertEquals("There are no selected patterns in SETTINGS - RANDOMIZE PATTERNS", ShadowToast.getTextOfLatestToast());
		assertEquals(2, MainActivity.noteViews.get(0).patternIndex);
	}

	/** Every pattern fills one beat, and MIDI's accents line up with the slots that playback reads. */
	@Test
	public void patternTextsFillOneBeatAndLineUpTheAccents() {
		for (int i = 0; i < BeatView.PATTERNS.length; i++) {
			String[] pattern = BeatView.PATTERNS[i];
			// The straight and swing forms must each add up to exactly one beat.
			assertEquals(pattern[0], 1.0, beatLength(pattern[0]), 1e-9);
			assertEquals(pattern[1], 1.0, beatLength(pattern[1]), 1e-9);
			List<Integer> played = new ArrayList<>();
			int slot = 0;
			// Each item starts on the next sixteenth slot, and a half-beat item uses one more; for
			// "1:4,1:2,1:4" the starts are slots 1, 2 and 4, matching "1:1:x:1".
			for (String item : pattern[0].split(",")) {
				slot++;
				// Tuplet items past the fourth slot are dropped, so five sixteenths still map to
				// slots 1 to 4.
				if (slot <= 4) played.add(slot);
				if (item.endsWith(":2")) slot++;
			}
			List<Integer> written = new ArrayList<>();
			String[] enabled = pattern[2].split(":");
			for (int j = 0; j < 4; j++) if (!enabled[j].equals("x")) written.add(j + 1);
			assertEquals(pattern[0], played, written);
		}
	}

	private static double beatLength(String items) {
		double length = 0;
		for (String item : items.split(",")) {
			// An item is a sound (1, P or -) and a divider from 1 to 7.
			assertTrue(item, item.matches("[1P-]:[1-7]"));
			// A divider d adds 1/d of a beat; "1:3,1:3,1:6,1:6" gives 1/3 + 1/3 + 1/6 + 1/6 = 1,
			// checked within 1e-9 because the sums are in floating point.
			length += 1.0 / Integer.parseInt(item.split(":")[1]);
		}
		return length;
	}
}

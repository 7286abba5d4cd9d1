/*
 * Tests of file handling. Saving through the menu writes a tab-separated text file and a MIDI file
 * into Rhythm_Engineer on external storage. Save-as writes under the typed name. Opening goes
 * through the Browser activity and loads the chosen text into the grid. Without storage permission
 * the app asks for it before writing anything.
 */
package com.minevan.rhythmengineer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FilesTest extends AppTest {
	static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * The folder that every save in these tests writes into.
	 */
	private static File rhythmDir() {
		return new File(Environment.getExternalStorageDirectory(), "Rhythm_Engineer");
	}

	private static File[] saved(String ending) {
		File[] files = rhythmDir().listFiles((dir, name) -> name.endsWith(ending));
		// listFiles returns null when the folder does not exist yet, so an empty array lets the
		// tests count zero files.
		return files == null ? new File[0] : files;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void saveWritesTheGridAsTextAndMidi() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// Four beats with patterns 3 1 2 1, legato shown and set on the second beat, an accent on
		// beat 1's first slot, a mute on beat 4's second slot, and tempo 90.
		MainActivity activity = start("notesnumber", "4", "melody", "3 1 2 1", "uselegato", true, "legato", "0 1 0 0",
			"accent", "A:-:-:- -:-:-:- -:-:-:- -:M:-:-", "tempo", "90");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		answer("Do you want to save the work?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, saved(".txt").length);
		// The text form is melody, tempo, legato and accents, joined by tabs in that order.
		assertEquals("3 1 2 1\t90\t0 1 0 0\tA:-:-:- -:-:-:- -:-:-:- -:M:-:-", read(saved(".txt")[0]));
		String midi = read(saved("_rhythm.mid")[0]);
		assertTrue(midi.startsWith("MThd"));
		// 0x90 0x35 0x7f is a note-on on channel 1 for note 53 at the highest velocity, 127.
		assertTrue(midi.contains("\u0090\u0035\u007f")); // the accented first eighth
	}

	@Test
	public void midiGivesEveryBeatSixteenTicksTupletsToo() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// Three beats: pattern 7 (three items of a third of a beat), pattern 19 (five of a fifth)
		// and pattern 1 (one whole beat).
		MainActivity activity = start("notesnumber", "3", "melody", "7 19 1");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		answer("Do you want to save the work?", DialogInterface.BUTTON_POSITIVE);
		byte[] midi = Files.readAllBytes(saved("_rhythm.mid")[0].toPath());
		int ticks = 0;
		// Events start at byte 22, after the 14-byte MThd chunk and the 8-byte MTrk chunk header.
		for (int at = 22; at < midi.length; ) {
			// Each delta time is read as one byte, which holds only while every delta stays below
			// 128.
			ticks += midi[at];
			int status = midi[at + 1] & 0xff;
			// A meta event is delta, FF, type, length and data, which gives 4 plus the length; a
			// program change (C0) has one data byte, giving 3; note events have two, giving 4.
			at += status == 0xff ? 4 + midi[at + 3] : status == 0xc0 ? 3 : 4;
		}
		// Three beats of 16 ticks make 48, even though the triplet and quintuplet beats cannot
		// split 16 evenly.
		assertEquals(3 * 16 + 1, ticks); // and the end of the track one tick later
	}

	@Test
	public void saveAsWritesUnderTheTypedNameAndKeepsTheDialogOnABlankName() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.saveasfile));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.saveastext)).setText("  ");
		dialog.findViewById(R.id.saveasokbtn).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(0, saved(".txt").length);
		((EditText) dialog.findViewById(R.id.saveastext)).setText("groove");
		dialog.findViewById(R.id.saveasokbtn).performClick();
		assertTrue(!dialog.isShowing());
		// The default grid is sixteen beats of pattern 1 at tempo 60, and a name without an
		// extension gets .txt and _rhythm.mid added.
		assertTrue(read(new File(rhythmDir(), "groove.txt")).startsWith("1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1\t60\t"));
		assertTrue(read(new File(rhythmDir(), "groove_rhythm.mid")).startsWith("MThd"));
	}

	@Test
	public void openListsFoldersAndTextFilesAndLoadsThePickedOne() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		MainActivity activity = start();
		File storage = Environment.getExternalStorageDirectory();
		new File(storage, "sub").mkdir();
		// The .mid file is there to show that the browser lists only folders and .txt files.
		Files.write(new File(storage, "song.mid").toPath(), new byte[] {1});
		// Three beats, patterns 3 5 3, tempo 100, an empty legato field and three accent groups.
		Files.write(new File(storage, "song.txt").toPath(), "3 5 3\t100\t\tA:-:-:- -:-:-:- -:-:-:-".getBytes());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.openfile));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The Browser is built from the intent MainActivity started, so it gets the same extras.
		Browser browser = Robolectric.buildActivity(Browser.class, request).setup().get();
		ListAdapter list = browser.getListView().getAdapter();
		String[] entries = new String[list.getCount()];
		for (int i = 0; i < entries.length; i++) entries[i] = (String) list.getItem(i);
		// Root, then up, then folders before files; Rhythm_Engineer is present because the app
		// created it at start.
		assertArrayEquals(new String[] {"/", "../", "Rhythm_Engineer/", "sub/", "song.txt"}, entries);

		// Position 4 is song.txt in the list checked above.
		browser.getListView().performItemClick(null, 4, 4);
		// The empty prefix matches whatever confirmation the browser shows.
		answer("", DialogInterface.BUTTON_POSITIVE);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// Delivers the browser's result to MainActivity as the system would, which triggers
		// loading the file.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

		// The file holds three beats while the grid has more, so the app warns, loads the three
		// and leaves the fourth at pattern 1.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rhythm length mismatch!"));
		assertEquals(100, ((NumberPicker) activity.findViewById(R.id.tempopicker)).getValue());
		int[] expected = {3, 5, 3, 1};
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], MainActivity.noteViews.get(i).patternIndex);
		assertEquals("A:-:-:-", MainActivity.noteViews.get(0).accentPattern);
		// Loading sets the pattern's item text as well as its index; pattern 3 is two eighth
		// notes.
		assertEquals("1:2,1:2", MainActivity.noteViews.get(0).straightText);
	}

	@Test
	public void aMissingSavedFolderIsListedAsTheRootWithNoWayUp() {
		// The stored folder does not exist, so the browser must fall back to the root.
		prefs().edit().putString("currentfolder", "/no/such/folder").commit();
		ListAdapter list = Robolectric.buildActivity(Browser.class).setup().get().getListView().getAdapter();
		// At the root there is no parent, so no "../" entry may appear.
		for (int i = 0; i < list.getCount(); i++) assertNotEquals("../", list.getItem(i));
	}

	@Test
	public void withoutStoragePermissionNothingIsWrittenUntilItIsGranted() throws Exception {
		MainActivity activity = start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		// Saving first explains why storage access is needed; answering yes requests the
		// permission and writes nothing yet.
		answer("Access to files on the device is needed", DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(0, saved(".txt").length);

		// Once the permission is granted, the same menu item goes straight to the save question
		// and writes the file.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		answer("Do you want to save the work?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, saved(".txt").length);
	}
}

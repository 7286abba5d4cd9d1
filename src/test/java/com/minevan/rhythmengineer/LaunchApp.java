/*
 * Launches the app from its package launch intent and reports what it shows, asserting nothing. It
 * prints the tempo, each row's pattern numbers, the visible buttons and the timing-correction
 * line. It then draws the whole window into a PNG under target. The native graphics mode makes the
 * draw produce real pixels.
 */
package com.minevan.rhythmengineer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app as a phone does, prints the main screen and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("com.minevan.rhythmengineer");
		// setup takes the activity through create, start and resume, so its views are laid out
		// before they are read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling runs the work posted during startup before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Tempo: " + ((NumberPicker) activity.findViewById(R.id.tempopicker)).getValue());
		ViewGroup rows = activity.findViewById(R.id.layout_notesall);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			// Child 0 of each row is its number label and the rest are BeatViews, so the beats are
			// read from index 1.
			StringBuilder line = new StringBuilder("Row " + ((TextView) row.getChildAt(0)).getText() + ":");
			for (int j = 1; j < row.getChildCount(); j++) line.append(" beat ").append(((BeatView) row.getChildAt(j)).patternIndex);
			System.out.println(line);
		}
		printButtons(activity.getWindow().getDecorView());
		TextView correction = activity.findViewById(R.id.timingcorrection);
		// Prints the text only while the line is visible, otherwise "hidden".
		System.out.println("Timing correction line: " + (correction.getVisibility() == View.VISIBLE ? correction.getText() : "hidden"));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which comes from the emulated screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	private static void printButtons(View view) {
		// isShown also requires every ancestor to be visible, so buttons inside hidden containers
		// are skipped.
		if (view instanceof Button && view.isShown()) System.out.println("Button: " + ((Button) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
		}
	}
}

package com.minevan.rhythmengineer;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * One beat of the grid: the pattern picker, with the accent pickers and the legato toggle when
 * they are enabled in the settings.
 */
class BeatView extends LinearLayout implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	// The pattern icons, numbered 1..21 in loadUsedPatterns' order
	static final int[] PATTERN_ICONS = {R.drawable.i4, R.drawable.ipause4, R.drawable.i88, R.drawable.i8p,
		R.drawable.ip8, R.drawable.i16161616, R.drawable.i888, R.drawable.i161616p, R.drawable.i16168,
		R.drawable.i1616p16, R.drawable.i16816, R.drawable.i1616p, R.drawable.i81616, R.drawable.i168t,
		R.drawable.i8t16, R.drawable.ip161616, R.drawable.ip1616, R.drawable.ipp16, R.drawable.i1616161616,
		R.drawable.i161616161616, R.drawable.i16161616161616};

	// For each pattern: its items "sound:divider" (1 a note, P a rest, - a held note; divider = how
	// many such parts make one beat), their swing form (the first half of the beat takes two thirds
	// of it; tuplets, which have no halves, keep their form), and the four sixteenth slots with "x"
	// where no item starts.
	static final String[][] PATTERNS = {
		{"1:1", "1:1", "1:x:x:x"},
		{"P:1", "P:1", "1:x:x:x"},
		{"1:2,1:2", "1:3,-:3,1:3", "1:x:1:x"},
		{"1:2,P:2", "1:3,-:3,P:3", "1:x:1:x"},
		{"P:2,1:2", "P:3,-:3,1:3", "1:x:1:x"},
		{"1:4,1:4,1:4,1:4", "1:3,1:3,1:6,1:6", "1:1:1:1"},
		{"1:3,1:3,1:3", "1:3,1:3,1:3", "1:1:1:x"},
		{"1:4,1:4,1:4,P:4", "1:3,1:3,1:6,P:6", "1:1:1:1"},
		{"1:4,1:4,1:2", "1:3,1:3,1:3", "1:1:1:x"},
		{"1:4,1:4,P:4,1:4", "1:3,1:3,P:6,1:6", "1:1:1:1"},
		{"1:4,1:2,1:4", "1:3,1:3,-:6,1:6", "1:1:x:1"},
		{"1:4,1:4,P:2", "1:3,1:3,P:3", "1:1:1:x"},
		{"1:2,1:4,1:4", "1:3,-:3,1:6,1:6", "1:x:1:1"},
		{"1:4,1:2,-:4", "1:3,1:3,-:6,-:6", "1:1:x:1"},
		{"1:2,-:4,1:4", "1:3,-:3,-:6,1:6", "1:x:1:1"},
		{"P:4,1:4,1:4,1:4", "P:3,1:3,1:6,1:6", "1:1:1:1"},
		{"P:2,1:4,1:4", "P:3,-:3,1:6,1:6", "1:x:1:1"},
		{"P:2,P:4,1:4", "P:3,-:3,P:6,1:6", "1:x:1:1"},
		{"1:5,1:5,1:5,1:5,1:5", "1:5,1:5,1:5,1:5,1:5", "1:1:1:1"},
		{"1:6,1:6,1:6,1:6,1:6,1:6", "1:6,1:6,1:6,1:6,1:6,1:6", "1:1:1:1"},
		{"1:7,1:7,1:7,1:7,1:7,1:7,1:7", "1:7,1:7,1:7,1:7,1:7,1:7,1:7", "1:1:1:1"}};

	// Plain, accent and muted
	static final String[] STRESSES = {"-", "A", "M"};

	final MainActivity activity;
	int index;
	/**
	 * One-based: pattern n uses PATTERNS[n - 1] and PATTERN_ICONS[n - 1]. onItemSelected sets 0
	 * when the picked icon is not in PATTERN_ICONS.
	 */
	int patternIndex = 1;
	/**
	 * Four entries from STRESSES joined by ":", one per sixteenth slot, first slot first.
	 */
	String accentPattern = "-:-:-:-";
	boolean legatoOn;
	boolean locked;
	boolean playing;
	String normalLabel = "";
	String straightText = "";
	String swingText = "";
	String patternText = "";
	String enabledPattern = "";
	Spinner unusedSpinner;
	Spinner patternSpinner;
	Spinner stressSpinner1;
	Spinner stressSpinner2;
	Spinner stressSpinner3;
	Spinner stressSpinner4;
	CheckBox legatoToggle;
	/**
	 * True only while restoreSelections runs, so the listener calls that setSelection and
	 * setChecked cause are not taken as edits.
	 */
	boolean restoring;

	/**
	 * width and height size the pattern icon; the accent row gets the same width.
	 */
	BeatView(MainActivity activity, int width, int height) {
		super(activity);
		this.activity = activity;
		unusedSpinner = new Spinner(activity);
		legatoToggle = new CheckBox(activity);
		// Read only here, so a later change of legatoEnabled does not show or hide the toggle of
		// an existing beat.
		legatoToggle.setVisibility(MainActivity.legatoEnabled ? VISIBLE : GONE);
		legatoToggle.setOnCheckedChangeListener(this);
		addView(legatoToggle);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(VERTICAL);
		patternSpinner = new Spinner(activity);
		// Every beat shares this adapter, so a position means the same pattern in all of them.
		patternSpinner.setAdapter(MainActivity.patternAdapter);
		// Without the arrow the whole beat shows the pattern's icon
		patternSpinner.setBackground(null);
		patternSpinner.setPadding(0, 0, 0, 0);
		patternSpinner.setOnItemSelectedListener(this);
		column.addView(patternSpinner, new LayoutParams(width, height));
		LinearLayout stressRow = new LinearLayout(activity);
		stressRow.setVisibility(MainActivity.stressEnabled ? VISIBLE : GONE);
		// Creation order is slot order: stressSpinner1 is the first sixteenth.
		stressSpinner1 = addStressSpinner(stressRow);
		stressSpinner2 = addStressSpinner(stressRow);
		stressSpinner3 = addStressSpinner(stressRow);
		stressSpinner4 = addStressSpinner(stressRow);
		column.addView(stressRow, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		addView(column);
	}

	/**
	 * Each spinner has its own adapter over STRESSES, so its position is the STRESSES index. Width
	 * 0 with weight 1 gives the four spinners equal shares of the row.
	 */
	private Spinner addStressSpinner(LinearLayout row) {
		Spinner spinner = new Spinner(activity);
		spinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.stress_item, STRESSES));
		spinner.setBackground(null);
		spinner.setPadding(0, 0, 0, 0);
		spinner.setOnItemSelectedListener(this);
		row.addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return spinner;
	}

	/**
	 * With patternIndex outside 1..21 the exception is swallowed and the texts keep their last
	 * values. patternText starts as the straight form.
	 */
	private void setPattern() {
		try {
			straightText = PATTERNS[patternIndex - 1][0];
			swingText = PATTERNS[patternIndex - 1][1];
			patternText = PATTERNS[patternIndex - 1][0];
			enabledPattern = PATTERNS[patternIndex - 1][2];
		} catch (Exception e) {}
	}

	void restoreSelections() {
		// Shows the beat's values in its controls; what they report meanwhile is not an edit
		restoring = true;
		setPattern();
		try {
			// When the icon is not among drawableIds, the spinner keeps its current selection.
			for (int i = 0; i < activity.drawableIds.length; i++) {
				if (activity.drawableIds[i] == PATTERN_ICONS[patternIndex - 1]) patternSpinner.setSelection(i);
			}
		} catch (Exception e) {}
		Spinner[] stressSpinners = {stressSpinner1, stressSpinner2, stressSpinner3, stressSpinner4};
		// Missing or unknown entries show as "-": "A:M" shows A, M, -, -.
		String[] accents = accentPattern.split(":");
		for (int i = 0; i < stressSpinners.length; i++) {
			int selection = 0;
			for (int j = 0; j < STRESSES.length; j++) {
				if (i < accents.length && STRESSES[j].equals(accents[i])) selection = j;
			}
			stressSpinners[i].setSelection(selection);
		}
		legatoToggle.setChecked(legatoOn);
		restoring = false;
	}

	void setHighlight() {
		setBackgroundColor(Color.rgb(255, 180, 0));
	}

	void clearHighlight() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only a change is kept, so showing the stored values saves nothing
		if (restoring) return;
		// Maps the spinner position back to a 1-based pattern through the icon ids.
		if (parent == patternSpinner) {
			int pattern = 0;
			for (int i = 0; i < PATTERN_ICONS.length; i++) {
				if (PATTERN_ICONS[i] == activity.drawableIds[position]) pattern = i + 1;
			}
			// Picking the pattern already set saves nothing.
			if (pattern == patternIndex) return;
			patternIndex = pattern;
			setPattern();
		} else {
			// getSelectedItem returns the STRESSES string, so this builds the same form as
			// accentPattern, e.g. "-:A:-:-".
			String accents = stressSpinner1.getSelectedItem() + ":" + stressSpinner2.getSelectedItem() + ":"
				+ stressSpinner3.getSelectedItem() + ":" + stressSpinner4.getSelectedItem();
			if (accents.equals(accentPattern)) return;
			accentPattern = accents;
		}
		activity.savePreferences();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Only a real change is saved. During restoreSelections nothing is saved.
		if (restoring || checked == legatoOn) return;
		legatoOn = checked;
		activity.savePreferences();
	}
}

/*
 * Runs the main screen of a rhythm editor. It builds a grid of BeatView cells, one per beat, from
 * saved preferences, and lets the user edit, randomize, clear, tap a tempo, play, save and reopen
 * the rhythm. Each cell keeps its own patternIndex, legatoOn and accentPattern. savePreferences
 * and PlaySound turn these into the space-separated melodyText, legatoText and accentText strings.
 * saveFile writes those strings as one tab-separated line plus a MIDI copy, and onActivityResult
 * parses such a line back into the cells. Static fields carry settings, sound ids and the cell
 * list for use by other classes. onResume rereads settings and rebuilds the grid when its shape or
 * the legato or stress options change.
 */
package com.minevan.rhythmengineer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

public class MainActivity extends Activity{
	
	/**
	 * Settings mirrored from SharedPreferences; onCreate and onResume refresh them, so these
	 * initial values apply only until the first read.
	 */
	static boolean useOneSyllableStress=true;
	static boolean useMediumStress;
	static boolean reverseSort=true;
	static boolean clearDictionary;
	static File rhythmDir;
	static File dictionaryDir;
	
	int patternLimit=34;
	/**
	 * Per-pattern "used" flags, numbered 1 to 21 in the same order as the icons in
	 * loadUsedPatterns. loadUsedPatterns overwrites them from the "ui..." keys, and
	 * randomizePatterns only draws pattern N while its flag is true.
	 */
	boolean usedPattern1=true;
	boolean usedPattern2=true;
	boolean usedPattern3=true;
	boolean usedPattern4=true;
	boolean usedPattern5=true;
	boolean usedPattern6=true;
	boolean usedPattern7=true;
	boolean usedPattern8=true;
	boolean usedPattern9=true;
	boolean usedPattern10=true;
	boolean usedPattern11=true;
	boolean usedPattern12=true;
	boolean usedPattern13=true;
	boolean usedPattern14=true;
	boolean usedPattern15=true;
	boolean usedPattern16=true;
	boolean usedPattern17=true;
	boolean usedPattern18=true;
	boolean usedPattern19=false;
	boolean usedPattern20=false;
	boolean usedPattern21=false;
	int lastIndex=0;
	String lastText="";
	/**
	 * Request code chosen by checkPermission from the permission name (1 to 7); it stays unchanged
	 * for a name not in that list.
	 */
	int permissionCode=0;
	
	static boolean rhyming=true;
	static int rhymeRow=2;
	static boolean usePartOfSpeech=true;
	static boolean rhymeEveryWord;
	
	static int wordLengthVariation=50;
	static boolean playIntroClick;
	static String appName="Rhythm Engineer";
	static boolean legatoEnabled;
	  // switch on/off legato in the text
	static boolean stressEnabled;
	  //  switch on/off stressed notes in the text
	static int sdkVersion=10;
	  // SDK
	static int targetSdk=26;
	  // target SDK
	static boolean tupletsEnabled=true;
	  // switch on/off tuplet patterns
	static boolean anchorBeat;
	static boolean backgroundPlay;
	  // switch on/off backgroundplay
	static boolean keepScreenOn;
	  // keep the screen on
	static boolean swingEnabled;
	  // swing
	static boolean muted;
	/**
	 * Sliding window of at most four tap timestamps in milliseconds, used only by TapTempo.
	 */
	public static ArrayList<Long> tapTimes=new ArrayList<>();
	  // tap tempo array
	Context context;
	/**
	 * Read from the "timingcorrection" preference; onResume shows the on-screen label only when
	 * the value is above 0.
	 */
	static int timingCorrection;
	  // timing correction in ms
	AudioManager audioManager;
	/**
	 * Stream levels of the music stream, read once in onCreate; volume starts at 1 and TapTempo
	 * plays its click at half of it.
	 */
	static float maxVolume;
	static float initialVolume;
	static float volume;
	/**
	 * External storage root; every file is written under its Rhythm_Engineer subfolder.
	 */
	public static String saveDirectory="";
	public static String licenseStatus="";
	/**
	 * Grid cells in beat order, so the cell at position n matches the nth token of melodyText,
	 * legatoText and accentText. A rebuild of the grid replaces the whole list.
	 */
	public static ArrayList<BeatView> noteViews;
	/**
	 * All three maps start empty in onCreate and are filled by SoundLoadTask; TapTempo reads the
	 * "click" and "click2" keys from soundIds.
	 */
	static HashMap<String, Integer> clickSoundIds;
	static HashMap<String, Integer> accentSoundIds;
	static HashMap<String, Integer> soundIds;
	/**
	 * notesCount is capped at 64 wherever it is read, and notesPerRow is capped to notesCount.
	 */
	static int notesCount=16;
	static int notesPerRow=4;
	static int tempo=60;
	static int noteType=8;
	static int melodyHuntCount=4;
	/**
	 * Each string holds one token per beat, each followed by a space, for example "1 3 3 2 " for
	 * four beats.
	 */
	static String melodyText="";
	static String legatoText="";
	static String lyricsText="";
	static String harmonyText="";
	static String accentText="";
	static String mutedSound="click";
	static String accentSound="click";
	static String clickSound="click";
	static int instrument=1;
	protected static String licenseKey="";
	protected static boolean licenseChecked;
	/**
	 * soundsLoaded only makes PlaySound show a warning; playback still starts when it is false.
	 */
	static SoundPool soundPool;
	static boolean soundsLoaded;
	/**
	 * Built by loadUsedPatterns from the icons of the enabled patterns only.
	 */
	static IconSpinnerAdapter patternAdapter;
	static Hashtable<String, Integer> wordIndexA;
	static Hashtable<String, Integer> wordIndexB;
	/**
	 * When true, confirmSave returns without asking.
	 */
	static boolean workSaved;
	
	/**
	 * Compact list of icon ids for the enabled patterns, in pattern order.
	 */
	Integer[] drawableIds;
	MetronomeTask playbackTask;
	/**
	 * One "x" or space per beat, each followed by a space. PlaySound rebuilds it from each cell's
	 * locked state and savePreferences stores it.
	 */
	static String lockedText="";

	SignatureChecker licenseHelper;
	
	/**
	 * Opens the file picker, answered in onActivityResult under request code 1. On API 23 and
	 * above with target 23 and above, a missing write permission starts the explanation and
	 * request flow and returns, so the user has to choose Open again afterwards.
	 */
	private void openBrowser() {
		try {
			if (sdkVersion>=23 && targetSdk>=23) {
				if (!checkPermission("WRITE_EXTERNAL_STORAGE", false, false)) {
					checkPermission("WRITE_EXTERNAL_STORAGE", true, true);
					return;
				}
			}
		} catch (Exception e0) {
		}
		try {
			// onActivityResult only handles request code 1, so a different code here would make
			// the chosen file be ignored.
			Intent intent = new Intent(this,Browser.class);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A non-null view, as from a button press, only shows the confirmation dialog and leaves the
	 * next step to its Yes and No listeners. A null view skips the prompt and sets all six
	 * spinners of every cell to position 0.
	 */
	public void ClearAll(View view) {
		if (view!=null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to clear all notes?")
				.setCancelable(false)
				.setPositiveButton("Yes", new ResetSelectionListener(this))
				.setNegativeButton("No", new CancelButtonListener(this));
			AlertDialog dialog=builder.create();
			dialog.show();
		} else {
			for (int i=0; i<noteViews.size();i++) {
				try {
					// Each cell has its own try, so a cell that lacks a spinner does not stop the
					// reset of the cells after it.
					noteViews.get(i).unusedSpinner.setSelection(0);
					noteViews.get(i).patternSpinner.setSelection(0);
					noteViews.get(i).stressSpinner1.setSelection(0);
					noteViews.get(i).stressSpinner2.setSelection(0);
					noteViews.get(i).stressSpinner3.setSelection(0);
					noteViews.get(i).stressSpinner4.setSelection(0);
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * The button label holds the play state: "STOP" means a MetronomeTask is running. A press
	 * either stops that task or builds the beat strings and starts a new task.
	 */
	public void PlaySound(View view) {
		Button playButton=(Button) findViewById(R.id.playsound);
		if (playButton.getText().equals("STOP")) {
			playButton.setText("PLAY");
			// Stopping both cancels the AsyncTask with interruption and sets the task's own
			// cancelled field.
			playbackTask.cancel(true);
			playbackTask.cancelled=true;
		}
		else {
			playButton.setText("STOP");
			lockedText="";
			// This only warns; the code carries on and starts playback even with sounds still
			// loading.
			if (!soundsLoaded) {
				Toast.makeText(this, "Not all the sounds are loaded yet!", Toast.LENGTH_SHORT).show();
			}
			melodyText="";
			legatoText="";
			accentText="";
			// Legato is written as 0 for every beat while legato is off in settings, whatever each
			// cell holds. For example, three cells with patterns 1, 4, 2 and legato off give
			// melodyText "1 4 2 " and legatoText "0 0 0 ".
			for (int i=0; i<noteViews.size();i++) {
				try {
					melodyText=melodyText+String.valueOf(noteViews.get(i).patternIndex)+" ";
					accentText=accentText+noteViews.get(i).accentPattern+" ";
					legatoText=legatoText+String.valueOf((legatoEnabled && noteViews.get(i).legatoOn)?1:0)+" ";
					lockedText=lockedText+(noteViews.get(i).locked?"x":" ")+" ";
					noteViews.get(i).clearHighlight();
				} catch (Exception e4) {}
			}
			// savePreferences rebuilds melody, accent and legato the same way and stores
			// lockedText as built just above, so the played rhythm is also the one kept for the
			// next start.
			savePreferences();
			playbackTask=new MetronomeTask(this);
			// Play the melody
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				playbackTask.execute();
			}
		}
	}
	
	/**
	 * Must be wired to a CheckBox, because the view is cast without a check.
	 */
	public void Swing(View view) {
		swingEnabled=((CheckBox) view).isChecked();
	}
  
	/**
	 * Sets the tempo from four taps. Taps at 0, 500, 1000 and 1500 ms give gaps adding up to 1500,
	 * a mean of 500 and a tempo of 60000 / 500 = 120. The fourth tap plays "click2" instead of
	 * "click", saves the tempo and clears the window, so the next estimate needs four fresh taps.
	 */
	public void TapTempo(View view) {
    // Tap tempo
		try {
			// A pause of more than 4000 ms since the last tap starts a new measurement.
			if (tapTimes.size()>0) {
				if (System.currentTimeMillis()-tapTimes.get(tapTimes.size()-1)>4000) tapTimes.clear();
			}
			// Once four taps are held, the oldest is dropped before the new one is added.
			if (tapTimes.size()<4) tapTimes.add(System.currentTimeMillis());
			else {
				tapTimes.remove(0);
				tapTimes.add(System.currentTimeMillis());
			}
			int soundId=soundIds.get("click");
			if (tapTimes.size()>=4) {
				int mean=0;
				for (int i=1; i<4; i++) {
					mean=mean+(int) (tapTimes.get(i)-tapTimes.get(i-1));
				}
				mean=mean/3;
				// Integer division: a mean of 700 ms gives 60000 / 700 = 85, not 85.7.
				setTempo(60000/mean);
				soundId=soundIds.get("click2");
				tapTimes.clear();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor=prefs.edit();
				editor.putString("tempo", String.valueOf(tempo));
				editor.commit();
			}
			// The click plays at half the current volume on both channels.
			soundPool.play(soundId, volume*0.5f, volume*0.5f, 1, 0, 1.0f);
		} catch (Exception e) {}
	}

	/**
	 * Returns a uniform random integer from i to j with both ends included; nextInt(j+1-i) gives 0
	 * to j-i. For example, randomBetween(0, 1) gives 0 or 1. If j is less than i, nextInt throws,
	 * the catch keeps i, and i is returned.
	 */
	int randomBetween(int i, int j) {
		try	{
			i=i+(new Random()).nextInt(j+1-i); // new Random() - random from 0 to j-i
		}
		catch (Exception e)	{}
		return i;
	}
  
	/**
	 * Sets every cell to pattern 1, legato off and accents "-:-:-:-", then restoreSelections shows
	 * those values in the cell's spinners. ClearAll, by contrast, sets spinner positions straight
	 * to 0.
	 */
	void resetNotes() {
    // Resets notes
		for (int i=0; i<noteViews.size(); i++) {
			try {
				noteViews.get(i).patternIndex=1;
				noteViews.get(i).legatoOn=false;
				noteViews.get(i).accentPattern="-:-:-:-";
				noteViews.get(i).restoreSelections();
			} catch (Exception e) {}
		}
	}
  
	/**
	 * The picker is set first, so if the picker lookup fails, the catch leaves tempo unchanged
	 * too.
	 */
	void setTempo(int t) {
    // Sets new tempo
		try {
			NumberPicker picker=(NumberPicker) findViewById(R.id.tempopicker);
			picker.setValue(t);
			tempo=t;
		} catch (Exception e) {}
	}
  
	/**
	 * Asks the media scanner to index the new file, so it shows up in other apps without a rescan.
	 */
	public void scanMediaFile(File pathname) {
		try {
			MediaScannerConnection.scanFile(this, 
			  new String[] { pathname.toString() }, null, null);
		} catch (Exception e) {}
	}
  
	/**
	 * Writes the rhythm as one tab-separated text line and a MIDI file into the Rhythm_Engineer
	 * folder. The text uses melodyText, legatoText and accentText as last built by
	 * savePreferences, PlaySound or a file load; it does not read the cells again here.
	 */
	public void saveFile(String filename) {
    // Saves file
		try {
			// Same permission gate as openBrowser: with the permission missing, the user is asked
			// and nothing is written in this call.
			if (sdkVersion>=23 && targetSdk>=23) {
				if (!checkPermission("WRITE_EXTERNAL_STORAGE", false, false)) {
					checkPermission("WRITE_EXTERNAL_STORAGE", true, true);
					return;
				}
			}
		} catch (Exception e0) {
		}
		try {
			String melodyText2="";
			
			File file = new File(saveDirectory+"/", "Rhythm_Engineer");
			// mkdirs creates the missing parent folders too; a failed create shows up later when
			// the writer throws.
			if (!file.exists()) file.mkdirs();
			
			String textFileName=filename+".txt";
			String midiFileName=filename+".mid";
			File textFile=new File(file, textFileName);
			textFile.createNewFile();
			FileWriter writer=new FileWriter(textFile, false);
			melodyText2=melodyText;
			// Field layout: melody, tempo, legato, accents. When legato is off, the two tabs leave
			// the legato field empty, so accents still sit in the fourth field, where
			// onActivityResult reads them. Example: "1 3 \t120\t\t-:-:-:- A:-:-:- ".
			melodyText2=melodyText2+"\t"+String.valueOf(tempo)+(legatoEnabled?"\t"+legatoText:"\t")+"\t"+accentText;
			try {
				writer.write(melodyText2);
				writer.flush();
			} finally {
				writer.close();
			}
			
			// save midi file with the same name
			writeMidi(filename);
			
			// The toast shows the base name. writeMidi names the MIDI copy filename plus
			// "_rhythm.mid".
			Toast.makeText(this, "Rhythm saved in text and midi format to "+saveDirectory+"/Rhythm_Engineer/"+textFileName.replace(".txt", ""), Toast.LENGTH_LONG).show();

			scanMediaFile(textFile);
		} catch (Exception e) {
			try {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception e2) {
				Toast.makeText(this, e2.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
  
	/**
	 * Returns true only when the permission is granted, on API 23 and above with a target above
	 * 23. In every other case, and on any exception, it returns false without asking. When the
	 * permission is missing and request is true, it picks a message and request code by name, then
	 * either shows the explanation dialog (OK and Cancel go to the listener classes) or requests
	 * the permission directly. Callers first call with request false to test, then call again with
	 * request and explanation on.
	 */
	boolean checkPermission(String perm, boolean request, boolean showExplanation) {
    // Checks if the specified permission is granted
		boolean result=false;
		int permissionState;
		// The version gate and the permission lookup share one try, so an exception in either
		// counts as not granted.
		try {
			if (sdkVersion<23 || targetSdk<=23) {
				return result;
			}
			permissionState=a.b.b.a.a_2.a(this, "android.permission."+perm);
		} catch (Exception e) {
			return result;
		}
		result = permissionState == PackageManager.PERMISSION_GRANTED;
		// The dialog or request only starts the prompt. The result returned here is still the
		// state from before it, so callers return and let the user try again.
		if (!result && request) {
			try {
				String message="";
				if (perm.equals("ACCESS_FINE_LOCATION")) {
					message="Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";
					permissionCode=1;
				} else if (perm.equals("ACCESS_COARSE_LOCATION")) {
					message="Access to device location is needed in order app to show serving and neighbor cells. Please grant the permission in the following request.";
					permissionCode=2;
				} else if (perm.equals("WRITE_EXTERNAL_STORAGE")) {
					message="Access to files on the device is needed for writing rhythm files. Please grant the permission in the following request and then try again.";
					permissionCode=3;
				} else if (perm.equals("READ_PHONE_STATE")) {
					message="Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";
					permissionCode=4;
				} else if (perm.equals("CALL_PHONE")) {
					message="Access to phone call state is needed in order app to make voice call sequence. Please grant the permission and then start the sequence.";
					permissionCode=5;
				} else if (perm.equals("SEND_SMS")) {
					message="Access to SMS is needed in order app to make SMS sequence. Please grant the permission in the following request.";
					permissionCode=6;
				} else if (perm.equals("RECEIVE_SMS")) {
					message="Access to SMS is needed in order app to use SMS control. Please grant the permission in the following request.";
					permissionCode=7;
				}
				// A name outside the list leaves the message empty, and the dialog then shows only
				// the title.
				if (showExplanation) {
					new AlertDialog.Builder(this)
						.setTitle(appName)
						.setMessage(message)
						.setPositiveButton("OK", new PermissionRetryListener(this, perm))
						.setNegativeButton("Cancel", new PermissionRequestListener(this, perm))
						.setCancelable(false)
						.show();
				} else {
					ActivityCompat.requestPermissions(this, new String[]{"android.permission."+perm}, permissionCode);
				}
			} catch (Exception e4) {
			}
		}
		return result;
	}
	
	/**
	 * Moves the tempo into the picker and reads the swing checkbox back into swingEnabled, so
	 * after a file load the screen and the static settings agree.
	 */
	void updateControls() {
    // Update controls
		NumberPicker picker=(NumberPicker) findViewById(R.id.tempopicker);
		picker.setValue(tempo);
		getResources();
		CheckBox checkBox=(CheckBox) findViewById(R.id.checkbox_swing);
		swingEnabled=checkBox.isChecked();
	}
  
	/**
	 * Builds a MIDI file from the cells' pattern texts and accents and writes it as filename plus
	 * "_rhythm.mid". Each patternText is a comma-separated list of "enabled:division" parts. "1"
	 * sounds a new note, "P" silences the current note, and any other value only lets time pass.
	 * Time moves forward through addNoteOff calls carrying the delta, with note 0.
	 */
	public void writeMidi(String filename) {
		// Save midi file for the same piece
		try {
			int note=48;
			int velocity=100;
			int lastNote=0;
			ArrayList<String> patternAccents = new ArrayList<String>();
			String[] accentPatterns;
			String[] enabledParts;
			
			// Kept as the name to use when the caller passes an empty filename.
			String datetime=String.valueOf(DateFormat.format("yyyy.MM.dd_kk.mm.ss", new Date()));
			File file = new File(saveDirectory+"/", "Rhythm_Engineer");
			if (!file.exists()) file.mkdirs();
			filename=!filename.equals("") ? filename : datetime;
			String midiFileName=filename+"_rhythm.mid";
			// The writer is given the current tempo, and the first event selects the instrument
			// chosen in settings.
			MidiWriter writer = new MidiWriter(tempo);
			// Program change to selected instrument
			writer.addProgramChange(instrument);
			for (int noteIndex=0; noteIndex<noteViews.size(); noteIndex++) {
				// Parts are numbered from 1 within each cell; partNumber resets for every cell.
				String n=noteViews.get(noteIndex).patternText;
				String[] tokens = n.split(",");
				try {
					accentPatterns=noteViews.get(noteIndex).accentPattern.split(":");
					patternAccents.clear();
					enabledParts=noteViews.get(noteIndex).enabledPattern.split(":");
					for (int i=0; i<accentPatterns.length; i++) {
						// Accents are kept only for parts not marked "x" in enabledPattern, so
						// accent positions line up with the enabled parts counted by partNumber.
						if (!enabledParts[i].equals("x")) {
							patternAccents.add(accentPatterns[i]);
						}
					}
				} catch (Exception e6) {}
				int partNumber=0;
				for (String token : tokens) {
					int noteValue=1;
					partNumber++;
					String enabled=token.split(":")[0];
					// This parse is outside the inner tries, so a part without a number after ":"
					// throws up to the outer catch and stops the whole MIDI write with a toast.
					int division=Integer.parseInt(token.split(":")[1]);
					// A part lasts totalTicks/noteValue ticks, so each beat spans 16 (64/16 = 4 for
					// sixteenths); tuplet parts share the 16 ticks, the later ones taking the remainder.
					int totalTicks=64;
					if (division==1) noteValue=4;
					// Eighth note
					else if (division==2) noteValue=8;
					else if (division==3 || division>4) {
						noteValue=1;
						totalTicks=16*partNumber/division-16*(partNumber-1)/division;
					} // Sixteenth note
					else if (division==4) noteValue=16;
					try {
						// Only the first part of a legato cell is tied over: it only adds time, so
						// the previous note keeps sounding. The cell's later parts go through the
						// normal branch.
						if (legatoEnabled && partNumber<=1 && noteViews.get(noteIndex).legatoOn) {
							// Continue to play this note
							writer.addNoteOff(totalTicks/noteValue, 0);
							if (noteIndex==noteViews.size()-1) writer.addNoteOff(0,lastNote);
						}
						else {
							// Defaults first; an "M" accent gives note 43 at velocity 80, an "A"
							// accent gives note 53 at velocity 127. A part with no accent entry
							// throws in get, and the catch falls back to note 48 at velocity 100.
							note=48;
							velocity=100;
							try {
								// Accented beats
								if (patternAccents.get(partNumber-1).equals("M")) {
									note=43;
									velocity=80;
								} else if (patternAccents.get(partNumber-1).equals("A")) {
									note=53;
									velocity=127;
								}
							} catch (Exception e7) {
								note=48;
								velocity=100;
							}
							try {
								// A new note first ends the one still sounding, so lastNote always
								// names the only note on.
								if (enabled.equals("1")) {
									writer.addNoteOff(0, lastNote);
									writer.addNoteOn(0, note, velocity);
									lastNote=note;
								}
								else {
									// Pause - stop the sounding note
									if (enabled.equals("P")) {
										// lastNote is set to 0 after a pause, so the next note-off
										// for it refers to note 0.
										writer.addNoteOff(0, lastNote);
										lastNote=0;
									}
								}
								// Advances time by one part: totalTicks/noteValue, e.g. 64/8 = 8
								// ticks for an eighth.
								writer.addNoteOff(totalTicks/noteValue, 0);
								// In the last cell this turns off the sounding note after every
								// part, so the file ends with no note held.
								if (noteIndex==noteViews.size()-1) writer.addNoteOff(0,lastNote);
							} catch (Exception e9) {
							}
						}
					} catch (Exception e10) {}
				}
			}
			// The path is built from saveDirectory again rather than from the folder File above;
			// both point to the same place.
			writer.writeFile(saveDirectory+"/Rhythm_Engineer/"+midiFileName);
			scanMediaFile(new File(saveDirectory+"/Rhythm_Engineer/"+midiFileName));
		} catch (Exception e11) {
			Toast.makeText(this, e11.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gives every cell a random pattern from those enabled both in the "i..." randomize
	 * preferences and in the used-pattern flags; tuplet patterns 19 to 21 also need tuplets on.
	 * With legato on, each cell also gets legato by a coin flip; with legato off, the cells'
	 * legato state is left as it is. An empty candidate list changes nothing and shows a toast.
	 */
	void randomizePatterns() {
		// Randomize patterns on all notes, using only selected patterns
		try {
			int num=0;
			ArrayList<Integer> pattern=new ArrayList<Integer>();
			boolean i4=true;
			boolean ipause4=true;
			boolean i88=true;
			boolean i8p=true;
			boolean ip8=true;
			boolean i16161616=true;
			boolean i888=true;
			boolean i161616p=true;
			boolean i16168=true;
			boolean i1616p16=true;
			boolean i16816=true;
			boolean i1616p=true;
			boolean i81616=true;
			boolean i168t=true;
			boolean i8t16=true;
			boolean ip161616=true;
			boolean ip1616=true;
			boolean ipp16=true;
			boolean i1616161616=false;
			boolean i161616161616=false;
			boolean i16161616161616=false;
			// The preference values replace the local defaults, so the false defaults for 19 to 21
			// only matter if the read fails partway.
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				i4=prefs.getBoolean("i4", true);
				ipause4=prefs.getBoolean("ipause4", true);
				i88=prefs.getBoolean("i88", true);
				i8p=prefs.getBoolean("i8p", true);
				ip8=prefs.getBoolean("ip8", true);
				i16161616=prefs.getBoolean("i16161616", true);
				i888=prefs.getBoolean("i888", true);
				i161616p=prefs.getBoolean("i161616p", true);
				i16168=prefs.getBoolean("i16168", true);
				i1616p16=prefs.getBoolean("i1616p16", true);
				i16816=prefs.getBoolean("i16816", true);
				i1616p=prefs.getBoolean("i1616p", true);
				i81616=prefs.getBoolean("i81616", true);
				i168t=prefs.getBoolean("i168t", true);
				i8t16=prefs.getBoolean("i8t16", true);
				ip161616=prefs.getBoolean("ip161616", true);
				ip1616=prefs.getBoolean("ip1616", true);
				ipp16=prefs.getBoolean("ipp16", true);
				i1616161616=prefs.getBoolean("i1616161616", true);
				i161616161616=prefs.getBoolean("i161616161616", true);
				i16161616161616=prefs.getBoolean("i16161616161616", true);
				if (i4 && usedPattern1) {pattern.add(1);}
				if (ipause4 && usedPattern2) {pattern.add(2);}
				if (i88 && usedPattern3) {pattern.add(3);}
				if (i8p && usedPattern4) {pattern.add(4);}
				if (ip8 && usedPattern5) {pattern.add(5);}
				if (i16161616 && usedPattern6) {pattern.add(6);}
				if (i888 && usedPattern7) {pattern.add(7);}
				if (i161616p && usedPattern8) {pattern.add(8);}
				if (i16168 && usedPattern9) {pattern.add(9);}
				if (i1616p16 && usedPattern10) {pattern.add(10);}
				if (i16816 && usedPattern11) {pattern.add(11);}
				if (i1616p && usedPattern12) {pattern.add(12);}
				if (i81616 && usedPattern13) {pattern.add(13);}
				if (i168t && usedPattern14) {pattern.add(14);}
				if (i8t16 && usedPattern15) {pattern.add(15);}
				if (ip161616 && usedPattern16) {pattern.add(16);}
				if (ip1616 && usedPattern17) {pattern.add(17);}
				if (ipp16 && usedPattern18) {pattern.add(18);}
				if (i1616161616 && usedPattern19 && tupletsEnabled) {pattern.add(19);}
				if (i161616161616 && usedPattern20 && tupletsEnabled) {pattern.add(20);}
				if (i16161616161616 && usedPattern21 && tupletsEnabled) {pattern.add(21);}
			} catch (Exception e) {}
			// Each cell draws independently, so repeats are allowed: with candidates [1, 3, 7],
			// any cell can get 1, 3 or 7.
			if (pattern.size()>0) {
			for (num=0; num<noteViews.size();num++) {
				try {
					int i=randomBetween(0, pattern.size()-1);
					noteViews.get(num).patternIndex=pattern.get(i);
					// Random legato enabling only when legato is enabled in settings
					i=randomBetween(0, 1);
					if (legatoEnabled) {
						if (i==1) noteViews.get(num).legatoOn=true;
						else noteViews.get(num).legatoOn=false;
					}
					// Refresh the spinners
					noteViews.get(num).restoreSelections();
				} catch (Exception e2) {}
			}
			} else {
				Toast.makeText(this, "There are no selected patterns in SETTINGS - RANDOMIZE PATTERNS", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e3) {}
	}
	
	/**
	 * Asks whether to save unless workSaved is set. The permission gate runs before the workSaved
	 * check, so the permission prompt can appear even for saved work.
	 */
	public void confirmSave() {
		// Confirms save
		try {
			if (sdkVersion>=23 && targetSdk>=23) {
				if (!checkPermission("WRITE_EXTERNAL_STORAGE", false, false)) {
					checkPermission("WRITE_EXTERNAL_STORAGE", true, true);
					return;
				}
			}
		} catch (Exception e0) {
		}
		try {
			// Yes goes to SaveRhythmListener, No to CancelDialogListener.
			if (workSaved) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to save the work?")
			.setCancelable(false)
			.setPositiveButton("Yes", new SaveRhythmListener(this))
			.setNegativeButton("No", new CancelDialogListener(this));
			AlertDialog dialog=builder.create();
			dialog.show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the custom file-name dialog. Its OK button goes to SaveNameClickListener, which gets
	 * the dialog so it can read the entered name; Cancel goes to DismissDialogListener. It uses
	 * the same write-permission gate as the other file actions.
	 */
	public void showSaveAsDialog() {
		// Show the dialog to save the work
		try {
			if (sdkVersion>=23 && targetSdk>=23) {
				if (!checkPermission("WRITE_EXTERNAL_STORAGE", false, false)) {
					checkPermission("WRITE_EXTERNAL_STORAGE", true, true);
					return;
				}
			}
		} catch (Exception e0) {
		}
		try {
			// Custom dialog
			final Dialog dialog = new Dialog(this);
			// The layout must contain saveasdialogtext, saveascancelbtn and saveasokbtn; a missing
			// id throws, and the catch silently skips showing the dialog.
			dialog.setContentView(R.layout.dialog_saveas);
			dialog.setTitle("Melody Engineer");
			// Set dialog message
			TextView text=(TextView) dialog.findViewById(R.id.saveasdialogtext);
			text.setText("Input file name:");
   
			Button cancelButton = (Button) dialog.findViewById(R.id.saveascancelbtn);
			// If cancel button is clicked, close
			cancelButton.setOnClickListener(new DismissDialogListener(this, dialog));
   
			Button okButton = (Button) dialog.findViewById(R.id.saveasokbtn);
			// If ok button is clicked, save the work
			okButton.setOnClickListener(new SaveNameClickListener(this, dialog));
   
			dialog.show();
		} catch (Exception e2) {}
	}
  
	/**
	 * Rebuilds the melody, accent and legato strings from the cells and stores them with the
	 * harmony, lyrics, tempo, note type and the lockedText last built by PlaySound. commit writes
	 * the values before returning, so a rebuild that reads them back straight after sees the new
	 * values.
	 */
	void savePreferences() {
    // Saves preferences
		melodyText="";
		legatoText="";
		accentText="";
		for (int i=0; i<noteViews.size();i++) {
			try {
				melodyText=melodyText+String.valueOf(noteViews.get(i).patternIndex)+" ";
				accentText=accentText+noteViews.get(i).accentPattern+" ";
				legatoText=legatoText+String.valueOf((legatoEnabled && noteViews.get(i).legatoOn)?1:0)+" ";
			} catch (Exception e2) {}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("melody", melodyText);
		editor.putString("legato", legatoText);
		editor.putString("harmony", harmonyText);
		editor.putString("lyrics", lyricsText);
		editor.putString("accent", accentText);
		editor.putString("tempo", String.valueOf(tempo));
		editor.putString("locked", lockedText);
		editor.putString("notetype", String.valueOf(noteType));
		editor.commit();
	}
	
	/**
	 * Rebuilds the grid after the beat count, beats per row, legato or stress settings change.
	 * Cell values come from the stored preferences, not from the old cells, so edits not yet
	 * stored by savePreferences or PlaySound do not carry over. Unlike the grid loop in onCreate,
	 * it does not limit patternIndex to drawableIds.length or replace empty accent tokens.
	 */
	void rebuildNoteLayout() {
    // Remakes the layout of the notes with different parameters
		try {
			String melodyText2="";
			String legatoText2="";
			String lyricsText2="";
			String harmonyText2="";
			Toast.makeText(this, "Changing layout...", Toast.LENGTH_SHORT).show();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The count and row size come from string preferences; a non-numeric value throws and
			// the catch leaves the old grid as it is.
			notesCount=Integer.valueOf(prefs.getString("notesnumber", "16"));
			if (notesCount>64) notesCount=64; // Hard limit of 64
			notesPerRow=Integer.valueOf(prefs.getString("notesnumberinrow", "4"));
			if (notesPerRow>notesCount) notesPerRow=notesCount;
			melodyText2=prefs.getString("melody", "1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1");
			legatoText2=prefs.getString("legato", "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
			harmonyText2=prefs.getString("harmony", "C - F - C - F - C - - - Am - G -");
			lyricsText2=prefs.getString("lyrics", "");
			accentText=prefs.getString("accent", "");
			melodyText=melodyText2;
			accentText=prefs.getString("accent", "");
			// The legato string is zeroed for storage when legato is off, but the cells below read
			// the raw values and apply them only while legato is on.
			if (legatoEnabled) legatoText=legatoText2; else legatoText=legatoText2.replace("1", "0");
			String[] legati=legatoText2.split(" ");
			lyricsText=lyricsText2;
			harmonyText=harmonyText2;
			String[] chords=harmonyText2.split(" ");
			LinearLayout notesAll=(LinearLayout) findViewById(R.id.layout_notesall);
			// Old cells are dropped from the screen and from noteViews before new ones are made.
			notesAll.removeAllViews();
			noteViews = new ArrayList<BeatView>();
			// Rounds up, so 10 beats at 4 per row make 3 rows, and the break below leaves the last
			// row with 2 cells.
			int rows = (int) Math.ceil((double) notesCount/ notesPerRow);
			for (int i = 0; i < rows; i++) {
				LinearLayout innerLayout = new LinearLayout(this);
				LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(
				  LinearLayout.LayoutParams.WRAP_CONTENT,
				  LinearLayout.LayoutParams.WRAP_CONTENT
				);
				innerLayout.setLayoutParams(innerParams);
				innerLayout.setOrientation(LinearLayout.HORIZONTAL);
				innerLayout.setGravity(Gravity.TOP);
				innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				notesAll.addView(innerLayout);
				TextView text=new TextView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
				params.setMargins(0, 15, 2, 0);
				text.setLayoutParams(params);
				text.setGravity(Gravity.CENTER);
				text.setText(String.valueOf(i+1));
				text.setTextSize(12);
				innerLayout.addView(text);
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				int width = size.x; // measured actual width
				int height = size.y; // measured actual height

				// Cells share four fifths of the screen width. For a 1080 px screen with 4 per
				// row, a cell is 1080*4/5/4 = 216 wide and 216*60/85 = 152 high; with legato on,
				// 20 px are taken off, giving 196 by 138.
				int viewWidth=width*4/5/notesPerRow; // Reserve location for the header text
				int viewHeight=viewWidth*60/85;
				if (!legatoEnabled) {
					viewWidth=(width*4/5)/(notesPerRow);
					viewHeight=(viewWidth)*60/85;
				} else {
					viewWidth=(width*4/5)/(notesPerRow)-20;
					viewHeight=(viewWidth)*60/85;
				}
				for (int j = 0; j < notesPerRow; j++) {
				// Stops the last row once notesCount cells exist.
				if (notesPerRow*i+j>notesCount-1) break;
				BeatView noteView = new BeatView(this,viewWidth,viewHeight);
				noteView.index=notesPerRow*i+j;
				try {                	
					noteView.patternIndex=Integer.parseInt(melodyText.split(" ")[noteView.index]);
				} catch (Exception e1) {
					// Pattern 2 is used when the stored melody is shorter than the grid or has a
					// non-numeric token.
					noteView.patternIndex=2;
				}
				try {                	
					noteView.accentPattern=accentText.split(" ")[notesPerRow*i+j];
				} catch (Exception e12) {
					noteView.accentPattern="-:-:-:-";
				}
				try {                	
					if (legatoEnabled && Integer.parseInt(legati[noteView.index])==1) noteView.legatoOn=true; else noteView.legatoOn=false;
				} catch (Exception e2) {
					noteView.legatoOn=false;
				}
				noteView.restoreSelections();
				noteViews.add(noteView);
				innerLayout.addView(noteView);
				}
			}
		} catch (Exception e) {}
	}
  
	/**
	 * Reads the "ui..." flags, puts each enabled pattern's icon at a fixed slot from 0 to 20, then
	 * packs the filled slots into drawableIds in pattern order and builds patternAdapter from
	 * them. Example: with only patterns 1, 3 and 7 enabled, drawableIds holds the i4, i88 and i888
	 * icons. With none enabled, drawableIds and patternAdapter keep their earlier values and a
	 * toast is shown.
	 */
	void loadUsedPatterns() {
    // Loads the used patterns in beat views
		try {
			// Thirty slots leave room beyond the 21 fixed positions; the empty slots stay null and
			// are skipped when packing.
			Integer[] drawableIds2 = new Integer[30];
			int num=0;
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				usedPattern1=prefs.getBoolean("ui4", true);
				usedPattern2=prefs.getBoolean("uipause4", true);
				usedPattern3=prefs.getBoolean("ui88", true);
				usedPattern4=prefs.getBoolean("ui8p", true);
				usedPattern5=prefs.getBoolean("uip8", true);
				usedPattern6=prefs.getBoolean("ui16161616", true);
				usedPattern7=prefs.getBoolean("ui888", true);
				usedPattern8=prefs.getBoolean("ui161616p", true);
				usedPattern9=prefs.getBoolean("ui16168", true);
				usedPattern10=prefs.getBoolean("ui1616p16", true);
				usedPattern11=prefs.getBoolean("ui16816", true);
				usedPattern12=prefs.getBoolean("ui1616p", true);
				usedPattern13=prefs.getBoolean("ui81616", true);
				usedPattern14=prefs.getBoolean("ui168t", true);
				usedPattern15=prefs.getBoolean("ui8t16", true);
				usedPattern16=prefs.getBoolean("uip161616", true);
				usedPattern17=prefs.getBoolean("uip1616", true);
				usedPattern18=prefs.getBoolean("uipp16", true);
				usedPattern19=prefs.getBoolean("ui1616161616", true);
				usedPattern20=prefs.getBoolean("ui161616161616", true);
				usedPattern21=prefs.getBoolean("ui16161616161616", true);
				if (usedPattern1) {drawableIds2[0]=R.drawable.i4; num++;}
				if (usedPattern2) {drawableIds2[1]=R.drawable.ipause4; num++;}
				if (usedPattern3) {drawableIds2[2]=R.drawable.i88; num++;}
				if (usedPattern4) {drawableIds2[3]=R.drawable.i8p; num++;}
				if (usedPattern5) {drawableIds2[4]=R.drawable.ip8; num++;}
				if (usedPattern6) {drawableIds2[5]=R.drawable.i16161616; num++;}
				if (usedPattern7) {drawableIds2[6]=R.drawable.i888; num++;}
				if (usedPattern8) {drawableIds2[7]=R.drawable.i161616p; num++;}
				if (usedPattern9) {drawableIds2[8]=R.drawable.i16168; num++;}
				if (usedPattern10) {drawableIds2[9]=R.drawable.i1616p16; num++;}
				if (usedPattern11) {drawableIds2[10]=R.drawable.i16816; num++;}
				if (usedPattern12) {drawableIds2[11]=R.drawable.i1616p; num++;}
				if (usedPattern13) {drawableIds2[12]=R.drawable.i81616; num++;}
				if (usedPattern14) {drawableIds2[13]=R.drawable.i168t; num++;}
				if (usedPattern15) {drawableIds2[14]=R.drawable.i8t16; num++;}
				if (usedPattern16) {drawableIds2[15]=R.drawable.ip161616; num++;}
				if (usedPattern17) {drawableIds2[16]=R.drawable.ip1616; num++;}
				if (usedPattern18) {drawableIds2[17]=R.drawable.ipp16; num++;}
				// Tuplet icons are offered only while tuplets are on, as in randomizePatterns.
				if (tupletsEnabled) {
					if (usedPattern19) {drawableIds2[18]=R.drawable.i1616161616; num++;}
					if (usedPattern20) {drawableIds2[19]=R.drawable.i161616161616; num++;}
					if (usedPattern21) {drawableIds2[20]=R.drawable.i16161616161616; num++;}
				}
			} catch (Exception e) {}
			if (num>0) {
				drawableIds = new Integer[num];
				int k=0;
				for (int i=0; i<drawableIds2.length; i++) {
					if (drawableIds2[i]!=null) {
						drawableIds[k]=drawableIds2[i];
						k++;
					}
				}
				// Uses the context field, which onCreate sets before it calls this method.
				patternAdapter=new IconSpinnerAdapter(context, drawableIds);
			} else {
				Toast.makeText(this, "There are no selected patterns in SETTINGS - USED PATTERNS", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {}
	}
  
  /** Quits the app without prompting
   */
	public void exitApp() {
		try {
			// Ends the whole process right away instead of finishing the activity.
			System.exit(0);
		} catch (Exception e) {}
	}
	
	/**
	 * Yes goes to ExitConfirmListener, No to CancelPromptListener.
	 */
	public void confirmExit() {
		// Asks confirmation to quit the app
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes", new ExitConfirmListener(this))
				.setNegativeButton("No", new CancelPromptListener(this));
			AlertDialog dialog=builder.create();
			dialog.show();
		} catch (Exception e) {}
	}
	
	/**
	 * Loads a rhythm file chosen in Browser. Only the first line is read, and its tab-separated
	 * fields are taken as melody, tempo, legato and accents. A missing legato or accent field
	 * keeps the previous string. A missing or non-numeric tempo fails the whole load with a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
	    	try {
	    		// Attempts to load the rhythm from path data.getStringExtra("selectedfile")
	        	String path=data.getStringExtra("selectedfile");
	        	// A missing "selectedfile" extra leaves path null; the File constructor then
	        	// throws and the catch shows the error toast.
	        	File file=new File(path);
	        	BufferedReader br=new BufferedReader(new FileReader(file));
	        	String line=br.readLine();
	        	br.close();
	        	tempo=Integer.parseInt(line.split("\t")[1]);
	        	melodyText=line.split("\t")[0];
	        	try {
	        		legatoText=line.split("\t")[2];
	        	} catch (Exception e) {}
	        	try {
	        		accentText=line.split("\t")[3];
	        	} catch (Exception e) {}
	        	// The tempo is already set by now, so updateControls moves it into the picker.
	        	updateControls();
	        	String[] tokens=melodyText.split(" ");
	        	String[] legati=legatoText.split(" ");
	        	String[] stresses=accentText.split(" ");
				// A length mismatch only warns; the beats that overlap are still loaded.
				if (!(tokens.length==(noteViews.size()))) {
					Toast.makeText(this, "Rhythm length mismatch!\nRhythm beats are:"+String.valueOf(tokens.length)+"\nApp beats number:"+String.valueOf((noteViews.size())+"\nChange SETTINGS - Beats number and reopen the melody."), Toast.LENGTH_LONG).show();
				}
				try {
					// Cells beyond the file's beats are reset to pattern 1, no legato and no
					// accents, so no values from the old rhythm stay behind.
					if (noteViews.size()>tokens.length) {
					for (int m=tokens.length; m<noteViews.size();m++) {
						noteViews.get(m).legatoOn=false;
						noteViews.get(m).accentPattern="-:-:-:-";
						noteViews.get(m).patternIndex=1;
						noteViews.get(m).restoreSelections();
					}
					}
				} catch (Exception e11) {}
	        	// Extra tokens beyond the grid are ignored. Legato and accents from the file are
	        	// applied even while legato or stress is off in settings.
	        	for (int n=0; n<noteViews.size();n++) {
	        		try {
	        			// A non-numeric pattern token jumps to this cell's catch, so the cell
	        			// keeps its old values and is not refreshed.
	        			noteViews.get(n).patternIndex=Integer.parseInt(tokens[n]);
	        			try {
	        				if (Integer.parseInt(legati[n])==1) noteViews.get(n).legatoOn=true; else noteViews.get(n).legatoOn=false;
	        			} catch (Exception e12) {}
	        			try {
	        				noteViews.get(n).accentPattern=stresses[n];
	        			} catch (Exception e13) {}
	        			noteViews.get(n).restoreSelections();
	        		} catch (Exception e3) {}
	        	}
	    	} catch (Exception e4) {
	    		Toast.makeText(this, "Can not open rhythm file", Toast.LENGTH_LONG).show();
	    	}
	    }
	}
	
	/**
	 * Sets up the screen in a fixed order: duplicate-instance guard, startup checks, audio and
	 * async sound loading, settings, the tempo picker, pattern icons, and then the grid. An
	 * exception while reading the first block of settings, or while building the grid, returns
	 * early, leaving the steps after it undone.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
    // Close a duplicate instance started from the launcher
		try {
			// A launcher start that lands on a task already holding this screen is closed, so the
			// existing instance stays in front.
			if (!isTaskRoot()) {
				final Intent intent = getIntent();
				final String action = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
					finish();
					return;
				}
			}
		} catch (Exception e) {}
		try {
			// runStartupTask runs only while licenseChecked is false; the signature and debuggable
			// checks run on every create.
			licenseHelper=new SignatureChecker(this);
			// If not already checked, run startup check
			if (!MainActivity.licenseChecked) {
				licenseHelper.runStartupTask();
			}
			licenseHelper.checkSignatures(this);
			licenseHelper.killIfDebuggable();
		} catch (Exception e) {}
		try {
			// context must be set before loadUsedPatterns, which hands it to the adapter.
			context=this;
			sdkVersion=Build.VERSION.SDK_INT;
		} catch (Exception e) {}
    // Google Analytics
		try {
			MelodyEngineer application = (MelodyEngineer) getApplication();
			application.getTracker(MelodyEngineer.TrackerId.APP_TRACKER).f("Home");
			GoogleAnalytics.getInstance(this).a(this);
		} catch (Exception e) {}
		try {
			// Stays an empty string if the lookup fails, and the folder is then made relative to
			// the file system root.
			saveDirectory=Environment.getExternalStorageDirectory().toString();
		} catch (Exception e) {}
		try {
			rhythmDir = new File(saveDirectory+"/", "Rhythm_Engineer");
			if (!rhythmDir.exists()) rhythmDir.mkdirs();
		} catch (Exception e) {}
		SharedPreferences prefs;
		String[] legati;
		try {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			audioManager=((AudioManager) getSystemService(AUDIO_SERVICE));
			// Volume keys control the music stream because of the setVolumeControlStream call
			// above.
			initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volume=1;
			clickSoundIds=new HashMap<String, Integer>();
			accentSoundIds=new HashMap<String, Integer>();
			soundIds=new HashMap<String, Integer>();
			// Load the sounds - asynchronously, else they don't have time to load!
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// Sounds load in the background, so playback can begin before soundsLoaded is
				// true.
				new SoundLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				new SoundLoadTask(this).execute();
			}
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			notesCount=Integer.valueOf(prefs.getString("notesnumber", "16"));
			if (notesCount>64) notesCount=64; // Hard limit of 64
			notesPerRow=Integer.valueOf(prefs.getString("notesnumberinrow", "4"));
			if (notesPerRow>notesCount) notesPerRow=notesCount;
			String melodyText2=prefs.getString("melody", "1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1");
			String legatoText2=prefs.getString("legato", "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
			String harmonyText2=prefs.getString("harmony", "C - F - C - F - C - - - Am - G -");
			String lyricsText2=prefs.getString("lyrics", "");
			accentText=prefs.getString("accent", "");
			melodyText=melodyText2;
			accentText=prefs.getString("accent", "");
			// Reads "uselegato" directly because legatoEnabled is only set a few lines below.
			if (prefs.getBoolean("uselegato", false)) legatoText=legatoText2; else legatoText=legatoText2.replace("1", "0");
			legati=legatoText2.split(" ");
			lyricsText=lyricsText2;
			harmonyText=harmonyText2;
			String[] chords=harmonyText2.split(" ");
			tempo=Integer.valueOf(prefs.getString("tempo", "60"));
			noteType=Integer.valueOf(prefs.getString("notetype", "8"));
			anchorBeat=prefs.getBoolean("anchorbeat", false);
			melodyHuntCount=Integer.valueOf(prefs.getString("nummelodyhunt", "4"));
			timingCorrection=Integer.valueOf(prefs.getString("timingcorrection", "0"));
			clickSound=prefs.getString("soundclick", "click");
			// The muted and accent sound names come from the click name, so "click" gives
			// "clickmuted" and "clickaccent".
			mutedSound=clickSound+"muted";
			accentSound=clickSound+"accent";
			// Set here, before the grid is built, because cell size and legato restore both depend
			// on it.
			legatoEnabled=prefs.getBoolean("uselegato", false);
			stressEnabled=prefs.getBoolean("usestress", false);
		} catch (Exception e) {
			return;
		}
		try {
			keepScreenOn=prefs.getBoolean("keepscreenon", false);
			backgroundPlay=prefs.getBoolean("backgroundplay", false);
			playIntroClick=prefs.getBoolean("playintroclick", false);
			useMediumStress=prefs.getBoolean("usemediumstress", false);
			reverseSort=prefs.getBoolean("reversesort", true);
			clearDictionary=prefs.getBoolean("cleardictionary", false);
			useOneSyllableStress=prefs.getBoolean("useonesyllablewordsstress", true);
			rhyming=prefs.getBoolean("rhyming", true);
			rhymeRow=Integer.valueOf(prefs.getString("rhymerow", "2"));
			usePartOfSpeech=prefs.getBoolean("usepartofspeech", true);
			rhymeEveryWord=prefs.getBoolean("rhymeeveryword", false);
			rhyming=prefs.getBoolean("rhyming", true);
			rhymeRow=Integer.valueOf(prefs.getString("rhymerow", "2"));
			wordLengthVariation=Integer.valueOf(prefs.getString("wordlengthvariation", "50"));
			tupletsEnabled=prefs.getBoolean("usetuplets", true);
			// Values outside 0 to 100 go back to 50.
			if (wordLengthVariation<0 || wordLengthVariation>100) {
				wordLengthVariation=50;
			}
			if (keepScreenOn) {
				// Keep screen on
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e) {
		}
		try {
			File dictionaryFile = new File(dictionaryDir,"custom_dictionary.txt");
			// The first-run flag is cleared only when the custom dictionary file is absent.
			if (prefs.getBoolean("firstrun", true) && !dictionaryFile.exists()) {
				SharedPreferences.Editor editor=prefs.edit();
				editor.putBoolean("firstrun", false);
				editor.commit();
			}
		} catch (Exception e) {}
		try {
			NumberPicker picker=(NumberPicker) findViewById(R.id.tempopicker);
			// Tempo range is 1 to 240 with no wrap-around, so the wheel stops at both ends.
			picker.setMinValue(1);
			picker.setMaxValue(240);
			picker.setWrapSelectorWheel(false);
			picker.setOnValueChangedListener(new PickerValueListener(this));
			// Must run before the grid loop, because the loop reads drawableIds.length.
			loadUsedPatterns();
			updateControls();
			LinearLayout notesAll=(LinearLayout) findViewById(R.id.layout_notesall);
			noteViews = new ArrayList<BeatView>();
			// Same row and cell sizing as rebuildNoteLayout, for example 16 beats at 4 per row
			// giving 4 rows.
			int rows = (int) Math.ceil((double) notesCount/ notesPerRow);
			for (int l = 0; l < rows; l++) {
				LinearLayout innerLayout = new LinearLayout(this);
				LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(
				  LinearLayout.LayoutParams.WRAP_CONTENT,
				  LinearLayout.LayoutParams.WRAP_CONTENT
				);
				innerLayout.setLayoutParams(innerParams);
				innerLayout.setOrientation(LinearLayout.HORIZONTAL);
				innerLayout.setGravity(Gravity.TOP);
				innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				notesAll.addView(innerLayout);
				TextView text=new TextView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
				params.setMargins(0, 15, 2, 0);
				text.setLayoutParams(params);
				text.setGravity(Gravity.CENTER);
				text.setText(String.valueOf(l+1));
				text.setTextSize(12);
				innerLayout.addView(text);
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				int width = size.x; // measured actual width
				int height = size.y; // measured actual height

				int viewWidth=width*4/5/notesPerRow; // Reserve location for the header text
				int viewHeight=viewWidth*60/85;
				if (!legatoEnabled) {
					viewWidth=(width*4/5)/(notesPerRow);
					viewHeight=(viewWidth)*60/85;
				} else {
					viewWidth=(width*4/5)/(notesPerRow)-20;
					viewHeight=(viewWidth)*60/85;
				}
				for (int m = 0; m < notesPerRow; m++) {
				if (notesPerRow*l+m>notesCount-1) break;
				BeatView noteView = new BeatView(this,viewWidth,viewHeight);
				noteView.index=notesPerRow*l+m;
				try {                	
					noteView.patternIndex=Integer.parseInt(melodyText.split(" ")[noteView.index]);
				} catch (Exception e1) {
					noteView.patternIndex=2;
				}
				// Indexes above the number of enabled patterns fall back to 2: with 5 patterns
				// enabled, a stored 9 becomes 2. If drawableIds was never set, this throws and
				// onCreate returns through the catch below.
				if (noteView.patternIndex>drawableIds.length) noteView.patternIndex=2;
				try {                	
					noteView.accentPattern=accentText.split(" ")[notesPerRow*l+m];
					// An empty accent token, as from a doubled space in the stored string, is
					// replaced with the neutral "-:-:-:-".
					if (noteView.accentPattern.equals("")) noteView.accentPattern="-:-:-:-";
				} catch (Exception e2) {
					noteView.accentPattern="-:-:-:-";
				}
				try {                	
					// Legato comes from the raw stored string but is applied only while legato is
					// on.
					if (legatoEnabled && Integer.parseInt(legati[noteView.index])==1) noteView.legatoOn=true; else noteView.legatoOn=false;
				} catch (Exception e2) {
					noteView.legatoOn=false;
				}
				noteView.restoreSelections();
				noteViews.add(noteView);
				innerLayout.addView(noteView);
				}
			}
		} catch (Exception e) {
			return;
		}
		try {
			// The touch listener is set after the grid exists, since the cells live inside this
			// scroll view.
			ScrollView v=(ScrollView) findViewById(R.id.scrollnotes);
			v.setOnTouchListener(new ScrollTouchListener(this));
		} catch (Exception e) {}
		try {
			// The two word index tables are replaced with empty ones on every create.
			wordIndexA=new Hashtable<String, Integer>();
			wordIndexB=new Hashtable<String, Integer>();
		} catch (Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Stores the newest intent so later getIntent calls see it; a null intent keeps the current
	 * one.
	 */
	@Override
	protected void onNewIntent (Intent intent) {
		if (intent!=null) {
			setIntent(intent);
		}
	}
	
	/**
	 * Sends each menu choice to its handler, then always returns the base class result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Clear the sequence
			case R.id.clear:
				// Resets the cells without asking, unlike the ClearAll button.
				resetNotes();
				break;
			// Openfile
			case R.id.openfile:
				openBrowser();
				break;
			// Randomize notes
			case R.id.randomize:
				randomizePatterns();
				break;
			// Save file
			case R.id.save:
				confirmSave();
				break;
			// Saveasfile
			case R.id.saveasfile:
				showSaveAsDialog();
				break;
			// Exit app
			case R.id.exit:
				confirmExit();
				break;
			// Manual
			case R.id.manual:
				// The help page opens in any app that handles ACTION_VIEW for the URL; if none
				// exists, the catch drops the choice.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.vendor.example/manuals/app_manual.php"));
					startActivity(intent);
				} catch (Exception e) {}
				break;
			// Settings
			case R.id.settings:
				// Changes made there take effect when onResume rereads the preferences.
				startActivity(new Intent(this,SettingsActivity2.class));
				break;
      // Facebook
			case R.id.fbpage:
				// Opens the social page in its own app when that package is installed and enabled,
				// choosing the link form by the app's version code. Otherwise it opens the web
				// address. A missing package makes getPackageInfo throw, which also leads to the
				// web address.
				try {
					String likeUrl = "https://www.facebook.com/apppage/";
					Intent intent = new Intent(Intent.ACTION_VIEW);
					try {
						// Check if Facebook app exists and get its version
						PackageManager packageManager = getPackageManager();
						int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
						if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
							if (versionCode >= 3002850) {
								intent.setData(Uri.parse("fb://facewebmodal/f?href="+ likeUrl));
							} else {
								intent.setData(Uri.parse("fb://page/" + likeUrl));
							}
						} else {
							intent.setData(Uri.parse(likeUrl));  
						}
					} catch (Exception e) {
						intent.setData(Uri.parse(likeUrl));
					}
					startActivity(intent);
				} catch (Exception e) {}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lets the screen turn off again unless keep-screen-on is set, and stops playback unless
	 * background play is on.
	 */
	@Override
	public void onPause() {
    // onPause
		super.onPause();
		try {
			if (!keepScreenOn) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			// The label goes back to "PLAY" so the next press of the button starts playback rather
			// than trying to stop it.
			if (!backgroundPlay && playbackTask!=null) {
				Button playButton=(Button) findViewById(R.id.playsound);
				playButton.setText("PLAY");
				playbackTask.cancel(true);
				playbackTask.cancelled=true;
			}
		} catch (Exception e) {}
	}
	
	  /**
	   * Puts the installed version into the help item's title. The license item is hidden when the
	   * status contains "ALLOW - LICENSED" and shown otherwise.
	   */
	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu)
	  {
	    // Shows the version in the help item and the license status
	    String title="";
	    try {
	      MenuItem item=menu.findItem(R.id.manual);
	      // Reads versionName from the package manager, so the title always matches the installed
	      // build.
	      title="Help v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	      item.setTitle(title);
	      item=menu.findItem(R.id.license);
	      if (MainActivity.licenseStatus.contains("ALLOW - LICENSED")) {
	    	  item.setTitle("");
	    	  item.setVisible(false);
	      } else {
		      item.setVisible(true);
		      // Padding before the cut means substring(0, 25) never runs past the end. A short
		      // status is shown whole after trim, and a longer one is cut to its first 25
		      // characters.
		      item.setTitle((licenseStatus+"                               ").substring(0, 25).trim());	    	  
	      }
	    } catch (Exception e) {}
		return super.onPrepareOptionsMenu(menu);
	  }

	  
	  /**
	   * Rereads the settings that the settings screen can change. The grid is rebuilt only when
	   * the beat count, beats per row, legato or stress setting differs from the current values.
	   */
	  @Override
	public void onResume() {
		super.onResume();
		try {
			// Runs on every return to the screen, including after the settings screen.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			melodyHuntCount=Integer.valueOf(prefs.getString("nummelodyhunt", "4"));
			keepScreenOn=prefs.getBoolean("keepscreenon", false);
			backgroundPlay=prefs.getBoolean("backgroundplay", false);
			playIntroClick=prefs.getBoolean("playintroclick", false);
			useMediumStress=prefs.getBoolean("usemediumstress", false);
			reverseSort=prefs.getBoolean("reversesort", true);
			clearDictionary=prefs.getBoolean("cleardictionary", false);
			useOneSyllableStress=prefs.getBoolean("useonesyllablewordsstress", true);
			rhyming=prefs.getBoolean("rhyming", true);
			rhymeRow=Integer.valueOf(prefs.getString("rhymerow", "2"));
			usePartOfSpeech=prefs.getBoolean("usepartofspeech", true);
			rhymeEveryWord=prefs.getBoolean("rhymeeveryword", false);
			rhyming=prefs.getBoolean("rhyming", true);
			rhymeRow=Integer.valueOf(prefs.getString("rhymerow", "2"));
			wordLengthVariation=Integer.valueOf(prefs.getString("wordlengthvariation", "50"));
			anchorBeat=prefs.getBoolean("anchorbeat", false);
			if (wordLengthVariation<0 || wordLengthVariation>100) {
				wordLengthVariation=50;
			}
			if (keepScreenOn) {
				// Keep screen on
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			clickSound=prefs.getString("soundclick", "click");
			mutedSound=clickSound+"muted";
			accentSound=clickSound+"accent";
			timingCorrection=Integer.valueOf(prefs.getString("timingcorrection", "0"));
			// The correction label appears only for values above 0.
			TextView correctionText=(TextView) findViewById(R.id.timingcorrection);
			if (timingCorrection>0) {
				correctionText.setVisibility(View.VISIBLE);
				correctionText.setText("Timing correction: "+String.valueOf(timingCorrection)+"ms");
			} else {
				correctionText.setVisibility(View.GONE);
			}
		} catch (Exception e) {}
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The new values go into local copies first, so they can be compared with the current
			// ones before anything is replaced.
			int notesCountP=Integer.valueOf(prefs.getString("notesnumber", "16"));
			if (notesCountP>64) notesCountP=64;
			int notesPerRowP=Integer.valueOf(prefs.getString("notesnumberinrow", "4"));
			if (notesPerRowP>notesCountP) notesPerRowP=notesCountP;
			boolean legatoEnabledP=prefs.getBoolean("uselegato", false);
			boolean stressEnabledP=prefs.getBoolean("usestress", false);
			// Rebuild notes layout if changed
			if (notesCountP!=notesCount || notesPerRowP!=notesPerRow || legatoEnabledP!=legatoEnabled || stressEnabledP!=stressEnabled) {
				// The statics are updated before rebuildNoteLayout, which sizes cells from
				// legatoEnabled; rebuildNoteLayout also reads the count and row size again itself.
				notesCount=notesCountP;
				if (notesCount>64) notesCount=64; // Hard limit of 64
				notesPerRow=Integer.valueOf(prefs.getString("notesnumberinrow", "4"));
				if (notesPerRow>notesCount) notesPerRow=notesCount;
				legatoEnabled=legatoEnabledP;
				stressEnabled=stressEnabledP;
				// The rebuild restores cells from stored preferences, so unstored edits in the old
				// cells are lost.
				rebuildNoteLayout();
			}
		} catch (Exception e) {}
	}
	
}

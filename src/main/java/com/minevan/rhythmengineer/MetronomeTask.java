/*
 * Plays the rows in MainActivity.noteViews on a background thread through MainActivity.soundPool,
 * timing each subbeat with sleeps. It reports what it plays as tagged string messages, which
 * onProgressUpdate turns into row highlights, labels and a flashing beat box on the UI thread.
 * doInBackground runs playSong, which may first play a four-click count-in and then loops over the
 * rows, passing each row's text, legato flag and accent pattern to playMeasure. Tempo, volume,
 * sounds and timingCorrection are read from MainActivity's static fields. lastBeatTime carries
 * across subbeats and rows, so each wait subtracts the time already spent.
 */
package com.minevan.rhythmengineer;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.TextView;

class MetronomeTask extends AsyncTask<Void, String, String>
{
	int beatCount=0;
	/**
	 * 1-based number of the row being played; onPostExecute and onCancelled clear the highlight of
	 * row beatIndex - 1.
	 */
	int beatIndex = 0;
	Long lastBeatTime=0L;
	Long startTime=0L;
	Long now= 0L;

	int streamId = 0;

	boolean cancelled=false;

	private MainActivity activity = null;

	public MetronomeTask(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try {playSong(true);}catch (Exception e){}
		return null;
	}

	// === PLAY MEASURE =======================================================================================

	public void playMeasure(int measureIndex,String soundString,String textString,boolean legatoOn, String accents)
	{
		try
		{

			// ======== Calculate beat length in milliseconds =====

			double bpm= MainActivity.tempo;
			// Beat length in milliseconds: tempo 120 gives 500 and tempo 90 gives 666.
			int beatLength=(int) (1000.*(60./bpm));

			// ======== Calculate and play one measure ===========

			boolean strongBeat=false;

			// Each comma-separated token is sound:divider. A token without a colon makes the
			// divider parse throw, and the outer catch then ends the rest of the measure.
			String [] sounds=textString.split(",");
			String soundName;
			String sound="P";
			int lengthX=sounds.length;
			int voicei = 0;
			int tempobeat=0;

			for(voicei=0;voicei<lengthX;voicei++)
			{
				// === Note midi ===

				tempobeat++;

				// Accent the first beat of every row while the anchor beat is on
				if (MainActivity.anchorBeat && !MainActivity.muted)
				{
					try
					{
						// Only the first subbeat of a row whose number leaves 1 modulo notesPerRow
						// is strong: with 4 per row, that is rows 1, 5 and 9. A notesPerRow of 0
						// throws and leaves strongBeat unchanged.
						strongBeat = (tempobeat == 1) && (measureIndex % MainActivity.notesPerRow == 1);
					}
					catch (Exception e) {}
				}

				String subbeatul="&";
				// tempobeat counts subbeat positions, and its label is shown next to the row
				// number. When there are exactly two tokens, position 2 reads & instead of e.
				if(tempobeat==1)			{subbeatul="";}
				else if(tempobeat==2)		{subbeatul="e";if(textString.split(",").length==2) subbeatul="&";}
				else if(tempobeat==3)		{subbeatul="&";}
				else if(tempobeat==4)		{subbeatul="a";}
				else if(tempobeat==5)		{subbeatul="&";}
				else if(tempobeat==6)		{subbeatul="b";}
				else if(tempobeat==7)		{subbeatul="&";}
				else						{subbeatul="";}

				sound=sounds[voicei].split(":")[0];

				String accent  = "-";
				try
				{
					String[] accentsArray = accents.split(":");
					// Accents are colon-separated, one per position; a missing entry leaves accent
					// as -.
					accent = accentsArray[tempobeat - 1];
				}
				catch (Exception e) {}

				// A sound of 1 uses the click, swapped for the muted sound on M or the accent
				// sound on A, and a strong beat overrides both. Any sound other than 1, P or -
				// also plays the click.
				if(sound.equals("1")) {soundName= MainActivity.clickSound;
					if (accent.equals("M")) {soundName = MainActivity.mutedSound;}
					else if (accent.equals("A")) {soundName = MainActivity.accentSound;}
					if(strongBeat) {soundName= MainActivity.accentSound;}
				}
				else if(sound.equals("P")) {soundName="P";}
				else if(sound.equals("-")) {soundName="-";}
				else                        {soundName= MainActivity.clickSound;}

				double divider=Double.parseDouble(sounds[voicei].split(":")[1]);

				// === if currently muted ===

				try
				{
					if(tempobeat==1 && legatoOn)
					{
						// A legato beat plays no sound on its first subbeat, so the previous note
						// goes on; it is shown as muted.
						publishProgress("beatinside", "-", String.valueOf(beatIndex),subbeatul);	// muted
					}
					else
					{
						// === if playing some sound ===

						if (soundName.equals("P") || soundName.equals("-"))
						{
							if (soundName.equals("P"))
							{
								// A pause stops the ringing note and starts the pause sound at
								// zero volume, so streamId then holds that silent stream.
								int soundId = MainActivity.soundIds.get("pause");
								// stop current note
								publishProgress("beatinside", "p",String.valueOf(beatIndex),subbeatul);
								MainActivity.soundPool.stop(streamId);
								streamId = MainActivity.soundPool.play(soundId, 0, 0, 1, 0, 1f);
							}
							else
							{
								// A rest starts nothing and stops nothing, so the previous note
								// rings on.
								publishProgress("beatinside", "-",String.valueOf(beatIndex),subbeatul);
							}

						}
						else
						{
							int soundId = MainActivity.soundIds.get(soundName);
							// play note - pause off
							publishProgress("beatinside", "*",String.valueOf(beatIndex),subbeatul);
							publishProgress("miganeon");

							// stop only the note playing, not the pause or mute
							MainActivity.soundPool.stop(streamId);
							streamId = MainActivity.soundPool.play(soundId, MainActivity.volume, MainActivity.volume, 1, 0, 1f);
						}

					}
				}
				catch (Exception e) {}


				try
				{

					// If nothing has set lastBeatTime yet, timing starts now and the elapsed time
					// is 0.
					if (lastBeatTime == 0) {lastBeatTime = System.currentTimeMillis();}
					now = System.currentTimeMillis();
				}
				catch (Exception e) {break;}

				// Waits for what is left of this subbeat: at 500 ms per beat, with divider 2, 30
				// ms elapsed and a correction of 10, playtime is 250 - 30 - 10 = 210.
				int playtime=(int)(beatLength/divider)-(int)(now-lastBeatTime)- MainActivity.timingCorrection;

				if(playtime<0) {playtime=0;}
				int miga=100;
				// The flash lit by miganeon stays on for playtime - miga and is off for the last
				// miga ms: 210 gives 110 on and 100 off, while 60 gives 30 and 30.
				if(playtime<100) {miga=playtime/2;}
				int miga2=playtime-miga;
				SystemClock.sleep(miga2);
				long ta=System.currentTimeMillis();

				publishProgress("miganeoff");

				long tb=System.currentTimeMillis();
				long tc=tb-ta;
				if(tc>miga) {tc=miga;}
				int miga3=(int)(miga-tc);
				SystemClock.sleep(miga3);

				// Taken after both sleeps, so the next subbeat's elapsed time counts only the work
				// done since this point.
				lastBeatTime = System.currentTimeMillis();


				publishProgress("beatinside", "", "", "");
				// A divider of 2 fills two positions: the tokens 1:2,1:2 get positions 1 and 3,
				// labelled blank and &.
				if(divider==2) {tempobeat++;}
			}
		} catch (Exception e) {}

	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		if(values[0].equals("beat"))
		{
			try
			{
				MainActivity.noteViews.get(Integer.valueOf(values[1])).setHighlight();
			}
			catch (Exception e) {}

			try
			{
				// Row 0 clears the last row, which removes the previous pass's final highlight
				// when the song repeats.
				if(Integer.valueOf(values[1]) == 0)
				{
					MainActivity.noteViews.get(MainActivity.noteViews.size() - 1).clearHighlight();
				}
				else
				{
					MainActivity.noteViews.get(Integer.valueOf(values[1]) - 1).clearHighlight();
				}
			} catch (Exception e) {}
		}
		else if(values[0].equals("beatinside"))
		{
			try {((TextView)(activity.findViewById(R.id.playednote))).setText(values[2]+values[3]);} catch (Exception e) {return;}
			try {((TextView)(activity.findViewById(R.id.playedbeat))).setText(values[1]);} catch (Exception e) {return;}
		}
		else if(values[0].equals("miganeon"))
		{
			try {((TextView)(activity.findViewById(R.id.playedbeat))).setBackgroundColor(Color.RED);} catch (Exception e) {return;}
		}

		else if(values[0].equals("miganeoff"))
		{
			try {((TextView)(activity.findViewById(R.id.playedbeat))).setBackgroundColor(Color.TRANSPARENT);} catch (Exception e) {return;}
			try {((TextView)(activity.findViewById(R.id.playednote))).setText("");} catch (Exception e) {return;}
		}

		else if(values[0].equals("pre"))
		{
			try {((TextView)(activity.findViewById(R.id.playednote))).setText(values[2]);} catch (Exception e) {return;}
			try {((TextView)(activity.findViewById(R.id.playedbeat))).setText(values[1]);} catch (Exception e) {return;}
		}
		else if(values[0].equals("premiganeon"))
		{
			try {((TextView)(activity.findViewById(R.id.playedbeat))).setBackgroundColor(Color.GREEN);} catch (Exception e) {return;}
		}

		else if(values[0].equals("premiganeoff"))
		{
			try {((TextView)(activity.findViewById(R.id.playedbeat))).setBackgroundColor(Color.TRANSPARENT);} catch (Exception e) {return;}
			try {((TextView)(activity.findViewById(R.id.playednote))).setText("");} catch (Exception e) {return;}
		}
	}

	@Override
	protected void onPostExecute(final String success)
	{
		try {MainActivity.noteViews.get(beatIndex - 1).clearHighlight();} catch (Exception e) {}
	}

	@Override
	protected void onCancelled()
	{
		cancelled = true;
		try {MainActivity.noteViews.get(beatIndex - 1).clearHighlight();} catch (Exception e) {}
	}

	// === Play song ===================================================================================================

	public void playSong(boolean repeat)
	{
		int repetitions = 1;
		if(repeat)
		{
			repetitions = MainActivity.workSaved ? 1000 : 100;
		}

		// === Play intro click

		if (MainActivity.playIntroClick)
		{
			int streamId=0;
			for(int tobeat3=0;tobeat3<4;tobeat3++)
			{
				Long startTime3=System.currentTimeMillis();

				double bpm=MainActivity.tempo;
				int beatLength=(int) (1000.*(60./bpm));

				int soundId= MainActivity.soundIds.get(MainActivity.clickSound);

				publishProgress("pre","*",String.valueOf(4-tobeat3));
				publishProgress("premiganeon");

				MainActivity.soundPool.stop(streamId);
				streamId = MainActivity.soundPool.play(soundId, MainActivity.volume, MainActivity.volume, 1, 0, 1f);

				int playtime3=(int)(beatLength/1.0)-(int)(System.currentTimeMillis() - startTime3)- MainActivity.timingCorrection;
				int miga4=100;
				if(playtime3<100) {miga4=playtime3/2;}
				int miga5=playtime3-miga4;
				SystemClock.sleep(miga5);

				publishProgress("premiganeoff");
				SystemClock.sleep(miga4);
			}
		}

		// Reset after the count-in, so the first row's first subbeat waits its full length less
		// only the correction.
		lastBeatTime = System.currentTimeMillis();

		// === Start the playing ===

		for(int reps = 0; reps < repetitions; reps++)
		{
			for(int i=0;i<MainActivity.noteViews.size();i++)
			{
				beatIndex = i + 1;
				// Setting repetitions to 1 and breaking ends both loops: reps then becomes 1,
				// which fails reps < 1.
				if (cancelled)
				{
					repetitions = 1;
					break;
				}

				try
				{
					int speed= MainActivity.tempo;
					try
					{
						// playing marks the row being played and is cleared afterwards even if
						// playMeasure throws.
						MainActivity.noteViews.get(i).playing=true;

						publishProgress("beat",String.valueOf(i));

						// Swing mode plays the row's swingText instead of straightText; all other
						// arguments are the same.
						if(!MainActivity.swingEnabled)
						{
							playMeasure(beatIndex, MainActivity.noteViews.get(i).normalLabel, MainActivity.noteViews.get(i).straightText, MainActivity.noteViews.get(i).legatoOn, MainActivity.noteViews.get(i).accentPattern);
						}
						else
						{
							playMeasure(beatIndex, MainActivity.noteViews.get(i).normalLabel, MainActivity.noteViews.get(i).swingText, MainActivity.noteViews.get(i).legatoOn, MainActivity.noteViews.get(i).accentPattern);
						}
					}
					catch (Exception e) {}
					MainActivity.noteViews.get(i).playing=false;
				}
				catch (Exception e)	{}
			}
		}
	}
}

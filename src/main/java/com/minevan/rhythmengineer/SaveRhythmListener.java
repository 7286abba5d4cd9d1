/*
 * Confirm handler that saves the current rhythm under a timestamp-based name in a Rhythm_Engineer
 * folder inside the save directory. It writes a one-line text file from the activity's shared
 * static fields, asks the activity to write the MIDI, and then has the new text file scanned into
 * the media store. Any failure along the way ends the save and shows the exception message in a
 * toast.
 */
package com.minevan.rhythmengineer;

import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

class SaveRhythmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

    SaveRhythmListener(MainActivity activity) {
	    this.activity = activity;
    }

	public void onClick(DialogInterface dialogInterface, int which) {
	    try {
	        // The timestamp serves as the base file name, so each save made in a different second
	        // gets its own file.
	        String datetime = String.valueOf(DateFormat.format("yyyy.MM.dd_kk.mm.ss", new Date()));
	        File file = new File(MainActivity.saveDirectory + "/", "Rhythm_Engineer");
	        if (!file.exists()) {
	            // Makes the folder and any missing parents on first use.
	            file.mkdirs();
	        }
	        String textFileName = datetime + ".txt";
	        String midiFileName = datetime + ".mid";
	        File textFile = new File(file, textFileName);
	        textFile.createNewFile();
	        // Opened with append off, so the file holds only this one line.
	        FileWriter fileWriter = new FileWriter(textFile, false);
	        // The fields are tab separated: melody, tempo, legato, accents. With legato off, the
	        // legato column is left empty but still present.
	        try {
	            fileWriter.write(MainActivity.melodyText + "\t" + MainActivity.tempo + (MainActivity.legatoEnabled ? "\t" + MainActivity.legatoText : "\t") + "\t" + MainActivity.accentText);
	            fileWriter.flush();
	        } finally {
	            // Closed in finally, so the handle is released even if the write throws.
	            fileWriter.close();
	        }
	        this.activity.writeMidi("");
	        // The toast path is built from the text file's name with ".txt" stripped, so it names
	        // the shared base of both saved files.
	        Toast.makeText(this.activity, "Rhythm saved in text and midi format to " + MainActivity.saveDirectory + "/Rhythm_Engineer/" + textFileName.replace(".txt", ""), Toast.LENGTH_LONG).show();
	        this.activity.scanMediaFile(textFile);
	        return;
	    }
	    catch (Exception exception) {
	        // The toast shows whatever message the exception carries, and nothing is retried.
	        Toast.makeText(this.activity, exception.getMessage(), Toast.LENGTH_LONG).show();
	        return;
	    }
	}
}

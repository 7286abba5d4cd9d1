/*
 * Runs in the background. It builds a new SoundPool with up to 10 streams and loads five raw
 * resources: the chosen click sound in plain, muted and accent forms, plus two fixed names. Each
 * name's sample id goes into MainActivity.soundIds. soundsLoaded becomes true once the load
 * callback has fired five times.
 */
package com.minevan.rhythmengineer;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

/**
 * Creates the sound pool and loads the sounds that playback and tap tempo play, by name.
 */
class SoundLoadTask extends AsyncTask<Void, Void, Void> {
	final MainActivity activity;
	int loadedCount = 0;

	SoundLoadTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final String[] names = {MainActivity.clickSound, MainActivity.clickSound+"muted", MainActivity.clickSound+"accent", "click2", "pause"};
		// Cleared before the new pool exists, so a reload reports not ready until it finishes.
		MainActivity.soundsLoaded = false;
		MainActivity.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		MainActivity.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Every completion counts, whatever its status, so a failed load still moves the
				// count toward five.
				loadedCount++;
				if (loadedCount == names.length) MainActivity.soundsLoaded = true;
			}
		});
		for (String name : names) {
			int resId = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
			MainActivity.soundIds.put(name, MainActivity.soundPool.load(activity, resId, 1));
		}
		return null;
	}
}

/*
 * Application object that fills a map from tracker id to analytics Tracker on first request;
 * getTracker is synchronized, so concurrent first calls still create one Tracker per id.
 */
package com.minevan.rhythmengineer;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application; hands out one analytics tracker per tracker id.
 */
public class MelodyEngineer extends Application {

	enum TrackerId {
		APP_TRACKER
	}

	HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	synchronized Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, new Tracker());
		}
		return trackers.get(trackerId);
	}
}

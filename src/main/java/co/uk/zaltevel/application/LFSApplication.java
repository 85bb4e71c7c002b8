/*
 * Hands out analytics trackers from the application object, one cached per TrackerName.
 */
package co.uk.zaltevel.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Keeps one analytics tracker per kind, created on first use.
 */
public class LFSApplication extends Application {
	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two callers cannot both create a tracker for the same kind; later calls
	 * return the cached one.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId))
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID"));
		return mTrackers.get(trackerId);
	}
}

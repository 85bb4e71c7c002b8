// Stand-in for the Flurry analytics agent (the served 12.x lacks these methods): only the members
// the app calls. It sends nothing anywhere and writes sessions and events to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.d("Flurry", "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d("Flurry", "session end " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.d("Flurry", "page view");
	}

	public static void logEvent(String event, Map<String, String> params) {
		Log.d("Flurry", event + " " + params);
	}
}

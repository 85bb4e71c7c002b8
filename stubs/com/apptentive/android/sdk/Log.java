// Stand-in for Apptentive's Log (the served 5.x has no such class): hands on to android.util.Log.
package com.apptentive.android.sdk;

public final class Log {
	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}
}

/*
 * Stand-in for the Flurry analytics SDK, which can't be had here. It only logs what the app
 * reports; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, event + " " + parameters);
	}

	public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, event + " " + parameters + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String event) {
		Log.d(TAG, "end " + event);
	}
}

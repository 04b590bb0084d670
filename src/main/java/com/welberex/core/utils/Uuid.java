package com.welberex.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id per install, made on first use and kept in the app's preferences.
 */
public class Uuid {

	private static final String PREFERENCES = "uuid";
	private static final String KEY = "uuid";

	public static synchronized String getUuid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String uuid = settings.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			settings.edit().putString(KEY, uuid).commit();
		}
		return uuid;
	}
}

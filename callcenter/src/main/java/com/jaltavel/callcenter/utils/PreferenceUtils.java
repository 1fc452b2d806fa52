/*
 * Reads and writes string settings in one private SharedPreferences file. init must run first,
 * since get and set use the stored instance.
 */
package com.jaltavel.callcenter.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the app in one SharedPreferences file.
 */
public class PreferenceUtils {
	private static final String PREFERENCES_NAME = "cc_preferences";

	private static SharedPreferences mPreferences = null;

	public static void init(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String get(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public static void set(String key, String value) {
		// commit() writes synchronously, so the value is on disk when set returns.
		mPreferences.edit().putString(key, value).commit();
	}
}

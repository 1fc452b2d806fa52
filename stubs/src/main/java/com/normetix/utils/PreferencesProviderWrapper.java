// Stands in for the SIP stack: its preference access, kept in the app's default SharedPreferences.
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesProviderWrapper {
	private final SharedPreferences mPrefs;

	public PreferencesProviderWrapper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public float getPreferenceFloatValue(String key, float defaultValue) {
		return mPrefs.getFloat(key, defaultValue);
	}

	public void setPreferenceFloatValue(String key, float value) {
		mPrefs.edit().putFloat(key, value).commit();
	}
}

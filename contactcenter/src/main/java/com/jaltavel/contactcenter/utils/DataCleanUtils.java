package com.jaltavel.contactcenter.utils;

import android.content.Context;

import java.io.File;

/**
 * Removes stored app data.
 */
public class DataCleanUtils {

	/**
	 * Deletes every SharedPreferences file of the app (the shared_prefs folder in its data
	 * directory).
	 */
	public static void cleanSharedPreference(Context context) {
		// Deletes the files on disk only; preferences already loaded keep their cached values in
		// memory, and delete failures are ignored.
		File folder = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}

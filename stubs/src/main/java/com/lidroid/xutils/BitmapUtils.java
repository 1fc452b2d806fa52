// Stands in for xUtils 2 (com.lidroid.xutils.BitmapUtils): the constructor only.
package com.lidroid.xutils;

import android.content.Context;

/**
 * Holds the context and disk cache folder it was made with; the apps load no bitmaps through it.
 */
public class BitmapUtils {
	private final Context context;
	private final String diskCachePath;

	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.diskCachePath = diskCachePath;
	}
}

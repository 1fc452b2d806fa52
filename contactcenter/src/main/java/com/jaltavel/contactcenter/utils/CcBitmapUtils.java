package com.jaltavel.contactcenter.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * The app's shared xUtils BitmapUtils, caching on disk in the folder given to init.
 */
public class CcBitmapUtils {
	/**
	 * Null until init; each init replaces the instance.
	 */
	private static BitmapUtils mBitmapUtils = null;

	public static void init(Context context, String cacheFolder) {
		mBitmapUtils = new BitmapUtils(context, cacheFolder);
	}
}

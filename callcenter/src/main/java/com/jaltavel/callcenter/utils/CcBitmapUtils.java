package com.jaltavel.callcenter.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * The app's xUtils BitmapUtils, caching on disk in the folder given to init.
 */
public class CcBitmapUtils {
	/**
	 * Replaced on each init call; null before the first one.
	 */
	private static BitmapUtils mBitmapUtils = null;

	public static void init(Context context, String cacheFolder) {
		mBitmapUtils = new BitmapUtils(context, cacheFolder);
	}
}

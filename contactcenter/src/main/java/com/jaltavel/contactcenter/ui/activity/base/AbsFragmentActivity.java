package com.jaltavel.contactcenter.ui.activity.base;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens: a support FragmentActivity that reports its sessions to analytics.
 */
public abstract class AbsFragmentActivity extends FragmentActivity {
	/**
	 * Any Throwable from the analytics call, errors included, is logged as a warning and not
	 * rethrown.
	 */
	private static final String TAG = "AbsFragmentActivity";

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics must never stop the app.
		try {
			MobclickAgent.onResume(this);
		} catch (Throwable t) {
			Log.w(TAG, "MobclickAgent.onResume: " + t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same catch-all as onResume, so the pause always completes even if analytics fails.
		try {
			MobclickAgent.onPause(this);
		} catch (Throwable t) {
			Log.w(TAG, "MobclickAgent.onPause: " + t);
		}
	}
}

package com.jaltavel.callcenter.ui.activity.base;

import android.app.Activity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Base Activity: reports resume and pause to umeng; a failure there is logged and ignored.
 */
public abstract class AbsActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		// super runs first so the Activity is resumed before reporting, and Throwable is caught so
		// an analytics failure never escapes onResume.
		try {
			MobclickAgent.onResume(this);
		} catch (Throwable t) {
			Log.w("AbsActivity", "MobclickAgent.onResume", t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Throwable t) {
			Log.w("AbsActivity", "MobclickAgent.onPause", t);
		}
	}
}

package com.jaltavel.callcenter.ui.activity.base;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Base FragmentActivity: reports resume and pause to umeng; a failure there is logged and
 * ignored.
 */
public abstract class AbsFragmentActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// super runs first, and any Throwable from the analytics call is only logged, so the
		// FragmentActivity lifecycle continues whatever umeng does.
		try {
			MobclickAgent.onResume(this);
		} catch (Throwable t) {
			Log.w("AbsFragmentActivity", "MobclickAgent.onResume", t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPause(this);
		} catch (Throwable t) {
			Log.w("AbsFragmentActivity", "MobclickAgent.onPause", t);
		}
	}
}

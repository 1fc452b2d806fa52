/*
 * Reports each fragment to the analytics agent as a page, starting it on resume and ending it on
 * pause under the same name.
 */
package com.jaltavel.callcenter.ui.fragment.base;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public abstract class AbsFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getFragmentName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getFragmentName());
	}

	/**
	 * Defaults to the fully qualified class name; an override changes the page name passed to both
	 * the start and end calls.
	 */
	public String getFragmentName() {
		return getClass().getName();
	}
}

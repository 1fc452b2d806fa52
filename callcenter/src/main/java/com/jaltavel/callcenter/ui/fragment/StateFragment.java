/*
 * Inflates the state layout and runs ViewUtils injection on it; the fragment declares no injected
 * fields or handlers of its own.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;

/**
 * 坐席状态界面
 */
public class StateFragment extends AbsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_state, null);
		ViewUtils.inject(this, fragment);
		return fragment;
	}
}

/*
 * Shows the about screen: inflates the fragment_about layout without a parent view and lets
 * ViewUtils bind any annotated view fields to it before returning it.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;

public class AboutFragment extends AbsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_about, null);
		ViewUtils.inject(this, fragment);
		return fragment;
	}

}

/*
 * Shows the logged-in agent's extension number, mobile number and name in text views injected from
 * the settings layout. onCreateView reads the agent after injection and then calls show, so the
 * views exist when their text is set.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;

/**
 * 设置
 * 
 */
public class SettingFragment extends AbsFragment {

	@ViewInject(R.id.tvNumber)
	private TextView tvNumber;
	@ViewInject(R.id.tvMobile)
	private TextView tvMobile;
	@ViewInject(R.id.tvRealName)
	private TextView tvRealName;
	@ViewInject(R.id.tvUserName)
	private TextView tvUserName;
	@ViewInject(R.id.tvQQ)
	private TextView tvQQ;
	@ViewInject(R.id.tvSex)
	private TextView tvSex;
	@ViewInject(R.id.tvEmail)
	private TextView tvEmail;

	private Agent mAgent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_setting, null);
		ViewUtils.inject(this, fragment);
		// show reads this agent without a null check, so the screen requires a logged-in agent.
		mAgent = Agent.getLoggedAgent();
		show();
		return fragment;
	}

	private void show() {
		tvNumber.setText(mAgent.getExtensionNumber());
		tvMobile.setText(mAgent.getMobile());
		tvRealName.setText(mAgent.getName());
	}
}

/*
 * Hosts SmsMsgsFragment as an SMS search screen configured by FragmentAdapter, which enables input
 * and locking, gives the function button the search string resource, and supplies mKeywordWatcher.
 * Each text change stores the keyword and asks the fragment to refresh. FragmentAdapter.refresh
 * fills mTempMsgSets with SmsMsgUtils.search results for the current keyword.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.utils.SmsMsgUtils;
import com.jaltavel.contactcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.fragment.SmsMsgsFragment;

public class SearchSmsMsgsActivity extends AbsFragmentActivity {
	@ViewInject(R.id.chHeader)
	CcHeader chHeader;

	SmsMsgsFragment fragSmsMsgs;
	FragmentAdapter mFragmentAdapter;

	String mKeyword;
	TextWatcher mKeywordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mKeyword = s.toString();
			// mKeyword is set first because FragmentAdapter.refresh reads it.
			fragSmsMsgs.refresh();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without Config initialised the screen closes before any layout is set.
		if (Config.mIsInited == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_search_sms_msgs);
		ViewUtils.inject(this);
		init();
	}

	void init() {
		mFragmentAdapter = new FragmentAdapter(this);
		fragSmsMsgs = new SmsMsgsFragment(mFragmentAdapter);

		getSupportFragmentManager().beginTransaction().add(R.id.llSearchSmsMsgs, fragSmsMsgs)
				.commit();

		chHeader.setTitle(R.string.search_sms_msgs);
	}

	class FragmentAdapter extends SmsMsgsFragment.Adapter {

		public FragmentAdapter(Context context) {
			super(context);
		}

		@Override
		public boolean canInput() {
			return true;
		}

		@Override
		public boolean canLock() {
			return true;
		}

		@Override
		public int getBtnFunctionType() {
			// The button type is given as a string resource id, here the search label.
			return R.string.search;
		}

		@Override
		public TextWatcher getKeywordTextWatcher() {
			return mKeywordWatcher;
		}

		@Override
		public void refresh() {
			// mKeyword is null until the first text change.
			mTempMsgSets = SmsMsgUtils.search(mKeyword);
		}
	}

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, SearchSmsMsgsActivity.class);
		context.startActivity(intent);
	}
}

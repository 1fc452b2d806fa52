/*
 * Inflates the call-record layout, runs ViewUtils injection on it and calls init before returning
 * the view. The record list view, the list of Record objects and a GetRecordsTask subclass of
 * AbsAsyncTask are declared alongside it.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.ViewUtils;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Record;
import com.jaltavel.callcenter.task.AbsAsyncTask;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.callcenter.ui.view.CcListView;

import java.util.List;

/**
 * 通话记录fragment
 */
public class RecordFragment extends AbsFragment {
	private CcListView lvRecords;

	private List<Record> mRecords;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_record, null);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	private void init() {

	}

	/** 获取通话记录 */
	private class GetRecordsTask extends AbsAsyncTask {

	}
}

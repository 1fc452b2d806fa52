/*
 * Shows the details of one call log, chosen by an integer id passed in the intent, and below it up
 * to 10 recent calls with the same remote number, grouped by day. onCreate loads the log through
 * CallLogUtils, works out the remote and own numbers from the logged-in agent's extension, builds
 * the adapter and then fills the header views in show(). The adapter groups the recent logs into
 * day buckets, and each bucket is drawn by a DayCallLogsItem that stacks one inflated row per
 * call. Tapping the call icon dials the remote number through SipUtils.
 */
package com.jaltavel.callcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.constant.Constant;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.CallLog;
import com.jaltavel.callcenter.entity.utils.CallLogUtils;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.jaltavel.callcenter.ui.view.CcListView;
import com.jaltavel.callcenter.ui.view.CcScrollView;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class CallLogActivity extends AbsFragmentActivity implements View.OnClickListener {
	/**
	 * Intent extra key written by startActivity and read back in onCreate.
	 */
	private static final String CALL_INTEGER_ID_KEY = "call_id";

	@ViewInject(R.id.svCallLogs)
	private CcScrollView svCallLogs;
	@ViewInject(R.id.ivCall)
	private ImageView ivCall;
	@ViewInject(R.id.ivAddContact)
	private ImageView ivAddContact;
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	@ViewInject(R.id.tvName)
	private TextView tvName;
	@ViewInject(R.id.tvState)
	private TextView tvState;
	@ViewInject(R.id.tvNumber)
	private TextView tvNumber;
	@ViewInject(R.id.tvCallDuration)
	private TextView tvCallDuration;
	@ViewInject(R.id.tvDay)
	private TextView tvDay;
	@ViewInject(R.id.tvTime)
	private TextView tvTime;
	@ViewInject(R.id.lvRecentCallLogs)
	private CcListView lvRecentCallLogs;

	private CallLog mCallLog;
	private RecentCallLogsAdapter mRecentCallLogsAdapter;
	/**
	 * mMyNumber is the agent's extension; show() and buildCallLogItem compare it against each log
	 * to decide whether the call was incoming or outgoing.
	 */
	private String mMyNumber, mRemoteNumber;
	private int mCallId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Config.mIsInited is null the activity closes before any layout is inflated or
		// injected.
		if (Config.mIsInited == null) {
			finish();
		} else {
			setContentView(R.layout.activity_calllog);
			ViewUtils.inject(this);
			// A missing extra gives id 0; if getById finds nothing for the id, the user sees an
			// error toast and the activity closes.
			mCallId = getIntent().getIntExtra(CALL_INTEGER_ID_KEY, 0);
			mCallLog = CallLogUtils.getById(mCallId);
			if (mCallLog == null) {
				Utils.toast(R.string.error_appears);
				finish();
			} else {
				// The remote number has to be set before the adapter is built, because the
				// adapter's constructor queries recent logs by mRemoteNumber.
				mRemoteNumber = mCallLog.getRemoteNumber(Agent.getLoggedAgent().getExtensionNumber());
				svCallLogs.setMode(PullToRefreshBase.Mode.DISABLED);
				lvRecentCallLogs.setMode(PullToRefreshBase.Mode.DISABLED);
				mRecentCallLogsAdapter = new RecentCallLogsAdapter();
				lvRecentCallLogs.setAdapter(mRecentCallLogsAdapter);
				lvRecentCallLogs.measureHeight();
				// Set before show(), which needs it to tell the call direction.
				mMyNumber = Agent.getLoggedAgent().getExtensionNumber();
				ivCall.setOnClickListener(this);
				show();
			}
		}
	}

	private void show() {
		String displayName = mCallLog.getDisplayName();
		if (Utils.isNotNull(displayName)) {
			tvName.setText(displayName);
		} else {
			tvName.setText(R.string.anonymous_contact);
		}
		// Any direction other than IN is shown as outgoing. Only incoming missed calls are
		// coloured red, and the number shown is the caller's for incoming calls and the callee's
		// otherwise.
		if (mCallLog.getCallDirection(mMyNumber) == CallLog.CallDirection.IN) {
			if (mCallLog.getCallState() == CallLog.CallState.MISSED) {
				tvState.setText(R.string.call_missed);
				tvState.setTextColor(Constant.COLOR.RED);
				tvTime.setTextColor(Constant.COLOR.RED);
				tvCallDuration.setTextColor(Constant.COLOR.RED);
			} else {
				tvState.setText(R.string.call_in);
			}
			tvNumber.setText(mCallLog.getCallerNumber());
		} else {
			tvState.setText(R.string.call_out);
			tvNumber.setText(mCallLog.getCalleeNumber());
		}
		Date callDate = new Date(mCallLog.getCallStartTime());
		tvDay.setText(TimeUtils.parseTimeStampToDayString(mCallLog.getCallStartTime()));
		tvTime.setText(TimeUtils.parseDateToTimeString(callDate));
		String duration = CallLogUtils.formatDuration(mCallLog.getTalkDuration());
		tvCallDuration.setText(duration);
		chHeader.setModule(R.string.module_calllog);
	}

	public static void startActivity(Context context, int callId) {
		Intent intent = new Intent(context, CallLogActivity.class);
		intent.putExtra(CALL_INTEGER_ID_KEY, callId);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only ivCall has this listener registered, so that is the only case handled.
		switch (v.getId()) {
		case R.id.ivCall:
			SipUtils.makeCall(mRemoteNumber);
			break;
		}
	}

	/**
	 * One list row per distinct day, not per call; getCount equals the number of day keys, which
	 * matches mDays because each key is added to both structures together.
	 */
	private class RecentCallLogsAdapter extends BaseAdapter {
		private List<CallLog> mRecentCallLogs;
		private Hashtable<String, List<CallLog>> mHtCallLogs;
		/**
		 * Keeps the days in first-seen order, since the Hashtable has no order of its own; getItem
		 * and getView index into it by position.
		 */
		private List<String> mDays;

		private RecentCallLogsAdapter() {
			mHtCallLogs = new Hashtable<String, List<CallLog>>();
			loadDatas();
		}

		@Override
		public int getCount() {
			return mHtCallLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return mDays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DayCallLogsItem item;
			if (convertView == null) {
				item = new DayCallLogsItem(CallLogActivity.this);
				convertView = item;
			} else {
				item = (DayCallLogsItem) convertView;
			}
			String day = mDays.get(position);
			List<CallLog> callLogs = mHtCallLogs.get(day);
			item.setContent(day, callLogs);
			return convertView;
		}

		private void loadDatas() {
			// Fetches at most 10 logs, and a null result becomes an empty list, giving zero rows.
			// Example: logs on days A, B, A give mDays [A, B], two entries under A and a count of
			// 2.
			mRecentCallLogs = CallLogUtils.getCallLogsByNumber(mRemoteNumber, 10);
			mDays = new ArrayList<String>();
			if (mRecentCallLogs == null) {
				mRecentCallLogs = new ArrayList<CallLog>();
			}
			for (CallLog callLog : mRecentCallLogs) {
				String key = TimeUtils.parseTimeStampToDayString(callLog.getCallStartTime());
				List<CallLog> dayCallLogs = mHtCallLogs.get(key);
				if (dayCallLogs == null) {
					dayCallLogs = new ArrayList<CallLog>();
					mHtCallLogs.put(key, dayCallLogs);
					mDays.add(key);
				}
				dayCallLogs.add(callLog);
			}
		}
	}

	/**
	 * A vertical block with the day label first, then one view per call on that day.
	 */
	private class DayCallLogsItem extends LinearLayout {
		private TextView tvDay;
		private String mDay;
		private List<CallLog> mCallLogs;
		private LayoutParams mParams;

		public DayCallLogsItem(Context context) {
			super(context);
			setOrientation(VERTICAL);
			tvDay = new TextView(CallLogActivity.this);
			// One LayoutParams object, with a 5 px bottom margin, is shared by every child added
			// to this block.
			mParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mParams.bottomMargin = 5;
		}

		public void setContent(String day, List<CallLog> callLogs) {
			// A recycled row still holds the previous day's children, so they are cleared before
			// the reused tvDay and the new call rows are added.
			removeAllViews();
			mDay = day;
			mCallLogs = callLogs;
			tvDay.setText(mDay);
			addView(tvDay, mParams);
			for (CallLog callLog : mCallLogs) {
				View item = buildCallLogItem(callLog);
				addView(item, mParams);
			}
		}

		/**
		 * Uses the same direction and missed-call colouring as show() but leaves out the number;
		 * each call inflates a fresh view.
		 */
		private View buildCallLogItem(CallLog callLog) {
			View view = View.inflate(CallLogActivity.this, R.layout.layout_activity_calllog_item, null);
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			TextView tvState = (TextView) view.findViewById(R.id.tvState);
			TextView tvCallDuration = (TextView) view.findViewById(R.id.tvCallDuration);
			if (callLog.getCallDirection(mMyNumber) == CallLog.CallDirection.IN) {
				if (callLog.getCallState() == CallLog.CallState.MISSED) {
					tvState.setText(R.string.call_missed);
					tvState.setTextColor(Constant.COLOR.RED);
					tvTime.setTextColor(Constant.COLOR.RED);
					tvCallDuration.setTextColor(Constant.COLOR.RED);
				} else {
					tvState.setText(R.string.call_in);
				}
			} else {
				tvState.setText(R.string.call_out);
			}
			Date callDate = new Date(callLog.getCallStartTime());
			tvTime.setText(TimeUtils.parseDateToTimeString(callDate));
			String duration = CallLogUtils.formatDuration(callLog.getTalkDuration());
			tvCallDuration.setText(duration);
			return view;
		}
	}
}

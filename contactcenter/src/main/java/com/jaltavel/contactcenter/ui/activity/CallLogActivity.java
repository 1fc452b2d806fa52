/*
 * Shows one call-log entry, chosen by the integer id in the launching intent, together with recent
 * calls to or from the same remote number, grouped by day. onCreate loads the entry and stores its
 * remote number, then builds RecentCallLogsAdapter, whose constructor at once queries and groups
 * those recent calls. show() then fills the header fields. The call and message buttons both act
 * on that remote number, and a global layout listener scrolls the page back up when the root's
 * height gap is small.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.constant.Constant;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.ui.view.CcListView;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class CallLogActivity extends AbsFragmentActivity implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener {
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	@ViewInject(R.id.ivAddContact)
	private ImageView ivAddContact;
	@ViewInject(R.id.ivMsg)
	private ImageView ivMsg;
	@ViewInject(R.id.ivCall)
	private ImageView ivCall;
	@ViewInject(R.id.tvName)
	private TextView tvName;
	@ViewInject(R.id.tvState)
	private TextView tvState;
	@ViewInject(R.id.tvTime)
	private TextView tvTime;
	@ViewInject(R.id.tvNumber)
	private TextView tvNumber;
	@ViewInject(R.id.tvDay)
	private TextView tvDay;
	@ViewInject(R.id.tvCallDuration)
	private TextView tvCallDuration;
	@ViewInject(R.id.lvRecentCallLogs)
	private CcListView lvRecentCallLogs;
	@ViewInject(R.id.llRoot)
	private LinearLayout llRoot;
	@ViewInject(R.id.svCallLogs)
	private ScrollView svCallLogs;
	private RecentCallLogsAdapter mRecentCallLogsAdapter;
	private String mMyNumber;
	private String mRemoteNumber;
	private CallLog mCallLog;
	private int mCallId;
	/**
	 * Intent extra key shared by startActivity and onCreate; a launch without it reads as id 0.
	 */
	private static final String CALL_INTEGER_ID_KEY = "call_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without initialized global config the activity closes before any layout is set, so none
		// of the injected views exist in that case.
		if (Config.mIsInited == null) {
			finish();
		} else {
			setContentView(R.layout.activity_calllog);
			ViewUtils.inject(this);
			mCallId = getIntent().getIntExtra(CALL_INTEGER_ID_KEY, 0);
			mCallLog = CallLogUtils.getById(mCallId);
			// An id with no stored entry shows an error toast and closes the screen instead of
			// rendering it.
			if (mCallLog == null) {
				Utils.toast(R.string.error_appears);
				finish();
			} else {
				// Must be set before the adapter is created, because the adapter's constructor
				// calls loadDatas, which queries by mRemoteNumber.
				mRemoteNumber = mCallLog.mRemoteNumber;
				// 初始化最近通话记录
				lvRecentCallLogs.setMode(PullToRefreshBase.Mode.DISABLED);
				mRecentCallLogsAdapter = new RecentCallLogsAdapter();
				lvRecentCallLogs.setAdapter(mRecentCallLogsAdapter);
				lvRecentCallLogs.measureHeight();
				mMyNumber = Agent.getLoggedAgent().getExtensionNumber();
				// 设置事件侦听器
				ivCall.setOnClickListener(this);
				ivMsg.setOnClickListener(this);
				// The listener stays registered for the life of the view tree and fires on every
				// layout pass; see onGlobalLayout for the scroll it triggers.
				llRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
				show();
			}
		}
	}

	private void show() {
		String name = mCallLog.getDisplayName();
		if (Utils.isNotNull(name)) {
			tvName.setText(name);
		} else {
			tvName.setText(R.string.anonymous_contact);
		}
		// Incoming calls show the caller's number and outgoing ones the callee's; only a missed
		// incoming call turns state, time and duration red.
		if (mCallLog.isInCall()) {// 呼入
			if (mCallLog.isMissed()) {// 未接来话
				tvState.setText(R.string.call_missed);
				tvState.setTextColor(Constant.Color.RED);
				tvTime.setTextColor(Constant.Color.RED);
				tvCallDuration.setTextColor(Constant.Color.RED);
			} else {// 已接来电
				tvState.setText(R.string.call_in);
			}
			tvNumber.setText(mCallLog.getCallerNumber());
		} else {// 呼出
			tvState.setText(R.string.call_out);
			tvNumber.setText(mCallLog.getCalleeNumber());
		}
		Date date = new Date(mCallLog.getCallStartTime());
		tvDay.setText(TimeUtils.parseTimeStampToDayString(mCallLog.getCallStartTime()));
		tvTime.setText(TimeUtils.parseDateToTimeString(date));
		String duration = CallLogUtils.formatDuration(mCallLog.getTalkDuration());
		tvCallDuration.setText(duration);
		chHeader.setTitle(R.string.module_calllog);
		// 设置触发动作
		svCallLogs.post(new Runnable() {
			@Override
			public void run() {
				// Posted rather than called directly, so the scroll happens on a later pass of the
				// message queue, once the views have been laid out.
				svCallLogs.scrollTo(0, 300);
			}
		});
	}

	public static void startActivity(Context context, int call_id) {
		Intent intent = new Intent(context, CallLogActivity.class);
		intent.putExtra(CALL_INTEGER_ID_KEY, call_id);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivMsg:
			SmsMsgsConversationsActivity.startActivity(this, true, mRemoteNumber);
			break;
		case R.id.ivCall:
			// makeCall's result decides whether the screen closes; if the call is not started, the
			// user stays on this page.
			if (SipUtils.makeCall(mRemoteNumber)) {
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onGlobalLayout() {
		// Compares the height of the whole window's root view with this layout's height; the gap
		// grows when something like the soft keyboard shrinks the content.
		int heightDiff = llRoot.getRootView().getHeight() - llRoot.getHeight();
		if (heightDiff <= 100) { // if more than 100 pixels, its probably a
									// keyboard...
			svCallLogs.post(new Runnable() {
				@Override
				public void run() {
					// A gap of 100 px or less leads here; ScrollView clamps the negative offset,
					// so this scrolls to the top and undoes the 300 px scroll set in show().
					svCallLogs.scrollTo(0, -300);
				}
			});

		}
	}

	/**
	 * One list row: a day label followed by one inflated entry view per call on that day, all
	 * sharing mParams (full width, 5 px bottom margin).
	 */
	private class DayCallLogsItem extends LinearLayout {
		private TextView tvDay;
		private List<CallLog> mCallLogs;
		private String mDay;
		private LayoutParams mParams;

		public DayCallLogsItem(Context context) {
			super(context);
			setOrientation(VERTICAL);
			tvDay = new TextView(CallLogActivity.this);
			mParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mParams.bottomMargin = 5;
		}

		public void setContent(String day, List<CallLog> callLogs) {
			// Clearing first lets a recycled row be refilled, and it detaches the reused tvDay,
			// which addView would reject if it still had a parent.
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

		private View buildCallLogItem(CallLog callLog) {
			// Each entry is freshly inflated, so the red colouring of a missed call cannot carry
			// over to another entry.
			final View view = View.inflate(CallLogActivity.this, R.layout.layout_activity_calllog_item, null);
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			TextView tvState = (TextView) view.findViewById(R.id.tvState);
			TextView tvCallDuration = (TextView) view.findViewById(R.id.tvCallDuration);
			if (callLog.isInCall()) {// 呼入
				if (callLog.isMissed()) {// 未接来话
					tvState.setText(R.string.call_missed);
					tvState.setTextColor(Constant.Color.RED);
					tvTime.setTextColor(Constant.Color.RED);
					tvCallDuration.setTextColor(Constant.Color.RED);
				} else {// 已接来电
					tvState.setText(R.string.call_in);
				}
			} else {// 呼出
				tvState.setText(R.string.call_out);
			}
			Date date = new Date(callLog.getCallStartTime());
			tvTime.setText(TimeUtils.parseDateToTimeString(date));
			String duration = CallLogUtils.formatDuration(callLog.getTalkDuration());
			tvCallDuration.setText(duration);
			return view;
		}
	}

	// 最近通话
	private class RecentCallLogsAdapter extends BaseAdapter {
		private List<CallLog> mRecentCallLogs;
		private List<String> mDays;
		/**
		 * Maps a day label to that day's calls, while mDays holds the same keys in first-seen
		 * order. A key enters both only together, so getCount (the map size) always equals
		 * mDays.size() and each position indexes into mDays.
		 */
		private Hashtable<String, List<CallLog>> mHtCallLogs = new Hashtable<String, List<CallLog>>();

		private RecentCallLogsAdapter() {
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
			if (convertView == null) {// 因为只有一种类型，所以不用再判断
				item = new DayCallLogsItem(CallLogActivity.this);
				convertView = item;
			} else {
				item = (DayCallLogsItem) convertView;
			}
			String day = mDays.get(position);
			List<CallLog> callLogs = mHtCallLogs.get(day);
			// setContent rebuilds the row's children, so a reused DayCallLogsItem never keeps the
			// previous day's entries.
			item.setContent(day, callLogs);
			return convertView;
		}

		private void loadDatas() {
			// Queries this number's calls, passing 10 as the second argument; a null result
			// becomes an empty list, which gives an adapter with zero rows.
			mRecentCallLogs = CallLogUtils.getCallLogsByNumber(mRemoteNumber, 10);
			mDays = new ArrayList<String>();
			if (mRecentCallLogs == null) {
				mRecentCallLogs = new ArrayList<CallLog>();
			}
			for (CallLog cl : mRecentCallLogs) {
				// Example: calls returned as [day A, day B, day A] give mDays [A, B], with the map
				// holding two calls under A and one under B; each day's calls keep the query
				// order.
				String day = TimeUtils.parseTimeStampToDayString(cl.getCallStartTime());
				List<CallLog> dayList = mHtCallLogs.get(day);
				if (dayList == null) {
					dayList = new ArrayList<CallLog>();
					mHtCallLogs.put(day, dayList);
					mDays.add(day);
				}
				dayList.add(cl);
			}

		}
	}
}

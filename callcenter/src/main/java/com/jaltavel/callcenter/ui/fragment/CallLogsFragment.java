/*
 * Lists the logged-in agent's call logs in two tabs, all calls and missed calls, each a ListView
 * with its own adapter. A GetCallLogsTask reads the local logs on a background thread, derives the
 * missed ones and posts MSG_REFRESH, which MyHandler turns into refresh() on the thread that
 * created it. When asked, the task then syncs remote records, parses them and posts a second
 * refresh. mTask is shared state: while it is non-null no new task starts, and onPostExecute
 * clears it. Tapping a row opens CallLogActivity for that log.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.constant.Constant;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.CallLog;
import com.jaltavel.callcenter.entity.CallLog.CallDirection;
import com.jaltavel.callcenter.entity.CallLog.CallState;
import com.jaltavel.callcenter.entity.utils.CallLogUtils;
import com.jaltavel.callcenter.task.AbsAsyncTask;
import com.jaltavel.callcenter.ui.activity.CallLogActivity;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;
import com.jaltavel.callcenter.utils.Utils.IWaitFor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallLogsFragment extends AbsFragment implements OnClickListener {
	/**
	 * Format pattern whose %s receives the encoded token in GetCallLogsTask's constructor.
	 */
	public static final String SYNC_CALL_LOGS_URL = "https://api.service.example/index.php/TCdr/RecordList/token/%s";
	private static final int MSG_REFRESH = 1;
	@ViewInject(R.id.tvAllCallLogs)
	private TextView tvAllCallLogs;
	@ViewInject(R.id.tvMissedCallLogs)
	private TextView tvMissedCallLogs;
	@ViewInject(R.id.lvMissedCallLogs)
	private ListView lvMissedCallLogs;
	@ViewInject(R.id.lvAllCallLogs)
	private ListView lvAllCallLogs;
	private CallLogsAdapter mAllCallLogsAdapter;
	private CallLogsAdapter mMissedCallLogsAdapter;
	/**
	 * Extension number of the agent, passed to CallLog.getCallDirection to tell incoming rows from
	 * outgoing ones.
	 */
	private String mMyNumber;
	private Agent mAgent;
	/**
	 * Task in flight, or null; it is the guard that keeps at most one load running.
	 */
	private GetCallLogsTask mTask;
	private MyHandler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = View.inflate(getActivity(), R.layout.fragment_calllogs, null);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	/**
	 * The handler is created before the first task starts because the task posts to it. The first
	 * load asks for a remote sync; the onResume that follows passes false and is dropped while
	 * this task is still running.
	 */
	private void init() {
		mAgent = Agent.getLoggedAgent();
		mMyNumber = mAgent.getExtensionNumber();
		mAllCallLogsAdapter = new CallLogsAdapter();
		mMissedCallLogsAdapter = new CallLogsAdapter();
		lvAllCallLogs.setAdapter(mAllCallLogsAdapter);
		lvMissedCallLogs.setAdapter(mMissedCallLogsAdapter);
		tvAllCallLogs.setSelected(true);
		tvMissedCallLogs.setSelected(false);
		tvAllCallLogs.setOnClickListener(this);
		tvMissedCallLogs.setOnClickListener(this);
		mHandler = new MyHandler(this);
		executeGetCallLogsTask(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		executeGetCallLogsTask(false);
	}

	/**
	 * Switches tabs by flipping the selected state of the two labels and which list is visible;
	 * both adapters keep their data, so switching does not reload anything.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvAllCallLogs:
			tvAllCallLogs.setSelected(true);
			tvMissedCallLogs.setSelected(false);
			lvAllCallLogs.setVisibility(View.VISIBLE);
			lvMissedCallLogs.setVisibility(View.GONE);
			break;
		case R.id.tvMissedCallLogs:
			tvAllCallLogs.setSelected(false);
			tvMissedCallLogs.setSelected(true);
			lvAllCallLogs.setVisibility(View.GONE);
			lvMissedCallLogs.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while a task is running, and the flag passed on such a call is not kept for
	 * later.
	 */
	private void executeGetCallLogsTask(boolean getRemoteCalllogs) {
		if (mTask == null) {
			mTask = new GetCallLogsTask(getRemoteCalllogs);
			mTask.execute();
		}
	}

	/**
	 * Runs on the handler's thread. Hands the task's lists to the adapters by reference; when both
	 * lists are empty it does nothing, and the rows already shown stay.
	 */
	private void refresh() {
		if (mTask != null && (mTask.mTaskAllCallLogs.size() >= 1 || mTask.mTaskMissedCallLogs.size() >= 1)) {
			mAllCallLogsAdapter.setCallLogs(mTask.mTaskAllCallLogs);
			mAllCallLogsAdapter.notifyDataSetChanged();
			mMissedCallLogsAdapter.setCallLogs(mTask.mTaskMissedCallLogs);
			mMissedCallLogsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Blocks its thread while waiting, so it is called from doInBackground only. After the wait it
	 * queries again rather than keeping the first result.
	 */
	private List<CallLog> getLocalCallLogs() {
		List<CallLog> callLogs = CallLogUtils.getCallLogsByNumber(mAgent.getExtensionNumber());
		if (callLogs == null) {
			// Wait until the local call logs have been loaded
			Utils.waitFor(new IWaitFor() {

				@Override
				public boolean isSuccess() {
					return CallLogUtils.getCallLogsByNumber(mAgent.getExtensionNumber()) != null;
				}
			});
		}
		return CallLogUtils.getCallLogsByNumber(mAgent.getExtensionNumber());
	}

	/**
	 * Row view for one call log; it is bound anew for each position because the adapter reuses
	 * rows.
	 */
	private class CallLogItem extends FrameLayout implements OnClickListener {
		private CallLog mCallLog;
		@ViewInject(R.id.tvName)
		private TextView tvName;
		@ViewInject(R.id.tvNumber)
		private TextView tvNumber;
		@ViewInject(R.id.tvTime)
		private TextView tvTime;
		@ViewInject(R.id.ivCallState)
		private ImageView ivCallState;
		@ViewInject(R.id.tvRightArrow)
		private TextView tvRightArrow;

		public CallLogItem(Context context) {
			super(context);
			init(context);
		}

		private void init(Context context) {
			View.inflate(context, R.layout.layout_calllog_item, this);
			ViewUtils.inject(this);
			setOnClickListener(this);
		}

		private void setCallLog(CallLog callLog) {
			mCallLog = callLog;
			CallDirection direction = mCallLog.getCallDirection(mMyNumber);
			String displayName = mCallLog.getDisplayName();
			if (Utils.isNotNull(displayName)) {
				tvName.setText(displayName);
			} else {
				tvName.setText(R.string.anonymous_contact);
			}
			// Colours are reset on every bind because a recycled row may still carry the red name
			// of a missed call shown there before.
			tvName.setTextColor(Constant.COLOR.FONT_DARK_GRAY);
			tvNumber.setTextColor(Constant.COLOR.FONT_GRAY);
			tvTime.setTextColor(Constant.COLOR.FONT_GRAY);
			tvRightArrow.setTextColor(Constant.COLOR.FONT_GRAY);
			// Incoming rows show the caller number and outgoing ones the callee; only a missed
			// incoming call gets the missed icon and a red name.
			if (direction == CallDirection.IN) {
				tvNumber.setText(mCallLog.getCallerNumber());
				ivCallState.setImageResource(R.drawable.call_in);
				if (mCallLog.getCallState() == CallState.MISSED) {
					ivCallState.setImageResource(R.drawable.call_missed);
					tvName.setTextColor(Constant.COLOR.RED);
				}
			} else if (direction == CallDirection.OUT) {
				tvNumber.setText(mCallLog.getCalleeNumber());
				ivCallState.setImageResource(R.drawable.call_out);
			}
			tvTime.setText(TimeUtils.parseTimeStampToDateString(mCallLog.getCallStartTime()));
		}

		@Override
		public void onClick(View v) {
			// Opens the detail screen for the id of mCallLog, the log last set by setCallLog.
			CallLogActivity.startActivity(getContext(), mCallLog.getId());
		}
	}

	private class CallLogsAdapter extends BaseAdapter {
		private List<CallLog> mCallLogs = new ArrayList<CallLog>();

		public void setCallLogs(List<CallLog> callLogs) {
			mCallLogs = callLogs;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, since setCallLogs takes whatever list the task
			// produced.
			return mCallLogs == null ? 0 : mCallLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return mCallLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CallLogItem item = null;
			// Reuses a CallLogItem when the list passes one back, else creates one; either way it
			// is rebound to the current position.
			if (convertView == null) {
				item = new CallLogItem(getActivity());
				convertView = item;
			} else {
				item = (CallLogItem) convertView;
			}
			CallLog callLog = mCallLogs.get(position);
			item.setCallLog(callLog);
			return convertView;
		}

	}

	private class GetCallLogsTask extends AbsAsyncTask {
		private boolean mGetRemoteCallLogs = false;
		private List<CallLog> mTaskAllCallLogs;
		private List<CallLog> mTaskMissedCallLogs;

		private GetCallLogsTask(boolean getRemoteCallLogs) {
			mGetRemoteCallLogs = getRemoteCallLogs;
			// Builds mUrl by putting the encoded token into SYNC_CALL_LOGS_URL; the token is read
			// once, when the task is built.
			mUrl = String.format(Locale.CHINA, SYNC_CALL_LOGS_URL, Config.getEncodedToken());
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Local logs are posted first so the lists fill without waiting for the network.
			mTaskAllCallLogs = getLocalCallLogs();
			mTaskMissedCallLogs = CallLogUtils.findMissedCallLogs(mTaskAllCallLogs, mAgent.getExtensionNumber());
			mHandler.sendEmptyMessage(MSG_REFRESH);
			if (mGetRemoteCallLogs) {
				// Runs the base task's background work, whose mStatus and mData decide the next
				// step: only when mStatus is zero or below are the records parsed, the local logs
				// read again and a second refresh posted.
				super.doInBackground();
				if (mStatus <= 0) {
					CallLogUtils.parseJsonArray(mData);
					mTaskAllCallLogs = getLocalCallLogs();
					mTaskMissedCallLogs = CallLogUtils.findMissedCallLogs(mTaskAllCallLogs,
							mAgent.getExtensionNumber());
					mHandler.sendEmptyMessage(MSG_REFRESH);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing mTask lets the next onResume start a new load.
			mTask = null;
		}

	}

	/**
	 * Static, with an explicit fragment reference; it reacts only to MSG_REFRESH, so refresh()
	 * runs on the thread that built the handler.
	 */
	private static class MyHandler extends Handler {
		private CallLogsFragment mFragment;

		private MyHandler(CallLogsFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_REFRESH) {
				mFragment.refresh();
			}
		}
	}

}

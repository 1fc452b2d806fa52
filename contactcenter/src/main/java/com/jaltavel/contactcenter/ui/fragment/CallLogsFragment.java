/*
 * Shows the logged-in agent's call logs in two lists, all and missed, with title-bar tabs that
 * switch which list is visible. executeGetCallLogsTask rebuilds both lists each time. It may start
 * a local sync in ContentManager, filters ContentManager's logs by mType in getLocalCallLogs, and
 * derives the missed list from that result with CallLogUtils.findMissedCallLogs. refresh then
 * hands both lists to their adapters. It runs from init, onResume, setType and each broadcast that
 * CallLogReceiver gets, always with false. GetCallLogsTask rebuilds both lists from server data
 * and posts MSG_REFRESH through MyHandler.
 */
package com.jaltavel.contactcenter.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.constant.Constant;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.ui.activity.CallLogActivity;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.contactcenter.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallLogsFragment extends AbsFragment implements View.OnClickListener {

	/**
	 * The only message code MyHandler acts on; GetCallLogsTask sends it after rebuilding both
	 * lists.
	 */
	private static final int MSG_REFRESH = 1;

	@ViewInject(R.id.lvAllCallLogs)
	private ListView lvAllCallLogs;
	@ViewInject(R.id.lvMissedCallLogs)
	private ListView lvMissedCallLogs;
	@ViewInject(R.id.tvAllCallLogs)
	private TextView tvAllCallLogs;
	@ViewInject(R.id.tvMissedCallLogs)
	private TextView tvMissedCallLogs;
	@ViewInject(R.id.llTitleBar)
	private LinearLayout llTitleBar;
	
	public static final String SYNC_CALL_LOGS_URL = "http://sip.callcenter.example/app/TCdr/RecordList/token/%s";

	private CallLogReceiver mNewCallLogReceiver;
	/**
	 * Non-null while a remote sync is pending, so executeGetCallLogsTask starts no second task
	 * until onPostExecute sets it back to null.
	 */
	private GetCallLogsTask mTask;
	/**
	 * The agent's extension number, set in init; it is passed to parseJsonArray and to
	 * getRemoteNumber when a row is tapped.
	 */
	String mMyNumber;
	
	private Agent mAgent;
	private CallLogsAdapter mAllCallLogsAdapter;
	private CallLogsAdapter mMissedCallLogsAdapter;
	private MyHandler mHandler;
	
	/**
	 * The lists that refresh shows. The missed list is always derived from the all list, so it
	 * follows the same mType filter.
	 */
	List<CallLog> mTaskAllCallLogs;
	List<CallLog> mTaskMissedCallLogs;
	
	/**
	 * Read only once, in init, so setHideTitleBar has to run before onCreateView to hide the title
	 * bar.
	 */
	private boolean mHideTitleBar = false;
	
	public void setHideTitleBar(boolean hideTitleBar){
		mHideTitleBar = hideTitleBar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_calllogs, null);
		// Injection has to happen before init, which uses the injected lists and tabs at once.
		ViewUtils.inject(this,view);
		init();
		return view;
	}
	
	private void init() {
		// init assumes Agent.getLoggedAgent returns an agent, because its extension number is read
		// on the next line.
		mAgent = Agent.getLoggedAgent();
		mMyNumber = mAgent.getExtensionNumber();
		
		mAllCallLogsAdapter = new CallLogsAdapter();
		mMissedCallLogsAdapter = new CallLogsAdapter();
		lvAllCallLogs.setAdapter(mAllCallLogsAdapter);
		lvMissedCallLogs.setAdapter(mMissedCallLogsAdapter);
		// The All tab starts selected; init leaves the visibility of the two lists as the layout
		// sets it.
		tvAllCallLogs.setSelected(true);
		tvMissedCallLogs.setSelected(false);
		
		tvAllCallLogs.setOnClickListener(this);
		tvMissedCallLogs.setOnClickListener(this);

		// Built during onCreateView, so the Handler binds to that thread's Looper, and refresh
		// runs there when MSG_REFRESH arrives.
		mHandler = new MyHandler(this);
		executeGetCallLogsTask(false);
		
		if(mHideTitleBar){
			llTitleBar.setVisibility(View.GONE);
		}
		
		// Registered after both adapters exist, which onReceive relies on because its rebuild ends
		// in refresh.
		mNewCallLogReceiver = new CallLogReceiver();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != mNewCallLogReceiver) {
			mNewCallLogReceiver.unRegister();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		executeGetCallLogsTask(false);
	}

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
		}
	}
	
	/**
	 * Starts the remote task only when asked and none is pending, and asks for a local sync unless
	 * one is running. It then rebuilds both lists. For example, with mType OUT only outgoing logs
	 * are kept, and findMissedCallLogs then searches among those outgoing logs alone.
	 */
	private void executeGetCallLogsTask(boolean getRemoteCalllogs) {
		if (getRemoteCalllogs && mTask == null) {
			mTask = new GetCallLogsTask(true);
			mTask.execute();
		}
		if (!ContentManager.get().mSyncingLocalCallLogs) {
			ContentManager.get().syncLocalCallLogs();
		}
		
		mTaskAllCallLogs = getLocalCallLogs();
		mTaskMissedCallLogs = CallLogUtils.findMissedCallLogs(mTaskAllCallLogs, mAgent.getExtensionNumber());
		refresh();
	}
	
	private void refresh() {
		// Both adapters are updated together, also when both lists are empty, so no old rows stay.
		mAllCallLogsAdapter.setCallLogs(mTaskAllCallLogs);
		mAllCallLogsAdapter.notifyDataSetChanged();
		mMissedCallLogsAdapter.setCallLogs(mTaskMissedCallLogs);
		mMissedCallLogsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Never returns null: a null list from ContentManager gives an empty ArrayList. TOTAL copies
	 * all logs into a new ArrayList, so the adapter does not hold ContentManager's own list. Every
	 * other type walks each log once, and the switch has no TOTAL case because the branch above
	 * takes it.
	 */
	private List<CallLog> getLocalCallLogs() {
		List<CallLog> allLogs = ContentManager.get().getCallLogs();
		List<CallLog> callLogs;
		if (allLogs == null) {
			callLogs = new ArrayList<CallLog>();
		} else {
			callLogs = new ArrayList<CallLog>();
			if (mType == Type.TOTAL) {
				callLogs = new ArrayList<CallLog>(allLogs);
			} else {
				for (CallLog callLog : allLogs) {
					switch (mType) {
					case ANSWERED:
						// Answered also requires in-call, so an answered outgoing log is left out
						// here but kept under OUT.
						if (callLog.isAnswered() && callLog.isInCall()) {
							callLogs.add(callLog);
						}
						break;
					case MISSED:
						if (callLog.isMissed()) {
							callLogs.add(callLog);
						}
						break;
					case OUT:
						if (callLog.isOutCall()) {
							callLogs.add(callLog);
						}
						break;
					case IN:
						if (callLog.isInCall()) {
							callLogs.add(callLog);
						}
						break;
					}
				}
			}
		}
		
		return callLogs;
	}
	
	public enum Type {
		TOTAL, ANSWERED, MISSED, OUT, IN
	}
	
	Type mType = Type.TOTAL;
	/**
	 * Refilters both lists at once from local data; no server sync is started.
	 */
	public void setType(Type type) {
		mType = type;
		executeGetCallLogsTask(false);
	}
	
	/**
	 * Registered for new-call-log and content-load-complete broadcasts; either one rebuilds both
	 * lists from local data.
	 */
	private class CallLogReceiver extends BroadcastReceiver {

		CallLogReceiver() {
			IntentFilter intentFilter = new IntentFilter("com.jaltavel.contactcenter.ACTION_NEW_CALL_LOG");
			intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_CONTENT_LOAD_COMPLETE");
			getActivity().registerReceiver(this, intentFilter);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			executeGetCallLogsTask(false);
		}
		public void unRegister() {
			// getActivity has to still return the activity here; onDestroy is the only caller.
			getActivity().unregisterReceiver(this);
		}
	}
	
	/**
	 * Static class holding the fragment in a plain field; each MSG_REFRESH calls refresh, and
	 * other message codes are ignored.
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
	
	/**
	 * Starts with an empty list. setCallLogs stores the given list itself rather than a copy, and
	 * getCount guards against a null one.
	 */
	private class CallLogsAdapter extends BaseAdapter {
		
		private List<CallLog> mCallLogs;

		public CallLogsAdapter() {
			mCallLogs = new ArrayList<CallLog>();
		}
		
		public void setCallLogs(List<CallLog> callLogs) {
			mCallLogs = callLogs;
		}

		@Override
		public int getCount() {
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
	
	private class CallLogItem extends FrameLayout implements OnClickListener {
		
		@ViewInject(R.id.ivCallState)
		private ImageView ivCallState;
		@ViewInject(R.id.tvName)
		private TextView tvName;
		@ViewInject(R.id.tvNumber)
		private TextView tvNumber;
		@ViewInject(R.id.tvTime)
		private TextView tvTime;
		@ViewInject(R.id.llDetails)
		private LinearLayout llDetails;
		@ViewInject(R.id.tvRightArrow)
		private TextView tvRightArrow;
		
		private CallLog mCallLog;
		
		public CallLogItem(Context context) {
			super(context);
			init(context);
		}
		
		private void init(Context context) {
			View.inflate(context, R.layout.layout_calllog_item, this);
			ViewUtils.inject(this);
			
			setOnClickListener(this);
			llDetails.setOnClickListener(this);
		}
		
		/**
		 * Shows a single CallLog, so no count is appended to the name. Colors are reset on each
		 * bind because a recycled row may still carry the red name of a missed call.
		 */
		private void setCallLog(CallLog callLog) {
			mCallLog = callLog;
			String displayName = mCallLog.getDisplayName();
			tvName.setText(displayName);
			
			tvName.setTextColor(Constant.Color.FONT_DARK_GRAY);
			tvNumber.setTextColor(Constant.Color.FONT_GRAY);
			tvTime.setTextColor(Constant.Color.FONT_GRAY);
			tvRightArrow.setTextColor(Constant.Color.FONT_GRAY);

			// The missed icon wins: call_in is set first and is replaced by call_missed when
			// isMissed is true.
			if (mCallLog.isInCall()) {
				ivCallState.setImageResource(R.drawable.call_in);
				if (mCallLog.isMissed()) {
					ivCallState.setImageResource(R.drawable.call_missed);
					tvName.setTextColor(Constant.Color.RED);
				}
			} else if (mCallLog.isOutCall()) {
				ivCallState.setImageResource(R.drawable.call_out);
			}
			tvNumber.setText(mCallLog.mRemoteNumber);
			tvTime.setText(TimeUtils.parseTimeStampToDateString(mCallLog.getCallStartTime()));
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llDetails:
				CallLogActivity.startActivity(getContext(), mCallLog.getId());
				break;
			default:
				String remoteNumber = mCallLog.getRemoteNumber(mMyNumber);
				SipUtils.makeCall(remoteNumber);
				break;
			}
		}

	}
	
	private class GetCallLogsTask extends AbsAsyncTask {

		private boolean mGetRemoteCallLogs = false;
		
		private GetCallLogsTask(boolean getRemoteCallLogs) {
			mGetRemoteCallLogs = getRemoteCallLogs;
			// The URL is fixed at construction, with the encoded token from Config as its single
			// %s argument.
			mUrl = String.format(Locale.CHINA, SYNC_CALL_LOGS_URL, Config.getEncodedToken());
		}
		
		@Override
		public void doInBackground() {
			if (mGetRemoteCallLogs) {
				super.doInBackground();
				// Only a status of zero or less goes on to replace the SIP logs; a positive status
				// leaves every store untouched.
				if (mStatus > 0) {
				} else {
					// Both stores are cleared before parseJsonArray, and both lists are rebuilt
					// only after parsing, the missed one from the freshly filtered all list.
					CallLogUtils.clearSipCallLogsFromDb();
					CallLogUtils.clearSipCallLogsFromContentManager();
					CallLogUtils.parseJsonArray(mDataString, mMyNumber);
					mTaskAllCallLogs = getLocalCallLogs();
					mTaskMissedCallLogs = CallLogUtils.findMissedCallLogs(mTaskAllCallLogs, mAgent.getExtensionNumber());
					// The adapters are not touched here; the message makes refresh run on
					// MyHandler's thread.
					mHandler.sendEmptyMessage(MSG_REFRESH);
				}
			}
		}

		@Override
		public void onPostExecute() {
			super.onPostExecute();
			// Setting mTask back to null lets a later call with true start a new sync.
			mTask = null;
		}
		
	}

}

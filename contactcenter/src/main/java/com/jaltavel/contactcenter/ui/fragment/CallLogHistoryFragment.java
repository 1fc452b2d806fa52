/*
 * Shows the logged-in agent's call history as a list of grouped call-log sets, filtered by the
 * Type that setType chooses. Every rebuild goes through executeGetCallLogsTask. It may start a
 * local sync in ContentManager, then getLocalCallLogs filters ContentManager's history into
 * mTaskHistory, and refresh hands that to the adapter. The rebuild runs from init, onResume,
 * setType and each broadcast that CallLogReceiver gets. Only init also starts GetCallLogsTask,
 * which rebuilds mTaskHistory from server data and posts MSG_REFRESH through MyHandler.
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
import com.jaltavel.contactcenter.calllog.CallLogHistory;
import com.jaltavel.contactcenter.calllog.CallLogSet;
import com.jaltavel.contactcenter.constant.Constant;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.ui.activity.CallLogActivity;
import com.jaltavel.contactcenter.ui.activity.ContactDetailsActivity;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Locale;

public class CallLogHistoryFragment extends AbsFragment{

	/**
	 * The only message code MyHandler acts on; GetCallLogsTask sends it after rebuilding
	 * mTaskHistory in doInBackground.
	 */
	private static final int MSG_REFRESH = 1;
	
	@ViewInject(R.id.lvCallLogHistory)
	private ListView lvCallLogHistory;
	
	public enum Type {
		TOTAL, ANSWERED, MISSED, OUT, IN
	}
	
	private static final String SYNC_CALL_LOGS_URL = "http://sip.callcenter.example/app/TCdr/RecordList/token/%s";

	/**
	 * Created in init, which registers it with the activity; the null check in onDestroy covers a
	 * fragment destroyed before init ran.
	 */
	private CallLogReceiver mNewCallLogReceiver;
	/**
	 * Non-null while a remote sync is pending, so executeGetCallLogsTask starts no second task
	 * until onPostExecute sets it back to null.
	 */
	private GetCallLogsTask mTask;
	/**
	 * The agent's extension number, read in init and passed with the server data to
	 * CallLogUtils.parseJsonArray.
	 */
	String mMyNumber;
	
	private Agent mAgent;
	private CallLogsHistoryAdapter mCallLogsHistoryAdapter;
	private MyHandler mHandler;
	
	Type mType = Type.TOTAL;
	
	/**
	 * Latest filtered history, written by executeGetCallLogsTask and by GetCallLogsTask and read
	 * by refresh.
	 */
	CallLogHistory mTaskHistory;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_calllog_history, null);
		// Injection has to happen before init, which uses lvCallLogHistory at once.
		ViewUtils.inject(this,view);
		init();
		return view;
	}
	
	private void init() {
		// init assumes Agent.getLoggedAgent returns an agent, because its extension number is read
		// on the next line.
		mAgent = Agent.getLoggedAgent();
		mMyNumber = mAgent.getExtensionNumber();
		
		mCallLogsHistoryAdapter = new CallLogsHistoryAdapter();
		lvCallLogHistory.setAdapter(mCallLogsHistoryAdapter);
		
		// Built during onCreateView, so the Handler binds to that thread's Looper, and refresh
		// runs there when MSG_REFRESH arrives.
		mHandler = new MyHandler(this);
		mNewCallLogReceiver = new CallLogReceiver();
		// Runs before onResume, so the first display builds the filtered history twice; the true
		// flag also starts the server sync.
		executeGetCallLogsTask(true);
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
	
	/**
	 * Starts the remote task only when asked and none is pending, and asks ContentManager for a
	 * local sync unless one is already running. It then rebuilds and shows the filtered list from
	 * the history ContentManager holds right now. For example, setType(MISSED) arrives here with
	 * false, so only the local filter and the refresh run.
	 */
	private void executeGetCallLogsTask(boolean getRemoteCalllogs) {
		if (getRemoteCalllogs && mTask == null) {
			mTask = new GetCallLogsTask(true);
			mTask.execute();
		}
		if (!ContentManager.get().mSyncingLocalCallLogs) {
			ContentManager.get().syncLocalCallLogs();
		}
		
		mTaskHistory = getLocalCallLogs();
		refresh();
	}
	
	private void refresh() {
		// An empty result empties the list too, so a type with no matches shows no old rows.
		mCallLogsHistoryAdapter.mCallLogHistory = mTaskHistory;
		mCallLogsHistoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Never returns null: a null history from ContentManager yields an empty CallLogHistory. TOTAL
	 * builds a new CallLogHistory from all sets. Every other type walks each set once and keeps
	 * those whose flags match; the switch has no TOTAL case because the branch above takes that
	 * value.
	 */
	private CallLogHistory getLocalCallLogs() {
		CallLogHistory allHistory = ContentManager.get().getCallLogHistory();
		CallLogHistory callLogHistory;
		if (allHistory == null) {
			callLogHistory = new CallLogHistory();
		} else {
			callLogHistory = new CallLogHistory();
			if (mType == Type.TOTAL) {
				callLogHistory = new CallLogHistory(allHistory);
			} else {
				for (CallLogSet callLogSet : allHistory) {
					switch (mType) {
					case ANSWERED:
						// Answered also requires in-call, so an answered outgoing set is left out
						// here but kept under OUT. An in-call set that is not answered shows under
						// IN, and also under MISSED when isMissed is true.
						if (callLogSet.isAnswered() && callLogSet.isInCall()) {
							callLogHistory.add(callLogSet);
						}
						break;
					case MISSED:
						if (callLogSet.isMissed()) {
							callLogHistory.add(callLogSet);
						}
						break;
					case OUT:
						if (callLogSet.isOutCall()) {
							callLogHistory.add(callLogSet);
						}
						break;
					case IN:
						if (callLogSet.isInCall()) {
							callLogHistory.add(callLogSet);
						}
						break;
					}
				}
			}
		}
		return callLogHistory;
	}
	
	/**
	 * Refilters at once from local data; no server sync is started.
	 */
	public void setType(Type type) {
		mType = type;
		executeGetCallLogsTask(false);
	}
	
	class CallLogReceiver extends BroadcastReceiver {

		CallLogReceiver() {
			IntentFilter intentFilter = new IntentFilter("com.jaltavel.contactcenter.ACTION_NEW_CALL_LOG");
			intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_CONTENT_LOAD_COMPLETE");
			// Registering in the constructor needs an attached activity, and onCreateView, where
			// init runs, provides one.
			getActivity().registerReceiver(this, intentFilter);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			executeGetCallLogsTask(false);
		}
		public void unRegister() {
			getActivity().unregisterReceiver(this);
		}
	}
	
	/**
	 * Static class holding the fragment in a plain field; each MSG_REFRESH calls refresh, and
	 * other message codes are ignored.
	 */
	private static class MyHandler extends Handler {
		private CallLogHistoryFragment mFragment;
		private MyHandler(CallLogHistoryFragment fragment) {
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
	 * mCallLogHistory is set directly by refresh; until then it is null, and getCount reports zero
	 * rows.
	 */
	private class CallLogsHistoryAdapter extends BaseAdapter {
		
		public CallLogHistory mCallLogHistory;

		public CallLogsHistoryAdapter() {
		}

		@Override
		public int getCount() {
			return mCallLogHistory == null ? 0 : mCallLogHistory.size();
		}

		@Override
		public Object getItem(int position) {
			return mCallLogHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled view is cast back to CallLogHistoryItem, which works because this adapter
		 * creates no other row type; setCallLogs then rebinds every field.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CallLogHistoryItem item = null;
			if (convertView == null) {
				item = new CallLogHistoryItem(getActivity());
				convertView = item;
			} else {
				item = (CallLogHistoryItem) convertView;
			}
			CallLogSet callLogs = mCallLogHistory.get(position);
			item.setCallLogs(callLogs);
			return convertView;
		}
	}
	
	class CallLogHistoryItem extends FrameLayout implements View.OnClickListener{
		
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
		
		CallLogSet mCallLogSet;
		
		public CallLogHistoryItem(Context context) {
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
		 * Colors are reset on each bind because a recycled row may still carry the red name of a
		 * missed call. The set's count is appended to the name, so a set named Support with mCount
		 * 3 reads Support(3).
		 */
		void setCallLogs(CallLogSet callLogSet) {
			mCallLogSet = callLogSet;
			String displayName = mCallLogSet.getDisplayName()+String.format("(%d)", mCallLogSet.mCount);
			tvName.setText(displayName);
			
			tvName.setTextColor(Constant.Color.FONT_DARK_GRAY);
			tvNumber.setTextColor(Constant.Color.FONT_GRAY);
			tvTime.setTextColor(Constant.Color.FONT_GRAY);
			tvRightArrow.setTextColor(Constant.Color.FONT_GRAY);

			// The missed icon wins: call_in is set first and is replaced by call_missed when
			// isMissed is true.
			if (mCallLogSet.isInCall()) {
				ivCallState.setImageResource(R.drawable.call_in);
				if (mCallLogSet.isMissed()) {
					ivCallState.setImageResource(R.drawable.call_missed);
					tvName.setTextColor(Constant.Color.RED);
				}
			} else if (mCallLogSet.isOutCall()) {
				ivCallState.setImageResource(R.drawable.call_out);
			}

			tvNumber.setText(mCallLogSet.mRemoteNumber);
			tvTime.setText(TimeUtils.parseTimeStampToDateString(mCallLogSet.mTime));
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.llDetails:
				CallLogActivity.startActivity(getContext(), mCallLogSet.mId);
				break;
			default:
				if (null != mCallLogSet.mContact) {
					Utils.printTime();
					ContactDetailsActivity.startActivity(getContext(), mCallLogSet.mContact);
					Utils.printTime();
				} else {
					SipUtils.makeCall(mCallLogSet.mRemoteNumber);
				}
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
					// Both stores are cleared before parseJsonArray, and mTaskHistory is rebuilt
					// only after parsing under the current mType.
					CallLogUtils.clearSipCallLogsFromDb();
					CallLogUtils.clearSipCallLogsFromContentManager();
					CallLogUtils.parseJsonArray(mDataString, mMyNumber);
					mTaskHistory = getLocalCallLogs();
					// The adapter is not touched here; the message makes refresh run on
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

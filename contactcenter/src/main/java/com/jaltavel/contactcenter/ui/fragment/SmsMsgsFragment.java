/*
 * Shows the SMS message sets as a list, one row per set, and reloads that list in two cases: when
 * the fragment resumes after content has loaded, and when a broadcast arrives for content load
 * completion, a received SMS or a sent SMS. Each reload runs a GetMsgsTask. The adapter syncs
 * local messages and copies the content manager's history into a staging list, then the task
 * publishes that list and notifies the list view, locking the layout meanwhile if the adapter
 * allows it. The adapter's hook methods decide whether the keyword box takes typing or opens
 * search, and what the function button does, so a caller can supply a subclass through the
 * one-argument constructor.
 */
package com.jaltavel.contactcenter.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.utils.SmsMsgUtils;
import com.jaltavel.contactcenter.smsmsg.SmsMsgSet;
import com.jaltavel.contactcenter.task.AbsAsyncTask;
import com.jaltavel.contactcenter.ui.activity.SearchSmsMsgsActivity;
import com.jaltavel.contactcenter.ui.activity.SmsMsgsConversationsActivity;
import com.jaltavel.contactcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.contactcenter.ui.view.LockableLayout;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SmsMsgsFragment extends AbsFragment implements View.OnClickListener
{
	@ViewInject(R.id.etKeyword)
	EditText etKeyword;

	@ViewInject(R.id.btnFunction)
	Button btnFunction;

	@ViewInject(R.id.lvMsgs)
	ListView lvMsgs;

	@ViewInject(R.id.lockLayout)
	LockableLayout lockLayout;

	Adapter mAdapter;

	private MyReceiver mReceiver;
	private GetMsgsTask mTask;

	public SmsMsgsFragment()
	{

	}

	/**
	 * The adapter passed here is kept, and init builds the default one only when none was passed;
	 * Android recreates fragments through the empty constructor, which leaves mAdapter null so the
	 * default adapter is used.
	 */
	public SmsMsgsFragment(Adapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragment = inflater.inflate(R.layout.fragment_smsmsgs, container, false);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Before ContentManager reports its data loaded the reload is skipped, and the
		// content-load-complete broadcast that MyReceiver listens for starts it instead.
		if (ContentManager.get().mLoadDatasCompleted)
		{
			refresh();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mReceiver != null)
		{
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	void init()
	{
		if (mAdapter == null)
		{
			mAdapter = new Adapter(getActivity());
		}

		// With canInput false, as in the default adapter, the keyword box cannot take focus and a
		// tap opens the search screen; with true it gets the soft keyboard and sends keystrokes to
		// the adapter's watcher.
		if (mAdapter.canInput())
		{
			etKeyword.setFocusable(true);
			Utils.showSoftInput(etKeyword);
			etKeyword.addTextChangedListener(mAdapter.getKeywordTextWatcher());
		} else
		{
			etKeyword.setOnClickListener(this);
			etKeyword.setFocusable(false);
		}
		btnFunction.setOnClickListener(this);
		// getBtnFunctionType returns a string resource id, so the same value serves as the
		// button's label.
		btnFunction.setText(mAdapter.getBtnFunctionType());

		lvMsgs.setAdapter(mAdapter);

		// Constructing the receiver registers it, so it is built once per fragment, not once per
		// view: onDestroy unregisters the one receiver.
		if (mReceiver == null)
		{
			mReceiver = new MyReceiver();
		}
	}

	@Override
	public void onClick(View v)
	{
		// 搜索信息，新建信息功能点击
		switch (v.getId())
		{
			case R.id.etKeyword:
				// 点击edittext 进入搜索界面
				if (!mAdapter.canInput())
				{
					SearchSmsMsgsActivity.startActivity(getActivity());
				}
				break;
			case R.id.btnFunction:
				// The check compares resource ids, so a button whose type is FUNCTION_SEARCH does
				// nothing here.
				if (mAdapter.getBtnFunctionType() == Adapter.FUNCTION_CREATE)
				{
					// 新建信息
					createNewSmsMsg();
				}
				break;
			default:
				break;
		}
	}

	// 搜索短信
	void searchSmsMsgs()
	{

	}

	void createNewSmsMsg()
	{
		SmsMsgsConversationsActivity.startActivity(getActivity(), true, null);
	}

	public void refresh()
	{
		// A refresh requested while a task is still running is dropped, not queued, so broadcasts
		// that arrive during a load do not start parallel loads.
		if (mTask == null || !mTask.isRunning())
		{
			mTask = new GetMsgsTask();
			mTask.execute();
		}
	}

	class MyReceiver extends BroadcastReceiver
	{
		MyReceiver()
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_CONTENT_LOAD_COMPLETE");
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			intentFilter.addAction("com.jaltavel.contactcenter.action.ACTION_SMS_SENT");

			getActivity().registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every registered action, including a received SMS, triggers the same full reload.
			refresh();
		}
	}

	/**
	 * Default adapter for the message list; its hook methods return this fragment's defaults and
	 * may be overridden. mMsgSets is the list being shown and mTempMsgSets is the staging list
	 * that refresh fills.
	 */
	public static class Adapter extends BaseAdapter
	{
		public static final int FUNCTION_CREATE = R.string.create_new;
		public static final int FUNCTION_SEARCH = R.string.search;

		public Context mContext;
		public List<SmsMsgSet> mMsgSets;// 所有的短信消息数据
		public List<SmsMsgSet> mTempMsgSets;

		public Adapter(Context context)
		{
			mContext = context;
		}

		public boolean canInput()
		{
			return false;
		}

		public boolean canLock()
		{
			return true;
		}

		public int getBtnFunctionType()
		{
			return FUNCTION_CREATE;
		}

		public TextWatcher getKeywordTextWatcher()
		{
			return null;
		}

		@Override
		public int getCount()
		{
			// Until the first load is published, mMsgSets is null and the list shows zero rows, so
			// getItem and getView are not asked for any position.
			return mMsgSets == null ? 0 : mMsgSets.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMsgSets.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MsgSetItemView item;
			// Recycled rows are reused by casting, which relies on every row from this adapter
			// being a MsgSetItemView.
			if (convertView == null)
			{
				convertView = item = new MsgSetItemView(mContext);
			} else
			{
				item = (MsgSetItemView) convertView;
			}
			item.setSmsMsgSet(mMsgSets.get(position));

			return convertView;
		}

		public void refresh()
		{
			SmsMsgUtils.syncLocalSmsMsgs(mContext);
			// Copies the history into a new list, so the staged data is a separate list from the
			// one the manager returns.
			mTempMsgSets = new ArrayList<SmsMsgSet>(ContentManager.get().getSmsMsgHistory());
		}
	}

	public class GetMsgsTask extends AbsAsyncTask
	{
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			// lock and unlock are both gated on canLock, which must therefore return the same
			// value for the whole task.
			if (mAdapter.canLock())
			{
				lockLayout.lock();
			}
		}

		@Override
		public void doInBackground()
		{
			mAdapter.refresh();
		}

		@Override
		public void onPostExecute()
		{
			super.onPostExecute();
			// The staged list becomes visible only here, followed at once by notifyDataSetChanged,
			// so the shown rows and the count change together.
			mAdapter.mMsgSets = mAdapter.mTempMsgSets;
			mAdapter.notifyDataSetChanged();
			if (mAdapter.canLock()) {
				lockLayout.unlock();
			}
		}
	}

	/**
	 * One list row that shows a message set's display name, body and formatted send time; tapping
	 * it opens the conversation screen for that set's number.
	 */
	public static class MsgSetItemView extends RelativeLayout implements View.OnClickListener
	{
		@ViewInject(R.id.tvNumber)
		TextView tvNumber;

		@ViewInject(R.id.tvBody)
		TextView tvBody;

		@ViewInject(R.id.tvDate)
		TextView tvDate;

		public SmsMsgSet mSmsMsgSet;

		public Context mContext;

		public MsgSetItemView(Context context)
		{
			super(context);
			mContext = context;
			// Inflates the row layout into this view itself, so the TextViews injected next are
			// its children.
			inflate(context, R.layout.layout_sms_msg_set_item, this);
			ViewUtils.inject(this);

			setOnClickListener(this);

			// Padding is in raw pixels, 10 on each side.
			setPadding(10, 10, 10, 10);
			setBackgroundResource(R.drawable.selector_item_bg);
		}

		public void setSmsMsgSet(SmsMsgSet smsMsgSet)
		{
			mSmsMsgSet = smsMsgSet;

			tvNumber.setText(mSmsMsgSet.getDisplayName());
			tvBody.setText(mSmsMsgSet.mBody);
			tvDate.setText(TimeUtils.parseTimeStampToDateString(mSmsMsgSet.mSendTime));

		}

		@Override
		public void onClick(View v)
		{
			SmsMsgsConversationsActivity.startActivity(mContext, false, mSmsMsgSet.mNumber);
		}
	}
}

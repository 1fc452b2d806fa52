/*
 * Lists notices held by ContentManager, filters them by title on search and opens a notice's
 * detail screen on tap. init creates the empty list, handler and adapter and starts a
 * GetNoticeTask. On its worker thread, the task copies the local notices and asks the main-thread
 * handler to refresh. It then fetches from the server, parses the reply into the local store and
 * refreshes again. refresh reads the task's list only while the task is still set, and the search
 * button filters that same list into the adapter.
 */
package com.jaltavel.callcenter.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.entity.Notice;
import com.jaltavel.callcenter.entity.utils.NoticeUtils;
import com.jaltavel.callcenter.task.AbsAsyncTask;
import com.jaltavel.callcenter.ui.activity.NoticeDetailActivity;
import com.jaltavel.callcenter.ui.fragment.base.AbsFragment;
import com.jaltavel.callcenter.ui.view.CcListView;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知fragment
 */
public class NoticeFragment extends AbsFragment implements View.OnClickListener {
	private static final String GET_NOTICE_URL = "http://api.notice-host.example/index.php/TNotice/getNoticeList/company_id/0";
	/**
	 * Message code by which the background task asks the handler to redraw the list.
	 */
	private static final int MSG_REFRESH = 1;

	@ViewInject(R.id.lvNotices)
	private CcListView lvNotices;
	@ViewInject(R.id.etKeyword)
	private EditText etKeyword;
	@ViewInject(R.id.ivSearch)
	private ImageView ivSearch;

	private NoticeAdapter mNoticeAdapter;
	/**
	 * Non-null while a load is running; onPostExecute clears it, which lets the next load start.
	 */
	private GetNoticeTask mTask;

	private List<Notice> mNotices;

	private MyHandler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_notice, null);
		ViewUtils.inject(this, fragment);
		init();
		return fragment;
	}

	private void init() {
		mNotices = new ArrayList<Notice>();
		// Created here on the main thread, so its messages are handled on that thread, where the
		// list view may be updated.
		mHandler = new MyHandler(this);
		mNoticeAdapter = new NoticeAdapter();
		mNoticeAdapter.setNotices(mNotices);
		lvNotices.setAdapter(mNoticeAdapter);
		lvNotices.setMode(PullToRefreshBase.Mode.DISABLED);

		ivSearch.setOnClickListener(this);

		// Lets the search button take focus at start, so focus does not begin in the keyword
		// field.
		ivSearch.setFocusable(true);
		ivSearch.setFocusableInTouchMode(true);
		ivSearch.requestFocus();
		ivSearch.requestFocusFromTouch();

		executeGetNoticeTask(true);
	}

	private void executeGetNoticeTask(boolean getRemote) {
		// A request made while a load is running is ignored rather than queued.
		if (mTask == null) {
			mTask = new GetNoticeTask(getRemote);
			mTask.execute();
		}
	}

	/** 刷新界面 */
	private void refresh() {
		if (mTask != null) {
			// Replaces the list with the task's latest copy, which also drops any search filter
			// shown in the adapter.
			mNotices = mTask.mTaskNotices;
			mNoticeAdapter.setNotices(mNotices);
			mNoticeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSearch:
			search();
			break;
		default:
			break;
		}
	}

	/** 搜索通知 */
	private void search() {
		String keyword = etKeyword.getText().toString().trim();
		// An empty keyword restores the full list.
		if (Utils.isNull(keyword)) {
			mNoticeAdapter.setNotices(mNotices);
		} else {
			List<Notice> resultNotices = NoticeUtils.searchByTitle(mNotices,
					keyword);
			mNoticeAdapter.setNotices(resultNotices);
		}
		mNoticeAdapter.notifyDataSetChanged();
	}

	/** 获取通知列表 */
	private class GetNoticeTask extends AbsAsyncTask {
		private boolean mGetRemote;
		private List<Notice> mTaskNotices;

		private GetNoticeTask(boolean getRemote) {
			mGetRemote = getRemote;
			mUrl = GET_NOTICE_URL;
		}

		@Override
		protected Void doInBackground(Void... params) {
			mTaskNotices = getLocalNotices();
			// Local data is shown first, before the network request returns.
			mHandler.sendEmptyMessage(MSG_REFRESH);
			if (mGetRemote) {
				// 从网络获取
				super.doInBackground(params);
				// A status of 0 counts as success; otherwise the local list already shown stays.
				if (mStatus == 0) {
					// 解析返回数据
					NoticeUtils.parseJsonArray(mData);
					// 重新获取
					mTaskNotices = getLocalNotices();
					// 刷新
					mHandler.sendEmptyMessage(MSG_REFRESH);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTask = null;
		}

		/** 从contentManager中获取本地数据 */
		private List<Notice> getLocalNotices() {
			List<Notice> notices = ContentManager.get().getNotices();
			// Blocks this worker thread until ContentManager has notices loaded.
			if (notices == null) {
				// 等待初始化
				Utils.waitFor(new Utils.IWaitFor() {
					@Override
					public boolean isSuccess() {
						return ContentManager.get().getNotices() != null;
					}
				});
			}
			notices = ContentManager.get().getNotices();
			// A new ArrayList holding the same Notice objects, so the task and adapter work on a
			// list separate from ContentManager's.
			return new ArrayList<Notice>(notices);
		}
	}

	/**
	 * 适配器
	 * 
	 */
	private class NoticeAdapter extends BaseAdapter {
		private List<Notice> mAdapterNotices;

		private void setNotices(List<Notice> notices) {
			mAdapterNotices = notices;
		}

		@Override
		public int getCount() {
			return mAdapterNotices == null ? 0 : mAdapterNotices.size();
		}

		@Override
		public Object getItem(int position) {
			return mAdapterNotices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Notice notice = mAdapterNotices.get(position);
			NoticeItem item;
			// Rows are reused; a recycled view here is a NoticeItem made by this method, so the
			// cast holds.
			if (convertView == null) {
				item = new NoticeItem(getActivity());
				convertView = item;
			} else {
				item = (NoticeItem) convertView;
			}
			item.setNotice(notice);
			return convertView;
		}
	}

	/**
	 * One list row that inflates its own layout into itself and opens the detail screen for its
	 * notice on tap.
	 */
	private class NoticeItem extends FrameLayout implements View.OnClickListener {

		@ViewInject(R.id.tvTime)
		private TextView tvTime;
		@ViewInject(R.id.tvTitle)
		private TextView tvTitle;

		private Notice mNotice;

		private Context mContext;

		public NoticeItem(Context context) {
			super(context);
			mContext = context;
			View.inflate(context, R.layout.layout_notice_item, this);
			// Injects into this view itself, since the layout was inflated into it.
			ViewUtils.inject(this);
			setOnClickListener(this);
		}

		private void setNotice(Notice notice) {
			mNotice = notice;
			tvTitle.setText(mNotice.getTitle());
			tvTime.setText(TimeUtils.parseTimeStampToDateString(mNotice
					.getCreatetime()));
		}

		@Override
		public void onClick(View v) {
			NoticeDetailActivity.startActivity(mContext, mNotice.getId());
		}
	}

	/**
	 * Static, with an explicit fragment reference instead of an inner class; each MSG_REFRESH
	 * calls refresh on that fragment.
	 */
	private static class MyHandler extends Handler {
		private NoticeFragment mFragment;

		private MyHandler(NoticeFragment fragment) {
			super();
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH:
				mFragment.refresh();
				break;

			default:
				break;
			}
		}
	}
}

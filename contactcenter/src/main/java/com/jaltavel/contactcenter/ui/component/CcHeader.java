/*
 * A title bar with a return button, a menu icon and a status area that shows an idle or busy icon
 * beside an elapsed-time counter. XML attributes set the initial title and which parts show. An
 * Adapter given to setAdapter then decides the menu, status icon and title, applied on attach and
 * whenever the adapter calls notifyChanged. While the status area is shown, a Timer fires every
 * second and posts an empty message to TimerHandler, which reads either the call activity's state
 * start time or the logged agent's status and refreshes the icon, duration text and colour.
 * Detaching from the window cancels that timer.
 */
package com.jaltavel.contactcenter.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.ui.activity.CallActivity;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CcHeader extends LinearLayout implements View.OnClickListener {

	/**
	 * With checking enabled, the agent status is refreshed on every third timer tick, which is
	 * about every three seconds at the 1000 ms period.
	 */
	static final int CHECK_IS_VALID_FOR_CALL_DURATION = 3;

	private Context mContext;
	public Adapter mAdapter;

	/**
	 * Created together with mTimer in showStatus. It is kept after the timer is cancelled and
	 * replaced the next time showStatus finds no timer.
	 */
	private TimerHandler mTimerHandler = null;
	private Timer mTimer = null;

	@ViewInject(R.id.ivMenuIcon)
	private ImageView ivMenuIcon;
	@ViewInject(R.id.ivReturn)
	private ImageView ivReturn;
	@ViewInject(R.id.tvTitle)
	private TextView tvTitle;

	@ViewInject(R.id.ivStatus)
	private ImageView ivStatus;

	@ViewInject(R.id.llStatus)
	private LinearLayout llStatus;
	@ViewInject(R.id.tvDuration)
	private TextView tvDuration;

	private boolean mShowStatus = true;
	private boolean mHideDuration = true;

	/**
	 * Last icon set on ivStatus, so setStatus reloads the drawable only when it changes. 0 means
	 * none has been set yet.
	 */
	private int mStatusIvResId = 0;
	private boolean mHideReturn = false;

	/**
	 * Stays -1 until enableCheckIsValidForCall resets it to 0, and then counts timer ticks for
	 * checkIsValidForCall.
	 */
	int mHeartBeatTimes = -1;
	private boolean mCheckIsValidForCallEnable = false;

	public CcHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		View.inflate(mContext, R.layout.layout_header, this);
		setOrientation(LinearLayout.VERTICAL);
		ViewUtils.inject(this);
		// When an attribute is absent, the status is shown, the duration is hidden and the return
		// button is visible.
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs,
				R.styleable.CcHeader);
		String agentName = typedArray.getString(R.styleable.CcHeader_agentName);
		String title = typedArray.getString(R.styleable.CcHeader_title);
		mShowStatus = typedArray.getBoolean(R.styleable.CcHeader_showStatus,
				true);
		mHideDuration = typedArray.getBoolean(R.styleable.CcHeader_hideDuration, true);
		mHideReturn = typedArray.getBoolean(
				R.styleable.CcHeader_hideReturn, false);
		typedArray.recycle();
		if (Utils.isNotNull(agentName)) {
			setAgentName(agentName);
		}
		if (Utils.isNotNull(title)) {
			setTitle(title);
		}
		// showStatus starts the one-second timer right away, before the view is attached.
		if (mShowStatus) {
			showStatus();
		} else {
			hideStatus();
		}
		if (mHideDuration) {
			tvDuration.setVisibility(View.GONE);
		} else {
			tvDuration.setVisibility(View.VISIBLE);
		}
		ivReturn.setOnClickListener(this);
		if (mHideReturn) {
			// INVISIBLE rather than GONE, so the button still takes up its space.
			ivReturn.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Applies the adapter on every attach, so an adapter set before attach takes effect here.
		onAdapterChanged();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The timer is dropped here and is not restarted on a later attach; only another
		// showStatus call starts it again.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivReturn:
			// Return closes the hosting activity; in any other context the click does nothing.
			if (mContext instanceof Activity) {
				((Activity) mContext).finish();
			}
			break;
		}
	}

	public void setAgentName(String agentName) {

	}

	public void hideAgentName() {
	}

	public void hideReturn() {
		ivReturn.setVisibility(View.INVISIBLE);
	}
	
	public void hideStatus() {
		llStatus.setVisibility(View.GONE);
		// A cancelled Timer cannot schedule again, so it is dropped and showStatus makes a new one.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Reuses an existing Timer and creates a new Timer and handler only when none exists, as on
	 * the first call or after hideStatus.
	 */
	public void showStatus() {
		llStatus.setVisibility(View.VISIBLE);
		if (mTimer == null) {
			mTimerHandler = new TimerHandler(this);
			mTimer = new Timer();
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so the status refresh request starts from here, while
				// the UI update is passed to the handler through the empty message.
				if (mCheckIsValidForCallEnable) {
					checkIsValidForCall();
				}
				mTimerHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}

	public void setTitle(String module) {
		tvTitle.setVisibility(VISIBLE);
		tvTitle.setText(module);
	}
	
	public void setTitle(int resId) {
		setTitle(Utils.getString(resId));
	}

	private static class TimerHandler extends Handler {

		private CcHeader mHeader;
		
		TimerHandler(CcHeader header) {
			mHeader = header;
		}

		@Override
		public void handleMessage(Message msg) {
			// The message contents are ignored, and every message triggers a refresh. With the SIP
			// stack only a CallActivity host is updated. Otherwise the logged agent's validity
			// picks idle/green or busy/red, and nothing happens when no agent is logged in.
			super.handleMessage(msg);
			int statusIvResId;
			int colorTvResId;
			long dura;
			if (Config.isSipStack()) {
				if (mHeader.mContext instanceof CallActivity) {
					mHeader.refreshCallState();
				}
			} else {
				Agent agent = Agent.getLoggedAgent();
				if (agent != null) {
					if (agent.isValidForCall()) {
						statusIvResId = R.drawable.idle;
						colorTvResId = R.color.green;
					} else {
						statusIvResId = R.drawable.busy;
						colorTvResId = R.color.red;
					}
					// Elapsed time since the agent's current SIP status began. For example, a
					// start 65000 ms ago gives 65000 ms for formatDuration.
					dura = System.currentTimeMillis()
							- Agent.getLoggedAgent().getSipStatusStartTime();
					mHeader.setStatus(statusIvResId, dura, colorTvResId);
				}
			}
		}

	}

	private void refreshCallState() {
		int statusIvResId;
		int colorTvResId;
		long dura;
		statusIvResId = R.drawable.busy;
		colorTvResId = R.color.red;
		// Inside a call the header always shows busy/red, timed from the activity's state start.
		dura = System.currentTimeMillis()
				- ((CallActivity) mContext).getStateStartTime();
		setStatus(statusIvResId, dura, colorTvResId);
	}

	private void setStatus(int ivResId, long dura, int tvColorResId) {
		if (ivResId != mStatusIvResId) {
			ivStatus.setImageResource(ivResId);
			mStatusIvResId = ivResId;
		}
		tvDuration.setText(CallLogUtils.formatDuration(dura));
		// A zero colour id keeps the current text colour.
		if (tvColorResId != 0) {
			tvDuration.setTextColor(Utils.getColor(tvColorResId));
		}
	}
	
	public void enableCheckIsValidForCall() {
		mCheckIsValidForCallEnable = true;
		mHeartBeatTimes = 0;
	}
	
	void checkIsValidForCall() {
		// The post-increment tests the old count. Starting from 0, the refresh runs on ticks 0, 3,
		// 6 and so on. This is only reached after enableCheckIsValidForCall sets the flag.
		if (mHeartBeatTimes++ % CHECK_IS_VALID_FOR_CALL_DURATION == 0) {
			AgentUtils.refreshStatus(Config.mSipService);
		}
	}
	
	public void hideDuration() {
		tvDuration.setVisibility(View.GONE);
	}
	
	/**
	 * Gives the adapter a back-reference so notifyChanged can reach this header. The new settings
	 * apply only on attach or notifyChanged, not here.
	 */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mAdapter.setHeader(this);
	}
	
	public void onAdapterChanged() {
		if (mAdapter != null) {
			// The menu icon is only ever made visible here, so an adapter that later stops showing
			// the menu leaves it as it was.
			if (mAdapter.showMenu()) {
				ivMenuIcon.setVisibility(VISIBLE);
				ivMenuIcon.setOnClickListener(mAdapter.getMenuClickListener());
				ivMenuIcon.setImageResource(mAdapter.getMenuIconResId());
			} 

			// Only ivStatus is toggled here; the duration text and the timer stay governed by
			// showStatus and hideStatus.
			if (mAdapter.showStatus()) {
				ivStatus.setVisibility(VISIBLE);
			} else {
				ivStatus.setVisibility(View.GONE);
			}

			if (mAdapter.showTitle()) {
				tvTitle.setText(mAdapter.getTitle());
				tvTitle.setVisibility(VISIBLE);
			} else {
				tvTitle.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Default adapter with no status icon, no menu and the app name as title. Subclasses override
	 * what they need and call notifyChanged after changes.
	 */
	public static class Adapter {
		
		public CcHeader mHeader;
		
		public final void setHeader(CcHeader header) {
			mHeader = header;
		}
		
		public boolean showStatus() {
			return false;
		}
		
		public boolean showMenu() {
			return false;
		}
		
		public String getTitle() {
			return Utils.getString(R.string.app_name);
		}
		
		public OnClickListener getMenuClickListener() {
			return null;
		}

		public int getMenuIconResId() {
			return 0;
		}
		
		public boolean showTitle() {
			return true;
		}
		
		/**
		 * Needs setAdapter to have linked a header first, because mHeader is null before that.
		 */
		public void notifyChanged() {
			mHeader.onAdapterChanged();
		}
	}
	
}

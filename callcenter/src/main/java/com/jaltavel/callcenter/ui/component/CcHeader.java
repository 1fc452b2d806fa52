/*
 * Header bar shared by screens, showing a return button or an agent name, a module title, and a
 * live status row with an icon and elapsed time. Layout attributes set the agent name, the module
 * and whether the status row is shown. While the row is shown, a java.util.Timer fires every
 * second on its own thread and posts to TimerHandler, which runs on the thread that created it and
 * redraws through setStatus. The timer is cancelled by hideStatus or when the view is detached
 * from its window.
 */
package com.jaltavel.callcenter.ui.component;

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
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.utils.CallLogUtils;
import com.jaltavel.callcenter.ui.activity.CallActivity;
import com.jaltavel.callcenter.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CcHeader extends LinearLayout implements View.OnClickListener {
	@ViewInject(R.id.ivReturn)
	private ImageView ivReturn;
	@ViewInject(R.id.ivLogo)
	private ImageView ivLogo;
	
	@ViewInject(R.id.llAgent)
	private LinearLayout llAgent;
	@ViewInject(R.id.tvAgentName)
	private TextView tvAgentName;
	
	@ViewInject(R.id.llStatus)
	private LinearLayout llStatus;
	@ViewInject(R.id.ivStatus)
	private ImageView ivStatus;
	@ViewInject(R.id.tvDuration)
	private TextView tvDuration;
	
	@ViewInject(R.id.tvModule)
	private TextView tvModule;
	
	private Context mContext;
	
	private TimerHandler mTimerHandler = null;
	private Timer mTimer = null;
	private boolean mShowStatus = true;
	/**
	 * Last icon drawn, so setStatus reloads the image only when it changes. 0 means none has been
	 * drawn yet.
	 */
	private int mStatusIvResId = 0;
	
	public CcHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		
		View.inflate(mContext, R.layout.layout_header, this);
		setOrientation(VERTICAL);
		
		ViewUtils.inject(this);
		
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CcHeader);
		String agentName = a.getString(R.styleable.CcHeader_agent_name);
		String module = a.getString(R.styleable.CcHeader_module);
		mShowStatus = a.getBoolean(R.styleable.CcHeader_show_status, true);
		a.recycle();
		
		// Setting an agent name also hides the return button; see setAgentName.
		if(Utils.isNotNull(agentName)) {
			setAgentName(agentName);
		}
		if(Utils.isNotNull(module)) {
			setModule(module);
		}
		
		if(mShowStatus) {
			showStatus();
		} else {
			hideStatus();
		}
		ivReturn.setOnClickListener(this);
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the timer from posting once the view leaves the window. showStatus makes a new
		// timer if it is called again.
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ivReturn :
				// Return closes the host screen only when the context is an Activity.
				if(mContext instanceof Activity) {
					((Activity) mContext).finish();
				}
				break;
		}
	}
	
	public void setAgentName(String agentName) {
		llAgent.setVisibility(View.VISIBLE);
		// The agent name and the return button are not shown together, so showing the name hides
		// return.
		ivReturn.setVisibility(View.GONE);
		tvAgentName.setText(agentName);
	}
	
	public void hideAgentName() {
		llAgent.setVisibility(View.GONE);
	}
	
	public void hideReturn() {
		ivReturn.setVisibility(View.INVISIBLE);
	}
	
	public void hideStatus() {
		llStatus.setVisibility(View.GONE);
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	public void showStatus() {
		llStatus.setVisibility(View.VISIBLE);
		
		// A Timer cancelled by hideStatus or a detach is dropped, so a new one is made here.
		if(mTimerHandler == null) {
			// A no-argument Handler binds to the calling thread's Looper. When called from init,
			// that is the UI thread, so messages are handled there.
			mTimerHandler = new TimerHandler(this);
		}
		if(mTimer == null) {
			mTimer = new Timer();
		}
		// Refresh the status once per second
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread. Only the message crosses over, and the handler does
				// the view work.
				mTimerHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}
	
	public void setModule(String module) {
		tvModule.setVisibility(View.VISIBLE);
		tvModule.setText(module);
	}
	
	public void setModule(int resId) {
		setModule(Utils.getString(resId));
	}
	
	private static class TimerHandler extends Handler {
    	private CcHeader mHeader;
    	
    	TimerHandler(CcHeader header) {
    		this.mHeader = header;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    	    // In SIP stack mode, the header updates only on CallActivity; elsewhere it keeps its
    	    // last values.
    	    if(Config.isSipStack()) {
    	    	if(mHeader.mContext instanceof CallActivity) {
    	    		mHeader.refreshCallState();
    	    	}
    	    } else {
    	    	Agent agent = Agent.getLoggedAgent();
        		if(agent == null) {
        			return; // logged out: a screen left below has no agent to show
        		}
        		
        		int statusIvResId;
        		int colorTvResId;
        		// Green idle only when SIP is ACTIVE and the agent is IDLE. Any other combination
        		// shows red busy.
        		if(agent.getSipState() == Agent.SipState.ACTIVE && agent.getAgentState() == Agent.AgentState.IDLE) {
        			//If the agent is ACTIVE with sip AND is IDLE
        			statusIvResId = R.drawable.idle;
        			colorTvResId = R.color.green;
        		} else {
        			//Else, the agent is BUSY
        			statusIvResId = R.drawable.busy;
        			colorTvResId = R.color.red;
        		}
        		
        		// Time elapsed since the agent's SIP status began. Example: a start 65000 ms ago
        		// gives dura 65000, which CallLogUtils.formatDuration then formats.
        		long dura = System.currentTimeMillis() - Agent.getLoggedAgent().getSipStatusStartTime();
        		mHeader.setStatus(statusIvResId, dura, colorTvResId);
    	    }
    		
    	}
    }
	
	private void refreshCallState() {
		// The cast holds because the handler calls this only after checking that the context is a
		// CallActivity.
		CallActivity activity = (CallActivity) mContext;
		
		// During a call, the status is always busy and red, and the time counts from the
		// activity's state start.
		int resId = R.drawable.busy;
		long time = System.currentTimeMillis() - activity.getStateStartTime();
		int colorResId = R.color.red;
		
		setStatus(resId, time, colorResId);
	}
	
	private void setStatus(int resId, long time, int tvColorResid) {
		if(resId != mStatusIvResId) {
			ivStatus.setImageResource(resId);
			mStatusIvResId = resId;
		}
		tvDuration.setText(CallLogUtils.formatDuration(time));
		// A color id of 0 leaves the text color unchanged.
		if(tvColorResid != 0) {
			tvDuration.setTextColor(Utils.getColor(tvColorResid));
		}
	}
}

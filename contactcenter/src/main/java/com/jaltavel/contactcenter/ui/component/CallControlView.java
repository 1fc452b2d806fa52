/*
 * An in-call control panel that inflates its layout, injects its views and passes each button
 * press to the hosting context as a numeric action through dispatchTriggerEvent, together with the
 * session given to setCallSession. Mute and speaker each keep a local flag that picks which code
 * to send and which icon and colour to show. The touch listener only previews the opposite look
 * while the finger is down, and returns false so the click still fires. The DTMF pad fragment is
 * added at construction and then only shown or hidden, and its digits go to the same receiver's
 * onDtmf. The context must be an AbsFragmentActivity, and actions reach no one unless it also
 * implements IOnCallActionTrigger.
 */
package com.jaltavel.contactcenter.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.api.SipCallSession;
import com.normetix.ui.incall.IOnCallActionTrigger;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.net.NetMonitor;
import com.jaltavel.contactcenter.ui.activity.base.AbsFragmentActivity;
import com.jaltavel.contactcenter.ui.fragment.DialPadFragment;
import com.jaltavel.contactcenter.ui.view.ToastTextView;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CallControlView extends FrameLayout implements View.OnClickListener, DialPadFragment.OnNumberClick {
	
	/**
	 * Colour for a pressed or active option, while unTouchedColorResId is the resting colour. Both
	 * are resource ids and are resolved through Utils.getColor.
	 */
	static final int touchedColorResId = R.color.darkgreen;
	static final int unTouchedColorResId = R.color.green;

    /**
     * Period of the network ping timer in milliseconds: 5 * 1000 = 5000, so one check every five
     * seconds, with the first run immediately.
     */
    private static final long MONITOR_INTERVAL = 5 * 1000;
    /**
     * Ping delay above which the network notice is shown: a delay of 150 shows it, while 100 or
     * less hides it.
     */
    private static final double MAX_GOOD_NET_DELAY = 100;
	
	@ViewInject(R.id.llAnswerReject)
	private LinearLayout llAnswerReject;
	@ViewInject(R.id.llHangup)
	private LinearLayout llHangup;
	@ViewInject(R.id.ivHangup)
	private ImageView ivHangup;
	@ViewInject(R.id.llOptions)
	private LinearLayout llOptions;
	@ViewInject(R.id.llNumbersPad)
	private LinearLayout llNumbersPad;
	@ViewInject(R.id.flDtmfPad)
	private FrameLayout flDtmfPad;
	@ViewInject(R.id.llHandsfree)
	private LinearLayout llHandsfree;
	@ViewInject(R.id.tvHandsfree)
	private TextView tvHandsfree;
	@ViewInject(R.id.ivHandsfree)
	private ImageView ivHandsfree;
	@ViewInject(R.id.llDtmfPad)
	private LinearLayout llDtmfPad;
	@ViewInject(R.id.tvDtmfPad)
	private TextView tvDtmfPad;
	@ViewInject(R.id.ivDtmfPad)
	private ImageView ivDtmfPad;
	@ViewInject(R.id.tvHideDtmfPad)
	private TextView tvHideDtmfPad;
	@ViewInject(R.id.ivMute)
	private ImageView ivMute;
	@ViewInject(R.id.llMute)
	private LinearLayout llMute;
	@ViewInject(R.id.tvMute)
	private TextView tvMute;
	@ViewInject(R.id.ivAnswer)
	private ImageView ivAnswer;
	@ViewInject(R.id.ivReject)
	private ImageView ivReject;

	@ViewInject(R.id.ttvNetStatus)
	private ToastTextView ttvNetStatus;

	private Context mContext;

	/**
	 * isMute and useSpeaker mirror what the last click asked for. Both start false and change only
	 * in onClick, never from the call session.
	 */
	private boolean isMute = false;
	private boolean useSpeaker = false;

	private IOnCallActionTrigger mOnCallActionTrigger;
	/**
	 * Sent along with every action. It stays null until setCallSession is called and is passed on
	 * as is.
	 */
	private SipCallSession mCurrentCall;
	private DialPadFragment fragDtmfPad;
    private Timer mMonitorTimer;

	public CallControlView(Context context) {
		super(context);
		init(context);
	}

	public CallControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// A context that does not implement the trigger interface leaves mOnCallActionTrigger
		// null, so button actions then only change the local UI.
		if (mContext instanceof IOnCallActionTrigger) {
			mOnCallActionTrigger = (IOnCallActionTrigger) mContext;
		}
		// Inflating must come before inject, because inject looks up the annotated ids inside the
		// views just added to this layout.
		View.inflate(mContext, R.layout.layout_call_control, this);
		ViewUtils.inject(this);
		llHandsfree.setOnClickListener(this);
		ivHangup.setOnClickListener(this);
		llMute.setOnClickListener(this);
		ivAnswer.setOnClickListener(this);
		ivReject.setOnClickListener(this);
		// These three options get both a touch listener for the pressed look and a click listener
		// for the action.
		llHandsfree.setOnTouchListener(mOnTouchListener);
		llMute.setOnTouchListener(mOnTouchListener);
		llDtmfPad.setOnTouchListener(mOnTouchListener);
		llDtmfPad.setOnClickListener(this);
		tvHideDtmfPad.setOnClickListener(this);
		// The fragment goes into flDtmfPad, which stays hidden until showDtmfPad makes it visible.
		// It replaces a pad that the system restored there without this listener.
		fragDtmfPad = new DialPadFragment(this);
		((AbsFragmentActivity) mContext).getSupportFragmentManager().beginTransaction()
			.replace(R.id.flDtmfPad, fragDtmfPad).commit();
	}

	/**
	 * Forwards the action code and the current session, which may be null, to the trigger when one
	 * exists.
	 */
	private void dispatchTriggerEvent(int whichHandle) {
		if (mOnCallActionTrigger != null) {
			mOnCallActionTrigger.onTrigger(whichHandle, mCurrentCall);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llMute:
			// The code and the look are chosen from the state before the click. When muted it
			// sends 6 and restores the plain icon; otherwise it sends 5 with the focused icon.
			// isMute is flipped afterwards, so the next click sends the other code.
			if (isMute) {
				dispatchTriggerEvent(6);
				ivMute.setImageResource(R.drawable.mute_unfocused);
				tvMute.setTextColor(Utils.getColor(R.color.green));
				tvMute.setText(R.string.mute);
			} else {
				dispatchTriggerEvent(5);
				ivMute.setImageResource(R.drawable.mute_focused);
				tvMute.setTextColor(Utils.getColor(R.color.darkgreen));
				tvMute.setText(R.string.no_mute);
			}
			isMute = !isMute;
			break;
		case R.id.llHandsfree:
			// Same pattern for the speaker: it sends 10 when useSpeaker was true and 9 when it was
			// false, then the flag flips.
			if (useSpeaker) {
				dispatchTriggerEvent(10);
				ivHandsfree.setImageResource(R.drawable.handsfree_unfocused);
				tvHandsfree.setTextColor(Utils.getColor(R.color.green));
				tvHandsfree.setText(R.string.handsfree);
			} else {
				dispatchTriggerEvent(9);
				ivHandsfree.setImageResource(R.drawable.handsfree_focused);
				tvHandsfree.setTextColor(Utils.getColor(R.color.darkgreen));
				tvHandsfree.setText(R.string.no_handsfree);
			}
			useSpeaker = !useSpeaker;
			break;
		case R.id.llDtmfPad:
			showDtmfPad();
			break;
		case R.id.ivHangup:
			dispatchTriggerEvent(1);
			break;
		case R.id.ivAnswer:
			dispatchTriggerEvent(2);
			break;
		case R.id.ivReject:
			dispatchTriggerEvent(4);
			break;
		case R.id.tvHideDtmfPad:
			hideDtmfPad();
			break;
		}
	}
	
	/**
	 * Replaces the session sent with later actions and at once re-picks which button row is
	 * visible.
	 */
	public void setCallSession(SipCallSession callSession) {
		mCurrentCall = callSession;
		updateUIFromCall();
	}

	private void updateUIFromCall() {
		if (mCurrentCall != null) {
			// Only an incoming call in state 3 shows the answer/reject row; any other state,
			// including every outgoing call, shows the hang-up row. A null session leaves both
			// rows as they were.
			if (mCurrentCall.isIncoming() && mCurrentCall.getCallState() == 3) {
				llAnswerReject.setVisibility(VISIBLE);
				llHangup.setVisibility(GONE);
			} else {
				llAnswerReject.setVisibility(GONE);
				llHangup.setVisibility(VISIBLE);
			}

		}
	}

	@SuppressLint("ClickableViewAccessibility") 
	private OnTouchListener mOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.llMute:
				touchLlMute(event);
				break;
			case R.id.llHandsfree:
				touchLlHandsfree(event);
				break;
			case R.id.llDtmfPad:
				touchLlDtmf(event);
				break;
			}
			return false;
		}

	};

	private void touchLlMute(MotionEvent event) {
		// The icon normally follows isMute, but while the finger is down or moving it shows the
		// opposite state. Example: when unmuted, pressing shows mute_focused; on release it falls
		// back to mute_unfocused, and then onClick switches to the muted look.
		boolean isTouched = isMute;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			isTouched = !isMute;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		
		int ivResId;
		int tvColorResId;
		if (isTouched) {
			ivResId = R.drawable.mute_focused;
			tvColorResId = touchedColorResId;
		} else {
			ivResId = R.drawable.mute_unfocused;
			tvColorResId = unTouchedColorResId;
		}
		ivMute.setImageResource(ivResId);
		tvMute.setTextColor(Utils.getColor(tvColorResId));
	}

	private void touchLlDtmf(MotionEvent event) {
		// Zero marks an action not handled here, such as a second pointer, so nothing changes for
		// it. The pad option has no on/off state, so press and release just switch between the
		// focused and plain looks.
		int textColorResId = 0;
		int drawableResId = 0;
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            textColorResId = touchedColorResId;
            drawableResId = R.drawable.dtmf_pad_focused;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            textColorResId = unTouchedColorResId;
            drawableResId = R.drawable.dtmf_pad_unfocused;
            break;
        }
        if (drawableResId != 0) {
        	tvDtmfPad.setTextColor(Utils.getColor(textColorResId));
        	ivDtmfPad.setImageResource(drawableResId);
        }
	}

	private void touchLlHandsfree(MotionEvent event) {
		// Same press preview as touchLlMute, but based on useSpeaker.
		boolean isTouched = useSpeaker;
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouched = !useSpeaker;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        
        int ivResId;
        int tvColorResId;
        if(isTouched) {
            ivResId = R.drawable.handsfree_focused;
            tvColorResId = touchedColorResId;
        } else {
            ivResId = R.drawable.handsfree_unfocused;
            tvColorResId = unTouchedColorResId;
        }
        ivHandsfree.setImageResource(ivResId);
		tvHandsfree.setTextColor(Utils.getColor(tvColorResId));
	}

	/**
	 * The options row and the pad swap places. The fragment stays attached in both states, so
	 * showing and hiding needs no fragment transaction.
	 */
	private void showDtmfPad() {
		llOptions.setVisibility(GONE);
		tvHideDtmfPad.setVisibility(VISIBLE);
		flDtmfPad.setVisibility(VISIBLE);
	}

	private void hideDtmfPad() {
		llOptions.setVisibility(VISIBLE);
		tvHideDtmfPad.setVisibility(GONE);
		flDtmfPad.setVisibility(GONE);
	}

	@Override
	public void onNumberClick(String number) {
		// Each digit from the pad goes straight to the trigger's onDtmf rather than through
		// dispatchTriggerEvent.
		mOnCallActionTrigger.onDtmf(number);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Pings on the Timer's background thread every MONITOR_INTERVAL, starting at once. Each call
     * creates a new Timer held in mMonitorTimer.
     */
    private void startMonitorNetwork() {
        mMonitorTimer = new Timer();
        mMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                double delay = NetMonitor.pingHost("203.0.113.20");
                if (delay > MAX_GOOD_NET_DELAY) {
                    ttvNetStatus.show();
                } else {
                    ttvNetStatus.hide();
                }
            }
        }, 0, MONITOR_INTERVAL);
    }

    private void stopMonitorNetwork() {
        // Needs startMonitorNetwork to have run first, because mMonitorTimer is null until then.
        mMonitorTimer.cancel();
    }

    /**
     * Only swaps the reject and hang-up images; their click listeners stay in place.
     */
    public void disableHangupButton() {
		ivReject.setImageResource(R.drawable.hangup_disabled);
		ivHangup.setImageResource(R.drawable.hangup_disabled);
	}
}

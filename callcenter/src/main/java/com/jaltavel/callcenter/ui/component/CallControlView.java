/*
 * In-call control bar offering mute, speakerphone, hang-up, and answer or reject for an incoming
 * call. Clicks become numeric action codes, which are handed with the current SipCallSession to
 * the hosting Context when it implements IOnCallActionTrigger. The view keeps its own mute and
 * speaker flags. A touch listener previews the toggled look while a button is pressed, and the
 * click then flips the flag and sets the final look. setCallSession chooses between the
 * answer/reject row and the hang-up button.
 */
package com.jaltavel.callcenter.ui.component;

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
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.utils.Utils;

public class CallControlView extends FrameLayout implements View.OnClickListener {
	private Context mContext;
	private SipCallSession mCurrentCall;
	private IOnCallActionTrigger mOnCallActionTrigger;
	
	@ViewInject(R.id.llNumbersPad)
	private LinearLayout llNumbersPad;
	@ViewInject(R.id.llOptions)
	private LinearLayout llOptions;
	@ViewInject(R.id.llMute)
	private LinearLayout llMute;
	@ViewInject(R.id.ivMute)
	private ImageView ivMute;
	@ViewInject(R.id.tvMute)
	private TextView tvMute;
	@ViewInject(R.id.llHandsfree)
	private LinearLayout llHandsfree;
	@ViewInject(R.id.ivHandsfree)
	private ImageView ivHandsfree;
	@ViewInject(R.id.tvHandsfree)
	private TextView tvHandsfree;
	@ViewInject(R.id.llHangup)
	private LinearLayout llHangup;
	@ViewInject(R.id.ivHangup)
	private ImageView ivHangup;
	@ViewInject(R.id.llAnswerReject)
	private LinearLayout llAnswerReject;
	@ViewInject(R.id.ivAnswer)
	private ImageView ivAnswer;
	@ViewInject(R.id.ivReject)
	private ImageView ivReject;

	/**
	 * Local state only: it starts off and is changed only by clicks here, never read back from the
	 * call.
	 */
	private boolean isMute = false;
	private boolean useSpeaker = false;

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
		// When the host does not implement the interface, clicks still change the look but no
		// action is dispatched.
		if(mContext instanceof IOnCallActionTrigger) {
			mOnCallActionTrigger = (IOnCallActionTrigger) mContext;
		}
		
		View.inflate(mContext, R.layout.layout_call_control, this);
		ViewUtils.inject(this);
		
		llHandsfree.setOnClickListener(this);
		ivHangup.setOnClickListener(this);
		llMute.setOnClickListener(this);
		ivAnswer.setOnClickListener(this);
		ivReject.setOnClickListener(this);
		
		// These two rows have both touch and click listeners. The touch listener returns false, so
		// the click still fires after release.
		llHandsfree.setOnTouchListener(mOnTouchListener);
		llMute.setOnTouchListener(mOnTouchListener);
	}
	
	private void dispatchTriggerEvent(int whichHandle) {
		// mCurrentCall may still be null if setCallSession has not been called yet, and it is
		// passed on as is.
		if(mOnCallActionTrigger != null) {
			mOnCallActionTrigger.onTrigger(whichHandle, mCurrentCall);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())  {
			// The code sent depends on the flag before it is flipped: 6 goes out while muted and 5
			// while not. The flip at the end makes the next click send the other one.
			case R.id.llMute :
				//Mute
				if(isMute) {
					//If it's already mute, set it not mute
					dispatchTriggerEvent(6);
					ivMute.setImageResource(R.drawable.mute_unfocused);
					tvMute.setTextColor(Utils.getColor(R.color.green));
				} else {
					//Else, set it mute
					dispatchTriggerEvent(5);
					ivMute.setImageResource(R.drawable.mute_focused);
					tvMute.setTextColor(Utils.getColor(R.color.darkgreen));
				}
				// Flipped after the dispatch. The touch listener's ACTION_UP has already redrawn
				// the old look, which the lines above then replace with the new one.
				isMute = !isMute;
				
				break;
			case R.id.llHandsfree :
				//Dial using speaker
				if(useSpeaker) {
					dispatchTriggerEvent(10);
					ivHandsfree.setImageResource(R.drawable.handsfree_unfocused);
					tvHandsfree.setTextColor(Utils.getColor(R.color.green));
				} else {
					dispatchTriggerEvent(9);
					ivHandsfree.setImageResource(R.drawable.handsfree_focused);
					tvHandsfree.setTextColor(Utils.getColor(R.color.darkgreen));
				}
				// Same pattern as mute: 10 is sent while the speaker is on and 9 while it is off,
				// then the flag flips.
				useSpeaker = !useSpeaker;
				break;
			case R.id.ivHangup :
				//Hang up the call
				dispatchTriggerEvent(1);
				break;
			case R.id.ivAnswer :
				//Answer the incoming call
				dispatchTriggerEvent(2);
				break;
			case R.id.ivReject :
				//Reject the incoming call
				dispatchTriggerEvent(4);
				break;
		}
	}
	
	public void setCallSession(SipCallSession callSession) {
		mCurrentCall = callSession;
		updateUIFromCall();
	}
	
	private void updateUIFromCall() {
		// A null session leaves both rows as they were.
		if(mCurrentCall != null) {
			// Answer and reject are offered only for an incoming call whose state code equals 3.
			// Any other call shows hang-up instead.
			if(mCurrentCall.isIncoming() && mCurrentCall.getCallState() == 3) {
				llAnswerReject.setVisibility(View.VISIBLE);
				llHangup.setVisibility(View.GONE);
			} else {
				llAnswerReject.setVisibility(View.GONE);
				llHangup.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(v.getId()) {
				case R.id.llMute :
					touchLlMute(event);
					break;
				case R.id.llHandsfree :
					touchLlHandsfree(event);
					break;
			}
			return false;
		}
	};
	
	/**
	 * Chooses the look to draw for a touch event without changing isMute. While the finger is down
	 * or moving, it shows the opposite of the current state, and on release or cancel it shows the
	 * current state again. Example: when unmuted, pressing shows mute_focused in dark green, and
	 * lifting restores mute_unfocused before onClick sets the muted look. Any other action keeps
	 * the current state.
	 */
	private void touchLlMute(MotionEvent event) {
		boolean mute = isMute;
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_CANCEL :
				mute = isMute;
				break;
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_MOVE :
				if(isMute) {
					mute = false;
				} else {
					mute = true;
				}
				break;
			case MotionEvent.ACTION_UP :
				mute = isMute;
				break;
		}
		int ivResId;
		int tvColorResId;
		if(mute) {
			ivResId = R.drawable.mute_focused;
			tvColorResId = R.color.darkgreen;
		} else {
			ivResId = R.drawable.mute_unfocused;
			tvColorResId = R.color.green;
		}
		
		ivMute.setImageResource(ivResId);
		tvMute.setTextColor(Utils.getColor(tvColorResId));
	}
	
	/**
	 * Same preview logic as touchLlMute, driven by useSpeaker and the handsfree images.
	 */
	private void touchLlHandsfree(MotionEvent event) {
		boolean speaker = useSpeaker;
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_CANCEL :
				speaker = useSpeaker;
				break;
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_MOVE :
				if(useSpeaker) {
					speaker = false;
				} else {
					speaker = true;
				}
				break;
			case MotionEvent.ACTION_UP :
				speaker = useSpeaker;
				break;
		}
		int ivResId;
		int tvColorResId;
		if(speaker) {
			ivResId = R.drawable.handsfree_focused;
			tvColorResId = R.color.darkgreen;
		} else {
			ivResId = R.drawable.handsfree_unfocused;
			tvColorResId = R.color.green;
		}
		
		ivHandsfree.setImageResource(ivResId);
		tvHandsfree.setTextColor(Utils.getColor(tvColorResId));
	}
}

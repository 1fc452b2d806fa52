/*
 * Shows and drives one SIP call screen. It binds to SipService for an ISipService handle, takes
 * the call session from the launching intent's "call_info" extra, and then follows that call
 * through CALL_CHANGED and MEDIA_CHANGED broadcasts. Each session goes through setCallSession,
 * which stores it in static fields shared by all instances, restarts the state timer on a real
 * state change, and posts to CallStateHandler so updateUIFromCall runs on the main thread. User
 * actions arrive through onTrigger and onDtmf and are forwarded to the service by call id. Ending
 * goes through finishCall, which shows the finished title and closes the screen after
 * FINISH_CALL_WAIT_TIME.
 */
package com.jaltavel.contactcenter.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;
import com.normetix.ui.incall.CallProximityManager;
import com.normetix.ui.incall.IOnCallActionTrigger;
import com.normetix.ui.incall.locker.ScreenLocker;
import com.normetix.utils.keyguard.KeyguardWrapper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.ui.activity.base.AbsActivity;
import com.jaltavel.contactcenter.ui.component.CallControlView;
import com.jaltavel.contactcenter.ui.component.CcHeader;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.Timer;

/**
 * call page
 *
 */
public class CallActivity extends AbsActivity implements View.OnClickListener, IOnCallActionTrigger,
		CallProximityManager.ProximityDirector {

	/**
	 * Fields marked ViewInject stay null until ViewUtils.inject runs in onCreate, so nothing may
	 * touch them before that call.
	 */
	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;
	@ViewInject(R.id.tvName)
	private TextView tvName;
	@ViewInject(R.id.tvNumber)
	private TextView tvNumber;
	@ViewInject(R.id.cvCallControl)
	private CallControlView cvCallControl;
	@ViewInject(R.id.llOptions)
	private LinearLayout llOptions;
	@ViewInject(R.id.llNumbersPad)
	private LinearLayout llNumbersPad;
	@ViewInject(R.id.tvDtmf)
	private TextView tvDtmf;
	@ViewInject(R.id.tvDuration)
	private TextView tvDuration;
	@ViewInject(R.id.slOverlay)
	private ScreenLocker slOverlay;

	private Timer mTimer;
	private CallStateHandler mCallStateHandler;
	private CallStateReceiver mCallStateReceiver;
	/**
	 * Lock for the service lookup in getActiveCall and for mLastMediaState, which the receiver
	 * compares and replaces; setCallSession uses the CallActivity class lock instead.
	 */
	private Object mMutex = new Object();

	/**
	 * Static, so the session and mStateStartTime are shared by every instance; setCallSession
	 * writes them under the class lock, and onDestroy clears the session and resets the time.
	 */
	private static SipCallSession mCurrentCallSession = null;
	/**
	 * Starts empty, so the first non-empty parsed number differs and fills the labels in
	 * updateUIFromCall.
	 */
	private String mNumber = "";// 号码
	private boolean mServiceConnected = false;
	private MediaState mLastMediaState = null;
	private boolean mUseAutoDetectSpeaker = false;
	/**
	 * Null until onServiceConnected; the receiver ignores broadcasts while it is null, and the
	 * action and DTMF paths check it before each call.
	 */
	private ISipService mService;

	private static long mStateStartTime = System.currentTimeMillis();
	private final static String STATE_START_TIME_KEY = "state_start_time";

	private CallProximityManager mProximityManager;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ISipService.Stub.asInterface(service);
			mServiceConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceConnected = false;
		}
	};

	private KeyguardWrapper mKeyguardManager;

	public static final String NUMBER_KEY = "number";
	public static final String EXTRA_IS_RETURN = "is_return";

	/**
	 * Window brightness at creation; a negative value is the window default with no override,
	 * which lockScreen and unlockScreen both test.
	 */
	private float mInitialScreenBrightness;
	/**
	 * Milliseconds between finishCall and the actual finish, so the finished title stays visible
	 * for 1.5 seconds.
	 */
	private static final long FINISH_CALL_WAIT_TIME = 1500;// 挂断后等待的时间

	public static final int MSG_UPDATE_UI_CALL = 1;// 更新界面
	public static final int MSG_UPDATE_UI_MEDIA = 2;
	public static final int MSG_UPDATE_UI_ZRTP = 3;
	public static final int MSG_CALL_FINISHED = 4;// 已挂断

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		ViewUtils.inject(this);

		// Binding is asynchronous, so init below runs while mService is still null.
		bindService(new Intent(this, SipService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		mCallStateHandler = new CallStateHandler(this);
		// The receiver registers itself in its constructor, so it has to be created after the
		// handler it posts to.
		mCallStateReceiver = new CallStateReceiver();

		slOverlay.setActivity(this);
		mProximityManager = new CallProximityManager(this, this, slOverlay);
		mProximityManager.startTracking();

		mKeyguardManager = KeyguardWrapper.getKeyguardManager(this);
		// Read before lockScreen changes the window, so it keeps the brightness the window started
		// with.
		mInitialScreenBrightness = getWindow().getAttributes().screenBrightness;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Announces that the call screen was created.
		sendBroadcast(new Intent("com.jaltavel.contactcenter.action.ACTION_CALL_LAUNCHED_SUCCESS"));

		init(getIntent());
	}

	private void init(Intent intent) {
		// Without call_info, for example when buildIntent could not reach the service, the screen
		// shows an error and closes.
		SipCallSession sipCall = intent.getParcelableExtra("call_info");
		if (sipCall == null) {
			Utils.toast(R.string.error_appears);
			finish();
		} else {
			// Outgoing calls dim the screen at once; incoming ones are dimmed only when
			// setCallSession sees state 5 and calls onCallConfirmed.
			if (!sipCall.isIncoming()) {
				lockScreen();
			}
			setCallSession(sipCall);
			chHeader.hideAgentName();
			chHeader.hideReturn();
			updateUIFromCall();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents from buildIntent carry EXTRA_IS_RETURN true and only bring this screen forward;
		// any other intent reloads the call session it carries.
		boolean isReturn = intent.getBooleanExtra(EXTRA_IS_RETURN, false);
		if (!isReturn) {
			init(intent);
		}
	}

	public static void startActivity(Context context, String number) {
		Intent intent = buildIntent(context);
		intent.putExtra(NUMBER_KEY, number);
		context.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mKeyguardManager.unlock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mKeyguardManager.lock();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed, so it never leaves the call screen.
		case KeyEvent.KEYCODE_BACK:// 后退键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * NEW_TASK lets a non-activity context start the screen. If the service lookup throws, the
	 * intent has no call_info, and a newly created screen then toasts and finishes in init.
	 */
	public static Intent buildIntent(Context context) {
		Intent intent = new Intent(context, CallActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Brings the screen of the call in progress forward, as the main screen's banner does.
		intent.putExtra(EXTRA_IS_RETURN, true);
		try {
			intent.putExtra("call_info", Config.mSipService.getActiveCallInProgress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return intent;
	}

	public static void startActivity(Context context) {
		Intent intent = buildIntent(context);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// One unregisterReceiver call removes the receiver from all three filters it was
		// registered with.
		unbindService(mServiceConnection);
		unregisterReceiver(mCallStateReceiver);
		// Clearing the static session makes the next instance treat its first session as new,
		// which restarts the timer in setCallSession.
		mCurrentCallSession = null;
		mStateStartTime = System.currentTimeMillis();
		mProximityManager.stopTracking();
	}

	/**
	 * Returns null when the service call throws a RemoteException.
	 */
	private SipCallSession getActiveCall() {
		synchronized (mMutex) {
			SipCallSession call = null;
			try {
				call = mService.getActiveCallInProgress();
			} catch (RemoteException e) {
			}
			return call;
		}
	}

	private void onCallFinished() {
		finish();
	}

	@Override
	public void onTrigger(int whichAction, SipCallSession call) {

		// Actions that need a valid call
		if (whichAction == 2 || whichAction == 4 || whichAction == 3 || whichAction == 1
				|| whichAction == 11 || whichAction == 12
				|| whichAction == 17
				|| whichAction == 18
				|| whichAction == 19
				|| whichAction == 15
				|| whichAction == 16
				|| whichAction == 20 || whichAction == 21) {
			// A guarded action with no call ends the screen; call id -1 makes it a no-op. Codes
			// 11, 15, 16 and 19 pass this guard but have no case below, so they only restart the
			// proximity timer.
			if (call == null) {
				finishCall();
				return;
			} else if (call.getCallId() == -1) {
				return;
			}
		}

		// Any action that gets this far counts as activity for the proximity manager.
		mProximityManager.restartTimer();

		switch (whichAction) {
		// Hangs up with code 0, then starts the finish sequence even without a service; finishCall
		// is skipped when hangup throws.
		case 1:
		case 4: {
			try {
				if (mService != null) {
					mService.hangup(call.getCallId(), 0);
				}
				finishCall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 2: {
			try {
				if (mService != null) {
					boolean holdOthers = false;
					// A call that is not yet confirmed is being answered while another may be
					// active.
					if (call.isBeforeConfirmed()) {
						// Hold the current call once the unconfirmed incoming
						// call is answered
						holdOthers = true;

					}
					mService.answer(call.getCallId(), 200);
					// Example: call A is in state 5 and not locally held, and unconfirmed call B
					// is answered, so A is put on hold; the id check stops B from holding itself.
					if (holdOthers
							&& mCurrentCallSession != null
							&& mCurrentCallSession.getCallState() == 5
							&& !mCurrentCallSession.isLocalHeld()
							&& mCurrentCallSession.getCallId() != call.getCallId()
							// Double check that we are not looking at the same
							// call
					) {
						mService.hold(mCurrentCallSession.getCallId());
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 3: {
			try {
				if (mService != null) {
					// Rejecting uses code 486 where a plain hangup uses 0.
					mService.hangup(call.getCallId(), 486);
				}
				finishCall();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 5:
		case 6: {
			try {
				if (mService != null) {
					// Action 5 mutes and 6 unmutes; the pairs 7/8 and 9/10 switch Bluetooth and
					// the speaker the same way.
					mService.setMicrophoneMute(whichAction == 5);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 7:
		case 8: {
			try {
				if (mService != null) {
					mService.setBluetoothOn(whichAction == 7);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			break;

		case 9:
		case 10: {
			try {
				if (mService != null) {
					// A manual speaker choice turns automatic speaker detection off.
					mUseAutoDetectSpeaker = false;
					mService.setSpeakerphoneOn(whichAction == 9);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}

		case 12: {
			try {
				if (mService != null) {
					// Media status 2 or 0 sends a reinvite; any other status puts the call on
					// hold.
					if (call.getMediaStatus() == 2
							|| call.getMediaStatus() == 0) {
						// Un hold call
						mService.reinvite(call.getCallId(), true);
					} else {
						mService.hold(call.getCallId());
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 17: {
			try {
				if (mService != null) {
					mService.startRecording(call.getCallId(), 3);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 18: {
			try {
				if (mService != null) {
					mService.stopRecording(call.getCallId());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 20:
		case 21: {
			try {
				if (mService != null) {
					Bundle extras = new Bundle();
					// 20 turns video on and 21 turns it off, both through the same option key.
					extras.putBoolean("opt_call_video", whichAction == 20);
					mService.updateCallOptions(call.getCallId(), extras);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 23: {
			try {
				if (mService != null) {
					mService.zrtpSASRevoke(call.getCallId());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		case 22: {
			try {
				if (mService != null) {
					mService.zrtpSASVerified(call.getCallId());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}

		}
	}

	@Override
	public void onDisplayVideo(boolean isVideoConf) {
	}

	/**
	 * Built in onCreate with the no-argument Handler constructor, so it uses the main thread's
	 * looper and every update it dispatches runs on the UI thread.
	 */
	private static class CallStateHandler extends Handler {

		private CallActivity mActivity;

		private CallStateHandler(CallActivity activity) {
			super();
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_UPDATE_UI_CALL:
				mActivity.updateUIFromCall();
				break;
			case MSG_UPDATE_UI_MEDIA:
				mActivity.updateUIFromMedia();
				break;
			case MSG_UPDATE_UI_ZRTP:
				mActivity.updateUIFromZRTP();
				break;
			case MSG_CALL_FINISHED:
				mActivity.onCallFinished();
				break;
			}
		}
	}

	private void updateUIFromCall() {
		if (mCurrentCallSession == null) {
			finishCall();
		} else {
			String number = SipUtils.parseSipUri(mCurrentCallSession.getRemoteContact());
			// Labels are refreshed only when the parsed number changes, so the contact lookup runs
			// once per number.
			if (!mNumber.equals(number)) {
				mNumber = number;
				tvNumber.setText(mNumber);
				String name = ContactUtils.queryNameByNum(number, this);
				if (Utils.isNotNull(name)) {
					tvName.setText(name);
					tvName.setVisibility(View.VISIBLE);
				} else {
					tvName.setVisibility(View.GONE);
				}
			}
			// States 1 and 3 share a title chosen by call direction, 5 shows talking, 6, 0 and -1
			// start the finish sequence, and any other state leaves the title as it is.
			int state = mCurrentCallSession.getCallState();
			switch (state) {
			case 1: {
				if (mCurrentCallSession.isIncoming()) {
					chHeader.setTitle(R.string.income_call);
				} else {
					chHeader.setTitle(R.string.calling_);
				}
				break;
			}
			case 5:
				chHeader.setTitle(R.string.talking);
				break;
			case 3:
				if (mCurrentCallSession.isIncoming()) {
					chHeader.setTitle(R.string.income_call);
				} else {
					chHeader.setTitle(R.string.calling_);
				}
				break;
			case 6:
			case 0:
			case -1:
				finishCall();
				break;
			default:
				break;
			}
		}
	}

	private void onCallConfirmed() {
		lockScreen();
	}

	private void updateUIFromMedia() {
	}

	private void updateUIFromZRTP() {
	}

	public long getStateStartTime() {
		return mStateStartTime;
	}

	/**
	 * Returns -1 with no session, the same value updateUIFromCall treats as finished.
	 */
	public int getCallState() {
		int state = -1;
		if (mCurrentCallSession != null) {
			state = mCurrentCallSession.getCallState();
		}
		return state;
	}

	/**
	 * A null session always posts an update, which then ends the screen. The first session starts
	 * the timer. A move from 1 to 3 keeps the timer and posts nothing; any other real change
	 * restarts it. Example: 1 to 3 keeps the time, then 3 to 5 resets it, dims the screen through
	 * onCallConfirmed and posts an update.
	 */
	private void setCallSession(SipCallSession callSession) {
		synchronized (CallActivity.class) {
			boolean needInvalidate = false;
			if (callSession == null) {
				needInvalidate = true;
			} else if (mCurrentCallSession == null) {
				mStateStartTime = System.currentTimeMillis();
				needInvalidate = true;
			} else if (mCurrentCallSession.getCallState() != callSession.getCallState()
					&& (mCurrentCallSession.getCallState() != 1
							|| callSession.getCallState() != 3)) {
				// The call state has changed, restart the elapsed time
				mStateStartTime = System.currentTimeMillis();
				needInvalidate = true;
				if (callSession.getCallState() == 5) {
					onCallConfirmed();
				}
			}
			mCurrentCallSession = callSession;
			// The control view gets the latest session even when no redraw is posted.
			cvCallControl.setCallSession(mCurrentCallSession);
			if (needInvalidate) {
				mCallStateHandler.sendEmptyMessage(MSG_UPDATE_UI_CALL);
			}
		}
	}

	@Override
	public boolean shouldActivateProximity() {
		return true;
	}

	@Override
	public void onProximityTrackingChanged(boolean acquired) {
	}

	private class CallStateReceiver extends BroadcastReceiver {

		/**
		 * Three separate registrations on one receiver, one for each broadcast action.
		 */
		private CallStateReceiver() {
			registerReceiver(this, new IntentFilter("com.normetix.service.CALL_CHANGED"));
			registerReceiver(this, new IntentFilter("com.normetix.service.MEDIA_CHANGED"));
			registerReceiver(this, new IntentFilter("com.normetix.service.SHOW_SAS"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mService != null) {
				String action = intent.getAction();
				if ("com.normetix.service.CALL_CHANGED".equals(action)) {
					// Only follow updates of the current call
					final SipCallSession call = intent.getParcelableExtra("call_info");
					// Broadcasts about other calls are dropped; with no current session, the first
					// call seen is adopted.
					if (call != null && (mCurrentCallSession == null || mCurrentCallSession.getCallId() == call.getCallId())) {
						setCallSession(call);
					}

				} else if ("com.normetix.service.MEDIA_CHANGED".equals(action)) {
					try {
						MediaState mediaState = mService.getCurrentMediaState();
						synchronized (mMutex) {
							// An update is posted only when the media state differs from the last
							// one seen.
							if (!mediaState.equals(mLastMediaState)) {
								mLastMediaState = mediaState;
								mCallStateHandler.sendEmptyMessage(MSG_UPDATE_UI_MEDIA);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				} else if ("com.normetix.service.SHOW_SAS".equals(action)) {
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_START_TIME_KEY, mStateStartTime);
	}

	/**
	 * Polls the service and calls setCallSession only on a different call id or state; with no
	 * service or no active call it passes null, which ends the screen through updateUIFromCall.
	 */
	private void checkCallState() {
		if (mService == null) {
			setCallSession(null);
		} else {
			SipCallSession call = getActiveCall();
			if (call == null) {
				setCallSession(null);
			} else if (call.getCallId() != mCurrentCallSession.getCallId()) {
				setCallSession(call);
			} else if (call.getCallState() != mCurrentCallSession.getCallState()) {
				setCallSession(call);
			}
		}
	}

	/**
	 * 挂断后结束
	 */
	private void finishCall() {
		// The end is shown right away, and the delayed MSG_CALL_FINISHED then finishes the
		// activity; each call here posts its own delayed message.
		chHeader.setTitle(R.string.call_finish);
		cvCallControl.disableHangupButton();
		chHeader.hideDuration();
		mCallStateHandler.sendEmptyMessageDelayed(CallActivity.MSG_CALL_FINISHED, FINISH_CALL_WAIT_TIME);
	}

	/**
	 * Halves the window brightness.
	 */
	private void lockScreen() {
		// Example: a start value of 0.8 gives 0.4 on every call; a start value of -1 with a system
		// setting of 200 gives 200/255, about 0.78, then about 0.39.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Halves the brightness the screen had before this screen, so a second call does not halve
		// again; the window default (zero or below) stands for the system's brightness.
		float initialScreenBrightness = mInitialScreenBrightness > 0 ? mInitialScreenBrightness
				: Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
		params.screenBrightness = initialScreenBrightness * 0.5f;
		getWindow().setAttributes(params);
	}

	private void unlockScreen() {
		// With no override at creation, the window is left as it is.
		if (mInitialScreenBrightness <= 0) {
			return;
		}
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = mInitialScreenBrightness;
		getWindow().setAttributes(params);
	}

	/**
	 * Send Dtmf.
	 * 
	 * @param keyCode
	 *            int
	 */
	public boolean sendDtmf(int keyCode) {
		// Each key press counts as activity for the proximity manager.
		mProximityManager.restartTimer();
		boolean result = false;
		if (mService != null && mCurrentCallSession != null) {
			int callId = mCurrentCallSession.getCallId();
			if (callId != -1) {
				try {
					int r = mService.sendDtmf(callId, keyCode);
					// Reports success only when the service returns 0; a RemoteException also
					// gives false.
					result = (r == 0);
				} catch (RemoteException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Digits the service accepted, shown in tvDtmf.
	 */
	String mDtmf = "";

	@Override
	public void onDtmf(String dtmf) {
		int keyCode = SipUtils.toKeyCode(dtmf);
		// Strings that SipUtils cannot map to a key code are ignored.
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
			boolean sent = sendDtmf(keyCode);
			if (sent) {
				// Example: sending "5" and then "#" shows "5#"; a rejected digit is not added.
				mDtmf += dtmf;
				tvDtmf.setText(mDtmf);
			}
		}
	}
}

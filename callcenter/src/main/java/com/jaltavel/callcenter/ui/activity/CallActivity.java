/*
 * Shows and controls one SIP call. It binds to the SIP service, takes the call session from the
 * launching intent's "call_info" extra, and keeps it current from CALL_CHANGED broadcasts.
 * setCallSession decides whether a new session counts as a state change. Only then does it stamp
 * the state start time and post MSG_UPDATE_UI_CALL to CallStateHandler, which redraws the header
 * on the handler's thread. User actions arrive in onTrigger as integer codes and are forwarded to
 * the bound service. When the call ends, a MSG_CALL_FINISHED message is posted with a delay, and
 * handling it closes the activity.
 */
package com.jaltavel.callcenter.ui.activity;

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
import com.normetix.ui.incall.InCallMediaControl;
import com.normetix.ui.incall.locker.ScreenLocker;
import com.normetix.utils.keyguard.KeyguardWrapper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.ui.activity.base.AbsActivity;
import com.jaltavel.callcenter.ui.component.CallControlView;
import com.jaltavel.callcenter.ui.component.CcHeader;
import com.jaltavel.callcenter.utils.Utils;

import java.util.Timer;

public class CallActivity extends AbsActivity implements View.OnClickListener, IOnCallActionTrigger,
		CallProximityManager.ProximityDirector {
	/**
	 * Intent extra key written by startActivity(Context, String).
	 */
	public static final String NUMBER_KEY = "number";
	/**
	 * Bundle key under which onSaveInstanceState stores mStateStartTime.
	 */
	private static final String STATE_START_TIME_KEY = "state_start_time";

	@ViewInject(R.id.chHeader)
	private CcHeader chHeader;

	@ViewInject(R.id.cvCallControl)
	private CallControlView cvCallControl;

	@ViewInject(R.id.slOverlay)
	private ScreenLocker slOverlay;
	
	@ViewInject(R.id.llOptions)
	private LinearLayout llOptions;
	
	@ViewInject(R.id.llNumbersPad)
	private LinearLayout llNumbersPad;
	
	@ViewInject(R.id.tvNumber)
	private TextView tvNumber;
	
	@ViewInject(R.id.tvDuration)
	private TextView tvDuration;
	
	private CallStateReceiver mCallStateReceiver;

	private ISipService mService;

	/**
	 * Guards the getActiveCall service query and the compare-and-set of mLastMediaState in the
	 * receiver.
	 */
	private Object mMutex = new Object();
	/**
	 * Static, so it is shared by every instance; onDestroy resets it to null so the next session
	 * is treated as a fresh state.
	 */
	private static SipCallSession mCurrentCallSession;
	private CallStateHandler mCallStateHandler;

	/**
	 * Wall-clock millis when the current call state began; set in setCallSession and zeroed in
	 * onDestroy.
	 */
	private static long mStateStartTime;

	private String mNumber = "";
	private boolean mServiceConnected = false;
	/**
	 * Last media state seen; a MEDIA_CHANGED broadcast posts a UI update only when the service
	 * reports a different value.
	 */
	private MediaState mLastMediaState = null;
	private Timer mTimer;
	/**
	 * Delay in milliseconds between showing the finished header and finishing the activity.
	 */
	private static final long CHECK_CALL_INTERVAL = 3000;
	private CallProximityManager mProximityManager;
	/**
	 * Cleared whenever the user picks the speaker explicitly (actions 9 and 10).
	 */
	private boolean mUseAutoDetectSpeaker = false;
	private KeyguardWrapper mKeyguardManager;

	/**
	 * Message codes handled by CallStateHandler.
	 */
	public static final int MSG_UPDATE_UI_CALL = 1;
	public static final int MSG_UPDATE_UI_MEDIA = 2;
	public static final int MSG_UPDATE_UI_ZRTP = 3;
	public static final int MSG_CALL_FINISHED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		ViewUtils.inject(this);

		// mService stays null until onServiceConnected runs, which is why every service call below
		// checks it first.
		bindService(new Intent(this, SipService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);

		mCallStateHandler = new CallStateHandler(this);

		// The receiver registers itself for its three actions in its constructor, so creating it
		// is enough; onDestroy unregisters it.
		mCallStateReceiver = new CallStateReceiver();
		mProximityManager = new CallProximityManager(this, this, slOverlay);
		mProximityManager.startTracking();

		mKeyguardManager = KeyguardWrapper.getKeyguardManager(this);

		// Lets the call screen appear over the lock screen, wake the display and keep it on for
		// the whole call.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init(getIntent());
	}

	/**
	 * Called from onCreate and onNewIntent, so a new intent replaces the shown session; without a
	 * "call_info" extra the activity shows an error toast and closes at once.
	 */
	private void init(Intent intent) {
		SipCallSession call = intent.getParcelableExtra("call_info");
		if (call != null) {
			setCallSession(call);
			llNumbersPad.setVisibility(View.GONE);
			chHeader.hideAgentName();
			chHeader.hideReturn();
			updateUIFromCall();
		} else {
			Utils.toast(R.string.error_appears);
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		init(intent);
	}

	public static void startActivity(Context context, String number) {
		Intent intent = new Intent(context, CallActivity.class);
		intent.putExtra(NUMBER_KEY, number);
		context.startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mKeyguardManager.unlock();// 进入页面解锁
	}

	@Override
	protected void onStop() {
		super.onStop();
		mKeyguardManager.lock();// 隐藏或退出页面加锁
	}

	/**
	 * Back is consumed so the call screen cannot be dismissed; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is swallowed while a call is shown
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed when the caller's context is not an Activity, such as a
	 * service or receiver.
	 */
	public static Intent buildIntent(Context context) {
		Intent intent = new Intent(context, CallActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static void startActivity(Context context) {
		context.startActivity(buildIntent(context));
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Clears the static session and start time, so a later instance's first setCallSession counts
	 * as a new state.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		unregisterReceiver(mCallStateReceiver);
		mCurrentCallSession = null;
		mStateStartTime = 0;
	}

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

	/**
	 * Returns null when the service throws RemoteException; callers must ensure mService is
	 * non-null first.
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

	/**
	 * The listed codes need a real call: with a null call the screen moves to its finished state;
	 * with call id -1 the action is silently dropped. Other codes run without that check.
	 */
	@Override
	public void onTrigger(int whichAction, SipCallSession call) {
		// Actions that need a valid call
		if ((whichAction == 2
				|| whichAction == 4
				|| whichAction == 3
				|| whichAction == 1
				|| whichAction == 11
				|| whichAction == 12
				|| whichAction == 17
				|| whichAction == 18
				|| whichAction == 19
				|| whichAction == 15
				|| whichAction == 16
				|| whichAction == 20
				|| whichAction == 21

		) && (call == null || call.getCallId() == -1)) {
			if (call == null) {
				finishCall();
			}
			return;
		}
		// Any action that passes the check resets the proximity manager's timer.
		mProximityManager.restartTimer();

		try {
			switch (whichAction) {
			// Answers the call. If it was answered before being confirmed and another call is in
			// state 5, not locally held and has a different id, that other call is held. For
			// example, current id 1 in state 5 and incoming id 2 gives answer 2, then hold 1.
			case 2:
				if (mService != null) {
					boolean hasRemoteHeld = false;
					if (call.isBeforeConfirmed()) {
						hasRemoteHeld = true;
					}
					mService.answer(call.getCallId(), SipCallSession.StatusCode.OK);

					// Put the other call on hold if there is one (applied only for
					// the answers)
					if (hasRemoteHeld && mCurrentCallSession != null
							&& 5 == mCurrentCallSession
									.getCallState()
							&& !mCurrentCallSession.isLocalHeld()
							&& mCurrentCallSession.getCallId() != call.getCallId()) {
						mService.hold(mCurrentCallSession.getCallId());
					}
				}
				break;
			// Codes 1 and 4 hang up with status 0, while code 3 passes 486 instead.
			case 1:
			case 4:
				if (mService != null)
					mService.hangup(call.getCallId(), 0);
				break;
			case 3:
				if (mService != null)
					mService.hangup(call.getCallId(), 486);
				break;
			case 5:
				if (mService != null)
					mService.setMicrophoneMute(true);
				break;
			case 6:
				if (mService != null)
					mService.setMicrophoneMute(false);
				break;
			case 7:
				if (mService != null)
					mService.setBluetoothOn(true);
				break;
			case 8:
				if (mService != null)
					mService.setBluetoothOn(false);
				break;
			case 9:
				if (mService != null) {
					mUseAutoDetectSpeaker = false;
					mService.setSpeakerphoneOn(true);
				}
				break;
			case 10:
				if (mService != null) {
					mUseAutoDetectSpeaker = false;
					mService.setSpeakerphoneOn(false);
				}
				break;
			case 12:
				// Toggles the call: media status 2 or 0 sends a reinvite with true, any other
				// status puts the call on hold.
				if (mService != null) {
					if (call.getMediaStatus() == 2
							|| call.getMediaStatus() == 0) {
						mService.reinvite(call.getCallId(), true);
					} else {
						mService.hold(call.getCallId());
					}
				}
				break;
			case 13:
				startActivity(new Intent(this, InCallMediaControl.class));
				break;
			case 17: {
				if (mService != null) {
					mService.startRecording(call.getCallId(), 3);
				}
				break;
			}
			case 18: {
				if (mService != null) {
					mService.stopRecording(call.getCallId());
				}
				break;

			}
			// Both codes send the same option, which is true only for 20.
			case 20:
			case 21: {
				if (mService != null) {
					Bundle opts = new Bundle();
					opts.putBoolean("opt_call_video",
							whichAction == 20);
					mService.updateCallOptions(call.getCallId(), opts);
				}
				break;
			}
			case 22: {
				if (mService != null) {
					mService.zrtpSASVerified(call.getCallId());
				}
				break;
			}
			case 23: {
				if (mService != null) {
					mService.zrtpSASRevoke(call.getCallId());
				}
				break;
			}
			default:
				break;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisplayVideo(boolean isVideoDisplayed) {
	}

	/**
	 * With no session, the finished state is shown; otherwise the number label is set only when
	 * the parsed contact changes. States 1 and 3 both show incoming or calling by direction, and
	 * state 6 schedules the delayed finish.
	 */
	private void updateUIFromCall() {
		if (mCurrentCallSession == null) {
			finishCall();
		} else {
			String number = SipUtils.parseSipUri(mCurrentCallSession
					.getRemoteContact());
			if (!mNumber.equals(number)) {
				mNumber = number;
				tvNumber.setText(mNumber);
			}
			// Call states as reported by the SIP stack
			switch (mCurrentCallSession.getCallState()) {
			case 1:
				if (mCurrentCallSession.isIncoming()) {
					chHeader.setModule(R.string.income_call);
				} else {
					chHeader.setModule(R.string.calling_);
				}
				break;
			case 3:
				if (mCurrentCallSession.isIncoming()) {
					chHeader.setModule(R.string.income_call);
				} else {
					chHeader.setModule(R.string.calling_);
				}
				break;
			case 5:
				chHeader.setModule(R.string.talking);
				break;
			case 6:
				chHeader.setModule(R.string.call_finish);
				mCallStateHandler.sendEmptyMessageDelayed(MSG_CALL_FINISHED,
						CHECK_CALL_INTERVAL);
				break;
			default:
				break;
			}
		}
	}

	private void updateUIFromMedia() {
	}

	private void updateUIFromZRTP() {}

	public long getStateStartTime() {
		return mStateStartTime;
	}

	public int getCallState() {
		int state = -1;
		if (mCurrentCallSession != null) {
			state = mCurrentCallSession.getCallState();
		}
		return state;
	}

	/**
	 * Synchronized on the class because the session and start time are static. A UI refresh is
	 * signalled for a null call, for the first session, or for a state change other than 1 to 3.
	 * For example, 1 to 3 keeps the old start time with no refresh, while 3 to 5 resets it and
	 * refreshes. The session always reaches cvCallControl.
	 */
	private void setCallSession(SipCallSession call) {
		synchronized (CallActivity.class) {
			boolean needToSignalUi = false;
			if (call == null) {
				needToSignalUi = true;
			} else {
				if (mCurrentCallSession == null) {
					needToSignalUi = true;
					mStateStartTime = System.currentTimeMillis();
				} else {
					// A change from state 1 to state 3 does not count as a new state
					if (mCurrentCallSession.getCallState() != call
							.getCallState()
							&& !(mCurrentCallSession.getCallState() == 1 && call
									.getCallState() == 3)) {
						needToSignalUi = true;
						mStateStartTime = System.currentTimeMillis();
					}

				}

			}

			mCurrentCallSession = call;
			cvCallControl.setCallSession(mCurrentCallSession);
			if (needToSignalUi) {
				mCallStateHandler.sendEmptyMessage(MSG_UPDATE_UI_CALL);
			}
		}

	}

	/**
	 * Created in onCreate, so messages run on the main looper; it holds the activity directly to
	 * call its private update methods.
	 */
	private static class CallStateHandler extends Handler {

		private CallActivity mActivity;

		private CallStateHandler(CallActivity activity) {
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

	/**
	 * Nothing is handled until the service is bound, because both branches depend on mService.
	 */
	private class CallStateReceiver extends BroadcastReceiver {
		private CallStateReceiver() {
			registerReceiver(this, new IntentFilter(
					"com.normetix.service.CALL_CHANGED"));
			registerReceiver(this, new IntentFilter(
					"com.normetix.service.MEDIA_CHANGED"));
			registerReceiver(this, new IntentFilter(
					"com.normetix.service.SHOW_SAS"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mService != null) {
				String action = intent.getAction();
				if ("com.normetix.service.CALL_CHANGED".equals(action)) {
					SipCallSession call = intent
							.getParcelableExtra("call_info");
					if (call != null) {
						// Only consider call with matching id
						if (mCurrentCallSession == null
								|| mCurrentCallSession.getCallId() == call
										.getCallId()) {
							setCallSession(call);
						}
					}
				} else if ("com.normetix.service.MEDIA_CHANGED".equals(action)) {
					try {
						MediaState ms = mService.getCurrentMediaState();
						synchronized (mMutex) {
							// On the first broadcast mLastMediaState is null, so equals returns
							// false and the first media state always triggers an update.
							if (!ms.equals(mLastMediaState)) {
								mLastMediaState = ms;
								mCallStateHandler
										.sendEmptyMessage(MSG_UPDATE_UI_MEDIA);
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

	/**
	 * Proximity tracking is requested for the whole life of the screen.
	 */
	@Override
	public boolean shouldActivateProximity() {
		return true;
	}

	@Override
	public void onProximityTrackingChanged(boolean acquired) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_START_TIME_KEY, mStateStartTime);
	}

	/**
	 * Polls the service: no service or no active call clears the session, which leads to the
	 * finished state. Otherwise the session is replaced only when the id or state differs, and
	 * mCurrentCallSession must already be set.
	 */
	private void checkCallState() {
		if (mService == null) {
			setCallSession(null);
			return;
		}

		SipCallSession call = getActiveCall();
		if (call == null) {
			setCallSession(null);
			return;
		}

		if (call.getCallId() != mCurrentCallSession.getCallId()) {
			setCallSession(call);
		} else {
			if (call.getCallState() != mCurrentCallSession.getCallState()) {
				setCallSession(call);
			}
		}

	}

	/**
	 * Shows the finished header, then closes the activity after CHECK_CALL_INTERVAL (3000 ms) via
	 * MSG_CALL_FINISHED.
	 */
	private void finishCall() {
		chHeader.setModule(R.string.call_finish);
		mCallStateHandler.sendEmptyMessageDelayed(MSG_CALL_FINISHED,
				CHECK_CALL_INTERVAL);
	}
}

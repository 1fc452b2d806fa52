// Stands in for the SIP stack: its service; calls are simulated in-process (no SIP, no audio).
package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.normetix.api.ISipService;
import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;

/**
 * One call at a time. An outgoing call goes CALLING, then EARLY (ringing) and CONFIRMED
 * (answered by the far end) after STEP_DELAY_MS each, posted on the main looper. An incoming
 * call ({@link #ringIncomingCall}) goes INCOMING, then EARLY, and waits for answer or hangup.
 * Every state is broadcast as CALL_CHANGED with extra "call_info"; a new call also opens the
 * app's in-call screen (action com.normetix.phone.action.INCALL in the app's own package).
 */
public class SipService extends Service {
	private static final String TAG = "SipService";

	private static final String ACTION_CALL_CHANGED = "com.normetix.service.CALL_CHANGED";
	private static final String ACTION_MEDIA_CHANGED = "com.normetix.service.MEDIA_CHANGED";
	private static final String ACTION_INCALL = "com.normetix.phone.action.INCALL";
	private static final String EXTRA_CALL_INFO = "call_info";

	private static final String OPT_CALL_EXTRA_HEADERS = "opt_call_extra_headers";
	private static final String HEADER_CC_CALL_ID = "CC-CALL-ID";

	/** Delay between two simulated call states, in milliseconds. */
	public static final long STEP_DELAY_MS = 500;

	private static final int STATE_CALLING = 1;
	private static final int STATE_INCOMING = 2;
	private static final int STATE_EARLY = 3;
	private static final int STATE_CONFIRMED = 5;
	private static final int STATE_DISCONNECTED = 6;

	private static final int MEDIA_ACTIVE = 1;
	private static final int MEDIA_LOCAL_HOLD = 2;

	private static final int AGENT_STATE_UNSET = 0;
	private static final int AGENT_STATE_BUSY = 1;

	private static volatile SipService sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ISipService.Stub mBinder = new SipServiceBinder();

	/** The latest call; stays after it is disconnected until the next one. */
	private SipCallSession mCall = null;
	private int mNextCallId = 0;
	private boolean mMicrophoneMute = false;
	private boolean mSpeakerphoneOn = false;
	private boolean mBluetoothOn = false;
	/** DTMF digits sent during the latest call. */
	private final StringBuilder mDtmfDigits = new StringBuilder();

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// ---- for tests and tries ----

	/** The created service, or null. */
	public static SipService getInstance() {
		return sInstance;
	}

	/**
	 * Rings an incoming call from remoteNumber on the first account: INCOMING at once (broadcast,
	 * in-call screen opened), EARLY after STEP_DELAY_MS. Needs a created service and no active
	 * call. Returns a copy of the new session.
	 */
	public static SipCallSession ringIncomingCall(String remoteNumber) {
		SipService service = sInstance;
		if (service == null) {
			throw new IllegalStateException("SipService is not created");
		}
		return service.ringIncoming(remoteNumber);
	}

	public synchronized boolean isMicrophoneMute() {
		return mMicrophoneMute;
	}

	public synchronized boolean isSpeakerphoneOn() {
		return mSpeakerphoneOn;
	}

	public synchronized boolean isBluetoothOn() {
		return mBluetoothOn;
	}

	/** Whether the latest call is on local hold. */
	public synchronized boolean isCallHeld() {
		return mCall != null && mCall.getMediaStatus() == MEDIA_LOCAL_HOLD;
	}

	/** The DTMF digits sent during the latest call, e.g. "12#". */
	public synchronized String getDtmfDigits() {
		return mDtmfDigits.toString();
	}

	/** A copy of the latest call (also when it is disconnected), or null before the first one. */
	public synchronized SipCallSession getCurrentCall() {
		return copy(mCall);
	}

	// ---- simulation ----

	private static SipCallSession copy(SipCallSession session) {
		if (session == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			session.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return SipCallSession.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/** Host of the account: from acc_id {@code <sip:user@host>}, else reg_uri {@code sip:host}. */
	private String hostOf(SipProfile profile) {
		String host = null;
		if (profile.acc_id != null) {
			int at = profile.acc_id.indexOf('@');
			if (at >= 0) {
				host = profile.acc_id.substring(at + 1);
				int end = host.indexOf('>');
				if (end >= 0) {
					host = host.substring(0, end);
				}
			}
		}
		if (TextUtils.isEmpty(host) && profile.reg_uri != null) {
			host = profile.reg_uri.startsWith("sip:") ? profile.reg_uri.substring(4) : profile.reg_uri;
		}
		return host;
	}

	private SipCallSession newCall(String number, SipProfile profile, boolean incoming, int state,
			String ccCallId) {
		SipCallSession call = new SipCallSession();
		call.setCallId(mNextCallId++);
		call.setIncoming(incoming);
		call.setCallState(state);
		call.setRemoteContact("<sip:" + number + "@" + hostOf(profile) + ">");
		call.setCcCallId(ccCallId);
		mCall = call;
		mDtmfDigits.setLength(0);
		return call;
	}

	private boolean hasActiveCall() {
		return mCall != null && mCall.isActive();
	}

	private SipCallSession activeCall(int callId) {
		if (mCall != null && mCall.getCallId() == callId && mCall.isActive()) {
			return mCall;
		}
		return null;
	}

	private void broadcastCall(SipCallSession call) {
		Intent intent = new Intent(ACTION_CALL_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_CALL_INFO, copy(call));
		sendBroadcast(intent);
	}

	private void broadcastMedia() {
		Intent intent = new Intent(ACTION_MEDIA_CHANGED);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void openInCallScreen(SipCallSession call) {
		Intent intent = new Intent(ACTION_INCALL);
		intent.setPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_CALL_INFO, copy(call));
		startActivity(intent);
	}

	/** Moves the call from one state to the next after STEP_DELAY_MS if it is still there. */
	private void postStep(final int callId, final int fromState, final Runnable step) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SipCallSession call;
				synchronized (SipService.this) {
					if (mCall == null || mCall.getCallId() != callId || mCall.getCallState() != fromState) {
						return;
					}
					step.run();
					call = copy(mCall);
				}
				broadcastCall(call);
			}
		}, STEP_DELAY_MS);
	}

	private void makeCall(String number, int accountId, Bundle options) {
		SipProfile profile = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
		if (profile.id == -1) {
			Log.w(TAG, "makeCall: no account " + accountId);
			return;
		}
		String ccCallId = null;
		if (options != null) {
			Bundle headers = options.getBundle(OPT_CALL_EXTRA_HEADERS);
			if (headers != null) {
				ccCallId = headers.getString(HEADER_CC_CALL_ID);
			}
		}
		SipCallSession call;
		synchronized (this) {
			if (hasActiveCall()) {
				Log.w(TAG, "makeCall: a call is in progress");
				return;
			}
			call = copy(newCall(number, profile, false, STATE_CALLING, ccCallId));
		}
		final int callId = call.getCallId();
		broadcastCall(call);
		openInCallScreen(call);
		postStep(callId, STATE_CALLING, new Runnable() {
			@Override
			public void run() {
				mCall.setCallState(STATE_EARLY);
				mCall.setLastStatusCode(180);
				mCall.setRingTime(System.currentTimeMillis());
				postStep(callId, STATE_EARLY, new Runnable() {
					@Override
					public void run() {
						confirm(mCall);
					}
				});
			}
		});
	}

	private SipCallSession ringIncoming(String number) {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
				null, null, "id");
		SipProfile profile = new SipProfile();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					profile = new SipProfile(c);
				}
			} finally {
				c.close();
			}
		}
		if (profile.id == -1) {
			throw new IllegalStateException("No SIP account");
		}
		SipCallSession call;
		synchronized (this) {
			if (hasActiveCall()) {
				throw new IllegalStateException("A call is in progress");
			}
			int callId = mNextCallId;
			call = copy(newCall(number, profile, true, STATE_INCOMING,
					"incoming-" + System.currentTimeMillis() + "-" + callId));
		}
		broadcastCall(call);
		openInCallScreen(call);
		postStep(call.getCallId(), STATE_INCOMING, new Runnable() {
			@Override
			public void run() {
				mCall.setCallState(STATE_EARLY);
				mCall.setLastStatusCode(180);
				mCall.setRingTime(System.currentTimeMillis());
			}
		});
		return call;
	}

	private static void confirm(SipCallSession call) {
		call.setCallState(STATE_CONFIRMED);
		call.setLastStatusCode(200);
		call.setCallStart(System.currentTimeMillis());
		call.setMediaStatus(MEDIA_ACTIVE);
	}

	private int answerCall(int callId, int status) {
		SipCallSession call;
		synchronized (this) {
			call = activeCall(callId);
			if (call == null || !call.isIncoming() || !call.isBeforeConfirmed()) {
				return -1;
			}
			if (status >= 300) {
				call.setCallState(STATE_DISCONNECTED);
				call.setLastStatusCode(status);
			} else {
				confirm(call);
			}
			call = copy(call);
		}
		broadcastCall(call);
		return 0;
	}

	/**
	 * status 0: 200 for a confirmed call, 603 for a ringing incoming one, 487 for an outgoing one
	 * not yet answered; otherwise the given status.
	 */
	private int hangupCall(int callId, int status) {
		SipCallSession call;
		synchronized (this) {
			call = activeCall(callId);
			if (call == null) {
				return -1;
			}
			int code = status;
			if (code == 0) {
				if (call.getCallState() == STATE_CONFIRMED) {
					code = 200;
				} else {
					code = call.isIncoming() ? 603 : 487;
				}
			}
			call.setCallState(STATE_DISCONNECTED);
			call.setLastStatusCode(code);
			call.setMediaStatus(0);
			call = copy(call);
		}
		broadcastCall(call);
		return 0;
	}

	private int setMediaStatus(int callId, int from, int to) {
		SipCallSession call;
		synchronized (this) {
			call = activeCall(callId);
			if (call == null || call.getCallState() != STATE_CONFIRMED || call.getMediaStatus() != from) {
				return -1;
			}
			call.setMediaStatus(to);
			call = copy(call);
		}
		broadcastCall(call);
		return 0;
	}

	private static char dtmfDigit(int keyCode) {
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
		}
		if (keyCode == KeyEvent.KEYCODE_STAR) {
			return '*';
		}
		if (keyCode == KeyEvent.KEYCODE_POUND) {
			return '#';
		}
		return 0;
	}

	private class SipServiceBinder extends ISipService.Stub {

		@Override
		public SipCallSession getActiveCallInProgress() {
			synchronized (SipService.this) {
				return hasActiveCall() ? copy(mCall) : null;
			}
		}

		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) {
			makeCall(callee, accountId, options);
		}

		@Override
		public void sendMessage(String msg, String callee, long accountId) {
			Log.i(TAG, "sendMessage to " + callee + " from account " + accountId);
		}

		@Override
		public void removeAllAccounts() {
			getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
		}

		/** 1 (busy) while a call is active, else 0 (not known here). */
		@Override
		public int getAgentState() {
			synchronized (SipService.this) {
				return hasActiveCall() ? AGENT_STATE_BUSY : AGENT_STATE_UNSET;
			}
		}

		@Override
		public int answer(int callId, int status) {
			return answerCall(callId, status);
		}

		@Override
		public int hangup(int callId, int status) {
			return hangupCall(callId, status);
		}

		@Override
		public int hold(int callId) {
			return setMediaStatus(callId, MEDIA_ACTIVE, MEDIA_LOCAL_HOLD);
		}

		@Override
		public int reinvite(int callId, boolean unhold) {
			if (!unhold) {
				return 0;
			}
			return setMediaStatus(callId, MEDIA_LOCAL_HOLD, MEDIA_ACTIVE);
		}

		/** 0 when the digit is sent on an active call, -1 otherwise. */
		@Override
		public int sendDtmf(int callId, int keyCode) {
			char digit = dtmfDigit(keyCode);
			synchronized (SipService.this) {
				if (digit == 0 || activeCall(callId) == null) {
					return -1;
				}
				mDtmfDigits.append(digit);
			}
			return 0;
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			synchronized (SipService.this) {
				mMicrophoneMute = on;
			}
			broadcastMedia();
		}

		@Override
		public void setBluetoothOn(boolean on) {
			synchronized (SipService.this) {
				mBluetoothOn = on;
			}
			broadcastMedia();
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			synchronized (SipService.this) {
				mSpeakerphoneOn = on;
			}
			broadcastMedia();
		}

		@Override
		public void startRecording(int callId, int way) {
		}

		@Override
		public void stopRecording(int callId) {
		}

		@Override
		public void updateCallOptions(int callId, Bundle options) {
		}

		@Override
		public void zrtpSASVerified(int callId) {
		}

		@Override
		public void zrtpSASRevoke(int callId) {
		}

		@Override
		public MediaState getCurrentMediaState() {
			MediaState state = new MediaState();
			synchronized (SipService.this) {
				state.isMicrophoneMute = mMicrophoneMute;
				state.isSpeakerphoneOn = mSpeakerphoneOn;
				state.isBluetoothScoOn = mBluetoothOn;
			}
			return state;
		}
	}
}

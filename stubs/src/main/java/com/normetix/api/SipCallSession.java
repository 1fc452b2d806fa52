// Stands in for the SIP stack: one call as the service reports it (extra "call_info").
package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Call states: 0 NULL, 1 CALLING, 2 INCOMING, 3 EARLY, 4 CONNECTING, 5 CONFIRMED, 6 DISCONNECTED.
 * Media status: 0 NONE, 1 ACTIVE, 2 LOCAL_HOLD. Times are wall-clock milliseconds, 0 when unset.
 * The setters are for the stand-in service that builds the sessions.
 */
public class SipCallSession implements Parcelable {

	public static class StatusCode {
		public static final int OK = 200;
		public static final int BAD_REQUEST = 400;
		public static final int TEMPORARILY_UNAVAILABLE = 480;
	}

	private static final int STATE_CALLING = 1;
	private static final int STATE_CONFIRMED = 5;
	private static final int MEDIA_LOCAL_HOLD = 2;

	private int mCallId = -1;
	private int mCallState = 0;
	private int mMediaStatus = 0;
	private boolean mIncoming = false;
	private String mRemoteContact = null;
	private int mLastStatusCode = 0;
	private int mLastReasonCode = 0;
	private long mCallStart = 0;
	private long mRingTime = 0;
	private String mCcCallId = null;

	public SipCallSession() {
	}

	private SipCallSession(Parcel in) {
		mCallId = in.readInt();
		mCallState = in.readInt();
		mMediaStatus = in.readInt();
		mIncoming = in.readInt() != 0;
		mRemoteContact = in.readString();
		mLastStatusCode = in.readInt();
		mLastReasonCode = in.readInt();
		mCallStart = in.readLong();
		mRingTime = in.readLong();
		mCcCallId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCallId);
		dest.writeInt(mCallState);
		dest.writeInt(mMediaStatus);
		dest.writeInt(mIncoming ? 1 : 0);
		dest.writeString(mRemoteContact);
		dest.writeInt(mLastStatusCode);
		dest.writeInt(mLastReasonCode);
		dest.writeLong(mCallStart);
		dest.writeLong(mRingTime);
		dest.writeString(mCcCallId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		@Override
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		@Override
		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};

	/** -1 when the session is not valid. */
	public int getCallId() {
		return mCallId;
	}

	public int getCallState() {
		return mCallState;
	}

	public int getMediaStatus() {
		return mMediaStatus;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	/** CALLING to CONFIRMED. */
	public boolean isActive() {
		return mCallState >= STATE_CALLING && mCallState <= STATE_CONFIRMED;
	}

	/** CALLING to CONNECTING. */
	public boolean isBeforeConfirmed() {
		return mCallState >= STATE_CALLING && mCallState < STATE_CONFIRMED;
	}

	public boolean isLocalHeld() {
		return mMediaStatus == MEDIA_LOCAL_HOLD;
	}

	/** {@code <sip:user@host>} */
	public String getRemoteContact() {
		return mRemoteContact;
	}

	public int getLastStatusCode() {
		return mLastStatusCode;
	}

	public int getLastReasonCode() {
		return mLastReasonCode;
	}

	/** When the call was confirmed (answered). */
	public long getCallStart() {
		return mCallStart;
	}

	/** When the call started ringing (EARLY). */
	public long getRingTime() {
		return mRingTime;
	}

	/** The call centre's CC-CALL-ID header of the call. */
	public String getCcCallId() {
		return mCcCallId;
	}

	public void setCallId(int callId) {
		mCallId = callId;
	}

	public void setCallState(int callState) {
		mCallState = callState;
	}

	public void setMediaStatus(int mediaStatus) {
		mMediaStatus = mediaStatus;
	}

	public void setIncoming(boolean incoming) {
		mIncoming = incoming;
	}

	public void setRemoteContact(String remoteContact) {
		mRemoteContact = remoteContact;
	}

	public void setLastStatusCode(int lastStatusCode) {
		mLastStatusCode = lastStatusCode;
	}

	public void setCallStart(long callStart) {
		mCallStart = callStart;
	}

	public void setRingTime(long ringTime) {
		mRingTime = ringTime;
	}

	public void setCcCallId(String ccCallId) {
		mCcCallId = ccCallId;
	}
}

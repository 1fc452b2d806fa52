/*
 * Represents one call record stored in the calllogs table. It holds the caller and callee numbers,
 * hangup cause, direction, state, durations, timestamps and recording details, plus a display name
 * kept only in memory. Direction and state are stored as ints and converted through the nested
 * enums, where unknown codes map to UNKNOW. The duration getters fall back to values worked out
 * from the timestamps when the stored ones are unset. Records sort by ring time, and the copy
 * constructor clones a record by parceling it out and reading it back in one fixed field order.
 */
package com.jaltavel.callcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.callcenter.entity.utils.CallLogUtils;
import com.jaltavel.callcenter.utils.Utils;

/**
 * The unique index on CALLID lets the table hold at most one row per call id.
 */
@Table(name = CallLog.TABLE_NAME, execAfterTableCreated = "CREATE UNIQUE INDEX calllog_callid_index ON " + CallLog.TABLE_NAME
        + "(" + CallLog.ATTR_CALLID + ")")
public class CallLog extends EntityBase implements Comparable<CallLog>, Parcelable {

    /**
     * Stored as the record URL when a call has no recording; hasRecord and getRecordUrl test for
     * it.
     */
    public static final String NO_RECORD_TAG = "NO_RECORD";

    public static final String HANGUP_CAUSE_NORMAL_CLEARING = "NORMAL_CLEARING";
    public static final String HANGUP_CAUSE_USER_BUSY = "USER_BUSY";
    public static final String HANGUP_CAUSE_ORIGINATOR_CANCEL = "ORIGINATOR_CANCEL";
    public static final String HANGUP_CAUSE_NO_ANSWER = "NO_ANSWER";
    public static final String HANGUP_CAUSE_USER_NOT_REGISTERED = "USER_NOT_REGISTERED";
    public static final String HANGUP_CAUSE_NO_USER_RESPONSE = "NO_USER_RESPONSE";

    public static final String CLASS_NAME = "CallLog";

    public static final String JSON_TAG_SERVERID = "ID";

    public static final String ATTR_AGENT_ID = "agent_id";
    public static final String ATTR_CALLER_NUMBER = "CALLER_NUMBER";
    public static final String ATTR_CALLEE_NUMBER = "CALLEE_NUMBER";
    public static final String ATTR_HANGUP_CAUSE = "HANGUP_CAUSE";
    public static final String ATTR_CALL_DIRECTION = "call_direction";
    public static final String ATTR_CALL_STATE = "call_state";
    public static final String ATTR_CALLID = "CALLID";
    public static final String ATTR_CALL_DURATION = "CALL_TIME_LENGTH";
    public static final String ATTR_TALK_DURATION = "TALK_TIME_LENGTH";
    public static final String ATTR_CALL_START_TIME = "START_STAMP";
    public static final String ATTR_RING_TIME = "ring_time";
    public static final String ATTR_ANSWER_TIME = "ANSWER_STAMP";
    public static final String ATTR_HANGUP_TIME = "END_STAMP";
    public static final String ATTR_RECORD_START_TIME = "record_start_time";
    public static final String ATTR_RECORD_END_TIME = "record_end_time";
    public static final String ATTR_RECORD_URL = "RECORD_PATH";
    public static final String ATTR_RECORD_FILENAME = "record_filename";

    public static final String TABLE_NAME = "calllogs";

    public enum CallState {
        UNKNOW(-1), ANSWERED(1), MISSED(2);

        private int mValue;

        private CallState(int state) {
            this.mValue = state;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * Only 1 and 2 have their own constants. Every other code, including 0 and the column
         * default -1, maps to UNKNOW.
         */
        public static CallState valueOf(int state) {
            CallState result = UNKNOW;
            switch (state) {
            case 1:
                result = ANSWERED;
                break;
            case 2:
                result = MISSED;
                break;
            }

            return result;
        }
    }

    public enum CallDirection {
        UNKNOW(-1), OUT(1), IN(2);

        private int mValue;

        private CallDirection(int state) {
            this.mValue = state;
        }

        public int getValue() {
            return this.mValue;
        }

        /**
         * 1 is outgoing and 2 incoming; every other code gives UNKNOW.
         */
        public static CallDirection valueOf(int state) {
            CallDirection result = UNKNOW;
            switch (state) {
            case 1:
                result = OUT;
                break;
            case 2:
                result = IN;
                break;
            }

            return result;
        }
    }

    @Column(column = "serverid")
    private int mServerID;

    @Column(column = ATTR_CALLER_NUMBER)
    private String mCallerNumber;

    @Column(column = ATTR_CALLEE_NUMBER)
    private String mCalleeNumber;

    @Column(column = ATTR_HANGUP_CAUSE)
    private String mHangupCause;

    /**
     * Holds a CallDirection code; -1 is the UNKNOW value.
     */
    @Column(column = ATTR_CALL_DIRECTION, defaultValue = "-1")
    private int mCallDirection;

    @Column(column = ATTR_CALL_STATE, defaultValue = "-1")
    private int mCallState;

    @Column(column = ATTR_CALLID)
    private String mCallId;

    @Column(column = ATTR_AGENT_ID)
    private int mAgentId;

    /**
     * -1 marks a duration not yet known, and the duration getters fall back when they see it.
     */
    @Column(column = ATTR_CALL_DURATION, defaultValue = "-1")
    private int mCallDuration;

    @Column(column = ATTR_TALK_DURATION, defaultValue = "-1")
    private int mTalkDuration;

    @Column(column = ATTR_CALL_START_TIME)
    private long mCallStartTime;

    @Column(column = ATTR_RING_TIME)
    private long mRingTime;

    @Column(column = ATTR_ANSWER_TIME)
    private long mAnswerTime;

    @Column(column = ATTR_HANGUP_TIME)
    private long mHangupTime;

    @Column(column = ATTR_RECORD_START_TIME, defaultValue = "-1")
    private long mRecordStartTime;

    @Column(column = ATTR_RECORD_END_TIME, defaultValue = "-1")
    private long mRecordEndTime;

    @Column(column = ATTR_RECORD_URL, defaultValue = "")
    private String mRecordUrl;

    @Column(column = ATTR_RECORD_FILENAME, defaultValue = "")
    private String mRecordFilename;

    /**
     * Not a column, but it is parceled, so copies made through the copy constructor keep it.
     */
    @Transient
    private String mDisplayName;

    /**
     * Durations start at -1 like their column defaults, so the getter fallbacks apply until real
     * values are set.
     */
    public CallLog() {

        mCallDuration = -1;
        mTalkDuration = -1;
    }

    /**
     * Clones through a temporary Parcel. The source is written, the position is rewound to 0 so
     * reading starts at the beginning, the fields are read back, and the parcel is recycled. A
     * field added to writeToParcel must be added to readFromParcel at the same place, or the copy
     * goes out of step.
     */
    public CallLog(CallLog callLog) {
        Parcel parcel = Parcel.obtain();
        callLog.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        readFromParcel(parcel);
        parcel.recycle();
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setCallId(String callId) {
        this.mCallId = callId;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setAgentId(int agentId) {
        this.mAgentId = agentId;
    }

    public void setCallDuration(int duration) {
        mCallDuration = duration;
    }

    /**
     * When the stored duration is zero or less and the call is not MISSED, seconds are worked out
     * from the timestamps. For example, start 1000 and hangup 61000 give (61000 - 1000) / 1000 =
     * 60. The int cast applies to the millisecond difference before the division. A missed call
     * returns the stored value as is, even -1.
     */
    public int getCallDuration() {
        int callDuration = mCallDuration;
        if ((callDuration <= 0) && (mCallState != CallState.MISSED.mValue)) {
            callDuration = (int) (mHangupTime - mCallStartTime) / 1000;
        }

        return callDuration;
    }

    public void setTalkDuration(int duration) {
        mTalkDuration = duration;
    }

    /**
     * Only a negative stored talk time falls back to the whole call duration; a stored zero is
     * returned as zero.
     */
    public int getTalkDuration() {
        int talkDuration = mTalkDuration;

        if (talkDuration < 0) {
            talkDuration = getCallDuration();
        }

        return talkDuration;
    }

    public int getAgentId() {
        return mAgentId;
    }

    public void setServerId(int serverid) {
        this.mServerID = serverid;
    }

    public int getServerId() {
        return this.mServerID;
    }

    public void setCallerNumber(String callerNumber) {
        this.mCallerNumber = callerNumber;
    }

    public String getCallerNumber() {
        return mCallerNumber;
    }

    public void setHangupCause(String hangupCause) {
        this.mHangupCause = hangupCause;
    }

    public String getHangupCause() {
        return this.mHangupCause;
    }

    public void setCalleeNumber(String calleeNumber) {
        this.mCalleeNumber = calleeNumber;
    }

    public String getCalleeNumber() {
        return this.mCalleeNumber;
    }

    public void setRingTime(long ringTime) {
        this.mRingTime = ringTime;
    }

    public long getRingTime() {
        return mRingTime;
    }

    public void setAnswerTime(long answerTime) {
        this.mAnswerTime = answerTime;
    }

    public long getAnswerTime() {
        return mAnswerTime;
    }

    public void setHangupTime(long hangupTime) {
        this.mHangupTime = hangupTime;
    }

    public long getHangupTime() {
        return this.mHangupTime;
    }

    public void setRecordUrl(String recordPath) {
        this.mRecordUrl = recordPath;
    }

    /**
     * Returns null for a record marked NO_RECORD, so callers never receive the tag itself.
     */
    public String getRecordUrl() {
        return hasRecord() ? this.mRecordUrl : null;
    }

    /**
     * True when Utils.isNull holds for the URL or the URL is anything other than NO_RECORD; only
     * the exact tag counts as no recording.
     */
    public boolean hasRecord() {
        return Utils.isNull(mRecordUrl) || !NO_RECORD_TAG.equals(mRecordUrl);
    }

    /**
     * True once any URL is set, including the NO_RECORD tag, so a call known to have no recording
     * still counts as synced.
     */
    public boolean isSynced() {
        return Utils.isNotNull(mRecordUrl);
    }

    public void setRecordFilename(String recordFilename) {
        this.mRecordFilename = recordFilename;
    }

    public String getRecordFileName() {
        return mRecordFilename;
    }

    public void setRecordStartTime(long recordStartTime) {
        this.mRecordStartTime = recordStartTime;
    }

    public long getRecordStartTime() {
        return mRecordStartTime;
    }

    public void setRecordEndTime(long recordEndTime) {
        this.mRecordEndTime = recordEndTime;
    }

    public long getCallStartTime() {
        return mCallStartTime;
    }

    public void setCallStartTime(long time) {
        mCallStartTime = time;
    }

    public long getRecordEndTime() {
        return mRecordEndTime;
    }

    /**
     * Stores the enum's code; a null argument throws NullPointerException.
     */
    public void setCallState(CallState callStatus) {
        this.mCallState = callStatus.mValue;
    }

    public CallState getCallState() {
        return CallState.valueOf(this.mCallState);
    }

    public void setCallDirection(CallDirection callDirection) {
        this.mCallDirection = callDirection.mValue;
    }

    public CallDirection getCallDirection() {
        return CallDirection.valueOf(this.mCallDirection);
    }

    /**
     * Works out direction by comparing a local number with the stored ones. A match on the caller
     * gives OUT and a match on the callee gives IN. A number Utils.isNull accepts, or one that
     * matches neither, gives UNKNOW. The caller is checked first, so if both stored numbers equal
     * myNumber the result is OUT.
     */
    public CallDirection getCallDirection(String myNumber) {
        return Utils.isNull(myNumber) ? CallDirection.UNKNOW : myNumber
                .equals((mCallerNumber)) ? CallDirection.OUT
                : myNumber.equals(mCalleeNumber) ? CallDirection.IN : CallDirection.UNKNOW;
    }

    /**
     * Orders records by ascending ring time, with equal times comparing as 0. Comparing the longs
     * directly avoids the overflow a subtraction could produce.
     */
    @Override
    public int compareTo(CallLog another) {
        return (mRingTime > another.mRingTime) ? 1 : (mRingTime < another.mRingTime) ? -1 : 0;
    }

    @Override
    public void saveOrUpdate() {
        CallLogUtils.saveOrUpdate(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order is shared with readFromParcel, which reads the fields back in the same sequence.
     * The inherited id and the display name come last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAgentId);
        dest.writeLong(mAnswerTime);
        dest.writeInt(mCallDirection);
        dest.writeInt(mCallDuration);
        dest.writeString(mCalleeNumber);
        dest.writeString(mCallerNumber);
        dest.writeString(mCallId);
        dest.writeLong(mCallStartTime);
        dest.writeInt(mCallState);
        dest.writeString(mHangupCause);
        dest.writeLong(mHangupTime);
        dest.writeLong(mRecordEndTime);
        dest.writeString(mRecordFilename);
        dest.writeLong(mRecordStartTime);
        dest.writeString(mRecordUrl);
        dest.writeLong(mRingTime);
        dest.writeInt(mServerID);
        dest.writeInt(mTalkDuration);
        dest.writeInt(mId);
        dest.writeString(mDisplayName);
    }

    /**
     * Mirrors writeToParcel field by field; both CREATOR and the copy constructor use it.
     */
    private void readFromParcel(Parcel in) {
        mAgentId = in.readInt();
        mAnswerTime = in.readLong();
        mCallDirection = in.readInt();
        mCallDuration = in.readInt();
        mCalleeNumber = in.readString();
        mCallerNumber = in.readString();
        mCallId = in.readString();
        mCallStartTime = in.readLong();
        mCallState = in.readInt();
        mHangupCause = in.readString();
        mHangupTime = in.readLong();
        mRecordEndTime = in.readLong();
        mRecordFilename = in.readString();
        mRecordStartTime = in.readLong();
        mRecordUrl = in.readString();
        mRingTime = in.readLong();
        mServerID = in.readInt();
        mTalkDuration = in.readInt();
        mId = in.readInt();
        mDisplayName = in.readString();
    }

    public static final Parcelable.Creator<CallLog> CREATOR = new Parcelable.Creator<CallLog>() {
        @Override
        public CallLog createFromParcel(Parcel in) {
            // Starts from the no-arg constructor, and every field it set is then overwritten from
            // the parcel.
            CallLog log = new CallLog();
            log.readFromParcel(in);
            return log;
        }

        @Override
        public CallLog[] newArray(int size) {
            return new CallLog[size];
        }
    };

    /**
     * Returns the number on the other side. If number equals the caller, it returns the callee; if
     * it equals the callee, it returns the caller; otherwise it returns null. equals is called on
     * the stored numbers, so the caller and callee must be non-null.
     */
    public String getRemoteNumber(String number) {
        String remoteNumber = null;
        if (mCallerNumber.equals(number)) {
            remoteNumber = mCalleeNumber;
        } else if (mCalleeNumber.equals(number)) {
            remoteNumber = mCallerNumber;
        }

        return remoteNumber;
    }
}

/*
 * Models one call record, stored in the "calllogs" table through xUtils column annotations and
 * handed between Android components as a Parcelable. The nested enums turn the integer codes kept
 * in columns back into a type, state or direction, and fall back to a default for codes they do
 * not know. Several getters derive their values: the duration is worked out from the hangup and
 * start times, the display name is matched through ContactUtils and then cached, and the direction
 * comes from comparing a given number with the caller and callee. mCallStatus is read as a bit
 * mask of the CALL_* flags by the is* methods. writeToParcel and readFromParcel must handle the
 * same fields in the same order.
 */
package com.jaltavel.contactcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.utils.Utils;

/**
 * 通话记录
 */
@Table(name = "calllogs")
public class CallLog extends EntityBase implements Comparable<CallLog>, Parcelable {
	/**
	 * 通话记录类型sip、本地
	 */
	public enum CallLogType {
		/**
		 * 网络通话记录
		 */
		SIP(0),
		/**
		 * 本地通话记录
		 */
		LOCAL(1);
		private int mValue;

		CallLogType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Overloads the implicit valueOf(String), and any code other than 1 maps to SIP, so both 0
		 * and an unknown 7 read back as SIP.
		 */
		public static CallLogType valueOf(int value) {
			CallLogType type;
			switch (value) {
			case 0:
				type = SIP;
				break;
			case 1:
				type = LOCAL;
				break;

			default:
				type = SIP;
				break;
			}

			return type;
		}
	}

	public static enum CallState {
		UNKNOW(-1), ANSWERED(1), MISSED(2);

		private int mValue;

		private CallState(int state) {
			mValue = state;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Any code other than 1 or 2 gives UNKNOW. That includes 0, which is what mCallState holds
		 * on an object built in Java that was never set.
		 */
		public static CallState valueOf(int state) {
			return state == MISSED.getValue() ? MISSED : state == ANSWERED.getValue() ? ANSWERED : UNKNOW;
		}
	}

	public static enum CallDirection {
		UNKNOW(-1), OUT(1), IN(2);

		private int mValue;

		private CallDirection(int state) {
			mValue = state;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * As with CallState, any code other than 1 or 2, 0 included, reads back as UNKNOW.
		 */
		public static CallDirection valueOf(int state) {
			return state == IN.getValue() ? IN : state == OUT.getValue() ? OUT : UNKNOW;
		}
	}

	/**
	 * 从服务端同步本地通话记录的最后同步时间。
	 */
	public static final String LAST_SYNC_LOCAL_CALL_LOGS_TIME_KEY = "LAST_SYNC_LOCAL_CALL_LOGS_TIME";
	public static final String CALL_LOG_CALLID_INDEX = "calllog_callid_index";

	public static final String TABLE_NAME = "calllogs";
	public static final String ATTR_CALL_DURATION = "CALL_TIME_LENGTH";//通话总时长(秒)
	public static final String ATTR_TALK_DURATION = "TALK_TIME_LENGTH";//实际通话时长(秒)
	public static final String ATTR_RECORD_START_TIME = "record_start_time";
	public static final String ATTR_RECORD_FILENAME = "record_filename";//录音文件名
	public static final String ATTR_RECORD_URL = "RECORD_PATH";//录音文件地址
	public static final String ATTR_RECORD_END_TIME = "record_end_time";// 录音结束时间
	public static final String ATTR_RING_TIME = "ring_time";//振铃时间
	public static final String ATTR_ANSWER_TIME = "ANSWER_STAMP";//接通时间
	public static final String ATTR_CALL_START_TIME = "START_STAMP";//通话开始时间
	public static final String ATTR_HANGUP_TIME = "END_STAMP";//挂机时间
	public static final String ATTR_CALL_DIRECTION = "call_direction";
	public static final String ATTR_CALL_STATE = "call_state";
	public static final String ATTR_REMOTE_NUMBER = "remote_number";
	public static final String ATTR_CALL_STATUS = "call_status";
	public static final String ATTR_HANGUP_CAUSE = "HANGUP_CAUSE";
	/**
	 * 标记通话是否来自远端
	 */
	public static final String ATTR_FROM_SERVER = "from_server";

	public static final String ATTR_TYPE = "calllog_type";

	public static final String ATTR_AGENT_ID = "agent_id";

	public static final String CLASS_NAME = "CallLog";

	public static final String ATTR_CALLEE_NUMBER = "CALLEE_NUMBER";
	public static final String ATTR_CALLER_NUMBER = "CALLER_NUMBER";

	public static final String ATTR_CALLID = "CALLID";

	public static final String JSON_TAG_SERVERID = "ID";

	public static final String HANGUP_CAUSE_NORMAL_CLEARING = "NORMAL_CLEARING";//正常挂机
	public static final String HANGUP_CAUSE_NO_ANSWER = "NO_ANSWER";//未接听
	public static final String HANGUP_CAUSE_ORIGINATOR_CANCEL = "ORIGINATOR_CANCEL";//呼叫发起者取消
	public static final String HANGUP_CAUSE_NO_USER_RESPONSE = "NO_USER_RESPONSE";//被叫无响应
	public static final String HANGUP_CAUSE_USER_BUSY = "USER_BUSY";//忙
	public static final String HANGUP_CAUSE_USER_NOT_REGISTERED = "USER_NOT_REGISTERED";//未注册

	/**
	 * These are bit flags for mCallStatus with values 1, 2, 4 and 8, so a missed incoming call
	 * holds CALL_IN | CALL_MISSED = 10.
	 */
	public static final int CALL_OUT = 0x0001;
	public static final int CALL_IN = 0x0001 << 1;
	public static final int CALL_ANSWERED = 0x0001 << 2;
	public static final int CALL_MISSED = 0x0001 << 3;

	public static final String NO_RECORD_TAG = "NO_RECORD";//本地无录音时，服务端回传的RECORD_PATH字段

	/**
	 * 该字段在记录保存到数据时计算完成
	 */
	@Column(column = "call_status", defaultValue = "0")
	public int mCallStatus;

	/**
	 * 该字段在记录保存到数据时计算完成
	 */
	@Column(column = "remote_number")
	public String mRemoteNumber;

	/**
	 * 通话持续时间.
	 * <p>
	 * 单位：秒.
	 */
	@Column(column = ATTR_CALL_DURATION, defaultValue = "-1")
	private int mCallDuration = -1;

	@Column(column = ATTR_TALK_DURATION, defaultValue = "-1")
	private int mTalkDuration = -1;

	/**
	 * 通话开始时间.
	 * <p>
	 * 单位：毫秒.
	 */
	@Column(column = ATTR_CALL_START_TIME)
	private long mCallStartTime;

	/**
	 * 该通话记录是否来自远端服务器。
	 */
	@Column(column = ATTR_FROM_SERVER)
	private boolean mIsFromServer = false;

	/**
	 * Holds the CallLogType code, which starts as SIP's 0; getType reads any code other than 1 as
	 * SIP.
	 */
	@Column(column = ATTR_TYPE)
	private int mType = CallLogType.SIP.getValue();

	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	/**
	 * Resolves the name lazily on the first call by matching mRemoteNumber through ContactUtils,
	 * and uses Contact.ANONYMOUS_NAME when no contact matches. The result stays cached in
	 * mDisplayName until setDisplayName replaces it.
	 */
	public String getDisplayName() {
		if (mDisplayName == null) {
			Contact contact = ContactUtils.match(mRemoteNumber);
			mDisplayName = contact == null ? Contact.ANONYMOUS_NAME : contact.getName();
		}

		return mDisplayName;
	}

	public boolean isFromServer() {
		return mIsFromServer;
	}

	public void setIsFromServer(boolean isFromServer) {
		mIsFromServer = isFromServer;
	}

	public CallLog() {
	}

	/**
	 * Copies the fields one by one. mType, mCallStatus, mRemoteNumber and mCallDirection2 are not
	 * copied, so the copy keeps their defaults: SIP, 0, null and UNKNOW.
	 */
	public CallLog(CallLog callLog) {
		mAgentId = callLog.mAgentId;
		mAnswerTime = callLog.mAnswerTime;
		mCallDirection = callLog.mCallDirection;
		mCallDuration = callLog.mCallDuration;
		mCalleeNumber = callLog.mCalleeNumber;
		mCallerNumber = callLog.mCallerNumber;
		mCallId = callLog.mCallId;
		mCallStartTime = callLog.mCallStartTime;
		mCallState = callLog.mCallState;
		mDisplayName = callLog.mDisplayName;
		mHangupCause = callLog.mHangupCause;
		mHangupTime = callLog.mHangupTime;
		mId = callLog.mId;
		mIsFromServer = callLog.mIsFromServer;
		mRecordEndTime = callLog.mRecordEndTime;
		mRecordFilename = callLog.mRecordFilename;
		mRecordStartTime = callLog.mRecordStartTime;
		mRecordUrl = callLog.mRecordUrl;
		mRingTime = callLog.mRingTime;
		mServerID = callLog.mServerID;
		mTalkDuration = callLog.mTalkDuration;
	}

	/**
	 * CALLID。
	 * <p>
	 * 由远端服务器设置。
	 */
	@Column(column = ATTR_CALLID)
	private String mCallId;

	public void setCallId(String callid) {
		mCallId = callid;
	}

	public String getCallId() {
		return mCallId;
	}

	/**
	 * 记录所属的坐席Id
	 */
	@Column(column = ATTR_AGENT_ID)
	private int mAgentId;

	public void setAgentId(int agentId) {
		mAgentId = agentId;
	}

	public CallLogType getType() {
		return CallLogType.valueOf(mType);
	}

	/**
	 * A null type throws NullPointerException when getValue is called on it.
	 */
	public void setType(CallLogType type) {
		mType = type.getValue();
	}

	/**
	 * 设置通话持续时间.
	 * <p>
	 * 单位：秒.
	 * 
	 * @param duration
	 */
	public void setCallDuration(int duration) {
		mCallDuration = duration;
	}

	/**
	 * 获得通话持续时间.
	 * <p>
	 * 单位：秒.
	 * <p>
	 * 未设置且非未接时，由挂机时间与开始时间计算。
	 * 
	 * @return the callDuration
	 */
	public int getCallDuration() {
		// A stored value of 0 or less counts as unset unless the call is MISSED. In that case the
		// elapsed milliseconds are cast to int and divided by 1000, dropping any remainder.
		// Example: start 10000, hangup 75500, stored -1, state ANSWERED gives 65500 / 1000 = 65. A
		// MISSED call returns its stored value, even -1.
		return (mCallDuration <= 0 && mCallState != CallState.MISSED.getValue())
				? (int) (this.mHangupTime - this.mCallStartTime) / 1000 : mCallDuration;
	}

	/**
	 * 设置实际通话时长
	 * 
	 * @param duration
	 */
	public void setTalkDuration(int duration) {
		mTalkDuration = duration;
	}

	public int getTalkDuration() {
		// Only negative values fall back to getCallDuration, so a talk time of 0 is returned as 0,
		// unlike in getCallDuration.
		return mTalkDuration < 0 ? getCallDuration() : mTalkDuration;
	}

	/**
	 * @return the agent_id
	 */
	public int getAgentId() {
		return mAgentId;
	}

	public void setServerId(int serverid) {
		mServerID = serverid;
	}

	/**
	 * 远端服务器上的Id
	 */
	@Column(column = "serverid")
	private int mServerID;

	public int getServerId() {
		return mServerID;
	}

	/**
	 * @param callerNumber the callerNumber to set
	 */
	public void setCallerNumber(String callerNumber) {
		this.mCallerNumber = callerNumber;
	}

	/**
	 * @return the mCallerNumber
	 */
	public String getCallerNumber() {
		return mCallerNumber;
	}

	public void setHangupCause(String cause) {
		mHangupCause = cause;
	}

	public String getHangupCause() {
		return mHangupCause;
	}

	/**
	 * 挂机原因
	 */
	@Column(column = "HANGUP_CAUSE")
	private String mHangupCause;

	/**
	 * 主叫号码
	 */
	@Column(column = ATTR_CALLER_NUMBER)
	private String mCallerNumber;

	public void setCalleeNumber(String mCalleeNumber) {
		this.mCalleeNumber = mCalleeNumber;
	}

	/**
	 * @return the mCalleeNumber
	 */
	public String getCalleeNumber() {
		return mCalleeNumber;
	}

	/***
	 * 被叫号码
	 */
	@Column(column = ATTR_CALLEE_NUMBER)
	private String mCalleeNumber;

	public void setRingTime(long ringTime) {
		mRingTime = ringTime;
	}

	public long getRingTime() {
		return mRingTime;
	}

	/**
	 * 振铃时间.
	 */
	@Column(column = ATTR_RING_TIME)
	private long mRingTime;

	/**
	 * 接通时间.
	 */
	@Column(column = ATTR_ANSWER_TIME)
	private long mAnswerTime;

	/**
	 * 挂机时间。
	 * <p>
	 * 单位：毫秒
	 */
	@Column(column = ATTR_HANGUP_TIME)
	private long mHangupTime;

	@Column(column = ATTR_RECORD_URL)
	private String mRecordUrl;
	@Column(column = ATTR_RECORD_FILENAME)
	private String mRecordFilename;
	@Column(column = ATTR_RECORD_START_TIME)
	private long mRecordStartTime;
	@Column(column = ATTR_RECORD_END_TIME)
	private long mRecordEndTime;

	public void setAnswerTime(long time) {
		mAnswerTime = time;
	}

	public void setHangupTime(long time) {
		mHangupTime = time;
	}

	public long getHangupTime() {
		return mHangupTime;
	}

	public void setRecordUrl(String url) {
		mRecordUrl = url;
	}

	public String getRecordUrl() {
		// Returns null both when the URL is empty and when it holds NO_RECORD_TAG.
		return hasRecord() ? mRecordUrl : null;
	}

	public boolean hasRecord() {
		return !TextUtils.isEmpty(mRecordUrl) && !NO_RECORD_TAG.equals(mRecordUrl);
	}

	/**
	 * Checks the raw mRecordUrl through Utils.isNotNull, without the NO_RECORD_TAG exclusion that
	 * hasRecord applies.
	 */
	public boolean isSynced() {
		return Utils.isNotNull(mRecordUrl);
	}

	public void setRecordFilename(String filename) {
		mRecordFilename = filename;
	}

	public String getRecordFileName() {
		return mRecordFilename;
	}

	public void setRecordStartTime(long time) {
		mRecordStartTime = time;
	}

	/**
	 * 获取录音开始时间
	 * 
	 * @return 毫秒
	 */
	public long getRecordStartTime() {
		return mRecordStartTime;
	}

	public void setRecordEndTime(long time) {
		mRecordEndTime = time;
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

	public void setCallState(CallState state) {
		// Reaching mValue directly works because the enum is nested in this class; a null state
		// throws NullPointerException.
		mCallState = state.mValue;
	}

	/**
	 * 通话状态
	 */
	@Column(column = ATTR_CALL_STATE, defaultValue = "-1")
	private int mCallState;

	public CallState getCallState() {
		return CallState.valueOf(mCallState);
	}

	public void setCallDirection(CallDirection direction) {
		mCallDirection = direction.mValue;
	}

	/**
	 * Stores whatever getCallDirection(myNumber) returns. When myNumber is not empty but matches
	 * neither number, that is the value mCallDirection2 already held.
	 */
	public void setCallDirectionByMyNumber(String myNumber) {
		setCallDirection(getCallDirection(myNumber));
	}

	/**
	 * 通话方向
	 */
	@Column(column = ATTR_CALL_DIRECTION, defaultValue = "-1")
	private int mCallDirection;
	/**
	 * Caches the last result of getCallDirection(String). It is separate from the mCallDirection
	 * column, and it is neither parceled nor copied by the copy constructor.
	 */
	public CallDirection mCallDirection2 = CallDirection.UNKNOW;

	public CallDirection getCallDirection() {
		return CallDirection.valueOf(mCallDirection);
	}

	/**
	 * A null or empty myNumber gives UNKNOW. A match on the caller gives OUT, and then a match on
	 * the callee gives IN, so if both numbers equal myNumber the result is IN. If neither matches,
	 * the previous cached value is returned.
	 */
	public CallDirection getCallDirection(String myNumber) {
		if (mCallDirection2 != CallDirection.UNKNOW) {
		}

		if (TextUtils.isEmpty(myNumber)) {
			mCallDirection2 = CallDirection.UNKNOW;
		} else {
			if (myNumber.equals(mCallerNumber)) {
				mCallDirection2 = CallDirection.OUT;
			}
			if (myNumber.equals(mCalleeNumber)) {
				mCallDirection2 = CallDirection.IN;
			}
		}

		return mCallDirection2;
	}

	@Override
	public int compareTo(CallLog another) {
		// Sorts by start time, newest first: starts of 2000 and 1000 compare as -1, so 2000 comes
		// first.
		return this.mCallStartTime > another.mCallStartTime ? -1 : this.mCallStartTime < another.mCallStartTime ? 1 : 0;
	}

	@Override
	public void saveOrUpdate() {
		CallLogUtils.saveOrUpdate(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel exactly. mType, mIsFromServer and mCallDirection2
		// are not written, so a copy rebuilt from a Parcel has SIP, false and UNKNOW.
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
		dest.writeInt(mCallStatus);
		dest.writeString(mRemoteNumber);
	}

	/**
	 * 从序列化数据读取字段.
	 * 
	 * @param in
	 */
	private void readFromParcel(Parcel in) {
		// Reads in exactly the order writeToParcel writes; moving or adding one field on only one
		// side shifts every value that follows.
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
		mCallStatus = in.readInt();
		mRemoteNumber = in.readString();
	}

	public static final Parcelable.Creator<CallLog> CREATOR = new Parcelable.Creator<CallLog>() {
		@Override
		public CallLog createFromParcel(Parcel source) {
			// Builds with the no-argument constructor so that fields left out of the Parcel keep
			// their declared defaults before readFromParcel fills the rest.
			CallLog callLog = new CallLog();
			callLog.readFromParcel(source);
			return callLog;
		}

		@Override
		public CallLog[] newArray(int size) {
			return new CallLog[size];
		}
	};

	@Transient
	private String mDisplayName;

	/**
	 * 获取通话的另一端号码。<br>
	 * 若本机号码既非主叫也非被叫，返回null。
	 */
	public String getRemoteNumber(String myNumber) {
		// A null myNumber throws NullPointerException. The caller is checked first, so if both
		// numbers equal "100" and myNumber is "100", the callee "100" is returned.
		return myNumber.equals(mCallerNumber) ? mCalleeNumber : myNumber.equals(mCalleeNumber) ? mCallerNumber : null;
	}

	/**
	 * These four checks each test one bit of mCallStatus, so a status of 0 makes all of them
	 * false.
	 */
	public boolean isOutCall() {
		return (mCallStatus & CALL_OUT) > 0;
	}

	public boolean isInCall() {
		return (mCallStatus & CALL_IN) > 0;
	}

	public boolean isAnswered() {
		return (mCallStatus & CALL_ANSWERED) > 0;
	}

	public boolean isMissed() {
		// Needs both bits: a status of 8 (CALL_MISSED alone) gives false, while 10 (CALL_IN |
		// CALL_MISSED) gives true.
		return isInCall() && (mCallStatus & CALL_MISSED) > 0;
	}

}

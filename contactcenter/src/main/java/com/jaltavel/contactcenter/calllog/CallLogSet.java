/*
 * Collects the call logs of one remote number and copies the newest one's time, id and status into
 * mTime, mId and mCallStatus for display; addCallLog and removeCallLog keep mCount and those
 * fields in step with the list.
 */
package com.jaltavel.contactcenter.calllog;

import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;

public class CallLogSet extends ArrayList<CallLog> implements
		Comparable<CallLogSet> {
	private static final long serialVersionUID = 3772033882883636733L;
	/** 电话号码 或 联系人账号 */
	public String mRemoteNumber;
	/** 同一个号码或联系人合计数 */
	public int mCount;

	public long mTime;

	public int mId;

	public String mDisplayName;

	public String mName;

	public Contact mContact;

	public int mCallStatus;

	public CallLogSet(String remoteNumber) {
		this.mRemoteNumber = remoteNumber;
		this.mCount = 0;
	}

	public boolean addCallLog(CallLog callLog) {
		boolean added = false;
		if (callLog.mRemoteNumber.equals(mRemoteNumber)) {
			// mTime starts at 0, so the first log always becomes the summary; a log with an equal
			// start time is appended instead of taking index 0.
			if (callLog.getCallStartTime() > mTime) {
				mTime = callLog.getCallStartTime();
				mId = callLog.getId();
				mCallStatus = callLog.mCallStatus;
				add(0, callLog);
			} else {
				add(callLog);
			}
			mCount++;
			added = true;
		}
		return added;
	}

	@Override
	public int compareTo(CallLogSet another) {
		// A larger mTime sorts first, so a sorted list puts the latest activity on top.
		if (mTime > another.mTime) {
			return -1;
		} else if (mTime < another.mTime) {
			return 1;
		} else {
			return 0;
		}
	}

	public String getDisplayName() {
		// Looked up once and cached, also filling mContact; a number with no match gets
		// Contact.ANONYMOUS_NAME.
		if (mDisplayName == null) {
			mContact = ContactUtils.match(mRemoteNumber);
			if (mContact == null) {
				mDisplayName = Contact.ANONYMOUS_NAME;
			} else {
				mDisplayName = mContact.getName();
			}
		}
		return mDisplayName;
	}

	public boolean isOutCall() {
		return (mCallStatus & CallLog.CALL_OUT) > 0;
	}

	public boolean isInCall() {
		return (mCallStatus & CallLog.CALL_IN) > 0;
	}

	public boolean isAnswered() {
		return (mCallStatus & CallLog.CALL_ANSWERED) > 0;
	}

	public boolean isMissed() {
		// Only incoming calls can count as missed.
		return isInCall() ? (mCallStatus & CallLog.CALL_MISSED) > 0 : false;
	}

	public void removeCallLog(final CallLog callLog) {
		if (contains(callLog)) {
			remove(callLog);
			mCount--;
		}
		// When the summarised log is removed, the set re-sorts and copies the fields from index 0;
		// at mCount 0 the old values remain.
		if (mId == callLog.getId()) {
			if (mCount > 0) {
				sort();
				CallLog firstCallLog = get(0);
				mTime = firstCallLog.getCallStartTime();
				mId = firstCallLog.getId();
				mCallStatus = firstCallLog.mCallStatus;
			}
		}
	}

	public void sort() {
		Collections.sort(this);
	}
}

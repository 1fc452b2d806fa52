package com.jaltavel.contactcenter.smsmsg;

import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.SmsMsg;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;

import java.util.ArrayList;

/**
 * One conversation: all messages with one number, oldest first. mBody and mSendTime mirror the
 * newest message.
 */
public class SmsMsgSet extends ArrayList<SmsMsg> implements Comparable<SmsMsgSet> {
	private static final long serialVersionUID = -2514637806271283421L;

	public String mNumber;

	public String mBody;

	public long mSendTime;

	public Contact mContact;

	public String mDisplayName;

	public SmsMsgSet(String number) {
		mNumber = number;
	}

	/**
	 * Keeps the messages in time order; a message as new as the newest one becomes the summary.
	 */
	public void addMsg(SmsMsg msg) {
		int pos = size();
		// Steps back only past strictly newer messages, so a message with the same send time goes
		// after those already there.
		while (pos > 0 && get(pos - 1).mSendTime > msg.mSendTime) {
			pos--;
		}
		add(pos, msg);
		// Only a message placed last, whether newest or tied with the newest, updates mBody and
		// mSendTime. An older message inserted earlier leaves them as they are.
		if (pos == size() - 1) {
			mBody = msg.mBody;
			mSendTime = msg.mSendTime;
		}
	}

	/**
	 * Newest conversation first.
	 */
	@Override
	public int compareTo(SmsMsgSet another) {
		// An empty set keeps mSendTime at 0, so it sorts after any set with a positive send time.
		if (mSendTime > another.mSendTime) {
			return -1;
		} else if (mSendTime < another.mSendTime) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The name of the contact with this number, else the number. The lookup runs once.
	 */
	public String getDisplayName() {
		if (mDisplayName == null) {
			mContact = ContactUtils.match(mNumber);
			mDisplayName = mContact == null ? mNumber : mContact.getName();
		}
		return mDisplayName;
	}

	/**
	 * Whether the number, the display name or any message body contains keyword.
	 */
	public boolean containsKeyword(String keyword) {
		// This may run the contact lookup through getDisplayName the first time it is called.
		if (mNumber.contains(keyword) || getDisplayName().contains(keyword)) {
			return true;
		}
		for (SmsMsg msg : this) {
			if (msg.mBody != null && msg.mBody.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}

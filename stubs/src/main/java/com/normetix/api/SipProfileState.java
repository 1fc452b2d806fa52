// Stands in for the SIP stack: the registration state of one account (a row of accounts_status).
package com.normetix.api;

import android.database.Cursor;

public class SipProfileState {
	private boolean mActive = false;
	private int mStatusCode = -1;
	private int mExpires = 0;

	public SipProfileState(Cursor c) {
		int i = c.getColumnIndex("active");
		if (i >= 0) {
			mActive = c.getInt(i) != 0;
		}
		i = c.getColumnIndex("status_code");
		if (i >= 0) {
			mStatusCode = c.getInt(i);
		}
		i = c.getColumnIndex("expires");
		if (i >= 0) {
			mExpires = c.getInt(i);
		}
	}

	/**
	 * Active and registered (200 with a registration that has not expired).
	 */
	public boolean isValidForCall() {
		return mActive && mStatusCode == SipCallSession.StatusCode.OK && mExpires > 0;
	}
}

// Stands in for the SIP stack: the callback its in-call controls use.
package com.normetix.ui.incall;

import com.normetix.api.SipCallSession;

/**
 * Action codes: 1 terminate, 2 take, 3 don't take, 4 reject, 5/6 mute on/off, 7/8 bluetooth on/off,
 * 9/10 speaker on/off, 11 detail, 12 hold toggle, 13 media settings, 15/16 transfer,
 * 17/18 record start/stop, 19 DTMF, 20/21 video on/off, 22/23 ZRTP trust/revoke.
 */
public interface IOnCallActionTrigger {
	void onTrigger(int whichAction, SipCallSession call);

	void onDisplayVideo(boolean show);

	/** A digit typed on the in-call pad; callers that have no pad need not implement it. */
	default void onDtmf(String dtmf) {
	}
}

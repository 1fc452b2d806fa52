/*
 * Watches the SIP account status URI. When a status row changes, it reloads the logged-in agent's
 * SIP profile and, if setSipProfile returns true, broadcasts ACTION_SIP_STATE_CHANGED with the
 * agent's SIP state value. Registration happens at most once through the static mInstance, so the
 * Context given on the first call is used for every later broadcast.
 */
package com.jaltavel.contactcenter.sip;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.normetix.api.SipProfile;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.AgentUtils;

public class SipProfileContentObserver extends ContentObserver {
	private static SipProfileContentObserver mInstance = null;
	private Context mContext;
	
	private SipProfileContentObserver(Handler handler, Context context) {
		super(handler);
		this.mContext = context;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Agent agent = Agent.getLoggedAgent();
		if (agent == null || agent.getSipProfileId() == Agent.NO_SIP_ACCOUNT_ID) {
			return;
		}
		synchronized (agent) {
			SipProfile sipProfile = AgentUtils.getSipProfile(agent);
			if (sipProfile != null) {
				if (agent.setSipProfile(sipProfile)) {
					Intent intent = new Intent("com.jaltavel.contactcenter.action.ACTION_SIP_STATE_CHANGED");
					intent.putExtra("sip_state", agent.getSipState().getValue());
					mContext.sendBroadcast(intent);
				}
			}
		}
	}
	
	public static void registerSipProfileContentObserver(Context context) {
		if (mInstance == null) {
			// With a null Handler, onChange is called directly instead of being posted to a looper
			// thread.
			mInstance = new SipProfileContentObserver(null, context);
			context.getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, mInstance);
		}
	}
}

/*
 * Keeps the logged-in agent's SIP profile current. After registration, each change under the
 * account status URI or its descendants makes the observer reload the agent's profile and store it
 * on the agent. Only the first register call registers anything.
 */
package com.jaltavel.callcenter.sip;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.normetix.api.SipProfile;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.utils.AgentUtils;

public class SipProfileContentObserver extends ContentObserver {
	private static SipProfileContentObserver mInstance = null;

	private SipProfileContentObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Agent agent = Agent.getLoggedAgent();
		if (agent == null || agent.getSipProfileId() == Agent.NO_SIP_ACCOUNT_ID){
			return;
		}
		// Locking the agent keeps the reload and the store together for any code that also
		// synchronizes on it.
		synchronized (agent) {
			SipProfile sipProfile = AgentUtils.getSipProfile(agent);
			if (sipProfile != null) {
				agent.setSipProfile(sipProfile);
			}
		}
	}

	public static void registerSipProfileContentObserver(Context context) {
		if (mInstance == null) {
			mInstance = new SipProfileContentObserver(null);
			context.getContentResolver().registerContentObserver(
					SipProfile.ACCOUNT_STATUS_URI, true, mInstance);
		}
	}
}

/*
 * Keeps a bound connection to the SIP service in this package and exposes it through static
 * helpers. The helpers place calls, remove accounts and derive the logged agent's busy or idle
 * state. The running instance lives in a static field that the constructor sets and onDestroy
 * clears, and the remote interface arrives later through the service connection. Helpers start the
 * service on demand, but start and bind both complete asynchronously. A first call may therefore
 * find no instance or no interface yet, and then does nothing or shows an error toast.
 */
package com.jaltavel.callcenter.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.utils.Utils;

public class SipServiceMirrorService extends IntentService {

	private static SipServiceMirrorService mThisService;
	private ISipService mSipService;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSipService = ISipService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSipService = null;
		}
	};

	public SipServiceMirrorService() {
		super("SipServiceMirrorService");
		mThisService = this;
	}

	public SipServiceMirrorService(String name) {
		super(name);
		mThisService = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The action intent is pinned to this app's package, so only a service in it can be bound.
		Intent serviceIntent = new Intent("com.normetix.service.SipService");
		serviceIntent.setPackage(getPackageName());
		bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		mThisService = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Looping here keeps onHandleIntent from returning, so the IntentService does not stop
		// itself after the start intent and the binding stays alive.
		Looper.loop();
	}
	
	
	
	

	private static SipServiceMirrorService get() {
		if (mThisService == null) {
			// startService is asynchronous, so this call still returns null until the new instance
			// has been constructed.
			startService(Config.getContext());
		}
		return mThisService;
	}

	private static void removeAllSipAccounts() {
		SipServiceMirrorService service = get();
		if (service != null) {
			if (service.mSipService != null) {
				try {
					service.mSipService.removeAllAccounts();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void startService(Context context) {
		Intent serviceIntent = new Intent(context,
				SipServiceMirrorService.class);
		context.startService(serviceIntent);
	}

	private static void execute(Callback callback) {
		SipServiceMirrorService service = get();
		if (service != null) {
			if (service.mSipService != null) {
				callback.execute(service.mSipService);
			}
		}
	}

	private static void makeCall(String number) {
		SipServiceMirrorService service = get();
		if (service == null) {
			Utils.toast(R.string.sip_status_4xx);
			return;
		}
		if (service.mSipService == null) {
			Utils.toast(R.string.sip_status_4xx);
			return;
		}

		// Locks on the service instance, the same monitor refreshAgentState takes, so placing a
		// call and reading call state do not interleave.
		synchronized (service) {
			int sipAccountId = Agent.getLoggedAgent().getSipProfileId();
			if (sipAccountId == Agent.NO_SIP_ACCOUNT_ID) {
				Utils.toast(R.string.sip_status_4xx);
				return;
			}
			Bundle headersBundle = new Bundle();
			// The generated call id is sent as a custom SIP header, nested under the
			// "opt_call_extra_headers" entry of the options bundle.
			headersBundle.putString("CC-CALL-ID", SipUtils.createCallID());
			Bundle optionsBundle = new Bundle();
			optionsBundle.putBundle("opt_call_extra_headers", headersBundle);
			try {
				service.mSipService.makeCallWithOptions(number, sipAccountId,
						optionsBundle);
			} catch (Exception e) {
				Utils.toast(R.string.sip_status_4xx);
				e.printStackTrace();
			}
		}
	}
	
	private static ISipService getSipService() {
		SipServiceMirrorService service = get();
		return service == null ? null : service.mSipService;
	}
	
	private static void refreshAgentState() {
		
		Agent agent = Agent.getLoggedAgent();
		SipServiceMirrorService service = get();
		
		if (agent == null || service == null || service.mSipService == null) {
			return;
		}
		
		synchronized (service) {
			try {
				SipCallSession call = service.mSipService.getActiveCallInProgress();
				// No call in progress, or one that is not active, counts as IDLE; only an active
				// call makes the agent BUSY.
				if (call == null) {
					agent.setAgentState(Agent.AgentState.IDLE);
				} else if (call.isActive()) {
					agent.setAgentState(Agent.AgentState.BUSY);
				} else {
					agent.setAgentState(Agent.AgentState.IDLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private interface Callback {
		public void execute(ISipService sipService);
	}
}

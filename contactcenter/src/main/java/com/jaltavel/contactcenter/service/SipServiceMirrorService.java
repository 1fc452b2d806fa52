/*
 * Keeps a started IntentService bound to the SIP service and reaches that service through static
 * helpers. onCreate binds by action within this app's package, and the connection callbacks set or
 * clear mSipService, the remote proxy that every helper reads. mThisService holds the most
 * recently constructed instance. get() starts the service when that field is null, but the
 * instance is created later, so the first call can still return null and the helpers then return
 * early. makeCall and refreshAgentState synchronize on the instance so their SIP calls do not
 * interleave.
 */
package com.jaltavel.contactcenter.service;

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
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.utils.Utils;

/**
 * 呼叫中心软件在自己的服务中无法直接bindService(sipService)，所以此方式为将sip服务的方法在此服务中镜像调用
 */

public class SipServiceMirrorService extends IntentService {
	private ISipService mSipService;
    private static SipServiceMirrorService mThisService;
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this callback has run, mSipService stays null and every helper returns before
			// touching the SIP service.
			mSipService = ISipService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSipService = null;
		}
    	
    };

    public SipServiceMirrorService() {
        super(SipServiceMirrorService.class.getSimpleName());
        mThisService = this;
    }

    public SipServiceMirrorService(String name) {
        super(name);
        mThisService = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent("com.normetix.service.SipService");
    	intent.setPackage(getPackageName());
    	bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unbindService(mServiceConnection);
		mThisService = null;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Looper.loop() does not return until the looper quits, so IntentService does not stop the
		// service after handling the start intent, and the binding made in onCreate stays alive.
		Looper.loop();
	}
	
	private static SipServiceMirrorService get() {
		if (null == mThisService) {
			// startService only queues the start request, so mThisService can still be null when
			// this returns.
			startService(Config.getContext());
		}
		return mThisService;
	}
	
	private static void removeAllSipAccounts() {
		SipServiceMirrorService mirrorService = get();
		if (mirrorService != null && mirrorService.mSipService != null) {
			try {
				mirrorService.mSipService.removeAllAccounts();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void startService(Context context) {
    	Intent intent = new Intent(context, SipServiceMirrorService.class);
    	context.startService(intent);
    }
	
	private interface Callback {
		void execute(ISipService sipService) ;
	}
	
	private static void execute(Callback callback) {
		SipServiceMirrorService service = get();
		if (service == null || service.mSipService == null) {
			return;
		}
		callback.execute(service.mSipService);
	}
	
	private static void makeCall(String number) {
		SipServiceMirrorService mirrorService = get();
		if (mirrorService == null) {
			Utils.toast(R.string.sip_status_4xx);
			return;
		}
		ISipService sipService = mirrorService.mSipService;
		if (sipService == null) {
			Utils.toast(R.string.sip_status_4xx);
			return;
		}
		synchronized (mirrorService) {
			int sipAccountId = Agent.getLoggedAgent().getSipProfileId();
			if (sipAccountId == Agent.NO_SIP_ACCOUNT_ID) {
				Utils.toast(R.string.sip_status_4xx);
				return;
			}
			Bundle headersBundle = new Bundle();
			// A fresh UUID goes into the CC-CALL-ID header, nested under opt_call_extra_headers,
			// so each call request carries its own ID.
			headersBundle.putString("CC-CALL-ID", SipUtils.createCallID());
			Bundle optionsBundle = new Bundle();
			optionsBundle.putBundle("opt_call_extra_headers", headersBundle);
			try {
				sipService.makeCallWithOptions(number, sipAccountId, optionsBundle);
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
	
	// 根据sip 电话状态刷新坐席状态
	private static void refreshAgentState() {
		Agent agent = Agent.getLoggedAgent();
		SipServiceMirrorService mirrorService = get();
		if (agent == null || mirrorService == null || mirrorService.mSipService == null) {
			return;
		}
		synchronized (mirrorService) {
			try {
				SipCallSession session = mirrorService.mSipService.getActiveCallInProgress();
				// No call in progress and a call that is not active both count as IDLE; only an
				// active session makes the agent BUSY.
				if (null == session) {
					agent.setAgentState(Agent.AgentState.IDLE);
				} else if (session.isActive()) {
					agent.setAgentState(Agent.AgentState.BUSY);
				} else {
					agent.setAgentState(Agent.AgentState.IDLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Receives the new-call-log broadcast and hands its parcelled CallLog to the ContentManager
 * singleton. It ignores the broadcast when Config.mIsInited is null, when the extra is missing, or
 * when ContentManager has not been initialised or was cleared.
 */
package com.jaltavel.contactcenter.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.entity.CallLog;

public class NewCallLogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(Config.mIsInited == null) {
    		return;
    	}
        
        if(ContentManager.ACTION_NEW_CALL_LOG.equals(intent.getAction())) {
    		Bundle bundle = intent.getExtras();
    		CallLog callLog = bundle.getParcelable("CallLog");
    		if(callLog == null) {
    			return;
    		}
    		
    		ContentManager content = ContentManager.get();
    		if(content == null) {
    			return;
    		}
    		content.addCallLog(callLog);
    	}
    }
}

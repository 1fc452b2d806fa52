/*
 * Takes ACTION_NEW_CALL_LOG broadcasts and passes the CallLog parcelable in the "CallLog" extra to
 * the ContentManager instance. That instance must already exist through init.
 */
package com.jaltavel.callcenter.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltavel.callcenter.entity.CallLog;

public class NewCallLogReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ContentManager.ACTION_NEW_CALL_LOG.equals(action)) {
			CallLog log = intent.getExtras().getParcelable("CallLog");
			if (log != null)
				ContentManager.get().addCallLog(log);
		}
	}

}

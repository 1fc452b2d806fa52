/*
 * Handles a broadcast that carries a sender and a body, but only when Config.isDjwDebug() is true
 * and the sender matches one fixed SIP address, compared without case. It parses a body that
 * starts with "{" as JSON. For method "startconf", in any case, it stores the "conf" value as the
 * conference id. Parse failures or missing keys end handling silently.
 */
package com.jaltavel.contactcenter.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltavel.contactcenter.Config;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Config.isDjwDebug()) {
			String sender = intent.getStringExtra("sender");
			if (sender.equalsIgnoreCase("sip:conf@sip.example")) {
				// Trimmed first, so leading whitespace before the JSON is allowed.
				String sMsg = intent.getStringExtra("body").trim();
				if (sMsg.startsWith("{")) {
					String method;
					JSONTokener jsonParser = new JSONTokener(sMsg);
					JSONObject cfg;
					try {
						cfg = (JSONObject) jsonParser.nextValue();
						method = cfg.getString("method");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					if (method.equalsIgnoreCase("startconf")) {
						String id;
						try {
							id = cfg.getString("conf");
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						Config.getConferenceInfo().setConferenceId(id);
					}
				}
			}
		}
	}
}

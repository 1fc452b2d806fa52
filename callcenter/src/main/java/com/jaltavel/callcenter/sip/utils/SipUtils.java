/*
 * Helpers around the SIP accounts kept by the normetix provider: building and inserting a profile
 * from an agent, reading profiles and their registration state, wiping the accounts table, and
 * placing an outgoing call. makeCall depends on the logged agent's SIP state and profile id and on
 * the service held by HomeActivity. getSipProfileById uses getSipProfileState through
 * confirmProfileActive to mark whether a profile can place calls.
 */
package com.jaltavel.callcenter.sip.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.jaltavel.callcenter.Config;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.ui.activity.HomeActivity;
import com.jaltavel.callcenter.utils.Utils;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.SWIGTYPE_p_pjsip_hdr;
import org.pjsip.pjsua.pjsua_msg_data;

public class SipUtils {
	public static native String getCallIDJNI(long hdrPtr);

	public static String getCallID(pjsua_msg_data msgData) {
		return null;
	}

	/**
	 * A fresh random UUID string, which makeCall sends as the CC-CALL-ID header.
	 */
	public static String createCallID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Each rejected case shows a toast and returns without calling: a null or non-numeric number,
	 * no logged agent in the ACTIVE state, no service, or no account id.
	 */
	public static void makeCall(String number) {
		if (Utils.isNull(number)) {
			Utils.toast(R.string.warning_number_is_null);
			return;
		}
		if (!Utils.isNumber(number)) {
			Utils.toast(R.string.warning_invalid_number);
			return;
		}

		if (Agent.getLoggedAgent() == null
				|| Agent.getLoggedAgent().getSipState() != Agent.SipState.ACTIVE) {
			Utils.toast(R.string.warning_no_available_sip_account);
			return;
		}
		ISipService sipService = HomeActivity.getSipServiceMirror();
		if (sipService == null) {
			Utils.toast(R.string.sip_status_4xx);
			return;
		}
		// The account id is read and the call placed while holding the service object, so
		// concurrent callers of this method do not interleave on it.
		synchronized (sipService) {
			int sipAccountId = Agent.getLoggedAgent().getSipProfileId();
			if (sipAccountId == Agent.NO_SIP_ACCOUNT_ID) {
				Utils.toast(R.string.sip_status_4xx);
				return;
			}
			Bundle headersBundle = new Bundle();
			headersBundle.putString("CC-CALL-ID", createCallID());
			Bundle callOptions = new Bundle();
			// The extra headers travel nested inside the call options under this key.
			callOptions.putBundle("opt_call_extra_headers", headersBundle);
			try {
				sipService.makeCallWithOptions(number, sipAccountId,
						callOptions);
			} catch (Exception e) {
				Utils.toast(R.string.sip_status_4xx);
				e.printStackTrace();
			}
		}
	}

	private static class CcPjsipHdr extends SWIGTYPE_p_pjsip_hdr {

		@SuppressWarnings("unused")
		private static long getPtr(SWIGTYPE_p_pjsip_hdr param) {
			return SWIGTYPE_p_pjsip_hdr.getCPtr(param);
		}
	}

	public static SipProfile getFirstSipProfile() {
		SipProfile sipProfile = null;
		Context ctxt = Config.getContext();
		ContentResolver cr = ctxt.getContentResolver();
		Cursor c = cr.query(SipProfile.ACCOUNT_URI, null, null, null, null);
		// Returns the first account row, or null when the table is empty.
		if (c.moveToFirst()) {
			sipProfile = new SipProfile(c);
		}
		c.close();
		return sipProfile;
	}

	public static SipProfileState getSipProfileState(int accountId) {
		Context ctxt = Config.getContext();
		SipProfileState sipProfileState = null;
		ContentResolver cr = ctxt.getContentResolver();
		Cursor c = cr.query(SipProfile.ACCOUNT_STATUS_URI, null, null, null,
				null);
		if (c != null) {
			int index = -1;
			// Linear scan where the column index is looked up once, on the first row, and the loop
			// stops at the first matching account id. No match or a null cursor yields null.
			while (c.moveToNext()) {
				if (index == -1) {
					index = c
							.getColumnIndex("account_id");
				}
				if (c.getInt(index) == accountId) {
					sipProfileState = new SipProfileState(c);
					break;
				}
			}
			c.close();
		}
		return sipProfileState;
	}

	public static void clearSipAccountsFromDb() {
		SQLiteDatabase db = null;
		try {
			Context context = Config.getContext();
			db = context.openOrCreateDatabase("com.normetix.db",
					Context.MODE_PRIVATE, null);
			// Deletes every stored account row by opening the provider's database file directly.
			db.execSQL("delete from accounts");
			db.close();
			// Clearing the reference after a successful close stops the finally block from closing
			// it twice.
			db = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 创建SipProfile
	 * 
	 * @param agent
	 */
	public static SipProfile createSipProfile(Agent agent) {
		SipProfile profile = new SipProfile();
		// "Import wizard data"
		profile.wizard = BASIC_WIZARD_ID;
		profile.display_name = agent.getName();
		profile.acc_id = String.format(SIP_ACC_ID,
				SipUri.encodeUser(agent.getExtensionNumber()),
				agent.getSipServerIP());
		profile.reg_uri = String.format(SIP_REG_URI, agent.getSipServer());
		profile.proxies = new String[] { profile.reg_uri };
		profile.realm = "*";
		profile.username = agent.getExtensionNumber();
		profile.data = agent.getExtensionPassword();
		profile.scheme = "Digest";
		profile.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		profile.transport = SipProfile.TRANSPORT_UDP;
		// Registration expiry, in seconds.
		profile.reg_timeout = 60;
		Context ctxt = Config.getContext();
		Uri uri = ctxt.getContentResolver().insert(SipProfile.ACCOUNT_URI,
				profile.getDbContentValues());
		// The new row id is taken from the URI that the insert returns.
		profile.id = ContentUris.parseId(uri);
		return profile;
	}

	private static final String BASIC_WIZARD_ID = "BASIC";
	private static final String SIP_REG_URI = "sip:%s";
	private static final String SIP_ACC_ID = "<sip:%s@%s>";

	public static SipProfile getSipProfileById(int id) {
		SipProfile profile;
		Context ctxt = Config.getContext();
		profile = SipProfile.getProfileFromDbId(ctxt, id,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		// An id of -1 marks a profile that was not found in the database.
		if (profile.id == -1) {
			profile = null;
		}
		confirmProfileActive(profile);
		return profile;
	}

	public static void confirmProfileActive(SipProfile profile) {
		if (profile != null) {
			SipProfileState sipProfileState = getSipProfileState((int) profile.id);
			// An account with no status row counts as inactive.
			if (sipProfileState == null) {
				profile.active = false;
			} else {
				profile.active = sipProfileState.isValidForCall();
			}
		}
	}

	public static String parseSipUri(String sip) {
		if (sip == null) {
			return "";
		}
		// The match is greedy, so the user part runs up to the last '@'. For example,
		// "<sip:8001@host>" gives "8001", and input without a match gives an empty string.
		Pattern pt = Pattern.compile("sip:(.*)@");
		Matcher mc = pt.matcher(sip);
		String result = "";
		if (mc.find()) {
			result = mc.group(1);
		}
		return result;
	}

}

/*
 * Static helpers around the SIP library. They create, find and clear SIP account rows, read
 * account registration status through the library's content provider, and place calls or send
 * messages through the shared ISipService in Config.mSipService. makeCall and sendMessage apply
 * the same checks: a logged-in agent whose SIP state is ACTIVE, a bound service and a real account
 * id. Both hold the service object's monitor while using it, and both report failures as toasts or
 * a false return rather than by throwing.
 */
package com.jaltavel.contactcenter.sip.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.ui.activity.CacheCallActivity;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.SWIGTYPE_p_pjsip_hdr;
import org.pjsip.pjsua.pjsua_msg_data;

public class SipUtils {
	private static final String SIP_ACC_ID = "<sip:%s@%s>";
	private static final String SIP_REG_URI = "sip:%s";
	private static final String BASIC_WIZARD_ID = "BASIC";
	
	// Exposes the native pointer of a SWIG header
	private static class CcPjsipHdr extends SWIGTYPE_p_pjsip_hdr {
		private static long getPtr(SWIGTYPE_p_pjsip_hdr swigTypeHdr) {
			return SWIGTYPE_p_pjsip_hdr.getCPtr(swigTypeHdr);
		}
	}
	
	public static native String getCallIDJNI(long cPtr);

	/**
	 * 清除sip数据库中的账户
	 */
	public static void clearSipAccountsFromDb() {
		SQLiteDatabase db = null;
		try {
			// Opens the account database file directly in private mode, creating an empty file if
			// none exists, and deletes every row of its accounts table; errors are only logged.
			db = Config.getContext().openOrCreateDatabase("com.jaltavel.contactcenter.sip.provider.db", Context.MODE_PRIVATE, null);

			String sql = "delete from accounts";
			db.execSQL(sql);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	public static SipProfile getSipProfileById(int id) {
		SipProfile sipProfile = SipProfile.getProfileFromDbId(Config.getContext(), id, DBProvider.ACCOUNT_FULL_PROJECTION);
		// An id of -1 marks a lookup that found no row and is turned into null here; null then
		// passes through confirmProfileActive without change.
		if (sipProfile.id == -1L) {
			sipProfile = null;
		}
		confirmProfileActive(sipProfile);
		return sipProfile;
	}

	/**
	 * 从数据库中获取信息设置sip刚的active 属性
	 * @param sipProfile
	 */
	public static void confirmProfileActive(SipProfile sipProfile) {
		if (null == sipProfile) {
			return;
		}
		// No status row for this account means inactive; otherwise the row's isValidForCall
		// decides.
		SipProfileState sipProfileState = SipUtils.getSipProfileState((int)sipProfile.id);
		if (sipProfileState == null) {
			sipProfile.active = false;
		} else {
			sipProfile.active = sipProfileState.isValidForCall();
		}
	}
	/**
	 * put new sip profile to db
	 * 
	 * @param agent
	 * @return new sip profile with its db id
	 */
	public static SipProfile createSipProfile(Agent agent) {
		SipProfile profile = new SipProfile();
		profile.wizard = BASIC_WIZARD_ID;
		profile.display_name = agent.getName();
		profile.acc_id = String.format(SIP_ACC_ID, SipUri.encodeUser(agent.getExtensionNumber()), agent.getSipServerIP());
		profile.reg_uri = String.format(SIP_REG_URI, agent.getSipServer());
		profile.proxies = new String[] { profile.reg_uri };
		profile.realm = "*";
		profile.username = agent.getExtensionNumber();
		profile.data = agent.getExtensionPassword();
		profile.scheme = SipProfile.CRED_SCHEME_DIGEST;
		profile.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		profile.transport = SipProfile.TRANSPORT_UDP;
		profile.reg_timeout = 60;
		Uri profileUri = Config.getContext().getContentResolver().insert(SipProfile.ACCOUNT_URI, profile.getDbContentValues());
		// The insert returns a content URI ending in the new row id, which becomes the profile's
		// id.
		profile.id = ContentUris.parseId(profileUri);
		return profile;
	}
	
	/**
	 * @return null if no sip profile exists
	 */
	public static SipProfile getFirstSipProfile() {
		SipProfile sipProfile = null;
		Cursor cursor = Config.getContext().getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		// Only the first row is read, in whatever order the provider returns the rows.
		if (cursor.moveToFirst()) {
			sipProfile = new SipProfile(cursor);
		}
		cursor.close();
		return sipProfile;
	}
	
	/**
	 * 获取sip 状态
	 * 注意此方法为阻塞方法同步更新sip 状态使用
	 */
	public static SipProfileState getSipProfileState(final int sipProfileId) {
		SipProfileState sipState = null;
		Cursor cursor = Config.getContext().getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
		if (cursor != null) {
			int idIndex = -1;
			while (cursor.moveToNext()) {
				// The column index is looked up once, on the first row, and reused for the rest of
				// the scan; the first row whose account_id matches wins.
				if (idIndex == -1) {
					idIndex = cursor.getColumnIndex("account_id");
				}
				int sipId = cursor.getInt(idIndex);
				if (sipId == sipProfileId) {
					sipState = new SipProfileState(cursor);
					break;
				}
			}

			cursor.close();
		}
		
		return sipState;
	}
	
	public static String parseSipUri(final String sipUri) {
		if (sipUri == null) {
			return "";
		}
		final Pattern pattern = Pattern.compile("sip:(.*)@");
		String group = "";
		final Matcher matcher = pattern.matcher(sipUri);
		if (matcher.find()) {
			group = matcher.group(1);
		}
		return group;
	}

	public static String getCallID(pjsua_msg_data msgData) {
		return null;
	}

	/**
	 * Every call gets its own ID.
	 */
	public static String createCallID() {
		return UUID.randomUUID().toString();
	}
	
	public static boolean makeCall(String number) {
		if (TextUtils.isEmpty(number)) {
			Utils.toast(R.string.warning_number_is_null);
			return false;
		}
		if (!Utils.isNumber(number)) {
			Utils.toast(R.string.warning_invalid_number);
			return false;
		}
		
		number = ContactUtils.extractNumber(number);
		if (Agent.getLoggedAgent() == null || Agent.getLoggedAgent().getSipState() != Agent.SipState.ACTIVE) {
			Utils.toast(R.string.warning_no_available_sip_account);
			return false;
		}
		
		ISipService sipService = Config.mSipService;
		if (sipService == null) {
			Utils.toast(R.string.sip_status_4xx);
			return false;
		}

		// Locking the shared service object serializes this method with sendMessage, so no other
		// sender here can act between the active-call check and the new call.
		synchronized (sipService) {
			int sipAccountId = Agent.getLoggedAgent().getSipProfileId();
			if (sipAccountId == Agent.NO_SIP_ACCOUNT_ID) {
				Utils.toast(R.string.sip_status_4xx);
				return false;
			}
			Bundle headersBundle = new Bundle();
			headersBundle.putString("CC-CALL-ID", SipUtils.createCallID());
			Bundle optionsBundle = new Bundle();
			optionsBundle.putBundle("opt_call_extra_headers", headersBundle);
			try {
				// Only one call is allowed at a time: an active session in progress rejects the
				// new number with a toast.
				SipCallSession session = sipService.getActiveCallInProgress();
				if (session != null && session.isActive()) {
					Utils.toast(R.string.not_configured_multiple_calls);
					return false;
				}
				sipService.makeCallWithOptions(number, sipAccountId, optionsBundle);
			} catch (Exception e) {
				Utils.toast(R.string.sip_status_4xx);
				e.printStackTrace();
				return false;
			}
		}
		
		// Reached only when makeCallWithOptions returned without an exception; the activity
		// receives the extracted number, not the raw input.
		CacheCallActivity.startActivity(Config.getContext(), number);
		return true;
	}
	
	public static int  toKeyCode(String input) {
		int code = 0;
		// Only the first character counts, so "5#" maps to KEYCODE_5; empty input or any other
		// first character returns 0, which is KeyEvent.KEYCODE_UNKNOWN.
		if (!TextUtils.isEmpty(input)) {
			switch (input.charAt(0)) {
			case '0':
				code = KeyEvent.KEYCODE_0;
				break;
			case '1':
				code = KeyEvent.KEYCODE_1;
				break;
			case '2':
				code = KeyEvent.KEYCODE_2;
				break;
			case '3':
				code = KeyEvent.KEYCODE_3;
				break;
			case '4':
				code = KeyEvent.KEYCODE_4;
				break;
			case '5':
				code = KeyEvent.KEYCODE_5;
				break;
			case '6':
				code = KeyEvent.KEYCODE_6;
				break;
			case '7':
				code = KeyEvent.KEYCODE_7;
				break;
			case '8':
				code = KeyEvent.KEYCODE_8;
				break;
			case '9':
				code = KeyEvent.KEYCODE_9;
				break;
			case '*':
				code = KeyEvent.KEYCODE_STAR;
				break;
			case '#':
				code = KeyEvent.KEYCODE_POUND;
				break;
			default:
				break;
			}
		}
		return code;
	}
	
	public static boolean sendMessage(String toNumber, String msg) {
		if (Agent.getLoggedAgent() == null || Agent.getLoggedAgent().getSipState() != Agent.SipState.ACTIVE) {
			Utils.toast(R.string.warning_no_available_sip_account);
			return false;
		}
		
		ISipService sipService = Config.mSipService;
		if (sipService == null) {
			Utils.toast(R.string.sip_status_4xx);
			return false;
		}

		synchronized (sipService) {
			int sipAccountId = Agent.getLoggedAgent().getSipProfileId();
			if (sipAccountId == Agent.NO_SIP_ACCOUNT_ID) {
				Utils.toast(R.string.sip_status_4xx);
				return false;
			} else {
				try {
					// The message body comes first and the destination second; a RemoteException
					// returns false without the toast that the other failure paths show.
					sipService.sendMessage(msg, toNumber, sipAccountId);
				} catch (RemoteException e) {
					return false;
				}
			}
		}
		return true;
	}

}

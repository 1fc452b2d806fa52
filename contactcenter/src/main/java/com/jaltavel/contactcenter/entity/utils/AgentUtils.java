/*
 * Static helpers for Agent records: look them up in the local database by row id, server id, SIP
 * profile id or login flag; build or refresh them from server JSON; clear login state and cached
 * data; and mirror the SIP service's current call onto the logged agent. parseJson first looks for
 * a stored row with the same serverid and updates it, so repeated imports of one agent change a
 * single row instead of adding new ones. Database errors are printed and turned into null or no-op
 * results rather than thrown.
 */
package com.jaltavel.contactcenter.entity.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.RemoteException;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.ui.activity.LeaderActivity;
import com.jaltavel.contactcenter.utils.PreferenceUtils;
import com.jaltavel.contactcenter.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentUtils {

	public static Agent getById(int id) {
		return EntityUtils.getById(Agent.class, id);
	}

	/**
	 * Returns only the first matching row, or null when none matches or the query throws
	 * DbException.
	 */
	public static Agent getByServerId(int serverid) {
		Agent result = null;
		try {
			result = CcDbUtils.getInstance().findFirst(Selector.from(Agent.class).where("serverid", "=", serverid));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Agent getBySipProfileId(int profileId) {
		Agent result = null;
		try {
			result = CcDbUtils.getInstance().findFirst(Selector.from(Agent.class).where("sip_profile_id", "=", profileId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Malformed JSON is printed and leaves json null, so the chain returns null instead of
	 * throwing.
	 */
	public static Agent parseJson(String str_json) {
		JSONObject json = null;
		try {
			json = new JSONObject(str_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return parseJson(json);
	}
	
	public static Agent parseJson(JSONObject json) {
		return parseJson(json, true);
	}

	/**
	 * Returns null for null input or a missing serverid. Otherwise it fills the agent field by
	 * field and persists it as decided at the end.
	 */
	public static Agent parseJson(JSONObject json, boolean save) {
		Agent result = null;
		if (json == null) {
			return result;
		}

		int serverid = json.optInt("serverid", EntityBase.NO_SERVER_ID);
		if (serverid == EntityBase.NO_SERVER_ID) {
			return result;
		}

		// Reusing the stored row keeps its local id and sip_profile_id, so saveOrUpdate updates it
		// instead of inserting a duplicate.
		result = getByServerId(serverid);
		if (result == null) {
			result = new Agent();
			result.setServerId(serverid);
		}

		// is_admin is always overwritten, falling back to false when the key is absent. The string
		// fields below are set only when Utils.isNotNull accepts them, otherwise they keep their
		// stored values.
		boolean isAdmin = json.optBoolean("is_admin", false);
		result.setIsAdmin(isAdmin);
		
		String extensionNumber = json.optString("extension_number", "");
		if (Utils.isNotNull(extensionNumber)) {
			result.setExtensionNumber(extensionNumber);
		}

		String extensionPassword = json.optString("extension_password", "");
		if (Utils.isNotNull(extensionPassword)) {
			result.setExtensionPassword(extensionPassword);
		}

		String name = json.optString("name", "");
		if (Utils.isNotNull(name)) {
			result.setName(name);
		}

		String sipServer = json.optString("sip_server", "");
		if (Utils.isNotNull(sipServer)) {
			result.setSipServer(sipServer);
		}

		String agentId = json.optString("agentid", "");
		if (Utils.isNotNull(agentId)) {
			result.setAgentId(agentId);
		}

		String mobile = json.optString("mobile", "");
		if (Utils.isNotNull(mobile)) {
			result.setMobile(mobile);
		}

		// Only 0 to 2 is accepted. An absent key gives -1 and an out-of-range value such as 3 is
		// ignored, so in both cases the stored sex stays.
		int sex = json.optInt("sex", -1);
		if (sex >= 0 && sex <= 2) {
			result.setSex(sex);
		}

		String qq = json.optString("qq", "");
		if (Utils.isNotNull(qq)) {
			result.setQQ(qq);
		}

		String email = json.optString("email", "");
		if (Utils.isNotNull(email)) {
			result.setEmail(email);
		}
		
		String hxId = json.optString("hx_id", "");
		if (Utils.isNotNull(hxId)) {
			result.setHxId(hxId);
		}
		
		String hxPwd = json.optString("hx_pwd", "");
		if (Utils.isNotNull(hxPwd)) {
			result.setHxPwd(hxPwd);
		}
		
		// With save false, an agent that already has a row keeps its changes in memory only. A
		// newly created agent is still saved, so callers always get a stored record.
		if (save || result.getId() == EntityBase.NOT_SAVED) {
			result.saveOrUpdate();
		}

		return result;
	}

	/**
	 * Chooses insert or update by whether the id still equals NOT_SAVED.
	 */
	public static void saveOrUpdate(Agent agent) {
		if (agent.getId() == EntityBase.NOT_SAVED) {
			EntityUtils.save(agent);
		} else {
			EntityUtils.update(agent);
		}
	}
	
	public static Agent getLoggedAgent() {
		Agent result = null;
		try {
			result = CcDbUtils.getInstance().findFirst(Selector.from(Agent.class).where("is_logged", "=", true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Resets is_logged on every agent row, so getLoggedAgent then finds no match.
	 */
	public static void clearLoginState() {
		String sql_cmd = "update agent set is_logged=0";
		try {
			CcDbUtils.getInstance().execNonQuery(sql_cmd);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static SipProfile getSipProfile(Agent agent) {
		return SipUtils.getSipProfileById(agent.getSipProfileId());
	}
	
	public static void clearDatas() {
		CcDbUtils.getInstance().dropTable(Agent.class);
	}
	
	/**
	 * Clears call log, contact and notice data and resets both sync timestamps to "0", the contact
	 * one only on API 18 and later. The agent table itself is left in place.
	 */
	@SuppressLint("InlinedApi")
	public static void clearAllDatas() {
		CallLogUtils.clearAllDatas();
		ContactUtils.clearAllDatas();
		NoticeUtils.clearAllDatas();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			PreferenceUtils.set("contact_last_updated_timestamp", "0");
		}
		PreferenceUtils.set("LAST_SYNC_LOCAL_CALL_LOGS_TIME", "0");
	}
	
	/**
	 * Returns true only when the service reports an active call. With no logged agent or a null
	 * service it returns false, and a null service also triggers a rebind.
	 */
	public static boolean refreshStatus(ISipService sipService) {
		boolean result = false;
		
		Agent agent = Agent.getLoggedAgent();
		if (agent == null) {
			return result;
		}
		if (sipService == null) {
			LeaderActivity.reBindISipService();
			return result;
		}
		// Locking on the shared service object keeps concurrent refreshes from interleaving their
		// reads and agent updates.
		synchronized (sipService) {
			try {
				SipCallSession call = sipService.getActiveCallInProgress();
				if (call == null) {
					agent.setIsInCall(false);
					agent.setAgentState(Agent.AgentState.IDLE);
				} else {
					if (call.isActive()) {
						result = true;
						agent.setIsInCall(true);
					} else {
						agent.setIsInCall(false);
						agent.setAgentState(Agent.AgentState.IDLE);
					}
				}
			} catch (RemoteException e) {
				LeaderActivity.reBindISipService();
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}

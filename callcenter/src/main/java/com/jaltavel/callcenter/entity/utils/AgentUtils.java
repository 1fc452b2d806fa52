/*
 * Static helpers that read Agent rows through the shared CcDbUtils instance, build or update
 * agents from server JSON, and save them by insert or update depending on the local id. Lookups
 * print any DbException and return null, so callers cannot tell a missing row from a failed query.
 * The class also resets the login flag on every agent and wipes call log, contact and notice data.
 */
package com.jaltavel.callcenter.entity.utils;

import com.normetix.api.SipProfile;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.EntityBase;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.utils.Utils;

import org.json.JSONObject;

public class AgentUtils {

	public static Agent getById(int id) {
		return EntityUtils.getById(Agent.class, id);
	}

	public static Agent getByServerId(int serverid) {
		Agent agent = null;
		try {
			agent = CcDbUtils.getInstance().findFirst(
					Selector.from(Agent.class).where(EntityBase.ATTR_SERVERID,
							"=", serverid));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return agent;
	}
	
	public static Agent getBySipProfileId(int profileId) {
		Agent agent = null;
		try {
			agent = CcDbUtils.getInstance().findFirst(
					Selector.from(Agent.class).where("sip_profile_id",
							"=", profileId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return agent;
	}

	public static Agent parseJson(JSONObject jsonAgent) {
		return parseJson(jsonAgent, true);
	}
	
	/**
	 * Merges the JSON into the agent with the same serverid, or into a new one. Without a serverid
	 * key, optInt gives NO_SERVER_ID and null is returned. String fields that are missing or empty
	 * keep their stored values.
	 */
	public static Agent parseJson(JSONObject jsonAgent, boolean store) {
		Agent agent = null;
		if (jsonAgent != null) {
			int serverid = jsonAgent.optInt(Agent.ATTR_SERVERID, EntityBase.NO_SERVER_ID);
			if (serverid != EntityBase.NO_SERVER_ID) {
				agent = AgentUtils.getByServerId(serverid);
				if (agent == null) {
					agent = new Agent();
					agent.setServerId(serverid);
				}
				// Unlike the string fields, this is always written, so a missing is_admin resets
				// the flag to false.
				boolean isAdmin = jsonAgent.optBoolean(
						"is_admin", false);
				agent.setIsAdmin(isAdmin);

				String extensionNumber = jsonAgent.optString(
						"extension_number", "");
				if (Utils.isNotNull(extensionNumber)) {
					agent.setExtensionNumber(extensionNumber);
				}

				String extensionPassword = jsonAgent.optString(
						"extension_password", "");
				if (Utils.isNotNull(extensionPassword)) {
					agent.setExtensionPassword(extensionPassword);
				}

				String name = jsonAgent.optString("name", "");
				if (Utils.isNotNull(name)) {
					agent.setName(name);
				}

				String sipServer = jsonAgent.optString(
						"sip_server", "");
				if (Utils.isNotNull(sipServer)) {
					agent.setSipServer(sipServer);
				}
				
				String agentId = jsonAgent.optString("agentid", "");
				if (Utils.isNotNull(agentId)) {
					agent.setAgentId(agentId);
				}
				
				String mobile = jsonAgent.optString("mobile", "");
				if (Utils.isNotNull(mobile)) {
					agent.setMobile(mobile);
				}
				
				// With store false, an agent that already has a local id is left unsaved, but one
				// still at NOT_SAVED is saved anyway.
				if (store || agent.getId() == EntityBase.NOT_SAVED) {
					agent.saveOrUpdate();
				}
			}
		}
		return agent;
	}

	public static void saveOrUpdate(Agent agent) {
		if (agent.getId() == EntityBase.NOT_SAVED) {
			EntityUtils.save(agent);
		} else {
			EntityUtils.update(agent);
		}
	}

	public static Agent getLoggedAgent() {
		Agent agent = null;
		try {
			agent = CcDbUtils.getInstance().findFirst(
					Selector.from(Agent.class).where("is_logged",
							"=", true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return agent;
	}

	/**
	 * Raw SQL, so the table and column names must match the Agent mapping; the flag is cleared on
	 * every agent.
	 */
	public static void clearLoginState() {
		String sql = "update agent set is_logged=0";
		try {
			CcDbUtils.getInstance().execNonQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * agent must not be null; the profile comes from SipUtils by the stored profile id.
	 */
	public static SipProfile getSipProfile(Agent agent) {
		int profileId = agent.getSipProfileId();
		return SipUtils.getSipProfileById(profileId);
	}
	
	/**
	 * Agent rows themselves are not removed here.
	 */
	public static void clearAllDatas() {
		CallLogUtils.clearAllDatas();
		ContactUtils.clearAllDatas();
		NoticeUtils.clearAllDatas();
	}
}

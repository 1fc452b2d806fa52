/*
 * Finds, builds and stores CallLog entries from two sources: finished SIP call sessions and server
 * JSON records. Lookups by id, call id or number scan the call log list held by ContentManager and
 * lock on that list while iterating, while getByCallIdFromDb queries the database. Both parsers
 * merge into an existing entry found by call id. Saving inserts new entries, adding them to the
 * ContentManager list, or updates stored ones. The class also formats durations and drops the call
 * log table.
 */
package com.jaltavel.callcenter.entity.utils;

import com.normetix.api.SipCallSession;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.CallLog;
import com.jaltavel.callcenter.entity.CallLog.CallDirection;
import com.jaltavel.callcenter.entity.CallLog.CallState;
import com.jaltavel.callcenter.entity.EntityBase;
import com.jaltavel.callcenter.sip.utils.SipUtils;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogUtils {
	/**
	 * Searches only the in-memory list from ContentManager, not the database, and returns null
	 * when the list is missing or holds no entry with this id.
	 */
	public static CallLog getById(int id) {
		List<CallLog> callLogs = ContentManager.get().getCallLogs();
		if (callLogs != null) {
			synchronized (callLogs) {
				for (CallLog callLog : callLogs) {
					if (callLog.getId() == id){
						return callLog;
					}
				}
			}
		}
		return null;
	}

	public static CallLog getByCallId(String callId) {
		if (Utils.isNull(callId)) {
			return null;
		}
		List<CallLog> callLogs = ContentManager.get().getCallLogs();
		if (callLogs != null) {
			synchronized (callLogs) {
				for (CallLog callLog : callLogs) {
					if (callId.equals(callLog.getCallId())) {
						return callLog;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Queries the CALLID column directly, so it finds entries that are stored but not in the
	 * in-memory list.
	 */
	public static CallLog getByCallIdFromDb(String callId) {
		CallLog callLog = null;
		Selector selector = Selector.from(CallLog.class).where("CALLID", "=", callId);
		try {
			callLog = CcDbUtils.getInstance().findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return callLog;
	}

	public static void saveOrUpdate(CallLog callLog) {
        saveOrUpdate(callLog, true);
	}
    
    /**
     * A new entry joins the ContentManager list only when asked to, and only if the save left it
     * with an id other than NOT_SAVED; updates never touch the list.
     */
    public static void saveOrUpdate(CallLog callLog, boolean addToContentManager) {
        if (callLog.getId() == EntityBase.NOT_SAVED) {
            EntityUtils.save(callLog);
            if (addToContentManager && callLog.getId() != EntityBase.NOT_SAVED) {
                ContentManager.get().addCallLog(callLog);
            }
        } else {
            EntityUtils.update(callLog);
        }
	}

	public static List<CallLog> getCallLogsByNumber(String number) {
		return getCallLogsByNumber(number, -1);
	}

	/**
	 * A negative limit means no limit. The check runs after each add, so a limit of 0 still
	 * returns one match. Returns null for an invalid number or a missing list, and an empty list
	 * when nothing matches.
	 */
	public static List<CallLog> getCallLogsByNumber(String number, int limit) {
		List<CallLog> callLogs = null;
		if (Utils.isNumber(number)) {
			List<CallLog> allCallLogs = ContentManager.get().getCallLogs();
			if (allCallLogs != null) {
				if (limit < 0) {
					limit = Integer.MAX_VALUE;
				}
				int count = 0;
				callLogs = new ArrayList<CallLog>();
				synchronized (allCallLogs) {
					for (CallLog callLog : allCallLogs) {
						// Matching either side picks up both incoming and outgoing calls with this
						// number.
						if (number.equals(callLog.getCallerNumber())
								|| number.equals(callLog.getCalleeNumber())) {
							callLogs.add(callLog);
							if (++count >= limit) {
								break;
							}
						}
					}
				}
			}
		}
		return callLogs;
	}

	public static List<CallLog> getMissedCallLogsByNumber(String number) {
		return getMissedCallLogsByNumber(number, -1);
	}

	public static List<CallLog> getMissedCallLogsByNumber(String number,
			int limit) {
		List<CallLog> callLogs = null;
		if (Utils.isNumber(number)) {
			List<CallLog> allCallLogs = ContentManager.get().getCallLogs();
			if (allCallLogs != null) {
				if (limit < 0) {
					limit = Integer.MAX_VALUE;
				}
				int count = 0;
				callLogs = new ArrayList<CallLog>();
				synchronized (allCallLogs) {
					for (CallLog callLog : allCallLogs) {
						if (number.equals(callLog.getCalleeNumber())
								&& callLog.getCallState() == CallLog.CallState.MISSED) {
							callLogs.add(callLog);
							if (++count >= limit) {
								break;
							}
						}
					}
				}
			}
		}
		return callLogs;
	}

	/**
	 * Uses the logged-in agent, and the current time as the hangup time.
	 */
	public static CallLog parseSipCallSession(SipCallSession callSession,
			boolean store, boolean addToContentManager) {
		return parseSipCallSession(callSession, Agent.getLoggedAgent(),
				System.currentTimeMillis(), store, addToContentManager);
	}
	
	public static CallLog parseSipCallSession(SipCallSession callSession,
			Agent agent, long endTime, boolean store, boolean addToContentManager) {
		CallLog callLog = null;
		String callId = callSession.getCcCallId();
		// Without a call id or an agent, nothing is built or stored and null is returned.
		if (!Utils.isNull(callId) && agent != null) {
			// Reusing the stored entry for this call id makes a repeated parse update one row
			// instead of adding another.
			callLog = CallLogUtils.getByCallIdFromDb(callId);
			if (callLog == null) {
				callLog = new CallLog();
				callLog.setCallId(callId);
			}
			callLog.setAgentId(agent.getId());
			String remoteNumber = SipUtils.parseSipUri(callSession
					.getRemoteContact());
			
			// Outgoing calls are always ANSWERED. Incoming calls are MISSED unless the call
			// started, the last status code is 603 or 486, or the last reason code equals
			// StatusCode.OK.
			CallLog.CallState callState = CallState.ANSWERED;
			if (callSession.isIncoming()) {
				callLog.setCallDirection(CallDirection.IN);
				callLog.setCallerNumber(remoteNumber);
				callLog.setCalleeNumber(agent.getExtensionNumber());
				
				callState = CallState.MISSED;
				if (callSession.getCallStart() > 0) {
					callState = CallState.ANSWERED;
				} else {
					if (callSession.getLastStatusCode() == 603
							|| callSession.getLastStatusCode() == 486
							|| callSession.getLastReasonCode() == SipCallSession.StatusCode.OK) {
						callState = CallState.ANSWERED;
					}
				}
			} else {
				callLog.setCallDirection(CallDirection.OUT);
				callLog.setCalleeNumber(remoteNumber);
				callLog.setCallerNumber(agent.getExtensionNumber());
			}
			callLog.setCallState(callState);
			
			callLog.setAnswerTime(callSession.getCallStart());//设置接通时间
			callLog.setHangupTime(endTime);//设置挂断时间
			// The start time falls back from ring time to call start to hangup time. For example,
			// with ring time 0 and call start 0, both the start and the ring time become endTime.
			long ringTime = callSession.getRingTime();
			if (ringTime == 0) {
				ringTime = callSession.getCallStart();
			}
			if (ringTime == 0) {
				ringTime = callLog.getHangupTime();
			}
			callLog.setCallStartTime(ringTime);
			callLog.setRingTime(ringTime);
			if (store) {
                CallLogUtils.saveOrUpdate(callLog, addToContentManager);
			}
		}
		return callLog;
	}

	/**
	 * Example: 125000 ms gives 2 minutes and 5 seconds, shown as 2'5''. Seconds are not
	 * zero-padded, and leftover milliseconds are dropped.
	 */
	public static String formatDuration(long durationMilliSeconds) {
		long minutes = durationMilliSeconds / 60000L;
		long seconds = durationMilliSeconds % 60000L / 1000L;
		return minutes + "'" + seconds + "''";
	}

	public static String formatDuration(int durationSeconds) {
		// The multiply runs in int before widening, so inputs must stay at or below 2147483
		// seconds. Example: 65 becomes 65000 ms, shown as 1'5''.
		return formatDuration((long) (durationSeconds * 1000));
	}

	/**
	 * Malformed JSON is printed and yields null. Elements that are not objects or lack a CALLID
	 * are skipped, and each parsed entry is also saved by parseJson.
	 */
	public static List<CallLog> parseJsonArray(String json) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<CallLog> callLogs = null;
		if (jsonArray != null) {
			CallLog callLog = null;
			callLogs = new ArrayList<CallLog>();
			for (int i = 0, len = jsonArray.length(); i < len; i++) {
				callLog = parseJson(jsonArray.optJSONObject(i));
				if (callLog != null) {
					callLogs.add(callLog);
				}
			}
		}
		return callLogs;
	}

	public static CallLog parseJson(String json) {
		JSONObject jsonCallLog = null;
		try {
			jsonCallLog = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parseJson(jsonCallLog);
	}

	/**
	 * Merges into the entry found by CALLID in the in-memory list, not in the database as
	 * parseSipCallSession does. Missing or empty fields, and timestamps that TimeUtils turns into
	 * 0, leave existing values unchanged.
	 */
	public static CallLog parseJson(JSONObject jsonCallLog) {
		CallLog callLog = null;
		if (jsonCallLog != null) {
			String callId = jsonCallLog
					.optString("CALLID", null);
			if (!Utils.isNull(callId)) {
				callLog = getByCallId(callId);
				if (callLog == null) {
					callLog = new CallLog();
					callLog.setCallId(callId);
				}
				
				// A missing or non-positive ID keeps the current server id.
				int serverid = jsonCallLog.optInt("ID", 0);
				if (serverid > 0) {
					callLog.setServerId(serverid);
				}

				String callerNumber = jsonCallLog.optString(
						"CALLER_NUMBER", null);
				if (Utils.isNotNull(callerNumber)) {
					callLog.setCallerNumber(callerNumber);
				}

				String calleeNumber = jsonCallLog.optString(
						"CALLEE_NUMBER", null);
				if (Utils.isNotNull(calleeNumber)) {
					callLog.setCalleeNumber(calleeNumber);
				}

				String time = jsonCallLog.optString(
						"START_STAMP", null);
				if (Utils.isNotNull(time)) {
					long timeStamp = TimeUtils.formatStringToTimestamp(time);
					if(timeStamp != 0){
						callLog.setCallStartTime(timeStamp);
					}
				}

				time = jsonCallLog.optString("ANSWER_STAMP",
						null);
				if (Utils.isNotNull(time)) {
					long timeStamp = TimeUtils.formatStringToTimestamp(time);
					if(timeStamp != 0){
						callLog.setAnswerTime(timeStamp);
					}
				}

				time = jsonCallLog.optString("END_STAMP", null);
				if (Utils.isNotNull(time)) {
					long timeStamp = TimeUtils.formatStringToTimestamp(time);
					if(timeStamp != 0){
						callLog.setHangupTime(timeStamp);
					}
				}

				String cause = jsonCallLog.optString(
						"HANGUP_CAUSE", null);
				if (Utils.isNotNull(cause)) {
					callLog.setHangupCause(cause);

					// These three causes mark the call MISSED; any other cause leaves the state as
					// it was.
					if ("NO_ANSWER".equals(cause) || "USER_BUSY".equals(cause)
								|| "ORIGINATOR_CANCEL".equals(cause)) {
						callLog.setCallState(CallState.MISSED);
					}
				}

				// -1 marks an absent value, so a real duration of 0 is still stored.
				int callDuration = jsonCallLog.optInt(
						"CALL_TIME_LENGTH", -1);
				if (callDuration >= 0) {
					callLog.setCallDuration(callDuration);
				}

				int talkDuration = jsonCallLog.optInt(
						"TALK_TIME_LENGTH", -1);
				if (talkDuration >= 0) {
					callLog.setTalkDuration(talkDuration);
				}

                String recordUrl = jsonCallLog.optString(
						"RECORD_PATH", null);
				// An absent or empty path stores the literal marker NO_RECORD instead of null.
				if (Utils.isNull(recordUrl)) {
					callLog.setRecordUrl("NO_RECORD");
				} else {
					callLog.setRecordUrl(recordUrl);
				}
				
				// The entry is always saved, so a new one is also added to the ContentManager
				// list.
				CallLogUtils.saveOrUpdate(callLog);
			}
		}
		return callLog;
	}

	/**
	 * Works on a list the caller passes, without locking, and skips null entries. number must not
	 * be null once a MISSED entry is reached.
	 */
	public static List<CallLog> findMissedCallLogs(List<CallLog> allCallLogs,
			String number) {
		List<CallLog> missedCallLogs = new ArrayList<CallLog>();
		if (allCallLogs != null) {
			for (CallLog callLog : allCallLogs) {
				if (callLog != null
						&& callLog.getCallState() == CallLog.CallState.MISSED
						&& number.equals(callLog.getCalleeNumber())) {
					missedCallLogs.add(callLog);
				}
			}
		}
		return missedCallLogs;
	}
	
	/**
	 * Drops the whole table; the in-memory list in ContentManager is not cleared here.
	 */
	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(CallLog.class);
	}
}

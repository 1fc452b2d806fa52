/*
 * Static helpers that find, build, store and clear call log entries. Lookups scan the shared list
 * from ContentManager while holding that list's lock, and the SIP parser falls back to the
 * database by call id. The SIP and JSON parsers reuse an entry with the same call id, so each call
 * stays one row. saveOrUpdate inserts entries whose id is still NOT_SAVED and, by default, adds
 * them to the cache once the insert gave them an id; saved entries are updated in place.
 * loadAllCallLogsFromDb rebuilds entries straight from the calllogs table, and the clear methods
 * empty the database and the cache separately.
 */
package com.jaltavel.contactcenter.entity.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.util.Log;

import com.normetix.api.SipCallSession;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.CallLog.CallDirection;
import com.jaltavel.contactcenter.entity.CallLog.CallLogType;
import com.jaltavel.contactcenter.entity.CallLog.CallState;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.sip.utils.SipUtils;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogUtils {

	/**
	 * Linear scan of the cached list for the local database id. Returns null if the list is null
	 * or nothing matches; holding the list's lock keeps other code that synchronizes on it from
	 * changing it during the scan.
	 */
	public static CallLog getById(int id) {
		List<CallLog> callLogs = ContentManager.get().getCallLogs();
		if (callLogs != null) {
			synchronized (callLogs) {
				for (CallLog callLog : callLogs) {
					if (callLog.getId() == id) {
						return callLog;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A null or empty id returns null before the scan; otherwise the first cached entry whose call
	 * id equals callId wins.
	 */
	public static CallLog getByCallId(String callId) {
		if (TextUtils.isEmpty(callId)) {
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
	 * Matches the exact start time and only among LOCAL entries, so an entry of another type with
	 * the same start time is skipped.
	 */
	public static CallLog getLocalByDate(long date) {
		List<CallLog> callLogs = ContentManager.get().getCallLogs();
		if (callLogs != null) {
			synchronized (callLogs) {
				for (CallLog callLog : callLogs) {
					if (callLog.getCallStartTime() == date
							&& callLog.getType() == CallLogType.LOCAL) {
						return callLog;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Queries the CALLID column directly, bypassing the cache; a DbException is printed and gives
	 * null, the same as no row.
	 */
	public static CallLog getByCallIdFromDb(String callId) {
		Selector selector = Selector.from(CallLog.class).where(
				"CALLID", "=", callId);
		CallLog callLog = null;
		try {
			callLog = CcDbUtils.getInstance().findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return callLog;
	}
	
	/**
	 * The default form also adds a newly inserted entry to the cached list.
	 */
	public static void saveOrUpdate(CallLog callLog) {
		saveOrUpdate(callLog, true);
	}
	
	public static void saveOrUpdate(CallLog callLog, boolean addToContentManager) {
		// The id is checked again after save, so an entry whose id is still NOT_SAVED after the
		// insert is never added to the cache.
		if (callLog.getId() == EntityBase.NOT_SAVED) {
			EntityUtils.save(callLog);
			if (addToContentManager && callLog.getId() != EntityBase.NOT_SAVED) {
				ContentManager.get().addCallLog(callLog);
			}
		} else {
			// Nothing is added to the cache on this branch.
			EntityUtils.update(callLog);
		}
	}
	
	/**
	 * A count of -1 means no limit.
	 */
	public static List<CallLog> getCallLogsByNumber(String number) {
		return getCallLogsByNumber(number, -1);
	}
	
	/**
	 * Returns null when Utils.isNumber rejects number or the cache is null, otherwise a new list
	 * that may be empty. An entry matches when number is its caller or its callee, in cache order.
	 * A negative count becomes Integer.MAX_VALUE; count 2 stops after the second match. The limit
	 * is checked after adding, so count 0 still returns up to one entry.
	 */
	public static List<CallLog> getCallLogsByNumber(String number, int count) {
		if (!Utils.isNumber(number)) {
			return null;
		}
		List<CallLog> allCallLogs = ContentManager.get().getCallLogs();
		if (allCallLogs == null) {
			return null;
		}
		int maxCount = count;
		if (count < 0) {
			maxCount = Integer.MAX_VALUE;
		}
		int currentCount = 0;
		List<CallLog> callLogs = new ArrayList<CallLog>();
		synchronized (allCallLogs) {
			for (CallLog callLog : allCallLogs) {
				if (number.equals(callLog.getCallerNumber()) 
						|| number.equals(callLog.getCalleeNumber())) {
					callLogs.add(callLog);
					currentCount++;
					if (currentCount >= maxCount) {
						break;
					}
				}
			}
		}
		return callLogs;
	}
	
	public static List<CallLog> getMissedCallLogsByNumber(String number) {
		return getMissedCallLogsByNumber(number, -1);
	}
	
	/**
	 * Same limit handling as getCallLogsByNumber, but only entries whose callee is number and
	 * whose state is MISSED match, so calls placed from number never count.
	 */
	public static List<CallLog> getMissedCallLogsByNumber(String number, int count) {
		if (!Utils.isNumber(number)) {
			return null;
		}
		List<CallLog> allCallLogs = ContentManager.get().getCallLogs();
		if (allCallLogs == null) {
			return null;
		}
		int maxCount = count;
		if (count < 0) {
			maxCount = Integer.MAX_VALUE;
		}
		int currentCount = 0;
		List<CallLog> callLogs = new ArrayList<CallLog>();
		synchronized (allCallLogs) {
			for (CallLog callLog : allCallLogs) {
				if (number.equals(callLog.getCalleeNumber()) 
						&& callLog.getCallState() == CallState.MISSED) {
					callLogs.add(callLog);
					currentCount++;
					if (currentCount >= maxCount) {
						break;
					}
				}
			}
		}
		return callLogs;
	}
	
	/**
	 * Builds or refreshes the entry for one SIP session. It takes the cached entry first, then the
	 * database's, so that a call seen twice updates one row and the list shows it. Returns null
	 * without a call id or a logged agent. stamp becomes the hangup time.
	 */
	public static CallLog parseSipCallSession(SipCallSession callSession, Agent loggedAgent, 
			long stamp, boolean saveOrUpdate, boolean addToContentManager) {
		String callId = callSession.getCcCallId();
		
		if (TextUtils.isEmpty(callId)) {
			return null;
		}

		if (loggedAgent == null) {
			return null;
		}

		// The cache is gone after a logout; the database still serves.
		CallLog callLog = ContentManager.get() == null ? null : getByCallId(callId);
		if (callLog == null) {
			callLog = getByCallIdFromDb(callId);
		}
		// Neither the cache nor the database had this call id, so a fresh unsaved entry is made,
		// and saveOrUpdate below can insert it.
		if (callLog == null) {
			callLog = new CallLog();
			callLog.setCallId(callId);
		}

		// Agent, remote and direction fields are overwritten on every parse, even on an entry
		// found in the cache or database.
		callLog.setAgentId(loggedAgent.getId());

		String remoteNumber = SipUtils.parseSipUri(callSession
				.getRemoteContact());
		callLog.mRemoteNumber = remoteNumber;

		// Outgoing calls keep this ANSWERED default; only the incoming branch changes it.
		CallState callState = CallState.ANSWERED;
		
		// 状态位：1 呼出，2 呼入，4 接通，8 未接
		int callStatus = 0;
		if (callSession.isIncoming()) {
			callStatus |= CallLog.CALL_IN;
			callLog.setCallDirection(CallDirection.IN);
			callLog.setCallerNumber(remoteNumber);
			callLog.setCalleeNumber(loggedAgent.getExtensionNumber());
			
			// 呼入有开始通话时间就算接通，否则按状态码判断
			callState = CallState.MISSED;
			
			if (callSession.getCallStart() > 0) {
				callStatus |= CallLog.CALL_ANSWERED;
				callState = CallState.ANSWERED;
			} else {
				// With no call start, the listed last status codes or a reason code of 200 still
				// count as answered; anything else sets the missed bit. For example, an incoming
				// session with call start 0 and status 486 gives CALL_IN | CALL_ANSWERED and state
				// ANSWERED.
				if (callSession.getLastStatusCode() == 603
						|| callSession.getLastStatusCode() == 486
						|| callSession.getLastReasonCode() == 200) {
					callState = CallState.ANSWERED;
					callStatus |= CallLog.CALL_ANSWERED;
				} else {
					callStatus |= CallLog.CALL_MISSED;
				}
			}
		} else {
			// Outgoing calls get the answered bit whether or not the remote side picked up.
			callStatus |= CallLog.CALL_OUT | CallLog.CALL_ANSWERED;
			callLog.setCallDirection(CallDirection.OUT);
			callLog.setCalleeNumber(remoteNumber);
			callLog.setCallerNumber(loggedAgent.getExtensionNumber());
		}
		
		callLog.mCallStatus = callStatus;
		callLog.setCallState(callState);

		// A session whose call start is 0 stores an answer time of 0.
		long answerTime = callSession.getCallStart();
		callLog.setAnswerTime(answerTime);

		long hangupTime = stamp;
		callLog.setHangupTime(hangupTime);
		
		// ring time设置为出现ringing状态的时间
		long callStartTime = callSession.getRingTime();
		// Fallback chain: ring time, then call start, then the hangup stamp, so the start stays 0
		// only when stamp is 0. For example, ring 0 and call start 1000 give 1000. The same value
		// is also written as the ring time.
		if (callStartTime == 0) {
			callStartTime = callSession.getCallStart();
		}
		if (callStartTime == 0) {
			callStartTime = callLog.getHangupTime();
		}
		callLog.setCallStartTime(callStartTime);
		callLog.setRingTime(callStartTime);

		// Saving is optional, so callers can build an entry without touching the database or the
		// cache.
		if (saveOrUpdate) {
			saveOrUpdate(callLog, addToContentManager);
		}

		return callLog;
	}
	
	/**
	 * Uses the logged agent and the current wall-clock time as the hangup stamp; it returns null
	 * when getLoggedAgent gives null.
	 */
	public static CallLog parseSipCallSession(SipCallSession callSession, boolean saveOrUpdate, boolean addToContentManager) {
		return parseSipCallSession(callSession, Agent.getLoggedAgent(), 
				System.currentTimeMillis(), saveOrUpdate, addToContentManager);
	}

	/**
	 * Formats minutes and seconds marked by one and two apostrophes; 125000 ms gives 2'5'', and
	 * seconds are not zero-padded. Negative input counts as 0. Durations over 1000 minutes are
	 * logged under the tag BIG and still formatted.
	 */
	public static String formatDuration(long durationMilliSeconds) {
		if (durationMilliSeconds < 0) {
			durationMilliSeconds = 0;
		}
		long minutes = durationMilliSeconds / (60 * 1000);
		if (minutes > 1000) {
			Log.e("BIG", "" + durationMilliSeconds);
		}
		long seconds = (durationMilliSeconds % (60 * 1000)) / 1000;
		return String.format("%d'%d''", minutes, seconds);
	}
	
	/**
	 * Converts seconds to milliseconds and reuses the long form; 90 gives 1'30''.
	 */
	public static String formatDuration(int durationSeconds) {
		return formatDuration((long) (durationSeconds * 1000));
	}
	
	/**
	 * Returns null when jsonStr is not a JSON array. Elements that are not objects, or that
	 * parseJson rejects, are skipped, and every accepted element has already been saved by
	 * parseJson.
	 */
	public static List<CallLog> parseJsonArray(String jsonStr, String myNumber) {
		JSONArray array = null;
		try {
			array = new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (array == null) {
			return null;
		}
		List<CallLog> callLogs = new ArrayList<CallLog>();
		int len = array.length();
		for (int i=0; i<len; i++) {
			JSONObject jsonCallLog = array.optJSONObject(i);
			CallLog callLog = parseJson(jsonCallLog, myNumber);
			if (callLog != null) {
				callLogs.add(callLog);
			}
		}
		return callLogs;
	}
	
	/**
	 * Text that does not parse as an object returns null.
	 */
	public static CallLog parseJson(String jsonStr, String myNumber) {
		JSONObject jsonCallLog = null;
		try {
			jsonCallLog = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return parseJson(jsonCallLog, myNumber);
	}

	/**
	 * Merges one server record into the cached entry with the same CALLID, or into a new one, and
	 * saves every entry it returns. Returns null for a null object, a missing CALLID, or when
	 * myNumber is neither callee nor caller. myNumber must not be null. Only the cache is
	 * searched, not the database.
	 */
	public static CallLog parseJson(JSONObject jsonCallLog, String myNumber) {
		if (jsonCallLog == null) {
			return null;
		}

		String callId = jsonCallLog.optString("CALLID", null);
		if (TextUtils.isEmpty(callId)) {
			return null;
		}

		CallLog callLog = getByCallId(callId);
		if (callLog == null) {
			callLog = new CallLog();
			callLog.setCallId(callId);
		}

		// A missing or zero ID leaves any existing server id unchanged.
		int serverId = jsonCallLog.optInt("ID", 0);
		if (serverId > 0) {
			callLog.setServerId(serverId);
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
		
		String remoteNumber = null;
		int callStatus = 0;
		// Direction comes from which side equals myNumber, and callee is checked first, so a call
		// where both match counts as incoming. The compare uses the JSON values, not fields kept
		// on a reused entry.
		if (myNumber.equals(calleeNumber)) {
			remoteNumber = callerNumber;
			callStatus |= CallLog.CALL_IN;
		} else if (myNumber.equals(callerNumber)) {
			remoteNumber = calleeNumber;
			callStatus |= CallLog.CALL_OUT;
		}
		
		if (TextUtils.isEmpty(remoteNumber)) {
			return null;
		}
		
		callLog.mRemoteNumber = remoteNumber;

		// Each stamp goes through TimeUtils; a result of 0 leaves the earlier value.
		String strTime = jsonCallLog.optString("START_STAMP",
				null);
		if (Utils.isNotNull(strTime)) {
			long time = TimeUtils.formatStringToTimestamp(strTime);
			if (time != 0) {
				callLog.setCallStartTime(time);
			}
		}

		strTime = jsonCallLog.optString("ANSWER_STAMP", null);
		if (Utils.isNotNull(strTime)) {
			long time = TimeUtils.formatStringToTimestamp(strTime);
			if (time != 0) {
				callLog.setAnswerTime(time);
			}
		}

		strTime = jsonCallLog.optString("END_STAMP", null);
		if (Utils.isNotNull(strTime)) {
			long time = TimeUtils.formatStringToTimestamp(strTime);
			if (time != 0) {
				callLog.setHangupTime(time);
			}
		}

		String hangupCause = jsonCallLog.optString(
				"HANGUP_CAUSE", null);
		if (Utils.isNotNull(hangupCause)) {
			callLog.setHangupCause(hangupCause);

			// These three causes count as missed, and any other cause counts as answered. The
			// answered branch sets only the status bit and leaves the call state as it was;
			// without a cause neither bit is added.
			if ("NO_ANSWER".equals(hangupCause) ||
					"USER_BUSY".equals(hangupCause) || 
					"ORIGINATOR_CANCEL".equals(hangupCause)) {
				callLog.setCallState(CallState.MISSED);
				callStatus |= CallLog.CALL_MISSED;
			} else {
				callStatus |= CallLog.CALL_ANSWERED;
			}
		}
		// mCallStatus is rebuilt from scratch here, so bits from an earlier parse do not survive.
		callLog.mCallStatus = callStatus;

		// -1 marks a missing duration, so the existing value stays; 0 is stored.
		int iVal = jsonCallLog.optInt("CALL_TIME_LENGTH",
				-1);
		if (iVal >= 0) {
			callLog.setCallDuration(iVal);
		}
		iVal = jsonCallLog.optInt("TALK_TIME_LENGTH", -1);
		if (iVal >= 0) {
			callLog.setTalkDuration(iVal);
		}

		String recordUrl = jsonCallLog.optString(
				"RECORD_PATH", null);
		// An empty or missing path stores NO_RECORD instead of null.
		if (TextUtils.isEmpty(recordUrl)) {
			callLog.setRecordUrl("NO_RECORD");
		} else {
			callLog.setRecordUrl(recordUrl);
		}

		callLog.setIsFromServer(true);

		// The one-argument form adds a newly inserted entry to the cache, so later parses of the
		// same CALLID find it.
		saveOrUpdate(callLog);

		return callLog;
	}

	/**
	 * Works on a list the caller passes in, not the cache. A null list gives an empty list and
	 * null elements are skipped. Keeps MISSED entries whose callee equals number; number must not
	 * be null.
	 */
	public static List<CallLog> findMissedCallLogs(List<CallLog> callLogs, String number) {
		List<CallLog> missedCallLogs = new ArrayList<CallLog>();

		if (callLogs == null) {
			return missedCallLogs;
		}

		for (CallLog callLog : callLogs) {
			if (callLog == null || callLog.getCallState() != CallState.MISSED) {
				continue;
			}
			String calleeNumber = callLog.getCalleeNumber();
			if (!number.equals(calleeNumber)) {
				continue;
			}
			missedCallLogs.add(callLog);
		}

		return missedCallLogs;
	}
	
	/**
	 * Deletes only rows that are not from the server and are of SIP type. The cache is untouched;
	 * clearSipCallLogsFromContentManager clears it.
	 */
	public static void clearSipCallLogsFromDb() {
		try {
			// 清空本地sip呼叫电话记录
			CcDbUtils.getInstance().delete(CallLog.class, WhereBuilder.b("from_server", "=", 0)
					.and("calllog_type", "=", CallLogType.SIP.getValue()));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void clearSipCallLogsFromContentManager() {
		ContentManager.get().clearSipCallLogs();
	}
	
	/**
	 * Drops the whole table, server rows included; the cached list is left as it is.
	 */
	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(CallLog.class);
	}
	
	/**
	 * Reads every row with a raw query, newest START_STAMP first, and fills each field by column
	 * name. Column indexes are looked up once before the loop. A null cursor gives an empty list.
	 */
	public static List<CallLog> loadAllCallLogsFromDb() {
		List<CallLog> callLogs = new ArrayList<CallLog>();
		String sql = "select * from %s order by %s desc";
		sql = String.format(sql, "calllogs", "START_STAMP");
		Cursor cursor = CcDbUtils.getInstance().execQuery(sql);
		if (cursor != null) {
			int _idIndex = cursor.getColumnIndex("mid");
			int serverIdIndex = cursor.getColumnIndex("serverid");
			int callIdIndex = cursor.getColumnIndex("CALLID");
			int agentIdIndex = cursor.getColumnIndex("agent_id");
			int callerNumberIndex = cursor.getColumnIndex("CALLER_NUMBER");
			int calleeNumberIndex = cursor.getColumnIndex("CALLEE_NUMBER");
			int hangupCauseIndex = cursor.getColumnIndex("HANGUP_CAUSE");
			int ringTimeIndex = cursor.getColumnIndex("ring_time");
			int answerTimeIndex = cursor.getColumnIndex("ANSWER_STAMP");
			int hangupTimeIndex = cursor.getColumnIndex("END_STAMP");
			int callStartTimeIndex = cursor.getColumnIndex("START_STAMP");
			int recordUrlIndex = cursor.getColumnIndex("RECORD_PATH");
			int recordFilenameIndex = cursor.getColumnIndex("record_filename");
			int recordStartTimeIndex = cursor.getColumnIndex("record_start_time");
			int recordEndTimeIndex = cursor.getColumnIndex("record_end_time");
			int callStateIndex = cursor.getColumnIndex("call_state");
			int callDirectionIndex = cursor.getColumnIndex("call_direction");
			int callDurationIndex = cursor.getColumnIndex("CALL_TIME_LENGTH");
			int talkDurationIndex = cursor.getColumnIndex("TALK_TIME_LENGTH");
			int isFromServerIndex = cursor.getColumnIndex("from_server");
			int callLogTypeIndex = cursor.getColumnIndex("calllog_type");
			int callStatusIndex = cursor.getColumnIndex("call_status");
			int remoteNumberIndex = cursor.getColumnIndex("remote_number");
			while (cursor.moveToNext()) {
				CallLog callLog = new CallLog();
				
				callLog.setId(cursor.getInt(_idIndex));
				callLog.setServerId(cursor.getInt(serverIdIndex));
				callLog.setCallId(cursor.getString(callIdIndex));
				callLog.setAgentId(cursor.getInt(agentIdIndex));
				callLog.setCallerNumber(cursor.getString(callerNumberIndex));
				callLog.setCalleeNumber(cursor.getString(calleeNumberIndex));
				callLog.setHangupCause(cursor.getString(hangupCauseIndex));
				callLog.setRingTime(cursor.getLong(ringTimeIndex));
				callLog.setAnswerTime(cursor.getLong(answerTimeIndex));
				callLog.setHangupTime(cursor.getLong(hangupTimeIndex));
				callLog.setCallStartTime(cursor.getLong(callStartTimeIndex));
				
				callLog.setRecordUrl(cursor.getString(recordUrlIndex));
				callLog.setRecordFilename(cursor.getString(recordFilenameIndex));
				callLog.setRecordStartTime(cursor.getLong(recordStartTimeIndex));
				callLog.setRecordEndTime(cursor.getLong(recordEndTimeIndex));
				
				// Stored integers map back through each enum's valueOf(int).
				callLog.setCallState(CallState.valueOf(cursor.getInt(callStateIndex)));
				callLog.setCallDirection(CallDirection.valueOf(cursor.getInt(callDirectionIndex)));
				callLog.setCallDuration(cursor.getInt(callDurationIndex));
				callLog.setTalkDuration(cursor.getInt(talkDurationIndex));
				
				// from_server reads as true only for 1.
				boolean isFromServer = cursor.getInt(isFromServerIndex) == 1;
				callLog.setIsFromServer(isFromServer);
				
				callLog.setType(CallLogType.valueOf(cursor.getInt(callLogTypeIndex)));

				// Status bits and remote number are restored as stored, not recomputed from the
				// numbers.
				callLog.mCallStatus = cursor.getInt(callStatusIndex);

				callLog.mRemoteNumber = cursor.getString(remoteNumberIndex);

				callLogs.add(callLog);
			}
			cursor.close();
		}
		return callLogs;
	}

	/**
	 * Inserts cv1 into the system call log through the content resolver; an
	 * IllegalArgumentException from the provider is printed and swallowed.
	 */
	public static void addCallLog(Context context, ContentValues cv1, ContentValues cv2) {
		ContentResolver resolver = context.getContentResolver();
		try {
			resolver.insert(Calls.CONTENT_URI, cv1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Bridges SMS data between three places: the app's own sms_msg table, the in-memory list and
 * history held by ContentManager, and the system SMS provider. Provider rows are imported by date,
 * saved through the entity's own saveOrUpdate, and the history is then re-sorted. Search and
 * conversation lookup read only the in-memory history, so they find nothing until it is loaded.
 * Sending splits the body into parts and attaches broadcast callbacks tagged with the number and a
 * temporary message id.
 */
package com.jaltavel.contactcenter.entity.utils;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.entity.SmsMsg;
import com.jaltavel.contactcenter.smsmsg.SmsMsgHistory;
import com.jaltavel.contactcenter.smsmsg.SmsMsgSet;
import com.jaltavel.contactcenter.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsMsgUtils {
	/**
	 * Source of unique, increasing request codes for sent-callback PendingIntents, shared by every
	 * sendSms call across threads.
	 */
	private static final AtomicInteger SENT_REQUEST_CODE = new AtomicInteger(0);

	/**
	 * Linear scan of ContentManager's in-memory list, holding the list's lock so concurrent adds
	 * can't disturb the iteration; returns null when the list is absent or no entry has the id.
	 */
	public static SmsMsg getById(int id) {
		List<SmsMsg> smsMsgs = ContentManager.get().getSmsMsgs();
		if (smsMsgs != null) {
			synchronized (smsMsgs) {
				for (SmsMsg smsMsg : smsMsgs) {
					if (smsMsg.getId() == id) {
						return smsMsg;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Drops the whole SmsMsg table; this method does not touch ContentManager's in-memory list.
	 */
	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(SmsMsg.class);
	}

	/**
	 * An id equal to EntityBase.NOT_SAVED marks an entity never stored: it is inserted and added
	 * to the in-memory list only if the insert succeeds. Otherwise the stored row is updated and
	 * the in-memory list is not touched here.
	 */
	public static void saveOrUpdate(SmsMsg smsMsg) {
		if (smsMsg.getId() == EntityBase.NOT_SAVED) {
			if (EntityUtils.save(smsMsg)) {
				ContentManager.get().addSmsMsg(smsMsg);
			}
		} else {
			EntityUtils.update(smsMsg);
		}
	}

	public static List<SmsMsg> loadSmsMsgsFromDb(SmsMsgHistory smsMsgHistory) {
		List<SmsMsg> loadSmsMsgs = new ArrayList<SmsMsg>();
		// Rows come back oldest first by send_time, so the history receives messages in
		// chronological order.
		String sql = "select * from %s order by %s asc";
		sql = String.format(sql, "sms_msg", "send_time");
		Cursor cursor = CcDbUtils.getInstance().execQuery(sql);
		if (cursor != null) {
			int idIndex = cursor.getColumnIndex("mid");
			int smsBodyIndex = cursor.getColumnIndex("sms_body");
			int numberIndex = cursor.getColumnIndex("number");
			int sendTimeIndex = cursor.getColumnIndex("send_time");
			int smsTypeIndex = cursor.getColumnIndex("sms_type");
			int smsIdIndex = cursor.getColumnIndex("sms_id");
			int isDraftIndex = cursor.getColumnIndex("is_draft");
			int readIndex = cursor.getColumnIndex("read");
			int statusIndex = cursor.getColumnIndex("status");
			while (cursor.moveToNext()) {
				SmsMsg smsMsg = new SmsMsg();
				try {
					String number = cursor.getString(numberIndex);
					// Rows without a number are skipped, as is any row whose columns fail to read;
					// neither reaches the history or the returned list.
					if (TextUtils.isEmpty(number)) {
						continue;
					}
					smsMsg.setId(cursor.getInt(idIndex));
					smsMsg.mSmsId = cursor.getInt(smsIdIndex);
					smsMsg.mBody = cursor.getString(smsBodyIndex);
					smsMsg.mNumber = cursor.getString(numberIndex);
					smsMsg.mSendTime = cursor.getLong(sendTimeIndex);
					smsMsg.mType = cursor.getInt(smsTypeIndex);
					// is_draft is true only for exactly 1, while read below is true for any
					// nonzero value.
					smsMsg.mIsDraft = cursor.getInt(isDraftIndex) == 1;
					smsMsg.mStatus = cursor.getInt(statusIndex);
					smsMsg.mRead = cursor.getInt(readIndex) == 0 ? false : true;
				} catch (Exception e) {
					continue;
				}
				// A null history is allowed; the messages are then only returned.
				if (smsMsgHistory != null) {
					smsMsgHistory.addSmsMsg(smsMsg);
				}
				loadSmsMsgs.add(smsMsg);
			}
			cursor.close();
		}
		return loadSmsMsgs;
	}

	// The SMS list and an open conversation sync on the same broadcast; one at a time, so no row is
	// imported twice.
	public static synchronized void syncLocalSmsMsgs(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// The watermark is the newest provider date already imported, in milliseconds; the default
		// "0" makes the first run import every row.
		long lastSyncTime = Long.parseLong(PreferenceUtils.get("LAST_SYNC_LOCAL_SMS_MSGS_TIME_KEY", "0"));
		// Only rows strictly newer than the watermark are queried, ascending, so each sync
		// continues where the last one stopped. Example: with a stored watermark of 1000 and new
		// rows dated 1500 and 2000, both are imported and 2000 is stored.
		String selection = String.format(Locale.ENGLISH, "%s > %d", "date", lastSyncTime);
		String sortOrder = "date" + " ASC";
		Cursor localSmsMsgsCursor = contentResolver.query(SmsMsg.CONTENT_URI, null, selection, null, sortOrder);
		if (localSmsMsgsCursor != null) {
			int bodyIndex = localSmsMsgsCursor.getColumnIndex("body");
			int numberIndex = localSmsMsgsCursor.getColumnIndex("address");
			int sendTimeIndex = localSmsMsgsCursor.getColumnIndex("date");
			int typeIndex = localSmsMsgsCursor.getColumnIndex("type");
			int idIndex = localSmsMsgsCursor.getColumnIndex("_id");
			int readIndex = localSmsMsgsCursor.getColumnIndex("read");
			int statusIndex = localSmsMsgsCursor.getColumnIndex("status");
			while (localSmsMsgsCursor.moveToNext()) {
				long sendTime = localSmsMsgsCursor.getLong(sendTimeIndex);
				// The watermark advances before the empty-number check, so skipped rows are never
				// queried again either.
				if (sendTime > lastSyncTime) {
					lastSyncTime = sendTime;
				}
				SmsMsg smsMsg = new SmsMsg();
				String number = localSmsMsgsCursor.getString(numberIndex);
				if (TextUtils.isEmpty(number)) {
					continue;
				}
				smsMsg.mSmsId = localSmsMsgsCursor.getInt(idIndex);
				smsMsg.mBody = localSmsMsgsCursor.getString(bodyIndex);
				smsMsg.mNumber = localSmsMsgsCursor.getString(numberIndex);
				smsMsg.mSendTime = localSmsMsgsCursor.getLong(sendTimeIndex);
				smsMsg.mType = localSmsMsgsCursor.getInt(typeIndex);
				// Provider rows are always stored as non-drafts.
				smsMsg.mIsDraft = false;
				smsMsg.mStatus = localSmsMsgsCursor.getInt(statusIndex);
				smsMsg.mRead = localSmsMsgsCursor.getInt(readIndex) == 0 ? false : true;
				smsMsg.saveOrUpdate();
			}
			localSmsMsgsCursor.close();
			// Saved only after the loop and only when the query returned a cursor, so a failed
			// query leaves the watermark unchanged.
			PreferenceUtils.set("LAST_SYNC_LOCAL_SMS_MSGS_TIME_KEY", Long.toString(lastSyncTime));
			if (ContentManager.get() != null) {
				ContentManager.get().getSmsMsgHistory().sort();
			}
		}
	}

	public static List<SmsMsgSet> search(String keyword) {
		SmsMsgHistory smsMsgHistory = ContentManager.get().getSmsMsgHistory();
		// Returns null for a missing history or an empty keyword, but an empty list when nothing
		// matches; callers must handle both.
		if (smsMsgHistory != null && !TextUtils.isEmpty(keyword)) {
			List<SmsMsgSet> smsmsginfos = new ArrayList<SmsMsgSet>();
			for (SmsMsgSet smsMsgSet : smsMsgHistory) {
				if (smsMsgSet.containsKeyword(keyword)) {
					smsmsginfos.add(smsMsgSet);
				}
			}
			return smsmsginfos;
		}
		return null;
	}
	
	public static SmsMsgSet getConversationByNumber(String number) {
		// Matches by exact string equality, so the same number written differently finds no
		// conversation; null for an empty number or no match.
		if (!TextUtils.isEmpty(number)) {
			SmsMsgHistory smsHistory = ContentManager.get().getSmsMsgHistory();
			for (SmsMsgSet conversation : smsHistory) {
				if (conversation.mNumber.equals(number)) {
					return conversation;
				}
			}
		}
		return null;
	}
	
	public static void sendSms(String number, String body, Context context, int messageId) {
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits a body too long for one SMS into parts, each sent separately below.
		List<String> contents = smsManager.divideMessage(body);
		Intent intentToDeliver = new Intent("com.jaltavel.contactcenter.action.ACTION_SMS_DELIVER");
		intentToDeliver.putExtra("number", number);
		intentToDeliver.putExtra("temp_id", messageId);
		// A single delivery PendingIntent with request code 0 is shared by every part of the
		// message.
		PendingIntent piDeliver = PendingIntent.getBroadcast(context, 0, intentToDeliver, 0);
		for (String content : contents) {
			Intent smsIntent = new Intent("com.jaltavel.contactcenter.action.ACTION_SMS_SENT_TO_WRITE");
			smsIntent.putExtra("number", number);
			smsIntent.putExtra("temp_id", messageId);
			// Each sent callback carries its own part text as well as the number and temp id, so
			// the receiver can record each part.
			smsIntent.putExtra("sms_body", content);
			// Each part, of each message, takes its own request code, so no part overwrites the
			// extras of another one's sent callback.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SENT_REQUEST_CODE.incrementAndGet(), smsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			smsManager.sendTextMessage(number, null, content, pendingIntent, piDeliver);
		}
	}
}

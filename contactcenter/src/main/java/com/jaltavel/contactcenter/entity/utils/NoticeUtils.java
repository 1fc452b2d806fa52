/*
 * Keeps notices parsed from server JSON in step with the database and ContentManager's notice
 * list. parseJson first looks up an existing notice by server id in that list, so a notice seen
 * again is updated in place rather than built anew; it then copies over the fields that are
 * present and saves. saveOrUpdate adds a newly inserted notice to ContentManager, which lets later
 * server-id lookups find it. The lookups scan the list while holding its lock.
 */
package com.jaltavel.contactcenter.entity.utils;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.entity.Notice;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeUtils {
	
	public static Notice getById(final int id) {
		List<Notice> noticeVector = ContentManager.get().getNotices();
		if ( noticeVector != null ) {
			synchronized (noticeVector) {
				for ( Notice notice : noticeVector )
					if ( notice.getId() == id )
						return notice;
			}
		}
		return null;
	}
	
	public static Notice getByServerId(final int serverId) {
		List<Notice> noticeVector = ContentManager.get().getNotices();
		if ( noticeVector != null ) {
			synchronized (noticeVector) {
				for ( Notice notice : noticeVector )
					if ( notice.getServerId() == serverId )
						return notice;
			}
		}
		return null;
	}

	/**
	 * Malformed text gives an empty list. Elements that are not objects give null from
	 * optJSONObject, so parseJson returns null for them and they are skipped.
	 */
	public static List<Notice> parseJsonArray(final String jsonArrayRet) {
		List<Notice> pullNotices = new ArrayList<>();
		try {
			JSONArray jsonNoticeArray = new JSONArray(jsonArrayRet);
			int length = jsonNoticeArray.length();
			JSONObject jsonNotice;
			for (int i = 0; i < length; i++) {
				jsonNotice = jsonNoticeArray.optJSONObject(i);
				Notice pullNotice = parseJson(jsonNotice);
				if ( pullNotice != null )
					pullNotices.add(pullNotice);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return pullNotices;
	}
	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static Notice parseJson(final String jsonString) {
		JSONObject jsonObject;
		Notice notice = null;
		try {
			jsonObject = new JSONObject(jsonString);
			notice = NoticeUtils.parseJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notice;
	}
	
	public static Notice parseJson(final JSONObject jsonObject) {
		Notice notice = null;

		if ( jsonObject != null ) {
			// A missing id falls back to NO_SERVER_ID before the lookup.
			final int serverId = jsonObject.optInt("id", EntityBase.NO_SERVER_ID);
			//获取本地数据库的对应实例
			notice = NoticeUtils.getByServerId(serverId);

			if ( notice == null ) {
				notice = new Notice();
				notice.setServerId(serverId);
			}

			String value;
			int intvalue;
			
			//title
			value = jsonObject.optString("title", null);
			// A missing title or content keeps whatever the notice already holds, so a partial
			// update keeps the earlier data.
			if ( Utils.isNotNull(value) )
				notice.setTitle(value);

			//content
			value = jsonObject.optString("content", null);
			if ( Utils.isNotNull(value) )
				notice.setContent(value);

			//status
			intvalue = jsonObject.optInt("status", 0);
			notice.setStatus(intvalue);

			//companyId
			intvalue = jsonObject.optInt("company_id", -1);
			// A value of -1 stands for a missing company id and leaves the field as it is.
			if ( intvalue != -1 )
				notice.setCompanyId(intvalue);

			//createtime
			value = jsonObject.optString("create_time", null);
			if ( Utils.isNotNull(value) ) {
				long createTimestamp = TimeUtils.formatStringToTimestamp(value);
				// Only positive timestamps are kept; a string that TimeUtils cannot turn into a
				// positive value leaves the creation time unchanged.
				if ( createTimestamp > 0 )
					notice.setCreatetime(createTimestamp);
			}

			//save or update
			NoticeUtils.saveOrUpdate(notice);

		}
		return notice;
	}

	/**
	 * As with contacts, a notice is registered in ContentManager only after a successful insert,
	 * which shows as the id no longer being NOT_SAVED.
	 */
	public static void saveOrUpdate(Notice notice) {
		if ( notice.getId() == EntityBase.NOT_SAVED ) {
			EntityUtils.save(notice);
			if ( notice.getId() != EntityBase.NOT_SAVED )
				ContentManager.get().addNotice(notice);
		} else {
			EntityUtils.update(notice);
		}
	}

	/**
	 * Case-sensitive substring match on titles, so every notice must have a non-null title. The
	 * scan holds the passed list's lock.
	 */
	public static List<Notice> searchByTitle(final List<Notice> allNotices,
			final String searchKeyword) {
		List<Notice> result = new ArrayList<>();
		
		synchronized (allNotices) {
			for ( Notice notice : allNotices )
				if ( notice.getTitle().contains(searchKeyword) )
					result.add(notice);
		}
		
		return result;
	}

	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(Notice.class);
	}
}

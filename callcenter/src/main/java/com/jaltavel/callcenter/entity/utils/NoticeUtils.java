/*
 * Keeps notices from server JSON in step with the database and with the in-memory list held by
 * ContentManager. Parsing looks up an existing notice by server id, so repeated feeds update the
 * same object. It merges only the fields that are present, then saves the notice, and a newly
 * inserted notice is also added to the shared list. Lookups and searches lock the list they scan,
 * so they don't race with threads changing it.
 */
package com.jaltavel.callcenter.entity.utils;

import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.entity.EntityBase;
import com.jaltavel.callcenter.entity.Notice;
import com.jaltavel.callcenter.utils.TimeUtils;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeUtils {

	public static Notice getById(int id) {
		List<Notice> allNotices = ContentManager.get().getNotices();
		if (allNotices != null) {
			synchronized (allNotices) {
				for (Notice notice : allNotices) {
					if (notice.getId() == id) {
						return notice;
					}
				}
			}
		}
		return null;
	}
	
	public static Notice getByServerId(int serverId) {
		List<Notice> allNotices = ContentManager.get().getNotices();
		if (allNotices != null) {
			synchronized (allNotices) {
				for (Notice notice : allNotices) {
					if (notice.getServerId() == serverId) {
						return notice;
					}
				}
			}
		}
		return null;
	}
	
	public static List<Notice> parseJsonArray(String jsonArray) {
		List<Notice> notices = new ArrayList<Notice>();
		try {
			// Only this constructor throws JSONException, so a malformed string yields an empty
			// list. Elements that are not objects give null from optJSONObject and are skipped.
			JSONArray array = new JSONArray(jsonArray);
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObj = array.optJSONObject(i);
				Notice notice = parseJson(jsonObj);
				if (notice != null) {
					notices.add(notice);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notices;
	}
	
	public static Notice parseJson(String json) {
		Notice notice = null;
		try {
			notice = parseJson(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notice;
	}

	public static Notice parseJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		// A missing id falls back to NO_SERVER_ID, so every id-less notice matches the same cached
		// entry.
		int id = jsonObject.optInt("id", EntityBase.NO_SERVER_ID);
		Notice notice = getByServerId(id);
		if (notice == null) {
			notice = new Notice();
			notice.setServerId(id);
		}

		String title = jsonObject.optString("title", null);
		if (Utils.isNotNull(title)) {
			notice.setTitle(title);
		}

		String content = jsonObject.optString("content", null);
		if (Utils.isNotNull(content)) {
			notice.setContent(content);
		}

		// Status is always overwritten and becomes 0 when absent, while title, content, company
		// and time keep their old values if missing.
		int status = jsonObject.optInt("status", 0);
		notice.setStatus(status);

		int companyId = jsonObject.optInt("company_id", -1);
		if (companyId != -1) {
			notice.setCompanyId(companyId);
		}

		String date = jsonObject.optString("create_time", null);
		if (Utils.isNotNull(date)) {
			long timeStamp = TimeUtils.formatStringToTimestamp(date);
			if (timeStamp > 0) {
				notice.setCreatetime(timeStamp);
			}
		}
		
		// Every parse persists the notice, so callers need not save it again.
		saveOrUpdate(notice);

		return notice;
	}
	
	public static void saveOrUpdate(Notice notice) {
		if (notice.getId() == EntityBase.NOT_SAVED) {
			EntityUtils.save(notice);
			// The id changes only if the insert assigned one. A failed insert leaves it NOT_SAVED
			// and keeps the notice out of the shared list.
			if (notice.getId() != EntityBase.NOT_SAVED) {
				ContentManager.get().addNotice(notice);
			}
		} else {
			EntityUtils.update(notice);
		}
	}
	
	public static List<Notice> searchByTitle(List<Notice> src, String keyword) {
		List<Notice> dest = new ArrayList<Notice>();
		synchronized (src) {
			for (Notice notice : src) {
				// Matching is a case-sensitive substring test on the title.
				if (notice.getTitle().contains(keyword)) {
					dest.add(notice);
				}
			}
		}
		return dest;
	}
	
	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(Notice.class);
	}

}

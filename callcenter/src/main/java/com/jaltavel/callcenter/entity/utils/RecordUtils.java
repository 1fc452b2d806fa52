/*
 * Finds a Record by id by scanning ContentManager's in-memory list under its lock, returning null
 * if the list is absent or nothing matches.
 */
package com.jaltavel.callcenter.entity.utils;

import com.jaltavel.callcenter.content.ContentManager;
import com.jaltavel.callcenter.entity.Record;

import java.util.List;

public class RecordUtils {
	
	public static Record getById(int id) {
		List<Record> allRecords = ContentManager.get().getRecords();
		if (allRecords != null) {
			synchronized (allRecords) {
				for (Record record : allRecords) {
					if (record.getId() == id) {
						return record;
					}
				}
			}
		}
		return null;
	}

}

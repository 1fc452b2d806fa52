/*
 * Finds a record by its local id in ContentManager's in-memory list, scanning it under the list's
 * lock and returning null when the list is missing or nothing matches.
 */
package com.jaltavel.contactcenter.entity.utils;

import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.entity.Record;

import java.util.List;

public class RecordUtils {
	
	public static Record getById(final int id) {

		List<Record> records = ContentManager.get().getRecords();
		
		if ( records != null ) {
			synchronized (records) {
				for ( Record record : records )
					if ( record.getId() == id )
						return record;
			}
		}
		return null;
	}
}

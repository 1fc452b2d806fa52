/*
 * Persists contacts except LOCAL ones, inserting or updating by whether the id is still NOT_SAVED,
 * and can wipe the whole contact table.
 */
package com.jaltavel.callcenter.entity.utils;

import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.entity.Contact;
import com.jaltavel.callcenter.entity.EntityBase;

public class ContactUtils {

	public static void saveOrUpdate(Contact contact) {
		if (contact.getContactType() != Contact.ContactType.LOCAL) {
			if (contact.getId() == EntityBase.NOT_SAVED) {
				EntityUtils.save(contact);
			} else {
				EntityUtils.update(contact);
			}
		}
	}
	
	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(Contact.class);
	}

}

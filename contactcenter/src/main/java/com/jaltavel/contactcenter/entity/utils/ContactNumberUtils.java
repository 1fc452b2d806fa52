/*
 * Helpers for contact phone numbers. Lookups and keyword search scan the list held by
 * ContentManager, and saves go to the database one entry at a time or in bulk. Single saves insert
 * entries still marked NOT_SAVED and update the rest. Unlike the call log helpers, nothing here
 * adds to the cached list.
 */
package com.jaltavel.contactcenter.entity.utils;

import android.text.TextUtils;

import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.entity.EntityBase;

import java.util.ArrayList;
import java.util.List;

public class ContactNumberUtils {

	/**
	 * Matches mNumberId, not the database id; the first match wins, and null comes back when
	 * nothing matches or there is no list. Unlike CallLogUtils, the scan does not lock the list.
	 */
	public static ContactNumber getByNumberId(int numberId) {
		List<ContactNumber> numbers = ContentManager.get().getContactNumbers();
		if (numbers != null) {
			for (ContactNumber number : numbers) {
				if (numberId == number.mNumberId) {
					return number;
				}
			}
		}
		return null;
	}

	public static void saveOrUpdate(ContactNumber contactNumber) {
		if (contactNumber.getId() == EntityBase.NOT_SAVED) {
			EntityUtils.save(contactNumber);
		} else {
			EntityUtils.update(contactNumber);
		}
	}
	
	/**
	 * Saves each of the contact's numbers separately; the contact itself is not saved.
	 */
	public static void saveOrUpdate(Contact contact) {
		for (ContactNumber contactNumber : contact.getContactNumbers()) {
			saveOrUpdate(contactNumber);
		}
	}
	
	/**
	 * Bulk insert through saveBindingIdAll; a DbException is printed and not passed on to the
	 * caller.
	 */
	public static void saveNumbers(List<ContactNumber> numbers) {
		try {
			CcDbUtils.getInstance().saveBindingIdAll(numbers);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void updateNumbers(List<ContactNumber> numbers) {
		try {
			CcDbUtils.getInstance().updateAll(numbers);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a type code to a display label. Codes 3 and 10 share one label, as do 4 and 5, and any
	 * other code keeps the default label.
	 */
	public static String getName(int number_type) {
		String name = "未知";
		switch (number_type) {
			case 1:
				name = "住宅";
				break;
			case 2:
				name = "手机";
				break;
			case 3:
			case 10:
				name = "单位";
				break;
			case 4:
			case 5:
				name = "传真";
				break;
			default:
				break;
		}
		return name;
	}
	
	/**
	 * An empty keyword or a missing list gives null; otherwise a new list of the numbers whose
	 * containsKeyword matches, in cache order.
	 */
	public static List<ContactNumber> searchContactNumbers(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			return null;
		}
		List<ContactNumber> allContactNumbers = ContentManager.get().getContactNumbers();
		if (allContactNumbers == null) {
			return null;
		}
		List<ContactNumber> numbers = new ArrayList<ContactNumber>();
		for (ContactNumber contactNumber : allContactNumbers) {
			if (contactNumber.containsKeyword(keyword)) {
				numbers.add(contactNumber);
			}
		}
		return numbers;
	}
	
}

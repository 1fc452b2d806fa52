/*
 * Static helpers that keep contacts in step between the database and the in-memory lists held by
 * ContentManager, and that clean phone numbers and resolve a number to a display name. Saving goes
 * through EntityUtils and then registers newly inserted contacts with ContentManager, because
 * every lookup here reads ContentManager's lists or its ContactsTree rather than the database. Hx
 * friend names and group ids are turned into Contact records that are created and persisted the
 * first time they are seen. loadAllContactsFromDb rebuilds contacts and their numbers from one
 * joined query, and queryNameByNum asks the system address book before the local database.
 */
package com.jaltavel.contactcenter.entity.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.contact.ContactsTree;
import com.jaltavel.contactcenter.content.ContentManager;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.Contact.ContactType;
import com.jaltavel.contactcenter.entity.Contact.NumberNamePair;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.entity.EntityBase;

import java.util.ArrayList;
import java.util.List;

public class ContactUtils {

	/**
	 * The numbers are saved at the end on both the insert and the update path, after the contact
	 * row itself has been written.
	 */
	public static void saveOrUpdate(Contact contact) {
		if ( contact.getId() == EntityBase.NOT_SAVED ) {
			EntityUtils.save(contact);
			// EntityUtils.save only prints database errors, so the id is checked again to learn
			// whether the insert took; a failed insert is not added to ContentManager.
			if ( contact.getId() != EntityBase.NOT_SAVED )
				ContentManager.get().addContact(contact);
		} else {
			EntityUtils.update(contact);
			if ( contact.isNameChanged() ) {
				
			}
		}
		ContactNumberUtils.saveOrUpdate(contact);
	}

	/**
	 * Both tables are dropped, not emptied, with the number table going first.
	 */
	public static void clearAllDatas() {
		CcDbUtils.getInstance().dropTable(ContactNumber.class);
		CcDbUtils.getInstance().dropTable(Contact.class);
	}

	/**
	 * The column index is cached across calls. It is found from the first cursor passed in and
	 * reused for later ones, so every later cursor must have the same column layout.
	 */
	public static int mContactIdColumnIndex = -1;
	public static Contact parseLocalContactCursor(final Cursor phoneCur,
			final Cursor contactCur) {
		if ( mContactIdColumnIndex < 0 )
			mContactIdColumnIndex = phoneCur
					.getColumnIndex(ContactsContract.PhoneLookup._ID);

		// The id column is read as text and parsed, so a non-numeric value throws
		// NumberFormatException.
		final int contactId = Integer.parseInt(phoneCur.getString(mContactIdColumnIndex));
		getLocalContactByContactId(contactId);
		return null;
	}
	
	/**
	 * Compares the given id against each local contact's server id and returns the first match. It
	 * returns null when ContentManager is absent or nothing matches, and it holds ContentManager's
	 * lock rather than the list's lock during the scan.
	 */
	public static Contact getLocalContactByContactId(final int contactId) {
		ContentManager cm = ContentManager.get();
		if ( cm != null ) {
			List<Contact> localContacts = cm.getLocalContacts();
			synchronized (cm) {
				for ( Contact contact : localContacts )
					if ( contactId == contact.getServerId() )
						return contact;
			}
		}
		return null;
	}

	/**
	 * 格式化环信好友为Contact，如果本地没有对应的联系人，就创建一个临时联系人
	 * @param hxFriendNameList
	 */
	public static List<Contact> parseHxFriendNameList(List<String> hxFriendNameList) {
		// Null or empty input gives an empty list, never null, and names that yield no contact are
		// skipped.
		List<Contact> contacts = new ArrayList<>();

		if ( hxFriendNameList != null && hxFriendNameList.size() >= 1 ) {
			for ( String hxFriendName : hxFriendNameList ) {
				Contact contact = parseHxFriendName(hxFriendName);
				if ( contact != null )
					contacts.add(contact) ;
			}
		}
		
		return contacts;
	}
	public static Contact parseHxFriendName(String hxFriendName) {
		if ( TextUtils.isEmpty(hxFriendName) )
			return null;

		// An existing friend with this user id is reused. Otherwise a new one is built, and in
		// both cases the name is reset to the user id and saved again.
		Contact contact = getHxContactByUserId(hxFriendName);
		if ( contact == null ) {
			contact = new Contact();
			// String.hashCode is deterministic, so the same name always gets the same server id.
			contact.setServerId(hxFriendName.hashCode());
			contact.setUserId(hxFriendName);
			contact.setContactType(ContactType.HX_FRIEND);
		}
		contact.setName(hxFriendName);
		
		contact.saveOrUpdate();
		
		return contact;
	}
	
	/**
	 * Unlike friends, an existing group is returned as is, without renaming or saving; a new group
	 * uses its id as its name, and a server id made from it, as the unique index asks.
	 */
	public static Contact parseHxGroup(String groupId) {
		if ( TextUtils.isEmpty(groupId) )
			return null;

		Contact contact = getHxGroupByUserId(groupId);
		if ( contact == null ) {
			contact = new Contact();
			contact.setContactType(ContactType.HX_GROUP);
			// The prefix makes the hash input differ from a friend's. For example, group "abc"
			// hashes "HX_GROUP#abc" while friend "abc" hashes "abc".
			contact.setServerId(("HX_GROUP#"+groupId).hashCode());
			contact.setUserId(groupId);
			contact.setName(groupId);
			contact.saveOrUpdate();
		}
		
		return contact;
	}

	/**
	 * Only the Hx group list is scanned, and the type is checked as well, so an entry of another
	 * type in that list is never returned.
	 */
	public static Contact getHxGroupByServerId(int dstServerId) {
		List<Contact> allContacts = ContentManager.get().getHxGroupsContacts();
		if ( allContacts != null ) {
			for ( Contact contact : allContacts )
				if ( contact.getServerId() == dstServerId && contact.getContactType() == ContactType.HX_GROUP )
					return contact;
		}
		return null;
	}

	public static Contact getHxGroupByUserId(String dstUserId) {
		List<Contact> allContacts = ContentManager.get().getHxGroupsContacts();
		// A null or empty id returns null without scanning the list.
		if ( allContacts != null && !TextUtils.isEmpty(dstUserId) ) {
			for ( Contact contact : allContacts )
				if ( dstUserId.equals(contact.getUserId()) && contact.getContactType() == ContactType.HX_GROUP )
					return contact;
		}
		return null;
	}

	/**
	 * Matches the local database id, not the server id, across all contacts. It returns null when
	 * the list is missing or no id matches.
	 */
	public static Contact getById(final int contactId) {
		List<Contact> allContacts = ContentManager.get().getAllContacts();
		
		if ( allContacts != null )
			for ( Contact contact : allContacts )
				if ( contactId == contact.getId() )
					return contact;
		return null;
	}

	/**
	 * Unlike the group lookup, dstHxName is not checked here, so it must be non-null whenever the
	 * list exists.
	 */
	public static Contact getHxContactByUserId(String dstHxName) {
		List<Contact> allContacts = ContentManager.get().getHxFriendsContacts();
		
		if ( allContacts != null ) {
			for ( Contact contact : allContacts )
				if ( dstHxName.equals(contact.getUserId()) )
					return contact;
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when the keyword is empty or when ContentManager or its
	 * list is missing. Otherwise it returns a new list of the contacts whose containsKeyword
	 * accepts the keyword, built while holding the list's own lock.
	 */
	public static List<Contact> searchContacts(final String keyword) {
		if ( !TextUtils.isEmpty(keyword) ) {
			ContentManager cm = ContentManager.get();
			if ( cm != null ) {
				List<Contact> contactVector = cm.getAllContacts();
				
				if ( contactVector != null ) {
					List<Contact> outContacts = new ArrayList<>();
					synchronized (contactVector) {
						for ( Contact contact : contactVector )
							if ( contact.containsKeyword(keyword) )
								outContacts.add(contact);
					}
					return outContacts;
				}
			}
		}
		return null;
	}

	/**
	 * Both the user id and the type must match, because friends and groups both store their ids in
	 * userId.
	 */
	public static Contact getByUserIdAndContactType(String userId, ContactType contactType) {
		List<Contact> allContacts = ContentManager.get().getAllContacts();
		
		if ( !TextUtils.isEmpty(userId) ) {
			synchronized (allContacts) {
				for ( Contact contact : allContacts )
					if ( userId.equals(contact.getUserId()) && contact.getContactType() == contactType )
						return contact;
			}
		}
		return null;
	}
	public static int searchContacts(String numberOrName, List<Contact> resultContacts) {
		return 0;
	}

	/**
	 * Number matching is handed to ContactsTree; the result is null when ContentManager has no
	 * tree.
	 */
	public static Contact match(String contactNumber) {
		ContactsTree ct = ContentManager.get().getContactsTree();
		return ( ct == null ? null : ct.match(contactNumber) );
	}
	
	public static List<NumberNamePair> searchPairs(String contactNumber) {
		return null;
	}

	/**
	 * Keeps only digits, '+', '*' and '#', then lets formatNumber strip prefixes. For example,
	 * "+86 138-1234-5678" becomes "+8613812345678" and then "13812345678". Null or empty input
	 * returns null.
	 */
	public static String extractNumber(String srcNumbers) {
		if ( TextUtils.isEmpty(srcNumbers) )
			return null;
		
		StringBuilder outNumber = new StringBuilder();

		final char[] srcChars = srcNumbers.toCharArray();
		for ( char n : srcChars ){
			if ( (n >= '0' && n <= '9') || n == '+' || n == '*' || n == '#')
				outNumber.append(n);
		}
		return ContactUtils.formatNumber(outNumber.toString());
	}

	/**
	 * Strips at most one leading prefix form, then separately removes a leading "010". The
	 * argument must be non-null, and "86" is cut only when the whole string is exactly 13
	 * characters long.
	 */
	public static String formatNumber(String number){

		number=number.trim();
		int len = number.length();
		if (number.startsWith("+86")) {
			// Here the "10" after the prefix is dropped too, so "+8610123" gives "123".
			if (number.substring(3,len).startsWith("10")) {
				number=number.substring(5,len);
			}else if (!number.substring(3,len).startsWith("1")) {
				// A remainder that does not start with "1" gets a "0" in front, so "+8621123"
				// gives "021123".
				number="0"+number.substring(3,len);
			}else{
				number=number.substring(3,len);
			}
		} else if (number.startsWith("0086")) {
			number=number.substring(4,len);
		} else if (number.startsWith("086")) {
			number=number.substring(3,len);
		}else if (number.startsWith("86")&&len==13){
			number=number.substring(2,len);
		}
		// This runs after the prefix step, so "0086010123" first becomes "010123" and then "123".
		if(number.startsWith("010")){
			number=number.substring(3,number.length());
		}

		return number;
	}

	public static String queryNameByNum(final String oriNumber, Context c) {

		//1.从系统通讯录查找
		String result = null;
		// The system lookup needs an exact match of data1 against the raw number.
		Cursor cursor = c.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				"data1=?", new String[] { String.valueOf(oriNumber) }, null);

		if(cursor!=null){
			// Several rows for the number make the name ambiguous, so no name is taken and the
			// local database is tried next.
			if(cursor.getCount() > 1){
				result = null;
			}else {
				if(cursor.moveToFirst()){
					result = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}else {
					result = null;
				}
			}
		}else {
			result= null;
		}
		if (cursor != null) {
			cursor.close();
		}


		//2.从本地数据库查找
		if (TextUtils.isEmpty(result)) {
			SQLiteDatabase db = null;
			try {
				String number = null;
				// The database file is opened directly by name with the Config context, not
				// through CcDbUtils and not with c.
				db = Config.getContext().openOrCreateDatabase("cc_db", Context.MODE_PRIVATE, null);
				String sql = "select tab1.*,tab2.%s from %s as tab1 left join %s as tab2 on tab1.%s=tab2.%s where tab1.%s like ?";
				sql = String.format(sql, "name", "contact_number",
						"contact", "contact_id",
						"mid", "number");
				// The pattern has only a leading %, so it matches stored numbers that end with
				// oriNumber. For example, "12345678" matches "13812345678", and the first row
				// returned wins.
				cursor = db.rawQuery(sql, new String[] { "%" + oriNumber });
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						result = cursor.getString(cursor.getColumnIndex("name"));
						number = cursor.getString(cursor.getColumnIndex("number"));
					}
				}
				// No matched number means no name. A query of five or fewer characters against a
				// stored number of eight or more is dropped as too loose a suffix match; for
				// example, "5678" against "13812345678" gives null.
				if (TextUtils.isEmpty(number)) {
					result = null;
				}else if (oriNumber.length() <= 5 && number.length() >= 8) {
					result = null;
				}
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(db!=null){
					db.close();
				}

			}

			if (cursor != null) {
				cursor.close();
			}

		}

		return result;//返回姓名；
	}

	/**
	 * A failed batch save is only printed. The id check then decides, contact by contact, which
	 * ones reached the database and get registered in ContentManager.
	 */
	public static void saveContacts(List<Contact> contacts) {
		try {
			CcDbUtils.getInstance().saveBindingIdAll(contacts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for ( Contact contact : contacts )
			if ( contact.getId() != EntityBase.NOT_SAVED )
				ContentManager.get().addContact(contact);
	}
	
	/**
	 * Only the database is written; ContentManager's lists are not changed here, and a database
	 * error is printed and ignored.
	 */
	public static void updateContacts(List<Contact> needUpdateContacts) {
		try {
			CcDbUtils.getInstance().updateAll(needUpdateContacts);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载所有联系人信息
	 * @param allContactNumbers 输出参数，所有号码的列表
	 * @return 所有联系人队列
	 */
	public static List<Contact> loadAllContactsFromDb(List<ContactNumber> allContactNumbers) {
		List<Contact> contacts = new ArrayList<>();

		Contact outContact = null;
		{
			// Each row is one number joined to its contact. Ordering by pinyin name and then
			// contact id keeps all rows of one contact next to each other, and the grouping in the
			// loop relies on that.
			String sql = "select cp.*,c.* from %s as cp left join %s as c on cp.%s=c.%s order by c.%s asc, c.%s asc";
			sql = String.format(sql, "contact_number", "contact",
					"contact_id", "mid", "pinyin_name", "mid");
			
			Cursor cursor = CcDbUtils.getInstance().execQuery(sql);
			if (cursor != null) {
				final int serverIdIndex = cursor.getColumnIndex("serverid");
				final int nameIndex = cursor.getColumnIndex("name");
				final int mobileIndex = cursor.getColumnIndex("mobile");
				final int telephoneIndex = cursor.getColumnIndex("telephone");
				final int contactTypeIndex = cursor.getColumnIndex("contact_type");
				final int agentServerIdIndex = cursor.getColumnIndex("agent_serverid");
				final int userIdIndex = cursor.getColumnIndex("userid");
				final int pinyinNameIndex = cursor.getColumnIndex("pinyin_name");
				final int updateTimeIndex = cursor.getColumnIndex("update_time");
				final int contactIdIndex = cursor.getColumnIndex("contact_id");
				final int numberTypeIndex = cursor.getColumnIndex("type_value");
				final int numberIndex = cursor.getColumnIndex("number");
				final int numberIdIndex = cursor.getColumnIndex("numberId");
				
				while (cursor.moveToNext()) {
					final int contactId = cursor.getInt(contactIdIndex);
					final int serverId = cursor.getInt(serverIdIndex);
					final String name = cursor.getString(nameIndex);
					final String mobile = cursor.getString(mobileIndex);
					final String telephone = cursor.getString(telephoneIndex);
					final int contactType = cursor.getInt(contactTypeIndex);
					final int agentServerId = cursor.getInt(agentServerIdIndex);
					final String userId = cursor.getString(userIdIndex);
					final String pinyinName = cursor.getString(pinyinNameIndex);
					final long updatetime = cursor.getLong(updateTimeIndex);

					final int numberType = cursor.getInt(numberTypeIndex);
					final String number = cursor.getString(numberIndex);
					final int numberId = cursor.getInt(numberIdIndex);
					
					// A new Contact starts whenever contact_id differs from the previous row's.
					// For example, rows with contact ids 4, 4 and 7 give two contacts, the first
					// with two numbers.
					if ( outContact == null || contactId != outContact.getId() ) {
						outContact = new Contact();
						outContact.setId(contactId);
						outContact.setServerId(serverId);
						outContact.mName = name;
						outContact.setMobile(mobile);
						outContact.setTelephone(telephone);
						outContact.setContactType(ContactType.valueOf(contactType));
						outContact.setAgentServerId(agentServerId);
						outContact.setUserId(userId);
						outContact.mPinyinName = pinyinName;
						outContact.mUpdateTime = updatetime;
						contacts.add(outContact);
					}

					// Every row adds one number, both to its contact and to allContactNumbers.
					// That list must be non-null and is appended to, not cleared.
					ContactNumber contactNumber = new ContactNumber();
					contactNumber.mContact = outContact;
					contactNumber.mNumber = number;
					contactNumber.mNumberId = numberId;
					contactNumber.mTypeValue = numberType;
					outContact.addContactNumber(contactNumber);
					allContactNumbers.add(contactNumber);
				}
				cursor.close();
			}
		}
		
		return contacts;
	}
}

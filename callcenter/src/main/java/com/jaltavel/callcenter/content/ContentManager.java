/*
 * Keeps contacts, call logs, recordings and notices in memory for the whole process through one
 * instance made by init. The constructor starts a background thread. That thread reads local
 * contacts from the Android contacts provider and then loads call logs, recordings and notices
 * from the database. Each getter returns null until its own completed flag is set. Contacts load
 * first because they fill the number-to-name map that names the call logs. The add methods insert
 * new items so lists stay sorted newest first.
 */
package com.jaltavel.callcenter.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.entity.Agent;
import com.jaltavel.callcenter.entity.CallLog;
import com.jaltavel.callcenter.entity.Contact;
import com.jaltavel.callcenter.entity.Contact.ContactType;
import com.jaltavel.callcenter.entity.Notice;
import com.jaltavel.callcenter.entity.Record;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContentManager {

	/**
	 * Set once by init; get returns null before that.
	 */
	private static ContentManager mInstance = null;

	private Context mContext;

	/**
	 * Completed flags are set only after the matching list is fully built, so getters never expose
	 * a half-filled list.
	 */
	private boolean mLoadContactsCompleted;

	private List<Contact> mLocalContacts;

	private List<Contact> mCompanyContacts;

	private List<Contact> mAllContacts;

	private boolean mLoadCallLogsCompleted;

	private List<CallLog> mCallLogs;

	private List<Record> mRecords;

	private boolean mLoadRecordsCompleted;

	private List<Notice> mNotices;

	private boolean mLoadNoticesCompleted;

	private List<Contact> mMyContacts;

	private ContentManager() {

	}

	private ContentManager(Context context) {

		mContext = context;

		mAllContacts = new ArrayList<Contact>();
		mLocalContacts = new ArrayList<Contact>();
		mCompanyContacts = new ArrayList<Contact>();
		mMyContacts = new ArrayList<Contact>();
		mNotices = new ArrayList<Notice>();

		mRecords = new ArrayList<Record>();

		mLoadRecordsCompleted = false;
		mLoadContactsCompleted = false;
		mLoadNoticesCompleted = false;
		mLoadCallLogsCompleted = false;

		// Loading runs in the background, so init returns before any data is ready.
		loadDatas();
	}

	private void loadDatas() {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Order matters: loadContacts builds mNumberName, which loadCallLogs reads to fill
				// display names.
				loadContacts();
				loadCallLogs();
				loadNotices();
			}
		});

		thread.start();

	}

	private void loadNotices() {

		// Sorted descending by creation time, which matches the newest-first order that addNotice
		// keeps.
		Selector selector = Selector.from(Notice.class).orderBy("create_time",
				true);

		try {

			mNotices = CcDbUtils.getInstance().findAll(selector);

		} catch (DbException e) {
			e.printStackTrace();
		}

		// If the query failed or gave null, an empty list is used instead, so a completed getter
		// never returns null.
		if (mNotices == null)
			mNotices = new ArrayList<Notice>();

		mLoadNoticesCompleted = true;

	}

	private void loadCallLogs() {

		Selector selector = Selector.from(CallLog.class).orderBy("START_STAMP",
				true);

		try {

			mCallLogs = CcDbUtils.getInstance().findAll(selector);

		} catch (DbException e) {
			e.printStackTrace();
		}

		if (mCallLogs == null)
			mCallLogs = new ArrayList<CallLog>();

		// Records come from the call logs that have a recording, in the same newest-first order.
		mRecords = new ArrayList<Record>();

		for (CallLog log : mCallLogs) {
			if (log.hasRecord())
				mRecords.add(new Record(log));
		}

		Agent agent = Agent.getLoggedAgent();

		// Names are filled only when a logged-in agent has an extension number; otherwise display
		// names stay unset.
		if (agent != null) {
			String myNumber = agent.getExtensionNumber();
			if (Utils.isNotNull(myNumber))
				fillCallLogsDisplayName();
		}

		mLoadRecordsCompleted = true;
		mLoadCallLogsCompleted = true;
	}

	private void fillCallLogsDisplayName() {

		synchronized (mAllContacts) {
			String myNumber = Agent.getLoggedAgent().getExtensionNumber();
			for (CallLog callLog : mCallLogs) {
				// A number with no matching contact gets a null display name from the map lookup.
				String remoteNumber = callLog.getRemoteNumber(myNumber);
				if (Utils.isNull(remoteNumber))
					continue;
				String displayName = mNumberName.get(remoteNumber);
				callLog.setDisplayName(displayName);
			}
		}
	}

	/**
	 * Maps phone number to contact name; a number shared by several contacts maps to whichever was
	 * read last.
	 */
	private HashMap<String, String> mNumberName;

	private void loadContacts() {

		mNumberName = new HashMap<String, String>();

		loadLocalContacts();
		loadCompanyContacts();
		loadMyContacts();

		mLoadContactsCompleted = true;
	}

	private void loadMyContacts() {

	}

	// 加载公司联系人
	private void loadCompanyContacts() {
	}

	//加载本机联系人
	private synchronized void loadLocalContacts() {
		ContentResolver resolver = mContext.getContentResolver();

		Cursor cursor = resolver.query(Contacts.CONTENT_URI, null, null, null,
				null);

		while (cursor.moveToNext()) {
			int columnIndex;

			columnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			String name = cursor.getString(columnIndex);
			// Contacts without a name are skipped entirely, numbers included.
			if (Utils.isNull(name))
				continue;

			Contact contact = new Contact();
			contact.setName(name);
			contact.setContactType(ContactType.LOCAL);

			String contactId = cursor.getString(cursor
					.getColumnIndex(Contacts._ID));

			// Each contact's phone numbers are read with a separate query on its contact id.
			Cursor phones = resolver.query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = " + contactId, null, null);

			while (phones.moveToNext()) {
				String number = phones.getString(phones
						.getColumnIndex(Phone.NUMBER));
				// Only numbers that pass isNumber are mapped and attached to the contact.
				if (Utils.isNumber(number)) {
					mNumberName.put(number, name);
					contact.addNumber(number);
				}
			}

			phones.close();
			mAllContacts.add(contact);
			mLocalContacts.add(contact);
		}

		cursor.close();

		// Only the local list is sorted; mAllContacts keeps the provider's order.
		Collections.sort(mLocalContacts);
	}

	/**
	 * Null means still loading, not empty.
	 */
	public List<Contact> getAllContacts() {
		return mLoadContactsCompleted ? mAllContacts : null;
	}

	public List<Contact> getCompanyContacts() {
		return mLoadContactsCompleted ? mCompanyContacts : null;
	}

	public List<Contact> getMyContacts() {
		return mLoadContactsCompleted ? mMyContacts : null;
	}

	public List<Contact> getLocalContacts() {
		return mLoadContactsCompleted ? mLocalContacts : null;
	}

	public List<Record> getRecords() {
		return mLoadRecordsCompleted ? mRecords : null;
	}

	public List<CallLog> getCallLogs() {
		return mLoadCallLogsCompleted ? mCallLogs : null;
	}

	public List<Notice> getNotices() {
		return mLoadNoticesCompleted ? mNotices : null;
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore their
	 * context.
	 */
	public static synchronized void init(Context context) {

		if (mInstance == null) {
			mInstance = new ContentManager(context);
		}

	}

	public static ContentManager get() {

		return mInstance;

	}

	public static final String ACTION_NEW_CALL_LOG = "com.jaltavel.callcenter.ACTION_NEW_CALL_LOG";

	public void addCallLog(CallLog newCallLog) {

		// Call logs arriving before loading finishes are dropped, not queued.
		if (!mLoadCallLogsCompleted)
			return;

		synchronized (mCallLogs) {

			String myNumber = Agent.getLoggedAgent().getExtensionNumber();
			String remoteNumber = newCallLog.getRemoteNumber(myNumber);

			if (Utils.isNotNull(remoteNumber)) {
				String displayName = mNumberName.get(remoteNumber);
				newCallLog.setDisplayName(displayName);
			}

			// The index is that of the first older entry, so the list stays newest first; e.g.
			// starts 300, 200, 100 and new 250 give index 1. An equal start time goes after the
			// existing ones.
			int index = 0;
			for (CallLog callLog : mCallLogs) {
				if (newCallLog.getCallStartTime() > callLog.getCallStartTime())
					break;
				index++;
			}

			mCallLogs.add(index, newCallLog);

			if (newCallLog.hasRecord()) {
				// The record is added while the call-log lock is still held.
				addRecord(new Record(newCallLog));
			}
		}
	}

	public void addRecord(Record newRecord) {
		if (mRecords == null)
			return;
		synchronized (mRecords) {
			int index = 0;

			for (Record record : mRecords) {
				if (newRecord.getCallStartTime() > record.getCallStartTime())
					break;
				index++;
			}

			mRecords.add(index, newRecord);
		}
	}

	public void addNotice(Notice newNotice) {

		if (mNotices == null)
			return;

		synchronized (mNotices) {

			int index = 0;
			for (Notice notice : mNotices) {
				// Same newest-first insertion as addCallLog, keyed on creation time.
				if (newNotice.getCreatetime() > notice.getCreatetime())
					break;
				index++;
			}

			mNotices.add(index, newNotice);
		}
	}

}

/*
 * Singleton cache of the app's contacts, call logs, call recordings, notices and SMS messages,
 * read from the app database and kept in memory. init must run before get returns anything;
 * loadDatas then loads call logs, contacts and SMS in that order, and each getter returns null
 * until its own load flag is set. The add methods insert one item at its sorted position while
 * holding the target list's lock, so each list keeps one order across loads and inserts. The two
 * sync methods copy Android's phone contacts and call log into the app database, reading only rows
 * newer than a timestamp kept in preferences.
 */
package com.jaltavel.contactcenter.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.calllog.CallLogHistory;
import com.jaltavel.contactcenter.contact.ContactsTree;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.Agent;
import com.jaltavel.contactcenter.entity.CallLog;
import com.jaltavel.contactcenter.entity.CallLog.CallDirection;
import com.jaltavel.contactcenter.entity.CallLog.CallLogType;
import com.jaltavel.contactcenter.entity.CallLog.CallState;
import com.jaltavel.contactcenter.entity.Contact;
import com.jaltavel.contactcenter.entity.Contact.ContactType;
import com.jaltavel.contactcenter.entity.ContactNumber;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.entity.Notice;
import com.jaltavel.contactcenter.entity.Record;
import com.jaltavel.contactcenter.entity.SmsMsg;
import com.jaltavel.contactcenter.entity.utils.CallLogUtils;
import com.jaltavel.contactcenter.entity.utils.ContactNumberUtils;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.entity.utils.SmsMsgUtils;
import com.jaltavel.contactcenter.smsmsg.SmsMsgHistory;
import com.jaltavel.contactcenter.utils.PreferenceUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentManager {
	
	/**
	 * Broadcast action handled by NewCallLogReceiver, whose CallLog extra ends up in addCallLog.
	 */
	public static final String ACTION_NEW_CALL_LOG = "com.jaltavel.contactcenter.ACTION_NEW_CALL_LOG";
	/**
	 * Set once by init and reset to null by clear; get returns it as is.
	 */
	private static ContentManager mInstance = null;	
	private List<Contact> mCompanyContacts; 
	private List<Contact> mLocalContacts; 
	private List<ContactNumber> mContactNumbers;
	private List<SmsMsg> mSmsMsgs;
	private List<Contact> mMyContacts;
	private List<Contact> mHxFriends;
	private List<Contact> mHxGroups;
	private List<Record> mRecords;
	private List<CallLog> mCallLogs;
	private CallLogHistory mCallLogHistory;
	private List<Contact> mAllContacts;
	private List<Notice> mNotices;
	private List<Contact> mHxColleagues; 
	/**
	 * Each load flag gates its getters, which return null until it is set, so a caller can tell
	 * "not loaded yet" from an empty list.
	 */
	private boolean mLoadRecordsCompleted;
	private boolean mLoadContactsCompleted;
	private boolean mLoadNoticesCompleted;
	private boolean mLoadCallLogsCompleted;
	public boolean mLoadSmsMsgCompleted;
	public boolean mLoadDatasCompleted;
	/**
	 * True while syncLocalCallLogs runs; both of its exits reset it.
	 */
	public boolean mSyncingLocalCallLogs;
	/**
	 * Number lookup index, rebuilt by loadContacts and extended by addContact under the
	 * mAllContacts lock.
	 */
	private ContactsTree m_contactsTree;
	private SmsMsgHistory mSmsMsgHistory;
	private Context	mContext;
	

	private ContentManager() {
	}
	
	/**
	 * Starts most lists empty so the add methods, which skip null lists, work before any load;
	 * mCallLogs, mContactNumbers, the tree and the HX lists stay null until their load runs.
	 */
	private ContentManager(Context aContext) {
		mContext = aContext;
		mAllContacts = new ArrayList<Contact>();
		mLocalContacts = new ArrayList<Contact>();
		mCompanyContacts = new ArrayList<Contact>();
		mMyContacts = new ArrayList<Contact>();
		mNotices = new ArrayList<Notice>();
		mRecords = new ArrayList<Record>();
		mSmsMsgs = new ArrayList<SmsMsg>();
		mSmsMsgHistory = new SmsMsgHistory();
		mLoadRecordsCompleted = false;
		mLoadContactsCompleted = false;		
		mLoadNoticesCompleted = false;
		mLoadCallLogsCompleted = false;
		mLoadSmsMsgCompleted  = false;
		mSyncingLocalCallLogs = false;
	}	
	
	/**
	 * Call logs are loaded before contacts; device contacts are synced only on Android 4.3 and
	 * later, because below that syncLocalContacts has no timestamp filter and would read every
	 * phone row each time.
	 */
	public void loadDatas(){
		get().loadCallLogs();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			get().loadContacts(true);
		} else {
			get().loadContacts(false);
		}		
		get().loadSmsMsgs();
		mLoadDatasCompleted=true;
	}
	
	public void loadNotices() {
		// orderBy with true sorts create_time descending, the same newest-first order addNotice
		// keeps.
		Selector selector = Selector.from(Notice.class).orderBy("create_time",true);
		try {
			// If the query throws, the previous list stays; a null result is replaced below with
			// an empty list so addNotice can still insert.
			mNotices = CcDbUtils.getInstance().findAll(selector);
		} catch (DbException e) {			
			e.printStackTrace();
		}
		if (mNotices == null) {
			mNotices = new ArrayList<Notice>();
		}
		
		mLoadNoticesCompleted = true;
	}

	public void loadSmsMsgs() {
		mSmsMsgs = SmsMsgUtils.loadSmsMsgsFromDb(mSmsMsgHistory);
		mLoadSmsMsgCompleted = true;
	}

	/**
	 * Rebuilds the history and mRecords from the database on every call. Both flags are set only
	 * after the device call-log sync returns.
	 */
	public void loadCallLogs() {
		// A fresh history each call keeps a reload from adding every call twice.
		mCallLogHistory =  new CallLogHistory();
		Selector selector = Selector.from(CallLog.class).orderBy("START_STAMP",true);
		try {
			// If the loader throws, mCallLogs keeps its old value, null on the first run, which
			// the check below turns into an empty list.
			mCallLogs = CallLogUtils.loadAllCallLogsFromDb();			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		if (mCallLogs == null) {
			mCallLogs = new ArrayList<CallLog>();
		}
		// Records are rebuilt from the calls that have one; addRecord places each by start time.
		mRecords = new ArrayList<Record>();
		
		for (CallLog call : mCallLogs) {
			mCallLogHistory.addCallLog(call);
			if (call.hasRecord()) {
				addRecord(new Record(call));
			}
		}
		// Runs after mCallLogHistory is set, since syncLocalCallLogs reads nothing while the
		// history is null.
		syncLocalCallLogs();
		mLoadRecordsCompleted = true;
		mLoadCallLogsCompleted = true;
	}
	
	/**
	 * Sets each call's direction relative to the agent's extension and names it after the contact
	 * whose number matches the remote number, or null when none matches, so a stale name is
	 * cleared. It needs m_contactsTree, so it must follow loadContacts; it locks mAllContacts
	 * because addContact changes the tree under that lock.
	 */
	private void fillCallLogsDisplayName() {
		synchronized (mAllContacts) {
			String myNumber = Agent.getLoggedAgent().getExtensionNumber();	
			// Without an extension no remote number can be chosen, so every call is left
			// unchanged.
			if (TextUtils.isEmpty(myNumber)) {
				return;
			}
			for (CallLog call : mCallLogs) {		
				call.setCallDirectionByMyNumber(myNumber);				
				String number = call.getRemoteNumber(myNumber);
				if (TextUtils.isEmpty(number)) {
					continue;
				}
				Contact contact = m_contactsTree.match(number); 	
				String displayName = null;
				if (contact != null) {
					displayName = contact.getName();
				} 
				call.setDisplayName(displayName);
			}		
		}
	}
	
	/**
	 * Same as loadContacts(true): device contacts are synced after the database load.
	 */
	public void loadContacts() {
		loadContacts(true);
	}
	
	/**
	 * Each call builds a new tree and a new number list. loadDbContacts starts a new mAllContacts.
	 */
	public void loadContacts(boolean aSyncLocal) {
		m_contactsTree =  new ContactsTree();
		mContactNumbers =  new ArrayList<ContactNumber>();
		loadDbContacts();
		// Set before the sync, so getters already return the database contacts while
		// syncLocalContacts runs; the sync writes to the database and appends to mContactNumbers
		// but leaves the contact lists as read here.
		mLoadContactsCompleted = true;
		
		if(aSyncLocal) {
			syncLocalContacts();
		}
	}

    /**
     * Buckets every database contact by type while adding it to the tree and mAllContacts; types
     * without a case land only in those two. The lists keep the loader's order, and the insertion
     * scans in the add methods assume that order matches compareTo.
     */
    private synchronized void loadDbContacts() {
    	List<Contact> contacts = null;

		Selector selector = Selector.from(Contact.class).orderBy("pinyin_name",false);
		try {
			// The loader also fills mContactNumbers, which loadContacts has just reset; if it
			// throws, an empty contact list is used.
			contacts =  ContactUtils.loadAllContactsFromDb(mContactNumbers);			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		if (contacts == null) {
			contacts = new ArrayList<Contact>();
		}
		
		mAllContacts = new ArrayList<Contact>();
		mCompanyContacts = new ArrayList<Contact>();
		mMyContacts = new ArrayList<Contact>();
		mHxColleagues = new ArrayList<Contact>();
		mHxFriends = new ArrayList<Contact>();
		mHxGroups = new ArrayList<Contact>();
		mLocalContacts = new ArrayList<Contact>();
		for (Contact contact : contacts) {			
			m_contactsTree.addContact(contact);
			mAllContacts.add(contact);
			switch (contact.getContactType()) {
			case REMOTE_COMPANY:
				mCompanyContacts.add(contact);
				break;
			case REMOTE_MY:
				mMyContacts.add(contact);
				break;
			case HX_FRIEND:
				mHxFriends.add(contact);
				break;
			case HX_GROUP:
				mHxGroups.add(contact);
				break;
			case LOCAL:
				mLocalContacts.add(contact);
				break;
			default:
				break;
			}
		}		
    }

    /**
     * Walks the device's phone rows sorted by contact id, so all numbers of one contact arrive
     * together, and builds one LOCAL Contact per contact id, reusing a stored one when it exists.
     * Contacts and numbers are split into new and already-stored lists and written in four batches
     * after the cursor is closed. For rows (7,a), (7,b), (9,c): row one opens contact 7, row two
     * adds b to it, row three queues contact 7 and opens 9, and 9 is queued after the loop.
     */
    private void syncLocalContacts() {
		ContentResolver cr = mContext.getContentResolver();
		String filter = null;
		long now = 0;
		//Android 4.3以上才能获取规定时间修改的联系人电话号码
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// A missing key gives 0, so the first sync reads every row.
			long last = Long.parseLong(PreferenceUtils.get("contact_last_updated_timestamp", "0"));
			filter = String.format("%s > %d", ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP, last);
			// The time is taken before the query, so a contact edited while this runs has a later
			// timestamp and is read again next time.
			now = System.currentTimeMillis();
		}

		//获取所有有电话号码的联系人
		Cursor cursor = cr.query(Phone.CONTENT_URI, null, filter, null, Phone.CONTACT_ID);
		// Returning here leaves the stored timestamp alone, so the same window is read again on
		// the next sync.
		if (cursor == null) {
			return;
		}

        int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
        int numberIdx = cursor.getColumnIndex(Phone.NUMBER);
        int userIdIdx = cursor.getColumnIndex(Phone.CONTACT_ID);
        int numberIdIdx = cursor.getColumnIndex(Phone._ID);
        int typeIdx = cursor.getColumnIndex(Phone.TYPE);
		// The contact being built; it is queued for saving only when a row with another contact id
		// appears or the loop ends.
		Contact contact = null;
		List<Contact> unsavedContacts = new ArrayList<Contact>();
		List<Contact> savedContacts = new ArrayList<Contact>();
		List<ContactNumber> unsavedNumbers = new ArrayList<ContactNumber>();
		List<ContactNumber> savedNumbers = new ArrayList<ContactNumber>();
		while(cursor.moveToNext()) {
			String name = cursor.getString(nameIdx);
			
			// skip contacts without display name
			if (TextUtils.isEmpty(name)) {
				continue;
			}
			
			String userId = cursor.getString(userIdIdx);
			int numberId = cursor.getInt(numberIdIdx);
			String number = ContactUtils.extractNumber(cursor.getString(numberIdx));
			
			// skip contacts without a valid phone number
			if (TextUtils.isEmpty(number)) {
				continue;
			}
			int type = cursor.getInt(typeIdx);
			ContactNumber cNumber = null;
			if(contact != null) {
				// Same contact id as the previous row, so only the number is added; a null from
				// addContactNumber queues nothing.
				if(contact.getUserId().equals(userId)) {
					cNumber = contact.addContactNumber(numberId, type, number);
					if(cNumber != null) {
						if(cNumber.getId() == EntityBase.NOT_SAVED) {
							unsavedNumbers.add(cNumber);
						} else {
							savedNumbers.add(cNumber);
						}
						mContactNumbers.add(cNumber);
					}
					continue;
				} else {
					// A new contact id ends the previous contact, which is queued by whether it
					// already has a database id.
					if(contact.getId() == EntityBase.NOT_SAVED) {
						unsavedContacts.add(contact);
					}else {
						savedContacts.add(contact);
					}
				}
			}
			

			// Looking up the stored LOCAL contact makes a re-sync update it instead of adding a
			// duplicate.
			contact = ContactUtils.getByUserIdAndContactType(userId, ContactType.LOCAL);
			if(contact == null) {
				//没有记录则生成新的
				contact = new Contact();
                contact.setUserId(userId);
				//生成一个唯一的server id , 本地同步的号码没有server id
                contact.setServerId(("LOCAL#"+userId).hashCode());
                contact.setContactType(ContactType.LOCAL);
			}
			
			cNumber = contact.addContactNumber(numberId, type, number);
			if(cNumber != null) {
				if(cNumber.getId() == EntityBase.NOT_SAVED) {
					unsavedNumbers.add(cNumber);
				} else {
					savedNumbers.add(cNumber);
				}
				mContactNumbers.add(cNumber);
			}
			// Reached only on a contact's first row, so a stored name is overwritten with the
			// device's current name.
			contact.setName(name);
		}
		// Queues the last contact, which no later row closed.
		if (contact != null) {
			if (contact.getId() == EntityBase.NOT_SAVED) {
				unsavedContacts.add(contact);
			}else {
				savedContacts.add(contact);
			}
		}
		cursor.close();
		
		ContactUtils.saveContacts(unsavedContacts);
		ContactUtils.updateContacts(savedContacts);
		ContactNumberUtils.saveNumbers(unsavedNumbers);
		ContactNumberUtils.updateNumbers(savedNumbers);
		 
		// Written only where the filter was used; older releases keep reading every row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			PreferenceUtils.set("contact_last_updated_timestamp", Long.toString(now));
		}
    }
	
    
	/**
	 * Like every getter here, returns null until its load flag is set and otherwise the live list,
	 * not a copy.
	 */
	public List<Contact> getAllContacts() {
		if (mLoadContactsCompleted) {
			return mAllContacts;		
		}
		
		return null;
	}

	public List<Contact> getCompanyContacts() {
		if (mLoadContactsCompleted) {
			return mCompanyContacts;
		}
		
		return null;		
	}
	public List<SmsMsg> getSmsMsgs() {
		if (mLoadSmsMsgCompleted) {
			return mSmsMsgs;
		}
		
		return null;		
	}

	public List<Contact> getHxColleaguesContacts() {
		if (mLoadContactsCompleted) {
			return mHxColleagues;
		}
		
		return null;		
	}

	public List<Contact> getHxFriendsContacts() {
		if (mLoadContactsCompleted) {
			return mHxFriends;
		}
		
		return null;		
	}
	
	public List<Contact> getHxGroupsContacts() {
		if (mLoadContactsCompleted) {
			return mHxGroups;
		}
		
		return null;		
	}
	
	public List<Contact> getMyContacts() {
		if (mLoadContactsCompleted) {
			return mMyContacts;
		}
		
		return null;		
	}
	
	public List<Contact> getLocalContacts() {
		if (mLoadContactsCompleted) {
			return mLocalContacts;
		}
		
		return null;		
	}

	public List<Record> getRecords() {
		if (mLoadRecordsCompleted) {
			return mRecords;		
		}
		
		return null;
	}
	
	public List<CallLog> getCallLogs() {
		if (mLoadCallLogsCompleted) {
			return mCallLogs;
		}
		
		return null;		
	}
	
	public List<Notice> getNotices() {
		if (mLoadNoticesCompleted) {
			return mNotices;		
		}
		
		return null;
	}

	/**
	 * Synchronized so concurrent first calls create one instance; later calls keep the first
	 * context.
	 */
	public static synchronized void init(Context aContext) {
		if (mInstance == null) {
		    mInstance = new ContentManager(aContext);
		}
	}

	/**
	 * Keeps calls from the server and calls of type LOCAL, and drops the rest from both the list
	 * and the history. A new list is built and swapped in, because removing from the list inside
	 * the for-each loop would break the iteration.
	 */
	public void clearSipCallLogs() {
		if (mCallLogs != null) {
			synchronized (mCallLogs) {
				List<CallLog> temp = new ArrayList<CallLog>();
				for (CallLog call : mCallLogs) {
					if (call.isFromServer() || call.getType() == CallLogType.LOCAL) {
						temp.add(call);
					} else {
						mCallLogHistory.removeCallLog(call);
					}
				}
				mCallLogs = temp;
			}
		}
	}
	
	/**
	 * Null before init and after clear; callers such as NewCallLogReceiver check for that.
	 */
	public static ContentManager get() {
		return mInstance;
	}
	
	/**
	 * Does nothing until loadCallLogs has set mCallLogs. The new call goes in front of the first
	 * one that started earlier, keeping newest-first order: with start times 300, 200, 100, a call
	 * at 250 lands at index 1, and one at 200 goes after the existing 200. A recording is added to
	 * mRecords while the mCallLogs lock is still held.
	 */
	public void addCallLog(CallLog aCallLog) {
		if (mCallLogs != null) {
			synchronized (mCallLogs) {
				String remoteNumber = aCallLog.getRemoteNumber(Agent.getLoggedAgent().getExtensionNumber());
				if (Utils.isNotNull(remoteNumber)) {
				}
				
				int pos = 0; 
				for (CallLog call : mCallLogs) {
					if (aCallLog.getCallStartTime() > call.getCallStartTime()) {
						break;
					}
					pos++;
				}
				mCallLogs.add(pos, aCallLog);
				mCallLogHistory.addCallLog(aCallLog);
				if (aCallLog.hasRecord()) {
					addRecord(new Record(aCallLog));
				}
			}
		}				
	}

	/**
	 * Inserts before the first later message, so ties go after existing ones: in 100, 200, 300 a
	 * new 200 goes to index 2.
	 */
	public void addSmsMsg(SmsMsg smsMsg) {
		if (mSmsMsgs != null) {
			synchronized (mSmsMsgs) {
				// 按发送时间正序插入
				int pos = 0; 
				for (SmsMsg msg : mSmsMsgs) {
					if (msg.mSendTime > smsMsg.mSendTime) {
						break;
					}
					pos++;
				}
				mSmsMsgs.add(pos, smsMsg);
				mSmsMsgHistory.addSmsMsg(smsMsg);
			}
		}
	}
	
	/**
	 * Call after a contact's sort key changes. It is removed from its type list and from
	 * mAllContacts, then addContact puts it back in sorted position; the REMOTE_MY and
	 * REMOTE_COMPANY lists, which addContact does not fill, are re-sorted here.
	 */
	public void reSortContact(Contact aContact) {
		if (aContact.getContactType() == ContactType.HX_FRIEND) {
			synchronized (mHxFriends) {
				mHxFriends.remove(aContact);
			}
		} else if (aContact.getContactType() == ContactType.HX_GROUP) {
			synchronized (mHxGroups) {
				mHxGroups.remove(aContact);
			}
		} else if (aContact.getContactType() == ContactType.REMOTE_MY) {
			synchronized (mMyContacts) {
				mMyContacts.remove(aContact);
				mMyContacts.add(aContact);
				Collections.sort(mMyContacts);
			}
		} else if (aContact.getContactType() == ContactType.REMOTE_COMPANY) {
			synchronized (mCompanyContacts) {
				mCompanyContacts.remove(aContact);
				mCompanyContacts.add(aContact);
				Collections.sort(mCompanyContacts);
			}
		} else if (aContact.getContactType() == ContactType.LOCAL) {
			synchronized (mLocalContacts) {
				mLocalContacts.remove(aContact);
			}
		} 

		// addContact locks mAllContacts again, which a reentrant Java monitor allows. If contacts
		// are not loaded, addContact does nothing and the contact stays removed.
		synchronized (mAllContacts) {
			mAllContacts.remove(aContact);
			addContact(aContact);
		}
	}
	
	/**
	 * Same newest-first insert as addCallLog, keyed by call start time.
	 */
	public void addRecord(Record aRecord) {
		if (mRecords != null) {
			synchronized (mRecords) {
				int pos = 0; 
				for (Record record : mRecords) {
					if (aRecord.getCallStartTime() > record.getCallStartTime()) {
						break;
					}
					pos++;
				}
				mRecords.add(pos, aRecord);
			}
		}		
	}

	/**
	 * Newest first by create time, matching the descending order of loadNotices; ties go after
	 * existing notices.
	 */
	public void addNotice(Notice aNotice) {
		if (mNotices != null) {
			synchronized (mNotices) {
				int pos = 0; 
				for (Notice notice : mNotices) {
					if (aNotice.getCreatetime() > notice.getCreatetime()) {
						break;
					}
					pos++;
				}
				mNotices.add(pos, aNotice);
			}
		}		
	}

	/**
	 * Inserts before the first contact that aContact sorts at or before, so ties go in front,
	 * unlike the time-ordered lists: in b, d a new d goes to index 1. Ignored until contacts are
	 * loaded.
	 */
	private void addHxFriend(Contact aContact) {
		if (mLoadContactsCompleted) {
			synchronized (mHxFriends) {
				int pos = 0;    
				for (Contact contact : mHxFriends) {
					if (aContact.compareTo(contact) <= 0) {
						break;
					}	
					pos++;
				}
				mHxFriends.add(pos, aContact);
			}
		}
	}
	
	/**
	 * Same insertion rule as addHxFriend, on the group list.
	 */
	private void addHxGroup(Contact aContact) {
		if (mLoadContactsCompleted) {
			synchronized (mHxGroups) {
				int pos = 0;    
				for (Contact contact : mHxGroups) {
					if (aContact.compareTo(contact) <= 0) {
						break;
					}	
					pos++;
				}
				mHxGroups.add(pos, aContact);
			}
		}
	}
	
	/**
	 * Same insertion rule as addHxFriend, on the local list.
	 */
	private void addLocalContact(Contact aContact) {
		if (mLoadContactsCompleted) {
			synchronized (mLocalContacts) {
				int pos = 0;    
				for (Contact contact : mLocalContacts) {
					if (aContact.compareTo(contact) <= 0) {
						break;
					}	
					pos++;
				}
				mLocalContacts.add(pos, aContact);
			}
		}
	}
		
	/**
	 * Only HX friends, HX groups and LOCAL contacts also get a type list here. The type-list lock
	 * is released before mAllContacts is locked. Nothing happens before contacts are loaded.
	 */
	public void addContact(Contact aContact) {
		if (mLoadContactsCompleted) {
			if (aContact.getContactType() == ContactType.HX_FRIEND){
				addHxFriend(aContact);
			} else if (aContact.getContactType() == ContactType.HX_GROUP){
				addHxGroup(aContact);
			} else if (aContact.getContactType() == ContactType.LOCAL){
				addLocalContact(aContact);
			}
			
			synchronized (mAllContacts) {
				int pos = 0;  
				for (Contact contact : mAllContacts) {
					if (aContact.compareTo(contact) <= 0) {
						break;
					}	
					pos++;
				}
				mAllContacts.add(pos, aContact);
				m_contactsTree.addContact(aContact);
			}
		}
	}
	
	/**
	 * Full re-sort by Contact's natural order; the two locks are taken one after the other, never
	 * nested.
	 */
	public void sortHxFriendList() {
		synchronized (mHxFriends) {
			Collections.sort(mHxFriends);
		}
		synchronized (mAllContacts) {
			Collections.sort(mAllContacts);
		}
		
	}

    /**
     * Imports missed, outgoing and incoming rows of the device call log newer than the stored time
     * as LOCAL call logs saved to the database, skipping dates already imported and other row
     * types. In memory only mCallLogHistory is touched, by the final sort.
     */
    public void syncLocalCallLogs() {
    	mSyncingLocalCallLogs = true;
    	if (mCallLogHistory != null) {
	    	ContentResolver cr = mContext.getContentResolver();
	    	// A missing key gives 0, so the first sync reads the whole device log.
	    	long last = Long.parseLong(PreferenceUtils.get("LAST_SYNC_LOCAL_CALL_LOGS_TIME", "0"));
	    	String filter = String.format("%s > %d", android.provider.CallLog.Calls.DATE, last);
	    	// DEFAULT_SORT_ORDER is newest first; last below tracks the largest date, so the row
	    	// order does not affect it.
	    	Cursor cursor = cr.query(android.provider.CallLog.Calls.CONTENT_URI, null, filter, null, android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
	    	if(cursor == null) {
	    		mSyncingLocalCallLogs = false;
	    		return;
	    	}
	
	    	int numberIdx = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
	    	int typeIdx = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
	    	int durationIdx = cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
	    	int timeIdx = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
	
	    	int agentId = Agent.getLoggedAgent().getId();
	    	String myNumber = Agent.getLoggedAgent().getExtensionNumber();
	    	while(cursor.moveToNext()) {
	    		long time = cursor.getLong(timeIdx);
	    		// Every row read advances last, including duplicates and skipped types, so none is
	    		// read again.
	    		if(time > last) {
	    			last = time;
	    		}
	    		
	    		// A stored LOCAL log with the same date counts as already imported.
	    		if(CallLogUtils.getLocalByDate(time)!=null) {
                    continue;
                }
                
	    		CallLog call = new CallLog();
	    		call.setAgentId(agentId);
	    		
	    		int type = cursor.getInt(typeIdx);
	    		String number = cursor.getString(numberIdx);
	    		int duration = (int)cursor.getLong(durationIdx);
	    		// Negative durations are clamped to 0.
	    		if(duration <= 0) {
	    			duration = 0;
	    		}
	    		call.mRemoteNumber = number;
	    		call.setTalkDuration(duration);
	    		call.setType(CallLogType.LOCAL);
	    		call.setCallStartTime(time);
	    		// state combines a direction bit with an outcome bit. Outgoing rows are recorded
	    		// as answered at their start time whatever their duration; missed rows get no
	    		// answer time.
	    		int state = 0;
	    		switch(type) {
	    		case android.provider.CallLog.Calls.MISSED_TYPE:
	    			call.setCallDirection(CallDirection.IN);
	    			call.setCallState(CallState.MISSED);
	    			call.setCallerNumber(number);
	    			call.setCalleeNumber(myNumber);
	    	        call.setHangupCause("NO_ANSWER");
	    			state = CallLog.CALL_IN | CallLog.CALL_MISSED;
	    			break;
	    		case android.provider.CallLog.Calls.OUTGOING_TYPE:
	    			call.setCallDirection(CallDirection.OUT);
	    			call.setCallState(CallState.ANSWERED);
	    			call.setCallerNumber(myNumber);
	    			call.setCalleeNumber(number);
	    			call.setAnswerTime(time);
	    			state = CallLog.CALL_OUT | CallLog.CALL_ANSWERED;
	    			break;
	    		case android.provider.CallLog.Calls.INCOMING_TYPE:
	    			call.setCallDirection(CallDirection.IN);
	    			call.setCallState(CallState.ANSWERED);
	    			call.setCallerNumber(number);
	    			call.setCalleeNumber(myNumber);
	    			call.setAnswerTime(time);
	    			state = CallLog.CALL_IN | CallLog.CALL_ANSWERED;
	    			break;
	    		default:
	    			// Other call types are not imported.
	    			continue;
	    		}

                call.mCallStatus = state;
                call.saveOrUpdate();
	    	}
	    	cursor.close();
	    	// Stored only when a cursor was read; the early return above leaves the old time.
	    	PreferenceUtils.set("LAST_SYNC_LOCAL_CALL_LOGS_TIME", Long.toString(last));
	    	// Sorts the history only when the cursor was read to the end.
	    	mCallLogHistory.sort();
    	}
    	mSyncingLocalCallLogs = false;
    }
	
	public ContactsTree getContactsTree() {
		if (mLoadContactsCompleted) {
			return m_contactsTree;
		}
		
		return null;
	}
		
	public CallLogHistory getCallLogHistory() {
		if (mLoadCallLogsCompleted) {
			return mCallLogHistory;
		}
		
		return null;
	}
	
	public SmsMsgHistory getSmsMsgHistory() {
		if (mLoadSmsMsgCompleted) {
			return mSmsMsgHistory;
		}
		
		return null;
	}
	
	/**
	 * Includes the numbers syncLocalContacts appended after the database load.
	 */
	public List<ContactNumber> getContactNumbers() {
		if (mLoadContactsCompleted) {
			return mContactNumbers;
		}
		
		return null;
	}

	/**
	 * get returns null from here until init runs again.
	 */
	public static void clear() {
		mInstance = null;
	}

	
}

/*
 * Models a contact row that xUtils maps to the contact table, where a unique index keeps serverid
 * values distinct. Stored columns hold the two server ids, the name, the two phone fields and the
 * contact type as an int. The extra numbers list lives only in memory. Contacts sort by the pinyin
 * of their names, and saving goes through ContactUtils rather than the base class.
 */
package com.jaltavel.callcenter.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.callcenter.contact.PinYinUtils;
import com.jaltavel.callcenter.entity.utils.ContactUtils;
import com.jaltavel.callcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Table(name = "contact",
		execAfterTableCreated = "CREATE UNIQUE INDEX contact_serverid_index ON contact(serverid)"
		)
public class Contact extends EntityBase implements Comparable<Contact> {
	public static final String TABLE_NAME = "contact";
	
	public static final String ATTR_AGENT_SERVERID = "agent_serverid";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_MOBILE = "mobile";
	public static final String ATTR_TELEPHONE = "telephone";
	public static final String ATTR_CONTACT_TYPE = "contact_type";

	/**
	 * The column default of -1 is the same value as EntityBase.NO_SERVER_ID.
	 */
	@Column(column = EntityBase.ATTR_SERVERID, defaultValue = "-1")
	private int mServerId;
	@Column(column = ATTR_AGENT_SERVERID)
	private int mAgentServerId;
	@Column(column = ATTR_NAME)
	private String mName;
	@Column(column = ATTR_MOBILE)
	private String mMobile;
	@Column(column = ATTR_TELEPHONE)
	private String mTelephone;
	/**
	 * Holds ContactType.getValue(); getContactType maps it back through ContactType.valueOf(int).
	 */
	@Column(column = ATTR_CONTACT_TYPE)
	private int mContactType;

	/**
	 * Not written to the database, so a loaded contact has an empty list until addNumber fills it.
	 */
	@Transient
	private List<String> mNumbers = new ArrayList<String>();

	public enum ContactType {
		LOCAL(0),
		REMOTE_MY(1),
		REMOTE_COMPANY(2);

		private int mValue;

		private ContactType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Unknown values fall back to LOCAL, so valueOf(7) returns LOCAL just as valueOf(0) does.
		 */
		public static ContactType valueOf(int value) {
			ContactType ct = LOCAL;
			switch (value) {
			case 0:
				ct = LOCAL;
				break;
			case 1:
				ct = REMOTE_MY;
				break;
			case 2:
				ct = REMOTE_COMPANY;
				break;
			default:
				break;
			}
			return ct;
		}
	}

	public Contact() {
	}

	public void setServerId(int serverId) {
		mServerId = serverId;
	}

	public int getServerId() {
		return mServerId;
	}

	public void setAgentServerId(int agentServerId) {
		mAgentServerId = agentServerId;
	}

	public int getAgentServerId() {
		return mAgentServerId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	public String getMobile() {
		return mMobile;
	}

	public void setTelephone(String telephone) {
		mTelephone = telephone;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public void setContactType(int contactType) {
		mContactType = contactType;
	}

	/**
	 * The argument must not be null, since getValue() is called on it.
	 */
	public void setContactType(ContactType contactType) {
		mContactType = contactType.getValue();
	}

	public ContactType getContactType() {
		return ContactType.valueOf(mContactType);
	}

	@Override
	public void saveOrUpdate() {
		ContactUtils.saveOrUpdate(this);
	}

	/**
	 * Strings that fail Utils.isNumber are dropped without notice; duplicates are kept.
	 */
	public void addNumber(String number) {
		if (Utils.isNumber(number)) {
			mNumbers.add(number);
		}
	}

	public List<String> getNumbers() {
		return mNumbers;
	}

	@Override
	public int compareTo(Contact another) {
		String pinYin = PinYinUtils.getPinYin(mName).toLowerCase(Locale.CHINESE);
		String anotherPinYin = PinYinUtils.getPinYin(another.mName).toLowerCase(Locale.CHINESE);
		
		return pinYin.compareTo(anotherPinYin);
	}

    /**
     * Exact string match, so a number written differently from the stored one is not found.
     */
    public boolean containsNumber(String number) {
        return mNumbers.contains(number);
    }
}

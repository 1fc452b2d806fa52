/*
 * Models a contact stored in the "contact" table through xUtils annotations, with a unique index
 * on serverid, plus its phone numbers in mMyNumbers, which the @Finder annotation ties to
 * ContactNumber rows whose contact_id equals this row's mid. Setting a name also derives a
 * lowercase pinyin form, which drives ordering in compareTo, keyword search and the index letter
 * from getFirstChar. Number lookups scan the list by number text or by server number id, and
 * addContactNumber combines both to skip, update or append. Saving goes through ContactUtils
 * instead of the generic EntityBase path.
 */
package com.jaltavel.contactcenter.entity;

import android.text.TextUtils;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.contact.PinYinUtils;
import com.jaltavel.contactcenter.entity.utils.ContactUtils;
import com.jaltavel.contactcenter.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 联系人信息
 */
@Table(name = Contact.TABLE_NAME, execAfterTableCreated = "CREATE UNIQUE INDEX contact_serverid_index ON contact(serverid)")
public class Contact extends EntityBase implements Comparable<Contact>,
		Cloneable {

	public static final String TABLE_NAME = "contact";

	public static final String ATTR_NAME = "name";
	public static final String ATTR_MOBILE = "mobile";
	public static final String ATTR_HX_ID = "hx_id";
	public static final String ATTR_USER_ID = "userid";
	public static final String ATTR_TELEPHONE = "telephone";
	public static final String ATTR_CONTACT_TYPE = "contact_type";
	public static final String ATTR_AGENT_SERVERID = "agent_serverid";

	public static final String ATTR_PINYIN_NAME = "pinyin_name";
	public static final String ATTR_UPDATE_TIME = "update_time";
	public static final String ATTR_NUMBERS = "numbers";

	/**
	 * 匿名用户
	 */
	public static String ANONYMOUS_NAME = Utils
			.getString(R.string.anonymous_contact);

	/**
	 * 联系人类型
	 */
	public enum ContactType {
		/**
		 * Each constant carries the int stored in the contact_type column, and valueOf(int) maps
		 * that int back.
		 */
		LOCAL(0), REMOTE_MY(1), REMOTE_COMPANY(2), HX_FRIEND(3), HX_GROUP(4);

		private int mValue;

		private ContactType(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Unknown codes fall back to LOCAL, so valueOf(7) returns LOCAL and a bad stored value
		 * never yields null.
		 */
		public static ContactType valueOf(int value) {
			ContactType ct = ContactType.LOCAL;
			switch (value) {
			case 0:
				ct = ContactType.LOCAL;
				break;

			case 1:
				ct = ContactType.REMOTE_MY;
				break;

			case 2:
				ct = ContactType.REMOTE_COMPANY;
				break;

			case 3:
				ct = ContactType.HX_FRIEND;
				break;

			case 4:
				ct = ContactType.HX_GROUP;
				break;

			default:
				break;
			}
			return ct;
		}
	}

	/**
	 * Holds one ContactNumber together with a Contact, both given to the constructor.
	 */
	public static class NumberNamePair {
		public ContactNumber mNumber;
		public Contact mContact;

		public NumberNamePair(ContactNumber number, Contact contact) {
			this.mNumber = number;
			this.mContact = contact;
		}
	}

	@Column(column = Contact.ATTR_CONTACT_TYPE)
	private int mContactType;

	/**
	 * Cached on first call to getFirstChar; setName resets it when the name changes.
	 */
	private Character mFirstChar = null;

	/**
	 * 名称
	 */
	@Column(column = Contact.ATTR_NAME)
	public String mName;

	/**
	 * 拼音名称，用于拼音排序
	 */
	@Column(column = Contact.ATTR_PINYIN_NAME)
	public String mPinyinName;

	@Transient
	private String mOldName;

	/**
	 * 手机
	 */
	@Column(column = Contact.ATTR_MOBILE)
	private String mMobile;

	/**
	 * 电话
	 */
	@Column(column = Contact.ATTR_TELEPHONE)
	private String mTelephone;

	/**
	 * Stays null until it is loaded or until an add method or getContactNumbers creates it, which
	 * is why every reader checks for null first.
	 */
	@Finder(targetColumn = ContactNumber.ATTR_CONTACT_ID, valueColumn = Contact.ATTR_ID)
	List<ContactNumber> mMyNumbers;

	/**
	 * 更新时间
	 */
	@Column(column = Contact.ATTR_UPDATE_TIME)
	public long mUpdateTime;

	/**
	 * 服务器分配的ID
	 */
	@Column(column = EntityBase.ATTR_SERVERID, defaultValue = "-1")
	private int mServerId;

	@Column(column = Contact.ATTR_AGENT_SERVERID)
	private int mAgentServerId;

	@Column(column = Contact.ATTR_USER_ID)
	private String mUserId;

	@Column(column = Contact.ATTR_HX_ID)
	private String mHxId;

	@Transient
	private List<String> mNumberList = null;

	public Contact() {
	}

	public void setServerId(int serverId) {
		this.mServerId = serverId;
	}

	public int getServerId() {
		return mServerId;
	}

	public void setAgentServerId(int agentServerId) {
		this.mAgentServerId = agentServerId;
	}

	public int getAgentServerId() {
		return mAgentServerId;
	}

	/**
	 * 设置联系人名
	 * 
	 * @param name
	 */
	public void setName(String name) {
		// name must not be null because equals is called on it; an unchanged name returns early,
		// so mOldName keeps its earlier value and the pinyin is not recomputed.
		if (name.equals(mName)) {
			return;
		}

		mOldName = this.mName;
		this.mName = name;
		mFirstChar = null;

		// 将名称转换为小写拼音
		mPinyinName = PinYinUtils.getPinYin(mName).toLowerCase(Locale.CHINESE);
	}

	/**
	 * 获取联系人名
	 * 
	 * @return
	 */
	public String getName() {
		return mName;
	}

	public String getPinyinName() {
		// Rows read from the table may have no pinyin value, so it is derived from mName the same
		// way setName does it.
		if (mPinyinName == null) {
			mPinyinName = PinYinUtils.getPinYin(mName).toLowerCase(
					Locale.CHINESE);
		}
		return mPinyinName;
	}

	/**
	 * 设置联系人ID
	 * 
	 * @param id
	 *            联系人ID
	 */
	public void setUserId(String id) {
		mUserId = id;
	}

	/**
	 * 获取联系人ID
	 * 
	 * @return
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * 设置手机号
	 * 
	 * @param mobile
	 *            手机号
	 */
	public void setMobile(String mobile) {
		mMobile = mobile;
	}

	/**
	 * 获取联系人手机号
	 * 
	 * @return
	 */
	public String getMobile() {
		return mMobile;
	}

	/**
	 * 设置固定电话
	 * 
	 * @param number
	 *            固定号码
	 */
	public void setTelephone(String number) {
		mTelephone = number;
	}

	/**
	 * 获取电话
	 * 
	 * @return
	 */
	public String getTelephone() {
		return mTelephone;
	}

	public void setContactType(int type) {
		mContactType = type;
	}

	public void setContactType(ContactType type) {
		mContactType = type.getValue();
	}

	public ContactType getContactType() {
		return ContactType.valueOf(mContactType);
	}

	/**
	 * 保存或更新联系人(可能是新建联系人，也可能是联系人属性添加了很多内容)
	 */
	@Override
	public void saveOrUpdate() {
		ContactUtils.saveOrUpdate(this);
	}

	/**
	 * 联系人新名称是否与旧联系人的名称不同
	 * 
	 * @return 新名称与旧联系人名称不同时返回true, 否则返回false
	 */
	public boolean isNameChanged() {
		// 旧名称为null或者为空，说明是新建联系人
		if (TextUtils.isEmpty(mOldName)) {
			return false;
		}

		// Only a real difference counts: after "Li" is set and then "Wang", mOldName is "Li" and
		// this returns true.
		if (mOldName.equals(mName)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int compareTo(Contact another) {
		// Ordering is by the lowercase pinyin string, so names sort alphabetically by their
		// romanised form rather than by raw characters.
		String n1 = getPinyinName();
		String n2 = another.getPinyinName();

		return n1.compareTo(n2);
	}

	public boolean containsKeyword(String keyword) {
		// Matches a substring in the name, the pinyin or any stored number, so the keyword "138"
		// finds a contact whose number contains it.
		if (mName.contains(keyword) || mPinyinName.contains(keyword)) {
			return true;
		}

		if (mMyNumbers != null) {
			for (ContactNumber number : mMyNumbers) {
				if (number.mNumber.contains(keyword)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public Contact clone() {
		Contact copy = null;
		try {
			// Object.clone makes a shallow copy, so the copy shares the same mMyNumbers list and
			// ContactNumber objects with this contact.
			copy = (Contact) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return copy;
	}

	/**
	 * 根据电话号码查找对应的号码实体（ContactNumber)
	 * 
	 * @param number
	 *            联系人电话号码
	 * 
	 * @return 查找成功，返回电话号码，否则返回null
	 */
	public ContactNumber getNumber(String number) {
		if (mMyNumbers == null || TextUtils.isEmpty(number)) {
			return null;
		}

		for (ContactNumber n : mMyNumbers) {
			if (number.equals(n.mNumber)) {
				return n;
			}
		}

		return null;
	}

	/**
	 * Returns null when the number text already exists; otherwise it reuses the entry with the
	 * same server id, changing its number and type, or appends a new one. With {id 5, "123"}
	 * stored, (5, t, "456") rewrites entry 5 and returns it, while (9, t, "123") returns null.
	 */
	public ContactNumber addContactNumber(int serverId, int type, String number) {
		// 先判断联系人电话号是否存在
		ContactNumber cn = getContactNumber(number);
		if (cn != null) {
			// 号码已存在，不再添加
			cn = null;
		} else {
			// 号码不存在, 判断该ID的号码是否存在
			cn = getContactNumber(serverId);
			if (cn == null) {
				cn = new ContactNumber(serverId, type, number, this);
				if (mMyNumbers == null) {
					mMyNumbers = new ArrayList<ContactNumber>();
				}
				mMyNumbers.add(cn);
			} else {
				cn.mNumber = number;
				cn.mTypeValue = type;
				// Clearing the cached type name makes getTypeName look the name up again for the
				// new type value.
				cn.mTypeName = null;
			}

		}

		return cn;
	}

	/**
	 * Appends with no duplicate check, unlike the overload above.
	 */
	public void addContactNumber(ContactNumber cn) {
		if (mMyNumbers == null) {
			mMyNumbers = new ArrayList<ContactNumber>();
		}
		mMyNumbers.add(cn);
	}

	public ContactNumber getContactNumber(int serverId) {
		if (mMyNumbers != null) {
			for (ContactNumber cn : mMyNumbers) {
				if (cn.mNumberId == serverId) {
					return cn;
				}
			}
		}

		return null;
	}

	/**
	 * number must not be null, since equals is called on it.
	 */
	public ContactNumber getContactNumber(String number) {
		if (mMyNumbers != null) {
			for (ContactNumber cn : mMyNumbers) {
				if (number.equals(cn.mNumber)) {
					return cn;
				}
			}
		}

		return null;

	}

	public List<ContactNumber> getContactNumbers() {
		// Creates the list on demand, so callers get this contact's own list and never null.
		if (mMyNumbers == null) {
			mMyNumbers = new ArrayList<ContactNumber>();
		}
		return mMyNumbers;
	}

	public char getFirstChar() {
		if (mFirstChar == null) {
			mFirstChar = PinYinUtils.getPinYin(mName).toUpperCase(
					Locale.ENGLISH).charAt(0);
			// Uppercasing with Locale.ENGLISH keeps the letter mapping independent of the device
			// locale; pinyin "zhang" gives 'Z', while pinyin starting with a digit gives '#'.
			if (mFirstChar < 'A' || mFirstChar > 'Z') {
				mFirstChar = '#';
			}
		}

		return mFirstChar;
	}

}

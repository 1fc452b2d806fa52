/*
 * Holds one phone number row in the "contact_number" table, linked to its owning Contact through
 * the contact_id column that points at the contact's mid. The type code is persisted, but its
 * display name is looked up through ContactNumberUtils only when first requested and is never
 * stored.
 */
package com.jaltavel.contactcenter.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.contactcenter.entity.utils.ContactNumberUtils;

/**
 * 联系人电话号码
 */
@Table(name = ContactNumber.TABLE_NAME)
public class ContactNumber extends EntityBase {

	public static final String TABLE_NAME = "contact_number";

	/**
	 * The server-assigned id lives in a column named numberId, not in the shared serverid column.
	 */
	public static final String ATTR_SERVER_ID = "numberId";
	public static final String ATTR_NUMBER = "number";
	public static final String ATTR_CONTACT_ID = "contact_id";
	public static final String ATTR_TYPE_VALUE = "type_value";

	public final static String TYPE_OTHER = "未知";
	public final static String TYPE_MOBILE = "手机";
	public final static String TYPE_HOME = "住宅";
	public final static String TYPE_WORK = "单位";
	public final static String TYPE_FAX = "传真";

	/**
	 * 数字号码
	 */
	@Column(column = ContactNumber.ATTR_NUMBER)
	public String mNumber;

	/**
	 * 号码类型名称
	 */
	@Transient
	String mTypeName;

	/**
	 * Numeric type code, which ContactNumberUtils.getName turns into the display name.
	 */
	@Column(column = ContactNumber.ATTR_TYPE_VALUE)
	public int mTypeValue;

	/**
	 * 服务器分配的电话号码ID
	 */
	@Column(column = ContactNumber.ATTR_SERVER_ID)
	public int mNumberId;

	/**
	 * 所属联系人
	 */
	@Foreign(column = ContactNumber.ATTR_CONTACT_ID, foreign = EntityBase.ATTR_ID)
	public Contact mContact;

	public ContactNumber() {
	}

	public ContactNumber(int numberId, int type, String number, Contact contact) {
		mNumberId = numberId;
		mTypeValue = type;
		mNumber = number;
		mContact = contact;
	}

	/**
	 * Cached after the first call; Contact.addContactNumber clears it when it changes mTypeValue.
	 */
	public String getTypeName() {
		if (mTypeName == null) {
			mTypeName = ContactNumberUtils.getName(mTypeValue);
		}
		return mTypeName;
	}

	public boolean containsKeyword(String keyword) {
		// mContact must be set and its name and pinyin must be non-null, because all of them are
		// dereferenced here.
		if (mContact.mName.contains(keyword)
				|| mContact.mPinyinName.contains(keyword)
				|| mNumber.contains(keyword)) {
			return true;
		} else {
			return false;

		}
	}
}

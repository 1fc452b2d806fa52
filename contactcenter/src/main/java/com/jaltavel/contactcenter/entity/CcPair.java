/*
 * Stores named string values in the cc_pair table, where a unique index on cc_key, created right
 * after the table, allows one row per key. Each pair also keeps creation and update times in
 * milliseconds. Instances cross component boundaries as Parcelables in the order id, key, value,
 * create time, update time, and CREATOR reads them back in that order through the setters. update
 * copies another pair's content into this one only when their ids match.
 */
package com.jaltavel.contactcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 存储系统的键值对
 */
@Table(name = CcPair.TABLE_NAME, execAfterTableCreated = "CREATE UNIQUE INDEX pair_serverid_index ON cc_pair(cc_key)")
public class CcPair extends EntityBase implements Parcelable {
	public static final String TABLE_NAME = "cc_pair";
	public static final String ATTR_KEY = "cc_key";
	public static final String ATTR_VALUE = "cc_value";
	public static final String ATTR_CREATETIME = "createtime";
	public static final String ATTR_UPDATETIME = "updatetime";

	@Column(column = CcPair.ATTR_KEY)
	private String mKey;
	@Column(column = CcPair.ATTR_VALUE)
	private String mValue;
	/**创建时间-毫秒*/
	@Column(column = CcPair.ATTR_CREATETIME)
	private long mCreatetime;
	/**修改时间-毫秒*/
	@Column(column = CcPair.ATTR_UPDATETIME)
	private long mUpdatetime;

	public CcPair() {

	}

	public CcPair(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public void setCreatetime(long createtime) {
		mCreatetime = createtime;
	}

	public void setUpdatetime(long updatetime) {
		mUpdatetime = updatetime;
	}

	public long getCreatetime() {
		return mCreatetime;
	}

	public long getUpdatetime() {
		return mUpdatetime;
	}

	/**
	 * Does nothing here, so calling it on a CcPair stores nothing.
	 */
	@Override
	public void saveOrUpdate() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the reads in CREATOR.createFromParcel.
		dest.writeInt(mId);
		dest.writeString(mKey);
		dest.writeString(mValue);
		dest.writeLong(mCreatetime);
		dest.writeLong(mUpdatetime);
	}

	public static final Parcelable.Creator<CcPair> CREATOR = new Parcelable.Creator<CcPair>() {
		@Override
		public CcPair createFromParcel(Parcel source) {
			CcPair pair = new CcPair();
			pair.setId(source.readInt());
			pair.setKey(source.readString());
			pair.setValue(source.readString());
			pair.setCreatetime(source.readLong());
			pair.setUpdatetime(source.readLong());

			return pair;
		}

		@Override
		public CcPair[] newArray(int size) {
			return new CcPair[size];
		}
	};

	/**
	 * 若Id相同，则用另一键值对的内容更新本对象。
	 * 
	 * @param another
	 * @return 若Id相同则返回true
	 */
	public boolean update(CcPair another) {
		// Compares mId only, so the keys may differ and mId itself is never changed; a null
		// argument throws NullPointerException. Example: for ids 3 and 3 it overwrites key, value
		// and both times and returns true, while for ids 3 and 4 it changes nothing and returns
		// false.
		boolean updated = false;
		if (this.mId == another.mId) {
			updated = true;

			mKey = another.mKey;
			mValue = another.mValue;
			mCreatetime = another.mCreatetime;
			mUpdatetime = another.mUpdatetime;
		}
		return updated;
	}
}

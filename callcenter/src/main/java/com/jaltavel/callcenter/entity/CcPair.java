/*
 * Stores a key/value string pair with create and update timestamps in the cc_pair table, where a
 * unique index on cc_key allows one row per key, and lets the pair be passed through a Parcel.
 * update copies every field from another pair only when both share the same id.
 */
package com.jaltavel.callcenter.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = CcPair.TABLE_NAME, execAfterTableCreated = "CREATE UNIQUE INDEX pair_serverid_index ON " + CcPair.TABLE_NAME
        + "(" + CcPair.ATTR_KEY + ")")
public class CcPair extends EntityBase implements Parcelable {

    public CcPair() {
    }

    public CcPair(String key, String value) {
        this.mKey = key;
        this.mValue = value;
    }

    public static final String TABLE_NAME = "cc_pair";
    public static final String ATTR_KEY = "cc_key";
    public static final String ATTR_VALUE = "cc_value";
    public static final String ATTR_CREATETIME = "createtime";
    public static final String ATTR_UPDATETIME = "updatetime";

    @Column(column = ATTR_KEY)
    private String mKey;

    @Column(column = ATTR_VALUE)
    private String mValue;

    /**
     * The timestamps are plain longs set by callers; nothing in this class fills them.
     */
    @Column(column = ATTR_CREATETIME)
    private long mCreatetime;

    @Column(column = ATTR_UPDATETIME)
    private long mUpdatetime;

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public void setCreatetime(long createtime) {
        this.mCreatetime = createtime;
    }

    public void setUpdatetime(long updatetime) {
        this.mUpdatetime = updatetime;
    }

    public long getCreatetime() {
        return this.mCreatetime;
    }

    public long getUpdatetime() {
        return this.mUpdatetime;
    }

    @Override
    public void saveOrUpdate() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here (id, key, value, create time, update time) must match createFromParcel
     * exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mKey);
        dest.writeString(this.mValue);
        dest.writeLong(this.mCreatetime);
        dest.writeLong(this.mUpdatetime);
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
     * Returns false and changes nothing when the ids differ, for example this id 3 and the other
     * 5. With equal ids it copies the key, value and both timestamps and returns true, so the key
     * itself can be overwritten.
     */
    public boolean update(CcPair pair) {
        boolean result = true;
        if (this.mId != pair.mId) {
            result = false;
        } else {
            this.mKey = pair.mKey;
            this.mValue = pair.mValue;
            this.mCreatetime = pair.mCreatetime;
            this.mUpdatetime = pair.mUpdatetime;
        }

        return result;
    }
}

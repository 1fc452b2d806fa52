/*
 * Holds one server-described release, covering its name, code, notes, minimum supported code and
 * download location. Because it extends DownLoadBase, the same object can be handed to
 * DownloadManager and to the prompt. Parcelable support writes and reads the fields in one fixed
 * order.
 */
package com.jaltavel.contactcenter.version;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltavel.contactcenter.Config;
import com.jaltavel.contactcenter.download.DownLoadBase;
import com.jaltavel.contactcenter.utils.Utils;

public class Version extends DownLoadBase implements Parcelable {
    public static final String CLASS_NAME = "version";

    public static final String ATTR_VERSION_NAME = "version_name";
    public static final String ATTR_VERSION_CODE = "version_code";
    public static final String ATTR_DESCRIPTION  = "description";
    public static final String ATTR_REQUIRED_MIN_VERSION_CODE = "min_version_code";

    private String mVersionName;
    /**
     * 0 means the server gave no positive value, since VersionUtils only sets positive codes.
     */
    private int    mVersionCode = 0;
    private String mDescription;
    private int    mRequiredMinVersionCode = 0;

    public Version(){}

    public Version(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public void setDownloadUrl(String downloadUrl) {
        super.setDownloadUrl(downloadUrl);
        // The file name comes from the MD5 of the URL, so the same URL always maps to the same
        // .apk path. This relies on super.setDownloadUrl having stored mDownloadUrl first.
        mStoragePath = Config.getDownloadFolder() + Utils.md5(mDownloadUrl) + ".apk";
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setRequiredMinVersionCode(int versionCode) {
        mRequiredMinVersionCode = versionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getRequiredMinVersionCode() {
        return mRequiredMinVersionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly, because Parcel fields are read back
        // by position.
        dest.writeString(mVersionName);
        dest.writeString(mDescription);
        dest.writeInt(mVersionCode);
        dest.writeInt(mRequiredMinVersionCode);
        dest.writeString(mDownloadUrl);
        dest.writeString(mStoragePath);
    }

    private void readFromParcel(Parcel in) {
        mVersionName = in.readString();
        mDescription = in.readString();
        mVersionCode = in.readInt();
        mRequiredMinVersionCode = in.readInt();
        mDownloadUrl = in.readString();
        // The storage path is restored as written rather than recomputed from the URL.
        mStoragePath = in.readString();
    }

    public static final Creator<Version> CREATOR = new Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}

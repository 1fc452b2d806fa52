/*
 * Holds one log record, made of a tag, content and creation time in milliseconds. It can be passed
 * as a Parcelable and reported through an HTTP GET. The no-argument constructor serves the parcel
 * creator, which fills the fields itself.
 */
package com.jaltavel.contactcenter.log;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltavel.contactcenter.utils.CcHttpUtils;
import com.jaltavel.contactcenter.utils.TimeUtils;
import com.jaltavel.contactcenter.utils.Utils;

public class LogEntity implements Parcelable {
	private static final String URL = "http://logs.example/cc/log.php?tag=%s&content=%s&time=%s";
	private String mTag;
	private String mContent;
	private long mTime;

	public LogEntity(String tag, String content) {
		mTag = tag;
		mContent = content;
		mTime = System.currentTimeMillis();
	}

	public LogEntity() {

	}

	public static final Parcelable.Creator<LogEntity> CREATOR = new Parcelable.Creator<LogEntity>() {

		@Override
		public LogEntity createFromParcel(Parcel source) {
			// Reads tag, content and time in exactly the order writeToParcel writes them; changing
			// one order without the other scrambles the fields.
			LogEntity logEntity = new LogEntity();
			logEntity.mTag = source.readString();
			logEntity.mContent = source.readString();
			logEntity.mTime = source.readLong();
			return logEntity;
		}

		@Override
		public LogEntity[] newArray(int size) {
			return new LogEntity[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTag);
		dest.writeString(mContent);
		dest.writeLong(mTime);
	}

	public void send() {
		// The time is formatted as text, then all three values are URL-encoded so spaces or &
		// can't break the query string.
		String timeString = TimeUtils.parseTimeStampToString(mTime);
		String url = String.format(URL, Utils.urlEncode(mTag), Utils.urlEncode(mContent), Utils.urlEncode(timeString));

		CcHttpUtils.httpGet(url);
	}
}

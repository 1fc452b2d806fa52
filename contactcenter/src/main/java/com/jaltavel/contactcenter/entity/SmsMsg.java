package com.jaltavel.contactcenter.entity;

import android.net.Uri;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.jaltavel.contactcenter.entity.utils.SmsMsgUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 短信: a copy of one message of the device's SMS store, or one sent from this app.
 */
@Table(name = SmsMsg.TABLE_NAME)
public class SmsMsg extends EntityBase {
	public static final String TABLE_NAME = "sms_msg";

	/** The device's SMS provider. */
	public static final Uri CONTENT_URI = Uri.parse("content://sms");

	/**
	 * Starts at 0, so the first message gets mTempId 1; the counter restarts with each process,
	 * and since mTempId is transient these values are never stored and repeat after a restart.
	 */
	private static final AtomicInteger TEMP_ID = new AtomicInteger(0);

	@Column(column = "sms_body")
	public String mBody;

	@Column(column = "number")
	public String mNumber;

	/** Milliseconds; -1 while the message is being sent. */
	@Column(column = "send_time")
	public long mSendTime;

	/** The provider's type: 1 received, anything else sent. */
	@Column(column = "sms_type")
	public int mType;

	/** _id of the message in the device's SMS provider. */
	@Column(column = "sms_id")
	public int mSmsId;

	@Column(column = "is_draft")
	public boolean mIsDraft;

	@Column(column = "read")
	public boolean mRead;

	@Column(column = "status")
	public int mStatus;

	/** Unique per instance in this process; ties a send result back to this message. */
	@Transient
	public int mTempId = TEMP_ID.incrementAndGet();

	@Override
	public void saveOrUpdate() {
		// Persistence goes through SmsMsgUtils; this class holds no save logic of its own.
		SmsMsgUtils.saveOrUpdate(this);
	}
}

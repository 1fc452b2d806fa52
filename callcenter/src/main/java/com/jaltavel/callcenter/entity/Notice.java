/*
 * Models a notice row that xUtils maps to the notice table, with a unique index on serverid. It
 * carries a title, content, status, company id, a read flag and a creation time. Saving is routed
 * through NoticeUtils instead of the base class's EntityUtils.
 */
package com.jaltavel.callcenter.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.jaltavel.callcenter.entity.utils.NoticeUtils;

@Table(
		name = "notice",
		execAfterTableCreated = "CREATE UNIQUE INDEX notice_serverid_index ON notice(serverid)"
)
public class Notice extends EntityBase {
	public static final String TABLE_NAME = "notice";
	
	public static final String ATTR_TITLE = "title";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_CONTENT = "content";
	public static final String ATTR_COMPANY_ID = "company_id";
	public static final String ATTR_READED = "readed";
	public static final String ATTR_CREATETIME = "create_time";
	
	/**
	 * There is no column default here, unlike in Contact, so an unset server id is written as the
	 * Java default of 0.
	 */
	@Column(column = EntityBase.ATTR_SERVERID)
	private int mServerId;
	@Column(column = ATTR_TITLE)
	private String mTitle;
	@Column(column = ATTR_STATUS)
	private int mStatus;
	@Column(column = ATTR_CONTENT)
	private String mContent;
	@Column(column = ATTR_COMPANY_ID)
	private int mCompanyId;
	/**
	 * New notices start unread, because the field is false and the column default is 0.
	 */
	@Column(column = ATTR_READED, defaultValue = "0")
	private boolean mReaded = false;
	@Column(column = ATTR_CREATETIME)
	private long mCreatetime;
	
	public Notice() {
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setContent(String content) {
		mContent = content;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setCompanyId(int companyId) {
		mCompanyId = companyId;
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}
	
	public void setReaded(boolean readed) {
		mReaded = readed;
	}
	
	public boolean isReaded() {
		return mReaded;
	}
	
	public long getCreatetime() {
		return mCreatetime;
	}

	public void setCreatetime(long createtime) {
		mCreatetime = createtime;
	}

	public void setServerId(int serverId) {
		mServerId = serverId;
	}
	
	public int getServerId() {
		return mServerId;
	}
	
	/**
	 * Routes saving through NoticeUtils, which replaces the base EntityUtils path for notices.
	 */
	@Override
	public void saveOrUpdate() {
		NoticeUtils.saveOrUpdate(this);
	}
}

/*
 * Models an announcement row in the "notice" table with title, content, status, company id, read
 * flag and creation time. A unique index on serverid allows one row per server-assigned id.
 * saveOrUpdate is overridden so notices are stored through NoticeUtils rather than the generic
 * EntityUtils path.
 */
package com.jaltavel.contactcenter.entity;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.jaltavel.contactcenter.entity.utils.NoticeUtils;

/**
 * 公告
 */
@Table(name = Notice.TABLE_NAME, execAfterTableCreated = "CREATE UNIQUE INDEX calllog_callid_index ON notice(serverid)")
public class Notice extends EntityBase {
	public static final String TABLE_NAME = "notice";

	public static final String ATTR_TITLE = "title";
	public static final String ATTR_CONTENT = "content";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_COMPANY_ID = "company_id";
	public static final String ATTR_READED = "readed";
	public static final String ATTR_CREATETIME = "create_time";
	
	/**
	 * 标题
	 */
	@Column(column = Notice.ATTR_TITLE)
	private String mTitle;

	/**
	 * 内容
	 */
	@Column(column = Notice.ATTR_CONTENT)
	private String mContent;

	/**
	 * 状态
	 */
	@Column(column = Notice.ATTR_STATUS)
	private int mStatus;

	/**
	 * 公司id
	 */
	@Column(column = Notice.ATTR_COMPANY_ID)
	private int mCompanyId;

	/**
	 * 是否已读
	 */
	@Column(column = Notice.ATTR_READED, defaultValue = "0")
	private boolean mReaded = false;
	
	/**
	 * 创建时间
	 */
	@Column(column = Notice.ATTR_CREATETIME)
	private long mCreatetime;

	/**
	 * 服务器分配的ID
	 */
	@Column(column = Notice.ATTR_SERVERID)
	private int mServerId;
	
	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * 获取标题
	 * 
	 * @return
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * 设置内容
	 * 
	 * @param content
	 */
	public void setContent(String content) {
		mContent = content;
	}

	/**
	 * 获取内容
	 * 
	 * @return
	 */
	public String getContent() {
		return mContent;
	}

	/**
	 * 设置公司id
	 * 
	 * @param id
	 */
	public void setCompanyId(int id) {
		mCompanyId = id;

	}

	/**
	 * 设置状态
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * 设置已读标示位
	 * 
	 * @param readed
	 */
	public void setReaded(boolean readed) {
		// Persisted in the readed column, which defaults to 0, meaning unread, for rows inserted
		// without it.
		mReaded = readed;
	}

	/**
	 * 获取已读标示位
	 */
	public boolean isReaded() {
		return mReaded;
	}
	
	public long getCreatetime() {
		return mCreatetime;
	}

	public void setCreatetime(long createtime) {
		mCreatetime = createtime;
	}

	/**
	 * Stored in the serverid column that the unique index covers, so a second notice with the same
	 * server id cannot be inserted beside the first.
	 */
	public void setServerId(int serverId) {
		this.mServerId = serverId;
	}

	public int getServerId() {
		return mServerId;
	}
	
	@Override
	public void saveOrUpdate() {
		NoticeUtils.saveOrUpdate(this);
	}
}

/*
 * Base for stored entities: mId is the xUtils primary key and stays NOT_SAVED (-1) until set,
 * which the helpers read as not yet stored; saveOrUpdate uses EntityUtils unless a subclass
 * overrides it.
 */
package com.jaltavel.callcenter.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.jaltavel.callcenter.entity.utils.EntityUtils;

public abstract class EntityBase {
	public static final int NO_SERVER_ID = -1;
	public static final int NOT_SAVED = -1;
	
	public static final String JSON_TAG_SERVERID = "id";
	public static final String ATTR_SERVERID = "serverid";
	
	@Id
	protected int mId = NOT_SAVED;
	
	public EntityBase() {
	}
	
	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}
	
	public void saveOrUpdate() {
		EntityUtils.saveOrUpdate(this);
	}
}

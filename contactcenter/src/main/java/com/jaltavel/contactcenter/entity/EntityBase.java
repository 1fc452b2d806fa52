/*
 * Gives each entity the local primary key column "mid", which holds NOT_SAVED (-1) until the row
 * is stored, and a saveOrUpdate that uses EntityUtils unless a subclass overrides it.
 */
package com.jaltavel.contactcenter.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.jaltavel.contactcenter.entity.utils.EntityUtils;

public abstract class EntityBase {
	public final static int NO_SERVER_ID = -1;
	public final static int NOT_SAVED = -1;

	public final static String ATTR_ID = "mid";
	public final static String ATTR_SERVERID = "serverid";

	public final static String JSON_TAG_SERVERID = "id";

	@Id(column = EntityBase.ATTR_ID)
	protected int mId = NOT_SAVED;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void saveOrUpdate() {
		EntityUtils.saveOrUpdate(this);
	}
}

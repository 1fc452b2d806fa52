/*
 * Wraps CcDbUtils for loading, inserting and updating EntityBase rows, choosing insert or update
 * by whether the id still equals NOT_SAVED.
 */
package com.jaltavel.callcenter.entity.utils;

import com.lidroid.xutils.exception.DbException;
import com.jaltavel.callcenter.R;
import com.jaltavel.callcenter.db.CcDbUtils;
import com.jaltavel.callcenter.entity.EntityBase;
import com.jaltavel.callcenter.exception.CcException;

public class EntityUtils {

	/**
	 * Returns null when the lookup throws DbException.
	 */
	public static <T>T getById(Class<T> entityType, int id) {
		T t = null;
		try {
			t = CcDbUtils.getInstance().findById(entityType, id);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	public static void saveOrUpdate(EntityBase entity) {
		if (entity.getId() == EntityBase.NOT_SAVED) {
			save(entity);
		} else {
			update(entity);
		}
	}
	
	/**
	 * Throws CcException if the entity already has an id. A DbException is only printed, so
	 * callers detect failure by checking whether the id is still NOT_SAVED afterwards.
	 */
	public static void save(EntityBase entity) {
		if (entity.getId() != EntityBase.NOT_SAVED) {
			throw new CcException(R.string.error_already_saved);
		}
		try {
			CcDbUtils.getInstance().saveBindingId(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public static void update(EntityBase entity) {
		if (entity.getId() == EntityBase.NOT_SAVED) {
			throw new CcException(R.string.error_not_saved);
		}
		try {
			CcDbUtils.getInstance().update(entity);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	


}

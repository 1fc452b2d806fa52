/*
 * Thin wrappers over CcDbUtils that choose between insert and update according to whether an
 * entity still has the NOT_SAVED id. save and update throw CcException when called in the wrong
 * state, while database errors are only printed, so callers check the id afterwards to learn
 * whether an insert took.
 */
package com.jaltavel.contactcenter.entity.utils;

import com.lidroid.xutils.exception.DbException;
import com.jaltavel.contactcenter.R;
import com.jaltavel.contactcenter.db.CcDbUtils;
import com.jaltavel.contactcenter.entity.EntityBase;
import com.jaltavel.contactcenter.exception.CcException;

public class EntityUtils {

	/**
	 * A DbException is printed and turns into a null result.
	 */
	public static <T> T getById(Class<T> t, int id) {
		T entity = null;
		try {
			entity = CcDbUtils.getInstance().findById(t, id);
		} catch (DbException e) {
			entity = null;
			e.printStackTrace();
		}
		return entity;
	}

	public static void saveOrUpdate(EntityBase entity) {
		if ( entity.getId() == EntityBase.NOT_SAVED )
			EntityUtils.save(entity);
		else
			EntityUtils.update(entity);
	}
	
	/**
	 * Returns false only when the database rejects the insert.
	 */
	public static boolean save(EntityBase entity) {
		if ( entity.getId() != EntityBase.NOT_SAVED )
			throw new CcException(R.string.error_already_saved);
		else {
			try {
				CcDbUtils.getInstance().saveBindingId(entity);
				return true;
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static void update(EntityBase entity) {
		if ( entity.getId() != EntityBase.NOT_SAVED )
			try {
				CcDbUtils.getInstance().update(entity);
			} catch (DbException e) {
				e.printStackTrace();
			}
		else
			throw new CcException(R.string.error_not_saved);
	}
}

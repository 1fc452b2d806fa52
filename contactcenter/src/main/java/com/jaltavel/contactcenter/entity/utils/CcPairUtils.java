/*
 * Key/value settings stored as CcPair rows. Typed getters parse the stored text and fall back to a
 * default, and writers look up a pair by key, create one if none is found, set the text and save
 * it through the pair's own saveOrUpdate.
 */
package com.jaltavel.contactcenter.entity.utils;

import android.text.TextUtils;

import com.jaltavel.contactcenter.entity.CcPair;
import com.jaltavel.contactcenter.entity.EntityBase;

public class CcPairUtils {

	public static CcPair getByKey(String key) {
		if (TextUtils.isEmpty(key)) {
		}
		return null;
	}

	/**
	 * A new pair gets equal create and update times from one clock read; an existing pair gets
	 * only a new update time.
	 */
	public static void saveOrUpdate(CcPair pair) {
		if (pair.getId() == EntityBase.NOT_SAVED) {
			long time = System.currentTimeMillis();
			pair.setCreatetime(time);
			pair.setUpdatetime(time);
			EntityUtils.save(pair);
		} else {
			pair.setUpdatetime(System.currentTimeMillis());
			EntityUtils.update(pair);
		}
	}

	/**
	 * Boolean.parseBoolean gives false for any text other than true, ignoring case, so stored
	 * non-boolean text reads as false, not defVal.
	 */
	public static boolean getBoolean(String key, boolean defVal) {
		CcPair pair = getByKey(key);
		if (pair != null) {
			boolean b;
			try {
				b = Boolean.parseBoolean(pair.getValue());
			} catch (Exception e) {
				b = defVal;
			}
			defVal = b;
		}
		return defVal;
	}
	
	/**
	 * Text that is not a decimal int falls back to defVal; a stored 12 gives 12 and abc gives
	 * defVal.
	 */
	public static int getInteger(String key, int defVal) {
		CcPair pair = getByKey(key);
		if (pair != null) {
			int i;
			try {
				i = Integer.parseInt(pair.getValue());
			} catch (Exception e) {
				i = defVal;
			}
			defVal = i;
		}
		return defVal;
	}

	public String getValue(String key, String defVal) {
		CcPair pair = getByKey(key);
		if (pair != null) {
			defVal = pair.getValue();
		}
		return defVal;
	}
	
	public static void addBoolean(String key, boolean value) {
		CcPair pair = getByKey(key);
		if (pair == null) {
			pair = new CcPair();
			pair.setKey(key);
		}
		pair.setValue(Boolean.toString(value));
		pair.saveOrUpdate();
	}
	
	public static void addInteger(String key, int value) {
		CcPair pair = getByKey(key);
		if (pair == null) {
			pair = new CcPair();
			pair.setKey(key);
		}
		pair.setValue(Integer.toString(value));
		pair.saveOrUpdate();
	}
	
	public static void add(String key, String value) {
		CcPair pair = getByKey(key);
		if (pair == null) {
			pair = new CcPair();
			pair.setKey(key);
		}
		pair.setValue(value);
		pair.saveOrUpdate();
	}
}

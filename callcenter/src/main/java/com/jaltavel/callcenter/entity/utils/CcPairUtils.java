/*
 * Stores string settings as CcPair key/value entities and reads them back as boolean, int or
 * string. Reads fall back to the caller's default when no pair is found or, for ints, when the
 * text does not parse. Writers look up the pair by key and create one if none exists. They then
 * set the value as text and persist it through the pair's own saveOrUpdate.
 */
package com.jaltavel.callcenter.entity.utils;

import com.jaltavel.callcenter.entity.CcPair;
import com.jaltavel.callcenter.entity.EntityBase;
import com.jaltavel.callcenter.utils.Utils;

public class CcPairUtils {

	public static CcPair getByKey(String key) {
		if (Utils.isNull(key)) {
			
		}
		return null;
	}
	
	/**
	 * A new pair gets the same millisecond value as both create and update time; an existing pair
	 * only has its update time refreshed.
	 */
	public static void saveOrUpdate(CcPair pair) {
		if (pair.getId() == EntityBase.NOT_SAVED) {
			long ct = System.currentTimeMillis();
			pair.setCreatetime(ct);
			pair.setUpdatetime(ct);
			EntityUtils.save(pair);
		} else {
			pair.setUpdatetime(System.currentTimeMillis());
			EntityUtils.update(pair);
		}
	}
	
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		CcPair pair = getByKey(key);
		if (pair != null) {
			try {
				// parseBoolean never throws. Only "true", in any case, gives true, so a stored
				// "yes" returns false rather than the default.
				defaultValue = Boolean.parseBoolean(pair.getValue());
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	public static int getInteger(String key, int defaultValue) {
		CcPair pair = getByKey(key);
		if (pair != null) {
			try {
				// A value such as "abc" throws NumberFormatException, which is swallowed, so the
				// default is returned; "42" returns 42.
				defaultValue = Integer.parseInt(pair.getValue());
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	public String getValue(String key, String defaultValue) {
		CcPair pair = getByKey(key);
		return pair != null ? pair.getValue() : defaultValue;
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

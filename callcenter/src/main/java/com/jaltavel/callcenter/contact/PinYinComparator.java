/*
 * Orders strings by their pinyin from PinYinUtils.getPinYin; non-String arguments fail the cast.
 */
package com.jaltavel.callcenter.contact;

import java.util.Comparator;

public class PinYinComparator implements Comparator<Object>{

	@Override
	public int compare(Object o1, Object o2) {
		String pinYin1 = PinYinUtils.getPinYin((String) o1);  
        String pinYin2 = PinYinUtils.getPinYin((String) o2);  
        return pinYin1.compareTo(pinYin2);  
	}

}

/*
 * Orders strings by comparing their PinYinUtils.getPinYin results with String.compareTo;
 * non-String arguments throw ClassCastException.
 */
package com.jaltavel.contactcenter.contact;

import java.util.Comparator;

public class PinYinComparator implements Comparator<Object>{

	public PinYinComparator() {
	
	}

	@Override
	public int compare(Object o1, Object o2) {
       String pinYin1 =PinYinUtils.getPinYin((String)o1);
       String pinYin2 =PinYinUtils.getPinYin((String)o2);
		return pinYin1.compareTo(pinYin2);
	}
}

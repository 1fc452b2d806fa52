// Stands in for the SIP stack: escaping of the user part of a SIP URI.
package com.normetix.api;

import java.io.UnsupportedEncodingException;

public class SipUri {
	private static final String USER_UNESCAPED = "-_.!~*'()&=+$,;?/";

	/**
	 * Letters, digits and the characters a SIP user part may hold stay as they are; every other
	 * byte of the UTF-8 form becomes %XX.
	 */
	public static String encodeUser(String user) {
		if (user == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = user.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = user.getBytes();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| USER_UNESCAPED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}

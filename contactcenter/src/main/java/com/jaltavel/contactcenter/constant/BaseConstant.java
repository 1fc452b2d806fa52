/*
 * Server host, address, port and package name; Constant repeats them and lets system properties
 * override the address and port.
 */
package com.jaltavel.contactcenter.constant;

interface BaseConstant {
	public static final String HOST = "http://sip.service.example/app/";
	public static final String HOST_IP = "203.0.113.62";
	public static final int HOST_PORT = 9900;
	public static final String PACKAGE = "com.jaltavel.contactcenter";
}

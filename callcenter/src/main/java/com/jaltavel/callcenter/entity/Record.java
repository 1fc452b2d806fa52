/*
 * A CallLog subtype, built by passing an existing CallLog to the CallLog constructor that takes
 * one.
 */
package com.jaltavel.callcenter.entity;

public class Record extends CallLog {

	public Record(CallLog callLog) {
		super(callLog);
	}

}

/*
 * Builds a Record from an existing CallLog by passing it to CallLog's constructor.
 */
package com.jaltavel.contactcenter.entity;

public class Record extends CallLog {

	public Record(CallLog log) {
		super(log);
	}

}

/*
 * Unchecked exception whose message is given directly or looked up from a string resource id.
 */
package com.jaltavel.contactcenter.exception;

import com.jaltavel.contactcenter.utils.Utils;

public class CcException extends RuntimeException {

	private static final long serialVersionUID = -8305832160086807528L;

	public CcException(String message) {
		super(message);
	}

	public CcException(int resId) {
		this(Utils.getString(resId));
	}
}

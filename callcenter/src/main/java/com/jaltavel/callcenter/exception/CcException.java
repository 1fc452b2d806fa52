/*
 * Unchecked exception whose message is given directly or resolved from a string resource id
 * through Utils.getString.
 */
package com.jaltavel.callcenter.exception;

import com.jaltavel.callcenter.utils.Utils;

public class CcException extends RuntimeException {
	
	private static final long serialVersionUID = -8305832160086807528L;

	public CcException(String text) {
		super(text);
	}
	
	public CcException(int resId) {
		this(Utils.getString(resId));
	}
	

}

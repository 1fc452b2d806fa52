// Stands in for xUtils 2 (com.lidroid.xutils.exception.HttpException).
package com.lidroid.xutils.exception;

/**
 * A failed HTTP request. The exception code is the HTTP status for a non-2xx reply, 0 for an I/O
 * failure.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}

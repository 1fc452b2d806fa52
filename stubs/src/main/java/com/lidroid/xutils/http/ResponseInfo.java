// Stands in for xUtils 2 (com.lidroid.xutils.http.ResponseInfo).
package com.lidroid.xutils.http;

/**
 * The outcome of a successful request, handed to RequestCallBack.onSuccess.
 */
public final class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}

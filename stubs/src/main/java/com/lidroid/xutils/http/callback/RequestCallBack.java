// Stands in for xUtils 2 (com.lidroid.xutils.http.callback.RequestCallBack).
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Progress and outcome of an asynchronous request; every method is called on the main thread.
 */
public abstract class RequestCallBack<T> {
	public RequestCallBack() {
	}

	public void onStart() {
	}

	public void onCancelled() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}

/*
 * Gives empty onSuccess and onFailure bodies for the xUtils file request callback, so listeners
 * override only the events they need.
 */
package com.jaltavel.contactcenter.download;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class DownloadCallback extends RequestCallBack<File> {
	@Override
	public void onSuccess(ResponseInfo<File> responseInfo) {
		
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		
	}
}

package com.jaltavel.contactcenter.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/**
 * The app's HTTP requests, over xUtils HttpUtils. When the system property cc.server is set (e.g.
 * http://127.0.0.1:18080), every request goes to that origin instead, with the path and query the
 * code built.
 */
public class CcHttpUtils {
	private static final String TAG = "CcHttpUtils";
	private static final String SERVER_PROPERTY = "cc.server";

	/**
	 * Null until init: httpGet and httpPost then return null, and download throws
	 * NullPointerException.
	 */
	private static HttpUtils mHttpUtils = null;

	public static void init(Context context) {
		mHttpUtils = new HttpUtils();
	}

	/**
	 * Blocks; returns the reply body, or null when the request fails.
	 */
	public static String httpGet(String url) {
		return send(HttpRequest.HttpMethod.GET, url, null);
	}

	/**
	 * Blocks; posts params as a form and returns the reply body, or null when the request fails.
	 */
	public static String httpPost(String url, RequestParams params) {
		return send(HttpRequest.HttpMethod.POST, url, params);
	}

	/**
	 * Downloads url into the file target in the background, reporting to callback.
	 */
	public static HttpHandler<File> download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback) {
		return mHttpUtils.download(applyServer(url), target, autoResume, autoRename, callback);
	}

	/**
	 * Any failure, including a missing init, is logged with the url as given and yields null.
	 */
	private static String send(HttpRequest.HttpMethod method, String url, RequestParams params) {
		try {
			return mHttpUtils.sendSync(method, applyServer(url), params).readString();
		} catch (Exception e) {
			Log.w(TAG, method + " " + url + ": " + e);
			return null;
		}
	}

	/**
	 * url with its scheme, host and port replaced by the cc.server origin when that property is
	 * set; otherwise url unchanged.
	 */
	private static String applyServer(String url) {
		// Read on every call, so setting or clearing the property takes effect at once.
		String server = System.getProperty(SERVER_PROPERTY);
		if (TextUtils.isEmpty(server) || url == null) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		// A url with no scheme, such as a relative path, is left as is.
		if (schemeEnd < 0) {
			return url;
		}
		// The path starts at the first '/' (or, without a path, at the '?') after the host.
		int pathStart = url.indexOf('/', schemeEnd + 3);
		int queryStart = url.indexOf('?', schemeEnd + 3);
		String rest;
		// Example: host/x?y=1 keeps /x?y=1, host?y=1 becomes /?y=1, and a bare host keeps nothing,
		// leaving the server origin alone.
		if (pathStart >= 0 && (queryStart < 0 || pathStart < queryStart)) {
			rest = url.substring(pathStart);
		} else if (queryStart >= 0) {
			rest = "/" + url.substring(queryStart);
		} else {
			rest = "";
		}
		// Trailing slashes are dropped so the leading '/' of rest is not doubled.
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + rest;
	}
}

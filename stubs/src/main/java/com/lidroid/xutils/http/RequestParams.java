// Stands in for xUtils 2 (com.lidroid.xutils.http.RequestParams): form body parameters.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Body parameters of a request, sent as application/x-www-form-urlencoded (UTF-8).
 */
public class RequestParams {
	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public RequestParams() {
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/** The body as name=value pairs joined with &amp;, URL-encoded; empty when there are none. */
	public String getFormBody() {
		StringBuilder body = new StringBuilder();
		try {
			for (String[] param : bodyParams) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param[0], "UTF-8")).append('=');
				if (param[1] != null) {
					body.append(URLEncoder.encode(param[1], "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return body.toString();
	}
}

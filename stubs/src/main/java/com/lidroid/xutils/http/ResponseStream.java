// Stands in for xUtils 2 (com.lidroid.xutils.http.ResponseStream): the body of a sendSync reply.
package com.lidroid.xutils.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ResponseStream {
	private final byte[] body;

	public ResponseStream(byte[] body) {
		this.body = body;
	}

	/** The body decoded as UTF-8. */
	public String readString() throws IOException {
		return new String(body, StandardCharsets.UTF_8);
	}
}

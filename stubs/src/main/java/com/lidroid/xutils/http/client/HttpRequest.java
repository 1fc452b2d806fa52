// Stands in for xUtils 2 (com.lidroid.xutils.http.client.HttpRequest): only its HttpMethod enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	private HttpRequest() {
	}

	public enum HttpMethod {
		GET("GET"), POST("POST"), PUT("PUT"), HEAD("HEAD"), DELETE("DELETE");

		private final String value;

		HttpMethod(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}

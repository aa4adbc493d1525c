/*
 * Stand-in for the Weibo SDK's WeiboException: a request refused by Weibo's server. The message
 * is the server's error JSON ({"error":..., "error_code":..., "request":...}); the status code is
 * the HTTP status, -1 when there was none.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}

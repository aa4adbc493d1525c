/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken: the access token that the API classes send
 * with each request.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token = "";

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}

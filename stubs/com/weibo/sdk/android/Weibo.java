/*
 * Stand-in for the Weibo SDK's Weibo: the app's registration (app key and redirect URL) that
 * SsoHandler signs in with. Sign-in itself is not rebuilt; see sso.SsoHandler.
 */
package com.weibo.sdk.android;

public class Weibo {
	public static String app_key = "";
	public static String redirecturl = "";
	private static Weibo instance = null;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}
}

/*
 * Stand-in for the Weibo SDK's sso.SsoHandler: signs the user in to Weibo. The real sign-in (the
 * Weibo app or Weibo's login page) is not rebuilt: authorize answers the listener's onComplete,
 * posted to the main thread, with the values a sign-in gives. Those values come from the static
 * fields uid, access_token and expires_in, which a test may set.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	public static String uid = "1000000001";
	public static String access_token = "2.00standin0000000000000000000000";
	public static String expires_in = "157679999";

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", access_token);
		values.putString("expires_in", expires_in);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** No Weibo app is started for a result, so there is nothing to pass on. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

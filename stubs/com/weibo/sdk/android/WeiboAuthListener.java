/*
 * Stand-in for the Weibo SDK's WeiboAuthListener: the answer to a sign-in. onComplete gets the
 * values of the sign-in (uid, access_token, expires_in).
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(WeiboDialogError e);

	void onCancel();
}

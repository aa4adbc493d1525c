/*
 * Stand-in for the Weibo SDK's net.RequestListener: the answer to an API request, called on a
 * worker thread. onComplete gets the server's JSON reply.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {
	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}

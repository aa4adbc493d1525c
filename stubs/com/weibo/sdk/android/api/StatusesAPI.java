/*
 * Stand-in for the Weibo SDK's api.StatusesAPI: posts a status, with a picture file or a picture
 * URL. Weibo's server is stood in for by WeiboAPI: the status is kept in WeiboAPI.posts (with the
 * bytes of an uploaded picture file; location and picture URL are not kept, nothing reads them)
 * and the reply carries its new "id"; a text over 140 units is refused with error 20012.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		Post post = newPost("statuses/update", content);
		if (checkLength(post, listener)) {
			accept(post, listener);
		}
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		Post post = newPost("statuses/upload", content);
		if (checkLength(post, listener) && readPicture(post, file, listener)) {
			accept(post, listener);
		}
	}

	public void uploadUrlText(String status, String imageUrl, String lat, String lon, RequestListener listener) {
		Post post = newPost("statuses/upload_url_text", status);
		if (checkLength(post, listener)) {
			accept(post, listener);
		}
	}
}

/*
 * Stand-in for the Weibo SDK's api.StatusesAPI: posts a status, with a picture file or a picture
 * URL. Weibo's server is stood in for by WeiboAPI: the status is kept in WeiboAPI.posts (with the
 * bytes of an uploaded picture file and its latitude; the picture URL is not kept, nothing reads it)
 * and the reply carries its new "id"; a text over 140 units is refused with error 20012 and, while
 * WeiboAPI.refuseLocation is set, the next status with a location with error 21901.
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
		post.lat = lat;
		if (checkLength(post, listener) && checkLocation(post, listener)) {
			accept(post, listener);
		}
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		Post post = newPost("statuses/upload", content);
		post.lat = lat;
		if (checkLength(post, listener) && checkLocation(post, listener) && readPicture(post, file, listener)) {
			accept(post, listener);
		}
	}

	public void uploadUrlText(String status, String imageUrl, String lat, String lon, RequestListener listener) {
		Post post = newPost("statuses/upload_url_text", status);
		post.lat = lat;
		if (checkLength(post, listener) && checkLocation(post, listener)) {
			accept(post, listener);
		}
	}
}

/*
 * Stand-in for the Weibo SDK's api.WeiboAPI, the base of StatusesAPI and CommentsAPI, together
 * with Weibo's server: no request leaves the phone. Each accepted post is kept in the static list
 * posts (a test may read or clear it) and gets a new id; the RequestListener is answered on a
 * worker thread with the server's JSON reply, or with onError(WeiboException) carrying the
 * server's error JSON, or with onIOException when a picture file cannot be read. A test may have
 * the next status with a location refused (refuseLocation).
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class WeiboAPI {
	/** One status or comment as the server received it. */
	public static class Post {
		/** The id the server gave it, as sent back in the reply's "id". */
		public long id;
		/** The request: "statuses/update", "statuses/upload", "statuses/upload_url_text" or "comments/create". */
		public String request;
		public String text;
		/** The bytes of the picture file as they were uploaded (statuses/upload), else null. */
		public byte[] pictureData;
		/** The status a comment was made on, 0 for a status. */
		public long commentedId;
		/** The access token the request was sent with. */
		public String token;
		/** The latitude a status was sent with, null for none. */
		public String lat;
	}

	public static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
	/** For tests: while true, the next status sent with a location is refused with Weibo's error 21901. */
	public static volatile boolean refuseLocation = false;
	private static long lastId = 3500000000000000L;

	protected final Oauth2AccessToken accessToken;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	protected Post newPost(String request, String text) {
		Post post = new Post();
		post.request = request;
		post.text = text;
		post.token = accessToken.getToken();
		return post;
	}

	/** Weibo's length of a text: a full-width character counts 1, a half-width one 1/2, rounded up. */
	protected static int units(String text) {
		int half = 0;
		for (int i = 0; i < text.length(); i++) {
			half += text.charAt(i) < 128 ? 1 : 2;
		}
		return (half + 1) / 2;
	}

	/** Reads the picture into the post; false (and onIOException) if the file cannot be read. */
	protected static boolean readPicture(Post post, String file, final RequestListener listener) {
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			post.pictureData = out.toByteArray();
			return true;
		} catch (final IOException e) {
			new Thread() {
				public void run() {
					listener.onIOException(e);
				}
			}.start();
			return false;
		}
	}

	/** Refuses a text over 140 units with Weibo's error 20012. Returns false if refused. */
	protected static boolean checkLength(Post post, final RequestListener listener) {
		if (units(post.text) <= 140) {
			return true;
		}
		return refuse(post, 20012, "text too long, please input text less than 140 characters!", listener);
	}

	/** While refuseLocation is set, refuses (once) a status with a location with Weibo's error 21901. Returns false if refused. */
	protected static boolean checkLocation(Post post, final RequestListener listener) {
		if (post.lat == null || !refuseLocation) {
			return true;
		}
		refuseLocation = false;
		return refuse(post, 21901, "location not accepted", listener);
	}

	private static boolean refuse(Post post, int code, String message, final RequestListener listener) {
		final JSONObject error = new JSONObject();
		try {
			error.put("error", message);
			error.put("error_code", code);
			error.put("request", "/2/" + post.request + ".json");
		} catch (JSONException e) {
		}
		new Thread() {
			public void run() {
				listener.onError(new WeiboException(error.toString(), 400));
			}
		}.start();
		return false;
	}

	/** Accepts the post: gives it an id, keeps it and answers onComplete with {"id", "idstr", "text"}. */
	protected static void accept(Post post, final RequestListener listener) {
		synchronized (posts) {
			post.id = ++lastId;
			posts.add(post);
		}
		final JSONObject reply = new JSONObject();
		try {
			reply.put("id", post.id);
			reply.put("idstr", String.valueOf(post.id));
			reply.put("text", post.text);
		} catch (JSONException e) {
		}
		new Thread() {
			public void run() {
				listener.onComplete(reply.toString());
			}
		}.start();
	}
}

/*
 * Stand-in for the Weibo SDK's api.FriendshipsAPI: the accounts a Weibo user follows. Weibo's
 * server is stood in for by the static list friends (a test fills it); the RequestListener is
 * answered on a worker thread with {"users":[{id, screen_name, profile_image_url}], ...}.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendshipsAPI extends WeiboAPI {
	/** The accounts the signed-in user follows, as the server would list them. */
	public static final List<JSONObject> friends = Collections.synchronizedList(new ArrayList<JSONObject>());

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** friendships/friends: one page of count accounts from cursor. */
	public void friends(long uid, int count, int cursor, boolean trim_status, final RequestListener listener) {
		final JSONObject reply = new JSONObject();
		try {
			JSONArray users = new JSONArray();
			synchronized (friends) {
				for (int i = cursor; i < friends.size() && users.length() < count; i++)
					users.put(friends.get(i));
				int next = cursor + users.length();
				reply.put("users", users);
				reply.put("next_cursor", next < friends.size() ? next : 0);
				reply.put("total_number", friends.size());
			}
		} catch (JSONException e) {
		}
		new Thread() {
			public void run() {
				listener.onComplete(reply.toString());
			}
		}.start();
	}
}

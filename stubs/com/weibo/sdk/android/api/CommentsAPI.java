/*
 * Stand-in for the Weibo SDK's api.CommentsAPI: comments on a status. Weibo's server is stood in
 * for by WeiboAPI: the comment is kept in WeiboAPI.posts with the commented status's id, and the
 * reply carries the comment's new "id".
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class CommentsAPI extends WeiboAPI {
	public CommentsAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** comment_ori (also comment on the original of a repost) has no effect on the kept comment. */
	public void create(String comment, long id, boolean comment_ori, RequestListener listener) {
		Post post = newPost("comments/create", comment);
		post.commentedId = id;
		accept(post, listener);
	}
}

/*
 * Stand-in for the Weibo SDK's WeiboDialogError: a failure of the sign-in page. The stand-in
 * sign-in never fails, so nothing creates one; it is only a parameter type.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}

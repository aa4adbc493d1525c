/*
 * Contract for activities that can run an SSO login and receive the activity result that completes
 * it.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;

import com.welnolin.android.eyotrip.widget.AuthDialogListener;
import com.weibo.sdk.android.Weibo;

public interface ISinaSSOActivity {
	public void runSSO(Weibo weibo,final AuthDialogListener authListener);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}

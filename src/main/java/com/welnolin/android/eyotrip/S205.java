/*
 * Loads the site's received-comments page into the WebView of the s304 layout, with JavaScript on
 * and MyWebViewClient set, and hides the share button. Offline, nothing loads and only a toast
 * appears.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;

/**
 * The comments the logged-in user received, as the site's page in the s304 frame. Opening it
 * clears the "newCmt" badge of S201.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S205 extends EyotripActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s304);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.buttonShare).setVisibility(View.GONE);
		TextView t = (TextView) findViewById(R.id.textTitle);
		t.setText("收到的评论");

		mWebView = (WebView) findViewById(R.id.webView01);
		if (Helper.isNetworkAvailable(this)) {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new MyWebViewClient(this, mWebView));
			mWebView.loadUrl(HttpAdapter.getPageUrl(this, "/m/comments/received"));
			// The count is reset only on the online path; commit writes it before the
			// USER_TIP_UPDATE broadcast goes out, so receivers that reread the preference see 0.
			SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
			editor.putInt("newCmt", 0);
			editor.commit();
			sendBroadcast(new Intent(ScheduleAdapter.USER_TIP_UPDATE));
		} else {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
		}
	}
}

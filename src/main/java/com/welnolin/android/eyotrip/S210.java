/*
 * Titles the screen by type, 2 for joined trips and any other value for made trips, and by whether
 * uid is the logged-in user, then loads the trips page when online or shows a toast.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;

/**
 * The trips of a user as the site's page: type 1 the trips uid made, type 2 those uid joined.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S210 extends EyotripActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s210);

		Bundle bundle = getIntent().getExtras();
		long uid = bundle.getLong("uid", -1);
		int type = bundle.getInt("type", 1);
		// A missing uid reads as -1 and a missing stored id as 0, so the two defaults never count
		// as the own list.
		boolean me = (uid == getSharedPreferences("user", MODE_PRIVATE).getLong("id", 0));

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView t = (TextView) findViewById(R.id.textTitle);
		if (type == 2) {
			t.setText(me ? "我参与的旅行" : "TA参与的旅行");
		} else {
			t.setText(me ? "我的旅行" : "TA的旅行");
		}

		mWebView = (WebView) findViewById(R.id.webView01);
		if (Helper.isNetworkAvailable(this)) {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebViewClient(new MyWebViewClient(this, mWebView));
			// uid and type go into the query unchanged; nothing is retried when offline.
			mWebView.loadUrl(HttpAdapter.getPageUrl(this, "/m/trips?uid=" + uid + "&type=" + type));
		} else {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
		}
	}
}

/*
 * Shows a user's feed in the s304 frame with the share button hidden, titled with the passed name
 * or a generic title. When online it loads the feed page for uid and, for the own feed only,
 * resets the stored newAct count and broadcasts USER_TIP_UPDATE; offline it only shows a toast.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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
 * The activity feed of a user as the site's page, in the s304 frame. The own feed clears the
 * "newAct" badge of S201.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S211 extends EyotripActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s304);

		Bundle bundle = getIntent().getExtras();
		long uid = bundle.getLong("uid", -1);
		String name = bundle.getString("name");
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		boolean me = (uid == myPreferences.getLong("id", 0));

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.buttonShare).setVisibility(View.GONE);

		TextView t = (TextView) findViewById(R.id.textTitle);
		if (me) {
			t.setText("我的动态");
		} else {
			// The name extra may be absent or empty; then the generic title is used.
			t.setText(TextUtils.isEmpty(name) ? "TA的动态" : name + "的动态");
		}

		mWebView = (WebView) findViewById(R.id.webView01);
		if (Helper.isNetworkAvailable(this)) {
			mWebView.getSettings().setJavaScriptEnabled(true);
			MyWebViewClient wvc = new MyWebViewClient(this, mWebView);
			// Portrait display is turned on for this client, as on the Explore tab.
			wvc.setImageShowPortrait(true);
			mWebView.setWebViewClient(wvc);
			mWebView.loadUrl(HttpAdapter.getPageUrl(this, "/m/activity?uid=" + uid));
			// The count is reset only on the online path, so an offline visit keeps the badge.
			if (me) {
				SharedPreferences.Editor editor = myPreferences.edit();
				editor.putInt("newAct", 0);
				editor.commit();
				sendBroadcast(new Intent(ScheduleAdapter.USER_TIP_UPDATE));
			}
		} else {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
		}
	}
}

/*
 * onCreate sets the title from type and from whether uid is the logged-in user, then loads the
 * unfiltered list; the search key and button reload the page with the trimmed box text as q. Only
 * an own fans page that actually started loading resets the stored newFan count and broadcasts
 * USER_TIP_UPDATE.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;

import java.net.URLEncoder;

/**
 * The people a user follows (type 1) or the user's fans (type 2) as the site's page, with a search
 * box that narrows the list by name. The own fans page clears the "newFan" badge of S201.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S207 extends EyotripActivity {
	private WebView mWebView;
	private long uid = -1;
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s207);

		Bundle bundle = getIntent().getExtras();
		uid = bundle.getLong("uid", -1);
		type = bundle.getInt("type", 1);
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		// With no stored id the comparison uses 0, and a missing uid extra reads as -1, so a
		// screen without uid never counts as the own list.
		boolean me = (uid == myPreferences.getLong("id", 0));

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView t = (TextView) findViewById(R.id.textTitle);
		// Any type other than 2 is titled as the follow list.
		if (type == 2) {
			t.setText(me ? "我的粉丝" : "TA的粉丝");
		} else {
			t.setText(me ? "我的关注" : "TA的关注");
		}

		final EditText editSearch = (EditText) findViewById(R.id.editSearch);
		editSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					load(editSearch.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load(editSearch.getText().toString().trim());
			}
		});

		mWebView = (WebView) findViewById(R.id.webView01);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient(this, mWebView));
		// load runs first, so an offline start leaves the newFan count untouched.
		if (load("") && me && type == 2) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putInt("newFan", 0);
			editor.commit();
			sendBroadcast(new Intent(ScheduleAdapter.USER_TIP_UPDATE));
		}
	}

	/**
	 * Loads the list, narrowed to names holding q when q is not empty. Returns false when offline.
	 */
	private boolean load(String q) {
		if (Helper.isNetworkAvailable(this)) {
			String path = "/m/users?uid=" + uid + "&type=" + type;
			// An empty query omits q, giving the whole list again.
			if (q.length() > 0) {
				// The one-argument URLEncoder.encode uses the platform's default charset; e.g. "a
				// b" becomes "a+b".
				path += "&q=" + URLEncoder.encode(q);
			}
			mWebView.loadUrl(HttpAdapter.getPageUrl(this, path));
			return true;
		} else {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
			return false;
		}
	}
}

/*
 * onCreate wires the bottom tabs and the three header buttons, each calling showTab with its
 * number, sets up the WebView and opens tab 1. showTab loads the explore page for that tab with
 * the screen width in page pixels and a wifi flag, and moves the focus marker. The lauch extra
 * decides whether UpdateHelper.check runs at start and whether Back goes to the footprint screen
 * or just closes.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.UpdateHelper;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;

/**
 * The Explore tab: the site's featured trips and photos in a WebView, under a header of three
 * tabs (button1..3, the current one marked by focus1..3), with the bottom tabs to the trip screen
 * and the network tab S201.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S301 extends EyotripActivity {
	private WebView mWebView;
	private boolean lauch = false;
	/**
	 * 0 matches no button, so the first showTab(1) is not skipped.
	 */
	private int tab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s301);

		// Opened from the weekly notification: Back goes to the footprint screen, as in S201.
		this.lauch = getIntent().getBooleanExtra("lauch", false);
		if (this.lauch) {
			// Only this launch path runs UpdateHelper.check.
			UpdateHelper helper = new UpdateHelper(this);
			helper.check();
		}

		findViewById(R.id.tabFootprint).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.transToFootprint(S301.this);
			}
		});
		findViewById(R.id.tabNetwork).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(S301.this, S201.class);
				// Brings an existing S201 to the front instead of starting a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		int[] buttons = { R.id.button1, R.id.button2, R.id.button3 };
		for (int i = 0; i < buttons.length; i++) {
			final int t = i + 1;
			findViewById(buttons[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(t);
				}
			});
		}

		mWebView = (WebView) findViewById(R.id.webView01);
		mWebView.getSettings().setJavaScriptEnabled(true);
		MyWebViewClient wvc = new MyWebViewClient(this, mWebView);
		wvc.setImageShowPortrait(true);
		mWebView.setWebViewClient(wvc);
		showTab(1);
	}

	/**
	 * Tab 1 featured trips, 2 featured photos, 3 the newest trips.
	 */
	private void showTab(int t) {
		// Tapping the current tab does not reload it.
		if (t == tab) {
			return;
		}
		if (Helper.isNetworkAvailable(this)) {
			// tab changes only when online, so after a failed tap the same button tries again.
			tab = t;
			int[] focus = { R.id.focus1, R.id.focus2, R.id.focus3 };
			for (int i = 0; i < focus.length; i++) {
				findViewById(focus[i]).setVisibility(i == t - 1 ? View.VISIBLE : View.INVISIBLE);
			}
			// Page pixels: screen width over the WebView scale, e.g. 720 px at scale 1.5 gives
			// 480.
			int w = Math.round(getWindowManager().getDefaultDisplay().getWidth() / mWebView.getScale());
			// Any connection that Helper.is2G does not report as 2G counts as wifi here.
			boolean wifi = !Helper.is2G(this);
			mWebView.loadUrl(HttpAdapter.getPageUrl(this, "/m/explore?tab=" + t + "&width=" + w + "&wifi=" + wifi));
		} else {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = false;
		// Only the first Back event is handled; repeats of a held key take the else branch.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (this.lauch) {
				Helper.transToFootprint(this);
			} else {
				finish();
			}
			rst = true;
		} else {
			super.onKeyDown(keyCode, event);
			rst = false;
		}
		// True only for the handled Back; other keys return false whatever super returned.
		return rst;
	}
}

/*
 * Shows one trip of the site in a WebView while a background thread fetches the same trip as JSON
 * through HttpAdapter.getTrip. MyHandler brings that reply back to the main thread, keeps it in
 * response, sets the title and reveals the photo and map buttons. The photo, map and share actions
 * do nothing useful until response is set. The photo and map screens get the JSON through a file
 * written by writeTemp, whose path travels in the extra jsonfile.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;
import com.welnolin.android.eyotrip.widget.ShareMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip on the site as a page. The trip's JSON (HttpAdapter.getTrip) gives the title and is handed
 * by file to the photo mode S306 and to the map S307/S312, as S305 hands over a photo.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S304 extends EyotripActivity {
	private WebView mWebView;
	/**
	 * Stays -1 when the extra is missing; onCreate then loads nothing, since it needs both ids
	 * above zero.
	 */
	private long uid = -1;
	private long tid = -1;
	/**
	 * Set only by MyHandler after a successful reply and null until then, which is what the photo,
	 * map and share actions test.
	 */
	private JSONObject response = null;

	/**
	 * MyHandler holds this activity only through a WeakReference, so a reply that arrives after
	 * the activity is gone is dropped.
	 */
	private Handler handler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s304);
		Bundle bundle = getIntent().getExtras();
		uid = bundle.getLong("uid", -1);
		tid = bundle.getLong("tid", -1);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView btnShare = (ImageView) findViewById(R.id.buttonShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		View btnCmt = findViewById(R.id.imageCmt);
		btnCmt.setVisibility(View.VISIBLE);
		btnCmt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(S304.this, S206.class);
				Bundle bundle = new Bundle();
				bundle.putLong("pid", tid);
				bundle.putInt("type", 2);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (response != null) {
					Intent intent = new Intent(S304.this, S306.class);
					Bundle bundle = new Bundle();
					bundle.putLong("uid", uid);
					bundle.putLong("tid", tid);
					// Each tap writes a new temp file, so every launched screen gets its own file
					// to read.
					bundle.putString("jsonfile", writeTemp());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.buttonMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (response != null) {
					showMap();
				}
			}
		});

		mWebView = (WebView) findViewById(R.id.webView01);
		// With either id at zero or below, the page stays blank and no request is made.
		if (uid > 0 && tid > 0) {
			if (Helper.isNetworkAvailable(this)) {
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.setWebViewClient(new MyWebViewClient(this, mWebView));
				// Page width in CSS pixels: the display width divided by the WebView scale, e.g.
				// 720 px at scale 1.5 gives 480.
				int w = Math.round(getWindowManager().getDefaultDisplay().getWidth() / mWebView.getScale());
				// wifi is true for any connection that Helper.is2G does not report.
				boolean wifi = !Helper.is2G(this);
				mWebView.loadUrl(HttpAdapter.getBase() + "/" + uid + "/trip" + tid + "?mobile=true&width=" + w + "&wifi=" + wifi);

				new Thread() {
					@Override
					public void run() {
						// The network call runs on this thread; its result is handed to handler
						// and never applied to views here.
						String r = HttpAdapter.getTrip(S304.this, uid, tid);
						Message msg = new Message();
						// Starts as a failure with error code 998, which stays when the reply
						// cannot be parsed or has no result field; a false result replaces it with
						// the server's error code.
						msg.what = 2;
						msg.arg1 = 998;
						try {
							JSONObject jsonObject = new JSONObject(r);
							if (jsonObject.getBoolean("result")) {
								msg.what = 1;
								msg.obj = jsonObject;
							} else {
								msg.arg1 = jsonObject.getInt("error");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendMessage(msg);
					}
				}.start();
			} else {
				Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Writes the trip's JSON to a new file under getFilesDir(); the screen it is handed to deletes it.
	 */
	private String writeTemp() {
		long now = System.currentTimeMillis();
		String filename = now + "";
		// The name is the current time in milliseconds plus four random lower-case letters, so
		// writes within the same millisecond still get different names in most cases.
		for (int i = 0; i < 4; i++) {
			filename += String.valueOf((char) ((Math.random() * 26) + 'a'));
		}
		String tmpfile = getFilesDir() + File.separator + filename + ".tmp";
		try {
			FileOutputStream outputStream = new FileOutputStream(new File(tmpfile), false);
			outputStream.write(response.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (Exception ex) {
		}
		return tmpfile;
	}

	/**
	 * Opens the trip's photos on the map of the chosen engine, Baidu when Google's is missing.
	 */
	private void showMap() {
		// Only photos with a location can go on the map.
		boolean has = false;
		JSONArray pl = response.optJSONArray("pl");
		// Stops at the first photo with a location; a photo at exactly 0,0 counts as having none.
		for (int i = 0; pl != null && i < pl.length() && !has; i++) {
			JSONObject o = pl.optJSONObject(i);
			has = (o != null && (o.optDouble("lat", 0) != 0 || o.optDouble("lng", 0) != 0));
		}
		if (!has) {
			Toast.makeText(S304.this, "游记照片不包含位置信息", Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
		// 1 picks the Google map S307 and any other value S312; 1 is the default before either map
		// screen has stored its choice.
		int mapEngine = myPreferences.getInt("mapEngine", 1);
		if (mapEngine == 1) {
			try {
				// Loading the Google map class only tests whether that library is on the device;
				// if it is missing, Baidu is used for this launch while the stored choice stays
				// unchanged.
				@SuppressWarnings("unused")
				Class<?> gm = Class.forName("com.google.android.maps.MapActivity");
			} catch (Exception e) {
				mapEngine = 2;
			}
		}
		Intent intent = new Intent(S304.this, mapEngine == 1 ? S307.class : S312.class);
		// REORDER_TO_FRONT brings an already open map screen forward, where onNewIntent shows the
		// new extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putLong("uid", uid);
		bundle.putLong("tid", tid);
		bundle.putString("jsonfile", writeTemp());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The same rule as S306: sharing needs a login, and auth_cc above 1 or the viewer's own trip;
	 * the trip's most commented public photo goes with the text.
	 */
	private void share() {
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		long meid = myPreferences.getLong("id", 0);
		// A stored id of zero or below means no login, so the login screen opens instead.
		if (meid <= 0) {
			Intent intent = new Intent(S304.this, S040.class);
			startActivity(intent);
			return;
		}
		if (response == null) {
			return;
		}
		if (response.optInt("auth_cc", 0) > 1 || uid == meid) {
			String text = "分享来自漫途网的旅行【" + response.optString("title") + "】";
			text += " 查看全文: " + HttpAdapter.getBase() + "/" + uid + "/trip" + tid;
			text += " 来自漫途足迹安卓版：" + HttpAdapter.getBase() + "/service/androidapp";
			JSONArray pl = response.optJSONArray("pl");
			long Mcmt = 0;
			long Mrat = 0;
			long Mview = 0;
			JSONObject Mo = null;
			for (int i = 0; pl != null && i < pl.length(); i++) {
				JSONObject o = pl.optJSONObject(i);
				// Only photos with av 1 count; a photo without av reads as 5 and is skipped.
				if (o != null && o.optInt("av", 5) == 1) {
					long cmt = o.optLong("cmtcount", 0);
					long rat = o.optLong("rating", 0);
					long vc = o.optLong("vc", 0) + o.optLong("lc", 0);
					// Ranks by comments, then rating, then vc plus lc; e.g. two photos with 3
					// comments each and ratings 4 and 5 pick the second. The test is strict, so a
					// photo with all three at 0 never wins, and Mo stays null when no photo has
					// any.
					if (cmt > Mcmt || (cmt == Mcmt && rat > Mrat) || (cmt == Mcmt && rat == Mrat && vc > Mview)) {
						Mcmt = cmt;
						Mrat = rat;
						Mview = vc;
						Mo = o;
					}
				}
			}
			// The trip's own lat and lng go with the text, each 0 when absent.
			new ShareMenu(S304.this, text, Mo, response.optDouble("lat", 0), response.optDouble("lng", 0)).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(S304.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("作者不允许转发该作品。");
			builder.setNegativeButton("确定", null);
			builder.create().show();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<S304> mActivity;

		MyHandler(S304 activity) {
			mActivity = new WeakReference<S304>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			S304 theActivity = mActivity.get();
			// The activity may have been collected while the thread ran; the reply is then
			// dropped.
			if (theActivity == null) {
				return;
			}
			if (msg.what == 1) {
				theActivity.response = (JSONObject) msg.obj;
				TextView t = (TextView) theActivity.findViewById(R.id.textTitle);
				t.setText(theActivity.response.optString("title"));
				theActivity.findViewById(R.id.buttonPhoto).setVisibility(View.VISIBLE);
				theActivity.findViewById(R.id.buttonMap).setVisibility(View.VISIBLE);
			} else {
				// Helper.getError turns the code, 998 for an unusable reply, into the toast text.
				Toast.makeText(theActivity, Helper.getError(msg.arg1), Toast.LENGTH_LONG).show();
			}
		}
	}
}

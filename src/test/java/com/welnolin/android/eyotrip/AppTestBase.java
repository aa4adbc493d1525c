package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.stubserver.SiteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the app's tests: a phone with a mounted card, and the site stand-in on loopback, new for each test.
 * A crash on a worker thread fails the test (the app's UEHandler, kept in appHandler, would end the process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected final Application ctx = RuntimeEnvironment.getApplication();
	protected Thread.UncaughtExceptionHandler appHandler;
	private volatile Throwable crash;
	private ProxySelector proxies;

	@Before
	public void startSite() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both the site and the static map point at the address that SiteServer.start() returns,
		// on loopback.
		System.setProperty("eyotrip.server", SiteServer.start());
		System.setProperty("eyotrip.staticmap", SiteServer.start());
		// The app's handler is kept before it is replaced. The replacement only records the crash,
		// so a worker thread's failure reaches stopSite instead of ending the process.
		appHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
	}

	@After
	public void stopSite() throws Throwable {
		// The server is stopped and the proxies are restored before the crash is rethrown, so a
		// failing test still leaves the next one a clean setup.
		SiteServer.stop();
		if (proxies != null)
			ProxySelector.setDefault(proxies);
		if (crash != null)
			throw crash;
	}

	/** Runs the main looper until the condition holds (the app's worker threads post their results there). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 seconds. The 10 ms sleep lets worker threads run between passes over
		// the main looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The paths of the URLs that the app opens on the main thread from now on (a phone's screen stands still meanwhile). */
	protected List<String> mainThreadFetches() {
		final ProxySelector sys = ProxySelector.getDefault();
		// Only the first call in a test keeps the system selector. A second call must not store
		// the wrapper as the one to restore.
		if (proxies == null)
			proxies = sys;
		final List<String> paths = new ArrayList<String>();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only connections opened on the main thread are recorded. Fetches from worker
				// threads still go through but are left out.
				if (Looper.getMainLooper().isCurrentThread())
					paths.add(uri.getPath());
				// The real selector still decides the proxy, so connections behave as without the
				// wrapper.
				return sys.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				sys.connectFailed(uri, sa, e);
			}
		});
		return paths;
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Registers a site user (password "secret1") and logs the app in as that user; returns the site's reply. */
	protected JSONObject login(String email, String nick) throws Exception {
		return login(new JSONObject(HttpAdapter.regist(ctx, email, nick, "secret1")));
	}

	/** Stores the session of a regist or login reply in prefs "user", as S040 does. */
	protected JSONObject login(JSONObject r) throws Exception {
		// A reply without uid, name, access_token or access_token_secret throws JSONException
		// here.
		ctx.getSharedPreferences("user", 0).edit().putLong("id", r.getLong("uid")).putString("name", r.getString("name"))
				.putString("token", r.getString("access_token")).putString("secret", r.getString("access_token_secret")).commit();
		return r;
	}

	/** A new trip of that title with its folder on the card; returns its id. */
	protected long trip(String title) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long tid = dba.addTrip();
		dba.renameTrip(tid, title);
		dba.close();
		// The folder is base path, trip id, then title, e.g. trip 3 "海边" gives getBasePath() +
		// "3/海边/".
		new File(FileAdapter.getBasePath() + tid + "/" + title + "/").mkdirs();
		return tid;
	}

	protected long note(long tid, String text, String photo) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// The note is placed at coordinates 0.0, 0.0.
		long id = dba.addNote(tid, text, photo, 0.0, 0.0);
		dba.close();
		return id;
	}

	/** A JPEG with a lighter square in the middle, so that a filter changes its pixels. */
	protected static void jpeg(String path, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawColor(Color.rgb(90, 140, 60));
		Paint p = new Paint();
		p.setColor(Color.rgb(200, 180, 120));
		// Integer division, e.g. 200 x 150 draws the square from (50, 37) to (150, 112).
		canvas.drawRect(w / 4, h / 4, w * 3 / 4, h * 3 / 4, p);
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The HTML of the page a WebView loaded last, fetched as the WebView would. */
	protected static String page(WebView w) throws Exception {
		InputStream is = new URL(shadowOf(w).getLastLoadedUrl()).openStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) > 0;)
			bos.write(b, 0, n);
		is.close();
		return bos.toString("UTF-8");
	}

	/** Gives the first link of that scheme on the WebView's page to its MyWebViewClient; returns the screen it starts. */
	protected static Intent follow(WebView w, String scheme) throws Exception {
		String html = page(w);
		// Takes the first href of that scheme, up to its closing quote.
		Matcher m = Pattern.compile("href=\"(" + scheme + "://[^\"]*)\"").matcher(html);
		assertTrue(scheme + " link in " + html, m.find());
		// True means MyWebViewClient handled the link itself instead of letting the WebView load
		// it.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, m.group(1)));
		// The started screen is read from the application's shadow, not from an activity's.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The phone's media store as far as a camera request needs it (Robolectric has none). */
	public static class MediaStand extends android.content.ContentProvider {
		/**
		 * Answers every call with an empty Bundle; the other methods answer nothing.
		 */
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			return new android.os.Bundle();
		}
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}
}

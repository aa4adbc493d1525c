/*
 * Exercises the explore and trip screens against the test server. Before each test, publish logs
 * one user in and creates a trip locally. It then publishes the trip and two located photos
 * through HttpAdapter and clears the user preferences, so each test starts logged out. The tests
 * build S301, S304, S305, S306, S307, S312 and S206 with Robolectric and follow the links, clicks
 * and intents between them. They check extras, page contents, map markers and Weibo posts. The
 * fields uid and rtid, both set in publish, tie every intent and server query to that one
 * published trip.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.weibo.sdk.android.api.WeiboAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;

/** Explore and the site's trips and photos: S301, S304, S306, S307, S305 against the site stand-in. */
public class WebTripTest extends AppTestBase {
	/**
	 * uid is the site user's id and rtid the trip's id on the site, which differs from the local
	 * id returned by trip().
	 */
	private long uid, rtid;

	/** One trip of two located photos, published through HttpAdapter as UploadService sends it. */
	@Before
	public void publish() throws Exception {
		uid = login("li@example.com", "小李").getLong("uid");
		long tid = trip("西湖一日");
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		TripData td = dba.getTrip(tid);
		// The photos are written into the trip's folder, named by local id and title, so the
		// notes' file names point at real files.
		File dir = new File(FileAdapter.getBasePath() + tid + File.separator + td.title);
		// The site assigns its own trip id, read back from the JSON reply. It is stored on td
		// because td is passed to HttpAdapter.addNote below, which sends each photo to that remote
		// trip.
		rtid = new JSONObject(HttpAdapter.addTrip(ctx, "title=" + enc("西湖一日") + "&av=1&pub=1")).getLong("tid");
		td.rtid = rtid;
		// Two different coordinates, so each map screen has two markers to show.
		double[][] at = { { 30.2590, 120.1300 }, { 30.2400, 120.1500 } };
		for (int k = 0; k < 2; k++) {
			// A blank 64x48 JPEG gives each note a real image file to upload.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "p" + k + ".jpg"));
			long nid = dba.addNote(tid, "照片" + k, "p" + k + ".jpg", at[k][0], at[k][1]);
			HttpAdapter.addNote(ctx, nid, "content=" + enc("照片" + k) + "&lat=" + at[k][0] + "&lng=" + at[k][1] + "&dt=2024-01-01+10:00:00", "p" + k + ".jpg", td);
		}
		dba.close();
		// Clearing the user preferences logs the user out again; tests that need a user call login
		// themselves.
		ctx.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Form values are URL-encoded because request bodies are built as k=v&k=v strings, and the
	 * Chinese titles would otherwise break that format.
	 */
	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webView01);
	}

	/**
	 * Used to wait for screens that fill in after their data arrives, with the button becoming
	 * visible as the signal.
	 */
	private static void awaitShown(View v) throws Exception {
		waitFor(() -> v.getVisibility() == View.VISIBLE);
	}

	@Test
	public void exploreTripOpensPagePhotosAndMap() throws Exception {
		S301 explore = Robolectric.buildActivity(S301.class).setup().get();
		// Following the explore page's viewtrip link must open S304 on the published remote trip.
		Intent it = follow(web(explore), "viewtrip");
		assertEquals(S304.class.getName(), it.getComponent().getClassName());
		assertEquals(rtid, it.getLongExtra("tid", 0));

		S304 trip = Robolectric.buildActivity(S304.class, it).setup().get();
		awaitShown(trip.findViewById(R.id.buttonPhoto));
		assertEquals("西湖一日", ((TextView) trip.findViewById(R.id.textTitle)).getText().toString());
		assertTrue(page(web(trip)).contains("照片1"));

		// Photo mode: S306 fills the page's data with the trip's photos.
		trip.findViewById(R.id.buttonPhoto).performClick();
		S306 photos = Robolectric.buildActivity(S306.class, shadowOf(trip).getNextStartedActivity()).setup().get();
		WebView wv = web(photos);
		// The page reaches the app through the JavaScript interface named local_obj. The test
		// calls showSource the way the page script would, passing the loaded page's source.
		Object js = shadowOf(wv).getJavascriptInterface("local_obj");
		Method show = js.getClass().getMethod("showSource", String.class);
		// getMethod finds the public method, but invoking it on a class that is not public still
		// needs setAccessible.
		show.setAccessible(true);
		show.invoke(js, page(wv));
		// The server base is the base URL, so the relative addresses in the filled page resolve
		// against the site.
		assertEquals(HttpAdapter.getBase(), shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
		String data = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// Counts the "fn": keys: a string with two of them splits into three pieces, so the result
		// 2 means both photos are in the data.
		assertEquals(2, data.split("\"fn\":").length - 1);

		trip.findViewById(R.id.buttonMap).performClick();
		Intent mi = shadowOf(trip).getNextStartedActivity();
		assertEquals(S307.class.getName(), mi.getComponent().getClassName());
		S307 map = Robolectric.buildActivity(S307.class, mi).setup().get();
		// After setup, the file named by jsonfile must no longer exist, so S307 leaves no file
		// behind.
		assertTrue(!new File(mi.getStringExtra("jsonfile")).exists());
		MapView mv = (MapView) map.findViewById(R.id.mapView);
		// The photo markers are the last overlay on the map.
		S307.WebItemizedOverlay markers = (S307.WebItemizedOverlay) mv.getOverlays().get(mv.getOverlays().size() - 1);
		assertEquals(2, markers.size());

		// Tapping a marker opens its photo without the map button.
		Point px = mv.getProjection().toPixels(markers.createItem(1).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 50 ms apart, make a tap 5 pixels above the marker's
		// point.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y - 5, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px.x, px.y - 5, 0));
		Intent pi = shadowOf(map).getNextStartedActivity();
		assertNotNull(pi);
		assertEquals(S305.class.getName(), pi.getComponent().getClassName());
		assertTrue(pi.getBooleanExtra("nomap", false));
		assertEquals(uid, pi.getLongExtra("uid", 0));
		// The photo is opened by its ids, so pid must be a real, positive id.
		assertTrue(pi.getLongExtra("pid", 0) > 0);
		assertEquals(View.GONE, Robolectric.buildActivity(S305.class, pi).setup().get().findViewById(R.id.buttonMap).getVisibility());
	}

	/** With the Baidu engine chosen the trip goes to S312; a photo's map then brings it to the front with that photo. */
	@Test
	public void baiduMapTakesNewExtrasWhenBroughtToFront() throws Exception {
		// The engine choice is read from the logger preferences, so it is set before S304 is
		// built.
		ctx.getSharedPreferences("logger", Context.MODE_PRIVATE).edit().putInt("mapEngine", 2).commit();
		S304 trip = Robolectric.buildActivity(S304.class, new Intent().putExtra("uid", uid).putExtra("tid", rtid)).setup().get();
		awaitShown(trip.findViewById(R.id.buttonMap));
		trip.findViewById(R.id.buttonMap).performClick();
		Intent mi = shadowOf(trip).getNextStartedActivity();
		assertEquals(S312.class.getName(), mi.getComponent().getClassName());
		// The controller is kept so that newIntent can later be delivered to this same map
		// instance.
		ActivityController<S312> map = Robolectric.buildActivity(S312.class, mi).setup();
		// This overlays list is read again after newIntent, which shows the markers are rebuilt in
		// the same map.
		List<?> overlays = ((com.baidu.mapapi.MapView) map.get().findViewById(R.id.mapView)).getOverlays();
		assertEquals(2, ((S312.WebItemizedOverlay) overlays.get(overlays.size() - 1)).size());

		// The first photo of the site's trip listing supplies the aid and id that S305 needs.
		JSONObject p = new JSONObject(HttpAdapter.getTrip(ctx, uid, rtid)).getJSONArray("pl").getJSONObject(0);
		ActivityController<S305> photo = Robolectric.buildActivity(S305.class,
				new Intent().putExtra("uid", uid).putExtra("aid", p.getLong("aid")).putExtra("pid", p.getLong("id"))).setup();
		// The window gains focus as it would on a device; the test then waits for the bottom menu
		// before clicking the map button.
		photo.windowFocusChanged(true);
		awaitShown(photo.get().findViewById(R.id.layoutBottomMenu));
		photo.get().findViewById(R.id.buttonMap).performClick();
		Intent ni = shadowOf(photo.get()).getNextStartedActivity();
		assertEquals(S312.class.getName(), ni.getComponent().getClassName());
		map.newIntent(ni);
		// Only one marker is left: the new intent's single photo replaced the trip's two.
		assertEquals(1, ((S312.WebItemizedOverlay) overlays.get(overlays.size() - 1)).size());
		assertTrue(!new File(ni.getStringExtra("jsonfile")).exists());
	}

	/** Opened from the weekly notification ("lauch"), Back goes to the trip screen; else it closes. The network tab opens S201. */
	@Test
	public void exploreBackAndTabs() throws Exception {
		// The extra key "lauch" is spelled here exactly as the activity reads it.
		S301 notified = Robolectric.buildActivity(S301.class, new Intent().putExtra("lauch", true)).setup().get();
		notified.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(S001.class.getName(), shadowOf(notified).getNextStartedActivity().getComponent().getClassName());

		S301 tab = Robolectric.buildActivity(S301.class).setup().get();
		tab.findViewById(R.id.tabNetwork).performClick();
		assertEquals(S201.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tab.isFinishing());
		// Back from the tab screen only finishes it and starts nothing.
		assertEquals(null, shadowOf(tab).getNextStartedActivity());
	}

	/** A trip that is not on the site: the error is shown and there are no photo and map buttons. */
	@Test
	public void unknownTripShowsError() throws Exception {
		// rtid + 100 is a trip id the server was never given.
		S304 trip = Robolectric.buildActivity(S304.class, new Intent().putExtra("uid", uid).putExtra("tid", rtid + 100)).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The site's error code 108 is turned into its text by Helper.getError.
		assertEquals(Helper.getError(108), ShadowToast.getTextOfLatestToast());
		assertTrue(trip.findViewById(R.id.buttonPhoto).getVisibility() != View.VISIBLE);
		assertTrue(trip.findViewById(R.id.buttonMap).getVisibility() != View.VISIBLE);
	}

	/** The uploader's name and portrait; the portrait is fetched off the UI thread. */
	@Test
	public void explorePhotoShowsUploader() throws Exception {
		File pic = new File(ctx.getCacheDir(), "p.jpg");
		// A 37x23 portrait, so a width of 37 later proves this picture was loaded.
		jpeg(pic.getPath(), 37, 23);
		login(new JSONObject(HttpAdapter.login(ctx, "li@example.com", "secret1")));
		assertTrue(new JSONObject(HttpAdapter.setPortrait(ctx, pic.getPath())).getBoolean("result"));
		S301 explore = Robolectric.buildActivity(S301.class).setup().get();
		explore.findViewById(R.id.button2).performClick();
		Intent it = follow(web(explore), "viewimg");
		assertEquals(S305.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("uinfo", false));
		// An image address with a stray "%" is left out: the photo opens by its ids.
		assertTrue(shadowOf(web(explore)).getWebViewClient().shouldOverrideUrlLoading(web(explore), "viewimg://1/2/3/50%/jpg"));
		// With the stray "%" the iurl extra is absent, and the started intent is read from the
		// application context.
		assertEquals(null, shadowOf(ctx).getNextStartedActivity().getStringExtra("iurl"));

		// onMain must still be empty at the end, which means no fetch ran on the main thread.
		List<String> onMain = mainThreadFetches();
		ActivityController<S305> c = Robolectric.buildActivity(S305.class, it).setup();
		c.windowFocusChanged(true);
		awaitShown(c.get().findViewById(R.id.layoutUser));
		assertEquals("小李", ((TextView) c.get().findViewById(R.id.textName)).getText().toString());
		ImageView portrait = (ImageView) c.get().findViewById(R.id.imagePortrait);
		// Polls until the portrait's bitmap has the uploaded picture's width.
		waitFor(() -> ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 37);
		assertEquals("[]", onMain.toString());
	}

	/** On a phone (no stand-in site) the trip page and its filled copy come over https; the page's call fills it on the UI thread. */
	@Test
	public void photoModePageIsHttpsAndFilledOnTheUiThread() throws Exception {
		// Without the eyotrip.server property, addresses are built from
		// EyotripActivity.DOMAIN_NAME.
		System.clearProperty("eyotrip.server");
		S306 photos = Robolectric.buildActivity(S306.class, new Intent().putExtra("uid", uid).putExtra("tid", rtid)).setup().get();
		WebView wv = web(photos);
		String site = "https://" + EyotripActivity.DOMAIN_NAME;
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(site + "/" + uid + "/trip" + rtid + "?"));
		Object js = shadowOf(wv).getJavascriptInterface("local_obj");
		Method show = js.getClass().getMethod("showSource", String.class);
		show.setAccessible(true);
		// showSource is called from another thread, as the WebView's bridge would call it.
		Thread bridge = new Thread(() -> {
			try {
				show.invoke(js, "<p><%data%></p>");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		bridge.join();
		// Nothing is loaded yet, because the fill is posted to the main looper rather than run on
		// the calling thread.
		assertNull(shadowOf(wv).getLastLoadDataWithBaseURL());
		// Running the main looper performs the posted fill.
		ShadowLooper.idleMainLooper();
		assertEquals(site, shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
		// The placeholder is replaced by an empty JSON array.
		assertEquals("<p>[]</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
	}

	/** S304's share: a guest is sent to S040; logged in, the trip goes to Weibo with a photo. Its comment button opens S206 on the trip. */
	@Test
	public void tripShareAndCommentButtons() throws Exception {
		S304 trip = openTrip();
		trip.findViewById(R.id.buttonShare).performClick();
		// A guest who presses share is sent to S040.
		assertEquals(S040.class.getName(), shadowOf(trip).getNextStartedActivity().getComponent().getClassName());
		login("wang@example.com", "小王");
		// The most commented photo goes with the text.
		JSONObject p = new JSONObject(HttpAdapter.getTrip(ctx, uid, rtid)).getJSONArray("pl").getJSONObject(1);
		// A single comment on the second photo makes it the most commented one.
		HttpAdapter.addComment(ctx, p.getLong("id"), 1, 0, "真美");
		trip = openTrip();
		share(trip);
		// The upload request is the one that carries the photo.
		assertEquals("statuses/upload", WeiboAPI.posts.get(0).request);
		assertNotNull(WeiboAPI.posts.get(0).pictureData);
		assertTrue(WeiboAPI.posts.get(0).text.startsWith("分享来自漫途网的旅行【西湖一日】"));
		// The post holds the trip's page path, followed by a space.
		assertTrue(WeiboAPI.posts.get(0).text.contains("/" + uid + "/trip" + rtid + " "));

		trip.findViewById(R.id.imageCmt).performClick();
		Intent ci = shadowOf(trip).getNextStartedActivity();
		// Comment type 2 means a trip; the photo comment button below sends type 1.
		assertEquals(2, ci.getIntExtra("type", 0));
		S206 cmt = Robolectric.buildActivity(S206.class, ci).setup().get();
		assertTrue(page(web(cmt)).contains("viewtrip://" + uid + "/" + rtid));
	}

	/** S306's share sends the trip, S305's comment button opens S206 on the photo. */
	@Test
	public void photoModeShareAndPhotoComment() throws Exception {
		login("wang@example.com", "小王");
		S304 trip = openTrip();
		trip.findViewById(R.id.buttonPhoto).performClick();
		S306 photos = Robolectric.buildActivity(S306.class, shadowOf(trip).getNextStartedActivity()).setup().get();
		share(photos);
		assertTrue(WeiboAPI.posts.get(0).text.contains("/" + uid + "/trip" + rtid + " "));

		JSONObject p = new JSONObject(HttpAdapter.getTrip(ctx, uid, rtid)).getJSONArray("pl").getJSONObject(0);
		S305 photo = Robolectric.buildActivity(S305.class,
				new Intent().putExtra("uid", uid).putExtra("aid", p.getLong("aid")).putExtra("pid", p.getLong("id"))).setup().get();
		photo.findViewById(R.id.buttonCmt).performClick();
		Intent ci = shadowOf(photo).getNextStartedActivity();
		assertEquals(1, ci.getIntExtra("type", 0));
		S206 cmt = Robolectric.buildActivity(S206.class, ci).setup().get();
		assertTrue(page(web(cmt)).contains("照片"));
	}

	/**
	 * The photo button appears only once the trip has loaded, so the returned screen is ready to
	 * use.
	 */
	private S304 openTrip() throws Exception {
		S304 trip = Robolectric.buildActivity(S304.class, new Intent().putExtra("uid", uid).putExtra("tid", rtid)).setup().get();
		awaitShown(trip.findViewById(R.id.buttonPhoto));
		return trip;
	}

	/** Clicks the screen's share button and Weibo in the menu, with Weibo bound; waits for the post. */
	private static void share(Activity a) throws Exception {
		// Marks Weibo as bound and stores a token encrypted with Helper.encrypt, the form
		// ShareMenu reads back.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("sinaweibo", true).commit();
		a.getSharedPreferences("weibo", 0).edit().putString("uid", "42").putString("token", new String(Helper.encrypt("tok"))).commit();
		// Clearing the posts makes index 0 this share's post.
		WeiboAPI.posts.clear();
		a.findViewById(R.id.buttonShare).performClick();
		// The first menu item is Weibo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WeiboAPI.posts.size() == 1);
	}
}

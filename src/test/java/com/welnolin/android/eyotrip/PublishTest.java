/*
 * Tests the path of a trip from the local database to the site. S000, S014 and S006 mark trips and
 * queue upload rows. UploadService's worker thread then sends those rows to SiteServer, and the
 * tests check both the trip rows and the site's copy. Every test starts logged in on wifi.
 * setNetwork, startUploads and await let a test switch the network, start the worker and wait for
 * it to end. Two tests show that an HTTP 500, or an HTML page in place of JSON, leaves the row
 * queued.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.UploadService;
import com.welnolin.android.eyotrip.stubserver.SiteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Publishing trips: S014 and S006 through HttpAdapter's helpers and UploadService against the site stand-in. */
public class PublishTest extends AppTestBase {
	/**
	 * The logged-in user's site id, used to read back the trips SiteServer holds for that user.
	 */
	private long uid;

	@Before
	public void loggedInOnWifi() throws Exception {
		uid = login("a@trip.example", "阿游").getLong("uid");
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Takes a ConnectivityManager network type; a negative value clears the active network, so the
	 * device looks offline, which the failure tests use to stop the worker.
	 */
	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Starts UploadService as the app does: created, then told of the network; returns its worker. */
	private Thread startUploads() {
		// The service is only created here; the worker is expected to appear once the connectivity
		// broadcast below is delivered, and idling the main looper delivers it.
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// uploadThread is private and read by reflection; a null means the broadcast started no
		// worker, and the test fails here rather than inside await.
		Thread t = ReflectionHelpers.getField(service, "uploadThread");
		assertNotNull(t);
		return t;
	}

	/**
	 * Joins in 50 ms slices for at most 20 seconds, idling the main looper between slices so tasks
	 * posted to the main thread run while the worker is alive.
	 */
	private static void await(Thread t) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (t.isAlive() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			t.join(50);
		}
		// Fails if the worker outlives the 20 seconds; the last idle runs anything posted just
		// before the thread ended.
		assertFalse("upload worker still running", t.isAlive());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens a read-only connection each time, so asserts see what the worker last wrote rather
	 * than an object read earlier.
	 */
	private DBAdapter.TripData trip(long tid) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		DBAdapter.TripData td = dba.getTrip(tid);
		dba.close();
		return td;
	}

	/**
	 * Returns one queued upload row, or null when the queue is empty, which the tests assert after
	 * a successful upload.
	 */
	private DBAdapter.UploadData queued() {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		DBAdapter.UploadData ud = dba.getUploadOne();
		dba.close();
		return ud;
	}

	/** A finished trip with one text note, made in the database as S000 would. */
	private DBAdapter.TripData stoppedTrip() {
		// The trip is created, started, given a note without a photo at 30.0, 120.0 and stopped,
		// then read back fresh.
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long tid = dba.addTrip();
		dba.startTrip(tid);
		dba.addNote(tid, "出发", "", 30.0, 120.0);
		dba.stopTrip(tid);
		dba.close();
		return trip(tid);
	}

	/**
	 * The ListView creates its rows only after a measure and layout pass, so a fixed 480 by 800
	 * size is forced before row 0's upload icon is read.
	 */
	private ImageView s006Icon(S006 s006) {
		ListView lv = (ListView) s006.findViewById(R.id.tripList);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return (ImageView) lv.getChildAt(0).findViewById(R.id.imageUpload);
	}

	@Test
	public void finishingAndPublishingPutsTripNotesPhotoAndTrackOnTheSite() throws Exception {
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// This is the trip S000 opened during setup; its files live under the base path in a
		// folder named by the trip id.
		DBAdapter.TripData td = dba.getTripRecent();
		String dir = FileAdapter.getBasePath() + td.id + File.separator;
		byte[] photo = "photo-bytes".getBytes("UTF-8");
		// The photo sits in a subfolder named by the trip title, while the note below refers to it
		// by file name alone.
		FileOutputStream fos = new FileOutputStream(dir + td.title + File.separator + "p1.jpg");
		fos.write(photo);
		fos.close();
		// Two CRLF-separated lines; the site later holds them as two array entries without the
		// line endings.
		fos = new FileOutputStream(dir + "Track" + td.id + ".log");
		fos.write("$GPRMC,1\r\n$GPRMC,2\r\n".getBytes("UTF-8"));
		fos.close();
		long n1 = dba.addNote(td.id, "西湖", "", 30.25, 120.15);
		// n1 has no photo and n2 names p1.jpg, so the notes check both branches of the photo
		// handling.
		long n2 = dba.addNote(td.id, "断桥", "p1.jpg", 30.26, 120.16);
		dba.close();

		s000.findViewById(R.id.buttonFinish).performClick();
		Intent toS014 = shadowOf(s000).getNextStartedActivityForResult().intent;
		S014 s014 = Robolectric.buildActivity(S014.class, toS014).setup().get();
		s014.findViewById(R.id.buttonStart).performClick();
		// Confirming the dialog behind Start publishes; S014 must then be finishing, and its
		// result is handed back to S000 by hand.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(s014.isFinishing());
		shadowOf(s000).receiveResult(toS014, Activity.RESULT_OK, shadowOf(s014).getResultIntent());
		// After publishing the trip's upload state is 1 and one type-1 row is queued; a finished
		// upload later sets it to 3.
		assertEquals(1, trip(td.id).upload);
		assertEquals(1, queued().type);
		S006 s006 = Robolectric.buildActivity(S006.class).setup().get();
		// The queued trip shows the upload_a icon in S006 before the worker runs.
		assertEquals(R.drawable.upload_a, shadowOf(s006Icon(s006).getDrawable()).getCreatedFromResId());

		await(startUploads());
		DBAdapter.TripData done = trip(td.id);
		assertEquals(3, done.upload);
		assertEquals(0, done.run);
		JSONArray site = SiteServer.tripsOf(uid);
		assertEquals(1, site.length());
		JSONObject t = site.getJSONObject(0);
		// rtid, the trip's id on the site, is written back to the local row by the upload.
		assertEquals(done.rtid, t.getLong("id"));
		assertEquals(td.title, t.getString("title"));
		assertEquals(1, t.getInt("pub"));
		assertEquals(1, t.getInt("av"));
		assertEquals("[\"$GPRMC,1\",\"$GPRMC,2\"]", t.getJSONArray("track").toString());
		JSONArray notes = t.getJSONArray("notes");
		assertEquals(2, notes.length());
		assertEquals(n1, notes.getJSONObject(0).getLong("lid"));
		assertEquals("西湖", notes.getJSONObject(0).getString("content"));
		assertEquals("", notes.getJSONObject(0).getString("photo"));
		assertEquals(n2, notes.getJSONObject(1).getLong("lid"));
		// The photo's bytes reach the site Base64-encoded; the note without a photo carries an
		// empty string.
		assertEquals(java.util.Base64.getEncoder().encodeToString(photo), notes.getJSONObject(1).getString("photo"));

		// The "upload finished" notification opens the trip list on this trip.
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 carries the finished-upload notice; its intent opens S001 with the
		// local trip id in uploadDone.
		Notification note = shadowOf(nm).getNotification(2);
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(S001.class.getName(), open.getComponent().getClassName());
		assertEquals(td.id, open.getLongExtra("uploadDone", 0));

		// The same S006 instance, not rebuilt, now shows upload_d, so the screen refreshes its row
		// after the upload.
		assertEquals(R.drawable.upload_d, shadowOf(s006Icon(s006).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void finishingLaterQueuesNothingAndKeepsTheUploadReminder() throws Exception {
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		s000.findViewById(R.id.buttonFinish).performClick();
		Intent toS014 = shadowOf(s000).getNextStartedActivityForResult().intent;
		S014 s014 = Robolectric.buildActivity(S014.class, toS014).setup().get();
		s014.findViewById(R.id.buttonLater).performClick();
		shadowOf(s000).receiveResult(toS014, Activity.RESULT_OK, shadowOf(s014).getResultIntent());

		// Choosing Later queues no row; the trip appears only in the upload-reminder list with run
		// and upload both 0.
		assertEquals(null, queued());
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		java.util.ArrayList<DBAdapter.TripData> tips = dba.getTripListUtip();
		dba.close();
		assertEquals(1, tips.size());
		assertEquals(0, tips.get(0).run);
		assertEquals(0, tips.get(0).upload);
	}

	@Test
	public void renameAfterPublishingIsPushedByTheUpdateFromS006() throws Exception {
		DBAdapter.TripData td = stoppedTrip();
		// av is set on the data handed to uploadStartSub; the site still reports 2 after the
		// rename update.
		td.av = 2;
		HttpAdapter.uploadStartSub(ctx, td, 0);
		await(startUploads());
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.renameTrip(td.id, "江南之旅");
		dba.close();

		S006 s006 = Robolectric.buildActivity(S006.class).setup().get();
		ImageView icon = s006Icon(s006);
		// A renamed, already published trip shows renew_n; clicking it sets upload to 4 and queues
		// the update.
		assertEquals(R.drawable.renew_n, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		assertEquals(4, trip(td.id).upload);
		await(startUploads());

		JSONObject t = SiteServer.tripsOf(uid).getJSONObject(0);
		assertEquals("江南之旅", t.getString("title"));
		assertEquals(2, t.getInt("av"));
		DBAdapter.TripData done = trip(td.id);
		// After the update the trip returns to upload 3 with update cleared, and the queue is
		// empty.
		assertEquals(3, done.upload);
		assertEquals(0, done.update);
		assertEquals(null, queued());
		assertEquals(R.drawable.upload_d, shadowOf(s006Icon(s006).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void liveSyncTogglesThePrefAndS000sIcon() throws Exception {
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		ImageView sync = (ImageView) s000.findViewById(R.id.buttonSync);
		sync.performClick();
		// Turning sync on needs the dialog's confirm; the pref lives in the logger file under
		// autoSync.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper();
		assertTrue(ctx.getSharedPreferences("logger", 0).getBoolean("autoSync", false));
		assertEquals(R.drawable.s001_sync_on, shadowOf(sync.getDrawable()).getCreatedFromResId());
		// The running trip is queued as an automatic upload.
		DBAdapter.UploadData ud = queued();
		// The running trip is queued as type 1 with auto set to 1, unlike rows queued from S014.
		assertEquals(1, ud.type);
		assertEquals(1, ud.auto);

		// Turning sync off takes a single click and no dialog.
		sync.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ctx.getSharedPreferences("logger", 0).getBoolean("autoSync", true));
		assertEquals(R.drawable.s001_sync, shadowOf(sync.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void publishWhileTheSiteAnswersAnErrorLeavesTheRowQueued() throws Exception {
		DBAdapter.TripData td = stoppedTrip();
		td.av = 1;
		HttpAdapter.uploadStartSub(ctx, td, 0);
		// Makes SiteServer answer with status 500; its failed counter counts those answers, and a
		// count of 2 shows the row was sent again.
		SiteServer.failWith = 500;
		Thread worker = startUploads();
		waitFor(() -> SiteServer.failed >= 2); // the row is tried again
		// Losing the network stops the worker.
		setNetwork(-1);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(worker);

		DBAdapter.UploadData ud = queued();
		assertEquals(1, ud.type);
		assertEquals(td.id, ud.tid);
		assertEquals(1, trip(td.id).upload);
		// No site id was written back and the site holds no trip, so the failure left no partial
		// state.
		assertEquals(0, trip(td.id).rtid);
		assertEquals(0, SiteServer.tripsOf(uid).length());
	}

	@Test
	public void companionAnsweredWithAPageInsteadOfJsonStaysQueuedWithoutAnErrorLog() throws Exception {
		DBAdapter.TripData td = stoppedTrip();
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		ContentValues v = new ContentValues();
		// The companion row, type 13, carries the friend's id from addFriend, the trip id, auto 0
		// and the name.
		v.put("id", dba.addFriend(td.id, 2, "小李", "", "li@trip.example", ""));
		v.put("tid", td.id);
		v.put("auto", 0);
		v.put("name", "小李");
		dba.addUpload(13, v);
		dba.close();
		// a network's sign-in page answers in place of the site
		AtomicInteger served = new AtomicInteger();
		// Port 0 lets the system pick a free port on loopback.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			// The portal answers 200 with an HTML body rather than JSON.
			byte[] b = "<html>请先登录</html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			served.incrementAndGet();
		});
		portal.start();
		// With eyotrip.server pointing at the portal, the worker's requests reach it, as the
		// served counter shows.
		System.setProperty("eyotrip.server", "http://127.0.0.1:" + portal.getAddress().getPort());
		File log = new File(EyotripApplication.PATH_ERROR_LOG);
		// The error log is deleted first, so its absence at the end shows this run wrote none.
		log.delete();
		Thread worker = startUploads();
		waitFor(() -> served.get() >= 2); // the row is tried again
		setNetwork(-1);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(worker);
		portal.stop(0);
		// The row is still queued as type 13 after the HTML answers.
		assertEquals(13, queued().type);
		assertFalse(log.exists());
	}
}

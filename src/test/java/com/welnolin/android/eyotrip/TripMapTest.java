/*
 * Tests S007 and S012 against the same trip. mapTrip writes three notes, one of them without a
 * location, plus a GPRMC track file, and returns the intent both maps start with. checkMap, shared
 * by both engines, counts the markers of the itemized overlay, draws the map to measure the red
 * route and steps through the notes with buttonN. The Google test then switches engine through the
 * menu. The running-trip test feeds a GPS fix and TripService broadcasts and checks that the
 * centre, the route and the note list follow.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The trip maps S007 (Google) and S012 (Baidu): markers, route, next, and the switch between them. */
public class TripMapTest extends AppTestBase {
	/**
	 * mapTrip sets this field. runningTripFollowsLivePosition later uses it to start the trip and
	 * add a note.
	 */
	private long tid;
	private String title;

	/** A finished trip with two located notes and a three-point track written as TripService writes it. */
	private Intent mapTrip() throws Exception {
		title = "北京";
		tid = trip(title);
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.addNote(tid, "天安门", "", 39.9087, 116.3975);
		// A note with no location must not become a marker, so three notes yield two markers.
		dba.addNote(tid, "没有位置", "", null, null);
		dba.addNote(tid, "北海公园", "", 39.9250, 116.3890);
		dba.close();
		// The track goes to basePath/tid/Track<tid>.log, one sentence per line, each line ended by
		// CRLF.
		FileWriter fw = new FileWriter(FileAdapter.getBasePath() + tid + "/Track" + tid + ".log");
		// The first and last points equal the two located notes, so the route spans latitudes
		// 39.9087 to 39.9250.
		double[][] pts = { { 39.9087, 116.3975 }, { 39.9170, 116.3930 }, { 39.9250, 116.3890 } };
		for (double[] p : pts)
			fw.write(gprmc(p[0], p[1]) + "\r\n");
		fw.close();
		Intent it = new Intent();
		it.putExtra("basePath", FileAdapter.getBasePath());
		it.putExtra("tid", tid);
		it.putExtra("ttitle", title);
		return it;
	}

	private static String gprmc(double lat, double lng) {
		// Latitude is written as degrees then minutes: 39.9087 gives 39, then 0.9087 × 60 =
		// 54.522, so "3954.5220000". Longitude has three degree digits: 116.3975 gives
		// "11623.8500000". Adding 1e-7 keeps a product such as 23.8499999 from printing one unit
		// low.
		String body = String.format(Locale.US, "GPRMC,120000.000,A,%02d%010.7f,N,%03d%010.7f,E,,,010124,,,A", (int) lat,
				(lat - (int) lat) * 60 + 1e-7, (int) lng, (lng - (int) lng) * 60 + 1e-7);
		// This is the NMEA checksum: the XOR of every character between $ and *, printed as two
		// upper-case hex digits.
		int cs = 0;
		for (char c : body.toCharArray())
			cs ^= c;
		return "$" + body + String.format("*%02X", cs);
	}

	/** Draws the map view; returns the bounds of the red paths it drew (the route). */
	private static RectF route(View map) {
		final RectF all = new RectF();
		// The map is drawn onto an off-screen 480x800 bitmap, so nothing is shown.
		Canvas c = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawPath(Path path, Paint paint) {
				RectF r = new RectF();
				path.computeBounds(r, true);
				// Only paths painted exactly Color.RED are added, so paths in any other colour are
				// left out of the route bounds.
				if (paint.getColor() == Color.RED)
					all.union(r);
				super.drawPath(path, paint);
			}
		};
		map.draw(c);
		return all;
	}

	private void checkMap(Activity a, List<?> overlays) {
		// Pending main-looper tasks run first, before the overlays are read.
		ShadowLooper.idleMainLooper();
		// The value stays -1 if no itemized overlay is found, which fails the check. If there are
		// several, the last one's size is used.
		int markers = -1;
		for (Object o : overlays)
			if (o instanceof com.google.android.maps.ItemizedOverlay)
				markers = ((com.google.android.maps.ItemizedOverlay<?>) o).size();
			else if (o instanceof com.baidu.mapapi.ItemizedOverlay)
				markers = ((com.baidu.mapapi.ItemizedOverlay<?>) o).size();
		assertEquals(2, markers);
		// A route from 39.9087 to 39.9250 latitude has to draw with a height above zero.
		assertTrue(route(a.findViewById(R.id.mapView)).height() > 0);
		// The first press shows the first located note and the second press the next one. The note
		// with no location never appears.
		a.findViewById(R.id.buttonN).performClick();
		assertEquals("天安门", shownText(a));
		a.findViewById(R.id.buttonN).performClick();
		assertEquals("北海公园", shownText(a));
	}

	private static String shownText(Activity a) {
		// The note text shows in either the upper or the lower panel, and whichever one is visible
		// is read.
		if (a.findViewById(R.id.layoutUp).getVisibility() == View.VISIBLE)
			return ((TextView) a.findViewById(R.id.textUp)).getText().toString();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDown).getVisibility());
		return ((TextView) a.findViewById(R.id.textDown)).getText().toString();
	}

	@Test
	public void googleMapShowsNotesAndRouteAndSwitchesToBaidu() throws Exception {
		S007 a = Robolectric.buildActivity(S007.class, mapTrip()).setup().windowFocusChanged(true).get();
		checkMap(a, ((com.google.android.maps.MapView) a.findViewById(R.id.mapView)).getOverlays());
		a.findViewById(R.id.buttonN).performClick();
		// A third press past the last note shows this toast and keeps 北海公园 on screen.
		assertEquals("后面没有了", ShadowToast.getTextOfLatestToast());
		assertEquals("北海公园", shownText(a));

		// Menu item 0 starts S012 and finishes S007.
		shadowOf(a).clickMenuItem(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(S012.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		Robolectric.buildActivity(S012.class, next).setup();
		// After S012 has started, mapEngine reads 2 rather than the default of 1 passed here.
		assertEquals(2, a.getSharedPreferences("logger", Context.MODE_PRIVATE).getInt("mapEngine", 1));
	}

	/** A running trip follows the live position: the first fix, TripService's fixes on the route, a new note. */
	@Test
	public void runningTripFollowsLivePosition() throws Exception {
		Intent it = mapTrip();
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// Running trip: buttonNote is expected visible and buttonLoc hidden until a fix arrives.
		dba.startTrip(tid);
		dba.close();
		// The permissions and the enabled GPS provider let S007 receive the simulated fix.
		shadowOf(ctx).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		S007 a = Robolectric.buildActivity(S007.class, it).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonNote).getVisibility());
		assertTrue(a.findViewById(R.id.buttonLoc).getVisibility() != View.VISIBLE);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9250);
		fix.setLongitude(116.3890);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// The looper is advanced 100 ms so that the location callback runs.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonLoc).getVisibility());
		View map = a.findViewById(R.id.mapView);
		// 39.9250 degrees is 39925000 in E6 units, with a delta of 1 allowed for rounding.
		assertEquals(39925000, ((com.google.android.maps.MapView) map).getMapCenter().getLatitudeE6(), 1);

		RectF before = route(map);
		// Status 1 with a point at 39.9280 lies north of the track's end at 39.9250. Adding it
		// must grow the red route's drawn height by more than 50 pixels.
		a.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED").putExtra("status", 1)
				.putExtra("lat", 39.9280).putExtra("lng", 116.3880));
		ShadowLooper.idleMainLooper();
		assertTrue(route(map).height() > before.height() + 50);

		dba.open();
		dba.addNote(tid, "景山", "", 39.9280, 116.3880);
		dba.close();
		// The broadcast follows the new note's insert, after which buttonP is expected to show it.
		a.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED"));
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.buttonP).performClick();
		assertEquals("景山", shownText(a));
	}

	@Test
	public void baiduMapShowsNotesAndRoute() throws Exception {
		S012 a = Robolectric.buildActivity(S012.class, mapTrip()).setup().windowFocusChanged(true).get();
		assertNotNull(a.findViewById(R.id.mapView));
		checkMap(a, ((com.baidu.mapapi.MapView) a.findViewById(R.id.mapView)).getOverlays());
	}
}

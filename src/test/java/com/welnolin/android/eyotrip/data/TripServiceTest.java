/*
 * Drives TripService under Robolectric with command broadcasts carrying "cmd" and "tid" extras,
 * and feeds it simulated GPS fixes through the shadow LocationManager. A registered receiver
 * collects the service's location and track status broadcasts into got. The test records two fixes
 * to track 7, reads them back as E6 points and checks the status broadcasts. After stopTrack, it
 * checks that a further fix leaves the log file unchanged.
 */
package com.welnolin.android.eyotrip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;
import com.welnolin.android.eyotrip.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

public class TripServiceTest extends AppTestBase {
	private static final String PKG = "com.welnolin.android.eyotrip.data.TripService.";
	private final ArrayList<Intent> got = new ArrayList<Intent>();

	private void cmd(String cmd, long tid) {
		ctx.sendBroadcast(new Intent(PKG + "command").putExtra("cmd", cmd).putExtra("tid", tid));
		// Idling the main looper delivers the queued broadcast, so the service has handled the
		// command before the test asserts anything.
		ShadowLooper.idleMainLooper();
	}

	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Scans every received intent, and later matches overwrite earlier ones, so this returns the
	 * newest one with the action, or null if there is none.
	 */
	private Intent last(String action) {
		Intent r = null;
		for (Intent i : got)
			if (i.getAction().equals(PKG + action))
				r = i;
		return r;
	}

	@Test
	public void recordsFixesAsGprmcUntilStoppedAndReportsState() {
		IntentFilter f = new IntentFilter(PKG + "LOCATION_STATUS_CHANGED");
		f.addAction(PKG + "TRACK_STATUS_CHANGED");
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f);
		String base = FileAdapter.getBasePath();
		File log = new File(base + 7 + "/Track7.log");
		log.getParentFile().mkdirs();
		Robolectric.buildService(TripService.class).create();
		ShadowLooper.idleMainLooper();

		cmd("startTrack", 7);
		fix(39.908692, 116.397477);
		// Southern and western values check that signs survive, for example -33.856784 becomes
		// -33856784 in E6.
		fix(-33.856784, -151.215297);
		ArrayList<GeoPoint> t = FileAdapter.decodeTrack(base, 7);
		assertEquals(2, t.size());
		assertEquals(39908692, t.get(0).getLatitudeE6());
		assertEquals(116397477, t.get(0).getLongitudeE6());
		assertEquals(-33856784, t.get(1).getLatitudeE6());
		assertEquals(-151215297, t.get(1).getLongitudeE6());
		Intent loc = last("LOCATION_STATUS_CHANGED");
		assertEquals(1, loc.getIntExtra("status", 0));
		assertTrue(loc.getBooleanExtra("isAccurate", false));
		assertEquals(-33.856784, loc.getDoubleExtra("lat", 0), 1e-9);
		cmd("requestStatus", 0);
		assertTrue(last("TRACK_STATUS_CHANGED").getBooleanExtra("isStart", false));

		// The log size is taken before stopping, so a fix that is still appended after stopTrack
		// would change it.
		long len = log.length();
		cmd("stopTrack", 0);
		fix(40, 117);
		assertEquals(len, log.length());
		// Clearing got leaves only the reply to the next request, and the default true makes a
		// missing extra fail.
		got.clear();
		cmd("requestStatus", 0);
		assertEquals(false, last("TRACK_STATUS_CHANGED").getBooleanExtra("isStart", true));
	}
}

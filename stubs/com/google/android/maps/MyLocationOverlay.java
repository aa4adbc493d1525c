/*
 * Stand-in for the Google Maps v1 add-on's MyLocationOverlay: takes position fixes from the
 * Android LocationManager (every enabled GPS or network provider) while enabled, keeps the last
 * one, runs the runOnFirstFix runnables at the first fix, and draws the position as a blue dot
 * through drawMyLocation.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private final MapView mapView;
	private Location lastFix = null;
	private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			lastFix = location;
			Runnable[] list = firstFixRunnables.toArray(new Runnable[firstFixRunnables.size()]);
			firstFixRunnables.clear();
			for (int i = 0; i < list.length; i++) {
				list[i].run();
			}
			mapView.invalidate();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	/** Returns true if at least one provider will send fixes. */
	public boolean enableMyLocation() {
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
				any = true;
			}
		}
		return any;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	/** The last fix as WGS84, or null before the first fix. */
	public GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	/**
	 * Runs r now if there is already a fix (and returns true), otherwise at the first fix, on the
	 * thread that delivers it (and returns false).
	 */
	public boolean runOnFirstFix(Runnable r) {
		if (lastFix != null) {
			r.run();
			return true;
		}
		firstFixRunnables.add(r);
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		if (!shadow && lastFix != null) {
			drawMyLocation(canvas, mv, lastFix, getMyLocation(), lastFix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mv, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mv.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}

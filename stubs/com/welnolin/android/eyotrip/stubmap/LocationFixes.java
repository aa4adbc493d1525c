/*
 * Not a stand-in of its own: the position fixes of the two map stand-ins' MyLocationOverlays
 * (com.google.android.maps and com.baidu.mapapi). While enabled it takes fixes from the Android
 * LocationManager (every enabled GPS or network provider), keeps the last one, runs the
 * runOnFirstFix runnables at the first fix and redraws the map view after each fix.
 */
package com.welnolin.android.eyotrip.stubmap;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

public class LocationFixes implements LocationListener {
	private final LocationManager locationManager;
	private final View mapView;
	private Location last = null;
	private final ArrayList<Runnable> firstFixRunnables = new ArrayList<Runnable>();

	public LocationFixes(Context context, View mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Returns true if at least one provider will send fixes. */
	public boolean enable() {
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
				any = true;
			}
		}
		return any;
	}

	public void disable() {
		locationManager.removeUpdates(this);
	}

	/** The last fix, or null before the first. */
	public Location last() {
		return last;
	}

	/**
	 * Runs r now if there is already a fix (and returns true), otherwise at the first fix, on the
	 * thread that delivers it (and returns false).
	 */
	public boolean runOnFirstFix(Runnable r) {
		if (last != null) {
			r.run();
			return true;
		}
		firstFixRunnables.add(r);
		return false;
	}

	public void onLocationChanged(Location location) {
		last = location;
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
}

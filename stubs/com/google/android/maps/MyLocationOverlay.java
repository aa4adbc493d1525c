/*
 * Stand-in for the Google Maps v1 add-on's MyLocationOverlay: its position fixes are the shared
 * stubmap.LocationFixes (from the Android LocationManager while enabled, the last one kept, the
 * runOnFirstFix runnables run at the first fix), and it draws the position as a blue dot through
 * drawMyLocation.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.welnolin.android.eyotrip.stubmap.LocationFixes;

public class MyLocationOverlay extends Overlay {
	private final LocationFixes fixes;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLocationOverlay(Context context, MapView mapView) {
		fixes = new LocationFixes(context, mapView);
		paint.setColor(Color.BLUE);
	}

	/** Returns true if at least one provider will send fixes. */
	public boolean enableMyLocation() {
		return fixes.enable();
	}

	public void disableMyLocation() {
		fixes.disable();
	}

	/** The last fix as WGS84, or null before the first fix. */
	public GeoPoint getMyLocation() {
		Location fix = fixes.last();
		return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	/** See LocationFixes.runOnFirstFix. */
	public boolean runOnFirstFix(Runnable r) {
		return fixes.runOnFirstFix(r);
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		Location fix = fixes.last();
		if (!shadow && fix != null) {
			drawMyLocation(canvas, mv, fix, getMyLocation(), fix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mv, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mv.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}

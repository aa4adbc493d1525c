/*
 * Stand-in for the Baidu map SDK 1.x's MyLocationOverlay: its position fixes are the shared
 * stubmap.LocationFixes (from the Android LocationManager while enabled, the last one kept, the
 * runOnFirstFix runnables run at the first fix), and it draws the position as a blue dot at
 * getMyLocation().
 */
package com.baidu.mapapi;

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

	/** The last fix in Baidu coordinates (see CoordinateConvert), or null before the first fix. */
	public GeoPoint getMyLocation() {
		Location fix = fixes.last();
		if (fix == null) {
			return null;
		}
		GeoPoint wgs84 = new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
		return CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(wgs84));
	}

	/** See LocationFixes.runOnFirstFix. */
	public boolean runOnFirstFix(Runnable r) {
		return fixes.runOnFirstFix(r);
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		if (!shadow && fixes.last() != null) {
			Point p = mv.getProjection().toPixels(getMyLocation(), null);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}
}

/*
 * Stand-in for the Baidu map SDK 1.x's Overlay: something MapView draws above the map and
 * offers taps to. The defaults draw nothing and take no tap.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was used, which stops MapView from offering it further. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

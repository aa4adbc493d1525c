/*
 * Stand-in for the Baidu map SDK 1.x's Projection: converts between GeoPoints and pixels of
 * the MapView (Baidu coordinates). MapView's own implementation is a plain Web-Mercator at the
 * current zoom level.
 */
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	/** out may be null; the filled or new Point is returned. */
	Point toPixels(GeoPoint in, Point out);
}

/*
 * Stand-in for the Google Maps v1 add-on's Projection: converts between GeoPoints and pixels of
 * the MapView. MapView's own implementation is a plain Web-Mercator at the current zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);

	/** out may be null; the filled or new Point is returned. */
	Point toPixels(GeoPoint in, Point out);
}

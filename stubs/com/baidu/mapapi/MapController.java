/*
 * Stand-in for the Baidu map SDK 1.x's MapController: moves the centre and sets the zoom of
 * its MapView. There is no animation; animateTo moves at once.
 */
package com.baidu.mapapi;

import com.welnolin.android.eyotrip.stubmap.PlainMap;

public final class MapController {
	private final MapView mapView;

	MapController(MapView mv) {
		mapView = mv;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Returns the zoom level actually set (kept within PlainMap's range). */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(PlainMap.MIN_ZOOM, Math.min(PlainMap.MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}
}

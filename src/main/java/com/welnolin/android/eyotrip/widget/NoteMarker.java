/*
 * Note marker whose point depends on the map mode. In satellite mode getPoint returns the given
 * point. Otherwise it returns the point converted by PixelConverter.gps2gg with the map's
 * fixdbfile, which is worked out on first use and cached.
 */
package com.welnolin.android.eyotrip.widget;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class NoteMarker extends OverlayItem {
	public long id;
	private GeoPoint mPoint, mPointFix = null;
	private MyMapView mv;

	public NoteMarker(MyMapView m, GeoPoint geopoint, long nid, String title, String snippet) {
		super(geopoint, title, snippet);
		mPoint = geopoint;
		mv = m;
		id = nid;
	}

	public GeoPoint getPoint() {
		GeoPoint pt;
		if (!mv.isSatellite()) {
			if (mPointFix == null) {
				mPointFix = PixelConverter.gps2gg(mv.fixdbfile, mPoint);
			}
			pt = mPointFix;
		} else {
			pt = mPoint;
		}
		return pt;
	}
}

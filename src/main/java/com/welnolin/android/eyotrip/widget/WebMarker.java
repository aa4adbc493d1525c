/*
 * Map pin that carries uid, aid and pid. getPoint returns the original point, or, while the map
 * view is in satellite mode, that point converted with PixelConverter.gg2gps using the view's
 * fixdbfile. The converted point is computed once and cached.
 */
package com.welnolin.android.eyotrip.widget;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

//用来显示在地图上的图钉
public class WebMarker extends OverlayItem {

	private MyMapView mv;
	public long uid;
	public long aid;
	public long pid;
	private GeoPoint mPointFix = null;
	private GeoPoint mPoint;

	public WebMarker(MyMapView m, GeoPoint pt, String label, String snippet,
			long uid, long aid, long pid) {
		super(pt, label, snippet);
		mPoint = pt;
		mv = m;
		this.uid = uid;
		this.aid = aid;
		this.pid = pid;
	}

	public GeoPoint getPoint() {
		if (mv.isSatellite()) {
			if (mPointFix == null) {
				mPointFix = PixelConverter.gg2gps(mv.fixdbfile, mPoint);
			}
			return mPointFix;
		} else {
			return mPoint;
		}
	}

}

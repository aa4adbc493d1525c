/*
 * Baidu map marker for a note that converts its WGS84 point to Baidu coordinates once, in the
 * constructor. getPoint returns the converted point, while the superclass is given the original.
 */
package com.welnolin.android.eyotrip.widget;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

public class NoteMarkerBaidu extends OverlayItem {
	private GeoPoint mPoint;
	public long id;

	public NoteMarkerBaidu(MapView m, GeoPoint geopoint, long nid, String title, String snippet) {
		super(geopoint, title, snippet);
		mPoint = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(geopoint));
		id = nid;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}

/*
 * Stand-in for the Baidu map SDK 1.x's CoordinateConvert: turns WGS84 or GCJ-02 points into the
 * map's own (Baidu) coordinates, packed in a Bundle that bundleDecode reads back. The stand-in
 * map draws no tiles, so its coordinates are taken to be the input ones: every point comes back
 * unchanged, which keeps markers, route and own position consistent with each other.
 */
package com.baidu.mapapi;

import android.os.Bundle;

public class CoordinateConvert {
	public static Bundle fromWgs84ToBaidu(GeoPoint p) {
		return pack(p);
	}

	public static Bundle fromGcjToBaidu(GeoPoint p) {
		return pack(p);
	}

	public static GeoPoint bundleDecode(Bundle b) {
		return new GeoPoint(b.getInt("y"), b.getInt("x"));
	}

	private static Bundle pack(GeoPoint p) {
		Bundle b = new Bundle();
		b.putInt("x", p.getLongitudeE6());
		b.putInt("y", p.getLatitudeE6());
		return b;
	}
}

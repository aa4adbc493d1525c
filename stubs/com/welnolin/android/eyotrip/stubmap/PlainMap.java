/*
 * Not a stand-in of its own: the plain map that the two map stand-ins share, that of the Google
 * Maps v1 add-on (com.google.android.maps) and that of the Baidu map SDK 1.x (com.baidu.mapapi).
 * Each SDK has its own GeoPoint, so this works in micro-degrees (E6): the Web-Mercator projection
 * of a MapView (256 px tiles, the centre in the middle of the view) and the tap test of its
 * touches (down and up without moving).
 */
package com.welnolin.android.eyotrip.stubmap;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PlainMap {
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;
	private static final double MAX_LAT = 85.05112878;

	private final View view;
	private float downX, downY;
	private boolean tapping = false;

	public PlainMap(View view) {
		this.view = view;
	}

	/** Width of the whole world in pixels at the zoom level. */
	public static double worldSize(int zoom) {
		return 256 * Math.pow(2, zoom);
	}

	/** The pixel of (latE6, lngE6) when the view shows (cLatE6, cLngE6) in its middle; out may be null. */
	public Point toPixels(int latE6, int lngE6, int cLatE6, int cLngE6, int zoom, Point out) {
		if (out == null) {
			out = new Point();
		}
		double world = worldSize(zoom);
		out.x = (int) Math.round((mercatorX(lngE6) - mercatorX(cLngE6)) * world + view.getWidth() / 2);
		out.y = (int) Math.round((mercatorY(latE6) - mercatorY(cLatE6)) * world + view.getHeight() / 2);
		return out;
	}

	/** {latE6, lngE6} at the pixel (x, y) when the view shows (cLatE6, cLngE6) in its middle. */
	public int[] fromPixels(int x, int y, int cLatE6, int cLngE6, int zoom) {
		double world = worldSize(zoom);
		double mx = mercatorX(cLngE6) + (x - view.getWidth() / 2) / world;
		double my = mercatorY(cLatE6) + (y - view.getHeight() / 2) / world;
		double lng = (mx - 0.5) * 360;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new int[] { (int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6) };
	}

	/** Longitude as a fraction of the world's width, 0 at 180W. */
	private static double mercatorX(int lngE6) {
		return lngE6 / 1E6 / 360 + 0.5;
	}

	/** Latitude as a fraction of the world's height, 0 at the top. */
	private static double mercatorY(int latE6) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latE6 / 1E6));
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	/** Follows the view's touches; true (after the view's performClick) when one ends as a tap. */
	public boolean isTap(MotionEvent event) {
		int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				tapping = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapping) {
				tapping = false;
				view.performClick();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			tapping = false;
			break;
		}
		return false;
	}
}

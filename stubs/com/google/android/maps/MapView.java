/*
 * Stand-in for the Google Maps v1 add-on's MapView: a plain view that keeps a centre, a zoom
 * level and the satellite/traffic flags, draws no map tiles, and draws its overlays in list order
 * on a blank background. Its Projection is a plain Web-Mercator at the zoom level (256 px tiles,
 * centre in the middle of the view). A tap (touch down and up without moving) is offered to the
 * overlays from the top one down through onTap(GeoPoint, MapView) until one takes it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double MAX_LAT = 85.05112878;
	private static final double EQUATOR_METERS = 40075016.686;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MIN_ZOOM;
	private boolean satellite = false;
	private boolean traffic = false;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY;
	private boolean tapping = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** This view shows no zoom controls, so there is nothing to switch. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	/** A live projection: it always uses the current centre, zoom and view size. */
	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double world = worldSize();
				out.x = (int) Math.round((mercatorX(in.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * world + getWidth() / 2);
				out.y = (int) Math.round((mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * world + getHeight() / 2);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double world = worldSize();
				double mx = mercatorX(center.getLongitudeE6()) + (x - getWidth() / 2) / world;
				double my = mercatorY(center.getLatitudeE6()) + (y - getHeight() / 2) / world;
				double lng = (mx - 0.5) * 360;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
			}

			public float metersToEquatorPixels(float meters) {
				return (float) (meters * worldSize() / EQUATOR_METERS);
			}
		};
	}

	/** Width of the whole world in pixels at the current zoom level. */
	private double worldSize() {
		return 256 * Math.pow(2, zoom);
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

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(64, 72, 64) : Color.rgb(240, 236, 228));
		Overlay[] list = overlays.toArray(new Overlay[overlays.size()]);
		for (int i = 0; i < list.length; i++) {
			list[i].draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				tapping = false;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (tapping) {
				tapping = false;
				performClick();
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				Overlay[] list = overlays.toArray(new Overlay[overlays.size()]);
				for (int i = list.length - 1; i >= 0; i--) {
					if (list[i].onTap(p, this)) {
						break;
					}
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			tapping = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
}

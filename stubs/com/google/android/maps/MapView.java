/*
 * Stand-in for the Google Maps v1 add-on's MapView: a plain view that keeps a centre, a zoom
 * level and the satellite/traffic flags, draws no map tiles, and draws its overlays in list order
 * on a blank background. Its Projection and its tap test are the shared stubmap.PlainMap's; a
 * tap is offered to the overlays from the top one down through onTap(GeoPoint, MapView) until
 * one takes it.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welnolin.android.eyotrip.stubmap.PlainMap;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final double EQUATOR_METERS = 40075016.686;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = PlainMap.MIN_ZOOM;
	private boolean satellite = false;
	private boolean traffic = false;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final PlainMap plain = new PlainMap(this);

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
				return plain.toPixels(in.getLatitudeE6(), in.getLongitudeE6(), center.getLatitudeE6(), center.getLongitudeE6(), zoom, out);
			}

			public GeoPoint fromPixels(int x, int y) {
				int[] p = plain.fromPixels(x, y, center.getLatitudeE6(), center.getLongitudeE6(), zoom);
				return new GeoPoint(p[0], p[1]);
			}

			public float metersToEquatorPixels(float meters) {
				return (float) (meters * PlainMap.worldSize(zoom) / EQUATOR_METERS);
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(64, 72, 64) : Color.rgb(240, 236, 228));
		// Each overlay is drawn once, with shadow false; the Google add-on's MapView makes a
		// shadow pass first.
		Overlay[] list = overlays.toArray(new Overlay[overlays.size()]);
		for (int i = 0; i < list.length; i++) {
			list[i].draw(canvas, this, false);
		}
	}

	/**
	 * Drags never pan the map, unlike the Google add-on's MapView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (plain.isTap(event)) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			Overlay[] list = overlays.toArray(new Overlay[overlays.size()]);
			for (int i = list.length - 1; i >= 0; i--) {
				if (list[i].onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}

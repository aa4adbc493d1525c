/*
 * Stand-in for the Baidu map SDK 1.x's ItemizedOverlay: an overlay of markers. populate()
 * reads the items through size()/createItem(i). Each item is drawn with its own marker, or the
 * default one, at item.getPoint() as read at draw time. It keeps one focused item: setFocus
 * records the item and its index (getLastFocusedIndex) first, then calls the focus-change
 * listener, then redraws the map. A tap is hit-tested against the markers' bounds at each item's
 * getPoint(), topmost item first; a hit goes to onTap(int), which focuses that item.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private Item focus = null;
	private int lastFocusedIndex = -1;
	private OnFocusChangeListener focusListener = null;
	private MapView mapView = null;

	public static interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the drawable so that its bottom centre sits on the point; returns the same drawable. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again; call it after the items changed. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		focusListener = l;
	}

	/** null clears the focus. The listener is called only when the focus changes. */
	public void setFocus(Item item) {
		if (item == focus) {
			return;
		}
		focus = item;
		if (item != null) {
			lastFocusedIndex = items.indexOf(item);
		}
		if (focusListener != null) {
			focusListener.onFocusChanged(this, item);
		}
		if (mapView != null) {
			mapView.invalidate();
		}
	}

	public Item getFocus() {
		return focus;
	}

	/** Index of the item most recently focused, or -1 if none has been. */
	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		mapView = mv;
		if (shadow) {
			return;
		}
		Projection projection = mv.getProjection();
		Point pt = new Point();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			Drawable marker = markerOf(item);
			projection.toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mv) {
		mapView = mv;
		Projection projection = mv.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pt = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), pt);
			if (markerOf(item).getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** Called for a tap on item i; focuses it. */
	protected boolean onTap(int index) {
		setFocus(items.get(index));
		return true;
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}
}

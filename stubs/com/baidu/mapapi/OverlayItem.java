/*
 * Stand-in for the Baidu map SDK 1.x's OverlayItem: one marker of an ItemizedOverlay, with
 * a point, a title, a snippet and an optional own marker drawable.
 */
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	Drawable marker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The drawable must already have its bounds set (see ItemizedOverlay.boundCenterBottom). */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}

package com.welnolin.android.eyotrip.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * The trip map's MapView. It carries the path of the fixdata2 offset database, which
 * PixelConverter and the markers use to move GPS points onto the map's shifted grid. Its own
 * getProjection is left as it is, because PixelConverter builds on it.
 */
public class MyMapView extends MapView {
	/**
	 * Public and unset until a caller assigns it.
	 */
	public String fixdbfile;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

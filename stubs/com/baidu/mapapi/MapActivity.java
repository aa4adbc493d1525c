/*
 * Stand-in for the Baidu map SDK 1.x's MapActivity: the activity base class that a screen
 * holding a MapView extends. The stand-in MapView needs no engine, so initMapActivity has
 * nothing to link.
 */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager manager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}

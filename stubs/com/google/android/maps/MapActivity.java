/*
 * Stand-in for the Google Maps v1 add-on's MapActivity: the activity base class that a screen
 * holding a MapView extends. Nothing is needed from it beyond being an Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

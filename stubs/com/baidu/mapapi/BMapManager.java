/*
 * Stand-in for the Baidu map SDK 1.x's BMapManager: the SDK's engine that an app initialises with
 * its key and starts/stops with the screen. The real key check asks Baidu's licence server, which
 * this stand-in cannot reach, so every key is refused: init answers the listener's
 * onGetPermissionState(300) at once, and the map still works as the plain stand-in renderer.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final MKLocationManager locationManager = new MKLocationManager();

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		listener.onGetPermissionState(300);
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}

	/** Nothing to start or stop: the stand-in map has no engine or network. */
	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}

	public void destroy() {
	}
}

/*
 * Stand-in for the Baidu map SDK 1.x's MKLocationManager: the SDK's location source, reached
 * through BMapManager.getLocationManager(). MyLocationOverlay takes its fixes from the Android
 * LocationManager instead, so the notify interval is accepted and not used.
 */
package com.baidu.mapapi;

public class MKLocationManager {
	MKLocationManager() {
	}

	public boolean setNotifyInternal(int maxSeconds, int minSeconds) {
		return true;
	}
}

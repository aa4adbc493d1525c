/*
 * Stand-in for the Baidu map SDK 1.x's MKGeneralListener: BMapManager's callbacks for network
 * and key (permission) errors. 300 is a refused key.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}

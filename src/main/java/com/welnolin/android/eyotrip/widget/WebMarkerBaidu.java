/*
 * Map pin that carries uid, aid and pid. The superclass keeps the point as given, while getPoint
 * returns the converted point computed once in the constructor.
 */
package com.welnolin.android.eyotrip.widget;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;

//用来显示在地图上的图钉
public class WebMarkerBaidu extends OverlayItem {

	public long uid;
	public long aid;
	public long pid;
	private GeoPoint mPoint;

	public WebMarkerBaidu(GeoPoint pt, String label, String snippet, long uid,
			long aid, long pid) {
		super(pt, label, snippet);
		// 从GCJ坐标转换为百度坐标
		this.mPoint = CoordinateConvert.bundleDecode(CoordinateConvert.fromGcjToBaidu(pt));
		this.uid = uid;
		this.aid = aid;
		this.pid = pid;
	}

	@Override
	public GeoPoint getPoint() {
		return mPoint;
	}

}

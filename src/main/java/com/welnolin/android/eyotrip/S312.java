/*
 * Shows photo locations on a Baidu map. onCreate starts a BMapManager and hands it to
 * initMapActivity before the MapView is used; onResume and onPause start and stop it, and
 * onDestroy destroys it. show loads the JSON file named in the extras and builds a new marker
 * overlay, with one marker from data or one per pl entry, then centres and zooms to fit. Opening
 * records mapEngine 2.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.widget.WebMarkerBaidu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Baidu map of the site's photos, as S307 shows them on Google: one photo (uid, aid, pid and the
 * getPhoto reply) from S305, or the photos of a trip (uid, tid and the trip reply) from S304,
 * handed over in the file jsonfile, which is deleted once read. Brought to the front again, it
 * shows the new extras. A marker opens the photo in S305 without its map button.
 */
public class S312 extends MapActivity {

	private String baidu_key = "YOUR_BAIDU_MAP_KEY";
	private BMapManager mBMapMan = null;
	private MapView mapView;
	private MapController mapController;
	private WebItemizedOverlay markers = null;

	/**
	 * Keeps its markers in its own list; addOverlay calls populate after each add so the overlay
	 * reads size and createItem again.
	 */
	public class WebItemizedOverlay extends ItemizedOverlay<WebMarkerBaidu> {
		private ArrayList<WebMarkerBaidu> items = new ArrayList<WebMarkerBaidu>();

		public WebItemizedOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
			setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
					// Focus also changes to null when onResume clears it; only a real marker
					// starts S305.
					if (newFocus != null) {
						WebMarkerBaidu wm = (WebMarkerBaidu) newFocus;
						Intent intent = new Intent(S312.this, S305.class);
						Bundle b = new Bundle();
						b.putLong("uid", wm.uid);
						b.putLong("aid", wm.aid);
						b.putLong("pid", wm.pid);
						b.putBoolean("nomap", true);
						intent.putExtras(b);
						startActivity(intent);
					}
				}
			});
		}

		public void addOverlay(WebMarkerBaidu item) {
			items.add(item);
			populate();
		}

		@Override
		protected WebMarkerBaidu createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike S307, there is no fallback to another engine if this fails.
		super.onCreate(savedInstanceState);
		EyotripApplication softApplication = (EyotripApplication) getApplication();
		softApplication.pushActiviy(S312.this);
		setContentView(R.layout.s012);
		SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPreferences.edit();
		// Storing 2 makes S304 open this screen next time, until S307 stores 1.
		editor.putInt("mapEngine", 2);
		editor.commit();

		mBMapMan = new BMapManager(this);
		// The listener only shows toasts; the screen stays open whatever it reports.
		mBMapMan.init(baidu_key, new MKGeneralListener() {

			public void onGetNetworkState(int iError) {
				Toast.makeText(S312.this.getApplicationContext(), "无法连接到网络", Toast.LENGTH_LONG).show();
			}

			public void onGetPermissionState(int iError) {
				// Only permission error 300 is shown; other codes pass silently.
				if (iError == 300) {
					Toast.makeText(S312.this.getApplicationContext(), "百度地图内部错误", Toast.LENGTH_LONG).show();
				}
			}
		});
		mBMapMan.start();
		// initMapActivity receives the started manager before the MapView is looked up and used.
		super.initMapActivity(mBMapMan);

		mapView = (MapView) findViewById(R.id.mapView);
		// Satellite view follows the same stored flag as the Google map, off by default.
		mapView.setSatellite(myPreferences.getBoolean("satellite", false));
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		// The trip controls of s007 have no use here.
		findViewById(R.id.buttonP).setVisibility(View.GONE);
		findViewById(R.id.buttonN).setVisibility(View.GONE);
		findViewById(R.id.buttonPhoto).setVisibility(View.GONE);
		findViewById(R.id.buttonNote).setVisibility(View.GONE);
		findViewById(R.id.layoutUp).setVisibility(View.GONE);
		findViewById(R.id.layoutDown).setVisibility(View.GONE);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the extras now shown.
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		Bundle b = intent.getExtras();
		long uid = b.getLong("uid", -1);
		long aid = b.getLong("aid", -1);
		long pid = b.getLong("pid", -1);
		JSONObject response = Helper.readJson(b.getString("jsonfile"));

		if (markers != null) {
			// The old overlay comes off before a new one is built, so earlier markers do not stay
			// on the map.
			mapView.getOverlays().remove(markers);
		}
		markers = new WebItemizedOverlay(getResources().getDrawable(R.drawable.m_blue));
		if (response != null) {
			// A reply with data gets a single marker with the ids from the extras. Otherwise each
			// pl entry gives its own uid (falling back to the extra), aid, and id as pid.
			JSONObject data = response.optJSONObject("data");
			if (data != null) {
				addMarker(data, uid, aid, pid);
			} else {
				JSONArray pl = response.optJSONArray("pl");
				for (int i = 0; pl != null && i < pl.length(); i++) {
					JSONObject o = pl.optJSONObject(i);
					if (o != null) {
						addMarker(o, o.optLong("uid", uid), o.optLong("aid", -1), o.optLong("id", -1));
					}
				}
			}
		}
		if (markers.size() > 0) {
			mapView.getOverlays().add(markers);
			// Centred on the chosen photo, else on the middle of all, zoomed to their span.
			int maxa = Integer.MIN_VALUE, mina = Integer.MAX_VALUE, maxn = Integer.MIN_VALUE, minn = Integer.MAX_VALUE;
			GeoPoint center = null;
			for (int i = 0; i < markers.size(); i++) {
				WebMarkerBaidu wm = markers.createItem(i);
				GeoPoint p = wm.getPoint();
				maxa = Math.max(maxa, p.getLatitudeE6());
				mina = Math.min(mina, p.getLatitudeE6());
				maxn = Math.max(maxn, p.getLongitudeE6());
				minn = Math.min(minn, p.getLongitudeE6());
				// A positive pid that matches a marker beats the midpoint; when several match, the
				// last one is used.
				if (pid > 0 && wm.pid == pid) {
					center = p;
				}
			}
			if (center == null) {
				center = new GeoPoint((maxa + mina) / 2, (maxn + minn) / 2);
			}
			mapController.setCenter(center);
			mapController.setZoom(Helper.getFitZoom(Math.max(maxa - mina, maxn - minn)));
		} else {
			// Reached when the reply was unreadable or no entry had a location.
			Toast.makeText(S312.this, "没有在地图上显示的内容", Toast.LENGTH_LONG).show();
		}
		mapView.invalidate();
	}

	private void addMarker(JSONObject o, long uid, long aid, long pid) {
		double lat = o.optDouble("lat", 0);
		double lng = o.optDouble("lng", 0);
		// A point at exactly 0,0 is taken as no location, the same test S304 uses before opening
		// the map.
		if (lat != 0 || lng != 0) {
			// Degrees times 1E6, truncated to int; e.g. 121.4737 becomes 121473700.
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			markers.addOverlay(new WebMarkerBaidu(point, o.optString("title", ""), "", uid, aid, pid));
		}
	}

	@Override
	protected void onResume() {
		// Starts the manager again before super.onResume, undoing the stop in onPause.
		mBMapMan.start();
		super.onResume();
		// A marker opened S305; clearing the focus lets the same marker be tapped again.
		if (markers != null && markers.getFocus() != null) {
			markers.setFocus(null);
		}
	}

	@Override
	protected void onPause() {
		// The manager stops while the screen is hidden and starts again in onResume.
		mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mBMapMan != null) {
			// Set to null after destroy so the released manager is not used again.
			mBMapMan.destroy();
			mBMapMan = null;
		}
		EyotripApplication softApplication = (EyotripApplication) getApplication();
		// Balances the pushActiviy call in onCreate.
		softApplication.popActiviy(this);
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}
}

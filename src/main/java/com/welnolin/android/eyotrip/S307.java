/*
 * Shows photo locations on a Google map. show reads the extras and loads the JSON file named by
 * jsonfile. It then builds a new marker overlay, with one marker from data or one per entry of pl,
 * and centres and zooms the map to fit the markers. onNewIntent runs show again, the overlay's
 * focus listener reacts to a tapped marker, and onResume clears that focus. Opening records
 * mapEngine 1, so S304 picks this screen next time.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.widget.MyMapView;
import com.welnolin.android.eyotrip.widget.WebMarker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google map of the site's photos: one photo (uid, aid, pid and the getPhoto reply) from S305, or the
 * photos of a trip (uid, tid and the trip reply) from S304, handed over in the file jsonfile, which
 * is deleted once read. Brought to the front again, it shows the new extras. A marker opens the
 * photo in S305 without its map button.
 */
public class S307 extends MapActivity {
	private MyMapView mapView;
	private MapController mapController;
	private WebItemizedOverlay markers = null;

	/**
	 * Keeps its markers in its own list; addOverlay calls populate after each add so the overlay
	 * reads size and createItem again.
	 */
	public class WebItemizedOverlay extends ItemizedOverlay<WebMarker> {
		private ArrayList<WebMarker> items = new ArrayList<WebMarker>();

		public WebItemizedOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
			setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
					// Focus also changes to null when onResume clears it; only a real marker
					// starts S305.
					if (newFocus != null) {
						WebMarker wm = (WebMarker) newFocus;
						Intent intent = new Intent(S307.this, S305.class);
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

		public void addOverlay(WebMarker item) {
			items.add(item);
			populate();
		}

		@Override
		protected WebMarker createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// As in S007: when the platform map library fails, the same extras go to S312.
		try {
			EyotripApplication softApplication = (EyotripApplication) getApplication();
			softApplication.pushActiviy(this);
			// super.onCreate runs inside the try, so a failure of the map library is caught here
			// and the same extras are sent on to S312.
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "这台手机的内置谷歌地图与系统版本不符!", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(S307.this, S312.class);
			// FORWARD_RESULT passes any result the caller asked for from this screen on to S312.
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.s007);
		SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPreferences.edit();
		// Storing 1 here makes S304 open this screen next time, until S312 stores 2.
		editor.putInt("mapEngine", 1);
		editor.commit();

		mapView = (MyMapView) findViewById(R.id.mapView);
		mapView.fixdbfile = getDatabasePath("fixdata2").getAbsolutePath();
		// Satellite view follows the stored satellite flag, off by default.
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
			// The old overlay is removed before a new one is built, so markers of an earlier photo
			// or trip do not stay on the map.
			mapView.getOverlays().remove(markers);
		}
		markers = new WebItemizedOverlay(getResources().getDrawable(R.drawable.m_blue));
		if (response != null) {
			// A reply with data gets a single marker with the ids from the extras. Otherwise each
			// pl entry supplies its own uid (falling back to the extra), aid, and id as pid.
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
				WebMarker wm = markers.createItem(i);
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
			Toast.makeText(S307.this, "没有在地图上显示的内容", Toast.LENGTH_LONG).show();
		}
		mapView.invalidate();
	}

	private void addMarker(JSONObject o, long uid, long aid, long pid) {
		double lat = o.optDouble("lat", 0);
		double lng = o.optDouble("lng", 0);
		// A point at exactly 0,0 is taken as no location, the same test S304 uses before opening
		// the map.
		if (lat != 0 || lng != 0) {
			// Degrees times 1E6, truncated to int; e.g. 31.2304 becomes 31230400.
			GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			markers.addOverlay(new WebMarker(mapView, point, o.optString("title", ""), "", uid, aid, pid));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A marker opened S305; clearing the focus lets the same marker be tapped again.
		if (markers != null && markers.getFocus() != null) {
			markers.setFocus(null);
		}
	}

	@Override
	protected void onDestroy() {
		EyotripApplication softApplication = (EyotripApplication) getApplication();
		// Balances the pushActiviy call in onCreate.
		softApplication.popActiviy(this);
		super.onDestroy();
	}

	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}
}

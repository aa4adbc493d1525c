/*
 * Shows one trip on a Baidu map. It loads the trip and its notes from DBAdapter and the recorded
 * track from FileAdapter, draws the track as a red line (RouteOverlay) and each placed note as a
 * marker (CustomItemizedOverlay). Focusing a marker, by tap or by the prev/next buttons, opens a
 * translucent panel above or below with the note text and thumbnail. When td.run is 1 it follows
 * the device location and appends broadcast fixes to the track; otherwise it fits the zoom to the
 * bounds that onCreate and createBallon gather, once onWindowFocusChanged finds a laid-out view.
 * Upload broadcasts set refflag, and the notes are reloaded at once or on the next onResume.
 */
package com.welnolin.android.eyotrip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.widget.NoteMarkerBaidu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class S012 extends MapActivity {

	static final String TAG = "S012";

	private String baidu_key = "YOUR_BAIDU_MAP_KEY";
	private String basePath;
	private long tripId;
	private String ttitle;

	/**
	 * Replaced as a whole by refresh; createBallon builds the markers and photolist from whatever
	 * list is current.
	 */
	public ArrayList<DBAdapter.NoteData> notelist = null;
	/**
	 * Rebuilt by each createBallon call from the notes whose photo is non-empty, whether or not
	 * they have a position, and handed to S005 by the photo button.
	 */
	public ArrayList<DBAdapter.NoteData> photolist = null;
	private CustomItemizedOverlay markers = null;
	private MyLocationOverlay myLocationOverlay = null;
	private RouteOverlay route;
	/**
	 * The same list object is handed to route by setPoints, so route.addPoint also grows this
	 * list.
	 */
	private ArrayList<GeoPoint> routePoints = null;
	/**
	 * Read by isRouteDisplayed, and tells the location receiver whether it must create the route
	 * overlay before adding a point.
	 */
	private boolean routadded = false;

	private RelativeLayout layoutUp;
	private RelativeLayout layoutDown;

	private BMapManager mBMapMan = null;
	private MapController mapController;
	private MapView mapView;
	private List<Overlay> mapOverlays;

	private Toast toast = null;
	private BroadcastReceiver mIntentReceiver = null;
	private boolean refflag = false; // refresh pending
	/**
	 * Set in onPause and cleared in onResume; while true the receiver leaves refflag set for
	 * onResume and skips redrawing the map.
	 */
	private boolean isPaused;

	/**
	 * Opens S005 in mode 1 with the trip id, title and the current photolist; the button is only
	 * visible when td.run is 1.
	 */
	private View.OnClickListener mTakePhotoListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(S012.this,
					S005.class);
			Bundle bundle = new Bundle();
			bundle.putString("basePath", basePath);
			bundle.putInt("mode", 1);
			bundle.putLong("tid", tripId);
			bundle.putString("ttitle", ttitle);
			bundle.putSerializable("photolist", photolist);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	// 上一个
	private View.OnClickListener mPrevListener = new View.OnClickListener() {
		public void onClick(View v) {
			markers.prev();
		}
	};
	// 下一个
	private View.OnClickListener mNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			markers.next();
		}
	};
	// 创建新的Note
	private View.OnClickListener mNewNoteListener = new View.OnClickListener() {
		// Opens S003 for a new note in this trip; hidden, like the photo button, unless td.run is
		// 1.
		public void onClick(View v) {
			Intent intent = new Intent(S012.this,
					S003.class);
			Bundle bundle = new Bundle();
			bundle.putString("basePath", basePath);
			bundle.putLong("tid", tripId);
			bundle.putString("ttitle", ttitle);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Set by onCreate when a finished trip has bounds, and consumed once by onWindowFocusChanged,
	 * because the map view has no size yet during onCreate.
	 */
	private boolean needzoom = false;
	/**
	 * Bounds in degrees start inverted (max below min), so the first point sets both ends, and
	 * maxa >= mina later tells whether any point was seen; one point at 30.5, 120.1 makes maxa =
	 * mina = 30.5.
	 */
	double maxa = -90;
	double mina = 90;
	double maxn = -180;
	double minn = 180;

	/**
	 * Finds a zoom level at which the gathered bounds fit the map view. Both corners are converted
	 * from WGS84 to Baidu coordinates, and the larger distance from the current map center to
	 * either corner gives a half-extent on each axis. A box of those half-extents around the
	 * center is projected at the current zoom to get its pixel span, and each zoom step then
	 * halves or doubles that span. The result stays between minz and 18.
	 */
	private int getFitZoom() {
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		int z = mapView.getZoomLevel();
		// Before layout the view reports zero size, and the current zoom is returned unchanged.
		if (w <= 0 || h <= 0)
			return z;

		Projection p = mapView.getProjection();
		GeoPoint c = mapView.getMapCenter();
		double ca = (float) c.getLatitudeE6() / 1000000;
		double cn = (float) c.getLongitudeE6() / 1000000;
		// minz grows by one for each halving that brings the longer view side down to 256 or
		// below; for a 1080x1920 view, 1920 → 960 → 480 → 240 takes three halvings, so minz is 4.
		int minz = 1, maxz = 18;
		int l = Math.max(w, h);
		while (l > 256) {
			l >>= 1;
			minz++;
		}

		GeoPoint p2 = CoordinateConvert.bundleDecode(CoordinateConvert
				.fromWgs84ToBaidu(new GeoPoint((int) (maxa * 1E6),
						(int) (maxn * 1E6))));
		GeoPoint p3 = CoordinateConvert.bundleDecode(CoordinateConvert
				.fromWgs84ToBaidu(new GeoPoint((int) (mina * 1E6),
						(int) (minn * 1E6))));

		// The half-extents are measured from the current center rather than from the box midpoint,
		// so the symmetric box covers both corners even when the center lies off the middle.
		double da = Math.max(
				Math.abs(ca - (float) p3.getLatitudeE6() / 1000000),
				Math.abs(ca - (float) p2.getLatitudeE6() / 1000000));
		double dn = Math.max(
				Math.abs(cn - (float) p3.getLongitudeE6() / 1000000),
				Math.abs(cn - (float) p2.getLongitudeE6() / 1000000));
		Point b1 = p.toPixels(new GeoPoint((int) ((ca - da) * 1E6),
				(int) ((cn + dn) * 1E6)), null);
		Point b2 = p.toPixels(new GeoPoint((int) ((ca + da) * 1E6),
				(int) ((cn - dn) * 1E6)), null);
		int dw = Math.abs(b1.x - b2.x);
		int dh = Math.abs(b1.y - b2.y);

		// Picks which axis drives the two loops below; the other axis is not checked afterwards.
		if (dw / w > dh / h) {
			// judge by width: zoom out until it fits, then in while half fits
			while (w <= dw) {
				// Each zoom-out step halves the span: w = 1080, dw = 4000 at z = 15 gives 2000 at
				// 14 and 1000 at 13, where it stops because 1080 > 1000.
				dw >>= 1;
				z--;
				if (z <= minz) {
					z = minz;
					break;
				}
			}
			// Comparing against half the view means zooming in stops once the span reaches half
			// the view, so it ends up between half and the whole view; in the example above 540 is
			// not above 1000, so z stays 13, while dw = 200 at z = 15 doubles to 400 at 16 and 800
			// at 17.
			w >>= 1;
			while (w > dw) {
				dw <<= 1;
				z++;
				if (z >= maxz) {
					z = maxz;
					break;
				}
			}
		} else {
			// judge by height: zoom out until it fits, then in while half fits
			while (h <= dh) {
				dh >>= 1;
				z--;
				if (z <= minz) {
					z = minz;
					break;
				}
			}
			h >>= 1;
			while (h > dh) {
				dh <<= 1;
				z++;
				if (z >= maxz) {
					z = maxz;
					break;
				}
			}
		}
		return z;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EyotripApplication softApplication = (EyotripApplication) getApplication();
		// Registers this activity with the application object; onDestroy pops it again.
		softApplication.pushActiviy(S012.this);
		setContentView(R.layout.s012);

		SharedPreferences myPreferences = getSharedPreferences("logger",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = myPreferences.edit();
		// Writes mapEngine = 2 into the shared "logger" preferences each time this screen opens.
		editor.putInt("mapEngine", 2);
		editor.commit();

		mBMapMan = new BMapManager(this);
		// The listener only shows toasts: one on any network callback, one for permission error
		// 300.
		mBMapMan.init(baidu_key, new MKGeneralListener() {

			public void onGetNetworkState(int iError) {
				Toast.makeText(S012.this.getApplicationContext(),
						"无法连接到网络", Toast.LENGTH_LONG).show();
			}

			public void onGetPermissionState(int iError) {
				if (iError == 300) {
					// 授权Key错误：
					Toast.makeText(S012.this.getApplicationContext(),
							"百度地图内部错误", Toast.LENGTH_LONG).show();
				}
			}
		});

		mBMapMan.getLocationManager().setNotifyInternal(10, 5);
		// The manager is started and passed to initMapActivity before the MapView is looked up;
		// onResume and onPause later start and stop it again.
		mBMapMan.start();

		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(mBMapMan);

		mapView = (MapView) findViewById(R.id.mapView);
		// The satellite flag is the one the options menu saves under the same preferences.
		if (myPreferences.getBoolean("satellite", false))
			mapView.setSatellite(true);
		else
			mapView.setSatellite(false);

		Bundle bundle = this.getIntent().getExtras();
		// basePath comes from FileAdapter, not from the extras; only tid, ttitle and the optional
		// id are read from the intent.
		basePath = FileAdapter.getBasePath();
		tripId = bundle.getLong("tid");
		ttitle = bundle.getString("ttitle");

		// td.run picks the mode for the rest of onCreate: 1 shows the capture buttons, zooms to
		// 16, follows the device location and listens for location broadcasts; any other value
		// fits the view to the track and notes.
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.openRead();
		DBAdapter.TripData td = dba.getTrip(tripId);
		notelist = dba.getNoteList(tripId);
		dba.close();

		layoutUp = (RelativeLayout) findViewById(R.id.layoutUp);
		// An alpha of 204 out of 255 leaves both panels about 80% opaque; they stay hidden until a
		// marker gains focus.
		layoutUp.getBackground().setAlpha(204);
		layoutUp.setVisibility(View.GONE);
		layoutDown = (RelativeLayout) findViewById(R.id.layoutDown);
		layoutDown.getBackground().setAlpha(204);
		layoutDown.setVisibility(View.GONE);

		Button btnP = (Button) findViewById(R.id.buttonP);
		Button btnN = (Button) findViewById(R.id.buttonN);
		btnP.setOnClickListener(mPrevListener);
		btnN.setOnClickListener(mNextListener);

		Button btnPhoto = (Button) findViewById(R.id.buttonPhoto);
		Button btnNote = (Button) findViewById(R.id.buttonNote);
		btnPhoto.setOnClickListener(mTakePhotoListener);
		btnNote.setOnClickListener(mNewNoteListener);
		if (td.run != 1) {
			btnPhoto.setVisibility(View.GONE);
			btnNote.setVisibility(View.GONE);
		}

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapOverlays = mapView.getOverlays();

		// Clearing first lets the route be inserted at index 0, so it is drawn beneath the markers
		// and the location overlay added later.
		mapOverlays.clear();

		// A null result skips the track; a running trip may then get its route from the first
		// location broadcast.
		routePoints = FileAdapter.decodeTrackBaidu(basePath, tripId);
		if (routePoints != null) {
			// Only a finished trip's track widens the bounds, because a running trip uses a fixed
			// zoom instead of a fitted one.
			if (td.run != 1) {
				for (GeoPoint gp : routePoints) {
					maxa = gp.getLatitudeE6() / 1E6 > maxa ? gp
							.getLatitudeE6() / 1E6 : maxa;
					mina = gp.getLatitudeE6() / 1E6 < mina ? gp
							.getLatitudeE6() / 1E6 : mina;
					maxn = gp.getLongitudeE6() / 1E6 > maxn ? gp
							.getLongitudeE6() / 1E6 : maxn;
					minn = gp.getLongitudeE6() / 1E6 < minn ? gp
							.getLongitudeE6() / 1E6 : minn;
				}
			}
			routadded = true;
			route = new RouteOverlay();
			route.setPoints(routePoints);
			mapOverlays.add(0, route);
		}
		// createBallon also widens the bounds with note coordinates, so it must run before the
		// bounds check further down.
		createBallon();

		boolean fcenter = false;
		// The optional id extra names a note to center and focus; 0 or a missing extra means none.
		long id = bundle.getLong("id");
		if (id != 0) {
			for (DBAdapter.NoteData nd : notelist) {
				if (nd.id == id) {
					// A zero latitude or longitude means the note has no position, the same rule
					// createBallon uses to skip it.
					if (nd.lat == 0 || nd.lng == 0)
						continue;
					GeoPoint p2 = CoordinateConvert.bundleDecode(CoordinateConvert
							.fromWgs84ToBaidu(new GeoPoint((int) (nd.lat * 1E6),
									(int) (nd.lng * 1E6))));
					mapController.setCenter(p2);
					// select sets the overlay focus, which triggers the focus listener and so
					// selectItem, opening the note's panel.
					markers.select(id);
					fcenter = true;
					break;
				}
			}
		}
		if (td.run == 1) {
			mapController.setZoom(16);
			// The onTap override calls the base handler but reports the tap as unhandled.
			myLocationOverlay = new MyLocationOverlay(this, mapView) {
				@Override
				public boolean onTap(GeoPoint pt, com.baidu.mapapi.MapView mapView) {
					super.onTap(pt, mapView);
					return false;
				}
			};
			if (!fcenter) {
				toast = Toast.makeText(this, "正在获取当前位置", Toast.LENGTH_LONG);
				toast.show();
				// first does no UI work itself; it posts runnable to mHandler, which was created
				// with the activity, so the toast and view changes happen on that thread.
				myLocationOverlay.runOnFirstFix(first);
			}
			mapOverlays.add(myLocationOverlay);
		} else {
			// Centers on the midpoint of the bounds: (maxa + mina) * 500000 is the midpoint times
			// 1E6, so 30.0 and 31.0 give 30500000, i.e. 30.5 degrees.
			if (maxa >= mina && maxn >= minn) {
				if (!fcenter) {
					GeoPoint p2 = CoordinateConvert.bundleDecode(CoordinateConvert
							.fromWgs84ToBaidu(new GeoPoint(
									(int) ((maxa + mina) * 500000),
									(int) ((maxn + minn) * 500000))));
					mapController.setCenter(p2);
				}
				// Zoom is set to 21 here and needzoom defers the real fit to onWindowFocusChanged,
				// when getFitZoom can measure the view.
				mapController.setZoom(21);
				needzoom = true;
			} else {
				Toast.makeText(this, "没有在地图上显示的内容", Toast.LENGTH_LONG)
						.show();
			}
		}

		// Handles three broadcasts: upload status (reload the notes), thumbnail invalidation
		// (redraw the focused panel) and, for a running trip, new location fixes.
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED"
						.equals(action)) {
					// no extras or id 0: reload the notes
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						if (bundle.getLong("id") == 0)
							refflag = true;
					} else
						refflag = true;

					// While paused, refflag stays set and onResume performs the refresh.
					if (!isPaused && refflag) {
						refresh();
					}
				} else if ("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE"
						.equals(action)) {
					// Clearing and restoring the same focus runs the focus listener again, so
					// selectItem reloads the thumbnail into the panel.
					NoteMarkerBaidu nm = markers.getFocus();
					if (nm != null) {
						markers.setFocus(null);
						markers.setFocus(nm);
					}
				} else if ("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED"
						.equals(action)) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						int status = bundle.getInt("status");
						// Only status 1 carries a position; other statuses are ignored here.
						if (status == 1) {
							GeoPoint p = new GeoPoint((int) (bundle.getDouble("lat") * 1E6),
									(int) (bundle.getDouble("lng") * 1E6));
							// The first fix builds the route overlay when no track file was found
							// in onCreate.
							if (!routadded) {
								routadded = true;
								route = new RouteOverlay();
								routePoints = new ArrayList<GeoPoint>();
								routePoints.add(p);
								route.setPoints(routePoints);
								List<Overlay> mapOverlays = mapView
										.getOverlays();
								mapOverlays.add(0, route);
							} else {
								// The point goes into the shared routePoints list; the redraw is
								// skipped while paused because onResume invalidates the map
								// anyway.
								route.addPoint(p);
								if (!isPaused)
									mapView.invalidate();
							}
						}
					}
				}
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter
				.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
		intentToReceiveFilter
				.addAction("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE");
		// The location action is only registered for a running trip, so finished trips never
		// receive fixes.
		if (td.run == 1)
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED");
		// Unregistered only in onDestroy, so broadcasts keep arriving while the activity is
		// paused.
		registerReceiver(mIntentReceiver, intentToReceiveFilter);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	private Handler mHandler = new Handler();
	// first fix
	final Runnable first = new Runnable() {
		public void run() {
			mHandler.postDelayed(runnable, 1);
		}
	};
	// move to the current location once it is known
	final Runnable runnable = new Runnable() {
		public void run() {
			// If no location is known yet, nothing happens and the runnable is not posted again,
			// so the toast runs out on its own and buttonLoc stays hidden.
			if (myLocationOverlay.getMyLocation() != null) {
				toast.cancel();
				toast = null;
				GeoPoint gp = myLocationOverlay.getMyLocation();
				mapController.animateTo(gp);

				// The location button appears only after the first fix; each tap recenters on the
				// latest known location, if any.
				ImageView btnLoc = (ImageView) findViewById(R.id.buttonLoc);
				btnLoc.setVisibility(View.VISIBLE);
				btnLoc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GeoPoint gp = myLocationOverlay.getMyLocation();
						if (gp != null)
							mapController.animateTo(gp);
					}

				});
			}
		}
	};

	/**
	 * Rebuilds the marker overlay and photolist from notelist and widens the bounds with each
	 * placed note, returning whether any marker was added. The old overlay is removed only when it
	 * has markers, because an empty overlay was never added to the map.
	 */
	private boolean createBallon() {
		if (markers != null && markers.size() > 0) {
			mapOverlays.remove(markers);
		}
		photolist = new ArrayList<DBAdapter.NoteData>();
		Drawable drawable = this.getResources().getDrawable(R.drawable.m_blue);
		Drawable highlight = this.getResources().getDrawable(R.drawable.m_yellow);

		markers = new CustomItemizedOverlay(drawable, highlight, S012.this);
		boolean has = false;
		for (DBAdapter.NoteData nd : notelist) {
			if (nd.photo != null && nd.photo.length() > 0) {
				photolist.add(nd);
			}
			if (nd.lat == 0 || nd.lng == 0)
				continue;
			GeoPoint point = new GeoPoint((int) (nd.lat * 1E6),
					(int) (nd.lng * 1E6));
			NoteMarkerBaidu overlayitem = new NoteMarkerBaidu(mapView, point,
					nd.id, nd.content, nd.photo);
			markers.addOverlay(overlayitem);
			has = true;
			// Note coordinates widen the bounds in degrees, just like the track points in
			// onCreate.
			maxa = nd.lat > maxa ? nd.lat : maxa;
			mina = nd.lat < mina ? nd.lat : mina;
			maxn = nd.lng > maxn ? nd.lng : maxn;
			minn = nd.lng < minn ? nd.lng : minn;
		}
		if (has)
			mapOverlays.add(markers);
		return has;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (needzoom) {
			mapController.setZoom(getFitZoom());
			needzoom = false;
		}
    }
	
	@Override
	protected boolean isRouteDisplayed() {
		// The map reports a route whenever a track overlay exists, from the file or from a live
		// fix.
		return routadded;
	}

	/**
	 * Remembers the focused note id (-1 for none), reloads the notes, rebuilds the markers and
	 * refocuses that note. select does nothing if the note no longer has a marker. Clearing
	 * refflag last marks the pending reload as done.
	 */
	private void refresh() {
		long id = -1;
		NoteMarkerBaidu nm = markers.getFocus();
		if (nm != null)
			id = nm.id;
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.openRead();
		notelist = dba.getNoteList(tripId);
		dba.close();

		createBallon();

		if (id >= 0)
			markers.select(id);

		refflag = false;
	}

	@Override
	protected void onResume() {
		// A reload deferred while paused is done before the map manager restarts.
		if (refflag)
			refresh();

		mBMapMan.start();
		super.onResume();
		isPaused = false;
		if (myLocationOverlay != null)
			myLocationOverlay.enableMyLocation();
		mapView.invalidate();
	}

	@Override
	protected void onPause() {
		mBMapMan.stop();
		super.onPause();
		isPaused = true;
		if (myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
	}

	@Override
	protected void onDestroy() {
		// Fields are nulled after release so a second pass cannot release them twice.
		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		EyotripApplication softApplication = (EyotripApplication) getApplication();
		softApplication.popActiviy(S012.this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added with ids 0 to 2 at indexes 0 to 2, which lets getItem(index) here and in
		// onPrepareOptionsMenu find them by position.
		menu.add(0, 0, 0, "谷歌地图");
		menu.getItem(0).setIcon(android.R.drawable.ic_menu_compass);
		if (mapView.isSatellite())
			menu.add(0, 1, 1, "普通视图");
		else
			menu.add(0, 1, 1, "卫星图");
		menu.getItem(1).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(0, 2, 2, "路况");
		menu.getItem(2).setIcon(android.R.drawable.ic_menu_directions);
		menu.getItem(2).setCheckable(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 1 switches between the two views, so its title is refreshed each time the menu
		// opens, as is the traffic check mark.
		if (mapView.isSatellite())
			menu.getItem(1).setTitle("普通视图");
		else
			menu.getItem(1).setTitle("卫星图");
		if (mapView.isTraffic())
			menu.getItem(2).setChecked(true);
		else
			menu.getItem(2).setChecked(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			boolean go = true;
			try {
				// Probing for the Google Maps class decides whether S007 can run; if it can, S007
				// opens on the same trip and focused note and this screen finishes.
				Class.forName("com.google.android.maps.MapActivity");
			} catch (Exception e) {
				go = false;
				Toast.makeText(getApplicationContext(),
						"这台手机没有内置谷歌地图!", Toast.LENGTH_LONG).show();
			}
			if (go) {
				Intent intent = new Intent(this, S007.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				Bundle bundle = new Bundle();
				bundle.putString("basePath", basePath);
				bundle.putLong("tid", tripId);
				bundle.putString("ttitle", ttitle);
				NoteMarkerBaidu nm = markers.getFocus();
				if (nm != null)
					bundle.putLong("id", nm.id);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
			break;
		case 1:
			if (!mapView.isSatellite()) {
				mapView.setSatellite(true);
			} else {
				mapView.setSatellite(false);
			}
			SharedPreferences myPreferences = getSharedPreferences("logger",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = myPreferences.edit();
			// Saved so that onCreate opens in the same view next time; traffic mode is not saved.
			editor.putBoolean("satellite", mapView.isSatellite());
			editor.commit();
			break;
		case 2:
			mapView.setTraffic(!mapView.isTraffic());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the focused note's photo in S005 mode 3. The path is basePath + tripId + separator +
	 * ttitle + separator + snippet, so "/x/", 7, "T" and "a.jpg" give "/x/7/T/a.jpg".
	 */
	public class OnImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			NoteMarkerBaidu nm = markers.getFocus();
			if (nm != null) {
				Intent intent = new Intent(S012.this,
						S005.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", basePath + tripId + File.separator
						+ ttitle + File.separator + nm.getSnippet());
				bundle.putString("basePath", basePath);
				bundle.putInt("mode", 3);
				bundle.putLong("tid", tripId);
				bundle.putString("ttitle", ttitle);
				bundle.putLong("id", nm.id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Holds the note markers in insertion order and keeps highIndex on the highlighted one (-1 for
	 * none). Focus changes, from taps, next/prev or select, all go through the focus listener,
	 * which calls selectItem or lostFocus to swap marker images and show or hide the panels.
	 */
	public class CustomItemizedOverlay 
							extends ItemizedOverlay<NoteMarkerBaidu>{

		/**
		 * Holds the markers in notelist order with unplaced notes left out; prev and next step
		 * through this order.
		 */
		private ArrayList<NoteMarkerBaidu> mapOverlays = 
													new ArrayList<NoteMarkerBaidu>();
		private int highIndex = -1;
		private Toast toast = null;

		private Drawable dMarker;
		private Drawable hMarker;
		private Context context;
		private TextView textUp;
		private TextView textDown;
		private ImageView imageUp;
		private ImageView imageDown;
		private int imageWidth;
		private int imageHeight;

		public CustomItemizedOverlay(Drawable defaultMarker,
				Drawable highlight, Context ctx) {
			// boundCenterBottom anchors each marker image at its bottom center, so the tip sits on
			// the point.
			super(boundCenterBottom(defaultMarker));
			dMarker = boundCenterBottom(defaultMarker);
			hMarker = boundCenterBottom(highlight);
			context = ctx;
			textUp = (TextView) layoutUp.findViewById(R.id.textUp);
			textDown = (TextView) layoutDown.findViewById(R.id.textDown);
			imageUp = (ImageView) layoutUp.findViewById(R.id.imageUp);
			imageDown = (ImageView) layoutDown.findViewById(R.id.imageDown);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the size of the nopic image, which then sizes both
			// thumbnail views.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(),
					R.drawable.nopic, options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			// One params object serves both images; the left margin is a tenth of the width, so a
			// 100-pixel image gets 10 pixels.
			RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
			imageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			imageLayout.setMargins(imageWidth / 10, 0, 0, 0);
			imageUp.setLayoutParams(imageLayout);
			imageDown.setLayoutParams(imageLayout);

			setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChanged(ItemizedOverlay overlay,
						OverlayItem newFocus) {
					if (newFocus != null) {
						selectItem((NoteMarkerBaidu) newFocus);
						// highIndex is updated after selectItem because selectItem uses the old
						// value to restore the previous marker's image.
						highIndex = getLastFocusedIndex();
					} else {
						lostFocus();
					}
				}

			});
		}

		/**
		 * With no focus it goes to the first marker; at the last one it only shows a toast. With
		 * three markers and highIndex 2, nothing moves. Any earlier toast is cancelled first so
		 * repeated taps don't stack.
		 */
		public void next() {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			if (size() > 0) {
				if (highIndex == -1) {
					mapController.animateTo(mapOverlays.get(0).getPoint());
					setFocus(mapOverlays.get(0));
				} else if (highIndex < size() - 1) {
					mapController.animateTo(mapOverlays.get(highIndex + 1)
							.getPoint());
					setFocus(mapOverlays.get(highIndex + 1));
				} else {
					toast = Toast.makeText(S012.this, "后面没有了", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}

		/**
		 * Mirrors next: with no focus it goes to the last marker, and at index 0 it only shows a
		 * toast.
		 */
		public void prev() {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			if (size() > 0) {
				if (highIndex == -1) {
					mapController.animateTo(mapOverlays.get(size() - 1)
							.getPoint());
					setFocus(mapOverlays.get(size() - 1));
				} else if (highIndex > 0) {
					mapController.animateTo(mapOverlays.get(highIndex - 1)
							.getPoint());
					setFocus(mapOverlays.get(highIndex - 1));
				} else {
					toast = Toast.makeText(S012.this, "前面没有了", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}

		public void selectLast() {
			if (size() > 0) {
				setFocus(mapOverlays.get(size() - 1));
			}
		}

		@Override
		protected NoteMarkerBaidu createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}

		public void select(long id) {
			for (NoteMarkerBaidu nmo : mapOverlays) {
				if (nmo.id == id) {
					setFocus(nmo);
					break;
				}
			}
		}

		/**
		 * Restores the previous marker, highlights this one and fills one panel. When the map
		 * center lies north of the point (the marker is in the lower half), the upper panel is
		 * used, otherwise the lower one, so the panel sits on the side away from the marker.
		 */
		public void selectItem(NoteMarkerBaidu item) {
			if (highIndex != -1)
				mapOverlays.get(highIndex).setMarker(dMarker); // lostFocus
			item.setMarker(hMarker);
			GeoPoint p = item.getPoint();
			GeoPoint c = mapView.getMapCenter();
			layoutUp.setVisibility(View.GONE); // lostFocus
			layoutDown.setVisibility(View.GONE); // lostFocus
			if (c.getLatitudeE6() > p.getLatitudeE6()) {
				// 显示Up，在Down lost focus
				if (item.getSnippet() != null && item.getSnippet().length() > 0) {
					// The thumbnail is loaded from the trip folder built from basePath, tripId and
					// ttitle, with the snippet as the file name.
					Helper.setSnap(S012.this, basePath + tripId
							+ File.separator + ttitle, item.getSnippet(),
							imageUp);
					imageUp.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					r.addRule(RelativeLayout.CENTER_VERTICAL);
					// Keeps the text left of the thumbnail; without a photo the text takes plain
					// wrap-content params instead.
					r.addRule(RelativeLayout.LEFT_OF, R.id.imageUp);
					textUp.setLayoutParams(r);
					imageUp.setOnClickListener(new OnImageClickListener());
				} else {
					RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					textUp.setLayoutParams(r);
					imageUp.setVisibility(View.GONE);
				}
				if (item.getTitle() != null && item.getTitle().length() != 0) {
					textUp.setText(item.getTitle());
				} else {
					// An empty title means the note has only a photo, so a placeholder is shown.
					textUp.setText("<只有照片>");
				}
				layoutUp.setVisibility(View.VISIBLE);
			} else {
				// 显示Down，在Up lost focus
				if (item.getSnippet() != null && item.getSnippet().length() > 0) {
					Helper.setSnap(S012.this, basePath + tripId
							+ File.separator + ttitle, item.getSnippet(),
							imageDown);
					imageDown.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					r.addRule(RelativeLayout.CENTER_VERTICAL);
					r.addRule(RelativeLayout.LEFT_OF, R.id.imageDown);
					textDown.setLayoutParams(r);
					imageDown.setOnClickListener(new OnImageClickListener());
				} else {
					RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					textDown.setLayoutParams(r);
					imageDown.setVisibility(View.GONE);
				}
				if (item.getTitle() != null && item.getTitle().length() != 0) {
					textDown.setText(item.getTitle());
				} else {
					textDown.setText("<只有照片>");
				}
				layoutDown.setVisibility(View.VISIBLE);
			}
		}

		public void addOverlay(NoteMarkerBaidu overlay) {
			mapOverlays.add(overlay);
			// populate runs after each add so the overlay sees the new size.
			this.populate();
		}

		/**
		 * Hides both panels and restores the default image of the highlighted marker, if any.
		 */
		public void lostFocus() {
			layoutUp.setVisibility(View.GONE);
			layoutDown.setVisibility(View.GONE);
			if (highIndex != -1) {
				mapOverlays.get(highIndex).setMarker(dMarker);
				highIndex = -1;
			}
		}
	}
	
	/**
	 * Draws the track as a red, anti-aliased 3-pixel stroke, skipping runs of points that are off
	 * screen.
	 */
	public class RouteOverlay extends Overlay {
		static final String TAG = "DrawRoutePath";

		private List<GeoPoint> points = new ArrayList<GeoPoint>();
		private final Paint paint;

		public RouteOverlay() {
			paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(3);
			paint.setAntiAlias(true);
			paint.setStrokeMiter(3);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			if (!shadow) {
				Projection projection = mapView.getProjection();
				GeoPoint centerPt = mapView.getMapCenter();
				// dx and dy are the pixel shift the WGS84-to-Baidu conversion causes at the map
				// center; each track point is projected as given and then moved by that shift, and
				// the visible box is moved the other way to match.
				GeoPoint pt = CoordinateConvert.bundleDecode(CoordinateConvert
						.fromWgs84ToBaidu(centerPt));
				Point p1 = projection.toPixels(pt, null);
				Point p2 = projection.toPixels(centerPt, null);
				int dx = p1.x - p2.x;
				int dy = p1.y - p2.y;

				Path drawingPath = new Path();
				Point pixelPoint = new Point();

				int width = canvas.getWidth();
				int height = canvas.getHeight();
				GeoPoint bottom = projection.fromPixels(width - dx, height - dy);
				GeoPoint top = projection.fromPixels(0 - dx, 0 - dy);

				// The top-left corner gives the largest latitude and smallest longitude; the
				// bottom-right gives the opposite.
				int maxLat = top.getLatitudeE6();
				int minLat = bottom.getLatitudeE6();
				int minLon = top.getLongitudeE6();
				int maxLon = bottom.getLongitudeE6();

				int pointsSize = points.size();

				boolean preOutOfBounds = true;
				boolean preWasMoveTo = true;
				// These start values are always overwritten at i == 0 before use.
				int moveToLat = Integer.MAX_VALUE;
				int moveToLon = Integer.MIN_VALUE;
				for (int i = 0; i < pointsSize; i++) {
					// Get the next lat and lon
					int pointLatInt = points.get(i).getLatitudeE6();
					int pointLonInt = points.get(i).getLongitudeE6();

					// Check if this geo point is in either view
					boolean currentOutOfBounds = pointLatInt < minLat
							|| pointLatInt > maxLat || pointLonInt < minLon
							|| pointLonInt > maxLon;

					// Remember the point as the start if it is the first one
					// or if the current point and last point were outside the view
					if (i == 0 || preOutOfBounds && currentOutOfBounds) {
						moveToLat = pointLatInt;
						moveToLon = pointLonInt;
						preWasMoveTo = true;
					} else {
						if (preWasMoveTo) {
							// Set the start point
							GeoPoint moveToGeoPoint = new GeoPoint(moveToLat,
									moveToLon);
							projection.toPixels(moveToGeoPoint, pixelPoint);
							drawingPath.moveTo(pixelPoint.x + dx, pixelPoint.y
									+ dy);
							preWasMoveTo = false;
						}
						// Add a point
						GeoPoint toGeoPoint = new GeoPoint(pointLatInt,
								pointLonInt);
						projection.toPixels(toGeoPoint, pixelPoint);
						drawingPath.lineTo(pixelPoint.x + dx, pixelPoint.y + dy);
					}
					preOutOfBounds = currentOutOfBounds;
				}

				// Draw the path
				canvas.drawPath(drawingPath, paint);
			}
		}

		/**
		 * Sets a new set of points to draw
		 * 
		 * @param newPoints
		 *            The points
		 */
		public void setPoints(ArrayList<GeoPoint> newPoints) {
			// Keeps the given list itself, so later adds through addPoint or through the caller's
			// list both appear.
			points = newPoints;
		}
		
		public void addPoint(GeoPoint p) {
			points.add(p);
		}
	}
}

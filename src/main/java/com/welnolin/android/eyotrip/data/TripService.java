package com.welnolin.android.eyotrip.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.S000;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * The trip service. Screens talk to it with the broadcast ".command" (extra cmd), and it answers
 * with LOCATION_STATUS_CHANGED for each fix and TRACK_STATUS_CHANGED for the recording state.
 * While recording, every accurate fix is appended to the trip's track file as an NMEA $GPRMC line.
 */
public class TripService extends Service {
	private static final String COMMAND = "com.welnolin.android.eyotrip.data.TripService.command";
	private static final String LOCATION_STATUS_CHANGED = "com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED";
	private static final String TRACK_STATUS_CHANGED = "com.welnolin.android.eyotrip.data.TripService.TRACK_STATUS_CHANGED";
	private final int NOTIFICATIONS_ID = 1;
	// Accuracy in metres below which a fix counts as accurate; S003 and S005 call 50 or more coarse.
	private static final float ACCURATE_LIMIT = 50;

	private BroadcastReceiver mCommandReceiver;
	private LocationManager mLocationManager;
	private boolean shown = false;
	private boolean tracking = false;
	private long trackTid = 0;
	// Wanted time between two recorded points in ms; 0 records every fix.
	private long trackInterval = 0;
	private long lastLogTime = 0;
	// Number of open screens that asked for fixes with requestOnline.
	private int onlineCount = 0;
	private boolean listening = false;
	private long listenTime = 0;
	private String listenProvider = null;

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;
			String cmd = bundle.getString("cmd");
			if ("show".equals(cmd)) {
				showNotification(getText(R.string.trip_service_started));
			} else if ("hide".equals(cmd)) {
				// The trip has ended, so its route recording ends with it.
				hideNotification();
				if (tracking) {
					stopTrack();
					sendTrackStatus();
				}
			} else if ("requestStatus".equals(cmd)) {
				sendTrackStatus();
			} else if ("startTrack".equals(cmd)) {
				// Without force a running recording is kept as it is; force switches it to the
				// given trip (a stopped trip resumed while recording was on).
				if (!tracking || bundle.getBoolean("force", false))
					startTrack(bundle.getLong("tid"));
				sendTrackStatus();
			} else if ("stopTrack".equals(cmd)) {
				if (tracking)
					stopTrack();
				sendTrackStatus();
			} else if ("requestOnline".equals(cmd)) {
				onlineCount++;
				updateListener(false);
			} else if ("requestOffline".equals(cmd)) {
				// An unmatched requestOffline never takes the count below 0.
				if (onlineCount > 0)
					onlineCount--;
				updateListener(false);
			} else if ("manualLog".equals(cmd)) {
				// A manually logged position also goes into the trip's track.
				long tid = bundle.getLong("tid");
				// latE6 and lngE6 are integer microdegrees, so 35500000 becomes 35.5.
				double lat = bundle.getInt("latE6") / 1E6;
				double lng = bundle.getInt("lngE6") / 1E6;
				// A missing tid reads as 0, and logTrack then drops the point.
				logTrack(tid, toGPRMC(System.currentTimeMillis(), lat, lng, "", "", "M"));
			}
		}
	}

	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// A fix that reports no accuracy counts as accurate.
			boolean isAccurate = !location.hasAccuracy() || location.getAccuracy() < ACCURATE_LIMIT;
			Intent intent = new Intent(LOCATION_STATUS_CHANGED);
			Bundle b = new Bundle();
			b.putInt("status", 1);
			b.putBoolean("isAccurate", isAccurate);
			b.putDouble("lat", location.getLatitude());
			b.putDouble("lng", location.getLongitude());
			b.putDouble("alt", location.hasAltitude() ? location.getAltitude() : 0);
			b.putDouble("acc", location.hasAccuracy() ? location.getAccuracy() : 0);
			intent.putExtras(b);
			sendBroadcast(intent);

			// Only accurate fixes go into the track, at most one per interval. The 1 s slack keeps
			// a fix that comes a little early from being skipped for a whole interval.
			if (tracking && isAccurate) {
				long now = SystemClock.elapsedRealtime();
				// With a 10 s interval, a fix 9000 ms after the last logged one is recorded and
				// one 8999 ms after it is not. lastLogTime of 0 means nothing has been logged
				// since start.
				if (lastLogTime == 0 || trackInterval <= 0 || now - lastLogTime >= trackInterval - 1000) {
					lastLogTime = now;
					// Speed in m/s is converted to knots: 1 m/s is 1.943844 kn, so 10 m/s is
					// written as "19.4".
					String speed = location.hasSpeed() ? String.format(Locale.US, "%.1f", location.getSpeed() * 1.943844f) : "";
					String course = location.hasBearing() ? String.format(Locale.US, "%.1f", location.getBearing()) : "";
					// A fix without its own time is stamped with the wall clock.
					long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
					logTrack(trackTid, toGPRMC(time, location.getLatitude(), location.getLongitude(), speed, course, "A"));
				}
			}
		}

		public void onProviderDisabled(String provider) {
			// When every provider in use is off, the screens are told there is no fix.
			if (listening && !isAnyProviderEnabled()) {
				Intent intent = new Intent(LOCATION_STATUS_CHANGED);
				Bundle b = new Bundle();
				b.putInt("status", 0);
				intent.putExtras(b);
				sendBroadcast(intent);
			}
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mCommandReceiver = new CommandReceiver();
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(COMMAND);
		registerReceiver(mCommandReceiver, intentToReceiveFilter);

		initSchedule();

		// A screen that started this service sent its show/requestStatus before the receiver
		// above existed, and after a boot nobody sends them, so both are answered here once.
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.openRead();
		DBAdapter.TripData td = dba.getTripRecent();
		dba.close();
		// A notification is shown only when the most recent trip has a nonzero run.
		if (td != null && td.run != 0)
			showNotification(getText(R.string.trip_service_started));
		sendTrackStatus();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After the system kills the service it is recreated, and onCreate restores the
		// notification and status.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCommandReceiver);
		if (listening) {
			mLocationManager.removeUpdates(mLocationListener);
			listening = false;
		}
		hideNotification();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void startTrack(long tid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// interval_value holds seconds; "-1" (the default) and other values not above 0 record
		// every fix.
		long interval = 0;
		try {
			// An unparsable setting leaves interval at 0, so every fix is recorded.
			interval = Long.parseLong(prefs.getString("interval", "-1")) * 1000;
		} catch (NumberFormatException e) {
		}
		trackInterval = interval > 0 ? interval : 0;
		trackTid = tid;
		tracking = true;
		// Resetting lastLogTime makes the first accurate fix after a start be recorded at once.
		lastLogTime = 0;
		// The provider and interval settings take effect each time recording starts.
		updateListener(true);
		// The notification is updated only while it is showing. Starting recording does not make
		// it appear.
		if (shown)
			showNotification(getText(R.string.trip_service_trackbegin));
	}

	private void stopTrack() {
		tracking = false;
		updateListener(false);
		if (shown)
			showNotification(getText(R.string.trip_service_trackstoped));
	}

	private void sendTrackStatus() {
		Intent intent = new Intent(TRACK_STATUS_CHANGED);
		Bundle b = new Bundle();
		b.putBoolean("isStart", tracking);
		intent.putExtras(b);
		sendBroadcast(intent);
	}

	/**
	 * Location updates run while recording or while a screen is online. An online screen gets
	 * fixes as fast as they come; recording alone asks for one per interval.
	 */
	private void updateListener(boolean restart) {
		boolean need = tracking || onlineCount > 0;
		// Any online screen lowers minTime to 0 for all providers, including while recording.
		long minTime = onlineCount > 0 ? 0 : trackInterval;
		// restart re-registers even when nothing else changed, so a changed provider setting is
		// read again. A change of minTime also re-registers.
		if (listening && (!need || restart || minTime != listenTime)) {
			mLocationManager.removeUpdates(mLocationListener);
			listening = false;
		}
		if (need && !listening) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// "1" GPS, "2" network, anything else ("3") both, as S008 stores it.
			listenProvider = prefs.getString("provider", "3");
			if (!"2".equals(listenProvider))
				requestUpdates(LocationManager.GPS_PROVIDER, minTime);
			if (!"1".equals(listenProvider))
				requestUpdates(LocationManager.NETWORK_PROVIDER, minTime);
			listening = true;
			listenTime = minTime;
		}
	}

	private void requestUpdates(String provider, long minTime) {
		try {
			// A minimum distance of 0 means only time limits the updates.
			mLocationManager.requestLocationUpdates(provider, minTime, 0, mLocationListener);
		} catch (Exception e) {
			// a device without this provider
		}
	}

	private boolean isAnyProviderEnabled() {
		boolean ret = false;
		// Only the providers chosen when listening started are checked.
		if (!"2".equals(listenProvider))
			ret |= mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!"1".equals(listenProvider))
			ret |= mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return ret;
	}

	/**
	 * Appends one line to basePath/tid/Track{tid}.log. The trip folder is made when the trip
	 * starts, so a missing folder (no SD card, deleted trip) just drops the point.
	 */
	private synchronized void logTrack(long tid, String line) {
		String basePath = FileAdapter.getBasePath();
		// A tid of 0 or less has no trip folder, so the line is dropped.
		if (TextUtils.isEmpty(basePath) || tid <= 0)
			return;
		FileWriter fw = null;
		try {
			// true opens the file for appending, so earlier points are kept.
			fw = new FileWriter(basePath + tid + File.separator + "Track" + tid + ".log", true);
			fw.write(line + "\r\n");
		} catch (IOException e) {
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * One NMEA 0183 RMC sentence: UTC time, status A, latitude ddmm.mmmmmmm N/S, longitude
	 * dddmm.mmmmmmm E/W, speed in knots, course, UTC date ddmmyy, no magnetic variation, mode
	 * (A autonomous, M manual input), and the XOR checksum of everything between $ and *.
	 */
	private static String toGPRMC(long time, double lat, double lng, String speed, String course, String mode) {
		SimpleDateFormat tf = new SimpleDateFormat("HHmmss.SSS", Locale.US);
		SimpleDateFormat df = new SimpleDateFormat("ddMMyy", Locale.US);
		tf.setTimeZone(TimeZone.getTimeZone("UTC"));
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = new Date(time);
		// The status field is always A, including for manual points marked by mode M.
		String body = "GPRMC," + tf.format(d) + ",A,"
				+ toNmeaDegree(lat, 2) + "," + (lat < 0 ? "S" : "N") + ","
				+ toNmeaDegree(lng, 3) + "," + (lng < 0 ? "W" : "E") + ","
				+ speed + "," + course + "," + df.format(d) + ",,," + mode;
		int cs = 0;
		for (int i = 0; i < body.length(); i++)
			cs ^= body.charAt(i);
		// %02X writes the checksum as two uppercase hex digits, as NMEA expects.
		return "$" + body + String.format("*%02X", cs);
	}

	/**
	 * Degrees as NMEA degrees and minutes, the minutes with 7 decimals. FileAdapter reads a point
	 * back to microdegrees by cutting off, not rounding, so the value is written one unit (1e-7
	 * minute, under 1 mm) above the fix; a point then reads back as the fix's own microdegree.
	 */
	private static String toNmeaDegree(double deg, int degDigits) {
		// Worked example: 35.5 degrees gives 35.5 * 600000000 = 21300000000, plus 1 is
		// 21300000001, so dd = 35 and m = 300000001, written as "3530.0000001". The sign is
		// dropped here and carried by the N/S or E/W letter.
		long u = Math.round(Math.abs(deg) * 600000000d) + 1;
		long dd = u / 600000000L;
		long m = u % 600000000L;
		return String.format(Locale.US, "%0" + degDigits + "d%02d.%07d", dd, m / 10000000L, m % 10000000L);
	}

	private void showNotification(CharSequence ticker) {
		Notification mN = new Notification(R.drawable.service_icon2, ticker, System.currentTimeMillis());
		// The ticker is the given text, while the body shows the current recording state.
		mN.setLatestEventInfo(this, getText(R.string.trip_service_label),
				getText(tracking ? R.string.trip_service_trackbegin : R.string.trip_service_started), getPendingIntent());
		mN.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// As a foreground service the tracker is kept alive while the trip runs.
		startForeground(NOTIFICATIONS_ID, mN);
		shown = true;
	}

	private void hideNotification() {
		if (shown) {
			// true also removes the notification.
			stopForeground(true);
			shown = false;
		}
	}

	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(getApplicationContext(), S000.class);
		// An existing S000 screen is brought to the front rather than started again.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return PendingIntent.getActivity(this, NOTIFICATIONS_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Alarms do not outlive a reboot, so every stored schedule is set again. The weekly
	 * featured-trips reminder (type 1, Friday 19:10 plus up to 40 min, local time) and the
	 * unuploaded-trip reminder (type 5, 20:00 plus up to 30 min) are added when missing;
	 * ScheduleBroadcastReceiver moves them on after each run.
	 */
	private void initSchedule() {
		ScheduleAdapter sa = new ScheduleAdapter(this);
		sa.open();
		ArrayList<ScheduleAdapter.ScheduleData> l = sa.getScheduleList();
		boolean has1 = false;
		boolean has5 = false;
		for (ScheduleAdapter.ScheduleData sd : l) {
			if (sd.type == 1)
				has1 = true;
			if (sd.type == 5)
				has5 = true;
			// A time already past makes the alarm go off at once.
			sa.addSchedule(this, sd.type, sd.dt, sd.delay, sd.uid, sd.content);
		}
		long ct = System.currentTimeMillis();
		// The offset turns lct into local wall time, so the weekday and time-of-day sums above use
		// local time. The alarm itself is still set from ct plus delta.
		long lct = ct + TimeZone.getDefault().getOffset(ct);
		Random ran = new Random(lct);
		if (!has1) {
			// time since Monday 00:00 local (the epoch was a Thursday)
			long wt = (lct + 259200000L) % 604800000L;
			// 414600000 ms is 4 d 19 h 10 min, which is Friday 19:10 counted from Monday. nextInt
			// adds up to 40 minutes. A delta of 0 or less means that moment has passed this week,
			// so the next week's is used.
			long delta = 414600000L + ran.nextInt(2400000) - wt;
			if (delta <= 0)
				delta += 604800000L;
			sa.addSchedule(this, 1, ct + delta, 10 * 60000L, 0, "");
		}
		if (!has5) {
			// 72000000 ms is 20:00 and lct % 86400000 is the time since local midnight. If 20:00
			// has already passed today, the alarm is set for tomorrow.
			long delta = 72000000L + ran.nextInt(1800000) - lct % 86400000L;
			if (delta <= 0)
				delta += 86400000L;
			sa.addSchedule(this, 5, ct + delta, 10 * 60000L, 0, "");
		}
		sa.close();
	}

	/**
	 * Starts the service only if getRunningServices does not already list it by class name.
	 */
	public static void startMe(Context ctx) {
		boolean servicerunning = false;
		String servicename = TripService.class.getName();
		ActivityManager myManager = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServices = myManager.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < mServices.size(); i++) {
			if (mServices.get(i).service.getClassName().equals(servicename)) {
				servicerunning = true;
				break;
			}
		}
		if (!servicerunning) {
			Context appctx = ctx.getApplicationContext();
			appctx.startService(new Intent(appctx, TripService.class));
		}
	}
}

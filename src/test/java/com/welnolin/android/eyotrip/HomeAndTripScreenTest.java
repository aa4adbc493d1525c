/*
 * Drives home screen S001 and trip screen S000 through clicks, broadcasts and results handed back
 * by hand. Trip rows are checked with DBAdapter.getTripRecent, and trip folders under
 * FileAdapter.getBasePath. The helpers count a user as logged in when prefs "user" holds id 1.
 * They build S001 with the package's launch intent, and they open each started screen only after
 * checking its class, then run the main looper. TripServiceState asks TripService for its
 * recording state by broadcast and reads the reply before its constructor returns.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.TripService;
import com.welnolin.android.eyotrip.data.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;

/**
 * Home screen S001 and trip screen S000, driven through their own buttons, receivers and results.
 */
public class HomeAndTripScreenTest extends AppTestBase {
	/**
	 * Only the id is stored; with it, starting a trip opens S000 directly, while without it the
	 * start button asks S040 with request 401.
	 */
	private void login() {
		ctx.getSharedPreferences("user", 0).edit().putLong("id", 1).commit();
	}

	private S001 home() {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return (S001) Robolectric.buildActivity(S001.class, launch).setup().get();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		// Work that the new screen posts to the main looper during setup has run before the caller
		// asserts anything.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private DBAdapter.TripData recent() {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		DBAdapter.TripData td = dba.getTripRecent();
		dba.close();
		return td;
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private S000 tripFromHome() {
		login();
		S001 h = home();
		h.findViewById(R.id.s000_start).performClick();
		assertTrue(h.isFinishing());
		// Starting a trip finishes S001 and starts S000 with an intent, which open checks and
		// builds.
		return open(S000.class, next(h));
	}

	@Test
	public void launcherShowsHomeStartsTripServiceAndCopiesFixdata() throws Exception {
		S001 h = home();
		assertFalse(h.isFinishing());
		assertEquals(View.VISIBLE, h.findViewById(R.id.s000_start).getVisibility());
		assertEquals(View.INVISIBLE, h.findViewById(R.id.s000_cont).getVisibility());
		assertEquals(TripService.class.getName(), shadowOf(h).getNextStartedService().getComponent().getClassName());
		File fix = ctx.getDatabasePath("fixdata2");
		// The copied fixdata2 database must be as long as the raw resource stream reports through
		// available(); the next check rules out both sizes being zero.
		assertEquals(ctx.getResources().openRawResource(R.raw.fixdata2).available(), fix.length());
		assertTrue(fix.length() > 0);
	}

	@Test
	public void homeButtonsOpenScreensAskingLoginWhereNeeded() {
		S001 h = home();
		ShadowActivity sh = shadowOf(h);
		// Each pair is a button and the request code it must start while logged out: 401 and 400
		// go to S040, and 60 opens the trip list S006 with no login.
		int[][] asks = { { R.id.s000_start, 401 }, { R.id.s000_network, 400 }, { R.id.s000_list, 60 } };
		for (int[] b : asks) {
			h.findViewById(b[0]).performClick();
			ShadowActivity.IntentForResult r = sh.getNextStartedActivityForResult();
			assertEquals(b[1], r.requestCode);
			assertEquals(b[1] == 60 ? S006.class.getName() : S040.class.getName(), r.intent.getComponent().getClassName());
		}
		h.findViewById(R.id.s000_setting).performClick();
		assertEquals(S008.class.getName(), next(h).getComponent().getClassName());
		h.findViewById(R.id.s000_explore).performClick();
		assertEquals(S301.class.getName(), next(h).getComponent().getClassName());
		sh.receiveResult(new Intent(h, S040.class), Activity.RESULT_OK, new Intent());
		// A successful S040 result is expected to make S001 start S201.
		assertEquals(S201.class.getName(), next(h).getComponent().getClassName());
	}

	@Test
	public void startingTripFromHomeOpensTripScreenWithRunningTripAndFolder() {
		S000 t = tripFromHome();
		DBAdapter.TripData td = recent();
		// A run value of 1 marks the new trip as recording; finishing later sets it to 0, and
		// resuming sets it back to 1.
		assertEquals(1, td.run);
		assertTrue(new File(FileAdapter.getBasePath() + td.id + File.separator + td.title).isDirectory());
		assertEquals(td.title, text(t, R.id.textTitlePage1));
	}

	@Test
	public void finishStopsTripContinueResumesItAndRunningTripSkipsHomeWithUploads() {
		S000 t = tripFromHome();
		long id = recent().id;
		t.findViewById(R.id.buttonFinish).performClick();
		ShadowActivity.IntentForResult r = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(140, r.requestCode);
		assertEquals(id, r.intent.getLongExtra("tid", 0));
		// Answering request 140 with RESULT_OK and the trip id stops the trip, and S000 then
		// starts S001, whose continue button reads "继续 " plus the title.
		shadowOf(t).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("tid", id));
		assertEquals(0, recent().run);
		S001 h = open(S001.class, next(t));
		TextView cont = (TextView) h.findViewById(R.id.s000_cont);
		assertEquals("继续 " + recent().title, cont.getText().toString());
		cont.performClick();
		Intent i = next(h);
		assertEquals(id, i.getLongExtra("resume", 0));
		open(S000.class, i);
		assertEquals(id, recent().id);
		assertEquals(1, recent().run);
		// Empties the queue of started services, so the checks on h2 below see only the services
		// started from then on.
		while (shadowOf(h).getNextStartedService() != null)
			;
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("tid", id);
		cv.put("title", "x");
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.addUpload(11, cv);
		dba.close();
		// With a running trip and a queued upload, S001 finishes at once and starts S000; the
		// first started service is skipped, and the second must be UploadService.
		S001 h2 = home();
		assertTrue(h2.isFinishing());
		assertEquals(S000.class.getName(), next(h2).getComponent().getClassName());
		shadowOf(h2).getNextStartedService();
		assertEquals(UploadService.class.getName(), shadowOf(h2).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void locationAndOrientationUpdatePositionAndHeading() {
		ShadowSensorManager sm = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		Sensor o = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The orientation sensor is added before S000 opens, so the screen can find it and
		// register for its events.
		sm.addSensor(o);
		S000 t = tripFromHome();
		ctx.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED")
				.putExtra("status", 1).putExtra("isAccurate", true).putExtra("lat", 39.9).putExtra("lng", 116.4)
				.putExtra("alt", 50d));
		ShadowLooper.idleMainLooper();
		assertEquals(Helper.latToString(39.9), text(t, R.id.valueLat));
		assertEquals(Helper.lngToString(116.4), text(t, R.id.valueLng));
		assertEquals(Helper.meterToString(50), text(t, R.id.valueGD));
		// 100° reads as 80° east of south (180 − 100), 200° as 20° west of south (200 − 180), and
		// 359.7° is close enough to 360 to read as due north.
		float[] degrees = { 100, 200, 359.7f };
		String[] texts = { "南偏东80度", "南偏西20度", "正北" };
		for (int i = 0; i < degrees.length; i++) {
			sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(o)
					.setValues(new float[] { degrees[i], 0, 0 }).build());
			assertEquals(texts[i], text(t, R.id.valueFX));
		}
	}

	@Test
	public void renameRenamesFolderAndTrackSwitchDrivesTripService() {
		// Creating TripService registers its command receiver, which both the track switch and
		// TripServiceState rely on.
		Robolectric.buildService(TripService.class).create();
		S000 t = tripFromHome();
		DBAdapter.TripData td = recent();
		String base = FileAdapter.getBasePath() + td.id + File.separator;
		t.findViewById(R.id.textTitlePage1).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.newname)).setText("海边");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("海边", recent().title);
		assertTrue(new File(base + "海边").isDirectory());
		// Renaming moves the trip folder: the folder with the new title exists under the trip id,
		// and the one with the old title is gone.
		assertFalse(new File(base + td.title).exists());

		View sw = t.findViewById(R.id.trackSW);
		assertTrue(sw.isEnabled());
		sw.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(((android.widget.CheckBox) sw).isChecked());
		// Each new TripServiceState sends a fresh requestStatus, so the second one reads the state
		// after the switch was turned off.
		TripServiceState s = new TripServiceState();
		assertTrue(s.isStart);
		sw.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new TripServiceState().isStart);
	}

	/** The recording state as TripService answers requestStatus. */
	private class TripServiceState extends android.content.BroadcastReceiver {
		boolean isStart;

		TripServiceState() {
			// The receiver is registered before the request is sent, so the reply is caught;
			// idling delivers it before unregistering, and isStart stays false if no reply comes.
			ctx.registerReceiver(this, new android.content.IntentFilter(
					"com.welnolin.android.eyotrip.data.TripService.TRACK_STATUS_CHANGED"));
			ctx.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.TripService.command").putExtra("cmd",
					"requestStatus"));
			ShadowLooper.idleMainLooper();
			ctx.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context c, Intent i) {
			isStart = i.getBooleanExtra("isStart", false);
		}
	}

	@Test
	public void mapButtonOpensTheTripsMapAndPagesListNotesAddedMeanwhile() {
		S000 t = tripFromHome();
		DBAdapter.TripData td = recent();
		t.findViewById(R.id.buttonMap).performClick();
		Intent i = next(t);
		assertEquals(S007.class.getName(), i.getComponent().getClassName());
		assertEquals(td.title, i.getStringExtra("ttitle"));

		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long nid = dba.addNote(td.id, "看海", "a.jpg", 39.9, 116.4);
		dba.close();
		// This upload broadcast makes S000 reload its pages. The note added meanwhile must be at
		// list position 1, and its "a.jpg" must give the photo grid one entry.
		ctx.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED"));
		ShadowLooper.idleMainLooper();
		assertEquals(nid, ((ListView) t.findViewById(R.id.noteList)).getAdapter().getItemId(1));
		assertEquals(1, ((GridView) t.findViewById(R.id.photoList)).getAdapter().getCount());
	}

	@Test
	public void deletingRunningTripFromListReturnsToHome() {
		S000 t = tripFromHome();
		DBAdapter.TripData td = recent();
		t.findViewById(R.id.buttonTripList).performClick();
		ShadowActivity.IntentForResult r = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(60, r.requestCode);
		S006 list = open(S006.class, r.intent);
		ListView lv = (ListView) list.findViewById(R.id.tripList);
		// Row 0 is the only trip; the long click sets it as the target, and context item 6 then
		// asks, in a dialog, to delete it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		list.onContextItemSelected(new RoboMenuItem(6));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(list.isFinishing());
		// Handing S006's result to S000 makes it finish and start S001, since its trip is gone.
		// The database row and the trip's folder must both be removed.
		shadowOf(t).receiveResult(r.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(t.isFinishing());
		assertEquals(S001.class.getName(), next(t).getComponent().getClassName());
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		assertNull(dba.getTrip(td.id));
		dba.close();
		assertFalse(new File(FileAdapter.getBasePath() + td.id).exists());
	}
}

/*
 * Tests S000 and the screens it starts, building each activity with Robolectric and handing
 * results back by hand. s000 starts S000 for a trip, row reads or stops a trip row, command sends
 * a TripService broadcast, list opens S006 from S000 and picks a context item, and back passes a
 * finished screen's result to its caller. The tests cover the info panel's modes and clock,
 * resuming, stopping and publishing trips through S006 and S014, the route an upload notification
 * takes through S001, S000 and S006 to S009, and note and photo actions leading to S005 and S003.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.sdk.android.api.WeiboAPI;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.TripService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** S000's info panel and track switch, the results it takes from S006, S014 and S003, its note and photo pages; S001's forwarding. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripScreenTest extends AppTestBase {
	private S000 s000(long resume) {
		// A user id of 1 is stored before S000 is built.
		ctx.getSharedPreferences("user", 0).edit().putLong("id", 1).commit();
		// The resume extra carries a trip id, or -1 when no particular trip is asked for.
		S000 t = Robolectric.buildActivity(S000.class, new Intent(ctx, S000.class).putExtra("resume", resume)).setup().get();
		ShadowLooper.idleMainLooper();
		return t;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The trip's row; with stop, it is stopped first as S000 leaves a finished trip. */
	private DBAdapter.TripData row(long tid, boolean stop) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		if (stop)
			dba.stopTrip(tid);
		// A tid of zero or less reads the most recent trip instead of a given one.
		DBAdapter.TripData td = tid > 0 ? dba.getTrip(tid) : dba.getTripRecent();
		dba.close();
		return td;
	}

	private void command(String cmd, long tid) {
		ctx.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.TripService.command").putExtra("cmd", cmd).putExtra("tid", tid));
		// The main looper runs after sending, so receivers have handled the command before the
		// caller checks its effect.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void infoPanelCyclesWhileTheServiceRecordsAndSwitchFollowsTheService() throws Exception {
		// The service is created first so that it exists when the startTrack command is broadcast.
		Robolectric.buildService(TripService.class).create();
		long tid = trip("山路");
		command("startTrack", tid);
		final S000 t = s000(tid);
		CheckBox sw = (CheckBox) t.findViewById(R.id.trackSW);
		assertTrue(sw.isEnabled() && sw.isChecked());
		View b = t.findViewById(R.id.btnCompass);
		b.performClick();
		// Each btnCompass press moves the panel to its next mode: 2 shows the elapsed seconds, 3
		// the position, 4 a reading time, and then back to 1.
		waitFor(() -> shown(t, R.id.cmode2) && text(t, R.id.valueSJ).matches("[0-9]+秒"));
		b.performClick();
		assertTrue(shown(t, R.id.cmode3d) && shown(t, R.id.textWZno2)); // recording, no fix yet
		ctx.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED").putExtra("status", 1)
				.putExtra("lat", 30.0).putExtra("lng", 120.0).putExtra("alt", 80d));
		// The fix at 30.0, 120.0 replaces the no-fix view cmode3d with cmode3, showing a one-digit
		// age in seconds.
		waitFor(() -> shown(t, R.id.cmode3) && !shown(t, R.id.cmode3d) && text(t, R.id.valueWZ).matches("定位于[0-9]秒前"));
		b.performClick();
		waitFor(() -> shown(t, R.id.cmode4) && text(t, R.id.valueGDT).matches("获取于[0-9]秒前"));
		b.performClick();
		assertTrue(shown(t, R.id.cmode1) && !shown(t, R.id.cmode4));
		command("hide", 0); // the service stops recording with the trip
		assertFalse(sw.isChecked());
	}

	/** The elapsed-time clock of the info panel stops with S000: no tick reaches its screen once it is destroyed. */
	@Test
	public void infoPanelClockStopsWhenS000IsDestroyed() throws Exception {
		ctx.getSharedPreferences("user", 0).edit().putLong("id", 1).commit();
		// The activity is built through a controller so the test can drive pause, stop and
		// destroy.
		ActivityController<S000> c = Robolectric.buildActivity(S000.class, new Intent(ctx, S000.class).putExtra("resume", trip("夜行"))).setup();
		final S000 t = c.get();
		t.findViewById(R.id.btnCompass).performClick();
		waitFor(() -> text(t, R.id.valueSJ).matches("[0-9]+秒"));
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		((TextView) t.findViewById(R.id.valueSJ)).setText("");
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals("", text(t, R.id.valueSJ));
	}

	/** Opens S006 from S000's list button and picks the menu item on that trip. */
	private S006 list(S000 t, long tid, int item) {
		t.findViewById(R.id.buttonTripList).performClick();
		ShadowActivity.IntentForResult r = shadowOf(t).getNextStartedActivityForResult();
		// 60 is the request code S000 uses when it opens the trip list.
		assertEquals(60, r.requestCode);
		S006 l = Robolectric.buildActivity(S006.class, r.intent).setup().get();
		ListView lv = (ListView) l.findViewById(R.id.tripList);
		int pos = 0;
		while (lv.getAdapter().getItemId(pos) != tid)
			pos++;
		// The long-click selects the trip for its context menu. item is the menu id then passed to
		// onContextItemSelected.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, tid);
		l.onContextItemSelected(new RoboMenuItem(item));
		return l;
	}

	private static void back(Activity to, Activity from) {
		ShadowLooper.idleMainLooper();
		assertTrue(from.isFinishing());
		// This hands from's result code and intent to to, using from's own intent as the request,
		// as onActivityResult would receive them.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tripListResumesAnotherTripThenStopsAndPublishesItThroughS014() throws Exception {
		long other = trip("旧游");
		long nid = note(other, "老街", "");
		row(other, true);
		S000 t = s000(-1);
		// The most recent trip, read after S000 starts, is the one expected to stop when the other
		// trip resumes.
		long cur = row(0, false).id;
		// On the stopped trip, menu item 2 resumes it once the dialog is confirmed. On the running
		// trip (at 615), the same item opens S014.
		S006 l = list(t, other, 2);
		// A trip changed while the list was open: its result asks for a refresh too.
		ctx.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED"));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		back(t, l);
		// The run flags swap: the current trip stops and the chosen trip runs.
		assertEquals(0, row(cur, false).run);
		assertEquals(1, row(other, false).run);
		assertEquals("旧游", text(t, R.id.textTitlePage1));
		// Position 1 of S000's note list holds the resumed trip's note.
		assertEquals(nid, ((ListView) t.findViewById(R.id.noteList)).getAdapter().getItemId(1));

		l = list(t, other, 2);
		S014 s014 = Robolectric.buildActivity(S014.class, shadowOf(l).getNextStartedActivityForResult().intent).setup().get();
		s014.findViewById(R.id.buttonStart).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Results go back in the order the screens were opened: from S014 to S006, then from S006
		// to S000.
		back(l, s014);
		back(t, l);
		assertEquals(0, row(other, false).run);
		assertEquals(1, row(other, false).upload);
		assertTrue(t.isFinishing());
		// After publishing, S000 finishes and starts S001.
		assertEquals(S001.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void uploadNotificationLeadsThroughS001AndS000ToTheTripsDetail() throws Exception {
		long done = trip("已上传");
		row(done, true);
		S000 t = s000(-1);
		// The same intent is reused at the end to start S001 a second time.
		Intent n = new Intent(ctx, S001.class).putExtra("lauch", true).putExtra("transtoS006", true).putExtra("uploadDone", done);
		S001 h = Robolectric.buildActivity(S001.class, n).setup().get();
		// With the recent trip running in S000, S001 finishes at once and forwards to S000.
		assertTrue(h.isFinishing());
		S000 t2 = Robolectric.buildActivity(S000.class, shadowOf(h).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult r = shadowOf(t2).getNextStartedActivityForResult();
		assertEquals(60, r.requestCode);
		S006 l = Robolectric.buildActivity(S006.class, r.intent).setup().get();
		Intent d = shadowOf(l).getNextStartedActivity();
		assertEquals(S009.class.getName(), d.getComponent().getClassName());
		assertEquals(done, d.getLongExtra("tid", 0));
		// S006 opens S009 for the uploaded trip with share set, so the share dialog opens by
		// itself.
		assertTrue(d.getBooleanExtra("share", false));

		// With no trip running, S001 stays and opens the list itself.
		t.findViewById(R.id.buttonFinish).performClick();
		r = shadowOf(t).getNextStartedActivityForResult();
		S014 s014 = Robolectric.buildActivity(S014.class, r.intent).setup().get();
		// Finishing the running trip through S014's "later" button leaves no trip running for the
		// second S001.
		s014.findViewById(R.id.buttonLater).performClick();
		back(t, s014);
		h = Robolectric.buildActivity(S001.class, n).setup().get();
		assertFalse(h.isFinishing());
		r = shadowOf(h).getNextStartedActivityForResult();
		assertEquals(60, r.requestCode);
		assertEquals(done, r.intent.getLongExtra("uploadDone", 0));
	}

	/**
	 * This asserts that the next started activity is S005 for this path and returns its intent for
	 * further checks.
	 */
	private static Intent s005(Activity a, String path) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(S005.class.getName(), i.getComponent().getClassName());
		assertEquals(path, i.getStringExtra("path"));
		return i;
	}

	@Test
	public void notePagesAndPhotoPageOpenS003AndS005AndTheWeiboChoiceIsPosted() throws Exception {
		WeiboAPI.posts.clear();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sinaweibo", true).commit();
		ctx.getSharedPreferences("weibo", 0).edit().putString("uid", "42").putString("token", new String(Helper.encrypt("tok"))).commit();
		long tid = trip("湖边");
		String photo = FileAdapter.getBasePath() + tid + "/湖边/a.jpg";
		jpeg(photo, 320, 240);
		long nid = note(tid, "垂柳", "a.jpg");
		S000 t = s000(tid);
		ListView notes = (ListView) t.findViewById(R.id.noteList);
		// Row 1 is built directly through the adapter so its photo view can be clicked.
		View row = notes.getAdapter().getView(1, null, notes);
		row.findViewById(R.id.imagePhoto).performClick();
		assertEquals(nid, s005(t, photo).getLongExtra("id", 0));
		GridView grid = (GridView) t.findViewById(R.id.photoList);
		grid.getAdapter().getView(0, null, grid).performClick();
		// Opening from the photo grid passes mode 3 to S005.
		assertEquals(3, s005(t, photo).getIntExtra("mode", 0));
		notes.getOnItemLongClickListener().onItemLongClick(notes, row, 1, nid);
		// Context item 1 opens the note's photo in S005, and item 3 starts S003 with request code
		// 30.
		t.onContextItemSelected(new RoboMenuItem(1));
		s005(t, photo);

		t.onContextItemSelected(new RoboMenuItem(3));
		ShadowActivity.IntentForResult r = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(30, r.requestCode);
		S003 s003 = Robolectric.buildActivity(S003.class, r.intent).setup().get();
		((CheckBox) s003.findViewById(R.id.checkSina)).setChecked(true);
		type(s003, R.id.editText, "垂柳依依");
		s003.findViewById(R.id.buttonDone).performClick();
		back(t, s003);
		waitFor(() -> WeiboAPI.posts.size() == 1);
		assertEquals("垂柳依依", WeiboAPI.posts.get(0).text);
	}
}

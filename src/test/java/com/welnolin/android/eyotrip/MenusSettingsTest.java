/*
 * Exercises settings S008, the trip list S006 with its long-press menus, and the note list S009,
 * each activity built alone with Robolectric and linked by hand: the result one activity sets is
 * handed to the one that asked through receiveResult, and started intents are read back from the
 * shadow's queue. Small helpers wrap the repeated steps: pick long-presses a row and clicks a menu
 * entry by its title, confirm presses the latest dialog's positive button, asked and next check
 * the request code or target class of the next started activity, and stopped and get write and
 * read trips through DBAdapter. Trip rows and files are checked directly after each step.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.UploadService;
import com.welnolin.android.eyotrip.stubserver.SiteServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Settings S008, the long-press menus of the trip list S006 and of a trip's notes S009, and S006's results to S000/S001. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusSettingsTest extends AppTestBase {
	/**
	 * The test context's default preferences, where S008's switches are read back.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	/**
	 * The resource id the image's drawable was created from, which tells the checked icon check_a
	 * from check_n.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void confirm() {
		// Idling the main looper lets work posted by the button run before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static IntentForResult asked(Activity a, int code) {
		// Takes the next entry from the shadow's queue of started-for-result activities, so
		// successive calls see the requests in the order they were made.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return r;
	}

	private static Intent next(Activity a, Class<?> screen) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent i) {
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Long-presses row pos of the list and picks the entry of that title from the context menu shown. */
	private static void pick(Activity a, int list, int pos, String title) {
		ListView lv = (ListView) a.findViewById(list);
		// The listener is called directly with a null view and the position also passed as id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		// Reached only when no entry has that title.
		fail(title + " not in the menu");
	}

	/** A trip that was recorded and finished. */
	private long stopped(String title) {
		long tid = trip(title);
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// Starting and then stopping leaves a trip that was recorded and has finished.
		dba.startTrip(tid);
		dba.stopTrip(tid);
		dba.close();
		return tid;
	}

	private DBAdapter.TripData get(long tid) {
		DBAdapter dba = new DBAdapter(ctx);
		// The tests expect null back here once a trip has been deleted.
		dba.openRead();
		DBAdapter.TripData td = dba.getTrip(tid);
		dba.close();
		return td;
	}

	/** Tells the screens that trips changed, as UploadService and S003 do. */
	private void tripsChanged() {
		ctx.sendBroadcast(new Intent(UploadService.UPLOAD_TRIP_STATUS_CHANGED));
		// Idling runs the receivers so lists have reloaded before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	// ---------------------------------------------------------------- S008

	@Test
	public void wifiOnlySwitchLetsUploadServicePublishOverMobileData() throws Exception {
		long uid = login("a@trip.example", "阿游").getLong("uid");
		// The active network is mobile data, so with the default wifi-only setting the upload must
		// not start.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		DBAdapter.TripData td = get(stopped("草原"));
		// Marks the trip's access level before it is queued for upload.
		td.av = 1;
		HttpAdapter.uploadStartSub(ctx, td, 0);
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// After the connectivity broadcast the service has still started no upload thread.
		assertNull(ReflectionHelpers.getField(service, "uploadThread"));

		S008 s = open(S008.class, null);
		s.findViewById(R.id.btnWifionly).performClick();
		confirm();
		// The default here is true, so the assertion passes only if false was stored.
		assertFalse(prefs.getBoolean("wifi_only", true));
		assertEquals(R.drawable.check_n, icon(s, R.id.chkWifionly));
		// Once mobile data is allowed, the queued trip must reach the site for this user.
		waitFor(() -> SiteServer.tripsOf(uid).length() == 1);
		// back on without asking, and the service stops using mobile data
		s.findViewById(R.id.btnWifionly).performClick();
		ShadowLooper.idleMainLooper();
		// The default here is false, so the assertion passes only if true was stored.
		assertTrue(prefs.getBoolean("wifi_only", false));
		assertFalse((Boolean) ReflectionHelpers.getField(service, "canupload"));
	}

	@Test
	public void qualityRemindersBackupTipsAndAbout() {
		S008 s = open(S008.class, null);
		s.findViewById(R.id.btnUpq).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// Picking the first quality entry stores the first value of upq_value and shows the first
		// short label.
		assertEquals(s.getResources().getStringArray(R.array.upq_value)[0], prefs.getString("upq", null));
		assertEquals("上传图片质量：" + s.getResources().getStringArray(R.array.upq_short)[0], text(s, R.id.textUpq));
		String[] keys = { "alarmCmt", "alarmFan", "alarmAct", "backup_photo" };
		int[] buttons = { R.id.btnAlarmCmt, R.id.btnAlarmFan, R.id.btnAlarmAct, R.id.btnBackup };
		int[] checks = { R.id.chkAlarmCmt, R.id.chkAlarmFan, R.id.chkAlarmAct, R.id.chkBackup };
		for (int i = 0; i < keys.length; i++)
			for (boolean on : new boolean[] { false, true }) {
				s.findViewById(buttons[i]).performClick();
				// The default is the opposite of the expected value, so each click must have
				// written the key; the first click of each switch is expected to turn it off and
				// the second back on, and the icon follows.
				assertEquals(keys[i], on, prefs.getBoolean(keys[i], !on));
				assertEquals(on ? R.drawable.check_a : R.drawable.check_n, icon(s, checks[i]));
			}
		ViewGroup root = (ViewGroup) s.getWindow().getDecorView();
		int views = root.getChildCount();
		s.findViewById(R.id.btnTip).performClick();
		// The tip is added as one more view in the window's decor view, not as a dialog.
		assertEquals(views + 1, root.getChildCount());
		s.findViewById(R.id.btnAbout).performClick();
		next(s, S044.class);
	}

	@Test
	public void portraitFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
		long uid = login("a@trip.example", "阿游").getLong("uid");
		// MediaStand is registered under the MediaStore authority so the picked content URI has a
		// provider behind it.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		S008 s = open(S008.class, null);
		s.findViewById(R.id.btnPortrait).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 手机相册
		// Request codes: 998 for the gallery, 997 for the crop, 999 for the camera.
		IntentForResult pick = asked(s, 998);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = asked(s, 997);
		assertEquals(picked, crop.intent.getData());
		Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The upload runs off the main thread, so the test waits for the success toast.
		waitFor(() -> "头像设置成功".equals(ShadowToast.getTextOfLatestToast()));
		SharedPreferences user = ctx.getSharedPreferences("user", 0);
		String cache = FileAdapter.getCachePath(), large = user.getString("portrait_l", "");
		// The large portrait's file name is uid, an underscore, digits and _l.jpg.
		assertTrue(large, large.matches(uid + "_\\d+_l.jpg")); // named by the site's reply
		assertTrue(new File(cache + user.getString("portrait_s", "")).exists());
		assertEquals(View.VISIBLE, s.findViewById(R.id.imagePortrait).getVisibility());

		s.findViewById(R.id.btnPortrait).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相机拍摄
		// The camera returns no data; the crop that follows is asked for the file the screen chose
		// for the shot.
		shadowOf(s).receiveResult(asked(s, 999).intent, Activity.RESULT_OK, null);
		crop = asked(s, 997);
		String shot = crop.intent.getData().getPath();
		jpeg(shot, 200, 200);
		// a crop that brings back no picture reports the error, frees the screen and drops the shot
		shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
		waitFor(() -> Helper.getError(998).equals(ShadowToast.getTextOfLatestToast()));
		// The failed shot is deleted and the earlier portrait stays recorded.
		assertFalse(new File(shot).exists());
		assertEquals(large, user.getString("portrait_l", ""));
		s.findViewById(R.id.buttonBack).performClick();
		assertTrue(s.isFinishing());
	}

	/** The camera's shot reaches the crop although S008 was recreated while the camera was in front. */
	@Test
	public void cameraShotOutlivesARecreatedSettingsScreen() throws Exception {
		login("a@trip.example", "阿游");
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		ActivityController<S008> c = Robolectric.buildActivity(S008.class).setup();
		c.get().findViewById(R.id.btnPortrait).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相机拍摄
		asked(c.get(), 999);
		// Takes the first file in the cache as the shot, which holds only while the cache contains
		// nothing else.
		String shot = new File(FileAdapter.getCachePath()).listFiles()[0].getPath(); // the camera's target
		jpeg(shot, 200, 200);
		// The camera result reaches a new instance, so the shot's path has to survive the
		// recreation for the crop to point at it.
		c.recreate();
		c.get().onActivityResult(999, Activity.RESULT_OK, null);
		assertEquals(shot, asked(c.get(), 997).intent.getData().getPath());
		assertTrue(new File(shot).exists());
	}

	@Test
	public void loginFromLoggedOutSettingsShowsTheAccount() throws Exception {
		S008 s = open(S008.class, null);
		// Logged out, the account section is hidden.
		assertEquals(View.GONE, s.findViewById(R.id.catAccount).getVisibility());
		s.findViewById(R.id.btnLogin).performClick();
		IntentForResult r = asked(s, 400);
		assertEquals(S040.class.getName(), r.intent.getComponent().getClassName());
		// The login happens in the test itself; S040 is never run, only its result is delivered.
		login("a@trip.example", "阿游");
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, s.findViewById(R.id.catAccount2).getVisibility());
		assertEquals("帐号：阿游", text(s, R.id.textAccount));
	}

	// ---------------------------------------------------------------- S006

	@Test
	public void resumingAStoppedTripFromHomeLogsInFirstAndRestartsIt() throws Exception {
		long tid = stopped("古镇");
		S001 home = open(S001.class, null);
		home.findViewById(R.id.s000_list).performClick();
		// The home screen opens the trip list with request 60; the list's own result is later
		// handed back to home by hand.
		IntentForResult toList = asked(home, 60);
		S006 a = open(S006.class, toList.intent);
		pick(a, R.id.tripList, 0, "继续旅行");
		// Resuming while logged out first asks for a login with request 401; once it returns OK,
		// the list closes.
		IntentForResult toLogin = asked(a, 401);
		login("a@trip.example", "阿游");
		shadowOf(a).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		shadowOf(home).receiveResult(toList.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		S000 t = open(S000.class, next(home, S000.class));
		// The trip runs again and S000 shows its title.
		assertEquals(1, get(tid).run);
		assertEquals("古镇", text(t, R.id.textTitlePage1));
	}

	/** The trip list that S000's button opens for result 60, answered back to S000 when it closes. */
	private S006 listOf(S000 t, int pos, String entry) {
		t.findViewById(R.id.buttonTripList).performClick();
		IntentForResult r = asked(t, 60);
		S006 a = open(S006.class, r.intent);
		pick(a, R.id.tripList, pos, entry);
		// Resuming asks for confirmation; finishing instead opens S014 with request 140, whose
		// "later" result is passed back to the list before the list's own result goes to S000.
		if (entry.equals("继续旅行"))
			confirm();
		if (entry.equals("结束旅行")) {
			IntentForResult f = asked(a, 140);
			S014 s014 = open(S014.class, f.intent);
			s014.findViewById(R.id.buttonLater).performClick();
			shadowOf(a).receiveResult(f.intent, shadowOf(s014).getResultCode(), shadowOf(s014).getResultIntent());
		}
		assertTrue(a.isFinishing());
		shadowOf(t).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		return a;
	}

	@Test
	public void resumingAnotherTripOrFinishingFromS000sList() {
		long old = stopped("古镇");
		S000 t = open(S000.class, null);
		// Opening S000 left trip old + 1 running, so the stopped trip sits in row 1 under it.
		long cur = old + 1;
		assertEquals(1, get(cur).run);
		listOf(t, 1, "继续旅行");
		// Resuming moves the running state from the new trip to the old one and S000 stays open on
		// it.
		assertEquals(0, get(cur).run);
		assertEquals(1, get(old).run);
		assertEquals("古镇", text(t, R.id.textTitlePage1));
		assertFalse(t.isFinishing());

		listOf(t, 1, "结束旅行"); // the resumed trip, below the newer one
		assertEquals(0, get(old).run);
		// Finishing the running trip closes S000 and starts S001.
		assertTrue(t.isFinishing());
		next(t, S001.class);
	}

	@Test
	public void publishAndRepublishFromTheList() throws Exception {
		long tid = stopped("古镇");
		S006 a = open(S006.class, null);
		pick(a, R.id.tripList, 0, "发布");
		// Publishing while logged out asks for a login with request 403, then a confirmation.
		IntentForResult r = asked(a, 403);
		long uid = login("a@trip.example", "阿游").getLong("uid");
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		confirm();
		assertEquals(1, get(tid).upload);

		// published meanwhile; republished at another access level as a new trip
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// Emptying the upload queue and recording the trip as uploaded makes the row look
		// published, which is what offers 重新发布.
		dba.getAndDelRemainUpload(0);
		dba.doneUploadTrip(tid, uid, 501L, 3);
		dba.close();
		tripsChanged();
		pick(a, R.id.tripList, 0, "重新发布");
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonChange).performClick();
		// Choosing entry 2 republishes as a new trip: the remote id is reset to 0 and the queued
		// row's content carries av=3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 家人和朋友
		assertEquals(0, get(tid).rtid);
		assertEquals(1, get(tid).upload);
		dba.openRead();
		String row = dba.getUploadOne().content;
		dba.close();
		assertTrue(row, row.contains("av=3"));
	}

	/** A reload of the list under a confirmation (a new trip on top): the trip named in it is resumed or deleted. */
	@Test
	public void confirmationsKeepTheirTripWhenTheListReloads() {
		long old = stopped("古镇"), cur = trip("草原");
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.startTrip(cur);
		dba.close();
		S006 a = open(S006.class, null);
		pick(a, R.id.tripList, 1, "继续旅行");
		// A newer trip added while the dialog is open shifts the rows; the confirmation must still
		// act on the trip that was picked.
		stopped("雪山");
		tripsChanged();
		confirm();
		assertEquals(old, shadowOf(a).getResultIntent().getLongExtra("resume", 0));

		S006 b = open(S006.class, null);
		// Row 2 is the old stopped trip; after a further reload, only it is deleted, the running
		// trip keeps running and the list stays open.
		pick(b, R.id.tripList, 2, "删除");
		stopped("雪原");
		tripsChanged();
		confirm();
		assertNull(get(old));
		assertEquals(1, get(cur).run);
		assertFalse(b.isFinishing());
	}

	@Test
	public void menuOfAStoppedTripWhileS000RunsAndTheRefreshResult() throws Exception {
		long gone = stopped("草原");
		// S000 opens with a new running trip on top, so the stopped trip is row 1 throughout this
		// test.
		S000 t = open(S000.class, null);
		t.findViewById(R.id.buttonTripList).performClick();
		IntentForResult r = asked(t, 60);
		S006 a = open(S006.class, r.intent);
		pick(a, R.id.tripList, 1, "地图");
		assertEquals(gone, next(a, S007.class).getLongExtra("tid", 0));
		pick(a, R.id.tripList, 1, "照片");
		assertEquals(gone, next(a, S004.class).getLongExtra("tid", 0));
		// The login entry is offered while logged out and opens S040; after the login, the same
		// row offers sharing.
		pick(a, R.id.tripList, 1, "登录");
		next(a, S040.class);
		login("a@trip.example", "阿游");
		pick(a, R.id.tripList, 1, "分享");
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		pick(a, R.id.tripList, 1, "删除");
		confirm();
		assertNull(get(gone));
		// Deleting removes both the trip row and its directory, leaving only the running trip in
		// the list.
		assertFalse(new File(FileAdapter.getBasePath() + gone).exists());
		assertEquals(1, ((ListView) a.findViewById(R.id.tripList)).getAdapter().getCount());
		assertFalse(a.isFinishing());
		// a reload of the list asks S000 to refresh as well
		long nid = note(gone + 1, "出发", null);
		tripsChanged();
		a.findViewById(R.id.buttonBack).performClick();
		assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("refresh", 0));
		shadowOf(t).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertFalse(t.isFinishing());
		assertEquals(nid, ((ListView) t.findViewById(R.id.noteList)).getAdapter().getItemId(1));
	}

	// ---------------------------------------------------------------- S009

	/** Trip 江南 with a located note with photo a.jpg; returns the note's id. */
	private long located(long tid) throws Exception {
		// The photo is written under the directory named by the trip title, and the note names it
		// as a.jpg.
		jpeg(FileAdapter.getBasePath() + tid + "/江南/a.jpg", 64, 48);
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long nid = dba.addNote(tid, "小桥", "a.jpg", 30.2, 120.1);
		dba.close();
		return nid;
	}

	@Test
	public void noteMenuShowsOnMapPhotoLoginAndEditsInS003() throws Exception {
		long tid = stopped("江南"), nid = located(tid);
		ActivityController<S009> c = Robolectric.buildActivity(S009.class, new Intent().putExtra("tid", tid).putExtra("ttitle", "江南")).setup();
		S009 s = c.get();
		// Row 1 is the note; row 0 of this list is a header.
		pick(s, R.id.noteList, 1, "在地图上显示");
		assertEquals(nid, next(s, S007.class).getLongExtra("id", 0));
		pick(s, R.id.noteList, 1, "查看照片");
		Intent i = next(s, S005.class);
		assertEquals(FileAdapter.getBasePath() + tid + "/江南/a.jpg", i.getStringExtra("path"));
		// A photo opened from a note has mode 3 and carries the note's id.
		assertEquals(3, i.getIntExtra("mode", 0));
		assertEquals(nid, i.getLongExtra("id", 0));

		pick(s, R.id.noteList, 1, "编辑");
		i = next(s, S003.class);
		// S009 is paused while S003 edits, and after resume its row shows the new text under the
		// same note id.
		c.pause();
		S003 edit = open(S003.class, i);
		assertEquals("小桥", text(edit, R.id.editText));
		type(edit, R.id.editText, "小桥流水");
		edit.findViewById(R.id.buttonDone).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());
		c.resume();
		DBAdapter.NoteData nd = (DBAdapter.NoteData) ((ListView) s.findViewById(R.id.noteList)).getAdapter().getItem(1);
		assertEquals(nid, nd.id);
		assertEquals("小桥流水", nd.content);
	}

	@Test
	public void renamingTheTripAndDeletingANoteInS009ReachTheTripList() throws Exception {
		long tid = stopped("江南");
		located(tid);
		long keep = note(tid, "流水", null);
		ActivityController<S006> list = Robolectric.buildActivity(S006.class).setup();
		ListView trips = (ListView) list.get().findViewById(R.id.tripList);
		// Clicking the first row of the list opens S009 for that trip.
		trips.getAdapter().getView(0, null, trips).performClick();
		S009 s = Robolectric.buildActivity(S009.class, next(list.get(), S009.class)).setup().get();
		s.findViewById(R.id.textTitle).performClick();
		TextView name = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.newname);
		assertEquals("江南", name.getText().toString());
		name.setText("水乡");
		confirm();
		assertEquals("水乡", get(tid).title);
		assertEquals("水乡", text(s, R.id.textTitle));
		String dir = FileAdapter.getBasePath() + tid;
		// Renaming moves the trip's photo directory to the new title and the still resumed list
		// shows the new title at once.
		assertTrue(new File(dir + "/水乡/a.jpg").exists());
		assertFalse(new File(dir + "/江南").exists());
		assertEquals("水乡", ((DBAdapter.TripData) trips.getAdapter().getItem(0)).title);

		// With the list paused, the deletion has to reach it when it resumes.
		list.pause();
		pick(s, R.id.noteList, 1, "删除");
		confirm();
		// Deleting a note removes its photo file as well.
		assertFalse(new File(dir + "/水乡/a.jpg").exists());
		ListView notes = (ListView) s.findViewById(R.id.noteList);
		assertEquals(keep, notes.getAdapter().getItemId(1));
		assertEquals(3, notes.getAdapter().getCount()); // header, one note, spacer
		list.resume();
		// After resume the list's row shows the note count of one.
		assertEquals("1条游记", ((TextView) trips.getAdapter().getView(0, null, trips).findViewById(R.id.textCount)).getText().toString());
	}
}

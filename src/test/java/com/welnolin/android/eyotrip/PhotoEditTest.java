/*
 * Covers S005 reached from S004's grid and from S003's edit flows, and S003's sharing of a note.
 * setUp clears WeiboAPI.posts and registers MediaStand as the media store provider. It also
 * creates a trip whose folder holds two 400x300 JPEGs, a.jpg and b.jpg, so every test starts with
 * files but no notes. Tests drive activities by clicking views, and each child's result is handed
 * back to its parent by hand with receiveResult, since the activities are built separately.
 * Outcomes are read from the photo files' sizes and pixels, from note and update rows in the
 * database, and from the posts WeiboAPI records.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.weibo.sdk.android.api.WeiboAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** S005's browse buttons and its mode 2 for S003, S003 editing a note, S004's grid opening S005. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest extends AppTestBase {
	/**
	 * The trip made in setUp and its folder path, ending in a separator, are shared by the tests
	 * and by update().
	 */
	private long tid;
	private String dir;

	@Before
	public void setUp() throws Exception {
		WeiboAPI.posts.clear();
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		tid = trip("黄山");
		dir = FileAdapter.getBasePath() + tid + "/黄山/";
		jpeg(dir + "a.jpg", 400, 300);
		jpeg(dir + "b.jpg", 400, 300);
	}

	@Test
	public void photoTappedInS004IsRotatedFilteredAndSoftGlowedInS005() throws Exception {
		note(tid, "云海", "a.jpg");
		long nid = note(tid, null, "b.jpg");
		// The note is marked uploaded, so a later change to its photo shows up as a pending
		// update.
		uploaded(nid);
		S004 s004 = Robolectric.buildActivity(S004.class, new Intent(ctx, S004.class).putExtra("tid", tid).putExtra("ttitle", "黄山")).setup().get();
		GridView grid = (GridView) s004.findViewById(R.id.photoList);
		// Grid position 1 is b.jpg's note, the second one added.
		grid.getAdapter().getView(1, null, grid).performClick();
		final S005 s = s005(shadowOf(s004).getNextStartedActivity());
		assertEquals(nid, ((Gallery) s.findViewById(R.id.gallery)).getSelectedItemId());
		int before = BitmapFactory.decodeFile(dir + "b.jpg").getPixel(200, 150);

		s.findViewById(R.id.buttonProcess).performClick();
		s.findViewById(R.id.rotateLeft).performClick();
		s.findViewById(R.id.btnProcessFJ).performClick();
		s.findViewById(R.id.buttonDone).performClick();
		ShadowLooper.idleMainLooper();
		// Turning left makes the 400x300 picture 300x400, so its width is 300.
		assertEquals(300, BitmapFactory.decodeFile(dir + "b.jpg").getWidth());
		// After the turn the pixel is read at (150,200), the centre of 300x400. The assignment
		// inside the call evaluates the old value first, then keeps the new value for the next
		// comparison.
		assertNotEquals(before, before = BitmapFactory.decodeFile(dir + "b.jpg").getPixel(150, 200));
		// A pending update of type 7 is found for this note.
		assertEquals(7, update(nid));

		s.findViewById(R.id.buttonProcess).performClick();
		s.findViewById(R.id.btnProcessSM).performClick();
		waitFor(() -> com.imageFilters.ImageCache.get("SM") != null);
		s.findViewById(R.id.buttonDone).performClick();
		waitFor(() -> s.findViewById(R.id.processing).getVisibility() == View.GONE);
		assertNotEquals(before, BitmapFactory.decodeFile(dir + "b.jpg").getPixel(150, 200));
	}

	@Test
	public void browseButtonsOpenMapAndNoteAndShare() throws Exception {
		// a trip without photos: the buttons have nothing to act on
		S005 empty = s005(new Intent(ctx, S005.class).putExtra("tid", tid).putExtra("ttitle", "黄山"));
		// Each button clicked on an empty S005 must be harmless, and the gallery is still visible
		// afterwards.
		for (int id : new int[] { R.id.buttonProcess, R.id.buttonMap, R.id.buttonNote, R.id.buttonShare })
			empty.findViewById(id).performClick();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.gallery).getVisibility());
		bindWeibo();
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// The note has coordinates, so the map button has a point to open.
		long nid = dba.addNote(tid, "云海", "a.jpg", 30.13, 118.16);
		dba.close();
		S005 s = s005(new Intent(ctx, S005.class).putExtra("tid", tid).putExtra("ttitle", "黄山").putExtra("id", nid));
		s.findViewById(R.id.buttonMap).performClick();
		Intent map = shadowOf(s).getNextStartedActivity();
		assertEquals(S007.class.getName(), map.getComponent().getClassName());
		assertEquals(nid, map.getLongExtra("id", 0));

		s.findViewById(R.id.buttonNote).performClick();
		IntentForResult ir = shadowOf(s).getNextStartedActivityForResult();
		S003 s003 = Robolectric.buildActivity(S003.class, ir.intent).setup().get();
		// S003 opened from S005's note button keeps the photo fixed, so its image button is not
		// clickable.
		assertFalse(s003.findViewById(R.id.buttonImage).isClickable());
		s003.findViewById(R.id.textSina).performClick();
		s003.findViewById(R.id.buttonDone).performClick();
		// S003's code and result intent are passed to S005 as its activity result; only after that
		// does the post with the note's text appear.
		shadowOf(s).receiveResult(ir.intent, shadowOf(s003).getResultCode(), shadowOf(s003).getResultIntent());
		waitFor(() -> WeiboAPI.posts.size() == 1);
		assertEquals("云海", WeiboAPI.posts.get(0).text);

		s.findViewById(R.id.buttonShare).performClick();
		// Item 0 of the share dialog posts again, so the list of posts grows to two.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WeiboAPI.posts.size() == 2);
	}

	/** S000 → S003 edit: a photo taken (1001) and turned in S005 (1003), new text, shared back through S000. */
	@Test
	public void noteEditedFromS000GetsTextAndPhotoAndIsShared() throws Exception {
		bindWeibo();
		long nid = note(tid, "松树", null);
		S000 s000 = Robolectric.buildActivity(S000.class, new Intent(ctx, S000.class).putExtra("resume", tid)).setup().get();
		ListView list = (ListView) s000.findViewById(R.id.noteList);
		// A long click on row 1 followed by context item 3 opens S003 to edit that note for a
		// result.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		s000.onContextItemSelected(new RoboMenuItem(3));
		IntentForResult ir = shadowOf(s000).getNextStartedActivityForResult();
		S003 s003 = Robolectric.buildActivity(S003.class, ir.intent).setup().get();
		// camera() returns S003's request to S005 for the new shot.
		IntentForResult edit = camera(s003);
		S005 s005 = s005(edit.intent);
		s005.findViewById(R.id.rotateRight).performClick();
		s005.findViewById(R.id.buttonDone).performClick();
		ShadowLooper.idleMainLooper();
		// S005's result goes back to S003 by hand.
		shadowOf(s003).receiveResult(edit.intent, shadowOf(s005).getResultCode(), shadowOf(s005).getResultIntent());
		type(s003, R.id.editText, "迎客松");
		s003.findViewById(R.id.imageSina).performClick();
		s003.findViewById(R.id.buttonDone).performClick();
		ShadowLooper.idleMainLooper();

		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		DBAdapter.NoteData nd = dba.getNote(nid);
		dba.close();
		assertEquals("迎客松", nd.content);
		// The saved photo, found through the note's stored name, is 300 wide after the right turn.
		assertEquals(300, BitmapFactory.decodeFile(dir + nd.photo).getWidth());
		// The post happens only once S000 receives S003's result, so the wait comes after this.
		shadowOf(s000).receiveResult(ir.intent, shadowOf(s003).getResultCode(), shadowOf(s003).getResultIntent());
		waitFor(() -> WeiboAPI.posts.size() == 1);
		assertEquals("迎客松", WeiboAPI.posts.get(0).text);
	}

	/** S003 on a note with a photo: S005 (1002) makes it grey and the change is queued for the site. */
	@Test
	public void notePhotoFilteredInS005Mode2QueuesUpdate() throws Exception {
		long nid = note(tid, "日出", "b.jpg");
		uploaded(nid);
		Intent e = new Intent(ctx, S003.class).putExtra("tid", tid).putExtra("ttitle", "黄山").putExtra("id", nid).putExtra("photo", "b.jpg");
		S003 s003 = Robolectric.buildActivity(S003.class, e).setup().get();
		s003.findViewById(R.id.buttonImage).performClick();
		IntentForResult edit = shadowOf(s003).getNextStartedActivityForResult();
		S005 s005 = s005(edit.intent);
		s005.findViewById(R.id.btnProcessBW).performClick();
		s005.findViewById(R.id.buttonDone).performClick();
		ShadowLooper.idleMainLooper();
		int px = BitmapFactory.decodeFile(dir + "b.jpg").getPixel(200, 150);
		// Grey means equal channels: the blue byte (bits 0 to 7) equals the green byte (bits 8 to
		// 15).
		assertEquals(px & 0xff, (px >> 8) & 0xff);
		// The result intent is null, so S003 must act on the result code alone.
		shadowOf(s003).receiveResult(edit.intent, shadowOf(s005).getResultCode(), null);
		assertEquals(7, update(nid));
	}

	/** An edit the database refuses (a full card): S003 reports it, returns no OK, and the note keeps its photo file. */
	@Test
	public void editTheDatabaseRefusesKeepsTheNotesPhoto() throws Exception {
		long nid = note(tid, "日落", "a.jpg");
		Intent e = new Intent(ctx, S003.class).putExtra("tid", tid).putExtra("ttitle", "黄山").putExtra("id", nid).putExtra("photo", "a.jpg");
		S003 s003 = Robolectric.buildActivity(S003.class, e.putExtra("content", "日落")).setup().get();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("eyotrip").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The trigger aborts every update on note, so the edit's save fails.
		db.execSQL("create trigger full before update on note begin select raise(abort, 'disk full'); end");
		db.close();
		type(s003, R.id.editText, "晚霞");
		s003.findViewById(R.id.buttonDone).performClick();
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertNotEquals(Activity.RESULT_OK, shadowOf(s003).getResultCode());
		// The old photo file is still there after the failed edit.
		assertTrue(new File(dir + "a.jpg").exists());
	}

	/** A new note's photo opened again in S005 (1002) has no stored note yet: S003 takes its result all the same. */
	@Test
	public void newNotePhotoReopenedForFilter() throws Exception {
		S003 s003 = Robolectric.buildActivity(S003.class, new Intent(ctx, S003.class).putExtra("tid", tid).putExtra("ttitle", "黄山")).setup().get();
		IntentForResult edit = camera(s003);
		// The camera's path is returned as S005's result, as it would be for a new note.
		shadowOf(s003).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("path", edit.intent.getStringExtra("path")));
		s003.findViewById(R.id.buttonImage).performClick();
		// The photo is reopened and an OK result with no extras comes back. The test passes if
		// S003 takes it without throwing.
		shadowOf(s003).receiveResult(shadowOf(s003).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
	}

	/**
	 * Every S005 here gets window focus after setup and before it is used.
	 */
	private static S005 s005(Intent it) {
		ActivityController<S005> c = Robolectric.buildActivity(S005.class, it).setup();
		c.windowFocusChanged(true);
		return c.get();
	}

	/** Takes a photo from S003's image button; returns S003's request to S005. */
	private IntentForResult camera(S003 s003) throws Exception {
		// Item 0 of the image dialog is the camera.
		s003.findViewById(R.id.buttonImage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult cam = shadowOf(s003).getNextStartedActivityForResult();
		// The camera target is read from temppath.txt in S003's files dir, and a 400x300 JPEG is
		// written there before the OK result.
		jpeg(new String(Files.readAllBytes(new File(s003.getFilesDir(), "temppath.txt").toPath()), "UTF-8"), 400, 300);
		shadowOf(s003).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		// After the shot, S003 asks S005 to process it, and that request is what is returned.
		return shadowOf(s003).getNextStartedActivityForResult();
	}

	private void bindWeibo() throws Exception {
		// Turns on the default preference sinaweibo and stores uid 42 with a token passed through
		// Helper.encrypt in the weibo preferences.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sinaweibo", true).commit();
		ctx.getSharedPreferences("weibo", 0).edit().putString("uid", "42").putString("token", new String(Helper.encrypt("tok"))).commit();
	}

	/**
	 * Marks the note through doneUploadNote, with its own DBAdapter opened and closed.
	 */
	private void uploaded(long nid) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.doneUploadNote(nid);
		dba.close();
	}

	/** The type of the note's pending update, or 0. */
	private int update(long nid) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		int type = 0;
		// The scan covers getUpdateList(tid, 0); if several rows match, the last one's type wins.
		for (DBAdapter.Udata u : dba.getUpdateList(tid, 0))
			if (u.nid == nid)
				type = u.type;
		dba.close();
		return type;
	}
}

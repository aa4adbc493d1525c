/*
 * Walks notes and photos through the activities the way a user reaches them. It covers S000's note
 * button into S003, S003's street map, refused and failed saves, and a camera photo turned in S005
 * and listed in S004. It also covers a Lomo filter saved over an existing photo, S009's row for a
 * photo deleted after listing, and S013's story edit. Location fixes are supplied by broadcasting
 * TripService's status action and idling the main looper, so each screen has a fix before Done.
 * Results are read from the database through DBAdapter, from the photo files through BitmapFactory
 * and ExifInterface, and from list adapters. Native graphics mode lets real bitmaps be decoded and
 * compared pixel by pixel.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.widget.ImageProcess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Notes and photos: S003, S005 (with ImageProcess), S004, S009 and S013 as S000 and S009 reach them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesPhotosTest extends AppTestBase {
	/**
	 * The action that fix() broadcasts; S003 and S005 react to it, as the location label shows.
	 */
	private static final String LOCATION = "com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED";

	@Test
	public void noteWithTextAndLocationFromS003ShowsInS000AndS009() throws Exception {
		// Offline: S003 then fetches no street map.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long tid = trip("江南");
		ActivityController<S000> c000 = Robolectric.buildActivity(S000.class, new Intent(ctx, S000.class).putExtra("resume", tid)).setup();
		S000 s000 = c000.get();
		s000.findViewById(R.id.buttonNote).performClick();
		ShadowActivity.IntentForResult ir = shadowOf(s000).getNextStartedActivityForResult();
		// S000 opens S003 for a result under request code 30.
		assertEquals(30, ir.requestCode);
		// S000 is paused while S003 runs and resumed afterwards; the note shows in its list once
		// it is resumed.
		c000.pause();
		S003 s003 = Robolectric.buildActivity(S003.class, ir.intent).setup().get();
		fix(48.85, 2.35);
		// A fix with status 1 and accuracy 10 puts S003's location label into the state named by
		// this text.
		assertEquals("精确定位", ((TextView) s003.findViewById(R.id.textViewLoc)).getText().toString());
		type(s003, R.id.editText, "小桥流水");
		s003.findViewById(R.id.buttonDone).performClick();
		// Idling runs whatever the click posted before isFinishing is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(s003.isFinishing());
		c000.resume();

		ArrayList<DBAdapter.NoteData> notes = notes(tid);
		assertEquals(1, notes.size());
		assertEquals("小桥流水", notes.get(0).content);
		// The stored coordinates are those of the broadcast fix, compared to within 1e-6.
		assertEquals(48.85, notes.get(0).lat, 1e-6);
		assertEquals(2.35, notes.get(0).lng, 1e-6);
		// Position 1 and not 0, because row 0 of noteList is the trip header, as the S013 test
		// shows.
		assertEquals("小桥流水", noteAt(s000, 1).content);
		S009 s009 = Robolectric.buildActivity(S009.class, new Intent(ctx, S009.class).putExtra("tid", tid).putExtra("ttitle", "江南")).setup().get();
		assertEquals("小桥流水", noteAt(s009, 1).content);
		assertEquals(View.GONE, s009.findViewById(R.id.textNonote).getVisibility());
	}

	/** S003's street map, of a new note's fix and of an edited note's point (mode 2): the picture asked for shows. */
	@Test
	public void streetMapOfTheFixAndOfAnEditedNoteShowsInS003() throws Exception {
		long tid = trip("西湖");
		Intent intent = new Intent(ctx, S003.class).putExtra("tid", tid).putExtra("ttitle", "西湖");
		// The same checks run on a new-note S003 and on one editing a stored note with its own
		// point.
		for (S003 s003 : new S003[] { Robolectric.buildActivity(S003.class, intent).setup().get(),
				Robolectric.buildActivity(S003.class, new Intent(intent).putExtra("id", note(tid, "断桥", null))
						.putExtra("lat", 30.259244).putExtra("lng", 120.148812)).setup().get() }) {
			fix(30.259244, 120.148812);
			ImageView map = (ImageView) s003.findViewById(R.id.s003_staticmap);
			waitFor(() -> map.getDrawable() != null);
			Bitmap b = ((BitmapDrawable) map.getDrawable()).getBitmap();
			// The bitmap is 640 each way, or the view's size where that is larger. For example, a
			// 720-wide view gets a 720-wide map.
			assertEquals(Math.max(640, map.getWidth()), b.getWidth());
			assertEquals(Math.max(640, map.getHeight()), b.getHeight());
		}
	}

	@Test
	public void noteWithoutTextOrPhotoIsRefused() throws Exception {
		long tid = trip("空白");
		Intent intent = new Intent(ctx, S003.class).putExtra("tid", tid).putExtra("ttitle", "空白");
		S003 s003 = Robolectric.buildActivity(S003.class, intent).setup().get();
		fix(48.85, 2.35);
		s003.findViewById(R.id.buttonDone).performClick();
		// Done with no text and no photo finishes S003 as cancelled and writes no row.
		assertTrue(s003.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s003).getResultCode());
		assertEquals(0, notes(tid).size());
	}

	/** A note the database refuses (a full card) is reported as not saved. */
	@Test
	public void noteTheDatabaseRefusesIsReported() throws Exception {
		long tid = trip("雨天");
		S003 s003 = Robolectric.buildActivity(S003.class, new Intent(ctx, S003.class).putExtra("tid", tid).putExtra("ttitle", "雨天")).setup().get();
		// The database file eyotrip is opened apart from DBAdapter to add a trigger that aborts
		// every insert into note.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("eyotrip").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("create trigger full before insert on note begin select raise(abort, 'disk full'); end");
		db.close();
		fix(48.85, 2.35);
		type(s003, R.id.editText, "小雨");
		s003.findViewById(R.id.buttonDone).performClick();
		// The aborted insert is reported by a toast, and no row is left behind.
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, notes(tid).size());
	}

	@Test
	public void photoTakenInS005LandsInTripFolderAndS004Grid() throws Exception {
		// The phone's media store: it takes the camera's file target as it is.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		long tid = trip("海岛");
		S000 s000 = Robolectric.buildActivity(S000.class, new Intent(ctx, S000.class).putExtra("resume", tid)).setup().get();
		s000.findViewById(R.id.buttonPhotoPage1).performClick();
		ActivityController<S005> c = Robolectric.buildActivity(S005.class, shadowOf(s000).getNextStartedActivity()).setup();
		c.windowFocusChanged(true);
		final S005 s005 = c.get();
		// Item 0 of S005's source dialog is the camera, as the action of the next started intent
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(s005).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's target, as S005 keeps it for its result.
		String shot = new String(java.nio.file.Files.readAllBytes(new File(s005.getFilesDir(), "temppath.txt").toPath()), "UTF-8");
		// A 400x300 JPEG is written at the target, where the camera would put its shot.
		jpeg(shot, 400, 300);
		// The result intent is empty, so S005 has to use the target it saved and not any extras.
		shadowOf(s005).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		// A fix arrives before Done, so the note gets coordinates.
		fix(48.85, 2.35);
		s005.findViewById(R.id.rotateRight).performClick();
		s005.findViewById(R.id.buttonDone).performClick();
		// Saving runs while processing is shown; GONE marks its end.
		waitFor(() -> s005.findViewById(R.id.processing).getVisibility() == View.GONE);

		String folder = FileAdapter.getBasePath() + tid + "/海岛/";
		ArrayList<DBAdapter.NoteData> notes = notes(tid);
		assertEquals(1, notes.size());
		// The photo stays at the camera's target inside the trip folder, and the note stores only
		// its name relative to that folder.
		assertEquals(shot, folder + notes.get(0).photo);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot, o);
		assertEquals(300, o.outWidth); // turned right before saving
		assertEquals(48.85, notes.get(0).lat, 1e-6);
		S004 s004 = Robolectric.buildActivity(S004.class, new Intent(ctx, S004.class).putExtra("tid", tid).putExtra("ttitle", "海岛")).setup().get();
		assertEquals(1, ((GridView) s004.findViewById(R.id.photoList)).getAdapter().getCount());
		assertEquals(View.GONE, s004.findViewById(R.id.textNophoto).getVisibility());
		// leaving S005 ends the fixes it asked TripService for
		c.pause().stop().destroy();
		// Any recorded broadcast whose cmd is requestOffline counts; when it was sent is not
		// checked.
		assertTrue(shadowOf(ctx).getBroadcastIntents().stream().anyMatch(i -> "requestOffline".equals(i.getStringExtra("cmd"))));
	}

	@Test
	public void lomoSavedInS005ChangesPixelsAndKeepsExifDate() throws Exception {
		long tid = trip("雪山");
		String path = FileAdapter.getBasePath() + tid + "/雪山/s.jpg";
		jpeg(path, 400, 300);
		// An original-date EXIF tag is written first, so the save can be checked to carry it over.
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2012:05:01 10:20:30");
		exif.saveAttributes();
		// The centre pixel before filtering, to compare with after the save.
		int before = BitmapFactory.decodeFile(path).getPixel(200, 150);
		long nid = note(tid, null, "s.jpg");
		Intent intent = new Intent(ctx, S005.class).putExtra("tid", tid).putExtra("ttitle", "雪山").putExtra("mode", 3).putExtra("id", nid)
				.putExtra("path", path);
		ActivityController<S005> c = Robolectric.buildActivity(S005.class, intent).setup();
		c.windowFocusChanged(true);
		final S005 s005 = c.get();
		s005.findViewById(R.id.buttonProcess).performClick();
		s005.findViewById(R.id.btnProcessLomo).performClick();
		final ImageProcess image = (ImageProcess) s005.findViewById(R.id.imageView);
		// getProcess() reports 3 after the Lomo button.
		assertEquals(3, image.getProcess());
		// The filtered bitmap shows up in ImageCache under Lomo once the filter has run.
		waitFor(() -> com.imageFilters.ImageCache.get("Lomo") != null);
		s005.findViewById(R.id.buttonDone).performClick();
		// Both the image view and the processing view are hidden once the save is done.
		waitFor(() -> image.getVisibility() == View.GONE && s005.findViewById(R.id.processing).getVisibility() == View.GONE);
		assertNotEquals(before, BitmapFactory.decodeFile(path).getPixel(200, 150));
		assertEquals("2012:05:01 10:20:30", new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
	}

	/** A listed note's photo deleted meanwhile (as S005 deletes one): its row's failed decode asks for no redraw, which would start it again. */
	@Test
	public void notePhotoGoneAfterListingIsNotDecodedAgainOnEveryDraw() throws Exception {
		long tid = trip("古镇");
		String photo = FileAdapter.getBasePath() + tid + "/古镇/p.jpg";
		jpeg(photo, 400, 300);
		note(tid, "石桥", "p.jpg");
		S009 s009 = Robolectric.buildActivity(S009.class, new Intent(ctx, S009.class).putExtra("tid", tid).putExtra("ttitle", "古镇")).setup().get();
		ShadowLooper.idleMainLooper();
		// Child 1 is the note's row, after the header at 0.
		View image = ((ListView) s009.findViewById(R.id.noteList)).getChildAt(1).findViewById(R.id.imagePhoto);
		assertTrue(new File(photo).delete());
		// The invalidation flag is cleared after the file is deleted, so only the draw below can
		// set it.
		shadowOf(image).clearWasInvalidated();
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		// The wait lasts until no thread whose class name ends in $FastThread is alive, so any
		// decode started by the draw is over before invalidation is checked.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$FastThread")));
		assertFalse(shadowOf(image).wasInvalidated());
	}

	@Test
	public void storyEditedInS013ReachesS009Header() throws Exception {
		long tid = trip("草原");
		S009 s009 = Robolectric.buildActivity(S009.class, new Intent(ctx, S009.class).putExtra("tid", tid).putExtra("ttitle", "草原")).setup().get();
		ListView list = (ListView) s009.findViewById(R.id.noteList);
		// Item 0 of noteList is the trip header, and clicking it starts S013.
		list.getAdapter().getView(0, null, list).performClick();
		S013 s013 = Robolectric.buildActivity(S013.class, shadowOf(s009).getNextStartedActivity()).setup().get();
		type(s013, R.id.editText, "一望无际");
		s013.findViewById(R.id.buttonDone).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(s013.isFinishing());
		// A fresh getView reads the updated story.
		TextView story = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textStory);
		assertEquals("一望无际", story.getText().toString());
		// The story is also stored on the trip row.
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		assertEquals("一望无际", dba.getTrip(tid).story);
		dba.close();
	}

	// ---------------------------------------------------------------- set-up

	private void fix(double lat, double lng) {
		// Status 1 with accuracy 10; idling delivers the broadcast to the activities listening for
		// it.
		ctx.sendBroadcast(new Intent(LOCATION).putExtra("status", 1).putExtra("lat", lat).putExtra("lng", lng).putExtra("acc", 10.0));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads the trip's notes through a read-only open and closes the adapter again before
	 * returning.
	 */
	private ArrayList<DBAdapter.NoteData> notes(long tid) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		ArrayList<DBAdapter.NoteData> l = dba.getNoteList(tid);
		dba.close();
		return l;
	}

	private static DBAdapter.NoteData noteAt(Activity a, int pos) {
		// Positions count the header row at 0.
		return (DBAdapter.NoteData) ((ListView) a.findViewById(R.id.noteList)).getAdapter().getItem(pos);
	}
}

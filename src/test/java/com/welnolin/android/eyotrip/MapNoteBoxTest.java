/*
 * Drives the two trip-map screens, S007 and S012, over the same trip of two notes and checks the
 * info box they show for the focused note. mapTrip writes the trip's photo and notes and returns
 * the intent both screens are opened with. box finds whichever of the upper or lower box is
 * visible, and checkPhotoBox is the shared first step of both tests: it presses "previous" and
 * taps the thumbnail. The S007 test then reloads the thumbnail by broadcast, steps back through
 * the notes and toggles menu items. The S012 test starts the trip so the photo and note buttons
 * apply, and adds a note while paused.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The trip maps' info box (thumbnail, its tap, reload), previous button, menu switches, running-trip buttons, refresh. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapNoteBoxTest extends AppTestBase {
	/**
	 * Set by mapTrip and read by checkPhotoBox to build the expected photo path, so mapTrip must
	 * run first in each test.
	 */
	private long tid;

	/** A trip with a text note and a photo-only note south of it. */
	private Intent mapTrip() throws Exception {
		tid = trip("西湖");
		// The photo goes under the trip's directory named by its title; the second note refers to
		// it only by the file name p.jpg.
		jpeg(FileAdapter.getBasePath() + tid + "/西湖/p.jpg", 400, 300);
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.addNote(tid, "断桥", "", 30.2590, 120.1510);
		// A note with empty text and only a photo, placed south of the first; the box is expected
		// to label it "<只有照片>".
		dba.addNote(tid, "", "p.jpg", 30.2400, 120.1400);
		dba.close();
		// One intent serves both map screens: base path, trip id and trip title.
		return new Intent().putExtra("basePath", FileAdapter.getBasePath()).putExtra("tid", tid).putExtra("ttitle", "西湖");
	}

	/** The shown box's text view and thumbnail. */
	private static View[] box(Activity a) {
		// The upper box is checked first, so if both were visible the upper one is used; the
		// assertion fails if neither is.
		boolean up = a.findViewById(R.id.layoutUp).getVisibility() == View.VISIBLE;
		assertTrue(up || a.findViewById(R.id.layoutDown).getVisibility() == View.VISIBLE);
		return new View[] { a.findViewById(up ? R.id.textUp : R.id.textDown), a.findViewById(up ? R.id.imageUp : R.id.imageDown) };
	}

	/** "Previous" from nothing focuses the last (photo) note; its thumbnail opens S005 on that photo. */
	private void checkPhotoBox(Activity a) {
		// No note is focused yet, so "previous" must land on the last note added, the photo-only
		// one.
		a.findViewById(R.id.buttonP).performClick();
		View[] box = box(a);
		assertEquals("<只有照片>", ((TextView) box[0]).getText().toString());
		assertEquals(View.VISIBLE, box[1].getVisibility());
		box[1].performClick();
		Intent s005 = shadowOf(a).getNextStartedActivity();
		assertEquals(3, s005.getIntExtra("mode", 0));
		assertEquals(FileAdapter.getBasePath() + tid + "/西湖/p.jpg", s005.getStringExtra("path"));
	}

	@Test
	public void googleBoxShowsThumbnailReloadsItAndMenuSwitchesLayers() throws Exception {
		S007 a = Robolectric.buildActivity(S007.class, mapTrip()).setup().windowFocusChanged(true).get();
		checkPhotoBox(a);
		// S005 rewrote the photo and dropped its cached thumbnail.
		Bitmap old = ((BitmapDrawable) ((ImageView) box(a)[1]).getDrawable()).getBitmap();
		// Rewriting the photo at other dimensions and emptying the cache means the broadcast can
		// only be answered by decoding a new thumbnail; assertNotSame checks only that the
		// drawable holds another Bitmap object.
		jpeg(FileAdapter.getBasePath() + tid + "/西湖/p.jpg", 300, 400);
		for (File f : new File(FileAdapter.getCachePath()).listFiles())
			f.delete();
		a.sendBroadcast(new Intent("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE").putExtra("fn", "p.jpg"));
		ShadowLooper.idleMainLooper();
		assertNotSame(old, ((BitmapDrawable) ((ImageView) box(a)[1]).getDrawable()).getBitmap());

		// One step back from the photo note reaches the text note, which has no thumbnail; a
		// further step has no earlier note and only toasts.
		a.findViewById(R.id.buttonP).performClick();
		assertEquals("断桥", ((TextView) box(a)[0]).getText().toString());
		assertEquals(View.GONE, box(a)[1].getVisibility());
		a.findViewById(R.id.buttonP).performClick();
		assertEquals("前面没有了", ShadowToast.getTextOfLatestToast());

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Items 1 and 2 are clicked once each; after onPrepareOptionsMenu, item 1's title reads
		// 普通视图 and item 2 is checked, the map is in satellite and traffic mode, and the "logger"
		// preferences have satellite saved as true.
		shadowOf(a).clickMenuItem(1);
		shadowOf(a).clickMenuItem(2);
		a.onPrepareOptionsMenu(menu);
		assertEquals("普通视图", menu.getItem(1).getTitle().toString());
		assertTrue(menu.getItem(2).isChecked());
		com.google.android.maps.MapView mv = (com.google.android.maps.MapView) a.findViewById(R.id.mapView);
		assertTrue(mv.isSatellite() && mv.isTraffic() && a.getSharedPreferences("logger", 0).getBoolean("satellite", false));
	}

	@Test
	public void baiduRunningTripOffersPhotoAndNoteAndRefreshesOnReturn() throws Exception {
		Intent it = mapTrip();
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// Starting the trip makes it the running one, the case in which the photo and note buttons
		// are used.
		dba.startTrip(tid);
		dba.close();
		ActivityController<S012> c = Robolectric.buildActivity(S012.class, it).setup();
		S012 a = c.get();
		checkPhotoBox(a);

		a.findViewById(R.id.buttonPhoto).performClick();
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(1, photo.getIntExtra("mode", 0));
		// The photo list holds one entry, matching the trip's single photo note.
		assertEquals(1, ((List<?>) photo.getSerializableExtra("photolist")).size());
		a.findViewById(R.id.buttonNote).performClick();
		assertEquals(S003.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A note saved while the map is hidden shows after it comes back, the focus kept.
		c.pause();
		dba.open();
		dba.addNote(tid, "雷峰塔", "", 30.2310, 120.1490);
		dba.close();
		a.sendBroadcast(new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED"));
		ShadowLooper.idleMainLooper();
		c.resume();
		a.findViewById(R.id.buttonN).performClick();
		assertEquals("雷峰塔", ((TextView) box(a)[0]).getText().toString());
	}
}

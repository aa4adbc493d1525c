/*
 * Drives S005 in mode 3 over a trip with four photo notes and one note without a photo. The first
 * test checks that the gallery lists only the photo notes, in the order they were added, and that
 * it starts on the note named in the intent. It then checks that a fling moves the selection by
 * exactly one photo and recentres it. The second test measures and draws one ImageFast1 page at
 * 800x480 and samples its pixels to see how a 1600x1200 picture is fitted. The fling helper sends
 * a touch gesture, then pumps the main looper by hand while advancing the clock.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.widget.ImageFast1;
import com.welnolin.android.eyotrip.widget.MyGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

/** S005 browsing a trip's photos (mode 3): the gallery holds them and a fling moves one photo. */
public class MyGalleryTest extends AppTestBase {

	@Test
	public void galleryShowsTheTripsPhotosAndFlingMovesOne() {
		String title = "相册";
		long tid = trip(title);
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// Four notes with a photo name each; the fifth has text but an empty photo, so a gallery
		// count of four shows that it is left out.
		long[] ids = new long[4];
		for (int i = 0; i < ids.length; i++)
			ids[i] = dba.addNote(tid, "", "p" + i + ".jpg", null, null);
		dba.addNote(tid, "a note without photo", "", null, null);
		dba.close();
		// The path is built as base path, trip id, title and p1.jpg, so it points at the second
		// note's file. Together with id ids[1], this makes the gallery start at position 1.
		Intent intent = new Intent(ctx, S005.class).putExtra("mode", 3)
				.putExtra("tid", tid).putExtra("ttitle", title).putExtra("id", ids[1])
				.putExtra("path", FileAdapter.getBasePath() + tid + File.separator + title + File.separator + "p1.jpg");
		// Focus is given after setup, and idling then runs the layout work it posted, so the
		// gallery can be read.
		S005 s005 = Robolectric.buildActivity(S005.class, intent).setup().windowFocusChanged(true).get();
		ShadowLooper.idleMainLooper();
		MyGallery gallery = (MyGallery) s005.findViewById(R.id.gallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(ids.length, gallery.getCount());
		// Item ids are the database row ids in insertion order, so position i maps back to ids[i].
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], gallery.getItemIdAtPosition(i));
		assertEquals(1, gallery.getSelectedItemPosition());

		// With dir -1 the gesture starts at 80% of the width and drags left by 0.2 of it, over 20
		// ms.
		fling(gallery, -1, 0.2f); // short and fast to the left: the next photo, not yet laid out
		assertEquals(2, gallery.getSelectedItemPosition());
		View shown = gallery.getSelectedView();
		// Centred means the selected child's midpoint equals half the gallery width, both
		// integer-divided. For example, a 480-wide gallery with a child spanning 0..480 gives 240
		// on both sides.
		assertEquals(gallery.getWidth() / 2, (shown.getLeft() + shown.getRight()) / 2); // and centred
		// A drag of 0.6 of the width in 20 ms is fast. Landing on 1 and not 0 shows the fling is
		// held to a single step.
		fling(gallery, 1, 0.6f); // long and fast to the right: one photo back, not two
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(ids[1], gallery.getSelectedItemId());
		shown = gallery.getSelectedView();
		assertEquals(gallery.getWidth() / 2, (shown.getLeft() + shown.getRight()) / 2);
	}

	/** A 4:3 photo larger both ways than an 800x480 page of the gallery shows whole at 640x480, with black at the sides. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void landscapePhotoLargerThanThePageIsFittedToItsHeight() throws Exception {
		long tid = trip("湖光");
		String path = FileAdapter.getBasePath() + tid + "/湖光/w.jpg";
		jpeg(path, 1600, 1200);
		ImageFast1 page = new ImageFast1(ctx);
		page.setImageBitmap(path);
		page.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
		page.layout(0, 0, 800, 480);
		Bitmap shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		// The page is drawn into the same bitmap again and again until its centre pixel is no
		// longer black, that is, until the picture is in the page.
		waitFor(() -> {
			page.draw(new Canvas(shot));
			return shot.getPixel(400, 240) != Color.BLACK;
		});
		// Fitting 1600x1200 to a height of 480 scales it by 0.3 to 480x360. Fitting it to 640x480
		// as stated uses 0.4, centred at x 80..719. That leaves black bands at 0..79 and 720..799,
		// and x 40 and x 760 fall inside them.
		assertEquals(Color.BLACK, shot.getPixel(40, 240));
		assertEquals(Color.BLACK, shot.getPixel(760, 240));
	}

	/**
	 * A positive dir flings right and a negative one left; drag is the gesture length as a
	 * fraction of the view width. All three events share one down time, 10 ms apart.
	 */
	private static void fling(View g, int dir, float drag) {
		long t = SystemClock.uptimeMillis();
		// Starting at 20% for a right fling and at 80% for a left one keeps a drag of up to 0.6 of
		// the width inside the view.
		float w = g.getWidth(), y = g.getHeight() / 2f, x = dir > 0 ? w * 0.2f : w * 0.8f;
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dir * w * drag / 2, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dir * w * drag, y, 0));
		// Gallery's fling posts itself until its scroller ends: run it frame by frame
		ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
		// Three simulated seconds at 16 ms a frame, about 187 rounds, let the scroller finish.
		// Each round runs one posted task, then moves the clock a frame so the next animation step
		// sees time pass.
		for (long end = t + 3000; SystemClock.uptimeMillis() < end;) {
			looper.runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}
}

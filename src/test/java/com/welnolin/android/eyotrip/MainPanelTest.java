package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welnolin.android.eyotrip.widget.ScrollPanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** S000's three pages (MainPanel) inside its ScrollPanel: a swipe reaches the photo and the notes page and back. */
public class MainPanelTest extends AppTestBase {

	@Test
	public void swipeReachesPhotoAndNotePagesAndBack() {
		ctx.getSharedPreferences("user", 0).edit().putLong("id", 1).commit();
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		// Runs what S000 posted during setup before the view tree is searched.
		ShadowLooper.idleMainLooper();
		ScrollPanel panel = find(s000.getWindow().getDecorView());
		panel.requestLayout(); // a phone lays the new window out again once the indicator has its size
		ShadowLooper.idleMainLooper();
		ViewGroup pages = (ViewGroup) panel.getChildAt(0);
		int w = panel.getWidth();
		// The pages row is three panel widths wide, one width per page.
		assertEquals(3 * w, pages.getWidth());
		assertNotNull(pages.getChildAt(0).findViewById(R.id.photoList));
		assertNotNull(pages.getChildAt(2).findViewById(R.id.noteList));
		// The panel opens on the middle page, so it starts scrolled one width, w, to the right.
		assertEquals(1, panel.currentScreen());
		assertEquals(w, panel.getScrollX());
		View tripList = s000.findViewById(R.id.buttonTripList);

		int[] moves = { 1, -1, -1, 1 }; // finger right: photos; left: main; left: notes; right: main
		int[] screens = { 0, 1, 2, 1 };
		for (int i = 0; i < moves.length; i++) {
			swipe(panel, moves[i]);
			assertEquals(screens[i], panel.currentScreen());
			assertEquals(screens[i] * w, panel.getScrollX());
			// Pages are laid out from the panel's own left edge, so the current page's left equals
			// the scroll offset.
			assertEquals(pages.getChildAt(screens[i]).getLeft(), panel.getScrollX());
			// The trip-list button shows only on the middle page.
			assertEquals(screens[i] == 1 ? View.VISIBLE : View.GONE, tripList.getVisibility());
		}
	}

	/** The panel placed 40 px in from its parent's left edge lays its pages out from its own left edge. */
	@Test
	public void pagesStartAtThePanelsLeftEdgeWhenItHasALeftMargin() {
		ctx.getSharedPreferences("user", 0).edit().putLong("id", 1).commit();
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		ScrollPanel panel = find(s000.getWindow().getDecorView());
		((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).leftMargin = 40;
		panel.requestLayout();
		ShadowLooper.idleMainLooper();
		assertEquals(40, panel.getLeft());
		assertEquals(0, panel.getChildAt(0).getLeft());
	}

	/** A slow drag over 0.8 of the width, then the snap animation runs out. */
	private static void swipe(ScrollPanel p, int dir) {
		long t = SystemClock.uptimeMillis();
		// Starts 0.1 w in from the side the finger moves away from, so the 0.8 w drag ends 0.1 w
		// from the other edge; for w = 480 and dir = 1, x runs from 48 to 432.
		float w = p.getWidth(), y = p.getHeight() / 2f, x = dir > 0 ? w * 0.1f : w * 0.9f;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Eight moves of 0.1 w, 100 ms apart, so the finger travels one width per second.
		for (int i = 1; i <= 8; i++)
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + dir * i * w * 0.1f, y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x + dir * w * 0.8f, y, 0));
		// Runs the snap animation's frames posted to the main looper.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		p.computeScroll(); // the last animation frame
	}

	/**
	 * Depth-first search that returns the first ScrollPanel it meets, or null if the tree has
	 * none.
	 */
	private static ScrollPanel find(View v) {
		if (v instanceof ScrollPanel)
			return (ScrollPanel) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ScrollPanel p = find(((ViewGroup) v).getChildAt(i));
				if (p != null)
					return p;
			}
		return null;
	}
}

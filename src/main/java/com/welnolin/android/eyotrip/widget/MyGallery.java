package com.welnolin.android.eyotrip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The photo browser's Gallery. A fling moves exactly one photo, the way the arrow keys do, instead
 * of sliding past several.
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A finger moving right (positive velocity) goes back to the previous photo, a finger moving
	 * left goes on to the next one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int keyCode;
		// A velocityX of exactly 0 counts as leftward and goes on to the next photo.
		if (velocityX > 0) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// The photos fill the width and stand apart, so the next one may not be laid out yet and
		// the key could not reach it: drag on until its edge comes in.
		int next = getSelectedItemPosition() + (velocityX > 0 ? -1 : 1);
		// At most 20 steps of one twentieth of the width, so the drag covers at most one width. It
		// stops at either end of the list, or as soon as the next photo has a view.
		for (int i = 0; i < 20 && next >= 0 && next < getCount()
				&& getChildAt(next - getFirstVisiblePosition()) == null; i++) {
			onScroll(e1, e2, (velocityX > 0 ? -getWidth() : getWidth()) / 20f, 0);
		}
		// Called with a null event.
		onKeyDown(keyCode, null);
		return true;
	}
}

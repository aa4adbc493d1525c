package com.welnolin.android.eyotrip.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The WebView of the web photo screen. Its page (one image at the top left) is drawn through a
 * matrix: init() places it, then one finger drags it and two fingers pinch-zoom it.
 */
public class ImageScale extends WebView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	public ImageScale(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	/**
	 * The image is scaled by initScale, turned by rotation degrees (0 or 90) about its top left
	 * corner, and moved by (initX, initY). Turned by 90 degrees, the image lies to the left of
	 * initX, so initX is its right edge.
	 */
	public void init(float initScale, int initX, int initY, int rotation) {
		matrix.reset();
		// post calls apply in order: scale, then rotate about the origin, then move. For scale 2,
		// rotation 90 and move (500, 0), the point (0, 100) goes to (0, 200), then (-200, 0), then
		// (300, 0), which lies left of initX.
		matrix.postScale(initScale, initScale);
		matrix.postRotate(rotation);
		matrix.postTranslate(initX, initY);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Touches move the picture instead of scrolling the page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Every move rebuilds from savedMatrix instead of adding to the current matrix, so
			// small steps do not pile up.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px are too close for a steady zoom.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				// Only the first two pointers count. A third finger changes neither the midpoint
				// nor the distance.
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture. The finger left down does not drag again until a
		// new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				invalidate();
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// The scale is measured against the spacing when the second finger landed: 100
					// px growing to 150 px gives 1.5 times the saved matrix.
					float scale = newDist / oldDist;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
					invalidate();
				}
			}
			break;
		}
		// Always consumed, so WebView's own scrolling and zooming never see the touch.
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}

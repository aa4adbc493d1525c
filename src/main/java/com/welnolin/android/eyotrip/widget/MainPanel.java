package com.welnolin.android.eyotrip.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnolin.android.eyotrip.R;

/**
 * The three pages of the trip screen, side by side: photos (screen 0), the main page (screen 1)
 * and notes (screen 2). ScrollPanel counts its screens from this view's width, so it measures
 * three times the width it is given, each page one width wide.
 */
public class MainPanel extends ViewGroup {

	/**
	 * The pages are inflated here, so the screen can look up their views as soon as this panel
	 * has been added.
	 */
	public MainPanel(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The order of the addView calls sets the screen index: s001_2 is 0, s001_1 is 1, s001_3
		// is 2.
		addView(inflater.inflate(R.layout.s001_2, this, false));
		addView(inflater.inflate(R.layout.s001_1, this, false));
		addView(inflater.inflate(R.layout.s001_3, this, false));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Each page is exactly one width and the full height, whatever mode the parent asked for.
		final int pageWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int pageHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(pageWidthSpec, pageHeightSpec);
		}
		// For example, a width of 480 with three pages measures 1440.
		setMeasuredDimension(width * getChildCount(), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View page = getChildAt(i);
			// Pages sit side by side from x 0 inside this view. The l and t arguments are not
			// used.
			page.layout(childLeft, 0, childLeft + page.getMeasuredWidth(), page.getMeasuredHeight());
			childLeft += page.getMeasuredWidth();
		}
	}
}

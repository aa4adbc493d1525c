/*
 * A LinearLayout that adds only a public position field for callers to set and read; it changes no
 * layout behavior.
 */
package com.welnolin.android.eyotrip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ClickableLinearLayout extends LinearLayout {

	public int position;
	
	public ClickableLinearLayout(Context context) {
		super(context);
	}

	public ClickableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}

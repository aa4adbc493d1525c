/*
 * Shows a four-page help overlay on top of a given view group, one full-screen page at a time.
 * showGuide builds each page as a clickable RelativeLayout that holds a centered picture on the
 * guide background color, with arrow buttons pinned to the bottom corners. It adds the page to
 * rootview and remembers it in guidepage, so the next call can take it down first. Arrow clicks
 * call showGuide again with the neighboring page number. The last page's end button removes the
 * overlay and records in the private "user" preferences that the tip was seen.
 */
package com.welnolin.android.eyotrip.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.welnolin.android.eyotrip.R;

public class Guide {
	/**
	 * Used to build the views, load resources and open preferences; set once by the constructor.
	 */
	private Context context = null;
	/**
	 * Container the overlay is added to and removed from; each page uses FILL_PARENT so it covers
	 * this container.
	 */
	private ViewGroup rootview = null;
	/**
	 * The page currently attached to rootview, or null before the first call; replaced each time a
	 * page is built.
	 */
	private View guidepage = null;
	/**
	 * Preference key that is set to true once the guide is finished through the end button on page
	 * 4.
	 */
	private final String tipname = "tip2";

	public Guide(Context context, ViewGroup rootview) {
		this.context = context;
		this.rootview = rootview;
	}

	/**
	 * Takes down the previous page, then builds page 1 to 4; any other number only removes the
	 * current page.
	 */
	public void showGuide(int page) {
		if (guidepage != null) {
			rootview.removeView(guidepage);
		}

		if (page == 1) {
			RelativeLayout r = new RelativeLayout(context);
			// Clickable so taps on the overlay are consumed here and do not reach the views
			// underneath.
			r.setClickable(true);
			ImageView iv = new ImageView(context);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.guide01);
			iv.setBackgroundColor(context.getResources().getColor(
					R.color.guide_bg));
			ImageView ivr = new ImageView(context);
			ivr.setImageResource(R.drawable.guidearrow_r);
			ivr.setFocusable(false);
			ivr.setClickable(true);
			RelativeLayout.LayoutParams rlc = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams rlr = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pins the forward arrow to the bottom-right corner; page 1 has no back arrow.
			rlr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r.addView(iv, rlc);
			r.addView(ivr, rlr);
			// Added without an index, so the page goes last among rootview's children and draws
			// above them.
			rootview.addView(r, rlc);
			guidepage = r;

			// Clicking rebuilds the overlay as page 2, and that call removes this page through
			// guidepage.
			ivr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showGuide(2);
				}
			});
		} else if (page == 2) {
			// Middle pages use the page 1 layout plus a back arrow pinned to the bottom-left
			// corner.
			RelativeLayout r = new RelativeLayout(context);
			r.setClickable(true);
			ImageView iv = new ImageView(context);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.guide02);
			iv.setBackgroundColor(context.getResources().getColor(
					R.color.guide_bg));

			ImageView ivl = new ImageView(context);
			ivl.setImageResource(R.drawable.guidearrow_l);
			ivl.setFocusable(false);
			ivl.setClickable(true);

			ImageView ivr = new ImageView(context);
			ivr.setImageResource(R.drawable.guidearrow_r);
			ivr.setFocusable(false);
			ivr.setClickable(true);

			RelativeLayout.LayoutParams rlc = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams rlr = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			r.addView(iv, rlc);
			r.addView(ivl, rll);
			r.addView(ivr, rlr);
			rootview.addView(r, rlc);
			guidepage = r;

			ivl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showGuide(1);
				}
			});

			ivr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showGuide(3);
				}
			});
		} else if (page == 3) {
			// Same layout as page 2 with the third picture; the arrows lead to pages 2 and 4.
			RelativeLayout r = new RelativeLayout(context);
			r.setClickable(true);
			ImageView iv = new ImageView(context);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.guide03);
			iv.setBackgroundColor(context.getResources().getColor(
					R.color.guide_bg));

			ImageView ivl = new ImageView(context);
			ivl.setImageResource(R.drawable.guidearrow_l);
			ivl.setFocusable(false);
			ivl.setClickable(true);

			ImageView ivr = new ImageView(context);
			ivr.setImageResource(R.drawable.guidearrow_r);
			ivr.setFocusable(false);
			ivr.setClickable(true);

			RelativeLayout.LayoutParams rlc = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams rlr = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			r.addView(iv, rlc);
			r.addView(ivl, rll);
			r.addView(ivr, rlr);
			rootview.addView(r, rlc);
			guidepage = r;

			ivl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showGuide(2);
				}
			});

			ivr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showGuide(4);
				}
			});
		} else if (page == 4) {
			RelativeLayout r = new RelativeLayout(context);
			r.setClickable(true);
			ImageView iv = new ImageView(context);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setImageResource(R.drawable.guide04);
			iv.setBackgroundColor(context.getResources().getColor(
					R.color.guide_bg));

			ImageView ivl = new ImageView(context);
			ivl.setImageResource(R.drawable.guidearrow_l);
			ivl.setFocusable(false);
			ivl.setClickable(true);

			ImageView ivr = new ImageView(context);
			// On the last page the right-hand button shows the end image, and it closes the guide
			// instead of moving on.
			ivr.setImageResource(R.drawable.guideend);
			ivr.setFocusable(false);
			ivr.setClickable(true);

			RelativeLayout.LayoutParams rlc = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams rlr = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			r.addView(iv, rlc);
			r.addView(ivl, rll);
			r.addView(ivr, rlr);
			rootview.addView(r, rlc);
			guidepage = r;

			ivl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showGuide(3);
				}
			});

			ivr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Takes the overlay off rootview without building another page.
					rootview.removeView(guidepage);
					// save into settings
					SharedPreferences myPreferences = context
							.getSharedPreferences("user",
									android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = myPreferences.edit();
					// Stores true under tipname in the "user" preferences; commit writes it
					// synchronously before returning.
					editor.putBoolean(tipname, true);
					editor.commit();
				}
			});
		}

		return;
	}
}

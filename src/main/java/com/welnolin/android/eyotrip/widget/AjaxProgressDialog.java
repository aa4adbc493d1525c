package com.welnolin.android.eyotrip.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welnolin.android.eyotrip.R;

/**
 * The loading dialog shown while a web page loads: the webloading layout with its image turning
 * in place of the usual progress bar.
 */
public class AjaxProgressDialog extends ProgressDialog {

	public AjaxProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the standard progress layout. The webloading layout must contain
		// img_anime_rotate, or onStart fails on a null view.
		setContentView(R.layout.webloading);
		// Only the layout's own background shows, not the dialog frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The animation is started again each time the dialog is shown.
		ImageView img = (ImageView) findViewById(R.id.img_anime_rotate);
		// The animation is loaded fresh on each show, so a dialog that was hidden starts turning
		// from the beginning again.
		Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		img.startAnimation(rotate);
	}
}

/*
 * Tracks open screens in a list fed by pushActiviy and popActiviy and, at start, sends every
 * thread's uncaught exceptions to UEHandler, which is given this application. setNeed2Exit stores
 * a flag that screens can read through need2Exit and, when true, finishes each listed screen not
 * already finishing.
 */
package com.welnolin.android.eyotrip;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.welnolin.android.eyotrip.data.UEHandler;

import java.io.File;
import java.util.ArrayList;

public class EyotripApplication extends Application {

	// The folder of FileAdapter.getBasePath(), not called as the card may not be mounted at class load.
	public static final String PATH_ERROR_LOG = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "welnolin" + File.separator + "error.log";

	private ArrayList<Activity> activities = new ArrayList<Activity>();
	private boolean need2Exit = false;

	@Override
	public void onCreate() {
		super.onCreate();

		Thread.setDefaultUncaughtExceptionHandler(new UEHandler(this));
	}

	public void pushActiviy(Activity activity) {
		activities.add(activity);
	}

	public void popActiviy(Activity activity) {
		activities.remove(activity);
	}

	public boolean need2Exit() {
		return need2Exit;
	}

	/**
	 * true closes every open screen.
	 */
	public void setNeed2Exit(boolean b) {
		need2Exit = b;
		if (b) {
			// Loops over a copy so that a screen calling popActiviy while the loop runs cannot
			// change the list being iterated.
			for (Activity activity : new ArrayList<Activity>(activities)) {
				if (!activity.isFinishing())
					activity.finish();
			}
		}
	}
}

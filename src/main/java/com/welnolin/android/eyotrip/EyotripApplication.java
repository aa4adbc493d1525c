package com.welnolin.android.eyotrip;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.welnolin.android.eyotrip.data.UEHandler;

import java.io.File;
import java.util.ArrayList;

public class EyotripApplication extends Application {

	// 与FileAdapter.getBasePath()同一目录；类加载时不一定已挂载SD卡，所以不调用getBasePath()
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
	 * 设为true时关闭所有打开的界面
	 */
	public void setNeed2Exit(boolean b) {
		need2Exit = b;
		if (b) {
			for (Activity activity : new ArrayList<Activity>(activities)) {
				if (!activity.isFinishing())
					activity.finish();
			}
		}
	}
}

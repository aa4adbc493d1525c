/*
 * Handles any uncaught exception it is given. toErrorLog builds a plain-text report: the app
 * version, device, Android release and current time, followed by the full stack trace.
 * uncaughtException writes that report to EyotripApplication.PATH_ERROR_LOG and starts S010 with
 * the report in the "error" extra and "by" set to "uehandler". It then kills the process. The
 * application passed to the constructor serves both the package lookup and the activity start.
 */
package com.welnolin.android.eyotrip.data;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.welnolin.android.eyotrip.EyotripApplication;
import com.welnolin.android.eyotrip.S010;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uncaught exceptions: writes the error log and opens the error report screen S010.
 */
public class UEHandler implements Thread.UncaughtExceptionHandler {

	private EyotripApplication softApp;

	public UEHandler(EyotripApplication app) {
		softApp = app;
	}

	public static String toErrorLog(EyotripApplication app, Throwable e) {
		StringBuilder sb = new StringBuilder();
		try {
			// If the package lookup fails, the report just lacks its version line; the rest is
			// still built.
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			sb.append("版本：").append(pi.versionName).append(" (").append(pi.versionCode).append(")\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		sb.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
		sb.append("系统：Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n\n");
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		sb.append(sw.toString());
		return sb.toString();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		String info = toErrorLog(softApp, ex);

		FileOutputStream fos = null;
		try {
			File file = new File(EyotripApplication.PATH_ERROR_LOG);
			file.getParentFile().mkdirs();
			// A new FileOutputStream truncates the file, so only the latest crash report is kept.
			fos = new FileOutputStream(file);
			fos.write(info.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
		}

		Intent intent = new Intent(softApp, S010.class);
		// The activity is started from the application context, not from an activity, which needs
		// NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("error", info);
		intent.putExtra("by", "uehandler");
		softApp.startActivity(intent);

		// The failed process cannot go on; S010 opens in a new one.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

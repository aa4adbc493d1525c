/*
 * Opens every activity the package manager lists for the app, each with the same extras for one
 * finished trip and user 1, and gathers all failures into one text. A screen fails if building it
 * throws, if it starts S010 (its "error" extra is recorded), or if what it prints to standard
 * error mentions NotFoundException or InflateException. Comparing that text with the empty string
 * reports every failing screen in one message.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welnolin.android.eyotrip.data.DBAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Every activity of the manifest opens with its layout and resources (a logged-in user, one trip). */
public class AllScreensTest extends AppTestBase {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		EyotripApplication app = (EyotripApplication) RuntimeEnvironment.getApplication();
		// The prefs id 1 and name "tester" match the uid and name extras below, so a screen
		// reading either source sees the same user.
		app.getSharedPreferences("user", 0).edit().putLong("id", 1).putString("name", "tester").commit();
		DBAdapter dba = new DBAdapter(app);
		dba.open();
		long tid = dba.addTrip();
		dba.startTrip(tid);
		dba.stopTrip(tid); // a finished trip
		String title = dba.getTrip(tid).title;
		dba.close();
		Bundle extras = new Bundle(); // the minimal extras the screens read
		extras.putLong("tid", tid);
		extras.putString("ttitle", title);
		extras.putLong("uid", 1);
		extras.putString("name", "tester");

		StringBuilder failures = new StringBuilder();
		PrintStream err = System.err;
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			Intent intent = new Intent().setClassName(app, info.name).putExtras(extras);
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// Standard error is captured for each activity because resource problems may only be
			// printed, not thrown; the finally block restores it, so later output and the
			// assertion message still reach the console.
			System.setErr(new PrintStream(log, true));
			try {
				Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
						.setup().get();
				ShadowLooper.idleMainLooper();
				for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null;)
					if (next.getComponent() != null && next.getComponent().getClassName().equals(S010.class.getName()))
						failures.append(info.name).append(": ").append(next.getStringExtra("error")).append('\n');
			} catch (Throwable t) {
				failures.append(info.name).append(": ").append(t);
				for (int i = 0; i < Math.min(8, t.getStackTrace().length); i++)
					failures.append("\n  at ").append(t.getStackTrace()[i]);
				failures.append('\n');
			} finally {
				System.setErr(err);
			}
			String out = log.toString();
			if (out.contains("NotFoundException") || out.contains("InflateException"))
				failures.append(info.name).append(": ").append(out).append('\n');
		}
		assertEquals("", failures.toString());
	}
}

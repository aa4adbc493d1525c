package com.welnolin.android.eyotrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.welnolin.android.eyotrip.stubserver.SiteServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric is the app's host here. It resolves the launcher activity from the
 * manifest, runs it through create/start/resume with the manifest's Application, against the site stand-in on
 * loopback, prints the texts on its screen and
 * writes target/screen.png. Its name matches no surefire pattern, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Each start gives its own server, so the site and the static map are each reached through
		// their own address.
		System.setProperty("eyotrip.server", SiteServer.start());
		System.setProperty("eyotrip.staticmap", SiteServer.start());
		// Storage is reported as mounted so that the app's file paths are usable during the run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Work posted during setup is drained so the printed texts and the picture show the
		// settled screen.
		ShadowLooper.idleMainLooper();
		System.out.println("started " + cls.getName() + " in " + activity.getApplication().getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// createBitmap rejects a zero width or height, which an unlaid-out decor view would
		// report, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("user.dir"), "target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png);
	}

	private static void printTexts(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out of the printout.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}

/*
 * Checks that the about screen S044 shows the package's version name and that tapping the logo
 * opens the website with a VIEW intent.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The about screen S044. */
public class S044Test extends AppTestBase {

	@Test
	public void showsTheVersionAndTheLogoOpensTheSite() throws Exception {
		S044 s044 = Robolectric.buildActivity(S044.class).setup().get();
		// Read from the PackageManager, so the label follows whatever version the build declares.
		String version = s044.getPackageManager().getPackageInfo(s044.getPackageName(), 0).versionName;
		assertEquals("版本：V " + version, ((TextView) s044.findViewById(R.id.textVersion)).getText().toString());

		s044.findViewById(R.id.logo).performClick();
		Intent site = shadowOf(s044).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.trailapp.example", site.getDataString());
	}
}

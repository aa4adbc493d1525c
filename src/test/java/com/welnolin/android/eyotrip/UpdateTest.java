/*
 * Drives the update check from start to finish. The server's announced version and package bytes
 * are set before S001 is built, so they are in place whenever the check runs. The test then waits
 * for the update dialog, accepts it, and checks three things: an ACTION_VIEW intent for the
 * package was started, it points at DownloadUpdate.filepath, and that file holds exactly the
 * served bytes.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welnolin.android.eyotrip.data.DownloadUpdate;
import com.welnolin.android.eyotrip.stubserver.SiteServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** S001's update check against the site stand-in announcing a newer version. */
public class UpdateTest extends AppTestBase {
	@Test
	public void aNewerVersionIsOfferedAndItsApkDownloadedAndHandedToTheInstaller() throws Exception {
		// These bytes are kept in apk so the last assertion can compare the downloaded file with
		// them byte for byte.
		byte[] apk = "PK\3\4 eyotrip 2".getBytes("UTF-8");
		SiteServer.version = 2;
		SiteServer.apk = apk;
		// the check runs only where uploads may run: on a mobile network that needs wifi_only off
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("wifi_only", false).commit();
		S001 a = Robolectric.buildActivity(S001.class).setup().get();
		// Each poll checks the latest dialog's title, so a different dialog shown first keeps the
		// wait going instead of passing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "有新的版本可以升级".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains(SiteServer.versionMsg));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent[] install = new Intent[1];
		// Each poll drains every started activity and keeps the VIEW one, skipping any other
		// intents. The one-element array lets the lambda hand its find back to the test.
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(a).getNextStartedActivity()) != null)
				if (Intent.ACTION_VIEW.equals(i.getAction()))
					install[0] = i;
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(DownloadUpdate.filepath, install[0].getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(DownloadUpdate.filepath).toPath()));
	}
}

package com.welnolin.android.eyotrip;

import android.os.Environment;

import com.welnolin.android.eyotrip.stubserver.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's tests: a phone with a mounted card, and the site stand-in on loopback, new for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void startSite() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("eyotrip.server", SiteServer.start());
	}

	@After
	public void stopSite() {
		SiteServer.stop();
	}
}

/*
 * Tests the crash report screen S010 and how an uncaught exception reaches it. One test opens S010
 * with error text and checks that REPORT sends it as mail through a chooser. The other raises a
 * real exception from S004 and hands it to the app's handler. It then checks that the process is
 * killed, that a report intent and an error log appear, and that CANCEL closes every open screen.
 * Finally the next S001 start reads the log back into a single report and deletes it.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** The crash report screen S010 and the way an uncaught exception reaches it. */
public class S010Test extends AppTestBase {

	@Test
	public void reportMailsTheErrorThroughAChooserAndCloses() {
		EyotripApplication app = (EyotripApplication) RuntimeEnvironment.getApplication();
		// The by extra names where the error came from: error.log here, uehandler when the
		// uncaught-exception handler sends it.
		Intent intent = new Intent(app, S010.class).putExtra("error", "NPE at S004").putExtra("by", "error.log");
		S010 s010 = Robolectric.buildActivity(S010.class, intent).setup().get();
		assertEquals("NPE at S004", ((EditText) s010.findViewById(R.id.editErrorContent)).getText().toString());

		s010.findViewById(R.id.btnREPORT).performClick();
		Intent chooser = shadowOf(s010).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent in EXTRA_INTENT; the error text becomes the mail body.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("NPE at S004", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] { "crash-report@mailhost.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(s010.isFinishing());
		// REPORT only finishes this screen; the app is not marked to exit.
		assertFalse(app.need2Exit());
	}

	@Test
	public void uncaughtExceptionOpensTheReportAndTheLogIsReadBackOnce() {
		EyotripApplication app = (EyotripApplication) RuntimeEnvironment.getApplication();
		// An open S044 gives CANCEL a screen other than S010 to close.
		Activity about = Robolectric.buildActivity(S044.class).setup().get();
		Throwable crash = null;
		try {
			Robolectric.buildActivity(S004.class).setup(); // opened without its extras: it throws
		} catch (RuntimeException e) {
			crash = e;
		}
		assertNotNull(crash);
		// The exception is handed to the handler directly, as the runtime would for an uncaught
		// one.
		appHandler.uncaughtException(Thread.currentThread(), crash);

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent report = shadowOf(app).getNextStartedActivity();
		assertEquals(S010.class.getName(), report.getComponent().getClassName());
		assertEquals("uehandler", report.getStringExtra("by"));
		String error = report.getStringExtra("error");
		assertTrue(error, error.contains("S004.onCreate"));
		File log = new File(EyotripApplication.PATH_ERROR_LOG);
		assertTrue(log.exists());

		// CANCEL closes the report and with it every open screen of the app
		S010 s010 = Robolectric.buildActivity(S010.class, report).setup().get();
		assertEquals(error, ((EditText) s010.findViewById(R.id.editErrorContent)).getText().toString());
		s010.findViewById(R.id.btnCANCEL).performClick();
		assertTrue(s010.isFinishing());
		assertTrue(about.isFinishing());

		// the next start reads the log back into one report and deletes it
		S001 home = Robolectric.buildActivity(S001.class).setup().get();
		int reports = 0;
		// Drains every activity S001 started and counts only those aimed at S010; intents without
		// a component are skipped.
		for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null;) {
			if (S010.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
				reports++;
				assertEquals("error.log", next.getStringExtra("by"));
				assertEquals(error, next.getStringExtra("error"));
			}
		}
		assertEquals(1, reports);
		assertFalse(log.exists());
		assertFalse(home.isFinishing());
	}
}

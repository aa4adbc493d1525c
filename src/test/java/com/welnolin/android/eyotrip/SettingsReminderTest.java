/*
 * Tests settings screen S008, the alarms ScheduleAdapter sets for a logged-in user, and the
 * first-run guide on S000. The S008 tests check that the chosen provider and interval reach
 * TripService's location requests, and that logout keeps only schedules not tied to the user. The
 * fan tests register two followers through HttpAdapter and then fire the type-2 alarm. They check
 * the notice, the stored counter, the broadcast to S201 and the rescheduling, and how the alarm
 * behaves with the switch off or after logout. The guide test walks the four pages and checks that
 * they show only once.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.data.TripService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Settings S008, the reminders of ScheduleAdapter / ScheduleBroadcastReceiver and the first-run guide. */
public class SettingsReminderTest extends AppTestBase {
	/**
	 * The user prefs file holding login state (id, token, secret), the counters such as newFan and
	 * timestamp, and the guide flag tip2.
	 */
	private final SharedPreferences user = ctx.getSharedPreferences("user", 0);

	/** A site user logged in as S040 leaves it, with the counters' start times; returns the uid. */
	private long signIn(String email, String nick) throws Exception {
		// Both start times are set to the current second; timestamp and newActSince are kept in
		// seconds, not milliseconds.
		long uid = login(email, nick).getLong("uid"), now = System.currentTimeMillis() / 1000;
		user.edit().putLong("timestamp", now).putLong("newActSince", now).commit();
		return uid;
	}

	@Test
	public void providerAndIntervalChosenInS008AreWhatTripServiceRecordsWith() throws Exception {
		S008 s008 = Robolectric.buildActivity(S008.class).setup().get();
		s008.findViewById(R.id.btnProvider).performClick();
		// Item 0 is the GPS choice; the provider is applied only after the positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // GPS定位
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		s008.findViewById(R.id.btnInterval).performClick();
		// Item 3 is the one-minute interval, applied by the item click alone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 1分钟
		ShadowLooper.idleMainLooper();

		Robolectric.buildService(TripService.class).create();
		// TripService takes commands by broadcast; startTrack with a trip id should make it
		// request locations with the saved settings.
		Intent cmd = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
		cmd.putExtra("cmd", "startTrack");
		cmd.putExtra("tid", 1L);
		ctx.sendBroadcast(cmd);
		ShadowLooper.idleMainLooper();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		// 60000 ms is the one-minute interval; no NETWORK_PROVIDER request shows that only the
		// chosen provider is used.
		assertEquals(60000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void logoutClearsTheUserAndTheUsersSchedules() throws Exception {
		long uid = signIn("a@trip.example", "阿游");
		ScheduleAdapter.addUserSchedule(ctx, uid);
		ScheduleAdapter sa = new ScheduleAdapter(ctx);
		sa.open();
		// A type-1 schedule not tied to the user; it is the only row left after logout.
		sa.addSchedule(ctx, 1, System.currentTimeMillis() + 3600000, 600000, 0, "");
		sa.close();
		S008 s008 = Robolectric.buildActivity(S008.class).setup().get();
		s008.findViewById(R.id.btnLogout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The check waits for the toast, which shows the outcome of logout.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertFalse(user.contains("id"));
		assertFalse(user.contains("token"));
		sa = new ScheduleAdapter(ctx);
		sa.openRead();
		ArrayList<ScheduleAdapter.ScheduleData> left = sa.getScheduleList();
		sa.close();
		assertEquals(1, left.size());
		assertEquals(1, left.get(0).type);
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
	}

	/** Two more users follow uid through the site's own follow call. */
	private void twoNewFans(long uid) throws Exception {
		// Each fan registers and follows with its own token and secret, then the logged-in user's
		// pair is put back so later calls run as that user.
		String token = user.getString("token", ""), secret = user.getString("secret", "");
		for (int i = 1; i <= 2; i++) {
			JSONObject r = new JSONObject(HttpAdapter.regist(ctx, "fan" + i + "@trip.example", "粉丝" + i, "pw"));
			user.edit().putString("token", r.getString("access_token")).putString("secret", r.getString("access_token_secret")).commit();
			assertTrue(new JSONObject(HttpAdapter.addFollow(ctx, uid, 2)).getBoolean("result"));
		}
		user.edit().putString("token", token).putString("secret", secret).commit();
	}

	/** Fires the type-2 alarm that ScheduleAdapter set for the user. */
	private void fireFanAlarm() throws Exception {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Takes the last scheduled alarm whose intent has type 2; with none, fan stays null and
		// send throws.
		PendingIntent fan = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("type", 0) == 2)
				fan = a.operation;
		fan.send();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fanAlarmPostsTheNewFansNotificationAndStoresTheCounters() throws Exception {
		long uid = signIn("a@trip.example", "阿游");
		twoNewFans(uid);
		ScheduleAdapter.addUserSchedule(ctx, uid);
		fireFanAlarm();

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 100001 is the fan notice; the count in its ticker comes from the two follows.
		Notification n = shadowOf(nm).getNotification(100001);
		assertEquals("你有2个新的粉丝", n.tickerText.toString());
		assertEquals(S201.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, user.getInt("newFan", 0));
		// S201 is told that the counters changed.
		boolean told = false;
		for (Intent i : shadowOf(ctx).getBroadcastIntents())
			told |= ScheduleAdapter.USER_TIP_UPDATE.equals(i.getAction());
		assertTrue(told);
		// The alarm is set again for the next day.
		ScheduleAdapter sa = new ScheduleAdapter(ctx);
		sa.openRead();
		boolean found = false;
		for (ScheduleAdapter.ScheduleData d : sa.getScheduleList())
			found |= d.type == 2 && d.dt > System.currentTimeMillis() + 11 * 3600000L;
		sa.close();
		assertTrue(found);
	}

	@Test
	public void fanAlarmWithTheSwitchOffPostsNothing() throws Exception {
		// With alarmFan off no notice is posted, yet the newFan counter is still stored.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("alarmFan", false).commit();
		long uid = signIn("a@trip.example", "阿游");
		twoNewFans(uid);
		ScheduleAdapter.addUserSchedule(ctx, uid);
		fireFanAlarm();

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(100001));
		assertEquals(2, user.getInt("newFan", 0));
	}

	@Test
	public void fanAlarmAfterLogoutIsDroppedWithoutNotice() throws Exception {
		long uid = signIn("a@trip.example", "阿游");
		twoNewFans(uid);
		ScheduleAdapter.addUserSchedule(ctx, uid);
		// Clearing the prefs logs out without removing the schedules, so the alarm still fires; it
		// then posts nothing and leaves no type-2 row.
		user.edit().clear().commit();
		fireFanAlarm();

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(100001));
		ScheduleAdapter sa = new ScheduleAdapter(ctx);
		sa.openRead();
		for (ScheduleAdapter.ScheduleData d : sa.getScheduleList())
			assertTrue(d.type != 2);
		sa.close();
	}

	/**
	 * Searches depth-first for an ImageView whose drawable came from that resource, returning the
	 * first match or null.
	 */
	private static ImageView find(View v, int drawable) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable)
			return (ImageView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView f = find(((ViewGroup) v).getChildAt(i), drawable);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void guideShowsItsPagesOnceOnS000() throws Exception {
		S000 s000 = Robolectric.buildActivity(S000.class).setup().get();
		View root = s000.getWindow().getDecorView();
		int[] pages = { R.drawable.guide01, R.drawable.guide02, R.drawable.guide03, R.drawable.guide04 };
		for (int p = 0; p < 4; p++) {
			ViewGroup page = (ViewGroup) find(root, pages[p]).getParent();
			// The first page holds two children and the others three; the last child of each page
			// advances.
			assertEquals(p == 0 ? 2 : 3, page.getChildCount());
			if (p == 3)
				assertEquals(R.drawable.guideend, shadowOf(((ImageView) page.getChildAt(2)).getDrawable()).getCreatedFromResId());
			if (p == 1) { // back to page 1 and on again
				// On the second page, child 1 goes back to the first page, which replaces the
				// second in the view tree.
				page.getChildAt(1).performClick();
				assertNotNull(find(root, pages[0]));
				assertNull(find(root, pages[1]));
				page = (ViewGroup) find(root, pages[0]).getParent();
				page.getChildAt(1).performClick();
				page = (ViewGroup) find(root, pages[1]).getParent();
			}
			page.getChildAt(page.getChildCount() - 1).performClick();
		}
		for (int d : pages)
			assertNull(find(root, d));
		// Finishing the guide sets tip2, so a second S000 shows no guide page.
		assertTrue(user.getBoolean("tip2", false));

		S000 again = Robolectric.buildActivity(S000.class).setup().get();
		assertNull(find(again.getWindow().getDecorView(), R.drawable.guide01));
	}
}

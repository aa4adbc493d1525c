package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.data.TripService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.TimeZone;

/** The reminders of ScheduleBroadcastReceiver other than the fan check: weekly picks (1), comments (3), friends (4), uploads (5). */
public class RemindersTest extends AppTestBase {
	private final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	private ShadowAlarmManager.ScheduledAlarm alarm(int type) {
		// If several alarms share the type, the last one wins. If none does, null is returned and
		// callers fail on it.
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("type", 0) == type)
				found = a;
		return found;
	}

	/** Lets the alarm of that type go off; returns the notification of that id, if one was posted. */
	private Notification fire(int type, int id) throws Exception {
		// Cleared first, so a notice left by an earlier fire cannot pass for this one.
		nm.cancelAll();
		alarm(type).operation.send();
		ShadowLooper.idleMainLooper();
		return shadowOf(nm).getNotification(id);
	}

	/** The active network: wifi, or mobile of that subtype (Robolectric's own default is EDGE, a 2G network). */
	private void net(int type, int subtype) {
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	private boolean retried(int type) {
		// A retry is set about 10 minutes (600000 ms) ahead; anything within a minute of that
		// counts, e.g. now + 9.5 min.
		return Math.abs(alarm(type).triggerAtTime - System.currentTimeMillis() - 600000) < 60000;
	}

	/** Fires the alarm with that switch set; asserts the notice posted (ticker, opening screen with lauch) or, for a null ticker, none. */
	private void fire(int type, String sw, boolean on, int id, String ticker, Class<?> screen) throws Exception {
		prefs.edit().putBoolean(sw, on).commit();
		Notification n = fire(type, id);
		if (ticker == null) {
			assertNull(n);
			return;
		}
		assertEquals(ticker, n.tickerText.toString());
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertTrue(i.getBooleanExtra("lauch", false));
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	/** The alarm of that type goes off within days from now, at local minutes from..to of the day (and on that weekday). */
	private void armed(int type, int weekday, int from, int to, int days) {
		long dt = alarm(type).triggerAtTime, now = System.currentTimeMillis();
		// The L keeps days * 86400000 in long; 14 days is 1209600000 ms.
		assertTrue(dt > now && dt <= now + days * 86400000L);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dt);
		// Minutes of the day, e.g. 19:10 is 19*60+10 = 1150.
		int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		assertTrue(min >= from && min <= to && (weekday == 0 || c.get(Calendar.DAY_OF_WEEK) == weekday));
	}

	@Test
	public void tripServiceArmsWeeklyAndUploadRemindersAgainAfterBoot() throws Exception {
		Robolectric.buildService(TripService.class).create();
		for (int boot = 0; boot < 2; boot++) {
			armed(1, Calendar.FRIDAY, 1150, 1190, 7); // Friday 19:10-19:50
			armed(5, 0, 1200, 1230, 1); // 20:00-20:30
			if (boot > 0)
				break;
			// A reboot clears the alarms; the boot receiver starts TripService again.
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
				am.cancel(a.operation);
			// Drains the services started so far, so the next one read is the one the boot
			// receiver starts.
			while (shadowOf(ctx).getNextStartedService() != null)
				;
			ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			ShadowLooper.idleMainLooper();
			Intent start = shadowOf(ctx).getNextStartedService();
			assertEquals(TripService.class.getName(), start.getComponent().getClassName());
			Robolectric.buildService(TripService.class, start).create();
		}
		ScheduleAdapter sa = new ScheduleAdapter(ctx);
		sa.openRead();
		// Two rows after two starts: starting TripService again adds no duplicates.
		assertEquals(2, sa.getScheduleList().size());
		sa.close();
	}

	@Test
	public void weeklyAndUploadRemindersPostOnlyWithTheirSwitchAndCondition() throws Exception {
		Robolectric.buildService(TripService.class).create();
		// On 2G the weekly picks wait and are tried again after the row's delay.
		fire(1, "alarmWeek", true, 100000, null, null);
		assertTrue(retried(1));
		net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		fire(1, "alarmWeek", true, 100000, "漫旅手记每周精选", S301.class);
		// Once it has gone off, the weekly alarm is set for the next Friday, within 14 days.
		armed(1, Calendar.FRIDAY, 1150, 1190, 14);
		fire(1, "alarmWeek", false, 100000, null, null);

		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.setTripUploadTip(dba.addTrip(), 2); // a finished trip not uploaded, as S000 marks it
		dba.close();
		fire(5, "alarmUpload", true, 100004, null, null); // off wifi it waits likewise
		assertTrue(retried(5));
		net(ConnectivityManager.TYPE_WIFI, 0);
		fire(5, "alarmUpload", true, 100004, "你有未上传的游记", S006.class);
		armed(5, 0, 1200, 1230, 2); // the next day's 20:00-20:30
		fire(5, "alarmUpload", false, 100004, null, null); // the tip counter runs out all the same
		// Nothing posts even with the switch on, because the tip counter is used up.
		fire(5, "alarmUpload", true, 100004, null, null);
	}

	@Test
	public void commentAndFriendsRemindersFollowTheSitesCountersAndSwitches() throws Exception {
		net(ConnectivityManager.TYPE_WIFI, 0);
		JSONObject b = new JSONObject(HttpAdapter.regist(ctx, "b@trip.example", "乙", "secret1"));
		JSONObject a = login("a@trip.example", "阿游");
		JSONObject ta = new JSONObject(HttpAdapter.addTrip(ctx, "title=江南&pub=1"));
		HttpAdapter.addFollow(ctx, b.getLong("uid"), 2);
		login(b);
		HttpAdapter.addTrip(ctx, "title=塞北&pub=1");
		login(a);
		// The counters start a minute back, so the trip 乙 added just before counts as new friends'
		// activity.
		ctx.getSharedPreferences("user", 0).edit().putLong("timestamp", System.currentTimeMillis() / 1000 - 60).commit();
		ScheduleAdapter.addUserSchedule(ctx, a.getLong("uid"));
		TimeZone tz = TimeZone.getDefault();
		// Friends' activity is not told on Fridays: a zone where it is not Friday now.
		boolean fri = Calendar.getInstance(TimeZone.getTimeZone("GMT-12")).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
		// GMT+14 is 26 hours ahead of GMT-12, so at most one of the two zones can be on a Friday
		// now.
		TimeZone.setDefault(TimeZone.getTimeZone(fri ? "GMT+14" : "GMT-12"));
		try {
			// No comment exists yet, so no notice is posted.
			fire(3, "alarmCmt", true, 100002, null, null);
			fire(4, "alarmAct", false, 100003, null, null);
			fire(4, "alarmAct", true, 100003, "你有未查看的好友动态", S201.class);
			login(b);
			HttpAdapter.addComment(ctx, ta.getLong("tid"), 2, 0, "真美");
			login(a);
			// Both alarm types post the comment count under the comment switch; neither posts the
			// friends notice again.
			for (int type = 3; type <= 4; type++) {
				fire(type, "alarmCmt", true, 100002, "你收到1条评论", S201.class);
				assertNull(shadowOf(nm).getNotification(100003));
				fire(type, "alarmCmt", false, 100002, null, null);
			}
		} finally {
			// Restores the default zone, so later tests see the real one.
			TimeZone.setDefault(tz);
		}
	}
}

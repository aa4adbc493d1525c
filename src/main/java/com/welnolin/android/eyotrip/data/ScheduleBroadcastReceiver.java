/*
 * Handles each scheduled alarm broadcast by its "type" extra: type 1 posts a weekly digest notice,
 * 2 a new-fan notice, 3 and 6 to 11 a new-comment notice, 4 a comment or friend-activity notice,
 * and 5 a reminder about trips not yet uploaded, each behind its own preference switch. Types 2, 3
 * and 4 first refresh the logged-in user's counters synchronously through updateUserInfo and
 * MyThread, which write them into the "user" preferences that the branch then reads. When a branch
 * finishes, the schedule row named by the "id" extra is deleted and, if the branch computed a next
 * time, a new row is added through ScheduleAdapter. When it cannot run yet (no network, 2G, or no
 * Wi-Fi), the same intent is re-armed with AlarmManager after the "delay" extra.
 */
package com.welnolin.android.eyotrip.data;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.S006;
import com.welnolin.android.eyotrip.S201;
import com.welnolin.android.eyotrip.S301;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// A missing "type" extra yields 0, which reaches the final else: the row is deleted and
		// nothing is rescheduled.
		int type = intent.getIntExtra("type", 0);
		// result picks the ending: true deletes this schedule row and adds add_dt, while false
		// re-arms the same broadcast later; add_dt left at 0 means no follow-up row.
		boolean result = false;
		long add_dt = 0;
		// 600000 ms is ten minutes; it is handed to addSchedule together with the next run time.
		long add_delay = 600000;
		long add_uid = 0;
		String add_content = "";
		// On 2G, result stays false, so the digest retries after the delay instead of being
		// dropped.
		if(type == 1)
		{
			//2G网络下不处理，稍后重试
			if(!Helper.is2G(context))
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    		boolean alarmWeek = prefs.getBoolean("alarmWeek", true);
	    		if(alarmWeek) {
	    			NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    			Notification mN = new Notification(R.drawable.service_icon, "漫旅手记每周精选", System.currentTimeMillis());
	    			mN.icon = R.drawable.service_icon;
				    mN.flags |= Notification.FLAG_AUTO_CANCEL;
				    Intent gintent = new Intent(context.getApplicationContext(), S301.class);
				    gintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    gintent.putExtra("lauch", true);
				    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gintent, PendingIntent.FLAG_UPDATE_CURRENT);
				    mN.setLatestEventInfo(context, "漫旅未尽，精彩无限！", "前人的脚步，也许是你旅行的动力，点击查看漫旅手记精选游记。", contentIntent);
		    		// The notification id is 99999 plus the type (100000 here), so a later notice
		    		// of the same type replaces the earlier one.
		    		mNM.notify(99999 + type, mN);
	    		}
				result = true;
				
				Date ds = new Date();
				long ct = ds.getTime();
				TimeZone timezone = TimeZone.getDefault();
				// getOffset at this instant includes daylight saving, so hct below is local
				// wall-clock time counted as milliseconds since the epoch.
				long offset = timezone.getOffset(ct);
				
				long hct = ct + offset;
				long sct = hct;
				// The epoch day was a Thursday, so adding three days (259200000) before taking the
				// remainder of a week (604800000) leaves the time elapsed since the latest local
				// Sunday midnight.
				hct = (hct + 259200000) % 604800000;	//当前时间，距离本周日零点的时间差
				Random ran = new Random(sct);
				long baseTime = 414600000;
				int ran_delay = ran.nextInt(2400000);
				// ct minus hct is the instant of the latest local Sunday midnight; adding one week
				// and baseTime always lands in the following week, plus up to 40 minutes (2400000
				// ms) of jitter from a generator seeded with the local time.
				add_dt = ct + baseTime + 604800000 + ran_delay - hct;
			}
		}
		else if(type == 2){
			SharedPreferences myPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			// An absent id reads as 0 and counts as logged out; that path ends with result true
			// and no follow-up row, so this check stops recurring.
			long uid = myPreferences.getLong("id", 0);
			if(uid > 0) {
    			// With no network, result stays false and the alarm retries after the delay.
    			if(Helper.isNetworkAvailable(context)) {
					//当前网络连接
    				updateUserInfo(context, myPreferences, uid);
					// This is read after updateUserInfo, so it holds the count just fetched, or
					// the previously stored one if the fetch stored nothing.
					int fan = myPreferences.getInt("newFan", 0);
		    		if(fan > 0) {
		    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			    		boolean alarmFan = prefs.getBoolean("alarmFan", true);
			    		if(alarmFan) {
			    			NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			    			Notification mN = new Notification(R.drawable.service_icon, "你有" + fan + "个新的粉丝", System.currentTimeMillis());
			    			mN.icon = R.drawable.service_icon;
						    mN.flags |= Notification.FLAG_AUTO_CANCEL;
						    Intent gintent = new Intent(context.getApplicationContext(), S201.class);
						    gintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    gintent.putExtra("lauch", true);
						    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gintent, PendingIntent.FLAG_UPDATE_CURRENT);
						    
						    mN.setLatestEventInfo(context, "漫旅手记", "你有" + fan + "个新的粉丝，点击查看", contentIntent);
				    		mNM.notify(99999 + type, mN);
			    		}
		    		}
					result = true;
					add_uid = uid;
					//重新插入计划
        			Date ds = new Date();
        			long ct = ds.getTime();
        			TimeZone timezone = TimeZone.getDefault();
        			long offset = timezone.getOffset(ct);
        			//本地时间
        			long hct = ct + offset;
        			//距离当天零点的时间
        			long sct = hct % 86400000;
        			//当天11点30分，和一个随机延迟
        			long baseTime = 41400000;
        			Random ran = new Random(hct);
        			// ct minus sct is today's local midnight, so adding baseTime and one day gives
        			// tomorrow at baseTime. Example: at 09:00 local, sct is 32400000 and add_dt =
        			// ct + 95400000 + ran_delay, which is 26.5 hours ahead plus up to 30 minutes.
        			int ran_delay = ran.nextInt(1800000);
        			//下一次确认的时间
        			add_dt = ct + baseTime - sct + 86400000 + ran_delay;
    			}
			}
			else {
				//当前未登录的状态
				result = true;
			}
		}
		else if(type == 3 || (type >= 6 && type <= 11)) {
			// Types 6 to 11 share the refresh and the comment notice, but below they are forced to
			// result true with no add_dt, so they run once and their row is deleted.
			SharedPreferences myPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			long uid = myPreferences.getLong("id", 0);
			if(uid > 0) {
				if(Helper.isNetworkAvailable(context)) {
					//当前网络连接
					updateUserInfo(context, myPreferences, uid);
					Date ds = new Date();
	    			long ct = ds.getTime();
	    			TimeZone timezone = TimeZone.getDefault();
	    			long offset = timezone.getOffset(ct);
	    			//本地时间
	    			long hct = ct + offset;
	    			//距离当天零点的时间
	    			long sct = hct % 86400000;
					int cmt = myPreferences.getInt("newCmt", 0);
					
					if(cmt > 0) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			    		boolean alarmCmt = prefs.getBoolean("alarmCmt", true);
			    		if(alarmCmt) {
				    		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			    			Notification mN = new Notification(R.drawable.service_icon, "你收到" + cmt + "条评论", System.currentTimeMillis());
			    			mN.icon = R.drawable.service_icon;
						    mN.flags |= Notification.FLAG_AUTO_CANCEL;
						    Intent gintent = new Intent(context.getApplicationContext(), S201.class);
						    gintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    gintent.putExtra("lauch", true);
						    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gintent, PendingIntent.FLAG_UPDATE_CURRENT);
						    
						    mN.setLatestEventInfo(context, "漫旅手记", "你收到" + cmt + "条评论，点击查看", contentIntent);
						    
						    //早上8点到晚上22点40分之间的评论通过通知音提醒
			    			if(sct >= 28800000 && sct <= 81600000) {
			    				mN.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    			}
			    			// The fixed id 100002 equals 99999 + 3, the same id type 4 uses for
			    			// its comment notice, so either one replaces the other.
			    			mNM.notify(100002, mN);
			    		}
					}
					
					result = true;
					// Only type 3 reschedules itself, for tomorrow 19:20 local plus up to 30
					// minutes.
					if(type == 3) {
						add_uid = uid;
		    			//当天19点20分，和一个随机延迟
		    			long baseTime = 69600000;
		    			Random ran = new Random(hct);
		    			int ran_delay = ran.nextInt(1800000);
		    			//下一次确认的时间
		    			add_dt = ct + baseTime - sct + 86400000 + ran_delay;
					}
				}
			}
			else {
				//当前未登录的状态
				result = true;
			}
			// This runs after the login and network checks, so types 6 to 11 finish with result
			// true even when logged out or offline.
			if(type >= 6 && type <= 11) {
				result = true;
			}
		}
		else if(type == 4) {
			SharedPreferences myPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			long uid = myPreferences.getLong("id", 0);
			if(uid > 0) {
				if(Helper.isNetworkAvailable(context)) {
					//当前网络连接
					updateUserInfo(context, myPreferences, uid);
					Date ds = new Date();
	    			long ct = ds.getTime();
	    			TimeZone timezone = TimeZone.getDefault();
	    			long offset = timezone.getOffset(ct);
	    			//本地时间
	    			long hct = ct + offset;
	    			//距离当天零点的时间
	    			long sct = hct % 86400000;
					int cmt = myPreferences.getInt("newCmt", 0);
					int act = myPreferences.getInt("newAct", 0);
					// is2G is read once here for the gate and the reschedule decision; the message
					// choice below checks the connection again.
					boolean is2G = Helper.is2G(context);
					
					// A notice is considered when there are new comments, or when there are only
					// friend activities and the connection is not 2G; comments take priority over
					// activities.
					if(cmt > 0 || (cmt <= 0 && act > 0 && !is2G)) {
						String info = "";
						int temptype = type;
						if(cmt > 0) {
							info = "你收到" + cmt + "条评论";
							// Comment notices reuse type 3, so their id becomes 100002, shared
							// with the type 3 branch.
							temptype = 3;
						}
						else if(!Helper.is2G(context))
						{
							info = "你有未查看的好友动态";
						}
						
						if(!TextUtils.isEmpty(info)) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				    		boolean alarmCmt = prefs.getBoolean("alarmCmt", true);
				    		boolean alarmAct = prefs.getBoolean("alarmAct", true);
				    		// Each kind has its own switch: alarmCmt gates comment notices and
				    		// alarmAct gates activity-only notices.
				    		if((cmt > 0 && alarmCmt) || (cmt <= 0 && alarmAct)) {
					    		NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				    			Notification mN = new Notification(R.drawable.service_icon, info, System.currentTimeMillis());
				    			mN.icon = R.drawable.service_icon;
							    mN.flags |= Notification.FLAG_AUTO_CANCEL;
							    Intent gintent = new Intent(context.getApplicationContext(), S201.class);
							    gintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    gintent.putExtra("lauch", true);
							    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gintent, PendingIntent.FLAG_UPDATE_CURRENT);
							    
							    mN.setLatestEventInfo(context, "漫旅手记", info + "，点击查看", contentIntent);
							    
							    //晚上18点到19点之间的评论通过通知音提醒
				    			if(cmt > 0 && sct <= 68400000 && sct >= 64800000) {
				    				mN.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				    			}
				    			// Activity-only notices are built but not posted on a Friday by
				    			// the device calendar; comment notices are posted on any day.
				    			boolean isNotifi = true;
				    			if(cmt <= 0 && act > 0) {
				    				Calendar c = Calendar.getInstance();
				    				if(Calendar.FRIDAY == c.get(Calendar.DAY_OF_WEEK)) {
				    					isNotifi = false;
				    				}
				    			}
				    			if(isNotifi) {
				    				mNM.notify(99999 + temptype, mN);
				    			}
				    		}
						}
					}
					
					// The branch reschedules for tomorrow 18:00 local plus up to an hour, except
					// when the notice was skipped only because of 2G (no comments, some activity);
					// that case keeps result false and retries after the delay.
					if(cmt > 0 || act <= 0 || !is2G) {
						result = true;
						add_uid = uid;
		    			//当天晚上18点，和一个随机延迟
		    			long baseTime = 64800000;
		    			Random ran = new Random(hct);
		    			int ran_delay = ran.nextInt(3600000);
		    			//下一次确认的时间
		    			add_dt = ct + baseTime - sct + 86400000 + ran_delay;
					}
				}
			}
			else {
				//当前未登录的状态
				result = true;
			}
		}
		else if(type == 5) {
			//只在wifi下提醒上传游记
			if(Helper.isWifi(context)) {
				// This is reached only on Wi-Fi; on any other connection result stays false and
				// the reminder retries after the delay.
				DBAdapter dba = new DBAdapter(context);
				dba.open();
				// The reminder fires only when getTripListUtip returns at least one trip, and
				// minusTripUtip runs then whether or not the alarmUpload switch let the notice
				// through.
				if(dba.getTripListUtip().size() > 0) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    		boolean alarmUpload = prefs.getBoolean("alarmUpload", true);
		    		if(alarmUpload) {
		    			NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    			Notification mN = new Notification(R.drawable.service_icon, "你有未上传的游记", System.currentTimeMillis());
		    			mN.icon = R.drawable.service_icon;
					    mN.flags |= Notification.FLAG_AUTO_CANCEL;
					    Intent gintent = new Intent(context.getApplicationContext(), S006.class);
					    gintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    gintent.putExtra("lauch", true);
					    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, gintent, PendingIntent.FLAG_UPDATE_CURRENT);
					    
					    mN.setLatestEventInfo(context, "漫旅手记", "你有未上传的游记，快上传分享给朋友们吧！", contentIntent);
			    		mNM.notify(99999 + type, mN);
		    		}
		    		dba.minusTripUtip();
				}
				// Once on Wi-Fi, the branch always reschedules for tomorrow 20:00 local plus up to
				// 30 minutes, even with nothing to upload.
				dba.close();
				result = true;
    			Date ds = new Date();
    			long ct = ds.getTime();
    			TimeZone timezone = TimeZone.getDefault();
    			long offset = timezone.getOffset(ct);
    			//本地时间
    			long hct = ct + offset;
    			//距离当天零点的时间
    			long sct = hct % 86400000;
    			//当天晚上20点，和一个随机延迟
    			long baseTime = 72000000;
    			Random ran = new Random(hct);
    			int ran_delay = ran.nextInt(1800000);
    			//下一次确认的时间
    			add_dt = ct + baseTime - sct + 86400000 + ran_delay;
			}
		}
		else {
			// Unknown types, including 0, are treated as done: the row is deleted and no new one
			// is added.
			result = true;
		}
		
		if(result) {
			//setSchedule
			ScheduleAdapter sa = new ScheduleAdapter(context);
			// The current row is removed by its "id" extra (0 when absent) before any follow-up
			// row is added.
			sa.open();
			//删除本次定时器
			sa.delete(intent.getLongExtra("id", 0));
			//添加新的定时器
            if(add_dt > 0) {
            	// This is skipped whenever add_dt is 0: logged-out runs, types 6 to 11 and unknown
            	// types end here with no next row.
            	sa.addSchedule(context, type, add_dt, add_delay, add_uid, add_content);
            }	
			sa.close();
		}
		else {
			AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			long delay = intent.getLongExtra("delay", 600000);
			// The request code is the type, and FLAG_CANCEL_CURRENT replaces any pending retry of
			// that type; the same intent, with its id and delay extras, is sent again, and a
			// missing delay defaults to ten minutes.
			PendingIntent rtcIntent = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// An RTC alarm does not wake the device, so the retry is delivered at or after that
			// wall-clock time once the device is awake.
			alarms.set(AlarmManager.RTC, System.currentTimeMillis() + delay, rtcIntent);
		}
	}
	
	//更新用户信息接口
	private void updateUserInfo(Context context, SharedPreferences myPreferences, long uid)
	{
		// Counters are requested since the last newActSince from the server; before any such
		// value, the stored "timestamp" is used, and 0 if neither exists.
		long since = myPreferences.getLong("newActSince", 0);
		if(since <= 0) {
			since = myPreferences.getLong("timestamp", 0);
		}
		// Run here, not started: the callers read the counters it stores right after it.
		new MyThread(context, uid, since, myPreferences).run();
	}
	
	//文件名拼接后的路径是否位于缓存目录之内
	private static boolean inCache(String base, String name) {
		// Returns true only when base+name, after canonicalising, lies strictly inside base. name
		// is appended without a separator, so base must end with one. Example: base "/cache/" with
		// "a.jpg" gives "/cache/a.jpg" and passes, while "../x" gives "/x" and an empty name gives
		// base itself, and both fail. An IOException counts as outside.
		try {
			String root = new File(base).getCanonicalPath();
			String target = new File(base + name).getCanonicalPath();
			return target.startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * A Thread subclass that updateUserInfo runs synchronously; it fetches the user record and
	 * copies any changed fields into the "user" preferences.
	 */
	private class MyThread extends Thread {
		private long uid;
		private long since;
		private Context context;
		private SharedPreferences myPreferences;
		
		MyThread(Context c, long u, long s, SharedPreferences p) {
			context = c;
			uid = u;
			since = s;
			myPreferences = p;
		}
		
		@Override
		public void run() {
			// Nothing is stored unless the reply's "result" is true; a malformed reply or a
			// missing required key throws JSONException and skips everything after it.
			String r = HttpAdapter.getUser(context, uid, since);
			
			try {
				JSONObject jsonObject = new JSONObject(r);
				boolean result = jsonObject.getBoolean("result");
				if(result) {
					//返回数据结果	
					JSONObject user = jsonObject.getJSONObject("user");
					
					// The editor is created lazily so that commit and the refresh broadcast happen
					// only when a value changed; because newActSince is written whenever "new"
					// exists, any reply with "new" commits.
					SharedPreferences.Editor editor = null;
					
					JSONObject jn = user.optJSONObject("new");
					
					if(jn != null) {
						editor = myPreferences.edit();
						// A missing "since" is stored as 0, so the next request falls back to the
						// "timestamp" preference.
						editor.putLong("newActSince", jn.optLong("since", 0));
						
						int fan = jn.optInt("fan", 0);
						int ofan = myPreferences.getInt("newFan", 0);
						if(fan != ofan) {
							editor.putInt("newFan", fan);
						}
						int cmt = jn.optInt("cmt", 0);
						int ocmt = myPreferences.getInt("newCmt", 0);
						if(cmt != ocmt) {
							editor.putInt("newCmt", cmt);
						}
						int act = jn.optInt("act", 0);
						int oact = myPreferences.getInt("newAct", 0);
						if(act != oact) {
							editor.putInt("newAct", act);
						}
					}
					
					// The literal string "null" from the server is stored as an empty name.
					String n = user.getString("name");
					if(n.equals("null")) n = "";
					String name = myPreferences.getString("name", "");
					if(!n.equals(name)) {
						if(editor == null) editor = myPreferences.edit();
						editor.putString("name", n);
					}
					
					// Portrait fields are compared only when a cache path exists; otherwise the
					// stored portrait values are left as they are.
					String cachepath = FileAdapter.getCachePath();
					if(!TextUtils.isEmpty(cachepath)) {
						//储存路径正确，开始下载头像
						String pp = user.getString("portrait_path");
						if(pp.equals("null")) pp = "";
						
						String pl = user.getString("portrait_l");
						if(pl.equals("null")) pl = "";
						String ps = user.getString("portrait_s");
						if(ps.equals("null")) ps = "";
						
						String opp = myPreferences.getString("portrait_path", "");
						String opl = myPreferences.getString("portrait_l", "");
						String ops = myPreferences.getString("portrait_s", "");
						
						// The large image is replaced when its base path or file name changed: the
						// old cached file is deleted, then pp+pl is downloaded to cachepath+pl. An
						// empty old name fails inCache, so no delete happens for it.
						if(!(opp.equals(pp) && opl.equals(pl))) {
							//文件不是同一个，就先删除原来的文件，再下载新文件
							if(editor == null) editor = myPreferences.edit();
							if(!opp.equals(pp)) editor.putString("portrait_path", pp);
							if(!opl.equals(pl)) editor.putString("portrait_l", pl);
							
							if(inCache(cachepath, opl)) {
								FileAdapter.deleteFile(cachepath + opl);
							}
							if(!TextUtils.isEmpty(pl) && inCache(cachepath, pl)) {
								HttpAdapter.downloadBitmap(context, pp + pl, cachepath + pl, true);
							}
						}
						// The small image follows the same rule; an empty new ps is filtered by
						// inCache alone, since the empty name resolves to the cache root.
						if(!(opp.equals(pp) && ops.equals(ps))) {
							//文件不是同一个，就先删除原来的文件，再下载新文件
							if(editor == null) editor = myPreferences.edit();
							if(!ops.equals(ps)) editor.putString("portrait_s", ps);
							
							if(inCache(cachepath, ops)) {
								FileAdapter.deleteFile(cachepath + ops);
							}
							if(inCache(cachepath, ps)) {
								HttpAdapter.downloadBitmap(context, pp + ps, cachepath + ps, true);
							}
						}
					}
					// If a JSONException is thrown after edits were staged, commit is never
					// reached and none of them are saved.
					if(editor != null) {
						editor.commit();
						// Tells the profile screen to refresh its badges.
						context.sendBroadcast(new Intent(ScheduleAdapter.USER_TIP_UPDATE));
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

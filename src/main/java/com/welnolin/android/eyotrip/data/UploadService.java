/*
 * Runs a background queue that sends locally stored trip, note, track and companion changes to the
 * server, one queued task at a time. onCreate registers UploadChangeReceiver for connectivity, a
 * wifi-only setting action and media-state broadcasts. Whenever canUpload's answer changes, the
 * receiver either starts a thread running startUpload or clears the running flag. startUpload
 * repeatedly takes one task from DBAdapter, dispatches on its numeric type to an HttpAdapter call,
 * records the result and may queue follow-up tasks. When the queue is empty it posts or clears the
 * status-bar notification and stops the service, with several fields carrying state between
 * receiver, loop and notification helpers.
 */
package com.welnolin.android.eyotrip.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welnolin.android.eyotrip.EyotripApplication;
import com.welnolin.android.eyotrip.S001;
import com.welnolin.android.eyotrip.data.DBAdapter.FriendData;
import com.welnolin.android.eyotrip.data.DBAdapter.NoteData;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.DBAdapter.Udata;
import com.welnolin.android.eyotrip.data.DBAdapter.UploadData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
	public static final String NAME = "com.welnolin.android.eyotrip.data.UploadService";
	public static final String UPLOAD_TRIP_STATUS_CHANGED = "com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED";
	public static final String UPLOAD_NOTE_STATUS_CHANGED = "com.welnolin.android.eyotrip.data.UploadService.UPLOAD_NOTE_STATUS_CHANGED";
	public static final String AUTO_SYCN_CHANGED = "com.welnolin.android.eyotrip.data.UploadService.AUTO_SYCN_CHANGED";
	/**
	 * One id serves the progress notification, the completion notification and the PendingIntent
	 * request code, so each new notification replaces the previous one.
	 */
	private final int NOTIFICATIONS_ID = 2;
	private BroadcastReceiver mNetworkReceiver;
	private BroadcastReceiver mSDCardReceiver;
	/**
	 * Last result of canUpload seen by the receiver; it starts false, so the first broadcast that
	 * finds uploading possible counts as a change and starts the thread.
	 */
	private boolean canupload = false;
	/**
	 * Loop flag for startUpload. The receiver sets it before starting the thread; stopUpload and
	 * an empty queue clear it, and the loop then exits after its current task.
	 */
	private boolean running = false;
	/**
	 * Starts true and is ANDed with each task's auto flag. Once a task with auto 0 is processed it
	 * stays false for this service instance, because nothing shown sets it back.
	 */
	private boolean isAuto = true;
	/**
	 * 0 means no upload notification is shown, 1 the quiet auto-style one, and 2 the manual-style
	 * one with ticker text; showNotification and hideNotification keep it in step with what is
	 * posted.
	 */
	private int notify_state = 0;
	/**
	 * Counts server replies reporting that a change was not applied. A positive count at the end
	 * of the queue selects the first of the two completion notifications.
	 */
	private int async_cnt = 0;
	/**
	 * Local trip id of the last trip moved to state 3 in this run. It is passed into the
	 * completion PendingIntent and reset to 0 after the completion notification.
	 */
	private long notify_tid = 0;
	
	/**
	 * Returns true only when external storage is mounted and the network check allows it. A
	 * Helper.getAvailableNetwork result of 1 always allows uploading. A result of 0 allows it only
	 * when the wifi_only preference is explicitly false, since it defaults to true. Any other
	 * result gives false.
	 */
	public static boolean canUpload(Context ctx) {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	mExternalStorageAvailable = true;
		} 
	    boolean can_upload = false;
	    if (mExternalStorageAvailable == true)
	    {
			int avai_net = Helper.getAvailableNetwork(ctx);
			if (avai_net==1)
				can_upload = true;
			if (avai_net==0)
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
				if (settings.getBoolean("wifi_only", true)==false)
				{
					can_upload = true;
				}
			}
	    }
	    return can_upload;
	}
	/**
	 * Reacts only to a change in canUpload's answer, so repeated broadcasts with the same outcome
	 * do nothing. A new thread is created only when none exists or the previous one has finished,
	 * and it is never interrupted; clearing running lets it stop by itself after its current task.
	 */
	private class UploadChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean can_upload = canUpload(UploadService.this);
			if (can_upload!=canupload)
			{
				canupload=can_upload; 
				if (canupload)
				{
					running = true;
					if (uploadThread==null || uploadThread.isAlive()==false)
					{
						uploadThread = new Thread() {
							@Override
							public void run() {
								startUpload();
							}
						};
						uploadThread.start();
					}
				}
				else
					stopUpload();
			}
		}
	}	
	private Thread uploadThread = null;
	/**
	 * Synchronized so that a second thread created while the first is still finishing waits
	 * instead of processing the queue in parallel. Each pass reads one task through a read-only
	 * adapter. It closes that adapter before any network call and opens a fresh writable adapter
	 * to record the outcome. For most types a failed or unparsable reply leaves the task without
	 * doneUpload, and only the mutex is cleared.
	 */
	private synchronized void startUpload() {
		while (running)
		{
			DBAdapter db = new DBAdapter(this);
			db.openRead();
			try
			{
				UploadData ud = db.getUploadOne();
				// An empty queue ends the loop: running is cleared so the while exits after this
				// pass, and a completion notification is chosen before stopSelf.
				if (ud==null)
				{
					db.close();
					running = false;
					// closeUpload runs only when a task with auto 0 was processed in this run.
					if (isAuto==false)
					{
						db = new DBAdapter(this);
						db.open();
						db.closeUpload();
						db.close();
					}
					// Both completion notifications auto-cancel on tap. FLAG_NO_CLEAR is added
					// only when a trip reached state 3 in this run, so that notification survives
					// clear-all until opened. An all-auto run with no unapplied changes posts
					// nothing and just cancels the progress notification.
					if (async_cnt>0) {
						Notification mN = new Notification(android.R.drawable.stat_sys_upload, "上传完毕", System.currentTimeMillis());
						NotificationManager mNM = (NotificationManager) this.getSystemService(Activity.NOTIFICATION_SERVICE);
				    	mN.setLatestEventInfo(this, "上传完毕", "部分更新内容与您在网站编辑过的内容冲突，未能更新到网站", getPendingIntent(notify_tid));
				    	mN.flags |= Notification.FLAG_AUTO_CANCEL; 
				    	if (notify_tid>0)
				    		mN.flags |= Notification.FLAG_NO_CLEAR;
				    	mN.icon = android.R.drawable.stat_sys_upload_done;
				    	mNM.notify(NOTIFICATIONS_ID, mN);						
					}
					else if (isAuto == false) {
						Notification mN = new Notification(android.R.drawable.stat_sys_upload, "上传完毕", System.currentTimeMillis());
						NotificationManager mNM = (NotificationManager) this.getSystemService(Activity.NOTIFICATION_SERVICE);
				    	mN.setLatestEventInfo(this, "上传完毕", "驿游旅行", getPendingIntent(notify_tid));
				    	mN.flags |= Notification.FLAG_AUTO_CANCEL; 
				    	if (notify_tid>0)
				    		mN.flags |= Notification.FLAG_NO_CLEAR;
				    	mN.icon = android.R.drawable.stat_sys_upload_done;
				    	mNM.notify(NOTIFICATIONS_ID, mN);
					}
					else {
						hideNotification();
					}
					notify_tid = 0;
					stopSelf();
				}
				else
				{
					//获取当前任务是否自动上传
					isAuto = isAuto & (ud.auto>0);
					showNotification(isAuto);
					DBAdapter dbMutex = new DBAdapter(this);
					dbMutex.open();
					// The task is flagged before processing and unflagged after the type dispatch.
					dbMutex.setMutex(ud.id,true);
					dbMutex.close();
					// Type 1 sends the trip itself. Its notes and friends are read before the
					// adapter closes, because later steps need them after the network call.
					if (ud.type==1)
					{
						TripData td = db.getTrip(ud.tid);
						ArrayList<NoteData> nl = db.getNoteList(ud.tid, ud.fid);
						ArrayList<FriendData> fl = db.getFriendList(ud.tid);
						db.close();
						if (td!=null)
						{
							String response;
							boolean addret = false;
							long rret_uid = 0;
							long rret_tid = 0;
							// A trip with no positive server id has not been created remotely yet.
							// Otherwise the stored uid and rtid are reused, and the follow-up
							// tasks are queued without calling the server again.
							if (td.rtid<=0)
							{
								//compute the latlng center of trip and save it with content
								double lat_avg = 0, lng_avg = 0;
								int pcnt = 0;
								for (NoteData nd:nl)
								{
									// Only notes with upload 0 and a location other than exactly
									// (0,0) count toward the centre. Every note in the list is
									// still marked noflat, and that value is carried into the type
									// 2 tasks queued below.
									if (nd.upload==0 && !(nd.lat==0 && nd.lng==0))
									{
										// Running mean: after n points the value equals
										// their average, so no later divide is needed. Example: 30
										// then 32 gives (30*0+30)/1=30, then (30*1+32)/2=31.
										lat_avg = (lat_avg*pcnt+nd.lat)/(pcnt+1);
										lng_avg = (lng_avg*pcnt+nd.lng)/(pcnt+1);
										pcnt++;
									}
									nd.noflat = true; 
								}
								// Example: a single counted note at 30, 120 with ud.auto 1 appends
								// "&flat=30.0&flng=120.0&pub=1" to the content. No counted notes
								// leave both averages at 0, so the flat and flng parameters are
								// omitted.
								if (lat_avg!=0 || lng_avg!=0)
									ud.content += "&flat=" + lat_avg + "&flng=" + lng_avg;
								if (ud.auto>0)
								{
									ud.content += "&pub=1";
								}
								else
									ud.content += "&pub=0";
								response = HttpAdapter.addTrip(this, ud.content);
								try
								{
									// Any parse failure or missing key leaves addret false, so
									// nothing is recorded and the task is not marked done.
									JSONObject jobj = new JSONObject(response);
									addret = jobj.getBoolean("result");
									if (addret) {
										rret_uid = jobj.getLong("uid");
										rret_tid = jobj.getLong("tid");
									}
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								addret = true;
								rret_uid = td.uid;
								rret_tid = td.rtid;
							}
							if (addret)
							{
								//上传成功后重新插入后续上传数据
								db = new DBAdapter(this);
								db.open();
								db.doneUpload(ud.id);
								// The remaining queued uploads are taken out before the new note
								// and friend tasks are added, and are put back afterwards with
								// restoreRemainUpload.
								if (fl.size()>0 || nl.size()>0)
								{
									ArrayList<UploadData> remain_uploads = db.getAndDelRemainUpload(ud.id);
									if (nl.size()>0)
									{
										for (NoteData nd:nl)
										{
											// Notes with upload 0 or 1 are queued as type 2 note
											// uploads carrying this task's auto flag; other upload
											// states are skipped.
											if (nd.upload==0 || nd.upload==1)
											{
												ContentValues values = new ContentValues();
												values.put("id", nd.id);
												values.put("tid", nd.tid);
												values.put("auto", ud.auto);
												values.put("content", nd.content);
												values.put("photo", nd.photo);
												values.put("dt", nd.dt);
												values.put("lat", nd.lat);
												values.put("lng", nd.lng);
												values.put("noflat", nd.noflat);
												db.addUpload(2, values);
											}
										}
									}
									if (fl.size()>0)
									{
										for (FriendData fd:fl)
										{
											// Only friends with upload 0 are queued, as type 13.
											// The userid comes from rid1, falling back to rid2,
											// and email and phone are added only when non-empty.
											if (fd.upload==0)
											{
												ContentValues values = new ContentValues();
												values.put("id", fd.id);
												values.put("tid", td.id);
												values.put("auto", ud.auto);
												values.put("type", fd.type);
												if (TextUtils.isEmpty(fd.rid1)==false)
													values.put("userid", fd.rid1);
												else if (TextUtils.isEmpty(fd.rid2)==false)
													values.put("userid", fd.rid2);
												if (TextUtils.isEmpty(fd.email)==false)
													values.put("email", fd.email);
												if (TextUtils.isEmpty(fd.phone1)==false)
													values.put("phone", fd.phone1);
												values.put("name", fd.name);
												values.put("portrait", fd.portrait);
												db.addUpload(13, values);
											}
										}
									}
									db.restoreRemainUpload(remain_uploads);
								}
								// A type 4 track upload is always queued for the trip. The type 3
								// publish task is queued unless the task is auto and the trip's
								// run value is 1.
								ContentValues values = new ContentValues();
								values.put("tid", ud.tid);
								values.put("auto", ud.auto);
								db.addUpload(4, values);
								if (ud.auto>0 && td.run==1)
								{
								}
								else {
									values = new ContentValues();
									values.put("tid", ud.tid);
									values.put("auto", ud.auto);
									values.put("rtid", rret_tid);
									values.put("pub", 1);
									db.addUpload(3, values);
								}
								// Marks the trip as state 2 with the server ids. The ordered
								// broadcast then reports the local id, the server id and state 2
								// to UPLOAD_TRIP_STATUS_CHANGED listeners.
								db.doneUploadTrip(ud.tid, rret_uid, rret_tid, 2);
								db.close();
								//广播行程上传状态的更新消息
								Intent intent = new Intent(UPLOAD_TRIP_STATUS_CHANGED);
								Bundle b = new Bundle(); 
								b.putLong("id", td.id);
								b.putLong("rtid", rret_tid);
								b.putInt("state", 2);
								intent.putExtras(b);
								this.sendOrderedBroadcast(intent, null);
							}
						}
					}
					else if (ud.type==2)
					{
						TripData td = db.getTrip(ud.tid);
						db.close();
						if (td!=null)
						{
							db = new DBAdapter(this);
							db.open();
							db.startUploadNote(ud.fid);
							db.close();
							String response = HttpAdapter.addNote(this, ud.fid, ud.content, ud.attach, td);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								db.doneUpload(ud.id);
								long new_nid = 0;
								long new_pid = 0;
								try
								{
									// The reply key depends on the request: pid when an attachment
									// was sent, nid otherwise. A missing key leaves both at 0,
									// which counts as an unapplied change.
									if (ud.attach!=null && ud.attach.length()>0)
										new_pid = jobj.getLong("pid");
									else
										new_nid = jobj.getLong("nid");
								}
								catch (JSONException e) {}
								if (new_nid>0 || new_pid>0)
								{
									
								}
								else
									async_cnt++;
								// When doneUploadNote returns false but the server did create an
								// item, a type 5 delete task is queued for it. For example new_pid
								// 77 and td.raid 5 give content "pid=77&aid=5", and new_nid 9
								// gives "nid=9".
								if (db.doneUploadNote(ud.fid, new_nid, new_pid)==false && (new_nid>0 || new_pid>0))
								{
									ContentValues values = new ContentValues();
									values.put("id", ud.fid);
									values.put("auto", ud.auto);
									values.put("tid", td.id);
									values.put("rtid", td.rtid);
									String str_content;
									if (new_pid>0)
										str_content = "pid="+new_pid+"&aid="+td.raid;
									else
										str_content = "nid="+new_nid;
									values.put("content", str_content);
									db.addUpload(5, values);
								}
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==3)
					{
						db.close();
						String response = HttpAdapter.pubTrip(this, ud.content);
						boolean addret = false;
						JSONObject jobj = null;
						try
						{
							jobj = new JSONObject(response);
							addret = jobj.getBoolean("result");
						}
						catch (JSONException ex)
						{
							
						}
						if (addret)
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							long rtid;
							try {
								long uid = jobj.getLong("uid");
								rtid = jobj.getLong("tid");
								db.doneUploadTrip(ud.fid, uid, rtid, 3);
								notify_tid = ud.fid;
								sendOrderedBroadcast(new Intent(UPLOAD_TRIP_STATUS_CHANGED).putExtra("id", ud.fid).putExtra("rtid", rtid).putExtra("state", 3), null);
							}
							catch (Exception e)
							{
							}
							db.close();
						}
					}
					else if (ud.type==4)
					{
						TripData td = db.getTrip(ud.fid);
						db.close();
						if (td!=null)
						{
							String response = HttpAdapter.uploadTrack(this, td);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								try {
									long gid = jobj.getLong("gid");
									db.setUploadLine(ud.fid, gid, td.utl);
								}
								catch (JSONException ex)
								{
									
								}
								db.doneUpload(ud.id);
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==5)
					{
						db.close();
						String response = HttpAdapter.delNote(this, ud.fid, ud.content);
						boolean addret = false;
						JSONObject jobj = null;
						try
						{
							jobj = new JSONObject(response);
							addret = jobj.getBoolean("result");
						}
						catch (JSONException ex)
						{
							
						}
						if (addret)
						{
							db = new DBAdapter(this);
							db.open();
							try
							{
								if (jobj.getBoolean("deleted")==false)
								{
									async_cnt++;
								}
							}
							catch (Exception e)
							{
								
							}
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==6)
					{
						NoteData nd = db.getNote(ud.fid);
						db.close();
						if (nd!=null)
						{
							db = new DBAdapter(this);
							db.open();
							db.startUpdateNote(ud.fid);
							db.close();
							String response = HttpAdapter.editNote(this, ud.fid, ud.content, nd);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								try
								{
									if (jobj.getBoolean("edited")==false)
									{
										async_cnt++;
									}
								}
								catch (Exception e)
								{
									
								}
								db.doneUpload(ud.id);
								db.doneUploadNote(ud.fid);
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==7)
					{
						NoteData nd = db.getNote(ud.fid);
						TripData td = null;
						if (nd!=null) 
							td = db.getTrip(nd.tid);
						db.close();
						if (nd!=null && td!=null)
						{
							db = new DBAdapter(this);
							db.open();
							db.startUpdateNote(ud.fid);
							db.close();
							String response = HttpAdapter.processPhoto(this, td, nd);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								try
								{
									if (jobj.getBoolean("notfound")==true)
									{
										async_cnt++;
									}
								}
								catch (Exception e)
								{
									
								}
								db.doneUpload(ud.id);
								db.doneUploadNote(ud.fid);
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==8)
					{
						NoteData nd = db.getNote(ud.fid);
						TripData td = null;
						if (nd!=null) 
							td = db.getTrip(nd.tid);
						db.close();
						if (nd!=null && td!=null)
						{
							db = new DBAdapter(this);
							db.open();
							db.startUpdateNote(ud.fid);
							db.close();
							String response = HttpAdapter.noteToPhoto(this, td, nd);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								long rpid = 0;
								try
								{
									rpid = jobj.getLong("pid");
								}
								catch (JSONException e)
								{
									
								}
								if (rpid<=0)
								{
									async_cnt++;
								}
								db.doneUpload(ud.id);
								if (rpid<=0) {
									async_cnt++;
									db.doneUploadNote(ud.fid);
								}
								else
									db.doneUploadNote(ud.fid, null, rpid);
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==9)
					{
						ArrayList<Udata> au = db.getUpdateList(ud.tid, ud.fid);
						TripData td = db.getTrip(ud.tid);
						db.close();
						if (td!=null)
						{
							db = new DBAdapter(this);
							db.open();
							ArrayList<UploadData> remains = db.getAndDelRemainUpload(ud.id);
							for (Udata u:au)
							{
								if (u.type==2)
								{
									if (u.nd.id>0)
									{
										ContentValues values = new ContentValues();
										values.put("id", u.nid);
										values.put("tid", u.tid);
										values.put("auto", ud.auto);
										values.put("content", u.nd.content);
										values.put("photo", u.nd.photo);
										values.put("dt", u.nd.dt);
										values.put("lat", u.nd.lat);
										values.put("lng", u.nd.lng);
										values.put("noflat", false);
										db.addUpload(2, values);
									}
								}
								else if (u.type==4)
								{
									ContentValues values = new ContentValues();
									values.put("tid", u.tid);
									values.put("auto", ud.auto);
									db.addUpload(4, values);
								}
								else if (u.type==5)
								{
									ContentValues values = new ContentValues();
									values.put("id", u.nid);
									values.put("tid", u.tid);
									values.put("auto", ud.auto);
									values.put("rtid", td.rtid);
									values.put("content", u.content);
									db.addUpload(5, values);
								}
								else if (u.type==6)
								{
									if (u.nd.id>0)
									{
										ContentValues values = new ContentValues();
										values.put("id", u.nid);
										values.put("tid", u.tid);
										values.put("auto", ud.auto);
										values.put("content", u.nd.content);
										db.addUpload(6, values);
									}
								}
								else if (u.type==7)
								{
									if (u.nd.id>0)
									{
										ContentValues values = new ContentValues();
										values.put("id", u.nid);
										values.put("tid", u.tid);
										values.put("auto", ud.auto);
										db.addUpload(7, values);
									}
								}
								else if (u.type==8)
								{
									if (u.nd.id>0)
									{
										ContentValues values = new ContentValues();
										values.put("id", u.nid);
										values.put("tid", u.tid);
										values.put("auto", ud.auto);
										db.addUpload(8, values);
									}
								}
								else if (u.type==11)
								{
									ContentValues values = new ContentValues();
									values.put("tid", u.tid);
									values.put("title", td.title);
									values.put("auto", ud.auto);
									db.addUpload(11, values);
								}
								else if (u.type==12)
								{
									ContentValues values = new ContentValues();
									values.put("tid", u.tid);
									values.put("story", td.story);
									values.put("auto", ud.auto);
									db.addUpload(12, values);
								}
								else if (u.type==13)
								{
									if (u.fd.id>0)
									{
										ContentValues values = new ContentValues();
										values.put("id", u.nid);
										values.put("tid", u.tid);
										values.put("auto", ud.auto);
										values.put("type", u.fd.type);
										if (TextUtils.isEmpty(u.fd.rid1)==false)
											values.put("userid", u.fd.rid1);
										else if (TextUtils.isEmpty(u.fd.rid2)==false)
											values.put("userid", u.fd.rid2);
										if (TextUtils.isEmpty(u.fd.email)==false)
											values.put("email", u.fd.email);
										if (TextUtils.isEmpty(u.fd.phone1)==false)
											values.put("phone", u.fd.phone1);
										values.put("name", u.fd.name);
										values.put("portrait", u.fd.portrait);
										db.addUpload(13, values);
									}
								}
								else if (u.type==14)
								{
									ContentValues values = new ContentValues();
									values.put("id", u.nid);
									values.put("tid", u.tid);
									values.put("auto", ud.auto);
									values.put("rtid", td.rtid);
									values.put("content", u.content);
									db.addUpload(14, values);
								}
								db.doneUpdate(u.id);
							}
							// After the expansion, the remaining uploads go back into the queue,
							// the trip is set to state 4, and a type 10 task is queued to move it
							// on later.
							db.restoreRemainUpload(remains);
							db.doneUpload(ud.id);
							db.doneUploadTrip(ud.tid, null, null, 4);
							ContentValues values = new ContentValues();
							values.put("tid", ud.tid);
							values.put("auto", ud.auto);
							db.addUpload(10, values);
							db.close();
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==10)
					{
						db.close();
						db = new DBAdapter(this);
						db.open();
						db.doneUpload(ud.id);
						db.doneUploadTrip(ud.fid, null, null, 3);
						notify_tid = ud.fid;
						sendOrderedBroadcast(new Intent(UPLOAD_TRIP_STATUS_CHANGED).putExtra("id", ud.fid).putExtra("state", 3), null);
						db.close();
					}
					else if (ud.type==11)
					{
						TripData td = db.getTrip(ud.fid);
						db.close();
						if (td!=null)
						{
							String response = HttpAdapter.renameTrip(this, td.rtid, ud.content);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								try
								{
									if (jobj.getBoolean("done")==false)
									{
										async_cnt++;
									}
								}
								catch (Exception e)
								{
									
								}
								db.doneUpload(ud.id);
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==12)
					{
						TripData td = db.getTrip(ud.fid);
						db.close();
						if (td!=null)
						{
							String response = HttpAdapter.setTripStory(this, td.rtid, ud.content);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								try
								{
									if (jobj.getBoolean("done")==false)
									{
										async_cnt++;
									}
								}
								catch (Exception e)
								{
									
								}
								db.doneUpload(ud.id);
								db.close();
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==13)
					{
						TripData td = db.getTrip(ud.tid);
						db.close();
						if (td!=null)
						{
							String response = HttpAdapter.addTripCompany(this, ud.fid, ud.content, ud.attach, td);
							boolean addret = false;
							JSONObject jobj = null;
							try
							{
								jobj = new JSONObject(response);
								addret = jobj.getBoolean("result");
							}
							catch (JSONException ex)
							{
							}
							if (addret)
							{
								db = new DBAdapter(this);
								db.open();
								db.doneUpload(ud.id);
								long rfid = 0;
								try
								{
									rfid = jobj.getLong("fid");
								}
								catch (JSONException e)
								{
									
								}
								if (rfid<=0)
								{
									async_cnt++;
								}
								// When the server created the companion but doneUploadFriend
								// returns false, a type 14 delete task is queued with content such
								// as "fid=42".
								if (db.doneUploadFriend(ud.fid, rfid)==false && rfid>0)
								{
									ContentValues values = new ContentValues();
									values.put("id", ud.fid);
									values.put("auto", ud.auto);
									values.put("tid", td.id);
									values.put("rtid", td.rtid);
									values.put("content", "fid="+rfid);
									db.addUpload(14, values);
								}
								db.close();
							}
							else
							{
								// Among failures, only error code 25 drops the task; a reply that
								// did not parse gives code 0, so the task is kept.
								int errcode = jobj==null ? 0 : jobj.optInt("error", 0);
								if (errcode==25)
								{
									db = new DBAdapter(this);
									db.open();
									db.doneUpload(ud.id);
									db.close();
								}
							}
						}
						else
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					else if (ud.type==14)
					{
						db.close();
						String response = HttpAdapter.delTripCompany(this, ud.fid, ud.content);
						boolean addret = false;
						try
						{
							JSONObject jobj = new JSONObject(response);
							addret = jobj.getBoolean("result");
						}
						catch (JSONException ex)
						{
							
						}
						if (addret)
						{
							db = new DBAdapter(this);
							db.open();
							db.doneUpload(ud.id);
							db.close();
						}
					}
					db = new DBAdapter(this);
					db.open();
					db.setMutex(ud.id, false);
					db.close();
				}
			}
			catch (Exception e)
			{
				// Any exception in the task overwrites a single error log with the message, the
				// cause and the full stack trace. An existing file is deleted and recreated, and a
				// missing one has its parent directories created first.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream s = new PrintStream(baos);
				e.printStackTrace(s);
				byte[] data = baos.toByteArray();
				String content = e.getMessage() + " " +e.getCause() + " " +new String(data);
				File file = new File(EyotripApplication.PATH_ERROR_LOG);
				FileOutputStream fos = null;
				try
				{
					if (file.exists())
						file.delete();
					else
						file.getParentFile().mkdirs();
					file.createNewFile();
					fos = new FileOutputStream(file);
					fos.write(content.getBytes());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally 
				{
					if (fos!=null) try{fos.close();}catch(Exception ex){ex.printStackTrace();}
				}
			}

			// Closes whichever adapter db last refers to, including one left open when an
			// exception interrupted the task. The 100 ms sleep paces the loop between tasks.
			db.close();
			SystemClock.sleep(100);
		}
	}
	/**
	 * Does not end the thread at once; the loop sees running false after its current task. The
	 * progress notification is removed immediately.
	 */
	private void stopUpload() {
		running = false;
		hideNotification();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mNetworkReceiver = new UploadChangeReceiver();
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.setting.cat_up.wifi_only");
		// The receiver also listens for the wifi_only setting action, so changing that preference
		// re-runs canUpload.
		intentToReceiveFilter.setPriority(1000);
		registerReceiver(mNetworkReceiver, intentToReceiveFilter);
		mSDCardReceiver = new UploadChangeReceiver();
		IntentFilter sdFilter = new IntentFilter();
		// Media broadcasts carry a file: data URI, so this filter needs the file scheme to match
		// them. Both receivers share the same class and the same canupload state.
		sdFilter.addDataScheme("file");
		sdFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		sdFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdFilter.setPriority(1000);
		registerReceiver(mSDCardReceiver, sdFilter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mNetworkReceiver);
		unregisterReceiver(mSDCardReceiver);
	}
	/**
	 * Builds the tap action for the upload notifications: it opens S001 with the launch and
	 * transtoS006 extras. The uploadDone extra is added only for a positive trip id.
	 * FLAG_UPDATE_CURRENT with the fixed request code means each call replaces the extras of the
	 * single shared PendingIntent.
	 */
	private PendingIntent getPendingIntent(long uploaded_tid) {
	    Intent intent = new Intent(getApplicationContext(), S001.class);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("lauch", true);
	    intent.putExtra("transtoS006", true);
	    if (uploaded_tid>0)
	    	intent.putExtra("uploadDone", uploaded_tid);
	    return PendingIntent.getActivity(this, NOTIFICATIONS_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	private Binder mBinder= new Binder(){};
	
	/**
	 * An auto task posts the quiet notification only when none is shown. A manual task posts the
	 * ticker version when nothing or the quiet one is shown, so a run can move from state 1 to 2
	 * but never back.
	 */
	private void showNotification(boolean is_auto) {
		if (is_auto)
		{
			if (notify_state==0)
			{
				Notification mN = new Notification(android.R.drawable.stat_sys_upload, null, System.currentTimeMillis());
				NotificationManager mNM = (NotificationManager) this.getSystemService(Activity.NOTIFICATION_SERVICE);
		    	mN.setLatestEventInfo(this, "上传中...", "驿游旅行", getPendingIntent(0));
		    	mN.flags &= ~Notification.FLAG_AUTO_CANCEL; 
		    	mNM.notify(NOTIFICATIONS_ID, mN);
			}
			notify_state = 1;
		}
		else
		{
			if (notify_state==0 || notify_state==1)
			{
				Notification mN = new Notification(android.R.drawable.stat_sys_upload, "开始上传", System.currentTimeMillis());
				NotificationManager mNM = (NotificationManager) this.getSystemService(Activity.NOTIFICATION_SERVICE);
		    	mN.setLatestEventInfo(this, "上传中...", "驿游旅行", getPendingIntent(0));
		    	mN.flags &= ~Notification.FLAG_AUTO_CANCEL; 
		    	mN.icon = android.R.drawable.stat_sys_upload;
		    	mNM.notify(NOTIFICATIONS_ID, mN);
			}
			notify_state = 2;
		}
	}
	private void hideNotification() {
		if (notify_state>0) 
		{
			NotificationManager mNM = (NotificationManager) this.getSystemService(Activity.NOTIFICATION_SERVICE);
			mNM.cancel(NOTIFICATIONS_ID);
			notify_state = 0;
		}
	}
	public static void writeDebug(Context context, String dobj) {
	}
	/**
	 * Scans the running services for this class's name and calls startService only when it is not
	 * found. Uploading itself begins only when UploadChangeReceiver, registered in onCreate, sees
	 * that uploading is possible.
	 */
	public static void startMe(Context ctx)
	{
		boolean servicerunning = false;
		String servicename = UploadService.class.getName();
		ActivityManager myManager = (ActivityManager)ctx.getSystemService(Activity.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServices = myManager.getRunningServices(Integer.MAX_VALUE);
		if(mServices.size()>0)
		{
		    for(int i=0;i<mServices.size();i++)
		    {
				 if(mServices.get(i).service.getClassName().equals(servicename))
				 {
					 servicerunning=true;
					 break;
				 }
		    }
		}
		if (servicerunning==false)
		{
			Context appctx = ctx.getApplicationContext();
			appctx.startService(new Intent(appctx, UploadService.class));
		}
	}
}

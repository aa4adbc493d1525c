/*
 * Keeps pending service jobs in a one-table SQLite database and arms an alarm for each one.
 * Callers construct the adapter, call open or openRead before any other method, and call close
 * when done; every query and delete goes through the shared db field. addSchedule keeps at most
 * one row per job type. On a successful insert it starts TripService and sets an RTC alarm that
 * broadcasts the job's fields. addUserSchedule seeds three daily jobs at fixed local times plus a
 * random spread.
 */
package com.welnolin.android.eyotrip.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class ScheduleAdapter {
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db = null;
	private final Context context;

	private static final String DATABASE_NAME = "schedule";
	private static final int DATABASE_VERSION = 1;

	/**
	 * One row of the schedule table; each field holds the column of the same name.
	 */
	public static class ScheduleData {
		public long id;
		public int type;
		public long dt;
		public long delay;
		public long uid;
		public String content;
	}

	// / the schedule station that stores the job request for EyoTrip service
	// [id integer primary key autoincrement, type integer, dt integer, delay
	// integer, uid integer, content text]
	public static class ScheduleTable {
		public static final String TABLE = "schedule";
		public static final String KEY_ID = "id";
		public static final String KEY_TYPE = "type";
		public static final String KEY_DT = "dt"; /*
												 * desired time- the time point
												 * that the service will kick
												 * off
												 */
		public static final String KEY_DELAY = "delay";
		public static final String KEY_UID = "uid";
		public static final String KEY_CONTENT = "content";

	}

	/**
	 * uid defaults to 0; reads name their columns explicitly, so the physical column order does
	 * not matter.
	 */
	private static final String DATABASE_CREATE_SCHEDULE = "create table "
			+ ScheduleTable.TABLE + " (" + ScheduleTable.KEY_ID
			+ " integer primary key autoincrement, " + ScheduleTable.KEY_TYPE
			+ " integer ," + ScheduleTable.KEY_CONTENT + " text, "
			+ ScheduleTable.KEY_DT + " integer, " + ScheduleTable.KEY_DELAY
			+ " integer, " + ScheduleTable.KEY_UID
			+ " integer default 0);";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_SCHEDULE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// An upgrade drops every pending row rather than migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + ScheduleTable.TABLE);

			db.execSQL(DATABASE_CREATE_SCHEDULE);
		}
	}

	public ScheduleAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public synchronized ScheduleAdapter open() throws SQLException {

		// Retries up to 200 times, 15 ms apart (about 3 s in all), while the database cannot be
		// opened; if every attempt fails, db stays null. An adapter that is already open returns
		// at once.
		for (int tries = 0; db == null && tries < 200; tries++) {
			try {
				db = DBHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				SystemClock.sleep(15);
			}
		}

		return this;
	}

	public synchronized ScheduleAdapter openRead() throws SQLException {

		// Unlike open, this retries every 10 ms with no limit, so it blocks until it gets a
		// database.
		while (db == null) {
			try {

				db = DBHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				SystemClock.sleep(10);
			}
		}

		return this;
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Only marks the transaction successful; the changes are kept when endTransaction runs, and
	 * without this call endTransaction rolls them back.
	 */
	public void commit() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		if (db != null && db.isOpen()) {
			DBHelper.close();
		}
	}

	/**
	 * Replaces any job of the same type and returns the new row id, or -1 if the insert fails;
	 * null or empty content is stored as an empty string.
	 */
	public long addSchedule(Context context, int type, long dt, long delay,
			long uid, String content) {
		long ret = 0;
		ContentValues initialValues = new ContentValues();
		initialValues.put(ScheduleTable.KEY_TYPE, type);
		initialValues.put(ScheduleTable.KEY_DT, dt);
		initialValues.put(ScheduleTable.KEY_DELAY, delay);
		initialValues.put(ScheduleTable.KEY_UID, uid);
		if (!TextUtils.isEmpty(content)) {
			initialValues.put(ScheduleTable.KEY_CONTENT, content);
		} else {
			initialValues.put(ScheduleTable.KEY_CONTENT, "");
		}

		// Deleting first keeps at most one row per type, whatever its uid.
		db.delete(ScheduleTable.TABLE, ScheduleTable.KEY_TYPE + " = " + type,
				null);

		ret = db.insert(ScheduleTable.TABLE, null, initialValues);

		// Only a real row id arms the alarm; the extras carry content as passed in, not the stored
		// empty string.
		if (ret > 0) {
			TripService.startMe(context);
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			if (alarms != null) {
				Intent intent = new Intent(
						"com.welnolin.android.eyotrip.data.TripService.schedule");
				intent.putExtra(ScheduleTable.KEY_ID, ret);
				intent.putExtra(ScheduleTable.KEY_TYPE, type);
				intent.putExtra(ScheduleTable.KEY_DELAY, delay);
				intent.putExtra(ScheduleTable.KEY_DT, dt);
				intent.putExtra(ScheduleTable.KEY_CONTENT, content);
				intent.putExtra(ScheduleTable.KEY_UID, uid);
				// Using type as the request code with FLAG_CANCEL_CURRENT replaces any earlier
				// pending alarm intent for the same type.
				PendingIntent rtcIntent = PendingIntent.getBroadcast(context,
						type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarms.set(AlarmManager.RTC, dt, rtcIntent);
			}
		}

		return ret;
	}

	public void clearSchedule() {

		db.delete(ScheduleTable.TABLE, null, null);
	}

	public void clearUserSchedule(long uid) {
		db.delete(ScheduleTable.TABLE, ScheduleTable.KEY_UID + " = " + uid,
				null);
	}

	public void clearScheduleWithUser() {
		// Removes every user-bound job and keeps rows whose uid is 0, the column default.
		db.delete(ScheduleTable.TABLE, ScheduleTable.KEY_UID + " > " + 0, null);
	}

	public void delete(long id) {
		db.delete(ScheduleTable.TABLE, ScheduleTable.KEY_ID + " = " + id,
				null);
	}

	public ArrayList<ScheduleData> getScheduleList() {
		return getScheduleList(0);
	}

	/**
	 * An until of 0 or less returns every row; otherwise only rows with dt at or before until are
	 * returned, ordered by id. Cursor indexes follow the projection order.
	 */
	public  ArrayList<ScheduleData> getScheduleList(long until) {
		ArrayList<ScheduleData> l = new ArrayList<ScheduleData>();

		Cursor mCursor;
		String condi = null;

		if (until > 0)
			condi = "dt <= " + until;

		mCursor = db.query(
				ScheduleTable.TABLE,
				new String[] { ScheduleTable.KEY_ID, ScheduleTable.KEY_TYPE,
						ScheduleTable.KEY_CONTENT, ScheduleTable.KEY_DT,
						ScheduleTable.KEY_DELAY, ScheduleTable.KEY_UID },
				condi, null, null, null, ScheduleTable.KEY_ID);

		ScheduleData d;
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					d = new ScheduleData();
					d.id = mCursor.getLong(0);
					d.type = mCursor.getInt(1);
					d.content = mCursor.getString(2);
					d.dt = mCursor.getLong(3);
					d.delay = mCursor.getLong(4);
					d.uid = mCursor.getLong(5);
					l.add(d);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return l;
	}
	
	public static void addUserSchedule(Context context, long uid) {
		Date d = new Date();
		long ct = d.getTime(); // current time in UTC
		TimeZone timezone = TimeZone.getDefault();
		long lct = ct + timezone.getOffset(ct); // add the zone offset to ct to
												// get local ct; seeding Random
												// with lct gives the same
												// values for the same local
												// time.
		Random ran = new Random(lct);
		long baseTime; 
		// Milliseconds since local midnight; for example, 09:00 local gives 32400000.
		long timeOfDay = lct % 86400000L; 

		// Opens its own adapter; through addSchedule each call replaces any existing jobs of types
		// 2, 3 and 4.
		ScheduleAdapter sa = new ScheduleAdapter(context);
		sa.open();

		baseTime = 41400000L; // start at 11:30am
		int ran_delay = ran.nextInt(1800000);
		// At 09:00 local, 41400000 - 32400000 = 9000000, so the job lands 2.5 h from now plus up
		// to 30 min; at 12:00 the difference is -1800000, so a day is added and the job lands at
		// 11:30 tomorrow.
		if (baseTime > timeOfDay)
			sa.addSchedule(context, 2, ct + baseTime - timeOfDay + ran_delay, 10 * 60000L, uid, "");
		else
			sa.addSchedule(context, 2, ct + baseTime - timeOfDay + 86400000L + ran_delay,
					10 * 60000L, uid, "");

		baseTime = 69600000L; // start at 7:20pm
		ran_delay = ran.nextInt(1800000);
		if (baseTime > timeOfDay)
			sa.addSchedule(context, 3, ct + baseTime- timeOfDay + ran_delay, 10 * 60000L, uid, "");
		else
			sa.addSchedule(context, 3, ct + baseTime - timeOfDay + 86400000L + ran_delay,
					10 * 60000L, uid, "");

		baseTime = 64800000L; // start at 6:00pm
		// This slot spreads over up to an hour instead of half an hour.
		ran_delay = ran.nextInt(3600000);
		if (baseTime > timeOfDay)
			sa.addSchedule(context, 4, ct + baseTime - timeOfDay + ran_delay, 10 * 60000L, uid, "");
		else
			sa.addSchedule(context, 4, ct + baseTime - timeOfDay + 86400000L + ran_delay,
					10 * 60000L, uid, "");
		
		sa.close();
	}
	
	public final static String USER_TIP_UPDATE = "com.welnolin.android.eyotrip.data.ScheduleAdapter.USER_TIP_UPDATE";
}

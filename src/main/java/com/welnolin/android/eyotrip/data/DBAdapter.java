package com.welnolin.android.eyotrip.data;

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

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stores trips, their notes and companions, the upload queue worked by UploadService and the
 * pending updates of already uploaded trips in SQLite.
 */
public class DBAdapter {
	private DatabaseHelper DBHelper;
	/**
	 * db is null until open() or openRead(), and again after close(). The query methods use it
	 * unchecked, so one of the open methods must come first.
	 */
	private SQLiteDatabase db = null;
	private final Context context;

	private static final String DATABASE_NAME = "eyotrip";
	/**
	 * Raising this runs onUpgrade, which changes no table.
	 */
	private static final int DATABASE_VERSION = 1;

	public static class TripData {
		public long id;
		public long uid;
		public long rtid;
		public long raid;
		public String title;
		public String story;
		public int run;
		public int upload;
		public int update;
		public int av;
		public int share;
		public String snap;
		public String st;
		public String et;
		public int notenum;
		public long utl;
		public int refresh;
	}

	public static class NoteData implements Serializable {
		private static final long serialVersionUID = 1L;
		public long id;
		public long tid;
		public String content;
		public String photo;
		public double lat;
		public double lng;
		public String dt;
		public int upload;
		public int share;
		public int refresh;
		public boolean noflat;

		public NoteData() {
		}

		public NoteData(NoteData nd) {
			id = nd.id;
			tid = nd.tid;
			content = nd.content;
			photo = nd.photo;
			lat = nd.lat;
			lng = nd.lng;
			dt = nd.dt;
			upload = nd.upload;
			share = nd.share;
			refresh = nd.refresh;
			noflat = nd.noflat;
		}
	}

	public static class FriendData {
		public long id;
		public int type;
		public String name;
		public String portrait;
		public String email;
		public String phone1;
		public String rid1;
		public String rid2;
		public int upload;
		public int share;
	}

	public static class UploadData {
		public long id;
		public int type;
		public long tid;
		public long fid;
		public int auto;
		public String content;
		public String attach;
	}

	public static class Udata {
		public long id;
		public int type;
		public long tid;
		public long nid;
		public String content;
		public NoteData nd;
		public FriendData fd;
	}

	// / trip: run 0 stopped, 1 running; upload 0 not uploaded, 1 and 2 uploading, 3 published,
	// 4 updating; st/et GMT "yyyy-MM-dd HH:mm:ss"; utip is the upload reminder counter.
	private static final String DATABASE_CREATE_TRIP = "create table trip (id integer primary key autoincrement, "
			+ "uid integer default 0, rtid integer default 0, raid integer default 0, title text, story text, "
			+ "run integer default 0, upload integer default 0, av integer default 0, share integer default 0, "
			+ "st text, et text, gid integer default 0, utl integer default 0, utip integer default 0);";
	// / note: upload 0 not uploaded, 1 uploading, 3 uploaded, 4 updating (as Helper.getUploadText
	// shows them); rnid/rpid are the remote note and photo ids.
	private static final String DATABASE_CREATE_NOTE = "create table note (id integer primary key autoincrement, "
			+ "tid integer, content text, photo text, lat real, lng real, dt text, upload integer default 0, "
			+ "share integer default 0, rnid integer default 0, rpid integer default 0);";
	// / friend (trip companion): upload 0 not uploaded, 1 uploaded; rfid is the remote id.
	private static final String DATABASE_CREATE_FRIEND = "create table friend (id integer primary key autoincrement, "
			+ "tid integer, type integer, name text, portrait text, email text, phone1 text, rid1 text, rid2 text, "
			+ "upload integer default 0, share integer default 0, rfid integer default 0);";
	// / upload queue worked by UploadService, oldest row first.
	private static final String DATABASE_CREATE_UPLOAD = "create table upload (id integer primary key autoincrement, "
			+ "type integer, tid integer, fid integer, auto integer default 0, content text, attach text, "
			+ "mutex integer default 0);";
	// / pending updates of an uploaded trip, sent later as one type 9 upload row.
	private static final String DATABASE_CREATE_UPD = "create table upd (id integer primary key autoincrement, "
			+ "type integer, tid integer, nid integer, content text);";

	/**
	 * Column 13 counts pending updates, 14 counts notes, and 15 is the photo of the newest note
	 * that has one (null when none). getTrips reads these by index, so the select list and
	 * getTrips must change together.
	 */
	private static final String TRIP_COLUMNS = "select id, uid, rtid, raid, title, story, run, upload, av, share, st, et, utl, "
			+ "(select count(*) from upd where upd.tid = trip.id), "
			+ "(select count(*) from note where note.tid = trip.id), "
			+ "(select photo from note where note.tid = trip.id and photo <> '' order by id desc limit 1) from trip";
	/**
	 * The column order must match the indexes read in getNotes.
	 */
	private static final String NOTE_COLUMNS = "select id, tid, content, photo, lat, lng, dt, upload, share from note";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_TRIP);
			db.execSQL(DATABASE_CREATE_NOTE);
			db.execSQL(DATABASE_CREATE_FRIEND);
			db.execSQL(DATABASE_CREATE_UPLOAD);
			db.execSQL(DATABASE_CREATE_UPD);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists so far.
		}
	}

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * getWritableDatabase() also reopens for writing a database that openRead() got read-only.
	 */
	public synchronized DBAdapter open() throws SQLException {
		// Up to 200 tries, 15 ms apart (about 3 s), while the database is locked elsewhere. If all
		// fail, db keeps its previous value.
		for (int tries = 0; tries < 200; tries++) {
			try {
				db = DBHelper.getWritableDatabase();
				break;
			} catch (SQLiteException e) {
				SystemClock.sleep(15);
			}
		}

		return this;
	}

	public synchronized DBAdapter openRead() throws SQLException {
		// An open db is reused as is. Otherwise this retries every 10 ms with no limit until a
		// database opens.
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
	 * Only marks success; endTransaction() must still be called to apply the changes.
	 */
	public void commit() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * May be called more than once.
	 */
	public void close() {
		DBHelper.close();
		// Nulling db lets openRead open the database again.
		db = null;
	}

	private static String[] arg(long id) {
		return new String[] { String.valueOf(id) };
	}

	/**
	 * The current time as GMT "yyyy-MM-dd HH:mm:ss".
	 */
	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Times are stored with zero offset, whatever the device's zone.
		f.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		return f.format(new Date());
	}

	// ---------------------------------------------------------------- trips

	private ArrayList<TripData> getTrips(String condi, String[] args) {
		ArrayList<TripData> l = new ArrayList<TripData>();
		// condi is appended straight after "from trip", so it must start with a space. args fill
		// its "?" marks in order and may be null.
		Cursor c = db.rawQuery(TRIP_COLUMNS + condi, args);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					TripData d = new TripData();
					d.id = c.getLong(0);
					d.uid = c.getLong(1);
					d.rtid = c.getLong(2);
					d.raid = c.getLong(3);
					d.title = c.getString(4);
					d.story = c.getString(5);
					d.run = c.getInt(6);
					d.upload = c.getInt(7);
					d.av = c.getInt(8);
					d.share = c.getInt(9);
					d.st = c.getString(10);
					d.et = c.getString(11);
					d.utl = c.getLong(12);
					d.update = c.getInt(13);
					d.notenum = c.getInt(14);
					d.snap = c.getString(15);
					l.add(d);
				} while (c.moveToNext());
			}
			c.close();
		}
		return l;
	}

	public TripData getTrip(long id) {
		ArrayList<TripData> l = getTrips(" where id = ?", arg(id));
		return l.size() > 0 ? l.get(0) : null;
	}

	public TripData getTripDetail(long id) {
		return getTrip(id);
	}

	/**
	 * The running trip, else the newest one, else null.
	 */
	public TripData getTripRecent() {
		// "run desc" puts a running trip ahead of newer stopped ones.
		ArrayList<TripData> l = getTrips(" order by run desc, id desc limit 1", null);
		return l.size() > 0 ? l.get(0) : null;
	}

	public ArrayList<TripData> getTripList() {
		return getTrips(" order by id desc", null);
	}

	public ArrayList<TripData> getTripListUtip() {
		return getTrips(" where utip > 0 order by id desc", null);
	}

	/**
	 * The default title is the local date, so it can be used as a folder name at once.
	 */
	public long addTrip() {
		ContentValues cv = new ContentValues();
		// The title uses the local date, while st is stored in GMT.
		cv.put("title", new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date()) + "的旅行");
		cv.put("st", now());
		return db.insert("trip", null, cv);
	}

	public boolean startTrip(long id) {
		ContentValues cv = new ContentValues();
		cv.put("run", 1);
		return db.update("trip", cv, "id = ?", arg(id)) > 0;
	}

	/**
	 * Stopping a trip that is on the web records a track update (type 4).
	 */
	public boolean stopTrip(long id) {
		TripData td = getTrip(id);
		ContentValues cv = new ContentValues();
		cv.put("run", 0);
		cv.put("et", now());
		boolean ret = db.update("trip", cv, "id = ?", arg(id)) > 0;
		// A missing trip updates no row, so td, which is then null, is never read. The same holds
		// in renameTrip and setTripStory.
		if (ret && td.rtid > 0)
			addUpdate(4, id, 0, null);
		return ret;
	}

	public boolean delTrip(long id) {
		db.delete("note", "tid = ?", arg(id));
		db.delete("friend", "tid = ?", arg(id));
		db.delete("upload", "tid = ?", arg(id));
		// The child rows are deleted here, because the schema has no foreign keys that would
		// remove them.
		db.delete("upd", "tid = ?", arg(id));
		return db.delete("trip", "id = ?", arg(id)) > 0;
	}

	public boolean renameTrip(long id, String title) {
		TripData td = getTrip(id);
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		boolean ret = db.update("trip", cv, "id = ?", arg(id)) > 0;
		if (ret && td.rtid > 0)
			change(td, 11, 0, cv);
		return ret;
	}

	public void setTripStory(long id, String story) {
		TripData td = getTrip(id);
		ContentValues cv = new ContentValues();
		cv.put("story", story);
		if (db.update("trip", cv, "id = ?", arg(id)) > 0 && td.rtid > 0)
			change(td, 12, 0, cv);
	}

	public void setTripUploadTip(long id, int n) {
		ContentValues cv = new ContentValues();
		cv.put("utip", n);
		db.update("trip", cv, "id = ?", arg(id));
	}

	public void minusTripUtip() {
		// utip stops at 0 and never goes negative.
		db.execSQL("update trip set utip = utip - 1 where utip > 0");
	}

	public void setTripShare(long id, int share) {
		ContentValues cv = new ContentValues();
		cv.put("share", share);
		db.update("trip", cv, "id = ?", arg(id));
	}

	/**
	 * A null uid or rtid leaves the stored value unchanged.
	 */
	public void doneUploadTrip(long id, Long uid, Long rtid, int state) {
		ContentValues cv = new ContentValues();
		cv.put("upload", state);
		// These are boxed so that null can mean "keep the stored value".
		if (uid != null)
			cv.put("uid", uid);
		if (rtid != null)
			cv.put("rtid", rtid);
		db.update("trip", cv, "id = ?", arg(id));
	}

	/**
	 * Stores the remote track id and the number of track lines uploaded.
	 */
	public void setUploadLine(long id, long gid, long utl) {
		ContentValues cv = new ContentValues();
		cv.put("gid", gid);
		cv.put("utl", utl);
		db.update("trip", cv, "id = ?", arg(id));
	}

	// ---------------------------------------------------------------- notes

	private ArrayList<NoteData> getNotes(String condi, String[] args) {
		ArrayList<NoteData> l = new ArrayList<NoteData>();
		Cursor c = db.rawQuery(NOTE_COLUMNS + condi, args);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					NoteData d = new NoteData();
					d.id = c.getLong(0);
					d.tid = c.getLong(1);
					d.content = c.getString(2);
					d.photo = c.getString(3);
					d.lat = c.getDouble(4);
					d.lng = c.getDouble(5);
					d.dt = c.getString(6);
					d.upload = c.getInt(7);
					d.share = c.getInt(8);
					l.add(d);
				} while (c.moveToNext());
			}
			c.close();
		}
		return l;
	}

	public NoteData getNote(long id) {
		ArrayList<NoteData> l = getNotes(" where id = ?", arg(id));
		return l.size() > 0 ? l.get(0) : null;
	}

	public NoteData getNoteByFile(String photo) {
		// Several notes may share one file. Only one row is returned, and with no "order by" which
		// one is not fixed.
		ArrayList<NoteData> l = getNotes(" where photo = ? limit 1", new String[] { photo });
		return l.size() > 0 ? l.get(0) : null;
	}

	public ArrayList<NoteData> getNoteList(long tid) {
		return getNotes(" where tid = ? order by id", arg(tid));
	}

	/**
	 * fid is the fid of the type 1 upload row; every note of the trip is returned.
	 */
	public ArrayList<NoteData> getNoteList(long tid, long fid) {
		return getNoteList(tid);
	}

	public ArrayList<NoteData> getPhotoList(long tid) {
		return getNotes(" where tid = ? and photo <> '' order by id", arg(tid));
	}

	/**
	 * A null lat/lng is stored as no location. A note added to a trip that is on the web is sent
	 * as an update (type 2).
	 */
	public long addNote(long tid, String content, String photo, Double lat, Double lng) {
		ContentValues cv = new ContentValues();
		cv.put("tid", tid);
		cv.put("content", content);
		cv.put("photo", photo);
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("dt", now());
		long id = db.insert("note", null, cv);
		TripData td = getTrip(tid);
		if (id > 0 && td != null && td.rtid > 0) {
			// tid is removed because change() sets it to the trip id and addUpload leaves it out
			// of the content.
			cv.remove("tid");
			// addUpload writes the Boolean false as "noflat=0".
			cv.put("noflat", false);
			change(td, 2, id, cv);
		}
		return id;
	}

	/**
	 * For an uploaded note a new text is sent as type 6 and a first photo as type 8.
	 */
	public boolean editNote(long id, String content, String photo) {
		NoteData nd = getNote(id);
		if (nd == null)
			return false;
		ContentValues cv = new ContentValues();
		cv.put("content", content);
		cv.put("photo", photo);
		boolean ret = db.update("note", cv, "id = ?", arg(id)) > 0;
		TripData td = getTrip(nd.tid);
		// Changes are recorded only for notes with upload above 0. nd holds the row as it was
		// before the update, so the comparison sees the old text.
		if (ret && nd.upload > 0 && td != null) {
			if (!TextUtils.equals(content, nd.content)) {
				cv = new ContentValues();
				cv.put("content", content);
				change(td, 6, id, cv);
			}
			// Only a first photo is recorded. Replacing or removing a photo records nothing.
			if (TextUtils.isEmpty(nd.photo) && !TextUtils.isEmpty(photo))
				change(td, 8, id, new ContentValues());
		}
		return ret;
	}

	/**
	 * Deleting a note that has a remote copy records its removal (type 5), with the same
	 * parameters UploadService uses.
	 */
	public boolean delNote(long id) {
		long tid = 0, rnid = 0, rpid = 0;
		int upload = 0;
		// The remote ids are read before the row is deleted, because they cannot be read
		// afterwards.
		Cursor c = db.rawQuery("select tid, upload, rnid, rpid from note where id = ?", arg(id));
		if (c != null) {
			if (c.moveToFirst()) {
				tid = c.getLong(0);
				upload = c.getInt(1);
				rnid = c.getLong(2);
				rpid = c.getLong(3);
			}
			c.close();
		}
		boolean ret = db.delete("note", "id = ?", arg(id)) > 0;
		TripData td = getTrip(tid);
		if (ret && upload > 0 && (rnid > 0 || rpid > 0) && td != null) {
			ContentValues cv = new ContentValues();
			cv.put("rtid", td.rtid);
			// A note with a remote photo is removed by photo and album id, otherwise by note id.
			// For example, rpid 55 and raid 7 give "pid=55&aid=7".
			if (rpid > 0)
				cv.put("content", "pid=" + rpid + "&aid=" + td.raid);
			else
				cv.put("content", "nid=" + rnid);
			change(td, 5, id, cv);
		}
		return ret;
	}

	public void setNoteShare(long id, int share) {
		ContentValues cv = new ContentValues();
		cv.put("share", share);
		db.update("note", cv, "id = ?", arg(id));
	}

	/**
	 * Sets the note's upload state and announces it; false when the note is gone.
	 */
	private boolean setNoteUpload(long id, ContentValues cv) {
		boolean ret = db.update("note", cv, "id = ?", arg(id)) > 0;
		if (ret) {
			Intent intent = new Intent(UploadService.UPLOAD_NOTE_STATUS_CHANGED);
			intent.putExtra("id", id);
			// cv must hold an "upload" integer; both callers put one.
			intent.putExtra("state", cv.getAsInteger("upload").intValue());
			context.sendBroadcast(intent);
		}
		return ret;
	}

	public void startUploadNote(long id) {
		ContentValues cv = new ContentValues();
		cv.put("upload", 1);
		setNoteUpload(id, cv);
	}

	public void startUpdateNote(long id) {
		ContentValues cv = new ContentValues();
		cv.put("upload", 4);
		setNoteUpload(id, cv);
	}

	/**
	 * A null rnid or rpid leaves the stored remote id unchanged.
	 */
	public boolean doneUploadNote(long id, Long rnid, Long rpid) {
		ContentValues cv = new ContentValues();
		cv.put("upload", 3);
		if (rnid != null)
			cv.put("rnid", rnid);
		if (rpid != null)
			cv.put("rpid", rpid);
		return setNoteUpload(id, cv);
	}

	public boolean doneUploadNote(long id) {
		return doneUploadNote(id, null, null);
	}

	// ---------------------------------------------------------------- companions

	private ArrayList<FriendData> getFriends(String condi, String[] args) {
		ArrayList<FriendData> l = new ArrayList<FriendData>();
		Cursor c = db.rawQuery("select id, type, name, portrait, email, phone1, rid1, rid2, upload, share from friend"
				+ condi, args);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					FriendData d = new FriendData();
					d.id = c.getLong(0);
					d.type = c.getInt(1);
					d.name = c.getString(2);
					d.portrait = c.getString(3);
					d.email = c.getString(4);
					d.phone1 = c.getString(5);
					d.rid1 = c.getString(6);
					d.rid2 = c.getString(7);
					d.upload = c.getInt(8);
					d.share = c.getInt(9);
					l.add(d);
				} while (c.moveToNext());
			}
			c.close();
		}
		return l;
	}

	/**
	 * Never null.
	 */
	public ArrayList<FriendData> getFriendList(long tid) {
		return getFriends(" where tid = ? order by id", arg(tid));
	}

	public long addFriend(long tid, int type, String name, String portrait, String email, String phone) {
		return addFriend(tid, type, name, portrait, email, phone, null, null);
	}

	/**
	 * rid1 is the companion's site uid, rid2 the Weibo uid. A companion added to a trip that is on
	 * the web is sent as an update (type 13).
	 */
	public long addFriend(long tid, int type, String name, String portrait, String email, String phone, String rid1,
			String rid2) {
		ContentValues cv = new ContentValues();
		cv.put("tid", tid);
		cv.put("type", type);
		cv.put("name", name);
		cv.put("portrait", portrait);
		cv.put("email", email);
		cv.put("phone1", phone);
		cv.put("rid1", rid1);
		cv.put("rid2", rid2);
		long id = db.insert("friend", null, cv);
		TripData td = getTrip(tid);
		if (id > 0 && td != null && td.rtid > 0) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			// userid is rid1 when it is set, otherwise rid2.
			values.put("userid", TextUtils.isEmpty(rid1) ? rid2 : rid1);
			values.put("email", email);
			values.put("phone", phone);
			values.put("name", name);
			values.put("portrait", portrait);
			change(td, 13, id, values);
		}
		return id;
	}

	/**
	 * Deleting an uploaded companion records its removal (type 14).
	 */
	public void delFriend(long id, long tid) {
		long rfid = 0;
		String[] args = new String[] { String.valueOf(id), String.valueOf(tid) };
		// rfid is read only for uploaded companions. One that was never uploaded is deleted
		// without recording anything.
		Cursor c = db.rawQuery("select rfid from friend where id = ? and tid = ? and upload > 0", args);
		if (c != null) {
			if (c.moveToFirst())
				rfid = c.getLong(0);
			c.close();
		}
		// Both id and tid must match, so a companion of another trip is never deleted here.
		boolean ret = db.delete("friend", "id = ? and tid = ?", args) > 0;
		TripData td = getTrip(tid);
		if (ret && rfid > 0 && td != null) {
			ContentValues cv = new ContentValues();
			cv.put("rtid", td.rtid);
			cv.put("content", "fid=" + rfid);
			change(td, 14, id, cv);
		}
	}

	public void setFriendShare(long id, int share) {
		ContentValues cv = new ContentValues();
		cv.put("share", share);
		db.update("friend", cv, "id = ?", arg(id));
	}

	/**
	 * False when the companion is gone.
	 */
	public boolean doneUploadFriend(long id, long rfid) {
		ContentValues cv = new ContentValues();
		cv.put("upload", 1);
		cv.put("rfid", rfid);
		return db.update("friend", cv, "id = ?", arg(id)) > 0;
	}

	// ---------------------------------------------------------------- upload queue

	/**
	 * Queues a row for UploadService. fid is the value "id" if given, else "tid". "photo" (or
	 * "portrait") becomes the attached file name. The content of a rename (11) or story (12) row is
	 * the new title or story itself. Otherwise the values, except "id", "tid" and "auto", make the
	 * content as a URL-encoded "k=v&k=v" request string; for types other than 2 and 6 (where
	 * "content" is the note text) a "content" value is already such a string and comes first. A
	 * type 1 row also stores the trip's access level "av".
	 */
	public long addUpload(int type, ContentValues values) {
		// values must hold "tid". Without it getAsLong returns null and unboxing it throws.
		long tid = values.getAsLong("tid");
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("tid", tid);
		// fid is the note or companion id when "id" is given, otherwise the trip id.
		cv.put("fid", values.containsKey("id") ? values.getAsLong("id") : tid);
		cv.put("auto", values.containsKey("auto") ? values.getAsInteger("auto") : 0);
		cv.put("attach", values.containsKey("photo") ? values.getAsString("photo") : values.getAsString("portrait"));
		if (type == 11 || type == 12) {
			cv.put("content", values.getAsString(type == 11 ? "title" : "story"));
		} else {
			// For types 2 and 6, "content" is the note text and is encoded as one more "content="
			// pair. For the other types, a given "content" is already a request string, goes first
			// and is not encoded again.
			boolean text = (type == 2 || type == 6);
			StringBuilder sb = new StringBuilder();
			if (!text && values.getAsString("content") != null)
				sb.append(values.getAsString("content"));
			// Keys are joined in ContentValues' own order; insertion order is not promised.
			for (Map.Entry<String, Object> e : values.valueSet()) {
				String k = e.getKey();
				Object v = e.getValue();
				if (v == null || k.equals("id") || k.equals("tid") || k.equals("auto") || k.equals("photo")
						|| k.equals("portrait") || (!text && k.equals("content")))
					continue;
				// Booleans are sent as 1 or 0.
				if (v instanceof Boolean)
					v = ((Boolean) v) ? 1 : 0;
				if (sb.length() > 0)
					sb.append('&');
				try {
					// For example, {type=1, name="A B"} gives "type=1&name=A+B", since URLEncoder
					// writes a space as "+".
					sb.append(k).append('=').append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
				} catch (UnsupportedEncodingException ex) {
				}
			}
			cv.put("content", sb.toString());
		}
		// av is stored on the trip row, not in the upload row.
		if (type == 1 && values.containsKey("av")) {
			ContentValues av = new ContentValues();
			av.put("av", values.getAsInteger("av"));
			db.update("trip", av, "id = ?", arg(tid));
		}
		return db.insert("upload", null, cv);
	}

	private ArrayList<UploadData> getUploads(String condi, String[] args) {
		ArrayList<UploadData> l = new ArrayList<UploadData>();
		Cursor c = db.rawQuery("select id, type, tid, fid, auto, content, attach from upload" + condi, args);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					UploadData d = new UploadData();
					d.id = c.getLong(0);
					d.type = c.getInt(1);
					d.tid = c.getLong(2);
					d.fid = c.getLong(3);
					d.auto = c.getInt(4);
					d.content = c.getString(5);
					d.attach = c.getString(6);
					l.add(d);
				} while (c.moveToNext());
			}
			c.close();
		}
		return l;
	}

	/**
	 * The oldest queued row, or null.
	 */
	public UploadData getUploadOne() {
		ArrayList<UploadData> l = getUploads(" order by id limit 1", null);
		return l.size() > 0 ? l.get(0) : null;
	}

	public void doneUpload(long id) {
		db.delete("upload", "id = ?", arg(id));
	}

	public void setMutex(long id, boolean busy) {
		ContentValues cv = new ContentValues();
		cv.put("mutex", busy ? 1 : 0);
		db.update("upload", cv, "id = ?", arg(id));
	}

	/**
	 * Ends a manual upload run with an empty queue: published trips with no pending update no
	 * longer need the upload reminder.
	 */
	public void closeUpload() {
		db.execSQL("update trip set utip = 0 where upload = 3 and id not in (select tid from upd)");
	}

	/**
	 * Takes out the rows queued after row id, in order.
	 */
	public ArrayList<UploadData> getAndDelRemainUpload(long id) {
		ArrayList<UploadData> l = getUploads(" where id > ? order by id", arg(id));
		// The rows are read and then deleted with the same condition. Restoring them later gives
		// them new, higher ids, so they come after anything queued in between.
		db.delete("upload", "id > ?", arg(id));
		return l;
	}

	/**
	 * Puts rows taken out by getAndDelRemainUpload back at the end of the queue, in order.
	 */
	public void restoreRemainUpload(ArrayList<UploadData> l) {
		for (UploadData d : l) {
			ContentValues cv = new ContentValues();
			cv.put("type", d.type);
			cv.put("tid", d.tid);
			cv.put("fid", d.fid);
			cv.put("auto", d.auto);
			cv.put("content", d.content);
			cv.put("attach", d.attach);
			// mutex is not copied, so re-inserted rows start at 0.
			db.insert("upload", null, cv);
		}
	}

	// ---------------------------------------------------------------- pending updates

	public void addUpdate(int type, long tid, long nid) {
		addUpdate(type, tid, nid, null);
	}

	/**
	 * An earlier update of the same kind for the same item is replaced.
	 */
	private void addUpdate(int type, long tid, long nid, String content) {
		String[] args = new String[] { String.valueOf(type), String.valueOf(tid), String.valueOf(nid) };
		// Deleting before inserting keeps one row per type, trip and item, and moves it to the end
		// of the id order.
		db.delete("upd", "type = ? and tid = ? and nid = ?", args);
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("tid", tid);
		cv.put("nid", nid);
		cv.put("content", content);
		db.insert("upd", null, cv);
	}

	/**
	 * A change to a trip that is on the web: while the trip runs with auto sync on it is queued
	 * at once (as S003/S005 do for type 7), otherwise it is kept as a pending update. values
	 * holds the keys UploadService passes for that type, except id, tid and auto.
	 */
	private void change(TripData td, int type, long nid, ContentValues values) {
		// Only a running trip with auto sync on queues at once and starts UploadService. A pending
		// row keeps only values' "content"; the other keys are not stored.
		if (td.run == 1 && Helper.isAutoSync(context)) {
			// nid 0 means no item, so addUpload falls back to the trip id as fid.
			if (nid > 0)
				values.put("id", nid);
			values.put("tid", td.id);
			values.put("auto", 1);
			addUpload(type, values);
			UploadService.startMe(context);
		} else
			addUpdate(type, td.id, nid, values.getAsString("content"));
	}

	/**
	 * The pending updates of trip tid (fid, the fid of the type 9 row, is not needed). nd is the
	 * note and fd the companion (types 13, 14) the update is about; either has id 0 when there
	 * is none.
	 */
	public ArrayList<Udata> getUpdateList(long tid, long fid) {
		ArrayList<Udata> l = new ArrayList<Udata>();
		Cursor c = db.rawQuery("select id, type, tid, nid, content from upd where tid = ? order by id", arg(tid));
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Udata d = new Udata();
					d.id = c.getLong(0);
					d.type = c.getInt(1);
					d.tid = c.getLong(2);
					d.nid = c.getLong(3);
					d.content = c.getString(4);
					l.add(d);
				} while (c.moveToNext());
			}
			c.close();
		}
		for (Udata d : l) {
			ArrayList<FriendData> fl = null;
			// For types 13 and 14, nid is a companion id; for every other type it is a note id.
			if (d.type == 13 || d.type == 14)
				fl = getFriends(" where id = ?", arg(d.nid));
			else
				d.nd = getNote(d.nid);
			// A missing row becomes an empty object with id 0, so nd and fd are never null.
			d.fd = (fl != null && fl.size() > 0) ? fl.get(0) : new FriendData();
			if (d.nd == null)
				d.nd = new NoteData();
		}
		return l;
	}

	public void doneUpdate(long id) {
		db.delete("upd", "id = ?", arg(id));
	}
}

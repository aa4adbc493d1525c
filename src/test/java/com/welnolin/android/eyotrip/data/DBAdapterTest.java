/*
 * Runs DBAdapter on a real SQLite database. tripLife follows one trip from start through rename,
 * notes, upload and stop to deletion. queueRules checks how queued uploads are stored and encoded,
 * and how they are reordered around a type 1 row. The third test checks the note states sent as
 * broadcasts and the update left by deleting an uploaded note. values builds ContentValues from
 * key and value pairs, and parse decodes stored request strings so they compare in key order.
 */
package com.welnolin.android.eyotrip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.welnolin.android.eyotrip.AppTestBase;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.DBAdapter.Udata;
import com.welnolin.android.eyotrip.data.DBAdapter.UploadData;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The local store as S000/S009/S013, UploadService and HttpAdapter use it, on a real SQLite database.
 */
public class DBAdapterTest extends AppTestBase {
	/** S000.startNewTrip: add and start in one transaction. */
	private long startNewTrip(DBAdapter dba) {
		// startTrip and addTrip share one transaction: commit is called only when startTrip
		// succeeds, and endTransaction without it rolls back the new trip too.
		dba.beginTransaction();
		long id = dba.addTrip();
		if (dba.startTrip(id))
			dba.commit();
		dba.endTransaction();
		return id;
	}

	@Test
	public void tripLife() throws Exception {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		// An empty database has no recent trip.
		assertNull(dba.getTripRecent());
		dba.open(); // S000/S001 upgrade a read handle before writing
		long running = startNewTrip(dba);
		// A newer trip that never starts, so the recent-trip rule can prefer the running one.
		long newer = dba.addTrip();
		TripData td = dba.getTripRecent();
		assertEquals("the running trip before a newer stopped one", running, td.id);
		assertEquals(1, td.run);
		assertTrue("title is a folder name", new File(ctx.getFilesDir(), running + File.separator + td.title).mkdirs());
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// st is written in GMT and must lie within a minute of now.
		assertTrue(td.st, Math.abs(gmt.parse(td.st).getTime() - System.currentTimeMillis()) < 60000);

		// A rename without commit() is rolled back (S000's transaction pattern).
		dba.beginTransaction();
		assertTrue(dba.renameTrip(running, "不要"));
		dba.endTransaction();
		assertEquals(td.title, dba.getTrip(running).title);

		// Renaming or a story of a local trip leaves no pending update; of an uploaded one it does.
		assertTrue(dba.renameTrip(running, "海边"));
		dba.setTripStory(running, "第一天");
		assertEquals(0, dba.getTrip(running).update);
		// The second call passes null uid and rtid yet keeps 5 and 77, changing only upload to 4;
		// the rename and story after it set update to 2.
		dba.doneUploadTrip(running, 5L, 77L, 3);
		dba.doneUploadTrip(running, null, null, 4);
		assertTrue(dba.renameTrip(running, "海边之旅"));
		dba.setTripStory(running, "第二天");
		td = dba.getTrip(running);
		assertEquals("海边之旅|第二天|5|77|4|2", td.title + "|" + td.story + "|" + td.uid + "|" + td.rtid + "|" + td.upload + "|" + td.update);

		// A note without coordinates reads back with lat 0.0.
		long n1 = dba.addNote(running, "到了", null, null, null);
		long n2 = dba.addNote(running, null, "a.jpg", 30.5, 120.25);
		assertEquals(0.0, dba.getNote(n1).lat, 0);
		assertEquals(1, dba.getPhotoList(running).size());
		td = dba.getTrip(running);
		// snap takes the photo's name, while notenum counts both notes, the text one included.
		assertEquals("a.jpg|2", td.snap + "|" + td.notenum);
		dba.addFriend(running, 1, "小王", null, null, "123");
		// An upload row for this trip, so getUploadOne returning null after delTrip shows the
		// queue was cleared too.
		dba.addUpload(4, values("tid", running));

		assertTrue(dba.stopTrip(running));
		td = dba.getTrip(running);
		assertEquals(0, td.run);
		// Comparing the strings works because the fixed yyyy-MM-dd HH:mm:ss format sorts the same
		// way as time.
		assertTrue(td.et != null && td.et.compareTo(td.st) >= 0);
		assertEquals("the newest when none runs", newer, dba.getTripRecent().id);

		assertTrue(dba.delTrip(running));
		assertNull(dba.getTrip(running));
		assertNull(dba.getNote(n1));
		assertNull(dba.getNote(n2));
		assertEquals(0, dba.getNoteList(running).size() + dba.getFriendList(running).size() + dba.getUpdateList(running, 0).size());
		assertNull(dba.getUploadOne());
		assertEquals(newer, dba.getTripRecent().id);
		dba.close();
		// A second close must not throw.
		dba.close();
	}

	@Test
	public void queueRules() throws Exception {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long tid = dba.addTrip();
		// type 1 as HttpAdapter.uploadStartSub queues it: the trip's fields, and av stored on the trip
		long r1 = dba.addUpload(1, values("tid", tid, "auto", 0, "title", "A&B 游", "av", 3));
		// type 2 as UploadService re-queues a note: fid is the note id, the photo the attachment
		dba.addUpload(2, values("id", 42L, "tid", tid, "auto", 1, "content", "去 A&B=1", "photo", "p.jpg", "lat", 30.5, "noflat", true));
		dba.addUpload(5, values("id", 43L, "tid", tid, "auto", 0, "rtid", 77L, "content", "pid=9&aid=3"));
		dba.addUpload(11, values("tid", tid, "title", "新 标题&", "auto", 0));
		dba.addUpload(13, values("id", 8L, "tid", tid, "auto", 0, "type", 2, "name", "小李", "portrait", "f.jpg"));
		// av is written onto the trip row itself.
		assertEquals(3, dba.getTrip(tid).av);

		UploadData u = dba.getUploadOne();
		// For type 1, fid is the trip id; content keeps only title and av, because tid and auto
		// are columns.
		assertEquals("1|" + tid + "|" + tid + "|0|null", u.type + "|" + u.tid + "|" + u.fid + "|" + u.auto + "|" + u.attach);
		assertEquals("{av=3, title=A&B 游}", parse(u.content).toString());
		// Rows behind the type 1 row are taken out, new rows go first, and they are put back in order.
		ArrayList<UploadData> remain = dba.getAndDelRemainUpload(r1);
		// The four rows queued after r1.
		assertEquals(4, remain.size());
		dba.doneUpload(r1);
		assertNull(dba.getUploadOne());
		// A row added while the others are out goes ahead of them when they are restored.
		dba.addUpload(4, values("tid", tid, "auto", 0));
		dba.restoreRemainUpload(remain);

		List<String> rows = new ArrayList<String>();
		while ((u = dba.getUploadOne()) != null) {
			dba.setMutex(u.id, true);
			rows.add(u.type + "|" + u.fid + "|" + u.auto + "|" + u.attach + "|"
					+ (u.type == 11 || u.type == 5 ? u.content : parse(u.content).toString()));
			dba.doneUpload(u.id);
		}
		// The id becomes fid, photo and portrait become the attachment, booleans are stored as 1,
		// and rtid is appended to the type 5 content.
		assertEquals("[4|" + tid + "|0|null|{}, "
				+ "2|42|1|p.jpg|{content=去 A&B=1, lat=30.5, noflat=1}, "
				+ "5|43|0|null|pid=9&aid=3&rtid=77, "
				+ "11|" + tid + "|0|null|新 标题&, "
				+ "13|8|0|f.jpg|{name=小李, type=2}]", rows.toString());
		dba.close();
	}

	@Test
	public void noteStateIsAnnouncedAndGoneNoteIsReported() throws Exception {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long tid = dba.addTrip();
		dba.doneUploadTrip(tid, 5L, 77L, 3);
		long nid = dba.addNote(tid, "你好", null, null, null);
		dba.startUploadNote(nid);
		assertTrue(dba.doneUploadNote(nid, 11L, 0L));
		dba.startUpdateNote(nid);
		dba.doneUploadNote(nid);
		StringBuilder states = new StringBuilder();
		for (Intent i : shadowOf(ctx).getBroadcastIntents())
			if (UploadService.UPLOAD_NOTE_STATUS_CHANGED.equals(i.getAction()) && i.getLongExtra("id", 0) == nid)
				states.append(i.getIntExtra("state", -1));
		// One broadcast per call: startUploadNote 1, doneUploadNote 3, startUpdateNote 4,
		// doneUploadNote 3.
		assertEquals("1343", states.toString());
		assertEquals(3, dba.getNote(nid).upload);

		// Deleting the uploaded note leaves a type 5 update with the remote id; its note is gone (id 0).
		assertTrue(dba.delNote(nid));
		// false because the note no longer exists.
		assertFalse(dba.doneUploadNote(nid, 12L, null));
		String upd = "";
		for (Udata d : dba.getUpdateList(tid, 0))
			upd += d.type + "|" + d.content + "|" + d.nd.id + "|" + d.fd.id + " ";
		// The text note's type 2 update and the type 5 deletion with remote id 11; both join no
		// note or friend, so each id is 0.
		assertEquals("2|你好|0|0 5|nid=11|0|0 ", upd);
		dba.close();
	}

	/**
	 * Each value is put through the matching ContentValues overload; any type not listed is cast
	 * to String and fails unless it is one.
	 */
	private static ContentValues values(Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Long)
				cv.put(k, (Long) v);
			else if (v instanceof Integer)
				cv.put(k, (Integer) v);
			else if (v instanceof Double)
				cv.put(k, (Double) v);
			else if (v instanceof Boolean)
				cv.put(k, (Boolean) v);
			else
				cv.put(k, (String) v);
		}
		return cv;
	}

	/** A k=v&k=v request string as the site reads it, sorted by key. */
	private static Map<String, String> parse(String content) throws Exception {
		Map<String, String> m = new java.util.TreeMap<String, String>();
		// Without this guard "" would split into one empty pair, and indexOf would return -1,
		// making substring throw.
		if (content.length() > 0)
			for (String p : content.split("&")) {
				int e = p.indexOf('=');
				m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
			}
		return m;
	}
}

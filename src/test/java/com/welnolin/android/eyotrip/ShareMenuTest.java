package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.weibo.sdk.android.api.WeiboAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Sharing to Weibo through ShareMenu, as S009 and S305 reach it, against the Weibo stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareMenuTest extends AppTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void clearWeibo() {
		WeiboAPI.posts.clear();
	}

	@Test
	public void noteWithPhotoPostsTextAnd640PictureAndMarksShared() throws Exception {
		bindWeibo();
		long tid = trip("海边");
		jpeg(tid, "海边", "a.jpg", 1280, 960);
		long nid = note(tid, "看日出", "a.jpg");
		S009 s009 = s009(tid, "海边", false);
		longPressNote(s009);
		s009.onContextItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final long id = nid;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return WeiboAPI.posts.size() == 1 && noteShared(id);
			}
		});
		WeiboAPI.Post post = WeiboAPI.posts.get(0);
		assertEquals("statuses/upload", post.request);
		assertEquals("看日出", post.text);
		assertEquals("tok", post.token);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(post.pictureData, 0, post.pictureData.length, o);
		assertEquals(640, o.outWidth);
		assertEquals(480, o.outHeight);
	}

	@Test
	public void publishedTripIsPostedWithLinkAndCompanionMentioned() throws Exception {
		bindWeibo();
		long tid = trip("古城");
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.doneUploadTrip(tid, 77L, 501L, 3);
		dba.setTripStory(tid, "走过古城的石板路");
		long fid = dba.addFriend(tid, 3, "旅伴甲", "", "", "");
		dba.close();
		s009(tid, "古城", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return WeiboAPI.posts.size() == 2;
			}
		});
		WeiboAPI.Post status = WeiboAPI.posts.get(0);
		assertEquals("statuses/update", status.request);
		assertTrue(status.text, status.text.startsWith("走过古城的石板路"));
		assertTrue(status.text, status.text.contains("【古城】全文: http://www.trips.example/77/trip501"));
		WeiboAPI.Post comment = WeiboAPI.posts.get(1);
		assertEquals("comments/create", comment.request);
		assertEquals(status.id, comment.commentedId);
		assertEquals("@旅伴甲 ", comment.text);
		dba.openRead();
		DBAdapter.FriendData fd = dba.getFriendList(tid).get(0);
		dba.close();
		assertEquals(fid, fd.id);
		assertEquals(1, fd.share & 1);
	}

	@Test
	public void freeTextOver140FromS305IsPostedCutTo140() throws Exception {
		bindWeibo();
		// A long nickname makes S305's share text longer than Weibo's 140 units.
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 100; i++)
			name.append('长');
		JSONObject me = new JSONObject(HttpAdapter.regist(ctx, "me@example.com", name.toString(), "pw"));
		login(me);
		long tid = trip("山顶");
		jpeg(tid, "山顶", "p.jpg", 320, 240);
		JSONObject rt = new JSONObject(HttpAdapter.addTrip(ctx, "title=" + "山顶"));
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.doneUploadTrip(tid, rt.getLong("uid"), rt.getLong("tid"), 3);
		DBAdapter.TripData td = dba.getTrip(tid);
		dba.close();
		JSONObject rn = new JSONObject(HttpAdapter.addNote(ctx, note(tid, "", "p.jpg"), "content=x", "p.jpg", td));
		Intent intent = new Intent(ctx, S305.class).putExtra("uid", me.getLong("uid")).putExtra("aid", rn.getLong("aid"))
				.putExtra("pid", rn.getLong("pid"));
		final S305 s305 = Robolectric.buildActivity(S305.class, intent).setup().windowFocusChanged(true).get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				java.lang.reflect.Field f = S305.class.getDeclaredField("response");
				f.setAccessible(true);
				return f.get(s305) != null;
			}
		});
		s305.findViewById(R.id.buttonShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return WeiboAPI.posts.size() == 1;
			}
		});
		WeiboAPI.Post post = WeiboAPI.posts.get(0);
		assertEquals("statuses/upload_url_text", post.request);
		assertEquals(140, Helper.getQuanJiaoNum(post.text));
		assertTrue(post.text, post.text.startsWith("分享来自示例网的照片  长长"));
	}

	@Test
	public void sharingWhileUnboundBindsFirstThenPosts() throws Exception {
		login(new JSONObject(HttpAdapter.regist(ctx, "u@example.com", "游人", "pw")));
		long tid = trip("湖畔");
		long nid = note(tid, "湖边散步", null);
		S009 s009 = s009(tid, "湖畔", false);
		longPressNote(s009);
		s009.onContextItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final long id = nid;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return WeiboAPI.posts.size() == 1 && noteShared(id);
			}
		});
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sinaweibo", false));
		assertEquals(com.weibo.sdk.android.sso.SsoHandler.uid, ctx.getSharedPreferences("weibo", 0).getString("uid", ""));
		assertEquals("湖边散步", WeiboAPI.posts.get(0).text);
		assertEquals(com.weibo.sdk.android.sso.SsoHandler.access_token, WeiboAPI.posts.get(0).token);
	}

	// ---------------------------------------------------------------- set-up

	private void bindWeibo() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sinaweibo", true).commit();
		ctx.getSharedPreferences("weibo", 0).edit().putString("uid", "42").putString("token", new String(Helper.encrypt("tok"))).commit();
	}

	private void login(JSONObject session) throws Exception {
		ctx.getSharedPreferences("user", 0).edit().putLong("id", session.getLong("uid")).putString("token", session.getString("access_token"))
				.putString("secret", session.getString("access_token_secret")).commit();
	}

	private boolean noteShared(long id) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		boolean shared = (dba.getNote(id).share & 1) == 1;
		dba.close();
		return shared;
	}

	private long trip(String title) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long tid = dba.addTrip();
		dba.renameTrip(tid, title);
		dba.close();
		new File(FileAdapter.getBasePath() + tid + "/" + title + "/").mkdirs();
		return tid;
	}

	private long note(long tid, String text, String photo) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		long id = dba.addNote(tid, text, photo, 0.0, 0.0);
		dba.close();
		return id;
	}

	private static void jpeg(long tid, String title, String name, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.rgb(40, 120, 200));
		FileOutputStream out = new FileOutputStream(FileAdapter.getBasePath() + tid + "/" + title + "/" + name);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private S009 s009(long tid, String title, boolean share) {
		Intent intent = new Intent(ctx, S009.class).putExtra("tid", tid).putExtra("ttitle", title).putExtra("share", share);
		return Robolectric.buildActivity(S009.class, intent).setup().get();
	}

	private static void longPressNote(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.noteList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}

/*
 * Drives Weibo sharing end to end under Robolectric and reads back what the WeiboAPI class
 * recorded. Most tests set up preferences and database rows, open S009 or S305 with an intent,
 * pick the share entry and then item 0 of the latest dialog, and wait until WeiboAPI.posts holds
 * the expected requests. The assertions check each recorded Post's request path, text, token,
 * picture size, location or commented id, and the share bit left in the note or friend row. The
 * posts list and refuseLocation are static and shared by every test, so they are reset before each
 * one.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.widget.ShareMenu;
import com.weibo.sdk.android.api.WeiboAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/** Sharing to Weibo through ShareMenu, as S009 and S305 reach it, against the Weibo stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareMenuTest extends AppTestBase {
	/**
	 * This runs before every test because the recorded posts and the refusal switch are static. A
	 * post left over from an earlier test would satisfy the next test's size check too early.
	 */
	@Before
	public void clearWeibo() {
		WeiboAPI.posts.clear();
		WeiboAPI.refuseLocation = false;
	}

	@Test
	public void noteWithPhotoPostsTextAnd640PictureAndMarksShared() throws Exception {
		// This stores the encrypted token "tok", which is why the post's token is expected to
		// equal "tok" below.
		bindWeibo();
		long tid = trip("海边");
		// The photo is 1280x960 and the upload is expected at 640x480: both sides are halved, so
		// the 4:3 ratio is kept.
		jpeg(FileAdapter.getBasePath() + tid + "/海边/a.jpg", 1280, 960);
		long nid = note(tid, "看日出", "a.jpg");
		S009 s009 = s009(tid, "海边", false);
		// Long-pressing list position 1 selects the note for the context menu. Menu item 2 is then
		// chosen, and item 0 of the dialog it opens leads to the post asserted below.
		longPressNote(s009);
		s009.onContextItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The test waits on both conditions, so the note's share bit is checked once it is set and
		// not merely once the post is recorded.
		waitFor(() -> WeiboAPI.posts.size() == 1 && noteShared(nid));
		WeiboAPI.Post post = WeiboAPI.posts.get(0);
		assertEquals("statuses/upload", post.request);
		assertEquals("看日出", post.text);
		assertEquals("tok", post.token);
		// inJustDecodeBounds reads only the header of the uploaded bytes, which gives the width
		// and height without decoding any pixels.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(post.pictureData, 0, post.pictureData.length, o);
		assertEquals(640, o.outWidth);
		assertEquals(480, o.outHeight);
	}

	/** A photo whose size reads but whose pixels do not (a damaged file) leaves the note posted as text only. */
	@Test
	public void noteWithDamagedPhotoIsPostedAsText() throws Exception {
		bindWeibo();
		long tid = trip("海边");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A valid 320x240 PNG is built first and then damaged.
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] data = png.toByteArray();
		// Eight bytes in the middle are each XORed with 0x55. The bytes at the start, where the
		// PNG signature and size are, stay unchanged.
		for (int i = data.length / 2; i < data.length / 2 + 8; i++)
			data[i] ^= 0x55;
		// The file keeps the a.jpg name that the note points to, although its bytes are a PNG.
		FileOutputStream out = new FileOutputStream(FileAdapter.getBasePath() + tid + "/海边/a.jpg");
		out.write(data);
		out.close();
		long nid = note(tid, "看日出", "a.jpg");
		S009 s009 = s009(tid, "海边", false);
		longPressNote(s009);
		s009.onContextItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WeiboAPI.posts.size() == 1 && noteShared(nid));
		// statuses/update is used instead of statuses/upload, so no picture went with the text.
		assertEquals("statuses/update", WeiboAPI.posts.get(0).request);
		assertEquals("看日出", WeiboAPI.posts.get(0).text);
	}

	@Test
	public void publishedTripIsPostedWithLinkAndCompanionMentioned() throws Exception {
		bindWeibo();
		long tid = trip("古城");
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		// This marks the trip as uploaded. The 77 and 501 passed here reappear in the expected
		// link …/77/trip501.
		dba.doneUploadTrip(tid, 77L, 501L, 3);
		dba.setTripStory(tid, "走过古城的石板路");
		// This adds the companion whose name must come back as the @-mention in the follow-up
		// comment.
		long fid = dba.addFriend(tid, 3, "旅伴甲", "", "", "");
		dba.close();
		// With share set to true, S009 opens the share dialog by itself, so no long-press is
		// needed.
		s009(tid, "古城", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Two posts are expected: the status first, then a comment on it.
		waitFor(() -> WeiboAPI.posts.size() == 2);
		WeiboAPI.Post status = WeiboAPI.posts.get(0);
		assertEquals("statuses/update", status.request);
		assertTrue(status.text, status.text.startsWith("走过古城的石板路"));
		assertTrue(status.text, status.text.contains("【古城】全文: http://www.trips.example/77/trip501"));
		WeiboAPI.Post comment = WeiboAPI.posts.get(1);
		assertEquals("comments/create", comment.request);
		// The comment is tied to the status through the id recorded for that status.
		assertEquals(status.id, comment.commentedId);
		assertEquals("@旅伴甲 ", comment.text);
		dba.openRead();
		DBAdapter.FriendData fd = dba.getFriendList(tid).get(0);
		dba.close();
		assertEquals(fid, fd.id);
		// Only bit 0 of the friend's share field is checked, and it must be set once the mention
		// has been sent.
		assertEquals(1, fd.share & 1);
	}

	/** Weibo refusing the location of the trip's photo (21901): the trip is posted again, without it. */
	@Test
	public void tripWhoseLocationIsRefusedIsPostedWithoutIt() throws Exception {
		bindWeibo();
		long tid = trip("古城");
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.doneUploadTrip(tid, 77L, 501L, 3);
		// A note at 30.26, 120.15 gives the trip a location for its post to carry.
		dba.addNote(tid, "城门", "a.jpg", 30.26, 120.15);
		dba.close();
		WeiboAPI.refuseLocation = true;
		s009(tid, "古城", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WeiboAPI.posts.size() == 1);
		// The switch reads false again afterwards, and only the post without lat is recorded (size
		// 1).
		assertFalse(WeiboAPI.refuseLocation);
		assertEquals(null, WeiboAPI.posts.get(0).lat);
	}

	@Test
	public void freeTextOver140FromS305IsPostedCutTo140() throws Exception {
		bindWeibo();
		// A long nickname makes S305's share text longer than Weibo's 140 units.
		StringBuilder name = new StringBuilder();
		// A hundred full-width characters already use 100 of the 140 units before the share text's
		// own words are added.
		for (int i = 0; i < 100; i++)
			name.append('长');
		JSONObject me = login("me@example.com", name.toString());
		long tid = trip("山顶");
		jpeg(FileAdapter.getBasePath() + tid + "/山顶/p.jpg", 320, 240);
		// The trip is created on the site through HttpAdapter. The uid and tid it returns are
		// stored as the trip's upload ids.
		JSONObject rt = new JSONObject(HttpAdapter.addTrip(ctx, "title=" + "山顶"));
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		dba.doneUploadTrip(tid, rt.getLong("uid"), rt.getLong("tid"), 3);
		DBAdapter.TripData td = dba.getTrip(tid);
		dba.close();
		// The aid and pid returned for the uploaded photo are passed to S305 as intent extras.
		JSONObject rn = new JSONObject(HttpAdapter.addNote(ctx, note(tid, "", "p.jpg"), "content=x", "p.jpg", td));
		Intent intent = new Intent(ctx, S305.class).putExtra("uid", me.getLong("uid")).putExtra("aid", rn.getLong("aid"))
				.putExtra("pid", rn.getLong("pid"));
		final S305 s305 = Robolectric.buildActivity(S305.class, intent).setup().windowFocusChanged(true).get();
		// The test waits for the bottom menu, which holds the share button, to become visible.
		waitFor(() -> s305.findViewById(R.id.layoutBottomMenu).getVisibility() == View.VISIBLE);
		s305.findViewById(R.id.buttonShare).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WeiboAPI.posts.size() == 1);
		WeiboAPI.Post post = WeiboAPI.posts.get(0);
		assertEquals("statuses/upload_url_text", post.request);
		// The text is cut to exactly 140 as counted by Helper.getQuanJiaoNum, not by
		// String.length.
		assertEquals(140, Helper.getQuanJiaoNum(post.text));
		assertTrue(post.text, post.text.startsWith("分享来自示例网的照片  长长"));
	}

	@Test
	public void sharingWhileUnboundBindsFirstThenPosts() throws Exception {
		// The user is logged in, but no sinaweibo flag or weibo token is stored, so sharing must
		// bind first.
		login("u@example.com", "游人");
		long tid = trip("湖畔");
		long nid = note(tid, "湖边散步", null);
		S009 s009 = s009(tid, "湖畔", false);
		longPressNote(s009);
		s009.onContextItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> WeiboAPI.posts.size() == 1 && noteShared(nid));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sinaweibo", false));
		// Binding stored the sinaweibo flag and saved SsoHandler's uid in the weibo preferences.
		assertEquals(com.weibo.sdk.android.sso.SsoHandler.uid, ctx.getSharedPreferences("weibo", 0).getString("uid", ""));
		assertEquals("湖边散步", WeiboAPI.posts.get(0).text);
		// The post uses SsoHandler's access token, obtained by the binding, rather than a stored
		// one.
		assertEquals(com.weibo.sdk.android.sso.SsoHandler.access_token, WeiboAPI.posts.get(0).token);
	}

	/** A share that ends its screen (setFinish) ends it only once the post that follows the binding is sent. */
	@Test
	public void finishingShareEndsTheScreenAfterThePost() throws Exception {
		login("u@example.com", "游人");
		long tid = trip("湖畔");
		long nid = note(tid, "湖边散步", null);
		S009 s009 = s009(tid, "湖畔", false);
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		// The menu is built directly, not through the context menu, so that setFinish can be
		// called before sending.
		ShareMenu menu = new ShareMenu(s009, dba.getNote(nid), "湖畔");
		dba.close();
		menu.setFinish(true);
		menu.sendSinawb();
		// The test first waits for S009 to be finishing, then requires exactly one post.
		waitFor(() -> s009.isFinishing());
		assertEquals(1, WeiboAPI.posts.size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress closed before the screen ended
	}

	// ---------------------------------------------------------------- set-up

	private void bindWeibo() throws Exception {
		// The sinaweibo flag marks the account as bound. The token is stored encrypted through
		// Helper.encrypt, and the tests expect it back as "tok".
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sinaweibo", true).commit();
		ctx.getSharedPreferences("weibo", 0).edit().putString("uid", "42").putString("token", new String(Helper.encrypt("tok"))).commit();
	}

	private boolean noteShared(long id) {
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		// Only bit 0 of the note's share field is read.
		boolean shared = (dba.getNote(id).share & 1) == 1;
		dba.close();
		return shared;
	}

	private S009 s009(long tid, String title, boolean share) {
		// All three extras are read by S009: the trip id, its title, and whether to open sharing
		// at once.
		Intent intent = new Intent(ctx, S009.class).putExtra("tid", tid).putExtra("ttitle", title).putExtra("share", share);
		return Robolectric.buildActivity(S009.class, intent).setup().get();
	}

	private static void longPressNote(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.noteList);
		// The long-click listener is called directly with position 1, id 1 and no row view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
	}
}

/*
 * Exercises the network tab S201 and the web screens S205, S206 and S207 against the site pages
 * that HttpAdapter reaches. Each test first builds state over HTTP as one user, for example trips,
 * comments and follows. It then logs in as the user under test, opens the activity and waits for
 * its load to finish. Finally it reads text views, the user shared preferences or the WebView's
 * HTML. Links inside pages are followed, and the resulting intents are checked for their target
 * class and extras. The portrait test also expects that no fetch happened on the main thread.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.HttpAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The network tab S201 and its web screens S205, S206, S207 on the site stand-in's pages. */
public class NetworkTabTest extends AppTestBase {
	/** A published trip of the logged-in user; returns its site id. */
	private long siteTrip() throws Exception {
		// The title is already percent-encoded, and pub=1 makes the trip public; the reply JSON
		// carries the new site id under tid.
		return new JSONObject(HttpAdapter.addTrip(ctx, "title=" + "%E6%B5%B7%E8%BE%B9&pub=1")).getLong("tid");
	}

	private S201 profile(Intent i) throws Exception {
		S201 s = Robolectric.buildActivity(S201.class, i).setup().get();
		// S201 hides layoutLoad once its data is in, so callers see filled counts.
		waitFor(() -> s.findViewById(R.id.layoutLoad).getVisibility() == View.GONE);
		return s;
	}

	@Test
	public void profileCountsAndFansPageLinkToTheFansProfile() throws Exception {
		long uid = login("b@x.cn", "小白").getLong("uid");
		// The trip is added while b is logged in, so it counts for uid. Then a logs in, and the
		// follow is made as a, so a becomes uid's single fan.
		siteTrip();
		long fan = login("a@x.cn", "阿明").getLong("uid");
		HttpAdapter.addFollow(ctx, uid, 3);
		S201 s201 = profile(new Intent(ctx, S201.class).putExtra("uid", uid));
		// The counts read one trip, one fan and no follows of uid's own.
		assertEquals("1", ((TextView) s201.findViewById(R.id.textTripNum)).getText().toString());
		assertEquals("1", ((TextView) s201.findViewById(R.id.textFansNum)).getText().toString());
		assertEquals("0", ((TextView) s201.findViewById(R.id.textFollowNum)).getText().toString());

		s201.findViewById(R.id.buttonMyFan).performClick();
		// The intent started by the fans button is replayed to build S207.
		S207 s207 = Robolectric.buildActivity(S207.class, shadowOf(s201).getNextStartedActivity()).setup().get();
		WebView w = (WebView) s207.findViewById(R.id.webView01);
		// The user link on the fans page opens S201 with the fan's uid and name as extras.
		Intent i = follow(w, "user");
		assertEquals(S201.class.getName(), i.getComponent().getClassName());
		assertEquals(fan, i.getLongExtra("uid", 0));
		assertEquals("阿明", i.getStringExtra("name"));
		// A name with a stray "%" is left out: the profile opens by its uid.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "user://" + fan + "/50%"));
		i = shadowOf(ctx).getNextStartedActivity();
		assertEquals(fan, i.getLongExtra("uid", 0));
		assertEquals(null, i.getStringExtra("name"));
	}

	@Test
	public void replyInS206IsStoredListedAndCountedForThePhotoOwner() throws Exception {
		JSONObject owner = login("o@x.cn", "老周");
		// A TripData with local id 7 and a title tells addNote where the photo lives, so an empty
		// file is first created at base/7/title/p.jpg.
		DBAdapter.TripData td = new DBAdapter.TripData();
		td.id = 7;
		td.title = "海边";
		td.rtid = siteTrip();
		File photo = new File(FileAdapter.getBasePath() + "7/海边/p.jpg");
		photo.getParentFile().mkdirs();
		new FileOutputStream(photo).close();
		// The reply JSON of addNote gives the photo's site id under pid, used for comments and for
		// S206.
		long pid = new JSONObject(HttpAdapter.addNote(ctx, 1, "content=x", "p.jpg", td)).getLong("pid");
		// The owner comments on the photo first, so the later reply is the second comment and the
		// only one by someone else.
		HttpAdapter.addComment(ctx, pid, 1, 0, "自己先说");
		// From here on the logged-in user is b, the one who replies.
		login("b@x.cn", "小白");

		S206 s206 = Robolectric.buildActivity(S206.class, new Intent(ctx, S206.class).putExtra("pid", pid).putExtra("type", 1)).setup().get();
		WebView w = (WebView) s206.findViewById(R.id.webView01);
		// Following the comment link is what opens the reply box.
		follow(w, "comment");
		assertEquals(View.VISIBLE, s206.findViewById(R.id.layoutReply).getVisibility());
		type(s206, R.id.editComment, "拍得好");
		final View send = s206.findViewById(R.id.buttonSend);
		send.performClick();
		// The test takes the send button being enabled again as the end of the post; the reply box
		// is hidden by then.
		waitFor(() -> send.isEnabled());
		assertEquals(View.GONE, s206.findViewById(R.id.layoutReply).getVisibility());
		// The reply is listed as from b to the owner, with a user link carrying the owner's uid.
		assertTrue(page(w).contains("小白</a> 回复 <a href=\"user://" + owner.getLong("uid") + "/"));
		assertTrue(page(w).contains("拍得好"));

		login(owner);
		JSONObject u = new JSONObject(HttpAdapter.getUser(ctx, owner.getLong("uid"), 0)).getJSONObject("user");
		// The owner sees one new comment: b's reply, and not the owner's own first comment.
		assertEquals(1, u.getJSONObject("new").getInt("cmt"));
	}

	/** The own portrait, not yet in the cache, is fetched off the UI thread and then shown. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void ownPortraitIsFetchedOffTheUiThread() throws Exception {
		login("o@x.cn", "老周");
		File pic = new File(ctx.getCacheDir(), "p.jpg");
		jpeg(pic.getPath(), 37, 23);
		// A 37x23 JPEG is uploaded; its odd width lets the shown bitmap be recognised later.
		assertTrue(new JSONObject(HttpAdapter.setPortrait(ctx, pic.getPath())).getBoolean("result"));
		// Logging in again returns the portrait fields, which are copied into the user preferences
		// for S201 to use.
		JSONObject r = login(new JSONObject(HttpAdapter.login(ctx, "o@x.cn", "secret1")));
		ctx.getSharedPreferences("user", 0).edit().putString("portrait_path", r.getString("portrait_path"))
				.putString("portrait_l", r.getString("portrait_l")).putString("portrait_s", r.getString("portrait_s")).commit();
		List<String> onMain = mainThreadFetches();
		ImageView portrait = (ImageView) profile(new Intent(ctx, S201.class)).findViewById(R.id.imagePortrait);
		// A width of 37 means the uploaded picture itself is on screen.
		waitFor(() -> ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 37);
		// The list of main-thread fetches must still be empty after the portrait shows.
		assertEquals("[]", onMain.toString());
	}

	/** The counts are what the user has not seen: S205's page marks the comments seen, a new one counts again. */
	@Test
	public void openingS205ClearsTheCommentBadgeUntilANewComment() throws Exception {
		JSONObject owner = login("o@x.cn", "老周");
		long tid = siteTrip();
		// b comments twice on the owner's trip and follows the owner, which gives two unseen
		// comments and one new fan.
		JSONObject b = login("b@x.cn", "小白");
		HttpAdapter.addComment(ctx, tid, 2, 0, "好玩吗");
		HttpAdapter.addComment(ctx, tid, 2, 0, "多少钱");
		HttpAdapter.addFollow(ctx, owner.getLong("uid"), 3);
		login(owner);
		// As S040 leaves it: the app asks for what is new since this login.
		ctx.getSharedPreferences("user", 0).edit().putLong("newActSince", System.currentTimeMillis() / 1000 + 1).commit();
		S201 s201 = profile(new Intent(ctx, S201.class));
		// S201's load writes the unseen counts to preferences. The default of -1 would show that a
		// key was never written.
		assertEquals(2, ctx.getSharedPreferences("user", 0).getInt("newCmt", -1));
		assertEquals(1, ctx.getSharedPreferences("user", 0).getInt("newFan", -1));
		assertEquals(View.VISIBLE, s201.findViewById(R.id.newCmt).getVisibility());

		s201.findViewById(R.id.buttonCmt).performClick();
		S205 s205 = Robolectric.buildActivity(S205.class, shadowOf(s201).getNextStartedActivity()).setup().get();
		// Idling lets S205's page load, which resets newCmt to 0 and hides the badge on the S201
		// already open.
		ShadowLooper.idleMainLooper();
		assertEquals(0, ctx.getSharedPreferences("user", 0).getInt("newCmt", -1));
		assertEquals(View.GONE, s201.findViewById(R.id.newCmt).getVisibility());
		String html = page((WebView) s205.findViewById(R.id.webView01));
		// The comment links carry the trip id followed by 2, the same second argument that was
		// given to addComment.
		assertTrue(html.contains("好玩吗") && html.contains("comment://" + tid + "/2/"));
		// A freshly loaded S201 also shows no badge, so the seen state survives a reload.
		assertEquals(View.GONE, profile(new Intent(ctx, S201.class)).findViewById(R.id.newCmt).getVisibility());

		login(b);
		HttpAdapter.addComment(ctx, tid, 2, 0, "还去吗");
		login(owner);
		// Only the comment made after S205 was opened counts: newCmt is 1, not 3.
		assertEquals(View.VISIBLE, profile(new Intent(ctx, S201.class)).findViewById(R.id.newCmt).getVisibility());
		assertEquals(1, ctx.getSharedPreferences("user", 0).getInt("newCmt", -1));
	}
}

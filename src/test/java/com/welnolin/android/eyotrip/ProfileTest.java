package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.stubserver.SiteServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** S201 of another user: its follow button, for a guest the login, and its buttons to S207, S210 and S211. */
public class ProfileTest extends AppTestBase {
	/**
	 * b is the user whose profile is shown and c the user b follows; both are site uids set in
	 * users().
	 */
	private long b, c;

	/** 小白 (b) has published a trip and follows 小陈 (c). */
	@Before
	public void users() throws Exception {
		c = login("c@x.cn", "小陈").getLong("uid");
		b = login("b@x.cn", "小白").getLong("uid");
		HttpAdapter.addTrip(ctx, "title=%E6%B5%B7%E8%BE%B9&pub=1");
		// b follows c in group 3, so the later check that a's follow of c lands in 3 depends on
		// this value.
		HttpAdapter.addFollow(ctx, c, 3);
		// Clears the login kept in the "user" preferences, so each test starts as a guest and logs
		// in itself where it needs to.
		ctx.getSharedPreferences("user", 0).edit().clear().commit();
	}

	private S201 profile() throws Exception {
		S201 s = Robolectric.buildActivity(S201.class, new Intent(ctx, S201.class).putExtra("uid", b).putExtra("name", "小白")).setup().get();
		// The profile loads from the site off the UI thread. Checks must wait until its loading
		// layout is hidden.
		waitFor(() -> s.findViewById(R.id.layoutLoad).getVisibility() == View.GONE);
		return s;
	}

	/** Clicks the button and starts the screen it opens, of that list type; returns its WebView. */
	private static WebView open(Activity s, int button, Class<? extends Activity> screen, int type) throws Exception {
		s.findViewById(button).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(type, i.getIntExtra("type", 0));
		return (WebView) Robolectric.buildActivity(screen, i).setup().get().findViewById(R.id.webView01);
	}

	private int group(long uid) throws Exception {
		// "follow" is the group in which the logged-in user follows uid, as the site answers it.
		return new JSONObject(HttpAdapter.getUser(ctx, uid)).getJSONObject("user").getInt("follow");
	}

	@Test
	public void followButtonFollowsInTheChosenGroupAndButtonsOpenTheUsersLists() throws Exception {
		login("a@x.cn", "阿明");
		S201 s = profile();
		assertEquals("TA的旅行", ((TextView) s.findViewById(R.id.labelTripNum)).getText().toString());
		assertTrue(page(open(s, R.id.buttonMyTrip, S210.class, 1)).contains("海边"));
		// The type-2 list must not show b's published trip; only the type-1 list does.
		assertTrue(!page(open(s, R.id.buttonMyTrip2, S210.class, 2)).contains("海边"));
		assertTrue(page(open(s, R.id.buttonAct, S211.class, 0)).contains("小白</a> 关注了"));

		// The follows list: its addfollow:// link follows 小陈 in the group chosen in the dialog.
		WebView w = open(s, R.id.buttonMyFollow, S207.class, 1);
		follow(w, "addfollow");
		synchronized (SiteServer.class) { // the site answers only once the dialog is left: the request runs off the UI thread
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		}
		// The page learns of success through a javascript: URL that carries c's uid. Waiting for
		// that URL waits out the request.
		waitFor(() -> ("javascript:addFollowComplete(" + c + ");").equals(shadowOf(w).getLastLoadedUrl()));
		assertEquals(3, group(c));
		// A follow link whose uid is not a number does nothing.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "addfollow://小陈"));

		View fb = s.findViewById(R.id.buttonFollow);
		assertEquals(View.VISIBLE, fb.getVisibility());
		fb.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> fb.getVisibility() == View.GONE);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertEquals(4, group(b));
	}

	@Test
	public void guestFollowOpensLogin() throws Exception {
		S201 s = profile();
		s.findViewById(R.id.buttonFollow).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// The login intent must resolve to a declared activity, or the click would fail outside
		// the test.
		assertNotNull(ctx.getPackageManager().resolveActivity(i, 0));
	}
}

/*
 * Drives the account screens through Robolectric against the site reached by HttpAdapter. It
 * covers password login in S040, registration in S041, Weibo sign-in through S042 and S043, and
 * binding and unbinding in S008. Tests click the real buttons and use waitFor until the background
 * requests have finished. They then check the activity result, the toasts, and what was written to
 * the "user", "weibo" and default preferences, the cache files and the schedule database. siteUser
 * creates accounts through the app's own HttpAdapter calls and then clears the "user" preferences,
 * so the screens start with nobody logged in.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Accounts against the site stand-in: login S040, register S041, Weibo sign-in S042/S043. */
public class AccountTest extends AppTestBase {
	/**
	 * Portrait bytes uploaded by siteUser; the login test compares the downloaded cache files with
	 * them byte for byte.
	 */
	private static final byte[] PIC = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9 };
	/**
	 * The Weibo nickname expected for SsoHandler.uid. It is compared with S042's extras and
	 * welcome text, the stored "weibo" name and the name new accounts take.
	 */
	private static final String WEIBO_NAME = "用户" + SsoHandler.uid;

	@Test
	public void loginStoresTheUserWithPortraitsAndSchedulesAndReturnsOk() throws Exception {
		// The account gets a portrait so the login has both portrait files to download; "secret1"
		// is the password typed for accounts made this way.
		siteUser("li@example.org", "小李", true);
		S040 a = Robolectric.buildActivity(S040.class).setup().get();
		type(a, R.id.username, "li@example.org");
		type(a, R.id.password, "secret1");
		a.findViewById(R.id.buttonLogin).performClick();
		// The login request runs in the background; S040 finishing is the sign that it is done.
		waitFor(() -> a.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		SharedPreferences u = user();
		long id = u.getLong("id", 0);
		assertTrue(id > 0);
		assertEquals("小李", u.getString("name", null));
		assertEquals("li@example.org", u.getString("lastemail", null));
		assertTrue(u.getLong("expire", 0) > System.currentTimeMillis() / 1000);
		// the stored token and secret are the site's session: a call made with them is accepted
		assertTrue(new JSONObject(HttpAdapter.logout(ctx)).getBoolean("result"));
		String cache = FileAdapter.getCachePath();
		// The large and small portraits were fetched into the cache path under the names stored in
		// "user".
		assertArrayEquals(PIC, Files.readAllBytes(new File(cache + u.getString("portrait_l", "")).toPath()));
		assertArrayEquals(PIC, Files.readAllBytes(new File(cache + u.getString("portrait_s", "")).toPath()));
		// Login also adds rows for the new user id to the "schedule" database.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("schedule").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select count(*) from schedule where uid = ?", new String[] { String.valueOf(id) });
		c.moveToFirst();
		assertTrue(c.getInt(0) > 0);
		c.close();
		db.close();
	}

	@Test
	public void failedLoginsShowTheirMessageAndStoreNothing() throws Exception {
		siteUser("li@example.org", "小李", false);
		S040 a = Robolectric.buildActivity(S040.class).setup().get();
		type(a, R.id.username, "li@example.org");
		a.findViewById(R.id.buttonLogin).performClick();
		// There is no waitFor here: an empty password is rejected before any request is made, so
		// the toast is already there.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		type(a, R.id.password, "wrong");
		// submit() waits for the request to finish, so the toast then carries the site's refusal.
		submit(a);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

		type(a, R.id.username, "nobody@example.org");
		type(a, R.id.password, "secret1");
		submit(a);
		assertEquals("该邮箱尚未注册", ShadowToast.getTextOfLatestToast());

		// None of the three attempts finishes S040 or stores a user.
		assertFalse(a.isFinishing());
		assertFalse(user().contains("id"));
		assertFalse(user().contains("token"));
	}

	@Test
	public void registeringANewEmailLogsIn() throws Exception {
		S040 login = Robolectric.buildActivity(S040.class).setup().get();
		login.findViewById(R.id.buttonRegist).performClick();
		// S040 opens S041 for request code 410; the test starts S041 itself from that intent.
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(S041.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(410, started.requestCode);

		S041 r = Robolectric.buildActivity(S041.class, started.intent).setup().get();
		type(r, R.id.username, "wang@example.org");
		type(r, R.id.nickname, "老王");
		type(r, R.id.password, "pw1");
		type(r, R.id.password2, "pw2");
		r.findViewById(R.id.buttonRegist).performClick();
		// Mismatching passwords are caught on the device, with no request.
		assertEquals("密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(r, R.id.password2, "pw1");
		r.findViewById(R.id.buttonRegist).performClick();
		waitFor(() -> r.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertEquals("注册成功，老王已登录", ShadowToast.getTextOfLatestToast());
		assertEquals("老王", user().getString("name", null));
		assertTrue(new JSONObject(HttpAdapter.logout(ctx)).getBoolean("result"));
		// Handing RESULT_OK back for request 410 makes S040 finish with RESULT_OK as well.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// the same email again is refused and the screen stays
		user().edit().clear().commit();
		S041 again = Robolectric.buildActivity(S041.class).setup().get();
		type(again, R.id.username, "wang@example.org");
		type(again, R.id.nickname, "小王");
		type(again, R.id.password, "pw1");
		type(again, R.id.password2, "pw1");
		again.findViewById(R.id.buttonRegist).performClick();
		// The button is enabled again once the refused request has returned.
		waitFor(() -> again.findViewById(R.id.buttonRegist).isEnabled());
		assertEquals("该邮箱已被注册", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		assertFalse(user().contains("id"));
	}

	@Test
	public void weiboSignInOfAnUnknownAccountLinksANewAccountThenLogsInDirectly() throws Exception {
		S040 login = Robolectric.buildActivity(S040.class).setup().get();
		// Opens S042 for the unknown Weibo account; the checks on its intent are in weiboSignIn.
		IntentForResult started = weiboSignIn(login);
		S042 s = Robolectric.buildActivity(S042.class, started.intent).setup().get();
		assertEquals("欢迎" + WEIBO_NAME, ((TextView) s.findViewById(R.id.textWelcom)).getText().toString());
		type(s, R.id.username, "zhao@example.org");
		type(s, R.id.password, "pw1");
		type(s, R.id.password2, "pw1");
		s.findViewById(R.id.buttonSubmit).performClick();
		// Linking ends in a share offer, which has to be declined before S042 finishes.
		closeShareOffer(s);

		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		long id = user().getLong("id", 0);
		assertTrue(id > 0);
		// The new account takes the Weibo nickname.
		assertEquals(WEIBO_NAME, user().getString("name", null));
		assertWeiboBound();
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// signed out, the linked Weibo account logs in without S042
		user().edit().clear().commit();
		// The Weibo binding is dropped too, so the second sign-in can only succeed through the
		// link made above.
		ctx.getSharedPreferences("weibo", 0).edit().clear().commit();
		S040 second = Robolectric.buildActivity(S040.class).setup().get();
		// With the account linked, the Weibo button signs in directly and finishes S040 without
		// opening S042.
		second.findViewById(R.id.buttonWeibo).performClick();
		waitFor(() -> second.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
		// The sign-in lands on the same account that S042 created.
		assertEquals(id, user().getLong("id", 0));
		assertWeiboBound();
	}

	@Test
	public void aTakenNicknameLeadsToS043WhichLinksWithANewOne() throws Exception {
		// Another account already holds the Weibo nickname, so linking under it is refused and
		// S042 opens S043 for request 430 to ask for a new one.
		siteUser("other@example.org", WEIBO_NAME, false);
		S040 login = Robolectric.buildActivity(S040.class).setup().get();
		S042 s = Robolectric.buildActivity(S042.class, weiboSignIn(login).intent).setup().get();
		type(s, R.id.username, "zhao@example.org");
		type(s, R.id.password, "pw1");
		type(s, R.id.password2, "pw1");
		s.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(S043.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(430, started.requestCode);
		assertEquals("zhao@example.org", started.intent.getStringExtra("email"));
		assertEquals(SsoHandler.uid, started.intent.getStringExtra("id"));

		S043 n = Robolectric.buildActivity(S043.class, started.intent).setup().get();
		n.findViewById(R.id.buttonSubmit).performClick();
		// An empty nickname is refused on the device, without waiting.
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(n, R.id.nickname, WEIBO_NAME);
		n.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> n.findViewById(R.id.buttonSubmit).isEnabled());
		// A taken nickname gives the text of error code 106, and nothing is stored.
		assertEquals(Helper.getError(106), ShadowToast.getTextOfLatestToast());
		assertFalse(user().contains("id"));

		type(n, R.id.nickname, "赵六");
		n.findViewById(R.id.buttonSubmit).performClick();
		closeShareOffer(n);
		assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
		assertEquals("赵六", user().getString("name", null));
		assertWeiboBound();
		// RESULT_OK from S043 makes S042 finish with RESULT_OK too.
		shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
	}

	@Test
	public void weiboSignInBindsAnExistingAccountInS042() throws Exception {
		// siteUser returns the login reply; its "uid" is the id the bound sign-in must end up
		// with.
		long id = siteUser("li@example.org", "小李", false).getLong("uid");
		S040 login = Robolectric.buildActivity(S040.class).setup().get();
		S042 s = Robolectric.buildActivity(S042.class, weiboSignIn(login).intent).setup().get();
		// btnBind switches S042 from creating an account to binding an existing one.
		s.findViewById(R.id.btnBind).performClick();
		type(s, R.id.username, "li@example.org");
		type(s, R.id.password, "wrong");
		s.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> s.findViewById(R.id.buttonSubmit).isEnabled());
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		// A wrong password keeps S042 open and stores no user.
		assertFalse(user().contains("id"));

		type(s, R.id.password, "secret1");
		s.findViewById(R.id.buttonSubmit).performClick();
		closeShareOffer(s);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(id, user().getLong("id", 0));
		assertEquals("小李", user().getString("name", null));
		assertWeiboBound();
	}

	@Test
	public void settingsBindWeiboToTheLoggedInUserAndUnbindClearsIt() throws Exception {
		// A user is logged in, so S008's Weibo button binds instead of signing in.
		login("li@example.org", "小李");
		S008 a = Robolectric.buildActivity(S008.class).setup().get();
		TextView weiboName = (TextView) a.findViewById(R.id.textWeiboName);
		a.findViewById(R.id.btnWeibo).performClick();
		waitFor(() -> weiboName.getVisibility() == View.VISIBLE);
		assertEquals(WEIBO_NAME, weiboName.getText().toString());
		// This is the success toast of the non-quiet binding path.
		assertEquals("新浪微博帐号已绑定", ShadowToast.getTextOfLatestToast());
		assertWeiboBound();

		a.findViewById(R.id.btnWeibo).performClick();
		// A second press offers to unbind; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "已解除帐号绑定".equals(ShadowToast.getTextOfLatestToast()));
		assertWeiboCleared();
		assertEquals(View.GONE, weiboName.getVisibility());

		// a Weibo account that another site user has linked meanwhile is refused and nothing is kept
		assertTrue(new JSONObject(HttpAdapter.xlinksign(ctx, 1, "zhao@example.org", "pw1", SsoHandler.uid, "t", "赵六", "")).getBoolean("result"));
		a.findViewById(R.id.btnWeibo).performClick();
		// The refusal shows the text of error code 107, and the binding cleared afterwards leaves
		// nothing stored.
		waitFor(() -> Helper.getError(107).equals(ShadowToast.getTextOfLatestToast()));
		assertWeiboCleared();
	}

	// ---------------------------------------------------------------- helpers
	/** Registers a site account (and uploads a portrait) through the app's own calls, logged out after. */
	private JSONObject siteUser(String email, String name, boolean portrait) throws Exception {
		// The portrait upload below runs while this account is logged in.
		JSONObject r = login(email, name);
		if (portrait) {
			File f = new File(ctx.getCacheDir(), "p.jpg");
			FileOutputStream os = new FileOutputStream(f);
			os.write(PIC);
			os.close();
			assertTrue(new JSONObject(HttpAdapter.setPortrait(ctx, f.getPath())).getBoolean("result"));
		}
		// Only the local "user" preferences are cleared, after which the app sees nobody logged
		// in.
		user().edit().clear().commit();
		return r;
	}

	/** S040's Weibo button for an account the site does not know: S042 is opened for request 420. */
	private IntentForResult weiboSignIn(S040 login) throws Exception {
		login.findViewById(R.id.buttonWeibo).performClick();
		// The sign-in runs on a worker thread, so the test waits until S042 has been started.
		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(S042.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(420, started.requestCode);
		assertEquals(SsoHandler.uid, started.intent.getStringExtra("id"));
		assertEquals(SsoHandler.access_token, started.intent.getStringExtra("token"));
		assertEquals(SsoHandler.expires_in, started.intent.getStringExtra("expires_in"));
		assertEquals(WEIBO_NAME, started.intent.getStringExtra("name"));
		// No user is stored until S042 finishes.
		assertFalse(user().contains("id"));
		return started;
	}

	/** Waits for the "share on Weibo?" offer after a link and declines it ("取消" is its positive button). */
	private void closeShareOffer(Activity a) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is also an AlertDialog, so it is skipped while waiting for the offer.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work so the activity has finished before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	private void assertWeiboBound() throws Exception {
		SharedPreferences w = ctx.getSharedPreferences("weibo", 0);
		assertEquals(SsoHandler.uid, w.getString("uid", null));
		assertEquals(WEIBO_NAME, w.getString("name", null));
		// The token is kept encrypted; decrypting it gives back the access token.
		assertEquals(SsoHandler.access_token, Helper.decrypt(w.getString("token", "")));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sinaweibo", false));
	}

	private void assertWeiboCleared() {
		assertFalse(ctx.getSharedPreferences("weibo", 0).contains("uid"));
		assertFalse(ctx.getSharedPreferences("weibo", 0).contains("token"));
		// A default of true makes a missing flag fail the check as well.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sinaweibo", true));
	}

	private void submit(S040 a) throws Exception {
		a.findViewById(R.id.buttonLogin).performClick();
		// The button is disabled while the request is out; being enabled again marks its end.
		assertFalse(a.findViewById(R.id.buttonLogin).isEnabled());
		waitFor(() -> a.findViewById(R.id.buttonLogin).isEnabled());
	}

	private SharedPreferences user() {
		return ctx.getSharedPreferences("user", 0);
	}
}

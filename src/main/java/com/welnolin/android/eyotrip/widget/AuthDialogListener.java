/*
 * Receives the Weibo authorisation result and does the follow-up work on a worker thread. If the
 * "user" preferences hold an id above zero, it binds the Weibo account to that user (weiboBind);
 * otherwise it signs in with it (weiboLogin). Both paths first show a blocking ProgressDialog,
 * parse the site's JSON reply and write the "user", "weibo", "qq" or default preferences. They
 * then report back on the UI thread through finishOnUi, which dismisses the dialog, shows a toast
 * and calls onCompleteAuthorize or onClearAuthorize. An unlinked account instead dismisses the
 * dialog and opens S042, and neither hook is called.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.welnolin.android.eyotrip.S042;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * Weibo authorisation listener. With a site user logged in, the Weibo account is bound to that user;
 * with nobody logged in, it signs in with the Weibo account, and an account the site does not know
 * yet goes to S042 (request 420). The binding is kept in the "weibo" preferences.
 */
public class AuthDialogListener implements WeiboAuthListener {
	/**
	 * Also the Context for preferences and toasts; runOnUiThread and startActivityForResult need
	 * it to be an Activity.
	 */
	private Activity context;
	// Set by callers that show their own "bound" message.
	private boolean quiet = false;
	/**
	 * Reset to null by dismiss(), which runs through runOnUiThread.
	 */
	private ProgressDialog progressDialog = null;

	public AuthDialogListener(Activity context) {
		this.context = context;
	}

	public AuthDialogListener(Activity context, boolean quiet) {
		this.context = context;
		this.quiet = quiet;
	}

	/**
	 * Called once the binding or the Weibo sign-in is stored; will be overridden.
	 */
	public void onCompleteAuthorize() {
	}

	/**
	 * Called when the site refused the binding and it was cleared; will be overridden.
	 */
	public void onClearAuthorize() {
	}

	@Override
	public void onComplete(Bundle values) {
		final String uid = getValue(values, "uid");
		final String token = getValue(values, "access_token");
		final String expires_in = getValue(values, "expires_in");
		// Without uid or token nothing can be sent to the site, so only the failure toast is shown
		// and no dialog or thread starts; an empty expires_in is still accepted.
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
			onError(new WeiboDialogError());
			return;
		}
		// A missing id reads as 0, so with nobody logged in this is a sign-in; any id above zero
		// means binding to that user.
		final boolean login = context.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("id", 0) <= 0;
		// Indeterminate and not cancelable, so the user waits until finishOnUi or the S042 branch
		// dismisses it.
		progressDialog = ProgressDialog.show(context, null, login ? "正在登录" : "正在绑定微博帐号", true, false);
		// The blocking HttpAdapter calls run here, off the UI thread; every UI change they cause
		// goes back through runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				if (login) {
					weiboLogin(uid, token, expires_in);
				} else {
					weiboBind(uid, token);
				}
			}
		}.start();
	}

	@Override
	public void onError(WeiboDialogError e) {
		Toast.makeText(context, "新浪微博授权失败", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onWeiboException(WeiboException e) {
		onError(new WeiboDialogError());
	}

	/**
	 * Removes the stored binding; the "lastcheck" choice of S003 stays.
	 */
	public static void clear(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sinaweibo", false);
		// The "sinaweibo" flag in the default preferences marks Weibo as bound; store() sets it
		// true.
		editor.commit();

		// Only these four keys are removed; anything else in the "weibo" file stays.
		SharedPreferences.Editor weditor = ctx.getSharedPreferences("weibo", Context.MODE_PRIVATE).edit();
		weditor.remove("uid");
		weditor.remove("name");
		weditor.remove("token");
		weditor.remove("nocrypt");
		weditor.commit();
	}

	private static String getValue(Bundle values, String key) {
		// A null bundle or a missing key gives null, which onComplete treats like an empty value;
		// other value types become text through toString.
		Object o = (values == null) ? null : values.get(key);
		return (o == null) ? null : o.toString();
	}

	private static void store(Context ctx, String uid, String name, String token) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sinaweibo", true);
		editor.commit();

		SharedPreferences.Editor weditor = ctx.getSharedPreferences("weibo", Context.MODE_PRIVATE).edit();
		// Removed first so a marker left by an earlier plain-text token does not stay once
		// encryption succeeds.
		weditor.remove("nocrypt");
		// As in S042/S043: a token that cannot be encrypted is kept plain and marked "nocrypt".
		try {
			weditor.putString("token", new String(Helper.encrypt(token)));
		} catch (GeneralSecurityException e) {
			weditor.putString("token", token);
			weditor.putBoolean("nocrypt", true);
		}
		weditor.putString("uid", uid);
		weditor.putString("name", name);
		weditor.commit();
	}

	private void weiboBind(String uid, String token) {
		// A reply that is not JSON, or that lacks "result" or "error", ends in the catch below as
		// error 998.
		String r = HttpAdapter.xbind(context, 1, uid, token);
		boolean result = false;
		int errcode = 999;
		String name = "";
		try {
			JSONObject jsonObject = new JSONObject(r);
			result = jsonObject.getBoolean("result");
			if (result) {
				name = jsonObject.optString("xname", "");
			} else {
				errcode = jsonObject.getInt("error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			errcode = 998;
		}
		if (result) {
			store(context, uid, name, token);
			finishOnUi(1, 0, quiet ? null : "新浪微博帐号已绑定");
		} else {
			// A refused binding also removes any binding stored before, and onClearAuthorize
			// follows.
			clear(context);
			finishOnUi(2, errcode, null);
		}
	}

	private void weiboLogin(String wuid, String wtoken, String expires_in) {
		String r = HttpAdapter.xlogin(context, 1, wuid, wtoken);
		boolean result = false;
		int errcode = 999;
		String welcome = null;
		try {
			JSONObject jsonObject = new JSONObject(r);
			result = jsonObject.getBoolean("result");
			if (!result) {
				errcode = jsonObject.getInt("error");
			} else if (!jsonObject.optBoolean("linked", true)) {
				// The site does not know this Weibo account yet: S042 binds or creates one.
				final Intent intent = new Intent(context, S042.class);
				// A missing "linked" field counts as linked, so only an explicit false reaches
				// this branch, which hands the Weibo name, uid, token, expiry and portrait to
				// S042.
				intent.putExtra("name", jsonObject.optString("xname", ""));
				intent.putExtra("id", wuid);
				intent.putExtra("token", wtoken);
				intent.putExtra("expires_in", expires_in);
				intent.putExtra("portrait", jsonObject.optString("xportrait", ""));
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed here because this branch returns before
						// finishOnUi; S042's result comes back to the activity under request code
						// 420.
						dismiss();
						context.startActivityForResult(intent, 420);
					}
				});
				return;
			} else {
				// If any of these getters throws on a missing field, the catch reports error 998
				// and nothing past that point is stored.
				long uid = jsonObject.getLong("uid");
				String name = jsonObject.getString("name");
				String portrait_path = jsonObject.getString("portrait_path");
				String portrait_s = jsonObject.getString("portrait_s");
				String portrait_l = jsonObject.getString("portrait_l");
				String token = jsonObject.getString("access_token");
				String secret = jsonObject.getString("access_token_secret");
				long expire = jsonObject.getLong("expire");
				// Seconds, not milliseconds; newActSince starts at the same moment.
				long timestamp = System.currentTimeMillis() / 1000l;
				JSONObject jn = jsonObject.optJSONObject("new");
				String qqid = jsonObject.optString("qqid", null);

				SharedPreferences.Editor editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
				editor.putLong("id", uid);
				editor.putString("name", name);
				editor.putString("portrait_path", portrait_path);
				editor.putString("portrait_s", portrait_s);
				editor.putString("portrait_l", portrait_l);
				editor.putString("token", token);
				editor.putString("secret", secret);
				editor.putLong("timestamp", timestamp);
				editor.putLong("newActSince", timestamp);
				editor.putLong("expire", expire);
				// Without a "new" object, the counters already in the file are left as they were.
				if (jn != null) {
					editor.putInt("newFan", jn.optInt("fan", 0));
					editor.putInt("newCmt", jn.optInt("cmt", 0));
					editor.putInt("newAct", jn.optInt("act", 0));
				}
				editor.commit();
				ScheduleAdapter.addUserSchedule(context, uid);

				String cachepath = FileAdapter.getCachePath();
				// Both portraits are fetched only when there is a cache path and a large-portrait
				// name; the small name is not checked on its own.
				if (!TextUtils.isEmpty(cachepath) && !TextUtils.isEmpty(portrait_l)) {
					HttpAdapter.downloadBitmap(context, portrait_path + portrait_l, cachepath + portrait_l, true);
					HttpAdapter.downloadBitmap(context, portrait_path + portrait_s, cachepath + portrait_s, true);
				}

				// The whole "weibo" file is emptied before store(), so keys left by another Weibo
				// account do not survive.
				context.getSharedPreferences("weibo", Context.MODE_PRIVATE).edit().clear().commit();
				store(context, wuid, jsonObject.optString("xname", ""), wtoken);

				SharedPreferences.Editor qeditor = context.getSharedPreferences("qq", Context.MODE_PRIVATE).edit();
				qeditor.clear();
				// The "qq" file is always emptied, but the default "qq" flag is only set to true
				// here, never back to false.
				if (!TextUtils.isEmpty(qqid)) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("qq", true).commit();
					qeditor.putString("uid", qqid);
				}
				qeditor.commit();
				welcome = "欢迎回来，" + name;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
			errcode = 998;
		}
		if (result) {
			finishOnUi(1, 0, welcome);
		} else {
			finishOnUi(2, errcode, null);
		}
	}

	private void dismiss() {
		// Dismissing is skipped when the dialog is not showing or the activity is finishing; the
		// field is cleared either way, so a later call does nothing.
		if (progressDialog != null && progressDialog.isShowing() && !context.isFinishing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		progressDialog = null;
	}

	/**
	 * what 1 = stored (text: the message to show, or null), 2 = refused or failed (errcode).
	 */
	private void finishOnUi(final int what, final int errcode, final String text) {
		// Called from the worker thread, so everything that touches views or the hooks runs on the
		// UI thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (what == 1) {
					if (text != null) {
						Toast.makeText(context, text, Toast.LENGTH_LONG).show();
					}
					onCompleteAuthorize();
				} else {
					// The site's error code, or 998 for a bad reply, is turned into text by
					// Helper.getError.
					Toast.makeText(context, Helper.getError(errcode), Toast.LENGTH_LONG).show();
					onClearAuthorize();
				}
			}
		});
	}
}

/*
 * Registration screen: the user enters an email, nickname and password twice, and the input is
 * checked on the UI thread. A background thread then sends the request, parses the JSON reply,
 * stores the profile and tokens in the "user" preferences and downloads the portraits. It reports
 * back through a handler, which closes the screen with RESULT_OK on success or shows an error and
 * re-enables the button. The running flag blocks leaving the screen while a request is in flight,
 * and runone stops the button, Done action and Enter key from starting duplicate submissions.
 * Weibo sign-in is an alternative path that also ends through the handler.
 */
package com.welnolin.android.eyotrip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.widget.AuthDialogListener;
import com.weibo.sdk.android.Weibo;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class S041 extends EyotripActivity {
	/**
	 * Root directory from FileAdapter, read once in onCreate; the worker thread appends ".cache"
	 * and a file name to it to build portrait cache paths.
	 */
	private String basePath;
	/**
	 * Created at field initialisation on the main thread, so handleMessage runs on the UI thread;
	 * it holds the activity only weakly, so queued messages do not keep a destroyed screen alive.
	 */
	private Handler handler = new MyHandler(this);
	private ProgressDialog progressDialog = null;
	/**
	 * True from when the progress dialog is shown until handler case 1 or 2 runs; while true, both
	 * the back key and the back image are ignored.
	 */
	private boolean running = false;
	/**
	 * Set once doRegist passes the stored-id check, and cleared on each validation exit and in
	 * handler cases 1 and 2, so repeated triggers start at most one request.
	 */
	private boolean runone = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s041);

		basePath = FileAdapter.getBasePath();

		// Only a warning: the form stays usable, and doRegist checks the network again before
		// sending.
		if (!Helper.isNetworkAvailable(this))
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG)
					.show();

		SharedPreferences myPreferences = getSharedPreferences("user",
				MODE_PRIVATE);
		// Prefills the email last typed; doRegist saves it even when later checks fail.
		String lastemail = myPreferences.getString("lastemail", "");
		if (lastemail != null && lastemail.length() > 0) {
			EditText et = (EditText) findViewById(R.id.username);
			et.setText(lastemail);
		}

		ImageView logo = (ImageView) findViewById(R.id.s040_logo);
		logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.company.example";
				Uri u = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, u);
				startActivity(it);
			}
		});

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back image follows the same rule as the back key: ignored while a request
				// runs.
				if (!running)
					finish();
			}
		});

		EditText pwd2 = (EditText) findViewById(R.id.password2);
		pwd2.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false leaves the default editor-action handling in place after
				// submitting.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					doRegist();
				return false;
			}
		});
		pwd2.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				// Reacts only to the key release of a first press, so holding Enter submits once;
				// the down event is not consumed.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_UP)
						&& (event.getRepeatCount() == 0)) {
					doRegist();
					b = true;
				}
				return b;
			}
		});
		Button buttonRegist = (Button) findViewById(R.id.buttonRegist);
		buttonRegist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegist();
			}
		});

		ImageView btnWeibo = (ImageView) findViewById(R.id.buttonWeibo);
		btnWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Weibo weibo = Weibo.getInstance(Weibo.app_key,
						Weibo.redirecturl);

				runSSO(weibo, new AuthDialogListener(S041.this) {
					@Override
					public void onCompleteAuthorize() {
						super.onCompleteAuthorize();
						// Hands the finish to the handler as message 3, which sets RESULT_OK and
						// closes the screen without touching the dialog or flags.
						handler.sendEmptyMessage(3);
					}
				});
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result for request code 420 is passed on to this screen's caller before closing;
		// any other code or result leaves the screen open.
		if (requestCode == 420)
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-showing dialog only when the activity is destroyed without finishing;
		// exceptions from dismiss are printed and ignored.
		if (progressDialog != null && progressDialog.isShowing()
				&& !isFinishing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a request runs, the first back press is consumed; otherwise the screen finishes.
		// Repeated key events fall through with false.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (running)
				return true;
			else {
				finish();
			}
		}
		return false;
	}

	static class MyHandler extends Handler {
		WeakReference<S041> mActivity;

		MyHandler(S041 activity) {
			mActivity = new WeakReference<S041>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity may already have been collected, in which case the message is dropped.
			S041 theActivity = mActivity.get();
			if (theActivity == null)
				return;
			// 1: registered, 2: registration failed, 3: signed in via Weibo
			switch (msg.what) {
			case 1:
				if (theActivity.progressDialog != null
						&& theActivity.progressDialog.isShowing()
						&& !theActivity.isFinishing()) {
					try {
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				theActivity.running = false;

				// obj carries the account name parsed by the worker thread.
				String name = (String) msg.obj;
				Toast.makeText(theActivity, "注册成功，" + name + "已登录", Toast.LENGTH_LONG)
						.show();

				theActivity.setResult(RESULT_OK);
				theActivity.finish();
				theActivity.runone = false;
				break;
			case 2:
				if (theActivity.progressDialog != null
						&& theActivity.progressDialog.isShowing()
						&& !theActivity.isFinishing()) {
					try {
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				theActivity.running = false;

				// arg1 carries the server's "error" value, 998 when the reply could not be parsed
				// or lacked a required field, or 999 if neither was set.
				Toast.makeText(theActivity, Helper.getError(msg.arg1),
						Toast.LENGTH_LONG).show();
				// Re-enables the button that doRegist disabled, so the user can retry.
				Button buttonRegist = (Button) theActivity
						.findViewById(R.id.buttonRegist);
				buttonRegist.setEnabled(true);
				buttonRegist.setClickable(true);
				buttonRegist.invalidate();
				theActivity.runone = false;
				break;
			case 3:
				theActivity.setResult(RESULT_OK);
				theActivity.finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checks run in a fixed order: a request in flight, an already stored id, empty email,
	 * network, nickname, password, and matching confirmation. Every exit after runone is set
	 * clears it again.
	 */
	protected synchronized void doRegist() {
		if (runone)
			return;

		SharedPreferences myPreferences = getSharedPreferences("user",
				MODE_PRIVATE);

		// An id above zero is written by a successful registration; with one stored, the call does
		// nothing at all.
		long uid = myPreferences.getLong("id", 0);
		if (uid > 0)
			return;

		runone = true;

		EditText un = (EditText) findViewById(R.id.username);
		String ut = un.getText().toString();
		if (ut == null || ut.length() <= 0) {
			Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_LONG).show();
			runone = false;
			return;
		}

		// The email is saved before the network and field checks, so it prefills next time even if
		// this attempt stops early.
		SharedPreferences.Editor editor = myPreferences.edit();
		editor.putString("lastemail", ut);
		editor.commit();

		if (!Helper.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG)
					.show();
			runone = false;
			return;
		}

		EditText nn = (EditText) findViewById(R.id.nickname);
		EditText pwd = (EditText) findViewById(R.id.password);
		EditText pwd2 = (EditText) findViewById(R.id.password2);
		String nt = nn.getText().toString();
		String pt = pwd.getText().toString();
		String pt2 = pwd2.getText().toString();

		// Only the first failing check is reported: for example, with nickname "a", password "x"
		// and confirmation "y", the toast shows the mismatch message.
		if (nt == null || nt.length() <= 0 || pt == null || pt.length() <= 0
				|| !pt.equals(pt2)) {
			String tip = "";
			if (nt == null || nt.length() <= 0)
				tip = "昵称不能为空";
			else {
				if (pt == null || pt.length() <= 0)
					tip = "密码不能为空";
				else {
					if (!pt.equals(pt2))
						tip = "密码输入不一致";
				}
			}
			if (tip.length() > 0)
				Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
			runone = false;
			return;
		}

		// Disabled before the thread starts; only handler case 2 turns it back on.
		Button buttonRegist = (Button) findViewById(R.id.buttonRegist);
		buttonRegist.setClickable(false);
		buttonRegist.setEnabled(false);
		buttonRegist.invalidate();

		// Indeterminate and not cancelable, so the user cannot dismiss it while the request runs.
		progressDialog = ProgressDialog.show(this, "正在注册", null, true, false);

		running = true;

		// The inner thread reads this activity's preferences, basePath and handler directly.
		new registThread(this, ut, nt, pt).start();
	}

	/**
	 * Runs the blocking registration call off the UI thread, persists the returned account, and
	 * posts exactly one outcome message to the handler.
	 */
	class registThread extends Thread {
		private Context context;
		private String ut;
		private String nt;
		private String pt;

		registThread(Context context, String ut, String nt, String pt) {
			this.context = context;
			this.ut = ut;
			this.nt = nt;
			this.pt = pt;
		}

		public void run() {
			String r = HttpAdapter.regist(context, ut, nt, pt);
			boolean result = false;
			// Default code; replaced by the server's "error" on a false result, or by 998 when
			// parsing throws.
			int errcode = 999;

			String name = "";
			String portrait_path = "";
			String portrait_s = "";
			String portrait_l = "";
			String token = "";
			String secret = "";
			long uid = 0;

			String sinawbid = "";
			String qqid = "";

			JSONObject jn = null;
			long timestamp = 0;
			long expire = 0;

			// A non-JSON reply or any missing required field throws, which sets errcode 998. The
			// optional ids fall back to null, which TextUtils.isEmpty treats as empty.
			try {
				JSONObject jsonObject = new JSONObject(r);

				result = jsonObject.getBoolean("result");
				if (result) {
					uid = jsonObject.getLong("uid");
					name = jsonObject.getString("name");

					sinawbid = jsonObject.optString("sinawbid", null);
					qqid = jsonObject.optString("qqid", null);

					portrait_path = jsonObject.getString("portrait_path");
					portrait_s = jsonObject.getString("portrait_s");
					portrait_l = jsonObject.getString("portrait_l");
					token = jsonObject.getString("access_token");
					secret = jsonObject.getString("access_token_secret");
					// Local time in seconds at parsing; it is stored both as timestamp and as
					// newActSince.
					timestamp = System.currentTimeMillis() / 1000;

					expire = jsonObject.getLong("expire");
					jn = jsonObject.optJSONObject("new");
				} else
					errcode = jsonObject.getInt("error");
			} catch (Exception e) {
				e.printStackTrace();
				errcode = 998;
				result = false;
			}

			if (result) {
				SharedPreferences myPreferences = getSharedPreferences("user",
						MODE_PRIVATE);

				SharedPreferences.Editor editor = myPreferences.edit();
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
				// The three counters are written only when a "new" object is present; otherwise
				// earlier values stay.
				if (jn != null) {
					editor.putInt("newFan", jn.optInt("fan", 0));
					editor.putInt("newCmt", jn.optInt("cmt", 0));
					editor.putInt("newAct", jn.optInt("act", 0));
				}
				editor.commit();

				ScheduleAdapter.addUserSchedule(context, uid);

				// Downloads happen only when the large name is non-empty. With portrait_path P and
				// portrait_l L.jpg, the source is P + L.jpg and the target is basePath +
				// ".cache/L.jpg"; the small portrait uses the same scheme.
				if (portrait_l != null && portrait_l.length() > 0) {
					HttpAdapter
							.downloadBitmap(context, portrait_path + portrait_l,
									basePath + ".cache" + File.separator
											+ portrait_l, true);
					HttpAdapter.downloadBitmap(context, portrait_path
							+ portrait_s, basePath + ".cache" + File.separator
							+ portrait_s, true);
				}

				SharedPreferences weiboPrefs = getSharedPreferences("weibo",
						MODE_PRIVATE);
				SharedPreferences.Editor weiboEditor = weiboPrefs.edit();
				// The weibo file is cleared on each success and gets a uid only when the server
				// returned one. The default-preferences flag is set to true in that case and never
				// reset here.
				weiboEditor.clear();
				if (!TextUtils.isEmpty(sinawbid)) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("sinaweibo", true);
					prefsEditor.commit();

					weiboEditor.putString("uid", sinawbid);
				}
				weiboEditor.commit();

				SharedPreferences qqPrefs = getSharedPreferences("qq",
						MODE_PRIVATE);
				SharedPreferences.Editor qqEditor = qqPrefs.edit();
				// Same scheme as weibo: cleared, then refilled and flagged only when a qq id came
				// back.
				qqEditor.clear();
				if (!TextUtils.isEmpty(qqid)) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("qq", true);
					prefsEditor.commit();

					qqEditor.putString("uid", qqid);
				}
				qqEditor.commit();

				// Sent only after every preference commit, so the handler's finish follows
				// completed storage.
				Message msg = new Message();
				msg.obj = name;
				msg.what = 1;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.arg1 = errcode;
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}
}

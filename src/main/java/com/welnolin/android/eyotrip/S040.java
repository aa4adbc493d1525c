/*
 * Runs the login screen. It collects an email and password, checks them, and runs the network
 * login on a background thread while a progress dialog is shown. On success that thread stores the
 * account profile, tokens and linked social ids in shared preferences and downloads the portrait
 * images into a cache folder. It then posts a message to a handler on the main thread, which
 * finishes the screen with RESULT_OK or shows the error and re-enables the login button. Weibo
 * single sign-on and the registration screen also finish this screen with RESULT_OK when they
 * succeed.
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.widget.AuthDialogListener;
import com.weibo.sdk.android.Weibo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class S040 extends EyotripActivity {

	/**
	 * Shown by doLogin and dismissed by handler messages 1 and 2 or by onDestroy, each of which
	 * then sets it to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * True from the moment the progress dialog appears until the handler processes message 1 or 2;
	 * the back button and back key do nothing while it is set.
	 */
	private boolean running = false;
	/**
	 * Root folder for the portrait cache, read in onCreate before any LoginThread can start.
	 */
	private String basePath;
	
	// Guards against starting a second login while one is being set up or in progress
	private boolean runone = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s040);
		
		basePath = FileAdapter.getBasePath();
		
		if (!Helper.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", 
					Toast.LENGTH_LONG).show();
		}
		
		// Prefills the username with the email that doLogin saved on an earlier attempt; the ""
		// default leaves the field alone.
		String lastemail = getSharedPreferences("user", MODE_PRIVATE).getString("lastemail", "");
		if (lastemail != null && lastemail.length() > 0) {
			EditText et = (EditText)findViewById(R.id.username);
			et.setText(lastemail);
		}
		
		ImageView logo = (ImageView)findViewById(R.id.s040_logo);
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://www.travelmap.example";
				Uri u = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, u);
			    startActivity(it);
			}
		});
		
		ImageView btnBack = (ImageView)findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!running) {
					finish();
				}
			}
		});
		
		EditText pwd = (EditText)findViewById(R.id.password);
		
		// The IME Done action starts a login; returning false lets the editor's default handling
		// continue.
		pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{                  
					doLogin();
				}
				return false;
			}
		});
		
		// Reacts only to the release of Enter with no repeat, so holding the key does not fire
		// repeated logins, and consumes it. If this and the Done action both fire, the runone
		// guard in doLogin drops the second call.
		pwd.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) 
						&& (event.getAction() == KeyEvent.ACTION_UP) 
						&& (event.getRepeatCount() == 0)) {
					doLogin();
					return true;
				}
				return false;
			}
		});
		
		Button btnLogin = (Button)findViewById(R.id.buttonLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doLogin();
			}
		});
		
		ImageView btnWeibo = (ImageView)findViewById(R.id.buttonWeibo);
		btnWeibo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
				// The overridden callback calls the superclass first, then sends message 3, which
				// closes this screen with RESULT_OK.
				runSSO(weibo, new AuthDialogListener(S040.this) {
					
					@Override
					public void onCompleteAuthorize() {
						super.onCompleteAuthorize();
						handler.sendEmptyMessage(3);
					}
				});
			}
		});
		
		ImageView btnRegist = (ImageView)findViewById(R.id.buttonRegist);
		btnRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(S040.this, S041.class);
				// Request code 410 is matched in onActivityResult.
				startActivityForResult(intent, 410);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from request 410 or 420 is passed on to the caller and closes this screen;
		// any other result keeps the login screen open.
		if (requestCode == 410) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
		else if (requestCode == 420) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing() && !this.isFinishing()) {
			try 
			{
				progressDialog.dismiss();
				progressDialog = null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		super.onDestroy();
		
	    System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key mirrors the on-screen back button: it is swallowed while a login
		// runs, otherwise it finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
		{
			if (running) {
				return true;
			}
			finish();
		}
		return false;
	}
	
	/**
	 * Checks run in a fixed order: the runone guard, an existing stored account, a non-empty
	 * username, network availability, then a non-empty password. Every failed check after runone
	 * is set resets it, so the user can retry. Only when all checks pass are the button disabled,
	 * the dialog shown and the thread started.
	 */
	protected synchronized void doLogin() {
		if (runone) return;
		
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		long uid = myPreferences.getLong("id", 0);
		// A positive stored id means an account is already logged in, so the call returns silently
		// without any message.
		if (uid > 0) return;
		
		runone = true;

		EditText usernameField = (EditText)findViewById(R.id.username);
		String username = usernameField.getText().toString();
		if (username != null && username.length() > 0) {
			// The email is saved before the network and password checks, so even a rejected
			// attempt prefills the field next time.
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putString("lastemail", username);
			editor.commit();
		}
		else {
			Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_LONG).show();
			runone = false;
			return;
		}
		
		if (!Helper.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", 
					Toast.LENGTH_LONG).show();
			runone = false;
			return;
		}
		
		EditText pwd = (EditText)findViewById(R.id.password);
		String password = pwd.getText().toString();
		if (password == null || password.length() <= 0) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
			runone = false;
			return;
		}
		
		Button btnLogin = (Button)findViewById(R.id.buttonLogin);
		// The button stays disabled until message 2 re-enables it; on success the screen finishes
		// instead.
		btnLogin.setClickable(false);
		btnLogin.setEnabled(false);
		btnLogin.invalidate();
		
		// Indeterminate and not cancelable, so the user cannot dismiss it while the thread runs.
		progressDialog = ProgressDialog.show(this, "正在登录", null, true, false);
		running = true;
		new LoginThread(this, username, password).start();
	}
	
	class LoginThread extends Thread{
		private Context context;
		private String username;
		private String password;
		
		LoginThread(Context context, String username, String password){
			this.context = context;
			this.username = username;
			this.password = password;
		}
		
		public void run(){
			String response;
			boolean result = false;
			// 999 is the default error code. A server reply with result false replaces it with the
			// server's "error" value, and anything thrown while parsing or reading a required
			// field sets it to 998.
			int errcode = 999;
			long uid = 0;
			String name = "";
			String portrait_path = "";
			String portrait_s = "";
			String portrait_l = "";
			String token = "";
			String secret = "";
			String sinawbid = "";
			String qqid = "";
			
			JSONObject newJson = null;
			
			long timestamp = 0;
			long expire = 0;
			
			response = HttpAdapter.login(context, username, password);
			try {
				JSONObject jsonObject = new JSONObject(response);
				result = jsonObject.getBoolean("result");
				if (result) {
					uid = jsonObject.getLong("uid");
					name = jsonObject.getString("name");
					
					// These optString calls fall back to null when the key is absent, and the
					// TextUtils.isEmpty checks below accept that null.
					sinawbid = jsonObject.optString("sinawbid", null);
					qqid = jsonObject.optString("qqid", null);
					
					portrait_path = jsonObject.getString("portrait_path");
					portrait_s = jsonObject.getString("portrait_s");
					portrait_l = jsonObject.getString("portrait_l");
					
					token = jsonObject.getString("access_token");
					secret = jsonObject.getString("access_token_secret");
					
					// Time of login in seconds, stored both as "timestamp" and as "newActSince";
					// "expire" is stored unchanged next to it.
					timestamp = System.currentTimeMillis() / 1000l;
					expire = jsonObject.getLong("expire");
					
					newJson = jsonObject.optJSONObject("new");
				}
				else {
					errcode = jsonObject.getInt("error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				errcode = 998;
			}
			
			if (result){
				SharedPreferences myPreferences = S040.this.getSharedPreferences("user", MODE_PRIVATE);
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
				
				// Each count defaults to 0 when its field is missing. When "new" is absent, none
				// of the three keys are written, so earlier values stay.
				if (newJson != null) {
					editor.putInt("newFan", newJson.optInt("fan", 0));
					editor.putInt("newCmt", newJson.optInt("cmt", 0));
					editor.putInt("newAct", newJson.optInt("act", 0));
				}
				
				editor.commit();
				
				ScheduleAdapter.addUserSchedule(context, uid);
				
				// The small portrait is tried even if its name is empty. In that case smallFile
				// resolves to the cache folder itself, fails isInsideDir and is skipped.
				if (portrait_l != null && portrait_l.length() > 0) {
					File cacheDir = new File(basePath + ".cache");
					String largeFile = basePath + ".cache" + File.separator + portrait_l;
					String smallFile = basePath + ".cache" + File.separator + portrait_s;
					
					// Names from the server go into a file path, so a name such as "../x.png"
					// resolves outside the cache folder and is not downloaded.
					if (isInsideDir(cacheDir, largeFile)) {
						HttpAdapter.downloadBitmap(context, 
								portrait_path + portrait_l, 
								largeFile, 
								true);
					}
					
					if (isInsideDir(cacheDir, smallFile)) {
						HttpAdapter.downloadBitmap(context, 
								portrait_path + portrait_s, 
								smallFile, 
								true);
					}
				}
				
				
				SharedPreferences weiboPrefs = getSharedPreferences("weibo", MODE_PRIVATE);
				SharedPreferences.Editor weiboEditor = weiboPrefs.edit();
				// Every successful login clears the stored "weibo" preferences, so a previous
				// account's id does not remain. The default-preference flag is only ever set to
				// true here, never cleared.
				weiboEditor.clear();
				
				if (!TextUtils.isEmpty(sinawbid)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor defaultEditor = prefs.edit();
					defaultEditor.putBoolean("sinaweibo", true);
					defaultEditor.commit();
					
					weiboEditor.putString("uid", sinawbid);
				}
				
				weiboEditor.commit();
				
				SharedPreferences qqPrefs = getSharedPreferences("qq", MODE_PRIVATE);
				SharedPreferences.Editor qqEditor = qqPrefs.edit();
				// Same pattern as the "weibo" preferences: cleared on each login, and the "uid" is
				// written only when the reply carried a qqid.
				qqEditor.clear();
				
				if (!TextUtils.isEmpty(qqid)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor defaultEditor = prefs.edit();
					defaultEditor.putBoolean("qq", true);
					defaultEditor.commit();

					qqEditor.putString("uid", qqid);
				}
				
				qqEditor.commit();
				
				Message msg = new Message();
				// The name travels in obj so that the main-thread handler can build the welcome
				// toast.
				msg.obj = name;
				msg.what = 1;     
				handler.sendMessage(msg);
			}
			else {
				Message msg = new Message();
				msg.arg1 = errcode;
				msg.what = 2;     
				handler.sendMessage(msg);
			}
		}
	} 

	/**
	 * Compares canonical paths, with a separator appended to the folder, so "/a/.cache2/x" does
	 * not count as inside "/a/.cache". An IOException counts as outside, so that download is
	 * skipped.
	 */
	private static boolean isInsideDir(File dir, String path) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The handler is created with the activity and binds to the looper of the thread that builds
	 * it, normally the main thread, so handleMessage can touch views and show toasts.
	 */
	private MyHandler handler = new MyHandler(this);

	/**
	 * Holds the activity weakly so a pending message does not keep a finished activity alive; a
	 * message for an activity already collected is dropped. Messages 1 and 2 come from
	 * LoginThread, and message 3 comes from a completed Weibo authorisation.
	 */
	static class MyHandler extends Handler {

		WeakReference<S040> mActivity;

		MyHandler(S040 activity) {
			mActivity = new WeakReference<S040>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			S040 theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				if (theActivity.progressDialog != null && theActivity.progressDialog.isShowing() && !theActivity.isFinishing()) {
					try 
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog = null;
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				// Cleared before finish so the back handlers no longer treat a login as running.
				theActivity.running = false;
				String name = (String) msg.obj;
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(theActivity, "登录成功", 
					Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(theActivity, "欢迎回来，" + name, 
							Toast.LENGTH_LONG).show();
				}
				
				theActivity.setResult(RESULT_OK);
				theActivity.finish();
				// runone is reset even after finish so that no later doLogin on this instance
				// stays blocked.
				theActivity.runone = false;
				break;
			case 2:
				if (theActivity.progressDialog != null && theActivity.progressDialog.isShowing() && !theActivity.isFinishing()) {
					try 
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog = null;
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				theActivity.running = false;
				// Helper.getError turns the code into the message shown, including the local codes
				// 998 and 999.
				Toast.makeText(theActivity, Helper.getError(msg.arg1), 
						Toast.LENGTH_LONG).show();
				
				// Undoes the disabling done in doLogin so the user can try again.
				Button btnLogin = (Button)theActivity.findViewById(R.id.buttonLogin);
				btnLogin.setEnabled(true);
				btnLogin.setClickable(true);
				btnLogin.invalidate();
				
				theActivity.runone = false;
				
				break;
			case 3:
				// A Weibo sign-on never shows the progress dialog or sets running, so this case
				// only passes RESULT_OK back and closes the screen.
				theActivity.setResult(RESULT_OK);
				theActivity.finish();
				break;
			default:
				break;
			}
		}
	}
}

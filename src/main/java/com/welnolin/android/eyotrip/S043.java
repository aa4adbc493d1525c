/*
 * Finishes a sign-up that links a Weibo account. The launching intent supplies email, password,
 * Weibo id, access token, a nickname and a portrait, and the user types a screen name. doSubmit
 * blocks repeat submissions, shows a progress dialog and starts LinkSignThread. That thread calls
 * HttpAdapter.xlinksign off the UI thread, parses the JSON reply and, on success, writes the user,
 * default, weibo and qq preferences and downloads portraits. The result comes back through
 * MyHandler, which dismisses the dialog, may offer to share a post, and on success finishes with
 * RESULT_OK; the activity, thread and handler share the running and runone flags.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

public class S043 extends EyotripActivity {

    /**
     * Shown by doSubmit while the request runs, then dismissed and set to null by the handler or
     * by onDestroy.
     */
    private ProgressDialog progressDialog = null;
    private String email;
    private String password;
    private String name;
    private String id;
    private String portrait;
    /**
     * True from the start of a request until the handler finishes the screen or reports failure;
     * while true, the back image and the back key do nothing.
     */
    boolean running = false;
    /**
     * Set once a submission passes the stored-user check and cleared on every later exit path, so
     * repeated Enter, Done or button events cannot start a second thread.
     */
    boolean runone = false;
    /**
     * Weibo access token from the intent: sent to the server, saved encrypted in the weibo
     * preferences, and reused by the share dialog.
     */
    String token;
    /**
     * Root that FileAdapter returns; downloaded portraits go into its .cache folder.
     */
    private String basePath;
    /**
     * Built while the activity is constructed on the UI thread, so messages that LinkSignThread
     * posts are handled there.
     */
    private Handler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.s043);

        basePath = FileAdapter.getBasePath();

        // Any of these extras may be missing; only name is checked before use, and the rest go to
        // the worker thread unchanged.
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");
        name = intent.getStringExtra("name");
        id = intent.getStringExtra("id");
        token = intent.getStringExtra("token");
        portrait = intent.getStringExtra("portrait");

        // Only a warning: the screen still opens, and doSubmit checks the network again before
        // sending.
        if (Helper.isNetworkAvailable(this) == false) {
            Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。",
                    Toast.LENGTH_LONG).show();
        }

        if (!TextUtils.isEmpty(name)) {
            TextView textNickname = (TextView) findViewById(R.id.textNickname);
            textNickname.setText(name);
        }

        ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a request is in flight, so the screen stays open until the handler
                // closes it.
                if (!running)
                    finish();
            }
        });

        EditText nickname = (EditText) findViewById(R.id.nickname);
        nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits, but returning false lets the input method's default handling
                // continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSubmit();
                }
                return false;
            }
        });

        // If both this listener and the Done action fire, runone makes the later doSubmit call
        // return early; the repeat-count check keeps a held Enter key from submitting more than
        // once.
        nickname.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP) && event.getRepeatCount() == 0) {
                    doSubmit();
                    return true;
                }
                return false;
            }
        });

        Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSubmit();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismisses only a dialog that is still showing while the activity is not finishing; the
        // try absorbs any exception from dismiss.
        if (progressDialog != null && progressDialog.isShowing() && !this.isFinishing()) {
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
        // While running, Back is consumed by returning true; otherwise the first Back press
        // finishes the activity. Every other key returns false, so the framework treats it as
        // unhandled.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (running)
                return true;
            finish();
        }
        return false;
    }

    /**
     * Synchronized on the activity, so overlapping calls test and set runone one at a time.
     */
    protected synchronized void doSubmit() {

        if (runone) {
            return;
        }

        // A stored user id above 0, where 0 is the default when none has been saved, means someone
        // is already signed in, so the call returns without any message.
        SharedPreferences userpref = getSharedPreferences("user", MODE_PRIVATE);
        long iduser = userpref.getLong("id", 0);

        if (iduser > 0) {
            return;
        }

        // Claimed before validation; each early return below resets it so the user can try again.
        runone = true;

        EditText nickname = (EditText) findViewById(R.id.nickname);
        String nt = nickname.getText().toString();

        if (!TextUtils.isEmpty(nt)) {

            if (Helper.isNetworkAvailable(this) == false) {
                Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。",
                        Toast.LENGTH_LONG).show();
                runone = false;
                return;
            }

            // The button stays disabled until the handler's failure branch re-enables it; on
            // success the screen finishes instead.
            Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
            buttonSubmit.setClickable(false);
            buttonSubmit.setEnabled(false);
            buttonSubmit.invalidate();

            // Indeterminate and not cancelable, so the user waits for the thread's reply.
            progressDialog = ProgressDialog.show(this, "正在登录", null, true, false);
            running = true;

            // The typed nickname, not the intent's name, is what the server receives as the screen
            // name.
            new LinkSignThread(this, email, password, id, token, nt).start();

        } else {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_LONG).show();
            runone = false;
            return;
        }

    }

    /**
     * Runs the link-sign request on a background thread. It reads portrait and basePath from the
     * enclosing activity and reports its outcome to handler.
     */
    public class LinkSignThread extends Thread {
        private Context context;
        private String email, pwd, sinawbid, token, screen_name;

        LinkSignThread(Context context, String email, String password,
                String wbid, String atoken, String name) {
            this.context = context;
            this.email = email;
            this.pwd = password;
            sinawbid = wbid;
            token = atoken;
            screen_name = name;
        }

        @Override
        public void run() {

            // Blocking network call whose reply is parsed as JSON below; a null or malformed reply
            // throws there and is caught.
            String r = HttpAdapter.xlinksign(context, 1, email, pwd, sinawbid, token, screen_name,
                    portrait);
            JSONObject jsonObject;
            // Replaced by the reply's error value when result is false, or by 998 whenever parsing
            // or reading a field throws.
            int errcode = 999;
            boolean success = false;
            long uid = 0;
            String name = "", path = "", portrait_s = "", portrait_l = "", a_token = "", a_secret = "", uidw = "", uidq = "";
            long t = 0, expire = 0;
            JSONObject jn = null;

            try {
                jsonObject = new JSONObject(r);
                // Each getX call throws if its key is missing, so a reply with result true but,
                // for example, no expire field becomes failure 998. Only sinawbid, qqid and new
                // are optional, and optString gives null for absent ids.
                success = jsonObject.getBoolean("result");
                if (success == true) {
                    uid = jsonObject.getLong("uid");
                    name = jsonObject.getString("name");
                    uidw = jsonObject.optString("sinawbid", null);
                    uidq = jsonObject.optString("qqid", null);
                    path = jsonObject.getString("portrait_path");
                    portrait_s = jsonObject.getString("portrait_s");
                    portrait_l = jsonObject.getString("portrait_l");
                    a_token = jsonObject.getString("access_token");
                    a_secret = jsonObject.getString("access_token_secret");
                    t = jsonObject.getLong("timestamp");
                    expire = jsonObject.getLong("expire");
                    jn = jsonObject.optJSONObject("new");

                } else {
                    errcode = jsonObject.getInt("error");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errcode = 998;
                success = false;
            }

            // All preference writes run on this worker thread, and each commit finishes before the
            // success message is posted.
            if (success == true) {
                SharedPreferences pru = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor eu = pru.edit();
                eu.putLong("id", uid);
                eu.putString("name", name);
                eu.putString("portrait_path", path);
                eu.putString("portrait_s", portrait_s);
                eu.putString("portrait_l", portrait_l);
                eu.putString("token", a_token);
                eu.putString("secret", a_secret);
                eu.putLong("timestamp", t);
                // The new-activity baseline starts at the server timestamp.
                eu.putLong("newActSince", t);
                eu.putLong("expire", expire);
                // Counters are written only when the reply holds a new object, with any missing
                // key stored as 0; otherwise the values already stored are left as they are.
                if (jn != null) {
                    eu.putInt("newFan", jn.optInt("fan", 0));
                    eu.putInt("newCmt", jn.optInt("cmt", 0));
                    eu.putInt("newAct", jn.optInt("act", 0));
                }
                eu.commit();

                ScheduleAdapter.addUserSchedule(context, uid);

                // The condition checks only portrait_l, yet both images are fetched under it. Each
                // source is path plus file name: with path "x/" and "y.jpg" the source is
                // "x/y.jpg", saved as basePath, ".cache", a separator, then "y.jpg".
                if (portrait_l != null && portrait_l.length() > 0) {
                    HttpAdapter.downloadBitmap(context, path + portrait_l, basePath + ".cache"
                            + File.separator + portrait_l, true);
                    HttpAdapter.downloadBitmap(context, path + portrait_s, basePath + ".cache"
                            + File.separator + portrait_s, true);
                }

                SharedPreferences prs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor defaultEditor = prs.edit();
                defaultEditor.putBoolean("sinaweibo", true);
                defaultEditor.commit();

                // Cleared before writing so no fields from an earlier account remain. If
                // encryption throws, the token is stored as plain text and nocrypt is set to mark
                // that.
                SharedPreferences p = getSharedPreferences("weibo", MODE_PRIVATE);
                SharedPreferences.Editor weiboEditor = p.edit();
                weiboEditor.clear();
                try {
                    weiboEditor.putString("token", new String(Helper.encrypt(token)));
                } catch (GeneralSecurityException e) {
                    weiboEditor.putString("token", token);
                    weiboEditor.putBoolean("nocrypt", true);
                }
                weiboEditor.putString("uid", uidw);
                // Stores the nickname from the intent, not the name the server returned.
                weiboEditor.putString("name", S043.this.name);
                weiboEditor.commit();

                // The qq preferences are always cleared; the uid and the default qq flag are
                // written only when the reply held a non-empty qqid.
                SharedPreferences pq = getSharedPreferences("qq", MODE_PRIVATE);
                SharedPreferences.Editor qqEditor = pq.edit();
                qqEditor.clear();
                if (!TextUtils.isEmpty(uidq)) {
                    // defaultEditor was already committed once; committing it again here adds the
                    // qq flag.
                    defaultEditor.putBoolean("qq", true);
                    defaultEditor.commit();
                    qqEditor.putString("uid", uidq);
                }
                qqEditor.commit();

                // Posted only after every commit above, so the handler runs against the saved
                // state.
                Message msg = new Message();
                msg.obj = name;
                msg.what = 4;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.arg1 = errcode;
                msg.what = 5;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Refers to the activity through a WeakReference, so queued messages do not keep it alive.
     * tempf carries the temporary image path from the share click to the upload callbacks.
     */
    static class MyHandler extends Handler {
        WeakReference<S043> mActivity;
        String tempf = null;

        MyHandler(S043 activity) {
            mActivity = new WeakReference<S043>(activity);
        }

        // what 4: sign-in succeeded (obj = user name), what 5: sign-in failed (arg1 = error code)
        @Override
        public void handleMessage(Message msg) {
            S043 theActivity = mActivity.get();

            switch (msg.what) {
                case 4:
                    // Same dismissal rule as onDestroy.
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

                    String userName = (String) msg.obj;

                    // With no network, the share offer is skipped: a toast confirms the sign-in,
                    // with the name when one is present, and the screen finishes with RESULT_OK.
                    if (Helper.isNetworkAvailable(theActivity) == false) {
                        if (TextUtils.isEmpty(userName))
                            Toast.makeText(theActivity, "注册成功，已登录", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(theActivity, "注册成功，" + userName + "已登录",
                                    Toast.LENGTH_LONG).show();
                        theActivity.running = false;
                        theActivity.setResult(RESULT_OK);
                        theActivity.finish();
                        theActivity.runone = false;
                        return;
                    }

                    // Otherwise a dialog offers to share a post. Every way out of it clears
                    // running, sets RESULT_OK, finishes and clears runone.
                    AlertDialog.Builder dlgb = new AlertDialog.Builder(theActivity);
                    if (TextUtils.isEmpty(userName)) {
                        dlgb.setMessage("注册成功，已登录。分享到微博秀一下？");
                    } else {
                        dlgb.setMessage("注册成功，" + userName + "已登录。分享到微博秀一下？");
                    }

                    // The positive button carries the cancel label, so this listener only closes
                    // the screen.
                    dlgb.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            S043 theActivity = mActivity.get();

                            theActivity.running = false;
                            theActivity.setResult(RESULT_OK);
                            theActivity.finish();
                            theActivity.runone = false;
                        }
                    });
                    // The confirm button copies a bundled raw image into app-private storage, then
                    // uploads it with a fixed status text through StatusesAPI, using the intent's
                    // token.
                    dlgb.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            S043 theActivity = mActivity.get();

                            Oauth2AccessToken accessToken = new Oauth2AccessToken();
                            accessToken.setToken(theActivity.token);
                            StatusesAPI sapi = new StatusesAPI(accessToken);

                            boolean go = false;
                            // Copies in 2048-byte chunks; the loop stops once read returns 0 or
                            // -1.
                            byte[] buffer = new byte[2048];
                            String temppath = theActivity.getFilesDir().getAbsolutePath();
                            if (!TextUtils.isEmpty(temppath)) {
                                temppath += File.separator;
                                FileAdapter.makeDir(temppath);
                                // tempf is shared with the listener callbacks below, which delete
                                // this copy when the upload ends.
                                tempf = temppath + "main2.jpg";
                                try {
                                    // Set before the copy and cleared if any step throws, so the
                                    // upload starts only after the whole copy succeeded.
                                    go = true;
                                    FileOutputStream os = new FileOutputStream(tempf);
                                    InputStream is = theActivity.getResources().openRawResource(
                                            R.raw.main2);
                                    for (int count; (count = is.read(buffer, 0, 2048)) > 0;) {
                                        os.write(buffer, 0, count);
                                    }
                                    is.close();
                                    os.flush();
                                    os.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    go = false;
                                }

                                // The upload runs asynchronously; the screen finishes right after
                                // it without waiting for the response.
                                if (go == true && Helper.isNetworkAvailable(theActivity) == true) {
                                    sapi.upload(
                                            "我刚安装了#驿游足迹#，1.记录旅行轨迹，在地图上查看到过的地方，2.同步数码相机拍摄地点，再也不会忘记照片在哪里拍摄，3.随时随地记录旅行中的点点滴滴，还可以向朋友实时直播旅行。下载地址：http://www.trailapp.example/service/androidapp",
                                            tempf, null, null, new RequestListener() {

                                                // Each of the three callbacks deletes the temporary
                                                // copy and clears tempf, so success, an I/O failure
                                                // and an API error all leave no file behind.
                                                @Override
                                                public void onComplete(String response) {
                                                    if (!TextUtils.isEmpty(tempf)) {
                                                        FileAdapter.deleteFile(tempf);
                                                        tempf = null;
                                                    }
                                                }

                                                @Override
                                                public void onIOException(IOException e) {
                                                    if (!TextUtils.isEmpty(tempf)) {
                                                        FileAdapter.deleteFile(tempf);
                                                        tempf = null;
                                                    }
                                                }

                                                @Override
                                                public void onError(WeiboException e) {
                                                    if (!TextUtils.isEmpty(tempf)) {
                                                        FileAdapter.deleteFile(tempf);
                                                        tempf = null;
                                                    }
                                                }
                                            });
                                }
                            }

                            // Runs whether or not the upload started.
                            theActivity.running = false;
                            theActivity.setResult(RESULT_OK);
                            theActivity.finish();
                            theActivity.runone = false;
                        }
                    });
                    // Dismissing the dialog with Back ends the same way as the cancel button.
                    dlgb.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            S043 theActivity = mActivity.get();

                            theActivity.running = false;
                            theActivity.setResult(RESULT_OK);
                            theActivity.finish();
                            theActivity.runone = false;
                        }

                    });
                    AlertDialog dlg = dlgb.create();

                    dlg.show();

                    break;
                // On failure the screen stays open, so the user can change the nickname and submit
                // again.
                case 5:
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

                    // Cleared so the back image and Back key work again.
                    theActivity.running = false;

                    // Helper.getError turns the code, including 998 for a parse failure, into the
                    // message shown.
                    Toast.makeText(theActivity, Helper.getError(msg.arg1), Toast.LENGTH_LONG)
                            .show();

                    Button buttonSubmit = (Button) theActivity.findViewById(R.id.buttonSubmit);
                    buttonSubmit.setEnabled(true);
                    buttonSubmit.setClickable(true);
                    buttonSubmit.invalidate();

                    // Cleared last, so a new submission can start only after the button has been
                    // re-enabled.
                    theActivity.runone = false;
                    break;
            }
        }
    }
}

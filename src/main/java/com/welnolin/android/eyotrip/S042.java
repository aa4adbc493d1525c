/*
 * Links a Weibo identity, passed in through intent extras, to an account here, either by binding
 * an existing account (mode 1) or by registering a new one (mode 2). doSubmit checks the input,
 * disables the submit button, shows a progress dialog and starts a worker thread. The thread calls
 * HttpAdapter, parses the JSON reply, writes the "user", "weibo", "qq" and default preferences on
 * success, and posts a result code to MyHandler. On the main thread the handler dismisses the
 * progress dialog and shows a dialog or toast, and it can upload a share post with a bundled image
 * before finishing. The running and runone flags are shared by the listeners, threads and handler:
 * running blocks back navigation while a request is in flight, and runone blocks a second
 * submission until a result clears it.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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

/**
 * Built from the intent extras in onCreate; the mode chosen by the radio rows decides which worker
 * thread doSubmit starts.
 */
public class S042 extends EyotripActivity {
	/**
	 * Weibo screen name from the extras; it is shown in the welcome text, sent to both threads and
	 * forwarded to S043.
	 */
	private String name;
	/**
	 * Weibo user id from the extras; both threads receive it as sinawbid.
	 */
	private String id;
	/**
	 * Weibo access token from the extras; the threads store it in the "weibo" preferences and the
	 * share upload signs with it.
	 */
	String	token;
	/**
	 * Sent only to the register call and forwarded to S043.
	 */
	private String portrait;
	/**
	 * Read from the extras only so it can be forwarded to S043.
	 */
	private String expires_in;
	private ProgressDialog progressDialog=null;
	/**
	 * True from the start of a request until the handler resolves it; the back button and the back
	 * key do nothing while it is set.
	 */
	boolean running=false;
	/**
	 * 1 means bind an existing account and 2 means register a new one; the default of 2 is what
	 * the first initMode call renders.
	 */
	private int mode=2;
	/**
	 * Blocks re-entry into doSubmit; it is set before validation, cleared on each early return,
	 * and otherwise cleared only by the handler.
	 */
	boolean runone=false;
	/**
	 * Filled by LinkSignThread on failure so that handler case 5 can pass the typed credentials on
	 * to S043.
	 */
	private String tmpEmail;
	private String tmpPassword;
	/**
	 * Root folder for the portrait cache; images go under its ".cache" subfolder.
	 */
	private String basePath;

	/**
	 * Created while the activity is being constructed on the main thread, so messages posted by
	 * the worker threads are handled on the main looper.
	 */
	private Handler handler = new MyHandler(this);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s042);
		basePath=FileAdapter.getBasePath();
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		id = intent.getStringExtra("id");
		token = intent.getStringExtra("token");
		expires_in = intent.getStringExtra("expires_in");
		portrait = intent.getStringExtra("portrait");

		// Only a warning; doSubmit checks the network again and refuses to start a request without
		// it.
		if(!Helper.isNetworkAvailable(this))
		{
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
		}
		// Fills in the email saved by the previous doSubmit, including attempts that later failed
		// validation.
		String last=getSharedPreferences("user", Context.MODE_PRIVATE).getString("lastemail", "");
		if(null!=last &&last.length()>0)
		{
			EditText et=(EditText)this.findViewById(R.id.username);
			et.setText(last);
		}
		if(!TextUtils.isEmpty(name))
		{
			TextView textWelcom=(TextView)findViewById(R.id.textWelcom);
			textWelcom.setText("欢迎"+name);
		}
		ImageView btnBack=(ImageView)findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Back is ignored while a request is in flight, so the handler's dialogs always
				// have an activity to act on.
				if(running) return;
				finish();
			}
		});
		RelativeLayout btnBind=(RelativeLayout)findViewById(R.id.btnBind);
		btnBind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				// Switching modes only re-renders the form; the text already typed in the fields
				// stays.
				mode=1;
				initMode();
			}
		});
		RelativeLayout btnRegist=(RelativeLayout)findViewById(R.id.btnRegist);
		btnRegist.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				mode=2;
				initMode();
			}
		});
		// Renders the default register layout before the listeners below are attached.
		initMode();
		// In register mode the confirm field is the last input, so the IME Done action submits
		// from it; returning false keeps the default IME handling.
		EditText pwd2=(EditText)this.findViewById(R.id.password2);
		pwd2.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_DONE) 
				{
					doSubmit();
				}
				return false;
			}
		});
		pwd2.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) 
			{
				boolean flag=false;
				// Submits only on the release of Enter with no repeats, so one press triggers a
				// single submit even though down and up both arrive here.
				if((keyCode==KeyEvent.KEYCODE_ENTER)&&event.getAction()==KeyEvent.ACTION_UP&&(event.getRepeatCount()==0))
				{
					doSubmit();
					flag=true;
				}	
				return flag;
			}
		});
		Button buttonSubmit=(Button)this.findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				doSubmit();
			}
		});
	}
	/**
	 * Redraws the form for the current mode: radio images, the visibility of the confirm field,
	 * and where the IME and focus go from the password field. In mode 1 the password is the last
	 * field, so it gets Done and the submit listeners. In mode 2 those listeners are removed so
	 * that Enter moves on to the confirm field instead of submitting. Any other mode value leaves
	 * the form unchanged.
	 */
	private void initMode()
	{
		ImageView chkBind=(ImageView)this.findViewById(R.id.chkBind);
		ImageView chkRegist=(ImageView)this.findViewById(R.id.chkRegist);
		EditText pwd=(EditText)this.findViewById(R.id.password);
		FrameLayout frmPassword2=(FrameLayout)this.findViewById(R.id.frmPassword2);
		if(mode==1)
		{
			chkBind.setImageResource(R.drawable.btn_radio_on);
			chkRegist.setImageResource(R.drawable.btn_radio_off);
			frmPassword2.setVisibility(View.GONE);
			pwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
			pwd.setNextFocusDownId(R.id.buttonSubmit);
			pwd.setNextFocusRightId(R.id.buttonSubmit);
			pwd.setOnEditorActionListener(new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					if (actionId == EditorInfo.IME_ACTION_DONE) 
					{
						doSubmit();
					}
					return false;
				}
			});
			pwd.setOnKeyListener(new OnKeyListener()
			{
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) 
				{
					boolean flag=false;
					if((keyCode==KeyEvent.KEYCODE_ENTER)&&event.getAction()==KeyEvent.ACTION_UP&&(event.getRepeatCount()==0))
					{
						doSubmit();
						flag=true;
					}	
					return flag;
				}
			});
		} 
		else if(mode==2)
		{
			chkBind.setImageResource(R.drawable.btn_radio_off);
			chkRegist.setImageResource(R.drawable.btn_radio_on);
			frmPassword2.setVisibility(View.VISIBLE);
			pwd.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			pwd.setNextFocusDownId(R.id.password2);
			pwd.setNextFocusRightId(R.id.password2);
			pwd.setOnEditorActionListener(null);
			pwd.setOnKeyListener(null);
		}
	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 430 is the request code used when handler case 5 opens S043; when S043 succeeds this
		// screen reports success to its own caller and closes.
		if(requestCode == 430 && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	@Override
	protected void onDestroy() 
	{
		// Dismisses a progress dialog that is still showing only when the activity is being
		// destroyed without finishing; dismiss errors are logged and ignored.
		if(progressDialog!=null&&progressDialog.isShowing()&&!isFinishing())
		{
			try
			{
				progressDialog.dismiss();
				progressDialog=null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onDestroy();
		System.gc();
	}

   @Override 
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean ret = false;
      switch(keyCode)
      {
         // Back on its first press either is consumed while a request runs or closes the screen;
         // any other key returns false without calling the superclass.
         case KeyEvent.KEYCODE_BACK:
         {
            ret = false;
            if(event.getRepeatCount()==0)
            {
               if(running) {
                  ret = true;
                  break;
               }                 
               finish();
            } 
         } break;

         default: {
         } break;
      }
      return ret;
   }

  /**
   * Validates the form and starts one request. It is a no-op while a submission is pending
   * (runone) or when a positive user id is already stored, meaning an account is already logged
   * in. After that it needs a non-empty email, a working network and a non-empty password, and in
   * register mode a matching confirmation. Only then does it lock the UI and start Bind2Thread
   * (mode 1) or LinkSignThread (mode 2), passing id as the Weibo id.
   */
  synchronized protected void doSubmit()
	{
		if(runone)return;
		boolean go=false;		
		SharedPreferences myPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		long uid=myPreferences.getLong("id", 0);
		// This return happens before runone is set, so a stored account leaves later taps silent
		// instead of locking them.
		if(uid>0) return;
		// Set before the checks; each failing check below clears it again so the user can retry.
		runone=true;
		EditText un=(EditText)this.findViewById(R.id.username);
		String ut=un.getText().toString();
		if(TextUtils.isEmpty(ut))
		{
			Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_LONG).show();
			runone=false;
			return;
		}
		// The email is remembered before the network and password checks, so even a rejected
		// attempt pre-fills the field next time.
		Editor editor = myPreferences.edit();
		editor.putString("lastemail", ut);
		editor.commit();

		go=Helper.isNetworkAvailable(this);
		if(go)
		{
			EditText pwd=(EditText)this.findViewById(R.id.password);
			String pt=pwd.getText().toString();
			if(TextUtils.isEmpty(pt))
			{
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
				runone=false;
				return;
			}
			if(mode==1)
			{
				// The button stays disabled until handler case 2 or 5 re-enables it; success paths
				// finish the activity instead.
				Button button=(Button)this.findViewById(R.id.buttonSubmit);
				button.setClickable(false);
				button.setEnabled(false);
				button.invalidate();
				// The progress dialog is indeterminate and not cancelable, so the user waits for
				// the worker's message.
				progressDialog= ProgressDialog.show(this,"正在登录",null,true,false);
				running=true;
				new Bind2Thread(this,ut,pt,id,token,name).start();
			}
			else if(mode==2)
			{
				EditText pwd2=(EditText)this.findViewById(R.id.password2);
				String pt2=pwd2.getText().toString();
				// An empty confirmation fails the check even when the password itself is filled
				// in.
				if(TextUtils.isEmpty(pt2)||!pt.equals(pt2))
				{
					Toast.makeText(this, "密码输入不一致", Toast.LENGTH_LONG).show();
					runone=false;
					return;
				}
				Button button=(Button)this.findViewById(R.id.buttonSubmit);
				button.setClickable(false);
				button.setEnabled(false);
				button.invalidate();
				progressDialog= ProgressDialog.show(this,"正在登录",null,true,false);
				running=true;
				new LinkSignThread(this,ut,pt,id,token,name).start();
			}
		}
		else
		{
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
			runone=false;
			return;
		}
	}

	/**
	 * Handles results from the worker threads on the main thread. It holds the activity weakly so
	 * a pending message does not keep a finished activity alive; a message for an activity already
	 * collected is dropped.
	 */
	static class MyHandler extends Handler 
	{
		WeakReference<S042> mActivity;
		MyHandler(S042 activity) 
		{
			mActivity = new WeakReference<S042>(activity);
		}
		/**
		 * Holds the reply from case 3 until the user picks a button, because the dialog listener
		 * runs later than handleMessage.
		 */
		JSONObject jsonObject=null;
		/**
		 * Path of the temporary share image; each upload callback deletes the file and clears the
		 * field.
		 */
		String tempf=null;
		@Override
		public void handleMessage(Message msg) 
		{
			S042 theActivity = mActivity.get();
			if(theActivity==null)
			{
				return;
			}
			// Result codes: 1 is a bind success with the name in obj, 2 is a bind failure with the
			// error code in arg1, 3 is an account already bound elsewhere with the whole reply in
			// obj, 4 is a register success with the name in obj, and 5 is a register failure with
			// the error code in arg1.
			switch(msg.what)
			{
			case 1:
			{
				if(theActivity.progressDialog!=null&&theActivity.progressDialog.isShowing()&&!theActivity.isFinishing())
				{
					try
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog=null;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				String name=(String)msg.obj;
				// The share offer needs a network; without one the user gets a toast and the
				// screen finishes at once with RESULT_OK.
				if(Helper.isNetworkAvailable(theActivity))
				{
					AlertDialog.Builder dlgb=new AlertDialog.Builder(theActivity);
					if(TextUtils.isEmpty(name))
					{
						dlgb.setMessage("绑定成功，已登录。分享到微博秀一下？");
					}
					else
					{
						dlgb.setMessage("绑定成功，欢迎回来，"+name+"。分享到微博秀一下？");
					}
					// The positive slot carries the cancel label and only closes with RESULT_OK;
					// sharing sits behind the OK label in the negative slot.
					dlgb.setPositiveButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							S042 theActivity = mActivity.get();
							theActivity.running=false;
							theActivity.setResult(RESULT_OK);
							theActivity.finish();
							theActivity.runone=false;
						}
					});
					// Shares a status through StatusesAPI signed with the intent's token. The
					// upload takes a file path, so the raw main2 image is first copied to
					// main2.jpg in the app's files directory. The activity finishes without
					// waiting for the upload; the callbacks only delete the temporary file.
					dlgb.setNegativeButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							final S042 theActivity = mActivity.get();
							Oauth2AccessToken accessToken=new Oauth2AccessToken();
							accessToken.setToken(theActivity.token);
							StatusesAPI sapi=new StatusesAPI(accessToken);
							byte[] buffer = new byte[2048];
							String temppath=theActivity.getFilesDir().getAbsolutePath();
							if(!TextUtils.isEmpty(temppath))
							{
								temppath+=File.separator;
								FileAdapter.makeDir(temppath);
								tempf=temppath+"main2.jpg";
								boolean go=false;
								try
								{
									FileOutputStream os=new FileOutputStream(tempf);
									InputStream is=theActivity.getResources().openRawResource(R.raw.main2);
									go=true;
									int count=0;
									// Copies in 2048-byte chunks; read returns -1 at end of
									// stream, and the > 0 test also stops on a zero-length read.
									while((count = is.read(buffer, 0, 2048)) > 0)
									{
										os.write(buffer, 0, count);
									}
									is.close();
									os.flush();
									os.close();
								}
								catch(Exception e1)
								{
									e1.printStackTrace();
									go=false;
								}
								// go is true only if the copy finished without throwing, so a
								// partial file is never uploaded.
								if(go&&Helper.isNetworkAvailable(theActivity))
								{
									sapi.upload("我把微博和#漫游笔记#绑定啦，1.可以随时随地记录旅行中的点点滴滴并且同步发送微博，2.还可以帮我记录旅行轨迹，在地图上查看到过的地方。3.把数码相机的照片，自动标记到地图上，再也不会忘记照片在哪里拍摄。下载地址：http://www.travelnotes.example/service/androidapp", tempf, null, null, new RequestListener()
									{
										@Override
										public void onIOException(IOException e) 
										{
											if(!TextUtils.isEmpty(tempf))
											{
												FileAdapter.deleteFile(tempf);
												tempf=null;
											}
										}

										@Override
										public void onError(WeiboException e)
										{
											if(!TextUtils.isEmpty(tempf))
											{
												FileAdapter.deleteFile(tempf);
												tempf=null;
											}
										}

										@Override
										public void onComplete(String response) 
										{
											if(!TextUtils.isEmpty(tempf))
											{
												FileAdapter.deleteFile(tempf);
												tempf=null;
											}
										}
									});
								}
							}
							// Runs whether or not an upload was started, so the bind counts as a
							// success either way.
							theActivity.running=false;
							theActivity.setResult(RESULT_OK);
							theActivity.finish();
							theActivity.runone=false;
						}
					});
					// Dismissing the dialog with back is treated like declining the share.
					dlgb.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							S042 theActivity = mActivity.get();
							theActivity.running=false;
							theActivity.setResult(RESULT_OK);
							theActivity.finish();
							theActivity.runone=false;
						}
					});
					dlgb.create().show();
				}
				else
				{
					if(TextUtils.isEmpty(name))
					{
						Toast.makeText(theActivity, "登录成功", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(theActivity, "欢迎回来，"+name, Toast.LENGTH_LONG).show();
					}
					theActivity.running=false;
					theActivity.setResult(RESULT_OK);
					theActivity.finish();
					theActivity.runone=false;
				}
				break;
			}
			case 2:
			{
				if(theActivity.progressDialog!=null&&theActivity.progressDialog.isShowing()&&!theActivity.isFinishing())
				{
					try
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog=null;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// Unlocks the form so the user can correct the input; 998 is the code the thread
				// sets when the reply could not be parsed.
				theActivity.running=false;
				String s=Helper.getError(msg.arg1);
				Toast.makeText(theActivity, s, Toast.LENGTH_LONG).show();
				Button button=(Button)theActivity.findViewById(R.id.buttonSubmit);
				button.setEnabled(true);
				button.setClickable(true);
				button.invalidate();
				theActivity.runone=false;
				break;
			}
			case 3:
			{
				if(theActivity.progressDialog!=null&&theActivity.progressDialog.isShowing()&&!theActivity.isFinishing())
				{
					try
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog=null;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// The reply is the one Bind2Thread received with dobind false; nothing has been
				// saved yet at this point.
				jsonObject=(JSONObject)msg.obj;
				// OK logs in with the account returned by the server without rebinding it; cancel
				// and back close the screen without calling setResult, so the caller sees
				// RESULT_CANCELED.
				AlertDialog dlg=new AlertDialog.Builder(theActivity).setMessage("该漫游网账户已经绑定了其他新浪微博，登录后可更改绑定。点确定可直接登录，或返回换其他账户").setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						S042 theActivity = mActivity.get();
						boolean go=true;
						int errcode=999;
						long uid=0;
						String name="";
						String portrait_path="";
						String portrait_s="";
						String portrait_l="";	
						String token="";
						String secret="";
						String sinawbid="";
						String qqid="";
						JSONObject jn=null;
						long timestamp=0;
						long expire=0;
						String basePath=FileAdapter.getBasePath();
						try
						{
							// getLong and getString throw when a key is missing, so any absent
							// required field gives errcode 998. The two ids use optString with a
							// null fallback and may be missing.
							uid=jsonObject.getLong("uid");
							name=jsonObject.getString("name");							
							sinawbid=jsonObject.optString("sinawbid", null);
							qqid=jsonObject.optString("qqid", null);
							portrait_path=jsonObject.getString("portrait_path");
							portrait_s=jsonObject.getString("portrait_s");
							portrait_l=jsonObject.getString("portrait_l");
							token=jsonObject.getString("access_token");
							secret=jsonObject.getString("access_token_secret");
							// Seconds since the epoch, e.g. 12,345,678 ms gives 12,345; it is
							// stored as timestamp and as newActSince.
							timestamp=System.currentTimeMillis()/1000;
							expire=jsonObject.getLong("expire");
							jn=jsonObject.optJSONObject("new");
						}
						catch(Exception e)
						{
							e.printStackTrace();
							errcode=998;
							go=false;
						}
						if(go)
						{
							SharedPreferences myPreferences = theActivity.getSharedPreferences("user", Context.MODE_PRIVATE);
							Editor editor = myPreferences.edit();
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
							// The three counters are written only when the reply has a "new"
							// object; keys missing inside it are stored as 0.
							if(null!=jn)
							{
								editor.putInt("newFan", jn.optInt("fan", 0));
								editor.putInt("newCmt", jn.optInt("cmt", 0));
								editor.putInt("newAct", jn.optInt("act", 0));
							}
							editor.commit();
							ScheduleAdapter.addUserSchedule(theActivity,uid);
							// Only the large name is checked; if it is non-empty, both the large
							// and the small portrait are fetched into basePath/.cache/.
							if(portrait_l!=null&&portrait_l.length()>0)
							{
								HttpAdapter.downloadBitmap(theActivity, portrait_path+portrait_l, basePath+".cache"+File.separator+portrait_l, true);
								HttpAdapter.downloadBitmap(theActivity, portrait_path+portrait_s, basePath+".cache"+File.separator+portrait_s, true);
							}
							
							// Clears the "weibo" store and then stores the Weibo uid from the
							// reply, if any; unlike the worker threads, this path writes no token
							// there.
							SharedPreferences wprefs=theActivity.getSharedPreferences("weibo", Context.MODE_PRIVATE);
							Editor weiboEditor=wprefs.edit();
							weiboEditor.clear();
							if(!TextUtils.isEmpty(sinawbid))
							{
								SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(theActivity);
								Editor defaultEditor=prefs.edit();
								defaultEditor.putBoolean("sinaweibo", true);
								defaultEditor.commit();
								weiboEditor.putString("uid", sinawbid);								
							}
							weiboEditor.commit();

							// The "qq" store is cleared and refilled in the same way from the
							// reply's qqid.
							SharedPreferences qprefs=theActivity.getSharedPreferences("qq", Context.MODE_PRIVATE);
							Editor qqEditor=qprefs.edit();
							qqEditor.clear();
							if(!TextUtils.isEmpty(qqid))
							{
								SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(theActivity);
								Editor defaultEditor=prefs.edit();
								defaultEditor.putBoolean("qq", true);
								defaultEditor.commit();
								qqEditor.putString("uid", qqid);								
							}
							qqEditor.commit();
						}
						else
						{
							Toast.makeText(theActivity, Helper.getError(errcode), Toast.LENGTH_LONG).show();
						}
						// Runs after a parse failure too, so the caller gets RESULT_OK even when
						// only the error toast was shown.
						theActivity.running=false;
						theActivity.setResult(RESULT_OK);
						theActivity.finish();
						theActivity.runone=false;
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Cancel leaves the preferences untouched and closes without a result.
						S042 theActivity = mActivity.get();
						theActivity.running=false;
						theActivity.finish();
						theActivity.runone=false;
					}
				}).setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						S042 theActivity = mActivity.get();
						theActivity.running=false;
						theActivity.finish();
						theActivity.runone=false;
					}
				}).create();
				dlg.show();
				break;
			}
			case 4:
			{
				if(theActivity.progressDialog!=null&&theActivity.progressDialog.isShowing()&&!theActivity.isFinishing())
				{
					try
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog=null;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// Same flow as case 1 with the register wording and a different share text;
				// LinkSignThread has already saved the account.
				String name=(String)msg.obj;
				if(Helper.isNetworkAvailable(theActivity))
				{
					AlertDialog.Builder dlgb=new AlertDialog.Builder(theActivity);
					if(TextUtils.isEmpty(name))
					{
						dlgb.setMessage("注册成功，已登录。分享到微博秀一下？");
					}
					else
					{
						dlgb.setMessage("注册成功，"+name+"已登录。分享到微博秀一下？");
					}
					// As in case 1, the positive slot closes without sharing and the negative slot
					// shares.
					dlgb.setPositiveButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							S042 theActivity = mActivity.get();
							theActivity.running=false;
							theActivity.setResult(RESULT_OK);
							theActivity.finish();
							theActivity.runone=false;
						}
					});
					// Copies main2 to a temporary file, uploads it with the install announcement,
					// and finishes without waiting for the callbacks.
					dlgb.setNegativeButton("确定", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							final S042 theActivity = mActivity.get();
							Oauth2AccessToken accessToken=new Oauth2AccessToken();
							accessToken.setToken(theActivity.token);
							StatusesAPI sapi=new StatusesAPI(accessToken);
							byte[] buffer = new byte[2048];
							String temppath=theActivity.getFilesDir().getAbsolutePath();
							if(!TextUtils.isEmpty(temppath))
							{
								temppath+=File.separator;
								FileAdapter.makeDir(temppath);
								tempf=temppath+"main2.jpg";
								boolean go=false;
								try
								{
									FileOutputStream os=new FileOutputStream(tempf);
									InputStream is=theActivity.getResources().openRawResource(R.raw.main2);
									go=true;
									int count=0;
									while((count = is.read(buffer, 0, 2048)) > 0)
									{
										os.write(buffer, 0, count);
									}
									is.close();
									os.flush();
									os.close();
								}
								catch(Exception e1)
								{
									e1.printStackTrace();
									go=false;
								}
								// No upload when the copy failed or the network dropped while the
								// dialog was open.
								if(go&&Helper.isNetworkAvailable(theActivity))
								{
									sapi.upload("我刚安装了#漫游笔记#，1.记录旅行轨迹，在地图上查看到过的地方，2.同步数码相机拍摄地点，再也不会忘记照片在哪里拍摄，3.随时随地记录旅行中的点点滴滴，还可以向朋友实时直播旅行。下载地址：http://www.travelnotes.example/service/androidapp", tempf, null, null, new RequestListener()
									{
										@Override
										public void onIOException(IOException e) 
										{
											if(!TextUtils.isEmpty(tempf))
											{
												FileAdapter.deleteFile(tempf);
												tempf=null;
											}
										}

										@Override
										public void onError(WeiboException e)
										{
											if(!TextUtils.isEmpty(tempf))
											{
												FileAdapter.deleteFile(tempf);
												tempf=null;
											}
										}

										@Override
										public void onComplete(String response) 
										{
											if(!TextUtils.isEmpty(tempf))
											{
												FileAdapter.deleteFile(tempf);
												tempf=null;
											}
										}
									});
								}
							}
							theActivity.running=false;
							theActivity.setResult(RESULT_OK);
							theActivity.finish();
							theActivity.runone=false;
						}
					});
					// Back on the dialog closes with RESULT_OK, just like declining the share.
					dlgb.setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							S042 theActivity = mActivity.get();
							theActivity.running=false;
							theActivity.setResult(RESULT_OK);
							theActivity.finish();
							theActivity.runone=false;
						}
					});
					dlgb.create().show();
				}
				else
				{
					if(TextUtils.isEmpty(name))
					{
						Toast.makeText(theActivity, "注册成功，已登录", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(theActivity, "注册成功，"+name+"已登录", Toast.LENGTH_LONG).show();
					}
					theActivity.running=false;
					theActivity.setResult(RESULT_OK);
					theActivity.finish();
					theActivity.runone=false;
				}
				break;
			}
			case 5:
			{
				if(theActivity.progressDialog!=null&&theActivity.progressDialog.isShowing()&&!theActivity.isFinishing())
				{
					try
					{
						theActivity.progressDialog.dismiss();
						theActivity.progressDialog=null;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// The form is unlocked first, so the user can retry after the toast or after
				// returning from S043.
				theActivity.running=false;
				Button button=(Button)theActivity.findViewById(R.id.buttonSubmit);
				button.setEnabled(true);
				button.setClickable(true);
				button.invalidate();
				theActivity.runone=false;
				// Error 106 from the register call hands the typed credentials and the Weibo
				// extras to S043. Its request code 430 is what onActivityResult turns into
				// finishing with RESULT_OK; any other code is shown as a toast.
				if(msg.arg1==106)
				{
					Intent intent = new Intent(theActivity,S043.class);
					intent.putExtra("email", theActivity.tmpEmail);
					intent.putExtra("password", theActivity.tmpPassword);
					intent.putExtra("name",theActivity.name);
					intent.putExtra("id", theActivity.id);
					intent.putExtra("token", theActivity.token);
					intent.putExtra("expires_in", theActivity.expires_in);
					intent.putExtra("portrait", theActivity.portrait);
					theActivity.startActivityForResult(intent, 430);
				}
				else
				{
					String s=Helper.getError(msg.arg1);
					Toast.makeText(theActivity, s, Toast.LENGTH_LONG).show();
				}
				break;
			}
			}
		}
	};	

	/**
	 * Non-static inner thread for register mode. It reads the outer activity's preferences,
	 * handler, basePath and portrait, and writes tmpEmail and tmpPassword on failure. It posts 4
	 * on success and 5 on failure.
	 */
	public class LinkSignThread extends Thread 
	{
		private Context context;
		private String email;
		private String pwd;
		private String sinawbid;
		private String token;
		private String screen_name;

		LinkSignThread(Context context,String email,String pwd,String sinawbid,String token,String screen_name)
		{
			this.context=context;
			this.email=email;
			this.pwd=pwd;
			this.sinawbid=sinawbid;
			this.token=token;
			this.screen_name=screen_name;
		}
		@Override
		public void run() 
		{
			// The portrait passed here is the activity field, not a constructor argument; both
			// lead to the same value.
			String r=HttpAdapter.xlinksign(context,1, email, pwd, sinawbid, token, screen_name,portrait);
			JSONObject jsonObject=null;
			boolean result=false;
			int errcode=999;
			long uid=0;
			String name="";
			String portrait_path="";
			String portrait_s="";
			String portrait_l="";
			// This local holds the server's access token and hides the field, so this.token below
			// still means the Weibo token passed in.
			String token="";
			String secret="";
			String qqid="";
			JSONObject jn=null;
			long timestamp=0;
			long expire=0;
			try
			{
				// Parse errors, a missing "result" and missing required fields all end in the
				// catch block with errcode 998; a false result instead carries the server's own
				// "error" code.
				jsonObject=new JSONObject(r);
				result=jsonObject.getBoolean("result");
				if(result)
				{
					uid=jsonObject.getLong("uid");
					name=jsonObject.getString("name");
					qqid=jsonObject.optString("qqid", null);
					portrait_path=jsonObject.getString("portrait_path");
					portrait_s=jsonObject.getString("portrait_s");
					portrait_l=jsonObject.getString("portrait_l");
					token=jsonObject.getString("access_token");
					secret=jsonObject.getString("access_token_secret");
					timestamp=System.currentTimeMillis()/1000;
					expire=jsonObject.getLong("expire");
					jn=jsonObject.optJSONObject("new");
				}
				else
				{
					errcode=jsonObject.getInt("error");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				errcode=998;
				result=false;
			}
			if(result)
			{
				SharedPreferences myPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
				Editor editor = myPreferences.edit();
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
				if(null!=jn)
				{
					editor.putInt("newFan", jn.optInt("fan", 0));
					editor.putInt("newCmt", jn.optInt("cmt", 0));
					editor.putInt("newAct", jn.optInt("act", 0));
				}
				editor.commit();
				ScheduleAdapter.addUserSchedule(context,uid);
				if(portrait_l!=null&&portrait_l.length()>0)
				{
					HttpAdapter.downloadBitmap(context, portrait_path+portrait_l, basePath+".cache"+File.separator+portrait_l, true);
					HttpAdapter.downloadBitmap(context, portrait_path+portrait_s, basePath+".cache"+File.separator+portrait_s, true);
				}
				
				// The "sinaweibo" flag is set on every successful register, since this flow always
				// starts from a Weibo identity.
				SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
				Editor defaultEditor=prefs.edit();
				defaultEditor.putBoolean("sinaweibo", true);
				defaultEditor.commit();
				
				SharedPreferences wprefs=getSharedPreferences("weibo", Context.MODE_PRIVATE);
				Editor weiboEditor=wprefs.edit();
				// The "weibo" store is cleared before the new token, uid and name are written, so
				// values from an earlier link do not survive.
				weiboEditor.clear();
				try
				{
					// Stores the encrypted Weibo token; if Helper.encrypt throws
					// GeneralSecurityException, the plain token is stored and nocrypt is set to
					// true.
					weiboEditor.putString("token", new String(Helper.encrypt(this.token)));
				}
				catch(GeneralSecurityException e)
				{
					weiboEditor.putString("token",this.token);
					weiboEditor.putBoolean("nocrypt", true);
				}
				weiboEditor.putString("uid", sinawbid);
				weiboEditor.putString("name", screen_name);
				weiboEditor.commit();

				SharedPreferences qprefs=getSharedPreferences("qq", Context.MODE_PRIVATE);
				Editor qqEditor=qprefs.edit();
				// Cleared on each success, so a reply without qqid leaves the "qq" store empty.
				qqEditor.clear();
				if(!TextUtils.isEmpty(qqid))
				{
					// defaultEditor is reused after its first commit; it edits the default preferences,
					// so "qq" lands there rather than in the qq store.
					defaultEditor.putBoolean("qq", true);
					defaultEditor.commit();
					qqEditor.putString("uid", qqid);								
				}
				qqEditor.commit();
				// The server's name goes to the handler for the success dialog or toast.
				Message msg = new Message();
				msg.obj=name;
				msg.what = 4;
				handler.sendMessage(msg);
			}
			else
			{
				// Saved before posting so handler case 5 can forward them to S043 when the code is
				// 106.
				tmpEmail=email;
				tmpPassword=pwd;
				Message msg = new Message();
				msg.arg1=errcode;
				msg.what = 5;
				handler.sendMessage(msg);				
			}
		}
	}
	/**
	 * Worker for bind mode. It calls xbind2 and reads an extra dobind flag; true means it persists
	 * the account and posts 1, false means it hands the reply to the handler as 3 without saving
	 * anything, and a failure posts 2.
	 */
	class Bind2Thread extends Thread 
	{
		private Context context;
		private String email;
		private String pwd;
		private String sinawbid;
		private String token;
		private String screen_name;

		Bind2Thread(Context context,String email,String pwd,String sinawbid,String token,String screen_name)
		{
			this.context=context;
			this.email=email;
			this.pwd=pwd;
			this.sinawbid=sinawbid;
			this.token=token;
			this.screen_name=screen_name;
		}

		@Override
		public void run() 
		{
			// Unlike the register call, no portrait is sent here.
			String r=HttpAdapter.xbind2(this.context, 1, email, pwd, sinawbid, token, screen_name);
			JSONObject jsonObject=null;
			boolean result=false;
			boolean dobind=true;
			int errcode=999;
			long uid=0;
			String name="";
			String portrait_path="";
			String portrait_s="";
			String portrait_l="";
			String token="";
			String secret="";
			String qqid="";
			JSONObject jn=null;
			long timestamp=0;
			long expire=0;
			try
			{
				jsonObject=new JSONObject(r);
				result=jsonObject.getBoolean("result");
				if(result)
				{
					uid=jsonObject.getLong("uid");
					name=jsonObject.getString("name");
					qqid=jsonObject.optString("qqid", null);
					portrait_path=jsonObject.getString("portrait_path");
					portrait_s=jsonObject.getString("portrait_s");
					portrait_l=jsonObject.getString("portrait_l");
					token=jsonObject.getString("access_token");
					secret=jsonObject.getString("access_token_secret");
					timestamp=System.currentTimeMillis()/1000;
					expire=jsonObject.getLong("expire");
					// dobind is read with getBoolean, so a successful reply without it is treated
					// as a parse failure (998).
					dobind=jsonObject.getBoolean("dobind");
					jn=jsonObject.optJSONObject("new");
				}
				else
				{
					errcode=jsonObject.getInt("error");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				errcode=998;
				result=false;
			}
			if(result)
			{
				// Both branches come from a successful reply; only dobind true saves the account
				// and the Weibo token.
				if(dobind)
				{
					SharedPreferences myPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
					Editor editor = myPreferences.edit();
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
					if(null!=jn)
					{
						editor.putInt("newFan", jn.optInt("fan", 0));
						editor.putInt("newCmt", jn.optInt("cmt", 0));
						editor.putInt("newAct", jn.optInt("act", 0));
					}
					editor.commit();
					ScheduleAdapter.addUserSchedule(context,uid);
					if(portrait_l!=null&&portrait_l.length()>0)
					{
						HttpAdapter.downloadBitmap(context, portrait_path+portrait_l, basePath+".cache"+File.separator+portrait_l, true);
						HttpAdapter.downloadBitmap(context, portrait_path+portrait_s, basePath+".cache"+File.separator+portrait_s, true);
					}
					
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
					Editor defaultEditor=prefs.edit();
					defaultEditor.putBoolean("sinaweibo", true);
					defaultEditor.commit();
					
					SharedPreferences wprefs=getSharedPreferences("weibo", Context.MODE_PRIVATE);
					Editor weiboEditor=wprefs.edit();
					weiboEditor.clear();
					// Same encryption fallback as the register thread: on GeneralSecurityException
					// the plain token is stored and nocrypt is set.
					try
					{
						weiboEditor.putString("token", new String(Helper.encrypt(this.token)));
					}
					catch(GeneralSecurityException e)
					{
						weiboEditor.putString("token",this.token);
						weiboEditor.putBoolean("nocrypt", true);
					}
					weiboEditor.putString("uid", sinawbid);
					weiboEditor.putString("name", screen_name);
					weiboEditor.commit();
					
					SharedPreferences qprefs=getSharedPreferences("qq", Context.MODE_PRIVATE);
					Editor qqEditor=qprefs.edit();
					qqEditor.clear();
					if(!TextUtils.isEmpty(qqid))
					{
						defaultEditor.putBoolean("qq", true);
						defaultEditor.commit();
						qqEditor.putString("uid", qqid);
					}
					qqEditor.commit();
					
					Message msg = new Message();
					msg.obj=name;
					msg.what = 1;
					handler.sendMessage(msg);
				}
				else
				{
					// The whole reply goes to case 3 so the handler can save that account if the
					// user chooses to log in.
					Message msg = new Message();
					msg.obj=jsonObject;
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
			else
			{
				// Unlike the register thread, the credentials are not saved on failure; case 2
				// only shows the error.
				Message msg = new Message();
				msg.arg1=errcode;
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}
}

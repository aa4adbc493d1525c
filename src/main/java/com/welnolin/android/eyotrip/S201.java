/*
 * Shows a user profile screen, either the logged-in user's own profile or another user's profile
 * in guest mode. onCreate takes the uid from the intent extras, or from the stored login id when
 * the extras give none. For the own profile it fills the name and portrait from the "user"
 * preferences and listens for tip broadcasts. When the network is up, a worker thread fetches the
 * user JSON, writes changed name, portrait and new-item counts back into preferences and the cache
 * directory (own profile only), and posts either what=1 with the user object or what=2 with an
 * error code. MyHandler then fills in the views on the UI thread. The receiver registered in
 * onCreate is released in onDestroy.
 */
package com.welnolin.android.eyotrip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.data.UpdateHelper;
import com.welnolin.android.eyotrip.widget.OnFollowClickListener;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class S201 extends EyotripActivity {
	
	/**
	 * Starts at -1. Any value of 0 or below is replaced by the stored login id, and if it is still
	 * 0 or below, no profile data is loaded and no stats buttons get listeners.
	 */
	private long uid = -1;
	/**
	 * True when viewing a user other than the logged-in one. The worker thread and the handler
	 * read it to decide whether preferences are written and badges are refreshed.
	 */
	private boolean guest = false;
	/**
	 * Last known display name. The fetched name is compared with it to decide whether the name
	 * view needs repainting, and it is passed along when buttonAct is tapped.
	 */
	private String name = "";
	/**
	 * Set from the "lauch" extra. When true, an update check runs and both the back button and the
	 * back key call Helper.transToFootprint instead of finish().
	 */
	private boolean lauch = false;
	
	/**
	 * Created and registered only for the own profile, so onDestroy unregisters only when it is
	 * non-null.
	 */
	private BroadcastReceiver mIntentReceiver = null;
	
	/**
	 * Created while the activity is being constructed, so it is bound to the main thread's looper
	 * and worker threads can post UI work through it.
	 */
	private Handler handler = new MyHandler(this);
   
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s201);
		
		Intent intent = getIntent();
		this.lauch = intent.getBooleanExtra("lauch", false);
		if (this.lauch) {
			UpdateHelper helper = new UpdateHelper(this);
			helper.check();
		}
		
		// The bundle can be null when the activity is started without extras; uid then keeps -1
		// and falls back to the login id below.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			this.uid = bundle.getLong("uid", -1);
		}
		
		ImageView explore = (ImageView) findViewById(R.id.tabExplore);
		explore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(S201.this, S301.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		ImageView footprint = (ImageView) findViewById(R.id.tabFootprint);
		footprint.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Helper.transToFootprint(S201.this);
			}
		});
		
		ImageView btn = (ImageView) findViewById(R.id.buttonBack); 
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (lauch) {
					Helper.transToFootprint(S201.this);
				} else {
					finish();
				}
			}
		});
		
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		long loginuid = myPreferences.getLong("id", 0);
		// The stored login id defaults to 0, so with no login and no uid extra, uid stays at 0 or
		// below and the whole block from the uid > 0 check onward is skipped.
		if (uid <= 0) {
			uid = loginuid;
		}
		final ImageView imagePortrait = (ImageView) findViewById(R.id.imagePortrait);
		ViewGroup.LayoutParams lp = imagePortrait.getLayoutParams();
		// inJustDecodeBounds reads only the size of portrait_l without decoding pixels. The
		// portrait view is sized to that image, so portraits loaded later from the cache fill the
		// same box.
		Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.portrait_l, opts);
		lp.height = opts.outHeight; 
		lp.width = opts.outWidth;
		imagePortrait.setLayoutParams(lp);
		
		if (uid > 0) {
			// The profile is treated as the user's own only when the resolved uid equals the login
			// id.
			if (uid == loginuid) {
				this.guest = false;
				// Each USER_TIP_UPDATE broadcast re-reads the new-item counts from preferences and
				// redraws the badges.
				mIntentReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						updateNewTip();
					}
				};
				IntentFilter intentToReceiveFilter = new IntentFilter();
				intentToReceiveFilter.addAction(ScheduleAdapter.USER_TIP_UPDATE);
				registerReceiver(mIntentReceiver, intentToReceiveFilter);
			} else {
				this.guest = true;
			}
			
			// Records whether the cached large portrait was already shown, so the download
			// fallback runs only when it was not.
			boolean setpor = false;
			if (this.guest) {
				TextView labelTripNum = (TextView) findViewById(R.id.labelTripNum);
				labelTripNum.setText("TA的旅行");
				TextView labelFollowNum = (TextView) findViewById(R.id.labelFollowNum);
				labelFollowNum.setText("TA的关注");
				TextView labelFansNum = (TextView) findViewById(R.id.labelFansNum);
				labelFansNum.setText("TA的粉丝");
				TextView labelAct = (TextView) findViewById(R.id.labelAct);
				labelAct.setText("TA的动态");
				// The bundle is non-null here: guest mode needs a uid that differs from the login
				// id, and that can only come from the extras.
				String n = bundle.getString("name");
				if (!TextUtils.isEmpty(n)) {
					TextView textName = (TextView) findViewById(R.id.textName);
					textName.setText(n);
					this.name = n;
				}
			} else {
				ImageView buttonCmt = (ImageView) findViewById(R.id.buttonCmt);
				buttonCmt.setVisibility(View.VISIBLE);
				buttonCmt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(S201.this, S205.class);
						startActivity(intent);
					}
				});
				updateNewTip();
				
				String n = myPreferences.getString("name", "");
				if (!TextUtils.isEmpty(n)) {
					TextView textName = (TextView) findViewById(R.id.textName);
					textName.setText(n);
					this.name = n;
				}
				// The "portrait_l" preference holds a file name; the cached file is the cache path
				// followed by that name.
				String ps = myPreferences.getString("portrait_l", "");
				String cachepath = FileAdapter.getCachePath();
				if (!TextUtils.isEmpty(ps) && !TextUtils.isEmpty(cachepath)) {
					File f = new File(cachepath + ps);
					if (f.exists()) {
						imagePortrait.setImageURI(Uri.fromFile(f));
						setpor = true;
					}	
				}
				if (!setpor) {
					if (!TextUtils.isEmpty(cachepath)) {
						String pp = myPreferences.getString("portrait_path", "");
						// The download URL is the stored portrait_path followed by the file name,
						// and the target is the same cache file that was checked above.
						if (!TextUtils.isEmpty(pp) && !TextUtils.isEmpty(ps)) {
							// The download runs on its own thread; the portrait is set on the UI thread.
							final String url = pp + ps;
							final File f = new File(cachepath + ps);
							new Thread() {
								@Override
								public void run() {
									if (HttpAdapter.downloadBitmap(S201.this, url, f.getPath(), true)) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (f.exists()) {
													imagePortrait.setImageURI(Uri.fromFile(f));
												}
											}
										});
									}
								}
							}.start();
						}
					}
				}
			}
			
			// Without a network, only a toast is shown; no fetch runs and the loading overlay
			// stays hidden.
			if (Helper.isNetworkAvailable(this)) {
				FrameLayout fl = (FrameLayout) findViewById(R.id.layoutLoad);
				fl.setVisibility(View.VISIBLE);
				ImageView iv = (ImageView) findViewById(R.id.imgAnimeRotate);
				Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
				iv.startAnimation(operatingAnim);
				
				new Thread() {
					@Override
					public void run() {
						SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
						String r = null;
						// Guest requests send only the uid. Own-profile requests also send a since
						// value, taken from "newActSince", or from "timestamp" when that is 0 or
						// unset.
						if (guest) {
							r = HttpAdapter.getUser(S201.this, uid);
						} else {
							long since = myPreferences.getLong("newActSince", 0l);
							if (since <= 0) {
								since = myPreferences.getLong("timestamp", 0l);
							}
							r = HttpAdapter.getUser(S201.this, uid, since);
						}
						boolean result = false;
						int errcode = 999;
						try {
							JSONObject jsonObject = new JSONObject(r);
							result = jsonObject.getBoolean("result");
							if (result) {
								JSONObject user = jsonObject.getJSONObject("user");
								// arg1 = 1 tells the handler the large portrait file changed and
								// should be redrawn; arg2 = 1 tells it the name changed.
								Message msg = new Message();
								msg.arg1 = 0;
								msg.arg2 = 0;
								// The editor is created on the first change only, so commit runs
								// only when something actually differs.
								Editor editor = null;
								if (!guest) {
									// The counts under "new" are stored so that updateNewTip,
									// called later from the handler, can show the badges.
									JSONObject jn = user.optJSONObject("new");
									if (jn != null) {
										if (editor == null) {
											editor = myPreferences.edit();
										}
										editor.putInt("newFan", jn.optInt("fan", 0));
										editor.putInt("newCmt", jn.optInt("cmt", 0));
										editor.putInt("newAct", jn.optInt("act", 0));
										editor.putLong("newActSince", jn.optLong("since", 0l));
									}
								}
								String n = user.getString("name");
								// The literal text "null" from the server is treated as an empty
								// name, both here and when the handler repaints.
								if (n.equals("null")) {
									n = "";
								}
								if (!n.equals(S201.this.name)) {
									S201.this.name = n;
									if (!guest) {
										if (editor == null) {
											editor = myPreferences.edit();
										}
										editor.putString("name", n);
									}
									msg.arg2 = 1;
								}
								// Portrait syncing is skipped entirely when there is no cache
								// path. The name and counts are still handled.
								String cachepath = FileAdapter.getCachePath();
								if (!TextUtils.isEmpty(cachepath)) {
									String pp = user.getString("portrait_path");
									if (pp.equals("null")) {
										pp = "";
									}
									String pl = user.getString("portrait_l");
									if (pl.equals("null")) {
										pl = "";
									}
									String ps = user.getString("portrait_s");
									if (ps.equals("null")) {
										ps = "";
									}
									if (!guest) {
										String opp = myPreferences.getString("portrait_path", "");
										String opl = myPreferences.getString("portrait_l", "");
										String ops = myPreferences.getString("portrait_s", "");
										// If either the path or the large file name changed, the
										// new values are stored, the old cached file is deleted
										// and the new one is downloaded. For example, an old
										// "a.jpg" and a new "b.jpg" deletes cache+"a.jpg", fetches
										// pp+"b.jpg" into cache+"b.jpg", and sets arg1.
										if (!opp.equals(pp) || !opl.equals(pl)) {
											if (editor == null) {
												editor = myPreferences.edit();
											}
											if (!opp.equals(pp)) {
												editor.putString("portrait_path", pp);
											}
											if (!opl.equals(pl)) {
												editor.putString("portrait_l", pl);
											}
											FileAdapter.deleteFile(cachepath + opl);
											if (!TextUtils.isEmpty(pl)) {
												HttpAdapter.downloadBitmap(S201.this, pp + pl, cachepath + pl, true);
											}
											msg.arg1 = 1;
										}
										// The small portrait is refreshed on the same rule, also
										// downloaded only when non-empty, and never signals the UI.
										if (!opp.equals(pp) || !ops.equals(ps)) {
											if (editor == null) {
												editor = myPreferences.edit();
											}
											if (!ops.equals(ps)) {
												editor.putString("portrait_s", ps);
											}
											FileAdapter.deleteFile(cachepath + ops);
											if (!TextUtils.isEmpty(ps)) {
												HttpAdapter.downloadBitmap(S201.this, pp + ps, cachepath + ps, true);
											}
										}
									} else {
										// Guest portraits are never written to preferences. The
										// large one is downloaded only when it is not already
										// cached, and arg1 is set only in that case.
										if (!TextUtils.isEmpty(pl)) {
											if (!FileAdapter.hasFile(cachepath + pl)) {
												HttpAdapter.downloadBitmap(S201.this, pp + pl, cachepath + pl, true);
												msg.arg1 = 1;
											}
										}
									}
								}
								// Commit runs on the worker thread after all downloads, so
								// preferences change only once the files have been fetched.
								if (editor != null) {
									editor.commit();
								}
								msg.obj = user;
								msg.what = 1;
								handler.sendMessage(msg);
							} else {
								// A false result takes the server's "error" code. If that key is
								// missing, the catch below replaces it with 998.
								errcode = jsonObject.getInt("error");
							}
						} catch (Exception e) {
							// Any exception here, such as a null response, malformed JSON or a
							// missing required key, reports error code 998.
							e.printStackTrace();
							result = false;
							errcode = 998;
						}
						// Failures post what=2 with the error code, and the handler turns it into
						// a toast.
						if (!result) {
							Message msg = new Message();
							msg.arg1 = errcode;
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
				}.start();
				
			} else {
				Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
			}
			
			LinearLayout buttonMyTrip = (LinearLayout) findViewById(R.id.buttonMyTrip);
			// Both trip buttons open S210 with the uid; only the type extra differs, 1 here and 2
			// below.
			buttonMyTrip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S201.this, S210.class);
					Bundle bundle = new Bundle();
					bundle.putLong("uid", uid);
					bundle.putInt("type", 1);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			LinearLayout buttonMyTrip2 = (LinearLayout) findViewById(R.id.buttonMyTrip2);
			buttonMyTrip2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S201.this, S210.class);
					Bundle bundle = new Bundle();
					bundle.putLong("uid", uid);
					bundle.putInt("type", 2);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			LinearLayout buttonMyFollow = (LinearLayout) findViewById(R.id.buttonMyFollow);
			// The follow and fan buttons open S207 with the uid and type 1 or 2, in the same
			// pattern as the trip buttons.
			buttonMyFollow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S201.this, S207.class);
					Bundle bundle = new Bundle();
					bundle.putLong("uid", uid);
					bundle.putInt("type", 1);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			LinearLayout buttonMyFan = (LinearLayout) findViewById(R.id.buttonMyFan);
			buttonMyFan.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S201.this, S207.class);
					Bundle bundle = new Bundle();
					bundle.putLong("uid", uid);
					bundle.putInt("type", 2);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			FrameLayout buttonAct = (FrameLayout) findViewById(R.id.buttonAct);
			buttonAct.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S201.this, S211.class);
					Bundle bundle = new Bundle();
					bundle.putLong("uid", uid);
					bundle.putString("name", name);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
		}
	}
	
	/**
	 * Shows each badge only while its stored count is above 0. It is called from onCreate, from
	 * the broadcast receiver and from the handler after a successful fetch.
	 */
	private void updateNewTip() {
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		int nc = myPreferences.getInt("newCmt", 0);
		int nf = myPreferences.getInt("newFan", 0);
		int na = myPreferences.getInt("newAct", 0);
		ImageView newCmt = (ImageView) findViewById(R.id.newCmt);
		if (nc > 0) {
			newCmt.setVisibility(View.VISIBLE);
		} else {
			newCmt.setVisibility(View.GONE);
		}
		ImageView newFan = (ImageView) findViewById(R.id.newFan);
		if (nf > 0) {
			newFan.setVisibility(View.VISIBLE);
		} else {
			newFan.setVisibility(View.GONE);
		}
		ImageView newAct = (ImageView) findViewById(R.id.newAct);
		if (na > 0) {
			newAct.setVisibility(View.VISIBLE);
		} else {
			newAct.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters only what onCreate registered. Clearing the field prevents a second
		// unregister call.
		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   boolean rst = false;
	   // Only the first back press, with repeat count 0, is handled like the on-screen back
	   // button. Repeats and other keys go to super, and false is returned whatever super returns.
	   if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (this.lauch) {
				Helper.transToFootprint(this);
			} else {
				finish();
			}
			rst = true;
		} else {
			super.onKeyDown(keyCode, event);
			rst = false;
		}
		return rst;
	}
	
	/**
	 * Static and holding only a weak reference, so messages still queued do not keep a finished
	 * activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<S201> mActivity;

		MyHandler(S201 activity) {
			mActivity = new WeakReference<S201>(activity);
		}
		
	   @Override
	   public void handleMessage(Message msg) {
		   // get() returns null once the activity is collected; the message is then dropped.
		   S201 theActivity = mActivity.get();
		   if (theActivity == null) {
			   return;
		   }
		   switch (msg.what) {
		   case 1:
		   {
			   // Both outcomes hide the loading overlay and stop the spinner before showing their
			   // result.
			   FrameLayout fl = (FrameLayout) theActivity.findViewById(R.id.layoutLoad);
			   fl.setVisibility(View.GONE);
			   ImageView iv = (ImageView) theActivity.findViewById(R.id.imgAnimeRotate);
			   Animation an = iv.getAnimation();
			   if (an != null) {
				   an.cancel();
			   }
			   JSONObject user = (JSONObject) msg.obj;
			   try {
				   // When the worker flagged a portrait change, the file name is read again from
				   // the user JSON and shown only if the cached file exists.
				   if (msg.arg1 > 0) {
					   String pl = user.getString("portrait_l");
					   if (pl.equals("null")) {
						   pl = "";
					   }
					   if (!TextUtils.isEmpty(pl)) {
						   String cachepath = FileAdapter.getCachePath();
						   if (!TextUtils.isEmpty(cachepath)) {
							   File f = new File(cachepath + pl);
							   if (f.exists()) {
								   ImageView imagePortrait = (ImageView) theActivity.findViewById(R.id.imagePortrait);
								   imagePortrait.setImageURI(Uri.fromFile(f));
							   }
						   }
					   }
				   }
				   if (msg.arg2 > 0) {
					   // This re-reads the raw name; a server "null" is shown empty, as it is stored.
					   String n = user.getString("name");
					   if (n.equals("null")) {
						   n = "";
					   }
					   TextView textName = (TextView) theActivity.findViewById(R.id.textName);
					   textName.setText(n);
				   }
				   // optString returns an empty string when "addr" is absent, and the literal
				   // "null" is also skipped, so the address view keeps its text in both cases.
				   String addr = user.optString("addr");
				   if (!TextUtils.isEmpty(addr) && !addr.equals("null")) {
					   TextView textAddr = (TextView) theActivity.findViewById(R.id.textAddr);
					   textAddr.setText(addr);
				   }
				   // Missing counts show as 0.
				   long cnttrip = user.optLong("cnttrip", 0);
				   TextView textCnttrip = (TextView) theActivity.findViewById(R.id.textTripNum);
				   textCnttrip.setText(cnttrip + "");
				   long cnttrip2 = user.optLong("cnttripjoin", 0);
				   TextView textCnttrip2 = (TextView) theActivity.findViewById(R.id.textTrip2Num);
				   textCnttrip2.setText(cnttrip2 + "");
				   long cntfriend = user.optLong("cntfriend", 0);
				   TextView textFollowNum = (TextView) theActivity.findViewById(R.id.textFollowNum);
				   textFollowNum.setText(cntfriend + "");
				   long cntfollower = user.optLong("cntfollower", 0);
				   TextView textFansNum = (TextView) theActivity.findViewById(R.id.textFansNum);
				   textFansNum.setText(cntfollower + "");
				   // "follow" is required. If it is missing, the JSONException skips the follow
				   // button and badge update silently. Values above 1 hide the button; otherwise
				   // it gets an OnFollowClickListener bound to this uid.
				   int follow = user.getInt("follow");
				   FrameLayout ifol = (FrameLayout) theActivity.findViewById(R.id.buttonFollow);
				   if (follow > 1) {
					   ifol.setVisibility(View.GONE);
				   } else {
					   ifol.setVisibility(View.VISIBLE);
					   ifol.setOnClickListener(new OnFollowClickListener(theActivity, theActivity.uid, ifol));
				   }
				   // Own profile only: redraws the badges from the counts the worker just
				   // committed.
				   if (!theActivity.guest) {
					   theActivity.updateNewTip();
				   }
				} catch (JSONException e) {
					
				}
			} 
			break;
		   case 2:
		   {
			   FrameLayout fl = (FrameLayout) theActivity.findViewById(R.id.layoutLoad);
			   fl.setVisibility(View.GONE);
			   ImageView iv = (ImageView) theActivity.findViewById(R.id.imgAnimeRotate);
			   Animation an = iv.getAnimation();
			   if (an != null) {
				   an.cancel();
			   }
			   // Helper.getError turns the numeric code, such as 998 for a parse failure, into the
			   // toast text.
			   Toast.makeText(theActivity, Helper.getError(msg.arg1), Toast.LENGTH_LONG).show();
			   break;		  
		   }
		   default:
			   break;
		   }
	   }
	}
}

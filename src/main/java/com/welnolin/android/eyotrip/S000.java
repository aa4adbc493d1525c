/*
 * This activity is the screen for the trip in progress. On creation it picks, resumes or creates
 * the current trip record in curtrip. It then builds a ScrollPanel holding a MainPanel and wires
 * the photo, note, map, rename, stop, track and companion controls to that trip. A
 * BroadcastReceiver takes upload, sync, thumbnail, share, location and track broadcasts and
 * patches the adapters and labels in place; commands go back to TripService as broadcasts with a
 * "cmd" extra. The orientation sensor turns a compass needle, and a Timer posting to MyHandler
 * refreshes an elapsed-time readout whose meaning follows cmode. onActivityResult stops, resumes
 * or deletes trips, clearing curtrip and both adapters before initView1 rebuilds them for a
 * resumed trip.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DownloadUpdate;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Guide;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.MediaScannerWrapper;
import com.welnolin.android.eyotrip.data.TripService;
import com.welnolin.android.eyotrip.data.UEHandler;
import com.welnolin.android.eyotrip.data.UpdateHelper;
import com.welnolin.android.eyotrip.widget.FriendAdapter;
import com.welnolin.android.eyotrip.widget.ImageAdapter;
import com.welnolin.android.eyotrip.widget.MainPanel;
import com.welnolin.android.eyotrip.widget.NoteAdapter;
import com.welnolin.android.eyotrip.widget.ScrollPanel;
import com.welnolin.android.eyotrip.widget.ShareMenu;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * isPaused, read by the receiver below, is not declared in this class and so comes from
 * EyotripActivity or above.
 */
public class S000 extends EyotripActivity {

	static final String TAG = "S000";

	private EyotripApplication softApplication;
	private String basePath; // 存取trip目录
	/**
	 * The needle bitmap itself is never rotated; every redraw builds a new bitmap from it with
	 * mMatrix, and its width and height are cached for those createBitmap calls.
	 */
	private Bitmap mBitQQ = null;
	private int BitQQwidth = 0;
	private int BitQQheight = 0;
	/**
	 * Shared by the sensor listener and startCompass, so after a pause the needle is redrawn at
	 * the last heading seen rather than at zero.
	 */
	private Matrix mMatrix;
	/**
	 * -999 is a sentinel that makes the first reading always differ by more than half a degree, so
	 * the needle is drawn at once; for example a first azimuth of 0 gives a difference of 999.
	 */
	private float x = -999;
	/**
	 * Stays null until startCompass looks it up, which is why the sensor listener checks it before
	 * use.
	 */
	private ImageView imageCompass = null;
	private SensorManager mSensorManager; // 方向传感器
	private Sensor mSensor; // 方向传感器
	private SensorEventListener mSensorListener;

	/**
	 * cmode is also the "what" code of each timer message, so MyHandler can drop ticks meant for a
	 * mode the user has already left.
	 */
	private int cmode = 1; // 计时模式 1 start 2耗时 3位置 4高度
	/**
	 * Zero means no accurate fix has arrived yet. Modes 3 and 4 then show the cmode3d/cmode4d
	 * placeholder instead of an age counter.
	 */
	private long lastLoc = 0; // 最近一次定位时间
	/**
	 * Set to the same timestamp as lastLoc, but only when the fix carries an altitude above zero.
	 */
	private long lastAlt = 0; // 最近一次高度有效时间
	/**
	 * Listeners read curtrip.id and curtrip.title with no null check, so this must be set whenever
	 * the screen takes input. It becomes null only while onActivityResult is stopping a trip.
	 */
	private DBAdapter.TripData curtrip = null; // 当前的旅行,现场保存的节点
	private ImageAdapter imageAdapter = null;
	private FriendAdapter friendAdapter = null;
	private NoteAdapter noteAdapter = null;
	private MainPanel panel = null;

	/**
	 * The receiver passes the "fn" extra of this action to both adapters so each can drop its
	 * cached thumbnail for that file.
	 */
	protected static final String MINI_THUMBNAIL_INVALIDATE = "com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE";
	private BroadcastReceiver mIntentReceiver = null;
	/**
	 * Position saved on a long press, read later by the context menu builder, by item selection
	 * and again by the delete confirmation.
	 */
	private int tempPos;
	private ViewGroup rootview; // 根布局
	private ScrollPanel layout = null;
	private CheckBox trackSW = null;
	/**
	 * The track checkbox stays disabled until the first TRACK_STATUS_CHANGED broadcast arrives.
	 * This flag makes that enabling happen once.
	 */
	private boolean trackSWEvent = false;
	/**
	 * Last track state reported by the service. Modes 3 and 4 use it to pick a placeholder, and a
	 * resumed trip uses it to restart tracking.
	 */
	private boolean isTrackStart = false;

	/**
	 * All setup runs inside one try block. Any exception, including those rethrown by
	 * startNewTrip, sends the error log to S010 and finishes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		softApplication = (EyotripApplication) getApplication();
		try {
			// 删除apk文件
			FileAdapter.deleteFile(DownloadUpdate.filepath);
			// The update check starts right after the previously downloaded apk at
			// DownloadUpdate.filepath is deleted.
			UpdateHelper up = new UpdateHelper(this);
			up.check();
			// 初始化标志
			softApplication.setNeed2Exit(false);
			// A saved crash log, if getErrorLog returns one, is handed to S010 in a new task while
			// the rest of setup goes on.
			String errorContent = getErrorLog();
			if (errorContent != null) {
				Intent intent = new Intent(this, S010.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("error", errorContent);
				intent.putExtra("by", "error.log");
				startActivity(intent);
			}

			SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);

			// A missing id reads as 0, so users who are not logged in are sent to S040 for request
			// 403. A non-OK result there stops the trip and leaves this screen.
			long UID = myPreferences.getLong("id", 0);
			if (UID <= 0) {
				Intent intent = new Intent(this, S040.class);
				startActivityForResult(intent, 403);
			}

			basePath = FileAdapter.getBasePath();

			// Starting at rotation 0 means the first startCompass draws the needle upright before
			// any sensor event arrives.
			mMatrix = new Matrix();
			mMatrix.reset();// 初始化matrix对象
			mMatrix.setRotate(0);
			mBitQQ = ((BitmapDrawable) getResources().getDrawable(R.drawable.compasshand)).getBitmap();
			BitQQwidth = mBitQQ.getWidth();
			BitQQheight = mBitQQ.getHeight();

			// 获取传感器管理器实例
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// 获取方向传感器
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			// Orientation events give the azimuth in degrees in values[0]; the listener is
			// registered in startCompass and removed in stopCompass.
			mSensorListener = new SensorEventListener() {
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				public void onSensorChanged(SensorEvent event) {
					// 检查是否有正确的传感器
					if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
						float lastX = x;
						x = event.values[0];

						// Redraws only when the heading moves by more than 0.5 degrees, which
						// limits bitmap allocation; 10.2 to 10.6 is skipped, 10.2 to 10.8 is
						// drawn.
						if (Math.abs(x - lastX) > 0.5) {
							mMatrix.reset();
							// The needle is turned by minus the azimuth, against the device's
							// rotation.
							mMatrix.setRotate(-1f * x);
							// 对图片进行旋转
							Bitmap mBitQQ2 = Bitmap.createBitmap(mBitQQ, 0, 0, BitQQwidth, BitQQheight, mMatrix,
									true);

							if (imageCompass != null) {
								imageCompass.setImageBitmap(mBitQQ2);
							}

							// The direction text is updated only in mode 1. The other modes show
							// timer readouts driven by MyHandler.
							if (cmode == 1) {
								TextView value = (TextView) findViewById(R.id.valueFX);
								if (value != null) {
									String v;
									// The second % 360 folds the case where rounding reaches 360:
									// x = 359.6 rounds to 360 and becomes 0, the due-north label.
									// x = 135 gives du 135 and the southeast branch with 180 - 135
									// = 45 degrees.
									int du = Math.round(x % 360) % 360;
									if (du == 0)
										v = "正北";
									else if (du < 90) {
										v = "北偏东" + du + "度";
									} else if (du == 90)
										v = "正东";
									else if (du < 180) {
										v = "南偏东" + (180 - du) + "度";
									} else if (du == 180)
										v = "正南";
									else if (du < 270) {
										v = "南偏西" + (du - 180) + "度";
									} else if (du == 270)
										v = "正西";
									else
										v = "北偏西" + (360 - du) + "度";

									value.setText(v);
								}
							}
						}
					}
				}
			};

			// 启动后台service服务
			TripService.startMe(this);
			// 取最近的nodePath作为当前trip
			DBAdapter dba = new DBAdapter(getApplicationContext());
			// The trip comes from the "resume" extra if present and found, else the most recent
			// trip, else a newly created one.
			dba.openRead();
			DBAdapter.TripData td = null;
			long resume = getIntent().getLongExtra("resume", -1);
			if (resume >= 0) {
				td = dba.getTrip(resume);
			}
			// A resume id that matches no row falls through to the most recent trip.
			if (td == null)
				td = dba.getTripRecent();
			if (td == null)
				startNewTrip(dba);
			else {
				// run == 0 marks a trip that is not running. A trip named by the resume extra is
				// restarted in a transaction. A stopped recent trip is never reopened; a fresh
				// trip is started instead. If startTrip returns false or throws, curtrip stays
				// null.
				if (td.run == 0) {
					if (resume >= 0) {
						// The adapter was opened for reading above; writing needs open() before
						// the transaction.
						dba.open();
						dba.beginTransaction();
						try {
							if (dba.startTrip(td.id)) {
								// 记录为（正在）当前行的状态
								dba.commit();
								curtrip = td;
							}
						} catch (Exception e) {
							Toast.makeText(this, "mResumeListener Exception", Toast.LENGTH_SHORT).show();
						}
						dba.endTransaction();
						dba.close();
					} else
						startNewTrip(dba);
				} else
					curtrip = td;
			}
			// startNewTrip was handed this adapter, so it does not close it; closing here covers
			// every branch above.
			dba.close();

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// The ScrollPanel is added over the inflated layout. The bottom menu is then brought
			// to the front so it stays above the scrolling panel.
			rootview = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.s001_bottom, null);
			setContentView(rootview);
			//初始化底部菜单栏
			RelativeLayout bm = (RelativeLayout) findViewById(R.id.layoutBottomMenu);

			// 加载layout工具类
			layout = new ScrollPanel(this, 1);
			rootview.addView(layout, rl);
			panel = new MainPanel(this);
			layout.addView(panel, rl);
			bm.bringToFront();

			// 设置事件响应
			trackSW = (CheckBox) findViewById(R.id.trackSW);
			// Kept disabled until the service reports the track state through the receiver.
			trackSW.setEnabled(false);

			// These views are cached in fields because the screen-change listener animates them on
			// every swipe.
			bottomBar2 = (RelativeLayout) findViewById(R.id.bottomLayout2);
			bottomBar3 = (RelativeLayout) findViewById(R.id.bottomLayout3);
			titleFocus = (ImageView) findViewById(R.id.titleFocus);
			tabFootprint = (ImageView) findViewById(R.id.tabFootprint);
			tabFootprintFake = (ImageView) findViewById(R.id.tabFootprintFake);
			// Screens 0 and 2 show the fake list and setting buttons and the second title, and
			// fade the footprint tab out. Screen 1 restores the real buttons and the user name.
			// bottomBar2 belongs to screen 0 and bottomBar3 to screen 2. Each slides in on
			// entering its screen and slides out on leaving, and becomes GONE only when the
			// out-animation ends.
			layout.setOnScreenChangeListener(new ScrollPanel.OnScreenChangeListener() {
				@Override
				public void OnScreenChange(int newscreen, int oldscreen) {

					ImageView buttonTripList = (ImageView) findViewById(R.id.buttonTripList);
					TextView textUsername = (TextView) findViewById(R.id.textUsername);
					ImageView buttonSetting = (ImageView) findViewById(R.id.buttonSetting);
					TextView textTitle2 = (TextView) findViewById(R.id.textTitle2);

					ImageView buttonTripListFake = (ImageView) findViewById(R.id.buttonTripListFake);
					ImageView buttonSettingFake = (ImageView) findViewById(R.id.buttonSettingFake);
					// Moving between 0 and 2 runs both this branch and the matching bottom-bar
					// hide and show below. For example, going from 0 to 2 hides bottomBar2 and
					// shows bottomBar3.
					if (newscreen == 0 || newscreen == 2) {
						buttonTripList.setVisibility(View.GONE);
						buttonSetting.setVisibility(View.GONE);
						buttonTripListFake.setVisibility(View.VISIBLE);
						buttonSettingFake.setVisibility(View.VISIBLE);

						textUsername.setVisibility(View.GONE);
						textTitle2.setVisibility(View.VISIBLE);

						Animation titleAnim = AnimationUtils.loadAnimation(S000.this, R.anim.hold);
						titleFocus.startAnimation(titleAnim);
						titleFocus.setVisibility(View.VISIBLE);
						Animation fadeAnim = AnimationUtils.loadAnimation(S000.this, R.anim.fade);
						// The real footprint tab is swapped for the fake one only after the fade
						// ends, so the fade is seen before the swap.
						fadeAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								tabFootprintFake.setVisibility(View.VISIBLE);
								tabFootprint.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						tabFootprint.startAnimation(fadeAnim);

					} else {
						buttonTripList.setVisibility(View.VISIBLE);
						buttonSetting.setVisibility(View.VISIBLE);
						buttonTripListFake.setVisibility(View.GONE);
						buttonSettingFake.setVisibility(View.GONE);

						textUsername.setVisibility(View.VISIBLE);
						textTitle2.setVisibility(View.GONE);
						
						Animation footprintAnim = AnimationUtils.loadAnimation(S000.this, R.anim.hold);
						tabFootprint.startAnimation(footprintAnim);
						// Here the swap back happens at animation start, so the real tab is
						// visible for the whole hold animation.
						footprintAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
								tabFootprint.setVisibility(View.VISIBLE);
								tabFootprintFake.setVisibility(View.GONE);
							}
						});

						titleFocus.setVisibility(View.GONE);
					}
					// The bar is set VISIBLE right away, since its in-animation needs the view
					// shown.
					if (newscreen == 0) {
						// 出现下端菜单
						Animation bottomAnim = AnimationUtils.loadAnimation(S000.this,
								R.anim.s001_bottommenu);
						bottomBar2.startAnimation(bottomAnim);
						bottomBar2.setVisibility(View.VISIBLE);
					}
					if (oldscreen == 0) {
						// 隐藏下端菜单
						Animation bottomAnim = AnimationUtils.loadAnimation(S000.this,
								R.anim.s001_bottommenu_out);
						// Hiding waits for the out-animation to finish; setting GONE at once would
						// cut the slide short.
						bottomAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								bottomBar2.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						bottomBar2.startAnimation(bottomAnim);
					}

					if (newscreen == 2) {
						// 出现下端菜单
						Animation bottomAnim = AnimationUtils.loadAnimation(S000.this,
								R.anim.s001_bottommenu);
						bottomBar3.startAnimation(bottomAnim);
						bottomBar3.setVisibility(View.VISIBLE);
					}
					if (oldscreen == 2) {
						// 隐藏下端菜单
						Animation bottomAnim3 = AnimationUtils.loadAnimation(S000.this,
								R.anim.s001_bottommenu_out);
						bottomAnim3.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								bottomBar3.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						bottomBar3.startAnimation(bottomAnim3);
					}
				}
			});
			// Reads the newCmt, newFan and newAct counts from the "user" preferences to show or
			// hide the new-item badge.
			updateNewTip();
			
			Button button = (Button) findViewById(R.id.buttonPhotoPage1);
			button.setOnClickListener(mTakePhotoListener);
			ImageView buttonPhotoPage2 = (ImageView) findViewById(R.id.buttonPhotoPage2);
			buttonPhotoPage2.setOnClickListener(mTakePhotoListener);
			button = (Button) findViewById(R.id.buttonMap);
			button.setOnClickListener(mMapListener);
			button = (Button) findViewById(R.id.buttonNote);
			button.setOnClickListener(mNewNoteListener);

			String name = Helper.getLoginName(this);
			TextView textUsername = (TextView) findViewById(R.id.textUsername);
			textUsername.setText(name);

			ImageView buttonNewNotePage3 = (ImageView) findViewById(R.id.buttonNewNotePage3);
			buttonNewNotePage3.setOnClickListener(mNewNoteListener);
			ImageView buttonCompass = (ImageView) findViewById(R.id.btnCompass);
			buttonCompass.setOnClickListener(mBtnCompassListener);

			// 设置字符阴影
			TextPaint tp = ((TextView) findViewById(R.id.textNophoto)).getPaint();
			tp.setShadowLayer(1, 1, 1, Color.DKGRAY);

			tp = ((TextView) findViewById(R.id.textNonote)).getPaint();
			tp.setShadowLayer(1, 1, 1, Color.DKGRAY);

			// Both reset so the first location and altitude broadcasts swap placeholders for data
			// views.
			lastLoc = 0;
			lastAlt = 0;

			// 设置接收服务反馈
			if (mIntentReceiver == null) {
				// Created once. It is unregistered and nulled in onDestroy, so it lives from
				// onCreate to onDestroy, paused time included.
				mIntentReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if ("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED".equals(action)) {
							Bundle bundle = intent.getExtras();
							if (bundle != null) {
								// An id of 0, like a broadcast with no extras, only marks a full
								// reload as pending. An id equal to the current trip patches the
								// story and title in place; other ids are ignored.
								long tid = bundle.getLong("id");
								if (tid == 0)
									refflag = true;
								else if ((curtrip != null) && (tid == curtrip.id)) {

									String story = bundle.getString("story");
									if (story != null) {
										noteAdapter.invalidateStory(story);
									}
									String title = bundle.getString("title");
									if (!TextUtils.isEmpty(title)) {
										curtrip.title = title;

										// 更新显示信息
										TextView tv = (TextView) findViewById(R.id.textTitlePage1);
										tv.setText(curtrip.title); // 旅行名称
										tv = (TextView) findViewById(R.id.textTitle2); // 旅行名称/时间显示
										tv.setText(curtrip.title); // 旅行名称/时间显示

										// 更新附属信息
										noteAdapter.ttitle = title;
										imageAdapter.ttitle = title;
									}
								}
							} else
								refflag = true;
							// 判断是否应刷新数据
							if (!isPaused) {
								// While paused the reload is deferred: refflag stays true and
								// onResume calls refresh.
								if (refflag)
									refresh();
							}
						} else if ("com.welnolin.android.eyotrip.data.UploadService.AUTO_SYCN_CHANGED".equals(action)) {
							// 自动同步状态通知
							ImageView button = (ImageView) findViewById(R.id.buttonSync);
							// The sync icon follows Helper.isAutoSync, and a toast reports when
							// syncing was turned off.
							if(button != null){
								if (Helper.isAutoSync(context))
									button.setImageResource(R.drawable.s001_sync_on);
								else {
									button.setImageResource(R.drawable.s001_sync);
									Toast.makeText(S000.this, "已关闭直播", Toast.LENGTH_LONG).show();
								}
							}
						} else if ("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_NOTE_STATUS_CHANGED"
								.equals(action)) {
							// 如果上传旅行的状态尚未跟踪,不管,在切换到图片列表时修正
							// 在此需要修正note中的按钮状态
							if (noteAdapter != null) {
								// Only ids above 0 update a note's upload state. If noteAdapter is
								// null the update is skipped.
								Bundle bundle = intent.getExtras();
								if (bundle != null) {
									long nid = bundle.getLong("id");
									int state = bundle.getInt("state");
									if (nid > 0) {
										noteAdapter.updateUploadState(nid, state);
									}
								}
							}
						} else if (MINI_THUMBNAIL_INVALIDATE.equals(action)) {
							// The file name in "fn" goes to both adapters, since a photo can
							// appear in the grid and in a note row.
							Bundle bundle = intent.getExtras();
							String fn = bundle.getString("fn");
							if (imageAdapter != null) {
								imageAdapter.invalidateThumb(fn);
							}
							if (noteAdapter != null) {
								noteAdapter.invalidateThumb(fn);
							}
						} else if ("com.welnolin.android.eyotrip.ShareUtility.SHARE_NOTE".equals(action)) {
							// 分享卡片显示处理
							if (noteAdapter != null) {
								Bundle bundle = intent.getExtras();
								long nid = bundle.getLong("id");
								int share = bundle.getInt("share");

								noteAdapter.updateShare(nid, share);
							}
						} else if ("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED".equals(action)) {
							Bundle bundle = intent.getExtras();
							int status = bundle.getInt("status");
							// isAccurate counts as true when absent. Only status 1 with an
							// accurate fix updates the display.
							boolean isacc = bundle.getBoolean("isAccurate", true);
							if ((status == 1) && isacc) {
								double lat = bundle.getDouble("lat");
								double lng = bundle.getDouble("lng");
								double alt = bundle.getDouble("alt");

								// This first-fix check must run before lastLoc is set below. Once
								// lastLoc is set, the placeholder is never swapped again.
								if ((cmode == 3) && (lastLoc == 0)) {
									LinearLayout c3 = (LinearLayout) S000.this.findViewById(R.id.cmode3);
									LinearLayout c3d = (LinearLayout) S000.this
											.findViewById(R.id.cmode3d);

									c3d.setVisibility(View.GONE);
									c3.setVisibility(View.VISIBLE);
								}

								TextView tlat = (TextView) S000.this.findViewById(R.id.valueLat);
								TextView tlng = (TextView) S000.this.findViewById(R.id.valueLng);

								tlat.setText(Helper.latToString(lat));
								tlng.setText(Helper.lngToString(lng));

								// Only altitudes above zero count as valid; others leave the
								// altitude text and lastAlt untouched.
								if (alt > 0) {
									if ((cmode == 4) && (lastAlt == 0)) {
										LinearLayout c4 = (LinearLayout) S000.this
												.findViewById(R.id.cmode4);
										LinearLayout c4d = (LinearLayout) S000.this
												.findViewById(R.id.cmode4d);

										c4d.setVisibility(View.GONE);
										c4.setVisibility(View.VISIBLE);
									}

									TextView tgd = (TextView) S000.this.findViewById(R.id.valueGD);
									tgd.setText(Helper.meterToString(alt));

								}
								// A new fix restarts the counter in the active mode, so modes 3
								// and 4 count from this fix. Mode 4 restarts only when this fix
								// carries an altitude.
								lastLoc = System.currentTimeMillis();
								if (alt > 0)
									lastAlt = lastLoc;
								if (cmode == 3)
									startTimeCount(lastLoc);
								else if ((cmode == 4) && (alt > 0))
									startTimeCount(lastAlt);

							}
						} else if ("com.welnolin.android.eyotrip.data.TripService.TRACK_STATUS_CHANGED".equals(action)) {
							Bundle bundle = intent.getExtras();
							if (bundle != null) {
								// The listener is detached while the checked state is set. A
								// change made in code would otherwise fire mTrackSWListener and
								// send a startTrack or stopTrack command back.
								isTrackStart = bundle.getBoolean("isStart", false);
								trackSW.setOnCheckedChangeListener(null);
								trackSW.setChecked(isTrackStart);
								trackSW.setOnCheckedChangeListener(mTrackSWListener);
								// trackSWEvent makes this enabling happen only on the first track
								// broadcast.
								if (!trackSWEvent) {
									trackSW.setEnabled(true);
									trackSWEvent = true;
								}
							}

						}
					}
				};
			}
			// Each action added here must match a branch in the receiver above.
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.AUTO_SYCN_CHANGED");
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_NOTE_STATUS_CHANGED");
			intentToReceiveFilter.addAction(MINI_THUMBNAIL_INVALIDATE);
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.ShareUtility.SHARE_NOTE");
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED");
			intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.TripService.TRACK_STATUS_CHANGED");
			// Registered before requestStatus is sent, so a reply broadcast can be caught.
			registerReceiver(mIntentReceiver, intentToReceiveFilter);

			// Asks TripService for its current state through the shared command action.
			Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
			Bundle bundle2 = new Bundle();
			bundle2.putString("cmd", "requestStatus");
			intent2.putExtras(bundle2);
			sendBroadcast(intent2);

			// The guide is shown while the "tip2" flag in the "user" preferences is false or
			// absent.
			if (!myPreferences.getBoolean("tip2", false)) {
				Guide g = new Guide(this, rootview);
				g.showGuide(1);
			}
			
			ImageView explore = (ImageView) findViewById(R.id.tabExplore);
			// Both tabs start their screens with FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an
			// existing instance forward instead of stacking a new one.
			explore.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S000.this, S301.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			RelativeLayout network = (RelativeLayout) findViewById(R.id.tabNetwork);
			network.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S000.this, S201.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			
			ImageView buttonTripList = (ImageView) findViewById(R.id.buttonTripList);
			buttonTripList.setOnClickListener(mTripListListener);
			ImageView buttonSetting = (ImageView) findViewById(R.id.buttonSetting);
			buttonSetting.setOnClickListener(mSettingListener);
			
			ImageView buttonFinish = (ImageView) findViewById(R.id.buttonFinish);
			buttonFinish.setOnClickListener(mStopListener);
			TextView txtTitle = (TextView) findViewById(R.id.textTitlePage1);
			txtTitle.setOnClickListener(mRenameListener);
			TextView txtTitle2 = (TextView) findViewById(R.id.textTitle2);
			txtTitle2.setOnClickListener(mRenameListener);

			ImageView addl = (ImageView) findViewById(R.id.s001_company_addl);
			addl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S000.this, S015.class);
					Bundle bundle = new Bundle();
					// Request 150 rebuilds the companion panel when S015 returns OK.
					bundle.putLong("tid", curtrip.id);
					intent.putExtras(bundle);
					startActivityForResult(intent, 150);
				}
			});

			ImageView buttonSync = (ImageView) findViewById(R.id.buttonSync);
			buttonSync.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
					long uid = myPreferences.getLong("id", 0);
					// Auto-sync toggling is offered only to a logged-in user, with a stored id
					// above 0.
					if ((uid > 0)) {
						HttpAdapter.autoSync(S000.this, curtrip);
					}
				}
			});

			// Fills titles, compass, sync icon, photo grid, note list and companion panel for
			// curtrip. It also puts the readout back in mode 1.
			initView1(1);

			// 公司界面相关
			RelativeLayout comp = (RelativeLayout) findViewById(R.id.s001_compass_layout);
			// company_state starts at -1, so the compass area starts hidden. Fold sets 1 (compass
			// shown, companions collapsed); expand sets 0 (compass faded out).
			if (company_state <= 0)
				comp.setVisibility(View.GONE);
			else
				comp.setVisibility(View.VISIBLE);

			ImageView companyFold = (ImageView) findViewById(R.id.s001_company_fld);
			// The fold icon collapses the companion list and brings the compass back, through
			// state 1.
			companyFold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					company_state = 1;
					initView1Company();
				}
			});
			ImageView companyExpand = (ImageView) findViewById(R.id.s001_company_exp);
			// The expand icon shows the companion grid and fades the compass out, through state 0.
			companyExpand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					company_state = 0;
					initView1Company();
				}
			});

			TextView companyTip = (TextView) findViewById(R.id.s001_company_tip);
			companyTip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(S000.this);
					builder.setMessage("添加同行好友后可以在旅行结束上传游记后自动通过邮件分享给他们，免去逐一通知互发照片的麻烦。");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("确定", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			// With "transtoS006", S006 is opened for request 60, forwarding an "uploadDone" trip
			// id when it is above 0.
			if (getIntent().getBooleanExtra("transtoS006", false)) {
				
				Intent intent3 = new Intent(this, S006.class);
				long tid = getIntent().getLongExtra("uploadDone", 0);
				if (tid > 0) {
					intent3.putExtra("uploadDone", tid);
				}
				startActivityForResult(intent3, 60);
			}

		} catch (Exception e) {
			// A failure anywhere in setup ends here: the exception is turned into an error log for
			// S010 and this screen closes.
			Intent intent = new Intent(this, S010.class);
			intent.putExtra("error", UEHandler.toErrorLog(softApplication, e));
			intent.putExtra("by", "error.log");
			startActivity(intent);
			finish();
		}

	}

	/**
	 * Shows the badge if any of the three unread counts is above zero, each read as 0 when
	 * missing.
	 */
	private void updateNewTip(){
		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		int nc = myPreferences.getInt("newCmt", 0);
		int nf = myPreferences.getInt("newFan", 0);
		int na = myPreferences.getInt("newAct", 0);
		
		ImageView newTip = (ImageView) findViewById(R.id.newTip);
		if((nc > 0) || (nf > 0) || (na > 0))
			newTip.setVisibility(View.VISIBLE);
		else
			newTip.setVisibility(View.GONE);
	}
	
	/**
	 * Checking the box warns when GPS is off, sends startTrack for curtrip, shows the waiting
	 * texts and names the location source. Unchecking sends stopTrack. Changes made in code are
	 * kept away from this listener by the receiver.
	 */
	private CompoundButton.OnCheckedChangeListener mTrackSWListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {

				// 判别并显示是否要提示GPS未开启
				LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(S000.this);
				String provider = prefs.getString("provider", "3");
				// The "provider" preference defaults to "3". Only values "3" and "1" lead to the
				// GPS check.
				if(provider.equals("3") || provider.equals("1")){
					boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (!enabled) {
						AlertDialog.Builder builder = new AlertDialog.Builder(S000.this);
						builder.setMessage("检测到系统GPS定位开关未开启，请修改系统定位设置");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});
						builder.setNegativeButton("跳过", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				
				// 启动路线追踪                    
				Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
				// The command carries the current trip id under "tid".
				Bundle bundle2 = new Bundle();
				bundle2.putString("cmd", "startTrack");
				bundle2.putLong("tid", curtrip.id);
				intent2.putExtras(bundle2);
				sendBroadcast(intent2);

				// 启动GPS定位
				TextView no1 = (TextView) findViewById(R.id.textWZno1);
				// The second wording of each placeholder is shown once tracking starts, for
				// position and for altitude alike.
				TextView no2 = (TextView) findViewById(R.id.textWZno2);
				no1.setVisibility(View.GONE);
				no2.setVisibility(View.VISIBLE);
				no1 = (TextView) findViewById(R.id.textGDno1);
				no2 = (TextView) findViewById(R.id.textGDno2);
				no1.setVisibility(View.GONE);
				no2.setVisibility(View.VISIBLE);

				// The provider value's index in provider_value picks the matching label in
				// provider_short, so the two arrays must stay in the same order.
				String[] provider_list = getResources().getStringArray(R.array.provider_value);
				int i = 0;
				for (i = 0; i < provider_list.length; i++) {
					if (provider.equals(provider_list[i]))
						break;
				}
				String[] provider_str = getResources().getStringArray(R.array.provider_short);

				Toast.makeText(S000.this, "开始记录路线：" + provider_str[i], Toast.LENGTH_LONG).show();

				// The camera tip dialog appears until the user ticks its checkbox and confirms,
				// which stores cameraTip in the "logger" preferences. After that only a toast is
				// shown.
				SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
				if (!myPreferences.getBoolean("cameraTip", false)) {
					// 弹出相机时间提示窗口
					View DialogView = LayoutInflater.from(S000.this).inflate(R.layout.camera_tip, null);

					AlertDialog dlg = new AlertDialog.Builder(S000.this).setTitle("使用提示")
							.setView(DialogView)
							// 设置自定义的XML界面
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// 取设置并保存

									CheckBox c = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.checkBox1);

									// Confirming without the tick leaves cameraTip unset, so the
									// dialog comes back next time.
									if (c.isChecked()) {
										SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
										SharedPreferences.Editor editor = myPreferences.edit();
										editor.putBoolean("cameraTip", true);
										editor.commit();
									}
								}
							}).create();
					dlg.show();
				} else
					Toast.makeText(S000.this, "请校对相机的时间使之与手机一致", Toast.LENGTH_LONG).show();
			} else {
				// 停止记录路线                    
				Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
				// stopTrack carries no trip id.
				Bundle bundle2 = new Bundle();
				bundle2.putString("cmd", "stopTrack");
				intent2.putExtras(bundle2);
				sendBroadcast(intent2);

				Toast.makeText(S000.this, "路线记录已停止", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * need2Exit is reset to false in onCreate. Once set, any later start or resume closes this
	 * screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (softApplication.need2Exit())
			finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (softApplication.need2Exit())
			finish();
		else {
			// onPause hides both lists, so they are shown again here.
			ListView listview = (ListView) findViewById(R.id.noteList);
			listview.setVisibility(View.VISIBLE);
			GridView gridview = (GridView) findViewById(R.id.photoList);
			gridview.setVisibility(View.VISIBLE);

			// Runs a reload deferred by the receiver while the activity was paused.
			if (refflag)
				refresh();

			// 启动指南针		
			startCompass();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 清除服务反馈通知
		if (mIntentReceiver != null) {
			// Nulling the field pairs with the single registration in onCreate.
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		// Cancels any running Timer so it stops posting ticks to MyHandler.
		stopTimeCount();
		System.gc();
	}

	/**
	 * Set by the receiver when trip data changed, cleared only by refresh.
	 */
	private boolean refflag;

	/**
	 * Reloads both adapters and reevaluates both empty-state labels. Both adapters must be
	 * non-null.
	 */
	private void refresh() {
		imageAdapter.initdata();
		initView1NoPhoto(); // no photo
		noteAdapter.initdata();
		initView1NoNote(); // no note
		refflag = false;
	}

	/**
	 * Both lists are hidden and the sensor listener removed while paused. onResume restores both.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		ListView listview = (ListView) findViewById(R.id.noteList);
		listview.setVisibility(View.GONE);
		GridView gridview = (GridView) findViewById(R.id.photoList);
		gridview.setVisibility(View.GONE);

		// 关闭指南针
		stopCompass();
	}

	/**
	 * Draws the needle at the last stored rotation, then registers for orientation events at UI
	 * rate. Skipped on the emulator.
	 */
	private void startCompass() {
		if (!isEmulator()) {
			Bitmap mBitQQ2 = Bitmap.createBitmap(mBitQQ, 0, 0, BitQQwidth, BitQQheight, mMatrix, true);
			imageCompass = (ImageView) findViewById(R.id.imageCompass);
			imageCompass.setImageBitmap(mBitQQ2);

			// Events then arrive in mSensorListener until stopCompass unregisters it.
			mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Uses the same emulator test as startCompass, so registration and unregistration stay paired.
	 */
	private void stopCompass() {
		if (!isEmulator()) {
			// 注销监听器
			mSensorManager.unregisterListener(mSensorListener);
		}
	}

	/**
	 * True only when Build.MODEL is exactly "sdk" or "google_sdk".
	 */
	public static boolean isEmulator() {
		return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
	}

	private Toast toast;

	private long lastBackPressTime = 0;

	/**
	 * Only the first back event counts; auto-repeats fall through to return false. Off screen 1,
	 * back snaps to screen 1. On screen 1, a second press within 4000 ms finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// layout is null only if onCreate failed before building it.
			if ((layout != null) && (1 != layout.currentScreen())) {
				layout.snapToScreen(1);
			} else {
				// Example: a press at 10000 ms sets the time. A press at 12500 finds 10000 not
				// below 8500 and finishes; a press at 15000 finds 10000 below 11000 and shows the
				// toast again.
				if (lastBackPressTime < (System.currentTimeMillis() - 4000)) {
					toast = Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_LONG);
					toast.show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					if (toast != null)
						toast.cancel();
					finish();
					// Returning false leaves the key event unconsumed after finishing.
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * S005 gets mode 1 and the grid's current photo list, serialized from imageAdapter.data.
	 */
	private View.OnClickListener mTakePhotoListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(S000.this, S005.class);
			Bundle bundle = new Bundle();
			bundle.putString("basePath", basePath);
			bundle.putInt("mode", 1);
			bundle.putLong("tid", curtrip.id);
			bundle.putString("ttitle", curtrip.title);
			bundle.putSerializable("photolist", imageAdapter.data);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * mapEngine defaults to 1. If the Google Maps class cannot be loaded, the choice falls back to
	 * 2. Engine 1 opens S007 and any other value opens S012.
	 */
	private View.OnClickListener mMapListener = new View.OnClickListener() {
		public void onClick(View v) {
			int dflt = getSharedPreferences("logger", MODE_PRIVATE).getInt("mapEngine", 1);
			if (dflt == 1) {
				// Class.forName throws ClassNotFoundException when the library is absent, which
				// the Exception catch turns into the fallback.
				try {
					Class.forName("com.google.android.maps.MapActivity");
				} catch (Exception e) {
					dflt = 2;
				}
			}

			Intent intent = new Intent(S000.this, dflt == 1 ? S007.class : S012.class);
			Bundle bundle = new Bundle();
			bundle.putString("basePath", basePath);
			bundle.putLong("tid", curtrip.id);
			bundle.putString("ttitle", curtrip.title);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Request 30 lets a returned note be shared to Weibo in onActivityResult.
	 */
	private View.OnClickListener mNewNoteListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(S000.this, S003.class);
			Bundle bundle = new Bundle();
			bundle.putString("basePath", basePath);
			bundle.putLong("tid", curtrip.id);
			bundle.putString("ttitle", curtrip.title);
			intent.putExtras(bundle);
			startActivityForResult(intent, 30);
		}
	};

	/**
	 * Request 60 carries stop, resume and delete choices back to onActivityResult.
	 */
	private View.OnClickListener mTripListListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(S000.this, S006.class);
			startActivityForResult(intent, 60);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit); //添加动画
		}
	};
	
	private View.OnClickListener mSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(S000.this, S008.class);

			startActivityForResult(intent, 999);

		}
	};

	/**
	 * Each press hides all six mode panels and shows one, cycling 1, 2, 3, 4 and back to 1. Modes
	 * 3 and 4 show a data panel only when tracking is on and a fix exists; otherwise they show the
	 * placeholder worded for tracking on or off.
	 */
	private View.OnClickListener mBtnCompassListener = new View.OnClickListener() {
		public void onClick(View view) {
			LinearLayout c1 = (LinearLayout) findViewById(R.id.cmode1);
			LinearLayout c2 = (LinearLayout) findViewById(R.id.cmode2);
			LinearLayout c3 = (LinearLayout) findViewById(R.id.cmode3);
			LinearLayout c3d = (LinearLayout) findViewById(R.id.cmode3d);
			LinearLayout c4 = (LinearLayout) findViewById(R.id.cmode4);
			LinearLayout c4d = (LinearLayout) findViewById(R.id.cmode4d);

			c1.setVisibility(View.GONE);
			c2.setVisibility(View.GONE);
			c3.setVisibility(View.GONE);
			c3d.setVisibility(View.GONE);
			c4.setVisibility(View.GONE);
			c4d.setVisibility(View.GONE);

			// 依次切换计时模式 1 -> 2 -> 3 -> 4 -> 1
			if (cmode == 1) {
				// Mode 2 counts from the trip's start string curtrip.st, parsed in startTimeCount.
				cmode = 2;
				startTimeCount(curtrip.st);
				c2.setVisibility(View.VISIBLE);
			} else if (cmode == 2) {
				stopTimeCount();
				cmode = 3;
				try {
					// Tracking without a fix yet shows the second wording; tracking off shows the
					// first.
					if (isTrackStart) {
						if (lastLoc == 0) {
							TextView no1 = (TextView) findViewById(R.id.textWZno1);
							TextView no2 = (TextView) findViewById(R.id.textWZno2);
							no1.setVisibility(View.GONE);
							no2.setVisibility(View.VISIBLE);
							c3d.setVisibility(View.VISIBLE);
						} else {
							startTimeCount(lastLoc);
							c3.setVisibility(View.VISIBLE);
						}
					} else {
						TextView no1 = (TextView) findViewById(R.id.textWZno1);
						TextView no2 = (TextView) findViewById(R.id.textWZno2);
						no2.setVisibility(View.GONE);
						no1.setVisibility(View.VISIBLE);
						c3d.setVisibility(View.VISIBLE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (cmode == 3) {
				// The previous mode's timer is stopped before switching, since a tick for an old
				// mode would be dropped anyway.
				stopTimeCount();
				cmode = 4;
				try {

					if (isTrackStart) {
						if (lastAlt == 0) {
							TextView no1 = (TextView) findViewById(R.id.textGDno1);
							TextView no2 = (TextView) findViewById(R.id.textGDno2);
							no1.setVisibility(View.GONE);
							no2.setVisibility(View.VISIBLE);
							c4d.setVisibility(View.VISIBLE);
						} else {
							startTimeCount(lastAlt);
							c4.setVisibility(View.VISIBLE);
						}
					} else {
						TextView no1 = (TextView) findViewById(R.id.textGDno1);
						TextView no2 = (TextView) findViewById(R.id.textGDno2);
						no2.setVisibility(View.GONE);
						no1.setVisibility(View.VISIBLE);
						c4d.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (cmode == 4) {
				// Mode 1 needs no timer, because the sensor listener writes the direction text
				// itself.
				stopTimeCount();
				cmode = 1;
				c1.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Request 140 stops the trip in onActivityResult when S014 returns OK.
	 */
	private View.OnClickListener mStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(S000.this, S014.class);
			Bundle bundle = new Bundle();
			bundle.putLong("tid", curtrip.id);
			intent.putExtras(bundle);
			startActivityForResult(intent, 140);
		}
	};

	/**
	 * Opens a dialog prefilled with the current title. On confirm the title is shortened, renamed
	 * in the database, mirrored to labels and adapters, and the trip's photo folder is renamed to
	 * match.
	 */
	private View.OnClickListener mRenameListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 弹出修改窗口
			View DialogView = LayoutInflater.from(S000.this).inflate(R.layout.rename_diag, null);
			EditText et = (EditText) DialogView.findViewById(R.id.newname);
			et.setText(curtrip.title);
			// Puts the cursor after the last character of the old title.
			et.setSelection(curtrip.title.length());

			AlertDialog dlg = new AlertDialog.Builder(S000.this).setTitle("修改旅行标题").setView(DialogView)
					// 设置自定义的XML界面
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 取设置并保存
							EditText et = (EditText) ((AlertDialog) dialog).findViewById(R.id.newname);
							String tit = et.getText().toString();
							// Empty input is ignored, as is a title equal to the current one after
							// shortening.
							if (tit != null && tit.length() > 0) {
								// Helper.cutQuanJiaoString limits the title with 36 as its bound
								// before any comparison or write.
								tit = Helper.cutQuanJiaoString(tit, 36);
								if (!tit.equals(curtrip.title)) {
									// The folder rename and media scan run only if the database
									// rename returns true.
									DBAdapter dba = new DBAdapter(getApplicationContext());
									dba.open();
									dba.beginTransaction();
									try {
										if (dba.renameTrip(curtrip.id, tit)) {
											dba.commit();

											// 更新文件目录信息
											String oldtitle = curtrip.title;
											// oldtitle is kept because both the folder rename and
											// the media scan need the old path.
											curtrip.title = tit;

											// 更新显示信息
											TextView tv = (TextView) findViewById(R.id.textTitlePage1);
											tv.setText(curtrip.title); // 旅行名称
											tv = (TextView) findViewById(R.id.textTitle2); // 旅行名称/时间显示
											tv.setText(curtrip.title); // 旅行名称/时间显示

											// 更新附属信息
											noteAdapter.ttitle = tit;
											imageAdapter.ttitle = tit;

											// 更新文件路径
											File oldFile = new File(basePath + curtrip.id + File.separator + oldtitle
													+ File.separator);
											// Photos live under basePath + trip id + title. With
											// id 12, "Old" becomes "New" by renaming the 12/Old
											// folder to 12/New.
											File newFile = new File(basePath + curtrip.id + File.separator
													+ curtrip.title + File.separator);
											// If no folder exists under the old title, an empty
											// one is made under the new title instead.
											if (FileAdapter.hasFile(basePath + curtrip.id + File.separator + oldtitle
													+ File.separator))
												oldFile.renameTo(newFile);
											else
												newFile.mkdirs();
											// 更新媒体库
											if (imageAdapter.getCount() > 0) {
												// Both the old and new path of each photo are
												// scanned so the media store can update its entries.
												// For example 12/Old/a.jpg and 12/New/a.jpg.
												ArrayList<String> files = new ArrayList<String>();
												for (int i = 0; i < imageAdapter.getCount(); i++) {
													DBAdapter.NoteData nd = (DBAdapter.NoteData) imageAdapter.getItem(i);
													files.add(basePath + curtrip.id + File.separator + oldtitle
															+ File.separator + nd.photo);
													files.add(basePath + curtrip.id + File.separator + curtrip.title
															+ File.separator + nd.photo);
												}
												MediaScannerWrapper mMediaScanner = new MediaScannerWrapper(
														S000.this, files, "image/*");
												mMediaScanner.scan();												
											}
										}
									} catch (Exception e) {
										Toast.makeText(S000.this,
												"mRenameListener Exception:" + e.getMessage(), Toast.LENGTH_LONG)
												.show();
									}
									dba.endTransaction();
									dba.close();
								}
							}
						}
					}).setNegativeButton("取消", null).create();
			dlg.show();
		}
	};

	/**
	 * Needs a non-null curtrip. Called from onCreate and after another trip is resumed; photo and
	 * note adapters are built only when null, so a resumed trip gets fresh ones.
	 */
	private void initView1(int page) {
		// 更新显示内容行程名称/时间显示
		TextView tv = (TextView) findViewById(R.id.textTitlePage1);
		tv.setText(curtrip.title); // 旅行名称
		tv = (TextView) findViewById(R.id.textTitle2); // 旅行名称/时间显示
		tv.setText(curtrip.title); // 旅行名称/时间显示

		// onResume also calls startCompass, so the listener is registered from both paths.
		startCompass();

		ImageView buttonSync = (ImageView) findViewById(R.id.buttonSync);
		if (Helper.isAutoSync(this)) {
			buttonSync.setImageResource(R.drawable.s001_sync_on);
		} else {
			buttonSync.setImageResource(R.drawable.s001_sync);
		}

		// The photo grid, note list and companion panel each read curtrip.
		initView1PL();
		initView1NL();
		initView1Company();
		// 停止计时
		cmode = 1;
		// The readout always returns to mode 1 with no timer running, whatever mode the previous
		// trip was in.
		stopTimeCount();
		LinearLayout c1 = (LinearLayout) findViewById(R.id.cmode1);
		LinearLayout c2 = (LinearLayout) findViewById(R.id.cmode2);
		LinearLayout c3 = (LinearLayout) findViewById(R.id.cmode3);
		LinearLayout c3d = (LinearLayout) findViewById(R.id.cmode3d);
		LinearLayout c4 = (LinearLayout) findViewById(R.id.cmode4);
		LinearLayout c4d = (LinearLayout) findViewById(R.id.cmode4d);

		c2.setVisibility(View.GONE);
		c3.setVisibility(View.GONE);
		c3d.setVisibility(View.GONE);
		c4.setVisibility(View.GONE);
		c4d.setVisibility(View.GONE);

		c1.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the column width and spacing so three columns and two gaps fill the screen width
	 * exactly, then loads the photo grid for curtrip.
	 */
	private void initView1PL() {
		GridView gridview = (GridView) findViewById(R.id.photoList);

		// 获取各项系统参数
		int w = getWindowManager().getDefaultDisplay().getWidth();
		// Width 480 (remainder 0) gives columns of 158 and spacing 3: 474 + 6. Width 481 gives 159
		// and 2: 477 + 4. Width 482 gives 160 and 1: 480 + 2.
		int p = 1;
		switch (w % 3) {
			case 0:
				w = w / 3 - 2;
				p = 3;
				break;
			case 1:
				p = 2;
				w = (w - 4) / 3;
				break;
			case 2:
				w = (w - 2) / 3;
				p = 1;
				break;
		}
		gridview.setHorizontalSpacing(p);
		gridview.setVerticalSpacing(p);
		gridview.setColumnWidth(w);

		// The adapter is reused across calls and rebuilt only after onActivityResult nulls it for
		// a stopped trip.
		if (imageAdapter == null)
			imageAdapter = new ImageAdapter(this, curtrip.id, curtrip.title, basePath);
		imageAdapter.initdata();
		gridview.setAdapter(imageAdapter);

		initView1NoPhoto(); // no photo
	}

	/**
	 * The "no photo" label shows when the grid adapter has no items. The label is left as is when
	 * the adapter is null.
	 */
	private void initView1NoPhoto() {
		TextView tvn = (TextView) findViewById(R.id.textNophoto);
		if ((tvn != null) && (imageAdapter != null))
			if (imageAdapter.getCount() > 0)
				tvn.setVisibility(View.GONE);
			else
				tvn.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the note list for curtrip and sets up the long-press menu. A long press saves its
	 * position in tempPos for the menu callbacks.
	 */
	private void initView1NL() {
		ListView listview = (ListView) findViewById(R.id.noteList);

		if (noteAdapter == null)
			noteAdapter = new NoteAdapter(this, curtrip.id, curtrip.title, basePath, curtrip.story);
		noteAdapter.initdata();
		listview.setItemsCanFocus(false);
		listview.setAdapter(noteAdapter);

		// 设置事件响应
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// A long press at position 0 is consumed but opens no menu.
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				tempPos = arg2;
				if (arg2 > 0) {
					ListView listview = (ListView) findViewById(R.id.noteList);
					listview.showContextMenu();
				}
				return true;
			}
		});

		// The map item needs both lat and lng non-zero; the photo item needs a non-empty photo
		// name. Share, edit and delete always appear. Item ids 0 to 4 are handled in
		// onContextItemSelected.
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				DBAdapter.NoteData nd = noteAdapter.getItem(tempPos);
				if ((nd != null) && (nd.lat != 0) && (nd.lng != 0))
					menu.add(0, 0, 0, "在地图上显示");
				if ((nd != null) && (nd.photo != null) && (nd.photo.length() > 0))
					menu.add(0, 1, 0, "查看照片");
				menu.add(0, 2, 0, "分享");
				menu.add(0, 3, 0, "编辑");
				menu.add(0, 4, 0, "删除");
			}
		});

		initView1NoNote();
	}

	private void initView1NoNote() {
		TextView tvn = (TextView) findViewById(R.id.textNonote);
		// A count of 1 or less shows the "no note" label. For the photo grid the test is count 0.
		if ((tvn != null) && (noteAdapter != null))
			if (noteAdapter.getCount() > 1)
				tvn.setVisibility(View.GONE);
			else
				tvn.setVisibility(View.VISIBLE);
	}

	/**
	 * The note is looked up again by tempPos. Every branch checks it for null before use.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		DBAdapter.NoteData nd = noteAdapter.getItem(tempPos);

		switch (item.getItemId()) {
			case 0:
				// 跳转地图
				if (nd != null) {
					if ((nd.lat != 0) && (nd.lng != 0)) {
						// Uses the same engine choice and fallback as the map button, adding the
						// note id so the map can target it.
						int dflt = getSharedPreferences("logger", MODE_PRIVATE).getInt("mapEngine", 1);
						if (dflt == 1) {
							try {
								Class.forName("com.google.android.maps.MapActivity");
							} catch (Exception e) {
								dflt = 2;
							}
						}

						Intent intent = new Intent(S000.this, dflt == 1 ? S007.class
								: S012.class);
						Bundle bundle = new Bundle();
						bundle.putString("basePath", basePath);
						bundle.putLong("tid", nd.tid);
						bundle.putString("ttitle", curtrip.title);
						bundle.putLong("id", nd.id);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Toast.makeText(this, "没有地理位置信息", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 1:
				// 跳转看照片
				if ((nd != null) && (nd.photo != null) && (nd.photo.length() > 0)) {
					Intent intent = new Intent(S000.this, S005.class);
					Bundle bundle = new Bundle();
					// The photo path follows the same layout as the rename: basePath, trip id,
					// current title, then file name. Mode 3 is passed to S005.
					bundle.putString("path", basePath + nd.tid + File.separator + curtrip.title + File.separator
							+ nd.photo);
					bundle.putString("basePath", basePath);
					bundle.putInt("mode", 3);
					bundle.putLong("tid", nd.tid);
					bundle.putString("ttitle", curtrip.title);
					bundle.putLong("id", nd.id);
					bundle.putSerializable("photolist", imageAdapter.data);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			case 2:
				// 跳转分享
				if (nd != null) {
					ShareMenu shareMenu = new ShareMenu(this, nd, curtrip.title);
					shareMenu.show();
				}
				break;
			// Editing reuses S003 with the note's fields and request 30, like a new note.
			case 3:
				if (nd != null) {
					Intent intent = new Intent(S000.this, S003.class);
					Bundle bundle = new Bundle();
					bundle.putString("basePath", basePath);
					bundle.putLong("tid", nd.tid);
					bundle.putString("ttitle", curtrip.title);
					bundle.putLong("id", nd.id);
					bundle.putString("photo", nd.photo);
					bundle.putString("content", nd.content);
					bundle.putDouble("lat", nd.lat);
					bundle.putDouble("lng", nd.lng);
					intent.putExtras(bundle);
					startActivityForResult(intent, 30);
				}
				break;
			// The delete needs a confirmation first.
			case 4:
				if (nd != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(S000.this);
					builder.setTitle("是否删除本条微游记");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean success = false;
							// Read again at confirm time, so the delete targets whatever sits at
							// tempPos when confirmed.
							DBAdapter.NoteData nd = noteAdapter.getItem(tempPos);
							if (nd != null) {
								DBAdapter dba = new DBAdapter(getApplicationContext());
								dba.open();
								dba.beginTransaction();
								try {
									if (dba.delNote(nd.id)) {
										dba.commit();
										success = true;
									}
								} catch (Exception e) {
									Toast.makeText(S000.this, "数据库异常", Toast.LENGTH_SHORT).show();
								}
								dba.endTransaction();
								dba.close();
								if (success) {
									// The note row is removed only after the database delete is
									// committed.
									noteAdapter.remove(nd.id);
									initView1NoNote();
									// A note with a photo also loses its file, and its grid entry
									// is removed by note id.
									if ((nd.photo != null) && (nd.photo.length() > 0)) {
										FileAdapter.deleteFile(basePath + nd.tid + File.separator + curtrip.title
												+ File.separator + nd.photo);
										if (imageAdapter != null)
											imageAdapter.remove(nd.id);
										initView1NoPhoto();
									}
									Toast.makeText(S000.this, "已删除", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Request codes: 30 note editor, 60 trip list, 140 stop screen, 150 companion editor, 403
	 * login.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 30) {
			// 新笔记或者编辑笔记返回
			if (resultCode == RESULT_OK) {
				DBAdapter.NoteData shareMe;
				String ttitle;
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// When the editor asks for a Weibo share, the note object and title it
					// returned are sent through ShareMenu.
					if (bundle.getBoolean("sinawb", false)) {
						shareMe = (DBAdapter.NoteData) bundle.getSerializable("nd");
						ttitle = bundle.getString("title");
						ShareMenu shareMenu = new ShareMenu(this, shareMe, ttitle);
						shareMenu.sendSinawb();
					}
				}
			}
		} else if (requestCode == 60) {
			// 结束当前行程选择
			if (resultCode == RESULT_OK) {
				// Extras default to -1 when absent. The result from S006 must carry extras, since
				// the bundle is used without a null check.
				Bundle bundle = data.getExtras();
				int stop = bundle.getInt("stop", -1);
				long resume = bundle.getLong("resume", -1);
				long delete = bundle.getLong("delete", -1);
				// The current trip is stopped when stop > 0, when a different trip is resumed, or
				// when the current trip is deleted. With curtrip id 5: resume 5 changes nothing;
				// resume 7 stops 5 and starts 7; delete 5 stops 5, then deletes it.
				if ((stop > 0) || ((curtrip != null) && (((resume > 0) && (resume != curtrip.id)) || ((delete > 0) && (delete == curtrip
						.id))))) {
					// 停止当前行程
					boolean ok = false;
					DBAdapter dba = new DBAdapter(getApplicationContext());
					dba.open();
					dba.beginTransaction();
					// ok turns true whenever stopTrip does not throw, even if it returns false and
					// nothing was committed.
					try {
						if (dba.stopTrip(curtrip.id)) {
							dba.commit();
						}
						// Reaching this point means no exception was thrown, so curtrip and the
						// adapters are cleared below.
						ok = true;
					} catch (Exception e) {
						Toast.makeText(this, "结束旅行处理异常", Toast.LENGTH_SHORT).show();
					}
					dba.endTransaction();

					if (ok) {
						// 处理自动上传
						if (stop > 0) {
							// With "upload", a trip whose av is 0 or below takes av from the
							// result (default 1) and starts a new upload; otherwise it starts an
							// update.
							if (bundle.getBoolean("upload", false)) {
								if (curtrip.id > 0) {
									DBAdapter.TripData td = dba.getTrip(curtrip.id);
									if (td != null) {
										// av 需要重新传递
										if (td.av <= 0) {
											// The av is written to the in-memory record only, then
											// passed to the upload call.
											td.av = bundle.getInt("av", 1);
											HttpAdapter.uploadStartSub(this, td, 0);
										} else {
											HttpAdapter.updateStartSub(this, td, 0);
										}
									}
								}
							} else {
								// Without upload, the upload tip is set to 2 unless the trip has
								// upload state 3 and no pending update.
								DBAdapter.TripData td = dba.getTrip(curtrip.id);
								// Example: upload 3 with update 0 is left alone; upload 3 with
								// update 1 gets tip 2.
								if ((td != null) && ((td.upload != 3) || (td.update > 0))) {
									// 申请审核为默认选项
									dba.setTripUploadTip(curtrip.id, 2);
								}
							}
						}
						// Clearing both adapters makes initView1 build new ones for whichever trip
						// comes next.
						curtrip = null;
						imageAdapter = null;
						noteAdapter = null;
					}
					dba.close();

				}

				// A resume starts the chosen trip only if curtrip is null, either because it was
				// just stopped or was never set. The trip must exist and have run == 0.
				if (resume > 0) {
					if (curtrip == null) {
						boolean success = false;
						DBAdapter dba = new DBAdapter(getApplicationContext());
						dba.open();
						dba.beginTransaction();
						try {
							DBAdapter.TripData td = dba.getTrip(resume);
							// startTrip and the run check happen inside one transaction, committed
							// only when startTrip returns true.
							if ((td != null) && (td.run == 0)) {
								if (dba.startTrip(resume)) {
									// 记录为（正在）当前行的状态
									dba.commit();
									success = true;
									td.run = 1;
									curtrip = td;
								}
							}
						} catch (Exception e) {
							Toast.makeText(this, "mResumeListener Exception", Toast.LENGTH_SHORT).show();
						}
						dba.endTransaction();
						dba.close();
						if (success) {
							// The in-memory run is set to 1 to match the database. The views are
							// then rebuilt for the new trip.
							initView1(1);
							// 启动轨迹记录
							if (isTrackStart) {
								// Tracking that was on continues on the resumed trip: "force" is
								// set and the new id goes with startTrack.
								Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
								Bundle bundle2 = new Bundle();
								bundle2.putString("cmd", "startTrack");
								bundle2.putBoolean("force", true);
								bundle2.putLong("tid", resume);
								intent2.putExtras(bundle2);
								sendBroadcast(intent2);

								// 启动GPS定位
								TextView no1 = (TextView) findViewById(R.id.textWZno1);
								TextView no2 = (TextView) findViewById(R.id.textWZno2);
								no1.setVisibility(View.GONE);
								no2.setVisibility(View.VISIBLE);
								no1 = (TextView) findViewById(R.id.textGDno1);
								no2 = (TextView) findViewById(R.id.textGDno2);
								no1.setVisibility(View.GONE);
								no2.setVisibility(View.VISIBLE);
							}
						}
					}
				} else if (delete > 0) {
					// A delete removes the trip row in its own transaction; the folder basePath +
					// id goes only if the row was deleted.
					boolean success = false;
					DBAdapter dba = new DBAdapter(getApplicationContext());
					dba.open();
					dba.beginTransaction();
					try {
						if (dba.delTrip(delete)) {
							dba.commit();
							success = true;
						}
					} catch (Exception e) {
						Toast.makeText(this, "deleteTrip Exception", Toast.LENGTH_SHORT).show();
					}
					dba.endTransaction();
					dba.close();
					if (success) {
						// 删除对应内存到文件夹
						FileAdapter.deleteFolder(basePath + delete);
						// The folder removed is the whole trip folder, photos and portraits
						// included.
						Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
					}
				}
				// Stopping hides the service and returns to S001, closing this screen. Otherwise a
				// positive "refresh" extra reloads the lists.
				if (stop > 0) {

					// 停止旅行服务
					Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
					Bundle bundle2 = new Bundle();
					bundle2.putString("cmd", "hide");
					intent2.putExtras(bundle2);
					sendBroadcast(intent2);
					Toast.makeText(this, R.string.trip_service_stopped, Toast.LENGTH_SHORT).show();

					// 返回主界面
					Intent intent1 = new Intent(this, S001.class);
					startActivity(intent1);
					finish();
				} else {
					// Reloading needs both adapters non-null.
					if (bundle.getInt("refresh", -1) > 0)
						refresh();
				}
			}
		} else if (requestCode == 140) {
			//完成旅行返回
			if (resultCode == RESULT_OK) {
				// Follows the stop path of request 60, but always hides the service and leaves.
				// transto6 is set only when an upload or update was started.
				Bundle bundle = data.getExtras();
				// 停止当前行程
				boolean ok = false;
				DBAdapter dba = new DBAdapter(getApplicationContext());
				dba.open();
				dba.beginTransaction();
				try {
					// curtrip must still be set here, since its id is read before any check.
					if (dba.stopTrip(curtrip.id)) {
						dba.commit();
					}
					ok = true;
				} catch (Exception e) {
					Toast.makeText(this, "结束旅行处理异常", Toast.LENGTH_SHORT).show();
				}
				dba.endTransaction();

				// 上传后是否转到S006
				boolean transto6 = false;
				// As with request 60, ok only means stopTrip did not throw.
				if (ok) {
					// 处理自动上传
					if (bundle.getBoolean("upload", false)) {
						if (curtrip.id > 0) {
							DBAdapter.TripData td = dba.getTrip(curtrip.id);
							if(td != null){
								// av 需要重新传递
								if (td.av <= 0) {
									td.av = bundle.getInt("av", 1);
									HttpAdapter.uploadStartSub(this, td, 0);
								} else {
									HttpAdapter.updateStartSub(this, td, 0);
								}
								// Passed on as "transtoS006" to S001.
								transto6 = true;
							}
						}
					} else {
						DBAdapter.TripData td = dba.getTrip(curtrip.id);
						if ((td != null) && ((td.upload != 3) || (td.update > 0))) {
							// 申请审核为默认选项
							dba.setTripUploadTip(curtrip.id, 2);
						}
					}
					// Cleared before the screen finishes, matching the stop path of request 60.
					curtrip = null;
					imageAdapter = null;
					noteAdapter = null;
				}
				dba.close();

				// 停止旅行服务
				Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
				// The "hide" command goes out whether or not the stop succeeded.
				Bundle bundle2 = new Bundle();
				bundle2.putString("cmd", "hide");
				intent2.putExtras(bundle2);
				sendBroadcast(intent2);
				Toast.makeText(this, R.string.trip_service_stopped, Toast.LENGTH_SHORT).show();

				// 返回主界面
				Intent intent1 = new Intent(this, S001.class);
				// The extra is added only when an upload or update was started.
				if(transto6) 
					intent1.putExtra("transtoS006", true);
				startActivity(intent1);
				finish();
			}
		} else if (requestCode == 150) {
			// Only an OK result rebuilds the companion panel.
			if (resultCode == RESULT_OK) {
				initView1Company();
			}
		} else if (requestCode == 403) {
			// 判断登录结果
			if (resultCode == RESULT_OK) {
				// A completed login only refreshes the shown name.
				String name = Helper.getLoginName(this);

				TextView textUsername = (TextView) findViewById(R.id.textUsername);
				textUsername.setText(name);
			} else {
				// Cancelling login ends the current trip. The tip rule from request 60 runs inside
				// the same transaction, which is committed only when stopTrip returns true.
				boolean ok = false;
				DBAdapter dba = new DBAdapter(getApplicationContext());
				dba.open();
				dba.beginTransaction();
				try {
					// Unlike the other stop paths, ok here requires stopTrip to return true.
					if (dba.stopTrip(curtrip.id)) {
						DBAdapter.TripData td = dba.getTrip(curtrip.id);
						if ((td != null) && ((td.upload != 3) || (td.update > 0))) {
							// 申请审核为默认选项
							dba.setTripUploadTip(curtrip.id, 2);
						}
						dba.commit();
						ok = true;
					}
				} catch (Exception e) {
					Toast.makeText(this, "mStopListener Exception", Toast.LENGTH_SHORT).show();
				}
				dba.endTransaction();
				dba.close();

				if (ok) {
					// 停止旅行服务
					Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
					Bundle bundle2 = new Bundle();
					bundle2.putString("cmd", "hide");
					intent2.putExtras(bundle2);
					sendBroadcast(intent2);

					// 返回主界面
					Intent intent1 = new Intent(this, S001.class);
					// A "transtoS006" flag received at launch is handed on to S001.
					if (getIntent().getBooleanExtra("transtoS006", false)) 
						intent1.putExtra("transtoS006", true);
					
					startActivity(intent1);
					finish();
				}
			}
		}
	}

	// 计时器的文本框
	private Timer timer = null;
	/**
	 * ctime is the base instant in epoch milliseconds that the counter measures from. intval is
	 * the tick period, widened by MyHandler as time passes.
	 */
	private long ctime = 0;
	private int intval = 1000;

	/**
	 * Sets ctime from the argument according to cmode, then starts ticking at once. Mode 2 expects
	 * a String and modes 3 and 4 a Long; in mode 1 ctime keeps its old value.
	 */
	private void startTimeCount(Object st) {

		intval = 1000;
		// The interval is reset to one second so a new count starts fine-grained even after
		// MyHandler widened it.
		if (cmode == 2) {
			String st2 = (String) st;
			SimpleDateFormat date_format_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// Start times are parsed as GMT. A parse failure only logs and keeps the previous
			// ctime.
			date_format_db.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			try {
				Date date = date_format_db.parse(st2);
				ctime = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (cmode == 3)
			ctime = (Long) st;
		else if (cmode == 4)
			ctime = (Long) st;
		// A delay of 0 makes the first tick, and so the first label, appear at once.
		startTimeCountSub(0);
	}

	/**
	 * Any previous timer is cancelled first, so only one Timer is ever posting ticks.
	 */
	private void startTimeCountSub(long delay) {
		stopTimeCount();
		timer = new Timer();
		// Runs on the Timer thread and only posts a message, leaving view updates to MyHandler on
		// the main thread.
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(cmode);
			}
		};
		// Fixed-delay schedule with the current intval as period; the delay lets MyHandler line up
		// to a minute or hour boundary.
		timer.schedule(task, delay, intval);
	}

	/**
	 * Cancelling also drops scheduled tasks; nulling lets the next start tell a timer is not
	 * running.
	 */
	private void stopTimeCount() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Uses the caller's adapter without closing it, or opens and closes its own when given null.
	 * The trip is added and started in one transaction, then its folders are created and the
	 * service shown. Failures propagate as exceptions.
	 */
	private void startNewTrip(DBAdapter dba) throws Exception {
		boolean closeflg = false;
		// closeflg records that this method owns the adapter it opened.
		if (dba == null) {
			dba = new DBAdapter(getApplicationContext());
			closeflg = true;
		}
		dba.open();
		dba.beginTransaction();
		long id;
		try {
			curtrip = null;
			// curtrip is set only after a successful commit, and it is reloaded from the database
			// to get its stored fields such as the title.
			id = dba.addTrip();
			if (dba.startTrip(id)) {
				dba.commit();
				curtrip = dba.getTrip(id);
			}
		} catch (Exception e) {
			Toast.makeText(this, "mStartListener Exception:" + e.getMessage(), Toast.LENGTH_SHORT).show();
			// The exception is rethrown after the toast, so onCreate's catch sends it to the error
			// screen.
			throw e;
		} finally {
			dba.endTransaction();
			if (closeflg)
				dba.close();
		}

		// 创建旅行目录
		if (id > 0) {
			// Makes the trip folder and, inside it, a folder named after the title, matching the
			// paths used for photos.
			if (!FileAdapter.createPath(basePath + id))
				throw new Exception("Create Folder Error.");
			if (!FileAdapter.createPath(basePath + id + File.separator + curtrip.title))
				throw new Exception("Create Folder Error.");
		}

		// 显示旅行服务
		Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
		// "show" is sent only after the folders exist.
		Bundle bundle2 = new Bundle();
		bundle2.putString("cmd", "show");
		intent2.putExtras(bundle2);
		sendBroadcast(intent2);
	}

	/**
	 * Holds the activity weakly, so messages queued here do not keep it strongly reachable. Modes
	 * 2 to 4 compute the seconds since ctime, adjust the tick interval, and write the matching
	 * label.
	 */
	static class MyHandler extends Handler {
		/**
		 * Resolved on every message.
		 */
		WeakReference<S000> mActivity;

		MyHandler(S000 activity) {
			mActivity = new WeakReference<S000>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 根据cmode更新timer的显示
			S000 theActivity = mActivity.get();
			long dt = 0;
			// Codes 2 to 4 are timer modes. Any other code skips the time math and reaches the
			// default case.
			if ((msg.what >= 2) && (msg.what <= 4)) {
				// A tick posted for a mode the user has since left is dropped.
				if (msg.what != theActivity.cmode)
					return;
				long t = System.currentTimeMillis();
				// dt is whole seconds since ctime, truncated toward zero.
				dt = (int) ((t - theActivity.ctime) / 1000);

				// 动态调整updateInterval
				if ((dt >= 86400) && (theActivity.intval < 3600000)) {
					// After one day, ticks go hourly and the next one lands on an hour boundary:
					// dt 86500 has 100 s past the hour, so the next tick comes in 3500 s.
					theActivity.intval = 3600000;
					theActivity.startTimeCountSub((3600 - dt % 3600) * 1000);
				} else if ((dt >= 3600) && (theActivity.intval < 60000)) {
					// After one hour, ticks go to once a minute, aligned the same way: dt 3725 has
					// 5 s past the minute, so the next tick comes in 55 s.
					theActivity.intval = 60000;
					theActivity.startTimeCountSub((60 - dt % 60) * 1000);
				}
			}
			// The label is still written on a tick that reschedules, so the display is never a
			// period behind.
			switch (msg.what) {
				case 2:
					// 刷新时间
					TextView tv = (TextView) theActivity.findViewById(R.id.valueSJ);
					if (tv != null)
						tv.setText(Helper.secondToString(dt));
					break;
				case 3:
					// 刷新定位
					TextView wz = (TextView) theActivity.findViewById(R.id.valueWZ);
					if (wz != null)
						wz.setText("定位于" + Helper.secondToString(dt) + "前");
					break;
				case 4:
					// 刷新高度
					TextView gd = (TextView) theActivity.findViewById(R.id.valueGDT);
					if (gd != null)
						gd.setText("获取于" + Helper.secondToString(dt) + "前");
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * -1 is the starting state: no fade, compass hidden by onCreate. 0 is expanded, with the
	 * compass faded out and its button disabled. 1 is collapsed, with the compass shown and the
	 * friend count.
	 */
	private int company_state = -1;

	/**
	 * Built during field initialization, so it exists before onCreate runs.
	 */
	private Handler mHandler = new MyHandler(this);

	// 公司界面相关
	private void initView1Company() {
		// Every call reloads the companion list of curtrip from the database and rebuilds the
		// panel for company_state. It therefore needs a non-null curtrip.
		RelativeLayout companyLayout = (RelativeLayout) findViewById(R.id.s001_company_layout);
		LinearLayout companySublayout = (LinearLayout) findViewById(R.id.s001_company_sublayout);
		GridView companyGrid = (GridView) findViewById(R.id.s001_company_grid);
		TextView companyNum = (TextView) findViewById(R.id.s001_company_num);
		ImageView companyFold = (ImageView) findViewById(R.id.s001_company_fld);
		ImageView companyExpand = (ImageView) findViewById(R.id.s001_company_exp);

		RelativeLayout comp = (RelativeLayout) findViewById(R.id.s001_compass_layout);
		ImageView buttonCompass = (ImageView) findViewById(R.id.btnCompass);

		// All three optional parts are hidden first; each state branch then shows only what it
		// uses.
		companySublayout.setVisibility(View.GONE);
		companyGrid.setVisibility(View.GONE);
		companyNum.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) companyLayout.getLayoutParams();

		// The list is fetched on every call, so changes from S015 or a delete show up after a
		// rebuild.
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.openRead();
		ArrayList<DBAdapter.FriendData> friends = dba.getFriendList(curtrip.id);
		dba.close();

		// Both -1 and 0 take the expanded layout, but only 0 fades the compass out.
		if (company_state <= 0) {
			// The compass area is made visible just to run the fade. Its listener sets it GONE
			// when the fade ends.
			if (company_state == 0) {
				Animation animation = new AlphaAnimation(1f, 0f);
				animation.setFillAfter(true);
				animation.setDuration(300);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						RelativeLayout comp = (RelativeLayout) findViewById(R.id.s001_compass_layout);
						comp.setVisibility(View.GONE);
					}
				});
				comp.setVisibility(View.VISIBLE);
				comp.startAnimation(animation);
				// The compass button ignores clicks while companions are expanded, so the readout
				// mode cannot change unseen.
				buttonCompass.setClickable(false);
			}
			companyFold.setVisibility(View.VISIBLE);
			companyExpand.setVisibility(View.GONE);

			// With no companions, the empty-state layout shows instead of the grid.
			if (friends.size() > 0) {
				companyGrid.setVisibility(View.VISIBLE);

				// The click listener and adapter are created once. Later calls only reload the
				// adapter with the new list.
				if (friendAdapter == null) {
					// 显示友邻信息
					companyGrid.setNumColumns(4);
					companyGrid.setVerticalSpacing(6);
					// cfid keeps the id of the friend whose dialog is open, for the delete button.
					companyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						private long cfid;

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long fid) {
							int cnt = arg0.getAdapter().getCount();
							// Every cell before the last opens a detail dialog. The last cell
							// opens S015 for request 150 if its position is above 0, so a lone
							// cell at position 0 does nothing.
							if ((cnt - 1) > position) {
								DBAdapter.FriendData f = (DBAdapter.FriendData) (arg0.getAdapter().getItem(position));

								View v = LayoutInflater.from(S000.this).inflate(R.layout.s001_1_diag,
										null);
								TextView tn = (TextView) v.findViewById(R.id.textName);
								tn.setText(f.name);
								if (!TextUtils.isEmpty(f.portrait)) {
									File file = new File(basePath + curtrip.id + File.separator + ".portrait"
											+ File.separator + f.portrait);
									if (file.exists()) {
										ImageView img = (ImageView) v.findViewById(R.id.imagePortrait);
										// Only the bounds of portrait_l are decoded, with no
										// pixels loaded, to size the image view before loading the
										// portrait file from the trip's .portrait folder.
										BitmapFactory.Options opt = new BitmapFactory.Options();
										opt.inJustDecodeBounds = true;
										BitmapFactory.decodeResource(getResources(), R.drawable.portrait_l, opt);
										ViewGroup.LayoutParams lp = img.getLayoutParams();
										lp.width = opt.outWidth;
										lp.height = opt.outHeight;

										img.setLayoutParams(lp);
										Uri uri = Uri.fromFile(file);
										img.setImageURI(uri);
									}
								}
								if (f.type == 2) {
									ImageView imgeyo = (ImageView) v.findViewById(R.id.imageEyo);
									imgeyo.setVisibility(View.VISIBLE);
								}
								if (f.type == 3) {
									ImageView imgwb = (ImageView) v.findViewById(R.id.imageWb);
									imgwb.setVisibility(View.VISIBLE);
								}

								if (!TextUtils.isEmpty(f.phone1)) {
									LinearLayout lp = (LinearLayout) v.findViewById(R.id.layoutPhone);
									lp.setVisibility(View.VISIBLE);
									TextView tp = (TextView) v.findViewById(R.id.textPhone);
									tp.setText(f.phone1);
								}
								if (!TextUtils.isEmpty(f.email)) {
									LinearLayout le = (LinearLayout) v.findViewById(R.id.layoutEmail);
									le.setVisibility(View.VISIBLE);
									TextView te = (TextView) v.findViewById(R.id.textEmail);
									te.setText(f.email);
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(S000.this);
								builder.setView(v);
								// Set on each click before the dialog is built, so the delete
								// button acts on this friend.
								cfid = fid;
								builder.setPositiveButton("删除同行者", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DBAdapter dba = new DBAdapter(getApplicationContext());
										dba.open();
										// The delete is not wrapped in a transaction. The panel is
										// rebuilt afterwards to drop the friend.
										dba.delFriend(cfid, curtrip.id);
										dba.close();
										initView1Company();
									}
								});
								builder.setNegativeButton("关闭", null);
								AlertDialog alert = builder.create();
								alert.show();
							} else if (position > 0) {
								// 跳转添加好友
								Intent intent = new Intent(S000.this, S015.class);
								// The same S015 request 150 is used as the add button set up in
								// onCreate.
								Bundle bundle = new Bundle();
								bundle.putLong("tid", curtrip.id);
								intent.putExtras(bundle);
								startActivityForResult(intent, 150);
							}
						}
					});

					// Built only on the first call with friends; the click listener was attached
					// to the grid just above.
					friendAdapter = new FriendAdapter(this, curtrip.id, friends, basePath);
				} else
					friendAdapter.initdata(curtrip.id, friends);
				// Set again on every call so the grid shows the reloaded data.
				companyGrid.setAdapter(friendAdapter);
			} else
				companySublayout.setVisibility(View.VISIBLE);

			// RelativeLayout.TRUE pins the panel to the bottom. 0 below removes that rule.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			// Collapsed state removes this rule, so the two states toggle the alignment each time.
			companyLayout.setLayoutParams(lp);
		} else if (company_state == 1) {
			// Fades the compass area in. The fill-after keeps it at full opacity when done.
			Animation animation = new AlphaAnimation(0f, 1f);
			animation.setFillAfter(true);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout comp = (RelativeLayout) findViewById(R.id.s001_compass_layout);
					comp.setVisibility(View.VISIBLE);
				}
			});
			comp.setVisibility(View.VISIBLE);
			comp.startAnimation(animation);
			// Collapsing turns the compass button back on, so readout modes can be cycled again.
			buttonCompass.setClickable(true);

			companyFold.setVisibility(View.GONE);

			companyExpand.setVisibility(View.VISIBLE);
			// The count comes from the list fetched at the top of this call.
			companyNum.setText(friends.size() + "位同行朋友");
			companyNum.setVisibility(View.VISIBLE);

			// Clears the bottom alignment set by the expanded state.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			companyLayout.setLayoutParams(lp);
		}
	}

	/**
	 * Assigned in onCreate before the screen-change listener is set, which animates these views on
	 * every swipe.
	 */
	private RelativeLayout bottomBar2;
	private RelativeLayout bottomBar3;
	private ImageView titleFocus;
	private ImageView tabFootprint;
	private ImageView tabFootprintFake;
}

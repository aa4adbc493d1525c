/*
 * Builds a settings screen for positioning, uploads, the signed-in account, notification toggles
 * and app info, and stores each choice in shared preferences. Choices live in the default
 * preferences, while account data is read from the "user" and "weibo" preference files. Listeners
 * and worker threads refresh the views only by posting codes to MyHandler, so all UI work runs on
 * the main thread. The running flag and progressDialog let only one network job (unbind, logout,
 * portrait upload) run at a time: the flag is set before a thread starts and cleared by the
 * handler when the result message arrives, and while it is set back presses are ignored. A
 * portrait change goes from camera (999) or gallery (998) to a crop (997), then to
 * SetPortraitThread.
 */
package com.welnolin.android.eyotrip;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Guide;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.ScheduleAdapter;
import com.welnolin.android.eyotrip.widget.AuthDialogListener;
import com.weibo.sdk.android.Weibo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class S008 extends EyotripActivity {
	final static String TAG = "S008";

	/**
	 * Message codes for MyHandler's what field; each one is posted by a listener or thread below
	 * and handled by the matching switch case.
	 */
	public final static int UPLOAD_WIFIONLY_CHANGED = 1;
	public final static int WEIBO_BIND = 2;
	public final static int WEIBO_UNBIND = 3;
	public final static int UPQ = 4;
	public final static int INTERVAL = 5;
	public final static int PROVIDER = 6;
	public final static int POSITION_METHOD_CHANGED = 7;
	public final static int LOGOUT_OK = 8;
	public final static int SHOW_ERR = 9;
	public final static int UNBIND_OK = 10;
	public final static int PORTRAIT_OK = 11;
	
	/**
	 * Action broadcast by MyHandler each time the wifi_only preference is written.
	 */
	public final static String SETTING_UPLOAD_WIFIONLY_CHANGED = "com.welnolin.android.eyotrip.setting.cat_up.wifi_only";

	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
	 * activity alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<S008> mActivity;

		MyHandler(S008 activity) {
			mActivity = new WeakReference<S008>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			S008 theActivity = mActivity.get();

			switch (msg.what) {
			case UPLOAD_WIFIONLY_CHANGED:
				Intent intent = new Intent(SETTING_UPLOAD_WIFIONLY_CHANGED);
				theActivity.sendBroadcast(intent);
				break;
			case UPQ:
				// The stored value is matched against upq_value, and the label takes the entry at
				// the same index in upq_short, so both arrays must be in the same order. If the
				// stored value is at index 2, the label shows upq_short[2]. When nothing matches,
				// the label keeps its previous text.
				String upq = theActivity.prefs.getString("upq", "1");

				TextView textUpq = (TextView) theActivity
						.findViewById(R.id.textUpq);

				String[] upq_str = theActivity.getResources()
						.getStringArray(R.array.upq_short);
				String[] upq_value = theActivity.getResources().getStringArray(
						R.array.upq_value);

				for (int i = 0; i < upq_value.length; i++) {
					if (upq.equals(upq_value[i])) {
						textUpq.setText("上传图片质量：" + upq_str[i]);
					}
				}

				break;
			case INTERVAL:
				// Same index lookup as UPQ, over interval_value and interval, with "-1" used when
				// the key is absent.
				String interval = theActivity.prefs.getString("interval", "-1");

				TextView textInterval = (TextView) theActivity
						.findViewById(R.id.textInterval);

				String[] interval_str = theActivity.getResources()
						.getStringArray(R.array.interval);
				String[] interval_value = theActivity.getResources()
						.getStringArray(R.array.interval_value);

				for (int i = 0; i < interval_value.length; i++) {
					if (interval.equals(interval_value[i])) {
						textInterval.setText("位置记录间隔：" + interval_str[i]);
					}
				}
				
				break;
			case PROVIDER:
				// Same index lookup over provider_value and provider_short; a missing key defaults
				// to "3", which the provider dialog treats as GPS plus network.
				String provider = theActivity.prefs.getString("provider", "3");

				TextView textProvider = (TextView) theActivity
						.findViewById(R.id.textProvider);

				String[] provider_str = theActivity.getResources()
						.getStringArray(R.array.provider_short);
				String[] provider_value = theActivity.getResources()
						.getStringArray(R.array.provider_value);

				for (int i = 0; i < provider_value.length; i++) {
					if (provider.equals(provider_value[i])) {
						textProvider.setText("定位方式：" + provider_str[i]);
					}
				}
				
				break;
			case POSITION_METHOD_CHANGED:
				Toast.makeText(theActivity, "设置变更将在下次启动路线记录时生效", Toast.LENGTH_LONG).show();
				break;
			// An empty stored uid counts as unbound, so the check mark is cleared. The name row is
			// hidden whenever no name is stored, even when bound.
			case WEIBO_BIND: {
				SharedPreferences wprefs = theActivity.getSharedPreferences(
						"weibo", MODE_PRIVATE);
				String wuid = wprefs.getString("uid", "");

				ImageView chkWeibo = (ImageView) theActivity
						.findViewById(R.id.chkWeibo);

				TextView textWeiboName = (TextView) theActivity
						.findViewById(R.id.textWeiboName);

				if (TextUtils.isEmpty(wuid)) {
					chkWeibo.setImageResource(R.drawable.check_n);
					
					textWeiboName.setText("");
					textWeiboName.setVisibility(View.GONE);
				} else {
					chkWeibo.setImageResource(R.drawable.check_a);

					String wname = wprefs.getString("name", "");
					if (!TextUtils.isEmpty(wname)) {
						textWeiboName.setText(wname);
						textWeiboName.setVisibility(View.VISIBLE);
					} else {
						textWeiboName.setText("");
						textWeiboName.setVisibility(View.GONE);
					}
				}

				break;
			}
			case WEIBO_UNBIND: {
				ImageView chkWeibo = (ImageView) theActivity
						.findViewById(R.id.chkWeibo);
				chkWeibo.setImageResource(R.drawable.check_n);
				
				TextView textWeiboName = (TextView) theActivity.findViewById(R.id.textWeiboName);
				textWeiboName.setText("");
				textWeiboName.setVisibility(View.GONE);

				break;
			}
			// LOGOUT_OK, UNBIND_OK and PORTRAIT_OK share one pattern: close the progress dialog,
			// clear running so a new job can start, toast, then re-run setupAccount so the account
			// section is rebuilt from the preferences the thread just changed.
			case LOGOUT_OK: {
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

				Toast.makeText(theActivity, "已退出登录", Toast.LENGTH_SHORT).show();
				
				theActivity.setupAccount();
				break;
			}
			case UNBIND_OK: {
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

				Toast.makeText(theActivity, "已解除帐号绑定", Toast.LENGTH_SHORT).show();
				
				theActivity.setupAccount();
				break;
			}
			case PORTRAIT_OK: {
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

				Toast.makeText(theActivity, "头像设置成功", Toast.LENGTH_SHORT).show();
				
				theActivity.setupAccount();
				break;
			}
			// Unlike the success cases, setupAccount is not re-run here, so the account section
			// stays as it was. arg1 carries the error code set by the thread, and Helper.getError
			// turns it into the toast text.
			case SHOW_ERR: {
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

				Toast.makeText(theActivity, Helper.getError(msg.arg1),
						Toast.LENGTH_LONG).show();
				
				break;
			}
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Shared by every listener and worker thread in the activity as the only route back to the UI
	 * thread.
	 */
	private Handler mHandler = new MyHandler(this);
	/**
	 * Keeps the power-tip dialog so onDestroy can dismiss it.
	 */
	private android.app.AlertDialog shownalert = null;

	private SharedPreferences prefs = null;

	private ProgressDialog progressDialog = null;
	/**
	 * True from the moment a network job's progress dialog is shown until MyHandler gets that
	 * job's result. While true, no new job starts and back presses are consumed.
	 */
	private boolean running = false;
	
	/**
	 * Target file for the camera capture. It is set before the camera launches and saved in
	 * onSaveInstanceState, so it survives if the activity is recreated while the camera is open.
	 */
	private String photoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.s008);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button does nothing while a network job is running.
				if (!running)
					finish();
			}
		});
		
		// Each setup method reads its preferences and attaches listeners. setupAccount is also
		// re-run later, after login and after each account job.
		setupPosition();
		setupNetwork();
		setupAccount();
		setupAlarm();
		setupMisc();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}
	
	private void setupPosition() {
		// Posted rather than applied directly, so the label is filled in from the handler queue
		// once onCreate has returned.
		mHandler.sendEmptyMessage(PROVIDER);
		
		RelativeLayout btnProvider = (RelativeLayout) findViewById(R.id.btnProvider);
		btnProvider.setOnClickListener(new OnClickListener() {
			// Shared by the nested dialog callbacks: the chosen value is read when the confirm
			// button is pressed, and the explanation dialog is closed before any warning is shown.
			private String providerValue;
			private AlertDialog providerDialog;

			@Override
			public void onClick(View v) {
				Builder builder = new Builder(S008.this);
				builder.setTitle("设置定位方式");

				String[] provider_str = getResources().getStringArray(R.array.provider);

				builder.setItems(provider_str, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] provider_value = getResources().getStringArray(
								R.array.provider_value);
						// The list shows the provider array, and which is the same index in
						// provider_value, so the two arrays must line up.
						providerValue = provider_value[which];

						Builder builder = new Builder(
								S008.this);
						if (providerValue.equals("1")) {
							builder.setTitle("GPS定位");
							builder.setMessage("GPS定位精确，但耗电高，且仅适用于户外天气晴好时。");
						} else if (providerValue.equals("2")) {
							builder.setTitle("网络定位");
							builder.setMessage("网络定位速度快、更省电、室内外均适用，但需要有手机信号覆盖，会产生少量数据服务流量。");
						} else {
							// Any value other than "1" or "2" is stored as "3".
							providerValue = "3";
							builder.setTitle("GPS+网络定位");
							builder.setMessage("通用性、精确性最高，但耗电量较高且会产生少量数据服务流量");
						}

						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setPositiveButton(
								"确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
										
										// Both flags start true, so only the providers the chosen
										// mode uses are checked: "1" checks GPS, "2" checks
										// network, and "3" checks both.
										boolean enabledG = true;
										boolean enabledN = true;
										boolean show = false;
										
										if (providerValue.equals("3") || providerValue.equals("1")) {
											enabledG = service
													.isProviderEnabled(LocationManager.GPS_PROVIDER);
											
											if (!enabledG) {
												show = true;
											}
										}
										
										if (providerValue.equals("3") || providerValue.equals("2")) {
											enabledN = service
													.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
											
											if (!enabledN) {
												show = true;
											}
										}

										// The choice is saved even when a needed system provider
										// is off; the warning only points the user to settings.
										Editor editor = prefs.edit();
										editor.putString("provider", providerValue);
										editor.commit();
										
										mHandler.sendEmptyMessage(PROVIDER);
										mHandler.sendEmptyMessage(POSITION_METHOD_CHANGED);
										
										// 如果GPS或网络定位未启用，弹框提示
										if (show) {
											providerDialog.dismiss();

											// The warning text names only the providers that are
											// off. GPS off and network on gives "GPS定位". Both off
											// gives "GPS和网络定位". Only network off gives "网络定位".
											String str = "检测到系统";
											if (!enabledG) {
												str += "GPS";
												if (!enabledN) {
													str += "和";
												} else {
													str += "定位";
												}
											}
											
											if (!enabledN) {
												str += "网络定位";
											}
											
											str += "开关未开启，请修改系统定位设置";
											
											Builder builder = new Builder(
													S008.this);
											builder.setTitle("定位设置");
											builder.setMessage(str);
											builder.setIcon(android.R.drawable.ic_dialog_info);
											builder.setPositiveButton("确定",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// 进入系统定位设置页面
															Intent intent = new Intent(
																	Settings.ACTION_LOCATION_SOURCE_SETTINGS);
															// Opens the system location settings screen so the
															// user can switch the provider on.
															startActivity(intent);
														}
													});
											builder.setNegativeButton("跳过", null);
											builder.create().show();
										}
									}
								});
						builder.setNegativeButton("取消", 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						providerDialog = builder.create();
						providerDialog.show();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
		
		mHandler.sendEmptyMessage(INTERVAL);
		
		RelativeLayout btnInterval = (RelativeLayout) findViewById(R.id.btnInterval);
		btnInterval.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(S008.this);
				builder.setTitle("设置位置记录间隔");

				String[] interval_str = getResources().getStringArray(R.array.interval);

				builder.setItems(interval_str, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] interval_value = getResources().getStringArray(
								R.array.interval_value);
						
						Editor editor = prefs.edit();
						// interval_value is indexed by the same position as the displayed interval
						// list. The toast posted next says the change takes effect on the next
						// route recording.
						editor.putString("interval", interval_value[which]);
						editor.commit();
						
						mHandler.sendEmptyMessage(INTERVAL);
						mHandler.sendEmptyMessage(POSITION_METHOD_CHANGED);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
	}
	
	private void setupNetwork() {
		ImageView chkWifionly = (ImageView) findViewById(R.id.chkWifionly);
		// wifi_only defaults to true when it has never been set.
		boolean wifiOnly = prefs.getBoolean("wifi_only", true);
		if (wifiOnly) {
			chkWifionly.setImageResource(R.drawable.check_a);
		} else {
			chkWifionly.setImageResource(R.drawable.check_n);
		}
		
		RelativeLayout btnWifionly = (RelativeLayout) findViewById(R.id.btnWifionly);
		btnWifionly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean wifiOnly = prefs.getBoolean("wifi_only", true);
				
				// Turning wifi_only off asks for confirmation first, because uploads will then use
				// mobile data. Turning it back on applies at once.
				if (wifiOnly) {
					Builder builder = new Builder(S008.this);
					builder.setTitle("确认");
					builder.setMessage("手机将使用3G或GPRS流量进行上传，会产生通信流量。");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Editor editor = prefs.edit();
									editor.putBoolean("wifi_only", false);
									editor.commit();
									
									// The broadcast goes out only after the commit, so any
									// receiver reads the new value.
									mHandler.sendEmptyMessage(UPLOAD_WIFIONLY_CHANGED);
									
									ImageView chkWifionly = (ImageView) findViewById(R.id.chkWifionly);
									chkWifionly.setImageResource(R.drawable.check_n);
								}
							});
					builder.setNegativeButton("取消", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.create().show();
				} else {
					Editor editor = prefs.edit();
					editor.putBoolean("wifi_only", true);
					editor.commit();
					
					mHandler.sendEmptyMessage(UPLOAD_WIFIONLY_CHANGED);
					
					ImageView chkWifionly = (ImageView) findViewById(R.id.chkWifionly);
					chkWifionly.setImageResource(R.drawable.check_a);
				}
			}
		});
		
		mHandler.sendEmptyMessage(UPQ);
		
		RelativeLayout btnUpq = (RelativeLayout) findViewById(R.id.btnUpq);
		btnUpq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(S008.this);
				builder.setTitle("设置上传图片质量");

				String[] upq_str = getResources().getStringArray(R.array.upq);

				builder.setItems(upq_str, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] upq_value = getResources().getStringArray(
								R.array.upq_value);

						Editor editor = prefs.edit();
						// Stores the value at the tapped index of upq_value, then refreshes the
						// label through the handler.
						editor.putString("upq", upq_value[which]);
						editor.commit();
						
						mHandler.sendEmptyMessage(UPQ);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		});
	}

	/**
	 * Rebuilds the account section from the "user" preferences: an id above 0 shows the signed-in
	 * rows, and anything else shows the login row. Each call sets the click listeners again,
	 * replacing the ones from the previous call.
	 */
	private void setupAccount() {
		LinearLayout catAccount = (LinearLayout) findViewById(R.id.catAccount);
		LinearLayout catAccount2 = (LinearLayout) findViewById(R.id.catAccount2);
		
		final SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		long uid = myPreferences.getLong("id", 0);
		
		if (uid > 0) {
			catAccount2.setVisibility(View.GONE);
			catAccount.setVisibility(View.VISIBLE);
			
			String name = myPreferences.getString("name", "");
			
			TextView textAccount = (TextView) findViewById(R.id.textAccount);
			if (!TextUtils.isEmpty(name)) {
				textAccount.setText("帐号：" + name);
			} else {
				textAccount.setText("帐号");
			}
			
			mHandler.sendEmptyMessage(WEIBO_BIND);

			RelativeLayout btnWeibo = (RelativeLayout) findViewById(R.id.btnWeibo);
			btnWeibo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both binding and unbinding need the network; without it only a toast is
					// shown.
					if (Helper.isNetworkAvailable(S008.this)) {
						SharedPreferences wprefs = getSharedPreferences(
								"weibo", MODE_PRIVATE);
						String wuid = wprefs.getString("uid", "");

						// With no stored Weibo uid, a tap starts authorization through runSSO. The
						// listener's callbacks post WEIBO_BIND or WEIBO_UNBIND so the row redraws.
						// With a uid present, the tap offers to unbind instead.
						if (TextUtils.isEmpty(wuid)) {
							Weibo weibo = Weibo.getInstance(
									Weibo.app_key, Weibo.redirecturl);
							
							runSSO(weibo, new AuthDialogListener(
									S008.this) {

								@Override
								public void onCompleteAuthorize() {
									super.onCompleteAuthorize();

									mHandler.sendEmptyMessage(WEIBO_BIND);
								}
								
								@Override
								public void onClearAuthorize() {
									super.onClearAuthorize();
									
									mHandler.sendEmptyMessage(WEIBO_UNBIND);
								}
							});
						} else {
							if (!running) {
								AlertDialog dlg = new AlertDialog.Builder(
										S008.this)
										.setTitle("解除帐号绑定")
										.setIcon(
												android.R.drawable.ic_dialog_info)
										.setMessage("解除绑定后将无法使用微博帐号登录，确定执行此操作？")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// running is checked again on confirm, because
														// another job may have started while this dialog was
														// open.
														if (!running) {
															// The last argument, false, makes the progress
															// dialog impossible to cancel, so the user waits for
															// UnbindThread's result.
															progressDialog = ProgressDialog
																	.show(S008.this,
																			"正在执行",
																			null,
																			true,
																			false);
															running = true;

															new UnbindThread(
																	S008.this)
																	.start();
														}
													}
												})
										.setNegativeButton(
												"取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														/* User clicked Cancel */
													}
												}).create();

								dlg.show();
							}
						}
					} else {
						Toast.makeText(S008.this,
								"当前网络不稳定，请检查网络配置", Toast.LENGTH_LONG)
								.show();
					}
				}
			});
			
			// Logout stays available unless the most recent trip has run == 1 or UploadService is
			// running. When there is no trip at all, logout remains enabled.
			boolean enable = true;
			
	       	DBAdapter dba = new DBAdapter(getApplicationContext());
	       	dba.openRead();
			
			TripData td = dba.getTripRecent();
			
			dba.close();
			
			if (td != null && td.run == 1) {
				enable = false;
			}

			ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			// Looks for UploadService by class name among all running services.
			List< ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
			for (int i=0; i<mServiceList.size(); i++ ) {    
				if("com.welnolin.android.eyotrip.data.UploadService".equals(mServiceList.get(i).service.getClassName())){
					enable = false;
					break;
				}
			}
			
			RelativeLayout btnPortrait = (RelativeLayout) findViewById(R.id.btnPortrait);
			btnPortrait.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Helper.isNetworkAvailable(S008.this)) {
						CharSequence[] items = {"相机拍摄", "手机相册"};
						
						Builder builder = new Builder(S008.this);  
		                builder.setTitle("选择图片来源");
		                builder.setItems(items, new DialogInterface.OnClickListener() {
		                	
		                    @Override  
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// An empty cache path means storage is not ready; both picture
		                    	// sources need it, since the camera file and the later portrait
		                    	// files go there.
		                    	String cachepath = FileAdapter.getCachePath();
		                    	if (!TextUtils.isEmpty(cachepath)) {
		                    		// Item 1 is the gallery and item 0 the camera, following the
		                    		// order of items.
		                    		if (which == 1) {
		                    			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			                    		intent.addCategory(Intent.CATEGORY_OPENABLE);
			                    		intent.setType("image/*");
			                    		startActivityForResult(Intent.createChooser(intent, "选择图片"), 998);
		                    		} else {
			                    		// The camera file name is the cache path, the current
			                    		// milliseconds, four random lowercase letters and ".jpg",
			                    		// so two captures do not clash.
			                    		long timestamp = System.currentTimeMillis();
			                    		char randomChar1 = (char) (Math.random()*26 + 'a');
			                    		char randomChar2 = (char) (Math.random()*26 + 'a');
			                    		char randomChar3 = (char) (Math.random()*26 + 'a');
			                    		char randomChar4 = (char) (Math.random()*26 + 'a');
			                    		
			                    		photoPath = cachepath + timestamp + String.valueOf(randomChar1)
			                    				+ String.valueOf(randomChar2) + String.valueOf(randomChar3)
			                    				+ String.valueOf(randomChar4) + ".jpg";
			                    		
			                    		File file = new File(photoPath);
			                            // The parent directory is created first because the camera
			                            // app writes straight to this file.
			                            if (!file.getParentFile().exists()) {
			                                file.getParentFile().mkdirs();
			                            }
			                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			                            // EXTRA_OUTPUT makes the camera save the full picture to
			                            // photoPath, which onActivityResult then reads for request
			                            // 999.
			                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			                            startActivityForResult(intent, 999);
		                    		}
		                    	} else {
		                    		Toast.makeText(S008.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
		                    	}
		                    }
		                });
		                builder.create().show();
					} else {
						Toast.makeText(S008.this,
								"当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG)
								.show();
					}
				}
			});
			
			ImageView imagePortrait = (ImageView) findViewById(R.id.imagePortrait);
			
			boolean hasPortrait = false;
			// portrait_l holds a file name relative to the cache path. The image is shown only
			// when that file exists; otherwise it stays hidden.
			String portraitName = myPreferences.getString("portrait_l", "");
			if (!TextUtils.isEmpty(portraitName)) {
				String cachepath = FileAdapter.getCachePath();
		        if (!TextUtils.isEmpty(cachepath)) {
		        	File file = new File(cachepath + portraitName);
		        	
		        	if (file.exists()) {
		        		imagePortrait.setVisibility(View.VISIBLE);
		        		imagePortrait.setImageURI(Uri.fromFile(file));
		        		
		        		hasPortrait = true;
		        	}
				}
			}

			if (!hasPortrait) {
				imagePortrait.setVisibility(View.GONE);
			}
			
			final TextView textLogout = (TextView) findViewById(R.id.textLogout);
			TextView textLogoutTip = (TextView) findViewById(R.id.textLogoutTip);
			RelativeLayout btnLogout = (RelativeLayout) findViewById(R.id.btnLogout);
			
			// When logout is disabled, the row is greyed out, the tip is shown and no listener is
			// attached in this call.
			if (enable) {
				btnLogout.setEnabled(true);
				textLogoutTip.setVisibility(View.GONE);
				textLogout.setTextColor(getResources().getColorStateList(R.color.s008_text));
				btnLogout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Helper.isNetworkAvailable(S008.this)) {
							// The upload check is repeated on tap, because a service may have
							// started after the screen was built.
							ActivityManager mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							List< ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
							for (int i=0; i<mServiceList.size(); i++ ) {    
								if("com.welnolin.android.eyotrip.data.UploadService".equals(mServiceList.get(i).service.getClassName())){
									Toast.makeText(S008.this, "上传中无法切换用户，请等待上传完毕", Toast.LENGTH_LONG).show();
									return;
								}
							}
							
					    	DBAdapter dba = new DBAdapter(getApplicationContext());
					       	dba.openRead();
							
							TripData td = dba.getTripRecent();
							
							dba.close();
							
							// The confirm dialog appears only when there is no recent trip or its
							// run is 0. Any other run value makes the tap do nothing.
							if (td == null || td.run == 0) {
								AlertDialog dlg = new AlertDialog.Builder(S008.this)
						    		.setTitle("退出登录")
						    		.setIcon(android.R.drawable.ic_dialog_info)
						    		.setMessage("确定要退出登录吗？")
						    		.setPositiveButton("确定",
						    		new DialogInterface.OnClickListener() {
						    			public void onClick(DialogInterface dialog,
						    					int whichButton) {
								       		if (!running) {
										    	// Not cancelable, so the screen stays blocked until
										    	// LogoutThread posts LOGOUT_OK or SHOW_ERR.
										    	progressDialog = ProgressDialog.show(S008.this, "正在注销", null, true, false);
										    	running = true;
									       	
										    	new LogoutThread(S008.this).start();
								       		}
										}
									})
								.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										/* User clicked Cancel */
									}
								})
						.create();
								
								dlg.show();
							}
						} else {
							Toast.makeText(S008.this, "当前网络不稳定，请检查网络配置", Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				btnLogout.setEnabled(false);
				textLogoutTip.setVisibility(View.VISIBLE);
				textLogout.setTextColor(getResources().getColorStateList(R.color.s008_text_d));
			}
		} else {
			catAccount.setVisibility(View.GONE);
			catAccount2.setVisibility(View.VISIBLE);
			
			RelativeLayout btnLogin = (RelativeLayout) findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(S008.this, S040.class);
					// Request code 400. onActivityResult re-runs setupAccount only when the login
					// screen returns RESULT_OK.
					startActivityForResult(intent, 400);
				}
			});
		}
	}
	
	/**
	 * Three on/off preferences, each true by default. A tap flips the stored value and calls
	 * setupAlarm again, which redraws all three check marks and attaches the listeners anew.
	 */
	private void setupAlarm() {
		ImageView chkAlarmCmt = (ImageView) findViewById(R.id.chkAlarmCmt);
		boolean alarmCmt = prefs.getBoolean("alarmCmt", true);
		if (alarmCmt) {
			chkAlarmCmt.setImageResource(R.drawable.check_a);
		} else {
			chkAlarmCmt.setImageResource(R.drawable.check_n);
		}

		RelativeLayout btnAlarmCmt = (RelativeLayout) findViewById(R.id.btnAlarmCmt);
		btnAlarmCmt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean alarmCmt = prefs.getBoolean("alarmCmt", true);
				
				Editor editor = prefs.edit();
				editor.putBoolean("alarmCmt", !alarmCmt);
				editor.commit();
				
				setupAlarm();
			}
		});

		ImageView chkAlarmFan = (ImageView) findViewById(R.id.chkAlarmFan);
		boolean alarmFan = prefs.getBoolean("alarmFan", true);
		if (alarmFan) {
			chkAlarmFan.setImageResource(R.drawable.check_a);
		} else {
			chkAlarmFan.setImageResource(R.drawable.check_n);
		}

		RelativeLayout btnAlarmFan = (RelativeLayout) findViewById(R.id.btnAlarmFan);
		btnAlarmFan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean alarmFan = prefs.getBoolean("alarmFan", true);
				
				Editor editor = prefs.edit();
				editor.putBoolean("alarmFan", !alarmFan);
				editor.commit();
				
				setupAlarm();
			}
		});

		ImageView chkAlarmAct = (ImageView) findViewById(R.id.chkAlarmAct);
		boolean alarmAct = prefs.getBoolean("alarmAct", true);
		if (alarmAct) {
			chkAlarmAct.setImageResource(R.drawable.check_a);
		} else {
			chkAlarmAct.setImageResource(R.drawable.check_n);
		}

		RelativeLayout btnAlarmAct = (RelativeLayout) findViewById(R.id.btnAlarmAct);
		btnAlarmAct.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean alarmAct = prefs.getBoolean("alarmAct", true);
				
				Editor editor = prefs.edit();
				editor.putBoolean("alarmAct", !alarmAct);
				editor.commit();
				
				setupAlarm();
			}
		});
	}
	
	private void setupMisc() {
		ImageView chkBackup = (ImageView) findViewById(R.id.chkBackup);
		boolean backupPhoto = prefs.getBoolean("backup_photo", true);
		if (backupPhoto) {
			chkBackup.setImageResource(R.drawable.check_a);
		} else {
			chkBackup.setImageResource(R.drawable.check_n);
		}

		RelativeLayout btnBackup = (RelativeLayout) findViewById(R.id.btnBackup);
		btnBackup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean backupPhoto = prefs.getBoolean("backup_photo", true);

				ImageView chkBackup = (ImageView) findViewById(R.id.chkBackup);
				
				Editor editor = prefs.edit();
				// Unlike setupAlarm, this toggle updates its own image directly instead of
				// re-running setupMisc.
				if (backupPhoto) {
					editor.putBoolean("backup_photo", false);
					chkBackup.setImageResource(R.drawable.check_n);
				} else {
					editor.putBoolean("backup_photo", true);
					chkBackup.setImageResource(R.drawable.check_a);
				}
				editor.commit();
			}
		});
		
		RelativeLayout btnTip = (RelativeLayout) findViewById(R.id.btnTip);
		btnTip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Guide guide = new Guide(S008.this, (ViewGroup) v.getRootView());
				guide.showGuide(1);
			}
		});
		
		RelativeLayout btnPower = (RelativeLayout) findViewById(R.id.btnPower);
		btnPower.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(
						S008.this)
					.setTitle("节电小窍门")
					.setMessage(getResources().getText(R.string.powertip))
					.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
					// Kept in shownalert so onDestroy can dismiss it.
					shownalert = builder.create();
					shownalert.show();
			}
		});
		
		RelativeLayout btnAbout = (RelativeLayout) findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(S008.this,
				S044.class);
				startActivity(intent);
			}
		});
		
		// Shows "v" plus the package versionName, and hides the label if the package lookup fails.
		PackageManager manager = this.getPackageManager();
		TextView textVersion = (TextView) findViewById(R.id.textVersion);
		try {
			PackageInfo pinfo = manager.getPackageInfo(getPackageName(), 0);
			textVersion.setText("v"+pinfo.versionName);
		} catch (NameNotFoundException e) {
			textVersion.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes: 400 returns from login, 998 from the gallery, 999 from the camera and 997
		// from the crop started by startPhotoZoom.
		if (requestCode == 400) {
			if (resultCode == RESULT_OK) {
				setupAccount();
			}
		} else if (requestCode == 997) {
			// The crop returns its bitmap in the extras under "data", because startPhotoZoom sets
			// return-data.
			if (resultCode == RESULT_OK && data != null) {
				if (Helper.isNetworkAvailable(S008.this)) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						final SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
						final long uid = myPreferences.getLong("id", 0);
						
						// The upload runs only for a signed-in user; with no id, the cropped
						// picture is dropped without a message.
						if (uid > 0) {						
					        String cachepath = FileAdapter.getCachePath();
					        if (!TextUtils.isEmpty(cachepath)) {
					        	if (!running) {
							    	// Unlike the unbind and logout dialogs, this one is
							    	// cancelable. Cancelling it leaves running set until the
							    	// thread posts its result.
							    	progressDialog = ProgressDialog.show(S008.this, "正在执行", null, true, true);
							    	running = true;
							    	
							    	new SetPortraitThread(extras, cachepath, uid, myPreferences).start();
					        	}
					        } else {
					        	Toast.makeText(S008.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
					        }
						}
					}
				} else {
					Toast.makeText(S008.this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
				}
			}
			
			// The camera file is no longer needed once the crop has returned its bitmap, so it is
			// deleted whatever the crop's result.
			if (!TextUtils.isEmpty(photoPath)) {
				FileAdapter.deleteFile(photoPath);
				photoPath = null;
			}
		} else if (requestCode == 998) {
			if(resultCode == RESULT_OK && data != null) {
		    	Uri uri = data.getData();
		        
		    	// The chosen gallery image goes to the same crop step as a camera picture.
		    	startPhotoZoom(uri);
		    }
		} else if (requestCode == 999) { 
	        if (resultCode == RESULT_OK){
	            // photoPath was set before the camera was launched and kept in the saved state if the
	            // activity was recreated in the meantime.
	            File temp = new File(photoPath);
	            
	            // The camera has written the full picture to photoPath, and it is cropped from
	            // there.
	            startPhotoZoom(Uri.fromFile(temp));
	        }
		}
	}
	
	/**
	 * Asks the server to unbind. Success needs a JSON "result" of true. Otherwise the code comes
	 * from "error" (999 if absent), and a response that does not parse gives 998. Only on success
	 * are the stored authorization data cleared and UNBIND_OK posted.
	 */
	class UnbindThread extends Thread {
		private Context context;

		UnbindThread(Context context) {
			this.context = context;
		}

		public void run() {
			int errcode = 999;
			
			String response = HttpAdapter.xunbind(context, 1);

			boolean result = false;
			try {
				JSONObject jsonObject = new JSONObject(response);

				result = jsonObject.optBoolean("result", false);
				if (!result) {
					errcode = jsonObject.optInt("error", 999);
				}
			} catch (Exception e) {
				e.printStackTrace();
				errcode = 998;
			}
			
			if (result) {
				AuthDialogListener.clear(context);
				
				mHandler.sendEmptyMessage(UNBIND_OK);
			} else {
				Message msg = new Message();
				msg.arg1 = errcode;
				msg.what = SHOW_ERR;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Parses the server reply the same way as UnbindThread. On success it clears the local
	 * session, then posts LOGOUT_OK. setupAccount then finds no id, reads 0, and shows the login
	 * row.
	 */
	class LogoutThread extends Thread {
		private Context context;

		LogoutThread(Context context) {
			this.context = context;
		}

		public void run() {
			int errcode = 999;
			
			String response = HttpAdapter.logout(context);

			boolean result = false;
			try {
				JSONObject jsonObject = new JSONObject(response);

				result = jsonObject.optBoolean("result", false);
				if (!result) {
					errcode = jsonObject.optInt("error", 999);
				}
			} catch (Exception e) {
				e.printStackTrace();
				errcode = 998;
			}
			
			if (result) {
		       	// Removes every key this logout clears from "user", including id. The portrait
		       	// files themselves stay in the cache directory.
		       	final SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
		       	final Editor editor = myPreferences.edit();
		       	
		       	editor.remove("id");
		       	editor.remove("name");
		       	editor.remove("portrait_path");
		       	editor.remove("portrait_s");
		       	editor.remove("portrait_l");
		       	editor.remove("token");
		       	editor.remove("secret");
		       	editor.remove("timestamp");
		       	editor.remove("expire");
		       	editor.remove("newAct");
		       	editor.remove("newActSince");
		       	editor.remove("newCmt");
		       	editor.remove("newFan");
				editor.commit();
				
				// Clears the schedules tied to the user, so they do not remain after sign-out.
				ScheduleAdapter sa = new ScheduleAdapter(S008.this);
				sa.open();
				sa.clearScheduleWithUser();
				sa.close();

				AuthDialogListener.clear(context);
	    		
				mHandler.sendEmptyMessage(LOGOUT_OK);
			} else {
				Message msg = new Message();
				msg.arg1 = errcode;
				msg.what = SHOW_ERR;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Saves the cropped bitmap as a JPEG at quality 80 (file ending "_l") and a 50x50 copy (file
	 * ending "_s"), then uploads only the large one. The names share the uid and four random
	 * letters: uid 42 and letters "abcd" give 42_abcd_l.jpg and 42_abcd_s.jpg.
	 */
	class SetPortraitThread extends Thread {
		private Bundle extras;
		private String cachepath;
		private long uid;
		private SharedPreferences myPreferences;
		
		SetPortraitThread(Bundle extras, String cachepath, long uid, SharedPreferences myPreferences) {
			this.extras = extras;
			this.cachepath = cachepath;
			this.uid = uid;
			this.myPreferences = myPreferences;
		}

		public void run() {
			Bitmap photo = this.extras.getParcelable("data");
			boolean ok = false;
			
			String temp_s = null;
			String temp_l = null;
			FileOutputStream largeOut = null, smallOut = null;
			
			try {				
	    		char randomChar1 = (char) (Math.random()*26 + 'a');
	    		char randomChar2 = (char) (Math.random()*26 + 'a');
	    		char randomChar3 = (char) (Math.random()*26 + 'a');
	    		char randomChar4 = (char) (Math.random()*26 + 'a');
	    		
	    		temp_l = cachepath + uid + "_" + String.valueOf(randomChar1)
	    				+ String.valueOf(randomChar2) + String.valueOf(randomChar3)
	    				+ String.valueOf(randomChar4) + "_l.jpg";
				largeOut = new FileOutputStream(new File(temp_l));
				photo.compress(Bitmap.CompressFormat.JPEG, 80, largeOut);
				
				// The small copy is scaled before photo is recycled, because photo is its source.
				Bitmap smallPhoto = Bitmap.createScaledBitmap(photo, 50, 50, false);
				
				largeOut.flush();
	    		largeOut.close();
	    		photo.recycle();
	    		
	    		temp_s = cachepath + uid + "_" + String.valueOf(randomChar1)
	    				+ String.valueOf(randomChar2) + String.valueOf(randomChar3)
		    				+ String.valueOf(randomChar4) + "_s.jpg";
	    		
	    		File smallFile = new File(temp_s);
	            if (!smallFile.getParentFile().exists()) {
	                smallFile.getParentFile().mkdirs();
	            }
				smallOut = new FileOutputStream(smallFile);
				smallPhoto.compress(Bitmap.CompressFormat.JPEG, 80, smallOut);
	    		
				smallOut.flush();
	    		smallOut.close();
	    		smallPhoto.recycle();
				
				// ok is set only after both files are written, so any exception while writing
				// skips the upload and reports 998.
				ok = true;
			} catch (Exception e1) {
				e1.printStackTrace();
				try {
					if (largeOut != null) largeOut.close();
					if (smallOut != null) smallOut.close();
				} catch (Exception e2) {
				}
			}
			
			if (ok) {
				int errcode = 999;
				
				String response = HttpAdapter.setPortrait(S008.this, temp_l);
	
				String portrait = null;
				boolean result = false;
				
				try {
					JSONObject jsonObject = new JSONObject(response);
	
					// getBoolean throws when "result" is missing, and that lands on code 998,
					// unlike the optBoolean used by the other threads.
					result = jsonObject.getBoolean("result");
					if (result) {
						portrait = jsonObject.getString("portrait");
					} else {
						errcode = jsonObject.optInt("error", 998);
					}
				} catch (Exception e) {
					errcode = 998;
				}
	
				if (result) {
					// Deletes the previous portrait files by their stored names. When no name is
					// stored, it falls back to uid plus "_l.jpg" or "_s.jpg".
					FileAdapter.deleteFile(cachepath + myPreferences.getString("portrait_l", uid+"_l.jpg"));
					FileAdapter.deleteFile(cachepath + myPreferences.getString("portrait_s", uid+"_s.jpg"));
					
					// Renames the files after the server's portrait value: uid 42 and portrait
					// "p7" give 42_p7_l.jpg. That name goes into portrait_l, which setupAccount
					// reads to show the image.
					FileAdapter.renameFile(temp_l, cachepath + uid + "_" + portrait + "_l.jpg");
					FileAdapter.renameFile(temp_s, cachepath + uid + "_" + portrait + "_s.jpg");
					
			       	Editor editor = myPreferences.edit();
			       	
			       	editor.putString("portrait_l", uid + "_" + portrait + "_l.jpg");
			       	editor.putString("portrait_s", uid + "_" + portrait + "_s.jpg");
					editor.commit();
					
					mHandler.sendEmptyMessage(PORTRAIT_OK);
				} else {
					// A failed upload removes both local copies, so only the previous portrait
					// remains.
					FileAdapter.deleteFile(temp_s);
					FileAdapter.deleteFile(temp_l);
					
					Message msg = new Message();
					msg.arg1 = errcode;
					msg.what = SHOW_ERR;
					mHandler.sendMessage(msg);
				}
			} else
				mHandler.sendMessage(mHandler.obtainMessage(SHOW_ERR, 998, 0));
		}
	}
	
	/**
	 * Starts a square (1:1) crop sized to 120x120 pixels, with return-data set so the bitmap comes
	 * back in the result extras under request code 997.
	 */
	public void startPhotoZoom(Uri uri) {
		 Intent intent = new Intent("com.android.camera.action.CROP");
		 intent.setDataAndType(uri, "image/*");
		 
		 intent.putExtra("crop", "true");
		 intent.putExtra("aspectX", 1);
		 intent.putExtra("aspectY", 1);
		 intent.putExtra("outputX", 120);
		 intent.putExtra("outputY", 120);
		 
		 intent.putExtra("return-data", true);
		 startActivityForResult(intent, 997);
	 }

	/**
	 * Deletes any camera temp file still pending when the screen closes (a recreated screen takes
	 * it over) and dismisses the open dialogs so they do not leak the window.
	 */
	@Override
	protected void onDestroy() {
		if (!TextUtils.isEmpty(photoPath) && isFinishing()) {
			FileAdapter.deleteFile(photoPath);
		}
		
		if (shownalert != null && shownalert.isShowing()
				&& !isFinishing()) {
			try {
				shownalert.dismiss();
				shownalert = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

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
		// While a job is running, the back press is consumed (true) so the screen stays open.
		// Otherwise it finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (!running) {
				finish();
				return false;
			} else {
				return true;
			}
		}

		return false;
	}
}

/*
 * Shows one photo full-screen in a zoomable ImageScale web view, with back, map, comment and share
 * buttons. onCreate reads the ids and image base from the launching intent. The first focus change
 * either paints a cached copy straight from the WebView cache or shows a spinner, and both paths
 * end in loadmore, which fetches the photo's JSON on a worker thread. MyHandler takes that result
 * on the UI thread, fills the author panel, picks a size for the screen and loads it only when it
 * ranks above the cached copy, after which initWebView fits it. The fields response, cacheQ,
 * last_rw and last_rh carry state between these steps.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.widget.AjaxProgressDialog;
import com.welnolin.android.eyotrip.widget.ImageScale;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;
import com.welnolin.android.eyotrip.widget.OnFollowClickListener;
import com.welnolin.android.eyotrip.widget.ShareMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class S305 extends EyotripActivity {

	/**
	 * Created only when no cached image could be painted, so it stays null otherwise and every
	 * dismissal checks for null first.
	 */
	private AjaxProgressDialog mSpinner = null;

	/**
	 * A value of -1 means the extra was absent; the image is loaded only when all three ids are
	 * positive.
	 */
	private long uid = -1;
	private long aid = -1;
	private long pid = -1;
	/**
	 * Base and extension used to probe cached sizes as iurl + "_b." + iext and so on, so iext is
	 * expected without a dot; either may be null, which skips the cache probe.
	 */
	private String iurl = null;
	private String iext = null;
	/**
	 * URL of the cached size that was painted; the letter before its extension later sets cacheQ.
	 */
	private String curl = null;
	/**
	 * When true the author panel is filled and a toast reports a missing network.
	 */
	private Boolean uinfo = false;
	/**
	 * When true the map button is hidden and the comment button gets another icon.
	 */
	private Boolean nomap = false;

	/**
	 * Last successful photo JSON, written by the worker thread in loadmore; while it is null the
	 * map and share taps do nothing.
	 */
	private JSONObject response = null;

	private ImageScale mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s305);

		Bundle bundle = getIntent().getExtras();
		this.uid = bundle.getLong("uid", -1);
		this.aid = bundle.getLong("aid", -1);
		this.pid = bundle.getLong("pid", -1);
		this.iurl = bundle.getString("iurl");
		this.iext = bundle.getString("iext");
		this.uinfo = bundle.getBoolean("uinfo", false);
		this.nomap = bundle.getBoolean("nomap", false);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView btnMap = (ImageView) findViewById(R.id.buttonMap);

		if (nomap) {
			btnMap.setVisibility(View.GONE);
		} else {
			btnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// If response is still null this throws, and the empty catch at the end
						// makes the tap do nothing.
						JSONObject data = response.getJSONObject("data");
						double lat = data.optDouble("lat", 0);
						double lng = data.optDouble("lng", 0);
						// Missing coordinates default to 0, and the pair (0, 0) is read as no
						// location.
						if (lat == 0 && lng == 0) {
							Toast.makeText(S305.this, "照片不包含位置信息", Toast.LENGTH_LONG).show();
						} else {
							SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
							// Engine 1 opens S307 and anything else opens S312; 1 falls back to 2
							// when the Google Maps class cannot be loaded.
							int mapEngine = myPreferences.getInt("mapEngine", 1);

							if (mapEngine == 1) {
								try {
									@SuppressWarnings("unused")
									Class<?> gm = Class.forName("com.google.android.maps.MapActivity");
								} catch (Exception e) {
									mapEngine = 2;
								}
							}

							Class<?> cls = (mapEngine == 1 ? S307.class : S312.class);

							Intent intent = new Intent(S305.this, cls);
							// An already running instance of the map activity is brought forward
							// instead of stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							Bundle bundle = new Bundle();
							bundle.putLong("uid", uid);
							bundle.putLong("aid", aid);
							bundle.putLong("pid", pid);

							// The JSON travels as a file in getFilesDir, named from the current
							// millis plus four random letters, so millis 42 gives a name such as
							// 42qzka.tmp.
							long now = System.currentTimeMillis();
							// Math.random() is in [0, 1), so the offset is 0 to 25 and the letter
							// is a to z.
							char letter1 = (char) ((Math.random() * 26) + 'a');
							char letter2 = (char) ((Math.random() * 26) + 'a');
							char letter3 = (char) ((Math.random() * 26) + 'a');
							char letter4 = (char) ((Math.random() * 26) + 'a');
							String filename = now + String.valueOf(letter1) + String.valueOf(letter2) + String.valueOf(letter3) + String.valueOf(letter4) + ".tmp";
							String tmpfile = getFilesDir() + File.separator + filename;
							File myTemp = new File(tmpfile);
							FileOutputStream outputStream = null;
							try {
								if (!myTemp.exists()) {
									myTemp.createNewFile();
								}
								// false opens the file for overwriting, not appending.
								outputStream = new FileOutputStream(myTemp, false);
								outputStream.write(response.toString().getBytes());
								outputStream.flush();
								outputStream.close();
							} catch (Exception ex) {
								// Without its file the map would open empty: the failure is told instead.
								try {
									if (outputStream != null) {
										outputStream.close();
									}
								} catch (Exception e2) {

								}
								myTemp.delete();
								Toast.makeText(S305.this, Helper.getError(999), Toast.LENGTH_LONG).show();
								return;
							}
							// Only the file path goes into the bundle, next to the three ids.
							bundle.putString("jsonfile", tmpfile);

							intent.putExtras(bundle);
							startActivity(intent);
						}
					} catch (Exception e) {

					}
				}
			});
		}

		ImageView btnCmt = (ImageView) findViewById(R.id.buttonCmt);
		if (nomap) {
			btnCmt.setImageResource(R.drawable.s305_cmt_c);
		}
		btnCmt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a positive photo id the tap is ignored; S206 gets the id with type 1.
				if (pid > 0) {
					Intent intent = new Intent(S305.this, S206.class);
					Bundle bundle = new Bundle();
					bundle.putLong("pid", pid);
					bundle.putInt("type", 1);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		ImageView btnShare = (ImageView) findViewById(R.id.buttonShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
				// A stored id of 0, the default, sends the user to S040 instead of sharing.
				long meid = myPreferences.getLong("id", 0);
				if (meid > 0) {
					if (response != null) {
						boolean allow = false;
						try {
							JSONObject data = response.getJSONObject("data");
							// Sharing is allowed when ac is above 1 or the photo's uid equals the
							// stored id; ac 1 with another uid shows the refusal dialog.
							if (data.getInt("ac") > 1) {
								allow = true;
							} else {
								if (uid == meid) {
									allow = true;
								}
							}
							if (allow) {
								JSONObject user = response.getJSONObject("user");
								String name = user.getString("name");
								String str = "分享来自示例网的照片  " + name + "/摄 查看完整相册：http://www.photo-share.example/album/repaste/" + pid
										+ " （分享自 @示例相册）";

								double lat = data.optDouble("lat", 0);
								double lng = data.optDouble("lng", 0);

								// The shared image is the m size built as url + fn + "_m" + ext,
								// so ext here carries its own dot, unlike iext.
								String imgUrl = data.getString("url") + data.getString("fn") + "_m" + data.getString("ext");
								new ShareMenu(S305.this, str, imgUrl, lat, lng).show();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(S305.this);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setMessage("作者不允许转发该作品。");
								builder.setNegativeButton("确定", null);
								builder.create().show();
							}
						} catch (Exception e) {

						}
					}
				} else {
					Intent intent = new Intent(S305.this, S040.class);
					startActivity(intent);
				}
			}
		});

		mWebView = (ImageScale) findViewById(R.id.imageScale1);
		
        // Off Wi-Fi the view prefers cached copies and goes to the network only on a miss.
        if (!Helper.isWifi(this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        }
	}

	/**
	 * Focus changes repeat, and this flag limits the loading work to the first one.
	 */
	private boolean initflag = true;
	/**
	 * Rank of the cached size that was painted: 0 when none, b 5, m 4, s 3; MyHandler compares it
	 * with the size it chooses.
	 */
	private int cacheQ = 0;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (initflag) {
			if (uid > 0 && aid > 0 && pid > 0) {
				mWebView.setInitialScale(100);

				boolean ca = false;
				// Sizes are probed from largest to smallest: b, then m, then s, and the first hit
				// is used.
				if (!TextUtils.isEmpty(iurl) && !TextUtils.isEmpty(iext)) {
					String url = iurl + "_b." + iext;
					try {
						// If CacheManager cannot be loaded this throws, the catch leaves ca false
						// and the spinner path runs instead.
						Class<?> cacheManager = Class.forName("android.webkit.CacheManager");
						CacheManager.CacheResult cr = CacheManager.getCacheFile(url, null);
						if (cr == null) {
							url = iurl + "_m." + iext;
							cr = CacheManager.getCacheFile(url, null);
							if (cr == null) {
								url = iurl + "_s." + iext;
								cr = CacheManager.getCacheFile(url, null);
							}
						}
						if (cr != null) {
							String cfile = cr.getLocalPath();

							BitmapFactory.Options options = new BitmapFactory.Options();
							// Only the dimensions are decoded, no bitmap is built; an undecodable
							// file leaves them non-positive and the cache is skipped.
							options.inJustDecodeBounds = true;
							InputStream cis = cr.getInputStream();
							BitmapFactory.decodeStream(cis, null, options);
							cis.close();
							if (options.outHeight > 0 && options.outWidth > 0) {
								curl = url;
								// The page is built from a local file, so WebView caching is
								// turned off for it. loadmore later sets the mode of onCreate again.
								mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
								// Whether the cached page loads or fails, loadmore runs next, so
								// the network fetch always follows the cached paint.
								MyWebViewClient wvc = new MyWebViewClient(this, mWebView, false) {
									@Override
									public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
										super.onReceivedError(view, errorCode, description, failingUrl);
										loadmore();
									}

									@Override
									public void onPageFinished(WebView view, String url) {
										super.onPageFinished(view, url);
										// the letter before the extension tells which size was cached
										int dot = curl.lastIndexOf('.');
										// For a curl ending in _m.jpg, q is 'm' and cacheQ becomes
										// 4; the dot > 1 test keeps charAt(dot - 1) inside the
										// string.
										if (dot > 1) {
											char q = curl.charAt(dot - 1);
											switch (q) {
											case 'o':
												cacheQ = 999;
												break;
											case 'b':
												cacheQ = 5;
												break;
											case 'm':
												cacheQ = 4;
												break;
											case 's':
												cacheQ = 3;
												break;
											case 't':
												cacheQ = 2;
												break;
											case 'i':
												cacheQ = 1;
												break;
											default:
												cacheQ = 0;
											}
										}
										loadmore();
									}
								};
								mWebView.setWebViewClient(wvc);

								// Width comes from the display and height from the visible frame,
								// which leaves out the status bar.
								int w = getWindowManager().getDefaultDisplay().getWidth();
								Rect rect = new Rect();
								mWebView.getWindowVisibleDisplayFrame(rect);
								int h = rect.height();
								initWebView(options.outWidth, options.outHeight, w, h);
								// Zero margins and padding put the image's corner at the page
								// origin, which the offsets from initWebView assume.
								String html = "<html style=\"margin:0;padding:0\"><body style=\"margin:0;padding:0\"><img style=\"margin:0;padding:0\" src=\"" + cfile + "\"/></body></html>";
								// cfile is resolved against this base, the WebView cache folder
								// under getCacheDir().
								mWebView.loadDataWithBaseURL("file://" + getCacheDir() + "/webviewCache/", html, "text/html", "UTF-8", null);
								ca = true;
							}
						}
					} catch (Exception ex) {

					}
				}

				// No cached size was usable, so the spinner covers the network fetch.
				if (!ca) {
					mSpinner = new AjaxProgressDialog(this);
					mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning true consumes the first back press: it cancels the load
							// and hides the view, leaving the activity open.
							if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
								try {
									mSpinner.dismiss();
									if (mWebView != null) {
										mWebView.stopLoading();
										mWebView.setVisibility(View.GONE);
									}
								} catch (Exception ex) {

								}
								return true;
							} else
								return false;
						}
					});
					mSpinner.show();
					loadmore();
				}
			}

			// Cleared even when an id was invalid, so later focus changes never retry.
			initflag = false;
		}
	}

	/**
	 * Dimensions of the size MyHandler last requested; they stay 0 until it chooses one and are
	 * used to fit the page once it finishes.
	 */
	private int last_rw = 0;
	private int last_rh = 0;

	// rw, rh, w, h => initScale, initX, initY, rotation
	private void initWebView(int rw, int rh, int w, int h) {
		// An image whose aspect ratio is within a factor of 1.25 of the screen's fills the screen
		// using the larger scale, cropping the overflow; otherwise it is fitted whole to width or
		// height. For rw 600, rh 800 on w 480, h 800: rate 1.333 lies within 1.333 to 2.083, scale
		// is max(1, 0.8) = 1, initX is (480 - 600) / 2 = -60 and initY 0.
		float maxRate = 1.25f;
		int initX = 0;
		int initY = 0;
		int rotation = 0;
		float initScale;
        // Landscape images are turned 90 degrees, so rw runs along the screen height and rh along
        // the width.
        if (rw > rh) {
        	rotation = 90;
        	float rate = (float)rw / rh;
        	float screenrate = (float)h / w;
        	if (screenrate / maxRate <= rate && rate <= screenrate * maxRate) {
        		initScale = Math.max((float)h / rw, (float)w / rh); // max for rotation
        		// The rotated width rh * initScale is centred on w: rh 600 at scale 1 on w 480
        		// gives (480 + 600) / 2 = 540, which is the centre 240 plus half of 600.
        		initX = Math.round((w + rh * initScale) / 2);
				initY = Math.round((h - rw * initScale) / 2);
        	} else {
        		boolean wf = true;
        		// When the image is relatively longer than the screen, width fitting would
        		// overflow the height, so height is fitted.
        		if ((float)rw / rh > (float) h / w) {
    				wf = false;
    			}
    			if (wf) {
    				// full width
    				initScale = (float) w / rh;
    				// At full width the rotated image spans the whole width, so its offset equals
    				// w.
    				initX = w;
    				initY = Math.round((h - rw * initScale) / 2);
    			} else {
    				// full height
    				initScale = (float) h / rw;
    				// Fitted to height, initY stays 0.
    				initX = Math.round((w + rh * initScale) / 2);
    			}
        	}
        } else {
        	float rate = (float)rh / rw;
        	float screenrate = (float)h / w;
        	if (screenrate / maxRate <= rate && rate <= screenrate * maxRate) {
        		initScale = Math.max((float)h / rh, (float)w / rw);
        		initX = Math.round((w - rw * initScale) / 2);
				initY = Math.round((h - rh * initScale) / 2);
        	} else {
        		boolean wf = true;
        		// Same test for upright images: a ratio above the screen's fits height, otherwise
        		// width.
        		if ((float)rh / rw > (float) h / w) {
    				wf = false;
    			}
    			if (wf) {
    				// full width
    				initScale = (float) w / rw;
    				// Fitted to width, initX stays 0.
    				initY = Math.round((h - rh * initScale) / 2);
    			} else {
    				// full height
    				initScale = (float) h / rh;
    				initX = Math.round((w - rw * initScale) / 2);
    			}
        	}
        }

		mWebView.init(initScale, initX, initY, rotation);
	}

	/**
	 * Installs a client that dismisses the spinner and fits the page with last_rw and last_rh once
	 * it finishes, then fetches the photo JSON on a new thread and posts the outcome to mHandler:
	 * what 2 with the JSON, or what 1 with an error code.
	 */
	private void loadmore() {
		MyWebViewClient wvc = new MyWebViewClient(this, mWebView, false) {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {
					if (mSpinner != null && mSpinner.isShowing()) {
						mSpinner.dismiss();
					}
				} catch (Exception ex) {

				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					if (mSpinner != null && mSpinner.isShowing()) {
						mSpinner.dismiss();
					}
					int w = getWindowManager().getDefaultDisplay().getWidth();
					Rect rect = new Rect();
					mWebView.getWindowVisibleDisplayFrame(rect);
					int h = rect.height();
					initWebView(last_rw, last_rh, w, h);
				} catch (Exception ex) {

				}
			}
		};
		mWebView.setWebViewClient(wvc);
		// This puts back the caching rule that the cached paint switched off.
		mWebView.getSettings().setCacheMode(Helper.isWifi(this) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Offline nothing is fetched, and the toast is shown only when uinfo is set.
		if (Helper.isNetworkAvailable(S305.this)) {
			new Thread() {
				public void run() {
					String body = HttpAdapter.getPhoto(S305.this, uid, aid, pid, true);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(body);
						boolean result = jsonObject.getBoolean("result");
						if (result) {
							// Set on the worker thread before the message is sent, so the handler
							// and the button taps see the same object.
							response = jsonObject;

							Message msg = new Message();
							msg.obj = jsonObject;
							msg.what = 2;
							mHandler.sendMessage(msg);
						} else {
							int errcode = jsonObject.optInt("error");
							// optInt gives 0 when the error is missing, so a missing or
							// non-positive code becomes 998.
							if (errcode <= 0) {
								errcode = 998;
							}
							Message msg = new Message();
							msg.arg1 = errcode;
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} catch (Exception ex) {
						// A null body or malformed JSON is reported as error 998 too.
						Message msg = new Message();
						msg.arg1 = 998;
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			if (uinfo) {
				Toast.makeText(S305.this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Static with a weak reference, so it holds no implicit link to the activity.
	 */
	static class MyHandler extends Handler {
		WeakReference<S305> mActivity;

		MyHandler(S305 activity) {
			mActivity = new WeakReference<S305>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Holds the activity weakly so queued messages do not keep it alive. If it is already
			// gone, theActivity is null and the message is dropped.
			S305 theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// Stops the spinner, hides the view and shows the message Helper gives for the code.
			case 1: // error
				try {
					if (theActivity.mSpinner != null && theActivity.mSpinner.isShowing()) {
						theActivity.mSpinner.dismiss();
					}
					if (theActivity.mWebView != null) {
						theActivity.mWebView.setVisibility(View.GONE);
					}
				} catch (Exception ex) {

				}

				Toast.makeText(theActivity, Helper.getError(msg.arg1), Toast.LENGTH_LONG).show();
				break;
			case 2: // response and display image
				try {
					JSONObject jsonObject = (JSONObject) msg.obj;
					JSONObject data = jsonObject.getJSONObject("data");

					if (theActivity.uinfo) {
						JSONObject user = jsonObject.getJSONObject("user");

						String name = user.getString("name");

						TextView tname = (TextView) theActivity.findViewById(R.id.textName);
						tname.setText(name);

						String dt = data.getString("st");
						if (!TextUtils.isEmpty(dt)) {
							// st is read in the yyyy:MM:dd HH:mm:ss form and shown as yyyy/MM/dd
							// HH:mm; a parse failure hides the date, while an empty st leaves the
							// view as laid out.
							SimpleDateFormat date_format_db = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
							SimpleDateFormat date_format_out = new SimpleDateFormat("yyyy/MM/dd HH:mm");
							TextView tdate = (TextView) theActivity.findViewById(R.id.textDate);
							try {
								Date date = date_format_db.parse(dt);
								if (date != null) {
									tdate.setVisibility(View.VISIBLE);
									tdate.setText(date_format_out.format(date));
								}
							} catch (Exception ex) {
								tdate.setVisibility(View.GONE);
							}
						}

						final ImageView ipor = (ImageView) theActivity.findViewById(R.id.imagePortrait);
						String por = user.optString("portrait");
						// A JSON null can come back from optString as the text "null", so that
						// text counts as empty.
						if (!TextUtils.isEmpty(por) && !por.equalsIgnoreCase("null")) {
							String pu = user.optString("url");
							if (!TextUtils.isEmpty(pu) && !pu.equalsIgnoreCase("null")) {
								String ext = user.optString("ext", ".jpg");
								if (ext.equalsIgnoreCase("null")) {
									ext = ".jpg";
								}

								// Fetched off the UI thread; the portrait is set there once it came.
								final String purl = pu + theActivity.uid + "_" + por + "_s" + ext;
								new Thread() {
									public void run() {
										final Bitmap bitmap = Helper.getHttpBitmap(purl);
										if (bitmap != null) {
											ipor.post(new Runnable() {
												public void run() {
													ipor.setImageBitmap(bitmap);
												}
											});
										}
									}
								}.start();
							}
						}
						// The listener is set even when no portrait was fetched.
						ipor.setOnClickListener(theActivity.mPortraitClickListener);

						int follow = user.getInt("follow");
						FrameLayout ifol = (FrameLayout) theActivity.findViewById(R.id.buttonFollow);
						// A follow value above 1 hides the follow button; 0 or 1 shows it with a
						// listener for this uid.
						if (follow > 1) {
							ifol.setVisibility(View.GONE);
						} else {
							ifol.setVisibility(View.VISIBLE);
							ifol.setOnClickListener(new OnFollowClickListener(theActivity, theActivity.uid, ifol));
						}

						RelativeLayout rl = (RelativeLayout) theActivity.findViewById(R.id.layoutUser);
						rl.setVisibility(View.VISIBLE);
					}

					LinearLayout ll = (LinearLayout) theActivity.findViewById(R.id.layoutBottomMenu);
					Animation animation = new AlphaAnimation(0, 1);
					// The bottom menu fades in over 400 ms and keeps its final alpha.
					animation.setFillAfter(true);
					animation.setDuration(400);
					ll.setVisibility(View.VISIBLE);
					ll.startAnimation(animation);

					String fn = data.getString("fn");
					int w3 = data.getInt("w3");
					int h3 = data.getInt("h3");
					int w = theActivity.getWindowManager().getDefaultDisplay().getWidth();

					Rect rect = new Rect();
					theActivity.mWebView.getWindowVisibleDisplayFrame(rect);
					int h = rect.height();

					int rw = 0, rh = 0;
					char size = 's';
					boolean allowLarge = !Helper.is2G(theActivity);
					// The image's long side lies along the screen height when it is landscape
					// (rotated) and along the width otherwise.
					int max = ((w3 > h3) ? (h) : (w));

					// Above 1024 the b size is used. From 561 to 1024 it is b, or m on 2G. From
					// 241 to 560 it is m, or s on 2G, and up to 240 always s. For max 720 on Wi-Fi
					// that gives b, and on 2G it gives m.
					if (max <= 1024 && (max <= 560 || !allowLarge)) {
						if (max <= 560 && (max <= 240 || !allowLarge)) {
							rw = data.getInt("w");
							rh = data.getInt("h");
						} else {
							size = 'm';
							rw = data.getInt("w2");
							rh = data.getInt("h2");
						}
					} else {
						size = 'b';
						rw = w3;
						rh = h3;
					}

					// The chosen size is loaded only when it ranks above the cached one: with
					// cacheQ 4 (m cached) a b is loaded but an m is skipped, and cacheQ 999 never
					// reloads.
					boolean goon = false;
					int cacheLevel = theActivity.cacheQ;
					if (cacheLevel <= 0) {
						goon = true;
					} else if (size == 'b' && cacheLevel < 5) {
						goon = true;
					} else if (size == 'm' && cacheLevel < 4) {
						goon = true;
					} else if (size == 's' && cacheLevel < 3) {
						goon = true;
					}
					if (goon) {
						// Stored before loadUrl so the finished page is fitted with the new size's
						// dimensions.
						theActivity.last_rw = rw;
						theActivity.last_rh = rh;
						String url = data.getString("url") + fn + "_" + size + data.getString("ext");
						theActivity.mWebView.loadUrl(url);
					}
				} catch (Exception ex) {
					// Any missing field lands here: the spinner is stopped, the view hidden and
					// error 998 shown.
					try {
						if (theActivity.mSpinner != null && theActivity.mSpinner.isShowing()) {
							theActivity.mSpinner.dismiss();
						}
						if (theActivity.mWebView != null) {
							theActivity.mWebView.setVisibility(View.GONE);
						}
					} catch (Exception e) {

					}

					Toast.makeText(theActivity, Helper.getError(998), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Built during construction, so it runs on the thread that creates the activity.
	 */
	private Handler mHandler = new MyHandler(this);

	/**
	 * Opens S201 for the photo owner's uid; a non-positive uid ignores the tap.
	 */
	private View.OnClickListener mPortraitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (uid > 0) {
				Intent intent = new Intent(S305.this, S201.class);
				Bundle bundle = new Bundle();
				bundle.putLong("uid", uid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};
	
}

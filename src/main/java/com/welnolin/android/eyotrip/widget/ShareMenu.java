/*
 * Posts one of three kinds of content to Sina Weibo from a one-row share dialog: a note with an
 * optional photo, a whole trip, or text with an optional picture. Each constructor fills a
 * different set of fields, and sendSinawb(boolean) dispatches on whichever set is filled. Each
 * send path first checks the network and the stored binding. If the account is unbound or the
 * saved token cannot be decrypted, it starts sign-on through the host activity; otherwise it
 * builds the text and a downscaled JPEG, shows a progress dialog and starts a worker thread.
 * Workers and sign-on callbacks report through MyHandler, which shows the outcome, resumes or
 * retries a send, and finishes the activity when finishAct is set.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.ISinaSSOActivity;
import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.CommentsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMenu {
	/**
	 * Host activity, used for dialogs, toasts, preferences and finish(). Every constructor also
	 * casts it to ISinaSSOActivity, so an activity that does not implement that interface fails
	 * with ClassCastException at construction.
	 */
	Activity context;
	ArrayAdapter<Item> adapter;
	/**
	 * When true, each terminal outcome finishes the host activity: success, failure, a cancelled
	 * confirmation or authorization, or no network. It is set through setFinish.
	 */
	private boolean finishAct=false;
	/**
	 * Only one constructor fills each of nd, td and the text/file/pobj group. sendSinawb(boolean)
	 * checks nd first, then td, and otherwise uses the text fields with lat and lng.
	 */
	DBAdapter.NoteData nd = null;
	DBAdapter.TripData td = null;
	String text = null;
	String file = null;
	JSONObject pobj = null;
	/**
	 * Coordinates in degrees for the text source. sinaThread sends a location only when both are
	 * non-zero, so zero in either means the post has no location.
	 */
	double lat = 0;
	double lng = 0;
	/** Set once Weibo rejected the location (21901): every later send goes without one. */
	boolean noloc = false;
	/**
	 * Shown as an indeterminate, non-cancelable dialog just before a worker thread starts.
	 * MyHandler dismisses it when a result message arrives and then sets it back to null.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Note title. It is used as a path segment when locating the note photo, and again when
	 * MyHandler resumes a note send after authorization.
	 */
	String ttitle;
	ISinaSSOActivity iface;
	
	/**
	 * Label and drawable for one share target. toString returns the label, so ArrayAdapter's
	 * default row text shows it.
	 */
	class Item {
        public final String text;
        public final int icon;
        public Item(String ttext,int iicon) {
            text = ttext;
            icon = iicon;
        }
        @Override
        public String toString() {
            return text;
        }
    }
	
	/**
	 * The dialogs act only on position 0, which starts sendSinawb().
	 */
	final Item[] items = {
	        new Item("新浪微博",R.drawable.sinawbico),
	};
	
	public ShareMenu(Activity ctx,DBAdapter.NoteData inputnd,String title) {
		context = ctx;
		iface = (ISinaSSOActivity)ctx;
		nd = inputnd;
		ttitle = title;
		init();
	}
	
	public ShareMenu(Activity ctx,DBAdapter.TripData inputtd) {
		context = ctx;
		iface = (ISinaSSOActivity)ctx;
		td = inputtd;
		init();
	}
	
	/**
	 * Text source with a local image path. The path reaches sinaThread unchanged, and
	 * FileAdapter.deleteFile is called on it once the upload reports back.
	 */
	public ShareMenu(Activity ctx,String text,String file,double lat,double lng) {
		context = ctx;
		iface = (ISinaSSOActivity)ctx;
		this.text = text;
		this.file = file;
		this.lat = lat;
		this.lng = lng;
		init();
	}
	
	/**
	 * Text source with a photo described by a JSON object carrying id, aid and uid. sinaThread
	 * fetches that photo before posting.
	 */
	public ShareMenu(Activity ctx,String text,JSONObject pobj,double lat,double lng) {
		context = ctx;
		iface = (ISinaSSOActivity)ctx;
		this.text = text;
		this.pobj = pobj;
		this.lat = lat;
		this.lng = lng;
		init();
	}
	
	public void setFinish(boolean finish) {
		finishAct = finish;
	}
	
	/**
	 * Builds the adapter shared by show and show2. Rows use the platform select_dialog_item
	 * layout, and getView adds each item's icon to the left of its label.
	 */
	private void init() {
		adapter = new ArrayAdapter<Item>(
	            context,
	            android.R.layout.select_dialog_item,
	            android.R.id.text1,
	            items){
	        public View getView(int position, View convertView, ViewGroup parent) {
	            //Use super class to create the View
	            View v = super.getView(position, convertView, parent);
	            TextView tv = (TextView)v.findViewById(android.R.id.text1);

	            //Put the image on the TextView
	            tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

	            //Add margin between image and text (support various screen densities)
	            int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 1.0f);
	            tv.setCompoundDrawablePadding(dp5);

	            return v;
	        }
	    };
	}
	
	/**
	 * Plain share dialog with no buttons. Backing out of it sends nothing and does not finish the
	 * activity, even when finishAct is set.
	 */
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("分享到");
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	if (item==0) {
	        		sendSinawb();
	        	}
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Same list, offered after an upload has finished, with a Cancel button that only closes the
	 * dialog.
	 */
	public void show2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle("上传完毕，分享到微博秀一下？");
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	if (item==0) {
	        		sendSinawb();
	        	}
	        }
	    });
	    builder.setNegativeButton("取消", null);
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Note send without forced truncation, so content that is too long makes the user confirm
	 * first.
	 */
	public boolean sendSinawb(final DBAdapter.NoteData nd,String title) {
		return sendSinawb(nd,title,false);
	}
	
	/**
	 * Returns true when work continues asynchronously: sign-on, the length confirmation, or a
	 * worker thread. It returns false only when the network is unavailable, after showing a toast
	 * and finishing the activity if finishAct is set. MyHandler uses this value to decide whether
	 * the activity may be finished.
	 */
	public boolean sendSinawb(final DBAdapter.NoteData nd,String title,boolean force140) {
		boolean ret = false;
		if (Helper.isNetworkAvailable(context)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences wprefs = context.getSharedPreferences("weibo", Context.MODE_PRIVATE);
			String uid = wprefs.getString("uid", "");
			String token = wprefs.getString("token", "");
			// The account counts as bound only if the default prefs flag sinaweibo is true and the
			// weibo prefs hold a non-empty uid and token. Otherwise sign-on runs, and
			// SINA_BOUND_NOTE resumes the send using the fields nd and ttitle.
			if (!prefs.getBoolean("sinaweibo", false) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
				//not bound yet
				Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
				iface.runSSO(weibo,new AuthDialogListener(context,true) {
					public void onCompleteAuthorize() {
						super.onCompleteAuthorize();
						handler.sendEmptyMessage(SINA_BOUND_NOTE);
					}

					public void onError(WeiboDialogError e) {
						super.onError(e);
						handler.sendEmptyMessage(SINA_ONERROR);
					}

					public void onCancel() {
						super.onCancel();
						handler.sendEmptyMessage(SINA_ONERROR);
					}
				});
				ret = true;
			} else {
				//bound ok
				int quanjiao = 0;
				// Helper.getQuanJiaoNum is applied only to non-empty content. Otherwise quanjiao
				// stays 0, so empty content never triggers the confirmation or the cut.
				if (nd.content!=null && nd.content.length()>0) {
					quanjiao = Helper.getQuanJiaoNum(nd.content);
				}
				// A count over 140 without force140 asks the user first. Confirming re-enters
				// through sendSinawb(true), which dispatches on the field nd rather than this
				// parameter; cancelling or backing out finishes the activity when finishAct is
				// set.
				if (nd.content!=null && nd.content.length()>0 && quanjiao > 140 && !force140) {
					AlertDialog dlg = new AlertDialog.Builder(context)
						.setMessage("游记内容超过长了，只有前140字内容将被发送到微博，是否继续？")
						.setPositiveButton("发送微博",new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	sendSinawb(true);
	                        }
	                    })
	                    .setNegativeButton("取消",new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	if (finishAct) {
	                        		context.finish();
	                        	}
	                        }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    	public void onCancel(DialogInterface dialog) {
	                    		if (finishAct) {
	                    			context.finish();
	                    		}
	                    	}
	                    }).create();
					dlg.show();
					ret = true;
				} else {
					String content;
					// With force140, content counting 200 is cut by Helper.cutQuanJiaoString to
					// 140. Content at or under 140 is sent unchanged.
					if (quanjiao > 140 && force140) {
						content = Helper.cutQuanJiaoString(nd.content,140);
					} else {
						content = nd.content;
					}
					boolean tokenOK = true;
					// Tokens are stored encrypted unless the nocrypt pref is set. A decrypt
					// failure clears the saved binding and starts sign-on again, with
					// SINA_REAUTH_NOTE resuming the send. ret stays true, so the caller keeps the
					// activity open.
					if (!wprefs.getBoolean("nocrypt", false)) {
						try {
							token = Helper.decrypt(token);
						} catch (Exception ex) {
							AuthDialogListener.clear(context);

							Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
							iface.runSSO(weibo,new AuthDialogListener(context,true) {
								public void onCompleteAuthorize() {
									super.onCompleteAuthorize();
									handler.sendEmptyMessage(SINA_REAUTH_NOTE);
								}

								public void onError(WeiboDialogError e) {
									super.onError(e);
									handler.sendEmptyMessage(SINA_ONERROR);
								}

								public void onCancel() {
									super.onCancel();
									handler.sendEmptyMessage(SINA_ONERROR);
								}
							});
							ret = true;
							tokenOK = false;
						}
					}
					if (tokenOK) {
					String uploadfile = null;
					// A bounds-only decode reads the size, and Helper.computeSampleSize picks a
					// sample factor for a 640 px box. The real decode follows, then scaling and
					// rotation, then a JPEG write. A failure at any step leaves uploadfile null,
					// and the post goes out as text.
					if (nd.photo!=null && nd.photo.length()>0) {
						boolean pdone = false;
						int maxlen = 640;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						// The photo path is the base path, the note's tid, the title and the photo
						// name, joined with File.separator.
						String fileName = FileAdapter.getBasePath()+nd.tid+File.separator+title+File.separator+nd.photo;
						Bitmap bmp = BitmapFactory.decodeFile(fileName, opts);
						// If the file is missing or cannot be decoded, the bounds stay
						// non-positive and the photo is skipped.
						if (opts.outHeight > 0 && opts.outWidth > 0) {
							opts.inSampleSize = Helper.computeSampleSize(opts,maxlen,maxlen);
							opts.inJustDecodeBounds = false;
							bmp = null;
							boolean oom = false;
							try {
								bmp = BitmapFactory.decodeFile(fileName, opts);
							} catch (OutOfMemoryError ex) {
								bmp = null;
								oom = true;
								System.gc();
							}
							// Each out-of-memory failure retries with the sample factor doubled.
							// For example, 2, then 4, then 8, each step quartering the pixel
							// count. A decode that fails otherwise leaves bmp null and the post
							// goes out as text only.
							while (bmp==null && oom) {
								oom = false;
								try {
									bmp = BitmapFactory.decodeFile(fileName, opts);
								} catch (OutOfMemoryError ex) {
									bmp = null;
									oom = true;
									System.gc();
								}
								opts.inSampleSize *= 2;
							}

							// After a real decode, outWidth and outHeight hold the decoded
							// bitmap's size.
							float desiredScale;
							// Only a bitmap larger than 640 on some side is scaled, and the longer
							// side sets the factor. For example, a 1000 x 750 decode gives 640 /
							// 1000 = 0.64 and a 640 x 480 result.
							if (bmp!=null && (opts.outHeight>maxlen || opts.outWidth>maxlen)) {
								if (opts.outHeight > opts.outWidth) {
									desiredScale = (float)maxlen / opts.outHeight;
								} else {
									desiredScale = (float)maxlen / opts.outWidth;
								}

								// If the EXIF data cannot be read, the orientation stays normal
								// and the image is only scaled.
								int orientation = ExifInterface.ORIENTATION_NORMAL;
								try {
									ExifInterface exif = new ExifInterface(fileName);
									orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
								} catch (IOException ex) {
									ex.printStackTrace();
								}


								Matrix matrix = new Matrix();
								matrix.setScale(desiredScale, desiredScale);
								// Only the three plain rotations change the matrix; other in-range
								// orientation values leave a pure scale. preRotate applies the
								// rotation about the bitmap centre before the scale.
								if (orientation > 1 && orientation <=8) {
									switch (orientation) {
									case ExifInterface.ORIENTATION_ROTATE_90:
										matrix.preRotate(90,opts.outWidth/2f,opts.outHeight/2f);
										break;
									case ExifInterface.ORIENTATION_ROTATE_180:
										matrix.preRotate(180,opts.outWidth/2f,opts.outHeight/2f);
										break;
									case ExifInterface.ORIENTATION_ROTATE_270:
										matrix.preRotate(270,opts.outWidth/2f,opts.outHeight/2f);
										break;
									}
								}
								Bitmap scaled = null;
								try {
									scaled = Bitmap.createBitmap(bmp,0,0,opts.outWidth,opts.outHeight,matrix,true);
								} catch (OutOfMemoryError ex) {
									scaled = null;
									System.gc();
								}
								// createBitmap is retried until it succeeds, and each
								// out-of-memory failure multiplies the scale by 0.8. For example,
								// 0.64 becomes 0.512 and then about 0.41.
								while (scaled==null) {
									try {
										scaled = Bitmap.createBitmap(bmp,0,0,opts.outWidth,opts.outHeight,matrix,true);
									} catch (OutOfMemoryError ex) {
										scaled = null;
										System.gc();
									}

									if (scaled==null) {
										//try to decrease
										desiredScale *= 0.8;
										matrix.setScale(desiredScale, desiredScale);
									}
								}
								// The decoded original is recycled as soon as the scaled copy
								// exists, so both are not held during compression.
								bmp.recycle();
								bmp = scaled;
							}

							String uploadPath = FileAdapter.getUploadPath();
							// The file name joins the upload directory, the millisecond clock,
							// four random letters and the suffix sina.jpg. Math.random() is below
							// 1, so each letter index is 0 to 25, giving a to z. An empty upload
							// path skips the photo.
							if (bmp!=null && !TextUtils.isEmpty(uploadPath)) {
	          					  long ts = System.currentTimeMillis();
	          					  char r1 = (char)(Math.random()*26+'a');
	          					  char r2 = (char)(Math.random()*26+'a');
	          					  char r3 = (char)(Math.random()*26+'a');
	          					  char r4 = (char)(Math.random()*26+'a');
	          					  
	          					  uploadfile = uploadPath + ts + String.valueOf(r1) + String.valueOf(r2) + String.valueOf(r3) + String.valueOf(r4) + "sina.jpg";
	          					  File f = new File(uploadfile);
	          					  FileOutputStream fOut = null;
	          					  try {
	          						  if (!f.getParentFile().exists()) {
	          							  f.getParentFile().mkdirs();
	          						  }
	          						  f.createNewFile();
	          						  fOut = new FileOutputStream(f);
	          						  // JPEG quality 75 keeps the upload small. A write error
	          						  // drops the photo, and the send goes on as text only.
	          						  if (!bmp.compress(Bitmap.CompressFormat.JPEG, 75, fOut)) {
	          							  uploadfile = null;
	          						  }
	          						  fOut.flush();
	          						  fOut.close();

	          					  } catch (Exception ex) {
	          						  uploadfile = null;
	          						  try { if (fOut != null) fOut.close(); } catch (IOException e2) { }
	          					  }
	          					  // pdone is true only when a JPEG was written. bmp is recycled
	          					  // below in either case.
	          					  pdone = uploadfile!=null;
							}
	          			  if (bmp!=null) {
	          				  bmp.recycle();
	          			  }
						}
						// A photo with empty note text gets a fixed caption, so the post does not
						// go out without text.
						if (pdone && (nd.content==null || nd.content.length()<=0)) {
	          			  content = "分享图片，来自【行旅手账】安卓版：http://www.trips.example/service/androidapp";
						}
					}

						// The worker receives the decrypted token and the final content.
						// uploadfile is null when there is no photo.
						progressDialog = ProgressDialog.show(context, "请稍候","正在发布微博",true,false);
						new sinaNoteThread(token,nd,content,uploadfile).start();
						ret = true;
					}
				}
			}
		} else {
			// On no network the toast is shown here and false is returned, so a resume in
			// MyHandler counts the send as finished.
			Toast.makeText(context, "微博未发布:\r\n无法连接到网络\r\n请检查网络配置", Toast.LENGTH_LONG).show();
			if (finishAct) {
				context.finish();
			}
		}
		return ret;
	}
	
	/**
	 * Trip send. Only a trip with a positive rtid can be shared; otherwise a toast chosen by
	 * td.upload and td.run explains why, and false is returned. Binding and token handling match
	 * the note flow, resuming with SINA_BOUND_TRIP or SINA_REAUTH_TRIP and the field td.
	 */
	public boolean sendSinawb(DBAdapter.TripData td) {
		boolean ret = false;
		if (Helper.isNetworkAvailable(context)) {
			if (td.rtid>0) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences wprefs = context.getSharedPreferences("weibo", Context.MODE_PRIVATE);
				String uid = wprefs.getString("uid", "");
				String token = wprefs .getString("token", "");
				if (!prefs.getBoolean("sinaweibo", false) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
					//not bound yet
					Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
					iface.runSSO(weibo,new AuthDialogListener(context,true) {
						public void onCompleteAuthorize() {
							super.onCompleteAuthorize();
							handler.sendEmptyMessage(SINA_BOUND_TRIP);
						}

						public void onError(WeiboDialogError e) {
							super.onError(e);
							handler.sendEmptyMessage(SINA_ONERROR);
						}

						public void onCancel() {
							super.onCancel();
							handler.sendEmptyMessage(SINA_ONERROR);
						}
					});
					ret = true;
				} else {
					//bound ok
					boolean tokenOK = true;
					if (!wprefs.getBoolean("nocrypt", false)) {
						try {
							token = Helper.decrypt(token);
						} catch (Exception ex) {
							AuthDialogListener.clear(context);

							Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
							iface.runSSO(weibo,new AuthDialogListener(context,true) {
								public void onCompleteAuthorize() {
									super.onCompleteAuthorize();
									handler.sendEmptyMessage(SINA_REAUTH_TRIP);
								}

								public void onError(WeiboDialogError e) {
									super.onError(e);
									handler.sendEmptyMessage(SINA_ONERROR);
								}

								public void onCancel() {
									super.onCancel();
									handler.sendEmptyMessage(SINA_ONERROR);
								}
							});
							ret = true;
							tokenOK = false;
						}
					}
					if (tokenOK) {
						// Trip details are reloaded by td.id, and the trip's snap value selects
						// the note whose photo becomes the picture. The database is closed before
						// the image work begins.
						final DBAdapter dba = new DBAdapter(context);
						dba.openRead();
						final DBAdapter.TripData tripDetail = dba.getTripDetail(td.id);
						DBAdapter.NoteData nd = null;
						if (tripDetail.snap!=null && tripDetail.snap.length()>0) {
							nd = dba.getNoteByFile(tripDetail.snap);
						}
						dba.close();
						String uploadfile = null;
						if (nd!=null && nd.photo!=null && nd.photo.length()>0) {
							int maxlen = 640;
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds = true;
							// The path uses the reloaded trip title, whereas the note flow takes
							// its title from the caller.
							String fileName = FileAdapter.getBasePath()+nd.tid+File.separator+tripDetail.title+File.separator+nd.photo;
							Bitmap bmp = BitmapFactory.decodeFile(fileName, opts);
							if (opts.outHeight > 0 && opts.outWidth > 0) {
								opts.inSampleSize = Helper.computeSampleSize(opts,maxlen,maxlen);
								opts.inJustDecodeBounds = false;
								bmp = null;
								boolean oom = false;
								try {
		    						bmp = BitmapFactory.decodeFile(fileName, opts);
		    					} catch (OutOfMemoryError ex) {
		    						bmp = null;
		    						oom = true;
		    						System.gc();
		    					}
		    					// Only an out-of-memory failure is retried, as in the note flow.
		    					while (bmp==null && oom) {
		    						oom = false;
		    						try {
		    							bmp = BitmapFactory.decodeFile(fileName, opts);
		    						} catch (OutOfMemoryError ex) {
		    							bmp = null;
		    							oom = true;
		    							System.gc();
		    						}
		    						opts.inSampleSize *= 2;
		    					}
		    					
		    					float desiredScale;
			        	  		if (bmp!=null && (opts.outHeight>maxlen || opts.outWidth>maxlen)) {
		        	  				if (opts.outHeight > opts.outWidth) {
		    		    				desiredScale = (float)maxlen / opts.outHeight;
		    		    			} else {
		    		    				desiredScale = (float)maxlen / opts.outWidth;
		    		    			}

		    					  	int orientation = ExifInterface.ORIENTATION_NORMAL;
		    					  	try {
		    					  		ExifInterface exif = new ExifInterface(fileName);
		    					  		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    					  	} catch (IOException ex) {
		    					  		ex.printStackTrace();
		    					  	}
		    					  	
		    					  	
		    					  	Matrix matrix = new Matrix();
		    					  	matrix.setScale(desiredScale, desiredScale);
		    					  	if (orientation > 1 && orientation <=8) {
					        	  		switch (orientation) {
					        	  		case ExifInterface.ORIENTATION_ROTATE_90:
					        	  			matrix.preRotate(90,opts.outWidth/2f,opts.outHeight/2f);
					        	  			break;
					        	  		case ExifInterface.ORIENTATION_ROTATE_180:
					        	  			matrix.preRotate(180,opts.outWidth/2f,opts.outHeight/2f);
					        	  			break;
					        	  		case ExifInterface.ORIENTATION_ROTATE_270:
					        	  			matrix.preRotate(270,opts.outWidth/2f,opts.outHeight/2f);
					        	  			break;
					        	  		}
		    					  	}
		    					  	Bitmap scaled = null;
		    					  	try {
		        	  					// Filtering is off here, while the note flow filters its
		        	  					// scaled bitmap.
		        	  					scaled = Bitmap.createBitmap(bmp,0,0,opts.outWidth,opts.outHeight,matrix,false);
		        	  				} catch (OutOfMemoryError ex) {
		        	  					scaled = null;
		        	  					System.gc();
		        	  				}
		        	  				while (scaled==null) {
		        	  					try {
		        	  						scaled = Bitmap.createBitmap(bmp,0,0,opts.outWidth,opts.outHeight,matrix,false);
		        	  					} catch (OutOfMemoryError ex) {
		        	  						scaled = null;
		        	  						System.gc();
		        	  					}
		        	  					
		        	  					if (scaled==null) {
		        	  						//try to decrease
		        	  						desiredScale *= 0.8;
		        	  						matrix.setScale(desiredScale, desiredScale);
		        	  					}
		        	  				}
		    					  	bmp.recycle();
		    					  	bmp = scaled;
			        	  		}
			        	  		
			        	  		
			        	  		
			        	  		String uploadPath = FileAdapter.getUploadPath();
		          				if (bmp!=null && !TextUtils.isEmpty(uploadPath)) {
			          					  long ts = System.currentTimeMillis();
			          					  char r1 = (char)(Math.random()*26+'a');
			          					  char r2 = (char)(Math.random()*26+'a');
			          					  char r3 = (char)(Math.random()*26+'a');
			          					  char r4 = (char)(Math.random()*26+'a');
			          					  
			          					  uploadfile = uploadPath + ts + String.valueOf(r1) + String.valueOf(r2) + String.valueOf(r3) + String.valueOf(r4) + "sina.jpg";
			          					  File f = new File(uploadfile);
			          					  FileOutputStream fOut = null;
			          					  try {
			          						  if (!f.getParentFile().exists()) {
			          							  f.getParentFile().mkdirs();
			          						  }
			          						  f.createNewFile();
			          						  fOut = new FileOutputStream(f);
			          						  if (!bmp.compress(Bitmap.CompressFormat.JPEG, 75, fOut)) {
			          							  uploadfile = null;
			          						  }
			          						  fOut.flush();
			          						  fOut.close();
		
			          					  } catch (Exception ex) {
			          						  uploadfile = null;
			          						  try { if (fOut != null) fOut.close(); } catch (IOException e2) { }
			          					  }
		          				}
	        	  				if (bmp!=null) {
	        	  					bmp.recycle();
	        	  				}
							}
						}
	        			// The story is cut to fit in 140 together with a tail holding the title
	        			// and the trip link built from td.uid and td.rtid. For example, a tail
	        			// counting 90 leaves 50 for the story. If there is no story, or the tail
	        			// alone reaches 140, content stays empty and the title version below is
	        			// used.
	        			String content = "";
	        			if (!TextUtils.isEmpty(td.story)) {
	        				String tail = "... 【"+td.title+"】全文: http://www.trips.example/"+td.uid+"/trip"+td.rtid+"  来自行旅手账安卓版：http://www.trips.example/service/androidapp";
	        				int tailLen = Helper.getQuanJiaoNum(tail);
	        				if (tailLen < 140) {
	        					String cutted = Helper.cutQuanJiaoString(td.story,140-tailLen);
	        					content = cutted+tail;
	        				}
	        			}
	        			// The fallback wraps the title between a fixed prefix and suffix and cuts
	        			// the title to 140 minus both lengths. If prefix and suffix together reach
	        			// 140, a fixed text without the title is used.
	        			if (TextUtils.isEmpty(content)) {
	        				String prefix = "分享来自行旅网的旅行【";
	        				String suffix = "】 查看全文: http://www.trips.example/"+td.uid+"/trip"+td.rtid+"  来自行旅手账安卓版：http://www.trips.example/service/androidapp";
	        				int prefixLen = Helper.getQuanJiaoNum(prefix);
	        				int suffixLen = Helper.getQuanJiaoNum(suffix);
	        				if (prefixLen+suffixLen < 140) {
	        					String cutted = Helper.cutQuanJiaoString(td.title,140-prefixLen-suffixLen);
	        					content = prefix+cutted+suffix;
	        				} else {
	        					content = "分享来自行旅网的旅行 查看全文: http://www.trips.example/"+td.uid+"/trip"+td.rtid+"  来自行旅手账安卓版：http://www.trips.example/service/androidapp";
	        				}
	        			}
	        			progressDialog = ProgressDialog.show(context, "请稍候","正在发布微博",true,false);
	        			// The thread gets the reloaded trip, whose id and share flags it updates,
	        			// and the snap note for the location; the snap note may be null.
	        			new sinaTripThread(token,tripDetail,nd,content,uploadfile).start();
	        			ret = true;
					}
				}
			} else {
				if (td.upload!=0) {
					Toast.makeText(context, "还在上传中，请稍候", Toast.LENGTH_LONG).show();
				} else {
					if (td.run==1) {
						Toast.makeText(context, "无法分享未上传的游记\r\n请先上传或者打开直播", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "请先上传旅行再分享到微博", Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			Toast.makeText(context, "微博未发布:\r\n无法连接到网络\r\n请检查网络配置", Toast.LENGTH_LONG).show();
			if (finishAct) {
				context.finish();
			}
		}
		return ret;
	}
	
	/**
	 * what codes for MyHandler. Codes 2..9 resume a send after authorization: 2 and 4 resume the
	 * note flow, 3 and 5 the trip flow, and 8 and 9 the text flow. 6 resumes after a token was
	 * rejected. 7 means authorization failed or was cancelled. 1 and 97..99 report the end of a
	 * send.
	 */
	private final static int SINA_SEND = 1;
	private final static int SINA_SENDERROR = 99;
	private final static int SINA_ERROR = 98;
	private final static int SINA_IOERROR = 97;
	private final static int SINA_BOUND_NOTE = 2;
	private final static int SINA_BOUND_TRIP = 3;
	private final static int SINA_REAUTH_NOTE = 4;
	private final static int SINA_REAUTH_TRIP = 5;
	private final static int SINA_REAUTH_RESEND = 6;
	private final static int SINA_ONERROR = 7;
	private final static int SINA_BOUND_TEXT = 8;
	private final static int SINA_REAUTH_TEXT = 9;
	
	/**
	 * Broadcast actions sent as ordered broadcasts after a successful post, with extras id (long)
	 * and share (int 1).
	 */
	public static final String SHARE_NOTE = "com.welnolin.android.eyotrip.ShareUtility.SHARE_NOTE";
	public static final String SHARE_TRIP = "com.welnolin.android.eyotrip.ShareUtility.SHARE_TRIP";
	
	/**
	 * Handles result and resume messages on the thread whose Looper it was created with. Workers
	 * and sign-on callbacks send messages here, so dialogs, toasts and new sends run on that
	 * thread.
	 */
	class MyHandler extends Handler {
        public MyHandler() {
             super();
    }

        @Override
        public void handleMessage(Message msg) {
        	// done stays true unless a Weibo error or a resume after authorization started another
        	// attempt. Only while it is true may the activity be finished below.
        	boolean done = true;
            switch (msg.what) {
            case SINA_SEND:
            {
            	// The dialog is dismissed only if it is still showing and the activity is not
            	// finishing. A dismiss error is printed and ignored, leaving progressDialog set.
            	if (progressDialog!=null && progressDialog.isShowing() && !context.isFinishing()) {
            		try {
             			progressDialog.dismiss();
             			progressDialog = null;
             		} catch (Exception ex) {
             			ex.printStackTrace();
             		}
             	}
            	Toast.makeText(context, "微博发送成功", Toast.LENGTH_LONG).show();
            }
                 break;
            case SINA_SENDERROR:
            case SINA_IOERROR:
            {
            	if (progressDialog!=null && progressDialog.isShowing() && !context.isFinishing()) {
            		try {
             			progressDialog.dismiss();
             			progressDialog = null;
             		} catch (Exception ex) {
             			ex.printStackTrace();
             		}
             	}
            	Toast.makeText(context, "微博发送失败\r\n请检查网络配置", Toast.LENGTH_LONG).show();
            }
                 break;
            case SINA_ERROR: //sina send error
            {
            	if (progressDialog!=null && progressDialog.isShowing() && !context.isFinishing()) {
            		try {
             			progressDialog.dismiss();
             			progressDialog = null;
             		} catch (Exception ex) {
             			ex.printStackTrace();
             		}
             	}
            	// SINA_ERROR carries the WeiboException in obj. If handleSinawbException starts a
            	// retry or re-authorization, done becomes false and the activity stays open.
            	WeiboException e = (WeiboException) msg.obj;
            	done = !handleSinawbException(e);
            } 
            	break;
            case SINA_BOUND_NOTE:
            {
            	Toast.makeText(context, "微博账户已绑定\r\n可以在设置页面更改", Toast.LENGTH_LONG).show();
	        	// Resumes use the fields set at construction. A true return means another
	        	// asynchronous step began, so finishing is held back.
	        	done = !sendSinawb(nd,ttitle);
            }
            	break;
            case SINA_BOUND_TRIP:
            {
	        	Toast.makeText(context, "微博账户已绑定\r\n可以在设置页面更改", Toast.LENGTH_LONG).show();
	        	done = !sendSinawb(td);
            }
            	break;
            case SINA_REAUTH_NOTE:
            {
	        	done = !sendSinawb(nd,ttitle);
            }
            	break;
            case SINA_REAUTH_TRIP:
            {
	        	done = !sendSinawb(td);
            }
            	break;
            case SINA_REAUTH_RESEND:
            {
	        	done = !sendSinawb();
            }
            break;
            case SINA_BOUND_TEXT:
            {
	        	Toast.makeText(context, "微博账户已绑定\r\n可以在设置页面更改", Toast.LENGTH_LONG).show();
	        	done = !sendSinawb(text,file,pobj,lat,lng);
            }
            break;
            case SINA_REAUTH_TEXT:
            {
	        	done = !sendSinawb(text,file,pobj,lat,lng);
            }
            	break;
            case SINA_ONERROR: //authorization cancelled or failed
            {
            	// Authorization failed or was cancelled, which ends this send with no retry.
            	if (finishAct) {
            		context.finish();
            	}
            }
            	 break;
            }
            if (finishAct && done) {
            	context.finish();
            }
        }
   };
   
   /**
    * Created by the no-argument Handler constructor during field initialisation, so it binds to
    * the Looper of the thread that constructs ShareMenu. That thread must have a Looper.
    */
   private Handler handler = new MyHandler();
   
   /**
    * Maps a Weibo error to a toast or a recovery step and returns true only when a
    * re-authorization or resend was started. The code comes from the error_code field when the
    * message is JSON. Otherwise the exception's status code is used, as it is for a non-JSON
    * message or a missing field, since parseInt of an empty string throws.
    */
   public boolean handleSinawbException(WeiboException e) {
	   boolean goon = false;
	   String message = e.getMessage();
	   int errorCode = 0;
	   try {
		   JSONObject jobj = new JSONObject(message);
		   errorCode = Integer.parseInt(jobj.optString("error_code"));
	   } catch (Exception ex) {
		   errorCode = e.getStatusCode();
	   }
	   
	   switch (errorCode) {
	   // -1 and 0 are treated as network failures and get the same toast as an IO error.
	   case -1:
	   case 0:
		   //bad network
		   Toast.makeText(context, "微博发送失败\r\n请检查网络配置", Toast.LENGTH_LONG).show();
		   break;
	   // This code group, and the groups down to the token case, only show a message and end the
	   // send.
	   case 20021:
	   case 20104:
		   Toast.makeText(context, "尝试发送微博被拒：\r\n包含非法内容", Toast.LENGTH_LONG).show();
		   break;
	   case 21602:
		   Toast.makeText(context, "尝试发送微博被拒：\r\n包含敏感词汇", Toast.LENGTH_LONG).show();
		   break;
	   case 20018:
		   Toast.makeText(context, "尝试发送微博被拒：\r\n包含非法网址", Toast.LENGTH_LONG).show();
		   break;
	   case 20020:
		   Toast.makeText(context, "尝试发送微博被拒：\r\n包含广告信息", Toast.LENGTH_LONG).show();
		   break;
	   case 20015:
	   case 21503:
	   case 20022:
		   Toast.makeText(context, "尝试发送微博被拒：\r\n微博帐号或IP地址异常", Toast.LENGTH_LONG).show();
		   break;
	   case 20016:
		   Toast.makeText(context, "发布微博过于频繁啦，稍微休息一会儿吧", Toast.LENGTH_LONG).show();
		   break;
	   case 20019:
	   case 20111:
	   case 20017:
		   Toast.makeText(context, "同样内容的微博已经发布过了，不要太贪心哦", Toast.LENGTH_LONG).show();
		   break;
	   case 21315:
	   case 21301:
	   case 21327:
	   case 21317:
	   case 21316:
	   case 21319:
	   case 21332:
		   //token rejected: clear the binding and authorize again
		   AuthDialogListener.clear(context);
		   Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
		   iface.runSSO(weibo,new AuthDialogListener(context,true) {
				public void onCompleteAuthorize() {
					super.onCompleteAuthorize();
					handler.sendEmptyMessage(SINA_REAUTH_RESEND);
				}

				public void onError(WeiboDialogError e) {
					super.onError(e);
					handler.sendEmptyMessage(SINA_ONERROR);
				}

				public void onCancel() {
					super.onCancel();
					handler.sendEmptyMessage(SINA_ONERROR);
				}
			});
		   goon = true;
		   break;
	   case 21901:
		   //location rejected: resend without coordinates
		   if (nd!=null) {
			   nd.lat = 0;
			   nd.lng = 0;
		   }
		   noloc = true;
		   sendSinawb();
		   goon = true;
		   break;
	   // Any other code shows the status code and the raw message.
	   default:
		   Toast.makeText(context, "微博发送错误："+e.getStatusCode()+"\r\n"+e.getMessage(), Toast.LENGTH_LONG).show();
		   
	   }
	   return goon;
   }
	
	public boolean sendSinawb() {
		return sendSinawb(false);
	}
	
	/**
	 * Dispatch order is nd, then td, then the text fields. force140 only affects notes.
	 */
	public boolean sendSinawb(boolean force140) {
		return ((nd!=null)?sendSinawb(nd,ttitle,force140):((td!=null)?sendSinawb(td):sendSinawb(text,file,pobj,lat,lng)));
	}
	
	/**
	 * Text send. It needs the network and either non-empty text or a non-empty file path that
	 * FileAdapter.hasFile accepts. Any false result, including having nothing to send, shows the
	 * no-network toast and finishes the activity when finishAct is set.
	 */
	private boolean sendSinawb(String text,String file,JSONObject pobj,double lat,double lng) {
		boolean ret = false;
		if (Helper.isNetworkAvailable(context) && (!TextUtils.isEmpty(text) || (!TextUtils.isEmpty(file) && FileAdapter.hasFile(file)))) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences wprefs = context.getSharedPreferences("weibo", Context.MODE_PRIVATE);
	    	String uid = wprefs.getString("uid", "");
	    	String token = wprefs.getString("token", "");
			if (!prefs.getBoolean("sinaweibo", false) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
				//not bound yet
				Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
				iface.runSSO(weibo,new AuthDialogListener(context,true) {
					public void onCompleteAuthorize() {
						super.onCompleteAuthorize();
						handler.sendEmptyMessage(SINA_BOUND_TEXT);
					}

					public void onError(WeiboDialogError e) {
						super.onError(e);
						handler.sendEmptyMessage(SINA_ONERROR);
					}

					public void onCancel() {
						super.onCancel();
						handler.sendEmptyMessage(SINA_ONERROR);
					}
				});
				ret = true;
			} else {
				//bound ok
				if (!TextUtils.isEmpty(text)) {
					// Reassigning the parameter leaves the field text unchanged, so a resume
					// starts again from the uncut value.
					text = Helper.cutQuanJiaoString(text,140);
				}
				boolean tokenOK = true;
				if (!wprefs.getBoolean("nocrypt", false)) {
					try {
						token = Helper.decrypt(token);
					} catch (Exception ex) {
						AuthDialogListener.clear(context);

						Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
						iface.runSSO(weibo,new AuthDialogListener(context,true) {
							public void onCompleteAuthorize() {
								super.onCompleteAuthorize();
								handler.sendEmptyMessage(SINA_REAUTH_TEXT);
							}

							public void onError(WeiboDialogError e) {
								super.onError(e);
								handler.sendEmptyMessage(SINA_ONERROR);
							}

							public void onCancel() {
								super.onCancel();
								handler.sendEmptyMessage(SINA_ONERROR);
							}
						});
						ret = true;
						tokenOK = false;
					}
				}
				if (tokenOK) {
					progressDialog = ProgressDialog.show(context, "请稍候","正在发布微博",true,false);
					new sinaThread(token,text,file,pobj,lat,lng).start();
					ret = true;
				}
			}
		} 
		
		if (!ret) {
			Toast.makeText(context, "微博未发布:\r\n无法连接到网络\r\n请检查网络配置", Toast.LENGTH_LONG).show();
			if (finishAct) {
				context.finish();
			}
		}
		return ret;
	}
	
	
	/**
	 * Posts a note off the caller's thread. Its SDK callbacks report only through handler, which
	 * does the UI work.
	 */
	class sinaNoteThread extends Thread {
		private String token;
		private String uploadfile;
		private String content;
		private DBAdapter.NoteData note;
		
		sinaNoteThread(String token,DBAdapter.NoteData nd,String content,String uploadfile) {
			this.token = token;
			this.content = content;
			this.uploadfile = uploadfile;
			note = nd;
		}
		
		public void run() {
			Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.setToken(token);

            StatusesAPI sapi = new StatusesAPI(accessToken);
            String lat=null;
          	String lng=null;
          	// A location is added only when both coordinates are non-zero and
          	// com.google.android.maps.MapActivity can be loaded. Otherwise lat and lng stay null
          	// and the post carries no location.
          	if (note.lat!=0 && note.lng!=0) {
          		boolean go = true;
		        try {
		        	Class.forName("com.google.android.maps.MapActivity");
		        } catch( Exception e ) {
		        	go = false;
		        }
		        if (go) {
		        	int[] out = new int[2];
		        	// Coordinates are scaled by 1e6 to integers, for example 30.5 becomes
		        	// 30500000. They go to PixelConverter.gps2gg with the fixdata2 database path,
		        	// longitude first, and are read back from out divided by 1e6 as floats.
		        	out[0] = (int)(note.lat * 1e6);
					out[1] = (int)(note.lng * 1e6);
                	PixelConverter.gps2gg(context.getApplicationContext().getDatabasePath("fixdata2").getAbsolutePath(),out[1],out[0],out);
					lat = ""+out[0]/1e6f;
					lng = ""+out[1]/1e6f;
		        }
          	}
          	// With no upload file a text status is posted; otherwise the JPEG is uploaded along
          	// with the text.
          	if (TextUtils.isEmpty(uploadfile)) {
	          	sapi.update(content, lat, lng, new RequestListener() {
		      			public void onComplete(String response) {
		      				try {
		      					JSONObject jobj = new JSONObject(response);
		      					// Only a positive id in the response counts as success. The note's
		      					// lowest share bit is set and stored, SHARE_NOTE is broadcast, and
		      					// SINA_SEND follows. A response that is not JSON or lacks id gives
		      					// SINA_SENDERROR.
		      					long id = jobj.getLong("id");
		      					if (id>0) {
			      					DBAdapter dba = new DBAdapter(context);
		      						dba.open();
		      						note.share = note.share | 1;
		      						dba.setNoteShare(note.id, note.share);
		      						dba.close();
		      						
		      						Intent intent = new Intent(SHARE_NOTE);
				              		Bundle bundle = new Bundle();
				              		bundle.putLong("id", nd.id);
				              		bundle.putInt("share", 1);
				              		intent.putExtras(bundle);
				              		context.sendOrderedBroadcast(intent,null);
				              		handler.sendEmptyMessage(SINA_SEND);
		      					}
		      				} catch (JSONException ex) {
		      					handler.sendEmptyMessage(SINA_SENDERROR);
		      				}
		      			}

		      			public void onIOException(IOException e) {
		      				handler.sendEmptyMessage(SINA_IOERROR);
		      			}

		      			public void onError(WeiboException e) {
		      				Message msg = new Message();
		    				msg.obj = e;
		    				msg.what = SINA_ERROR;
		    				handler.sendMessage(msg);
		      			}
		      		});
          	} else {
          		sapi.upload(content, uploadfile, lat, lng, new RequestListener() {
	      			public void onComplete(String response) {
	      				// FileAdapter.deleteFile is called on the prepared JPEG in all three
	      				// callbacks, and here before the response is parsed.
	      				FileAdapter.deleteFile(uploadfile);
	      				try {
	      					JSONObject jobj = new JSONObject(response);
	      					long id = jobj.getLong("id");
	      					if (id>0) {
	      						DBAdapter dba = new DBAdapter(context);
		      						dba.open();
		      						note.share = note.share | 1;
		      						dba.setNoteShare(note.id, note.share);
		      						dba.close();
		      						
		      						Intent intent = new Intent(SHARE_NOTE);
				              		Bundle bundle = new Bundle();
				              		bundle.putLong("id", nd.id);
				              		bundle.putInt("share", 1);
				              		intent.putExtras(bundle);
				              		context.sendOrderedBroadcast(intent,null);
				              		handler.sendEmptyMessage(SINA_SEND);
	      					}
	      				} catch (JSONException ex) {
	      					handler.sendEmptyMessage(SINA_SENDERROR);
	      				}
	      			}

	      			public void onIOException(IOException e) {
	      				FileAdapter.deleteFile(uploadfile);
	      				handler.sendEmptyMessage(SINA_IOERROR);
	      			}

	      			public void onError(WeiboException e) {
	      				FileAdapter.deleteFile(uploadfile);
	      				Message msg = new Message();
	    				msg.obj = e;
	    				msg.what = SINA_ERROR;
	    				handler.sendMessage(msg);
	      			}
	      		});
          	}
		}
		
	}
	
	/**
	 * Posts a trip, then mentions the trip's companions in comments on the new post.
	 */
	class sinaTripThread extends Thread {
		private String token;
		private String uploadfile;
		private String content;
		private DBAdapter.TripData trip;
		private DBAdapter.NoteData note;
		
		sinaTripThread(String token,DBAdapter.TripData td,DBAdapter.NoteData nd,String content,String uploadfile) {
			this.token = token;
			this.trip = td;
			this.note = nd;
			this.content = content;
			this.uploadfile = uploadfile;
		}
		
		public void shareToCompany(DBAdapter dba,long wbid) {
			// Nothing is commented unless the post id is positive and td.av is below 5.
			if (wbid>0 && td.av < 5) {
				ArrayList<DBAdapter.FriendData> fl = dba.getFriendList(trip.id);
				final int size = fl.size();
				if (size > 0) {
					CommentsAPI capi = null;
					String comment = "";
					for (int i=0;i<size;i++) {
						DBAdapter.FriendData fd = fl.get(i);
						if (fd.type==3 && (fd.share & 1)==0) {
							String tmp = comment + "@"+fd.name+" ";
							if (Helper.getQuanJiaoNum(tmp) > 140) {
								// The comments client is created on first use, so no client is
								// built when no friend qualifies.
								if (capi==null) {
									Oauth2AccessToken accessToken = new Oauth2AccessToken();
						            accessToken.setToken(token);
						            capi = new CommentsAPI(accessToken);
								}
								capi.create(comment, wbid, false, new RequestListener() {
									public void onComplete(String response) {
									}

									public void onIOException(
											IOException e) {
									}

									public void onError(
											WeiboException e) {
									}
								});
								comment = "@"+fd.name+" ";
							} else {
								comment = tmp;
							}
							fd.share = fd.share | 1;
							dba.setFriendShare(fd.id, fd.share);
						}
					}
					if (!TextUtils.isEmpty(comment)) {
						if (capi==null) {
							Oauth2AccessToken accessToken = new Oauth2AccessToken();
				            accessToken.setToken(token);
				            capi = new CommentsAPI(accessToken);
						}
						capi.create(comment, wbid, false, new RequestListener() {
							public void onComplete(String response) {
							}

							public void onIOException(
									IOException e) {
							}

							public void onError(WeiboException e) {
							}
						});
					}
				}
			}
		}
		
		public void run() {
			Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.setToken(token);

            StatusesAPI sapi = new StatusesAPI(accessToken);
            String lat=null;
          	String lng=null;
          	// Unlike the note thread, this one also honours noloc and accepts a null snap note.
          	if (note!=null && note.lat!=0 && note.lng!=0 && !noloc) {
          		boolean go = true;
		        try {
		        	Class.forName("com.google.android.maps.MapActivity");
		        } catch( Exception e ) {
		        	go = false;
		        }
		        if (go) {
		        	int[] out = new int[2];
		        	out[0] = (int)(note.lat * 1e6);
					out[1] = (int)(note.lng * 1e6);
                	PixelConverter.gps2gg(context.getApplicationContext().getDatabasePath("fixdata2").getAbsolutePath(),out[1],out[0],out);
					lat = ""+out[0]/1e6f;
					lng = ""+out[1]/1e6f;
		        }
          	}
          	if (TextUtils.isEmpty(uploadfile)) {
	          	sapi.update(content, lat, lng, new RequestListener() {
		      			public void onComplete(String response) {
		      				try {
		      					JSONObject jobj = new JSONObject(response);
		      					long wbid = jobj.getLong("id");
		      					if (wbid>0) {
			      					DBAdapter dba = new DBAdapter(context);
		      						dba.open();
		      						trip.share = trip.share | 1;
		      						dba.setTripShare(trip.id, trip.share);
		      						// shareToCompany runs while the database is still open,
		      						// because it reads the friend list and writes their flags.
		      						shareToCompany(dba,wbid);
		      						dba.close();
		      						
		      						Intent intent = new Intent(SHARE_TRIP);
				              		Bundle bundle = new Bundle();
				              		bundle.putLong("id", trip.id);
				              		bundle.putInt("share", 1);
				              		intent.putExtras(bundle);
				              		context.sendOrderedBroadcast(intent,null);
		      						handler.sendEmptyMessage(SINA_SEND);
		      					}
		      				} catch (JSONException ex) {
		      					handler.sendEmptyMessage(SINA_SENDERROR);
		      				}
		      			}

		      			public void onIOException(IOException e) {
		      				handler.sendEmptyMessage(SINA_IOERROR);
		      			}

		      			public void onError(WeiboException e) {
		      				Message msg = new Message();
		    				msg.obj = e;
		    				msg.what = SINA_ERROR;
		    				handler.sendMessage(msg);
		      			}
		      		});
          	} else {
          		// As in the note thread, deleteFile is called on the JPEG in every callback.
          		sapi.upload(content, uploadfile, lat, lng, new RequestListener() {
	      			public void onComplete(String response) {
	      				FileAdapter.deleteFile(uploadfile);
	      				try {
	      					JSONObject jobj = new JSONObject(response);
	      					long wbid = jobj.getLong("id");
		      					if (wbid>0) {
		      						DBAdapter dba = new DBAdapter(context);
			      						dba.open();
			      						trip.share = trip.share | 1;
			      						dba.setTripShare(trip.id, trip.share);
			      						shareToCompany(dba,wbid);
			      						dba.close();
			      						
			      						Intent intent = new Intent(SHARE_TRIP);
					              		Bundle bundle = new Bundle();
					              		bundle.putLong("id", trip.id);
					              		bundle.putInt("share", 1);
					              		intent.putExtras(bundle);
					              		context.sendOrderedBroadcast(intent,null);
			      						handler.sendEmptyMessage(SINA_SEND);
		      					}
	      				} catch (JSONException ex) {
	      					handler.sendEmptyMessage(SINA_SENDERROR);
	      				}
	      			}

	      			public void onIOException(IOException e) {
	      				FileAdapter.deleteFile(uploadfile);
	      				handler.sendEmptyMessage(SINA_IOERROR);
	      			}

	      			public void onError(WeiboException e) {
	      				FileAdapter.deleteFile(uploadfile);
	      				Message msg = new Message();
	    				msg.obj = e;
	    				msg.what = SINA_ERROR;
	    				handler.sendMessage(msg);
	      			}
	      		});
          	}
		}
		
	}
	
	/**
	 * Posts the text source. If there is no file but a photo object is present, the photo is
	 * resolved through HttpAdapter first. The post then uses one of three calls: a plain update,
	 * uploadUrlText, or upload for a local file.
	 */
	class sinaThread extends Thread {
		private String token;
		private String uploadfile;
		private String content;
		private double lat;
		private double lng;
		private JSONObject photoobj;
		
		sinaThread(String token,String content,String uploadfile,JSONObject po,double lat,double lng) {
			this.token = token;
			this.content = content;
			this.uploadfile = uploadfile;
			this.photoobj = po;
			this.lat = lat;
			this.lng = lng;
		}
		
		public void run() {
			Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.setToken(token);

            StatusesAPI sapi = new StatusesAPI(accessToken);
    		String uplat = null;
    		String uplng = null;
    		
          	// The photo object needs positive id, aid and uid, and the fetched JSON must have
          	// result true. Its data fields url, fn and ext are joined, with _m between fn and ext,
          	// to form the download address. Any exception here is swallowed, and the post
          	// continues without the photo.
          	if (TextUtils.isEmpty(uploadfile) && photoobj!=null) {
          		long pid = photoobj.optLong("id",0);
        		long aid = photoobj.optLong("aid",0);
        		long uid = photoobj.optLong("uid",0);
        		if (uid>0 && aid>0 && pid>0) {
        			String photoJson = HttpAdapter.getPhoto(context, uid, aid, pid, false);
        			try {
        				JSONObject jobj = new JSONObject(photoJson);
        				boolean result = jobj.getBoolean("result");
        				if (result) {
        					JSONObject data = jobj.getJSONObject("data");
        					
        					String url = data.getString("url") + data.getString("fn") + "_m" + data.getString("ext");
        					
        					String uploadPath = FileAdapter.getUploadPath();
			    			if (!TextUtils.isEmpty(uploadPath)) {
				    			long ts = System.currentTimeMillis();
								char r1 = (char)(Math.random()*26+'a');
								char r2 = (char)(Math.random()*26+'a');
								char r3 = (char)(Math.random()*26+'a');
								char r4 = (char)(Math.random()*26+'a');
								
								String file = uploadPath + ts + String.valueOf(r1) + String.valueOf(r2) + String.valueOf(r3) + String.valueOf(r4) + "sina.jpg";
								// The picture is downloaded to a fresh name in the upload
								// directory, built as in the note flow. uploadfile is set only if
								// the download succeeds.
								if (HttpAdapter.downloadBitmap(context, url, file, true)) {
									uploadfile = file;
								}
				    		}

        					double plat = data.optDouble("lat", 0);
        	        		double plng = data.optDouble("lng", 0);
        	        		// The photo's coordinates replace the constructor's when either of
        	        		// them is non-zero.
        	        		if (plat!=0 || plng!=0) {
        	        			lat = plat;
        	        			lng = plng;
        	        		}
        				}
        			} catch (Exception ex) {
        				
			    	}
        		}
        	}
          	// Location is sent only when both values are non-zero, as in the other threads, and
          	// not once Weibo rejected it.
          	if (lat!=0 && lng!=0 && !noloc) {
          		uplat = ""+lat;
          		uplng = ""+lng;
          	}
          	// uploadfile can still be empty when no file was given and the photo could not be
          	// fetched, which gives a text-only post.
          	if (TextUtils.isEmpty(uploadfile)) {
	          	sapi.update(content, uplat, uplng, new RequestListener() {
	      			public void onComplete(String response) {
	      				try {
	      					JSONObject jobj = new JSONObject(response);
		      				long wbid = jobj.getLong("id");
		      				// Success is a positive id only. The text flow records nothing in the
		      				// database and sends no broadcast.
		      				if (wbid>0) {
	      						handler.sendEmptyMessage(SINA_SEND);
	      					}
	      				} catch (JSONException ex) {
	      					handler.sendEmptyMessage(SINA_SENDERROR);
	      				}
	      			}

	      			public void onIOException(IOException e) {
	      				handler.sendEmptyMessage(SINA_IOERROR);
	      			}

	      			public void onError(WeiboException e) {
	      				Message msg = new Message();
	    				msg.obj = e;
	    				msg.what = SINA_ERROR;
	    				handler.sendMessage(msg);
	      			}
	      		});
          	} else {
          		// A value starting with http goes to uploadUrlText and is not deleted. A local
          		// path is uploaded and then passed to FileAdapter.deleteFile, including a file
          		// handed to the constructor.
          		if (uploadfile.startsWith("http")) {
          			sapi.uploadUrlText(content, uploadfile, uplat, uplng, new RequestListener() {
		      			public void onComplete(String response) {
		      				try {
		      					JSONObject jobj = new JSONObject(response);
			      				long wbid = jobj.getLong("id");
			      				if (wbid>0) {
		      						handler.sendEmptyMessage(SINA_SEND);
		      					}
		      				} catch (JSONException ex) {
		      					handler.sendEmptyMessage(SINA_SENDERROR);
		      				}
		      			}
	
		      			public void onIOException(IOException e) {
		      				handler.sendEmptyMessage(SINA_IOERROR);
		      			}
	
		      			public void onError(WeiboException e) {
		      				Message msg = new Message();
		    				msg.obj = e;
		    				msg.what = SINA_ERROR;
		    				handler.sendMessage(msg);
		      			}
		      		});
          		} else {
	          		sapi.upload(content, uploadfile, uplat, uplng, new RequestListener() {
		      			public void onComplete(String response) {
		      				FileAdapter.deleteFile(uploadfile);
		      				try {
		      					JSONObject jobj = new JSONObject(response);
			      				long wbid = jobj.getLong("id");
			      				if (wbid>0) {
		      						handler.sendEmptyMessage(SINA_SEND);
		      					}
		      				} catch (JSONException ex) {
		      					handler.sendEmptyMessage(SINA_SENDERROR);
		      				}
		      			}
	
		      			public void onIOException(IOException e) {
		      				FileAdapter.deleteFile(uploadfile);
		      				handler.sendEmptyMessage(SINA_IOERROR);
		      			}
	
		      			public void onError(WeiboException e) {
		      				FileAdapter.deleteFile(uploadfile);
		      				Message msg = new Message();
		    				msg.obj = e;
		    				msg.what = SINA_ERROR;
		    				handler.sendMessage(msg);
		      			}
		      		});
          		}
          	}
		}
	}
	
}

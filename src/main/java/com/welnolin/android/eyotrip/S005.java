/*
 * Runs the trip photo screen in one of three modes: adding a new photo from the camera or the
 * phone's gallery (mode 1), editing a photo with filters and rotation (mode 2), or browsing the
 * trip's photos in a gallery with map, note and share actions (mode 3). onCreate reads the extras,
 * picks the mode and wires the buttons. On the first window focus, onWindowFocusChanged measures
 * the image view, then opens the source chooser or loads the photo to edit, and builds the
 * gallery; initView then switches the visible layout to match the mode. Saving hands the file to
 * the image view's processFile, and its completion callback either returns to browse mode or
 * finishes with a result. The processLock flag is shared across these paths and makes the buttons
 * ignore clicks while a photo is being processed.
 */
package com.welnolin.android.eyotrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.MediaScannerWrapper;
import com.welnolin.android.eyotrip.data.UploadService;
import com.welnolin.android.eyotrip.widget.ImageFast1;
import com.welnolin.android.eyotrip.widget.ImageProcess;
import com.welnolin.android.eyotrip.widget.MyGallery;
import com.welnolin.android.eyotrip.widget.ShareMenu;
import com.imageFilters.ImageCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 照片页
 *      加入新照片（相机拍摄或手机相册）、图像处理（滤镜、旋转）、照片浏览
 *      底部菜单: 图像处理、地图、笔记、分享
 */
public class S005 extends EyotripActivity {
	static final String TAG = "S005";
    
    // 处理模式
    // 1 等待拍照
    // 2 图像处理
    // 3 图像浏览
    private int mode = 3;
    /**
     * The mode the activity was opened in. Cancel and save use it to decide between returning to
     * browsing and finishing.
     */
    private int initmode = 3;
    // 处理子模式 (整体处理提交之后转到具体页面)
    private int submode = 1;
    // 基础目录
    private String basePath;
    // 行程ID
    private long tid;
    // 行程名称
    private String ttitle;
    // 从哪一张照片别跳转过来的，这里就是该照片的id
    private long initid = -1;
    // 照片列表
    private ArrayList<DBAdapter.NoteData> photoList = null;
    // 图像视图尺寸
    private int iWidth, iHeight;
    // 当前照片文件的完整路径
    private String path;
    // 是否拍照
    private boolean isCapture = false;
    // 图像处理中遮罩进度显示
    private ProgressDialog progressDialog = null;
    
    // 现在的位置
    private int lastlat = 0;
    /**
     * Last location fix, stored as microdegrees (degrees × 1E6) so it can be sent as latE6/lngE6.
     * When both values are 0, saveNewPhoto treats the fix as missing.
     */
    private int lastlng = 0;
    /**
     * Set to true only by a status-1 location broadcast. While it is false, saving a new photo
     * first asks the user to confirm.
     */
    private boolean locok = false;
    /**
     * Non-null only when the screen was opened in mode 1. onDestroy uses this to decide whether to
     * send requestOffline and unregister the receiver.
     */
    private BroadcastReceiver mIntentReceiver = null;
    
    /**
     * True while the image view is processing or writing a file. Cancel, done and the filter
     * buttons return early while it is set, so a second write cannot start.
     */
    private boolean processLock = false;
    /**
     * Lets the setup in onWindowFocusChanged run only on the first focus. View sizes are only
     * known once layout has run.
     */
    private boolean isCreate = true;
    
    /**
     * Replaced with a new adapter after each save or edit, so the gallery rebuilds its views and
     * reads the changed files again.
     */
    private GalleryAdapter imageAdapter;
    /**
     * Gallery width measured on first focus. It is used to set the spacing between items to 30% of
     * the width.
     */
    private int gWidth;
    
    /**
     * The image source chooser, kept here so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog shownalert = null;
    /**
     * Created and registered by the first GalleryAdapter that is built. Later adapters see it is
     * non-null and skip registering again.
     */
    private BroadcastReceiver mShareReceiver = null;
    
    /**
     * Stays true until saveNewPhoto has started writing. While it is true, onDestroy deletes a
     * camera capture, so an unsaved shot does not remain in the trip folder.
     */
    private boolean canceled = true;
    
    /**
     * 取消/退出
     */
    private OnClickListener mCancelListener = new OnClickListener() {
    	// If the screen was entered in browse mode, the edit is dropped and browse mode returns;
    	// initView also clears the image view. Otherwise the activity finishes with
    	// RESULT_CANCELED.
    	public void onClick(View v) {
			if (processLock) return;
		
			if (initmode==3) {
				mode = 3;
				initView();
			}
			else {
				setResult(RESULT_CANCELED);
		        finish();
			}
        }
    };
    
    // 保存新照片/图像处理结果
    private OnClickListener mDoneListener = new OnClickListener() {
        public void onClick(View v) {
        	if (processLock) return;
        	
        	// In mode 1, the photo is saved at once if a fix has arrived. Otherwise a dialog lets
        	// the user save without location or keep waiting.
        	if (mode==1) {
        		if (locok) {
    	        	saveNewPhoto();
        		}
        		else {
        	        // 尚未定位
        	        AlertDialog.Builder builder = new AlertDialog.Builder(S005.this);
        	        builder.setTitle("尚未定位");
        	        builder.setMessage("系统还在获取当前的地理位置，点击继续将忽略地理信息直接保存。建议您先等待定位完成再保存。");
        	        builder.setIcon(android.R.drawable.ic_dialog_map);
        	        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
  
        	            public void onClick(DialogInterface dialog, int which) {
        		        	saveNewPhoto();
        	            }
        	        });
        	        builder.setNegativeButton("等待定位", new DialogInterface.OnClickListener() {

        	            // Does nothing, so the dialog simply closes and the user can tap save
        	            // again after the fix arrives.
        	            public void onClick(DialogInterface dialog, int which) {
        	            }
        	        });
    		    
        	        AlertDialog dialog = builder.create();
        	        dialog.show();
        		}
        	}
        	else if (mode==2) {
            	// Mode 2 commits the edit. It shows the spinner and locks the buttons, registers
            	// the completion callback, and only then calls processFile, so the callback is in
            	// place before the write starts.
            	ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
		    	
		    	// 显示进度条
		        ImageView process = (ImageView)findViewById(R.id.processing);
	            process.setVisibility(View.VISIBLE);
	            processLock = true;
			    
	            imageView.setOnProcessFileListener(new ImageProcess.OnProcessFileListener() {
            		public void OnProcessFile(boolean succeeded) {
            			ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
            			
            			// 删除之前照片产生的各种缓存文件
    					String[] parts = path.split("/");
    					// Caches are cleared only when a filter index above 0 or a rotation was
    					// applied; an unchanged photo keeps its thumbnails. For example, with a
    					// snap size of 200 and file abc.jpg, the cached thumbnail is
    					// .cache/200_200_abc.jpg under basePath.
    					if (imageView.getProcess()>0 || imageView.getRotate()>0) {
							// 处理过了, 删除该照片之前的小图，重新生成
							String fn = parts[parts.length-1];
							int thumbw = Helper.getLargetSnapSize(S005.this, null);
							// 删除ImageFast缓存的小图
							if (FileAdapter.deleteFile(basePath+".cache" + File.separator + thumbw + "_" + thumbw +"_" + fn)) {
								// The invalidate broadcast is sent only when the cached file was
								// actually deleted, so listeners are not told about thumbnails
								// that never existed.
								Intent intent = new Intent("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE");
								Bundle bundle = new Bundle();
								bundle.putString("fn", fn);
								intent.putExtras(bundle);
								sendOrderedBroadcast(intent, null);
							}
            				// 删除系统的小图
            				long image_id = -1;
            				// Finds the MediaStore image row whose DATA column equals this path.
            				// Its _ID is then used to find the system thumbnail row, and both the
            				// row and its file are removed.
            				ContentResolver cr = getContentResolver();
							String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
							Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
									projection,
									MediaStore.Images.Media.DATA + "=?",
									new String[]{path},
									null);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									image_id = cursor.getLong(0);
								}
								cursor.close();
							}
							
							// image_id stays -1 when the path is not indexed, and then the
							// thumbnail lookup is skipped.
							if (image_id > 0) {
								projection = new String[]{Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA};
								cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI,
										projection, 
										Thumbnails.IMAGE_ID + "=?", 
										new String[]{""+image_id},
										null);
								if (cursor != null) {
									if (cursor.moveToFirst()) {
										String fn_snap = cursor.getString(2);
										if (fn_snap!=null && fn_snap.length()>0) {
											cr.delete(Thumbnails.EXTERNAL_CONTENT_URI, Thumbnails.IMAGE_ID + "=?", new String[]{""+image_id});
											// 移除数据库不能完全删除缓存的文件
											FileAdapter.deleteFile(fn_snap);
										}
									}
									cursor.close();
								}
							}
												
							// 通知大图修改
							MediaScannerWrapper mediascan = new MediaScannerWrapper(getApplicationContext(), 
								path, "image/*");
							mediascan.scan();				

	            		}
    					
            			// Submode 1002 finishes in every case. RESULT_OK and the upload status
            			// broadcast happen only when processing succeeded.
            			if (submode==1002) {
							if (succeeded) {
								Intent intent = new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
								sendOrderedBroadcast(intent, null);
			    				setResult(RESULT_OK);
							}
		    				finish();
            			}
            			else if (submode==1003) {
                			// 返回处理后的照片路径
                			Intent intent = new Intent();
                			Bundle bundle = new Bundle();
                			bundle.putString("path", path);
                			bundle.putString("photo", parts[parts.length-1]);
                			intent.putExtras(bundle);
    			    		setResult(RESULT_OK, intent);
    			    		finish();
                			
            			}
            			else {
                			// 编辑处理
    	        	    	if (initmode==3) {
				            	if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
				    			}
	        	        		
				            	// 恢复处理按钮功能
			        	        ImageView process = (ImageView)findViewById(R.id.processing);
			        	        process.setVisibility(View.GONE);
		            			processLock = false;
		            			
		            			if (succeeded) {
		        	            	MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
		        	        		// The selected position is remembered because replacing the
		        	        		// adapter would otherwise reset the gallery selection.
		        	        		int sel = gallery.getSelectedItemPosition();
		        	        		
						    		// 同步上传
						    		DBAdapter.NoteData nd2 = (DBAdapter.NoteData)gallery.getSelectedItem();
						    		if (nd2 != null) {
							    		DBAdapter dba = new DBAdapter(getApplicationContext());
							    		dba.open();
							    		// Reloads the note and its trip from the database, so the
							    		// upload status is current rather than the gallery's copy.
							    		DBAdapter.NoteData nd = dba.getNote(nd2.id);
							    		DBAdapter.TripData td = dba.getTrip(nd.tid);
							    		if (td!=null && nd!=null) {
							    			//　已经上传过
							    			if (nd.upload==1 || nd.upload==2 || nd.upload==3 || nd.upload==4) {
							    				// 是否自动同步
							    				if (Helper.isAutoSync(S005.this) && td.run==1) {
				    	    			    		// 加入上传队列
				    	    			        	ContentValues cv = new ContentValues();
				    	    			    		cv.put("id", nd.id);
				    	    			    		cv.put("tid", nd.tid);
				    	    			    		cv.put("auto", 1);
				    	    			    		dba.addUpload(7, cv);
				    	    			    		// 激活自动启动
				    	    		    	    	UploadService.startMe(S005.this);
							    				}
							    				else {
									    			// 标记需要更新信息
									    			dba.addUpdate(7, td.id, nd.id);
							    				}
							    			}
							    		}
							    		dba.close();
						    		}
		        	        		
									// 刷新照片列表
				                	imageAdapter = new GalleryAdapter(S005.this);
				        			gallery.setAdapter(imageAdapter);
				        			gallery.setSelection(sel);
				        			
									Intent intent = new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
									sendOrderedBroadcast(intent, null);
			    			    }
		            			
			    				// 回显示
		    					mode = 3;
    		    		    	initView();
	        	        		
    	    		    	}
            			}
            		}
            	});
	            imageView.processFile(path);
        	}
        }
    };
    
    /**
     * 图像处理
     */
    private OnClickListener mProcessListener = new OnClickListener() {
    	
        // Enters edit mode from browse mode on the selected photo. It resets the filter highlight
        // to Original with process(0), switches the layout, then decodes the file into the editor
        // scaled to the measured view size.
        public void onClick(View v) {
    		// Editing can start only from browse mode with a photo selected; otherwise this click is
    		// ignored.
    		if (mode == 3 && ((MyGallery)findViewById(R.id.gallery)).getSelectedItem() != null) {
    			mode = 2;
    		}
        	else {
        		return;
        	}
        	
	    	// 初始化所有状态
	    	process(0);
	    	
    		ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
    		
    		// 界面切换
    		initView();
    		
    		MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
    		DBAdapter.NoteData nd = (DBAdapter.NoteData)gallery.getSelectedItem();
    		
    		// The file lives at basePath + tid + "/" + trip title + "/" + photo name; for example,
    		// tid 12, title Rome and photo a.jpg give basePath + "12/Rome/a.jpg".
    		path = basePath + tid + File.separator + ttitle + File.separator + nd.photo;
    		
    		BitmapFactory.Options opts = new BitmapFactory.Options();		            			    			
    		// A bounds-only decode fills outWidth and outHeight without loading pixels. An
    		// unreadable file leaves them at 0 or below, and then nothing is loaded.
    		opts.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth>0 && opts.outHeight>0) {
				int orientation = 1;
				try {
					ExifInterface exif = new ExifInterface(path);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
							ExifInterface.ORIENTATION_NORMAL);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				// EXIF orientations 5 to 8 are the transposed ones (the 90° and 270° cases), so
				// the target width and height are swapped before computing the sample size.
				if (orientation>=5 && orientation<=8) {
					opts.inSampleSize = Helper.computeSampleSize(opts, iHeight, iWidth);
				}
				else {
					opts.inSampleSize = Helper.computeSampleSize(opts, iWidth, iHeight);
				}
				opts.inJustDecodeBounds = false;
				boolean decok = false;
				int trycnt = 0;
			    Bitmap bmp = null;
			    // Makes up to four decode attempts, doubling inSampleSize after each
			    // OutOfMemoryError: a start of 2 tries 2, 4, 8 and then 16. If all four attempts
			    // fail, bmp stays null.
			    while (!decok && trycnt<4) {
			    	trycnt++;
			    	try {
				    	opts.inSampleSize = (trycnt>1?2:1)*opts.inSampleSize;
				    	bmp = BitmapFactory.decodeFile(path, opts);
				    	decok = true;
			    	}
			    	catch (OutOfMemoryError e) {
			    		System.gc();
			    	}
			    }
			    if (bmp!=null) {
			        imageView.setImageBitmap(bmp, orientation);
	    	    	bmp.recycle();
			    }
			}
        }
    };
    
    /**
     * 打开当前点的地图
     */
    private OnClickListener mMapListener = new OnClickListener() {
        public void onClick(View v) {
        	MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
        	DBAdapter.NoteData nd = (DBAdapter.NoteData)gallery.getSelectedItem();
        	if (nd == null) return;
        	// A zero in either coordinate counts as no location, and the user is told so.
        	if (nd.lat!=0 && nd.lng!=0) {
        		SharedPreferences settings = getSharedPreferences("logger", MODE_PRIVATE);
        		// Map engine 1 is the default from the "logger" preferences. If the class
        		// com.google.android.maps.MapActivity cannot be loaded, it falls back to engine 2.
        		int engine = settings.getInt("mapEngine", 1);
        		
        		// 在没有安装谷歌地图的情况下终止谷歌地图的指定
        		if (engine==1) {
    	        	try {
    	                Class.forName("com.google.android.maps.MapActivity");
    	          	}
            		catch (Exception e) {
            			engine = 2;
            		}
        		}
            
	      	    // Engine 1 opens S007 and any other value opens S012, passing the trip and the
	      	    // selected note id.
	      	    Intent intent = new Intent(S005.this, (engine==1?S007.class:S012.class));
	      	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      	    Bundle bundle = new Bundle();
	      	    bundle.putString("basePath", basePath);
	      	    bundle.putLong("tid", tid);
	      	    bundle.putString("ttitle", ttitle);
	      	    
	      	    bundle.putLong("id", nd.id);
	      	    intent.putExtras(bundle);
	      	    startActivity(intent);
        	}
        	else {
        		Toast.makeText(S005.this, "该照片没有地理位置信息", Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
    /**
     * 笔记
     */
    private OnClickListener mNoteListener = new OnClickListener() {
        public void onClick(View v) {
			// Works only in browse mode. The note is read again so the editor gets the current
			// content and coordinates, and the result comes back under request code 30.
			if (mode == 3) {
	        	MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
	        	DBAdapter.NoteData nd = (DBAdapter.NoteData)gallery.getSelectedItem();
	        	if (nd == null) return;
	        	// 重新获取NoteData对象
	        	DBAdapter dba = new DBAdapter(getApplicationContext());
	    		dba.openRead();
	    		DBAdapter.NoteData nd2 = dba.getNote(nd.id);
	    		dba.close();
	    		
	    		if (nd2!=null) {
			      	Intent intent2 = new Intent(S005.this, S003.class);
			      	Bundle bundle2 = new Bundle();
			      	bundle2.putInt("S005", 1);
			      	bundle2.putString("basePath", basePath);
			      	bundle2.putLong("tid", tid);
			      	bundle2.putString("ttitle", ttitle);
			      	bundle2.putLong("id", nd2.id);

			      	bundle2.putString("photo", nd2.photo);
			      	bundle2.putString("content", nd2.content);
			      	bundle2.putDouble("lat", nd2.lat);
			      	bundle2.putDouble("lng", nd2.lng);
			      	intent2.putExtras(bundle2);
			        // 关联
			        startActivityForResult(intent2, 30);
	    		}
			}
        }
    };
    
    private OnClickListener mShareListener = new OnClickListener() {
        public void onClick(View v) {
			// Works only in browse mode with a selection. The share menu gets a freshly read copy
			// of the note rather than the gallery's cached one.
			if (mode == 3) {
	        	MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
	        	DBAdapter.NoteData nd = (DBAdapter.NoteData)gallery.getSelectedItem();
	        	if (nd!=null) {
	        		//　重新获取NoteData对象
	        		DBAdapter dba = new DBAdapter(S005.this);
	        		dba.openRead();
	        		DBAdapter.NoteData nd2 = dba.getNote(nd.id);
	        		dba.close();
	        		
	        		ShareMenu menu = new ShareMenu(S005.this, nd2, ttitle);
	        		menu.show();
	        	}
			}
        }
    };
    
    // 向左旋转
    private OnClickListener mRotateLeftListener = new OnClickListener() {
        public void onClick(View v) {
        	// Rotation is accepted only in the add and edit modes, when the image view is showing.
        	if (mode == 1 || mode==2) {
				ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
				imageView.rotateLeft();
			}
        }
    };
    
    private OnClickListener mRotateRightListener = new OnClickListener() {
        public void onClick(View v) {
        	if (mode == 1 || mode==2) {
				ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
				imageView.rotateRight();
			}
        }
    };
    
    /**
     * 照片改变
     * 如果有同步新浪微博，显示此图标
     */
    private OnItemSelectedListener mItemListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> gallery, View view,
				int position, long id) {
			// Bit 1 of the note's share flags controls the Weibo badge; for example, share 3 shows
			// it and share 2 hides it.
			DBAdapter.NoteData nd = imageAdapter.getItem(position);
			ImageView imageSina = (ImageView)findViewById(R.id.imageSina);
			if ((nd.share & 1)==1) {
				imageSina.setVisibility(View.VISIBLE);
			}
			else {
				imageSina.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			ImageView imageSina = (ImageView)findViewById(R.id.imageSina);
			imageSina.setVisibility(View.GONE);
		}
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode == 30){			
			if (resultCode == RESULT_OK) {
				// 分享到新浪微博
				Bundle bundle = data.getExtras();
				// Only when the note editor reports sinawb = true is the returned note shared with
				// the returned title.
				if (bundle!=null && bundle.getBoolean("sinawb", false)) {
				    DBAdapter.NoteData shareMe = (DBAdapter.NoteData)bundle.getSerializable("nd");
					String ttitle = bundle.getString("title");
					ShareMenu menu = new ShareMenu(S005.this, shareMe, ttitle);
					menu.sendSinawb();
				}
			}
		}
    	else if (requestCode==1001) {
			if (resultCode == Activity.RESULT_OK) {
				// Starts from the capture path held in the field. The first line of temppath.txt,
				// written just before the camera opened, replaces it when non-empty, and the file
				// is deleted after it is read.
				String path = this.path;
				
				String tmp = getFilesDir().getAbsolutePath() + File.separator + "temppath.txt";
				File ft = new File(tmp);
				try {
		            if (ft.exists()) {
		        		FileInputStream instream = new FileInputStream(ft);
		        		if (instream != null) {
		        			InputStreamReader inputreader = new InputStreamReader(instream);
		        			BufferedReader buffreader = new BufferedReader(inputreader);
		        			String line = buffreader.readLine();
		        			if (!TextUtils.isEmpty(line)) {
		        				path = line;
		        			}
		        			instream.close();
		        		}
		        		ft.delete();
		            }
				}
				catch (Exception e) {
				}

				// Same bounds check, EXIF swap and four-step decode as the edit path, but the
				// target size is read from the image view at this point. An unreadable capture
				// finishes the screen.
				if (!TextUtils.isEmpty(path)) {
		    		ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
    				BitmapFactory.Options opts = new BitmapFactory.Options();		            			    			
    				opts.inJustDecodeBounds = true;
    				BitmapFactory.decodeFile(path, opts);
    				if (opts.outWidth>0 && opts.outHeight>0) {
						int orientation = 1;
						try {
							ExifInterface exif = new ExifInterface(path);
							orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
									ExifInterface.ORIENTATION_NORMAL);
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						
						if (orientation>=5&&orientation<=8) {
							opts.inSampleSize = Helper.computeSampleSize(opts, imageView.getHeight(), imageView.getWidth());
						}
						else {
							opts.inSampleSize = Helper.computeSampleSize(opts, imageView.getWidth(), imageView.getHeight());
						}
						
					
						opts.inJustDecodeBounds = false;
						boolean decok = false;
						int trycnt = 0;
						Bitmap bmp = null;
				    	
						while (!decok && trycnt<4) {
					    	trycnt++;
					    	try {
						    	opts.inSampleSize = (trycnt>1?2:1)*opts.inSampleSize;
						    	bmp = BitmapFactory.decodeFile(path, opts);
						    	decok = true;
					    	}
					    	catch (OutOfMemoryError e) {
					    		System.gc();
					    	}
						}
						
						if (bmp!=null) {
				    		imageView.setImageBitmap(bmp, orientation);
				    		bmp.recycle();
				    		
				        	// Shows the location status row, so the user sees the fix state before
				        	// saving.
				        	LinearLayout locF = (LinearLayout)findViewById(R.id.locFrame);
		            		locF.setVisibility(View.VISIBLE);
						}
						else {
							Toast.makeText(S005.this, "无效的图片文件", Toast.LENGTH_LONG).show();
							finish();
						}
    				}
    				else {
						Toast.makeText(S005.this, "无效的图片文件", Toast.LENGTH_LONG).show();
						finish();
    				}
				}
			}
			else {
				// The camera was cancelled. Because canceled is still true, onDestroy deletes the
				// capture path.
				finish();
			}    			
    	
		}
    	else if (requestCode==1002) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				boolean done = false;
				// The picked content URI is resolved to a file path through the DATA column. The
				// path then points outside the trip folder, which is why saveNewPhoto copies the
				// file in.
				Uri uri = data.getData();
		    	String [] proj={Images.Media.DATA};
		    	Cursor actualimagecursor = managedQuery(uri,proj,null,null,null);
		    	if (actualimagecursor!=null) {
			    	int actual_image_column_index=actualimagecursor.getColumnIndexOrThrow(Images.Media.DATA);
			    	actualimagecursor.moveToFirst();
			    	
			    	path = actualimagecursor.getString(actual_image_column_index);
			    	if (path!=null&&path.length()>0) {
			    		ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
    					BitmapFactory.Options opts = new BitmapFactory.Options();		            			    			
    					opts.inJustDecodeBounds = true;
    					BitmapFactory.decodeFile(path, opts);
    					if (opts.outWidth>0 && opts.outHeight>0) {
							int orientation = 1;
							try {
								ExifInterface exif = new ExifInterface(path);
								orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
										ExifInterface.ORIENTATION_NORMAL);
							}
							catch (IOException e) {
								e.printStackTrace();
							}
							
							if (orientation>=5&&orientation<=8) {
								opts.inSampleSize = Helper.computeSampleSize(opts, imageView.getHeight(), imageView.getWidth());
							}
							else {
								opts.inSampleSize = Helper.computeSampleSize(opts, imageView.getWidth(), imageView.getHeight());
							}
							
						
							opts.inJustDecodeBounds = false;
							boolean decok = false;
							int trycnt = 0;
							Bitmap bmp = null;
					    	while (!decok && trycnt<4) {
						    	trycnt++;
						    	try {
							    	opts.inSampleSize = (trycnt>1?2:1)*opts.inSampleSize;
							    	bmp = BitmapFactory.decodeFile(path, opts);
							    	decok = true;
						    	}
						    	catch (OutOfMemoryError e) {
						    		System.gc();
						    	}
					    	}
					    	if (bmp!=null) {
								imageView.setImageBitmap(bmp, orientation);
    			    	    	bmp.recycle();
    			    	    	
    			    	    	done = true;
	    			        	LinearLayout locF = (LinearLayout)findViewById(R.id.locFrame);
		            			locF.setVisibility(View.VISIBLE);
					    	}
    					}
			    	}
		        }
				// done stays false for a missing cursor, an empty path, bad bounds or a failed
				// decode, and every one of these ends with the toast and finish.
				if (!done) {
					Toast.makeText(S005.this, "无效的图片文件", Toast.LENGTH_LONG).show();
					finish();
				}
			}
			else {
				finish();
			}    			
    	
		}
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s005);

    	// Expects tid and ttitle in the extras. photolist, id, mode, submode and path are
    	// optional.
    	Bundle bundle = this.getIntent().getExtras();
    	basePath = FileAdapter.getBasePath();
        tid = bundle.getLong("tid");
        ttitle = bundle.getString("ttitle");
        
        // 照片列表
        Serializable temp = bundle.getSerializable("photolist");
		// A passed photo list is used as is. Otherwise the trip's photos are read from the
		// database.
		if (temp!=null) {
			@SuppressWarnings("unchecked")
            ArrayList<DBAdapter.NoteData> passedList = (ArrayList<DBAdapter.NoteData>)temp;
			photoList = passedList;
		}
		else {
	        DBAdapter dba = new DBAdapter(getApplicationContext());
	        dba.openRead();
	        photoList = dba.getPhotoList(tid);
	        dba.close();
		}

        // When id is absent, getLong yields 0, and the gallery search in onWindowFocusChanged runs
        // only when the value is greater than 0.
        initid = bundle.getLong("id");
        
    	if (bundle!=null) {
        	int tmode = bundle.getInt("mode");
        	
        	TextView loc = (TextView)findViewById(R.id.textViewLoc);
        	// Mode 1 shows a "locating" label, listens for location broadcasts, and asks
        	// TripService to keep locating.
        	if (tmode==1) {
        		// 新拍照
        		mode = 1;
        		loc.setText("正在定位");
        		loc.setTextColor(Helper.getGeoColor(this, 0));
	        	
        		// 响应获取定位结果
				mIntentReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						Bundle bundle = intent.getExtras();
						TextView loc = (TextView)findViewById(R.id.textViewLoc);
		    			
						// Status 1 means a fix. Accuracy in metres picks the label: more than 0
						// and under 15 is precise (3), 15 up to under 50 is located (2), and
						// anything else, including 0, is rough (1).
						if (bundle.getInt("status")==1) {
							locok = true;
							
							double acc = bundle.getDouble("acc");
			   				if (acc>0&&acc<15) {
			   					loc.setText("精确定位");
			   					loc.setTextColor(Helper.getGeoColor2(S005.this, 3));
			   				}
			   				else if (acc>=15 && acc<50) {
			   					loc.setText("已定位");
			   					loc.setTextColor(Helper.getGeoColor2(S005.this, 2));
			   				}
			   				else {
			   					loc.setText("粗略定位");
			   					loc.setTextColor(Helper.getGeoColor2(S005.this, 1));
			   				}
			   				
			   				Double tlat = bundle.getDouble("lat", 0);
			   				Double tlng = bundle.getDouble("lng", 0);
	   						// Coordinates are kept only if either one is non-zero; for example,
	   						// 31.2304 is stored as 31230400. A later fix with both values at 0
	   						// leaves the previous value in place.
	   						if (tlat!=0 || tlng!=0) {
	   				        	lastlat = (int)(tlat * 1E6);
	   				        	lastlng = (int)(tlng * 1E6);
	   						}
		    			}
		    			else {
		    				// Any other status clears locok, so a save made after this asks for
		    				// confirmation again.
		    				locok = false;
	    					loc.setText("正在定位");
	    					loc.setTextColor(Helper.getGeoColor(S005.this, 0));
		    			}

					}
					
			    };	    
			    
			    // 注册定位结果
				IntentFilter intentToReceiveFilter = new IntentFilter();
				intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED");
				registerReceiver(mIntentReceiver, intentToReceiveFilter);
				
			    // 让TripService服务开始不断定位
	    		Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
				Bundle bundle2 = new Bundle();
				bundle2.putString("cmd", "requestOnline");
				intent2.putExtras(bundle2);
			    // Asks TripService to keep locating while a photo is added; onDestroy sends
			    // requestOffline while this receiver is registered.
			    sendBroadcast(intent2);
			    
        	}
        	else if (tmode==2) {
        		// 编辑已有照片
        		mode = 2;
        		// 子模式
        		submode = bundle.getInt("submode");
        	}
        	else {
        		mode = 3;
        	}
    	}
    	
        // 处理初始化状态
    	initmode = mode;
    	// Mode 1 has no path yet. It is set once the camera or gallery has been chosen.
    	if (mode!=1) {
        	path = bundle.getString("path");
    	}
    	
        // 页面相应事件
        
    	// cancel按钮
		Button btnCancel = (Button)findViewById(R.id.buttonCancel);
        btnCancel.setOnClickListener(mCancelListener);
        // save按钮
        Button btnDone = (Button)findViewById(R.id.buttonDone);
        btnDone.setOnClickListener(mDoneListener);
        // 处理编辑按钮
        ImageView btnProcess = (ImageView)findViewById(R.id.buttonProcess);
        btnProcess.setOnClickListener(mProcessListener);
        // 地图按钮
        ImageView btnMap = (ImageView)findViewById(R.id.buttonMap);
        btnMap.setOnClickListener(mMapListener);
        // 笔记按钮
        ImageView btnNote = (ImageView)findViewById(R.id.buttonNote);
        btnNote.setOnClickListener(mNoteListener);
        // cancel按钮
		ImageView btnCancel2 = (ImageView)findViewById(R.id.buttonCancel2);
        // This second cancel button always finishes at once, without the mode checks of
        // mCancelListener.
        btnCancel2.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        // 分享按钮
		ImageView btnShare = (ImageView)findViewById(R.id.buttonShare);
        btnShare.setOnClickListener(mShareListener);
        
        // 向左旋转
		ImageView rotateLeft = (ImageView)findViewById(R.id.rotateLeft);
		rotateLeft.setOnClickListener(mRotateLeftListener);
        // 向右旋转
		ImageView rotateRight = (ImageView)findViewById(R.id.rotateRight);
		rotateRight.setOnClickListener(mRotateRightListener);
		
	    // 处理开始事件
		ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
		
        //当图像处理开始时候，启动遮罩
        imageView.setOnProcessStartListener(new ImageProcess.OnProcessStartListener() {

    		// Shows a non-cancelable progress dialog and locks the buttons for the whole time a
    		// filter runs.
    		public void OnProcessStart() {
    			progressDialog = ProgressDialog.show(S005.this, "请稍候", "正在进行图像处理", true, false);
    			
    			// 显示进度条
    	        ImageView process = (ImageView)findViewById(R.id.processing);
    	        process.setVisibility(View.VISIBLE);
    	        
		    	processLock = true;
    		}
    	});

        //当图像处理完成时, 关闭遮罩
        imageView.setOnProcessStopListener(new ImageProcess.OnProcessStopListener() {
            public void OnProcessStop() {
	    		if (progressDialog != null && progressDialog.isShowing()) {
	    			progressDialog.dismiss();
	    			progressDialog = null;
	    		}
	    		
            	ImageView process = (ImageView)findViewById(R.id.processing);
                process.setVisibility(View.GONE);
            	
            	processLock = false;
            }
        });
        
        // 原图按钮
		ImageView btnProcessOrg = (ImageView)findViewById(R.id.btnProcessOrg);
        // Each filter button passes its index to process: 0 is Original, 1 BW, 2 FJ, 3 Lomo, 4
        // Old, 5 SM, 6 ZLL and 7 LD.
        btnProcessOrg.setOnClickListener(new OnProcessListener(0));
        // 黑白处理
		ImageView btnProcessBW = (ImageView)findViewById(R.id.btnProcessBW);
        btnProcessBW.setOnClickListener(new OnProcessListener(1));
		ImageView btnProcessFJ = (ImageView)findViewById(R.id.btnProcessFJ);
        btnProcessFJ.setOnClickListener(new OnProcessListener(2));
        // lomo
		ImageView btnProcessLomo = (ImageView)findViewById(R.id.btnProcessLomo);
        btnProcessLomo.setOnClickListener(new OnProcessListener(3));
        // 旧时光
		ImageView btnProcessOld = (ImageView)findViewById(R.id.btnProcessOld);
        btnProcessOld.setOnClickListener(new OnProcessListener(4));
		ImageView btnProcessSM = (ImageView)findViewById(R.id.btnProcessSM);
        btnProcessSM.setOnClickListener(new OnProcessListener(5));
		ImageView btnProcessZLL = (ImageView)findViewById(R.id.btnProcessZLL);
        btnProcessZLL.setOnClickListener(new OnProcessListener(6));
		ImageView btnProcessLD = (ImageView)findViewById(R.id.btnProcessLD);
        btnProcessLD.setOnClickListener(new OnProcessListener(7));
        
        // Starts with the Original button highlighted.
        btnProcessOrg.setBackgroundResource(R.drawable.process_face_h);
    }
    
    /**
     * Binds one filter index to a button, so all eight buttons share one click handler class.
     */
    private class OnProcessListener implements OnClickListener {
    	private int index;
    	OnProcessListener(int index){
    		this.index = index;
    	}
    	
        public void onClick(View v) {
        	process(index);

        }
    }
    
    
    /**
     * Applies a filter index. It does nothing while locked or when that index is already applied;
     * otherwise it clears all eight highlights, highlights the chosen one and passes the index to
     * the image view. An index outside 0 to 7 leaves every button unhighlighted.
     */
    private void process(int type) {
    	if (processLock) return;
    	
		ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
		if (imageView.getProcess()==type) return;
		
        ImageView btnProcessOrg = (ImageView)findViewById(R.id.btnProcessOrg);
    	btnProcessOrg.setBackgroundResource(0);
        ImageView btnProcessBW = (ImageView)findViewById(R.id.btnProcessBW);
        btnProcessBW.setBackgroundResource(0);
        ImageView btnProcessFJ = (ImageView)findViewById(R.id.btnProcessFJ);
        btnProcessFJ.setBackgroundResource(0);
        ImageView btnProcessLomo = (ImageView)findViewById(R.id.btnProcessLomo);
        btnProcessLomo.setBackgroundResource(0);
        ImageView btnProcessOld = (ImageView)findViewById(R.id.btnProcessOld);
        btnProcessOld.setBackgroundResource(0);
        ImageView btnProcessSM = (ImageView)findViewById(R.id.btnProcessSM);
        btnProcessSM.setBackgroundResource(0);
        ImageView btnProcessZLL = (ImageView)findViewById(R.id.btnProcessZLL);
        btnProcessZLL.setBackgroundResource(0);
        ImageView btnProcessLD = (ImageView)findViewById(R.id.btnProcessLD);
        btnProcessLD.setBackgroundResource(0);
    	
        switch (type) {
	        case 0:
	            btnProcessOrg.setBackgroundResource(R.drawable.process_face_h);
	            break;
            case 1:
                btnProcessBW.setBackgroundResource(R.drawable.process_face_h);
            	break;                		
            case 2:
                btnProcessFJ.setBackgroundResource(R.drawable.process_face_h);
            	break;
            case 3:
                btnProcessLomo.setBackgroundResource(R.drawable.process_face_h);
            	break;
            case 4:
                btnProcessOld.setBackgroundResource(R.drawable.process_face_h);
            	break;
            case 5:
                btnProcessSM.setBackgroundResource(R.drawable.process_face_h);
            	break;
            case 6:
                btnProcessZLL.setBackgroundResource(R.drawable.process_face_h);
            	break;
            case 7:
                btnProcessLD.setBackgroundResource(R.drawable.process_face_h);
            	break;
        }

        imageView.setProcess(type);
    }
    
    /**
     * The first-focus work lives here because the image and gallery sizes are 0 until layout has
     * run.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // This is a good place to do final initialization, because we
        // know that the layout has been applied to the view tree and
        // there will be a window where it is appropriate to show the
        // popup window.
    	super.onWindowFocusChanged(hasFocus);
    	
    	if (isCreate) {
	        // 处理原有数据
	    	ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
	    	// The measured size becomes the decode target for the edit path in mProcessListener
	    	// and for mode 2 below.
	    	iWidth = imageView.getWidth();
	    	iHeight = imageView.getHeight();
	    	
	    	if (mode==1) {
		    	imageView.setInitsize(iWidth, iHeight);
	    		
		    	HorizontalScrollView processBar = (HorizontalScrollView)findViewById(R.id.layoutProcessBar);
		    	processBar.setVisibility(View.GONE);
	    		
	    		// 用户选择： 手机相册或拍照
		    	CharSequence[] items = { "相机拍摄", "手机相册"};
		    	
		        AlertDialog.Builder b = new AlertDialog.Builder(this);
		    	
		        b.setTitle("选择图片来源");
		    	b.setItems(items, new DialogInterface.OnClickListener() {
		
		            public void onClick(DialogInterface dialog, int which) {
		        		
		        		// Both choices need a non-empty cache path; without it the user is told
		        		// the SD card is not ready. Item 1 opens the picker and item 0 opens the
		        		// camera.
		        		String cachepath = FileAdapter.getCachePath();
		        		if (!TextUtils.isEmpty(cachepath)) {
			                if (which==1) {
					    		// 系统相册
					            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					            intent.addCategory(Intent.CATEGORY_OPENABLE);
					            intent.setType("image/*");
					            startActivityForResult(Intent.createChooser(intent, "选择图片"), 1002);
			                }
			                else {
					    		// 拍摄照片
			                	isCapture = true;
					    		// Four random letters follow the millisecond timestamp, as in
					    		// 1300000000000abcd.jpg. The file goes into the trip folder.
					    		long ts = System.currentTimeMillis();
								// Each name gets four random lowercase letters, e.g.
								// 1300000000000abcd.jpg, so two captures in the same millisecond
								// do not collide.
								char r1 = (char)((int)(Math.random() * 26) + 'a');
								char r2 = (char)((int)(Math.random() * 26) + 'a');
								char r3 = (char)((int)(Math.random() * 26) + 'a');
								char r4 = (char)((int)(Math.random() * 26) + 'a');
								
								String bp = FileAdapter.getBasePath();
								if (!TextUtils.isEmpty(bp)) {
									path = bp + tid + File.separator + ttitle + File.separator + ts + r1 + r2 + r3 + r4 + ".jpg";
									File f = new File(path);
									// Creates the trip folder when it is missing, so the camera
									// has somewhere to write.
									if(!f.getParentFile().exists()){  //若文件夹不存在，则创建文件夹. 
										f.getParentFile().mkdirs();
								    }
									
									// Overwrites temppath.txt with the capture path. The 1001
									// result handler reads this file in preference to the field.
									// Write errors are swallowed, and the handler then uses the
									// field.
									String tmp = getFilesDir().getAbsolutePath() + File.separator + "temppath.txt";
									File ft = new File(tmp);
									try {
							            if (!ft.exists()) {  //若路载文件不存在，则创建. 
							            	ft.createNewFile();
							          	}
							            
							            FileOutputStream outputStream = new FileOutputStream(ft,false);  //根据路径创建文件操作流.  
							            // 覆盖原始内容
							            outputStream.write(path.getBytes());
							            outputStream.flush();
							            outputStream.close();    //关闭流.  
									}
									catch (Exception e) {
									}
									
									// 释放所有可以释放空间
									System.gc();

									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// EXTRA_OUTPUT tells the camera app to write the full image to
									// the reserved path.
									intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
									startActivityForResult(intent, 1001);
						        }
					            else {
									Toast.makeText(S005.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
					            }   					
			                }
		        		}
		        		else {
		        			Toast.makeText(S005.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
		        		}
		        	}
		    	});
		
		    	// Back on the chooser finishes the screen. The handler returns false, so the
		    	// dialog still handles the key as well.
		    	b.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		
		                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
		                {
		            		finish();
		                }
		                return false;
		            }
		
		        });
		    	
		        shownalert = b.create();
		        shownalert.show(); 
	    	}
	    	else if (mode==2) {
				// Mode 2 entered from the extras loads the given path. It finishes with a toast
				// when the file's bounds or pixels cannot be read.
				BitmapFactory.Options opts = new BitmapFactory.Options();		            			    			
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				if (opts.outWidth>0 && opts.outHeight>0) {
					int orientation = 1;
					try {
						ExifInterface exif = new ExifInterface(path);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
								ExifInterface.ORIENTATION_NORMAL);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					
					if (orientation>=5&&orientation<=8) {
						opts.inSampleSize = Helper.computeSampleSize(opts, iHeight, iWidth);
					}
					else {
						opts.inSampleSize = Helper.computeSampleSize(opts, iWidth, iHeight);
					}
			
					opts.inJustDecodeBounds = false;
					boolean decok = false;
					int trycnt = 0;
					Bitmap bmp = null;
					while (!decok && trycnt<4) {
				    	trycnt++;
				    	try {
					    	opts.inSampleSize = (trycnt>1?2:1)*opts.inSampleSize;
					    	bmp = BitmapFactory.decodeFile(path, opts);
					    	decok = true;
				    	}
				    	catch (OutOfMemoryError e) {
				    		System.gc();
				    	}
					}
					if (bmp!=null) {
				        imageView.setImageBitmap(bmp, orientation);
						bmp.recycle();	
					}
					else {
						Toast.makeText(S005.this, "无效的图片文件", Toast.LENGTH_LONG).show();
						finish();
					}
					
				}	
				else {
					Toast.makeText(S005.this, "无效的图片文件", Toast.LENGTH_LONG).show();
					finish();
				}
	    	}
	         
	    	isCreate = false;
	        
	 	    // Initial image gallery
	    	
	        MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
	        gWidth = gallery.getWidth();
	        // The spacing is 30% of the gallery width; for example, 480 pixels gives 144.
	        gallery.setSpacing((int)(gWidth * 0.3));
	        gallery.setOnItemSelectedListener(mItemListener);
	        
	        // The adapter is built here only in browse mode. Add and edit modes build it later, in
	        // the save callbacks.
	        if (photoList!=null && mode==3) {
	        	imageAdapter = new GalleryAdapter(this);
	        	gallery.setAdapter(imageAdapter);
	        	
				// Walks the list until the note id equals initid, with cnt counting the notes
				// passed, then selects that position.
				if (initid > 0) {
					// 从文件列表跳入
					int cnt = 0;
					boolean find = false;
					Iterator<DBAdapter.NoteData> iterator = photoList.iterator();
					while (!find && iterator.hasNext()) {
						DBAdapter.NoteData nd = iterator.next();
						if (nd.id==initid) {
							find = true;
							break;
						}
						cnt++;
					}
					
					gallery.setSelection(cnt);
				}
				else {
					// With no starting id, the first photo is selected if the list is not empty.
					if (imageAdapter.getCount()>0) {
						gallery.setSelection(0);
					}
				}
	        }	        

	              
	        initView();
    	}
    }
    
    
    /**
     * Clears the image cache, then shows the editor layout for modes 1 and 2 or the browse layout
     * for any other mode. Browse mode also empties the image view.
     */
    protected void initView() {
	    // 清除缓存
	    ImageCache.clear();
		    			        	
		RelativeLayout top = (RelativeLayout)this.findViewById(R.id.layoutTop);
		LinearLayout topBar = (LinearLayout)this.findViewById(R.id.layoutTopBar);
		ImageView rotateLeft = (ImageView)this.findViewById(R.id.rotateLeft);
		ImageView rotateRight = (ImageView)this.findViewById(R.id.rotateRight);
		HorizontalScrollView processBar = (HorizontalScrollView)findViewById(R.id.layoutProcessBar);
		LinearLayout bottomMenu = (LinearLayout)findViewById(R.id.layoutBottomMenu);
		Button tip = (Button)findViewById(R.id.textViewTip);
    
		Button btnCancel = (Button)findViewById(R.id.buttonCancel);
		ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
		MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
		
		
		switch(mode) {
		case 1:
		case 2:
			top.setVisibility(View.GONE);
			topBar.setVisibility(View.VISIBLE);
			rotateLeft.setVisibility(View.VISIBLE);
			rotateRight.setVisibility(View.VISIBLE);
			processBar.setVisibility(View.VISIBLE);
			bottomMenu.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
			
			ImageView imageSina = (ImageView)findViewById(R.id.imageSina);
			imageSina.setVisibility(View.GONE);

			// Only the title tip and the cancel label differ between adding and editing.
			if (mode==1) {
				tip.setText("加入新照片");
				btnCancel.setText(R.string.abort);
			}
			
			else if (mode==2) {
				tip.setText("编辑照片");
				btnCancel.setText(R.string.cancel);
			}
			break;
		default:
			top.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.GONE);
			rotateLeft.setVisibility(View.GONE);
			rotateRight.setVisibility(View.GONE);
			processBar.setVisibility(View.GONE);
			bottomMenu.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			imageView.setImageBitmap(null, 1);
			gallery.setVisibility(View.VISIBLE);
			break;
		}
    }
    
    /**
     * Teardown order: dismiss the chooser, delete an unsaved capture, tell TripService to go
     * offline, unregister both receivers, then call super.
     */
    protected void onDestroy() {
    	if (shownalert!=null && shownalert.isShowing()) {
    		shownalert.dismiss();
    		shownalert = null;
    	}
    	
		  // 移除拍摄临时照片
    	if (isCapture && canceled) {
			// path is still the reserved capture file here, because canceled only becomes false
			// after saveNewPhoto succeeds.
			FileAdapter.deleteFile(path);		    	
    	}
    	
    	if (mIntentReceiver != null) {
			// 停止定位服务
			Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
			Bundle bundle2 = new Bundle();
		    bundle2.putString("cmd", "requestOffline");
		    intent2.putExtras(bundle2);
		    sendBroadcast(intent2);
    	}
    	
    	// destroy intent receiver
		if(mIntentReceiver != null){
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
    	
		// destroy intent receiver
		if(mShareReceiver != null){
			unregisterReceiver(mShareReceiver);
			mShareReceiver = null;
		}
    	
		super.onDestroy();
		// 尝试释放内存
		System.gc();
    }
	
    /**
     * Serves the gallery from photoList itself, so notes appended by saveNewPhoto appear once a
     * new adapter is set. Its constructor also registers the share receiver the first time.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context mContext;
        public ArrayList<DBAdapter.NoteData> data;

        public GalleryAdapter(Context c) {
            mContext = c;
            data = photoList;
            
            if (mShareReceiver == null) {
				mShareReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						// Share results are applied only in browse mode. The receiver merges the
						// flags into the list and shows the badge when the selected note is the
						// shared one and share is 1.
						if (mode==3) {
							Bundle bundle = intent.getExtras();
							long nid = bundle.getLong("id");
							int share = bundle.getInt("share");
				        	MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
				        	updateShare(nid, share);
				        	if (gallery.getSelectedItemId()==nid && share==1) {
								ImageView imageSina = (ImageView)findViewById(R.id.imageSina);
								imageSina.setVisibility(View.VISIBLE);
				        	}
						}
					}	    
				};
            	
            	// 注册分享结果
				IntentFilter intentShareFilter = new IntentFilter();
				intentShareFilter.addAction("com.welnolin.android.eyotrip.ShareUtility.SHARE_NOTE");
				registerReceiver(mShareReceiver, intentShareFilter);
            }
        }
        
        /**
         * ORs the new flags into every note with this id; for example, share 2 followed by 1
         * leaves 3. It then refreshes the gallery.
         */
        public void updateShare(long nid, int share) {
        	Iterator<DBAdapter.NoteData> iterator = data.iterator();
        	while (iterator.hasNext()) {
        		DBAdapter.NoteData nd = iterator.next();
        		if (nd.id==nid) {
        			nd.share |= share;
        		}
        	}
        	notifyDataSetChanged();
        }

        public int getCount() {
            return data.size();
        }

        public DBAdapter.NoteData getItem(int position) {
            return data.get(position);
        }

        /**
         * Returns the note id rather than the position, so getSelectedItemId can be compared with
         * note ids in the share receiver.
         */
        public long getItemId(int position) {
        	return data.get(position).id;
        }

        /**
         * Reuses the ImageFast1 passed in as convertView when there is one. The file path uses the
         * note's own tid together with the screen's trip title.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	ImageFast1 i;
            
            if (convertView == null) {
                i = new ImageFast1(mContext);
                Gallery.LayoutParams p = new Gallery.LayoutParams(
                    Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
                i.setLayoutParams(p);
            } else {
                i = (ImageFast1) convertView;
            }
            
            DBAdapter.NoteData nd = data.get(position);
            String fn = basePath + nd.tid + File.separator + ttitle + File.separator + nd.photo;
            i.setImageBitmap(fn);
            return i;
        }

    }    
	
	/**
	 * Stores a new photo. A camera capture is already in the trip folder and keeps its name, while
	 * a picked file is copied in under a fresh name. It then adds the note in a transaction and
	 * starts the background write, whose callback returns the screen to browse mode.
	 */
	private void saveNewPhoto() {
        // save the photo content
    	String[] parts = path.split("/");
    	
		String fn;
		// A capture path already ends in timestamp plus letters plus .jpg, so its last "/" part is
		// the stored name.
		if (isCapture) {
	    	fn = parts[parts.length-1];
		}
		else {
	    	// 移动到目标位置
			//　获取图片的扩展名
	    	parts = path.split("\\.");
			String ext = "jpg";
			// The extension is whatever follows the last dot in the path; for example,
			// /sdcard/x.png gives png, and a path with no dot gives jpg.
			if (parts.length >1) {
				ext = parts[parts.length-1];
			}
			//　生成新的文件名
			long ts = System.currentTimeMillis();
			char r1 = (char)((int)(Math.random() * 26) + 'a');
			char r2 = (char)((int)(Math.random() * 26) + 'a');
			char r3 = (char)((int)(Math.random() * 26) + 'a');
			char r4 = (char)((int)(Math.random() * 26) + 'a');
			fn = ts + "" + r1 + r2 + r3 + r4 + "." + ext;

	    	//　复制文件
	    	FileAdapter.copyFile(path, basePath + tid + File.separator + ttitle + File.separator + fn, true);		    	
		}
    	
        // The note insert runs in a transaction that is committed only on success. endTransaction
        // and close run after both the success path and the catch.
        DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.open();
		dba.beginTransaction();
		try {
	    	DBAdapter.NoteData nd = new DBAdapter.NoteData();

	    	Double lat = null;
	    	Double lng = null;
	    	// Coordinates are attached only when a fix arrived and is non-zero. The same point is
	    	// then sent to TripService as a manualLog for this trip.
	    	if (locok && (lastlat!=0 || lastlng!=0)) {
				// 手工记录
				lat = lastlat / 1E6;
				lng = lastlng / 1E6;
	    		nd.lat = lat;
	    		nd.lng = lng;
				// 要求GPS Log服务记录一个点
				Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
				Bundle bundle2 = new Bundle();
			    bundle2.putString("cmd", "manualLog");
				bundle2.putLong("tid", tid);
			    bundle2.putInt("latE6", lastlat);
			    bundle2.putInt("lngE6", lastlng);
			    intent2.putExtras(bundle2);
			    sendBroadcast(intent2);
	    	}
			
			// The note is added with no text content; lat and lng stay null when there is no fix.
			long id = dba.addNote(tid, null, fn, lat, lng);
			dba.commit();   

			// 返回操作行程结果
			Intent intent1 = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("id", id);
			bundle.putLong("tid", tid);
			bundle.putString("photo", fn);
			intent1.putExtras(bundle);
			setResult(RESULT_OK, intent1);

			// The path now points at the copy inside the trip folder, so processFile writes there
			// and not to the picked original.
			path = basePath + tid + File.separator + ttitle + File.separator + fn;
			nd.id = id;
			nd.tid = tid;
			nd.photo = fn;
			// Appending to photoList lets the new note appear as the last gallery item, which the
			// callback then selects.
			photoList.add(nd);
			
			// 回显示
			initmode = 3;
			mode = 3;
		}
		catch (Exception e) {
			// 删除完整照片
			FileAdapter.deleteFile(basePath + tid + File.separator + ttitle + File.separator + fn);					
			// On any failure the trip-folder file is deleted; for a capture this is the captured
			// file itself. A null fn then triggers the failure toast and finish.
			fn = null;
		}
		dba.endTransaction();
		dba.close();
		if (fn == null) {
			Toast.makeText(S005.this, "照片保存失败", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

    	ImageProcess imageView = (ImageProcess)findViewById(R.id.imageView);
    	
    	// 显示进度条
        ImageView process = (ImageView)findViewById(R.id.processing);
        process.setVisibility(View.VISIBLE);
        processLock = true;
        
        // 设置后台加工工作
        imageView.setOnProcessFileListener(new ImageProcess.OnProcessFileListener() {
    		// Runs after the file has been written. It switches to browse mode, rescans the file,
    		// hides the location row, rebuilds the gallery on the new last photo, and unlocks.
    		public void OnProcessFile(boolean succeeded) {
    			// Browse mode drops the editor's rotation, so it is shown only once the file is written.
    			initView();
            	// 通知大图修改
				MediaScannerWrapper mediascan = new MediaScannerWrapper(S005.this, 
					path, "image/*");
				mediascan.scan();				

				LinearLayout locF = (LinearLayout)findViewById(R.id.locFrame);
    			locF.setVisibility(View.GONE);
        		
    	    	MyGallery gallery = (MyGallery)findViewById(R.id.gallery);
            	imageAdapter = new GalleryAdapter(S005.this);
            	gallery.setAdapter(imageAdapter);
				gallery.setSelection(photoList.size()-1);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
    			}
            	// 恢复处理按钮功能
    	        ImageView process = (ImageView)findViewById(R.id.processing);
    	        process.setVisibility(View.GONE);
        		processLock = false;
    		}
    	});
        imageView.processFile(path);
        // Set only after a successful insert, so onDestroy no longer deletes the stored capture.
        canceled = false;
		Intent intent = new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
		sendOrderedBroadcast(intent, null);
	}
}

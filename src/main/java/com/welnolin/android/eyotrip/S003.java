/*
 * Screen for writing or editing one trip note: its text, an optional photo and, for a new note,
 * the current location with a static map preview. An id of 0 in the launch extras selects mode 1
 * (new note, fed by location broadcasts from the trip service); any other id selects mode 2 (edit
 * an existing note). Photos come from the camera or a picker and pass through the S005 screen via
 * request codes 1001, 1004, 1002 and 1003. Each photo is copied into the trip's folder under a
 * generated name. Done saves through DBAdapter inside a transaction and can return the saved note
 * so the caller shares it through the Weibo SDK. The canceled and initPhoto flags decide in
 * onDestroy whether a photo file written during this session is deleted.
 */
package com.welnolin.android.eyotrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.NoteData;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.MediaScannerWrapper;
import com.welnolin.android.eyotrip.data.UploadService;
import com.welnolin.android.eyotrip.widget.AuthDialogListener;
import com.welnolin.android.eyotrip.widget.PixelConverter;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboDialogError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class S003 extends EyotripActivity {

	/**
	 * Root folder from FileAdapter.getBasePath; a photo lives at basePath + tid + separator +
	 * ttitle + separator + photo.
	 */
	private String basePath;
	/**
	 * Note id from the extras; 0 means a new note and selects mode 1 in onCreate.
	 */
	private long id;
	private int mode;
	private long tid;
	private String ttitle;
	/**
	 * File name only, not a full path, of the note's photo; null when the note has none.
	 */
	private String photo = null;
	/**
	 * Original note text, set to "" in onCreate when empty so the Done comparison in mode 2 works.
	 */
	private String content = null;
	private Double lat = 0.0;
	private Double lng = 0.0;
	/**
	 * True when the screen opened with an existing photo; the cleanup paths only delete a photo
	 * when this is false.
	 */
	private boolean initPhoto = false;
	/**
	 * When true and initPhoto is false, onDestroy deletes the current photo file; a successful
	 * save resets it to false.
	 */
	private boolean canceled = false;
	/**
	 * Last fix as degrees times 1E6 truncated to int; 0/0 is treated as having no fix.
	 */
	private int lastlat = 0;
	private int lastlng = 0;
	/**
	 * Set true by a location broadcast with status 1 and false by any other status.
	 */
	private boolean locok = false;
	private int screenHeight;
	private BroadcastReceiver mIntentReceiver = null;
	
	/**
	 * Kept so onDestroy can dismiss the photo source dialog if it is still showing.
	 */
	private AlertDialog shownalert = null;

    private OnClickListener mCancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	finish();
        }
    };
    
    /**
     * In mode 1 it saves at once when located, otherwise asks first; in mode 2 it updates the
     * existing note.
     */
    private OnClickListener mDoneListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          	if (mode==1) {
        		if (locok) {
        			saveNewNote();
        		}
        		else {
        			Builder builder = new AlertDialog.Builder(S003.this);
        			builder.setTitle("尚未定位");
        			builder.setMessage("系统还在获取当前的地理位置，点击继续将忽略地理信息直接保存。建议您先等待定位完成再保存。"); 
        			builder.setIcon(android.R.drawable.ic_dialog_map);
        			builder.setPositiveButton("继续",
        	        	new DialogInterface.OnClickListener(){
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						saveNewNote();
        					}
        	        });
        			// The negative button does nothing, so the screen stays open and a location
        			// broadcast can still arrive.
        			builder.setNegativeButton("等待定位", new DialogInterface.OnClickListener() {
       		             public void onClick(DialogInterface dialog, int whichButton) {
       		             }
       		        });
        			AlertDialog alert = builder.create(); 
                    alert.show();
        		}
        	}
        	else if (mode==2) {
        		EditText et = (EditText) findViewById(R.id.editText);
        		String text =  et.getText().toString();
        		DBAdapter dba = new DBAdapter(getApplicationContext());
        		dba.open();
        		
        		// Writes only when the text differs from the original or a photo was added in this
        		// session (initPhoto false, photo set); otherwise the database is left untouched.
        		if (!text.equals(content) || (initPhoto==false && photo!=null)) {
        			dba.beginTransaction();
        			try {
        				// Commits only when editNote returns true; endTransaction without a commit
        				// discards the change.
        				if (dba.editNote(id, text, photo)) {
        					dba.commit();
        				
        					Intent intentb = new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
        					sendOrderedBroadcast(intentb, null);
        					canceled = false;
        				}
        			}
        			catch (Exception e) {
        				// Only a photo added in this session is deleted on failure; a photo the
        				// note already had stays.
        				if (!initPhoto && photo!=null && photo.length()!=0)
        					FileAdapter.deleteFile(basePath+tid+File.separator+ttitle+File.separator+photo);
        				canceled = true;
        				Toast.makeText(S003.this, "保存失败", Toast.LENGTH_SHORT).show();
        			}
        			dba.endTransaction();
        		}
        		
        		NoteData shareMe = null;
        		CheckBox checkSina = (CheckBox)findViewById(R.id.checkSina);
        		// The note is read back after the edit so the shared data matches what the
        		// database holds.
        		if (checkSina.isChecked()) {
            		shareMe = dba.getNote(id);
    	        }
        		
        		dba.close();
        		
        		// canceled is true here when the save threw, or when a photo came back from S005
        		// (request 1003) and no successful edit reset it; without a share the screen then
        		// closes with no result set.
        		if (canceled && shareMe==null) {
            		finish();
            		return;
            	}
            	
        		// Otherwise the result is RESULT_OK; extras sinawb, title and nd are added only
        		// when sharing.
        		Intent intent = new Intent();
        		if (shareMe!=null) {
                    Bundle bundle = new Bundle(); 
                    bundle.putBoolean("sinawb", true); 
                    bundle.putString("title", ttitle);
                    bundle.putSerializable("nd", shareMe);
                    intent.putExtras(bundle);
        		}
                setResult(RESULT_OK, intent);
        		finish();
        	}
        }
    };
    
    /**
     * With no photo it offers camera or gallery; with a photo it opens S005 to view or change it
     * (submode 1002).
     */
    private OnClickListener mPhotolListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (photo==null) {
        		CharSequence[] items = {"相机拍摄","手机相册"};
        		AlertDialog.Builder b = new AlertDialog.Builder(S003.this)
        			.setTitle("选择图片来源")
        			.setItems(items, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					// Both sources need a non-empty cache path, otherwise a toast is shown
        					// and nothing starts.
        					String cachepath=FileAdapter.getCachePath();
        		    		if(!TextUtils.isEmpty(cachepath)) {
        		    			// Item index 1 is the second entry, the gallery picker, answered
        		    			// under request 1004; index 0 uses the camera.
        		    			if (which==1) {
        		    				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        		    				intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("image/*");
                                    startActivityForResult(Intent.createChooser(intent, "选择图片"),
                                                    1004);
        		    			}
        		    			else {
        		    				// Name is the current millis followed by four random lowercase
        		    				// letters and ".jpg", e.g. the millis digits then "qwex.jpg";
        		    				// Math.random()*26 lies in [0,26), so adding 'a' gives 'a' to
        		    				// 'z'.
        		    				long ts=System.currentTimeMillis();
        							char r1=(char) (Math.random() * 26 + 'a');
        							char r2=(char) (Math.random() * 26 + 'a');
        							char r3=(char) (Math.random() * 26 + 'a');
        							char r4=(char) (Math.random() * 26 + 'a');
        							photo=ts+String.valueOf(r1)+String.valueOf(r2)+String.valueOf(r3)+String.valueOf(r4)+".jpg";
        		    		
        		    				String bp = FileAdapter.getBasePath();
        		    				if(!TextUtils.isEmpty(bp)) {
        		    					// Target sits in the trip folder; parent folders are
        		    					// created first so the camera app can write there.
        		    					String path = bp+tid+File.separator+ttitle+File.separator+photo;
        		    				
        		    					final File f = new File(path);
        		    					if (!f.getParentFile().exists())
        		    						f.getParentFile().mkdirs();
        		    				    
        		    				    // The target path overwrites temppath.txt in the app's
        		    				    // private files folder; the 1001 result reads it back and
        		    				    // deletes it. Write errors are swallowed, leaving that
        		    				    // handler without a path.
        		    				    final String tmp = getFilesDir().getAbsolutePath() + File.separator + "temppath.txt";
        		    				    File ft = new File(tmp);
        		    				    try {
        		    				    	if(!ft.exists())
        		    				    		ft.createNewFile();
        		    				    	FileOutputStream outputStream = new FileOutputStream(ft, false);	
        		                       		outputStream.write(path.getBytes());
        		                       		outputStream.flush();
        		                       		outputStream.close();
        		               			} catch (Exception ex) {
        		               			}
        		    				    
        		    				    System.gc();
        		    				    
        		    				    // EXTRA_OUTPUT tells the camera to write the full image
        		    				    // straight to the target path.
        		    				    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        		    				    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        		    					startActivityForResult(intent, 1001);		
        		    				}
        		    				else
        		    					Toast.makeText(S003.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
        		    			}
        		    		}
        		    		else
        		    			Toast.makeText(S003.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
        				}
        			});
        		shownalert =b.create();
        		shownalert.show();
        	}
        	else {
	        	// Existing photo goes to S005 under submode 1002; its result is handled as request
	        	// 1002 in onActivityResult.
	        	Intent intent = new Intent(S003.this, S005.class);
	        	Bundle bundle = new Bundle(); 
	        	bundle.putString("path", basePath+tid+File.separator+ttitle+File.separator+photo); 
	        	bundle.putString("basePath", basePath);
	        	bundle.putInt("mode", 2);
	        	bundle.putInt("submode", 1002);
	        	bundle.putLong("tid", tid);
	        	bundle.putString("ttitle", ttitle);
	        	intent.putExtras(bundle);
		        startActivityForResult(intent, 1002);
        	}
        }
    };
    
    private TextWatcher mTextChangedListener = new TextWatcher(){

		@Override 
		public void afterTextChanged(Editable arg0) { 
		} 

		@Override 
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) { 
		} 

		@Override 
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { 
			TextView textSinaCnt = (TextView)findViewById(R.id.textSinaCnt);
			int reLen = Helper.getQuanJiaoNum(arg0);
			
			if (reLen>140) {
				textSinaCnt.setTextColor(Color.RED);
				textSinaCnt.setText("已超过"+(reLen-140)+"字");
			}
			else {
				ColorStateList c = getResources().getColorStateList(R.color.edittext);
				textSinaCnt.setTextColor(c);
				textSinaCnt.setText("已输入"+reLen+"字");
			}
		}
	};
	
	private OnClickListener mSinaClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	CheckBox checkSina = (CheckBox)findViewById(R.id.checkSina);
        	// Tapping the icon or label toggles the box, which in turn fires mSinaCheckListener.
        	checkSina.toggle();
        }
    };
    
    private OnCheckedChangeListener mSinaCheckListener = new  OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Every change is stored as lastcheck in the "weibo" preferences; onCreate restores it
			// in mode 1.
			SharedPreferences myPreferences = getSharedPreferences("weibo", Activity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = myPreferences.edit();
		    
		    editor.putBoolean("lastcheck", isChecked);
		    editor.commit();
			
			if (isChecked) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(S003.this);
				boolean sinaweibo = prefs.getBoolean("sinaweibo", false);
				
				// When not yet authorized, SSO starts; on error or cancel, message 1 unchecks the
				// box, which re-enters this listener with false and stores that.
				if (!sinaweibo) {
					Weibo weibo = Weibo.getInstance(Weibo.app_key, Weibo.redirecturl);
			        runSSO(weibo, new AuthDialogListener(S003.this){	
			        	@Override	
						public void onError(WeiboDialogError e) {
			        		super.onError(e);
			        		handler.sendEmptyMessage(1);
			        	}
			        	@Override	
						public void onCancel() {
			        		super.onCancel();
			        		handler.sendEmptyMessage(1);
			        	}
					});
				}
			}
		}
    	
    };
	
	/**
	 * Handles the photo flow: 1001 camera, 1004 gallery, 1003 a new photo back from S005, 1002 an
	 * existing photo changed in S005.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Camera result: the target path is taken from the temp file written before launch rather
		// than from the intent.
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				
				String path=null;

				final String tmp = this.getFilesDir().getAbsolutePath() + File.separator + "temppath.txt";
			    File ft = new File(tmp);
			    try {
			    	if(ft.exists()) {
			    		InputStream instream = new FileInputStream(ft);
				    	if (instream != null)
				    	{   //若能读取路径

				    	    InputStreamReader inputreader = new InputStreamReader(instream);
				    	    BufferedReader buffreader = new BufferedReader(inputreader);
				    	    String line = buffreader.readLine();

				    	    if(!TextUtils.isEmpty(line)) {
				    	    	path=line;//非空行作为结果返回
				    	    }
				    	    instream.close();
				    	}
				    	// The temp file is deleted after reading so a later result cannot reuse an
				    	// old path.
				    	ft.delete();
			    	} 
	           	} catch (Exception ex) {
	           	}
			    
		    	// With a path, S005 opens under submode 1003 and answers as request 1003; with
		    	// none, nothing happens.
		    	if (path!=null && path.length()>0) {
		    		Intent intent = new Intent(this, S005.class);
		            Bundle bundle = new Bundle(); 
		            bundle.putString("path", path); 
		            bundle.putString("basePath", basePath);
		            bundle.putInt("mode", 2);
		            bundle.putInt("submode", 1003);
		            bundle.putLong("tid", tid);
		            bundle.putString("ttitle", ttitle);
		            intent.putExtras(bundle);
			        startActivityForResult(intent, 1003);
		    }
			} else {
				// Camera cancelled: the generated name is dropped since no file was written.
				photo=null;
			}
		} else if (requestCode == 1004) {
			if (resultCode == RESULT_OK) {
				if (data!=null) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					
					// Resolves the picked content URI to a file path through the MediaStore DATA
					// column.
					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					if (actualimagecursor!=null) {
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String path = actualimagecursor
								.getString(actual_image_column_index);
						
						if (path!=null && path.length()>0) {
							String ext="jpg";
							// Extension is the text after the last dot, e.g. "IMG_0012.png" gives
							// "png"; with no dot it stays "jpg".
							String[] parts = path.split("\\.");
				    		if (parts.length>1)
				    			ext = parts[parts.length-1];
				    		
							long ts=System.currentTimeMillis();
							char r1=(char) (Math.random() * 26 + 'a');
							char r2=(char) (Math.random() * 26 + 'a');
							char r3=(char) (Math.random() * 26 + 'a');
							char r4=(char) (Math.random() * 26 + 'a');
							photo=ts+String.valueOf(r1)+String.valueOf(r2)+String.valueOf(r3)+String.valueOf(r4)+"."+ext;
								
							// The picked image is copied into the trip folder under a new name and
							// S005 opens on that copy.
							FileAdapter.copyFile(path, basePath+tid+File.separator+ttitle+File.separator+photo, true);
				    		
							Intent intent = new Intent(this, S005.class);
							Bundle bundle = new Bundle(); 
							bundle.putString("path", basePath+tid+File.separator+ttitle+File.separator+photo); 
							bundle.putString("basePath", basePath);
							bundle.putInt("mode", 2);
							bundle.putInt("submode", 1003);
							bundle.putLong("tid", tid);
							bundle.putString("ttitle", ttitle);
							intent.putExtras(bundle);
							startActivityForResult(intent, 1003);
							
						}
					}
				}
			}
		} else if (requestCode == 1002) {
			// A changed image on a note whose upload state is 1 to 4 must be synced again: with
			// auto sync on and td.run equal to 1 an upload of type 7 is queued and the service
			// started, otherwise addUpdate(7, trip, note) records it. Other states record nothing.
			if (resultCode == RESULT_OK) {
				//图像被改变
				DBAdapter dba = new DBAdapter(getApplicationContext());
				dba.open();
				NoteData nd = dba.getNote(id);
				// td stays null when the note is gone, which skips the sync step.
				TripData td = nd==null?null:dba.getTrip(nd.tid);
				if (td!=null && nd!=null && 
					(nd.upload==1 || nd.upload==2 || 
					 nd.upload==3 || nd.upload==4)) {
					if (Helper.isAutoSync(this) && td.run==1) {
						ContentValues cv = new ContentValues();
			    		cv.put("id", nd.id);
			    		cv.put("tid", nd.tid);
			    		cv.put("auto", 1);
						dba.addUpload(7, cv);
						
						UploadService.startMe(this);
					}
					else
						dba.addUpdate(7, td.id, nd.id);
				}
				dba.close();
				setImageButton(photo);
			}
		} else if (requestCode == 1003) {
			// When the photo name is null or empty, the path S005 returns is copied in under a new
			// name keeping its extension; canceled then marks the photo as unsaved until Done
			// succeeds.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				
				if (photo==null || photo.length()<=0) {
					String path = bundle.getString("path");
					
					String ext="jpg";
					String[] parts = path.split("\\.");
		    		if (parts.length>1)
		    			ext = parts[parts.length-1];
		    		
					long ts=System.currentTimeMillis();
					char r1=(char) (Math.random() * 26 + 'a');
					char r2=(char) (Math.random() * 26 + 'a');
					char r3=(char) (Math.random() * 26 + 'a');
					char r4=(char) (Math.random() * 26 + 'a');
					photo=ts+String.valueOf(r1)+String.valueOf(r2)+String.valueOf(r3)+String.valueOf(r4)+"."+ext;
						
					FileAdapter.copyFile(path, basePath+tid+File.separator+ttitle+File.separator+photo, true);
				}
				setImageButton(photo);
				canceled = true;
			} else {
        		  // S005 cancelled: the new file is deleted and the name cleared.
        		  if (photo!=null && photo.length()>0) {
        			  FileAdapter.deleteFile(basePath+tid+File.separator+ttitle+File.separator+photo);
        			  photo = null;
        		  }
        	  }
			  
		}
	}
	
	 /**
	  * Reads the extras, shows the cached map or a no-map text based on network state, chooses
	  * mode 1 or 2 from id, then wires the views.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.s003);

	    WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	    screenHeight = display.getHeight();
	    
	    Bundle bundle =  this.getIntent().getExtras(); 
	    basePath = FileAdapter.getBasePath();
	    
	    tid = bundle.getLong("tid");
	    ttitle = bundle.getString("ttitle");
	    id = bundle.getLong("id");
	    photo = bundle.getString("photo");
	    content = bundle.getString("content");
	    lat = bundle.getDouble("lat");
	    lng = bundle.getDouble("lng");
	    
	    if (TextUtils.isEmpty(content))
	    	content="";

	    ImageView pin = (ImageView)findViewById(R.id.s003_mappin);
		TextView nomap = (TextView)findViewById(R.id.s003_nomap);
		if (Helper.isNetworkAvailable(this)) {
			pin.setVisibility(View.VISIBLE);
			nomap.setVisibility(View.GONE);
			
			// Shows the last static map saved in cachepos.jpg by ReadStaticMapThread.
			String file = basePath + ".cache" + File.separator + "cachepos.jpg";
			if (FileAdapter.hasFile(file)) {
				Bitmap map = null;
				boolean decok = false;
				int trycnt = 0;
				
				Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				// Up to four attempts on OutOfMemoryError with inSampleSize 1, 2, 4, 8: attempt 1
				// keeps 1, attempt 2 doubles to 2, attempt 3 to 4, attempt 4 to 8. After four
				// failures map stays null and the view is left as it was.
				while (!decok && trycnt<4) {
					trycnt++;
					try {
						opts.inSampleSize*=(trycnt>1?2:1);
						map = BitmapFactory.decodeFile(file, opts);
						decok = true;
					}
					catch (OutOfMemoryError ome) {
		                System.gc();
		            }
				}
				
				if (map!=null) {
					ImageView staticmap = (ImageView)findViewById(R.id.s003_staticmap);
					staticmap.setImageBitmap(map);
				}
			}
		}
		else
		{
			pin.setVisibility(View.GONE);
			nomap.setVisibility(View.VISIBLE);
		}
	    
	    if (id==0) {//新建游记词条
	    	TextView loc = (TextView)findViewById(R.id.textViewLoc);
			loc.setText("正在定位");
			loc.setTextColor(Helper.getGeoColor(this, 0));
			
			mode = 1;
			
			/* init receiver */
		    mIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

		    		Bundle bundle = intent.getExtras();
		    		TextView loc = (TextView)findViewById(R.id.textViewLoc);
		            
		    		if (bundle.getInt("status")==1) {
		    			locok = true;
		    			double acc = bundle.getDouble("acc");
		    			// acc in (0,15) gives level 3, [15,50) level 2, anything else including 0
		    			// or 50 and above level 1; e.g. acc 20 gives level 2.
		    			if (acc>0 && acc < 15) {
		    				loc.setText("精确定位");
		    				loc.setTextColor(Helper.getGeoColor(S003.this, 3));
		    			}
		    			else if (acc>=15 && acc < 50) {
		    				loc.setText("已定位");
		    				loc.setTextColor(Helper.getGeoColor(S003.this, 2));
		    			}
		    			else {
		    				loc.setText("粗略定位");
		    				loc.setTextColor(Helper.getGeoColor(S003.this, 1));
		    			}
		    			
		    			Double tlat = bundle.getDouble("lat", 0);
		    			Double tlng = bundle.getDouble("lng", 0);
		    			// 0/0 counts as no coordinates, so lat, lng and the map are not updated.
		    			if (tlat!=0 || tlng !=0) {	
		    				
		    				// Degrees become int E6 by truncation, e.g. 31.2304567 gives 31230456.
		    				lastlat = (int)(tlat * 1E6);
		    				lastlng = (int)(tlng * 1E6);
		    				lat = tlat;
		    				lng = tlng;

		    				if (Helper.isNetworkAvailable(S003.this)) {
		    				
		    					int[] out = {lastlat, lastlng};
		    				
		    					boolean go = true;
		    					try {
		    						// gps2gg runs only when the map library class loads; otherwise
		    						// out keeps the raw E6 values. Its arguments are lng then lat,
		    						// while out holds {lat, lng}.
		    						Class.forName("com.google.android.maps.MapActivity");
		    					}  catch (Exception ex) {
		    						go = false;
		    					}
		    			
		    					if (go) {
		    						PixelConverter.gps2gg(
		    								getDatabasePath("fixdata2").getAbsolutePath(), lastlng, lastlat, out);
		    					}
		    					ImageView staticmap = (ImageView)findViewById(R.id.s003_staticmap);
		    					// Host comes from system property eyotrip.staticmap with a
		    					// default; the center divides back to degrees, and each side is at
		    					// least 640, e.g. a 480-wide view still asks for 640.
		    					String url = System.getProperty("eyotrip.staticmap", "http://ditu.google.cn") + "/maps/api/staticmap?center=" 
		    							+ ((float)out[0]/(float)1E6)
		    							+"," + ((float)out[1]/(float)1E6)
		    							+ "&zoom=14&size=" + Math.max(640, staticmap.getWidth()) 
		    							+ "x" + Math.max(640, staticmap.getHeight()) + "&maptype=roadmap&sensor=true";   		    			
		    					// Downloads off the main thread; the bitmap returns through
		    					// handler message 2.
		    					new ReadStaticMapThread(url).start();  
		    				}
		    			}
		    		}
		    		else {
		    			locok = false;
		    			loc.setText("正在定位");
		    			loc.setTextColor(Helper.getGeoColor(S003.this, 0));
		    		}

				}

			};
			
		    IntentFilter intentToReceiveFilter = new IntentFilter();
	        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.TripService.LOCATION_STATUS_CHANGED");
	        // Registered only in mode 1; onDestroy unregisters it when non-null.
	        registerReceiver(mIntentReceiver, intentToReceiveFilter);
	      	
	        /* ask the trip service to go online */
	        Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
	        Bundle bundle2 = new Bundle();  
	        bundle2.putString("cmd", "requestOnline");
	    	intent2.putExtras(bundle2);
	    	// requestOnline is paired with the requestOffline that onDestroy sends in mode 1.
	    	sendBroadcast(intent2);
	    }
	    else {
	    	mode = 2;
	    	
	    	LinearLayout locF = (LinearLayout)findViewById(R.id.locFrame);
	    	locF.setVisibility(View.GONE);
		
	    	ImageView s003_imhere = (ImageView)findViewById(R.id.s003_imhere);
	    	s003_imhere.setVisibility(View.GONE);
	    	
	    	// A note without coordinates hides the map area entirely.
	    	if (lat==0&&lng==0) {
	    		RelativeLayout rl = (RelativeLayout)findViewById(R.id.s003_map);
	    		rl.setVisibility(View.GONE);
	    	}
	    	else {
	    		if (Helper.isNetworkAvailable(this)) {
	   
					// Same E6 conversion and map request as the location receiver, using the
					// stored coordinates.
					int lati =  (int)(bundle.getDouble("lat") * 1E6);
					int lngi = (int)(bundle.getDouble("lng") * 1E6);
					int[] out = {lati, lngi};
	    		
					boolean go = true;
					try {
						Class.forName("com.google.android.maps.MapActivity");
					}  catch (Exception ex) {
						go = false;
					}
			
					if (go) {
						PixelConverter.gps2gg(
								getDatabasePath("fixdata2").getAbsolutePath(), lngi, lati, out);
					}
					ImageView staticmap = (ImageView)findViewById(R.id.s003_staticmap);
					String url = System.getProperty("eyotrip.staticmap", "http://ditu.google.cn") + "/maps/api/staticmap?center=" 
						+ ((float)out[0]/(float)1E6)
						+"," + ((float)out[1]/(float)1E6)
						+ "&zoom=14&size=" + Math.max(640, staticmap.getWidth()) 
						+ "x" + Math.max(640, staticmap.getHeight()) + "&maptype=roadmap&sensor=true";   		    			
					new ReadStaticMapThread(url).start();  
	    		}
		    }
		}
		
	    //是否从S005跳转过来
	    int from005 = bundle.getInt("S005");
	    
	    Button btnCancel = (Button) findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(mCancelListener);
	    
	    Button btnDone = (Button) findViewById(R.id.buttonDone);
	    btnDone.setOnClickListener(mDoneListener);
	    
	    ImageView imageSina = (ImageView) findViewById(R.id.imageSina);
	    imageSina.setOnClickListener(mSinaClickListener);
	    
	    TextView textSina = (TextView) findViewById(R.id.textSina);
	    textSina.setOnClickListener(mSinaClickListener);
	    
	    ImageView btnImage = (ImageView) findViewById(R.id.buttonImage);
	    // initPhoto records that the note opened with a photo, which keeps that file out of later
	    // cleanup.
	    if (photo!=null) {
	    	initPhoto = true;
	    	setImageButton(photo);
	    }
	    
	    // A nonzero S005 extra leaves the image unclickable, so no photo flow can start.
	    if (from005==0)
	    	btnImage.setOnClickListener(mPhotolListener);
	    else
	    	btnImage.setClickable(false);
	    
	    EditText et = (EditText)findViewById(R.id.editText);
	    et.addTextChangedListener(mTextChangedListener);
	    
	    // The text watcher is already attached, so setting the text updates the counter; the
	    // cursor goes to the end.
	    if (content!=null && content.length()>0) {
	    	et.setText(content);
	    	et.setSelection(content.length());
	    }
	    
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
	    // Content area height is 30% of the screen, e.g. 800 px gives 240 px.
	    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                (int) (screenHeight*0.3));
        p.addRule(RelativeLayout.BELOW, R.id.layoutTopBar);
        layout.setLayoutParams(p);
        
        CheckBox checkSina = (CheckBox) findViewById(R.id.checkSina);
        // The last checkbox state is restored only in mode 1 and only when the sinaweibo
        // preference is true.
        if (mode==1) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(S003.this);
			boolean sinaweibo = prefs.getBoolean("sinaweibo", false);
			
			if (sinaweibo) {
				SharedPreferences myPreferences = getSharedPreferences("weibo", Activity.MODE_PRIVATE);
				boolean lastcheck = myPreferences.getBoolean("lastcheck", false);
				
				if (lastcheck)
					checkSina.setChecked(true);
			}
        }
        // Attached after the restore so the setChecked above neither rewrites the preference nor
        // starts SSO.
        checkSina.setOnCheckedChangeListener(mSinaCheckListener);
	}
	
	 /**
	  * inJustDecodeBounds reads only the placeholder's size; the button takes that size, centered,
	  * whether or not a photo is shown.
	  */
	 private void setImageButton(String photo){
		 ImageView btnImage = (ImageView) findViewById(R.id.buttonImage);
		 
		 FrameLayout.LayoutParams params;
		 Options opts = new BitmapFactory.Options();
		 opts.inJustDecodeBounds = true;
		 BitmapFactory.decodeResource(getResources(), R.drawable.nopic, opts);
		 params = new FrameLayout.LayoutParams(opts.outWidth, opts.outHeight);
		 params.gravity = Gravity.CENTER;
		 btnImage.setLayoutParams(params);
		 
		 // Helper.setSnap gets the trip folder and the file name separately.
		 if (photo!=null && photo.length()>0)
			  Helper.setSnap(this, basePath+tid+File.separator+ttitle, photo, btnImage);
		 else
				btnImage.setImageResource(R.drawable.nopic);
	 }
	
	 /**
	  * Inserts a new note from mode 1, optionally returns it for sharing, then finishes.
	  */
	 private void saveNewNote() {
		 EditText et = (EditText)findViewById(R.id.editText);
  		 String text =  et.getText().toString();
  		
  		 // Empty text and no photo: nothing is saved and the screen closes without a result.
  		 if ((text==null || text.length()==0) && photo==null) {
  			 finish();
  			 return;
  		 }
 			 
  		 DBAdapter dba = new DBAdapter(getApplicationContext());
  		 dba.open();
       	 dba.beginTransaction();
       	 
       	 long id = -1;
  		 //能添加只能说明条件满足了
       	 try {
       		 // manualLog is broadcast only with a fix and non-zero E6 coordinates; it is sent
       		 // before the insert and is not undone if the insert fails.
       		 if (locok && (lastlat!=0 || lastlng!=0)) {
				 //log the current position with the trip service
				 Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
				 Bundle bundle2 = new Bundle();  
				 bundle2.putString("cmd", "manualLog");
				 bundle2.putLong("tid", tid);
				 bundle2.putInt("latE6", lastlat);
				 bundle2.putInt("lngE6", lastlng);
				 intent2.putExtras(bundle2);
			    
				 sendBroadcast(intent2);
       		 }
  			 // An id of 0 or less counts as failure: the exception skips commit, deletes the photo
  			 // and shows a toast.
  			 id = dba.addNote(tid, text, photo, lat, lng);
  			 if (id<=0)
  				 throw new Exception("addNote");
  			 dba.commit();
  			 canceled = false;
  		 }
  		 catch (Exception e) {
  			 if (photo!=null && photo.length()>0)
  				FileAdapter.deleteFile(basePath+tid+File.separator+ttitle+File.separator+photo);
  			 Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
  		 }
  		 dba.endTransaction();
  		 
  		 NoteData shareMe = null;
  		 // Shares only when the insert succeeded and the box is checked.
  		 if (id>0) {
  			 CheckBox checkSina = (CheckBox)findViewById(R.id.checkSina);
   			 if (checkSina.isChecked()) {
   				 shareMe = dba.getNote(id);
   			 }
  		 }
      	
  		dba.close();
        		
  		if (shareMe!=null) {
			 Intent intent = new Intent();
			 Bundle bundle = new Bundle(); 
	         bundle.putBoolean("sinawb", true); 
	         bundle.putString("title", ttitle);
	         bundle.putSerializable("nd", shareMe);
	         intent.putExtras(bundle);
	         setResult(RESULT_OK, intent);
			}
  		
		new MediaScannerWrapper(getApplicationContext(),
				basePath+tid+File.separator+ttitle+File.separator+photo, "image/*").scan();
  		
  		// The upload status broadcast is sent whether or not the insert succeeded, then the screen
  		// closes.
  		Intent intentb = new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
  		sendOrderedBroadcast(intentb, null);
  		
  		finish();
  		return;
  	}
	
	 /**
	  * Dismisses the dialog, removes unsaved photos, releases location in mode 1 and unregisters
	  * the receiver before the base class.
	  */
	 @Override
	 protected void onDestroy() {
		 if (shownalert!=null) {
			 if (shownalert.isShowing()) {
				 shownalert.dismiss();
				 shownalert = null;
			 }
		 }
		 
		 // Removes a photo added in this session that no save has kept.
		 if (canceled && !initPhoto) {
			 if (photo!=null && photo.length()>0)
				 FileAdapter.deleteFile(basePath+tid+File.separator+ttitle+File.separator+photo);
		 }
		 
		 if (mode==1) {
	     	/* request provider release */
	        Intent intent2 = new Intent("com.welnolin.android.eyotrip.data.TripService.command");
	        Bundle bundle2 = new Bundle();  
	        bundle2.putString("cmd", "requestOffline");
	        intent2.putExtras(bundle2);
	        sendBroadcast(intent2);
	 	 }
		 
		 if (mIntentReceiver!=null) {
	    	 unregisterReceiver(mIntentReceiver);
	    	 mIntentReceiver = null;
	     }
		 
		 super.onDestroy();
	 }
	 
	/**
	 * Holds the activity weakly so queued messages do not keep it alive; what 1 unchecks the share
	 * box, what 2 shows a downloaded map.
	 */
	private static class MyHandler extends Handler {
        WeakReference<S003> mActivity;
 
        MyHandler(S003 activity) {
            mActivity = new WeakReference<S003>(activity);
        }
 
        @Override
        public void handleMessage(Message msg) {
        	S003 theActivity = mActivity.get();
            switch (msg.what) {
	            case 1: {
	            	CheckBox checkSina = (CheckBox)theActivity.findViewById(R.id.checkSina);
	            	checkSina.setChecked(false);
	            	break;
	            }
	            case 2: {
	    		    Bitmap map = (Bitmap) msg.obj;
	    		    if (map!=null) {
	    		    	ImageView staticmap = (ImageView)theActivity.findViewById(R.id.s003_staticmap);
	    		    	staticmap.setImageBitmap(map);
	    		    }
	            	break;
	            }
            }
        }
    }
     
    /**
     * Created during field setup on the main thread, so its messages run there and may touch
     * views.
     */
    private Handler handler = new MyHandler(S003.this);
	 
	/**
	 * Fetches the static map for a URL into the shared cache file and hands the bitmap to the
	 * handler.
	 */
	private class ReadStaticMapThread extends Thread {
	       
	       private String url = "";
	       
	       ReadStaticMapThread(String f) {
	           this.url = f;
	       }
	       public void run() {
	    	   
	    	   String file = basePath + ".cache" + File.separator + "cachepos.jpg";
	    	   // Overwrites cachepos.jpg, the same file onCreate shows the next time the screen
	    	   // opens.
	    	   boolean dl_ok = HttpAdapter.downloadBitmap(S003.this, url, file, true);
	    	   
	    	   if (dl_ok) {
		    	   Bitmap map = null;
		    	   boolean decok = false;
		    	   int trycnt = 0;
		    	   
		    	   Options opts = new BitmapFactory.Options();
		    	   opts.inSampleSize = 1;
		    	   // Up to four decode attempts, retrying after OutOfMemoryError.
		    	   while (!decok && trycnt<4) {
		    		   trycnt++;
		    		   try {
		    			   map = BitmapFactory.decodeFile(file, opts);
		    			   opts.inSampleSize*=(trycnt>1?2:1);
		    			   decok = true;
		    		   }
		    		   catch (OutOfMemoryError ome) {
		    	                System.gc();
		    	       }
		    	   }
		    	   
		    	   // Views are set through the handler because this runs off the main thread.
		    	   if (map!=null) {
		    		   Message msg = new Message();
		    		   msg.obj = map;
		    		   msg.what = 2;
		    		   handler.sendMessage(msg);
		    	   }
	    	   }
	       }

		}
	 
}

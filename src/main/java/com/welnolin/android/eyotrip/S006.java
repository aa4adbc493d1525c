/*
 * Shows the user's trips from the local database in a list, and offers a long-press context menu
 * whose entries depend on the trip's run and upload state and on whether a user is logged in. Menu
 * actions either open other screens or put keys such as resume, stop, delete or refresh into a
 * shared result bundle and finish, so the calling screen does the work. A broadcast receiver is
 * registered in onCreate and removed in onDestroy, and it keeps adapter rows in step with upload,
 * auto sync, thumbnail and share events. The long-pressed row position passes through the menu
 * build, the item handler and the login results for requests 401 to 403.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.UpdateHelper;
import com.welnolin.android.eyotrip.widget.ShareMenu;
import com.welnolin.android.eyotrip.widget.TripAdapter;

public class S006 extends EyotripActivity {
	
	//Debug
	final static String TAG = "S006";	//Log identification
	private TripAdapter tripAdapter;
	/**
	 * Position of the row last long-pressed, which the menu builder, onContextItemSelected and the
	 * 401 to 403 login results use to fetch the trip again.
	 */
	private int tempPos;
	private String basePath;
	/**
	 * Id of the trip that was running when the screen was created, or 0; it decides whether
	 * continuing another trip needs a confirmation and whether a delete is handed back to the
	 * caller.
	 */
	private long tid;		//runing trip id
	private BroadcastReceiver mIntentReceiver = null;
	/**
	 * One bundle reused for every result, so keys pile up: a refresh=1 set earlier still travels
	 * with a later resume or stop result.
	 */
	private Bundle bundleout = new Bundle();
	/**
	 * refflag marks a full reload that was held back while paused. lauch comes from the starting
	 * intent and turns on the update check and the different back-key handling.
	 */
	private boolean refflag = false, lauch = false;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.s006);
        Intent intent = getIntent();
        lauch = intent.getBooleanExtra("lauch", false);
        if (lauch) {
        	UpdateHelper update = new UpdateHelper(this);
        	update.check();
        }
        basePath = FileAdapter.getBasePath();
		DBAdapter dba = new DBAdapter(getApplicationContext());
        // The read-only connection is closed right after the two lookups, before any list setup.
        dba.openRead();
        TripData td = dba.getTripRecent();
        TripData utd = null;
        
        // A trip id greater than 0 here makes the screen open that trip's detail screen with
        // share=true once the list is ready.
        long uploadtid = intent.getLongExtra("uploadDone", 0);
        if (uploadtid > 0) {
        	utd = dba.getTrip(uploadtid);
        }
        dba.close();
		
		// For example, a most recent trip with id 7 and run 1 gives tid 7, while run 0 or no trip
		// at all gives 0.
		if (td != null && td.run==1) {
			tid = td.id;
		} else {
			tid = 0;
		}
    	ListView listview = (ListView)findViewById(R.id.tripList);
		tripAdapter = new TripAdapter(this, basePath);
		tripAdapter.initdata();
		// A tap opens the detail screen with the trip's id, title and story, and adds a zoom
		// transition.
		tripAdapter.setOnTripClickListener(new TripAdapter.OnTripClickListener() {
			@Override
			public void OnTripClick(TripData td, View view) {
				if (td != null) {
					Intent intent = new Intent(S006.this, S009.class);
					Bundle bundle = new Bundle();
					bundle.putString("basePath", basePath);
					bundle.putLong("tid", td.id);
					bundle.putString("ttitle", td.title);
					bundle.putString("tstory", td.story);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.zoom_enter,R.anim.zoom_exit);
				}
			}
		});
		listview.setItemsCanFocus(false);
		listview.setAdapter(tripAdapter);
		listview.setOnItemLongClickListener(new OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
		    	
		    	// The menu builder reads tempPos rather than menuInfo, so the position must be
		    	// stored before showContextMenu is called.
		    	tempPos = arg2;
		    	ListView listview = (ListView)findViewById(R.id.tripList);
		    	listview.showContextMenu();

		    	return true;
			}
		});
		
		listview.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
				
				// Item ids 0 to 6 match the cases in onContextItemSelected. For example, a
				// finished, unpublished trip with a logged-in user gets map, photos, continue,
				// publish, share and delete.
				TripData td = tripAdapter.getItem(tempPos);
				menu.add(0, 0, 0, "地图");
				menu.add(0, 1, 1, "照片");
				if (td.run==0) {
					menu.add(0, 2, 2, "继续旅行");
				} else {
					menu.add(0, 2, 2, "结束旅行");
				}
				// Id 3 is republish for upload 3 and publish for upload 0, with no id 3 item for
				// other upload values; a running trip gets an auto-sync toggle labelled from
				// Helper.isAutoSync.
				if (td.run==0) {
					if (td.upload==3) {
						menu.add(0, 3, 3, "重新发布");
					} else if (td.upload==0) {
						menu.add(0, 3, 3, "发布");
					}
				} else if (td.run==1) {
					if(Helper.isAutoSync(S006.this)) {
						menu.add(0, 3, 3, "关闭自动同步");
					} else {
						menu.add(0, 3, 3, "打开自动同步");
					}
				}
				SharedPreferences userdata = getSharedPreferences("user", MODE_PRIVATE);
				// A stored user id greater than 0 counts as logged in, and the same test guards
				// continuing, publishing and republishing below.
				if(userdata.getLong("id", 0)>0) {
					menu.add(0, 4, 4, "分享");					
				} else {
					menu.add(0, 5, 5, "登录");					
				}			
				// Delete is offered only for trips whose upload state is 0 or 3.
				if (td.upload==3||td.upload==0) {
					menu.add(0, 6, 6, "删除");
				}
			}
		});
		
		ImageView btnBack = (ImageView)findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new android.view.View.OnClickListener() {
        	
	    	public void onClick(View v) {

				finish();
			}
		});
        
		// Listen for upload, auto sync, thumbnail and share broadcasts
        mIntentReceiver = new BroadcastReceiver() {
        	public void onReceive (Context context, Intent intent) {
        		String action = intent.getAction();
        		// With a trip id above 0 the row is patched in place; with no extras or no id,
        		// refflag is set and the whole list reloads now, or at onResume if the screen is
        		// paused.
        		if ("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED".equals(action)) {
        			Bundle bundle = intent.getExtras();
        			if (bundle!=null) {
        				long tid	= bundle.getLong("id");
        				// Defaults of -1 mean the value was absent, so a negative state leaves the
        				// upload state unchanged.
        				long rtid	= bundle.getLong("rtid",-1);
        				int state	= bundle.getInt("state",-1);
        				if (tid>0) {
	        				if (state>=0) {
	        					tripAdapter.updateUploadState(tid,state,rtid);
	        				}
	        				String story = bundle.getString("story");
	        				if (story != null) {
		        				tripAdapter.invalidateStory(tid, story);
		        			}
	        				String title = bundle.getString("title");
	        				// An empty title is ignored, but an empty story string is still
	        				// applied.
	        				if (!TextUtils.isEmpty(title)) {
		                        tripAdapter.invalidateTitle(tid, title);
		                    }
        				} else {
        					refflag = true;
        				}

        			} else {
        				refflag = true;
        			}
        			if (!isPaused && refflag) {
        				refresh();
        			}
        		}
        		else if ("com.welnolin.android.eyotrip.data.UploadService.AUTO_SYCN_CHANGED".equals(action) ) {
        			if(tripAdapter!=null) {
        				tripAdapter.updateAutoSync();
        			}
        		} else if ("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE".equals(action)) {
        			String fn = intent.getExtras().getString("fn");
        			tripAdapter.invalidateThumb(fn);
        		} else if ("com.welnolin.android.eyotrip.ShareUtility.SHARE_TRIP".equals(action)) {
        			Bundle bundle = intent.getExtras();
        			long tid	= bundle.getLong("id");
        			int share	= bundle.getInt("share");
        			tripAdapter.updateShare(tid, share);
        		}
        	}    
        };
        
        IntentFilter intentToReceiveFilter = new IntentFilter();    
        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.AUTO_SYCN_CHANGED");
        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE");
        intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.ShareUtility.SHARE_TRIP");
        // Stays registered until onDestroy, so list updates arrive while the screen is in the
        // background too.
        this.registerReceiver(mIntentReceiver, intentToReceiveFilter); 
        
        // Hides the empty-list message when the adapter has at least one trip.
        updateNoNote();
        TextView tvn = (TextView)findViewById(R.id.textNonote);
        TextPaint tp = tvn.getPaint(); 
        tp.setShadowLayer(1f, 1f, 1f, Color.DKGRAY);
		
		// After an upload finishes, opens that trip's detail screen with the share flag set.
		if (utd!=null) {
			Intent intent2 = new Intent(this, S009.class);
			Bundle bundle = new Bundle();
			bundle.putString("basePath", basePath);
			bundle.putLong("tid", utd.id);
			bundle.putString("ttitle", utd.title);
			bundle.putString("tstory", utd.story);
			bundle.putBoolean("share", true);
			intent2.putExtras(bundle);
			startActivity(intent2);
		}
    }

    /**
     * Marks the result with refresh=1 so the caller knows the list changed, then reloads the
     * adapter and clears the pending flag; it does not update the empty-list message.
     */
    private void refresh() {
    	Intent intent = new Intent();
    	bundleout.putInt("refresh", 1);
		intent.putExtras(bundleout);
		setResult(RESULT_OK, intent);
		tripAdapter.initdata();
		refflag = false;
    }
	@Override
	protected void onResume() {
		// Applies a reload that a broadcast held back while the screen was paused.
		if (refflag==true) {
			refresh();
		}
		super.onResume();
	}
	
	private void updateNoNote() {
		TextView tvn = (TextView)findViewById(R.id.textNonote);
		if (tvn!=null && tripAdapter!=null) {
	        if (tripAdapter.getCount()>0) {
	        	tvn.setVisibility(View.GONE);
	        } else {
	        	tvn.setVisibility(View.VISIBLE);
	        }
		}
	}
	
	public boolean onContextItemSelected(MenuItem item){
		// Fetched once and made final so the dialog listeners below act on this trip even if the
		// list reloads before a button is pressed.
		final TripData td = tripAdapter.getItem(tempPos);
		
		switch(item.getItemId()){
	    // mapEngine defaults to 1. If the Google Maps class cannot be loaded, the engine falls
	    // back to 2, so a device without it opens S012 even when the preference is 1.
	    case 0:
	    	if (td != null) {
	    		SharedPreferences myPreferences = getSharedPreferences("logger", MODE_PRIVATE);
	    		int me = myPreferences.getInt("mapEngine", 1);
	            if (me==1) {        
	                try {
	                    Class.forName("com.google.android.maps.MapActivity");
	                } catch (Exception e) {
	                    me = 2;
	                }
	            }
		    	Intent intent = new Intent(this, (me==1?S007.class:S012.class));
		    	Bundle bundle = new Bundle();
		    	bundle.putString("basePath", basePath);
		    	bundle.putLong("tid", td.id);
		    	bundle.putString("ttitle", td.title);
				intent.putExtras(bundle);
		    	startActivity(intent);
	    	}
	    	break;
	    case 1:
	    	if (td != null) {
		    	Intent intent = new Intent(this, S004.class);
		    	Bundle bundle = new Bundle();
		    	bundle.putString("basePath", basePath);
				bundle.putLong("tid", td.id);
				bundle.putString("ttitle", td.title);
				intent.putExtras(bundle);
		    	startActivity(intent);
	    	}
	    	break;
	    case 2:
	    	if (td != null) {
	    		// A finished trip is resumed through the caller. If another trip is running, the
	    		// user confirms first; otherwise a logged-out user is sent to login under request
	    		// 401, which finishes the resume.
	    		if (td.run==0) {
	    			if (tid>0) {
	    				AlertDialog.Builder builder = new AlertDialog.Builder(S006.this);
	    				builder.setTitle("继续" + td.title + "?");
	    				builder.setMessage("当前已有一个旅行正在进行，延续选定的旅行将结束当前旅行。");
	    				builder.setIcon(android.R.drawable.ic_dialog_info);
	    				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						// Uses the td named in the dialog, not the row at tempPos now, which
	    						// a reload of the list may have moved.
	    				    	if (td != null) {
	    				    		Intent intent = new Intent();
	    				    		bundleout.putLong("resume", td.id);
	    							intent.putExtras(bundleout);
	    							setResult(RESULT_OK, intent);
	    							finish();
	    				    	}
	    					}
	    				});
	    				builder.setNegativeButton("取消", null);
	    				builder.create().show();
	    			} else {
	    				SharedPreferences userdata = getSharedPreferences("user", MODE_PRIVATE);
						if(userdata.getLong("id", 0)>0) {
							Intent intent = new Intent();
							bundleout.putLong("resume", td.id);
							intent.putExtras(bundleout);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Intent intent = new Intent(this,S040.class);
							this.startActivityForResult(intent, 401);
						}
	    				
	    			}
	    		} else if (td.run==1) {
	    			// For a running trip, S014 opens under request 140, and its result decides
	    			// whether this screen tells the caller to stop.
	    			Intent intent = new Intent(this,S014.class);
					Bundle bundle = new Bundle();
					bundle.putLong("tid", td.id);
					intent.putExtras(bundle);
					startActivityForResult(intent, 140);
	    		}
	    	}
	    	break;
	    case 3:
	    	// A finished trip republishes (upload 3) or publishes (upload 0), and a running trip
	    	// toggles auto sync; when not logged in, login is requested under 402 or 403.
	    	if (td.run==0) {
				if (td.upload==3) {
					final View uploadView = LayoutInflater.from(this).inflate(R.layout.av_select, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(S006.this);
					builder.setView(uploadView);
					TextView tv = (TextView)uploadView.findViewById(R.id.msg);
					tv.setText("重新发布将在示例站点账户下生成一个全新的游记，以前发布游记将不再随手机客户端更新，是否继续？");
					builder.setIcon(android.R.drawable.ic_dialog_info);
				   	builder.setPositiveButton("重新发布", new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		SharedPreferences userdata = getSharedPreferences("user", MODE_PRIVATE);
								if(userdata.getLong("id", 0)>0) {
									HttpAdapter.reUploadStart(S006.this, td);
								} else {
									Intent intent = new Intent(S006.this,S040.class);
									S006.this.startActivityForResult(intent, 402);
								}

					    	}
				    });
				    builder.setNegativeButton("取消", null);
				    AlertDialog alert = builder.create();
				    Button bc = (Button)uploadView.findViewById(R.id.buttonChange);
				    // Building this listener already sets td.av to 1, so pressing the plain
				    // republish button uploads with level 1 unless the user changes it through
				    // buttonChange.
				    bc.setOnClickListener(new OnChangeAVListener(this, td, alert));
				    alert.show();
				} else if (td.upload==0) {
					SharedPreferences userdata = getSharedPreferences("user", MODE_PRIVATE);
					if(userdata.getLong("id", 0)>0) {
						HttpAdapter.uploadStart(this, td);
					} else {
						Intent intent = new Intent(this,S040.class);
						this.startActivityForResult(intent, 403);
					}
					
				}
			} else if (td.run==1) {
				HttpAdapter.autoSync(this, td);
			}
	    	break;
	    case 4:
	    	if (td!=null) {
		    	ShareMenu sm = new ShareMenu(this, td);
		    	sm.show();
	    	}
	    	break;
	    case 5:
	    	// Login from the menu is started without a result, so nothing is retried afterward.
	    	Intent intent = new Intent(this,S040.class);
			this.startActivity(intent);
	    	break;
	    case 6:
	    	if (td!=null) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(S006.this);
			    builder.setTitle("删除" + td.title + "?");
			    builder.setIcon(android.R.drawable.ic_dialog_info);
			    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	if (td != null) {
				    		// Deleting the trip that was running is left to the caller through
				    		// stop=1 and the delete id, and this screen finishes instead of
				    		// touching the database.
				    		if (td.id==tid) {
	 							Intent intent = new Intent();
	 							bundleout.putInt("stop", 1);
	 							bundleout.putLong("delete", td.id);
								intent.putExtras(bundleout);
								setResult(RESULT_OK, intent);
								finish();
				    		} else {
				    			// The delete runs in a transaction that is committed only when
				    			// delTrip returns true. endTransaction and close run in every
				    			// case, and the folder and list row are removed only after a
				    			// commit.
				    			DBAdapter dba = new DBAdapter(getApplicationContext());
								dba.open();
								dba.beginTransaction();
								boolean success = false;
								try {
									if (dba.delTrip(td.id)) {
										dba.commit();
										success = true;
									}
								} catch (Exception e) {
									Toast.makeText(S006.this, "deleteTrip Exception", Toast.LENGTH_SHORT).show();
								}
								dba.endTransaction();
								dba.close();
	
								if (success)
								{
									// Each trip's files sit in a folder named by its id under
									// basePath.
									FileAdapter.deleteFolder(basePath + td.id);
									tripAdapter.remove(td.id);
									Toast.makeText(S006.this, "已删除", Toast.LENGTH_SHORT).show();
									updateNoNote();
								}
				    		}
				    	}
				    }
			    });
			    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	Toast.makeText(S006.this, "已取消", Toast.LENGTH_SHORT).show();
				    }
			    });
			    builder.create().show();
	    	}
	    	break;
		}
		return super.onContextItemSelected(item);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from S014 for ending a trip: the stop flag, the upload flag and any av above 0
		// are passed on to the caller, and the screen finishes.
		if (requestCode == 140)
		{
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				boolean upload = bundle.getBoolean("upload", false);
				int av = bundle.getInt("av", -1);
				Intent intent = new Intent();
				bundleout.putInt("stop", 1);
				if (upload) {
					bundleout.putBoolean("upload", true);
				}
				if (av>0) {
					bundleout.putInt("av", av);
				}
				intent.putExtras(bundleout);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else if (requestCode == 401)
		{
			// After a successful login, the pending resume, republish or publish runs for the row
			// stored in tempPos.
			if (resultCode == RESULT_OK)
			{
				TripData td = tripAdapter.getItem(tempPos);
				Intent intent = new Intent();
				bundleout.putLong("resume", td.id);
				intent.putExtras(bundleout);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else if (requestCode == 402)
		{
			if (resultCode == RESULT_OK) {
				TripData td = tripAdapter.getItem(tempPos);
				HttpAdapter.reUploadStart(this, td);
			}
		}
		else if (requestCode == 403)
		{
			if (resultCode == RESULT_OK) {
				TripData td = tripAdapter.getItem(tempPos);
				HttpAdapter.uploadStart(this, td);
			}
		}
		else if (requestCode == 404)
		{
			if (resultCode == RESULT_OK) {
				// Reads the position kept by the adapter instead of tempPos. It uploads a trip
				// with upload state 0, or pushes an update when update is above 0.
				TripData td = tripAdapter.getItem(tripAdapter.tempPos);
				if (td.upload==0) {
					HttpAdapter.uploadStart(this, td);
				} else if (td.update>0) {
					HttpAdapter.updateStart(this, td);
				}
			}
		}
	}
    @Override
    protected void onDestroy() {
    	// Setting the field to null after unregistering keeps a second onDestroy from
    	// unregistering twice.
    	if (mIntentReceiver!=null) {
    		this.unregisterReceiver(mIntentReceiver);
    		mIntentReceiver = null;
    	}
        super.onDestroy();
        System.gc();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back press acts, not key repeats; a screen started with lauch moves to
		// the footprint screen through Helper instead of just finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (lauch) {
				Helper.transToFootprint(this);
			} else {
				finish();
			}
			result = true;
		} else {
			// Other keys go to the superclass, but the method reports false whatever it returned.
			super.onKeyDown(keyCode, event);
			result = false;
		}
		return result;
	}
    
    /**
     * Click handler for the change-visibility button in the republish dialog. It replaces that
     * dialog with a list of five visibility levels and starts the republish with the chosen level.
     */
    private class OnChangeAVListener implements OnClickListener{
    	private Context context;
		private AlertDialog dialog;
		private TripData td;

	    OnChangeAVListener(Context c, TripData td, AlertDialog dialog){
	    	this.context = c;
	    	this.dialog = dialog;
	    	this.td = td;
	    	this.td.av = 1;
	    }

	    public void onClick(View v) {
	    	// The first dialog is closed before the list opens, so cancelling the list does
	    	// nothing more and no upload starts.
	    	dialog.dismiss();
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("点击选定权限并开始上传");
			String[] items={"公开（推荐）","我关注的人","家人和朋友","仅家人","只有我自己"};
		    builder.setItems(items, new DialogInterface.OnClickListener(){
		   	    public void onClick(DialogInterface dialog, int which)
		   	    {
		   	    	// the selected position maps to visibility level 1..5
		   	    	td.av = which+1;
		   	    	SharedPreferences userdata = getSharedPreferences("user", MODE_PRIVATE);
					// Same login check as the plain republish button, falling back to login under
					// request 402, whose result republishes the trip at tempPos.
					if(userdata.getLong("id", 0)>0) {
						HttpAdapter.reUploadStart(S006.this, td);
					} else {
						Intent intent = new Intent(S006.this,S040.class);
						S006.this.startActivityForResult(intent, 402);
					}
		   	    }
		   	});
		    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
		    });
			builder.create().show();
	    }
	}
}

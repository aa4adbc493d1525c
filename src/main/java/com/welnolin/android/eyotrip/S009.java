/*
 * Shows one trip's notes in a list and lets the user map, view, share, edit or delete a note
 * through a long-press context menu, rename the trip from its title, or open the trip's map or
 * album screens. The long-pressed row position is kept in tempPos and read again by the menu
 * builder, the menu handler and the delete confirmation, so all three act on the same row. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy reloads or patches the
 * adapter when upload, thumbnail, share or story changes are announced. Reloads that arrive while
 * paused are deferred through refflag to onResume. Note photos live under basePath, trip id,
 * separator, trip title, separator, file name, which is why a rename also moves the folder.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.MediaScannerWrapper;
import com.welnolin.android.eyotrip.widget.NoteAdapter;
import com.welnolin.android.eyotrip.widget.ShareMenu;

import java.io.File;
import java.util.ArrayList;

public class S009 extends EyotripActivity {
	static final String TAG="S009";
	private BroadcastReceiver mIntentReceiver=null;
	/**
	 * Set when a full reload is wanted; refresh clears it, and onResume checks it so a reload
	 * missed while paused still happens.
	 */
	private boolean refflag=false;
	private NoteAdapter noteAdapter;
	private long tid;						//trip id
	private String ttitle;					//trip title
	private String tstory;					//trip story
	private String basePath;
	/**
	 * Adapter position of the last long-pressed row; position 0 never gets a menu.
	 */
	private int tempPos;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The note is looked up from tempPos, which the long-press listener set before showing the
		// menu; getItem may yield null, which each note case checks.
		DBAdapter.NoteData nd=noteAdapter.getItem(tempPos);
		switch (item.getItemId()) {
		case 0:		// 在地图上显示
			if(nd!=null){
				// A zero latitude or longitude counts as no location, matching the menu builder,
				// which only offers this item when both are non-zero.
				if(nd.lat==0 || nd.lng==0){
					Toast.makeText(this, "没有地理位置信息",Toast.LENGTH_SHORT).show();
					break;
				}
				// Engine 1 opens S007 and any other value opens S012; if the class named below
				// can't be loaded, engine 1 falls back to 2 so S007 is not started without it.
				int dflt=getSharedPreferences("logger", Context.MODE_PRIVATE).getInt("mapEngine",1); //1-google, 2-OSM
				if(dflt==1){
					//check to use google map api or not
					try{
						Class.forName("com.google.android.maps.MapActivity");
					}catch(Exception e){
						dflt=2;
					}
				}
				Intent intent = new Intent(this,dflt==1?S007.class:S012.class);
				Bundle bundle = new Bundle();
				bundle.putString("basePath",basePath);
				bundle.putLong("tid", nd.tid);
				bundle.putString("ttitle", ttitle);
				bundle.putLong("id", nd.id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case 1:		//查看照片
			if(nd!=null){
				if(nd.photo!=null && nd.photo.length()>0){
					Intent intent=new Intent(this,S005.class);
			        Bundle bundle = new Bundle();
			        // For example basePath "/sd/eyo/", tid 7, title "Rome" and photo "a.jpg" give
			        // "/sd/eyo/7/Rome/a.jpg".
			        bundle.putString("path", basePath+nd.tid+File.separator+ttitle+File.separator+nd.photo);
			        bundle.putString("basePath",basePath);
			        bundle.putInt("mode", 3);
			        bundle.putLong("tid",nd.tid);
			        bundle.putString("ttitle",ttitle);
			        bundle.putLong("id",nd.id);
			        intent.putExtras(bundle);
			        startActivity(intent);
				}
			}
			break;
		case 2:		//分享
			if(nd!=null){
				ShareMenu sm=new ShareMenu(this, nd, ttitle);
				sm.show();
			}
			break;
		case 3:		//登陆
			// Offered instead of sharing when no user id above 0 is stored, so it needs no note.
			Intent intent=new Intent(this,S040.class);
			startActivity(intent);
			break;
		case 4: //编辑
			if(nd!=null){
				Intent intent1=new Intent(this,S003.class);
				Bundle bundle = new Bundle();
				bundle.putString("basePath",basePath);
				bundle.putLong("tid", nd.tid);
				bundle.putString("ttitle", ttitle);
				bundle.putLong("id", nd.id);
				bundle.putString("photo", nd.photo);
				bundle.putString("content", nd.content);
				bundle.putDouble("lat", nd.lat);
				bundle.putDouble("lng", nd.lng);
				intent1.putExtras(bundle);
				startActivity(intent1);
			}
			break;
		case 5: //删除
			if(nd!=null){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("是否删除本条微游记");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						boolean success=false;
						// The note is read again from tempPos when the user confirms, not captured
						// when the menu item was chosen.
						DBAdapter.NoteData nd=noteAdapter.getItem(tempPos);
						if(nd!=null){
							DBAdapter dba=new DBAdapter(getApplicationContext());
							dba.open();dba.beginTransaction();
							try {
								// Commit is called only when delNote reports success;
								// endTransaction and close run afterwards on every path that
								// reaches them, including after a caught exception.
								if(dba.delNote(nd.id)){
									dba.commit();
									success=true;			
								}
							}catch(Exception e) {
								Toast.makeText(S009.this, "数据库异常",Toast.LENGTH_SHORT).show();
							}
							dba.endTransaction();
							dba.close();
							if(success){
								//action order
								//1.listview action
								noteAdapter.remove(nd.id);
								
								// The hint is re-evaluated right after the row leaves the adapter,
								// so it reflects the new count.
								updateNoNote();
								//2.delete its photo if any
								if(nd.photo!=null && nd.photo.length()>0)
									FileAdapter.deleteFile(basePath+nd.tid+File.separator+ttitle+File.separator+nd.photo);
								//3.send intent
								Intent intent=new Intent();
		                        // The refresh=1 result reaches a caller that started this screen
		                        // for a result; the broadcast below carries no extras, so this
		                        // screen's own receiver also treats it as a full reload.
		                        Bundle bundle = new Bundle();
		                        bundle.putInt("refresh",1);
		                        intent.putExtras(bundle);
		                        setResult(RESULT_OK,intent);
		                        // S006 and S000, which start this screen without asking for its result, reload on this.
		                        sendOrderedBroadcast(new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED"),null);
								
								//4.show message
								Toast.makeText(S009.this, "已删除",Toast.LENGTH_SHORT).show();
							}
						}
					}
				});				
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});					
				AlertDialog dlg=builder.create();
				dlg.show();
			}
			break;
		default:
			break;
		}
		
		// The superclass result is returned whichever case ran.
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s009);

		Bundle bundle = getIntent().getExtras();
		basePath=FileAdapter.getBasePath();
		// getExtras is dereferenced directly, so callers must start this screen with extras
		// holding tid, ttitle and tstory; share is optional and defaults to false.
		tid=bundle.getLong("tid"); //trip id
		ttitle=bundle.getString("ttitle"); //trip title
		tstory=bundle.getString("tstory"); // trip story
		boolean share=bundle.getBoolean("share", false);
		
		ListView listview=(ListView) findViewById(R.id.noteList);
		noteAdapter = new NoteAdapter(this,tid,ttitle,basePath,tstory,true);
		// Rows are loaded before the adapter is attached to the list.
		noteAdapter.initdata();
		listview.setItemsCanFocus(false);
		listview.setAdapter(noteAdapter);
			
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int arg2, long arg3) {
				// The position is stored before the check so the menu builder and handlers can
				// read it; row 0 is skipped here, as it is in the rename rescan loop.
				tempPos=arg2;
				//first item has no context menu
				if(arg2>0){
					ListView listview=(ListView) findViewById(R.id.noteList);
					listview.showContextMenu();
				}
				return true; //to prevent auto click after long click
			}
			
		});
		
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				DBAdapter.NoteData nd=noteAdapter.getItem(tempPos);
				// Items are added conditionally, but their ids match the cases in
				// onContextItemSelected: 0 map, 1 photo, 2 share or 3 login, then 4 edit and 5
				// delete every time.
				if(nd!=null && nd.lat!=0 && nd.lng!=0)	menu.add(0, 0, 0, "在地图上显示");
				
				if(nd!=null && nd.photo!=null && nd.photo.length()>0)	menu.add(0, 1, 1, "查看照片");
				
				// A stored user id above 0 counts as logged in.
				if(getSharedPreferences("user", Context.MODE_PRIVATE).getLong("id",0)>0)
					menu.add(0, 2, 2, "分享");
				else menu.add(0, 3, 3, "登录");
				
				menu.add(0,4,4,"编辑");
				menu.add(0,5,5,"删除");				
			}
			
		});
		
		//show the hint if there are no notes
		updateNoNote();
		
		mIntentReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// For a trip change, id 0 or a missing bundle requests a full reload. This trip's
				// id only swaps in a new story when one is sent, as S013 does, so a rename
				// broadcast carrying just a title swaps nothing. Other ids are ignored.
				if ("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED".equals(action)) {
					Bundle bundle = intent.getExtras();
					if(bundle!=null){
						long tid=bundle.getLong("id");
						if(tid==0) refflag=true;
						else if(tid==S009.this.tid){
							String story=bundle.getString("story");
							if(story!=null){
								noteAdapter.invalidateStory(story);
							}
						}
					}else refflag=true;
					// While isPaused is true, refflag stays set and onResume does the reload.
					if(!isPaused&&refflag)
						refresh();
				}else if("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_NOTE_STATUS_CHANGED".equals(action)) {
					Bundle bundle = intent.getExtras();
					if(bundle!=null){
						long nid=bundle.getLong("id");
						int state=bundle.getInt("state");
						// Per-note upload states are applied only when this screen holds a
						// positive trip id.
						if(S009.this.tid>0)
							noteAdapter.updateUploadState(nid, state);
					}
				}else if("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE".equals(action)) {
					String fn=intent.getExtras().getString("fn"); //photo name
					noteAdapter.invalidateThumb(fn);
				}else if("com.welnolin.android.eyotrip.ShareUtility.SHARE_NOTE".equals(action)) {
					Bundle bundle=intent.getExtras();
					long nid=bundle.getLong("id");
					int share=bundle.getInt("share");
					noteAdapter.updateShare(nid, share);
				}				
			}
			
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
		intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_NOTE_STATUS_CHANGED");
		intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.S000.MINI_THUMBNAIL_INVALIDATE");
		intentToReceiveFilter.addAction("com.welnolin.android.eyotrip.ShareUtility.SHARE_NOTE");
		// The receiver lives from here until onDestroy, so it also sees broadcasts while the
		// screen is in the background.
		registerReceiver(mIntentReceiver, intentToReceiveFilter);	
		
		//set back button
		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}
			
		});	
		
		//listener for tab button
		TextView tv=(TextView) findViewById(R.id.textTitle); //trip title
		tv.setText(ttitle);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setOnClickListener(mRenameListener);
		FrameLayout btnMap=(FrameLayout) findViewById(R.id.buttonMap); // show on map
		btnMap.setOnClickListener(mMapListener);
		FrameLayout btnPhoto=(FrameLayout) findViewById(R.id.buttonPhoto); // album view
		btnPhoto.setOnClickListener(mPhotoListener);
		TextView tvn=(TextView) findViewById(R.id.textNonote);
		TextPaint tp = tvn.getPaint(); 
		tp.setShadowLayer(1f,1,1,Color.DKGRAY);

		
		// With share set, a share menu for the whole trip opens once on creation, only when the
		// stored trip has av below 5 and rtid above 0.
		if(share){
			DBAdapter dba=new DBAdapter(getApplicationContext());
			dba.openRead();
			DBAdapter.TripData td=dba.getTrip(tid);
			dba.close();
			if(td!=null && td.av<5 && td.rtid>0){
				new ShareMenu(this,td).show2();
			}
		}
	}
	/**
	 * Reloads every row through the adapter and clears refflag so onResume doesn't reload again.
	 */
	private void refresh(){
		noteAdapter.initdata();
		updateNoNote();
		refflag=false;
	}
	@Override
	protected void onResume() {
		// The pending reload runs before super.onResume.
		if(refflag) refresh();
		super.onResume();
	}
	private void updateNoNote(){
		TextView tvn=(TextView) findViewById(R.id.textNonote);
		if(tvn!=null && noteAdapter!=null){
			// The hint is hidden only when the adapter has more than two items; for example, a
			// count of 2 still shows it.
			if(noteAdapter.getCount()>2){
				tvn.setVisibility(View.GONE);
			}else{
				tvn.setVisibility(View.VISIBLE);
			}
		}
			
	}
	@Override
	protected void onDestroy() {
		if(mIntentReceiver!=null){
			// Nulling the field keeps a second call from unregistering again.
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver=null;
		}
		super.onDestroy();
		System.gc();
	}
    private View.OnClickListener mRenameListener = new View.OnClickListener() {
        
    	public void onClick(View v) {
    		View DialogView=LayoutInflater.from(S009.this).inflate(R.layout.rename_diag,null);	//Rename dialog    		
    		EditText et=(EditText) DialogView.findViewById(R.id.newname);
    		et.setText(ttitle);
    		et.setSelection(ttitle.length()); //move cursor to end
    		final AlertDialog dlg=new AlertDialog.Builder(S009.this)
	    		.setTitle("修改旅行标题")
	    		.setView(DialogView)
	    		.setPositiveButton("确定", new DialogInterface.OnClickListener(){
	    			public void onClick(DialogInterface dialog, int which) {
	    				AlertDialog dlg=(AlertDialog) dialog;
	    				EditText et=(EditText) dlg.findViewById(R.id.newname);
	    				String tit=et.getText().toString();
	    				// Empty input is ignored. Otherwise the title is shortened by
	    				// Helper.cutQuanJiaoString with limit 36, and nothing is written when the
	    				// result equals the current title.
	    				if(tit!=null && tit.length()>0){
	    					tit=Helper.cutQuanJiaoString(tit,36);
	    					if(!tit.equals(ttitle)){
	    						DBAdapter dba=new DBAdapter(getApplicationContext());
	    						dba.open();dba.beginTransaction();
	    						try{
	    							// The field, header text and the adapter's ttitle switch only
	    							// after the database rename commits, so later photo paths use
	    							// the new folder.
	    							if(dba.renameTrip(tid, tit)){
	    								dba.commit();
		    							String oldtitle=ttitle;
		    							ttitle=tit;
		    							TextView tv=(TextView) findViewById(R.id.textTitle);
		    							tv.setText(ttitle);
		    							noteAdapter.ttitle=tit;	    							
		    							
		    							// These point at the trip folder under the old and new
		    							// titles; the folder is moved if it exists, otherwise
		    							// created empty under the new name.
		    							File oldFile=new File(basePath+tid+File.separator+oldtitle+File.separator);
		    							File newFile=new File(basePath+tid+File.separator+ttitle+File.separator);
		    							
		    							//1.rename disk file								
		    							if(FileAdapter.hasFile(basePath+tid+File.separator+oldtitle+File.separator))
		    								oldFile.renameTo(newFile);
		    							else newFile.mkdirs();
		    							
		    							// only one item means nothing in it
		    							if(noteAdapter.getCount()>1){
			    							// 3.rescan old and new photo paths
			    							ArrayList<String> files=new ArrayList<String>();
			    							DBAdapter.NoteData nd;
			    							// Starting at 1 skips the first row, as the long-press
			    							// listener does; each note with a photo adds its old
			    							// and new path, so two photos give four paths to
			    							// rescan.
			    							for(int i=1;i<noteAdapter.getCount();i++) {
			    								nd=noteAdapter.getItem(i);
			    								if(!TextUtils.isEmpty(nd.photo)){
			    									files.add(basePath+tid+File.separator+oldtitle+File.separator+nd.photo);
			    									files.add(basePath+tid+File.separator+ttitle+File.separator+nd.photo);
			    								}
			    							}
			    							if(files.size()>0) new MediaScannerWrapper(S009.this, files, "image/*").scan();			    							
		    							}
										//2.send intent
	    								Intent intentb=new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
	    	                            Bundle bundleb = new Bundle();
	    	                            bundleb.putLong("id",tid);
	    	                            bundleb.putString("title", tit);
	    	                            intentb.putExtras(bundleb);
	    	                        	// Carries this trip's id and the new title; the receiver
	    	                        	// above only reloads on such a broadcast when refflag is
	    	                        	// already set.
	    	                        	sendOrderedBroadcast(intentb,null);							
	    							}
	    						}catch(Exception e){
	    							// Any failure after the transaction began shows as a long
	    							// toast; endTransaction and close still run below.
	    							Toast.makeText(S009.this, "mRenameListener Exception:"+e.getMessage(), Toast.LENGTH_LONG).show();
	    						}
	    						dba.endTransaction();
	    						dba.close();
	    					}
	    				}
	    			}			    			
	    		})
	    		.setNegativeButton("取消", null)
	    		.create();
    		dlg.show();   			    		
    	}
    };
	private View.OnClickListener mMapListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Same engine choice as the note map item, but for the whole trip, so no note id is
			// sent.
			int dflt=getSharedPreferences("logger", Context.MODE_PRIVATE).getInt("mapEngine",1); 
			if(dflt==1){
				//check to use google map api or not
				try{
					Class.forName("com.google.android.maps.MapActivity");
				}catch(Exception e){
					dflt=2;
				}
			}
			Intent intent = new Intent(S009.this,dflt==1?S007.class:S012.class);
			Bundle bundle = new Bundle();
	        bundle.putString("basePath",basePath);
			bundle.putLong("tid", tid);
			bundle.putString("ttitle", ttitle); //trip title
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
    
	private View.OnClickListener mPhotoListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// Opens the album screen S004 for this trip with the same path, id and title extras.
			Intent intent = new Intent(S009.this,S004.class);
			Bundle bundle = new Bundle();
	        bundle.putString("basePath",basePath);
			bundle.putLong("tid", tid);
			bundle.putString("ttitle", ttitle); //trip title
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};    

}

/*
 * Shows a trip's photos in a three-column grid sized from the display width, with a label that
 * appears when the grid is empty. An ImageAdapter built from the trip id, title and base path
 * supplies the items, and initdata loads them at creation and on each refresh. A broadcast
 * receiver is registered in onCreate and removed in onDestroy. On upload status changes it marks
 * the grid stale and refreshes at once unless isPaused is set, otherwise on the next resume.
 */
package com.welnolin.android.eyotrip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.widget.ImageAdapter;

public class S004 extends EyotripActivity{
	static final String TAG = "S004";
	
	private BroadcastReceiver mIntentReceiver = null;
	private boolean refflag=false;
	
	private ImageAdapter imageAdapter;
	private long tid;
	private String ttitle;
	private String basePath;
	
	/**
	 * Does nothing if the label or the adapter is missing, so it must run after imageAdapter is
	 * assigned.
	 */
	private void updateNoPhoto(){
		TextView tvn = (TextView) findViewById(R.id.textNophoto);
		if(null != tvn && null !=imageAdapter){
			if(imageAdapter.getCount()>0){
				tvn.setVisibility(View.GONE);
			}else{
				tvn.setVisibility(View.VISIBLE);	
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s004);
		Bundle bundle = getIntent().getExtras();
		basePath=FileAdapter.getBasePath();
    	tid = bundle.getLong("tid");
    	ttitle =bundle.getString("ttitle");
		
		GridView gridview = (GridView) findViewById(R.id.photoList);

		int space=1;
		int width=getWindowManager().getDefaultDisplay().getWidth();
		int cols = 3;
		int columnWidth;
		// Spacing and width follow the remainder of width divided by three: 720 gives 240-2 = 238
		// with spacing 3, 721 gives (721-4)/3 = 239 with spacing 2, and 722 gives (722-2)/3 = 240
		// with spacing 1.
		switch (width % cols) {
			case 0 :
				columnWidth = (width / cols);
				columnWidth = columnWidth - 2;
				space=3;
				break;
				
			case 1 :
				space=2;
				columnWidth = (width - 4) / cols;
				break;
				
			default :
				space=1;
				columnWidth = (width - 2) / cols;
				break;
				
		}
		gridview.setHorizontalSpacing(space);
		gridview.setVerticalSpacing(space);
		gridview.setColumnWidth(columnWidth);	
		
		imageAdapter = new ImageAdapter(this,tid,ttitle,basePath);
		imageAdapter.initdata();
		gridview.setAdapter(imageAdapter);
		
		updateNoPhoto();
		final TextView tvn = (TextView) findViewById(R.id.textNophoto);
		tvn.getPaint().setFakeBoldText(true);
        
        mIntentReceiver = new BroadcastReceiver() {

    		@Override
    		public void onReceive(Context context, Intent intent) {
    			Bundle bundle=intent.getExtras();
    			// Other ids leave refflag as it was, so a refresh still pending from earlier runs
    			// here too.
    			if(bundle!=null){
    				long id = bundle.getLong("id");
    				if(id==0){//状态重新设置的时候应刷新界面
    					refflag=true;
    				}
    			}else{
    				refflag=true;
    			}
    			if(!isPaused && refflag)refresh();
    		}
    		
    	};
    	
        IntentFilter intentToReceiveFilter = new IntentFilter();
    	intentToReceiveFilter
    		.addAction("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");

    	registerReceiver(mIntentReceiver, intentToReceiveFilter);
    	
    	/*返回*/
		   //添加返回按钮响应
		   final ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		   btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
		   });
			final TextView t = (TextView) findViewById(R.id.textTitle);
			t.setText(ttitle);
	}
	
	/**
	 * Clearing refflag last stops onResume from reloading the data a second time.
	 */
	private void refresh(){//刷新方法
		imageAdapter.initdata();
		
		updateNoPhoto();
		
		refflag=false;
	}
	
    @Override
    protected void onResume() {
    	// Catches up on status changes that arrived while the activity was paused.
    	if(refflag)refresh();
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// Nulling the field makes a repeated call skip unregistering.
    	if (mIntentReceiver != null) {
    		unregisterReceiver(mIntentReceiver);
    	    mIntentReceiver = null;
    	}
    	super.onDestroy();
    	System.gc();
    }
}

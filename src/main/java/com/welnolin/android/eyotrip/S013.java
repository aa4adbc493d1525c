/*
 * Edits a trip's story text in a box sized to 30% of the screen height, placed below the top bar.
 * Done writes the new text through DBAdapter.setTripStory and broadcasts it with the trip id,
 * which S009's receiver uses to update the story it shows. Cancel, or an unchanged text, just
 * closes the screen.
 */
package com.welnolin.android.eyotrip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.welnolin.android.eyotrip.data.DBAdapter;

public class S013 extends EyotripActivity {
	static final String TAG="S013";
	private String content=null;
	private long tid=0;
	private int screenHeight;
	
    //cancel button click listener
    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
        	finish();
        }
    };
    
    //done button click listener
    //store the status to database and send intent
    private View.OnClickListener mDoneListener = new View.OnClickListener() {
        public void onClick(View v) {
        	EditText et=(EditText) findViewById(R.id.editText);
        	String c=et.getText().toString();
        	// Saves only when the text differs from what was passed in and the trip id is
        	// positive; with no "content" extra, an empty box still counts as changed, since an
        	// empty string never equals null.
        	if(!c.equals(content) && tid>0){
	        	//1.update database
	        	DBAdapter dba=new DBAdapter(getApplicationContext());				
				dba.open();			
				dba.setTripStory(tid, c);
				dba.close();
				//2.send intent
        		Intent intentb=new Intent("com.welnolin.android.eyotrip.data.UploadService.UPLOAD_TRIP_STATUS_CHANGED");
                Bundle bundleb = new Bundle();
                bundleb.putLong("id",tid);
                bundleb.putString("story", c);
                intentb.putExtras(bundleb);
            	// The broadcast carries id and story, so S009 swaps the story in place instead of
            	// reloading.
            	sendOrderedBroadcast(intentb,null);
        	}
        	finish();
        }
    };    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s013);
		WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenHeight=display.getHeight();
		//read params
		Bundle bundle = getIntent().getExtras();
		// Extras are required; a missing tid reads as 0, which turns Done into a plain close.
		content=bundle.getString("content");
		tid=bundle.getLong("tid");
		//cancel button
		Button btnCancel=(Button) findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(mCancelListener);
		//done button
		Button btnDone=(Button) findViewById(R.id.buttonDone);
		btnDone.setOnClickListener(mDoneListener);	
		
		EditText et=(EditText) findViewById(R.id.editText);
		if(!TextUtils.isEmpty(content)){
			et.setText(content);
			et.setSelection(content.length()); 
		}
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Asks the input method to show the keyboard for the box at once.
		imm.showSoftInput(et, 0);
		
		//change layout
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.layout);
        // For example, a screen 800 pixels high gives a 240-pixel box, with the product cast down
        // to int.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(screenHeight*0.3)); //30% of screen height
        p.addRule(RelativeLayout.BELOW, R.id.layoutTopBar);
        layout.setLayoutParams(p);
	}
}

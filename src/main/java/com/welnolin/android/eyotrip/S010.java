/*
 * Shows the error text passed in the "error" extra and lets the user mail it as a report or
 * dismiss it. The "by" extra decides what finishing means. When it is "uehandler", finish marks
 * the application as needing to exit, and onStart closes this screen whenever that flag is already
 * set.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class S010 extends EyotripActivity {
	private EyotripApplication softApplication;
	private String by; //"uehandler" or "error.log"
	private String info;
	
	//clickListener
	private BtnListener btnListener;
	private Button btnReport;
	private Button btnCancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s010);
		softApplication=(EyotripApplication)getApplication();
		by=getIntent().getStringExtra("by");
		info=getIntent().getStringExtra("error");
		
		EditText editError=(EditText)findViewById(R.id.editErrorContent);
		editError.setText(info);
		
		btnListener=new BtnListener();
		btnReport=(Button) findViewById(R.id.btnREPORT);
		btnCancel=(Button) findViewById(R.id.btnCANCEL);
		
		btnReport.setOnClickListener(btnListener);
		btnCancel.setOnClickListener(btnListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on every start, so a screen that comes back after the flag was set closes at
		// once.
		if(softApplication.need2Exit()){
			this.finish();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Only "uehandler" sets the exit flag; "error.log", null or any other value leaves it
		// untouched.
		if(!"error.log".equals(by)){
			if("uehandler".equals(by)){
				softApplication.setNeed2Exit(true);
			}
		}
	}
	class BtnListener implements View.OnClickListener{

		public void onClick(View v) {
			if(v==btnReport){
				// The report text goes as the mail body through the system chooser, and the screen
				// finishes straight after, applying the same exit rule.
				Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND); 				
				mailIntent.setType("plain/text");  
				String[] arrReceiver = new String[]{"crash-report@mailhost.example"};
				String mailSubject="安卓APP驿游足迹程序错误报告";
				String mailBody=info;
				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrReceiver);  
				mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);  
				mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);  
				startActivity(Intent.createChooser(mailIntent, "Mail Sending..."));
				S010.this.finish();
			}else if(v==btnCancel){
				S010.this.finish();
			}
		}
		
	}
}

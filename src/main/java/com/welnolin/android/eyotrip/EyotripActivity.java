/*
 * Base activity that registers each instance with the application object on create and removes it
 * on destroy, and keeps a paused flag for subclasses. runSSO stores an SSO handler so that the
 * next onActivityResult forwards its result to it once and then drops it. getErrorLog reads and
 * deletes the error log file, and appUpdate builds an update prompt from a JSON message and starts
 * a download that reports progress in a dialog.
 */
package com.welnolin.android.eyotrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.welnolin.android.eyotrip.data.DownloadUpdate;
import com.welnolin.android.eyotrip.widget.AuthDialogListener;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EyotripActivity extends Activity implements ISinaSSOActivity{

	public static final String DOMAIN_NAME = "www.tripsite.example";
	
	/**
	 * True from onPause until the next onResume, so subclasses can check it before touching the
	 * UI.
	 */
	protected boolean isPaused = false;
	/**
	 * Default download address; appUpdate replaces it with the message's "url" field, and the
	 * button listener reads the field only when clicked.
	 */
	private String updateurl = "https://www.tripsite.example/service/androiddown?update=1";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EyotripApplication softApplication = (EyotripApplication)getApplication();
		softApplication.pushActiviy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		isPaused = true;
	}

	@Override
	protected void onDestroy() {
		EyotripApplication softApplication = (EyotripApplication) getApplication();
		softApplication.popActiviy(this);

		super.onDestroy();
	}
	
	
	/**
	 * Set by runSSO and consumed by the next onActivityResult.
	 */
	private SsoHandler mSsoHandler = null;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only while an SSO flow is pending; clearing the handler afterwards
		// keeps later results from other activities away from it.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			mSsoHandler = null;
		}
	}
	
	/**
	 * Returns the whole log as a string, or null if the file is absent or reading fails; the
	 * finally block deletes the file either way, so each log is returned at most once.
	 */
	protected String getErrorLog(){
		String result = null;
		File fileErrorLog = new File(EyotripApplication.PATH_ERROR_LOG);
		FileInputStream fis = null;
		try{
			if(fileErrorLog.exists()){
				byte[] buf = new byte[(int)fileErrorLog.length()];
				fis = new FileInputStream(fileErrorLog);
				fis.read(buf);
				
				result = new String(buf);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(fis!=null)
					fis.close();
				if(fileErrorLog.exists())
					fileErrorLog.delete();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	@Override
	public void runSSO(Weibo weibo,final AuthDialogListener authListener) {
		mSsoHandler = new SsoHandler(this, weibo);
		mSsoHandler.authorize(authListener);
	}
	
	public void appUpdate(Message msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// msg.obj must be a JSONObject with string fields "msg" and "url"; if either is missing,
		// getString throws before show, so no dialog appears.
		JSONObject jsonObject = (JSONObject) msg.obj;
		
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("有新的版本可以升级");
		try {
			builder.setMessage(jsonObject.getString("msg"));
			updateurl = jsonObject.getString("url");
			builder.setPositiveButton("立即升级",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							ProgressDialog mProgressDialog = new ProgressDialog(EyotripActivity.this);  
					        mProgressDialog.setMessage("\u6b63\u5728\u4e0b\u8f7d\u6700\u65b0\u7248\u672c");  
					        mProgressDialog.setIndeterminate(false);  
					        // Progress runs from 0 to 100; DownloadUpdate receives the dialog so
					        // it can update it.
					        mProgressDialog.setMax(100);  
					        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
					        DownloadUpdate down = new DownloadUpdate(EyotripActivity.this, mProgressDialog);
							down.execute(new String[] { updateurl});

						}
					});
			builder.setNegativeButton("取消", null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (JSONException e) {

		}
	}
}

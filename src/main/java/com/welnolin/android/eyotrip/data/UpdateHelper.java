/*
 * Checks for a newer app version: check, when UploadService.canUpload allows it, fetches JSON from
 * "/service/androidversion" under HttpAdapter.getBase on a background thread and compares its "v"
 * field with the installed versionCode. When "v" is greater, the parsed object is posted as
 * message 1 to MyHandler, which calls appUpdate on the activity if it is still reachable. A
 * non-200 status, bad JSON or an I/O error ends the check with no message.
 */
package com.welnolin.android.eyotrip.data;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.welnolin.android.eyotrip.EyotripActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper{
	private EyotripActivity mContext = null;
	
	public UpdateHelper(EyotripActivity v) {
		mContext = v;
	}

	private Handler mHandler = null;
	
	public void check() {
		
		if(UploadService.canUpload(mContext)) {
			// The Handler binds to the calling thread's Looper, so check must be called on a
			// thread that has one, and appUpdate runs on that thread.
			mHandler = new MyHandler(mContext);
			
	    	new Thread()
			{
				public void run()
				{
					String httpUrl = HttpAdapter.getBase() + "/service/androidversion";
					HttpGet httpRequest = new HttpGet(httpUrl);
					HttpClient httpclient = new DefaultHttpClient();
					try
					{
						//取得HttpResponse
						HttpResponse httpResponse = httpclient.execute(httpRequest);
						
						//若状态码为200，记录内容
						if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						{
							//取出回应字符串
							String ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
							
							try {
								JSONObject jsonObject = new JSONObject(ret);
									
				                int v = jsonObject.getInt("v");
								
				                PackageInfo pinfo;
				                // The installed versionCode of this package; a failed lookup is
				                // swallowed along with JSON errors.
				                pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					            
				                // The comparison is strictly greater, so an equal "v" sends
				                // nothing.
				                if(v > pinfo.versionCode) {
				                	//有新的更新版本，通知界面
				                	Message msg = new Message();
				                	msg.obj = jsonObject;
				                	msg.what = 1;
				    				mHandler.sendMessage(msg);
				                }
							} catch (JSONException | PackageManager.NameNotFoundException e) {
							}
						}
					} 
					catch (ClientProtocolException e){
						e.printStackTrace();
					} catch (IOException e){
						e.printStackTrace();
					} finally {
						// Releases the client's connections whether the request succeeded or
						// failed.
						httpclient.getConnectionManager().shutdown();
					}
					
				}
			}.start();
		}
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a finished activity reachable; if
		 * the activity was collected, message 1 is dropped.
		 */
		WeakReference<EyotripActivity> mActivity;
		
		MyHandler(EyotripActivity activity) {
			mActivity = new WeakReference<EyotripActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			EyotripActivity theActivity = mActivity.get();
			switch(msg.what) {
			case 1:
				if(theActivity != null) {
					theActivity.appUpdate(msg);
				}
				break;
			default:
				super.handleMessage(msg);
			}
			
		}
	}
}

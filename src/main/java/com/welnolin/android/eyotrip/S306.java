/*
 * Shows one trip page in a WebView for the uid and tid passed in the intent, and offers a share
 * button beside it. An optional extra, jsonfile, names a file holding the trip's JSON; it is read
 * once, deleted, and kept in response. The share listener, the title and the JavaScript bridge all
 * read response. After the server page first finishes loading, injected script sends its HTML back
 * through the bridge, which fills the "<%data%>" placeholder with the JSON "pl" array and loads
 * the result into the same WebView.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;
import com.welnolin.android.eyotrip.widget.ShareMenu;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript is turned on for the WebView further down, which this annotation acknowledges.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S306 extends EyotripActivity {
	private WebView mWebView;
	/**
	 * Created only when a page is loaded, and used by the bridge to hide the progress indicator.
	 */
	private MyWebViewClient wvc = null;
	/**
	 * Stays -1 unless the extra is given; the page loads only when both uid and tid are positive.
	 */
	private long uid = -1;
	private long tid = -1;
	/**
	 * Null when there is no jsonfile, the read fails or the JSON is invalid, and then sharing does
	 * nothing.
	 */
	private JSONObject response = null;
	/**
	 * True until the first page finishes, so the source round trip runs once and the data page it
	 * loads does not start it again.
	 */
	private boolean initflag = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout s304 supplies the back and share buttons, the title text and webView01 that are
		// looked up below.
		setContentView(R.layout.s304);  
		Bundle bundle=this.getIntent().getExtras();
		uid = bundle.getLong("uid", -1);
		tid = bundle.getLong("tid", -1);
		String jsonfile = bundle.getString("jsonfile");
		if(!TextUtils.isEmpty(jsonfile)) {
			boolean ok = false;
			File jf = new File(jsonfile);
			if(jf.exists()) {
				String content = null;
				FileInputStream fis = null;  
				try {  
					// The buffer is sized from the file length, and the bytes are decoded with the
					// platform default charset.
					byte[] data = new byte[(int)jf.length()];  
					fis = new FileInputStream(jf);  
					fis.read(data);  
					content = new String(data);
					data = null;
					ok = true;
				} catch(Exception e){
				} finally {
					if(fis != null){  
						try {  
							fis.close();  
						} catch(Exception e){}  
					} 
					// The file is deleted whether or not the read worked, so each jsonfile is used
					// only once.
					if(jf.exists()) {
						jf.delete();
					}
				}
				// Parsing runs only after a successful, non-empty read; a parse error leaves
				// response null and the title unset.
				if(ok && !TextUtils.isEmpty(content)) {
					try{
						response = new JSONObject(content);
					} catch(Exception e){
						response = null;
					}
				}
			}
		}
		
		//btnBack
    	ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
    	btnBack.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});

    	//btnShare
    	ImageView btnShare = (ImageView) findViewById(R.id.buttonShare);
    	btnShare.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				SharedPreferences myPreferences = getSharedPreferences("user",Context.MODE_PRIVATE);	
				// A missing id or an id of 0 means no one is logged in, and S040 is opened
				// instead.
				long meid = myPreferences.getLong("id", 0);
				if(meid > 0) {
					if(response != null) {
						boolean allow = false;
						try{
							// An auth_cc above 1 lets anyone share; otherwise only the owner,
							// whose id equals uid, may share, so auth_cc 1 with another user shows
							// the refusal dialog.
							int ac = response.optInt("auth_cc", 0);
							if(ac > 1)
								allow = true;
							else if(uid == meid)
								allow = true;
							if(allow) {
			    				String text = "分享来自漫途网的旅行【"+mWebView.getTitle()+"】";
			    				text += " 查看全文: http://www.trip-notes.example/"+uid+"/trip"+tid;
			    				text += " 来自漫途足迹安卓版：http://www.trip-notes.example/service/androidapp";
			    				JSONArray pl = response.optJSONArray("pl");
			    				long Mcmt = 0;
			    		    	long Mrat = 0;
			    		    	long Mview = 0;
			    		    	JSONObject Mo = null;
			    		    	// Among entries with av equal to 1, this keeps the one with the
			    		    	// most comments, then the highest rating, then the largest vc plus
			    		    	// lc; (cmt 2, rating 5) loses to (cmt 3, rating 0). Because the
			    		    	// tests are strict, an all-zero entry never wins and Mo can stay
			    		    	// null.
			    		    	if (pl != null && pl.length()>0) {
			    					for (int i = 0; i < pl.length(); i++) {
			    						JSONObject o = (JSONObject) pl.get(i);
			    						// A missing av defaults to 5, so such entries are skipped.
			    						int av = o.optInt("av", 5);
			    						if (av == 1) {
			    							long cmt = o.optLong("cmtcount", 0);
			    							long rat = o.optLong("rating", 0);
			    							long vc = o.optLong("vc", 0)+o.optLong("lc", 0) ;
			    							if (cmt > Mcmt || (cmt == Mcmt && rat > Mrat) || (cmt == Mcmt && rat == Mrat && vc > Mview) ){
			    								Mcmt = cmt;
			    								Mrat = rat;
			    								Mview = vc;
			    								Mo = o;
			    							}
										}
									}
			    		    	}
			    		    	
			    		    	// Coordinates default to 0 when the JSON lacks them.
			    		    	double lat = response.optDouble("lat", 0);
			    		        double lng = response.optDouble("lng", 0);
			    		        
			    				ShareMenu shareMenu = new ShareMenu(S306.this,text, Mo, lat, lng);
			    				shareMenu.show();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(S306.this);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setMessage("作者不允许转发该作品。");
								builder.setNegativeButton("确定",null);
							    AlertDialog ad = builder.create();
							    ad.show();
							}
						}catch(Exception e) {
						}
					}
				} else {
	    			Intent intent = new Intent(S306.this, S040.class);
	    			startActivity(intent);
	    		}

    		}
    	});
    	
    	mWebView = (WebView) findViewById(R.id.webView01);
    	
    	if(response != null) {
    		TextView t = (TextView)findViewById(R.id.textTitle);
    		t.setText(response.optString("title"));
    	}
    	
    	if(uid > 0 && tid > 0) {
    		if (Helper.isNetworkAvailable(this)) {
    	    	mWebView.setVerticalScrollBarEnabled(true);
    	    	mWebView.setHorizontalScrollBarEnabled(false);
    	    	mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	    
    	        WebSettings webSettings = mWebView.getSettings();
    	        // Off WiFi, cached resources are used before the network.
    	        if(!Helper.isWifi(this))
    	        	webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);	
    	        webSettings.setJavaScriptEnabled(true);
    	        
    	        // The page reaches this object as window.local_obj.
    	        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
    	        
    	        wvc = new MyWebViewClient(this, mWebView) {
    	            @Override
    	            public void onPageFinished(WebView view, String url) {
    	                super.onPageFinished(view, url);
    	        
    	            	if(initflag){
    	            		// Hands the rendered HTML to showSource, which runs on the bridge
    	            		// thread.
    	            		view.loadUrl("javascript:window.local_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
    	            		initflag = false;
    	            	}
    	            }
    	            
    	            @Override
    	            public void onBackKey() {
    	            	if(mWebView != null) {
    	            		mWebView.setVisibility(View.GONE);
    	            	}
    	            }
    	        };
    	        mWebView.setWebViewClient(wvc);
    	        
    	        // The width is sent in page units; for example a 720-pixel display at scale 2.0
    	        // sends 360.
    	        int w = Math.round(getWindowManager().getDefaultDisplay().getWidth()/mWebView.getScale());
    	        // This flag is true unless Helper.is2G reports 2G, separate from the isWifi test
    	        // above.
    	        boolean wifi = !Helper.is2G(this);
    	        mWebView.loadUrl(HttpAdapter.getBase()+"/"+uid+"/trip"+tid+"?mobile=true&photo=1&width="+w+"&wifi="+wifi);
    		} else {
    			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
    		}
    	}
	}
	
	/**
	 * Its showSource method takes the page HTML and returns a filled copy to the WebView.
	 */
	final class InJavaScriptLocalObj {
        public void showSource(String h) {
    		if(!TextUtils.isEmpty(h)) {
    			String s = null;
    			try{
    				// A null response or a missing "pl" throws here, and the placeholder is then
    				// filled with an empty array.
    				s = h.replace("<%data%>", response.getJSONArray("pl").toString());
        		}catch(Exception e){
        			s = h.replace("<%data%>", "[]");
        		}
    			// The page calls this on the bridge's thread; the WebView is used on the UI thread only.
    			final String page = s;
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					wvc.setShowProgress(false);
    					// The server base URL lets relative links in the filled page resolve as
    					// they did on the original.
    					mWebView.loadDataWithBaseURL(HttpAdapter.getBase(), page, "text/html", "UTF-8", null); 
    				}
    			});
    		}
        }
    }
}

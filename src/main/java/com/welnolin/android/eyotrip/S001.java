/*
 * Entry screen that needs a base path from FileAdapter, copies bundled fix data into a database
 * file, starts TripService and, if an upload is pending, UploadService. If the most recent trip is
 * still running and a user id is stored, it hands off at once to S000; otherwise it builds a menu
 * of image buttons. The stored user id in the "user" preferences decides login; with no id, S040
 * is started for a result under codes 400 to 403, and onActivityResult then continues the
 * navigation that needed the login. cont_tid carries a trip id across that round trip, and "show"
 * or "hide" broadcasts tell TripService what to display.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DownloadUpdate;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.TripService;
import com.welnolin.android.eyotrip.data.UEHandler;
import com.welnolin.android.eyotrip.data.UpdateHelper;
import com.welnolin.android.eyotrip.data.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class S001 extends EyotripActivity {
	/**
	 * Trip id to resume, saved before sending the user to S040 with code 402 so onActivityResult
	 * can open S000 with it; -1 means none.
	 */
	private long cont_tid = -1;

	private String basePath ;
	
	private EyotripApplication softApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s000);
		softApplication = (EyotripApplication)getApplication();

		try{
			basePath = FileAdapter.getBasePath();
			// With no base path the screen shows a toast and finishes, and the rest of setup is
			// skipped.
			if(TextUtils.isEmpty(basePath)){
				Toast.makeText(this, "未检测到SD卡，驿游足迹需要安装SD卡才能执行", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				// The old "fixdata" database is removed on every start; "fixdata2" is the file in
				// use.
				String ofixdbpath =  getDatabasePath("fixdata").getAbsolutePath();
				FileAdapter.deleteFile(ofixdbpath);
				
				// copy the bundled fix data only when the maps library is available
				String fixdbpath =  getDatabasePath("fixdata2").getAbsolutePath();
				try{
					// Throws if the maps library class cannot be loaded; the outer catch then
					// deletes fixdbpath, so no fix data file is kept on such devices.
					Class.forName("com.google.android.maps.MapActivity");
					File f = new File(fixdbpath);
					// Copies only when the file is missing or empty, so a complete copy is reused
					// across launches.
					if(!FileAdapter.hasFile(fixdbpath) || f.length()<=0){
						if(!f.getParentFile().exists())
							f.getParentFile().mkdirs();
						FileAdapter.deleteFile(fixdbpath);

						int[] fixdataids = {R.raw.fixdata2};
						byte[] buffer =new byte[2048];
						FileOutputStream os=null;
						InputStream is=null;
						try{
							os=new FileOutputStream(f);
							for(int i=0,sz=fixdataids.length;i<sz;i++){
								is=getResources().openRawResource(fixdataids[i]);
								int count =0;
								// Copies in 2048-byte chunks; read returns -1 at end of stream,
								// which ends the loop.
								while((count = is.read(buffer, 0, buffer.length)) > 0) { 
									os.write(buffer, 0, count); 
								}
								is.close();
							}
							os.flush();
							os.close();
						}catch(Exception ex){
							try{
								if(is!=null)
									is.close();
								if(os!=null)
									os.close();
							}catch(Exception e){
							}
							// Any copy failure removes the partial file, so the next launch sees
							// it missing and tries again.
							FileAdapter.deleteFile(fixdbpath);
						}
					}
				}catch(Exception ex){
					FileAdapter.deleteFile(fixdbpath);
				}

				TripService.startMe(this);
				DBAdapter dba = new DBAdapter(this.getApplicationContext());
				
				dba.openRead();
				DBAdapter.TripData td = dba.getTripRecent();
				DBAdapter.UploadData ud = dba.getUploadOne();
				dba.close();
				
				// A pending upload row means UploadService must be started.
				if(ud != null){
					UploadService.startMe(this);
				}
				
				boolean fin = false;
				// A recent trip with a nonzero run flag sends the user onward: to S040 under code
				// 403 when logged out, or to S000 when logged in.
				if(td != null && td.run != 0){
					SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
					long id=myPreferences.getLong("id",0);
					if(id<=0){
						Intent intent = new Intent(this, S040.class);
						startActivityForResult (intent , 403) ;
					}else{
						fin = true;
						final Intent intent = new Intent(this, S000.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The trip list request and a positive uploadDone id are passed on so S000
						// can act on them.
						if (this.getIntent().getBooleanExtra("transtoS006", false)){
							intent.putExtra("transtoS006", true);
							long tid = this.getIntent().getLongExtra("uploadDone",0);
							if(tid>0)
								intent.putExtra("uploadDone", tid);
						}
						startActivity(intent);

						final Intent intent2 = new Intent();
						intent2.setAction("com.welnolin.android.eyotrip.data.TripService.command");
						Bundle b =new Bundle();
						b.putString("cmd", "show");
						intent2.putExtras(b);
						sendBroadcast(intent2);
						
						S001.this.finish();
					}
				}else {
					initResumeBtn(td);
				}

				// fin stays false whenever this screen remains open, so only then is the menu
				// built.
				if(!fin){
					// Deletes any earlier downloaded update file before checking for a new one.
					FileAdapter.deleteFile(DownloadUpdate.filepath);
					
					new UpdateHelper(this).check();

					// Clears the exit flag so onStart and onResume do not finish this screen.
					softApplication.setNeed2Exit(false);
					
					// A log left from an earlier failure opens S010; getErrorLog deletes the file,
					// so it is shown once.
					String errorContent = this.getErrorLog();
					if(errorContent!=null){
						Intent intent = new Intent(S001.this, S010.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("error", errorContent);
						intent.putExtra("by", "error.log");
						startActivity (intent) ;
					}
					
					ImageView bg = (ImageView)findViewById(R.id.s000_imageBg);
					int[] bgs1 = {R.drawable.mainbg5, R.drawable.mainbg6, R.drawable.mainbg7, R.drawable.mainbg8, R.drawable.mainbg9, R.drawable.mainbg10, R.drawable.mainbg11};
					int[] bgs2 = {};
					
					int total = bgs1.length+bgs2.length;
					// sel falls in 0 to total-1; with 7 entries and bgs2 empty, a random value of
					// 0.5 gives floor(3.5) = 3, which is mainbg8.
					int sel = (int)Math.floor(Math.random()*total);
					
					if(sel<bgs1.length){
						boolean done = false;
						int trycnt = 0;
						// Up to three attempts; after an OutOfMemoryError it calls System.gc and
						// retries the same image, and after three failures no background is set.
						while(!done && trycnt<3){
							trycnt++;
							try{
								bg.setImageResource(bgs1[sel]);
								done = true;
							}catch(java.lang.OutOfMemoryError ex){
								System.gc();
							}
						}
					}
					
					ImageView logo = (ImageView)findViewById(R.id.s000_logo);
			        logo.setOnClickListener(new OnClickListener(){
			        	@Override
			        	public void onClick(View v){
			        		String url = "http://www.tripsite.example";   
			        		Uri u = Uri.parse(url);   
			        		Intent it = new Intent(Intent.ACTION_VIEW,u);   
			        		startActivity(it);
			        	}
			        } );
			        
			        ImageView explore = (ImageView)findViewById(R.id.s000_explore);
			        explore.setOnClickListener(new OnClickListener(){
			        	@Override
			        	public void onClick(View v){
			        		Intent intent = new Intent(S001.this, S301.class);
							startActivity(intent);
			        	}
			        } );
			        
			        ImageView network = (ImageView)findViewById(R.id.s000_network);
					network.setOnClickListener(new OnClickListener(){
			        	@Override
			        	public void onClick(View v){
			        		// Logged-out users go to S040 under code 400, and onActivityResult
			        		// opens S201 after a successful login.
			        		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
							long id=myPreferences.getLong("id",0);
							if(id<=0){
								Intent intent = new Intent(S001.this, S040.class);
								S001.this.startActivityForResult (intent , 400) ;
							}else{
								Intent intent = new Intent(S001.this, S201.class);
								startActivity(intent);
							}
			        	}
			        } );
					
					ImageView start = (ImageView)findViewById(R.id.s000_start);
					start.setOnClickListener(new OnClickListener(){
			        	@Override
			        	public void onClick(View v){
			        		SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
							long id=myPreferences.getLong("id",0);
							if(id<=0){
								Intent intent = new Intent(S001.this, S040.class);
								S001.this.startActivityForResult (intent , 401) ;
							}else{
								Intent intent = new Intent(S001.this, S000.class);
								startActivity(intent);
								S001.this.finish();
							}
			        	}
			        } );
					
					ImageView list = (ImageView)findViewById(R.id.s000_list);
					list.setOnClickListener(new OnClickListener(){
			        	@Override
			        	public void onClick(View v){
			        		Intent intent = new Intent(S001.this, S006.class);
			        		S001.this.startActivityForResult(intent, 60) ;
			        	}
			        } );
					
					ImageView setting = (ImageView)findViewById(R.id.s000_setting);
					setting.setOnClickListener(new OnClickListener(){
			        	@Override
			        	public void onClick(View v){
			        		Intent intent = new Intent(S001.this, S008.class);
							startActivity(intent);
			        	}
			        } );
					
					// The transtoS006 extra opens the trip list under code 60 once the menu is
					// built.
					if (this.getIntent().getBooleanExtra("transtoS006", false)){
						final Intent intent = new Intent(this, S006.class);
						long tid = this.getIntent().getLongExtra("uploadDone",0);
						if(tid>0)
							intent.putExtra("uploadDone", tid);
						startActivityForResult(intent, 60);
					}
				}
			}
    	} catch (Exception e) {
			// Any exception during setup opens S010 with the error text built by UEHandler, and
			// creation ends there.
			Intent intent = new Intent(this, S010.class);
			intent.putExtra("error", UEHandler.toErrorLog(softApplication, e));
			intent.putExtra("by", "error.log");
			startActivity (intent) ;
			return;
		}
	}
	

	@Override
	protected void onStart() {
			super.onStart();
		
		// When the application's exit flag is set, this screen closes as soon as it starts or
		// resumes.
		if(softApplication.need2Exit()){
			S001.this.finish();
		}
	}

	@Override
	protected void onResume() {
			super.onResume();
		
		if(softApplication.need2Exit()){
			S001.this.finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 60 returns from the trip list. The resume button is refreshed when no trip is
		// running, and with RESULT_OK the result must carry extras, because a positive "resume" id
		// resumes that trip.
		if(requestCode == 60){

			DBAdapter dba = new DBAdapter(this.getApplicationContext());
			dba.openRead();
			DBAdapter.TripData td = dba.getTripRecent();
			dba.close();
			if(td == null || td.run == 0){
				initResumeBtn(td);
			}
			if(resultCode == RESULT_OK){
		    	Bundle bundle = data.getExtras();
		    	long resume = bundle.getLong("resume", -1);
				if(resume>0){
					cont_tid = resume;
					SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
					long id=myPreferences.getLong("id",0);
					if(id<=0){
						Intent intent = new Intent(this, S040.class);
						startActivityForResult (intent , 402) ;
					}else{
						final Intent intent = new Intent(this, S000.class);
		        		intent.putExtra("resume", cont_tid);
		        		startActivity(intent);
		        		
		        		final Intent intent2 = new Intent();
		    			intent2.setAction("com.welnolin.android.eyotrip.data.TripService.command");
		    			Bundle b =new Bundle();
		    			b.putString("cmd", "show");
		    			intent2.putExtras(b);
		    			sendBroadcast(intent2);
		    			
						S001.this.finish();
					}
				}
			}
		}else if(requestCode == 400){
			if(resultCode == RESULT_OK){
				Intent intent = new Intent(this, S201.class);
				startActivity(intent);
			}
		}else if(requestCode == 401){
			if(resultCode == RESULT_OK){
				Intent intent = new Intent(this, S000.class);
				startActivity(intent);
				this.finish();
			}
		}else if(requestCode == 402){
			if(resultCode == RESULT_OK){
				final Intent intent = new Intent(this, S000.class);
        		intent.putExtra("resume", cont_tid);
        		startActivity(intent);
        		
        		final Intent intent2 = new Intent();
    			intent2.setAction("com.welnolin.android.eyotrip.data.TripService.command");
    			Bundle b =new Bundle();
    			b.putString("cmd", "show");
    			intent2.putExtras(b);
    			sendBroadcast(intent2);
				
				S001.this.finish();
			}
		}else if(requestCode == 403){
			if(resultCode == RESULT_OK){
				final Intent intent = new Intent(this, S000.class);
        		startActivity(intent);

				S001.this.finish();
			}else{
				DBAdapter dba2 = new DBAdapter(this.getApplicationContext());
				dba2.openRead();
				DBAdapter.TripData tdcont = dba2.getTripRecent();
				if (tdcont != null && tdcont.run == 1) {
					boolean ok = false;
					dba2.open();
					// The change is committed only when stopTrip returns true, and ok is set only
					// then, so the "hide" broadcast follows only a committed stop.
					dba2.beginTransaction();
					try {

						if (dba2.stopTrip(tdcont.id)) {
							dba2.commit();
							ok = true;
						}

					} catch (Exception e) {
						Toast.makeText(this,
								"mStopListener Exception",
								Toast.LENGTH_SHORT).show();
					}
					dba2.endTransaction();
					dba2.close();

					if (ok) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.welnolin.android.eyotrip.data.TripService.command");
						Bundle b2 = new Bundle();
						b2.putString("cmd", "hide");
						intent2.putExtras(b2);
						this.sendBroadcast(intent2);

						initResumeBtn(tdcont);
					}
				}
				dba2.close();
			}
		}
	}

	/**
	 * A null trip hides the button. Otherwise the padding centres the text vertically: for h=60
	 * and fh=25 the top is round(17.5)=18 and the bottom is 60-25-18=17.
	 */
	private void initResumeBtn(DBAdapter.TripData td){
		Button br = (Button)findViewById(R.id.s000_cont);
		if(td == null){
			br.setVisibility(View.INVISIBLE);
		}
		else{
			TextPaint tp = br.getPaint();
			Paint.FontMetrics fm = tp.getFontMetrics();
			float fh = fm.bottom - fm.top;
			int h = getResources().getDimensionPixelSize(R.dimen.s000_cont_height);
			tp.setShadowLayer(1,0,1,Color.WHITE);
			br.setPadding(10, Math.round((h-fh)/2f), 10, (int)(h-fh-Math.round((h-fh)/2f)));
			br.setText("继续 "+td.title);
			br.setOnClickListener(new OnClickListener(){
	        	@Override
	        	public void onClick(View v){
	        		DBAdapter dba = new DBAdapter(S001.this.getApplicationContext());
					dba.openRead();
					// Reads the most recent trip again at click time instead of using the trip
					// that was passed in, so the click acts on the current database state.
					DBAdapter.TripData td = dba.getTripRecent();
					dba.close();
					
					if(td!=null && td.id>0){
						SharedPreferences myPreferences = getSharedPreferences("user", MODE_PRIVATE);
						long id=myPreferences.getLong("id",0);
						if(id<=0){
							cont_tid =  td.id;
							Intent intent = new Intent(S001.this, S040.class);
							S001.this.startActivityForResult (intent , 402) ;
						}else{
			        		Intent intent = new Intent(S001.this, S000.class);
			        		intent.putExtra("resume", td.id);
			        		startActivity(intent);
			        		
			        		final Intent intent2 = new Intent();
			    			intent2.setAction("com.welnolin.android.eyotrip.data.TripService.command");
			    			Bundle b =new Bundle();
			    			b.putString("cmd", "show");
			    			intent2.putExtras(b);
			    			sendBroadcast(intent2);
			    			
							S001.this.finish();
						}
		        	}
	        	}
	        } );
		}
	}
	
	/**
	 * Time of the back press that last showed the exit toast; 0 means none yet.
	 */
	private long lastBackPressTime = 0;
	private Toast toast;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	// The first back press, or one more than 4000 ms after the toast, shows the toast and
        	// returns true. A second press within that time cancels the toast, finishes and
        	// returns false; for a press at 10000 ms followed by one at 12000 ms, the second
        	// finishes.
        	if(lastBackPressTime < System.currentTimeMillis() - 4000){
    			toast = Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_LONG);
    			toast.show();
    			lastBackPressTime = System.currentTimeMillis();
    		}else{
    			if (toast != null) {
    				toast.cancel();
    			}
    			finish();
        		return false;
			}
			return true;
		}
        // Other keys and repeated back events return false without handling.
        return false;
	}
}

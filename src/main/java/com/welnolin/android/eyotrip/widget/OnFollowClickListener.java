/*
 * Starts a follow request for the user id given at construction when the view is clicked. A click
 * with a positive id reads the stored own id from the "user" preferences and either opens
 * LoginActivity or shows a group dialog. Picking an entry maps it to a group code, optionally
 * overlays a spinning ImageView on the button, calls onStart and starts FollowThread. That thread
 * calls HttpAdapter.addFollow and reports to MyHandler with what 3 on success, or what 4 with an
 * error code in arg1. The handler then restores or hides the button, calls onComplete or onError
 * and shows a toast; the three hooks are empty for subclasses to override.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.LoginActivity;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class OnFollowClickListener implements View.OnClickListener {
	private Context context;
	private ViewGroup btn = null;
	private long uid;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates the
	 * listener, so the listener has to be built on a thread with a Looper, normally the UI thread,
	 * where MyHandler then runs.
	 */
	private Handler mHandler = new MyHandler(this);
	
	public OnFollowClickListener(Context context, long uid) {
		this.context = context;
		this.uid = uid;
	}
	
	public OnFollowClickListener(Context context, long uid, ViewGroup btn) {
		this.context = context;
		this.uid = uid;
		this.btn = btn;
	}	
	
	public void onClick (View v) {
		// Ids of 0 or less make the click do nothing.
		if (uid > 0) {
			SharedPreferences userInfo = context.getSharedPreferences("user", Context.MODE_PRIVATE); 
			// A missing id reads as 0, which counts as not logged in and sends the user to the
			// login screen instead.
			final long muid = userInfo.getLong("id", 0);
			if (muid <= 0) {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			} else {		
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("好友分组");
				builder.setItems(new String[] {"家人", "朋友、同学或同事", "以上都不是"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Entry 0 maps to group 4, entry 1 to group 3, and the last entry or any
						// other index to group 2.
						int grp = 2;
						switch (which) {
						case 0:
							grp = 4;
							break;
						case 1:
							grp = 3;
							break;
						default:
							grp = 2;
							break;
						}

						if (btn != null) {
							// Disabling the button blocks a second request while the spinner
							// shows; MyHandler enables it again only on error.
							btn.setEnabled(false);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					    	lp.gravity = Gravity.CENTER;
					    	ImageView iv = new ImageView(context);
					    	iv.setImageResource(R.drawable.spinner_rotate);
					    	btn.addView(iv, lp);
					    	Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate);
					    	iv.startAnimation(anim);
						}
						onStart(uid);
						// The request runs on its own thread; the handler reports back on the UI
						// thread.
						new FollowThread(grp).start();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		}
	}
	
	public void onStart(long uid) {
	}
	
	public void onComplete(long uid) {
	}
	
	public void onError(long uid) {
	}	
	
	class FollowThread extends Thread{
		private int grp;
		FollowThread(int grp) {
			this.grp = grp;
		}
	    public void run() {
	    	String response = HttpAdapter.addFollow(context, uid, grp);
	    	try{
	    		JSONObject jsonObject = new JSONObject(response);	
	    		boolean result = jsonObject.getBoolean("result");
	    		if (result) {
	    			mHandler.sendEmptyMessage(3);
	    		} else {
	    			// A missing, zero or negative error code becomes 998 for Helper.getError, the
	    			// same code an unparsable response gets.
	    			int errcode = jsonObject.optInt("error", 0);
	    			if (errcode <= 0) {
	    				errcode = 998;
	    			}
	    			Message msg = new Message();
	    			msg.arg1 = errcode;
		    		msg.what = 4;
		    		mHandler.sendMessage(msg);
	    		}
	    	} catch (Exception e) {
	    		Message msg = new Message();
    			msg.arg1 = 998;
	    		msg.what = 4;
	    		mHandler.sendMessage(msg);
	    	}
	    }
	}	
	
	static class MyHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep the listener, and through it the Context,
		 * alive.
		 */
		WeakReference<OnFollowClickListener> listener;
		
		MyHandler(OnFollowClickListener l) {
			listener = new WeakReference<OnFollowClickListener>(l);
		}
		public void handleMessage(Message msg) {
			OnFollowClickListener target = listener.get();
			switch (msg.what) {
			case 4:
				if (target.btn != null) {
					target.btn.setEnabled(true);
					// The spinner added last by the dialog goes, so a retry adds only its own.
					target.btn.removeViewAt(target.btn.getChildCount() - 1);
				}
				target.onError(target.uid);
				Toast.makeText(target.context, Helper.getError(msg.arg1), Toast.LENGTH_LONG).show();
				break;
			case 3:
				if (target.btn != null) {
					// Success hides the whole button, spinner included, so no child view is
					// removed here.
					target.btn.setVisibility(View.GONE);
				}				
				target.onComplete(target.uid);
				Toast.makeText(target.context, "关注成功", Toast.LENGTH_LONG).show();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}	
}

/*
 * Turns custom link schemes in a WebView page into Activity launches or a follow request, and ties
 * a progress dialog to page loading. shouldOverrideUrlLoading splits the text after the scheme on
 * "/" into ids. It launches only when the ids parse and are positive, but returns true for every
 * custom scheme so the WebView never loads it. onPageStarted shows the spinner, and onPageFinished
 * or onReceivedError dismisses it. An error hides the WebView until the next finished page shows
 * it again, and pressing back on the spinner stops loading and calls the overridable onBackKey.
 */
package com.welnolin.android.eyotrip.widget;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welnolin.android.eyotrip.EyotripActivity;
import com.welnolin.android.eyotrip.S201;
import com.welnolin.android.eyotrip.S206;
import com.welnolin.android.eyotrip.S304;
import com.welnolin.android.eyotrip.S305;
import com.welnolin.android.eyotrip.data.UpdateHelper;

import java.net.URLDecoder;

public class MyWebViewClient extends WebViewClient {
	private Context context;

	private WebView mWebView = null;
	private ProgressDialog mSpinner = null;
	/**
	 * When false, the page callbacks neither show nor dismiss the spinner; the two-argument
	 * constructor sets it true.
	 */
	private boolean showProgress = true;

	private boolean imageShowPortrait = false;
	/**
	 * True from a follow request's onStart until its onComplete or onError; while set, further
	 * addfollow links are consumed without starting another request.
	 */
	private boolean followrun = false;

	public MyWebViewClient(Context Context, WebView webView) {
		context = Context;
		mWebView = webView;
		showProgress = true;
		initProgress();
	}

	public MyWebViewClient(Context Context, WebView webView, boolean progress) {
		context = Context;
		mWebView = webView;
		showProgress = progress;
		initProgress();
	}

	private void initProgress() {
		mSpinner = new AjaxProgressDialog(context);
		mSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the first event of a held back key is handled, and repeats return false.
				// The spinner is dismissed and loading stopped before onBackKey runs, so an
				// override sees a stopped page.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					try {
						mSpinner.dismiss();
						if (mWebView != null) {
							mWebView.stopLoading();
						}
					} catch (Exception e) {
					}
					onBackKey();

					handled = true;
				}
				return handled;
			}
		});
	}

	public void setShowProgress(boolean progress) {
		showProgress = progress;
	}

	/**
	 * press back,this method will be overridden
	 */
	public void onBackKey() {
	}

	/**
	 * Whether the image viewer shows the uploader's info.
	 */
	public void setImageShowPortrait(boolean b) {
		imageShowPortrait = b;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		if (url.startsWith("viewtrip://")) {
			String[] sargs = url.substring("viewtrip://".length()).split("/");
			if (sargs.length >= 2) {
				long uid = -1;
				long tid = -1;
				try {
					uid = Long.parseLong(sargs[0]);
					tid = Long.parseLong(sargs[1]);
				} catch (NumberFormatException nfe) {
					uid = -1;
				}
				if (uid > 0 && tid > 0) {
					Intent it = new Intent(context, S304.class);
					Bundle bd = new Bundle();
					bd.putLong("uid", uid);
					bd.putLong("tid", tid);
					it.putExtras(bd);
					context.startActivity(it);
				}
			}
			handled = true;
		} else if (url.startsWith("user://")) {
			String[] sargs = url.substring("user://".length()).split("/");
			Intent it = new Intent(context, S201.class);
			Bundle bd = new Bundle();
			if (sargs.length >= 1) {
				long uid = -1;
				String name = "";
				try {
					uid = Long.parseLong(sargs[0]);
					if (sargs.length >= 2) {
						name = sargs[1];
						if (!TextUtils.isEmpty(name)) {
							// The name is URL-decoded only when present; a name is dropped if the
							// uid fails to parse after it was read, since parsing stops at the
							// exception, or if it holds a malformed escape.
							try {
								name = URLDecoder.decode(name);
							} catch (IllegalArgumentException iae) {
								name = "";
							}
						}
					}
				} catch (NumberFormatException nfe) {
					uid = -1;
				}
				if (uid > 0) {
					bd.putLong("uid", uid);
				}
				if (!TextUtils.isEmpty(name)) {
					bd.putString("name", name);
				}
			}
			it.putExtras(bd);
			context.startActivity(it);
			handled = true;
		} else if (url.startsWith("viewimg://")) {
			String[] sargs = url.substring("viewimg://".length()).split("/");
			if (sargs.length >= 3) {

				long uid = -1;
				long aid = -1;
				long pid = -1;
				String iurl = "";
				String iext = "";

				try {
					uid = Long.parseLong(sargs[0]);
					aid = Long.parseLong(sargs[1]);
					pid = Long.parseLong(sargs[2]);
					if (sargs.length >= 5) {
						iurl = sargs[3];
						iext = sargs[4];
					}
				} catch (NumberFormatException nfe) {
					uid = -1;
					aid = -1;
					pid = -1;
				}
				if (uid > 0 && aid > 0 && pid > 0) {
					Intent it = new Intent(context, S305.class);
					Bundle bd = new Bundle();
					bd.putLong("uid", uid);
					bd.putLong("aid", aid);
					bd.putLong("pid", pid);
					// uinfo is put in both cases and follows setImageShowPortrait.
					if (imageShowPortrait) {
						bd.putBoolean("uinfo", true);
					} else {
						bd.putBoolean("uinfo", false);
					}
					// iurl is decoded only after the emptiness check, and both extras are added
					// together or not at all; an iurl with a malformed escape leaves both out.
					if (!TextUtils.isEmpty(iurl) && !TextUtils.isEmpty(iext)) {
						try {
							iurl = URLDecoder.decode(iurl);
						} catch (IllegalArgumentException iae) {
							iurl = "";
						}
						if (!TextUtils.isEmpty(iurl)) {
							bd.putString("iurl", iurl);
							bd.putString("iext", iext);
						}
					}
					it.putExtras(bd);
					context.startActivity(it);
				}
			}
			handled = true;
		} else if (url.startsWith("comment://")) {
			String[] sargs = url.substring("comment://".length()).split("/");
			if (sargs.length >= 2) {
				long pid = -1;
				int type = -1;
				long msgid = -1;

				try {
					pid = Long.parseLong(sargs[0]);
					type = Integer.parseInt(sargs[1]);
					if (sargs.length >= 3) {
						msgid = Long.parseLong(sargs[2]);
					}
				} catch (NumberFormatException nfe) {
					pid = -1;
					type = -1;
				}
				if (context instanceof S206) {
					if (msgid > 0) {
						((S206) context).startReply(msgid);
					}
				} else {
					if (pid > 0 && type > 0) {
						Intent it = new Intent(context, S206.class);
						Bundle bd = new Bundle();
						bd.putLong("pid", pid);
						bd.putInt("type", type);
						if (msgid > 0) {
							bd.putLong("msgid", msgid);
						}
						it.putExtras(bd);
						context.startActivity(it);
					}
				}
			}
			handled = true;
		} else if (url.startsWith("addfollow://")) {
			if (!followrun) {
				String[] sargs = url.substring("addfollow://".length()).split("/");
				if (sargs.length >= 1) {
					// A non-numeric uid gives -1, for which the listener does nothing.
					long uid = -1;
					try {
						uid = Long.parseLong(sargs[0]);
					} catch (NumberFormatException nfe) {
					}
					OnFollowClickListener listener = new OnFollowClickListener(context, uid) {
						@Override
						public void onStart(long uid) {
							// Each callback passes the uid to a page function by loading a
							// javascript: URL before updating followrun.
							mWebView.loadUrl("javascript:addFollowStart(" + uid + ");");
							followrun = true;
						}

						@Override
						public void onComplete(long uid) {
							mWebView.loadUrl("javascript:addFollowComplete(" + uid + ");");
							followrun = false;
						}

						@Override
						public void onError(long uid) {
							mWebView.loadUrl("javascript:addFollowError(" + uid + ");");
							followrun = false;
						}
					};
					// The listener is run directly with a null View instead of being attached to a
					// view.
					listener.onClick(null);
				}
			}
			handled = true;
		} else {
			if (!url.startsWith("http") && !url.startsWith("ftp") && !url.startsWith("javascript")) {
				if (context instanceof EyotripActivity) {
					new UpdateHelper((EyotripActivity) context).check();
				}
			}
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (showProgress) {
			try {
				if (mSpinner.isShowing()) {
					mSpinner.dismiss();
				}
			} catch (Exception e) {
			}
		}
		// The WebView stays gone until a later onPageFinished makes it visible; the toast shows
		// the error description from the WebView.
		view.setVisibility(View.GONE);
		Toast.makeText(context, description, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (showProgress) {
			mSpinner.show();
		}
	}

	@TargetApi(8)
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
		// Default handling cancels the load on certificate errors.
		super.onReceivedSslError(view, handler, err);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Visibility is restored first, which undoes the hide from onReceivedError, and then the
		// spinner is dismissed.
		view.setVisibility(View.VISIBLE);
		super.onPageFinished(view, url);

		if (showProgress) {
			try {
				if (mSpinner.isShowing()) {
					mSpinner.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}
}

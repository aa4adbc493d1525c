/*
 * load shows the comment page for pid and type; send posts the trimmed input on a worker thread
 * through HttpAdapter.addComment, passing msgid so a positive value makes it a reply. MyHandler
 * gets the outcome on the main thread, re-enables sending and, on success, clears the input,
 * leaves reply mode and reloads the page; on failure it shows Helper.getError for the code and
 * keeps the text. running and the disabled send button keep one post in flight at a time.
 */
package com.welnolin.android.eyotrip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.widget.MyWebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The comments of a photo (type 1) or a trip (type 2) as the site's page, with the input bar to
 * post a comment, or a reply to one message (msgid) once startReply was called.
 */
@SuppressLint("SetJavaScriptEnabled")
public class S206 extends EyotripActivity {
	private WebView mWebView;
	/**
	 * Default -1 when the extras carry no pid; it goes into the page URL unchanged.
	 */
	private long pid = -1;
	private int type = 1;
	/**
	 * 0 posts a plain comment, a positive id a reply to that message.
	 */
	private long msgid = 0;
	private boolean running = false;

	private Handler handler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s206);

		Bundle bundle = getIntent().getExtras();
		pid = bundle.getLong("pid", -1);
		type = bundle.getInt("type", 1);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnReply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// btnReply leaves reply mode: the next post is a plain comment again.
				msgid = 0;
				findViewById(R.id.layoutReply).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		mWebView = (WebView) findViewById(R.id.webView01);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient(this, mWebView));
		load();

		long m = bundle.getLong("msgid", 0);
		// A positive msgid in the extras opens the screen ready to reply.
		if (m > 0) {
			startReply(m);
		}
	}

	private void load() {
		if (Helper.isNetworkAvailable(this)) {
			mWebView.loadUrl(HttpAdapter.getPageUrl(this, "/m/comments?pid=" + pid + "&type=" + type));
		} else {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The next post answers the message msgid; the reply bar shows until it is sent or cancelled.
	 */
	public void startReply(long msgid) {
		this.msgid = msgid;
		findViewById(R.id.layoutReply).setVisibility(View.VISIBLE);
		TextView txtReply = (TextView) findViewById(R.id.txtReply);
		txtReply.setText("回复评论");
		EditText editComment = (EditText) findViewById(R.id.editComment);
		editComment.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editComment, 0);
	}

	private void send() {
		if (running) {
			return;
		}
		// With no stored user id (0 or less) send opens the login screen and keeps the typed text.
		if (getSharedPreferences("user", MODE_PRIVATE).getLong("id", 0) <= 0) {
			Intent intent = new Intent(S206.this, S040.class);
			startActivity(intent);
			return;
		}
		EditText editComment = (EditText) findViewById(R.id.editComment);
		final String text = editComment.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		// Checked after the text, so an empty comment is reported even offline.
		if (!Helper.isNetworkAvailable(this)) {
			Toast.makeText(this, "当前网络不稳定，请检查网络连接状态。", Toast.LENGTH_LONG).show();
			return;
		}
		running = true;
		findViewById(R.id.buttonSend).setEnabled(false);
		// m fixes the target at send time, so cancelling the reply while the request runs does not
		// change what is posted.
		final long m = msgid;
		new Thread() {
			@Override
			public void run() {
				String r = HttpAdapter.addComment(S206.this, pid, type, m, text);
				// Every failure path overwrites 999, so it reaches the handler only with success,
				// where arg1 is not read.
				int errcode = 999;
				boolean result = false;
				try {
					JSONObject jsonObject = new JSONObject(r);
					result = jsonObject.getBoolean("result");
					if (!result) {
						errcode = jsonObject.getInt("error");
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
					errcode = 998;
				}
				Message msg = new Message();
				msg.what = result ? 1 : 2;
				msg.arg1 = errcode;
				handler.sendMessage(msg);
			}
		}.start();
	}

	static class MyHandler extends Handler {
		WeakReference<S206> mActivity;

		MyHandler(S206 activity) {
			mActivity = new WeakReference<S206>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			S206 theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Both outcomes end the request and re-enable the send button.
			theActivity.running = false;
			theActivity.findViewById(R.id.buttonSend).setEnabled(true);
			if (msg.what == 1) {
				// The wording follows msgid as it is now, which btnReply may have reset during the
				// request.
				Toast.makeText(theActivity, theActivity.msgid > 0 ? "回复成功" : "评论成功", Toast.LENGTH_SHORT).show();
				EditText editComment = (EditText) theActivity.findViewById(R.id.editComment);
				editComment.setText("");
				theActivity.msgid = 0;
				theActivity.findViewById(R.id.layoutReply).setVisibility(View.GONE);
				// Reloading shows the new comment; on failure the text stays for another try.
				theActivity.load();
			} else {
				Toast.makeText(theActivity, Helper.getError(msg.arg1), Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * onCreate reads the trip's stored companions once into friends, which both ticks rows and stops a
 * duplicate pick, then opens tab 1. showTab empties the list at once and refills all: straight
 * from the contacts provider for tab 3, or for tabs 1 and 2 from a worker thread or Weibo callback
 * that reports through sendList to MyHandler on the main thread. filter copies the entries of all
 * whose name holds the search text into shown, which ItemAdapter and row clicks read. pick hands
 * contacts to S016 and otherwise stores the companion on a worker thread, after which message 3
 * ends the screen with RESULT_OK.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a companion for trip tid: tab 1 the people the user follows on the site (type 2), tab 2 the
 * Weibo friends (type 3, only while Weibo is bound), tab 3 the phone's contacts (type 1, confirmed
 * in S016). A picked site or Weibo user is stored at once with the remote id; RESULT_OK tells S000
 * to reload its companions.
 */
public class S015 extends EyotripActivity {
	/**
	 * Index i belongs to tab i + 1; showTab marks TABS[t - 1] as current.
	 */
	private static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3 };
	private long tid;
	/**
	 * The tab shown now; MyHandler drops lists and errors for any other tab, so a slow reply for a
	 * tab already left never replaces the current one.
	 */
	private int tab = 0;
	/**
	 * Set by pick before its store thread starts and cleared only by message 3, so taps in between
	 * are ignored.
	 */
	private boolean running = false;
	/**
	 * all is the whole list of the current tab and shown its filtered part; row positions index
	 * shown, so all only reaches the screen through filter.
	 */
	private ArrayList<Item> all = new ArrayList<Item>();
	private ArrayList<Item> shown = new ArrayList<Item>();
	private ArrayList<DBAdapter.FriendData> friends;
	private ItemAdapter adapter;

	/**
	 * Built while the activity is created on the main thread, so its messages run there, where
	 * views may be touched.
	 */
	private Handler handler = new MyHandler(this);

	/**
	 * One entry of a tab; rid is the site uid, the Weibo uid or the contact id.
	 */
	static class Item {
		int type;
		String rid;
		String name;
		/**
		 * Image URL from the server, empty when absent; contacts leave it null, which pick treats
		 * like empty.
		 */
		String portrait;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s015);

		// The starting intent must carry extras; a missing tid reads as 0.
		tid = getIntent().getExtras().getLong("tid", 0);
		DBAdapter dba = new DBAdapter(getApplicationContext());
		dba.openRead();
		friends = dba.getFriendList(tid);
		dba.close();

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageView btnAddf = (ImageView) findViewById(R.id.buttonAddf);
		btnAddf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(S015.this, S016.class);
				intent.putExtra("tid", tid);
				// Request 160 is also used for contacts in pick, and onActivityResult handles both
				// alike.
				startActivityForResult(intent, 160);
			}
		});

		for (int i = 0; i < TABS.length; i++) {
			// A final copy per loop pass, so each listener opens its own tab, 1 to 3.
			final int t = i + 1;
			findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(t);
				}
			});
		}
		// Without a usable token tab 2 is hidden; showTab(2) would then load nothing.
		if (getWeiboToken() == null) {
			findViewById(R.id.tab2).setVisibility(View.GONE);
		}

		final EditText editSearch = (EditText) findViewById(R.id.editSearch);
		editSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the search and done actions; other actions keep the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					filter();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filter();
			}
		});

		adapter = new ItemAdapter();
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts in shown, the filtered list, not in all.
				pick(shown.get(position));
			}
		});

		showTab(1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful S016, from the add button or a contact pick, becomes this screen's result
		// as well, and the screen closes.
		if (requestCode == 160 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The stored Weibo token (decrypted unless "nocrypt"), or null when Weibo is not bound.
	 */
	private String getWeiboToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences wprefs = getSharedPreferences("weibo", MODE_PRIVATE);
		String token = wprefs.getString("token", "");
		// All three are needed: the sinaweibo switch on, a stored Weibo uid and a non-empty token.
		if (!prefs.getBoolean("sinaweibo", false) || TextUtils.isEmpty(wprefs.getString("uid", "")) || TextUtils.isEmpty(token)) {
			return null;
		}
		if (!wprefs.getBoolean("nocrypt", false)) {
			try {
				// A token that fails to decrypt counts as unbound, so tab 2 behaves as if Weibo
				// were off.
				token = Helper.decrypt(token);
			} catch (Exception e) {
				return null;
			}
		}
		return token;
	}

	private void showTab(final int t) {
		// Set before any load so MyHandler can match replies against it.
		tab = t;
		for (int i = 0; i < TABS.length; i++) {
			// White marks the current tab, light grey the others.
			findViewById(TABS[i]).setBackgroundColor(i == t - 1 ? 0xFFFFFFFF : 0xFFF2F2F2);
		}
		all = new ArrayList<Item>();
		// Emptying all and filtering at once clears the previous tab's rows while the new list
		// loads.
		filter();
		View nonet = findViewById(R.id.layoutNonet);
		nonet.setVisibility(View.GONE);
		// Contacts are read on the main thread and need no network.
		if (t == 3) {
			all = loadContacts();
			filter();
		} else if (!Helper.isNetworkAvailable(this)) {
			nonet.setVisibility(View.VISIBLE);
		} else if (t == 1) {
			new Thread() {
				@Override
				public void run() {
					// Expected JSON: result true with a list of objects holding uid, name and an
					// optional portrait, or result false with error.
					String r = HttpAdapter.getFollowList(S015.this);
					ArrayList<Item> l = new ArrayList<Item>();
					int errcode = 0;
					try {
						JSONObject jsonObject = new JSONObject(r);
						if (jsonObject.getBoolean("result")) {
							JSONArray ja = jsonObject.getJSONArray("list");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject o = ja.getJSONObject(i);
								Item it = new Item();
								it.type = 2;
								it.rid = String.valueOf(o.getLong("uid"));
								it.name = o.getString("name");
								it.portrait = o.optString("portrait", "");
								l.add(it);
							}
						} else {
							// The server's code goes through sendList to Helper.getError for the
							// toast.
							errcode = jsonObject.getInt("error");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse failure, a non-JSON reply or a missing field becomes 998; a
						// non-zero code makes sendList send what 2, so rows parsed before the
						// failure are dropped.
						errcode = 998;
					}
					sendList(t, l, errcode);
				}
			}.start();
		} else {
			String token = getWeiboToken();
			// Not empty whenever token is non-null, because getWeiboToken returns a token only
			// when a uid is stored.
			String wuid = getSharedPreferences("weibo", MODE_PRIVATE).getString("uid", "");
			if (token != null) {
				Oauth2AccessToken accessToken = new Oauth2AccessToken();
				accessToken.setToken(token);
				// A single request: no further pages are asked for, so only the users in this one
				// reply are listed.
				new FriendshipsAPI(accessToken).friends(Long.parseLong(wuid), 200, 0, true, new RequestListener() {
					public void onComplete(String response) {
						ArrayList<Item> l = new ArrayList<Item>();
						int errcode = 0;
						try {
							// Each user gives id, screen_name and an optional profile_image_url.
							JSONArray ja = new JSONObject(response).getJSONArray("users");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject o = ja.getJSONObject(i);
								Item it = new Item();
								it.type = 3;
								it.rid = String.valueOf(o.getLong("id"));
								it.name = o.getString("screen_name");
								it.portrait = o.optString("profile_image_url", "");
								l.add(it);
							}
						} catch (Exception e) {
							errcode = 998;
						}
						sendList(t, l, errcode);
					}

					public void onIOException(IOException e) {
						// Failures send no list; what 2 never reads obj.
						sendList(t, null, 998);
					}

					public void onError(WeiboException e) {
						sendList(t, null, 998);
					}
				});
			}
		}
	}

	private void sendList(int t, ArrayList<Item> l, int errcode) {
		Message msg = new Message();
		// what 1 for success, 2 for an error; arg1 carries the tab so MyHandler can drop a reply
		// for a tab no longer shown.
		msg.what = (errcode == 0) ? 1 : 2;
		msg.arg1 = t;
		msg.arg2 = errcode;
		msg.obj = l;
		handler.sendMessage(msg);
	}

	private ArrayList<Item> loadContacts() {
		ArrayList<Item> l = new ArrayList<Item>();
		Cursor c = null;
		try {
			// Only id and display name, sorted by name.
			c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null,
					ContactsContract.Contacts.DISPLAY_NAME);
			while (c != null && c.moveToNext()) {
				// Contacts without a display name are skipped, since filter calls toLowerCase on
				// every name and would fail on null.
				if (!TextUtils.isEmpty(c.getString(1))) {
					Item it = new Item();
					it.type = 1;
					it.rid = c.getString(0);
					it.name = c.getString(1);
					l.add(it);
				}
			}
		} catch (Exception e) {
			// A failing query returns the contacts read before it, possibly none.
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return l;
	}

	/**
	 * The first value of column for the contact id, or null.
	 */
	private String queryContact(Uri uri, String column, String idColumn, String id) {
		String v = null;
		Cursor c = null;
		try {
			// The id is bound through the ? placeholder; with no sort order, a contact with
			// several emails or numbers yields whichever row comes first.
			c = getContentResolver().query(uri, new String[] { column }, idColumn + " = ?", new String[] { id }, null);
			if (c != null && c.moveToFirst()) {
				v = c.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return v;
	}

	private void filter() {
		// A trimmed, lower-cased substring match: "li" keeps "Li Lei" and "Julia"; an empty query
		// keeps every entry.
		String q = ((EditText) findViewById(R.id.editSearch)).getText().toString().trim().toLowerCase();
		shown = new ArrayList<Item>();
		for (Item it : all) {
			if (q.length() == 0 || it.name.toLowerCase().indexOf(q) >= 0) {
				shown.add(it);
			}
		}
		// ItemAdapter reads the shown field on each call, so notifying after the swap is enough.
		adapter.notifyDataSetChanged();
	}

	private boolean isFriend(Item it) {
		for (DBAdapter.FriendData fd : friends) {
			if (fd.type == it.type) {
				// Site users match on rid1, Weibo users on rid2, contacts on their name; e.g. a
				// Weibo item with rid "123" matches a stored row of type 3 whose rid2 is "123".
				String id = (it.type == 2) ? fd.rid1 : (it.type == 3 ? fd.rid2 : fd.name);
				if ((it.type == 1 ? it.name : it.rid).equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	private void pick(final Item it) {
		if (running) {
			return;
		}
		// A stored companion is never added twice; the toast names the person.
		if (isFriend(it)) {
			Toast.makeText(this, it.name + "已经是同行者了", Toast.LENGTH_SHORT).show();
			return;
		}
		// Contacts are not stored here: the name with the contact's first email and phone go to
		// S016 to be confirmed, and its answer arrives in onActivityResult.
		if (it.type == 1) {
			Intent intent = new Intent(S015.this, S016.class);
			Bundle bundle = new Bundle();
			bundle.putLong("tid", tid);
			bundle.putInt("type", 1);
			bundle.putString("name", it.name);
			bundle.putString("email", queryContact(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID, it.rid));
			bundle.putString("phone", queryContact(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, it.rid));
			intent.putExtras(bundle);
			startActivityForResult(intent, 160);
			return;
		}
		running = true;
		new Thread() {
			@Override
			public void run() {
				// The portrait is kept beside the trip, where FriendAdapter and the upload look for it.
				String portrait = null;
				String dir = FileAdapter.getPortraitPath(tid);
				if (!TextUtils.isEmpty(it.portrait) && !TextUtils.isEmpty(dir)) {
					// File name: current milliseconds, "n", then four random lower-case letters,
					// e.g. 1234 and "qxkz" give "1234nqxkz".
					String fn = System.currentTimeMillis() + "n";
					for (int i = 0; i < 4; i++) {
						// Math.random() * 26 lies in [0, 26), so adding 'a' and casting gives 'a'
						// to 'z'.
						fn += String.valueOf((char) (Math.random() * 26 + 'a'));
					}
					// The name is kept only if the download succeeds; otherwise the companion is
					// stored without a portrait.
					if (HttpAdapter.downloadBitmap(S015.this, it.portrait, dir + fn, true)) {
						portrait = fn;
					}
				}
				DBAdapter dba = new DBAdapter(getApplicationContext());
				dba.open();
				// The site uid fills the rid1 slot for type 2 and the Weibo uid the rid2 slot for
				// type 3, the same slots isFriend compares.
				dba.addFriend(tid, it.type, it.name, portrait, null, null, it.type == 2 ? it.rid : null, it.type == 3 ? it.rid : null);
				dba.close();
				// Back on the main thread, message 3 clears running and closes with RESULT_OK.
				handler.sendEmptyMessage(3);
			}
		}.start();
	}

	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused, so every field below is set anew for each item.
				convertView = LayoutInflater.from(S015.this).inflate(R.layout.s015_item, null);
			}
			Item it = shown.get(position);
			((TextView) convertView.findViewById(R.id.textName)).setText(it.name);
			// The site badge marks type 2, the Weibo badge type 3, contacts show neither; the
			// checkbox below is ticked when the entry is already a companion.
			convertView.findViewById(R.id.imageEyo).setVisibility(it.type == 2 ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.imageWb).setVisibility(it.type == 3 ? View.VISIBLE : View.GONE);
			((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(isFriend(it));
			return convertView;
		}
	}

	/**
	 * what 1: a tab's list arrived (arg1 the tab, obj the list); 2: it failed (arg2 the error);
	 * 3: the picked companion is stored.
	 */
	static class MyHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep a closed screen alive; a cleared
		 * reference drops the message.
		 */
		WeakReference<S015> mActivity;

		MyHandler(S015 activity) {
			mActivity = new WeakReference<S015>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			S015 theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// Only a list for the tab now shown is applied; late replies for another tab are
				// dropped.
				if (msg.arg1 == theActivity.tab) {
					theActivity.all = (ArrayList<Item>) msg.obj;
					theActivity.filter();
				}
				break;
			case 2:
				if (msg.arg1 == theActivity.tab) {
					Toast.makeText(theActivity, Helper.getError(msg.arg2), Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				// Handled whatever tab is shown, since it follows a pick.
				theActivity.running = false;
				theActivity.setResult(RESULT_OK);
				theActivity.finish();
				break;
			}
		}
	}
}

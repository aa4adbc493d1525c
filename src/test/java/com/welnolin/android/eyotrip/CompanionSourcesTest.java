/*
 * Drives S015 and S016 in Robolectric with a test contacts provider, MediaStand and the static
 * FriendshipsAPI.friends list. The Weibo tab stays hidden until the sinaweibo preference and the
 * weibo prefs exist, and then it lists two friends. A search narrows them, and the pick is read
 * back from the database. The contacts tab reads the Contacts provider, and a missing network
 * shows layoutNonet only on the site tab. In the portrait flow the test answers S016's gallery,
 * camera and crop requests itself, with JPEGs written by jpeg.
 */
package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.weibo.sdk.android.api.FriendshipsAPI;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** S015's Weibo and phone-contact tabs, its search box and its offline state. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionSourcesTest extends AppTestBase {
	/** The phone's contacts: 老李 (id 5) with an e-mail and a phone number, and 小王 (id 6). */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers two kinds of query. The contacts list gets two rows of id and name. A
		 * per-contact data query gets a row only for contact "5": the Email URI yields the
		 * address, and any other URI the phone number. Contact "6" gets an empty cursor, so 小王 has
		 * neither.
		 */
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			// The cursor's columns are the caller's projection, so each row needs one value per
			// projected column: two for the list, one for a data query.
			MatrixCursor c = new MatrixCursor(p);
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				c.addRow(new Object[] { "5", "老李" });
				c.addRow(new Object[] { "6", "小王" });
			} else if ("5".equals(args[0]))
				c.addRow(new Object[] { uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? "li@x.cn" : "13800000000" });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private S015 open(int tab) {
		// Each call makes a new trip titled 海边 and a new S015, so two calls in one test work on
		// different trips; callers read the trip id back from the activity's intent.
		S015 s = Robolectric.buildActivity(S015.class, new Intent(ctx, S015.class).putExtra("tid", trip("海边"))).setup().get();
		s.findViewById(tab).performClick();
		return s;
	}

	@Test
	public void weiboFriendFoundBySearchIsStoredWithItsWeiboUid() throws Exception {
		S015 unbound = open(R.id.tab1);
		// This S015 is opened before any Weibo prefs exist, and its Weibo tab is hidden.
		assertEquals(View.GONE, unbound.findViewById(R.id.tab2).getVisibility());
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sinaweibo", true).commit();
		// With the sinaweibo switch on, a stored uid and an encrypted token, the next S015 is
		// expected to show and fill its Weibo tab.
		ctx.getSharedPreferences("weibo", 0).edit().putString("uid", "42").putString("token", new String(Helper.encrypt("tok"))).commit();
		// FriendshipsAPI.friends is static, so it outlives the test; it is cleared before filling
		// and again after use so that no other test sees these two friends.
		FriendshipsAPI.friends.clear();
		FriendshipsAPI.friends.add(new JSONObject().put("id", 1001L).put("screen_name", "Wang").put("profile_image_url", ""));
		FriendshipsAPI.friends.add(new JSONObject().put("id", 1002L).put("screen_name", "Zhao").put("profile_image_url", ""));
		final S015 s = open(R.id.tab2);
		final ListView list = (ListView) s.findViewById(R.id.list);
		// The list fills off the main thread, and waitFor runs the main looper until both friends
		// are in the adapter.
		waitFor(() -> list.getAdapter().getCount() == 2);
		type(s, R.id.editSearch, "zha");
		s.findViewById(R.id.buttonSearch).performClick();
		// Of Wang and Zhao, only Zhao matches "zha", so the search ignores the capital Z.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		waitFor(() -> s.isFinishing());
		FriendshipsAPI.friends.clear();
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		DBAdapter.FriendData fd = dba.getFriendList(s.getIntent().getLongExtra("tid", 0)).get(0);
		dba.close();
		// Type 3 marks a Weibo friend here, and rid2 holds Zhao's Weibo id 1002.
		assertEquals("3 Zhao 1002", fd.type + " " + fd.name + " " + fd.rid2);
	}

	@Test
	public void phoneContactOpensS016Filled() throws Exception {
		// Registering under the contacts authority makes S015's third tab query the Contacts class
		// above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		S015 s = open(R.id.tab3);
		ListView list = (ListView) s.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(S016.class.getName(), i.getComponent().getClassName());
		// Row 0 is 老李 (id 5), so both data queries return a value and S016 gets type 1 with the
		// name, email and phone.
		assertEquals("1 老李 li@x.cn 13800000000", i.getIntExtra("type", 0) + " " + i.getStringExtra("name") + " " + i.getStringExtra("email") + " " + i.getStringExtra("phone"));
	}

	@Test
	public void offlineSiteTabShowsNoNetwork() throws Exception {
		// With no active network, the site tab shows layoutNonet; switching to the contacts tab
		// hides it again.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		S015 s = open(R.id.tab1);
		assertEquals(View.VISIBLE, s.findViewById(R.id.layoutNonet).getVisibility());
		s.findViewById(R.id.tab3).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.layoutNonet).getVisibility());
	}

	/** S016's portrait: a gallery pick and then a camera shot pass the crop (997); the last one is stored with the companion. */
	@Test
	public void portraitFromGalleryThenCameraIsCroppedAndStored() throws Exception {
		// A camera request needs the media store's call to succeed, and Robolectric provides none,
		// so MediaStand answers with an empty Bundle.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		long tid = trip("海边");
		S016 s = Robolectric.buildActivity(S016.class, new Intent(ctx, S016.class).putExtra("tid", tid)).setup().get();
		ShadowActivity.IntentForResult r = choose(s, 1, 998);
		// A gallery pick returns only a content URI, and S016 is expected to pass it straight on
		// to a crop request.
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		String first = crop(s);
		r = choose(s, 0, 999);
		// The camera's target, the one file S016 made in the cache folder.
		String shot = new File(FileAdapter.getCachePath()).listFiles()[0].getPath();
		// The test plays the camera: it writes the image into the file S016 prepared, then reports
		// RESULT_OK with no data, as a camera does when it writes to a given target.
		jpeg(shot, 200, 150);
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, null);
		String second = crop(s);
		// After the second crop, neither the camera file nor the first cropped file is left, so
		// only the latest portrait stays on the card.
		assertFalse(new File(shot).exists() || new File(first).exists());
		type(s, R.id.editName, "老李");
		s.findViewById(R.id.buttonSave).performClick();
		DBAdapter dba = new DBAdapter(ctx);
		dba.openRead();
		// The companion row stores only the file name of the second crop, not its full path.
		assertEquals(new File(second).getName(), dba.getFriendList(tid).get(0).portrait);
		dba.close();
	}

	/** Taps S016's portrait button and item which of its dialog; returns the request it starts. */
	private ShadowActivity.IntentForResult choose(S016 s, int which, int code) {
		// The which argument is the dialog's item index; the test expects index 1 to give request
		// 998 and index 0 to give 999.
		s.findViewById(R.id.buttonPor).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return r;
	}

	/** Answers S016's crop request with a cropped JPEG; returns its path. */
	private String crop(S016 s) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(997, r.requestCode);
		// S016 names the crop's output file in the "output" extra; the test writes a 120×120 JPEG
		// there, so S016 must find the result at its own path and not in the reply.
		String path = r.intent.<Uri>getParcelableExtra("output").getPath();
		jpeg(path, 120, 120);
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, null);
		return path;
	}
}

package com.welnolin.android.eyotrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.welnolin.android.eyotrip.data.HttpAdapter;
import com.welnolin.android.eyotrip.data.UploadService;
import com.welnolin.android.eyotrip.stubserver.SiteServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The settings screen S008: switches and lists, the portrait, login from a logged-out screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest extends AppTestBase {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	private final SharedPreferences user = ctx.getSharedPreferences("user", 0);

	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void wifiOnlySwitchLetsUploadServicePublishOverMobileData() throws Exception {
		long uid = login("a@trip.example", "阿游").getLong("uid");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.CONNECTED));
		DBAdapter dba = new DBAdapter(ctx);
		dba.open();
		DBAdapter.TripData td = dba.getTrip(trip("草原"));
		dba.close();
		td.av = 1;
		HttpAdapter.uploadStartSub(ctx, td, 0);
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(null, ReflectionHelpers.getField(service, "uploadThread"));

		S008 s = Robolectric.buildActivity(S008.class).setup().get();
		assertEquals(R.drawable.check_a, icon(s, R.id.chkWifionly));
		s.findViewById(R.id.btnWifionly).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("wifi_only", true));
		assertEquals(R.drawable.check_n, icon(s, R.id.chkWifionly));
		waitFor(() -> SiteServer.tripsOf(uid).length() == 1);

		// back on: no confirmation, and the service stops uploading over mobile data
		s.findViewById(R.id.btnWifionly).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.getBoolean("wifi_only", false));
		assertEquals(R.drawable.check_a, icon(s, R.id.chkWifionly));
		assertFalse((Boolean) ReflectionHelpers.getField(service, "canupload"));
	}

	@Test
	public void qualityRemindersBackupTipsAndAbout() {
		S008 s = Robolectric.buildActivity(S008.class).setup().get();
		s.findViewById(R.id.btnUpq).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(s.getResources().getStringArray(R.array.upq_value)[0], prefs.getString("upq", null));
		assertEquals("上传图片质量：" + s.getResources().getStringArray(R.array.upq_short)[0],
				((TextView) s.findViewById(R.id.textUpq)).getText().toString());

		String[] keys = { "alarmCmt", "alarmFan", "alarmAct", "backup_photo" };
		int[][] ids = { { R.id.btnAlarmCmt, R.id.chkAlarmCmt }, { R.id.btnAlarmFan, R.id.chkAlarmFan },
				{ R.id.btnAlarmAct, R.id.chkAlarmAct }, { R.id.btnBackup, R.id.chkBackup } };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(R.drawable.check_a, icon(s, ids[i][1]));
			s.findViewById(ids[i][0]).performClick();
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
			assertEquals(R.drawable.check_n, icon(s, ids[i][1]));
			s.findViewById(ids[i][0]).performClick();
			assertTrue(keys[i], prefs.getBoolean(keys[i], false));
			assertEquals(R.drawable.check_a, icon(s, ids[i][1]));
		}

		ViewGroup root = (ViewGroup) s.getWindow().getDecorView();
		int before = root.getChildCount();
		s.findViewById(R.id.btnTip).performClick();
		assertEquals(before + 1, root.getChildCount());
		s.findViewById(R.id.btnPower).performClick();
		assertEquals(s.getText(R.string.powertip).toString(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		s.findViewById(R.id.btnAbout).performClick();
		assertEquals(S044.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** S008's crop request (997) for a picture. */
	private static IntentForResult crop(S008 s) {
		IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(997, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		return crop;
	}

	private static byte[] get(String url) throws Exception {
		InputStream is = new URL(url).openStream();
		byte[] b = is.readAllBytes();
		is.close();
		return b;
	}

	@Test
	public void portraitFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
		long uid = login("a@trip.example", "阿游").getLong("uid");
		Robolectric.setupContentProvider(NotesPhotosTest.MediaStand.class, MediaStore.AUTHORITY);
		S008 s = Robolectric.buildActivity(S008.class).setup().get();
		assertEquals(View.GONE, s.findViewById(R.id.imagePortrait).getVisibility());
		s.findViewById(R.id.btnPortrait).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 手机相册
		IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(998, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = crop(s);
		assertEquals(picked, crop.intent.getData());
		Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(() -> "头像设置成功".equals(ShadowToast.getTextOfLatestToast()));

		String cache = FileAdapter.getCachePath(), large = user.getString("portrait_l", "");
		assertTrue(large, large.startsWith(uid + "_"));
		assertTrue(new File(cache + user.getString("portrait_s", "")).exists());
		assertArrayEquals(Files.readAllBytes(new File(cache + large).toPath()),
				get(System.getProperty("eyotrip.server") + "/portrait/" + large));
		assertEquals(View.VISIBLE, s.findViewById(R.id.imagePortrait).getVisibility());

		// The camera writes to a file of the cache that is cropped and then removed.
		s.findViewById(R.id.btnPortrait).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相机拍摄
		IntentForResult camera = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(999, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(s).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop = crop(s);
		String shot = crop.intent.getData().getPath();
		assertTrue(shot, shot.startsWith(cache));
		jpeg(shot, 200, 200);
		// a crop that brings back no picture reports the error and frees the screen
		shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
		waitFor(() -> Helper.getError(998).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(shot).exists());
		assertEquals(large, user.getString("portrait_l", ""));
		s.findViewById(R.id.buttonBack).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void loginFromLoggedOutSettingsShowsTheAccount() throws Exception {
		S008 s = Robolectric.buildActivity(S008.class).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.catAccount2).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.catAccount).getVisibility());
		s.findViewById(R.id.btnLogin).performClick();
		IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(400, r.requestCode);
		assertEquals(S040.class.getName(), r.intent.getComponent().getClassName());
		login("a@trip.example", "阿游");
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, s.findViewById(R.id.catAccount2).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.catAccount).getVisibility());
		assertEquals("帐号：阿游", ((TextView) s.findViewById(R.id.textAccount)).getText().toString());
	}
}

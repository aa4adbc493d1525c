package com.welnolin.android.eyotrip.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.S000;
import com.welnolin.android.eyotrip.S001;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Helper {

	// 16 bytes, AES-128
	private static final byte[] KEY = "eyotrip.welnolin".getBytes();

	/* Network */

	private static NetworkInfo getActiveNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return null;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return null;
		return info;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		return getActiveNetwork(ctx) != null;
	}

	public static boolean isWifi(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * A slow mobile network (GPRS/EDGE/CDMA/1xRTT/iDEN).
	 */
	public static boolean is2G(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE)
			return false;
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return true;
		}
		return false;
	}

	/**
	 * 1 = wifi, 0 = mobile network, -1 = no network.
	 */
	public static int getAvailableNetwork(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		if (info == null)
			return -1;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 0;
		return -1;
	}

	/* Account and settings */

	public static String getLoginName(Context ctx) {
		SharedPreferences myPreferences = ctx.getSharedPreferences("user", Context.MODE_PRIVATE);
		return myPreferences.getString("name", "");
	}

	public static boolean isAutoSync(Context ctx) {
		SharedPreferences myPreferences = ctx.getSharedPreferences("logger", Context.MODE_PRIVATE);
		return myPreferences.getBoolean("autoSync", false);
	}

	/**
	 * Back to the footprint: S000 while a trip runs, else the home screen S001.
	 */
	public static void transToFootprint(Activity activity) {
		DBAdapter dba = new DBAdapter(activity.getApplicationContext());
		dba.openRead();
		DBAdapter.TripData td = dba.getTripRecent();
		dba.close();

		Intent intent;
		if (td != null && td.run != 0) {
			intent = new Intent(activity, S000.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			intent = new Intent(activity, S001.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		activity.startActivity(intent);
		activity.finish();
	}

	/* Text */

	/**
	 * Weibo length: a full-width character counts 1, a half-width one 1/2, rounded up.
	 */
	public static int getQuanJiaoNum(CharSequence s) {
		if (s == null)
			return 0;
		int half = 0;
		for (int i = 0; i < s.length(); i++) {
			half += (s.charAt(i) < 128) ? 1 : 2;
		}
		return (half + 1) / 2;
	}

	public static String cutQuanJiaoString(String s, int max) {
		if (s == null)
			return null;
		int half = 0;
		int i = 0;
		for (; i < s.length(); i++) {
			half += (s.charAt(i) < 128) ? 1 : 2;
			if (half > max * 2)
				break;
		}
		// A surrogate pair is not split.
		if (i < s.length() && i > 0 && Character.isHighSurrogate(s.charAt(i - 1)))
			i--;
		return s.substring(0, i);
	}

	public static String secondToString(long sec) {
		if (sec < 60)
			return sec + "秒";
		if (sec < 3600)
			return (sec / 60) + "分" + (sec % 60) + "秒";
		if (sec < 86400)
			return (sec / 3600) + "小时" + (sec % 3600 / 60) + "分";
		return (sec / 86400) + "天" + (sec % 86400 / 3600) + "小时";
	}

	private static String degreeToString(double d) {
		long s = Math.round(Math.abs(d) * 3600);
		return (s / 3600) + "°" + (s % 3600 / 60) + "'" + (s % 60) + "\"";
	}

	public static String latToString(double lat) {
		return (lat >= 0 ? "北纬" : "南纬") + degreeToString(lat);
	}

	public static String lngToString(double lng) {
		return (lng >= 0 ? "东经" : "西经") + degreeToString(lng);
	}

	public static String meterToString(double m) {
		return Math.round(m) + "米";
	}

	public static String getError(int code) {
		switch (code) {
			case 25:
				return "同行者已存在";
			case 101:
				return "缺少必要的信息";
			case 102:
				return "该邮箱尚未注册";
			case 103:
				return "密码错误";
			case 104:
				return "该邮箱已被注册";
			case 105:
				return "登录已失效，请重新登录";
			case 106:
				return "该昵称已被使用";
			case 107:
				return "该微博帐号已绑定其他用户";
			case 108:
				return "该旅行或照片已不在网站上";
			case 998:
				return "网络连接失败或服务器返回错误，请稍后再试";
			case 999:
				return "未知错误";
		}
		return "操作失败（错误代码：" + code + "）";
	}

	/**
	 * A record's upload state: 0 not uploaded, 1/2 uploading, 3 uploaded, 4 updating.
	 */
	public static String getUploadText(int state) {
		switch (state) {
			case 1:
			case 2:
				return "上传中";
			case 3:
				return "已上传";
			case 4:
				return "更新中";
		}
		return "未上传";
	}

	public static int getUploadColor(Context ctx, int state) {
		if (state == 3)
			return ctx.getResources().getColor(R.color.list_upload_tcolor);
		return ctx.getResources().getColor(R.color.list_upload_htcolor);
	}

	/**
	 * Colour of a fix's accuracy: 0 locating, 1 coarse, 2 located, 3 precise.
	 */
	public static int getGeoColor(Context ctx, int level) {
		switch (level) {
			case 1:
				return Color.rgb(0xe0, 0x80, 0x00);
			case 2:
				return Color.rgb(0x30, 0x90, 0xd0);
			case 3:
				return Color.rgb(0x20, 0xa0, 0x20);
		}
		return Color.GRAY;
	}

	public static int getGeoColor2(Context ctx, int level) {
		switch (level) {
			case 1:
				return Color.rgb(0xff, 0xc0, 0x40);
			case 2:
				return Color.rgb(0x80, 0xd0, 0xff);
			case 3:
				return Color.rgb(0x80, 0xff, 0x80);
		}
		return Color.LTGRAY;
	}

	/* Images */

	/**
	 * The largest power of 2 that keeps the reduced image at least maxW x maxH (the caller then scales
	 * it to size); 0 leaves that side free.
	 */
	public static int computeSampleSize(BitmapFactory.Options opts, int maxW, int maxH) {
		int sample = 1;
		if (maxW <= 0 && maxH <= 0)
			return sample;
		while ((maxW <= 0 || opts.outWidth / (sample * 2) >= maxW) && (maxH <= 0 || opts.outHeight / (sample * 2) >= maxH))
			sample *= 2;
		return sample;
	}

	/**
	 * Side of a square thumbnail: a third of the portrait width (the photo list's column width).
	 */
	public static int getLargetSnapSize(Context ctx, int[] size) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int w = Math.min(dm.widthPixels, dm.heightPixels);
		switch (w % 3) {
			case 0:
				w = w / 3 - 2;
				break;
			case 1:
				w = (w - 4) / 3;
				break;
			default:
				w = (w - 2) / 3;
				break;
		}
		if (size != null) {
			size[0] = w;
			size[1] = w;
		}
		return w;
	}

	/**
	 * Shows the thumbnail of dir/fn, cached as .cache/<w>_<w>_<fn> and made when missing.
	 */
	public static void setSnap(Context ctx, String dir, String fn, ImageView iv) {
		Bitmap bm = null;
		try {
			int w = getLargetSnapSize(ctx, null);
			String cache = FileAdapter.getCachePath() + w + "_" + w + "_" + fn;
			if (FileAdapter.hasFile(cache)) {
				bm = BitmapFactory.decodeFile(cache);
			}
			String path = dir + File.separator + fn;
			if (bm == null && FileAdapter.hasFile(path)) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = computeSampleSize(opts, w, w);
				Bitmap src = BitmapFactory.decodeFile(path, opts);
				if (src != null) {
					bm = ThumbnailUtils.extractThumbnail(src, w, w, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					int degree = 0;
					switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							degree = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							degree = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							degree = 270;
							break;
					}
					if (degree != 0) {
						Matrix m = new Matrix();
						m.postRotate(degree);
						Bitmap r = Bitmap.createBitmap(bm, 0, 0, w, w, m, true);
						if (r != bm)
							bm.recycle();
						bm = r;
					}
					FileOutputStream fos = new FileOutputStream(cache);
					try {
						bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
					} finally {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		iv.setImageBitmap(bm);
	}

	public static Bitmap getHttpBitmap(String url) {
		Bitmap bm = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			try {
				bm = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return bm;
	}

	/* Maps of S307/S312 */

	/**
	 * Zoom at which a span of spanE6 micro-degrees fits in about two 256-pixel tiles, 3 to 16.
	 */
	public static int getFitZoom(int spanE6) {
		int z = 16;
		while (z > 3 && (long) spanE6 * (1 << z) > 720000000L) {
			z--;
		}
		return z;
	}

	/**
	 * Reads the handed-over JSON and deletes its file.
	 */
	public static JSONObject readJson(String jsonfile) {
		JSONObject response = null;
		if (!TextUtils.isEmpty(jsonfile)) {
			File jf = new File(jsonfile);
			FileInputStream fis = null;
			try {
				byte[] data = new byte[(int) jf.length()];
				fis = new FileInputStream(jf);
				fis.read(data);
				response = new JSONObject(new String(data));
			} catch (Exception e) {
				response = null;
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
				}
				if (jf.exists()) {
					jf.delete();
				}
			}
		}
		return response;
	}

	/* 5x5 colour matrices (by rows, 25 values; ColorMatrix takes the first 20) */

	public static float[] getContrastMatrix(int c) {
		float s = (100 + c) / 100f;
		float t = 128f * (1 - s);
		return new float[] {
				s, 0, 0, 0, t,
				0, s, 0, 0, t,
				0, 0, s, 0, t,
				0, 0, 0, 1, 0,
				0, 0, 0, 0, 1 };
	}

	public static float[] getSaturationMatrix(int c) {
		float s = (100 + c) / 100f;
		float r = 0.213f * (1 - s);
		float g = 0.715f * (1 - s);
		float b = 0.072f * (1 - s);
		return new float[] {
				r + s, g, b, 0, 0,
				r, g + s, b, 0, 0,
				r, g, b + s, 0, 0,
				0, 0, 0, 1, 0,
				0, 0, 0, 0, 1 };
	}

	/**
	 * n x n matrix product a * b.
	 */
	public static float[] multiply(float[] a, float[] b, int n) {
		float[] c = new float[n * n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				float v = 0;
				for (int k = 0; k < n; k++)
					v += a[i * n + k] * b[k * n + j];
				c[i * n + j] = v;
			}
		return c;
	}

	/* Encrypted storage of the Weibo token */

	public static byte[] encrypt(String s) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.encode(cipher.doFinal(s.getBytes()), Base64.NO_WRAP);
	}

	public static String decrypt(String s) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return new String(cipher.doFinal(Base64.decode(s, Base64.NO_WRAP)));
	}
}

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
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.S000;
import com.welnolin.android.eyotrip.S001;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Helper {

	// 16 bytes, AES-128
	private static final byte[] KEY = "eyotrip.welnolin".getBytes();

	/* 网络 */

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
	 * 慢速的移动网络（GPRS/EDGE/CDMA/1xRTT/iDEN）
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
	 * 1 = wifi, 0 = 移动网络, -1 = 无网络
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

	/* 帐号和设置 */

	public static String getLoginName(Context ctx) {
		SharedPreferences myPreferences = ctx.getSharedPreferences("user", Context.MODE_PRIVATE);
		return myPreferences.getString("name", "");
	}

	public static boolean isAutoSync(Context ctx) {
		SharedPreferences myPreferences = ctx.getSharedPreferences("logger", Context.MODE_PRIVATE);
		return myPreferences.getBoolean("autoSync", false);
	}

	/**
	 * 回到足迹：有正在进行的行程时回到S000，否则回到首页S001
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

	/* 文字 */

	/**
	 * 微博字数：全角字符算1，半角字符算1/2，向上取整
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
		// 不拆开代理对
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
			case 102:
				return "该邮箱尚未注册";
			case 103:
				return "密码错误";
			case 104:
				return "该邮箱已被注册";
			case 106:
				return "该昵称已被使用";
			case 107:
				return "该微博帐号已绑定其他用户";
			case 998:
				return "网络连接失败或服务器返回错误，请稍后再试";
			case 999:
				return "未知错误";
		}
		return "操作失败（错误代码：" + code + "）";
	}

	/**
	 * 记录的上传状态：0 未上传，1/2 上传中，3 已上传，4 更新中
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
	 * 定位精度颜色：0 正在定位，1 粗略，2 已定位，3 精确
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

	/* 图片 */

	/**
	 * 2的幂，使图片不超过maxW x maxH；0表示该边不限
	 */
	public static int computeSampleSize(BitmapFactory.Options opts, int maxW, int maxH) {
		int sample = 1;
		while ((maxW > 0 && opts.outWidth / sample > maxW) || (maxH > 0 && opts.outHeight / sample > maxH))
			sample *= 2;
		return sample;
	}

	/**
	 * 方形小图的边长：竖屏宽度三等分（与照片列表的列宽相同）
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
	 * 显示dir/fn的小图，小图缓存在.cache/<w>_<w>_<fn>，没有则生成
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
				// 短边不小于w
				int sample = 1;
				while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= w)
					sample *= 2;
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sample;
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

	/* 5x5 颜色矩阵（按行，25个数，ColorMatrix取前20个） */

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
	 * n x n 矩阵相乘 a * b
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

	/* 微博token的加密保存 */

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

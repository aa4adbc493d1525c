package com.welnolin.android.eyotrip.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's apk and opens the installer.
 */
public class DownloadUpdate extends AsyncTask<String, Integer, Boolean> {

	// In the folder of FileAdapter.getBasePath().
	public static String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "welnolin" + File.separator + "eyotrip_update.apk";

	private Activity activity;
	private ProgressDialog progressDialog;

	public DownloadUpdate(Activity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setProgress(0);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		boolean ok = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int total = conn.getContentLength();
			is = conn.getInputStream();
			File file = new File(filepath);
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int done = 0;
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				done += len;
				if (total > 0)
					publishProgress((int) (done * 100L / total));
			}
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
		return ok;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}

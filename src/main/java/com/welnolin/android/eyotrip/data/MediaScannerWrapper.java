/*
 * Feeds file paths, all with one MIME type, to the system media scanner one after another. scan
 * opens the connection. Once it is connected the first path is sent, and each completion callback
 * advances cur and sends the next path, disconnecting after the last.
 */
package com.welnolin.android.eyotrip.data;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Wrap up the media scanner to scan several files in turn over one connection.
 * 
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
	private String[] mPath;
	private String mMimeType;
	private MediaScannerConnection mConnection;
	/**
	 * Index of the path being scanned. At least one path is expected, since the first scan reads
	 * mPath[0].
	 */
	private int cur = 0;

	public MediaScannerWrapper(Context ctx, String filePath, String mime) {
		mPath = new String[] { filePath };
		mMimeType = mime;
		mConnection = new MediaScannerConnection(ctx, this);
	}

	public MediaScannerWrapper(Context ctx, ArrayList<String> files,
			String mime) {
		mPath = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			mPath[i] = files.get(i);
		}
		mMimeType = mime;
		mConnection = new MediaScannerConnection(ctx, this);
	}

	public MediaScannerWrapper(Context ctx, String[] filePath, String mime) {
		mPath = filePath;
		mMimeType = mime;
		mConnection = new MediaScannerConnection(ctx, this);
	}

	public void scan() {
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath[cur], mMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		cur++;
		if (cur < mPath.length)
			mConnection.scanFile(mPath[cur], mMimeType);
		else
			mConnection.disconnect();
	}
}

/*
 * A View that shows a scaled-down preview of a photo with a chosen colour filter and quarter-turn
 * rotation, and can write the same filter and rotation back into the photo file. setImageBitmap
 * builds the unfiltered preview, and setProcess then picks a filter. Most filters only set a
 * colour-matrix Paint that onDraw uses. Filters 3 and 5 compute new pixels on a worker thread,
 * which hands the result back through mHandler and ImageCache. processFile decodes the file again,
 * redraws it with rotation and filter, and saves it through saveFile, which moves the original
 * aside and copies its EXIF back for JPEGs.
 */
package com.welnolin.android.eyotrip.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welnolin.android.eyotrip.data.FileAdapter;
import com.welnolin.android.eyotrip.data.Helper;
import com.imageFilters.ImageCache;
import com.imageFilters.LomoFilter;
import com.imageFilters.SoftGlowFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ImageProcess extends View {
	/**
	 * Index of the chosen filter, 0 (none) to 7. Cases 3 and 5 change pixels; the others only set
	 * a colour matrix.
	 */
	private int process = 0;
	/**
	 * True once a pixel filter was chosen, so the next setProcess does not recycle mBitmap (a
	 * result also held in ImageCache) when it restores tmpBitmap.
	 */
	private boolean preserveBitmap = false;
	private Paint mPaint = null;
	/**
	 * mBitmap is what onDraw draws. tmpBitmap keeps the unfiltered preview that setProcess falls
	 * back to.
	 */
	private Bitmap mBitmap = null;
	private Bitmap tmpBitmap = null;
	/**
	 * Quarter turns kept in 0..3. onDraw and processFile turn by rotate*90 degrees.
	 */
	private int rotate = 0;
	/**
	 * Degrees taken from the EXIF orientation in setImageBitmap. processFile adds it to rotate
	 * only when rotate > 0; at 0 the file's pixels stay as decoded and copyExif keeps its
	 * orientation tag.
	 */
	private int initrotate = 0;
	/**
	 * Shared by onDraw and processFile; each resets it before use.
	 */
	private Matrix mMatrixScale = new Matrix();
	/**
	 * Each colour array is a 4x5 ColorMatrix: one row per output R, G, B, A, with an offset in the
	 * fifth column. Example for COLOR_OLD with pixel (100, 50, 0): R = 100+32 = 132, G ≈
	 * 0.333*150+32 ≈ 82, B ≈ 50.
	 */
	private final float[] COLOR_OLD = {1, 0, 0, 0, 32, 0.333f, 0.333f, 0.333f, 0, 32, 0.333f, 0.333f, 0.333f, 0, 0, 0, 0, 0, 1, 0};
	/**
	 * Filled in both constructors from Helper results, which is why they are final without an
	 * initialiser.
	 */
	private final float[] COLOR_BW;
	private final float[] COLOR_FJ;
	private final float[] COLOR_LOMO = {1, 0, 0, 0, 20, 0, 1, 0, 0, 20, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
	/**
	 * COLOR_ZLL adds 18 to red and 26 to blue. COLOR_LD adds 12 to green and 40 to blue.
	 */
	private final float[] COLOR_ZLL = {1, 0, 0, 0, 18, 0, 1, 0, 0, 0, 0, 0, 1, 0, 26, 0, 0, 0, 1, 0};
	private final float[] COLOR_LD = {1, 0, 0, 0, 0, 0, 1, 0, 0, 12, 0, 0, 1, 0, 40, 0, 0, 0, 1, 0};
	private OnProcessStartListener processStartListener = null;
	private OnProcessStopListener processStopListener = null;
	private OnProcessFileListener processFileListener = null;
	/**
	 * Codes for mHandler. For PROGRESS_WAIT_GONE, arg1 is the filter index and obj the filtered
	 * bitmap. For PROGRESS_FILE_DONE, arg1 is 1 when the save succeeded.
	 */
	private static final int PROGRESS_WAIT_VISIBLE = 1;
	private static final int PROGRESS_WAIT_GONE = 2;
	private static final int PROGRESS_FILE_DONE = 3;
	/**
	 * Limit for the longer side of the image written by processFile.
	 */
	private static final int PROCESS_FILE_MAX = 1024;
	/**
	 * ImageCache keys indexed by filter number; only indices 3 and 5 are used, as only those
	 * filters post results.
	 */
	private String[] key = {"Org", "BW", "FJ", "Lomo", "Old", "SM"};
	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the view;
	 * worker threads post here instead of touching listeners directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_WAIT_VISIBLE:
				if (processStartListener != null)
					processStartListener.OnProcessStart();
				break;
			case PROGRESS_WAIT_GONE:
				if (processStopListener != null)
					processStopListener.OnProcessStop();
				// Runs on the UI thread, so mBitmap changes only here and in UI calls. A result for a
				// filter no longer chosen is only cached.
				if (process == msg.arg1) mBitmap = (Bitmap) msg.obj;
				ImageCache.put(key[msg.arg1], (Bitmap) msg.obj);
				invalidate();
				System.gc();
				break;
			case PROGRESS_FILE_DONE:
				if (processFileListener != null)
					processFileListener.OnProcessFile(msg.arg1 == 1);
				break;
			}
		}
	};
	/**
	 * Fallback size limits from setInitsize, used by setImageBitmap while getWidth or getHeight is
	 * still 0.
	 */
	private int initw = 0;
	private int inith = 0;

	/**
	 * Both constructors build COLOR_BW and COLOR_FJ identically; a new constructor must assign
	 * them too, as they are final.
	 */
	public ImageProcess(Context context) {
		super(context);
		// A 5x5 grey matrix: each of R, G, B becomes the average of the three channels, and alpha
		// is kept.
		float[] BW = {0.333f, 0.333f, 0.333f, 0, 0, 0.333f, 0.333f, 0.333f, 0, 0, 0.333f, 0.333f, 0.333f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};
		float[] CF = Helper.getContrastMatrix(8);
		float[] CF2 = Helper.getContrastMatrix(15);
		float[] SF = Helper.getSaturationMatrix(12);
		COLOR_BW = Helper.multiply(BW, CF, 5);
		COLOR_FJ = Helper.multiply(CF2, SF, 5);
	}

	public ImageProcess(Context context, AttributeSet attrs) {
		super(context, attrs);
		float[] BW = {0.333f, 0.333f, 0.333f, 0, 0, 0.333f, 0.333f, 0.333f, 0, 0, 0.333f, 0.333f, 0.333f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1};
		float[] CF = Helper.getContrastMatrix(8);
		float[] CF2 = Helper.getContrastMatrix(15);
		float[] SF = Helper.getSaturationMatrix(12);
		COLOR_BW = Helper.multiply(BW, CF, 5);
		COLOR_FJ = Helper.multiply(CF2, SF, 5);
	}

	/**
	 * Clears cached filter results and resets rotation, because they belong to the previous image.
	 * For a non-null bm, it sizes the preview to fit the view and bakes the EXIF rotation into the
	 * new bitmap. For null, it frees both previews.
	 */
	public void setImageBitmap(Bitmap bm, int orientation) {
		ImageCache.clear();
		rotate = 0;
		if (bm != null) {
			int rw = bm.getWidth();
			int rh = bm.getHeight();
			int bw = rw;
			int bh = rh;
			if (orientation >= 5 && orientation <= 8) {
				bw = rh;
				bh = rw;
			}
			// Example: bm 4000x3000 with orientation 6 gives bw=3000, bh=4000. In a 1080x1920
			// view, dw=1080, dh=1920; 3000/1080 ≈ 2.78 > 4000/1920 ≈ 2.08, so dh =
			// floor(4000/3000*1080) = 1440.
			int dw = getWidth() > 0 ? Math.min(bw, getWidth()) : Math.min(bw, initw);
			int dh = getHeight() > 0 ? Math.min(bh, getHeight()) : Math.min(bh, inith);
			if (bw > dw || bh > dh) {
				// The larger ratio picks the limiting side, and the other side is scaled to keep
				// the aspect ratio, but never below 1. dw and dh are positive only after
				// setInitsize or layout; a zero here throws ArithmeticException.
				if ((float)bw / dw > (float)bh / dh) dh = (int)Math.max(1, Math.floor((float)bh / bw * dw));
				else dw = (int)Math.max(1, Math.floor((float)bw / bh * dh));
			}
			// Need for Rotation
			int degrees = 0;
			// Only orientations 3, 6 and 8 set degrees. 5 and 7 swap the sides above but get no
			// turn here.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
			}
			initrotate = degrees;
			Matrix matrix = new Matrix();
			RectF src;
			// For swapped sides, src is the image rectangle with width and height exchanged about
			// the same centre, so the turned content maps onto dst. Example with rw=4000, rh=3000:
			// src = (500, -500, 3500, 3500).
			if (orientation >= 5 && orientation <= 8) src = new RectF((rw - rh) / 2f, (rh - rw) / 2f, (rw - rh) / 2f + rh, (rh - rw) / 2f + rw);
			else src = new RectF(0, 0, rw, rh);
			RectF dst = new RectF(0, 0, dw, dh);
			boolean fitmemory = false;
			matrix.reset();
			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			matrix.preRotate(degrees, bw / 2f, bw / 2f);
			// Retries at 75% of the previous size after each OutOfMemoryError until a bitmap fits.
			// mBitmap and tmpBitmap hold the same unfiltered preview.
			// createBitmap hands back bm itself when nothing changes, and the caller recycles bm.
			while(!fitmemory) {
				try { mBitmap = tmpBitmap = Bitmap.createBitmap(bm, 0, 0, rw, rh, matrix, false); if (mBitmap == bm) mBitmap = tmpBitmap = bm.copy(Bitmap.Config.ARGB_8888, false); fitmemory = true; }
				catch (OutOfMemoryError e) {
					System.gc();
					matrix.reset();
					// Example: 1080x1440 becomes 810x1080 after one failure.
					dw = (int)(dw * 0.75);
					dh = (int)(dh * 0.75);
					dst = new RectF(0, 0, dw, dh);
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					matrix.preRotate(degrees, bw / 2f, bw / 2f);
				}
			}
			invalidate();
		} else {
			// When mBitmap and tmpBitmap are the same object, the second check finds it already
			// recycled and only the first recycle runs.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
				tmpBitmap.recycle();
				tmpBitmap = null;
			}
		}
	}

	/**
	 * Restores the unfiltered preview first, so filters never stack. Colour-matrix filters leave
	 * mBitmap alone and only replace mPaint. Filters 3 and 5 swap mBitmap for a cached result, or
	 * start a worker whose result the handler shows only if process still matches. Types outside
	 * 0..7 leave mPaint null.
	 */
	public void setProcess(int type) {
		mPaint = null;
		process = type;
		// A pixel-filter result is showing; switch back to tmpBitmap before choosing the new
		// filter.
		if (mBitmap != null && !mBitmap.equals(tmpBitmap)) {
			if (!preserveBitmap) mBitmap.recycle();
			mBitmap = tmpBitmap;
			preserveBitmap = false;
		}
		switch (type) {
			case 0:
				mPaint = null;
				invalidate();
				break;
			case 1:
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ColorMatrix poBW = new ColorMatrix();
				poBW.set(COLOR_BW);
				mPaint.setColorFilter(new ColorMatrixColorFilter(poBW));
				invalidate();
				break;
			case 2:
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ColorMatrix poFJ = new ColorMatrix();
				poFJ.set(COLOR_FJ);
				mPaint.setColorFilter(new ColorMatrixColorFilter(poFJ));
				invalidate();
				break;
			case 3:
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ColorMatrix poLomo = new ColorMatrix();
				poLomo.set(COLOR_LOMO);
				mPaint.setColorFilter(new ColorMatrixColorFilter(poLomo));
				// Filter 3 keeps its colour-matrix Paint, so onDraw draws the Lomo pixels through
				// COLOR_LOMO as well.
				preserveBitmap = true;
				if (ImageCache.get(key[3]) != null) {
					mBitmap = ImageCache.get(key[3]);
					invalidate();
				} else {
					// The worker filters the current mBitmap, which is the unfiltered preview
					// after the reset above. It only posts the new bitmap and never assigns
					// mBitmap itself.
					new Thread() {
						public void run() {
							mHandler.sendEmptyMessage(PROGRESS_WAIT_VISIBLE);
							Bitmap tmp = new LomoFilter(mBitmap).imageProcess().getDstBitmap();
							Message msg = new Message();
							msg.obj = tmp;
							msg.arg1 = 3;
							msg.what = PROGRESS_WAIT_GONE;
							mHandler.sendMessage(msg);
						}
					}.start();
				}
				break;
			case 4:
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ColorMatrix poOld = new ColorMatrix();
				poOld.set(COLOR_OLD);
				mPaint.setColorFilter(new ColorMatrixColorFilter(poOld));
				invalidate();
				break;
			case 5:
				// Filter 5 draws its own pixels with no Paint.
				mPaint = null;
				preserveBitmap = true;
				if (ImageCache.get(key[5]) != null) {
					mBitmap = ImageCache.get(key[5]);
					invalidate();
				} else {
					new Thread() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(PROGRESS_WAIT_VISIBLE);
							Bitmap tmp = new SoftGlowFilter(mBitmap, 8, 0.08f, 0.08f).imageProcess().getDstBitmap();
							Message msg = new Message();
							msg.obj = tmp;
							msg.arg1 = 5;
							msg.what = PROGRESS_WAIT_GONE;
							mHandler.sendMessage(msg);
						}
					}.start();
				}
				break;
			case 6:
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ColorMatrix poZLL = new ColorMatrix();
				poZLL.set(COLOR_ZLL);
				mPaint.setColorFilter(new ColorMatrixColorFilter(poZLL));
				invalidate();
				break;
			case 7:
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ColorMatrix poLD = new ColorMatrix();
				poLD.set(COLOR_LD);
				mPaint.setColorFilter(new ColorMatrixColorFilter(poLD));
				invalidate();
				break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null)
			return;
		// When the bitmap is smaller than the view on both sides, it is drawn unscaled and
		// centred, with sides swapped for odd rotate. Otherwise dst is the whole view and
		// ScaleToFit.CENTER fits it while keeping the aspect ratio. Example: view 1080x1920,
		// bitmap 810x1080, rotate 1 gives dst (0, 555, 1080, 1365).
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		int left = 0, top = 0, right = getWidth(), bottom = getHeight();
		if (bw < right && bh < bottom) {
			if (rotate % 2 == 0) {
				left = (int) Math.floor((right - bw) / 2);
				top = (int) Math.floor((bottom - bh) / 2);
				right = left + bw;
				bottom = top + bh;
			} else {
				left = (int) Math.floor((right - bh) / 2);
				top = (int) Math.floor((bottom - bw) / 2);
				right = left + bh;
				bottom = top + bw;
			}
		}
		RectF src;
		if (rotate % 2 == 0) src = new RectF(0, 0, bw, bh);
		else src = new RectF((bw - bh) / 2f, (bh - bw) / 2f, (bw - bh) / 2f + bh, (bh - bw) / 2f + bw);
		RectF dst = new RectF(left, top, right, bottom);
		mMatrixScale.reset();
		mMatrixScale.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		// Turns about the bitmap's centre, by the same rotate*90 that processFile applies to the
		// file.
		mMatrixScale.preRotate(rotate * 90f, bw / 2f, bh / 2f);
		canvas.drawBitmap(mBitmap, mMatrixScale, mPaint);
	}

	public void setOnProcessStartListener(OnProcessStartListener l) {
		this.processStartListener = l;
	}

	public void setOnProcessStopListener(OnProcessStopListener l) {
		this.processStopListener = l;
	}

	public void setOnProcessFileListener(OnProcessFileListener l) {
		this.processFileListener = l;
	}

	public int getProcess() { return this.process; }

	public int getRotate() { return this.rotate; }

	/**
	 * Returns true only when filter 3 or 5 goes on in a worker, which reports later through
	 * PROGRESS_FILE_DONE. Every other path calls processFileListener directly before returning
	 * false. With no filter and no rotation, or no file at path, nothing is written and the
	 * listener gets false.
	 */
	@SuppressWarnings("deprecation")
	public boolean processFile(String path) {
		ImageCache.clear();
		boolean nofinish = true;
		boolean donothing = true;
		boolean saved = true;
		if ((process > 0 || rotate > 0) && FileAdapter.hasFile(path)) {
			// Makes a one-time backup named Copy_ plus the file name in the same directory. This
			// happens only while the backup_photo preference is true, which is its default.
			String[] pathf = path.split("/");
			if (pathf.length >= 1) {
				String idir = File.separator;
				String fileName = pathf[pathf.length - 1];
				for (int i = 0; i < pathf.length - 1; i++)
					idir += pathf[i] + File.separator;
				if (!FileAdapter.hasFile(idir + "Copy_" + fileName)) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
					if (preferences.getBoolean("backup_photo", true))
						FileAdapter.copyFile(path, idir + "Copy_" + fileName, false);
				}
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outHeight > 0 && opts.outWidth > 0) {
				boolean isPng = false;
				// The sample size is chosen by passing the 1024 limit for the longer side only.
				if (opts.outWidth >= opts.outHeight)
					opts.inSampleSize = Helper.computeSampleSize(opts, PROCESS_FILE_MAX, 0);
				else
					opts.inSampleSize = Helper.computeSampleSize(opts, 0, PROCESS_FILE_MAX);
				opts.inJustDecodeBounds = false;
				System.gc();
				Bitmap data = null;
				int sampinc = 1;
				// The first OutOfMemoryError retries at the same inSampleSize, since sampinc
				// starts at 1; later ones double it. Example: 2, 2, 4, 8.
				while (data == null)
					try {
						data = BitmapFactory.decodeFile(path, opts);
					} catch (OutOfMemoryError e) {
						System.gc();
						opts.inSampleSize = opts.inSampleSize * sampinc;
						sampinc = 2;
					}
				if (data != null) {
					int x = opts.outWidth;
					int y = opts.outHeight;
					// Scales the output so its longer side is 1024. Example: 3000x4000 gives x =
					// round(3000/4000*1024) = 768, y = 1024.
					if (y > PROCESS_FILE_MAX || x > PROCESS_FILE_MAX) {
						if (x > y) {
							y = Math.max(1, Math.round((float) y / x * PROCESS_FILE_MAX));
							x = PROCESS_FILE_MAX;
						} else {
							x = Math.max(1, Math.round((float) x / y * PROCESS_FILE_MAX));
							y = PROCESS_FILE_MAX;
						}
					}
					Bitmap.Config config = Bitmap.Config.ARGB_8888;
					if (opts.outMimeType.equals("image/png")) isPng = true;
					int bw = opts.outWidth;
					int bh = opts.outHeight;
					mMatrixScale.reset();
					Bitmap dst = null;
					Canvas canvas = null;
					System.gc();
					int ro = 0;
					RectF src, dst2;
					if (rotate > 0) {
						// Example: rotate 1 with initrotate 90 gives ro = 180, which is even, so
						// the output stays x by y. With initrotate 0, ro = 90 and the output is y
						// by x.
						ro = (rotate * 90 + initrotate) % 360;
						if (ro / 90 % 2 == 0) {
							src = new RectF(0, 0, bw, bh);
							dst2 = new RectF(0, 0, x, y);
							// Filter 5 with more than 480000 pixels gets its bitmap and canvas in
							// case 5 instead, at a smaller size.
							if (process != 5 || (x * y) <= 480000) dst = Bitmap.createBitmap(x, y, config);
						} else {
							src = new RectF((int) Math.floor((bw - bh) / 2), (int) Math.floor((bh - bw) / 2), (int) Math.floor((bw - bh) / 2) + bh, (int) Math.floor((bh - bw) / 2) + bw);
							dst2 = new RectF(0, 0, y, x);
							if (process != 5 || (x * y) <= 480000) dst = Bitmap.createBitmap(y, x, config);
						}
					} else {
						src = new RectF(0, 0, bw, bh);
						dst2 = new RectF(0, 0, x, y);
						if (process != 5 || (x * y) <= 480000) dst = Bitmap.createBitmap(x, y, config);
					}
					mMatrixScale.setRectToRect(src, dst2, Matrix.ScaleToFit.CENTER);
					mMatrixScale.preRotate(ro, bw / 2f, bh / 2f);
					if (process != 5 || (x * y) <= 480000) canvas = new Canvas(dst);
					switch (process) {
						case 0:
							canvas.drawBitmap(data, mMatrixScale, null);
							break;
						case 1:
							Paint poBW = new Paint(Paint.ANTI_ALIAS_FLAG);
							ColorMatrix cmBW = new ColorMatrix();
							cmBW.set(COLOR_BW);
							poBW.setColorFilter(new ColorMatrixColorFilter(cmBW));
							canvas.drawBitmap(data, mMatrixScale, poBW);
							break;
						case 2:
							Paint poFJ = new Paint(Paint.ANTI_ALIAS_FLAG);
							ColorMatrix cmFJ = new ColorMatrix();
							cmFJ.set(COLOR_FJ);
							poFJ.setColorFilter(new ColorMatrixColorFilter(cmFJ));
							canvas.drawBitmap(data, mMatrixScale, poFJ);
							break;
						case 3:
							// dst passes to ProcessLomoThread, which saves and recycles it.
							// nofinish false keeps it from being saved or recycled again below.
							nofinish = false;
							Paint poLomo = new Paint(Paint.ANTI_ALIAS_FLAG);
							ColorMatrix cmLomo = new ColorMatrix();
							cmLomo.set(COLOR_LOMO);
							poLomo.setColorFilter(new ColorMatrixColorFilter(cmLomo));
							canvas.drawBitmap(data, mMatrixScale, poLomo);
							data.recycle();
							new ProcessLomoThread(dst, isPng, path).start();
							break;
						case 4:
							Paint poOld = new Paint(Paint.ANTI_ALIAS_FLAG);
							ColorMatrix cmOld = new ColorMatrix();
							cmOld.set(COLOR_OLD);
							poOld.setColorFilter(new ColorMatrixColorFilter(cmOld));
							canvas.drawBitmap(data, mMatrixScale, poOld);
							break;
						case 5:
							// Shrinks both sides by the square root of the pixel ratio. Example:
							// 768x1024 = 786432 pixels gives rb = 1.28, so the output is 600x800,
							// exactly 480000. src is reused from above.
							if ((x * y) > 480000) {
								double rb = Math.sqrt((float) (x * y) / 480000);
								x = (int) Math.floor(x / rb);
								y = (int) Math.floor(y / rb);
								mMatrixScale.reset();
								RectF dstDF;
								if (rotate > 0) {
									if (ro / 90 % 2 == 0) {
										dstDF = new RectF(0, 0, x, y);
										dst = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
									} else {
										dstDF = new RectF(0, 0, y, x);
										dst = Bitmap.createBitmap(y, x, Bitmap.Config.ARGB_8888);
									}
								} else {
									dst = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
									dstDF = new RectF(0, 0, x, y);
								}
								mMatrixScale.setRectToRect(src, dstDF, Matrix.ScaleToFit.CENTER);
								mMatrixScale.preRotate(ro, bw / 2f, bh / 2f);
								canvas = new Canvas(dst);
							}
							nofinish = false;
							canvas.drawBitmap(data, mMatrixScale, null);
							data.recycle();
							new ProcessSMThread(dst, isPng, path).start();
							break;
						case 6:
							Paint poZLL = new Paint(Paint.ANTI_ALIAS_FLAG);
							ColorMatrix cmZLL = new ColorMatrix();
							cmZLL.set(COLOR_ZLL);
							poZLL.setColorFilter(new ColorMatrixColorFilter(cmZLL));
							canvas.drawBitmap(data, mMatrixScale, poZLL);
							break;
						case 7:
							Paint poLD = new Paint(Paint.ANTI_ALIAS_FLAG);
							ColorMatrix cmLD = new ColorMatrix();
							cmLD.set(COLOR_LD);
							poLD.setColorFilter(new ColorMatrixColorFilter(cmLD));
							canvas.drawBitmap(data, mMatrixScale, poLD);
							break;
					}
					// Frees the decoded image on the synchronous paths; cases 3 and 5 freed it
					// already.
					if (!data.isRecycled()) data.recycle();
					// Synchronous filters save here and free dst.
					if (nofinish) {
						saved = saveFile(dst, isPng, path);
						dst.recycle();
					}
				}
			}
			donothing = false;
		}
		if (nofinish && processFileListener != null)
			processFileListener.OnProcessFile(!donothing && saved);
		return !nofinish;
	}

	/**
	 * Applies LomoFilter to the drawn bitmap and frees it. It then saves the result over path and
	 * posts PROGRESS_FILE_DONE with the result, which the handler hands to processFileListener.
	 */
	private class ProcessLomoThread extends Thread {
		private Bitmap in;
		private boolean png;
		private String path;

		ProcessLomoThread(Bitmap bitmap, Boolean isPng, String savePath) {
			in = bitmap;
			png = isPng;
			path = savePath;
		}

		public void run() {
			mHandler.sendEmptyMessage(PROGRESS_WAIT_VISIBLE);
			Bitmap tmp = new LomoFilter(in).imageProcess().getDstBitmap();
			in.recycle();
			// saveFile runs on this worker before tmp is freed, so the bitmap is still valid while
			// it is compressed.
			Message msg = mHandler.obtainMessage(PROGRESS_FILE_DONE, saveFile(tmp, png, path) ? 1 : 0, 0);
			tmp.recycle();
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Same flow as ProcessLomoThread, using SoftGlowFilter instead.
	 */
	private class ProcessSMThread extends Thread {
		private Bitmap in;
		private boolean png;
		private String path;

		ProcessSMThread(Bitmap bitmap, Boolean isPng, String savePath) {
			in = bitmap;
			png = isPng;
			path = savePath;
		}

		public void run() {
			mHandler.sendEmptyMessage(PROGRESS_WAIT_VISIBLE);
			Bitmap tmp = new SoftGlowFilter(in, 8, 0.08f, 0.08f).imageProcess().getDstBitmap();
			in.recycle();
			Message msg = mHandler.obtainMessage(PROGRESS_FILE_DONE, saveFile(tmp, png, path) ? 1 : 0, 0);
			tmp.recycle();
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Puts the EXIF of src (the original, moved aside by saveFile) onto the JPEG just written at
	 * dst. It moves dst to a second temporary file, then rewrites it back to dst with the old EXIF
	 * through a lossless ExifRewriter update. The orientation tag is dropped when rotate > 0,
	 * since the pixels are already turned. Any exception, including a ClassCastException for
	 * non-JPEG metadata, moves the written file back to dst.
	 */
	private void copyExif(String src, String dst) {
		String path = FileAdapter.getCachePath();
		if (!TextUtils.isEmpty(path)) {
			String tmpPath = null;
			boolean renamed = false;
			OutputStream os = null;
			try {
				IImageMetadata metadata = Sanselan.getMetadata(new File(src));
				if (metadata != null) {
					JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
					TiffImageMetadata exif = jpegMetadata.getExif();
					if (exif != null) {
						char rd1 = (char) (Math.random() * 26 + 'a');
						char rd2 = (char) (Math.random() * 26 + 'a');
						char rd3 = (char) (Math.random() * 26 + 'a');
						char rd4 = (char) (Math.random() * 26 + 'a');
						// Timestamp plus four random lowercase letters, with suffix t. saveFile
						// uses suffix s, so the two temporary names differ.
						tmpPath = path + System.currentTimeMillis() + String.valueOf(rd1) + String.valueOf(rd2) + String.valueOf(rd3) + String.valueOf(rd4)  + "t.jpg";
						renamed = FileAdapter.renameFile(dst, tmpPath);
						File processedPhoto = new File(dst);
						TiffOutputSet outs = exif.getOutputSet();
						if (rotate > 0)
							outs.removeField(ExifTagConstants.EXIF_TAG_ORIENTATION);
						os = new BufferedOutputStream(new FileOutputStream(processedPhoto));
						new ExifRewriter().updateExifMetadataLossless(new File(tmpPath), os, outs);
						os.close();
					}
				}
			} catch (Exception e) {
				try { if (os != null) os.close(); } catch (IOException e2) { }
				if (renamed)
					FileAdapter.renameFile(tmpPath, dst);
			} finally { FileAdapter.deleteFile(tmpPath); }
		}
	}

	/**
	 * Writes b over target and returns true only if compress reported success and no IOException
	 * followed. An empty cache path returns false without touching target. PNG is written at
	 * quality 100; everything else is written as JPEG at 80 and gets the original EXIF copied
	 * back.
	 */
	private boolean saveFile(Bitmap b, boolean isPng, String target) {
		String path = FileAdapter.getCachePath();
		boolean saved = false;
		if (!TextUtils.isEmpty(path)) {
			FileOutputStream fOut = null;
			String tmpPath = null;
			try {
				char rd1 = (char) (Math.random() * 26 + 'a');
				char rd2 = (char) (Math.random() * 26 + 'a');
				char rd3 = (char) (Math.random() * 26 + 'a');
				char rd4 = (char) (Math.random() * 26 + 'a');
				tmpPath = path + System.currentTimeMillis() + String.valueOf(rd1) + String.valueOf(rd2) + String.valueOf(rd3) + String.valueOf(rd4) + "s.jpg";
				// The original is moved to a temporary name so its EXIF can still be read after
				// target is overwritten.
				FileAdapter.renameFile(target, tmpPath);
				fOut = new FileOutputStream(new File(target));
				if (isPng) saved = b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				else saved = b.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
				fOut.flush();
				fOut.close();
				// copyExif must run before the finally block deletes tmpPath, as that file is its
				// EXIF source.
				if (!isPng)
					copyExif(tmpPath, target);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			} finally {
				try { if (fOut != null) fOut.close(); } catch (IOException e) { }
				// A failed write puts the original back in place of the partial file.
				if (!saved) FileAdapter.renameFile(tmpPath, target);
				FileAdapter.deleteFile(tmpPath);
			}
		}
		return saved;
	}

	/**
	 * Adds a quarter turn and wraps 4 to 0; rotateRight wraps -1 to 3. Only the display changes
	 * until processFile.
	 */
	public void rotateLeft() {
		rotate++;
		if (rotate > 3) rotate %= 4;
		invalidate();
	}

	public void rotateRight() {
		rotate--;
		if (rotate < 0) rotate += 4;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Frees the cached results and both previews, so setImageBitmap must be called again after
		// reattaching.
		ImageCache.clear();
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
			tmpBitmap.recycle();
			tmpBitmap = null;
		}
		super.onDetachedFromWindow();
		System.gc();
	}

	/**
	 * Receives true when the file was written, either directly from processFile or through the
	 * handler after a worker save.
	 */
	public interface OnProcessFileListener {
		void OnProcessFile(boolean state);
	}

	/**
	 * Called on PROGRESS_WAIT_VISIBLE, which every worker thread posts when it starts.
	 */
	public interface OnProcessStartListener {
		void OnProcessStart();
	}

	/**
	 * Called on PROGRESS_WAIT_GONE, which only the preview workers in setProcess post.
	 */
	public interface OnProcessStopListener {
		void OnProcessStop();
	}

	/**
	 * Limits used by setImageBitmap before layout gives the view a size.
	 */
	public void setInitsize(int iWidth, int iHeight) {
		this.initw = iWidth;
		this.inith = iHeight;
	}
}

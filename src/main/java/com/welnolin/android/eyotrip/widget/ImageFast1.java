/*
 * Shows one photo scaled to fit the view and turned by its EXIF orientation, in two stages: a
 * smaller media-store thumbnail decoded while drawing, then the full file decoded on a background
 * thread that replaces it. setImageBitmap records the path, oriented size and thumbnail path,
 * onMeasure compares that size with the view to pick a fit mode, and onDraw and the thread build a
 * scale, rotate and center matrix from mode, orientation and view size. A generation counter ties
 * each thread to the image current at its start, and runonce keeps draws from starting another
 * decode meanwhile.
 */
package com.welnolin.android.eyotrip.widget;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welnolin.android.eyotrip.data.FileAdapter;

import java.io.IOException;

public class ImageFast1 extends View
{
	private Matrix mMatrixScale = new Matrix();
	private Bitmap mBitmap = null;
	
	private int orientation;
	
	private Context context;
	private boolean isThumb = false;
	private String fn = "";
	private String fn_snap = "";
	
	private boolean runonce = false;
	
	/**
	 * Oriented image size in pixels; init resets both to 1, so the ratio in onMeasure never
	 * divides by zero.
	 */
	private int imagew = 1;
	private int imageh = 0;
	
	// bumped on every new image so stale decode threads can drop their result
	private int generation = 0;

	/**
	 * Fit mode from 1 to 5 chosen by onMeasure; 0 until the first measure.
	 */
	private int mode = 0;

	
	public ImageFast1(Context context)
	{
		super(context);
		this.context = context;
		init();
	}
	
	public ImageFast1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public ImageFast1(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init()
	{
		imagew = 1;
		imageh = 1;
	}

	public synchronized void setImageBitmap(String path)
	{
		// The counter moves even when the path is unchanged, so a decode still running for it is
		// dropped and, if no bitmap is held yet, the next draw starts a new one.
		generation++;
		
		runonce = false;
		fn_snap = "";
		isThumb = false;
		if ( ! fn.equals(path) )
		{	
			if (mBitmap != null)
			{
			    if ( !mBitmap.isRecycled() )
			    {
			    	mBitmap.recycle();
			    	mMatrixScale.reset();
			    }
				mBitmap = null;
			}

			fn = path;
			boolean done = false;
			if ( !TextUtils.isEmpty(fn) && FileAdapter.hasFile(fn) )
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fn, opts);
				int bw = opts.outWidth;
				int bh = opts.outHeight;
				if ((bw>0) && (bh>0))
				{
					orientation = ExifInterface.ORIENTATION_NORMAL;
					try {
						ExifInterface exif = new ExifInterface(fn);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					} catch (IOException e) {
					    e.printStackTrace();
					}
					
					// EXIF orientations 5 to 8 turn the picture a quarter turn, so a 4000x3000
					// file is treated as 3000x4000.
					if ((orientation >= 5) && (orientation <= 8))
					{
						imagew = bh;
						imageh = bw;
					}
					else
					{
						imagew = bw;
						imageh = bh;
					}
					done = true;
					
					long image_id = -1;
					ContentResolver cr = context.getContentResolver();
					String[] projection = { MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA};
					// The file path is matched in the media store to find its image id, and that
					// id in the thumbnails table to find a stored thumbnail path.
					Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, MediaStore.Images.Media.DATA + "=?",
						new String[] {fn}, null);
					if ( cursor != null )
					{
						if ( cursor.moveToFirst() )
							image_id = cursor.getLong(0);
						cursor.close();
					} 
					if ( image_id > 0 )
					{
					    String[] projection2 = {MediaStore.Images.Thumbnails._ID,
					    	MediaStore.Images.Thumbnails.IMAGE_ID,
					    	MediaStore.Images.Thumbnails.DATA};
					    Cursor cursor2 = cr.query(
							 MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
							 projection2,
							 MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
							 new String[] {""+image_id},
							 null);
						if ( cursor2 != null )
						{
							if ( cursor2.moveToFirst() )
								fn_snap = cursor2.getString(2);
							cursor2.close();
						}
					}

					if ( !TextUtils.isEmpty(fn_snap) && FileAdapter.hasFile(fn_snap) )
					{
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(fn_snap, opts);
						// The thumbnail is only used when it is readable and smaller than the original.
						if ( (opts.outWidth > 0) && ((opts.outWidth < bw) || (opts.outHeight < bh)) )
							isThumb = true;
					}
				}
			}
			// An empty path or unreadable file clears fn, which makes onDraw paint black, and
			// resets the size to 1x1.
			if ( !done )
			{
				fn = "";
				init();
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int childMeasureWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int childMeasureHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(childMeasureWidth, childMeasureHeight);
		// Until layout gives a real size, no mode is chosen.
		if ( (childMeasureWidth<=0) || (childMeasureHeight<=0) )
			return;
		
		// Mode 1: image fits; 2: too tall only; 3: too wide only; 4 and 5: too big both ways,
		// split by aspect ratio.
		if ( (childMeasureWidth>=imagew) && (childMeasureHeight>=imageh) )
			mode = 1;
		else if ( (childMeasureWidth>=imagew) && (childMeasureHeight<imageh) )
			mode = 2;
		else if ( (childMeasureWidth<imagew) && (childMeasureHeight>=imageh) )
			mode = 3;
		else if ( (float)childMeasureWidth/childMeasureHeight <= (float)imagew/imageh )
			mode = 4;
		else if ( (float)childMeasureWidth/childMeasureHeight > (float)imagew/imageh )
			mode = 5;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		boolean done = false;
		if ( !TextUtils.isEmpty(fn) )
		{
			if (mBitmap != null)
			{
				canvas.drawBitmap(mBitmap, mMatrixScale, null);
				done = true;
			}
			else if ( isThumb && ! TextUtils.isEmpty(fn_snap) )
			{
				// Runs at most once per image, because isThumb is cleared below after the attempt.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fn_snap, opts);
				if (opts.outHeight>0 && opts.outWidth>0)
				{
					int rotate;
					mMatrixScale.reset();
					switch (orientation)
					{
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					default:
						rotate = 0;
						break;
					}

					float scale = 1.0f;
					int size = 0;
					int w = getWidth();
					int h = getHeight();
					
					// the thumbnail may already be stored rotated
					if ( ((imagew>imageh) && (opts.outWidth>opts.outHeight)) ||
					     ((imagew<imageh) && (opts.outWidth<opts.outHeight)) )
					{
						// When the thumbnail's long side already matches the oriented image, a
						// quarter turn would tip it again, so it is dropped.
						if ( (rotate==90) || (rotate==270) )
							rotate = 0;
					}
					
					// With a quarter turn the thumbnail's width ends up vertical, so modes 2 and 5
					// fit the height against outWidth and modes 3 and 4 fit the width against
					// outHeight; mode 1 keeps scale 1.
					if ( (rotate==90) || (rotate==270) )
					{
						if ( (mode==2) || (mode==5) )
						{
							size = opts.outWidth;
							scale = (float)h / opts.outWidth;
						}
						else if ( (mode==3) || (mode==4) )
						{
							size = opts.outHeight;
							scale = (float)w / opts.outHeight;
						}
					}
					else
					{
						if ( (mode==2) || (mode==5) )
						{
							size = opts.outHeight;
							scale = (float)h / opts.outHeight;
						}
						else if ( (mode==3) || (mode==4) )
						{
							size = opts.outWidth;
							scale = (float)w / opts.outWidth;
						}
					}
					
					opts.inSampleSize = 1;
					if ( mode > 1 )
					{
						// size is halved before each test, and every halving still above the view
						// width doubles the sample size: size 4000 with width 1080 tests 2000,
						// then 1000, giving 2. The decoded bitmap is that many times smaller, so
						// the scale is multiplied back.
						while ( (size >>= 1) > w )
							opts.inSampleSize <<= 1;
					
						float sampledScale = scale * opts.inSampleSize;
						mMatrixScale.setScale(sampledScale, sampledScale);
					}
					opts.inJustDecodeBounds = false;
					
					// Rotation is about the center of the scaled image, and the translation then
					// centers that image in the view.
					mMatrixScale.postRotate(rotate, opts.outWidth*scale/2, opts.outHeight*scale/2);
					mMatrixScale.postTranslate((w-opts.outWidth*scale)/2, (h-opts.outHeight*scale)/2);
					
					try {
						mBitmap = BitmapFactory.decodeFile(fn_snap, opts);
						if (mBitmap != null)
						{
							canvas.drawBitmap(mBitmap, mMatrixScale, null);
							done = true;
						}
					} catch (OutOfMemoryError e) {
						System.gc();
					}
					isThumb = false;
					
					if ( !runonce )
					{
						runonce = true;
						new FastThread(generation).start();
					}
				}
			}
			else if ( !runonce )
			{
				// With no thumbnail to show, the first draw starts the full decode and later draws
				// wait for it.
				runonce = true;
				new FastThread(generation).start();
			}
		}
		if ( !done )
		{
			canvas.drawARGB(0xff, 0, 0, 0);
		}
	}

	
	private class FastThread extends Thread
	{
		/**
		 * cnt is the generation this thread serves; power is how many extra halvings of the sample
		 * size to apply.
		 */
		private int cnt, power;
		
		FastThread( int genr )
		{
			cnt = genr;
			power = 0;
		}
		
		FastThread( int genr, int power )
		{
			cnt = genr;
			this.power = power;
		}
		
		public synchronized void run()
		{
			// A thread started for an earlier image stops before doing any work.
			if (cnt != generation) return;
			
			try {
				
				boolean inv = false;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fn, opts);
				if (opts.outHeight>0 && opts.outWidth>0)
				{
					Matrix matrixScale = new Matrix();
					
					int rotate;
					switch (orientation)
					{
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					default:
						rotate = 0;
						break;
					}

					float scale = 1.0f;
					int size = 0;
					int w = getWidth();
					int h = getHeight();

					// Unlike the thumbnail branch, the swap of width and height is decided by EXIF
					// orientations 5 to 8 alone, with no check against the file's own proportions.
					if ((orientation >= 5) && (orientation <= 8))
					{
						if ( (mode==2) || (mode==5) )
						{
							size = opts.outWidth;
							scale = (float)h / opts.outWidth;
						}
						else if ( (mode==3) || (mode==4) )
						{
							size = opts.outHeight;
							scale = (float)w / opts.outHeight;
						}
					}
					else
					{
						if ( (mode==2) || (mode==5) )
						{
							size = opts.outHeight;
							scale = (float)h / opts.outHeight;
						}
						else if ( (mode==3) || (mode==4) )
						{
							size = opts.outWidth;
							scale = (float)w / opts.outWidth;
						}
					}
					
					opts.inSampleSize = 1;
					if ( mode > 1 )
					{
						while ( (size >>= 1) > w )
							opts.inSampleSize <<= 1;
					}

					// each retry after running out of memory halves the resolution again
					opts.inSampleSize *= Math.pow(2, power);
					
					if ( mode > 1 )
					{
						// With a base sample size of 2 and power 1 the file decodes at a quarter
						// size, so the scale is multiplied by 4 to draw it in the same place.
						float sampledScale = scale * opts.inSampleSize;
						matrixScale.setScale(sampledScale, sampledScale);
					}
					opts.inJustDecodeBounds = false;
					
					matrixScale.postRotate(rotate, opts.outWidth*scale/2, opts.outHeight*scale/2);
					matrixScale.postTranslate((w-opts.outWidth*scale)/2, (h-opts.outHeight*scale)/2);
					
					opts.inJustDecodeBounds = false;
					Bitmap bmp = BitmapFactory.decodeFile(fn, opts);
					
					// Swapped under the view's lock, which onDraw holds while drawing. Only a
					// decoded bitmap of the current image recycles the thumbnail and takes its place.
					synchronized (ImageFast1.this)
					{
						if ( (cnt == generation) && (bmp != null) )
						{
							if ( (mBitmap != null) && !mBitmap.isRecycled() )
								mBitmap.recycle();
							mBitmap = bmp;
							mMatrixScale = matrixScale;
							inv = true;
						}
						// A stale or failed result is dropped and no redraw is asked for.
						else if (bmp != null)
							bmp.recycle();
					}
				}
				if (inv) postInvalidate();
				// Cleared only once the bitmap was replaced, so draws do not restart a failed decode.
				if (inv) runonce = false;
				
			} catch (OutOfMemoryError e) {
				System.gc();
				// The retry runs only while the image is still current, each time at half the
				// previous resolution.
				if ( cnt == generation )
				{
					new FastThread(cnt, power+1).start();
				}
			}
			
		}
	}
	
	@Override
	protected synchronized void onDetachedFromWindow() {
		
		// Setting mBitmap to null makes a later draw take the decode path instead of drawing a
		// recycled bitmap.
		if (mBitmap != null)
		{
			if ( !mBitmap.isRecycled() )
			{
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		super.onDetachedFromWindow();
		System.gc();
	}
}

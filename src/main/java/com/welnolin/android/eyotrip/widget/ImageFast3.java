/*
 * Displays a local image file scaled to the view's width, with its height from the image's aspect
 * ratio, and shows a bundled placeholder drawable when no readable file is set. setImageBitmap
 * records the file's size, EXIF orientation and any smaller media-store thumbnail. onDraw draws
 * the cached bitmap, decodes the thumbnail once, or falls back to the placeholder or a solid fill,
 * and starts a FastThread for the full decode. Each FastThread keeps the loadId of its call and
 * gives up once a newer call has incremented it. The bitmap and matrix are swapped under the
 * view's lock.
 */
package com.welnolin.android.eyotrip.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.data.FileAdapter;

import java.io.IOException;

public class ImageFast3 extends View {

	private Matrix mMatrixScale = new Matrix();
	private Bitmap mBitmap = null;
	/**
	 * EXIF orientation of the current file; onDraw and FastThread map its rotate values to 90, 180
	 * or 270 degrees.
	 */
	private int orientation;
	/**
	 * Set while a smaller stored thumbnail awaits its single decode in onDraw.
	 */
	private boolean isThumb = false;
	/**
	 * Path of the current image; "" selects the placeholder when nothing else is drawn.
	 */
	private String fn = "";
	private String fn_snap = "";
	/**
	 * Marks that a FastThread was started for the current load; cleared by setImageBitmap and by a
	 * successful decode.
	 */
	private boolean runonce = false;
	/**
	 * Displayed width and height after orientation swap; init sets them to the placeholder's size.
	 */
	private int imagew = 1;
	private int imageh = 0;
	private int paddingY = 0;
	/**
	 * Generation counter advanced on each setImageBitmap call and compared by each FastThread
	 * before and after decoding.
	 */
	private int loadId = 0;
    /**
     * init reads resources through this, so every constructor assigns it before calling init.
     */
    private Context context;

	public ImageFast3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        this.context = context;
        // Added to the measured height whenever the scaled height is nonzero.
        this.paddingY = context.getResources().getDimensionPixelSize(R.dimen.list_padding_y);
		init();
	}
	
	public ImageFast3(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        this.paddingY = context.getResources().getDimensionPixelSize(R.dimen.list_padding_y);
		init();
	}	

	public ImageFast3(Context context) {
		super(context);
        this.context = context;
        this.paddingY = context.getResources().getDimensionPixelSize(R.dimen.list_padding_y);
		init();
	}
	
	/**
	 * Bounds-only decode of the placeholder, so a view with no image measures at the placeholder's
	 * aspect ratio instead of 0 high.
	 */
	private void init () {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto_long, opts);
		imagew = opts.outWidth;
        imageh = opts.outHeight;
	}
	
	/**
	 * Even a repeated path advances the counter and clears runonce and the thumbnail state, so a
	 * view without a bitmap will start a new full decode on its next draw.
	 */
	public synchronized void setImageBitmap(String path) {
		loadId++;
		runonce = false;
		fn_snap = "";
		isThumb = false;
		
		if (!fn.equals(path)) {
			// Recycling here also frees a cached placeholder when a new path arrives.
			if (mBitmap != null) {
				if (!mBitmap.isRecycled()) {
					mBitmap.recycle();
					mMatrixScale.reset();
				}
				mBitmap = null;
			}
			
			fn = path;

			boolean done = false;
			if (!TextUtils.isEmpty(fn) && FileAdapter.hasFile(fn)) {
			    BitmapFactory.Options opts = new BitmapFactory.Options();
			    // outWidth and outHeight stay non-positive when the file cannot be decoded, which
			    // skips all further setup.
			    opts.inJustDecodeBounds = true;

			    BitmapFactory.decodeFile(fn, opts);
				int bw = opts.outWidth;
				int bh = opts.outHeight;
				if (bw >0 && bh>0) {
					orientation = ExifInterface.ORIENTATION_NORMAL;
					// Without readable EXIF data the orientation stays ORIENTATION_NORMAL.
					try {
						ExifInterface exif = new ExifInterface(fn);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					} catch (IOException e) {
						e.printStackTrace();
					}
						
					// Quarter-turn orientations (TRANSPOSE to ROTATE_270) swap the axes: a
					// 4000x3000 file tagged ROTATE_270 is laid out 3000 wide and 4000 high.
					if (orientation<ExifInterface.ORIENTATION_TRANSPOSE || orientation>ExifInterface.ORIENTATION_ROTATE_270) {
						imagew = bw;
						imageh = bh;
					}else {
						imagew = bh;
						imageh = bw;
					}
					done = true;
					
					// look up the media store id of the image
					long image_id = -1;
					// First finds the image's media-store id from its path, then the thumbnail
					// file stored for that id; only the first row of each query is used.
					ContentResolver crThum = context.getContentResolver();
					String[] projection = new String[] { Media._ID, Media.DATA};
					Cursor cursor = crThum.query(Media.EXTERNAL_CONTENT_URI, projection, Media.DATA+"=?", new String[] {fn}, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							image_id = cursor.getLong(0);
						}
						cursor.close();
					}
					
					if (image_id>0) {
						projection = new String[] { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA};
						cursor = crThum.query(Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, Images.Thumbnails.IMAGE_ID+"=?", new String[] {""+image_id}, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								fn_snap = cursor.getString(2);
							}
							cursor.close();
						}
					}

					// the stored thumbnail is only used when it is readable and smaller than the image
					if (!TextUtils.isEmpty(fn_snap) && FileAdapter.hasFile(fn_snap)) {
					    // The comparison uses the unswapped file size: a 512x384 thumbnail of a
					    // 4000x3000 image qualifies.
					    opts.inJustDecodeBounds = true;
					    BitmapFactory.decodeFile(fn_snap, opts);
						if (opts.outWidth<=0 || (opts.outWidth>=bw && opts.outHeight>=bh)) {
						}else {
							isThumb = true;
						}
					}
				}
			}
			
			// An unreadable path reverts to "" and the placeholder's dimensions.
			if (!done) {
				fn = "";
				init();
			}
			
			// getWidth() used directly as a spec has mode UNSPECIFIED, so onMeasure recomputes the
			// height for the new aspect ratio at once.
			measure(getWidth(), 0);
		}
	}

	/**
	 * Height is round(imageh / imagew * width) plus paddingY when nonzero; a 3000x4000 image at
	 * width 900 gives 1200 + paddingY.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childMeasureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childMeasureHeight = Math.round((float)imageh/imagew*childMeasureWidth);
        if (childMeasureHeight>0) {childMeasureHeight += paddingY;}

        setMeasuredDimension(childMeasureWidth, childMeasureHeight);
	}

	/**
	 * A cached bitmap is drawn directly. Otherwise a pending thumbnail is decoded and drawn, then
	 * a full decode starts once per load. Without a thumbnail the full decode starts immediately.
	 */
	@Override
    protected synchronized void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	boolean done = false;
    	if (!TextUtils.isEmpty(fn)) {
    		if (mBitmap != null) {
    			canvas.drawBitmap(mBitmap, mMatrixScale, null);
    			done = true;
    		}else if (isThumb && !TextUtils.isEmpty(fn_snap)){
    			BitmapFactory.Options opts = new BitmapFactory.Options();
    			opts.inJustDecodeBounds = true;
    			BitmapFactory.decodeFile(fn_snap, opts);

    			if (opts.outHeight>0 && opts.outWidth>0) {
    				mMatrixScale.reset();

    				int rotation = 0;
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}

					
					int viewWidth = getWidth();
					int size = 1;
					float fscale =0;
					// A thumbnail already shaped like the displayed image is scaled by its width
					// and needs no quarter turn. Otherwise its height becomes the horizontal
					// extent and the rotation is kept.
					if ((imagew>imageh && opts.outWidth>opts.outHeight) || (imagew<imageh && opts.outWidth<opts.outHeight)) {
						size = opts.outWidth;
						fscale = (float)viewWidth/opts.outWidth;
						if (rotation==90 || rotation==270) rotation=0;
					}else {
						size = opts.outHeight;
						fscale = (float)viewWidth/opts.outHeight;
					}
					// Smallest power-of-two sample that keeps the thumbnail above the view width:
					// 512 against 200 gives 256 > 200, so inSampleSize is 2.
					opts.inSampleSize = 1;
					while ( (size >>= 1) > viewWidth) opts.inSampleSize <<= 1;

					// Multiplying by inSampleSize restores the size lost in the sampled decode.
					mMatrixScale.setScale(fscale*opts.inSampleSize, fscale*opts.inSampleSize);
					
					opts.inJustDecodeBounds = false;
					// Rotation pivots on the scaled image's centre; for a sideways thumbnail the
					// translate then centres it in the view.
					if (( (imagew>=imageh) && (opts.outWidth>=opts.outHeight) ) || ( (imagew<=imageh) && (opts.outWidth<=opts.outHeight) )) {
						mMatrixScale.postRotate(rotation, viewWidth/2f, opts.outHeight*fscale/2f);
					}else {
						mMatrixScale.postRotate(rotation, opts.outWidth*fscale/2f, viewWidth/2f);
						mMatrixScale.postTranslate((viewWidth-opts.outWidth*fscale)/2, (getHeight()-opts.outHeight*fscale)/2);
					}
				
					try{
						// Stored in mBitmap, so later draws reuse the thumbnail until the full
						// decode replaces it.
						mBitmap=BitmapFactory.decodeFile(fn_snap, opts);
						canvas.drawBitmap(mBitmap, mMatrixScale, null);
						done = true;
					}catch (OutOfMemoryError e2) {
					    System.gc();
					}
					// Cleared even if decoding failed, so the thumbnail is tried only once per
					// load.
					isThumb = false;
					if (!runonce) {
						runonce = true;
						new FastThread(loadId).start();
					}
    			}
    		}else if (!runonce) {
				runonce = true;
				new FastThread(loadId).start();
    		}

    	}

    	// When nothing was drawn, an empty path shows the placeholder, and a pending or failed
    	// load shows a plain fill.
    	if (!done) {
    		if (TextUtils.isEmpty(fn)) {
    			// The placeholder is decoded on first need and kept in mBitmap until
    			// setImageBitmap or detach recycles it.
    			if (mBitmap == null) {
    				mMatrixScale.reset();
		        	BitmapFactory.Options opts = new BitmapFactory.Options();
		            mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto_long, opts);
		        	// Maps the placeholder's width, as reported in opts, onto the view width.
		        	float fscale = (float)getWidth()/opts.outWidth; 
		            mMatrixScale.setScale(fscale, fscale);
	    			canvas.drawBitmap(mBitmap, mMatrixScale, null);
    			}
   	    		
   	    		canvas.drawBitmap(mBitmap, mMatrixScale, null);
			}else {
				canvas.drawARGB(0xff, 0xcc, 0xd5, 0xe0);
			}
    	}
    }	

    // Decodes the full image in the background; after running out of memory it retries with a larger sample size
    private class FastThread extends Thread {
    	/**
    	 * cnt is the load id this thread serves; power is the number of OutOfMemoryError retries
    	 * so far.
    	 */
    	private int cnt;
    	private int power;

    	/**
    	 * 
    	 * @param id Id of load
    	 */
    	FastThread (int id) {
    		cnt = id;
    		power = 0;
    	}
    	
    	/**
    	 * 
    	 * @param id Id of load
    	 * @param power Number of extra halvings of the decoded size
    	 */
    	FastThread (int id, int power) {
    		cnt = id;
    		this.power = power;
    	}
    	
    	public synchronized void run () {
			// Skips the work when a newer setImageBitmap call has replaced this load.
			if (cnt != loadId) return;

    		try {
    			boolean invalid = false;
    			BitmapFactory.Options opts = new BitmapFactory.Options();
    			opts.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(fn, opts);
				if (opts.outHeight>0 && opts.outWidth>0) {
					Matrix matrixScale = new Matrix();
					
    					// rotate matrix
    				int rotation = 0;
    				switch (orientation) {
    					case ExifInterface.ORIENTATION_ROTATE_90:
    						rotation = 90;
    						break;
    					case ExifInterface.ORIENTATION_ROTATE_180:
    						rotation = 180;
    						break;
    					case ExifInterface.ORIENTATION_ROTATE_270:
    						rotation = 270;
    						break;
    				}					
	    				
					int viewWidth = getWidth();
					// scale matrix
					int size = 1;
					float fscale =0;
					// The file dimension that becomes horizontal after orientation is the one
					// matched to the view width.
					if (orientation<ExifInterface.ORIENTATION_TRANSPOSE || orientation>ExifInterface.ORIENTATION_ROTATE_270) {
						size = opts.outWidth;
						fscale = (float)viewWidth/opts.outWidth;
					}else {
						size = opts.outHeight;
						fscale = (float)viewWidth/opts.outHeight;
					}
					opts.inSampleSize = 1;
					while ( (size >>= 1) > viewWidth) opts.inSampleSize <<= 1;

					// Each retry doubles the sample size once more, e.g. 2 to 4 after the first
					// OutOfMemoryError.
					opts.inSampleSize = (int) (opts.inSampleSize * Math.pow(2, power));
					
					matrixScale.setScale(fscale*opts.inSampleSize, fscale*opts.inSampleSize);
					
					// translate matrix
		    		opts.inJustDecodeBounds = false;
					if (orientation>=ExifInterface.ORIENTATION_TRANSPOSE && orientation<=ExifInterface.ORIENTATION_ROTATE_270) {
						matrixScale.postRotate(rotation, opts.outWidth*fscale/2f, viewWidth/2f);
						matrixScale.postTranslate((viewWidth-opts.outWidth*fscale)/2, (getHeight()-opts.outHeight*fscale)/2);
					}else {
						matrixScale.postRotate(rotation, viewWidth/2f, opts.outHeight*fscale/2f);
					}
					
					opts.inJustDecodeBounds = false;
					// A null result from decodeFile leaves the displayed bitmap and invalid
					// unchanged.
					Bitmap bmp=BitmapFactory.decodeFile(fn, opts);
					// Swapped under the view's lock, which onDraw holds while drawing. Only a
					// decoded bitmap of the current load recycles the old one and takes its place.
					synchronized (ImageFast3.this) {
						if (cnt == loadId && bmp != null) {
							if (mBitmap != null && !mBitmap.isRecycled()) {
								mBitmap.recycle();
							}
							mBitmap = bmp;
							mMatrixScale = matrixScale;
							invalid = true;
						}else if (bmp != null) {
							// This load was superseded during decoding, so the result is freed and no
							// redraw is posted (nor is one for a failed decode).
							bmp.recycle();
						}
					}
				}

				// postInvalidate lets this background thread schedule onDraw on the UI thread.
				if (invalid) postInvalidate();

                // Cleared only once the bitmap was replaced, so draws do not restart a failed decode.
                if (invalid) runonce = false;
			}catch (OutOfMemoryError e) {
				System.gc();

				// Retries with one more halving, but only while this load is still current.
				if (cnt == loadId)
				new FastThread(cnt, power+1).start();
			}
    	}
    }

	/**
	 * Recycles the bitmap, including a cached placeholder, under the view's lock, so a detached
	 * view keeps no decoded pixels.
	 */
	@Override
	protected synchronized void onDetachedFromWindow() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		super.onDetachedFromWindow();
		System.gc();
	}
}

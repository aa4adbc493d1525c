/*
 * Shows a trip's photo notes as square, center-cropped thumbnails and opens S005 for the tapped
 * photo. The list is null until initdata loads it through DBAdapter, so initdata must run before
 * the adapter is counted or drawn. add, remove and invalidateThumb change that list in place and
 * notify observers, and each bound view gets a click listener carrying its entry's ids and file
 * path.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welnolin.android.eyotrip.S005;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.Helper;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	private Activity mContext;

	private long tid;
	private String basePath;
	public String ttitle;
	
	private int thumbw = 0;
	
	public ArrayList<DBAdapter.NoteData> data = null;
	
	private int[] snapSize = new int[2];

	public ImageAdapter(Activity c, long tid, String ttitle, String fn) {

		mContext = c;
		this.tid = tid;
		this.ttitle = ttitle;
		this.basePath = fn;
		
		// Thumbnail side length comes from Helper.getLargetSnapSize, which also fills snapSize.
		thumbw = Helper.getLargetSnapSize(mContext, snapSize);
	}

	public void initdata() {

		// Observers are notified only on a reload; the first load has no earlier list to replace.
		boolean ref = (data != null);

		DBAdapter dba = new DBAdapter(mContext);
		dba.openRead();
		data = dba.getPhotoList(tid);
		dba.close();

		if (ref)
			notifyDataSetChanged();
	}
	
	public void add( DBAdapter.NoteData nd )
	{
		data.add(nd);
		notifyDataSetChanged();
	}
	
	public boolean remove( long id )
	{
		boolean ret = false;
		// Breaking right after the removal keeps the for-each loop from going on over a changed
		// list; only the first entry with that id is removed.
		for ( DBAdapter.NoteData nd : data )
		{
			if ( nd.id == id )
			{
				ret = data.remove(nd);
				if ( ret ) notifyDataSetChanged();
				break;
			}
		}
		return ret;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return data.get(position).id;
	}
	
	public boolean hasStableIds() {
		return false;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
			    thumbw,thumbw));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setFocusable(false);
			imageView.setClickable(true);
		} else {
			imageView = (ImageView) convertView;
		}

		String fn = data.get(position).photo;
		Helper.setSnap(mContext, basePath + tid + File.separator + ttitle,
		    data.get(position).photo, imageView);
		// A new listener per bind makes a recycled view open the entry it now shows, not the one
		// it showed before.
		OnImageClickListener l = new OnImageClickListener();
		l.id = data.get(position).id;
		l.tid = data.get(position).tid;
		// Example: basePath "/sd/", tid 7, ttitle "Rome" and photo "a.jpg" give
		// "/sd/7/Rome/a.jpg".
		l.path = basePath + tid + File.separator + ttitle + File.separator + fn;
		imageView.setOnClickListener(l);

		System.gc();
		return imageView;
	}

	public void invalidateThumb( String fn )
	{
		for ( DBAdapter.NoteData nd : data )
		{
			if ( nd.photo != null && nd.photo.equals(fn) )
			{
				// Only the first entry with a matching photo name is bumped before the redraw.
				nd.refresh++;
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public class OnImageClickListener implements View.OnClickListener {

		public long id;
		public long tid;
		public String path;
		
		public void onClick(View v) {
			Intent intent = new Intent(mContext, S005.class);
			Bundle bundle = new Bundle();
			bundle.putString("path", path);
			bundle.putString("basePath", basePath);
			bundle.putInt("mode", 3);
			bundle.putLong("tid", tid);
			bundle.putString("ttitle", ttitle);
			bundle.putLong("id", id);
			bundle.putSerializable("photolist", data);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}
	
}

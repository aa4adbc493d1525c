/*
 * Turns friend records into item views showing a name and a square portrait, followed by one extra
 * entry for adding a friend. Portraits come from files under basePath, the trip id and a .portrait
 * folder, with a default drawable when none is found; initdata swaps in a new trip id and list and
 * asks attached views to redraw.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.data.DBAdapter;

import java.io.File;
import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter {

	private Activity mContext;
	
	public ArrayList<DBAdapter.FriendData> data = null;
	
	private long tid;
	
	private String basePath;
	
	public String ttitle;
	
	public int w = 50;
	
	public FriendAdapter(Activity c, long tid, ArrayList<DBAdapter.FriendData> data,
	   String basePath)
	{
		super();
		this.mContext = c;
		this.tid = tid;
		this.data = data;
		this.basePath = basePath;
		// Portrait side length in pixels, read from a dimension resource; it replaces the default
		// of 50.
		w = c.getResources().getDimensionPixelSize(R.dimen.s305_portrait);
	}
	
	public void initdata(long tid, ArrayList<DBAdapter.FriendData> data)
	{
		this.tid = tid;
		this.data = data;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		// Three friends give four entries, the last being the add entry; an empty list gives zero,
		// so no add entry appears either.
		return (data.size()>0) ? data.size()+1 : 0;
	}
	
	public Object getItem(int position) {
		// The trailing add entry has no record, so it yields null here and id 0 below.
		return (data.size()>position ? data.get(position) : null);
	}

	public long getItemId(int position) {
		return (data.size()>position ? data.get(position).id : 0);
	}

	public boolean hasStableIds() {
		return false;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		ImageView imageView;
		
		if ( convertView == null )
		{
			v = LayoutInflater.from(mContext).inflate(R.layout.s001_1_item, null);
			imageView = (ImageView)v.findViewById(R.id.imagePortrait);
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.width = w;
			lp.height = w;
			imageView.setLayoutParams(lp);
		}
		else
		{
			v = convertView;
			imageView = (ImageView)v.findViewById(R.id.imagePortrait);
		}
		
		TextView tv = (TextView)v.findViewById(R.id.textName);
		if ( data.size() > position )
		{
			DBAdapter.FriendData frdData = data.get(position);
			tv.setText(frdData.name);
			tv.setTextColor(Color.BLACK);
			boolean porok = false;
			if ( !TextUtils.isEmpty(frdData.portrait) )
			{
				// No separator is added after basePath, so basePath "/sd/" with tid 7 and portrait
				// "a.jpg" gives "/sd/7/.portrait/a.jpg".
				File mFile = new File(basePath + tid + File.separator + ".portrait" +
				  File.separator + frdData.portrait);
				if ( mFile.exists() )
				{
					Uri portraitUri = Uri.fromFile(mFile);
					imageView.setImageURI(portraitUri);
					porok = true;
				}
			}
			// Reached when the portrait name is empty or its file is missing.
			if ( !porok )
				imageView.setImageResource(R.drawable.portrait_l);
		}
		else
		{
			// trailing "add friend" entry
			tv.setText("添加");
			tv.setTextColor(mContext.getResources().getColorStateList(R.color.nophoto_text));
			imageView.setImageResource(R.drawable.addfriend_small);
		}
		
		return v;
	}
	
}

/*
 * Shows one trip's notes, loaded through DBAdapter, as list rows, with a header row for the trip
 * story and an optional blank spacer row at the end. Position 0 is the header, and positions 1 to
 * data.size() map to data index position - 1; with bottom set, one more position gives the spacer.
 * getItem returns the placeholder nd0 for positions that are not notes. initdata must run before
 * anything reads data, which stays null until then. The mutators change only the in-memory list
 * before calling notifyDataSetChanged.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.S005;
import com.welnolin.android.eyotrip.S013;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.NoteData;
import com.welnolin.android.eyotrip.data.Helper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class NoteAdapter extends BaseAdapter {
	private Activity mContext = null;
	private long tid;
	private String basePath;
	public String ttitle;
	public String tstory;
	public ArrayList<NoteData> data;

	/**
	 * Note times are parsed as GMT and shown in the device's default zone, so a device at GMT+8
	 * shows a stored "08:00:00" as 16:00.
	 */
	private SimpleDateFormat date_format_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat date_format_out = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	private boolean bottom = false;
	/**
	 * Placeholder returned for the header and spacer positions; its refresh counter is bumped when
	 * the list reloads or the story changes.
	 */
	private NoteData nd0 = new NoteData();
	private ClickableLinearLayout headerRow = null;
	private ClickableLinearLayout storyHeaderRow = null;

	public NoteAdapter(Activity Context, long Tid, String Ttitle, String BasePath, String ttstory) {
		mContext = Context;
		tid = Tid;
		ttitle = Ttitle;
		tstory = ttstory;
		basePath = BasePath;
		date_format_db.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		date_format_out.setTimeZone(TimeZone.getDefault());
	}

	public NoteAdapter(Activity Context, long Tid, String Ttitle, String BasePath, String ttstory, boolean bottom_space) {
		mContext = Context;
		tid = Tid;
		ttitle = Ttitle;
		tstory = ttstory;
		basePath = BasePath;
		bottom = bottom_space;
		date_format_db.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		date_format_out.setTimeZone(TimeZone.getDefault());
	}

	public void initdata() {
		DBAdapter dba = new DBAdapter(mContext);
		dba.openRead();
		data = dba.getNoteList(tid);
		dba.close();
		nd0.refresh++;
		notifyDataSetChanged();
	}

	public void add(NoteData nd) {
		data.add(nd);
		notifyDataSetChanged();
	}

	public boolean remove(long noteid) {
		boolean rtn = false;
		// The loop stops right after the first removal, because continuing the for-each over the
		// changed list would throw ConcurrentModificationException; later duplicates stay.
		for (NoteData nd : data) {
			if (nd.id == noteid) {
				rtn = data.remove(nd);
				if (rtn) {
					notifyDataSetChanged();
				}
				break;
			}
		}
		return rtn;
	}

	public int getCount() {
		// Example: with 3 notes the count is 4, or 5 when bottom is set, and position 4 is then
		// the spacer.
		return bottom ? data.size() + 2 : data.size() + 1;
	}

	public NoteData getItem(int position) {
		return position > 0 && position <= data.size() ? data.get(position - 1) : nd0;
	}

	public long getItemId(int position) {
		return position > 0 && position <= data.size() ? data.get(position - 1).id : nd0.id;
	}

	public void updateUploadState(long noteid, int uploadstate) {
		// Every note with this id is updated, and the list is refreshed even if none matched.
		for (NoteData nd : data) {
			if (nd.id == noteid) {
				nd.upload = uploadstate;
			}
		}
		notifyDataSetChanged();
	}

	public boolean hasStableIds() {
		return false;
	}

	public void updateCheckedData(long noteid, String content, String photo) {
		for (int i = 0; i < data.size(); i++) {
			NoteData nd = data.get(i);
			if (nd.id == noteid) {
				// The matching element is replaced by a new NoteData built from it, with only
				// content and photo overwritten.
				NoteData ndupd = new NoteData(nd);
				ndupd.content = content;
				ndupd.photo = photo;
				data.set(i, ndupd);
				notifyDataSetChanged();
				Log.v(getClass().getName(), "NoteUpdataData:" + i);
				break;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (position > 0 && position <= data.size()) {
			ClickableLinearLayout row = null;
			// A recycled view is reused only if it was a note row, with position above 0. Header
			// and spacer rows carry position 0, so they are never rebound as notes. The cast holds
			// because every row this method returns is a ClickableLinearLayout.
			if (convertView != null) {
				ClickableLinearLayout tmpv = (ClickableLinearLayout) convertView;
				if (tmpv.position > 0) {
					row = tmpv;
				}
			}
			if (row == null) {
				row = (ClickableLinearLayout) LayoutInflater.from(mContext).inflate(R.layout.s001_3_item, null);
				row.setFocusable(false);
			}
			row.position = position;

			NoteData nd = data.get(position - 1);
			TextView textContent = (TextView) row.findViewById(R.id.textContent);
			textContent.setText(nd.content);

			// set image
			ImageFast2 imgPhoto = (ImageFast2) row.findViewById(R.id.imagePhoto);
			if (nd.photo != null && nd.photo.length() != 0) {
				// Example: basePath "/base/", tid 5, title "Trip" and photo "a.jpg" give
				// "/base/5/Trip/a.jpg", which the thumbnail and the click listener both use.
				String imgpath = basePath + nd.tid + File.separator + ttitle + File.separator + nd.photo;
				imgPhoto.setImageBitmap(imgpath);
				OnImageClickListener listener = new OnImageClickListener();
				listener.id = nd.id;
				listener.tid = nd.tid;
				listener.path = imgpath;
				imgPhoto.setOnClickListener(listener);
				if (nd.content == null || nd.content.length() == 0) {
					textContent.setText("<只有照片>");
				}
			} else {
				// Clearing the image and the listener keeps a recycled row from showing the
				// previous note's photo.
				imgPhoto.setImageBitmap("");
				imgPhoto.setOnClickListener(null);
			}

			// set date
			try {
				Date d = date_format_db.parse(nd.dt);
				TextView textTime = (TextView) row.findViewById(R.id.textTime);
				textTime.setText(date_format_out.format(d));
				// Bit 0x01 of share adds an icon to the right of the time, with padding of 3 * 2 +
				// 1 = 7 px at density 2. The else branch clears the icon on recycled rows.
				if ((nd.share & 0x01) == 1) {
					textTime.setCompoundDrawablePadding((int) (3 * mContext.getResources().getDisplayMetrics().density + 1));
					textTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sinawbicos, 0);
				} else {
					textTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			} catch (ParseException e) {
				// For a malformed time, the stack trace is printed and the time view keeps
				// whatever text it held.
				e.printStackTrace();
			}

			// set upload
			TextView textUpload = (TextView) row.findViewById(R.id.textUpload);
			textUpload.setTextColor(Helper.getUploadColor(mContext, nd.upload));
			textUpload.setText(Helper.getUploadText(nd.upload));
			v = row;
		} else if (position == 0) {
			ClickableLinearLayout row = null;
			// Both header layouts open S013 with tid and with tstory as read at click time, so a
			// story set by invalidateStory is passed on.
			if (TextUtils.isEmpty(tstory)) {
				if (headerRow == null) {
					headerRow = (ClickableLinearLayout) LayoutInflater.from(mContext).inflate(R.layout.s001_3_top, null);
					headerRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent it = new Intent(mContext, S013.class);
							Bundle bd = new Bundle();
							bd.putLong("tid", tid);
							bd.putString("content", tstory);
							it.putExtras(bd);
							mContext.startActivity(it);
						}
					});
					headerRow.position = 0;
				}
				row = headerRow;
			} else {
				if (storyHeaderRow == null) {
					storyHeaderRow = (ClickableLinearLayout) LayoutInflater.from(mContext).inflate(R.layout.s001_3_top2, null);
					storyHeaderRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent it = new Intent(mContext, S013.class);
							Bundle bd = new Bundle();
							bd.putLong("tid", tid);
							bd.putString("content", tstory);
							it.putExtras(bd);
							mContext.startActivity(it);
						}
					});
					storyHeaderRow.position = 0;
				}
				row = storyHeaderRow;
				TextView textStory = (TextView) row.findViewById(R.id.textStory);
				textStory.setText(tstory);
			}
			v = row;
		} else {
			// The spacer is built fresh on every call, with clicks disabled and position 0.
			ClickableLinearLayout row = new ClickableLinearLayout(mContext);
			row.setFocusable(false);
			row.setPadding(0, 0, 0, 0);
			row.position = 0;
			row.setClickable(false);
			row.setLongClickable(false);
			row.setBackgroundResource(R.drawable.s009_space);
			v = row;
		}
		return v;
	}

	public void invalidateThumb(String filename) {
		for (NoteData nd : data) {
			// Only the first note that uses this file name is marked for refresh.
			if (nd.photo != null && nd.photo.equals(filename)) {
				nd.refresh++;
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void invalidateStory(String story) {
		tstory = story;
		nd0.refresh++;
		notifyDataSetChanged();
	}

	public void updateShare(long nid, int share) {
		for (NoteData n : data) {
			if (n.id == nid) {
				// Share bits are OR-ed, so they can be added here but not cleared: a share of 1
				// updated with 2 becomes 3.
				n.share = n.share | share;
			}
		}
		notifyDataSetChanged();
	}

	public class OnImageClickListener implements View.OnClickListener {
		public long id;
		public long tid;
		public String path = null;

		@Override
		public void onClick(View v) {
			// Opens S005 in mode 3 with the path, trip id and note id that were captured when the
			// row was bound.
			Intent it = new Intent(mContext, S005.class);
			Bundle b = new Bundle();
			b.putString("path", this.path);
			b.putString("basePath", basePath);
			b.putInt("mode", 3);
			b.putLong("tid", this.tid);
			b.putString("ttitle", ttitle);
			b.putLong("id", this.id);
			it.putExtras(b);
			mContext.startActivity(it);
		}
	}
}

/*
 * Supplies trip rows for a list from the trips loaded from DBAdapter. getView binds each row, and
 * per-row listeners start an upload, update or sync through HttpAdapter, or open S040 for result
 * when no user id is stored. The public methods change the held TripData objects in place,
 * sometimes re-reading the update count from the database, and then notify the list so visible
 * rows are rebound. initdata must run before the list queries the adapter, since getCount and
 * getView dereference data directly.
 */
package com.welnolin.android.eyotrip.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.R;
import com.welnolin.android.eyotrip.S040;
import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.DBAdapter.TripData;
import com.welnolin.android.eyotrip.data.HttpAdapter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TripAdapter extends BaseAdapter {

	public ArrayList<TripData> data;
	private Activity mContext;
	private SimpleDateFormat date_format_db = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat date_format_out = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm");
	private String basePath;
	// 在S040返回后用来指示是哪一条trip
	public int tempPos = -1;
	private OnTripClickListener tripClickListener = null;

	public TripAdapter(Activity context, String path) {
		mContext = context;
		basePath = path;
		// Stored times are read as GMT and shown in the device's default time zone.
		date_format_db.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		date_format_out.setTimeZone(TimeZone.getDefault());
	}

	public void initdata() {
		// Only a reload notifies the list; the first load does not.
		boolean ref = false;
		if (data != null)
			ref = true;
		DBAdapter dba = new DBAdapter(mContext);
		dba.openRead();
		data = dba.getTripList();
		dba.close();
		if (ref)
			this.notifyDataSetChanged();
	}

	public boolean remove(long id) {
		boolean ret = false;
		for (TripData td : data) {
			if (td.id == id) {
				ret = data.remove(td);
				if (ret) {
					notifyDataSetChanged();
				}
				// Leaving the loop right after removing matters, because continuing the for-each
				// over a modified ArrayList would throw ConcurrentModificationException.
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public TripData getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).id;
	}

	public void updateUploadState(long id, int up, long rtid) {
		for (TripData td : data) {
			if (td.id == id) {
				td.upload = up;
				// A non-positive rtid keeps the remote id already held.
				if (rtid > 0) {
					td.rtid = rtid;
				}
				// At upload state 3 the update count is re-read from the database, so getView can
				// choose between upload_d and renew_n.
				if (up == 3) {
					DBAdapter dba = new DBAdapter(mContext);
					dba.openRead();
					TripData td2 = dba.getTrip(id);
					dba.close();
					td.update = td2.update;
				}
			}
		}
		notifyDataSetChanged();
	}

	public void updateAutoSync() {
		if (data != null) {
			for (TripData td : data) {
				if (td != null) {
					if (td.run == 1) {
						// Only trips with run == 1 get their refresh counter bumped before the
						// rows are rebound.
						td.refresh++;
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public void setOnTripClickListener(OnTripClickListener listener) {
		tripClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClickableLinearLayout v;
		if (convertView == null) {
			v = (ClickableLinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.s006_item, null);
			v.setFocusable(false);
			// The click listener is attached only once, when the row is inflated. It reads
			// cv.position, which is reassigned on every bind, so a recycled row reports the trip
			// it currently shows.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tripClickListener != null) {
						ClickableLinearLayout cv = (ClickableLinearLayout) v;
						tripClickListener.OnTripClick(getItem(cv.position), v);
					}
				}
			});
		} else {
			v = (ClickableLinearLayout) convertView;
		}

		v.position = position;
		TripData td = data.get(position);

		TextView tt = (TextView) v.findViewById(R.id.textTitle);
		TextView tc = (TextView) v.findViewById(R.id.textCount);
		TextView tdt = (TextView) v.findViewById(R.id.textTime);
		TextView ts = (TextView) v.findViewById(R.id.textContent);
		tt.setText(td.title);
		tc.setText(td.notenum + "条游记");
		String strdt = "";
		try {
			// If the start time fails to parse, the date text starts empty.
			Date date = date_format_db.parse(td.st);
			strdt = date_format_out.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Trips with run == 1 use the highlight colours and show the start time with a running
		// note. Other trips show their start and end times.
		if (td.run == 1) {
			tt.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_title_htcolor));
			tc.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_date_htcolor));
			tdt.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_date_htcolor));
			ts.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_content_htcolor));
			strdt += " 正在进行中...";
		} else {
			tt.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_title_tcolor));
			tc.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_date_tcolor));
			tdt.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_date_tcolor));
			ts.setTextColor(mContext.getResources().getColorStateList(
					R.color.list_content_tcolor));
			try {
				Date date = date_format_db.parse(td.et);
				strdt += " 至 " + date_format_out.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		tdt.setText(strdt);

		// 获取分享的类型判断是否显示小图标
		if ((td.share & 1) == 1) {
			// 3 dp plus 1, truncated; at density 1.5 this is 5 px.
			int drp = (int) (3 * mContext.getResources().getDisplayMetrics().density + 1);
			tdt.setCompoundDrawablePadding(drp);
			tdt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.sinawbicos, 0);
		} else {
			tdt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		ImageFast3 iv = (ImageFast3) v.findViewById(R.id.imagePhoto);
		if (!TextUtils.isEmpty(td.snap)) {
			// The thumbnail is looked up under basePath, then the trip id, then the title, then
			// the snap file name.
			String snapPath = this.basePath + td.id + File.separator + td.title
					+ File.separator + td.snap;
			iv.setImageBitmap(snapPath);
		} else {
			iv.setImageBitmap("");
		}

		if (!TextUtils.isEmpty(td.story)) {
			ts.setVisibility(View.VISIBLE);
			ts.setText(td.story);
		} else {
			ts.setVisibility(View.GONE);
			ts.setText("");
		}

		ImageView iu = (ImageView) v.findViewById(R.id.imageUpload);
		// For finished trips the icon and click action follow upload: 0 offers upload_n, and 1 or
		// 2 show upload_a with no action. At 3, renew_n is offered only when update is non-zero,
		// and 4 shows renew_a with no action.
		if (td.run == 0) {
			if (td.upload == 0) {
				iu.setImageResource(R.drawable.upload_n);
				OnUploadClickListener uploadListener = new OnUploadClickListener(
						position);
				iu.setOnClickListener(uploadListener);
			} else if (td.upload == 1 || td.upload == 2) {
				iu.setImageResource(R.drawable.upload_a);
				iu.setOnClickListener(null);
			} else if (td.upload == 3) {
				if (td.update == 0) {
					iu.setImageResource(R.drawable.upload_d);
					iu.setOnClickListener(null);
				} else {
					iu.setImageResource(R.drawable.renew_n);
					OnUploadClickListener renewListener = new OnUploadClickListener(
							position);
					iu.setOnClickListener(renewListener);
				}
			} else if (td.upload == 4) {
				iu.setImageResource(R.drawable.renew_a);
				iu.setOnClickListener(null);
			}
		} else {
			// 检查全局的autoSync
			SharedPreferences myPreferences = mContext.getSharedPreferences(
					"logger", Context.MODE_PRIVATE);
			// For run != 0 trips the icon reflects the global autoSync preference, but the click
			// always triggers a sync.
			if (myPreferences.getBoolean("autoSync", false)) {
				iu.setImageResource(R.drawable.broadcast_a);
			} else {
				iu.setImageResource(R.drawable.broadcast_n);
			}
			OnSyncClickListener syncListener = new OnSyncClickListener(position);
			iu.setOnClickListener(syncListener);
		}
		return v;
	}

	public class OnSyncClickListener implements View.OnClickListener {

		private int position;

		public OnSyncClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// The item is looked up again at click time, so the current TripData at that position
			// is used.
			TripData td = getItem(position);
			HttpAdapter.autoSync(mContext, td);
		}
	}

	public class OnUploadClickListener implements View.OnClickListener {

		private int position;

		public OnUploadClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences("user", Context.MODE_PRIVATE);
			long uid = sharedPreferences.getLong("id", 0);
			// With a stored user id, an upload == 0 trip is uploaded in full, and otherwise it is
			// updated only if update > 0. Without one, S040 is opened for result with request code
			// 404.
			if (uid > 0) {
				TripData td = getItem(position);
				if (td.upload == 0) {
					// 全部数据上传
					HttpAdapter.uploadStart(mContext, td);
				} else {
					if (td.update > 0) {
						HttpAdapter.updateStart(mContext, td);
					}
				}
			} else {
				tempPos = position;
				Intent intent = new Intent(mContext, S040.class);
				mContext.startActivityForResult(intent, 404);
			}
		}
	}

	public void invalidateThumb(String fn) {
		for (TripData td : data) {
			// Only the first trip whose snap equals fn is refreshed; a null snap never matches.
			if (td.snap != null && td.snap.equals(fn)) {
				td.refresh++;
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void invalidateTitle(long id, String title) {
		for (TripData td : data) {
			if (td.id == id) {
				td.title = title;
				// Changing the title of a trip in upload state 3 re-reads its update count, so the
				// renew icon can appear.
				if (td.upload == 3) {
					DBAdapter dba = new DBAdapter(mContext);
					dba.openRead();
					TripData td2 = dba.getTrip(id);
					dba.close();
					td.update = td2.update;
				}
			}
		}
		notifyDataSetChanged();
	}

	public void invalidateStory(long id, String story) {
		for (TripData td : data) {
			if (td.id == id) {
				td.story = story;
				if (td.upload == 3) {
					DBAdapter dba = new DBAdapter(mContext);
					dba.openRead();
					TripData td2 = dba.getTrip(id);
					dba.close();
					td.update = td2.update;
				}
			}
		}
		notifyDataSetChanged();
	}

	public void updateShare(long tid, int share) {
		for (TripData td : data) {
			if (td.id == tid) {
				// Share flags are ORed in, so bits are added and never cleared; bit 1 shows the
				// small icon in getView.
				td.share = td.share | share;
			}
		}
		notifyDataSetChanged();
	}

	public interface OnTripClickListener {
		public void OnTripClick(TripData tripData, View view);
	}
}

/*
 * Lets the user decide whether a trip, identified by the "tid" extra, is published now, and
 * reports that choice to the calling activity through setResult before finishing. Both back
 * controls finish without setting a result, and "later" returns only the tid. "Start" reads the
 * trip's access setting from the database and either returns at once with the upload flag, or
 * first asks for an access level through one or two dialogs. The av extra is added only when a
 * level is chosen here.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.UploadService;

public class S014 extends EyotripActivity {

	/**
	 * Trip id from the launching intent; it defaults to 0 when the extra is absent and is echoed
	 * back in every result bundle.
	 */
	private long tid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s014);

		tid = getIntent().getExtras().getLong("tid", 0);

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnBack2 = (Button) findViewById(R.id.buttonBack2);
		btnBack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnStart = (Button) findViewById(R.id.buttonStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database is opened only long enough to read the trip record and is closed
				// before any dialog is shown. If no trip matches tid, td is null and the click
				// does nothing.
				DBAdapter dba = new DBAdapter(getApplicationContext());
				dba.openRead();
				DBAdapter.TripData td = dba.getTrip(tid);
				dba.close();

				if (td != null) {
					if (td.av <= 0) {/* 未设置访问权 */
						View DialogView = LayoutInflater.from(S014.this).inflate(R.layout.av_select, null);

						final AlertDialog.Builder builder = new AlertDialog.Builder(S014.this);
						builder.setView(DialogView);

						TextView tv = (TextView) DialogView.findViewById(R.id.msg);
						// The result of UploadService.canUpload only decides the dialog text. When
						// it is true, the message view is hidden and the title asks to publish.
						// Otherwise the message offers background upload once the connection
						// returns. Either way, confirming produces the same result.
						if (UploadService.canUpload(S014.this)) {
							builder.setTitle("发布此游记？");
							tv.setVisibility(View.GONE);
						} else {
							tv.setText("当前网络连接状态不可发布，是否启动后台上传功能，即网络连接恢复时自动发布？");
						}

						builder.setIcon(android.R.drawable.ic_dialog_info);
						// Confirming keeps the default access level: av is set to 1, the same
						// value the first list entry in OnChangeAVListener produces.
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putLong("tid", tid);
								bundle.putInt("av", 1);
								bundle.putBoolean("upload", true);
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
						builder.setNegativeButton("取消", null);
						// The dialog is created before it is shown so that its reference can be
						// handed to the change button's listener, which dismisses it before
						// opening the level list.
						final AlertDialog dialog = builder.create();

						Button bc = (Button) DialogView.findViewById(R.id.buttonChange);
						bc.setOnClickListener(new OnChangeAVListener(dialog));

						dialog.show();
					} else {
						// The access level is already set (av > 0), so no av extra is returned;
						// the caller receives only tid and the upload flag.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putLong("tid", tid);
						bundle.putBoolean("upload", true);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});

		Button btnLater = (Button) findViewById(R.id.buttonLater);
		btnLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with tid but no upload flag, which is how deferring differs
				// from publishing.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putLong("tid", tid);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * Replaces the confirmation dialog with a list of five access levels. Picking one finishes the
	 * activity with that level and upload set, while cancelling closes only the list and leaves
	 * the activity open.
	 */
	public class OnChangeAVListener implements View.OnClickListener {
		private AlertDialog alertDialog;

		OnChangeAVListener(AlertDialog dialog) {
			alertDialog = dialog;
		}

		public void onClick(View v) {
			alertDialog.dismiss();

			AlertDialog.Builder builder = new AlertDialog.Builder(S014.this);
			builder.setTitle("点击选定权限并开始发布");
			builder.setItems(new String[] { "公开（推荐）", "我关注的人", "家人和朋友", "仅家人", "只有我自己" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putLong("tid", tid);
					// which is the zero-based list index, so the levels map to 1..5: choosing the
					// third entry (which == 2) returns av 3.
					bundle.putInt("av", which + 1);
					bundle.putBoolean("upload", true);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}
	};
}

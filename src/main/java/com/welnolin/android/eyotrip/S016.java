/*
 * Collects a name, an optional email and an optional square portrait for a new entry tied to a
 * trip, stores it with DBAdapter.addFriend and returns RESULT_OK. The portrait passes through up
 * to three activity results: a camera capture into a cache file (999) or a gallery pick (998),
 * followed by a crop (997) that writes the final image under the trip's .portrait folder. portrait
 * names the current image file, tmpPortrait the crop target and tempPath the camera file.
 * onActivityResult swaps these and deletes superseded files, and onDestroy removes leftovers when
 * nothing was saved.
 */
package com.welnolin.android.eyotrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welnolin.android.eyotrip.data.DBAdapter;
import com.welnolin.android.eyotrip.data.FileAdapter;

import java.io.File;

public class S016 extends EyotripActivity {

	private long tid;
	private int type;
	/**
	 * portrait holds a bare file name inside basePath/tid/.portrait/, not a full path; tmpPortrait
	 * is the name reserved for the crop in progress.
	 */
	private String name, email, phone, portrait = null, tmpPortrait = null;
	/**
	 * Set only after a successful save; onDestroy uses it to decide whether the current portrait
	 * file is discarded.
	 */
	private boolean saved = false;
	/**
	 * Full path of the camera capture file in the cache directory; null when no capture is
	 * pending.
	 */
	private String tempPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s016);

		Bundle bundle = getIntent().getExtras();
		tid = bundle.getLong("tid", 0);
		// type defaults to 1 and, like phone, is passed to addFriend unchanged, since no field
		// here edits either of them.
		type = bundle.getInt("type", 1);
		name = bundle.getString("name");
		email = bundle.getString("email");
		phone = bundle.getString("phone");
		portrait = bundle.getString("portrait");

		if (!TextUtils.isEmpty(name)) {
			EditText et = (EditText) findViewById(R.id.editName);
			et.setText(name);
		}

		if (!TextUtils.isEmpty(email)) {
			EditText et = (EditText) findViewById(R.id.editEmail);
			et.setText(email);
		}

		ImageView img = (ImageView) findViewById(R.id.imagePortrait);

		// With inJustDecodeBounds set, only the drawable's dimensions are read and no bitmap is
		// allocated. The image view is sized to match, so a loaded portrait fills the same box as
		// the placeholder.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.portrait_l, opt);
		ViewGroup.LayoutParams lp = img.getLayoutParams();
		lp.width = opt.outWidth;
		lp.height = opt.outHeight;
		img.setLayoutParams(lp);

		// An incoming portrait name is shown only if its file still exists; a missing file leaves
		// the layout's default image.
		if (!TextUtils.isEmpty(portrait)) {
			File file = new File(FileAdapter.getBasePath() + tid + File.separator + ".portrait" + File.separator
					+ portrait);

			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				img.setImageURI(uri);
			}
		}

		ImageView btnBack = (ImageView) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText en = (EditText) findViewById(R.id.editName);
				name = en.getText().toString();

				if (!TextUtils.isEmpty(name)) {
					EditText ee = (EditText) findViewById(R.id.editEmail);
					email = ee.getText().toString();

					if (TextUtils.isEmpty(email) || Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						DBAdapter dba = new DBAdapter(getApplicationContext());
						dba.open();
						dba.addFriend(tid, type, name, TextUtils.isEmpty(portrait) ? null : portrait,
								TextUtils.isEmpty(email) ? null : email, phone);
						dba.close();

						// Marking saved before finish keeps onDestroy from deleting the portrait
						// file that the stored entry now refers to.
						saved = true;
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(S016.this, "邮箱地址格式错误", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(S016.this, "名字不能为空", Toast.LENGTH_LONG).show();
				}
			}
		});

		LinearLayout buttonPor = (LinearLayout) findViewById(R.id.buttonPor);
		buttonPor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "相机拍摄", "手机相册" };

				AlertDialog.Builder b = new AlertDialog.Builder(S016.this);
				b.setTitle("选择图片来源");
				b.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The cache path is checked for either choice, although only the camera
						// branch writes there.
						String cachepath = FileAdapter.getCachePath();
						if (!TextUtils.isEmpty(cachepath)) {
							// Index 1 is the gallery entry; index 0, the camera, falls to the else
							// branch.
							if (which == 1) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, "选择图片"), 998);
							} else {
								long ts = System.currentTimeMillis();
								// Each character is 'a' plus a value in [0, 26), truncated, which
								// gives 'a' to 'z'.
								char randomChar1 = (char) (Math.random() * 26 + 'a');
								char randomChar2 = (char) (Math.random() * 26 + 'a');
								char randomChar3 = (char) (Math.random() * 26 + 'a');
								char randomChar4 = (char) (Math.random() * 26 + 'a');

								// The camera file name is the millisecond timestamp plus four
								// random letters and .jpg, for example <millis>kqbe.jpg, so
								// repeated captures do not reuse a name.
								tempPath = cachepath + ts + String.valueOf(randomChar1) + String.valueOf(randomChar2)
										+ String.valueOf(randomChar3) + String.valueOf(randomChar4) + ".jpg";

								File f = new File(tempPath);
								if (!f.getParentFile().exists()) {
									f.getParentFile().mkdirs();
								}

								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT makes the camera write the full image to tempPath
								// instead of returning a thumbnail; the 999 result then checks
								// that this file exists.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
								startActivityForResult(intent, 999);
							}
						} else {
							Toast.makeText(S016.this, "SD卡未准备好。", Toast.LENGTH_LONG).show();
						}
					}
				});
				b.create().show();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the crop finishes, tmpPortrait is adopted only if the cropped file exists, and the
		// previous portrait is then deleted so that a single file remains. If the file is missing,
		// the old name is restored.
		if (requestCode == 997) {
			if (resultCode == RESULT_OK) {
				if (!TextUtils.isEmpty(tmpPortrait)) {
					String old = TextUtils.isEmpty(portrait) ? null : new String(portrait);
					portrait = TextUtils.isEmpty(tmpPortrait) ? null : new String(tmpPortrait);
					String path = FileAdapter.getBasePath() + tid + File.separator + ".portrait" + File.separator
							+ portrait;
					File file = new File(path);

					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						ImageView img = (ImageView) findViewById(R.id.imagePortrait);
						img.setImageURI(uri);

						if (!TextUtils.isEmpty(old)) {
							FileAdapter.deleteFile(FileAdapter.getBasePath() + tid + File.separator + ".portrait"
									+ File.separator + old);
						}
					} else {
						portrait = old;
						Toast.makeText(S016.this, "照片文件不存在", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(S016.this, "相机发生错误，内存不足", Toast.LENGTH_LONG).show();
				}
			}

			// The camera file serves only as input to the crop, so it is deleted after any crop
			// result, whether success or cancel.
			if (!TextUtils.isEmpty(tempPath)) {
				FileAdapter.deleteFile(tempPath);
				tempPath = null;
			}
		} else if (requestCode == 998) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// A gallery URI goes straight to cropping; a result with null data is ignored.
					startPhotoZoom(data.getData());
				}
			}
		} else if (requestCode == 999) {
			if (resultCode == RESULT_OK) {
				if (!TextUtils.isEmpty(tempPath)) {
					File temp = new File(tempPath);

					if (temp.exists()) {
						startPhotoZoom(Uri.fromFile(temp));
					} else {
						Toast.makeText(S016.this, "相机发生错误，内存不足", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(S016.this, "相机发生错误，内存不足", Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	/**
	 * Launches the crop activity on uri, asking for a 1:1, 120 by 120 JPEG written to a fresh file
	 * under the trip's .portrait folder rather than returned in the intent. The file name is kept
	 * in tmpPortrait for the 997 result.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("return-data", false);

		char randomChar1 = (char) (Math.random() * 26 + 'a');
		char randomChar2 = (char) (Math.random() * 26 + 'a');
		char randomChar3 = (char) (Math.random() * 26 + 'a');
		char randomChar4 = (char) (Math.random() * 26 + 'a');

		// Unlike the camera name, this one has an "n" separator and no extension, for example
		// <millis>nwazr.
		tmpPortrait = System.currentTimeMillis() + "n" + String.valueOf(randomChar1) + String.valueOf(randomChar2)
				+ String.valueOf(randomChar3) + String.valueOf(randomChar4);

		String path = FileAdapter.getBasePath() + tid + File.separator + ".portrait" + File.separator + tmpPortrait;
		File f = new File(path);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}

		intent.putExtra("output", Uri.fromFile(new File(path)));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 997);
	}

	@Override
	protected void onDestroy() {
		// Leaving without saving deletes whatever portrait is current, including one passed in
		// through the launching intent, and also any camera file that was never consumed.
		if (!saved && !TextUtils.isEmpty(portrait)) {
			FileAdapter.deleteFile(FileAdapter.getBasePath() + tid + File.separator + ".portrait" + File.separator
					+ portrait);
		}

		if (!TextUtils.isEmpty(tempPath)) {
			FileAdapter.deleteFile(tempPath);
		}

		super.onDestroy();
	}
}

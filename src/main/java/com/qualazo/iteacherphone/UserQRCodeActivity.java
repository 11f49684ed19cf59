/*
 * Shows the signed-in user's QR card: nickname, username, head image and a QR code that encodes a
 * profile URL containing the user id. The QR image is cached as a PNG at HEAD_PATH/qr_<id>.png. If
 * that file is missing, DownLoadImage fetches the head image, draws it into the QR code as a logo,
 * writes the file and displays it. If the file exists, both images are shown through the shared
 * TabsActivity.imageLoader. The menu shares the URL and file path, or runs a media scan on the
 * file so it appears in the gallery. onCreate requires getUserInfo() to be non-null.
 */
package com.qualazo.iteacherphone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.utils.ShareTo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class UserQRCodeActivity extends AppCompatActivity {
	private ImageView ivQRCode;
	private ImageView ivHead;
	private TextView tvNickname;
	private TextView tvUsername;
	private BaseApplication myApp;
	/**
	 * The text encoded in the QR code. It is set in onCreate before initView starts the download
	 * task, whose onPostExecute reads it.
	 */
	private String mCodeString;
	/**
	 * Names the cached QR file. For example, id 42 gives HEAD_PATH + "/qr_42.png".
	 */
	private long mUserId;
	
	@Override
	public void onResume() { // after onCreate
		super.onResume();
	}

	@Override
	public void onPause() { // before onStop
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_qrcode);
		myApp = (BaseApplication) getApplication();
		mUserId = myApp.getUserInfo().getUserId();

		Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("二维码名片");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// The same URL form is encoded by UserQRCodeDialogActivity for other users.
		mCodeString = "http://www.classvideo.example/api/web/viewUser?id=" + myApp.getUserInfo().getUserId();
		initView();
	}

	protected void initView() {
		ivQRCode = findViewById(R.id.ivQRCode);
		ivHead = findViewById(R.id.ivHead);
		tvNickname = findViewById(R.id.tvNickname);
		tvUsername = findViewById(R.id.tvUsername);
		tvNickname.setText(myApp.getUserInfo().getNickname());
		tvUsername.setText(myApp.getUsername());

		String head_url = myApp.getUserInfo().getHead();
		String qrFilename = Constants.HEAD_PATH + "/qr_" + mUserId + ".png";
		File file = new File(qrFilename);
		// Once the file exists, the QR code is never regenerated here. A later change of head
		// image only affects ivHead.
		if (!file.exists()) {
			DownLoadImage downLoadImage = new DownLoadImage();
			downLoadImage.execute(head_url);
		}
		else {
			Uri uri = Uri.fromFile(file);

			// The head image is cached in memory only. Unlike the QR image below, it is not cached
			// on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_user_head)
					.showImageForEmptyUri(R.drawable.default_user_head)
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(true)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			TabsActivity.imageLoader.displayImage(head_url, ivHead, options);

			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_empty)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			TabsActivity.imageLoader.displayImage(uri.toString(), ivQRCode, options);
		}
	}

	/**
	 * Menu ids for the two added items. They must stay distinct from android.R.id.home, which
	 * shares the same switch.
	 */
	private static final int MENUITEM_ID_SHARE = 1;
	private static final int MENUITEM_ID_SAVE = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mnuShare = menu.add(Menu.NONE, MENUITEM_ID_SHARE, Menu.NONE, "分享");
		mnuShare.setTitle("分享");
		// The flag has no ALWAYS or IF_ROOM bit, so both items go to the overflow menu.
		mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnuSave = menu.add(Menu.NONE, MENUITEM_ID_SAVE,  Menu.NONE, "保存到图库");
		mnuSave.setTitle("保存到图库");
		mnuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String qrFilename;
		switch (item.getItemId()) {
			case MENUITEM_ID_SHARE:
				qrFilename = Constants.HEAD_PATH + "/qr_" + mUserId + ".png";
				// The path is passed whether or not the download task has written the file yet.
				ShareTo.shareMineInfo(this, mCodeString, qrFilename);
				break;
			case MENUITEM_ID_SAVE:
				qrFilename = Constants.HEAD_PATH + "/qr_" + mUserId + ".png";
				// Saving to the gallery adds no copy. It only asks the media scanner to index the
				// existing file.
				scanMediaFile(qrFilename);
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * After the scan, this reads the new media row and rewrites any timestamp that looks like
	 * milliseconds into seconds. It then shows a confirmation toast.
	 */
	public void scanMediaFile(String filePath) {
		// get file
		File file = new File(filePath);
		// file list
		MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {

			public void onScanCompleted(String path, Uri uri) {
				// scan completed; no uri when there was no file to scan
				if (uri == null) return;
				// The toast below goes through runOnUiThread because this callback is not
				// guaranteed to run on the main thread.
				ContentResolver cr = UserQRCodeActivity.this.getContentResolver();

				long datemodified=0, dateadded=0;
				// update date_modified & date_added
				Cursor cursor = cr.query(
						uri,
						null, null, null, null);
				// If the query gives no row, both values stay 0 and no update is made.
				if (cursor != null && cursor.moveToFirst()) {
					datemodified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
					dateadded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
					cursor.close();
				}

				ContentValues values = new ContentValues();
				// A value with more than 10 digits is treated as milliseconds and divided by 1000.
				// For example, 1500000000000 (13 digits) becomes 1500000000, and a 10-digit value
				// is left unchanged.
				if (datemodified>0 && String.valueOf(datemodified).length()>10) {
					values.put(MediaStore.Images.Media.DATE_MODIFIED, datemodified/1000);
				}
				if (dateadded>0 && String.valueOf(dateadded).length()>10) {
					values.put(MediaStore.Images.Media.DATE_ADDED, dateadded/1000);
				}
				if (values.size()>0) {
					cr.update(uri, values, null, null);
				}
				// The toast appears whenever the scan returned a uri, even when no timestamps were
				// changed.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(UserQRCodeActivity.this, "已将二维码图片保存到手机图库中!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private class DownLoadImage extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Runs off the main thread. Any failure while opening or decoding the stream yields null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			System.out.println(url);
			Bitmap tmpBitmap = null;
			try {
				InputStream is = new URL(url).openStream();
				tmpBitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tmpBitmap;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@SuppressWarnings("unused")
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread. A null result gives a BitmapDrawable with no bitmap, so the
			// logo comes from whatever ivHead then renders.
			Resources res = getResources();
			Drawable bd = new BitmapDrawable(res, result);
			ivHead.setImageDrawable(bd);
			ivHead.setDrawingCacheEnabled(true); 
			// The logo is read from ivHead's drawing cache, so it is the image as the view renders
			// it, not the raw download.
			Bitmap logoBm = ivHead.getDrawingCache();
			// The QR bitmap is 320 by 320 pixels and has the head image as its logo.
			Bitmap bmp = com.qualazo.zxing.QREncodeUtil.createQRImage(mCodeString, 320, 320, logoBm);
			String qrFilename = Constants.HEAD_PATH + "/qr_" + mUserId + ".png";
			File file = new File(qrFilename);
			OutputStream os;
			try {
				os = new FileOutputStream(file);
				// PNG is lossless, so the quality argument 0 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 0, os);
				os.close();
			} catch (IOException e) {
				Log.e("UserQRCodeActivity", "save: error: " + e);
			}
			// The QR code is shown only when the file was written. If opening the stream fails,
			// nothing is displayed.
			if(file.exists()) {
				Uri uri = Uri.fromFile(file);
		
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.default_group_head)
						.showImageForEmptyUri(R.drawable.default_group_head)
						.showImageOnFail(R.drawable.ic_error)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.displayer(new RoundedBitmapDisplayer(5))
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				TabsActivity.imageLoader.displayImage(uri.toString(), ivQRCode, options);
			}
		}
	}
}

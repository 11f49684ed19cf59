/*
 * Converts a chosen video into a new MP4 with a watermark, shows conversion progress, then makes a
 * thumbnail and opens PreviewActivity with the result. onCreate reads the intent extras, clears
 * the native progress counter, and starts two workers. One is a polling thread that feeds progress
 * messages to the handler. The other is an AsyncTask that runs the native conversion and posts a
 * success or failure message. Both workers, the dialogs and the media scan all report back through
 * the single main-thread handler.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoConvertActivity extends AppCompatActivity {
	/**
	 * Message codes for the handler; the task's doInBackground returns one of the first two
	 * directly as its result.
	 */
	private static final int MSG_SUCCESSED = 1001;
	private static final int MSG_FAILED = 1002;
	private static final int MSG_PROGRESS = 1003;
	public static final int BUILD_RESULT_FAILED = 1001;

	private String mNewFilename;
	/**
	 * Value returned by the native conversion: zero or below means failure, and on success it is
	 * passed on as the "duration" extra.
	 */
	private long mDuration = 0;
	private ProgressBar mProgressBar;
	private ProgressUpdateThread mProgressUpdateThread;
	private VideoConvertAsynTask videoConvertAsynTask;
	private Toolbar toolbar;
	private String mSrcFilePath;
	private String mCatalogCode = "000000";
	private long mCustomFolderId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_convert);

        toolbar = findViewById(R.id.toolbar);
	    toolbar.setTitle("视频导入转码");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		Bundle extra = getIntent().getExtras();
		mSrcFilePath = extra.getString("filePath");
		if(extra.containsKey("catalogCode")) {
			mCatalogCode = extra.getString("catalogCode");
		}
		if(extra.containsKey("customFolderId")) {
			mCustomFolderId = extra.getLong("customFolderId");
		}
		// Output name is the current millisecond clock plus ".mp4", so each run writes a new file
		// under Constants.RECORD_PATH.
		mNewFilename = String.valueOf(System.currentTimeMillis()) + ".mp4";

		// Reset before the polling thread starts, so it does not read a leftover 100 and stop at
		// once.
		FFmpegJNI.naClearConvertProgress();
		mProgressBar = findViewById(R.id.progressBar1);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mProgressUpdateThread = new ProgressUpdateThread();
		mProgressUpdateThread.start();

		mDuration = 0;
		videoConvertAsynTask = new VideoConvertAsynTask();
		videoConvertAsynTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

            dialog();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoConvertActivity.this);
        builder.setMessage("确定要取消视频生成吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // cancel(false) does not interrupt the native call already running; it only keeps
                // onPostExecute from posting its result after the activity finishes.
                videoConvertAsynTask.cancel(false);
                finish();
            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialog();
		}
		// Returning true consumes every key, so Back never closes the screen directly; it only
		// opens the confirm dialog.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling loop if the conversion never reached 100 percent.
		mProgressUpdateThread.isDone = true;
	}

	private class VideoConvertAsynTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
			// Sized at 4 bytes per pixel; the same buffer and dimensions are handed to both native
			// calls.
			ByteBuffer bb = ByteBuffer.allocateDirect(bmp.getWidth() * bmp.getHeight() * 4);
			bmp.copyPixelsToBuffer(bb);

			FFmpegJNI.naLoadWaterMark(bb, bmp.getWidth(), bmp.getHeight());
			mDuration = FFmpegJNI.naConvertVideo(mSrcFilePath, Constants.RECORD_PATH+"/"+mNewFilename, bb, bmp.getWidth(), bmp.getHeight());
			if (mDuration <= 0) {
				return MSG_FAILED;
			} else {
				return MSG_SUCCESSED;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			handler.sendEmptyMessage(result);
		}
	}

	/**
	 * Runs on the main thread and receives the task result and the polling thread's progress
	 * messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESSED:
				File newFile = new File(Constants.RECORD_PATH+"/"+mNewFilename);
				scanMediaFile(newFile);
				String thumbFilename;
				Bitmap bm = ThumbnailUtils.createVideoThumbnail(Constants.RECORD_PATH+"/"+mNewFilename, MediaStore.Images.Thumbnails.MINI_KIND);
				if (bm != null) {
					int scaleWidth, scaleHeight;
					scaleHeight = 240;
					// Keeps the aspect ratio at a fixed height of 240; for example, a 640x480
					// frame gives floor(640 × 0.5) = 320 wide.
					scaleWidth = (int) (Math.floor(bm.getWidth() * (scaleHeight / (float) bm.getHeight())));
					Bitmap bmScale = ImageUtil.swscale(bm, scaleWidth, scaleHeight);
					// swscale may return the same bitmap, and then the original must not be
					// recycled while it is still in use.
					if (bmScale != bm) {
						bm.recycle();
					}
					// Takes the part before the first dot, so "123.mp4" becomes "123.png".
					thumbFilename = mNewFilename.split("[.]")[0] + ".png";
					createThumbFile(bmScale, thumbFilename);
					bmScale.recycle();
					Bundle bundle = new Bundle();
					bundle.putString("file", mNewFilename);
					bundle.putString("thumb", thumbFilename);
					bundle.putLong("duration", mDuration);
					bundle.putString("catalogCode", mCatalogCode);
					bundle.putLong("customFolderId", mCustomFolderId);
					Intent intent = new Intent(VideoConvertActivity.this, PreviewActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					String info = "无法为新视频创建缩略图!";
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoConvertActivity.this);
					builder.setMessage(info);
					builder.setTitle("提示");
					builder.setPositiveButton("好的", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
                            finish();
						}
					});
					builder.create().show();
				}

				break;
			case MSG_FAILED:
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoConvertActivity.this);
				builder.setMessage("很抱歉，生成新视频失败!");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        finish();
					}
				});
				builder.create().show();

				
				break;
			case MSG_PROGRESS:
				Bundle bundle = msg.getData();
				int percent = bundle.getInt("percent");
				mProgressBar.setProgress(percent);

			default:
				break;
			}
		}
	};

	/**
	 * Writes the bitmap as a PNG named thumbFile inside Constants.THUMB_PATH and then recycles the
	 * bitmap. An IOException is only printed.
	 */
	public void createThumbFile(Bitmap bitmap, String thumbFile) {
		File fp = new File(Constants.THUMB_PATH);
		if (!fp.exists()) {
			// mkdir creates just the last directory level.
			fp.mkdir();
		}
		File myCaptureFile = new File(thumbFile);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(Constants.THUMB_PATH + "/" + myCaptureFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} // 定义文件输出流
		bitmap.recycle();
	}

	private class ProgressUpdateThread extends Thread {
		public boolean isDone = false;

		@Override
		public void run() {
			int percent;
			// Polls the native progress every 250 ms and stops once it reads exactly 100 or
			// onDestroy sets isDone.
			while (!isDone) {
				try {
					percent = FFmpegJNI.naGetConvertProgress();
					Message msg = new Message();
					msg.what = MSG_PROGRESS;
					msg.getData().putInt("percent", percent);
					handler.sendMessage(msg);

					if (percent != 100) {
						Thread.sleep(250);
					} else {
						isDone = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * After the system media scanner indexes the new file, its date columns in the resolver row
	 * are rewritten when they look like milliseconds.
	 */
	private void scanMediaFile(File file) {
		MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(uri, null, null, null, null);
				String[] projection = { MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.DATE_ADDED };

				long datemodified = 0;
				long dateadded = 0;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						datemodified = cursor.getLong(cursor.getColumnIndex(projection[0]));
						dateadded = cursor.getLong(cursor.getColumnIndex(projection[1]));
					}
					cursor.close();
				}
				// Convert timestamps stored in milliseconds to seconds
				ContentValues values = new ContentValues();
				// Divides by 1000 only when the value has more than 10 digits; for example, a
				// 13-digit millisecond value becomes a 10-digit second value.
				if (datemodified > 0 && String.valueOf(datemodified).length() > 10) {
					datemodified = datemodified / 1000;
					values.put(projection[0], datemodified);
				}

				if (dateadded > 0 && String.valueOf(dateadded).length() > 13) {
					dateadded = dateadded / 1000;
					values.put(projection[1], dateadded);
				}
				// Updates only when at least one column was converted, so a row that already holds
				// seconds is left alone.
				if (values.size() > 0) {
					cr.update(uri, values, null, null);
				}
			}
		});
	}
}

/*
 * Lets the user preview and apply a native adaptive black-and-white filter to the image whose path
 * arrives as the "srcPath" extra. An image larger than the screen is first center-cropped by
 * native code into a temporary file, and that file is loaded into the native filter once. Each
 * slider release then starts a worker thread that asks native code for an 8-bit preview and posts
 * it to the handler, which swaps it into the ImageView. A generation counter and a shared lock
 * make outdated preview requests return without calling native code. Pressing OK runs the filter
 * on the uncropped source in the background and returns the output path as the activity result.
 */
package com.qualazo.opencv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.Constants;

import java.io.File;
import java.nio.ByteBuffer;

public class BwImageActivity extends AppCompatActivity implements View.OnClickListener {
	private String mSrcPath;
	private String mTmpPath;
	private Button btnOK;
	private Button btnCancel;
	private SeekBar sbBlockSize;
	private SeekBar sbConstValue;
	private SeekBar sbDiameter;

	/**
	 * Defaults from which initView derives the slider positions, so they must fit the slider
	 * mappings: block size odd in 3–101, constant 1–51, diameter 1–100.
	 */
	private int mBlockSize = 51;
	private int mConstValue = 15;
	private int mDiameter = 25;

	private ImageView target_image;
	private Bitmap target_bitmap;
	private int mTmpWidth;
	private int mTmpHeight;
	ProgressDialog dialog;
	private final Object mFilterLock = new Object();
	/**
	 * Incremented on the UI thread by each FiltedThread constructor; volatile so worker threads
	 * compare against the newest value.
	 */
	private volatile int mFilterGen;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bw_image);

		mSrcPath = getIntent().getStringExtra("srcPath");
		initView();
		initData();
	}

	@Override
	public void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		OpencvJNI.naReleaseBWFilter();
		// When no crop was needed mTmpPath equals mSrcPath, and the check keeps the caller's own
		// file from being deleted.
		File file = new File(mTmpPath);
		if (file.exists() && !mTmpPath.equals(mSrcPath))
			file.delete();
		super.onDestroy();
	}

	private void initView() {
		target_image = findViewById(R.id.target_image);
		btnOK = findViewById(R.id.btnOK);
		btnCancel = findViewById(R.id.btnCancel);
		sbBlockSize = findViewById(R.id.seekBar1);
		sbConstValue = findViewById(R.id.seekBar2);
		sbDiameter = findViewById(R.id.seekBar3);
		sbBlockSize.setMax(49); // blockSize 3-101
		sbConstValue.setMax(50); // constValue 1-51
		sbDiameter.setMax(99); // diameter 1-100

		// Inverse of the mapping in the block-size listener, where progress p gives 2(p+1)+1: the
		// default 51 gives (50/2)-1 = 24, and 24 maps back to 25*2+1 = 51; progress 0–49 yields
		// odd sizes 3–101.
		sbBlockSize.setProgress((mBlockSize - 1)/2 - 1);
		sbConstValue.setProgress(mConstValue - 1);
		sbDiameter.setProgress(mDiameter - 1);

		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		sbDiameter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Each release starts a new request carrying the current values of all three
				// parameters, not only the one just changed.
				dialog.show();
				int progress = seekBar.getProgress();
				mDiameter = progress + 1;
				FiltedThread filtedThread = new FiltedThread(mBlockSize, mConstValue, mDiameter);
				filtedThread.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		sbConstValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dialog.show();
				int progress = seekBar.getProgress();
				mConstValue = progress + 1;
				FiltedThread filtedThread = new FiltedThread(mBlockSize, mConstValue, mDiameter);
				filtedThread.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		sbBlockSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dialog.show();
				int progress = seekBar.getProgress();
				mBlockSize = (progress + 1) * 2 + 1;
				FiltedThread filtedThread = new FiltedThread(mBlockSize, mConstValue, mDiameter);
				filtedThread.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		// Must exist before initData runs, because initData calls show() on it.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
	}

	private void initData() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		int mScreenHeight = dm.heightPixels;
		int mSrcWidth;
		int mSrcHeight;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mSrcPath, options);
		mSrcWidth = options.outWidth;
		mSrcHeight = options.outHeight;

		// Only a dimension larger than the screen is cropped, centered. Example: a 3000x2000
		// source on a 1080x1920 screen gives left=(3000-1080)/2=960, top=(2000-1920)/2=40 and a
		// 1080x1920 crop; an 800x3000 source keeps width 800 with left 0 and top 540.
		if (mSrcWidth > mScreenWidth || mSrcHeight > mScreenHeight) {
			long timestamp = System.currentTimeMillis();
			mTmpPath = Constants.TMP_PATH + "/" + String.valueOf(timestamp) + ".png";

			int left = 0;
			int top = 0;
			mTmpWidth = mScreenWidth;
			mTmpHeight = mScreenHeight;
			if (mSrcWidth > mScreenWidth) {
				left = (mSrcWidth - mScreenWidth) / 2;
			} else {
				mTmpWidth = mSrcWidth;
			}
			if (mSrcHeight > mScreenHeight) {
				top = (mSrcHeight - mScreenHeight) / 2;
			} else {
				mTmpHeight = mSrcHeight;
			}
			OpencvJNI.naCropImage(mSrcPath, mTmpPath, left, top, mTmpWidth, mTmpHeight);
		} else {
			mTmpPath = mSrcPath;
			mTmpWidth = mSrcWidth;
			mTmpHeight = mSrcHeight;
		}
		dialog.show();
		// Previews are filtered from this possibly cropped file, and the preview buffer is sized
		// from mTmpWidth and mTmpHeight at one byte per pixel.
		OpencvJNI.naInitBWFilter(mTmpPath);
		FiltedThread filtedThread = new FiltedThread(mBlockSize, mConstValue, mDiameter);
		filtedThread.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// FiltedThread posts only this code; a null payload means the filter failed, so the
			// dialog is simply hidden.
			if (msg.what == 257) {
				final Bitmap bmp = (Bitmap) msg.obj;
				if (bmp == null) {
					dialog.dismiss();
					return;
				}
				// The handler belongs to the UI thread's looper, so this Runnable runs at once on
				// the same thread. The previous preview bitmap is recycled to free its pixel
				// memory before the new one is shown.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (target_bitmap != null) {
							synchronized (target_bitmap) {
								target_bitmap.recycle();
								target_bitmap = null;
								target_bitmap = bmp;
								target_image.setImageBitmap(target_bitmap);
							}
						} else {
							target_bitmap = bmp;
							target_image.setImageBitmap(target_bitmap);
						}
					}
				});
			}
		}
	};

	/**
	 * Captures the parameters and a generation number at construction time on the UI thread.
	 */
	private class FiltedThread extends Thread {
		private int blockSize;
		private int constValue;
		private int diameter;
		private int gen;

		public FiltedThread(int blockSize, int constValue, int diameter) {
			this.gen = ++mFilterGen;
			this.blockSize = blockSize;
			this.constValue = constValue;
			this.diameter = diameter;
		}

		@Override
		public void run() {
			synchronized (mFilterLock) {
			// Only the newest request does any work: threads queued behind a running filter find a
			// newer generation once they get the lock and return without posting, while the newest
			// one always posts and dismisses the dialog.
			if (gen != mFilterGen) return;
			try {
				// ALPHA_8 stores one byte per pixel, so a 1080x1920 preview needs 2,073,600 bytes.
				ByteBuffer bmpBuffer = ByteBuffer.allocateDirect(mTmpWidth * mTmpHeight);
				int ret = OpencvJNI.naBWFilter(blockSize, constValue, diameter, bmpBuffer);
				// Only a zero return produces a bitmap; any other value posts a message with no bitmap.
				if (ret == 0) {
					Bitmap bmp = Bitmap.createBitmap(mTmpWidth, mTmpHeight, Bitmap.Config.ALPHA_8);
					// copyPixelsFromBuffer reads from the buffer's current position, so it is
					// reset to the start first.
					bmpBuffer.rewind();
					bmp.copyPixelsFromBuffer(bmpBuffer);
					Message msg = new Message();
					msg.obj = bmp;
					msg.what = 257;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(257);
				}
				bmpBuffer.clear();
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(257);
			}
			}
		}
	}

	/**
	 * Runs the filter on the original mSrcPath, not the cropped preview file, with the current
	 * slider values, and writes a timestamped PNG under Constants.TMP_PATH.
	 */
	class BlackAndWhiteAsynTask extends AsyncTask<Void, Void, Integer> {
		private String outputFile;

		@Override
		protected Integer doInBackground(Void... params) {
			long timestamp = System.currentTimeMillis();
			outputFile = Constants.TMP_PATH + "/" + String.valueOf(timestamp) + ".png";
			return OpencvJNI.naBlackAndWhite(mSrcPath, outputFile, mBlockSize, mConstValue, mDiameter);
		}

		@Override
		protected void onPostExecute(Integer result) {
			int ret = result;
			dialog.dismiss();
			// Success returns the file as the "outputPath" extra and closes the screen; on failure
			// a toast is shown and the screen stays open so the user can retry.
			if (ret == 0) {
				Intent intent = new Intent();
				intent.putExtra("outputPath", outputFile);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "黑白化处理失败!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Draws a bitmap centered on its surface, or fills it white when given null; the SRC transfer
	 * mode copies the bitmap's pixels over the surface without blending.
	 */
	private class DrawView extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder holder;
		private Paint mPaint;

		public DrawView(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
			mPaint = new Paint();
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		public void drawBitmap(Bitmap bmp) {
			synchronized (holder) {
				try {
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						if (null == bmp) {
							canvas.drawColor(0xFFFFFFFF);
						} else {
							// Example: an 800-pixel-wide bitmap in a 1080-pixel-wide view starts
							// at left = (1080-800)/2 = 140.
							int left = (getWidth() - bmp.getWidth()) / 2;
							int top = (getHeight() - bmp.getHeight()) / 2;
							canvas.drawBitmap(bmp, left, top, mPaint);
						}
						holder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Cancel finishes with no result data.
		if (v == btnCancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v == btnOK) {
			blackAndWhite();
		}
	}

	public void blackAndWhite() {
		// The dialog shown here is dismissed in onPostExecute.
		dialog.show();
		BlackAndWhiteAsynTask bwAsynTask = new BlackAndWhiteAsynTask();
		bwAsynTask.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
}

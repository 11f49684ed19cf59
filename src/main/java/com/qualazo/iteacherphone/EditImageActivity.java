/*
 * Lets the user rotate an image, switch to a black-and-white version of it, and crop it, saving
 * the result as a PNG to outFilePath. initView reads the extras and builds one reusable progress
 * dialog. initData loads a URI into target_bitmap after rotating the file by the degree
 * ImageUtil.readPictureDegree reports. The rotate buttons rotate the current file through
 * OpencvJNI and reload it. The black-and-white button starts BwImageActivity, and onActivityResult
 * swaps in its output, with mIsBlackWhite choosing which file later steps use. Cropping uses the
 * same mapping as CropImageActivity: a background task cuts the frame region, and mHandler writes
 * it and finishes with RESULT_OK.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualazo.iteacherphone.components.CaptureView;
import com.qualazo.iteacherphone.utils.ImageUtil;
import com.qualazo.opencv.BwImageActivity;
import com.qualazo.opencv.OpencvJNI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditImageActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView target_image;
	private Button btnAllSize, btnCrop, btnCancel, btnBlackWhite;
	private ImageButton btnRotateLeft, btnRotateRight;
	private CaptureView mCaptureView;

	private Bitmap target_bitmap;
	private Bitmap bitmap;

	/**
	 * mInUri always points at the original input. mBlackWhiteUri is set only by onActivityResult.
	 */
	private Uri mInUri, mBlackWhiteUri;
	private String outFilePath; // 输出图片路径
	private boolean mFullScreenEnabled = true;

	private int rx = 0, ry = 0;
	private int mDegree = 0; // 旋转角度
	/**
	 * Chooses which file the rotate buttons act on and whether the toggle button opens
	 * BwImageActivity or returns to the original.
	 */
	private boolean mIsBlackWhite = false;

	ProgressDialog dialog;
	private final static int REQUEST_CODE_BLACK_WHITE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_image);

		initView();
		// initData reads mInUri, so initView must run first.
		initData(mInUri);
	}

	public void onDestroy() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	private void initView() {
		Intent intent = getIntent();
		outFilePath = intent.getStringExtra("outFilePath"); // 输出图片路径
		mInUri = (Uri) intent.getParcelableExtra("inUri"); // 输入图片Uri
		mFullScreenEnabled = intent.getBooleanExtra("fullScreenEnabled", true); // 输出图片是否能全屏
		
		// Built once here and then shown and dismissed repeatedly, unlike CropImageActivity, which
		// creates a new dialog per crop.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");

		target_image = findViewById(R.id.target_image);
		btnAllSize = findViewById(R.id.btnAllSize);
		btnCrop = findViewById(R.id.btnCrop);
		btnCancel = findViewById(R.id.btnCancel);
		btnBlackWhite = findViewById(R.id.btnBlackWhite);
		btnRotateLeft = findViewById(R.id.btnRotateLeft);
		btnRotateRight = findViewById(R.id.btnRotateRight);
		mCaptureView = findViewById(R.id.capture);
		if (mFullScreenEnabled) {
			btnAllSize.setOnClickListener(this);
		} else {
			btnAllSize.setVisibility(View.GONE);
		}

		btnCrop.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnRotateLeft.setOnClickListener(this);
		btnRotateRight.setOnClickListener(this);
		btnBlackWhite.setOnClickListener(this);
	}

	private void initData(Uri uri) {
		// The native rotation works on file paths, so the URI is resolved to a path first.
		String srcPath = ImageUtil.getImagePathFromUri(EditImageActivity.this, uri);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		dialog.show();
		mDegree = ImageUtil.readPictureDegree(srcPath);
		// Only a positive degree triggers a rotation, which passes the same path as source and
		// destination. mDegree is reset afterwards, so the displayed bitmap is decoded from the
		// rotated file.
		if (mDegree > 0) {
			OpencvJNI.naRotateImage(srcPath, srcPath, mDegree, true);
			mDegree = 0;
		}
		dialog.dismiss();
		
		try {
			// A failure here leaves target_bitmap null. The full-size button then returns early,
			// and a crop throws inside the background task, which sends no message.
			target_bitmap = ImageUtil.getFitBitmap(this, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (target_bitmap != null) {
			target_image.setImageBitmap(target_bitmap);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnCancel) {
			finish();
		} else if (v == btnCrop) {
			startCrop("截图", "正在保存");
		} else if (v == btnAllSize) {
			if (target_bitmap == null)
				return;
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(outFilePath);
				// Saves the whole displayed bitmap, including any rotation. The result carries no
				// extras, so the caller reads outFilePath itself.
				if (target_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)) {
					setResult(RESULT_OK);
					finish();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v == btnRotateLeft) {
			dialog.show();
			if (target_bitmap != null) {
				// Frees the old bitmap's pixels before the rotated file is decoded by initData.
				target_bitmap.recycle();
				target_bitmap = null;
			}

			String inputFilePath=null;
			if (mIsBlackWhite) {
				inputFilePath=ImageUtil.getImagePathFromUri(this, mBlackWhiteUri);
			} else {
				inputFilePath=ImageUtil.getImagePathFromUri(this, mInUri);
			}
			
			// Left rotation passes 270 and right rotation passes 90, each with the same path in
			// and out, so the file on disk is changed in place.
			OpencvJNI.naRotateImage(inputFilePath, inputFilePath, 270, true);
			if (mIsBlackWhite) {
				initData(mBlackWhiteUri);
			} else {
				initData(mInUri);
			}
			dialog.dismiss();
		} else if (v == btnRotateRight) {
			dialog.show();
			if (target_bitmap != null) {
				target_bitmap.recycle();
				target_bitmap = null;
			}

			String inputFilePath=null;
			if (mIsBlackWhite) {
				inputFilePath=ImageUtil.getImagePathFromUri(this, mBlackWhiteUri);
			} else {
				inputFilePath=ImageUtil.getImagePathFromUri(this, mInUri);
			}

			OpencvJNI.naRotateImage(inputFilePath, inputFilePath, 90, true);
			if (mIsBlackWhite) {
				initData(mBlackWhiteUri);
			} else {
				initData(mInUri);
			}
			dialog.dismiss();
		} else if (v == btnBlackWhite) {
			// The black-and-white conversion always starts from the original mInUri, not from a
			// rotated black-and-white file.
			if (mIsBlackWhite == false) {
				Intent intent = new Intent(this, BwImageActivity.class);
				String inputFilePath = ImageUtil.getImagePathFromUri(this, mInUri);
	
				// 路径使用绝对路径
				intent.putExtra("srcPath", inputFilePath);
				startActivityForResult(intent, REQUEST_CODE_BLACK_WHITE);
			} else {
				// Switching back reloads the original. mBlackWhiteUri keeps its value but is
				// ignored while mIsBlackWhite is false.
				if (target_bitmap != null) {
					target_bitmap.recycle();
					target_bitmap = null;
				}
				initData(mInUri);
				btnBlackWhite.setText("黑白");
				mIsBlackWhite = false;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_BLACK_WHITE: // 黑白效果
			if (resultCode == RESULT_OK) {
				String outputPath = returnedIntent.getStringExtra("outputPath");
				File file = new File(outputPath);
				// Turns the absolute path returned by BwImageActivity into a file URI, so initData
				// and the rotate buttons can treat it like the original input.
				mBlackWhiteUri = Uri.fromFile(file);

				if (target_bitmap != null) {
					target_bitmap.recycle();
					target_bitmap = null;
				}
				initData(mBlackWhiteUri);
				btnBlackWhite.setText("原图");
				mIsBlackWhite = true;
			}
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (dialog != null)
				if (dialog.isShowing())
					dialog.dismiss();
			bitmap = (Bitmap) msg.obj;
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(outFilePath);
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)) {
					setResult(RESULT_OK);
					finish();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Same view-to-bitmap mapping and clamping as CropImageActivity.cropImage. A 1000x1500 view
	 * over a 2000x1000 bitmap gives a ratio of 0.5 and ry 500, so a frame at (100, 550) sized
	 * 400x200 becomes (200, 100) sized 800x400.
	 */
	private Bitmap cropImage() {
		Rect rect = mCaptureView.getCaptureRect();
		int rec_width = rect.width();
		int rec_height = rect.height();
		float sourceWidth = target_bitmap.getWidth();
		float sourceHeight = target_bitmap.getHeight();
		float width = target_image.getWidth();
		float height = target_image.getHeight();
		float ratio_x = 0, ratio_y = 0, ratio = 0;
		if ((width / height) > (sourceWidth / sourceHeight))
			ratio = ratio_x = ratio_y = height / sourceHeight;
		else
			ratio = ratio_x = ratio_y = width / sourceWidth;

		rx = (int) ((width - sourceWidth * ratio) / 2.0f);
		ry = (int) ((height - sourceHeight * ratio) / 2.0f);
		int left = (int) ((rect.left - rx) / ratio_x);
		int top = (int) ((rect.top - ry) / ratio_y);
		rec_width = (int) (rec_width / ratio_x);
		rec_height = (int) (rec_height / ratio_y);

		if (left < 0)
			left = 0;
		if (top < 0)
			top = 0;

		if ((left + rec_width) > (int) sourceWidth)
			rec_width = (int) sourceWidth - left;

		if ((top + rec_height) > (int) sourceHeight)
			rec_height = (int) sourceHeight - top;

		// Starting from null lets the retry loop after an OutOfMemoryError run until createBitmap
		// succeeds.
		bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(target_bitmap, left, top, rec_width, rec_height);
		} catch (OutOfMemoryError e) {
			while (bitmap == null) {
				System.gc();
				System.runFinalization();
				bitmap = Bitmap.createBitmap(target_bitmap, left, top, rec_width, rec_height);
			}
		}

		return bitmap;
	}

	public void startCrop(String title, String message) {
		// Shows the shared dialog built in initView. onPostExecute or mHandler closes it.
		dialog.show();
		CropAsynTask cropAsynTask = new CropAsynTask();
		cropAsynTask.execute();
	}

	class CropAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Message msg = Message.obtain(mHandler);
				msg.obj = (Object) cropImage();
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the dialog even when the crop threw and no message reached mHandler.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 现在是横屏
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 现在是竖屏
		}
	}
}

/*
 * Lets the user take a picture from the gallery or the camera, sends it to CropImageActivity, then
 * center-crops the result to the outWidth:outHeight ratio, scales it to exactly that size and
 * writes a PNG whose path is returned with RESULT_OK. The gallery and camera buttons only start
 * their requests, and onActivityResult drives the rest: first to cropping, then to saveHead.
 * mImageUri is the state shared across these steps and is kept in the saved instance state.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 设置头像（用户、群、学校、课程封面、作者）：从相册选一张图片或用相机拍一张，经 CropImageActivity 截取后
 * 缩放成 outWidth x outHeight 的 PNG 文件，以 RESULT_OK 和 "path"（文件路径）返回。
 */
public class SetHeadPhotoActivity extends AppCompatActivity {
	private static final int REQUEST_CODE_PICK = 1;
	private static final int REQUEST_CODE_CAMERA = 2;
	private static final int REQUEST_CODE_CROP = 3;
	// CropImageActivity 的“全图”按钮：不截取，用整张图片
	private static final int RESULT_FULL_SIZE = 257;

	private int outWidth;
	private int outHeight;
	/**
	 * Source image: the camera's target file, or the gallery URI once a pick returns. It is also
	 * the crop input and, for the full-image crop result, the image that gets saved.
	 */
	private Uri mImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_head_photo);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("设置头像");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The caller may pass the output size; without these extras the user head size from
		// Constants is used.
		outWidth = getIntent().getIntExtra("outWidth", Constants.USER_HEAD_PHOTO_WIDTH);
		outHeight = getIntent().getIntExtra("outHeight", Constants.USER_HEAD_PHOTO_HEIGHT);
		if (savedInstanceState != null) {
			// Restored because the activity can be recreated while the camera or crop screen is in
			// front, and the camera result is read from this field rather than from the returned
			// Intent.
			mImageUri = savedInstanceState.getParcelable("imageUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", mImageUri);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public void clickGallery(View v) {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_PICK);
	}

	public void clickCamera(View v) {
		// The directory must exist before the camera app can write camera.jpg into it.
		new File(Constants.TMP_PATH).mkdirs();
		mImageUri = Uri.fromFile(new File(Constants.TMP_PATH, "camera.jpg"));
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mImageUri), REQUEST_CODE_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pick and camera results both lead to cropping; a cancelled request at any step does
		// nothing and leaves this screen open.
		if (requestCode != REQUEST_CODE_CROP && resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_PICK) {
				mImageUri = data.getData();
			}
			// 交给截图界面
			Intent intent = new Intent(this, CropImageActivity.class);
			intent.putExtra("inputUri", mImageUri);
			intent.putExtra("outFilePath", Constants.TMP_PATH + "/crop.png");
			startActivityForResult(intent, REQUEST_CODE_CROP);
		} else if (requestCode == REQUEST_CODE_CROP && (resultCode == RESULT_OK || resultCode == RESULT_FULL_SIZE)) {
			// RESULT_OK means the crop screen wrote a file at outputPath; RESULT_FULL_SIZE means
			// the uncropped source image is used as is.
			Uri uri = resultCode == RESULT_OK ? Uri.fromFile(new File(data.getStringExtra("outputPath"))) : mImageUri;
			String path = saveHead(uri);
			// On null the failure toast has already been shown, and the screen stays open for
			// another choice.
			if (path != null) {
				setResult(RESULT_OK, new Intent().putExtra("path", path));
				finish();
			}
		}
	}

	/** 居中取与输出同比例的部分，缩放到 outWidth x outHeight，存为 PNG；读不出图片时返回 null。 */
	private String saveHead(Uri uri) {
		try {
			Bitmap src = ImageUtil.getThumbnail(this, uri, outWidth, outHeight);
			// Largest window with the output ratio that fits the image. Example: a 300x300 image
			// with 640x480 output gives w = min(300, 300*640/480 = 400) = 300 and h = 300*480/640
			// = 225, cut from offset (0, 37).
			int w = Math.min(src.getWidth(), src.getHeight() * outWidth / outHeight);
			int h = w * outHeight / outWidth;
			Bitmap head = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
			head = Bitmap.createScaledBitmap(head, outWidth, outHeight, true);
			new File(Constants.TMP_PATH).mkdirs();
			// The timestamped name gives each save its own file, so an earlier returned path is
			// not overwritten.
			String path = Constants.TMP_PATH + "/head_" + System.currentTimeMillis() + ".png";
			FileOutputStream out = new FileOutputStream(path);
			head.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return path;
		} catch (Exception e) {
			Toast.makeText(this, "无法读取该图片", Toast.LENGTH_SHORT).show();
			return null;
		}
	}
}

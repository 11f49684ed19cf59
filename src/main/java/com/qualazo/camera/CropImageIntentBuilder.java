/*
 * Builds an explicit Intent for the app's crop screen. The Intent carries the source image, the
 * output file path and the aspect ratio as extras. setSourceImage must run before getIntent, or
 * the inputUri extra is null.
 */
package com.qualazo.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 为应用自己的裁剪界面 CropImageActivity 组装 Intent：按 aspectX:aspectY 的比例从源图中选取区域，以 PNG 写到 saveUri 的文件。
 */
public class CropImageIntentBuilder {
	/**
	 * Sent unchanged, so a 4:3 ratio reaches the crop screen as aspectX 4 and aspectY 3.
	 */
	private final int aspectX, aspectY;
	private final Uri saveUri;
	private Uri sourceImage;

	/**
	 * outputX/outputY 和 degree 不传给裁剪界面：它按屏幕大小载入图片，保存所选区域原样的像素。
	 */
	public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri, int degree) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.saveUri = saveUri;
	}

	// 裁剪界面总是写 PNG
	public void setOutputFormat(String outputFormat) {
	}

	// 裁剪界面不做人脸检测
	public void setDoFaceDetection(boolean doFaceDetection) {
	}

	public void setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, "com.qualazo.iteacherphone.CropImageActivity");
		intent.putExtra("inputUri", sourceImage);
		intent.putExtra("outFilePath", saveUri.getPath());
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		return intent;
	}
}

/*
 * Image helpers built on BitmapFactory, ExifInterface and the content resolver: they resolve a
 * media Uri to a file path, read EXIF rotation and raw size, and decode Uris or assets into
 * bitmaps. getFitBitmap goes through GetFitImage, which calls getThumbnail for a power-of-two
 * sampled decode and then scales exactly with swscale.
 */
package com.qualazo.iteacherphone.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.qualazo.iteacherphone.model.bean.ImageSize;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * 图片或视频 Uri 对应的文件路径：file:// 取其路径，content:// 查媒体库的 _data 列；查不到返回 null。
	 */
	public static String getImagePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** 照片 EXIF 里记下的旋转角度（0、90、180、270），读不出时为 0。 */
	public static int readPictureDegree(String path) {
		try {
			// Mirrored or transposed orientations fall through the switch and, like a missing tag,
			// give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 按 2 的幂缩小解码，结果仍不小于 width x height（保持清晰）；不旋转。
	 */
	public static Bitmap getThumbnail(Context context, Uri uri, int width, int height) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds-only pass that fills outWidth and outHeight without pixels; its stream is used
		// up, so decode opens the Uri again for the real pass.
		decode(context, uri, opts);
		opts.inSampleSize = 1;
		// Doubles the sample size while the next halving still covers both targets. Example,
		// 4000x3000 toward 800x600: 2000x1500 fits, so 2; 1000x750 fits, so 4; 500x375 does not,
		// so it stays 4 and decodes to about 1000x750.
		while (opts.outWidth / (opts.inSampleSize * 2) >= width
				&& opts.outHeight / (opts.inSampleSize * 2) >= height) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return decode(context, uri, opts);
	}

	/** 解码并等比缩小到不超过 screenWidth x screenHeight。 */
	public static Bitmap GetFitImage(Context context, Uri uri, int screenWidth, int screenHeight) throws IOException {
		Bitmap bitmap = getThumbnail(context, uri, screenWidth, screenHeight);
		if (bitmap == null) {
			return null;
		}
		// Example: 1000x750 into 800x600 gives min(0.8, 0.8) = 0.8 and a 800x600 result; a scale
		// of 1 or more means the bitmap already fits and is returned unchanged.
		float scale = Math.min((float) screenWidth / bitmap.getWidth(), (float) screenHeight / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		Bitmap fit = swscale(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
		// createScaledBitmap can hand back the source itself, which must then not be recycled.
		if (fit != bitmap) {
			bitmap.recycle();
		}
		return fit;
	}

	/** 同 GetFitImage，以本机屏幕为限。 */
	public static Bitmap getFitBitmap(Context context, Uri uri) throws IOException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return GetFitImage(context, uri, dm.widthPixels, dm.heightPixels);
	}

	/** 缩放到 width x height；大小不变时返回原图。 */
	public static Bitmap swscale(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 图片文件的原始宽高（不解码像素）和 EXIF 旋转角度。 */
	public static ImageSize getImageSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		ImageSize size = new ImageSize();
		size.width = opts.outWidth;
		size.height = opts.outHeight;
		size.degree = readPictureDegree(path);
		return size;
	}

	/** assets 下的图片，读不到时返回 null。 */
	public static Bitmap getBitmapFromAsset(Context context, String path) {
		try {
			InputStream is = context.getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			is.close();
		}
	}
}

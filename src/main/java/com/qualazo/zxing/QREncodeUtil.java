/*
 * Renders text as a QR code bitmap. zxing encodes the content at the highest error correction into
 * a module matrix scaled to the requested size. Each cell becomes a black or white pixel, and an
 * optional logo is painted over the centre.
 */
package com.qualazo.zxing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QREncodeUtil {

	/**
	 * 把 content 编码成 w×h 的二维码图片；logo 不为 null 时按比例缩放到约 1/5 大小画在正中。编码失败返回 null。
	 */
	public static Bitmap createQRImage(String content, int w, int h, Bitmap logo) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// 最高纠错级别，中间的 logo 遮住部分码块后仍能识别
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// The quiet zone around the code is one module wide.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
		} catch (WriterException e) {
			return null;
		}

		// Pixels are row-major with index y*w+x, and each pixel reads the matrix cell at the same
		// position.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

		if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
			// The logo keeps its aspect and fits within a fifth of each side. For example, a
			// 100×50 logo in a 500×500 code gives scale min(1, 2)=1, a 100×50 logo placed at
			// (200,225)–(300,275).
			float scale = Math.min(w / 5f / logo.getWidth(), h / 5f / logo.getHeight());
			int lw = (int) (logo.getWidth() * scale);
			int lh = (int) (logo.getHeight() * scale);
			Rect dst = new Rect((w - lw) / 2, (h - lh) / 2, (w + lw) / 2, (h + lh) / 2);
			new Canvas(bitmap).drawBitmap(logo, null, dst, null);
		}
		return bitmap;
	}
}

// Stands in for the native image library (libopencvJNI) behind com.qualazo.opencv.OpencvJNI, which
// can't be had. Plain Bitmap work: rotation, crop, a black-and-white filter (one threshold: the
// picture's mean brightness minus the constant; block size and smoothing are ignored) and the
// frames of the images-to-video builder: the current picture fitted into the output, with the
// title or caption and the watermark; every effect step yields a frame (title effect: the first
// picture, transition: the first then the second, single effect: the second). Fonts and masks are
// not used (no-ops, the defaults of unshadowed natives).
package stub.shadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import com.qualazo.opencv.OpencvJNI;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OpencvJNI.class)
public class ShadowOpencvJNI {
	private static Bitmap filterSrc, src1, src2, shown, watermark;
	private static int outW = 1, outH = 1;
	private static String title;
	private static boolean titling;

	private static Bitmap rotate(Bitmap b, int degree) {
		if (b == null || degree == 0) return b;
		Matrix m = new Matrix();
		m.postRotate(degree);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	private static boolean save(Bitmap b, String path) {
		try (OutputStream os = new FileOutputStream(path)) {
			return b.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, os);
		} catch (IOException e) {
			return false;
		}
	}

	/** 255 where a pixel is brighter than the mean brightness minus c, else 0. */
	private static byte[] threshold(Bitmap b, int c) {
		int n = b.getWidth() * b.getHeight();
		int[] px = new int[n];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		long sum = 0;
		for (int i = 0; i < n; i++) sum += px[i] = (Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000;
		byte[] out = new byte[n];
		for (int i = 0; i < n; i++) out[i] = px[i] > sum / Math.max(1, n) - c ? (byte) 255 : 0;
		return out;
	}

	@Implementation
	protected static void naRotateImage(String in, String out, int degree, boolean needCrop) {
		Bitmap b = BitmapFactory.decodeFile(in);
		if (b != null) save(rotate(b, degree), out);
	}

	@Implementation
	protected static void naCropImage(String in, String out, int x, int y, int w, int h) {
		Bitmap b = BitmapFactory.decodeFile(in);
		if (b != null) save(Bitmap.createBitmap(b, x, y, w, h), out);
	}

	@Implementation
	protected static int naInitBWFilter(String path) {
		filterSrc = BitmapFactory.decodeFile(path);
		return filterSrc == null ? -1 : 0;
	}

	@Implementation
	protected static int naBWFilter(int blockSize, int c, int diameter, ByteBuffer out) {
		if (filterSrc == null) return -1;
		out.put(threshold(filterSrc, c));
		return 0;
	}

	@Implementation
	protected static void naReleaseBWFilter() {
		filterSrc = null;
	}

	@Implementation
	protected static int naBlackAndWhite(String in, String out, int blockSize, int c, int diameter) {
		Bitmap b = BitmapFactory.decodeFile(in);
		if (b == null) return -1;
		byte[] t = threshold(b, c);
		int[] px = new int[t.length];
		for (int i = 0; i < t.length; i++) px[i] = t[i] == 0 ? Color.BLACK : Color.WHITE;
		return save(Bitmap.createBitmap(px, b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888), out) ? 0 : -1;
	}

	// 图片生成视频
	@Implementation
	protected static boolean naInitOutput(int w, int h, boolean highQuality) {
		outW = w;
		outH = h;
		return true;
	}

	@Implementation
	protected static boolean naSetWatermark(int w, int h, int[] argb) {
		watermark = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		return true;
	}

	@Implementation
	protected static void naSetTitle(String s) {
		title = s;
	}

	/** Decoded at about the output size, turned upright by degree. */
	private static Bitmap picture(String path, int degree) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = Math.max(1, Math.min(o.outWidth / outW, o.outHeight / outH));
		o.inJustDecodeBounds = false;
		return rotate(BitmapFactory.decodeFile(path, o), degree);
	}

	@Implementation
	protected static boolean naSetSrcFile1(String path, int degree) {
		src1 = picture(path, degree);
		return src1 != null;
	}

	@Implementation
	protected static boolean naSetSrcFile2(String path, int degree) {
		src2 = picture(path, degree);
		return src2 != null;
	}

	@Implementation
	protected static boolean naReplaceSrc1AsSrc2() {
		src1 = src2;
		return true;
	}

	@Implementation
	protected static boolean naEffectTitle(int effect, int frame) {
		shown = src1;
		titling = true;
		return shown != null;
	}

	@Implementation
	protected static boolean naSwitchImage(int effect, int frame) {
		shown = frame <= 15 ? src1 : src2;
		titling = false;
		return shown != null;
	}

	@Implementation
	protected static boolean naEffectSingle(int effect, int frame) {
		shown = src2;
		titling = false;
		return shown != null;
	}

	@Implementation
	protected static int naGetDestImage(String caption, ByteBuffer out) {
		Bitmap f = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(f);
		c.drawColor(Color.BLACK);
		if (shown != null) {
			float s = Math.min(outW / (float) shown.getWidth(), outH / (float) shown.getHeight());
			float w = shown.getWidth() * s, h = shown.getHeight() * s;
			c.drawBitmap(shown, null, new RectF((outW - w) / 2, (outH - h) / 2, (outW + w) / 2, (outH + h) / 2), null);
		}
		String text = titling ? title : caption;
		if (text != null && text.length() > 0) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.WHITE);
			p.setTextSize(outH / 16f);
			p.setTextAlign(Paint.Align.CENTER);
			c.drawText(text, outW / 2f, outH - outH / 16f, p);
		}
		if (watermark != null) c.drawBitmap(watermark, outW - watermark.getWidth(), 0, null);
		f.copyPixelsToBuffer(out);
		f.recycle();
		return 0;
	}

	@Implementation
	protected static void naRelease() {
		src1 = src2 = shown = watermark = null;
	}
}

package com.qualazo.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the drawing board. Strokes and pasted pictures go on a transparent layer over the
 * background colour and the background picture; the page is shown through a zoom (two fingers pinch
 * and pan). Strokes use the pen's size range, colour (0 erases) and type; undo takes back the last
 * stroke or paste. After every change the hosting IViewFrameCapture is told, so a recording grabs the
 * new frame.
 */
public class SlateEx extends View {
	public static final int TYPE_WHITEBOARD = 0;
	public static final int TYPE_FELTTIP = 1;
	public static final int TYPE_AIRBRUSH = 2;
	public static final int TYPE_FOUNTAIN_PEN = 3;

	/** A stroke (points as x, y, width) or a pasted picture, in page coordinates. */
	private static class Item {
		Paint paint;
		float[] pts = new float[48];
		int n;
		Bitmap bitmap;
		RectF dst;
	}

	private int mIndex;
	private final List<Item> mItems = new ArrayList<Item>();
	private Item mCurrent;
	private Bitmap mLayer;
	private Bitmap mBackground;
	private String mBgFilePath;
	private int mBgColor = Color.WHITE;
	private int mPenColor = Color.BLACK;
	private int mPenType = TYPE_WHITEBOARD;
	private float mPenMin = 2, mPenMax = 6;
	private long mLastTime;
	private boolean mIsAnimating;
	private Matrix mZoom = new Matrix();
	private float mPanX, mPanY;
	private float mPinchDist, mPinchX, mPinchY, mPinchScale, mPinchPanX, mPinchPanY;

	public SlateEx(Context context, int index) {
		super(context);
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void setPenSize(float min, float max) {
		mPenMin = min;
		mPenMax = max;
	}

	public void setPenColor(int color) {
		mPenColor = color;
	}

	public void setPenType(int type) {
		mPenType = type;
	}

	public void setIsAnimating(boolean animating) {
		mIsAnimating = animating;
	}

	/** Paint of a pen type; colour 0 clears the layer (eraser). */
	static Paint penPaint(int type, int color, float max) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(type == TYPE_FELTTIP ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
		if (color == 0) {
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			p.setColor(color);
		}
		if (type == TYPE_AIRBRUSH) {
			p.setMaskFilter(new BlurMaskFilter(Math.max(1, max / 2), BlurMaskFilter.Blur.NORMAL));
		}
		return p;
	}

	private void changed() {
		invalidate();
		if (getContext() instanceof IViewFrameCapture) {
			((IViewFrameCapture) getContext()).onCatpureFrame();
		}
	}

	/** Draws an item, or only the last segment of a stroke (a dot while it has one point). */
	private void draw(Canvas c, Item it, boolean lastOnly) {
		if (it.bitmap != null) {
			c.drawBitmap(it.bitmap, null, it.dst, null);
			return;
		}
		if (it.n == 3) {
			it.paint.setStrokeWidth(it.pts[2]);
			c.drawPoint(it.pts[0], it.pts[1], it.paint);
		}
		for (int i = lastOnly ? it.n - 6 : 0; i >= 0 && i + 6 <= it.n; i += 3) {
			it.paint.setStrokeWidth(it.pts[i + 5]);
			c.drawLine(it.pts[i], it.pts[i + 1], it.pts[i + 3], it.pts[i + 4], it.paint);
		}
	}

	private void redraw() {
		if (mLayer == null) return;
		mLayer.eraseColor(Color.TRANSPARENT);
		Canvas c = new Canvas(mLayer);
		for (Item it : mItems) draw(c, it, false);
	}

	private void add(Item it) {
		mItems.add(it);
		if (mLayer != null) draw(new Canvas(mLayer), it, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w > 0 && h > 0) {
			mLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			redraw();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBgColor);
		canvas.save();
		canvas.translate(mPanX, mPanY);
		canvas.concat(mZoom);
		if (mBackground != null) {
			float s = Math.min(getWidth() / (float) mBackground.getWidth(), getHeight() / (float) mBackground.getHeight());
			float w = mBackground.getWidth() * s, h = mBackground.getHeight() * s;
			canvas.drawBitmap(mBackground, null, new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2), null);
		}
		if (mLayer != null) canvas.drawBitmap(mLayer, 0, 0, null);
		canvas.restore();
	}

	private static float dist(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (mIsAnimating) return false;
		int action = e.getActionMasked();
		if (e.getPointerCount() > 1) {
			// two fingers: the page point under their middle follows it, scaled by their spread
			float mx = (e.getX(0) + e.getX(1)) / 2, my = (e.getY(0) + e.getY(1)) / 2;
			if (action == MotionEvent.ACTION_POINTER_DOWN) {
				if (mCurrent != null) {
					mItems.remove(mCurrent);
					mCurrent = null;
					redraw();
					invalidate();
				}
				mPinchDist = dist(e);
				mPinchX = mx;
				mPinchY = my;
				mPinchScale = getScale();
				mPinchPanX = mPanX;
				mPinchPanY = mPanY;
			} else if (action == MotionEvent.ACTION_MOVE && mPinchDist > 0) {
				float s = Math.max(1, Math.min(4, mPinchScale * dist(e) / mPinchDist));
				mZoom.setScale(s, s);
				mPanX = mx - (mPinchX - mPinchPanX) * s / mPinchScale;
				mPanY = my - (mPinchY - mPinchPanY) * s / mPinchScale;
				changed();
			}
			return true;
		}
		Matrix inverse = new Matrix();
		getScreenMatrix().invert(inverse);
		float[] p = {e.getX(), e.getY()};
		inverse.mapPoints(p);
		if (action == MotionEvent.ACTION_DOWN) {
			mPinchDist = 0;
			mCurrent = new Item();
			mCurrent.paint = penPaint(mPenType, mPenColor, mPenMax);
			mLastTime = e.getEventTime();
			addPoint(p[0], p[1], mPenMin + (mPenMax - mPenMin) * Math.min(1, e.getPressure()), 0);
			add(mCurrent);
		} else if (action == MotionEvent.ACTION_MOVE && mCurrent != null) {
			float w = mPenMin + (mPenMax - mPenMin) * Math.min(1, e.getPressure());
			float speed = (float) Math.hypot(p[0] - mCurrent.pts[mCurrent.n - 3], p[1] - mCurrent.pts[mCurrent.n - 2]) / Math.max(1, e.getEventTime() - mLastTime);
			mLastTime = e.getEventTime();
			addPoint(p[0], p[1], w, speed);
			if (mLayer != null) draw(new Canvas(mLayer), mCurrent, true);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mCurrent = null;
			return true;
		} else {
			return true;
		}
		changed();
		return true;
	}

	/** Felt tip: always the widest; fountain pen: thinner the faster it moves; others: by pressure. */
	private void addPoint(float x, float y, float w, float speed) {
		Item it = mCurrent;
		if (mPenType == TYPE_FELTTIP) w = mPenMax;
		else if (mPenType == TYPE_FOUNTAIN_PEN) w = mPenMax - (mPenMax - mPenMin) * Math.min(1, speed);
		if (it.n + 3 > it.pts.length) {
			float[] a = new float[it.pts.length * 2];
			System.arraycopy(it.pts, 0, a, 0, it.n);
			it.pts = a;
		}
		it.pts[it.n++] = x;
		it.pts[it.n++] = y;
		it.pts[it.n++] = w;
	}

	public void undo() {
		if (mItems.isEmpty()) return;
		mItems.remove(mItems.size() - 1);
		mCurrent = null;
		redraw();
		changed();
	}

	/** Takes away the strokes, pasted pictures and the background picture. */
	public void clear() {
		mItems.clear();
		mCurrent = null;
		mBackground = null;
		mBgFilePath = null;
		redraw();
		changed();
	}

	public boolean isEmpty() {
		return mItems.isEmpty() && mBackground == null;
	}

	public void setDrawingBackground(int color) {
		mBgColor = color;
		changed();
	}

	/** Pastes bmp over the strokes at x, y with the size w, h (page coordinates). mode: callers pass 0. */
	public void pasterBitmap(Bitmap bmp, int mode, float x, float y, float w, float h) {
		if (bmp == null) return;
		Item it = new Item();
		it.bitmap = bmp;
		it.dst = new RectF(x, y, x + w, y + h);
		add(it);
		changed();
	}

	private static Bitmap rotate(Bitmap b, int degree) {
		if (b == null || degree == 0) return b;
		Matrix m = new Matrix();
		m.postRotate(degree);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/** bmp (the picture at path, scaled down) turned upright by degree becomes the background. */
	public void paintBackGround(String path, Bitmap bmp, int degree) {
		mBgFilePath = path;
		mBackground = rotate(bmp, degree);
		changed();
	}

	public String getBgFilePath() {
		return mBgFilePath;
	}

	/** Loads the picture at path (scaled to the screen, upright by its EXIF) as the background. */
	public void setBgFilePath(String path) {
		mBgFilePath = path;
		mBackground = null;
		if (path != null && new File(path).exists()) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			o.inSampleSize = Math.max(1, Math.min(o.outWidth / dm.widthPixels, o.outHeight / dm.heightPixels));
			o.inJustDecodeBounds = false;
			int degree = 0;
			try {
				int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
						: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			} catch (IOException e) {
			}
			mBackground = rotate(BitmapFactory.decodeFile(path, o), degree);
		}
		changed();
	}

	/** The page as shown, background included. */
	public Bitmap getBitmap() {
		Bitmap b = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		draw(new Canvas(b));
		return b;
	}

	/** Writes the strokes and pasted pictures (no background) to a temporary PNG; null when there are none. */
	public String saveAsBitmapWithoutBackground() {
		if (mLayer == null || mItems.isEmpty()) return null;
		try {
			File f = File.createTempFile("slate", ".png", getContext().getCacheDir());
			OutputStream os = new FileOutputStream(f);
			mLayer.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			return f.getPath();
		} catch (IOException e) {
			return null;
		}
	}

	private float getScale() {
		float[] v = new float[9];
		mZoom.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	private Matrix getScreenMatrix() {
		Matrix m = new Matrix(mZoom);
		m.postTranslate(mPanX, mPanY);
		return m;
	}

	public Matrix getZoom() {
		return new Matrix(mZoom);
	}

	public void setZoom(Matrix zoom) {
		mZoom = zoom == null ? new Matrix() : new Matrix(zoom);
		changed();
	}

	public float getZoomPosX() {
		return mPanX;
	}

	public float getZoomPosY() {
		return mPanY;
	}

	public void setZoomPos(float x, float y) {
		mPanX = x;
		mPanY = y;
		changed();
	}

	public void resetZoom() {
		mZoom.reset();
		mPanX = mPanY = 0;
		changed();
	}
}

/*
 * Shows one bitmap loaded from a file at a movable, resizable destination rectangle. The bitmap
 * starts centred at its natural size, or shrinks to fit half the view. Pinching scales the
 * rectangle about its centre, and a single finger drags it. The getters report the rectangle
 * truncated to whole pixels.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 贴图定位：把图片文件画在视图上，单指拖动位置，双指缩放大小。
 * getLastX/getLastY 是图片左上角在视图中的位置，getCaptureWidth/getCaptureHeight 是显示的大小。
 */
public class DragImageView extends View {
	private Bitmap mBitmap;
	private final RectF mDst = new RectF();
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling keeps the centre fixed. A step that would make either side smaller than
				// 16px is ignored.
				float f = detector.getScaleFactor(), w = mDst.width() * f, h = mDst.height() * f;
				if (w >= 16 && h >= 16) {
					mDst.set(mDst.centerX() - w / 2, mDst.centerY() - h / 2, mDst.centerX() + w / 2, mDst.centerY() + h / 2);
					invalidate();
				}
				return true;
			}
		});
	}

	public void setImageSrc(String path) {
		// The new bitmap replaces the old one, and place() re-centres it if the view already has a
		// size.
		mBitmap = BitmapFactory.decodeFile(path);
		place();
	}

	public int getLastX() {
		return (int) mDst.left;
	}

	public int getLastY() {
		return (int) mDst.top;
	}

	public int getCaptureWidth() {
		return (int) mDst.width();
	}

	public int getCaptureHeight() {
		return (int) mDst.height();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		place();
	}

	/** 图片按原大小居中，放不下时缩到视图的一半 */
	private void place() {
		// Placement waits until both a bitmap and a laid-out size exist. Because it is called from
		// setImageSrc and onSizeChanged, those two calls can come in either order.
		if (mBitmap == null || getWidth() == 0) {
			return;
		}
		float w = mBitmap.getWidth(), h = mBitmap.getHeight();
		// The scale is capped at 1, so images are never enlarged. A 1000x500 bitmap in an 800x600
		// view gets min(0.4, 0.6) = 0.4, which is 400x200 placed at (200,200)-(600,400).
		float scale = Math.min(1, Math.min(getWidth() / 2f / w, getHeight() / 2f / h));
		w *= scale;
		h *= scale;
		mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			// A null source rectangle draws the whole bitmap stretched into mDst.
			canvas.drawBitmap(mBitmap, null, mDst, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event so that it can track pinches that begin mid-gesture.
		mScaleDetector.onTouchEvent(event);
		// 双指中先抬起第 0 个手指时，接着拖动的是另一个手指
		int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		float x = event.getX(i), y = event.getY(i);
		// Dragging happens only with one pointer and no pinch in progress, so a pinch never also
		// moves the image.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
				&& !mScaleDetector.isInProgress()) {
			mDst.offset(x - mLastX, y - mLastY);
			invalidate();
		}
		// The last point is updated on every event. When the second finger lifts, the next drag
		// therefore starts from the remaining finger's position and does not jump.
		mLastX = x;
		mLastY = y;
		return true;
	}
}

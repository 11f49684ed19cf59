/*
 * Shows an image full-screen through an image matrix. The image starts scaled to fit and centred,
 * and the user can then pinch to zoom, drag to pan, or tap once to close the host activity. Each
 * call to fit() replaces the matrix, so any size change, new drawable or new screen size undoes
 * the user's zoom and pan.
 */
package com.qualazo.iteacherphone.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 看大图：图片先缩放到屏幕内居中，双指缩放，单指拖动，单击关闭所在的 Activity。
 */
public class ExtImageView extends ImageView {
	private Activity mActivity;
	private int screen_W, screen_H;
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ExtImageView(Context context) {
		this(context, null);
	}

	public ExtImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With MATRIX scale type, the matrix passed to setImageMatrix is what positions the
		// drawable.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// postScale builds on the current matrix about the pinch focus, so zoom
				// accumulates across gestures.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are previous minus current, so they are negated to move the
				// image with the finger.
				mMatrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(mMatrix);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A tap does nothing until an activity has been supplied.
				if (mActivity != null) {
					mActivity.finish();
				}
				return true;
			}
		});
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fit();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		fit();
	}

	/** 把图片缩放到屏幕(未知时用视图大小)内居中 */
	private void fit() {
		Drawable d = getDrawable();
		// Explicit screen sizes take priority, and the view's own size is the fallback.
		int w = screen_W > 0 ? screen_W : getWidth(), h = screen_H > 0 ? screen_H : getHeight();
		// The null check covers calls that arrive from the superclass constructor, for example
		// setImageDrawable when the layout sets a source, before the field initializer has run.
		if (d == null || mMatrix == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// CENTER fits the image inside and centres it. A 1000x500 image in a 500x800 area scales
		// by 0.5 to 500x250, offset 275px down.
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h),
				Matrix.ScaleToFit.CENTER);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Scroll and tap detection pause during a pinch so that zoom and pan do not mix.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}
}

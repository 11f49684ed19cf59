/*
 * Draws a resizable crop frame over whatever lies beneath it and dims everything outside the
 * frame. A touch that starts inside the frame drags it, and one that starts near its bottom-right
 * corner resizes it. Both edits are clamped to the view bounds.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 截图框：盖在图片上，框外变暗。拖框内移动截图框，拖右下角改变大小。
 */
public class CaptureView extends View {
	private final Rect mRect = new Rect();
	private final Paint mPaint = new Paint();
	private final int mCorner, mMinSize;
	private boolean mResizing;
	private float mLastX, mLastY;

	public CaptureView(Context context) {
		this(context, null);
	}

	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The corner hit zone is 32dp, which is 64px at density 2, and the frame may never shrink
		// below twice that.
		mCorner = (int) (32 * getResources().getDisplayMetrics().density);
		mMinSize = mCorner * 2;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(Color.WHITE);
	}

	/** 截图框在本视图中的位置 */
	public Rect getCaptureRect() {
		// Returns a copy so that callers cannot move the live frame.
		return new Rect(mRect);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each size change resets the frame to the middle half of the view, so a 400x800 view gets
		// (100,200)-(300,600).
		mRect.set(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Clipping to everything except the frame limits the translucent black fill to the area
		// outside it.
		canvas.clipRect(mRect, Region.Op.DIFFERENCE);
		canvas.drawColor(0x99000000);
		canvas.restore();
		canvas.drawRect(mRect, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mResizing = Math.abs(x - mRect.right) < mCorner && Math.abs(y - mRect.bottom) < mCorner;
			// Returning false for touches outside the frame lets views underneath receive that
			// gesture.
			if (!mResizing && !mRect.contains((int) x, (int) y)) {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (x - mLastX), dy = (int) (y - mLastY);
			if (mResizing) {
				// The right edge stays at least the minimum size past the left edge and never
				// passes the view width. The bottom edge follows the same rule.
				mRect.right = Math.min(getWidth(), Math.max(mRect.left + mMinSize, mRect.right + dx));
				mRect.bottom = Math.min(getHeight(), Math.max(mRect.top + mMinSize, mRect.bottom + dy));
			} else {
				// The whole frame moves, clamped so that it stays fully inside the view.
				mRect.offsetTo(Math.max(0, Math.min(getWidth() - mRect.width(), mRect.left + dx)),
						Math.max(0, Math.min(getHeight() - mRect.height(), mRect.top + dy)));
			}
			invalidate();
			break;
		}
		// The last position is recorded on every event, including DOWN, so each MOVE delta is
		// relative to the previous event.
		mLastX = x;
		mLastY = y;
		return true;
	}
}

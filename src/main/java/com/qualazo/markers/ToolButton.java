package com.qualazo.markers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.qualazo.iteacherphone.R;

/**
 * A button of the drawing board's tool panels. A tap chooses the tool (click()); holding it longer
 * than a long press and letting go hands back to the tool used before (ToolCallback.restore). The
 * plain ToolButton resets the zoom; the nested kinds choose a pen size, a pen type or a colour.
 */
public class ToolButton extends View {
	public interface ToolCallback {
		void setPenMode(ToolButton tool, float min, float max);
		void setPenColor(ToolButton tool, int color);
		void setPenType(ToolButton tool, int penType);
		void restore(ToolButton tool);
		void setBackgroundColor(ToolButton tool, int color);
		void resetZoom(ToolButton tool);
	}

	protected ToolCallback mCallback;
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long mDownTime;

	public ToolButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setCallback(ToolCallback cb) {
		mCallback = cb;
	}

	/** Applies the tool through the callback and shows it as chosen. */
	public void click() {
		if (mCallback != null) {
			apply();
		}
	}

	protected void apply() {
		mCallback.resetZoom(this);
	}

	protected void activate() {
		setSelected(true);
		invalidate();
	}

	public void deactivate() {
		setSelected(false);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownTime = event.getEventTime();
			click();
			return true;
		case MotionEvent.ACTION_UP:
			if (mCallback != null && event.getEventTime() - mDownTime > ViewConfiguration.getLongPressTimeout()) {
				mCallback.restore(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected()) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.rgb(0x33, 0x99, 0xcc));
			canvas.drawRect(1.5f, 1.5f, getWidth() - 1.5f, getHeight() - 1.5f, mPaint);
		}
	}

	/** Pen size, from the attributes penSizeMin and penSizeMax; drawn as a dot of the mean size. */
	public static class PenToolButton extends ToolButton {
		private final float mMin, mMax;

		public PenToolButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PenToolButton);
			mMin = a.getDimension(R.styleable.PenToolButton_penSizeMin, 2);
			mMax = a.getDimension(R.styleable.PenToolButton_penSizeMax, 6);
			a.recycle();
		}

		@Override
		protected void apply() {
			mCallback.setPenMode(this, mMin, mMax);
			activate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.DKGRAY);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min((mMin + mMax) / 4, Math.min(getWidth(), getHeight()) / 2f - 3), mPaint);
		}
	}

	/** Pen type, from the attribute penType (SlateEx.TYPE_*); drawn as a sample stroke. */
	public static class PenTypeButton extends ToolButton {
		private final int mType;

		public PenTypeButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PenTypeButton);
			mType = a.getInt(R.styleable.PenTypeButton_penType, SlateEx.TYPE_WHITEBOARD);
			a.recycle();
		}

		@Override
		protected void apply() {
			mCallback.setPenType(this, mType);
			activate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float w = getWidth(), h = getHeight();
			Paint p = SlateEx.penPaint(mType, Color.DKGRAY, h / 8);
			p.setStrokeWidth(h / 8);
			canvas.drawLine(w / 4, h * 3 / 4, w * 3 / 4, h / 4, p);
		}
	}

	/**
	 * Colour, from the attribute swatchColor: the pen's, or with swatchBackground="true" the page's
	 * background colour.
	 */
	public static class SwatchButton extends ToolButton {
		public int color;
		private final boolean mForBackground;

		public SwatchButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwatchButton);
			color = a.getColor(R.styleable.SwatchButton_swatchColor, Color.BLACK);
			mForBackground = a.getBoolean(R.styleable.SwatchButton_swatchBackground, false);
			a.recycle();
		}

		@Override
		protected void apply() {
			if (mForBackground) {
				mCallback.setBackgroundColor(this, color);
			} else {
				mCallback.setPenColor(this, color);
				activate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(color);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - 4, mPaint);
			super.onDraw(canvas);
		}
	}
}

/*
 * Draws the image clipped to a circle centred in the view, with a diameter equal to the view's
 * shorter side.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成以视图中心为圆心、短边为直径的圆
 */
public class CircularImage extends ImageView {
	private final Path mPath = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		// A 200x100 view gives a circle centred at (100,50) with radius 50. The path is rebuilt on
		// each draw, so it follows size changes.
		mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}

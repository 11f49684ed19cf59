/*
 * Grid view that draws thin grey divider lines between cells after the children are drawn, working
 * from each visible child's adapter position.
 */
package com.qualazo.iteacherphone.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 单元格之间画分隔线的 GridView：每格右边(行末除外)和下边(末行除外)各一条线
 */
public class LineGridView extends GridView {
	private final Paint mPaint = new Paint();

	public LineGridView(Context context) {
		this(context, null);
	}

	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setStrokeWidth(1);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The column count is forced to at least 1, which avoids division by zero when the grid
		// reports no columns.
		int columns = Math.max(1, getNumColumns());
		int count = getChildCount();
		// This is the position of the first cell in the last row. With 10 items and 3 columns it
		// is 9, so cells 0 to 8 get bottom lines.
		int lastRowStart = (getCount() - 1) / columns * columns;
		for (int i = 0; i < count; i++) {
			View cell = getChildAt(i);
			// Child indexes count only visible cells, so adding the first visible position gives
			// the adapter position.
			int position = getFirstVisiblePosition() + i;
			// A right-hand line is skipped for the last column and for the final item.
			if ((position + 1) % columns != 0 && position + 1 < getCount()) {
				canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), mPaint);
			}
			if (position < lastRowStart) {
				canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), mPaint);
			}
		}
	}
}

/*
 * Base view that maps time to x around a centre pts and turns horizontal drags into pts changes.
 * onDraw paints a green bar over the timeline's visible length, the thumbnails at thumbPts, the
 * subclass layer from drawOver, then a white centre line. onTouchEvent drives the pan and calls
 * the three abstract host hooks. Every access to mThumbsList here is inside a synchronized block,
 * so adding, clearing and drawing do not interleave.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.qualazo.iteacherphone.model.bean.BitmapFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑器下方的时间轴（同 PanThumbsView）：缩略图条占视图中间的三分之一，当前 pts 总在水平中央，一个缩略图宽度
 * 对应 10000 ms。手指左右拖动改变 pts（随时告诉宿主），抬起时宿主跳到该位置；没拖动就是点了一下。
 * 子类在条上画各自的内容，并把回调转给各自的编辑界面。
 */
abstract class TimelineView extends View {
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected long mPts;
	protected long mDuration;
	protected int mThumbWidth;
	protected int mThumbHeight;
	protected final List<BitmapFrame> mThumbsList = new ArrayList<BitmapFrame>();
	private boolean panEnabled = true;
	private boolean isPaning = false;
	private boolean moved;
	private float lastX;

	TimelineView(Context context) {
		super(context);
	}

	/** 宿主：位置在拖动中变了 */
	protected abstract void onPtsChanged(long pts);

	/** 宿主：拖动结束，跳到该位置 */
	protected abstract void onPanFinished(long pts);

	/** 宿主：拖动期间暂停截取缩略图 */
	protected abstract void pauseCapture();

	/** 时间轴总长 (ms) */
	protected long totalDuration() {
		return mDuration;
	}

	/** 第i个缩略图在时间轴上的位置 */
	protected long thumbPts(int i, BitmapFrame bf) {
		return i * 10000L;
	}

	protected void onTap(float x, float y) {
	}

	/** 画在缩略图条上面的内容，top/bottom为条的上下边 */
	protected void drawOver(Canvas canvas, int top, int bottom) {
	}

	/** pts 在视图中的横坐标 */
	protected int xOf(long pts) {
		// Example: width 1080, mThumbWidth 120, mPts 20000: pts 30000 lands at 540 + 120 * 1.0 =
		// 660, pts 10000 at 420.
		return getWidth() / 2 + (int) (mThumbWidth * ((pts - mPts) / 10000.0f));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The strip is the middle third; onDraw pads it by 5 px above and below.
		mThumbHeight = h / 3;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int top = getHeight() / 3 - 5;
		int bottom = getHeight() / 3 + mThumbHeight + 5;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GREEN);
		// Clamped to the view so only the visible part of the timeline is filled.
		canvas.drawRect(Math.max(0, xOf(0)), top, Math.min(getWidth(), xOf(totalDuration())), bottom, paint);
		synchronized (mThumbsList) {
			for (int i = 0; i < mThumbsList.size(); i++) {
				drawThumb(canvas, mThumbsList.get(i), xOf(thumbPts(i, mThumbsList.get(i))), top + 5);
			}
		}
		drawOver(canvas, top, bottom);
		paint.setColor(Color.WHITE);
		canvas.drawLine(getWidth() / 2, top, getWidth() / 2, bottom, paint);
	}

	protected void drawThumb(Canvas canvas, BitmapFrame bf, int x, int top) {
		Bitmap bmp = bf.getBitmap();
		if (bmp != null && !bmp.isRecycled() && x + bmp.getWidth() >= 0 && x <= getWidth()) {
			canvas.drawBitmap(bmp, x, top, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (panEnabled) {
				isPaning = true;
				moved = false;
				lastX = event.getX();
				pauseCapture();
			}
			// Returning true even when panning is disabled keeps the rest of the gesture coming to
			// this view.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Panning needs a positive mThumbWidth. Example with width 120: a move from x 500 to
			// 440 adds 60 / 120 * 10000 = 5000 ms, and the result is clamped to 0..totalDuration.
			if (isPaning && mThumbWidth > 0) {
				// 手指左移，pts 增加
				mPts = Math.max(0, Math.min(totalDuration(), mPts + (long) ((lastX - event.getX()) / mThumbWidth * 10000)));
				lastX = event.getX();
				moved = true;
				invalidate();
				onPtsChanged(mPts);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isPaning) {
				isPaning = false;
				// No move since ACTION_DOWN counts as a tap; onPanFinished is still called
				// afterwards with the unchanged pts.
				if (!moved) {
					onTap(event.getX(), event.getY());
				}
				onPanFinished(mPts);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void clearList() {
		synchronized (mThumbsList) {
			for (BitmapFrame bf : mThumbsList) {
				// Bitmaps are recycled before the list is emptied; anything still holding these
				// frames gets recycled bitmaps, which drawThumb skips.
				bf.getBitmap().recycle();
			}
			mThumbsList.clear();
		}
	}

	public void addBitmapFrame(BitmapFrame bf) {
		synchronized (mThumbsList) {
			mThumbsList.add(bf);
		}
	}

	/** 拖动中不理会外来的刷新 */
	public void refreshView() {
		if (!isPaning) {
			invalidate();
		}
	}

	public int getThumbHeight() {
		return mThumbHeight;
	}

	public void setThumbWidth(int thumbWidth) {
		mThumbWidth = thumbWidth;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void setPts(long pts) {
		mPts = pts;
		// mPts is still overwritten during a pan; only the redraw is skipped.
		if (!isPaning) {
			invalidate();
		}
	}

	public void setPanEnable(boolean isEnable) {
		panEnabled = isEnable;
	}
}

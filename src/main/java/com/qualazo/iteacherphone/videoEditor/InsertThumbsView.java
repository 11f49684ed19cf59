/*
 * Timeline for inserting a clip, forwarding callbacks to its VideoInsertActivity. The base strip
 * is placed by each frame's newPts instead of by index, totalDuration grows by the insert's
 * length, and drawOver paints the insert span (yellow when selected, blue otherwise) with the
 * insert's own thumbnails on top.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.qualazo.iteacherphone.model.bean.BitmapFrame;
import com.qualazo.iteacherphone.model.bean.InsertVideoInfo;

/**
 * 插入视频的时间轴：插入的片段从它的起点占去它的时长，其后的原视频缩略图后移（newPts）；
 * 点一下片段选中或取消选中它。
 */
public class InsertThumbsView extends TimelineView {
	private InsertVideoInfo mInsert;
	private boolean isSelected = false;

	public InsertThumbsView(Context context) {
		super(context);
	}

	private VideoInsertActivity host() {
		return (VideoInsertActivity) getContext();
	}

	@Override
	protected void onPtsChanged(long pts) {
		host().onPtsChanged(pts);
	}

	@Override
	protected void onPanFinished(long pts) {
		host().onPanFinished(pts);
	}

	@Override
	protected void pauseCapture() {
		host().pauseCapture();
	}

	public void setInsertVideo(InsertVideoInfo insertVideo) {
		// Only clearing resets positions here; after a new insert is set, resetThumbsPts must be
		// called for frames to shift.
		mInsert = insertVideo;
		if (insertVideo == null) {
			resetThumbsPts();
		}
	}

	/** 原视频缩略图在时间轴上的位置：插入点以后的后移插入片段的时长 */
	public void resetThumbsPts() {
		synchronized (mThumbsList) {
			for (BitmapFrame bf : mThumbsList) {
				// Example with insert start 20000 and duration 5000: a frame at 30000 moves to
				// 35000, one at exactly 20000 moves to 25000, one at 10000 stays.
				bf.setNewPts(mInsert != null && bf.getPts() >= mInsert.getStartPts() ? bf.getPts() + mInsert.getDuration() : bf.getPts());
			}
		}
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean selected) {
		isSelected = selected;
		postInvalidate();
	}

	@Override
	protected long totalDuration() {
		return mDuration + (mInsert == null ? 0 : mInsert.getDuration());
	}

	@Override
	protected long thumbPts(int i, BitmapFrame bf) {
		return bf.getNewPts();
	}

	@Override
	protected void onTap(float x, float y) {
		// The tap counts only inside the insert's span in view coordinates, ends included.
		if (mInsert != null && x >= xOf(mInsert.getStartPts()) && x <= xOf(mInsert.getStartPts() + mInsert.getDuration())) {
			setIsSelected(!isSelected);
			host().onSelectedChanged(isSelected);
		}
	}

	@Override
	protected void drawOver(Canvas canvas, int top, int bottom) {
		if (mInsert == null) {
			return;
		}
		paint.setColor(isSelected ? Color.YELLOW : Color.BLUE);
		canvas.drawRect(xOf(mInsert.getStartPts()), top, xOf(mInsert.getStartPts() + mInsert.getDuration()), bottom, paint);
		synchronized (mInsert.getThumbList()) {
			for (BitmapFrame bf : mInsert.getThumbList()) {
				drawThumb(canvas, bf, xOf(bf.getNewPts()), top + 5);
			}
		}
	}
}

/*
 * Timeline for dubbing that forwards the TimelineView callbacks to its DubActivity and marks
 * recorded fragments on the strip; the view must be created with a DubActivity as its context, or
 * host() throws ClassCastException.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.qualazo.iteacherphone.model.bean.AudioFragment;

import java.util.List;

/**
 * 配音的时间轴：缩略图条上画出已录的配音片段（起点到起点+时长）。
 */
public class DubThumbsView extends TimelineView {
	private List<AudioFragment> mFragments;

	public DubThumbsView(Context context) {
		super(context);
	}

	private DubActivity host() {
		return (DubActivity) getContext();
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

	public void setFragmentList(List<AudioFragment> fragmentList) {
		mFragments = fragmentList;
	}

	@Override
	protected void drawOver(Canvas canvas, int top, int bottom) {
		paint.setColor(Color.RED);
		paint.setAlpha(128);
		// A null list draws nothing; each fragment becomes a half-transparent red span from
		// xOf(start) to xOf(start + duration).
		for (int i = 0; mFragments != null && i < mFragments.size(); i++) {
			AudioFragment f = mFragments.get(i);
			canvas.drawRect(xOf(f.getStartPts()), top, xOf(f.getStartPts() + f.getDuration()), bottom, paint);
		}
		// The paint is shared with the base class, so full opacity is restored.
		paint.setAlpha(255);
	}
}

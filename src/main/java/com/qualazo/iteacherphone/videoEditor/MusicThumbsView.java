/*
 * Timeline for background music that forwards callbacks to its MusicMergeActivity and draws into
 * the band below the thumbnail strip; until the wave data is complete it shows the percentage set
 * through setWaveLoadPercent.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.qualazo.iteacherphone.model.bean.BackgroundMusic;

/**
 * 背景音乐的时间轴：视频缩略图条下面画音乐的波形（每秒 WAVE_DATA_NUMBERS_PER_SECOND 个值，左右声道分上下），
 * 音乐比视频短时循环画到视频结束；波形读取中显示进度。
 */
public class MusicThumbsView extends TimelineView {
	private BackgroundMusic mMusic;
	private int mWavePercent;

	public MusicThumbsView(Context context) {
		super(context);
	}

	private MusicMergeActivity host() {
		return (MusicMergeActivity) getContext();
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

	public void setBackgroundMusic(BackgroundMusic music) {
		mMusic = music;
	}

	public void setWaveLoadPercent(int percent) {
		mWavePercent = percent;
		postInvalidate();
	}

	@Override
	protected void drawOver(Canvas canvas, int top, int bottom) {
		// mid is the centre of the band between the strip's bottom and the view's bottom; half is
		// half that band's height less 2 px.
		int mid = (bottom + getHeight()) / 2;
		int half = (getHeight() - bottom) / 2 - 2;
		paint.setColor(Color.CYAN);
		if (mMusic != null && mMusic.getIsCompleted() && mMusic.getWaveDataNumbers() > 0) {
			int perSecond = mMusic.getWaveDataNumbersPerSecond();
			// Length of the music in ms. Example: 300 values at 10 per second give 30000 ms, and t
			// = 45000 maps to index (15000 * 10) / 1000 = 150, so the music repeats.
			long period = mMusic.getWaveDataNumbers() * 1000L / perSecond;
			for (long t = 0; t < totalDuration(); t += 1000 / perSecond) {
				int x = xOf(t);
				if (x < 0 || x > getWidth()) {
					continue;
				}
				int j = (int) ((t % period) * perSecond / 1000);
				// Samples are scaled by half / 32768, the 16-bit range, so a full-scale sample
				// reaches the band's edge.
				canvas.drawLine(x, mid, x, mid - Math.abs(mMusic.getLeftBuf()[j]) * half / 32768, paint);
				canvas.drawLine(x, mid, x, mid + Math.abs(mMusic.getRightBuf()[j]) * half / 32768, paint);
			}
		} else if (mWavePercent > 0 && mWavePercent < 100) {
			paint.setTextSize(half);
			canvas.drawText("读取音乐 " + mWavePercent + "%", getWidth() / 2 + 10, mid, paint);
		}
	}
}

/*
 * Plain holder for one dubbing clip: the recording's file path, where it starts and how long it
 * lasts.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 配音片段：录音文件、起点及时长。
 */
public class AudioFragment {
	private String filePath;
	/**
	 * The start and duration share whatever time unit their callers use, and this class does not
	 * convert between units.
	 */
	private long startPts;
	private long duration;

	public AudioFragment() {
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getStartPts() {
		return startPts;
	}

	public void setStartPts(long startPts) {
		this.startPts = startPts;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}

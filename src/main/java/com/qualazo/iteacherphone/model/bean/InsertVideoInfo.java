/*
 * Plain holder for an inserted clip, with setters for its scalar fields and a live thumbnail list.
 */
package com.qualazo.iteacherphone.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 插入的视频片段：在原视频中的起点、文件、时长及缩略图。
 */
public class InsertVideoInfo {
	private long startPts;
	private String filePath;
	private long duration;
	/**
	 * The list is created once and never replaced. getThumbList returns this same instance, so
	 * callers add frames to it directly and see each other's changes.
	 */
	private List<BitmapFrame> thumbList = new ArrayList<BitmapFrame>();

	public InsertVideoInfo() {
	}

	public long getStartPts() {
		return startPts;
	}

	public void setStartPts(long startPts) {
		this.startPts = startPts;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<BitmapFrame> getThumbList() {
		return thumbList;
	}
}

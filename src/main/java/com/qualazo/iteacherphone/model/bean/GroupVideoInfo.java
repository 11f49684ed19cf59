/*
 * Links a group video id to a VideoInfo and a content string. The VideoInfo is held by reference,
 * so changes to it show through every holder of that object.
 */
package com.qualazo.iteacherphone.model.bean;

public class GroupVideoInfo {
	
	private long groupVideoId;
	private VideoInfo videoInfo;
	private String content;
	public long getGroupVideoId() {
		return groupVideoId;
	}
	public void setGroupVideoId(long groupVideoId) {
		this.groupVideoId = groupVideoId;
	}
	public VideoInfo getVideoInfo() {
		return videoInfo;
	}
	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	

}

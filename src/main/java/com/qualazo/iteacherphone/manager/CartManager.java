/*
 * Process-wide cart holding up to MAX_SIZE videos and a target group, reached through the lazily
 * created singleton from getInstance. The video list is static and is created in the constructor,
 * so every caller shares one list.
 */
package com.qualazo.iteacherphone.manager;

import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class CartManager {
	private static List<VideoInfo> mVideoList;
	public static final int MAX_SIZE = 9;
	private GroupInfo targetGroup;
	
	private static CartManager instance;
	private CartManager() {
		if (instance == null) mVideoList = new ArrayList<VideoInfo>();
	}
	public static CartManager getInstance() {
		if (instance == null) instance = new CartManager();
		return instance;
	}
	
	public GroupInfo getTargetGroup() {
		return targetGroup;
	}
	public void setTargetGroup(GroupInfo sel) {
		targetGroup = sel;
	}
	public List<VideoInfo> getVideoList() {
		return mVideoList;
	}
	public void clear() {
		mVideoList.clear();
	}
	/**
	 * @return 0-正常添加；1-重复；2-超出数量
	 */
	public int addVideo(VideoInfo video) {
		// A full cart returns 2 without checking for duplicates. Otherwise, a video whose getSdbId
		// matches an existing entry returns 1, and a new one is appended and returns 0. Example:
		// with 9 entries, even a new video gets 2.
		if (mVideoList.size() < CartManager.MAX_SIZE) {
			boolean bExist = false;
			for (int i=0; i<mVideoList.size(); i++) {
				if (video.getSdbId() == mVideoList.get(i).getSdbId()) return 1;
			}
			if (!bExist) mVideoList.add(video);
			return 0;
		} else {
			return 2;
		}
	}
	public void removeVideo(VideoInfo video) {
		mVideoList.remove(video);
	}
	public void removeVideo(int index) {
		// Removes by position, unlike the overload above, which relies on VideoInfo equality.
		mVideoList.remove(index);
	}
}

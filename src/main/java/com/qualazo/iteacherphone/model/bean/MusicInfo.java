/*
 * Holds one local music track: index, ids, title, singer, file path, length and a checked flag for
 * selection lists. Every field is stored and read back exactly as given.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 本机音乐。
 * duration 单位毫秒。
 */
public class MusicInfo {
	/**
	 * musicIndex is a separate int from musicId, so a track's index and its library id can differ.
	 * Changing one never updates the other.
	 */
	private int musicIndex;
	private long musicId;
	private long alubmId;
	private String musicName;
	private String musicSinger;
	private String musicPath;
	private long duration;
	private boolean checked;

	public MusicInfo() {
	}

	public int getMusicIndex() {
		return musicIndex;
	}

	public void setMusicIndex(int musicIndex) {
		this.musicIndex = musicIndex;
	}

	public long getMusicId() {
		return musicId;
	}

	public void setMusicId(long musicId) {
		this.musicId = musicId;
	}

	public long getAlubmId() {
		return alubmId;
	}

	public void setAlubmId(long alubmId) {
		this.alubmId = alubmId;
	}

	public String getMusicName() {
		return musicName;
	}

	public void setMusicName(String musicName) {
		this.musicName = musicName;
	}

	public String getMusicSinger() {
		return musicSinger;
	}

	public void setMusicSinger(String musicSinger) {
		this.musicSinger = musicSinger;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

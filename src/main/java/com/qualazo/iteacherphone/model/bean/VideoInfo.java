/*
 * Describes one video as seen from both the device and the server: the local record id, file and
 * thumbnail paths, server id and URLs, counters, upload progress flags, and the author's id,
 * avatar and nickname. It is Parcelable so list and detail screens can pass a video between
 * components, with the Parcel constructor and writeToParcel keeping twenty-eight fields in one
 * fixed order. Upload state is spread across isUpload, needReupload, uploading and uploadedSize,
 * and nothing in this class keeps these consistent with each other.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 视频：本地录制记录（id、filename、thumb）与服务器上的视频（sdbId、remoteUrl）共用。
 * 作者昵称由 setNickname 写入、getUserNickname 读出。
 */
public class VideoInfo implements Parcelable {
	/**
	 * id is an int and sdbId is a long, and the two are independent: setting one never changes the
	 * other, and both start at 0.
	 */
	private int id;
	private long sdbId;
	private String title;
	private String description;
	private String catalogCode;
	private long customFolderId;
	private String filename;
	private String thumb;
	private String remoteUrl;
	/**
	 * bigThumbUrl is a separate URL from thumbUrl, and neither falls back to the other when null.
	 */
	private String thumbUrl;
	private String bigThumbUrl;
	private String sourceId;
	private long duration;
	/**
	 * filesize and uploadedSize are longs, so sizes beyond the int limit of 2,147,483,647 fit. The
	 * class stores both without checking that uploadedSize stays at or below filesize.
	 */
	private long filesize;
	private long createTime;
	private int likeCount;
	private int playCount;
	private int shareCount;
	private int commentCount;
	/**
	 * The flags below default to false on a new object, so a new video reads as not private, not
	 * uploaded, not uploading and not selected.
	 */
	private boolean isPrivate;
	private boolean isUpload;
	private boolean needReupload;
	private boolean uploading;
	private long uploadedSize;
	/**
	 * selected is list UI state, but it is still parcelled, so a selection made on one screen
	 * survives being passed to another.
	 */
	private boolean selected;
	private long userId;
	private String userHead;
	private String userNickname;

	public VideoInfo() {
	}

	/**
	 * Reads the fields in writeToParcel's exact order. uploadedSize sits between the uploading and
	 * selected bytes, so moving it in only one method would shift the remaining selected, userId,
	 * userHead and userNickname reads.
	 */
	public VideoInfo(Parcel in) {
		id = in.readInt();
		sdbId = in.readLong();
		title = in.readString();
		description = in.readString();
		catalogCode = in.readString();
		customFolderId = in.readLong();
		filename = in.readString();
		thumb = in.readString();
		remoteUrl = in.readString();
		thumbUrl = in.readString();
		bigThumbUrl = in.readString();
		sourceId = in.readString();
		duration = in.readLong();
		filesize = in.readLong();
		createTime = in.readLong();
		likeCount = in.readInt();
		playCount = in.readInt();
		shareCount = in.readInt();
		commentCount = in.readInt();
		// Each boolean is one byte in the Parcel, and any non-zero byte reads back as true.
		isPrivate = in.readByte() != 0;
		isUpload = in.readByte() != 0;
		needReupload = in.readByte() != 0;
		uploading = in.readByte() != 0;
		uploadedSize = in.readLong();
		selected = in.readByte() != 0;
		userId = in.readLong();
		userHead = in.readString();
		userNickname = in.readString();
	}

	/**
	 * CREATOR is the static field Android looks up by name to rebuild VideoInfo objects and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
		@Override
		public VideoInfo createFromParcel(Parcel in) {
			return new VideoInfo(in);
		}
		@Override
		public VideoInfo[] newArray(int size) {
			return new VideoInfo[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getSdbId() {
		return sdbId;
	}

	public void setSdbId(long sdbId) {
		this.sdbId = sdbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCatalogCode() {
		return catalogCode;
	}

	public void setCatalogCode(String catalogCode) {
		this.catalogCode = catalogCode;
	}

	public long getCustomFolderId() {
		return customFolderId;
	}

	public void setCustomFolderId(long customFolderId) {
		this.customFolderId = customFolderId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getBigThumbUrl() {
		return bigThumbUrl;
	}

	public void setBigThumbUrl(String bigThumbUrl) {
		this.bigThumbUrl = bigThumbUrl;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public int getShareCount() {
		return shareCount;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean getIsUpload() {
		return isUpload;
	}

	public void setIsUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public boolean getNeedReupload() {
		return needReupload;
	}

	public void setNeedReupload(boolean needReupload) {
		this.needReupload = needReupload;
	}

	public boolean getUploading() {
		return uploading;
	}

	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}

	public long getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(long uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields in the same order the Parcel constructor reads them. Ints, longs and
		// strings each keep their own width, so changing a type here, such as id from int to long,
		// must be matched there.
		dest.writeInt(id);
		dest.writeLong(sdbId);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(catalogCode);
		dest.writeLong(customFolderId);
		dest.writeString(filename);
		dest.writeString(thumb);
		dest.writeString(remoteUrl);
		dest.writeString(thumbUrl);
		dest.writeString(bigThumbUrl);
		dest.writeString(sourceId);
		dest.writeLong(duration);
		dest.writeLong(filesize);
		dest.writeLong(createTime);
		dest.writeInt(likeCount);
		dest.writeInt(playCount);
		dest.writeInt(shareCount);
		dest.writeInt(commentCount);
		// Booleans become byte 1 or 0 and are read back by comparing with 0.
		dest.writeByte((byte) (isPrivate ? 1 : 0));
		dest.writeByte((byte) (isUpload ? 1 : 0));
		dest.writeByte((byte) (needReupload ? 1 : 0));
		dest.writeByte((byte) (uploading ? 1 : 0));
		dest.writeLong(uploadedSize);
		dest.writeByte((byte) (selected ? 1 : 0));
		dest.writeLong(userId);
		dest.writeString(userHead);
		dest.writeString(userNickname);
	}
}

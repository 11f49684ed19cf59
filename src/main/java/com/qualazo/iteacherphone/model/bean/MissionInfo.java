/*
 * Models a group topic posted by a user: its text, author, reply count, send status and a list of
 * attachments. It passes between components as a Parcelable, with the scalar fields parcelled
 * first and the attachment list last, each MissionAttachInfo written through its own
 * writeToParcel. getAttachList and addAttachItem both work on the one list the object owns.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群话题（任务）。
 * statusCode：0 已发送，1 未发送/失败，2 发送中。
 * setId 与 setMissionId 写同一字段。
 */
public class MissionInfo implements Parcelable {
	private long missionId;
	private int missionType;
	private String content;
	private long createTime;
	private int replyCount;
	private long userId;
	private String nickname;
	private String userHead;
	private int statusCode;
	/**
	 * The list is created at construction, so it is never null and a new topic starts with zero
	 * attachments. The Parcel constructor fills this same list.
	 */
	private List<MissionAttachInfo> attachList = new ArrayList<MissionAttachInfo>();

	public MissionInfo() {
	}

	public MissionInfo(Parcel in) {
		missionId = in.readLong();
		missionType = in.readInt();
		content = in.readString();
		createTime = in.readLong();
		replyCount = in.readInt();
		userId = in.readLong();
		nickname = in.readString();
		userHead = in.readString();
		statusCode = in.readInt();
		// readTypedList fills the existing list using MissionAttachInfo.CREATOR. It must be the
		// last read because writeToParcel writes the list after statusCode.
		in.readTypedList(attachList, MissionAttachInfo.CREATOR);
	}

	public static final Parcelable.Creator<MissionInfo> CREATOR = new Creator<MissionInfo>() {
		@Override
		public MissionInfo createFromParcel(Parcel in) {
			return new MissionInfo(in);
		}
		@Override
		public MissionInfo[] newArray(int size) {
			return new MissionInfo[size];
		}
	};

	public long getMissionId() {
		return missionId;
	}

	public void setMissionId(long missionId) {
		this.missionId = missionId;
	}

	public void setId(long missionId) {
		this.missionId = missionId;
	}

	public int getMissionType() {
		return missionType;
	}

	public void setMissionType(int missionType) {
		this.missionType = missionType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it change this topic.
	 */
	public List<MissionAttachInfo> getAttachList() {
		return attachList;
	}

	public void addAttachItem(MissionAttachInfo item) {
		attachList.add(item);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(missionId);
		dest.writeInt(missionType);
		dest.writeString(content);
		dest.writeLong(createTime);
		dest.writeInt(replyCount);
		dest.writeLong(userId);
		dest.writeString(nickname);
		dest.writeString(userHead);
		dest.writeInt(statusCode);
		// writeTypedList writes the list size and then each attachment, so an empty list still
		// writes a size of zero.
		dest.writeTypedList(attachList);
	}
}

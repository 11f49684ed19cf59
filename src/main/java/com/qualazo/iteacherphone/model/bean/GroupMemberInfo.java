/*
 * Describes one member of a group for a member grid, with avatar, video count and two view-state
 * flags, and can travel in a Parcel. The Parcel constructor and writeToParcel mirror each other
 * field for field, so the two must change together.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群成员。
 * 昵称由 setNickname 写入、getNickame 读出。
 * id 为 0 的项是“添加成员”格。
 */
public class GroupMemberInfo implements Parcelable {
	private long id;
	private String nickname;
	private String head;
	private int videoCount;
	/**
	 * selected and isCheckMode are UI state rather than server data, but they are parcelled too. A
	 * member handed to another screen therefore keeps its selection and its check mode.
	 */
	private boolean selected;
	private boolean isCheckMode;

	public GroupMemberInfo() {
	}

	public GroupMemberInfo(Parcel in) {
		id = in.readLong();
		nickname = in.readString();
		head = in.readString();
		videoCount = in.readInt();
		// Each boolean travels as one byte. Any non-zero byte reads back as true, which matches
		// the 1 or 0 that writeToParcel writes.
		selected = in.readByte() != 0;
		isCheckMode = in.readByte() != 0;
	}

	public static final Parcelable.Creator<GroupMemberInfo> CREATOR = new Creator<GroupMemberInfo>() {
		@Override
		public GroupMemberInfo createFromParcel(Parcel in) {
			return new GroupMemberInfo(in);
		}
		@Override
		public GroupMemberInfo[] newArray(int size) {
			return new GroupMemberInfo[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNickame() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getIsCheckMode() {
		return isCheckMode;
	}

	public void setIsCheckMode(boolean isCheckMode) {
		this.isCheckMode = isCheckMode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(nickname);
		dest.writeString(head);
		dest.writeInt(videoCount);
		dest.writeByte((byte) (selected ? 1 : 0));
		dest.writeByte((byte) (isCheckMode ? 1 : 0));
	}
}

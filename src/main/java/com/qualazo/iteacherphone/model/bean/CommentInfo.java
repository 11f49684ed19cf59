/*
 * Models one comment, with its author's id, nickname and avatar, and can cross Android component
 * boundaries through Parcelable. Values enter through the setters or through the Parcel
 * constructor, and writeToParcel writes them back in the same fixed order that the constructor
 * reads them.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentInfo implements Parcelable {
	private long commentId;
	private String content;
	private long createDate;
	private String head;
	private String nickname;
	private long userId;

	public CommentInfo() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: long, string, long, string,
	 * string, long. Adding or moving a field in one method but not the other misaligns every later
	 * read.
	 */
	public CommentInfo(Parcel in) {
		commentId = in.readLong();
		content = in.readString();
		createDate = in.readLong();
		head = in.readString();
		nickname = in.readString();
		userId = in.readLong();
	}

	/**
	 * Parcelable requires this field under the name CREATOR, and the framework uses it to rebuild
	 * single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<CommentInfo> CREATOR = new Creator<CommentInfo>() {
		@Override
		public CommentInfo createFromParcel(Parcel in) {
			return new CommentInfo(in);
		}
		@Override
		public CommentInfo[] newArray(int size) {
			return new CommentInfo[size];
		}
	};

	public long getCommentId() {
		return commentId;
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(commentId);
		dest.writeString(content);
		dest.writeLong(createDate);
		dest.writeString(head);
		dest.writeString(nickname);
		dest.writeLong(userId);
	}
}

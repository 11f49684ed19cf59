/*
 * Describes one attachment of a group topic, with its server ids and two URLs. It is Parcelable so
 * that MissionInfo can nest it in its own Parcel through readTypedList and writeTypedList. The
 * field order in the Parcel constructor and in writeToParcel must stay identical.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 话题附件。
 * attachType：3 视频。
 * setId 与 setAttachId 写同一字段。
 */
public class MissionAttachInfo implements Parcelable {
	private long attachId;
	private int attachType;
	private long sdbId;
	private String attachUrl;
	private String thumbUrl;

	public MissionAttachInfo() {
	}

	/**
	 * Reads long, int, long, string, string. Inside a MissionInfo's typed list, each attachment
	 * must consume exactly the values that writeToParcel wrote, or the attachments that follow in
	 * that list are read misaligned.
	 */
	public MissionAttachInfo(Parcel in) {
		attachId = in.readLong();
		attachType = in.readInt();
		sdbId = in.readLong();
		attachUrl = in.readString();
		thumbUrl = in.readString();
	}

	/**
	 * MissionInfo passes this to readTypedList to rebuild each attachment.
	 */
	public static final Parcelable.Creator<MissionAttachInfo> CREATOR = new Creator<MissionAttachInfo>() {
		@Override
		public MissionAttachInfo createFromParcel(Parcel in) {
			return new MissionAttachInfo(in);
		}
		@Override
		public MissionAttachInfo[] newArray(int size) {
			return new MissionAttachInfo[size];
		}
	};

	public long getAttachId() {
		return attachId;
	}

	public void setAttachId(long attachId) {
		this.attachId = attachId;
	}

	public void setId(long attachId) {
		this.attachId = attachId;
	}

	public int getAttachType() {
		return attachType;
	}

	public void setAttachType(int attachType) {
		this.attachType = attachType;
	}

	public long getSdbId() {
		return sdbId;
	}

	public void setSdbId(long sdbId) {
		this.sdbId = sdbId;
	}

	public String getAttachUrl() {
		return attachUrl;
	}

	public void setAttachUrl(String attachUrl) {
		this.attachUrl = attachUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(attachId);
		dest.writeInt(attachType);
		dest.writeLong(sdbId);
		dest.writeString(attachUrl);
		dest.writeString(thumbUrl);
	}
}

/*
 * Carries the profile returned by a third-party login: provider type, external id, nickname,
 * avatar, city and sex. It is Parcelable so it can be passed to the next screen. The int codes are
 * stored as received, and no setter rejects values outside the documented ones.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 第三方快速登录的用户资料。
 * type：1 QQ，2 微信；id 为 QQ openid 或微信 unionid；sex：0 男，1 女，-1 未知。
 */
public class QuickLoginInfo implements Parcelable {
	private int type;
	private String id;
	private String nickname;
	private String head;
	private String city;
	/**
	 * sex defaults to 0 on a new object. That is the male code, not the unknown code -1, so an
	 * unset value reads as male.
	 */
	private int sex;

	public QuickLoginInfo() {
	}

	/**
	 * Reads an int, four strings and an int, in the same order writeToParcel writes them.
	 */
	public QuickLoginInfo(Parcel in) {
		type = in.readInt();
		id = in.readString();
		nickname = in.readString();
		head = in.readString();
		city = in.readString();
		sex = in.readInt();
	}

	public static final Parcelable.Creator<QuickLoginInfo> CREATOR = new Creator<QuickLoginInfo>() {
		@Override
		public QuickLoginInfo createFromParcel(Parcel in) {
			return new QuickLoginInfo(in);
		}
		@Override
		public QuickLoginInfo[] newArray(int size) {
			return new QuickLoginInfo[size];
		}
	};

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(id);
		dest.writeString(nickname);
		dest.writeString(head);
		dest.writeString(city);
		dest.writeInt(sex);
	}
}

/*
 * Holds a user's account profile, social counters, points, membership flags and notification
 * preferences. It implements Parcelable so a whole profile can be handed between components. The
 * Parcel constructor and writeToParcel walk the same twenty-three fields in the same order: a
 * long, ten strings, five ints, a long, then six booleans as bytes. Several fields, such as
 * username, province and the notify flags, have only setters, yet they still survive a Parcel
 * round trip.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息。
 * sex：0 男，其它 女；birthday 为 "yyyy-MM-dd"；descr 即简介（JSON 的 intro）。
 */
public class UserInfo implements Parcelable {
	private long userId;
	private String username;
	private String nickname;
	private String head;
	private String email;
	private String mobile;
	private String birthday;
	private String province;
	private String city;
	private String descr;
	private String realname;
	/**
	 * sex starts at 0, so a new UserInfo reads as male until setSex is called.
	 */
	private int sex;
	/**
	 * The four counters are ints set from outside. Nothing here increments them or keeps them
	 * non-negative.
	 */
	private int follows;
	private int fans;
	private int videos;
	private int likes;
	/**
	 * points is a long, unlike the int counters, and is parcelled with writeLong. Reading it with
	 * readInt would shift every later field.
	 */
	private long points;
	private boolean isVip;
	private boolean isSignedAuthor;
	private boolean notifyfollow;
	private boolean notifylike;
	private boolean notifypost;
	private boolean notifynews;

	public UserInfo() {
	}

	/**
	 * The field order here must match writeToParcel exactly, because the Parcel holds no field
	 * names. Inserting a new field in only one of the two methods corrupts every field after it;
	 * for example, the boolean flags would then be read from string bytes.
	 */
	public UserInfo(Parcel in) {
		userId = in.readLong();
		username = in.readString();
		nickname = in.readString();
		head = in.readString();
		email = in.readString();
		mobile = in.readString();
		birthday = in.readString();
		province = in.readString();
		city = in.readString();
		descr = in.readString();
		realname = in.readString();
		sex = in.readInt();
		follows = in.readInt();
		fans = in.readInt();
		videos = in.readInt();
		likes = in.readInt();
		points = in.readLong();
		// Each flag was written as byte 1 or 0, and comparing with 0 turns the byte back into a
		// boolean.
		isVip = in.readByte() != 0;
		isSignedAuthor = in.readByte() != 0;
		notifyfollow = in.readByte() != 0;
		notifylike = in.readByte() != 0;
		notifypost = in.readByte() != 0;
		notifynews = in.readByte() != 0;
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}
		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * username has only a setter here, but its value still passes through the Parcel.
	 */
	public void setUsername(String username) {
		this.username = username;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/**
	 * province is stored as given, with no code lookup, and like username it has no getter in this
	 * class.
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getFollows() {
		return follows;
	}

	public void setFollows(int follows) {
		this.follows = follows;
	}

	public int getFans() {
		return fans;
	}

	public void setFans(int fans) {
		this.fans = fans;
	}

	public int getVideos() {
		return videos;
	}

	public void setVideos(int videos) {
		this.videos = videos;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public boolean getIsVip() {
		return isVip;
	}

	public void setIsVip(boolean isVip) {
		this.isVip = isVip;
	}

	/**
	 * isSignedAuthor and the four notify flags below have only setters in this class. They are
	 * still parcelled, so they reach any component that rebuilds the object from a Parcel.
	 */
	public void setIsSignedAuthor(boolean isSignedAuthor) {
		this.isSignedAuthor = isSignedAuthor;
	}

	public void setNotifyfollow(boolean notifyfollow) {
		this.notifyfollow = notifyfollow;
	}

	public void setNotifylike(boolean notifylike) {
		this.notifylike = notifylike;
	}

	public void setNotifypost(boolean notifypost) {
		this.notifypost = notifypost;
	}

	public void setNotifynews(boolean notifynews) {
		this.notifynews = notifynews;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeString(username);
		dest.writeString(nickname);
		dest.writeString(head);
		dest.writeString(email);
		dest.writeString(mobile);
		dest.writeString(birthday);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(descr);
		dest.writeString(realname);
		dest.writeInt(sex);
		dest.writeInt(follows);
		dest.writeInt(fans);
		dest.writeInt(videos);
		dest.writeInt(likes);
		dest.writeLong(points);
		dest.writeByte((byte) (isVip ? 1 : 0));
		dest.writeByte((byte) (isSignedAuthor ? 1 : 0));
		dest.writeByte((byte) (notifyfollow ? 1 : 0));
		dest.writeByte((byte) (notifylike ? 1 : 0));
		dest.writeByte((byte) (notifypost ? 1 : 0));
		dest.writeByte((byte) (notifynews ? 1 : 0));
	}
}

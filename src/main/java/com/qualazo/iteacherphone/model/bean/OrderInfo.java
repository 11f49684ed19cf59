/*
 * Carries a payment order, with amount, subject, detail, timestamp, merchant order number and the
 * chosen group pay mode. It is Parcelable so it can travel between screens, and both Parcel paths
 * list the fields in the same order.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单。
 * amount 单位为分。
 * tradeNo 与 outTradeNo 是同一个商户订单号。
 */
public class OrderInfo implements Parcelable {
	private int amount;
	private String subject;
	private String detail;
	/**
	 * timestamp has only a setter in this class, but it still goes into and comes out of the
	 * Parcel.
	 */
	private long timestamp;
	private String outTradeNo;
	private long groupPayModeId;

	public OrderInfo() {
	}

	public OrderInfo(Parcel in) {
		amount = in.readInt();
		subject = in.readString();
		detail = in.readString();
		timestamp = in.readLong();
		outTradeNo = in.readString();
		groupPayModeId = in.readLong();
	}

	public static final Parcelable.Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
		@Override
		public OrderInfo createFromParcel(Parcel in) {
			return new OrderInfo(in);
		}
		@Override
		public OrderInfo[] newArray(int size) {
			return new OrderInfo[size];
		}
	};

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/** 旧的群付费页的价格（分，float）。 */
	public void setAmount(float amount) {
		this.amount = Math.round(amount);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	/**
	 * Both name pairs touch only outTradeNo, so a value set through setTradeNo is what
	 * getOutTradeNo returns and what the Parcel carries.
	 */
	public String getTradeNo() {
		return outTradeNo;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public long getGroupPayModeId() {
		return groupPayModeId;
	}

	public void setGroupPayModeId(long groupPayModeId) {
		this.groupPayModeId = groupPayModeId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields in the same order the Parcel constructor reads them: int, string,
		// string, long, string, long.
		dest.writeInt(amount);
		dest.writeString(subject);
		dest.writeString(detail);
		dest.writeLong(timestamp);
		dest.writeString(outTradeNo);
		dest.writeLong(groupPayModeId);
	}
}

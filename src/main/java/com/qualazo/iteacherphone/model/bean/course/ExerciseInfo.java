/*
 * Carries one exercise's fields and the ids of its knowledge points, and can be passed between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must read and write
 * the same fields in the same order, because a Parcel is a flat stream without field names.
 * CREATOR is what the platform uses to rebuild instances from that stream.
 */
package com.qualazo.iteacherphone.model.bean.course;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;
import java.util.List;

/**
 * 习题。
 * type：0 主观题，1 单选，2 判断，3 多选。
 * content 为 HTML。
 */
public class ExerciseInfo implements Parcelable {
	private long id;
	private long paperId;
	private String paperTitle;
	private long userId;
	private int qNum1;
	private int qNum2;
	private String content;
	private String answer;
	private int type;
	private int viewCount;
	private long createTimestamp;
	private String imgPath;
	/**
	 * Starts empty and is appended to by addKnowledgePointId and by the Parcel constructor;
	 * getKnowledgePointIdList hands out this same list, so callers share it.
	 */
	private List<Long> knowledgePointIdList = new ArrayList<Long>();

	public ExerciseInfo() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; swapping qNum1 and qNum2 on one side only
	 * would silently exchange their values.
	 */
	public ExerciseInfo(Parcel in) {
		id = in.readLong();
		paperId = in.readLong();
		paperTitle = in.readString();
		userId = in.readLong();
		qNum1 = in.readInt();
		qNum2 = in.readInt();
		content = in.readString();
		answer = in.readString();
		type = in.readInt();
		viewCount = in.readInt();
		createTimestamp = in.readLong();
		imgPath = in.readString();
		// readList appends to the list already created by the field initializer, so the list ends
		// up holding just the parceled ids.
		in.readList(knowledgePointIdList, Long.class.getClassLoader());
	}

	public static final Parcelable.Creator<ExerciseInfo> CREATOR = new Creator<ExerciseInfo>() {
		@Override
		public ExerciseInfo createFromParcel(Parcel in) {
			return new ExerciseInfo(in);
		}
		@Override
		public ExerciseInfo[] newArray(int size) {
			return new ExerciseInfo[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPaperId() {
		return paperId;
	}

	public void setPaperId(long paperId) {
		this.paperId = paperId;
	}

	public String getPaperTitle() {
		return paperTitle;
	}

	public void setPaperTitle(String paperTitle) {
		this.paperTitle = paperTitle;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getQNum1() {
		return qNum1;
	}

	public void setQNum1(int qNum1) {
		this.qNum1 = qNum1;
	}

	public int getQNum2() {
		return qNum2;
	}

	public void setQNum2(int qNum2) {
		this.qNum2 = qNum2;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public List<Long> getKnowledgePointIdList() {
		return knowledgePointIdList;
	}

	public void addKnowledgePointId(long kpId) {
		knowledgePointIdList.add(kpId);
	}

	/**
	 * Zero because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(paperId);
		dest.writeString(paperTitle);
		dest.writeLong(userId);
		dest.writeInt(qNum1);
		dest.writeInt(qNum2);
		dest.writeString(content);
		dest.writeString(answer);
		dest.writeInt(type);
		dest.writeInt(viewCount);
		dest.writeLong(createTimestamp);
		dest.writeString(imgPath);
		// The list goes last, matching the readList call at the end of the Parcel constructor.
		dest.writeList(knowledgePointIdList);
	}
}

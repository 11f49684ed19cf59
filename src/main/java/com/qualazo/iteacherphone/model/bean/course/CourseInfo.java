/*
 * Holds one course's data: identity, catalog and publisher, author details, cover image strings,
 * description, price, content and engagement counters, four timestamps, a status code with an
 * audit message, and two boolean flags. Instances cross Android component boundaries as a Parcel:
 * writeToParcel writes all twenty-five fields in a fixed order, and CREATOR rebuilds an object
 * through the Parcel constructor, which reads them back in that order. Apart from the publisher id
 * accessors, which box and unbox, getters and setters store and return values unchanged.
 */
package com.qualazo.iteacherphone.model.bean.course;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseInfo implements Parcelable {
    // Const fields
    public static final int COURSE_STATUS_OFF = 0;
    public static final int COURSE_STATUS_APPLYING = 1;
    public static final int COURSE_STATUS_ADUIT_FAILED = 3;
    public static final int COURSE_STATUS_SALING = 2;


    // Properties
    private long courseId;
    private String name;
    private String catalogCode;
    private long publisherId;
    private String author;
    private int authorCount;
    private String faceUrl;
    private String faceThumbUrl;
    private String descr;
    private int price;
    private int subjectCount;
    private int knowledgePointCount;
    private int videoCount;
    private int exerciseCount;
    private int subscribeCount;
    private int likeCount;
    private int commentCount;
    private long createTimestamp;
    private long applyTimestamp;
    private long auditTimestamp;
    private long saleTimestamp;
    private int status;
    private String auditMessage;
    private boolean subscribed;
    private boolean joined;

    // Methods
    public CourseInfo() {

    }

    /**
     * Reads the twenty-five fields in exactly the sequence writeToParcel writes them. A Parcel is
     * a flat stream with no field names, so any change in order or type on one side shifts every
     * later value into the wrong field.
     */
    public CourseInfo(Parcel in) {
        courseId = in.readLong();
        name = in.readString();
        catalogCode = in.readString();
        publisherId = in.readLong();
        author = in.readString();
        authorCount = in.readInt();
        faceUrl = in.readString();
        faceThumbUrl = in.readString();
        descr = in.readString();
        price = in.readInt();
        subjectCount = in.readInt();
        knowledgePointCount = in.readInt();
        videoCount = in.readInt();
        exerciseCount = in.readInt();
        subscribeCount = in.readInt();
        likeCount = in.readInt();
        commentCount = in.readInt();
        createTimestamp = in.readLong();
        applyTimestamp = in.readLong();
        auditTimestamp = in.readLong();
        saleTimestamp = in.readLong();
        status = in.readInt();
        auditMessage = in.readString();
        // Each boolean arrives as one byte, and any nonzero byte becomes true, matching the 1 or 0
        // that writeToParcel sends.
        subscribed = in.readByte() != 0;
        joined = in.readByte() != 0;
    }

    /**
     * Required by Parcelable under this exact name. Android calls createFromParcel to rebuild an
     * instance and newArray to allocate typed arrays.
     */
    public static final Creator<CourseInfo> CREATOR = new Creator<CourseInfo>() {
        @Override
        public CourseInfo createFromParcel(Parcel in) {
            return new CourseInfo(in);
        }

        @Override
        public CourseInfo[] newArray(int size) {
            return new CourseInfo[size];
        }
    };

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalogCode() {
        return catalogCode;
    }

    public void setCatalogCode(String catalogCode) {
        this.catalogCode = catalogCode;
    }

    /**
     * The long field is boxed on return, so callers get a Long object. Compare results with equals
     * or unbox them first, since == on two Long objects compares references.
     */
    public Long getPublisherId() {
        return publisherId;
    }

    /**
     * Unboxes the argument into the primitive field, so passing null throws NullPointerException
     * and nothing is stored.
     */
    public void setPublisherId(Long publisherId) {
        this.publisherId = publisherId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getAuthorCount() {
        return authorCount;
    }

    public void setAuthorCount(int authorCount) {
        this.authorCount = authorCount;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getFaceThumbUrl() {
        return faceThumbUrl;
    }

    public void setFaceThumbUrl(String faceThumbUrl) {
        this.faceThumbUrl = faceThumbUrl;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getSubjectCount() {
        return subjectCount;
    }

    public void setSubjectCount(int subjectCount) {
        this.subjectCount = subjectCount;
    }

    public int getKnowledgePointCount() {
        return knowledgePointCount;
    }

    public void setKnowledgePointCount(int knowledgePointCount) {
        this.knowledgePointCount = knowledgePointCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getExerciseCount() {
        return exerciseCount;
    }

    public void setExerciseCount(int exerciseCount) {
        this.exerciseCount = exerciseCount;
    }

    public int getSubscribeCount() {
        return subscribeCount;
    }

    public void setSubscribeCount(int subscribeCount) {
        this.subscribeCount = subscribeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getApplyTimestamp() {
        return applyTimestamp;
    }

    public void setApplyTimestamp(long applyTimestamp) {
        this.applyTimestamp = applyTimestamp;
    }

    public long getAuditTimestamp() {
        return auditTimestamp;
    }

    public void setAuditTimestamp(long auditTimestamp) {
        this.auditTimestamp = auditTimestamp;
    }

    public long getSaleTimestamp() {
        return saleTimestamp;
    }

    public void setSaleTimestamp(long saleTimestamp) {
        this.saleTimestamp = saleTimestamp;
    }

    /**
     * Returns the raw int code. Nothing here limits it to the COURSE_STATUS constants, so any
     * value that was set or read from a Parcel comes back as is.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean getJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format the Parcel constructor reads; a new field must be added
     * at the same position in both places. Null strings are accepted by Parcel.writeString and
     * come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(courseId);
        dest.writeString(name);
        dest.writeString(catalogCode);
        dest.writeLong(publisherId);
        dest.writeString(author);
        dest.writeInt(authorCount);
        dest.writeString(faceUrl);
        dest.writeString(faceThumbUrl);
        dest.writeString(descr);
        dest.writeInt(price);
        dest.writeInt(subjectCount);
        dest.writeInt(knowledgePointCount);
        dest.writeInt(videoCount);
        dest.writeInt(exerciseCount);
        dest.writeInt(subscribeCount);
        dest.writeInt(likeCount);
        dest.writeInt(commentCount);
        dest.writeLong(createTimestamp);
        dest.writeLong(applyTimestamp);
        dest.writeLong(auditTimestamp);
        dest.writeLong(saleTimestamp);
        dest.writeInt(status);
        dest.writeString(auditMessage);
        dest.writeByte((byte) (subscribed ? 1 : 0));
        dest.writeByte((byte) (joined ? 1 : 0));
    }
}

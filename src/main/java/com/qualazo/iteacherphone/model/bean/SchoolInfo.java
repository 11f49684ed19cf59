/*
 * Holds one school's profile: ids, names, image strings, creator details, creation time, four int
 * counters or codes, a closed flag and a description. It travels between Android components as a
 * Parcel: writeToParcel writes the fields, and CREATOR rebuilds an object through the Parcel
 * constructor. It can also be copied with clone. Every field is a primitive or a String, so a
 * clone shares no mutable state with its source.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SchoolInfo implements Parcelable, Cloneable {

    // Properties
    private long schoolId;
    private String schoolName;
    private String simpleName;
    private String schoolLogo;
    private long creatorId;
    private String creatorNickname;
    private String creatorHead;
    private long createDate;
    private int teacherCount;
    private int userCount;
    private int videoCount;
    private int authStatus;
    /**
     * Starts false for objects made with the no-argument constructor; the Parcel constructor
     * overwrites it from the stream.
     */
    private boolean isClosed = false;
    private String descr;

    // Methods
    public SchoolInfo() {

    }

    /**
     * Must read the fourteen fields in the same order and with the same types that writeToParcel
     * writes them. A mismatch misassigns every later field silently rather than throwing.
     */
    public SchoolInfo(Parcel in) {
        schoolId = in.readLong();
        schoolName = in.readString();
        simpleName = in.readString();
        schoolLogo = in.readString();
        creatorId = in.readLong();
        creatorNickname = in.readString();
        creatorHead = in.readString();
        createDate = in.readLong();
        teacherCount = in.readInt();
        userCount = in.readInt();
        videoCount = in.readInt();
        authStatus = in.readInt();
        // The flag travels as one byte: writeToParcel sends 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        isClosed = in.readByte() != 0;
        descr = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild a SchoolInfo and newArray to allocate arrays of
     * them; Parcelable requires this static field to be named CREATOR.
     */
    public static final Creator<SchoolInfo> CREATOR = new Creator<SchoolInfo>() {
        @Override
        public SchoolInfo createFromParcel(Parcel in) {
            return new SchoolInfo(in);
        }

        @Override
        public SchoolInfo[] newArray(int size) {
            return new SchoolInfo[size];
        }
    };

    public long getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(long schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getSchoolLogo() {
        return schoolLogo;
    }

    public void setSchoolLogo(String schoolLogo) {
        this.schoolLogo = schoolLogo;
    }

    public String getCreatorHead() {
        return creatorHead;
    }

    public void setCreatorHead(String creatorHead) {
        this.creatorHead = creatorHead;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorNickname() {
        return creatorNickname;
    }

    public void setCreatorNickname(String creatorNickname) {
        this.creatorNickname = creatorNickname;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getTeacherCount() {
        return teacherCount;
    }

    public void setTeacherCount(int teacherCount) {
        this.teacherCount = teacherCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(int authStatus) {
        this.authStatus = authStatus;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public boolean getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format the Parcel constructor reads. A field added to the class
     * must go at the same position in both methods, or it is dropped or misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(schoolId);
        dest.writeString(schoolName);
        dest.writeString(simpleName);
        dest.writeString(schoolLogo);
        dest.writeLong(creatorId);
        dest.writeString(creatorNickname);
        dest.writeString(creatorHead);
        dest.writeLong(createDate);
        dest.writeInt(teacherCount);
        dest.writeInt(userCount);
        dest.writeInt(videoCount);
        dest.writeInt(authStatus);
        dest.writeByte((byte) (isClosed ? 1 : 0));
        dest.writeString(descr);
    }

    /**
     * Makes a field-by-field copy through Object.clone. Because all fields are primitives or
     * immutable Strings, calling setters on the copy leaves the source untouched.
     */
    @Override
    public SchoolInfo clone() {
        try {
            SchoolInfo info = (SchoolInfo) super.clone();
            return info;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable. Wrapping the exception as
            // unchecked lets clone omit the checked exception from its signature.
            throw new RuntimeException(e);
        }
    }
}

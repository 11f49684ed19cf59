/*
 * Carries one submission record (three numeric ids, three text fields and a submit time) so
 * Android can pass it between components inside a Parcel. writeToParcel flattens the seven fields
 * in a fixed order, and CREATOR rebuilds an object by handing the Parcel to the Parcel
 * constructor, which reads them back in that same order. The no-argument constructor leaves the
 * longs at 0 and the strings null until the setters fill them.
 */
package com.qualazo.iteacherphone.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ManuscriptInfo implements Parcelable {

    private long manuscriptId;    //文件Id
    private long magazineId;     //杂志ID
    private long videoId;        //视频ID
    private String title;        //标题
    private String subtitle;     //副标题
    private String descr;        //简短描述
    private long submitTimestamp;  //提交时间

    public ManuscriptInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: long, long, long, string,
     * string, string, long. Reordering either side without the other shifts every later value into
     * the wrong field instead of failing.
     */
    public ManuscriptInfo(Parcel in) {
        manuscriptId = in.readLong();
        magazineId = in.readLong();
        videoId = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        descr = in.readString();
        submitTimestamp = in.readLong();
    }

    /**
     * Android calls createFromParcel to rebuild an instance and newArray to allocate typed arrays,
     * and Parcelable requires this field to be named CREATOR.
     */
    public static final Creator<ManuscriptInfo> CREATOR = new Creator<ManuscriptInfo>() {
        @Override
        public ManuscriptInfo createFromParcel(Parcel in) {
            return new ManuscriptInfo(in);
        }

        @Override
        public ManuscriptInfo[] newArray(int size) {
            return new ManuscriptInfo[size];
        }
    };

    public long getManuscriptId() {
        return manuscriptId;
    }

    public void setManuscriptId(long manuscriptId) {
        this.manuscriptId = manuscriptId;
    }

    public long getMagazineId() {
        return magazineId;
    }

    public void setMagazineId(long magazineId) {
        this.magazineId = magazineId;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public long getSubmitTimestamp() {
        return submitTimestamp;
    }

    public void setSubmitTimestamp(long submitTimestamp) {
        this.submitTimestamp = submitTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings may be null here; Parcel.writeString accepts null and readString returns it as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(manuscriptId);
        dest.writeLong(magazineId);
        dest.writeLong(videoId);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(descr);
        dest.writeLong(submitTimestamp);
    }
}

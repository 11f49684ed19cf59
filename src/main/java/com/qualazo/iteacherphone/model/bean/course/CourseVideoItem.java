/*
 * Wraps a VideoInfo with course-level settings: a free flag, a sort position, view statistics and
 * a list of knowledge-point ids, plus a checked flag that is never parcelled. An item is either
 * built around an existing VideoInfo, with an empty id list and zeroed settings, or rebuilt from a
 * Parcel through CREATOR. The item owns its id list, and the add, remove and clear methods edit
 * that list in place.
 */
package com.qualazo.iteacherphone.model.bean.course;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;

public class CourseVideoItem implements Parcelable {

    // Objects
    private VideoInfo videoInfo;
    /**
     * Not written to the Parcel, so every unparcelled item and every item built from a VideoInfo
     * starts unchecked.
     */
    private boolean checked = false;

    // Basic properties
    private boolean isFree;
    private int sort;
    private int views;
    private long viewDur;
    private ArrayList<Long> knowledgePointIdList;


    /**
     * Reads in the order writeToParcel writes. The nested VideoInfo is read with its own class
     * loader so its CREATOR can be found.
     */
    public CourseVideoItem(Parcel in) {
        videoInfo = in.readParcelable(VideoInfo.class.getClassLoader());
        isFree = in.readByte() != 0;
        sort = in.readInt();
        views = in.readInt();
        viewDur = in.readLong();
        knowledgePointIdList = in.readArrayList(null);
        // Keeps the list non-null on both construction paths, so the add, remove and clear methods
        // use it without checks.
        if(knowledgePointIdList==null) knowledgePointIdList = new ArrayList<Long>();
        checked = false;
    }

    public CourseVideoItem(VideoInfo videoInfo){
        this.videoInfo = videoInfo;
        knowledgePointIdList = new ArrayList<Long>();
        checked = false;
    }

    public static final Creator<CourseVideoItem> CREATOR = new Creator<CourseVideoItem>() {
        @Override
        public CourseVideoItem createFromParcel(Parcel in) {
            return new CourseVideoItem(in);
        }

        @Override
        public CourseVideoItem[] newArray(int size) {
            return new CourseVideoItem[size];
        }
    };


    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(boolean free) {
        isFree = free;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public long getViewDur() {
        return viewDur;
    }

    public void setViewDur(long viewDur) {
        this.viewDur = viewDur;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect this item and what
     * writeToParcel sends.
     */
    public ArrayList<Long> getKnowledgePointIdList() {
        return knowledgePointIdList;
    }

    /**
     * Duplicates are allowed, because nothing checks whether the id is already present.
     */
    public void addKnowledgePointId(long kpId) {
        knowledgePointIdList.add(kpId);
    }

    /**
     * Removes only the first match: with ids [7, 3, 7], removing 7 leaves [3, 7]. The Long element
     * is unboxed for ==, so numeric values are compared.
     */
    public void removeKnowledgePointId(long pointId){
        for (int i=0;i<knowledgePointIdList.size();i++){
            if (knowledgePointIdList.get(i) == pointId){
                knowledgePointIdList.remove(i);
                break;
            }
        }
    }

    public void clearKnowledgePointIdList(){
        knowledgePointIdList.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads; the checked flag is deliberately left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(videoInfo, flags);
        dest.writeByte((byte) (isFree ? 1 : 0));
        dest.writeInt(sort);
        dest.writeInt(views);
        dest.writeLong(viewDur);
        dest.writeList(knowledgePointIdList);
    }
}

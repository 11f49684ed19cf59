/*
 * Holds one folder's summary: a catalog code, an item count and two status flags, with plain
 * accessors and a clone for independent copies.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 文件夹信息
 */
public class VideoFolderInfo implements Cloneable {
    private String catalogCode;
    private int count;
    private boolean hasNew;      //有新视频
    private boolean hasUploading;  //有正在上传的视频

    public String getCatalogCode() {
        return catalogCode;
    }

    public void setCatalogCode(String catalogCode) {
        this.catalogCode = catalogCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean getHasNew() {
        return hasNew;
    }

    public void setHasNew(boolean hasNew) {
        this.hasNew = hasNew;
    }

    public boolean getHasUploading() {
        return hasUploading;
    }

    public void setHasUploading(boolean hasUploading) {
        this.hasUploading = hasUploading;
    }

    /**
     * Object.clone copies all four fields, and the shared String is immutable, so setters on the
     * copy never touch the source. Because of Cloneable the catch never runs.
     */
    @Override
    public VideoFolderInfo clone() {
        try {
            VideoFolderInfo clone = (VideoFolderInfo)super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}

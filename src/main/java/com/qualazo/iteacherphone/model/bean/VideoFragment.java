/*
 * Tracks one selected span as a start and end pts pair. A value of -1 in both means unset. Points
 * are fed in through setPts and cleared with reset.
 */
package com.qualazo.iteacherphone.model.bean;

/**
 * 记录选中的视频片段
 */
public class VideoFragment {
    private long startPts; //开始点的Pts
    private long endPts;   //结束点的Pts
    private boolean isSelected;   //是否选中

    public VideoFragment() {
        reset();
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public long getStartPts() {
        return startPts;
    }

    public long getEndPts() {
        return endPts;
    }

    /**
     * Keeps start at or below end. With start 500, setPts(200) makes 200 the start and 500 the
     * end; setPts(500) returns false and changes nothing; a larger pts only overwrites end.
     */
    public boolean setPts(long pts) {
        if(startPts == -1) {
            startPts = pts;
        } else {
            if(pts > startPts) {
                endPts = pts;
            } else if(pts == startPts) {
                return false;
            } else {
                endPts = startPts;
                startPts = pts;
            }
        }

        return true;
    }

    public void reset() {
        startPts = -1;
        endPts = -1;
        isSelected = false;
    }
}

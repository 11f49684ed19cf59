/*
 * Describes one picked image: its file path, selection flag, timestamp and caption text. It also
 * carries two effect ids chosen at random on construction, which the setters can replace.
 */
package com.qualazo.iteacherphone.images2video.pick;

import java.util.Random;

public class CustomGallery {
    private String filePath;
    private boolean isSelected = false;
    private long timestamp;
    private String text;

    private int  effectId; // intro & out effect from id 0 to 49
    private int singleEffectId ; //single effect

    public CustomGallery() {
        isSelected =false;
        int s = 50;
        int m = 0;
        Random r = new Random();

        // nextInt(50) gives 0 to 49, the %51 leaves that unchanged and +0 adds nothing, so for
        // example 37 stays 37.
        effectId = r.nextInt(s)%(s+1)+m;   // from 0 to 49
        s = 1004;
        m = 1000;

        // nextInt(1004) gives 0 to 1003, %5 folds that to 0 to 4, and +1000 shifts it; for example
        // 7 becomes 2, then 1002.
        singleEffectId = r.nextInt(s)%5+m;   // from 1000 to 1004
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean flag) {
        isSelected = flag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getEffectId() {
        return effectId;
    }

    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }

    public int getSingleEffectId() {
        return singleEffectId;
    }

    public void setSingleEffectId(int singleEffectId) {
        this.singleEffectId = singleEffectId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

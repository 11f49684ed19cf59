/*
 * Holds the images, music and title gathered for one images-to-video job in a single shared
 * instance that is created on demand. getInstance builds it on the first call. destroy empties it
 * and drops the static reference, so the next getInstance starts from a fresh object.
 */
package com.qualazo.iteacherphone.images2video;

import com.qualazo.iteacherphone.images2video.pick.CustomGallery;
import com.qualazo.iteacherphone.model.bean.MusicInfo;

import java.util.ArrayList;

public class Images2VideoData {
    public static Images2VideoData instance;

    private ArrayList<CustomGallery> galleryList = new ArrayList<>();

    private MusicInfo musicInfo = null;
    private String title = null;

    public static Images2VideoData getInstance() {
        if (instance == null)
            instance = new Images2VideoData();
        return instance;
    }

    /**
     * Clearing before dropping the reference means any code still holding the old object also sees
     * it empty.
     */
    public void destroy() {
        clear();
        instance = null;
    }

    /**
     * Returns the live list, so callers' edits change this data directly.
     */
    public ArrayList<CustomGallery> getGalleryList() {
        return galleryList;
    }

    public void addImage(CustomGallery item) {
        galleryList.add(item);
    }

    /**
     * pos must lie from 0 to the list size, otherwise ArrayList throws IndexOutOfBoundsException.
     */
    public void addImage(int pos, CustomGallery item) {
        galleryList.add(pos, item);
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void clear() {
        clearGallery();
        clearMusic();
        title = null;
    }

    public void clearGallery() {
        galleryList.clear();
    }

    public void clearMusic() {
        musicInfo = null;
    }
}

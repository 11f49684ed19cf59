/*
 * Holds a room's id, name, description, iframe URL, user limit and online count as a plain mutable
 * bean with one getter and one setter per field.
 */
package com.qualazo.iteacherphone.model.bean;

public class RoomInfo {

    /**
     * A boxed Long, so it stays null until a setter assigns it.
     */
    private Long roomId;

    private String iframeUrl;

    /**
     * Starts at 9 until a setter replaces it; as an Integer it can also be set to null.
     */
    private Integer maxUserCount = 9;

    private String roomName;

    private String descr;

    private int onlineCount = 0;

    public Long getRoomId() {
        return roomId;
    }

    public void setRoomId(Long roomId) {
        this.roomId = roomId;
    }

    public String getIframeUrl() {
        return iframeUrl;
    }

    public void setIframeUrl(String iframeUrl) {
        this.iframeUrl = iframeUrl;
    }

    public Integer getMaxUserCount() {
        return maxUserCount;
    }

    public void setMaxUserCount(Integer maxUserCount) {
        this.maxUserCount = maxUserCount;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    /**
     * The field is a primitive that starts at 0, and this getter boxes it, so the returned Integer
     * is never null.
     */
    public Integer getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }
}

/*
 * Turns server JSON strings into UserInfo and VideoInfo beans. Each method creates the bean only
 * once the string parses as an object, then reads required keys with get calls and optional ones
 * behind has checks. Any exception is printed and the bean is returned as filled so far, or null
 * if the string was not a valid JSON object.
 */
package com.qualazo.iteacherphone.utils;

import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import org.json.JSONObject;

public class ParseUtil {

    /**
     * userid, nickname, head and intro are required; if one is missing the returned user has only
     * the fields read before it and none of the optional ones.
     */
    public static UserInfo parseUserInfo(String jsonString) {
        UserInfo user = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            user = new UserInfo();
            user.setUserId(json.getLong("userid"));
            user.setNickname(json.getString("nickname"));
            user.setHead(json.getString("head"));
            // The "intro" key is stored as the user's description.
            user.setDescr(json.getString("intro"));

            if(json.has("city")){
                user.setCity(json.getString("city"));
            }

            if(json.has("username")){
                user.setUsername(json.getString("username"));
            }

            if(json.has("email")){
                user.setEmail(json.getString("email"));
            }

            if(json.has("mobile")){
                user.setMobile(json.getString("mobile"));
            }

            if(json.has("city")){
                user.setCity(json.getString("city"));
            }

            if (json.has("birthday")) {
                user.setBirthday(json.getString("birthday"));
            }

            if(json.has("fans")){
                user.setFans(json.getInt("fans"));
            }

            if(json.has("videos")){
                user.setVideos(json.getInt("videos"));
            }

            if(json.has("likes")){
                user.setLikes(json.getInt("likes"));
            }

            if(json.has("follows")){
                user.setFollows(json.getInt("follows"));
            }

            if(json.has("isvip")){
                // Only the value 1 marks a VIP; any other integer gives false.
                user.setIsVip(json.getInt("isvip") == 1);
            }

            if(json.has("isfollow")){
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Required keys are playUrl, thumbUrl, videoid, title, likes, filesize, views, userid,
     * nickname, head, limits, duration, createDate and catalog; a missing one stops filling at
     * that point.
     */
    public static VideoInfo parseVideoInfo(String jsonString) {
        VideoInfo videoInfo = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            videoInfo = new VideoInfo();

            videoInfo.setRemoteUrl(json.getString("playUrl"));
            videoInfo.setThumbUrl(json.getString("thumbUrl"));

            if(json.has("bigThumbUrl")){
                videoInfo.setBigThumbUrl(json.getString("bigThumbUrl"));
            }

            // Every parsed video is marked as uploaded.
            videoInfo.setIsUpload(true);
            videoInfo.setSdbId(json.getLong("videoid"));
            videoInfo.setTitle(json.getString("title"));

            if(json.has("descr")) {
                videoInfo.setDescription(json.getString("descr"));
            }

            videoInfo.setLikeCount(json.getInt("likes"));
            videoInfo.setFilesize(json.getLong("filesize"));
            videoInfo.setPlayCount(json.getInt("views"));

            if(json.has("commentNum")){
                videoInfo.setCommentCount(json.getInt("commentNum"));
            }

            videoInfo.setUserId(json.getLong("userid"));
            videoInfo.setNickname(json.getString("nickname"));
            videoInfo.setUserHead(json.getString("head"));
            // Any nonzero limits value marks the video private.
            videoInfo.setIsPrivate(json.getInt("limits") != 0);
            videoInfo.setDuration(json.getLong("duration"));

            String dateString = json.getString("createDate");
            // createDate arrives as a string of digits; non-numeric text throws here, which skips
            // the catalog code below.
            videoInfo.setCreateTime(Long.valueOf(dateString));

            videoInfo.setCatalogCode(json.getString("catalog"));
        } catch (Exception e){
            e.printStackTrace();
        }

        return videoInfo;
    }
}

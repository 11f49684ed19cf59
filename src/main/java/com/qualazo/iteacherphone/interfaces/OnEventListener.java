/*
 * Declares one callback interface through which code can be told of user, video, group, comment,
 * network, login and upload events. An implementer must supply every method, since none has a
 * default body.
 */
package com.qualazo.iteacherphone.interfaces;

import android.net.NetworkInfo;

import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;

public interface OnEventListener {
    void onUserInfoUpdate();
    void onVideoShareMenuClick(int position);
    void onVideoDeleteMenuClick(int position);
    void onVideoPropertyEditMenuClick(int position);
    void onGroupInfoChanged(GroupInfo groupInfo);
    void onGroupAdd(GroupInfo groupInfo);
    /**
     * A member removal names the group and user by id alone, while an addition carries the full
     * member object.
     */
    void onGroupMemberDel(long groupId, long userId);
    void onGroupMemberAdd(long groupId, GroupMemberInfo memberInfo);
    /**
     * Several videos can join a group in one call, passed as an array of their ids.
     */
    void onGroupVideoAdd(long groupId, long[] videoIds);
    void onGroupVideoCommentAdd(long videoId, CommentInfo commentInfo);
    void onNetworkChanged(NetworkInfo networkInfo);

    void onNotifyCountChanged(int countVideoNotifyCount);
    void onLoginStateChanged(int state);
    void onVideoTitleUpdate(String normalVideoId, String oldTitle, String newTitle);

    void onVideoUpload(String videoPath, int time, boolean uploadSuccess);
    void onVideoFileModified(int position, long modifiedTime, long fileLength);

    void onNewVideo(String uuid);
}

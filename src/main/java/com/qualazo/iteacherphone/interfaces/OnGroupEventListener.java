/*
 * Callbacks for group changes: a new group, changed group info, members added or removed, a new
 * mission, and a comment added to a group video. Member and mission events carry the owning group
 * id.
 */
package com.qualazo.iteacherphone.interfaces;

import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;

public interface OnGroupEventListener {
	void onGroupAdd(GroupInfo groupInfo);
	void onGroupInfoChanged(GroupInfo groupInfo);
	void onGroupMemberAdd(long groupId, GroupMemberInfo memberInfo);
	void onGroupMemberDel(long groupId, long userId);
	void onGroupNewMission(long groupId, MissionInfo mission);
	void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo);
}

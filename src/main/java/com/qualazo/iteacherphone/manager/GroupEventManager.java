/*
 * Relays group events (info changes, new groups, member additions and removals, new missions and
 * video comments) from any caller to registered listeners on the thread that built the handler.
 * Each notify method packs its arguments into a Message bundle under a "code" key plus payload
 * keys and posts it. handleMessage reads the code back and calls the matching listener method on
 * every registered listener. One shared instance holds the listener list and the handler, and
 * createHandler must run before any notify method is called.
 */
package com.qualazo.iteacherphone.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupEventManager {

	/**
	 * Created lazily by getManager and cleared by destroy. A getManager call after destroy builds
	 * a fresh instance with no listeners and no handler.
	 */
	private static GroupEventManager mManager;
	
	/**
	 * The contains checks in registerListener and removeListener keep each listener in the list at
	 * most once, so each event reaches it once.
	 */
	private List<OnGroupEventListener> mListenerList;
	
	private Handler mHandler = null;
	/**
	 * Codes written to and read from the bundle's "code" entry. A sending method and its handler
	 * branch must agree on both the code and the payload keys.
	 */
	private static final int CODE_GROUP_INFO_CHANGED = 0;
	private static final int CODE_GROUP_ADDED = 1;
	private static final int CODE_GROUP_MEMBER_ADD = 2;
	private static final int CODE_GROUP_MEMBER_DELETED = 3;
	private static final int CODE_GROUP_NEW_MISSION = 4;
	private static final int CODE_GROUP_VIDEO_COMMENT_ADDED = 5;
	
	private GroupEventManager() {
		mListenerList = new ArrayList<OnGroupEventListener>();
	}
	
	public static GroupEventManager getManager() {
		if(null == mManager) {
			mManager = new GroupEventManager();
		}
		
		return mManager;
	}
	
	public void registerListener(OnGroupEventListener listener) {
		if(!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}
	
	public void removeListener(OnGroupEventListener listener) {
		if(mListenerList.contains(listener)) {
			mListenerList.remove(listener);
		}
	}
	
	public void destroy() {
		mManager = null;
	}
	
	public void createHandler() {
		if (null == mHandler) {
			// A Handler built without a Looper binds to the calling thread's Looper, so that
			// thread must have one, and every listener callback runs there. Later calls keep the
			// first handler.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					// A message with no "code" entry reads as 0 and so takes the info-changed
					// branch.
					int code = bundle.getInt("code");
					if (CODE_GROUP_INFO_CHANGED == code) {
						GroupInfo gp = bundle.getParcelable("group");
						// Listeners are called in registration order.
						for (OnGroupEventListener l : mListenerList) {
							l.onGroupInfoChanged(gp);
						}

					} else if (CODE_GROUP_ADDED == code) {
						GroupInfo gp = bundle.getParcelable("group");
						for (OnGroupEventListener l : mListenerList) {
							l.onGroupAdd(gp);
						}
					}else if(CODE_GROUP_MEMBER_ADD == code){
						long gpid = bundle.getLong("groupId");
						GroupMemberInfo info = bundle.getParcelable("member");
						for (OnGroupEventListener l : mListenerList) {
							l.onGroupMemberAdd(gpid, info);
						}
					}else if(CODE_GROUP_MEMBER_DELETED == code){
						long gp_id = bundle.getLong("groupId");
						// "userId" holds the removed member's id, as stored by groupMemberDeleted.
						long member_id = bundle.getLong("userId");
						for (OnGroupEventListener l : mListenerList) {
							l.onGroupMemberDel(gp_id, member_id);
						}
					} else if(CODE_GROUP_NEW_MISSION == code){
						long gp_id = bundle.getLong("groupId");
						MissionInfo mission = bundle.getParcelable("mission");
						for (OnGroupEventListener l : mListenerList) {
							l.onGroupNewMission(gp_id, mission);
						}
					} else if(CODE_GROUP_VIDEO_COMMENT_ADDED == code) {
						long group_video_id = bundle.getLong("groupVideoId");
						CommentInfo comment = bundle.getParcelable("commentInfo");
						for (OnGroupEventListener l : mListenerList) {
							l.onGroupVideoCommentAdd(group_video_id, comment);
						}
					}
					
				}
			};
		}
	}
	
	public void groupInfoChanged(GroupInfo gp) {
		// mHandler stays null until createHandler runs, so calling this first throws
		// NullPointerException. Delivery is asynchronous: listeners run when the Looper handles
		// the message, not before this returns.
		Message m = new Message();
		m.getData().putInt("code", CODE_GROUP_INFO_CHANGED);
		m.getData().putParcelable("group", gp);
		mHandler.sendMessage(m);
	}
	
	public void groupCreated(GroupInfo gp) {
		Message m = new Message();
		m.getData().putInt("code", CODE_GROUP_ADDED);
		m.getData().putParcelable("group", gp);
		mHandler.sendMessage(m);
	}
	
	public void groupMemberAdded(long gpid, GroupMemberInfo mem) {
		Message m = new Message();
		m.getData().putInt("code", CODE_GROUP_MEMBER_ADD);
		m.getData().putLong("groupId", gpid);
		m.getData().putParcelable("member", mem);
		mHandler.sendMessage(m);
	}
	
	public void groupMemberDeleted(long gpid, long memid) {
		Message m = new Message();
		m.getData().putInt("code", CODE_GROUP_MEMBER_DELETED);
		m.getData().putLong("groupId", gpid);
		m.getData().putLong("userId", memid);
		mHandler.sendMessage(m);
	}
	
	public void groupNewMission(long gpid, MissionInfo mission) {
		Message m = new Message();
		m.getData().putInt("code", CODE_GROUP_NEW_MISSION);
		m.getData().putLong("groupId", gpid);
		m.getData().putParcelable("mission", mission);
		mHandler.sendMessage(m);
	}
	
	/**
	 * The video id travels under "groupVideoId" and the comment under "commentInfo", matching the
	 * keys the handler reads.
	 */
	public void groupVideoCommentAdded(long video_id, CommentInfo comment) {
		Message m = new Message();
		m.getData().putInt("code", CODE_GROUP_VIDEO_COMMENT_ADDED);
		m.getData().putLong("groupVideoId", video_id);
		m.getData().putParcelable("commentInfo", comment);
		mHandler.sendMessage(m);
	}
	
}

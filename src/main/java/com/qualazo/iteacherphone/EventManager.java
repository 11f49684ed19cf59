/*
 * Relays app-wide events to every registered OnEventListener through one process-wide instance.
 * Each event kind pairs a create method with a sender method. The create method lazily builds an
 * Android Handler. The sender packs its arguments into the Message's Bundle under fixed string
 * keys and posts it. The handler later reads the same keys and calls the matching callback on each
 * listener in registration order. Because the no-argument Handler constructor binds to the calling
 * thread's Looper, callbacks run on whichever thread called the create method, which must run
 * before its sender.
 */
package com.qualazo.iteacherphone;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnEventListener;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
	
	public static final int STATE_LOGIN = 1;
	public static final int STATE_LOGOUT= 2;   

	/**
	 * Lazily created singleton. destroy() resets it to null, so the next getManager builds a fresh
	 * instance with an empty listener list and no handlers.
	 */
	private static EventManager mManager;
	
	private Context mContext;
	/**
	 * Listeners kept in registration order, which is also the order they are called in.
	 * registerListener refuses duplicates, so each listener gets one callback per event.
	 */
	private List<OnEventListener> mListenerList;
	/**
	 * Each Handler field stays null until its create method runs. After that it keeps the same
	 * instance, so a repeated create call leaves it bound to the thread it was first created on.
	 */
	private Handler mVideoUploadHandler;
	private Handler mVideoTitleUpdateHandler;
	private Handler mLoginStateHandler;
	private Handler mVideoPropertyEditMenuClickHandler;
	private Handler mVideoDeleteMenuClickHandler;
	private Handler mVideoShareMenuClickHandler;
	private Handler mVideoFileModifiedHandler;
	private Handler mNewVideoHandler;
	private Handler mUserInfoUpdateHandler;
	private Handler mGroupInfoUpdateHandler;
	private Handler mGroupAddHandler;
	private Handler mGroupMemberAddHandler;
	private Handler mGroupMemberDelHandler;
	private Handler notifyCountChangeHandler;
	private Handler mGroupVideoAddHandler;
	private Handler mGroupVideoCommentAddHandler;

	
	private EventManager(Context mContext) {
		super();
		this.mContext = mContext;
		this.mListenerList = new ArrayList<OnEventListener>();
	}
	/**
	 * Not synchronized. ctx is used only by the call that builds the instance. For example,
	 * getManager(a) followed by getManager(b) returns the instance built with a.
	 */
	public static EventManager getManager(Context ctx) {
		if(mManager == null)
			mManager = new EventManager(ctx);
		return mManager;
	}
	/**
	 * contains compares with equals, so registering an equal listener twice leaves a single entry.
	 */
	public void registerListener(OnEventListener listener){
		if(!mListenerList.contains(listener)) 
			mListenerList.add(listener);
	}
	/**
	 * Removing a listener that was never registered does nothing.
	 */
	public void removeListener(OnEventListener listener){
		if(mListenerList.contains(listener))
			mListenerList.remove(listener);
	}
	/**
	 * Only clears the static reference. The old instance keeps its listeners and handlers, so code
	 * still holding it keeps delivering through them, while getManager hands out a new, empty one.
	 */
	public void destroy() {
		mManager = null;	
	}
	/**
	 * Call this on the thread where onNewVideo should run, and before any newVideo call. The
	 * Handler attaches to that thread's Looper at construction.
	 */
	public void createNewVideoHandler(){
		if(mNewVideoHandler == null){
			mNewVideoHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						// The key must match the one newVideo writes. A missing "file" key yields
						// null, which is passed on to listeners.
						String filename = msg.getData().getString("file");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onNewVideo(filename);
						}
				}
			};
		}
	}
	public void createVideoTitleUpdateHandler(){
		if(mVideoTitleUpdateHandler == null){
			mVideoTitleUpdateHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						String filename = msg.getData().getString("file");
						String title = msg.getData().getString("title");
						String description = msg.getData().getString("description");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onVideoTitleUpdate(filename, title, description);
						}
				}
			};
		}
	}
	public void createVideoUploadHandler(){
		if(mVideoUploadHandler == null){
			mVideoUploadHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						String filename = msg.getData().getString("file");
						// getInt and getBoolean return 0 and false when a key is absent. A key
						// renamed on only one side therefore gives silent defaults instead of an
						// error.
						int topicCode = msg.getData().getInt("topicCode");
						boolean isPrivate = msg.getData().getBoolean("isPrivate");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onVideoUpload(filename, topicCode, isPrivate);
						}
				}
			};
		}
	}
	/**
	 * loginStateChanged is the one sender that tolerates this handler not having been created.
	 */
	public void createLoginStateHandler(){
		if(mLoginStateHandler == null){
			mLoginStateHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						// For example, loginStateChanged(STATE_LOGOUT) stores 2 under "state", and
						// each listener receives onLoginStateChanged(2).
						int  state = msg.getData().getInt("state");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onLoginStateChanged(state);
						}
				}
			};
		}
	}
	public void createVideoPropertyEditMenuClickHandler(){
		if(mVideoPropertyEditMenuClickHandler == null){
			mVideoPropertyEditMenuClickHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						int id = msg.getData().getInt("id");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onVideoPropertyEditMenuClick(id);
						}
				}
			};
		}
	}
	public void createVideoShareMenuClickHandler(){
		if(mVideoShareMenuClickHandler == null){
			mVideoShareMenuClickHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						int id = msg.getData().getInt("id");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onVideoShareMenuClick(id);
						}
				}
			};
		}
	}
	public void createVideoDeleteMenuClickHandler(){
		if(mVideoDeleteMenuClickHandler == null){
			mVideoDeleteMenuClickHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						int id = msg.getData().getInt("id");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onVideoDeleteMenuClick(id);
						}
				}
			};
		}
	}
	public void createVideoFileModifiedHandler(){
		if(mVideoFileModifiedHandler == null){
			mVideoFileModifiedHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						// All three values come from notifyVideoFileModified. Their keys must stay
						// in step with it.
						int id = msg.getData().getInt("id");
						long duration = msg.getData().getLong("duration");
						long filesize = msg.getData().getLong("filesize");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onVideoFileModified(id, duration, filesize);
						}
				}
			};
		}
	}
	/**
	 * onUserInfoUpdate takes no arguments, so this handler ignores the message contents and only
	 * fans out the call.
	 */
	public void createUserInfoUpdateHandler(){
		if(mUserInfoUpdateHandler == null){
			mUserInfoUpdateHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onUserInfoUpdate();
						}
				}
			};
		}
	}
	
	public void createGroupInfoUpdateHandler(){
		if(mGroupInfoUpdateHandler == null){
			mGroupInfoUpdateHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						// groupInfoChanged and groupCreated both write under "group" but post to
						// different handlers. The key alone does not decide which callback fires.
						GroupInfo info = msg.getData().getParcelable("group");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onGroupInfoChanged(info);
						}
				}
			};
		}
	}
	
	public void createGroupAddHandler(){
		if(mGroupAddHandler == null){
			mGroupAddHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					GroupInfo info = msg.getData().getParcelable("group");
					for(OnEventListener listener:mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onGroupAdd(info);
					}

				}
			};
		}
	}
	
	public void createGroupMemberAddHandler(){
		if(mGroupMemberAddHandler == null){
			mGroupMemberAddHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// groupMemberAdded writes these two keys. A missing "groupId" reads as 0.
					long groupId = msg.getData().getLong("groupId");
					GroupMemberInfo member = msg.getData().getParcelable("member");
					for(OnEventListener listener:mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onGroupMemberAdd(groupId, member);
					}

				}
			};
		}
	}
	
	public void createGroupMemberDelHandler(){
		if(mGroupMemberDelHandler == null){
			mGroupMemberDelHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Both ids come from groupMemberDeleted. Either one reads as 0 if its key is
					// absent.
					long groupId = msg.getData().getLong("groupId");
					long userId = msg.getData().getLong("userId");
					for(OnEventListener listener:mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onGroupMemberDel(groupId, userId);
					}

				}
			};
		}
	}
	
	public void createNotifyCountChangedHandler(){
		if(notifyCountChangeHandler ==null){
			notifyCountChangeHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The count is passed through unchanged. Deciding what the number means is
					// left to each listener.
					int notifyCount = msg.getData().getInt("notifyCount");
					for(OnEventListener listener:mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onNotifyCountChanged(notifyCount);
					}
				}
			};
		}
	}
	
	public void createGroupVideoAddHandler(){
		if(mGroupVideoAddHandler == null){
			mGroupVideoAddHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
						long userId = msg.getData().getLong("userId");
						// getLongArray returns null if the sender passed a null array, and
						// listeners receive that null.
						long[] groupArray = msg.getData().getLongArray("groupArray");
						for(OnEventListener listener:mListenerList){
							System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
							listener.onGroupVideoAdd(userId,groupArray);
						}
				}
			};
		}
	}


	public void createGroupVideoCommentAddHandler(){
		if(mGroupVideoCommentAddHandler == null){
			mGroupVideoCommentAddHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					long groupVideoId = msg.getData().getLong("groupVideoId");
					// groupVideoCommentAdded writes both keys. A missing "commentInfo" reaches
					// listeners as null.
					CommentInfo commentInfo = msg.getData().getParcelable("commentInfo");
					for(OnEventListener listener:mListenerList){
						System.out.println("########################"+listener.getClass().getName()+".onMessageReceived################");
						listener.onGroupVideoCommentAdd(groupVideoId, commentInfo);
					}
				}
			};
		}
	}


	 
	/**
	 * Requires createNewVideoHandler to have run first, because the handler field is used without
	 * a check. Delivery is asynchronous: listeners see the event after this returns, on the
	 * handler's thread.
	 */
	public void newVideo(String filename){
		Message  msg = new Message();
		msg.getData().putString("file", filename);
		mNewVideoHandler.sendMessage(msg);
	}
	public void videoTitleUpdate(String filename, String title, String description){
		Message  msg = new Message();
		msg.getData().putString("file", filename);
		msg.getData().putString("title", title);
		msg.getData().putString("description", description);
		mVideoTitleUpdateHandler.sendMessage(msg);
	}
	public void loginStateChanged(int state){
		Message  msg = new Message();
		msg.getData().putInt("state", state);
		// Without createLoginStateHandler the message is built and then dropped, so no listener
		// hears the change.
		if(mLoginStateHandler != null) mLoginStateHandler.sendMessage(msg);
	}
	public void toDeleteVideo(int id){
		Message  msg = new Message();
		msg.getData().putInt("id", id);
		mVideoDeleteMenuClickHandler.sendMessage(msg);
	}
	/**
	 * The Bundle keys written here are the exact ones createVideoFileModifiedHandler reads.
	 */
	public void notifyVideoFileModified(int id, long duration, long filesize){
		Message  msg = new Message();
		msg.getData().putInt("id", id);
		msg.getData().putLong("duration", duration);
		msg.getData().putLong("filesize",filesize);
		mVideoFileModifiedHandler.sendMessage(msg);
	}
	public void toEditVideoProperty(int id){
		Message  msg = new Message();
		msg.getData().putInt("id", id);
		mVideoPropertyEditMenuClickHandler.sendMessage(msg);
	}
	
	public void toShareVideo(int id){
		Message  msg = new Message();
		msg.getData().putInt("id", id);
		mVideoShareMenuClickHandler.sendMessage(msg);
	}

	/**
	 * For example, uploadVideoFile("a.mp4", 3, true) stores the values 3 and true, and listeners
	 * receive onVideoUpload("a.mp4", 3, true).
	 */
	public void uploadVideoFile(String filename, int topicCode, boolean isPrivate){
		Message  msg = new Message();
		msg.getData().putString("file", filename);
		msg.getData().putInt("topicCode", topicCode);
		msg.getData().putBoolean("isPrivate", isPrivate);
		mVideoUploadHandler.sendMessage(msg);
	}
	/**
	 * Sends a message with an empty Bundle, since the matching callback carries no data.
	 */
	public void userInfoChanged() {
		Message msg = new Message();
		mUserInfoUpdateHandler.sendMessage(msg);
		
	}
	
	/**
	 * Unlike every other event, this calls listeners directly and synchronously on the caller's
	 * thread, with no Handler.
	 */
	public void onNetworkChanged(NetworkInfo info){
		for(OnEventListener listener:mListenerList){
			listener.onNetworkChanged(info);
		}
	}
	
	public void groupInfoChanged(GroupInfo group){
		Message msg = new Message();
		msg.getData().putParcelable("group", group);
		mGroupInfoUpdateHandler.sendMessage(msg);
	}
	
	public void groupCreated(GroupInfo info){
		Message msg = new Message();
		msg.getData().putParcelable("group", info);
		mGroupAddHandler.sendMessage(msg);
	}
	
	public void groupMemberAdded(long groupId,GroupMemberInfo member){
		Message msg = new Message();
		msg.getData().putLong("groupId", groupId);
		msg.getData().putParcelable("member", member);
		mGroupMemberAddHandler.sendMessage(msg);
	}
	public void groupMemberDeleted(long groupId,long userId){
		Message msg = new Message();
		msg.getData().putLong("groupId", groupId);
		msg.getData().putLong("userId", userId);
		mGroupMemberDelHandler.sendMessage(msg);
	}

	
	/**
	 * Posts to notifyCountChangeHandler, which createNotifyCountChangedHandler must have set up.
	 */
	public void notifyCountChanged(int notifyCount){
		Message msg = new Message();
		msg.getData().putInt("notifyCount", notifyCount);
		notifyCountChangeHandler.sendMessage(msg);
	}
	
	/**
	 * The array reference goes into the Bundle under "groupArray", and the handler reads it back
	 * under the same key.
	 */
	public void groupVideoAdded(long userId, long[] groupArray){
		Message msg = new Message();
		msg.getData().putLong("userId", userId);
		msg.getData().putLongArray("groupArray", groupArray);
		mGroupVideoAddHandler.sendMessage(msg);
	}

	public void groupVideoCommentAdded(long groupVideoId, CommentInfo commentInfo) {
		Message msg = new Message();
		msg.getData().putLong("groupVideoId", groupVideoId);
		msg.getData().putParcelable("commentInfo", commentInfo);
		mGroupVideoCommentAddHandler.sendMessage(msg);

	}
}

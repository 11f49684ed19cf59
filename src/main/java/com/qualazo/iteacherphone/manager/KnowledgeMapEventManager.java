/*
 * Relays the outcome of loading map data for a course, either success or failure with an info
 * string, to registered listeners on the handler's thread. Notify methods post a Message whose
 * bundle carries an "event" type and the course id, and handleMessage dispatches on that type. A
 * single shared instance holds the listeners and handler, and createHandler must run before either
 * notify method.
 */
package com.qualazo.iteacherphone.manager;

import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnKnowledgeMapEventListener;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeMapEventManager {

	private static KnowledgeMapEventManager mManager;
	private List<OnKnowledgeMapEventListener> mListenerList;
	private Handler mHandler = null;
	
	/**
	 * No type uses 0, so a message without an "event" entry (read as 0) matches neither branch and
	 * is dropped.
	 */
	private static final int EVENT_TYPE_MAPDATA_LOADED = 1;
	private static final int EVENT_TYPE_LOAD_MAPDATA_FAILED = 2;
	
	private KnowledgeMapEventManager() {
		mListenerList = new ArrayList<OnKnowledgeMapEventListener>();
	}
	
	public static KnowledgeMapEventManager getManager() {
		if(null == mManager) {
			mManager = new KnowledgeMapEventManager();
		}
		
		return mManager;
	}
	
	public void registerListener(OnKnowledgeMapEventListener listener) {
		if(!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}
	
	public void removeListener(OnKnowledgeMapEventListener listener) {
		if(mListenerList.contains(listener)) {
			mListenerList.remove(listener);
		}
	}
	
	public void destroy() {
		mManager = null;
	}
	
	public void createHandler() {
		if (null == mHandler) {
			// Bound to the Looper of the thread calling createHandler, which is where listeners
			// are called.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					int nEventType = msg.getData().getInt("event");
					if(EVENT_TYPE_MAPDATA_LOADED == nEventType) {
						long nCourseId = msg.getData().getLong("courseId");
						// Iterates a copy of the list, so a listener may register or remove
						// listeners during its callback without breaking this loop. Such changes
						// take effect from the next event.
						for(OnKnowledgeMapEventListener l : new ArrayList<OnKnowledgeMapEventListener>(mListenerList)) {
							l.onMapDataLoaded(nCourseId);
						}
					} else if(EVENT_TYPE_LOAD_MAPDATA_FAILED == nEventType) {
						long nCourseId = msg.getData().getLong("courseId");
						String info = msg.getData().getString("info");
						for(OnKnowledgeMapEventListener l : new ArrayList<OnKnowledgeMapEventListener>(mListenerList)) {
							l.onLoadMapDataFailed(nCourseId, info);
						}
					}
				}
			};
		}
	}
	
	public void notifyMapDataLoaded(long nCourseId) {
		Message msg = new Message();
		msg.getData().putInt("event", EVENT_TYPE_MAPDATA_LOADED);
		msg.getData().putLong("courseId", nCourseId);
		// Throws NullPointerException if createHandler has not run yet. Listeners are notified
		// later on the handler's thread.
		mHandler.sendMessage(msg);
	}
	
	public void notifyLoadMapDataFailed(long nCourseId, String strInfo) {
		Message msg = new Message();
		msg.getData().putInt("event", EVENT_TYPE_LOAD_MAPDATA_FAILED);
		msg.getData().putLong("courseId", nCourseId);
		msg.getData().putString("info", strInfo);
		mHandler.sendMessage(msg);
	}
}

/*
 * Singleton that relays course-info changes to registered listeners through a Handler.
 * createHandler must run before notifyCourseInfoChanged. The handler binds to the Looper of the
 * thread that created it, so listeners are called on that thread no matter which thread notifies.
 */
package com.qualazo.iteacherphone.manager;

import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnCourseEventListener;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

import java.util.ArrayList;
import java.util.List;

public class CourseEventManager {
	private static CourseEventManager mManager = null;
	private List<OnCourseEventListener> mListenerList = new ArrayList<OnCourseEventListener>();
	private Handler mHandler;
	
	private CourseEventManager() {    	
	}
	
	public static CourseEventManager getManager() {
		if (mManager == null) {
			mManager = new CourseEventManager();
		}
		return mManager;
	}
	
	public void registerListener(OnCourseEventListener listener) {
		// Duplicates are ignored, so each listener is notified once per change.
		if (!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}
	
	public void removeListener(OnCourseEventListener listener) {
		if (mListenerList.contains(listener)) {
			mListenerList.remove(listener);
		}
	}
	
	/**
	 * Only drops the singleton reference; the next getManager builds a fresh instance with no
	 * listeners and no handler.
	 */
	public void destroy() {
		mManager = null;		
	}
	
	/**
	 * Does nothing once a handler exists, so repeated calls keep the first thread's Looper.
	 */
	public void createHandler() {		
		if (mHandler == null) {
	        mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					CourseInfo course = msg.getData().getParcelable("course");
					for (OnCourseEventListener listener : mListenerList) {
						listener.onCourseInfoChanged(course);
					}
				}
	        };
		}
	}
	
	public void notifyCourseInfoChanged(CourseInfo courseInfo) {
		Message msg = new Message();
        msg.getData().putParcelable("course", courseInfo);
        mHandler.sendMessage(msg);
	}
}

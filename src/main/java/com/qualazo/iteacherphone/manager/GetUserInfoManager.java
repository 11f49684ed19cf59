/*
 * Singleton that turns user-info results into Handler messages and fans them out to listeners. The
 * notify methods pack a code and a payload into a Bundle, and handleMessage picks the matching
 * listener method by that code. The handler is created in the constructor, so it binds to the
 * Looper of whichever thread first calls getManager, and listeners run there.
 */
package com.qualazo.iteacherphone.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnGetUserInfoListener;
import com.qualazo.iteacherphone.model.bean.QuickLoginInfo;

import java.util.ArrayList;
import java.util.List;

public class GetUserInfoManager {
	/**
	 * Type 1 maps to the QQ pair of codes and type 2 to the WX pair. None of the codes is 0, which
	 * getInt returns when "code" is absent.
	 */
	private static final int CODE_QQ_GET_USERINFO_SUCCESS = 1;
	private static final int CODE_QQ_GET_USERINFO_ERROR = 2;
	private static final int CODE_WX_GET_USERINFO_SUCCESS = 3;
	private static final int CODE_WX_GET_USERINFO_ERROR = 4;
	private static GetUserInfoManager mManager = null;
	private List<OnGetUserInfoListener> mListenerList = new ArrayList<OnGetUserInfoListener>();
	private Handler mHandler;	
	
	private GetUserInfoManager() {
		createHandler();
	}
	
	public static GetUserInfoManager getManager() {
		if (mManager == null) {
			mManager = new GetUserInfoManager();
		}
		return mManager;
	}
	
	public void registerListener(OnGetUserInfoListener listener) {
		if (!mListenerList.contains(listener)) {
			mListenerList.add(listener);
		}
	}
	
	public void removeListener(OnGetUserInfoListener listener) {
		if (mListenerList.contains(listener)) {
			mListenerList.remove(listener);
		}
	}
	
	/**
	 * Clears only the static reference; a later getManager creates a new instance with an empty
	 * listener list and its own handler.
	 */
	public void destroy() {
		mManager = null;		
	}
	
	private void createHandler() {
		if (mHandler == null) {
	        mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {					
					Bundle b = msg.getData();
					// A missing code reads as 0 and matches no branch, so the message is dropped
					// silently.
					int code = b.getInt("code");
					if (code == CODE_QQ_GET_USERINFO_SUCCESS) {	
				        QuickLoginInfo loginInfo = (QuickLoginInfo)b.getParcelable("quickLoginInfo");					
	               		for (OnGetUserInfoListener listener : mListenerList) {
	            			listener.onQQGetUserInfo(loginInfo);
	            		}
					} else if (code == CODE_QQ_GET_USERINFO_ERROR){
						String errmsg = b.getString("errmsg");
						for (OnGetUserInfoListener listener : mListenerList) {
	            			listener.onQQGetUserInfoError(errmsg);
	            		}
					} else if (code == CODE_WX_GET_USERINFO_SUCCESS) {	
				        QuickLoginInfo loginInfo = (QuickLoginInfo)b.getParcelable("quickLoginInfo");					
	               		for (OnGetUserInfoListener listener : mListenerList) {
	            			listener.onWXGetUserInfo(loginInfo);
	            		}
					} else if (code == CODE_WX_GET_USERINFO_ERROR){
						String errmsg = b.getString("errmsg");
						for (OnGetUserInfoListener listener : mListenerList) {
	            			listener.onWXGetUserInfoError(errmsg);
	            		}
					}
				}
	        };
		}
	}
	
	public void notifyGetUserInfoSuccess(QuickLoginInfo loginInfo) {
		Message msg = new Message();
		// Example: getType() 2 sends code 3 and reaches onWXGetUserInfo. Any type other than 1 or
		// 2 sets no code, so the message is delivered and then ignored.
		if (loginInfo.getType() == 1) {
			msg.getData().putInt("code", CODE_QQ_GET_USERINFO_SUCCESS);
		} else if (loginInfo.getType() == 2) {
			msg.getData().putInt("code", CODE_WX_GET_USERINFO_SUCCESS);
		}
		msg.getData().putParcelable("quickLoginInfo", loginInfo);
        mHandler.sendMessage(msg);
	}
	
	/**
	 * Uses the same type mapping as the success path: type 1 gives code 2 and type 2 gives code 4.
	 * errmsg is attached even when no code was set.
	 */
	public void notifyGetUserInfoError(int type, String errmsg) {
		Message msg = new Message();
		if (type == 1) {
			msg.getData().putInt("code", CODE_QQ_GET_USERINFO_ERROR);
		} else if (type == 2) {
			msg.getData().putInt("code", CODE_WX_GET_USERINFO_ERROR);
		}
		msg.getData().putString("errmsg", errmsg);
        mHandler.sendMessage(msg);
	}
}

/*
 * Passes payment responses from onWxPayResp to registered listeners on the handler's thread.
 * onWxPayResp posts the error code as a message, and the handler built by createHandler calls each
 * listener in registration order. Until createHandler has run, responses are dropped. getManager
 * returns one shared instance.
 */
package com.qualazo.iteacherphone.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnPayEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PayEventManager {
	private static PayEventManager mManager;
	private List<OnPayEventListener> mListenerList;
	private Handler mHandler;
	private static final int CODE_WXPAY_RESP = 1;
	
	private PayEventManager() {
		mListenerList = new ArrayList<OnPayEventListener>();
	}
	
	public static PayEventManager getManager() {
		if (mManager == null) {
			mManager = new PayEventManager();
		}
		
		return mManager;
	}
	
	/**
	 * Duplicates are ignored, so each listener is called once per response.
	 */
	public void registerListener(OnPayEventListener listener) {
		if (mListenerList.contains(listener) == false) {
			mListenerList.add(listener);
		}
	}
	
	public void removeListener(OnPayEventListener listener) {
		if (mListenerList.contains(listener) == true) {
			mListenerList.remove(listener);
		}
	}
	
	/**
	 * Only drops the shared reference; the next getManager builds a fresh instance with no
	 * listeners and no handler.
	 */
	public void destroy() {
		mManager = null;
	}
	
	/**
	 * The handler binds to the calling thread's looper; later calls keep the first handler.
	 */
	public void createHandler() {
		if (mHandler == null) {
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					int code = b.getInt("code");
					if (code == CODE_WXPAY_RESP) {
						int errCode = b.getInt("errCode");
						Iterator<OnPayEventListener> iter = mListenerList.iterator();
						while (iter.hasNext()) {
							OnPayEventListener listener = iter.next();
							listener.onWxPayResp(errCode);
						}
					}
				}
				
			};
		}
	}
	
	public void onWxPayResp(int errCode) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.getData().putInt("code", CODE_WXPAY_RESP);
			msg.getData().putInt("errCode", errCode);
			mHandler.sendMessage(msg);
		}
	}
}

/*
 * Passes app-level events (login state, user info updates, notification count, points and network
 * changes) to registered listeners through a Handler. Each public notify method packs a code and
 * its payload into a Message Bundle and sends it only once createHandler has run; events raised
 * earlier are dropped. handleMessage reads the code and calls the matching listener method on the
 * Handler's thread. One shared instance holds the listeners and Handler until destroy clears it.
 */
package com.qualazo.iteacherphone.manager;

import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统事件管理器，一般为App内的事件，与用户操作有关
 * 需要提供注册接口，和处理机制
 */

public class SystemEventManager {
    /**
     * Codes start at 1, so a message without a code (getInt gives 0) matches no branch and is
     * ignored.
     */
    private static final int CODE_LOGIN_STATUS_CHANGED = 1;
    private static final int CODE_USERINFO_UPDATED = 2;
    private static final int CODE_NOTIFY_COUNT_CHANGED = 3;
    private static final int CODE_POINTS_CHANGED = 4;

    private static final int CODE_NETWORK_CHANGED = 5;

    /**
     * Values passed to loginStateChanged and handed unchanged to onLoginStateChanged.
     */
    public static final int STATE_LOGIN = 1;
    public static final int STATE_LOGOUT = 2;

    /**
     * Built lazily by getManager; destroy clears it, and the next getManager starts with no
     * listeners and no Handler.
     */
    private static SystemEventManager mManager = null;
    private Handler mHandler;
    private List<OnSystemEventListener> mListenerList;

    private SystemEventManager() {
        mListenerList = new ArrayList<OnSystemEventListener>();
    }

    public static SystemEventManager getManager() {
        if (mManager == null) {
            mManager = new SystemEventManager();
        }
        return mManager;
    }

    public void registerListener(OnSystemEventListener l) {
        // Duplicates are skipped (by equals), so each listener gets every event once.
        if(! mListenerList.contains(l)) {
            mListenerList.add(l);
        }
    }

    public void removeListener(OnSystemEventListener l) {
        if(mListenerList.contains(l)) {
            mListenerList.remove(l);
        }
    }

    public void destroy() {
        mManager = null;
    }

    /**
     * The Handler binds to the calling thread's Looper, so all listener callbacks run on that
     * thread; later calls keep the first Handler.
     */
    public void createHandler() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle b = msg.getData();
                    int code = b.getInt("code");
                    if (code == CODE_LOGIN_STATUS_CHANGED) {
                        int state = b.getInt("state");
                        for(OnSystemEventListener l : mListenerList) {
                            l.onLoginStateChanged(state);
                        }
                    } else if (code == CODE_USERINFO_UPDATED) {
                        for(OnSystemEventListener l : mListenerList) {
                            l.onUserInfoUpdate();
                        }
                    } else if (code == CODE_NOTIFY_COUNT_CHANGED) {
                        int notifyCount = b.getInt("notifyCount");
                        for (OnSystemEventListener l : mListenerList) {
                            l.onNotifyCountChanged(notifyCount);
                        }
                    } else if (code == CODE_POINTS_CHANGED) {
                        long newPoints = b.getLong("newPoints");
                        for(OnSystemEventListener l : mListenerList) {
                            l.onPointsChanged(newPoints);
                        }
                    } else if (code == CODE_NETWORK_CHANGED) {
                        // Whatever NetworkInfo was stored is passed on as is, including null.
                        NetworkInfo info = b.getParcelable("info");
                        for(OnSystemEventListener l : mListenerList) {
                            l.onNetworkChanged(info);
                        }
                    }
                }
            };
        }
    }

    // 登录状态改变
    public void loginStateChanged(int state) {
        // Before createHandler, mHandler is null and the event is dropped without error.
        if (mHandler != null) {
            Message msg = new Message();
            msg.getData().putInt("code", CODE_LOGIN_STATUS_CHANGED);
            msg.getData().putInt("state", state);

            mHandler.sendMessage(msg);
        }
    }

    // 用户信息修改通知
    public void userInfoChanged() {
        if (mHandler != null) {
            Message msg = new Message();
            msg.getData().putInt("code", CODE_USERINFO_UPDATED);
            mHandler.sendMessage(msg);
        }
    }

    // 网络状况改变
    public void notifyNetworkChanged(NetworkInfo networkInfo) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.getData().putInt("code", CODE_NETWORK_CHANGED);
            msg.getData().putParcelable("info", networkInfo);
            mHandler.sendMessage(msg);
        }
    }

    // 通知计数器发生变化
    public void notifyCountChanged(int notifyCount) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.getData().putInt("code", CODE_NOTIFY_COUNT_CHANGED);
            msg.getData().putInt("notifyCount", notifyCount);
            mHandler.sendMessage(msg);
        }
    }

    // 用户积分变化通知
    public void changePoints(long newPoints) {
        if (mHandler != null) {
            Message msg = new Message();
            // Points are carried as a long under "newPoints", matching the getLong in
            // handleMessage.
            msg.getData().putInt("code", CODE_POINTS_CHANGED);
            msg.getData().putLong("newPoints", newPoints);
            mHandler.sendMessage(msg);
        }
    }
}

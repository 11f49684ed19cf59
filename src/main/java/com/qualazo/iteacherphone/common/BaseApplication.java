/*
 * Application object holding the login state, current user, session and notification count for the
 * whole app, plus static access to itself, its context and a shared group type list. On start it
 * loads the saved account and the chosen language from the private preferences file; writeSetup
 * stores the account back. All other values live only in memory.
 */
package com.qualazo.iteacherphone.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import com.qualazo.iteacherphone.model.bean.GroupType;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 全局状态：登录状态、当前用户、会话，以及保存在 SharedPreferences("iTeacherPhone") 中的账号。
 */
public class BaseApplication extends Application {
	/**
	 * Set in onCreate; the static getters return null before the application has been created.
	 */
	private static BaseApplication instance;
	private static Context context;
	/**
	 * Starts empty; findGrouType returns null until entries are added to the returned list.
	 */
	private static List<GroupType> groupTypeList = new ArrayList<GroupType>();

	private boolean isLoggedin = false;
	private UserInfo userInfo;
	private String sessionId;
	private String username;
	private String password;
	private String lastLoginName;
	private long loginTimestamp;
	private int notifyCount;
	private Drawable headDrawable;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		// 读取系统配置文件
		SharedPreferences pref = getSharedPreferences("iTeacherPhone", MODE_PRIVATE);
		username = pref.getString("username", null);
		password = pref.getString("password", null);
		lastLoginName = pref.getString("lastLoginName", null);
		// 语言：0 简体中文，1 英文；未设置时沿用系统语言
		int languageCode = pref.getInt("languageCode", -1);
		// A stored 1 selects English and any other non-negative value selects simplified Chinese;
		// an absent value (-1) leaves the system locale.
		if (languageCode >= 0) {
			Configuration config = getResources().getConfiguration();
			config.locale = languageCode == 1 ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
			// Applied to the application's resources at start, before any screen is created.
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	// 保存系统配置文件
	public void writeSetup() {
		// commit writes synchronously. The language code is not written here, only read in
		// onCreate.
		getSharedPreferences("iTeacherPhone", MODE_PRIVATE).edit()
				.putString("username", username)
				.putString("password", password)
				.putString("lastLoginName", lastLoginName)
				.commit();
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public static List<GroupType> getGroupTypeList() {
		return groupTypeList;
	}

	public static GroupType findGrouType(int lvl) {
		for (GroupType gt : groupTypeList) {
			// The first entry with that level wins; null when none matches.
			if (gt.getLvl() == lvl) return gt;
		}
		return null;
	}

	public boolean getIsLoggedin() {
		return isLoggedin;
	}

	public void setIsLoggedin(boolean isLoggedin) {
		this.isLoggedin = isLoggedin;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLastLoginName() {
		return lastLoginName;
	}

	public void setLastLoginName(String lastLoginName) {
		this.lastLoginName = lastLoginName;
	}

	public void setLoginTimestamp(long loginTimestamp) {
		this.loginTimestamp = loginTimestamp;
	}

	public int getNotifyCount() {
		return notifyCount;
	}

	public void setNotifyCount(int notifyCount) {
		this.notifyCount = notifyCount;
	}

	public Drawable getHeadDrawable() {
		return headDrawable;
	}

	public void setHeadDrawable(Drawable headDrawable) {
		this.headDrawable = headDrawable;
	}

	// 旧版接口：从当前用户取值，未登录时为 0 / null
	public long getUserId_2() {
		// Requires both the logged-in flag and a user; otherwise returns 0.
		return (isLoggedin && userInfo != null) ? userInfo.getUserId() : 0;
	}

	public String getNickname() {
		// Depends only on userInfo, not on the logged-in flag.
		return userInfo == null ? null : userInfo.getNickname();
	}

	public String getHeadUrl() {
		return userInfo == null ? null : userInfo.getHead();
	}

	public String getDeviceId_2() {
		// Reads the device's Android ID from the secure settings.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

/*
 * Shows a server-rendered page in a WebView that lists users who can be added to a group, and lets
 * the user pick the source list and filter it by a search key. onCreate prepares the WebView and
 * session cookie, then posts the first query. Menu items and the search box both go through
 * findUsers, sharing currentType and searchKey so that a source switch keeps the current filter.
 * The page calls back through the "js2java" bridge to open a user's profile or to report chosen
 * members.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddMemberActivity extends Activity {
	public final static int FIND_FROM_MY_STUDENTS = 0;
	public final static int FIND_FROM_MY_FOLLOWINGS = 1;
	public final static int FIND_FROM_MY_FANS = 2;
	public final static int FIND_FROM_ALL = 3;
	
	private SearchView searchView;
	/**
	 * Source list of the page now shown; the search box reuses it so a query filters the current
	 * list.
	 */
	private int currentType = FIND_FROM_MY_STUDENTS;
	/**
	 * Last text typed in the search box, kept so that switching source via the menu reapplies the
	 * same filter.
	 */
	private String searchKey = "";
	private RelativeLayout bar;
	private BaseApplication myApp;
	private CookieSyncManager syncManager;
	private WebView mWebView;
	private long mGroupId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		myApp = (BaseApplication) getApplication();
		syncManager = CookieSyncManager.createInstance(this);
		// Throws if the launching intent carries no extras; a missing "groupId" key yields 0.
		mGroupId = getIntent().getExtras().getLong("groupId");
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		mWebView = (WebView) findViewById(R.id.webView1);
		bar = (RelativeLayout) findViewById(R.id.outframe);
		
		// initWebView must run before findUsers so the session cookie is already set when the
		// first POST goes out.
		initWebView();
		setTitle("从(我的学生)添加到群");
		currentType = FIND_FROM_MY_STUDENTS;
		findUsers(FIND_FROM_MY_STUDENTS, mGroupId, null);
	}
	
	private void findUsers(int type, long groupId, String key) {
		String url = "https://www.lessonsite.example/mobile/addgroupusers.jsp";
		// The group id sent is the mGroupId field, not the groupId argument. For type 2 and key "a
		// b" the body becomes "type=2&userid=<id>&groupid=<group>&key=a+b", because URLEncoder
		// turns spaces into '+'.
		String postData = "type=" + String.valueOf(type) + "&userid=" + myApp.getUserId_2() + "&groupid=" + mGroupId;
		// A null or empty key omits the key parameter, which asks for the unfiltered list.
		if (key != null && !key.equals("")) {
			try {
				postData += "&key=" + URLEncoder.encode(key, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			mWebView.postUrl(url, postData.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem menu1 = menu.add(0,1,0,"搜索");
		searchView = new SearchView(this);
		menu1.setActionView(searchView);
		menu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				findUsers(currentType, mGroupId, query);
				
				if (AddMemberActivity.this.searchView != null) {
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            if (imm != null)
		                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		            searchView.clearFocus();
		        }
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing only records the key; the page reloads on submit, or here when the box is
				// cleared, which restores the unfiltered list.
				searchKey = newText;
				if (newText == null || newText.equals("")) {
					findUsers(currentType, mGroupId, newText);
				}
				return true;
			}
		});
		
		MenuItem menu2 = menu.add(0,2,0,"从我的粉丝");
		menu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		MenuItem menu3 = menu.add(0,3,0,"从我的学生");
		menu3.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		MenuItem menu4 = menu.add(0,4,0,"从我的关注");
		menu4.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		MenuItem menu5 = menu.add(0,5,0,"从所有用户");
		menu5.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids map to source types: 2 is fans (type 2), 3 is students (type 0), 4 is
		// followings (type 1) and 5 is all users (type 3).
		switch (item.getItemId()) {
		case 1:
			Toast.makeText(AddMemberActivity.this, "搜索菜单被点击", Toast.LENGTH_LONG).show();
			break;
		case 2:
			setTitle("从(我的粉丝)添加到群");
			currentType = FIND_FROM_MY_FANS;
			findUsers(currentType, mGroupId, searchKey);
			break;
		case 3:
			setTitle("从(我的学生)添加到群");
			currentType = FIND_FROM_MY_STUDENTS;
			findUsers(currentType, mGroupId, searchKey);
			break;
		case 4:
			setTitle("从(我关注的人)添加到群");
			currentType = FIND_FROM_MY_FOLLOWINGS;
			findUsers(currentType, mGroupId, searchKey);
			break;
		case 5:
			setTitle("从(全部用户)添加到群");
			currentType = FIND_FROM_ALL;
			findUsers(currentType, mGroupId, searchKey);
			break;
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Returned for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
	
	
	private void initWebView() {
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSavePassword(false);
		// With no network the WebView falls back to cached pages before trying the network.
		if (NetworkDetector.detect(this)) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		// Database and app cache both live under the app's private files directory in "webcache".
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only http or https links to the site's own host stay inside this WebView; any
				// other link goes to an external ACTION_VIEW activity. Returning true means the
				// WebView never navigates on its own.
				if (isSiteUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The progress frame is shown on every progress update and hidden once loading
				// reaches 100.
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});
		// Exposes the @JavascriptInterface methods of this activity to page scripts under the name
		// "js2java".
		mWebView.addJavascriptInterface(this, "js2java");
		syncSession();
	}
	
	private static boolean isSiteUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return host != null
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host.equalsIgnoreCase("www.lessonsite.example");
	}
	
	/**
	 * Same choice of cache mode as initWebView, for callers that learn of a network change later.
	 */
	public void resetCacheMode(boolean isNetworkAvailable) {
		if (isNetworkAvailable) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}
	
	@JavascriptInterface
    public void showUser(String userInfoStr) {
		UserInfo user = parseUserInfo(userInfoStr);
		if (user != null) {
			// Tapping one's own entry only shows a toast; any other user opens OthersActivity with
			// type 1 and the parsed UserInfo.
			if (user.getUserId() == myApp.getUserId_2()) {
				Toast toast = Toast.makeText(this, "亲, 那是你自己哦!", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
		    Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			bundle.putParcelable("userInfo", user);
			
			Intent intent = new Intent(this, OthersActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns null only when the text is not a JSON object. If a later key is missing, the
	 * exception is logged and a partly filled UserInfo is returned, since it was created before
	 * the fields were read.
	 */
	private UserInfo parseUserInfo(String jsonStr) {
		UserInfo user = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			user = new UserInfo();
			user.setUserId(json.getLong("userid"));
			user.setNickname(json.getString("nickname"));
			user.setHead(json.getString("head"));
			user.setDescr(json.getString("intro"));
			user.setProvince(json.getString("province"));
			user.setCity(json.getString("city"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	@JavascriptInterface
	public void showGroupUsers(String jsonStr) {
		Log.d("AddMemberActivity", jsonStr);
		try {
			// Each array entry must carry head, userid, nickname and videonum. A missing key or
			// malformed JSON ends parsing with a logged exception, and no further entries are
			// reported.
			JSONArray json = new JSONArray(jsonStr);
			for (int i = 0; i < json.length(); i++) {
				JSONObject user = json.getJSONObject(i);
				GroupMemberInfo member = new GroupMemberInfo();
				member.setHead(user.getString("head"));
				member.setId(user.getLong("userid"));
				member.setNickname(user.getString("nickname"));
				member.setVideoCount(user.getInt("videonum"));
				// Registers the member with EventManager under this activity's group id.
				EventManager.getManager(this).groupMemberAdded(mGroupId, member);
				finish();
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void syncSession() {
		if (myApp.getIsLoggedin()) {
			String oldCookie = CookieManager.getInstance().getCookie("http://www.lessonsite.example");
			Log.d("AddMemberActivity", "old cookie: " + (oldCookie == null ? "none" : "present"));
			String newCookie = "JSESSIONID=" + myApp.getSessionId();
			// The cookie is written only when the stored one differs from "JSESSIONID=<session
			// id>", and sync then flushes it so WebView requests carry the app's login session.
			// Nothing is set when the user is not logged in.
			if (oldCookie == null || !oldCookie.equals(newCookie)) {
				CookieManager.getInstance().setCookie("http://www.lessonsite.example", newCookie);
				Log.d("AddMemberActivity", "set new cookie");
			}
			syncManager.sync();
		}
	}
	
}

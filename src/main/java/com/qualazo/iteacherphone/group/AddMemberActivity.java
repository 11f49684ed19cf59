/*
 * Lets the user pick people to add to a group from a server-rendered page shown in a WebView. The
 * page is loaded by POSTing a form that names a source list (students, followings, fans or all
 * users), the current user, the group and an optional search key. Menu items switch the source,
 * and the search box sets the key. Both feed into findUsers through the shared currentType and
 * searchKey fields. The page calls back through the "js2java" bridge: showUser opens a profile,
 * and showGroupUsers reports chosen members to GroupEventManager and closes the screen.
 */
package com.qualazo.iteacherphone.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddMemberActivity extends AppCompatActivity {

	private Toolbar toolbar;
	private WebView mWebView;
	private RelativeLayout bar;
	private BaseApplication myApp;
	private long mGroupId;
	/**
	 * Holds one of the FIND_FROM_* values, so a submitted search stays within the source chosen
	 * last.
	 */
	private int currentType = 0;
	/**
	 * Mirrors the live search box text, so switching source from the menu keeps the current
	 * filter; it starts empty, so an early switch sends no key.
	 */
	private String searchKey = "";
	private SearchView searchView;
	
	/**
	 * These values are sent unchanged as the "type" form field by findUsers.
	 */
	public static final int FIND_FROM_MY_STUDENTS = 0;
	public static final int FIND_FROM_MY_FOLLOWINGS = 1;
	public static final int FIND_FROM_MY_FANS = 2;
	public static final int FIND_FROM_ALL = 3;

	private static final String ADD_GROUP_USERS_URL = "https://www.app-server.example/mobile/addgroupusers.jsp";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("从(我的学生)添加到群");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		myApp = (BaseApplication) getApplication();
		
		
		// The launching intent must carry extras with the target group's id; that id is sent with
		// every request.
		mGroupId = getIntent().getExtras().getLong("groupId");

		
		mWebView = findViewById(R.id.webView1);
		
		bar = findViewById(R.id.outframe);

		// The WebView is configured and the bridge registered before the first load, so the
		// initial page already has JavaScript, caching and js2java available.
		initWebView();
		toolbar.setTitle("从(我的学生)添加到群");
		currentType = FIND_FROM_MY_STUDENTS;
		findUsers(FIND_FROM_MY_STUDENTS, mGroupId, null);
	}
	
	/**
	 * The group id always comes from mGroupId. Example: type 2, user 42, group 7 and key "ab c"
	 * give the body "type=2&userid=42&groupid=7&key=ab+c".
	 */
	private void findUsers(int type, long groupId, String key) {
		String url = ADD_GROUP_USERS_URL;
		String postData = "type=" + String.valueOf(type) + "&userid="
				+ String.valueOf(myApp.getUserInfo().getUserId())
				+ "&groupid=" + mGroupId;
		
		// A null or empty key adds no key field. URLEncoder form-encodes the key, so spaces become
		// '+' and non-ASCII text becomes %XX bytes of its UTF-8 form.
		if (key!=null && !key.equals("")) {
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
		// Item ids 1 to 5 are the cases handled in onOptionsItemSelected.
		final MenuItem fromSearch = menu.add(Menu.NONE, 1, Menu.NONE, "搜索");
		searchView = new SearchView(this);
		fromSearch.setActionView(searchView);
		fromSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String queryText) {

				// The submitted text is used directly, and then the keyboard is hidden and focus
				// cleared so the results are visible.
				findUsers(currentType, mGroupId, queryText);
				
				if(searchView!=null) {
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm!=null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}
					
			        searchView.clearFocus();
					
				}				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String queryText) {
				searchKey = queryText;
				// Clearing the box reloads the unfiltered list at once; non-empty edits only
				// update searchKey and wait for a submit.
				if (queryText == null || queryText.equals("")) {
					findUsers(currentType, mGroupId, queryText);
				}
				return true;
			}
		});
		
		MenuItem fromFans = menu.add(Menu.NONE, 2, Menu.NONE, "从我的粉丝");
		fromFans.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem fromStudents = menu.add(Menu.NONE, 3, Menu.NONE, "从我的学生");
		fromStudents.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem fromFollows = menu.add(Menu.NONE, 4, Menu.NONE, "从我的关注");
		fromFollows.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem fromAll = menu.add(Menu.NONE, 5, Menu.NONE, "从所有用户");
		fromAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			// search
			Toast.makeText(this, "搜索菜单被点击", Toast.LENGTH_LONG).show();
			break;
		case 2:
			// fans
			toolbar.setTitle("从(我的粉丝)添加到群");
			currentType = FIND_FROM_MY_FANS;
			findUsers(FIND_FROM_MY_FANS, mGroupId, searchKey);
			break;
		case 3:
			// students
			toolbar.setTitle("从(我的学生)添加到群");
			currentType = FIND_FROM_MY_STUDENTS;
			findUsers(FIND_FROM_MY_STUDENTS, mGroupId, searchKey);
			break;
		case 4:
			// follows
			toolbar.setTitle("从(我关注的人)添加到群");
			currentType = FIND_FROM_MY_FOLLOWINGS;
			findUsers(FIND_FROM_MY_FOLLOWINGS, mGroupId, searchKey);
			break;
		case 5:
			// all
			toolbar.setTitle("从(全部用户)添加到群");
			currentType = FIND_FROM_ALL;
			findUsers(FIND_FROM_ALL, mGroupId, searchKey);
			break;
		// The Up arrow closes this screen.
		case android.R.id.home:
			finish();
			break;
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("JavascriptInterface")
	private void initWebView() {
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSavePassword(false);
		// When online, pages load normally; when offline, cached copies are served even if stale.
		if (NetworkDetector.detect(this))
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.getSettings().setDatabaseEnabled(true);
		// The web database and the app cache share one folder under the app's internal files
		// directory.
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String appHost = Uri.parse(ADD_GROUP_USERS_URL).getHost();
				if (appHost != null && appHost.equalsIgnoreCase(uri.getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			// Update the progress bar to hidden or visible
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// The frame is shown on every progress update and hidden only when progress
				// reaches 100.
				bar.setVisibility(View.VISIBLE);

				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});

		// This activity's @JavascriptInterface methods become callable from the page as js2java.
		mWebView.addJavascriptInterface(this, "js2java");

	}

	/**
	 * Applies the same online and offline cache rule as initWebView, for a caller that knows the
	 * current network state.
	 */
	public void resetCacheMode(boolean networkEnabled) {
		if (networkEnabled)
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
	

	/**********************************************************/
	/** 响应js2java接口
	/**********************************************************/
	@JavascriptInterface
	public void showUser(String jsonString) {
		// Bridge calls arrive off the UI thread, so the toast and the activity start are posted
		// with runOnUiThread. JSON that parses to null is ignored. Tapping oneself shows a tip,
		// and anyone else opens UserInfoActivity with type 1 and the parsed user.
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		if (user == null)
			return;

		if (myApp.getUserInfo()!=null && user.getUserId() == myApp.getUserInfo().getUserId()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String txt = getResources().getString(R.string.tip_is_myself);
					Toast toast = Toast.makeText(AddMemberActivity.this, txt, Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putParcelable("userInfo", user);
					Intent intent = new Intent(AddMemberActivity.this, UserInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
	
	@JavascriptInterface
	public void showGroupUsers(final String jsonString) {
		Log.d("AddMemberActivity", jsonString);

		try {
			// Expects an array of objects with head, userid, nickname and videonum; a missing key
			// throws. The exception is caught, so members before the bad entry have already been
			// announced and later ones are skipped.
			JSONArray array = new JSONArray(jsonString);
			for(int i=0; i<array.length(); ++i) {
				JSONObject obj = array.getJSONObject(i);
				GroupMemberInfo memberInfo = new GroupMemberInfo();
				memberInfo.setHead(obj.getString("head"));
				memberInfo.setId(obj.getLong("userid"));
				memberInfo.setNickname(obj.getString("nickname"));
				memberInfo.setVideoCount(obj.getInt("videonum"));
				
				GroupEventManager.getManager().groupMemberAdded(mGroupId, memberInfo);
				// finish() only asks for the activity to close, so the loop goes on announcing the
				// remaining members.
				finish();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The WebView is detached from its parent before it is destroyed.
		ViewGroup vg = (ViewGroup) (mWebView.getParent());
		vg.removeView(mWebView);
		mWebView.removeAllViews();
		mWebView.destroy();
	}

}

/*
 * Shows one group's shared video list in a WebView and offers group actions through the action
 * bar. Page scripts call back through the "js2java" bridge to open videos, users or group-video
 * details, or to report a deletion. Renaming the group, uploading its head image and quitting run
 * as AsyncTasks that POST to the site with the session cookie. Each task changes the shared
 * groupInfo and posts a message code to the main-thread handler. The handler shows toasts, fires
 * EventManager notifications and reloads or closes the page. Event callbacks from other screens
 * keep groupInfo's member and video counts in step.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.group.GroupMemberActivity;
import com.qualazo.iteacherphone.group.GroupVideoActivity;
import com.qualazo.iteacherphone.interfaces.OnEventListener;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.GroupType;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with EventManager in onCreate and removed in onDestroy, so it only gets group events
 * while it exists.
 */
public class MyGroupActivity extends Activity implements OnEventListener {
	/**
	 * Message codes that background tasks and the JavaScript bridge post to the handler. Every
	 * value is distinct, which lets handleMessage test them across separate if-chains without two
	 * branches matching the same message.
	 */
	private static final int WHAT_MODIFY_GROUPNAME_SUCCESSED = 1;
	private static final int WHAT_MODIFY_GROUPNAME_FAILED = 2;
	private static final int WHAT_MODIFY_GROUPSTATE_SUCCESSED = 3;
	private static final int WHAT_MODIFY_GROUPSTATE_FAILED = 4;
	private static final int WHAT_QUIT_GROUP_SUCCESSED = 15;
	private static final int WHAT_QUIT_GROUP_FAILED = 16;
	private static final int WHAT_UPLOAD_GROUPHEAD_SUCCESSED = 7;
	private static final int WHAT_UPLOAD_GROUPHEAD_FAILED = 8;
	private static final int WHAT_GROUP_VIDEO_DELETED = 21;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell the
	 * head-image picker from the add-video screen.
	 */
	private static final int REQUEST_CODE_MODIFY_HEAD = 1001;
	private static final int REQUEST_CODE_ADD_VIDEO = 1002;

	private static String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	
	private WebView mWvGroupVideo;
	private SearchView searchView;
	/**
	 * Frame shown while a page loads; the WebChromeClient hides it when progress reaches 100.
	 */
	private RelativeLayout bar;
	private BaseApplication myApp;
	/**
	 * Looked up from the group's type level in onCreate; showGroupDetail checks it for null and
	 * then drops the "/max" limits.
	 */
	private GroupType mGroupType;
	/**
	 * Created in onCreate before initWebView, because syncSession calls sync() on it.
	 */
	private CookieSyncManager syncManager;
	/**
	 * Shared state for the whole screen. Background tasks, bridge methods and EventManager
	 * callbacks all change it in place, and the handler then broadcasts it. It is also replaced
	 * outright when an event carries the same group id.
	 */
	private GroupInfo groupInfo;
	/**
	 * Created on the main thread when the activity is built, so messages sent from AsyncTask or
	 * bridge threads run here on the UI thread. The first two chains each react to at most one
	 * code. The third chain covers upload, quit and delete codes. For example, what=15 matches
	 * nothing in the first two chains and reaches the quit-success branch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The background task has already stored the new name in groupInfo, so the title and
			// the broadcast both use the updated name.
			if (msg.what == WHAT_MODIFY_GROUPNAME_SUCCESSED) {
				Toast toast = Toast.makeText(MyGroupActivity.this, "修改群名成功!", Toast.LENGTH_SHORT);
		        toast.show();
		        setTitle(groupInfo.getGroupName());
		        EventManager.getManager(MyGroupActivity.this).groupInfoChanged(groupInfo);
			} else if (msg.what == WHAT_MODIFY_GROUPNAME_FAILED) {
				Toast toast = Toast.makeText(MyGroupActivity.this, "修改群名失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
			
			// The task sets isClosed before posting, so the toast wording reflects the new state:
			// closed gives the "closed" prefix, otherwise "opened".
			if (msg.what == WHAT_MODIFY_GROUPSTATE_SUCCESSED) {
				String s = "群成功!";
				if (groupInfo.getIsClosed())
					s = "关闭" + s;
				else
					s = "打开" + s;
				Toast toast = Toast.makeText(MyGroupActivity.this, s, Toast.LENGTH_SHORT);
				toast.show();
				EventManager.getManager(MyGroupActivity.this).groupInfoChanged(groupInfo);
			} else if (msg.what == WHAT_MODIFY_GROUPSTATE_FAILED) {
				Toast toast = Toast.makeText(MyGroupActivity.this, "改变群状态失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
			
			if (msg.what == WHAT_UPLOAD_GROUPHEAD_SUCCESSED) {
				Toast toast = Toast.makeText(MyGroupActivity.this, "上传群头像成功", Toast.LENGTH_SHORT);
				toast.show();
				EventManager.getManager(MyGroupActivity.this).groupInfoChanged(groupInfo);
			} else if (msg.what == WHAT_UPLOAD_GROUPHEAD_FAILED) {
				Toast toast = Toast.makeText(MyGroupActivity.this, "上传群头像失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else if (msg.what == WHAT_QUIT_GROUP_SUCCESSED) {
				// Tells other screens the current user left this group, then waits for the user to
				// confirm before closing.
				EventManager.getManager(MyGroupActivity.this).groupMemberDeleted(groupInfo.getId(), myApp.getUserId_2());
				new AlertDialog.Builder(MyGroupActivity.this)
					.setTitle("提醒")
					.setMessage("退群操作成功, 您将不再是本群的成员。")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							// RESULT_OK tells the caller the user is no longer a member.
							setResult(RESULT_OK);
							finish();
						}
					})
					.show();
				
			} else if (msg.what == WHAT_QUIT_GROUP_FAILED) {
				Toast toast = Toast.makeText(MyGroupActivity.this, "退群操作失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else if (msg.what == WHAT_GROUP_VIDEO_DELETED) {
				// delGroupVideo has already lowered the video count. Reloading refreshes the web
				// list after the deletion.
				EventManager.getManager(MyGroupActivity.this).groupInfoChanged(groupInfo);
				mWvGroupVideo.reload();
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_group);
		
		// The application object supplies the user id, session id and login state used by the menu
		// checks and every request.
		myApp = (BaseApplication) getApplication();
		
		syncManager = CookieSyncManager.createInstance(this);
		
		// Requires a "group" Parcelable extra; without extras this line throws and the screen
		// cannot start.
		groupInfo = getIntent().getExtras().getParcelable("group");
		mGroupType = BaseApplication.findGrouType(groupInfo.getGroupType());
		
		// Paired with removeListener in onDestroy.
		EventManager.getManager(this).registerListener(this);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.setTitle(groupInfo.getGroupName());
		
		// Runs before the action bar builds its menu, so devices with a hardware menu key still
		// show the overflow button.
		getOverflowMenu();
		mWvGroupVideo = findViewById(R.id.wvGroupVideo);
		bar = findViewById(R.id.outframe);
		// Settings, the bridge and the session cookie are set up before the first loadUrl, so the
		// first request already carries the session.
		initWebView();
		String url = "https://www.groupvideo.example/mobile/groupvideos.jsp?groupid=" + String.valueOf(groupInfo.getId());
		mWvGroupVideo.loadUrl(url);
	}
	
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, which
	 * makes the action bar show an overflow menu. Any failure, such as the field not existing, is
	 * printed and ignored.
	 */
	private void getOverflowMenu() {
        try {
        	ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the menu by item id. Items 1–4 and the quit item 22 are always added. Rename (10)
		// and head change (11) appear for the owner or the manager. Upgrade (12) and renewal (13)
		// appear only for the owner.
		super.onCreateOptionsMenu(menu);
		
		MenuItem fromSearch = menu.add(Menu.NONE,1,Menu.NONE,"搜索");
		searchView = new SearchView(this);
		fromSearch.setActionView(searchView);
		fromSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Clearing the box reloads the full list by GET. Submitting POSTs the query, and the page
		// answers with filtered results.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String queryText) {
				// Each keystroke that leaves the box empty reloads the unfiltered list; non-empty
				// text waits for submit.
				if (queryText == null || queryText.equals("")) {
					String url = "https://www.groupvideo.example/mobile/groupvideos.jsp?groupid=" + String.valueOf(groupInfo.getId());
					mWvGroupVideo.loadUrl(url);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String queryText) {
				// If encoding throws, the raw query text is sent as it is.
				String key = queryText;
				if (queryText != null) {
					try {
						key = URLEncoder.encode(queryText, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// For example, group 42 and query "a b" give "groupid=42&key=a+b", because
				// URLEncoder turns a space into "+".
				String postData = "groupid=" + String.valueOf(groupInfo.getId()) + "&key=" + key;
				mWvGroupVideo.postUrl("https://www.groupvideo.example/mobile/groupvideos.jsp", postData.getBytes());

				// Hides the soft keyboard and drops focus so the results are not covered after
				// submit.
				if(searchView != null) {
	                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                if(imm != null) {
	                    imm.hideSoftInputFromWindow(searchView.getWindowToken(),0);
	                }
	                searchView.clearFocus();
			    }
				
				return true;
			}
		});
		
		//add video
		MenuItem add = menu.add(Menu.NONE, 2, Menu.NONE, "添加群微课");
		add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		add.setIcon(R.drawable.add_video);
		
		//member
		MenuItem membersMenu = menu.add(Menu.NONE, 3, Menu.NONE, "群成员");
		membersMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		membersMenu.setIcon(R.drawable.group_member);
		
		MenuItem groupInfoMenu = menu.add(Menu.NONE, 4, Menu.NONE, "群信息");
		groupInfoMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		
		// Compares the logged-in user's id with the owner and manager ids from groupInfo; the
		// choice is made once, when the menu is created.
		if (myApp.getUserId_2() == groupInfo.getOwnerId() ||
			myApp.getUserId_2() == groupInfo.getManagerId()) {
			menu.add(1, 10, 0, "改群名").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(1, 11, 0, "改群头像").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			
			if (myApp.getUserId_2() == groupInfo.getOwnerId()) {
				menu.add(1, 12, 0, "群升级").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				
				menu.add(1, 13, 0, "群续费").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}
		}
		
		// Quit is shown to everyone; quitGroup itself refuses owners and managers.
		menu.add(2, 22, 0, "退群").setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Ids here match those given in onCreateOptionsMenu. Most branches pass groupInfo as the
	    // "group" extra to the target screen.
	    switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
		case 1:
			Toast.makeText(this, "搜索菜单被点击", Toast.LENGTH_LONG).show();
			break;
			
		// Started for a result so onActivityResult can add the returned count to the group's video
		// total and reload the list.
		case 2:
			Bundle bundle = new Bundle();
			bundle.putParcelable("group", groupInfo);
			Intent intent = new Intent(this, ShareFromActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ADD_VIDEO);
			break;
			
		case 3:
				Bundle memberBundle = new Bundle();
				memberBundle.putParcelable("group", groupInfo);
				Intent memberIntent = new Intent(this, GroupMemberActivity.class);
				memberIntent.putExtras(memberBundle);
				startActivity(memberIntent);
			break;

		case 4:
			showGroupDetail();
			break;
			
		case 10:
			modifGroupName();
			break;
			
		case 11:
			modifGroupHead();
			break;
			
		case 12:
			Bundle upgradeBundle = new Bundle();
			upgradeBundle.putParcelable("group", groupInfo);
			Intent upgradeIntent = new Intent(this, GroupUpgradeActivity.class);
			upgradeIntent.putExtras(upgradeBundle);
			startActivity(upgradeIntent);
			break;
			
		case 13:
			// Type level 0 gets a toast explaining that no renewal is needed; any other level
			// opens the renewal screen.
			if (groupInfo.getGroupType() == 0) {
				Toast.makeText(this, "免费群不需要续费。如果您希望将本群升级为收费群，请选择群升级菜单。", Toast.LENGTH_LONG).show();
			} else {
				Bundle renewalBundle = new Bundle();
				renewalBundle.putParcelable("group", groupInfo);
				Intent renewalIntent = new Intent(this, GroupRenewalActivity.class);
				renewalIntent.putExtras(renewalBundle);
				startActivity(renewalIntent);
			}
			break;
			
		case 22:
			quitGroup();
			break;
			
		default:
			break;
		}
	    // The default handling still runs after each case, and its result becomes the return
	    // value.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops EventManager from calling back into this activity after it is
		// destroyed.
		EventManager.getManager(this).removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * JavaScript is on because the page calls the "js2java" bridge. File access is off. The cache
	 * mode follows current connectivity: normal loading when online, cached copies first when
	 * offline.
	 */
	private void initWebView() {
		mWvGroupVideo.setVerticalScrollbarOverlay(true);
		mWvGroupVideo.getSettings().setJavaScriptEnabled(true);			
		mWvGroupVideo.getSettings().setAllowFileAccess(false);
		mWvGroupVideo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvGroupVideo.getSettings().setSavePassword(false);

		if (NetworkDetector.detect(this))
			mWvGroupVideo.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWvGroupVideo.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		//Enable DOM / HTML5
		mWvGroupVideo.getSettings().setDomStorageEnabled(true);
		mWvGroupVideo.getSettings().setDatabaseEnabled(true);
		// Database and app-cache storage share one folder under the app's private files directory.
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
		mWvGroupVideo.getSettings().setDatabasePath(cacheDirPath);
		mWvGroupVideo.getSettings().setAppCachePath(cacheDirPath);
		mWvGroupVideo.getSettings().setAppCacheEnabled(true);
		
		// Change webView properties
		mWvGroupVideo.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only http or https links on the site's own host stay in this WebView. Any other
				// link goes to whatever app handles ACTION_VIEW, and a failure to launch, such as
				// no handler, is printed and ignored.
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				boolean isSiteUrl = ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
						&& "www.groupvideo.example".equalsIgnoreCase(uri.getHost());
				if (isSiteUrl) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true tells the WebView the URL has been dealt with here, so it does
				// not load it a second time.
				return true;
			}
		});
		
		mWvGroupVideo.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The bar is made visible on every progress event and hidden only at 100, so it
				// stays up through redirects and partial loads.
				bar.setVisibility(View.VISIBLE);
				
				if(progress==100)
					bar.setVisibility(View.GONE);
			}
		});
		
		// Exposes this activity to page scripts as "js2java". Scripts can reach only methods
		// marked @JavascriptInterface, and the WebView calls them on its own background thread.
		mWvGroupVideo.addJavascriptInterface(this, "js2java");

		// Must follow WebView setup and come before the first load, so requests carry the current
		// session cookie.
		syncSession();
	}
	
	/**
	 * Applies the same cache choice as initWebView, for callers that learn connectivity has
	 * changed.
	 */
	public void resetCacheMode(boolean networkEnabled) {
		if (networkEnabled) {
			mWvGroupVideo.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvGroupVideo.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void delGroupVideo(String jsonStr) {
		JSONObject jsonGroupVideo;
		try {
			// only validates the payload
			jsonGroupVideo = new JSONObject(jsonStr);

			// Runs on the bridge thread; the handler then broadcasts the new count and reloads the
			// page on the UI thread.
			groupInfo.setVideoCount(groupInfo.getVideoCount() - 1);
			handler.sendEmptyMessage(WHAT_GROUP_VIDEO_DELETED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showVideo(String jsonVideo) {
		JSONObject jsonVideoObj;
		try {
			jsonVideoObj = new JSONObject(jsonVideo);
			
			VideoInfo videoInfo = new VideoInfo();
			videoInfo.setRemoteUrl(jsonVideoObj.getString("playUrl"));
			videoInfo.setThumbUrl(jsonVideoObj.getString("thumbUrl"));
			videoInfo.setIsUpload(true);
			videoInfo.setSdbId(jsonVideoObj.getLong("videoid"));
			videoInfo.setTitle(jsonVideoObj.getString("title"));
			if (jsonVideoObj.has("descr"))
				videoInfo.setDescription(jsonVideoObj.getString("descr"));
			videoInfo.setLikeCount(jsonVideoObj.getInt("likes"));
			videoInfo.setUserId(jsonVideoObj.getLong("userid"));
			// A "limits" value of 0 means public; any other number, for example 2, marks the video
			// private.
			boolean isPrivate = jsonVideoObj.getInt("limits") == 0 ? false : true;
			videoInfo.setIsPrivate(isPrivate);
			videoInfo.setDuration(jsonVideoObj.getLong("duration"));
			Bundle bundle = new Bundle();
			bundle.putParcelable("videoInfo", videoInfo);
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showUser(String jsonUser) {
		final UserInfo u = parseUserInfo(jsonUser);
		if (u != null) {
			// Tapping your own user shows a toast instead of opening the profile screen; any other
			// user opens OthersActivity with type 1.
			if (u.getUserId() == BaseApplication.getInstance().getUserId_2()) {
				Toast toast = Toast.makeText(this, "亲, 那是你自己哦!", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putParcelable("userInfo", u);
				Intent intent = new Intent(this, OthersActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Returns null only when the string is not a JSON object. If a later key is missing, the user
	 * already created is returned with the fields read so far. For example, a missing "city" gives
	 * a UserInfo with id, nickname, head, intro and province set.
	 */
	private UserInfo parseUserInfo(String jsonUser) {
		UserInfo u = null;
		JSONObject jo = null;
		try {
			jo = new JSONObject(jsonUser);
			u = new UserInfo();
			u.setUserId(jo.getLong("userid"));
			u.setNickname(jo.getString("nickname"));
			u.setHead(jo.getString("head"));
			u.setDescr(jo.getString("intro"));
			u.setProvince(jo.getString("province"));
			u.setCity(jo.getString("city"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return u;
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showGroupVideo(String jsonStr) {
		JSONObject jsonGroupVideoObj;
		try {
			jsonGroupVideoObj = new JSONObject(jsonStr);
			// Creator details come from the inner video object, because its "userid", "nickname"
			// and "head" describe who made the video.
			JSONObject jsonVideoObj = jsonGroupVideoObj.getJSONObject("video");
			
			VideoInfo videoInfo = new VideoInfo();
			UserInfo creator = new UserInfo();
			videoInfo.setRemoteUrl(jsonVideoObj.getString("playUrl"));
			videoInfo.setIsUpload(true);
			videoInfo.setSdbId(jsonVideoObj.getLong("videoid"));
			videoInfo.setTitle(jsonVideoObj.getString("title"));
			if (jsonVideoObj.has("descr"))
				videoInfo.setDescription(jsonVideoObj.getString("descr"));
			videoInfo.setLikeCount(jsonVideoObj.getInt("likes"));
			videoInfo.setPlayCount(jsonVideoObj.getInt("views"));
			if (jsonVideoObj.has("shares"))
				videoInfo.setShareCount(jsonVideoObj.getInt("shares"));
			videoInfo.setUserId(jsonVideoObj.getLong("userid"));
			videoInfo.setCreateTime(jsonVideoObj.getLong("createDate"));
			videoInfo.setDuration(jsonVideoObj.getLong("duration"));
			
			if (jsonVideoObj.has("limits")) {
				boolean isPrivate = jsonVideoObj.getInt("limits") == 0 ? false : true;
				videoInfo.setIsPrivate(isPrivate);
			}
			
			videoInfo.setThumbUrl(jsonVideoObj.getString("thumbUrl"));
			
			creator.setUserId(jsonVideoObj.getLong("userid"));
			creator.setNickname(jsonVideoObj.getString("nickname"));
			creator.setHead(jsonVideoObj.getString("head"));
			
			// The sharer is the member who posted the video to the group, which may be a different
			// user from the creator.
			JSONObject jsonSharerObj = jsonGroupVideoObj.getJSONObject("shareuser");
			GroupMemberInfo sharer = new GroupMemberInfo();
			sharer.setId(jsonSharerObj.getLong("userid"));
			sharer.setNickname(jsonSharerObj.getString("nickname"));
			sharer.setHead(jsonSharerObj.getString("head"));

			Bundle bundle = new Bundle();
			// Share details are read from the outer object, not the inner video object.
			bundle.putLong("groupVideoId", jsonGroupVideoObj.getLong("groupvideoid"));
			bundle.putString("shareComment", jsonGroupVideoObj.getString("remark"));
			bundle.putInt("commentCount", jsonGroupVideoObj.getInt("commentnum"));
			bundle.putLong("shareTime", jsonGroupVideoObj.getLong("sharedate"));
			bundle.putParcelable("sharer", sharer);
			bundle.putParcelable("videoInfo", videoInfo);
			bundle.putParcelable("creator", creator);
			Intent intent = new Intent(this, GroupVideoActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the head-image picker; its result is handled under REQUEST_CODE_MODIFY_HEAD in
	 * onActivityResult.
	 */
	public void modifGroupHead() {
		Intent intent = new Intent();
		intent.setClass(this, SetHeadPhotoActivity.class);
		startActivityForResult(intent, REQUEST_CODE_MODIFY_HEAD);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        switch (requestCode) {
        case REQUEST_CODE_MODIFY_HEAD:
        	// The picker reports success with result code 101 and a "path" extra for the image
        	// file; any other code, such as a cancel, uploads nothing.
        	if (resultCode == 101) {
	        	String thumbFilePath = intent.getExtras().getString("path");
				Toast.makeText(this, "正在上传群头像...", Toast.LENGTH_SHORT).show();
				
				UploadGroupHeadAsynTask uploadGroupHeadAsynTask = new UploadGroupHeadAsynTask();
				uploadGroupHeadAsynTask.execute(new String[]{thumbFilePath});
        	}
        	break;
        case REQUEST_CODE_ADD_VIDEO:
			if (resultCode == RESULT_OK) {
				// For example, a group with 10 videos and a returned count of 3 moves to 13 before
				// the broadcast and the reload.
				int addCount = intent.getExtras().getInt("count");
				groupInfo.setVideoCount(groupInfo.getVideoCount() + addCount);//add video count
				EventManager.getManager(this).groupInfoChanged(groupInfo);
				
				mWvGroupVideo.reload();
			}
        	break;
        }
	}
	
	/**
	 * Opens an input dialog prefilled with the current name.
	 */
	public void modifGroupName() {
		LayoutInflater factory = LayoutInflater.from(this);
	    final View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
	    final EditText etGroupName = dv.findViewById(R.id.etNickname);
	    etGroupName.setText(groupInfo.getGroupName());
	    new AlertDialog.Builder(this)
		    .setTitle("请输入新的群名")
		    .setIcon(android.R.drawable.ic_dialog_info)
	    	.setView(dv)
	    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			String newName = etGroupName.getText().toString();
	    			// An empty entry closes the dialog with no request.
	    			if (!newName.isEmpty()) {
	    				ModifyGroupNameAsynTask modifyGroupNameAsynTask = new ModifyGroupNameAsynTask();
	    				modifyGroupNameAsynTask.execute(new String[]{newName});
	    			}
	    		}
	    	})
	    	.setNegativeButton("取消", null)
	    	.show();
	    // Called after show() so the whole prefilled name is selected and the first keystroke
	    // replaces it.
	    etGroupName.selectAll();
	}
	
	/**
	 * Does nothing when the user is not logged in.
	 */
	private void syncSession() {
		if (myApp.getIsLoggedin()) {
			CookieManager cookieManager = CookieManager.getInstance();  
			// getCookie returns every cookie for the URL joined into one string, or null when
			// there are none.
			String cookie = cookieManager.getCookie("http://www.groupvideo.example");
			Log.d("MyGroupActivity", "old cookie present: " + (cookie != null));

			String newCookie = "JSESSIONID=" + myApp.getSessionId();
			// Writes JSESSIONID only when the stored string differs from exactly
			// "JSESSIONID=<session id>". If other cookies exist, the strings never match, so it is
			// written each time.
			if (cookie == null || !cookie.equals(newCookie)) {
				cookieManager.setCookie("http://www.groupvideo.example", newCookie);
				Log.d("MyGroupActivity", "set new cookie");
			}
			
			// Flushes the cookie store so the WebView's requests use the session just set.
			syncManager.sync();
		}
	}
	
	/**
	 * Checks roles locally before asking the server.
	 */
	private void quitGroup() {
		// 群创建人和管理员不能退群
		if (myApp.getUserId_2() == groupInfo.getManagerId() || 
				myApp.getUserId_2() == groupInfo.getOwnerId()) {
			Toast toast = Toast.makeText(this, "亲，群主或管理员是不能退群滴!", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			new AlertDialog.Builder(this)
				.setTitle("提醒")
				.setMessage("您确定不再成为本群的成员并且删除您在本群分享的群微课链接吗？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						QuitGroupAsynTask quitGroupAsynTask = new QuitGroupAsynTask();
						// true makes the request set "delvideo" to 1, so the user's shared links
						// in this group are removed along with the membership, as the dialog text
						// warns.
						quitGroupAsynTask.execute(new Boolean[]{true});
					}
				})
				.setNegativeButton("取消", null)
				.show();
		}
	}
	
	/**
	 * Builds and shows a read-only dialog from the current groupInfo; nothing in it is sent to the
	 * server.
	 */
	private void showGroupDetail() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dv = inflater.inflate(R.layout.dialog_groupinfo, null);

		TextView tvGroupName = dv.findViewById(R.id.tvGroupName);
		tvGroupName.setText(groupInfo.getGroupName());
		
		ImageView ivGroupHead = dv.findViewById(R.id.ivGroupHead);
		// Each head image gets its own options so that an empty group-head URL shows the group
		// placeholder while empty person heads show the default avatar. None of the images are
		// cached in memory or on disc.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.head_default)
			.showImageForEmptyUri(R.drawable.default_group_head)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		TabsActivity.imageLoader.displayImage(groupInfo.getGroupHead(), ivGroupHead, options);
		
		TextView tvGroupType = dv.findViewById(R.id.tvGroupType);
		tvGroupType.setText(getGroupTypeName(groupInfo.getGroupType()));

		TextView tvCreateDate = dv.findViewById(R.id.tvCreateDate);
		String s = FormatUtils.timestampToString(groupInfo.getCreateDate(), "yyyy-MM-dd");
		tvCreateDate.setText(s);
		
		TextView tvOwner = dv.findViewById(R.id.tvOwner);
		tvOwner.setText(groupInfo.getOwnerNickname());
		
		TextView tvManager = dv.findViewById(R.id.tvManager);
		tvManager.setText(groupInfo.getManagerNickname());
		
		TextView tvMemberCount = dv.findViewById(R.id.tvMemberCount);
		// With a known type the count is shown against its limit, for example 12 members with a
		// maximum of 50 shows "12/50".
		if (mGroupType != null)
			tvMemberCount.setText(String.valueOf(groupInfo.getMemberCount()) + "/" + String.valueOf(mGroupType.getMaxMemberCount()));
		else
			tvMemberCount.setText(String.valueOf(groupInfo.getMemberCount()));
		
		TextView tvVideoCount = dv.findViewById(R.id.tvVideoCount);
		if (mGroupType != null)
			tvVideoCount.setText(String.valueOf(groupInfo.getVideoCount()) + "/" + String.valueOf(mGroupType.getMaxVideoCount()));
		else
			tvVideoCount.setText(String.valueOf(groupInfo.getVideoCount()));

		TextView tvExpireDate = dv.findViewById(R.id.tvExpireDate);
		// An expiry of 0 means the group never expires and shows the "unlimited" text; any other
		// value is formatted as a date.
		if (groupInfo.getExpireDate() == 0)
			s = "无限期";
		else
			s = FormatUtils.timestampToString(groupInfo.getExpireDate(), "yyyy-MM-dd");
		tvExpireDate.setText(s);
		
		ImageView ivOwnerHead = dv.findViewById(R.id.imageView1);
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.head_default)
			.showImageForEmptyUri(R.drawable.head_default)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		TabsActivity.imageLoader.displayImage(groupInfo.getOwnerHead(), ivOwnerHead, options);
		
		ImageView ivManagerHead = dv.findViewById(R.id.imageView2);
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.head_default)
			.showImageForEmptyUri(R.drawable.head_default)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		TabsActivity.imageLoader.displayImage(groupInfo.getManagerHead(), ivManagerHead, options);
		
		new AlertDialog.Builder(this)
		    .setTitle("群信息")
		    .setIcon(android.R.drawable.ic_dialog_info)
	    	.setView(dv)
	    	
	    	.setNegativeButton("确定", null)
	    	.show();
	}
	
	/**
	 * Linear search of the application's group-type list for a matching level; returns null when
	 * no type has that level.
	 */
	private String getGroupTypeName(int lvl) {
		GroupType gt;
		for (int i = 0; i < BaseApplication.getGroupTypeList().size(); i++) {
			gt = BaseApplication.getGroupTypeList().get(i);
			if (gt.getLvl() == lvl) {
				return gt.getTypeName();
			}
		}
		return null;
	}

	/**
	 * EventManager callbacks that this screen takes no action on are left empty.
	 */
	@Override
	public void onNetworkChanged(NetworkInfo networkInfo) {
	}

	@Override
	public void onLoginStateChanged(int loginState) {
	}

	@Override
	public void onUserInfoUpdate() {
	}

	@Override
	public void onVideoPropertyEditMenuClick(int position) {
		
	}

	@Override
	public void onVideoShareMenuClick(int position) {
		
	}

	@Override
	public void onVideoDeleteMenuClick(int position) {
		
	}

	@Override
	public void onVideoFileModified(int position, long duration, long filesize) {
		
	}

	@Override
	public void onVideoTitleUpdate(String filename, String title, String desc) {
		
	}

	@Override
	public void onNewVideo(String filename) {
		
	}

	@Override
	public void onVideoUpload(String filename, int hierarchyCode, boolean isPrivate) {
		
	}

	/**
	 * Takes another screen's updated copy only when the group id matches, so later actions and the
	 * detail dialog use fresh data.
	 */
	@Override
	public void onGroupInfoChanged(GroupInfo group) {
		if (group.getId() == groupInfo.getId()) {
			groupInfo = group;
		}
	}

	@Override
	public void onGroupAdd(GroupInfo group) {
		
	}

	/**
	 * Keeps the member count shown in the detail dialog current when members join elsewhere.
	 */
	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo member) {
		if (groupId == groupInfo.getId()) {
			groupInfo.setMemberCount(groupInfo.getMemberCount() + 1);
		}
	}

	/**
	 * Also runs after this user quits, because the handler's quit branch fires groupMemberDeleted.
	 */
	@Override
	public void onGroupMemberDel(long groupId, long userId) {
		if (groupId == groupInfo.getId()) {
			groupInfo.setMemberCount(groupInfo.getMemberCount() - 1);
		}
	}

	@Override
	public void onNotifyCountChanged(int newCount) {
		
	}

	/**
	 * Adds one to the count only if this group's id appears in the list, stopping at the first
	 * match.
	 */
	@Override
	public void onGroupVideoAdd(long userId, long[] groupIds) {
		long id;
		for (int j = 0; j < groupIds.length; j++) {
			id = groupIds[j];
			if (id == groupInfo.getId()) {
				groupInfo.setVideoCount(groupInfo.getVideoCount() + 1);//add video count
				break;
			}
		}
		// The list is reloaded even when this group was not among the targets.
		mWvGroupVideo.reload();
	}

	@Override
	public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo comment) {
		
	}
	
	/**
	 * Renames the group on the server. The request body is a form field "editGroup" holding JSON
	 * with type 1, the group id and the new title.
	 */
	class ModifyGroupNameAsynTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String newName = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connect and read timeouts are 8 seconds each; a timeout throws IOException and
				// is reported as error 103.
				HttpConnectionParams.setConnectionTimeout(parms, 8000);
		        HttpConnectionParams.setSoTimeout(parms, 8000);
		        httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.groupvideo.example/api/user/editGroup");
				// The request sends the same session id as the WebView cookie, so the server sees
				// the logged-in user.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();  			
				
				JSONObject json = new JSONObject();
				json.put("type", 1);
				json.put("groupid", groupInfo.getId());
				json.put("title", newName);
				paramList.add(new BasicNameValuePair("editGroup", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));  

				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// Success needs both HTTP 200 and a JSON "err" of 0. Any other status, or any
				// non-zero err, is reported as a failure.
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = (Integer) jsonObj.getInt("err");
					if (nResult == 0) {
						Message msg = new Message();  
						// Runs on the background thread before the message is sent, so the handler
						// reads the new name.
						groupInfo.setGroupName(newName);
						msg.what = WHAT_MODIFY_GROUPNAME_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("err", nResult);
						msg.setData(b);
						msg.what = WHAT_MODIFY_GROUPNAME_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					// The failure message carries a code in its data: the server's own err, 101
					// for a non-200 status, 102 for bad JSON and 103 for I/O failure. The handler
					// shows the same toast for all of them.
					b.putInt("err", 101);
					msg.setData(b);
					msg.what = WHAT_MODIFY_GROUPNAME_FAILED;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 103);
				msg.setData(b);
				msg.what = WHAT_MODIFY_GROUPNAME_FAILED;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 102);
				msg.setData(b);
				msg.what = WHAT_MODIFY_GROUPNAME_FAILED;
				handler.sendMessage(msg);
			} finally {
				// The client is created fresh for each request, and its connections are shut down
				// whatever the outcome.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Opens or closes the group on the server with the same endpoint and error codes as the rename
	 * task, using type 2.
	 */
	class ModifyGroupStateAsynTask extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... params) {
			// true means close; it is sent as "isclose" 1, false as 0.
			int isClose = params[0] ? 1 : 0;
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 8000);
		        HttpConnectionParams.setSoTimeout(parms, 8000);
		        httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.groupvideo.example/api/user/editGroup");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();  			
				
				JSONObject json = new JSONObject();
				json.put("type", 2);
				json.put("groupid", groupInfo.getId());
				json.put("isclose", isClose);
				paramList.add(new BasicNameValuePair("editGroup", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));  

				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = (Integer) jsonObj.getInt("err");
					if (nResult == 0) {
						Message msg = new Message();  
						// The local closed flag changes only after the server agrees, so the
						// handler's toast names the state the server accepted.
						groupInfo.setIsClosed(params[0]);
						msg.what = WHAT_MODIFY_GROUPSTATE_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("err", nResult);
						msg.setData(b);
						msg.what = WHAT_MODIFY_GROUPSTATE_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("err", 101);
					msg.setData(b);
					msg.what = WHAT_MODIFY_GROUPSTATE_FAILED;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 103);
				msg.setData(b);
				msg.what = WHAT_MODIFY_GROUPSTATE_FAILED;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 102);
				msg.setData(b);
				msg.what = WHAT_MODIFY_GROUPSTATE_FAILED;
				handler.sendMessage(msg);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Removes the current user from the group through the member endpoint. The user's id goes in a
	 * one-element "userid" array, with type 0 and the "delvideo" flag.
	 */
	class QuitGroupAsynTask extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... params) {
			int toDelMyGroupVideos = params[0] ? 1 : 0;
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 8000);
		        HttpConnectionParams.setSoTimeout(parms, 8000);
		        httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.groupvideo.example/api/user/groupUser");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();  			

				JSONObject json = new JSONObject();
				json.put("type", 0);
				json.put("groupid", groupInfo.getId());
				JSONArray array = new JSONArray();
				array.put(myApp.getUserId_2());
				json.put("userid", array);
				json.put("delvideo", toDelMyGroupVideos);
				
				paramList.add(new BasicNameValuePair("groupUser", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));  

				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();

					JSONObject jsonObj = new JSONObject(strResult);
					// Only err 0 posts success; the handler then broadcasts the removal and
					// finishes the screen.
					int nResult = (Integer) jsonObj.getInt("err");
					if (nResult == 0) {
						Message msg = new Message();
						msg.what = WHAT_QUIT_GROUP_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("err", nResult);
						msg.setData(b);
						msg.what = WHAT_QUIT_GROUP_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("err", 101);
					msg.setData(b);
					msg.what = WHAT_QUIT_GROUP_FAILED;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 103);
				msg.setData(b);
				msg.what = WHAT_QUIT_GROUP_FAILED;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 102);
				msg.setData(b);
				msg.what = WHAT_QUIT_GROUP_FAILED;
				handler.sendMessage(msg);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Uploads the chosen image as a multipart POST with a "groupid" text part and a "cbfile" file
	 * part.
	 */
	class UploadGroupHeadAsynTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String thumbFilePath = params[0];
			DefaultHttpClient httpclient = null;
			try {
				// 构造要上传的文件
                FileBody cbfile = new FileBody(new File(thumbFilePath));

                HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Timeouts are 60 seconds here, longer than the 8 seconds used by the form
				// requests.
				HttpConnectionParams.setConnectionTimeout(parms, 60000);
		        HttpConnectionParams.setSoTimeout(parms, 60000);
		        httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.groupvideo.example/api/user/uploadGroupHead");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
 
                // The "groupid" part is UTF-8 text; the file part is streamed from the picker's
                // path when the request executes.
                MultipartEntity reqEntity = new MultipartEntity();
                
                String groupId = String.valueOf(groupInfo.getId());
                StringBody gid = new StringBody(groupId, Charset.forName("UTF-8"));
                reqEntity.addPart("groupid", gid);
                reqEntity.addPart("cbfile", cbfile);
  
                httppost.setEntity(reqEntity);

                HttpResponse response = httpclient.execute(httppost);
               
                if(response.getStatusLine().getStatusCode() == 200) {
                	String strResult = EntityUtils.toString(response.getEntity()).trim();
					Log.d("GroupActivity", strResult);
                	JSONObject jsonObj = new JSONObject(strResult);
			        int nResult = (Integer) jsonObj.getInt("err");
    		        if (nResult == 0) {
    		        	// The server returns the new head URL, which is stored before the success
    		        	// message so that listeners receive it.
    		        	groupInfo.setGroupHead(jsonObj.getString("head"));
    		        	handler.sendEmptyMessage(WHAT_UPLOAD_GROUPHEAD_SUCCESSED);
    		        } else {
    		        	handler.sendEmptyMessage(WHAT_UPLOAD_GROUPHEAD_FAILED);
    		        }
                } else {
                	handler.sendEmptyMessage(WHAT_UPLOAD_GROUPHEAD_FAILED);
                }
			} catch (Exception e) {
				// Any exception, including a missing file or bad JSON, posts the same failure code
				// with no error detail.
				handler.sendEmptyMessage(WHAT_UPLOAD_GROUPHEAD_FAILED);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
			
		/**
		 * All results reach the UI through the handler inside doInBackground, so onPostExecute has
		 * nothing to do.
		 */
		@Override
		protected void onPostExecute(Void result) {
		}
	}
}

/*
 * Shows, for one user, two web lists: the people they follow and their fans. Each list has its own
 * WebView, and both are loaded from the portal's mobile pages when the app is logged in. onCreate
 * reads the nickname and userId from the launching Intent, configures both views the same way, and
 * copies the app's session id into the WebView cookie store. Links to the portal host stay inside
 * the view, while any other link is handed to an external viewer. Page script calls showVideo and
 * showUser through the js2java bridge to open native screens.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import org.json.JSONObject;

/**
 * 关注/粉丝列表
 */
public class FollowActivity extends Activity{
	private WebView mWvFollows;
	private WebView mWvFans;
	private RelativeLayout bar;
	private CookieSyncManager syncManager;
	private BaseApplication myApp;
	/**
	 * Used only to build the title when the shown user is not the signed-in one.
	 */
	private String nickname;
	/**
	 * Whose lists are shown. It goes into both page queries and is compared with the signed-in
	 * user's id.
	 */
	private long userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);
		// The sync manager must exist before syncSession calls sync(), which happens inside
		// initWvFollow below.
		syncManager = CookieSyncManager.createInstance(this);
		myApp = (BaseApplication) this.getApplication();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// The extras must carry "nickname" and "userId". getLong returns 0 if "userId" is absent.
		Bundle bundle = getIntent().getExtras();
		nickname = bundle.getString("nickname");
		userId = bundle.getLong("userId");
		
		// A match with the signed-in id selects the self title. Any other id shows the nickname
		// taken from the extras.
		if(userId == myApp.getUserId_2()){
			setTitle("关注（我的）");
		}else{
			setTitle("关注（" + nickname + "）");
		}
		bar = findViewById(R.id.outframe);
		mWvFollows = findViewById(R.id.wvfollow);
		mWvFans = findViewById(R.id.wvFans);
		initWvFollow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			
			default:
				break;
		}
				
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// Pages load only while logged in, so a logged-out user sees empty views. Because loading
		// happens in onStart, both lists reload every time the activity becomes visible again.
		if(myApp.getIsLoggedin()){
			String s = "https://www.videoportal.example/mobile/follows.jsp?userid=" + String.valueOf(userId);
			mWvFollows.loadUrl(s);
			s = "https://www.videoportal.example/mobile/fans.jsp?userid=" + String.valueOf(userId);
			mWvFans.loadUrl(s);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Both views are cleared and destroyed before super.onDestroy. They must not be used after
		// destroy().
		mWvFollows.clearCache(true);
		mWvFollows.clearHistory();
		mWvFollows.destroy();
		mWvFans.clearCache(true);
		mWvFans.clearHistory();
		mWvFans.destroy();
		super.onDestroy();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWvFollow(){		
		mWvFollows.setVerticalScrollbarOverlay(true);
		mWvFollows.getSettings().setJavaScriptEnabled(true);
		mWvFollows.getSettings().setAllowFileAccess(true);
		mWvFollows.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvFollows.getSettings().setSavePassword(false);
		// Network state is checked only once, here. When offline, the view prefers cached copies,
		// and that mode is not changed if connectivity returns.
		if(NetworkDetector.detect(this)){
			mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWvFollows.getSettings().setDomStorageEnabled(true);
		mWvFollows.getSettings().setDatabaseEnabled(true);
		// Both views share this one directory for their database and app cache.
		String cacheDirPath = this.getFilesDir().getAbsolutePath() + "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
		mWvFollows.getSettings().setDatabasePath(cacheDirPath);
		mWvFollows.getSettings().setAppCachePath(cacheDirPath);
		mWvFollows.getSettings().setAppCacheEnabled(true);

		// Returning true tells the WebView the app took over the navigation. openUrl then decides
		// whether the same view loads it.
		mWvFollows.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view,String url){
				openUrl(view, url);
				return true;
			}
		});
		
		mWvFollows.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view,int progress){
				// Shows the loading frame on every progress tick and hides it at 100. Both views
				// drive the same frame, so whichever reports last decides whether it is visible.
				bar.setVisibility(View.VISIBLE);
				if(progress == 100){
					bar.setVisibility(View.GONE);
				}
				
			}	
		});
		// Exposes this activity's @JavascriptInterface methods to page script under the name
		// js2java. The fans view registers the same name below.
		mWvFollows.addJavascriptInterface(this, "js2java");
		
		mWvFans.setVerticalScrollbarOverlay(true);
		mWvFans.getSettings().setJavaScriptEnabled(true);
		mWvFans.getSettings().setAllowFileAccess(true);
		mWvFans.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvFans.getSettings().setSavePassword(false);
		if(NetworkDetector.detect(this)){
			mWvFans.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			mWvFans.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWvFans.getSettings().setDomStorageEnabled(true);
		mWvFans.getSettings().setDatabaseEnabled(true);
		mWvFans.getSettings().setDatabasePath(cacheDirPath);
		mWvFans.getSettings().setAppCachePath(cacheDirPath);
		mWvFans.getSettings().setAppCacheEnabled(true);

		mWvFans.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view,String url){
				openUrl(view, url);
				return true;
			}
		});
		
		mWvFans.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view,int progress){
				bar.setVisibility(View.VISIBLE);
				if(progress == 100){
					bar.setVisibility(View.GONE);
				}				
			}	
		});
		mWvFans.addJavascriptInterface(this, "js2java");
		
		// Runs after both views are configured and before onStart loads the pages, so the session
		// cookie is in place for the first requests.
		syncSession();
	}
	
	/**
	 * For example, an https link on the portal host reloads in the same view, with the host
	 * compared case-insensitively. A link with another host, another scheme or no scheme goes to
	 * ACTION_VIEW. If no app can handle it, the exception is printed and nothing opens.
	 */
	private void openUrl(WebView view, String url){
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if(("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.videoportal.example".equalsIgnoreCase(uri.getHost())){
			view.loadUrl(url);
			return;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface    //注意，方法声明为public, 才能被 js调用，否则程序异常退出
	public void showVideo(String jsonString){
		try {
			JSONObject json = new JSONObject(jsonString);
			
			VideoInfo videoInfo = new VideoInfo();
			videoInfo.setRemoteUrl(json.getString("playUrl"));
			videoInfo.setThumbUrl(json.getString("thumbUrl"));
			videoInfo.setIsUpload(true);
			videoInfo.setSdbId(json.getLong("videoid"));
			videoInfo.setTitle(json.getString("title"));
			if(json.has("descr")){
				videoInfo.setDescription(json.getString("descr"));
			}
			videoInfo.setLikeCount(json.getInt("likes"));
			videoInfo.setUserId(json.getLong("userid"));
			videoInfo.setIsPrivate(json.getInt("limits") == 0 ? false : true);
			videoInfo.setDuration(json.getLong("duration"));
			
			Bundle bundle = new Bundle();
			bundle.putParcelable("videoInfo", videoInfo);
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface    //注意，方法声明为public, 才能被 js调用，否则程序异常退出
	public void showUser(String jsonString){
		// parseUserInfo may hand back a partly filled user when a later field is missing. It
		// returns null only when the JSON text itself fails to parse.
		UserInfo user = parseUserInfo(jsonString);
		if(user!=null){
			// Tapping your own entry shows a toast instead of opening the other-user screen.
			if(user.getUserId() == myApp.getUserId_2()){
				Toast toast = Toast.makeText(this, "亲, 那是你自己哦!", Toast.LENGTH_SHORT);
				toast.show();
			}else{
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putParcelable("userInfo", user);
				Intent intent = new Intent(this, OthersActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * The UserInfo is created before any field is read. If, for example, "city" is missing, the
	 * object returned already has its id, nickname, head, intro and province set.
	 */
	private UserInfo parseUserInfo(String jsonString){
		UserInfo user = null;
		try{
			JSONObject json = new JSONObject(jsonString);
			
			user = new UserInfo();
			user.setUserId(json.getLong("userid"));
			user.setNickname(json.getString("nickname"));
			user.setHead(json.getString("head"));
			user.setDescr(json.getString("intro"));
			user.setProvince(json.getString("province"));
			user.setCity(json.getString("city"));
		}catch(Exception e){
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * Writes JSESSIONID with the app's session id only when the stored cookie string differs.
	 * getCookie returns every cookie for the domain joined together, so any extra cookie makes the
	 * comparison fail, and the value is written again on each call.
	 */
	private void syncSession(){
		if(myApp.getIsLoggedin()){
			String domain = "http://www.videoportal.example";
			CookieManager cm = CookieManager.getInstance();
			String oldCookie = cm.getCookie(domain);
			Log.d("FollowActivity", "old cookie present: " + (oldCookie != null));
			
			String newCookie = "JSESSIONID=" + myApp.getSessionId();
			if((oldCookie == null) || (!oldCookie.equals(newCookie))){
				CookieManager.getInstance().setCookie(domain, newCookie);
				Log.d("FollowActivity", "set new cookie");
			}
			// Flushes the cookie store so the WebViews send the session cookie on their requests.
			syncManager.sync();
		}
	}
	
	
}

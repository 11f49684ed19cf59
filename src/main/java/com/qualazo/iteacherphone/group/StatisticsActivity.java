/*
 * Shows a web page of viewing statistics for one attachment inside a WebView. The page URL carries
 * the "attachId" extra as attrId and is loaded only when the user is logged in. Links to the
 * page's own host over http or https stay in the WebView; any other link is handed to an external
 * app. The page's script reaches the activity through the "js2java" bridge, calling showVideo or
 * showUser to open native screens. onDestroy detaches and destroys the WebView.
 */
package com.qualazo.iteacherphone.group;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

public class StatisticsActivity extends AppCompatActivity {
	
	private static final String STAT_PAGE_URL = "https://www.host.example/mobile/topicStat.jsp";
	
	private Toolbar toolbar;
	
	private WebView mWvActivity;
	private RelativeLayout bar;

	private long mAttachId;
	private BaseApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("群微课观看统计");
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);	
		
		myApp = ((BaseApplication) this.getApplication());
		bar = findViewById(R.id.outframe);
		
		// The launching intent must carry extras; a missing "attachId" key yields 0.
		mAttachId = getIntent().getExtras().getLong("attachId");
		
		mWvActivity = findViewById(R.id.wvActivity); 
		initWvActivity();
		
		// When the user is not logged in, nothing is loaded and the WebView stays blank.
		if (myApp.getIsLoggedin()) {
			// For attachId 42 this gives STAT_PAGE_URL followed by "?attrId=42".
			String url = STAT_PAGE_URL + "?attrId=" + String.valueOf(mAttachId);
			mWvActivity.loadUrl(url);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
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
		super.onDestroy();

		// The WebView is removed from its parent and emptied before destroy().
		ViewGroup vg = (ViewGroup) (mWvActivity.getParent());
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}
	
	
	private void initWvActivity() {
		mWvActivity.setVerticalScrollbarOverlay(true);  

		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.getSettings().setAllowFileAccess(true);
		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvActivity.getSettings().setSavePassword(false);

		// Offline, pages come only from the cache; online, the normal cache rules apply.
		if (NetworkDetector.detect(this))
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		
		mWvActivity.getSettings().setDomStorageEnabled(true);  
		mWvActivity.getSettings().setDatabaseEnabled(true);
		// The database and app-cache paths share one "webcache" folder under the app's files
		// directory.
		String cacheDirPath = this.getFilesDir().getAbsolutePath()+"/webcache";
		Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
		mWvActivity.getSettings().setDatabasePath(cacheDirPath);
		mWvActivity.getSettings().setAppCachePath(cacheDirPath);
		mWvActivity.getSettings().setAppCacheEnabled(true);

		mWvActivity.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String pageHost = Uri.parse(STAT_PAGE_URL).getHost();
				String scheme = uri.getScheme();
				// A link to the same host over https reloads inside the WebView. A mailto: link or
				// another host goes to ACTION_VIEW, and if no app handles it the exception is only
				// printed. Either way the method returns true, so the WebView never follows the
				// link itself.
				if (pageHost != null && pageHost.equalsIgnoreCase(uri.getHost())
						&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
					view.loadUrl(url);
					return true;
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					StatisticsActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}			
		});

		mWvActivity.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is shown on every progress callback and hidden only once progress
				// reaches 100.
				bar.setVisibility(View.VISIBLE);

				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});

		// The page's script can call the @JavascriptInterface methods of this activity as
		// js2java.showVideo and js2java.showUser.
		mWvActivity.addJavascriptInterface(StatisticsActivity.this, "js2java");

	}


	@JavascriptInterface
	public void showVideo(String jsonString) {
		try {
			final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
			if (videoInfo != null) {
				runOnUiThread(new Runnable(){
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putParcelable("videoInfo", videoInfo);
						Intent intent = new Intent(StatisticsActivity.this, VideoDetailActivity.class);
						intent.putExtras(bundle);
						StatisticsActivity.this.startActivity(intent);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@JavascriptInterface
	public void showUser(String jsonString) {
		// A user whose id matches the logged-in user gets a "this is you" toast. Anyone else opens
		// UserInfoActivity with type 1 and the parsed user.
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		if (user != null) {
			if (myApp.getUserInfo() != null && user.getUserId() == myApp.getUserInfo().getUserId()) {
				runOnUiThread(new Runnable(){
					public void run() {
						String text = getResources().getString(R.string.tip_is_myself);
						Toast toast = Toast.makeText(StatisticsActivity.this, text, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else {
				runOnUiThread(new Runnable(){
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1); //查看陌生人信息
						bundle.putParcelable("userInfo", user);

						Intent intent = new Intent(StatisticsActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
						StatisticsActivity.this.startActivity(intent);
					}
				});
			}
		}
	}

	

}

/*
 * Shows the signed-in user's submission history as a portal page in a WebView and links that page
 * back to native screens. onCreate configures the WebView through initWvActivity before it loads a
 * URL built from the user's id, so the first load already uses these settings and clients. Links
 * to the portal host stay in the WebView, and every other link goes to an external app. Page
 * scripts call showVideo and showUser through the "js2java" bridge to open native detail screens.
 * onDestroy detaches the WebView and destroys it.
 */
package com.qualazo.iteacherphone;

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

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

public class SubmissionHistoryActivity extends AppCompatActivity {
	/**
	 * Only this exact host counts as internal. isPortalUrl compares it without regard to case, and
	 * subdomains do not match.
	 */
	private static final String PORTAL_HOST = "www.learning-portal.example";
	private Toolbar toolbar;
	private BaseApplication myApp;
	private WebView mWvActivity;
	private long userId;
	/**
	 * A frame that is visible while a page is loading and hidden when progress reaches 100.
	 */
	private RelativeLayout bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);
		toolbar = findViewById(R.id.toolbar);

		toolbar.setTitle("投稿记录");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) getApplication();
		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.webView1);
		initWvActivity();

		// When no one is signed in, nothing is loaded and the WebView stays blank.
		if (myApp.getIsLoggedin()) {
			String url = "https://www.learning-portal.example/mobile/mycontribute.jsp?userid="
					+ String.valueOf(myApp.getUserInfo().getUserId());
			mWvActivity.loadUrl(url);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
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
		// The WebView is removed from its parent before destroy(), because a WebView must be out
		// of the view hierarchy when it is destroyed.
		ViewGroup vg = (ViewGroup) (mWvActivity.getParent());
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}

	@SuppressWarnings("deprecation")
	private void initWvActivity() {
		mWvActivity.setVerticalScrollbarOverlay(true);
		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.getSettings().setAllowFileAccess(true);
		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		mWvActivity.getSettings().setSavePassword(false);
		// When the device is online, normal HTTP cache rules apply. When it is offline, cached
		// copies are used even if they are stale, and the network is tried only on a cache miss.
		if (NetworkDetector.detect(this)) {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		else {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWvActivity.getSettings().setDomStorageEnabled(true);
		mWvActivity.getSettings().setDatabaseEnabled(true);
		// The database and the app cache share one directory under the app's private files.
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
		mWvActivity.getSettings().setDatabasePath(cacheDirPath);
		mWvActivity.getSettings().setAppCachePath(cacheDirPath);
		mWvActivity.getSettings().setAppCacheEnabled(true);

		mWvActivity.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (isPortalUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.w("SubmissionHistoryActivity", "no activity for " + url);
					}
				}
				return true;

			}
		});
		mWvActivity.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The frame is made visible on every progress callback, so it reappears for each
				// new load and is hidden only at 100.
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});
		// Exposes this activity to page scripts as "js2java". Only methods marked
		// @JavascriptInterface can be called from the page.
		mWvActivity.addJavascriptInterface(this, "js2java");
	}

	/**
	 * Returns false for null, relative or non-http(s) URLs, and for URLs with no host.
	 * equalsIgnoreCase(null) is false, so a missing host fails the check.
	 */
	private static boolean isPortalUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& PORTAL_HOST.equalsIgnoreCase(uri.getHost());
	}

	/**
	 * Bridge calls arrive on a WebView background thread, so the activity is started through
	 * runOnUiThread. If the JSON does not parse to a VideoInfo, the call is ignored.
	 */
	@JavascriptInterface
	public void showVideo(String jsonString) {
		final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
		if (videoInfo != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putParcelable("videoInfo", videoInfo);
					Intent intent = new Intent(SubmissionHistoryActivity.this,
							VideoDetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
	@JavascriptInterface
	public void showUser(String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		if (user != null) {
			// When the tapped user id matches the signed-in user, only a toast is shown. Otherwise
			// UserInfoActivity opens with type 1. If the app has no user info, the profile screen
			// always opens.
			if (myApp.getUserInfo() != null
					&& user.getUserId() == myApp.getUserInfo().getUserId()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(
								SubmissionHistoryActivity.this, "亲, 那是你自己哦!",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putParcelable("userInfo", user);
						Intent intent = new Intent(SubmissionHistoryActivity.this,
								UserInfoActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		}
	}
}

/*
 * Shows a fixed remote page in a WebView under a toolbar and links that page to native screens.
 * onCreate inflates the layout, configures the WebView through initWvHelp, then loads the page.
 * Links stay in the WebView only when they share the start page's host; other links go to the
 * system through ACTION_VIEW. Script on the page calls showVideo or showUser through the "js2java"
 * bridge with JSON text, which is parsed and turned into a launch of the video detail or user info
 * screen on the UI thread.
 */
package com.qualazo.iteacherphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class HotVideosActivity extends AppCompatActivity {
	/**
	 * Start page; its host also decides which tapped links stay inside the WebView (see
	 * isSiteUrl).
	 */
	private static final String HOT_VIDEOS_URL = "https://www.lessons.example/mobile/hotVideos.jsp";
	private RelativeLayout bar;
	private WebView mWvHelp;
	private Toolbar toolbar;
	private BaseApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		myApp = (BaseApplication) getApplication();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("热门微课");
		setSupportActionBar(toolbar);
		// The up arrow is handled in onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		mWvHelp = findViewById(R.id.wvHelp);
		bar = findViewById(R.id.outframe);
		// Settings, clients and the bridge are installed before loadUrl, so the first page already
		// gets them.
		initWvHelp();
		String url = HOT_VIDEOS_URL;
		mWvHelp.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The up arrow closes this screen; the call still passes through to the superclass
		// afterwards.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initWvHelp() {
		mWvHelp.setVerticalScrollbarOverlay(true);
		mWvHelp.getSettings().setJavaScriptEnabled(true);
		mWvHelp.getSettings().setAllowFileAccess(true);
		mWvHelp.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvHelp.getSettings().setSavePassword(false);

		// 用来检测网络的连通性, 是否需要连接网络查看资源
		boolean isNetAvailable = NetworkDetector.detect(this);
		// Cache mode is chosen once here from the network state; resetCacheMode can switch it for
		// later loads.
		if (isNetAvailable) {
			mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			// When offline, cached copies are used even if stale, so pages seen before can still
			// appear.
			mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		mWvHelp.getSettings().setDomStorageEnabled(true);
		mWvHelp.getSettings().setDatabaseEnabled(true);
		// The web database and the app cache share one directory under the app's private files
		// directory.
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";

		mWvHelp.getSettings().setDatabasePath(cacheDirPath);
		mWvHelp.getSettings().setAppCachePath(cacheDirPath);
		mWvHelp.getSettings().setAppCacheEnabled(true);

		WebViewClient mWebViewClient = new WebViewClient() {
			// Returns true in every case, so the WebView never navigates on its own; same-host
			// URLs are loaded back into this view explicitly.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri target = Uri.parse(url);
				if (isSiteUrl(target)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, target));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		};
		mWvHelp.setWebViewClient(mWebViewClient);
		WebChromeClient mWebChromeClient = new WebChromeClient() {
			// Shows the frame on every progress tick, so it reappears for each new page, and hides
			// it once the load reports 100.
			public void onProgressChanged(WebView view, int progress) {
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		};
		mWvHelp.setWebChromeClient(mWebChromeClient);
		// Page script reaches only the @JavascriptInterface methods of this activity, under the
		// name "js2java".
		mWvHelp.addJavascriptInterface(this, "js2java");
	}

	/**
	 * True only for http or https URLs whose host equals the start page's host, ignoring case. A
	 * same-host https link with another path stays in the WebView, while a mailto link or a link
	 * to another host goes to the system. A URL with no host fails, because equalsIgnoreCase(null)
	 * returns false.
	 */
	private static boolean isSiteUrl(Uri target) {
		String scheme = target.getScheme();
		String host = Uri.parse(HOT_VIDEOS_URL).getHost();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host != null && host.equalsIgnoreCase(target.getHost());
	}

	/**
	 * Makes the same choice as initWvHelp, for callers that learn of a network change; it affects
	 * later loads.
	 */
	public void resetCacheMode(boolean networkEnabled) {
		if (networkEnabled)
			mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

	public void clickClose(View v) {
		finish();
	}

	@JavascriptInterface
	public void showVideo(String jsonString) {
		// Bridge calls arrive on a WebView background thread, so parsing happens here but the
		// activity launch is posted to the UI thread; a null parse result does nothing.
		VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
		if (videoInfo != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						Bundle bundle = new Bundle();
						bundle.putParcelable("videoInfo", videoInfo);

						Intent intent = new Intent(HotVideosActivity.this, VideoDetailActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} catch (Exception e) {
						// Launch failures are logged and swallowed.
						e.printStackTrace();
					}
				}
			});

		}
	}

	@JavascriptInterface
	public void showUser(String jsonString) {

		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		
		// A null parse result ignores the call; a match with the signed-in user's id shows a toast
		// instead of opening a profile.
		if (user != null) {
			// => 判断是否与当前用户相同
			if (myApp.getUserInfo()!=null && user.getUserId() == myApp.getUserInfo().getUserId()) {
				// => 相同,toast提示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String text = getResources().getString(R.string.tip_is_myself);
						Toast toast = Toast.makeText(HotVideosActivity.this, text, Toast.LENGTH_SHORT);
						toast.show();
					}
				});

			} else {
				// Opens the profile screen with the parsed user and a type value of 1.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putParcelable("userInfo", user);

						Intent intent = new Intent(HotVideosActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		}
	}
}

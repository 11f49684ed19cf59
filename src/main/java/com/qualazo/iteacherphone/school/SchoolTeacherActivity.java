/*
 * Shows a school's teacher ranking web page in a WebView for the "schoolId" long passed in the
 * intent extras. initWvActivity sets up JavaScript, a cache mode chosen by connectivity, storage,
 * link routing and a progress bar, and only then does onCreate load the page. Links to the portal
 * host stay inside the WebView, and any other link goes to an external viewer. Page scripts can
 * call showUser through the "js2java" bridge, which opens the profile screen for another user or
 * shows a toast when the user is the current one. onDestroy detaches and destroys the WebView.
 */
package com.qualazo.iteacherphone.school;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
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
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

public class SchoolTeacherActivity extends AppCompatActivity{

	public static final int MENUITEM_ID_SEARCH = Menu.FIRST;

	private Toolbar toolbar;
	private RelativeLayout bar;
	private WebView mWvActivity;

	private BaseApplication myApp;

	private long mSchoolId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);

		Bundle bundle = this.getIntent().getExtras();
		// getLong yields 0 when "schoolId" is missing, and the page URL then carries schoolid=0.
		mSchoolId = bundle.getLong("schoolId");

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("本校微课名师榜");
		setSupportActionBar(toolbar);
		//ActionBar的设置--返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) getApplication();

		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.wvActivity);
		initWvActivity();

		String url = "https://www.edu-portal.example/mobile/schoolTeachers.jsp?schoolid="+mSchoolId;
		// Loaded after initWvActivity, so the clients and settings already apply to the first
		// page.
		mWvActivity.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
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
		// The WebView is detached from its parent and emptied before destroy() is called on it.
		ViewGroup vg = (ViewGroup)(mWvActivity.getParent());
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}

	// 初始化WebView
	private void initWvActivity() {
		mWvActivity.setVerticalScrollbarOverlay(true);

		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.getSettings().setAllowFileAccess(false); // 设置不可访问文件
		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true); // 支持通过JS打开新窗口
		mWvActivity.getSettings().setSavePassword(false);

		// 设置缓存模式, ,有网络正常加载, 无网络加载缓存
		if (NetworkDetector.detect(this)) {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// 开启 DOM storage API 功能
		mWvActivity.getSettings().setDomStorageEnabled(true);
		// 开启 database storage API 功能
		mWvActivity.getSettings().setDatabaseEnabled(true);
		// The database and application caches share one directory under the app's private files
		// directory.
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
		// 设置数据库缓存路径
		mWvActivity.getSettings().setDatabasePath(cacheDirPath);
		// 设置 Application Caches 缓存目录
		mWvActivity.getSettings().setAppCachePath(cacheDirPath);
		// 开启 Application Caches 功能
		mWvActivity.getSettings().setAppCacheEnabled(true);

		mWvActivity.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 所有链接跳转会走这个方法
				if (isPortalUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		mWvActivity.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress bar is shown on each progress update and hidden once progress
				// reaches 100.
				bar.setVisibility(View.VISIBLE);
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);// 加载完网页进度条消失
				}
			}
		});

		// Exposes this activity to page scripts as js2java; only methods annotated with
		// @JavascriptInterface, here showUser, can be called from the page.
		mWvActivity.addJavascriptInterface(this, "js2java");
	}

	/**
	 * True only for an http or https URL whose host equals the portal host, ignoring case. For
	 * example, a subdomain of the portal or an ftp link returns false, and so does null.
	 */
	private boolean isPortalUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.edu-portal.example".equalsIgnoreCase(host);
	}

	/**
	 * Called from page JavaScript on a WebView background thread, so all UI work is posted with
	 * runOnUiThread. A jsonString that ParseUtil cannot turn into a user does nothing.
	 */
	@JavascriptInterface
	public void showUser(final String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		if (user != null) {
			// 判断是否是自己
			if (myApp.getUserInfo() != null
					&& user.getUserId() == myApp.getUserInfo().getUserId()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String text = getResources().getString(R.string.tip_is_myself);
						Toast toast = Toast.makeText(SchoolTeacherActivity.this, text, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 跳转到UserInfo页面
						Bundle bundle = new Bundle();
						// type 1 is passed to UserInfoActivity together with the parsed user.
						bundle.putInt("type", 1);
						bundle.putParcelable("userInfo", user); // 传递UserInfo对象
						Intent intent = new Intent(SchoolTeacherActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			}
		}
	}
}

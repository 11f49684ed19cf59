/*
 * Shows exercise content in a WebView by loading a bundled HTML page from the assets, then handing
 * the "content" extra to that page's JavaScript loadData function as an escaped single-quoted
 * string literal. The injection waits for onPageFinished, because the page's script must exist
 * first, and mContentLoaded limits it to the first finished load. While a page loads, the chrome
 * client shows the outframe view as a progress indicator and hides it at 100 percent.
 */
package com.qualazo.iteacherphone.course;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.qualazo.iteacherphone.R;

public class ExerciseContentActivity extends AppCompatActivity {

	private String mContent;
	public static final int MENUITEM_ID_SEARCH = Menu.FIRST;
	private WebView mWvActivity;
	/**
	 * Set by loadData so later onPageFinished calls, such as after following a link, do not inject
	 * the content again.
	 */
	private boolean mContentLoaded = false;
	private RelativeLayout bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_content);
		Bundle bundle = getIntent().getExtras();
		mContent = bundle.getString("content");
		bar = findViewById(R.id.outframe);
		mWvActivity = this.findViewById(R.id.webView1);
		initWvActivity();

		// 加载默认首页
		String url = "file:///android_asset/content.html";
		// Only the asset page loads here; the content itself is pushed in later from
		// onPageFinished.
		this.mWvActivity.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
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

	public void onStart() {
		super.onStart();
	}

	/**
	 * Runs a javascript: URL that calls the page's loadData with mContent, so the page must
	 * already be loaded.
	 */
	public void loadData() {
		String content = mContent;
		if (content != null) {
			// 转义为单引号JS字符串字面量
			content = content.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
		}
		// If mContent is null, Java string concatenation makes the call loadData('null').
		mWvActivity.loadUrl("javascript:loadData('" + content + "');");
		mContentLoaded = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁Webview
		ViewGroup vg = (ViewGroup) mWvActivity.getParent();
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}

	private void initWvActivity() {
		mWvActivity.setVerticalScrollbarOverlay(true);
		mWvActivity.getSettings().setJavaScriptEnabled(true); // 可用JS
		mWvActivity.getSettings().setAllowFileAccess(true);
		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvActivity.getSettings().setSavePassword(false);
		// 缓存相关
		mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWvActivity.getSettings().setDomStorageEnabled(true); // 开启DOM存储
		// 启用缓存
		mWvActivity.getSettings().setAppCacheEnabled(true);

		mWvActivity.getSettings().setSupportZoom(true); // 支持页面的缩放
		mWvActivity.getSettings().setBuiltInZoomControls(true); // 启用内置缩放装置
		mWvActivity.getSettings().setUseWideViewPort(true);// 自适应屏幕
		mWvActivity.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 只有一列
		mWvActivity.getSettings().setLoadWithOverviewMode(true);

		mWvActivity.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this same WebView instead of being handed to another
				// app.
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!mContentLoaded) {
					loadData();
				}
			}

		});
		mWvActivity.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Each progress callback shows the indicator again, so it stays visible until a
				// load reaches 100.
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			};
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
		}
	}
}

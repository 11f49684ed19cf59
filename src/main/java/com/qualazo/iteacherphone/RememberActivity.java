/*
 * Shows the password recovery web page in a WebView under a toolbar with a back arrow, passing the
 * stored username as a query parameter when one exists. initWvActivity runs before loadUrl so the
 * settings, cache mode and clients apply to the first load. The outframe view serves as a progress
 * indicator while pages load, and onDestroy detaches and destroys the WebView.
 */
package com.qualazo.iteacherphone;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;

public class RememberActivity extends AppCompatActivity {

	private BaseApplication myApp;
	private WebView mWvActivity;
	private Toolbar toolbar;
	private RelativeLayout bar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("找回密码");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		myApp = (BaseApplication) getApplication();
		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.wvActivity);
		initWvActivity();
		String url = "https://www.service.example/mobile/forget.html";
		// Uri.encode keeps characters such as @ or + in an email from breaking the query string.
		if (myApp.getUsername() != null) {
			url += "?username=" + Uri.encode(myApp.getUsername());
		}
		mWvActivity.loadUrl(url);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's up arrow closes the screen, because only the up arrow is enabled and the
		// home icon is hidden.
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
		// Removed from its parent before destroy, so the view hierarchy no longer holds the
		// WebView.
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

		// Offline, pages come only from the cache, so a page never cached fails to load.
		if (NetworkDetector.detect(this)) {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		mWvActivity.getSettings().setDomStorageEnabled(true);
		mWvActivity.getSettings().setDatabaseEnabled(true);

		// Web databases and the app cache share one directory under the app's private files dir.
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
		mWvActivity.getSettings().setDatabasePath(cacheDirPath);
		mWvActivity.getSettings().setAppCachePath(cacheDirPath);
		mWvActivity.getSettings().setAppCacheEnabled(true);

		/*
		 * 为了避免在打开网页的时候发送给默认浏览器进行处理， 需要给WebView设置WebViewClient类对象， 这个类的主要作用是处理一些会影响
		 * WebView 显示或造成 WebView 接收消息的事件
		 */
		mWvActivity.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}			
		});
		
		mWvActivity.setWebChromeClient(new WebChromeClient(){   
		    @Override  
		    public void onProgressChanged(WebView view, int progress) {   
		        // Shown on every progress step and hidden only when progress reaches 100.
		        bar.setVisibility(View.VISIBLE);  
		        if (progress == 100) {   
		        	bar.setVisibility(View.GONE);  
		        }  
		    }  
		});  
	}

}

/*
 * Shows a web ranking of users in a WebView and opens a user's profile when the page calls back.
 * Links on the ranking site's own host load inside the WebView, and any other URL goes to the
 * system as ACTION_VIEW. The page calls js2java.showUser with user JSON on a WebView background
 * thread. The result is handled on the UI thread: the signed-in user gets a toast, and anyone else
 * opens UserInfoActivity.
 */
package com.qualazo.iteacherphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

/**
 * 微课名师榜：用户排行页面(同 school.SchoolTeacherActivity，不限学校)，点击用户打开其主页
 */
public class GoodTeacherActivity extends AppCompatActivity {
	private static final String TOP_USER_URL = "https://www.edu-portal.example/mobile/topUser.jsp";

	private BaseApplication myApp;
	/**
	 * Progress strip, visible while a page loads and hidden once progress reaches 100.
	 */
	private RelativeLayout bar;
	private WebView mWvActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		myApp = (BaseApplication) getApplication();

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("微课名师榜");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.wvActivity);
		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Both the scheme and the host must match the ranking URL. A mailto: link or a
				// page on another host falls to the else branch.
				if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
						&& Uri.parse(TOP_USER_URL).getHost().equalsIgnoreCase(uri.getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Returns true in both branches, so the WebView never loads the URL on its own. In
				// the allowed case, loadUrl has already been called explicitly.
				return true;
			}
		});
		mWvActivity.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		// Exposes this activity's @JavascriptInterface methods to page scripts as js2java. It is
		// added before loadUrl so the first page already sees the object.
		mWvActivity.addJavascriptInterface(this, "js2java");
		mWvActivity.loadUrl(TOP_USER_URL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@JavascriptInterface
	public void showUser(String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		// JSON that does not parse yields no user, and the call does nothing.
		if (user == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The id comparison runs only when someone is signed in, so a guest can open every
				// profile, including any id.
				if (myApp.getUserInfo() != null && user.getUserId() == myApp.getUserInfo().getUserId()) {
					Toast.makeText(GoodTeacherActivity.this, R.string.tip_is_myself, Toast.LENGTH_SHORT).show();
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putParcelable("userInfo", user);
					Intent intent = new Intent(GoodTeacherActivity.this, UserInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
}

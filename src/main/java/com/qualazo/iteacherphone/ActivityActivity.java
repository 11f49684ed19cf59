/*
 * Shows a user's activity page in a WebView, titled for the logged-in user or for the nickname
 * passed in, and lets the page's script open native screens. onCreate reads the userId and
 * nickname extras and sets up the WebView through initWvActivity. It then loads the activity page,
 * but only when the application reports a login. The single menu item flips submissionVisibled to
 * switch the WebView between that page and the submission-record page. Page script calls showVideo
 * and showUser through the js2java bridge; both parse JSON and move to the UI thread to start
 * another activity or show a toast.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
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

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

public class ActivityActivity extends AppCompatActivity {
	private Toolbar toolbar;
	public static final int MENUITEM_ID_SWITCH = 1;
	private RelativeLayout bar;
	private MenuItem mnuSwitch;
	private BaseApplication myApp;
	private WebView mWvActivity;
	/**
	 * Tracks which page the WebView shows: false for the activity page loaded in onCreate, true
	 * after the menu has switched to the submission page.
	 */
	private boolean submissionVisibled = false;

	private long userId;
	private String nickname;

	@SuppressLint({ "ShowToast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("我的活动");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		myApp = (BaseApplication) this.getApplication();

		bar = this.findViewById(R.id.outframe);

		Bundle bundle =this.getIntent().getExtras();
		nickname = bundle.getString("nickname");
		userId = bundle.getLong("userId");
		// getUserInfo must be non-null here, since its id is read directly; a match gives the
		// "mine" title, any other id shows the passed nickname.
		if(userId==myApp.getUserInfo().getUserId())
			toolbar.setTitle("活动（我的）");
		else
			toolbar.setTitle("活动（"+nickname+"）");
		
		mWvActivity = findViewById(R.id.wvActivity);

		// Settings, clients and the bridge must be in place before the first loadUrl below, so
		// that URL routing and js2java apply to that page.
		initWvActivity();
		// With no login the WebView stays empty until the menu is used.
		if (myApp.getIsLoggedin()) {
			String url = "https://www.app-host.example/mobile/activity.jsp" + "?userid=" + String.valueOf(userId);
			mWvActivity.loadUrl(url);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds the only menu item, with id MENUITEM_ID_SWITCH so onOptionsItemSelected can
		// recognise it; its title starts as the label leading to the submission page.
		mnuSwitch = menu.add(Menu.NONE, MENUITEM_ID_SWITCH, Menu.NONE, "投稿记录");
		mnuSwitch.setTitle("投稿记录");
		mnuSwitch.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mnuSwitch.setVisible(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_ID_SWITCH:
			String url = "";
			// When the submission page is showing, reload the activity page for userId and reset
			// the title; otherwise open the submission page, which takes no user id. Flipping the
			// flag afterwards keeps page and title in step, e.g. false, then submissions load,
			// then true.
			if (submissionVisibled) {
				url = "https://www.app-host.example/mobile/activity.jsp" + "?userid=" + String.valueOf(userId);
				mWvActivity.loadUrl(url);
				mnuSwitch.setTitle("投稿记录");
			} else {
				url = "https://www.app-host.example/mobile/mycontribute.jsp";
				mWvActivity.loadUrl(url);
				mnuSwitch.setTitle("我的活动");
			}
			submissionVisibled = !submissionVisibled;
			break;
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
		// Detaches the WebView from its parent before destroying it; getParent must be non-null,
		// so the view must still be attached.
		ViewGroup vg = (ViewGroup) (mWvActivity.getParent());
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "DefaultLocale" })
	private void initWvActivity() {
		mWvActivity.setVerticalScrollbarOverlay(true);
		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.getSettings().setAllowFileAccess(true);

		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvActivity.getSettings().setSavePassword(false);

		// Online, pages load normally; offline, cached copies are used even when stale, with the
		// network only as a fallback.
		if (NetworkDetector.detect(this))
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		else
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		mWvActivity.getSettings().setDomStorageEnabled(true);

		mWvActivity.getSettings().setDatabaseEnabled(true);
		// Database and app-cache storage share one webcache folder under the app's private files
		// directory.
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";

		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);

		mWvActivity.getSettings().setDatabasePath(cacheDirPath);

		mWvActivity.getSettings().setAppCachePath(cacheDirPath);
		mWvActivity.getSettings().setAppCacheEnabled(true);

		mWvActivity.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// Only http or https links to the app's own host stay in this WebView; every other
				// URL goes to the system through ACTION_VIEW, and a missing handler is only
				// logged. Returning true in both branches means the WebView never loads the URL by
				// itself.
				if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
						&& "www.app-host.example".equalsIgnoreCase(uri.getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		mWvActivity.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Shows the progress frame on each update and hides it once progress reaches 100.
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});
		// Exposes this activity to page script as js2java, which is how showVideo and showUser are
		// reached.
		mWvActivity.addJavascriptInterface(this, "js2java");
	}


	@JavascriptInterface
	public void showVideo(final String jsonString){
		// Any exception from parsing is caught and printed, so bad JSON from the page opens
		// nothing.
		try {
			final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
			
			if (null != videoInfo) {
				// Bridge calls arrive off the UI thread, so starting the activity is posted to it;
				// the VideoInfo travels as the videoInfo parcelable extra.
				runOnUiThread(new Runnable() {
			        public void run() {
			        	Bundle b = new Bundle();
						b.putParcelable("videoInfo", videoInfo);
						Intent i = new Intent(ActivityActivity.this,VideoDetailActivity.class);
						i.putExtras(b);
						startActivity(i);			            
			        }
			    });

			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@JavascriptInterface
	public void showUser(final String jsonString) {
		final UserInfo userInfo = ParseUtil.parseUserInfo(jsonString);

		if (null != userInfo) {
			// Choosing the logged-in user's own entry shows a tip instead of a profile; with no
			// logged-in user the profile screen opens, with type 1 and the userInfo extra.
			if ((null != myApp.getUserInfo())
					&& (userInfo.getUserId() == myApp.getUserInfo()
							.getUserId())) {
				runOnUiThread(new Runnable() {
					public void run() {
						String tip = getResources().getString(
								R.string.tip_is_myself);
						Toast toast = Toast.makeText(ActivityActivity.this, tip,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {

						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putParcelable("userInfo", userInfo);
						Intent intent = new Intent(ActivityActivity.this,
								UserInfoActivity.class);
						intent.putExtras(bundle);
						ActivityActivity.this.startActivity(intent);
					}
				});
			}
		}
	}
}

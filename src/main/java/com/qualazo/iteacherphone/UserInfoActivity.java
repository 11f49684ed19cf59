/*
 * Shows another user's profile in four tabs: personal details, works, groups, and follows plus
 * fans. onCreate takes either a bare user id or a parcelled UserInfo, then GetUserInfoAsynTask
 * fills the shared mUser and isFollowed, and initUserData copies them into the views and starts
 * DownLoadImage, which sets the avatar and draws a QR code. The works, follows and fans tabs are
 * WebViews, and the group tab runs GetGroupsAsynTask, which refills mGroupList through
 * updateGroups; each loads on first selection, guarded by a per-tab flag that onStart clears. One
 * progress overlay, bar, is shown while loading and hidden by whichever loader finishes. Page
 * scripts call back through the js2java interface to open video, user, course or magazine screens.
 */
package com.qualazo.iteacherphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.OthersGroupAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.course.CourseActivity;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.magazine.MagazineActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;
import com.qualazo.zxing.QREncodeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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
 * Implements OnItemClickListener so taps on the group list arrive at onItemClick below.
 */
public class UserInfoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private BaseApplication myApp;
	
	private TextView mTvNickname;
	private TextView mTvPosition;
	private TextView mTvIntro;
	private CircularImage mIvHead;
	private TextView mTvEmail;
	private TextView mTvSex;
	private TextView mTvBirth;
	
	private OthersGroupAdapter mGroupAdapter;
    /**
     * The adapter holds this same list object; updateGroups clears and refills it in place, so it
     * must not be reassigned or the adapter would keep showing the old contents.
     */
    private List<GroupInfo> mGroupList = new ArrayList<GroupInfo>();

	/**
	 * Filled in place by GetUserInfoAsynTask on its background thread and read on the UI thread by
	 * initUserData, the avatar click handler and DownLoadImage.
	 */
	private UserInfo mUser;
	/**
	 * Stays 0 until onCreate reads the extras; every request and page URL in this activity takes
	 * the user id from this field.
	 */
	private long userId = 0;
	
	/**
	 * Set from the server's "isfollow" by GetUserInfoAsynTask and flipped by FollowAsynTask after
	 * a successful request; clickToFollow reads it to choose between follow and unfollow.
	 */
	boolean isFollowed = false;
	
	private WebView mWvWorks;
	private WebView mWvFollows;
	private WebView mWvFans;
	
	/**
	 * A single overlay shared by every loader in the activity; whichever task or page finishes
	 * hides it.
	 */
	private RelativeLayout bar;
	
	private Button btnFollow;
	private Button btnSendMessage;
	
	/**
	 * Tag of the current tab, read by onStart to choose what to reload; it is set by hand at the
	 * end of initTabHost because the change listener does not fire for the first tab.
	 */
	private String selectedTabId;
	
	private  ListView mGroupListView = null;
	 
	/**
	 * Per-tab completion flags: the tab listener only starts a load while its flag is false, a
	 * finished load sets it true, and onStart sets all five back to false.
	 */
	private boolean personLoaded = false;
	private boolean worksLoaded = false;
	private boolean groupLoaded = false;
	private boolean followsLoaded = false;
	private boolean fansLoaded = false;
	
	private ImageView ivQRCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		myApp = (BaseApplication) getApplication();
		
		mTvNickname = findViewById(R.id.tvMyNickname);
		mTvPosition = findViewById(R.id.tvMyPosition);
		mTvIntro = findViewById(R.id.tvMyIntro);
		mIvHead = findViewById(R.id.ivMyHead);
		mTvSex = findViewById(R.id.tvSex);
		mTvEmail = findViewById(R.id.tvEmail);
		mTvBirth = findViewById(R.id.tvBirth);
		
		mGroupListView = findViewById(R.id.listView);
		
		// The adapter is given mGroupList by reference, so later in-place updates reach it through
		// notifyDataSetChanged.
		mGroupAdapter = new OthersGroupAdapter(this,userId,mGroupList);
		mGroupListView.setAdapter(mGroupAdapter);
		mGroupListView.setOnItemClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		// Type 0 means only an id was passed, so mUser starts as an empty UserInfo holding just
		// that id; any other type expects a parcelled "userInfo" whose fields can be shown at
		// once.
		int type = bundle.getInt("type");
		if (type == 0) {
			userId = bundle.getLong("userId");
			mUser = new UserInfo();
			mUser.setUserId(userId);
		} else {
			mUser = (UserInfo)bundle.getParcelable("userInfo");
			userId = mUser.getUserId();
		}
		
		btnFollow = findViewById(R.id.btnFollow);
		
		// Must run in onCreate because it sets selectedTabId, which onStart reads right after.
		initTabHost();
		
		mWvWorks = findViewById(R.id.wvWorks);
		mWvFollows = findViewById(R.id.wvfollow);
		mWvFans = findViewById(R.id.wvFans);
		
		bar = findViewById(R.id.outframe);
		
		btnSendMessage = findViewById(R.id.btnSendMessage);
		// The send-message button only shows a fixed notice toast; no message is sent.
		btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Toast toast = Toast.makeText(UserInfoActivity.this, "即将推出,敬请期待!", Toast.LENGTH_SHORT);
				toast.show();
				
			}
		});
		
		// Both setup calls configure the WebViews before any tab selection can load them.
		initWvWorks();
		
		initWvFollow();
		
		ivQRCode = findViewById(R.id.ivQRCode); 
		
		// A parcelled user is shown immediately; loadUserInfo then refreshes from the server in
		// both cases and calls initUserData again on success.
		if (type != 0) {
			initUserData();
		}
		loadUserInfo();
		
		mIvHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// With no head URL there is nothing to enlarge, so the tap is ignored.
				String headThumb = mUser.getHead();
				if (headThumb == null) {
					return;
				}
				String[] pathParts = headThumb.split("/");
				pathParts[pathParts.length - 1] = "big_" + pathParts[pathParts.length - 1];
				
				String imageUrl = null;
				for (int i=0; i<pathParts.length; i++) {
					if (imageUrl != null) {
						imageUrl = imageUrl + "/" + pathParts[i];
					} else {
						imageUrl = pathParts[i];
					}
				}
				
				// ImageActivity receives both the enlarged URL and the original thumbnail URL as
				// "defaultUrl".
				Intent intent = new Intent(UserInfoActivity.this, ImageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imageUrl", imageUrl);
				bundle.putString("defaultUrl", headThumb);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Copies mUser into the profile views and must run on the UI thread. It is called from
	 * onCreate for a parcelled user and from GetUserInfoAsynTask on success, so it can run twice
	 * for the same screen. City, email and birthday replace the layout text only when non-blank
	 * after trimming; the intro is checked without trimming, so a whitespace-only intro is still
	 * shown.
	 */
	public void initUserData() {
		
		mTvNickname.setText(mUser.getNickname());
		
		if (mUser.getCity()!=null && !mUser.getCity().trim().equals("")) {
			mTvPosition.setText(mUser.getCity());
		}
		
		if (mUser.getDescr()!=null && !mUser.getDescr().equals("")) {
			mTvIntro.setText(mUser.getDescr());;
		}
		
		if (mUser.getEmail()!=null && !mUser.getEmail().trim().equals("")) {
			mTvEmail.setText(mUser.getEmail());;
		}
		
		// Sex 0 gets one label, and every other value, including any default of the bean, gets the
		// other.
		if (mUser.getSex() == 0) {
			mTvSex.setText("男");
		} else {
			mTvSex.setText("女");
		}
		
		if (mUser.getBirthday() !=null && !mUser.getBirthday().trim().equals("")) {
			mTvBirth.setText(mUser.getBirthday());
		}
		
		// The follow button's text and icon mirror isFollowed, using the same two states
		// FollowAsynTask applies after a request.
		Resources res = getResources();
		if (isFollowed) {
			btnFollow.setText("取消关注");
			Drawable remove_follow = res.getDrawable(R.drawable.remove_following);
			// setCompoundDrawables draws with the drawable's own bounds, so they must be set first
			// or the icon stays invisible.
			remove_follow.setBounds(0, 0, remove_follow.getMinimumWidth(), remove_follow.getMinimumHeight());
			btnFollow.setCompoundDrawables(remove_follow, null, null, null);
		} else {
			btnFollow.setText("加关注");
			Drawable add_follow = res.getDrawable(R.drawable.add_following);
			add_follow.setBounds(0, 0, add_follow.getMinimumWidth(), add_follow.getMinimumHeight());
			btnFollow.setCompoundDrawables(add_follow, null, null, null);
		}
		
		// A fresh download starts on every call, which also rebuilds the QR code once it
		// completes.
		String head_url = mUser.getHead();
    	DownLoadImage downLoadImage = new DownLoadImage();
    	downLoadImage.execute(head_url);
    	
		// Hiding the bar here covers the initial load, since no other task is showing it for the
		// person tab.
		personLoaded = true;
		
		bar.setVisibility(View.GONE);
	}
	
	/**
	 * Adds four tabs whose tags, tabPerson, tabWorks, tabGroup and tabFans, must match the strings
	 * compared in the change listener and in onStart; each gets a freshly inflated indicator with
	 * its own icon.
	 */
	private void initTabHost() {
		
		// 标签
		TabHost tabHost = findViewById(android.R.id.tabhost);
		// setup() is required before addTab when the TabHost is found by id instead of living in a
		// TabActivity.
		tabHost.setup();

		TabHost.TabSpec spec;
		LayoutInflater inflater;
		View tabIndicator;

		spec = tabHost.newTabSpec("tabPerson");
		inflater = LayoutInflater.from(this);
		tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
		ImageView imageView = tabIndicator .findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.tabinfo_person);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabPerson);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tabWorks");
		inflater = LayoutInflater.from(this);
		tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
		imageView = tabIndicator .findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.tabinfo_works);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabWorks);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tabGroup");
		inflater = LayoutInflater.from(this);
		tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
		imageView = tabIndicator.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.tabinfo_group);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabGroup);
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("tabFans");
		inflater = LayoutInflater.from(this);
		tabIndicator = inflater.inflate(R.layout.tab_indicator, null);
		imageView = tabIndicator.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.tabinfo_fans);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.tabFans);
		tabHost.addTab(spec);

		tabHost.getTabWidget().setStripEnabled(false);
		// The listener is attached after all tabs are added, so the first tab's selection never
		// reaches it. It lazily loads a tab's content the first time it is picked, or again after
		// onStart clears the flags.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				selectedTabId = tabId;

				if (selectedTabId.equals("tabPerson")) {
					// The person tab has nothing to fetch here; its data comes from
					// GetUserInfoAsynTask.
					if (!personLoaded) {
						personLoaded = true;
					}
				} else if (selectedTabId.equals("tabWorks")) {
					if (!worksLoaded) {
						bar.setVisibility(View.VISIBLE);
						// worksLoaded only turns true once the page reaches 100 percent progress,
						// so reselecting the tab before that reloads the page.
						String url = "https://www.lessonhub.example/mobile/userHome.jsp?userid=" + String.valueOf(userId);
						mWvWorks.loadUrl(url);
					}
				} else if (selectedTabId.equals("tabGroup")) {
					if (!groupLoaded) {
						bar.setVisibility(View.VISIBLE);
						// An AsyncTask instance can run only once, so each load creates a new
						// task.
						GetGroupsAsynTask task = new GetGroupsAsynTask();
						task.execute();
					}
				} else if (selectedTabId.equals("tabFans")) {
					// The fans tab holds two WebViews, follows and fans, each with its own flag,
					// so one that already finished is not reloaded with the other.
					if (!followsLoaded) {
						bar.setVisibility(View.VISIBLE);
						String url = "https://www.lessonhub.example/mobile/follows.jsp?userid=" + String.valueOf(userId);
						mWvFollows.loadUrl(url);
					}
					
					if (!fansLoaded) {
						bar.setVisibility(View.VISIBLE);
						String url = "https://www.lessonhub.example/mobile/fans.jsp?userid=" + String.valueOf(userId);
						mWvFans.loadUrl(url);
					}
				}
			}

		});

		selectedTabId = "tabPerson";

	}
	
	/**
	 * Sets up the works WebView with JavaScript, DOM storage, database and app cache, all stored
	 * under the app's files directory in "webcache". The cache mode is chosen once at setup:
	 * LOAD_DEFAULT when the network is detected, otherwise LOAD_CACHE_ELSE_NETWORK so cached pages
	 * can still show offline.
	 */
	private void initWvWorks() {
		mWvWorks.setVerticalScrollbarOverlay(true);
		mWvWorks.getSettings().setJavaScriptEnabled(true);
		mWvWorks.getSettings().setAllowFileAccess(true);
		mWvWorks.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvWorks.getSettings().setSavePassword(false);
		if (NetworkDetector.detect(this)) {
			mWvWorks.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvWorks.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWvWorks.getSettings().setDomStorageEnabled(true);
		mWvWorks.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
	    Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
	    mWvWorks.getSettings().setDatabasePath(cacheDirPath); 
	    mWvWorks.getSettings().setAppCachePath(cacheDirPath);
	    mWvWorks.getSettings().setAppCacheEnabled(true);

		// Returning true stops the WebView from navigating by itself; openLink decides whether the
		// link stays in this view or goes to another app.
		mWvWorks.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openLink(view, url);
				return true;
			}
		});

		mWvWorks.setWebChromeClient(new WebChromeClient() {
			// Every progress callback reshows the bar, so reloads triggered from onStart still
			// show it; at 100 it is hidden and the tab counts as loaded.
			public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                	bar.setVisibility(View.GONE);
                	worksLoaded = true;
                }
			}
		});
		
		// Exposes this activity's @JavascriptInterface methods, showVideo, showUser, showColumn
		// and showMagazinePage, to page scripts as js2java.
		mWvWorks.addJavascriptInterface(this, "js2java");
	}
	
	/**
	 * Configures the follows and fans WebViews exactly as initWvWorks does the works view, each
	 * with its own loaded flag; the fans view reuses the cache path computed for follows.
	 */
	private void initWvFollow() {
		
		mWvFollows.setVerticalScrollbarOverlay(true);
		mWvFollows.getSettings().setJavaScriptEnabled(true);
		mWvFollows.getSettings().setAllowFileAccess(true);
		mWvFollows.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvFollows.getSettings().setSavePassword(false);
		if (NetworkDetector.detect(this)) {
			mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} 
		mWvFollows.getSettings().setDomStorageEnabled(true);
		mWvFollows.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
	    Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
	    mWvFollows.getSettings().setDatabasePath(cacheDirPath); 
	    mWvFollows.getSettings().setAppCachePath(cacheDirPath);
	    mWvFollows.getSettings().setAppCacheEnabled(true);
		
		mWvFollows.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openLink(view, url);
				return true;
			}
		});

		mWvFollows.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                	bar.setVisibility(View.GONE);
                	followsLoaded = true;
                }
			}
		});
		
		mWvFollows.addJavascriptInterface(this, "js2java");

		
		mWvFans.setVerticalScrollbarOverlay(true);
		mWvFans.getSettings().setJavaScriptEnabled(true);
		mWvFans.getSettings().setAllowFileAccess(true);
		mWvFans.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvFans.getSettings().setSavePassword(false);
		if (NetworkDetector.detect(this)) {
			mWvFans.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvFans.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} 
		mWvFans.getSettings().setDomStorageEnabled(true);
		mWvFans.getSettings().setDatabaseEnabled(true);
	    Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
	    mWvFans.getSettings().setDatabasePath(cacheDirPath); 
	    mWvFans.getSettings().setAppCachePath(cacheDirPath);
	    mWvFans.getSettings().setAppCacheEnabled(true);
		
		mWvFans.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openLink(view, url);
				return true;
			}
		});

		mWvFans.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                	bar.setVisibility(View.GONE);
                	fansLoaded = true;
                }
			}
		});
		
		mWvFans.addJavascriptInterface(this, "js2java");
	}
	
	/**
	 * Links using http or https on the app's own site host load in the same WebView; any other
	 * link, such as another host or a mailto or tel link, goes to ACTION_VIEW. If no app can open
	 * it, the exception is logged and the tap does nothing.
	 */
	private void openLink(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// A URL with no scheme gives a null scheme; "http".equalsIgnoreCase(null) is false, so
		// such links take the ACTION_VIEW branch.
		if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.lessonhub.example".equalsIgnoreCase(uri.getHost())) {
			view.loadUrl(url);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs after onCreate and again each time the activity returns to the foreground. Clearing all
	 * flags marks every tab stale, but only the tab in view is reloaded now; the others reload
	 * when selected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		personLoaded = false;
		worksLoaded = false;
		groupLoaded = false;
		followsLoaded = false;
		fansLoaded = false;
		
		// On the first start the selection is still tabPerson, so nothing loads here; the first
		// user data comes from loadUserInfo in onCreate.
		if (!selectedTabId.equals("tabPerson")) {
			if (selectedTabId.equals("tabWorks")) {
				// The bar is not shown first for WebView reloads; the WebChromeClient shows it as
				// soon as progress callbacks begin.
				String url = "https://www.lessonhub.example/mobile/userHome.jsp?userid=" + String.valueOf(userId);
				mWvWorks.loadUrl(url);
			} else if (selectedTabId.equals("tabGroup")) {
				bar.setVisibility(View.VISIBLE);
				GetGroupsAsynTask task = new GetGroupsAsynTask();
				task.execute();
			} else if (selectedTabId.equals("tabFans")) {
				String url = "https://www.lessonhub.example/mobile/follows.jsp?userid=" + String.valueOf(userId);
				mWvFollows.loadUrl(url);
				url = "https://www.lessonhub.example/mobile/fans.jsp?userid=" + String.valueOf(userId);
				mWvFans.loadUrl(url);
			}
		}
	}
	
	/**
	 * Called from page script on a WebView background thread, so starting the next activity is
	 * posted to the UI thread. When ParseUtil returns null the call does nothing.
	 */
	@JavascriptInterface
	public void showVideo(String jsonString) {
		final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
		if (videoInfo != null) {

			runOnUiThread(new Runnable() {
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putParcelable("videoInfo", videoInfo);
					Intent intent = new Intent(UserInfoActivity.this, VideoDetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
		
	}
	
	
	@JavascriptInterface
	public void showUser(final String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		if (user !=null ) {
			if (myApp.getUserInfo()!=null && user.getUserId()==myApp.getUserInfo().getUserId()) {
				runOnUiThread(new Runnable() {
					public void run() {
						
						String text = getResources().getString(R.string.tip_is_myself);
						Toast toast = Toast.makeText(UserInfoActivity.this,text, Toast.LENGTH_SHORT);
						toast.show();
						
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
					    Bundle bundle = new Bundle();
					    bundle.putInt("type", 1);
					    bundle.putParcelable("userInfo", user);
						Intent intent = new Intent(UserInfoActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				});
			}
		}

	}
	
	@JavascriptInterface
	public void showColumn(final String jsonString) {
		
		// getLong, getString and getInt throw on a missing key, so every key except likeCount and
		// commentCount is required; any failure is logged and no screen opens.
		try {
			JSONObject obj = new JSONObject(jsonString);
			final CourseInfo item = new CourseInfo();
        	item.setCourseId(obj.getLong("columnid"));
        	item.setName(obj.getString("title"));
        	item.setCatalogCode(obj.getString("catalog"));
        	item.setAuthor(obj.getString("author"));
        	item.setDescr(obj.getString("intro"));
        	item.setExerciseCount(obj.getInt("exercisenum"));
        	item.setVideoCount(obj.getInt("videonum"));
        	item.setSubscribeCount(obj.getInt("subscribenum"));
        	if (obj.has("likeCount")) {
        		item.setLikeCount(obj.getInt("likeCount"));
        	}
        	if (obj.has("commentCount")) {
        		item.setCommentCount(obj.getInt("commentCount"));
        	}
        	item.setFaceUrl(obj.getString("bigthumb"));
        	item.setFaceThumbUrl(obj.getString("thumb"));
        	item.setAuthorCount(obj.getInt("teachernum"));
        	item.setPrice(obj.getInt("fee"));
        	item.setPublisherId(obj.getLong("userid"));
        	item.setSaleTimestamp(obj.getLong("saledate"));
        	item.setAuditTimestamp(obj.getLong("auditdate"));
        	item.setApplyTimestamp(obj.getLong("applydate"));
        	item.setCreateTimestamp(obj.getLong("createdate"));
        	item.setAuditMessage(obj.getString("reason"));
        	item.setStatus(obj.getInt("status"));
        	// Any nonzero value counts as true, so an "isjoin" of 2 marks the course as joined.
        	item.setSubscribed(obj.getInt("issubscribe")==0?false:true);
        	item.setJoined(obj.getInt("isjoin")==0?false:true);
        	
        	runOnUiThread(new Runnable() {
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putParcelable("course", item);
					Intent intent = new Intent(UserInfoActivity.this, CourseActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@JavascriptInterface
	public void showMagazinePage(final String jsonString) {
		
		// The page must send a "url" key; it is passed to MagazineActivity as "urlString", and a
		// malformed payload is only logged.
		try {
			JSONObject obj = new JSONObject(jsonString);
			final String urlString = obj.getString("url");
			
        	runOnUiThread(new Runnable() {
				public void run() {
					
					Intent i = new Intent(UserInfoActivity.this, MagazineActivity.class);
	            	Bundle bundle = new Bundle();
	            	bundle.putString("urlString", urlString);
	            	i.putExtras(bundle);
	            	startActivity(i);
					
				}
			});
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fetches the profile in the background; GetUserInfoAsynTask fills mUser and then calls
	 * initUserData.
	 */
	private void loadUserInfo() {
		GetUserInfoAsynTask getUserInfoAsynTask = new GetUserInfoAsynTask();
		getUserInfoAsynTask.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * 群列表的点击跳转
	 */	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		
		// Position indexes mGroupList directly, the same list the adapter was given.
		GroupInfo group = mGroupList.get(position);
    	
    	Intent i = new Intent(UserInfoActivity.this, GroupInfoActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putParcelable("group", group);
    	i.putExtras(bundle);
    	startActivity(i);
		
	}
	
	/**
	 * Takes a View so it can serve as a click handler. A guest is sent to LoginActivity and no
	 * request is made; otherwise flag 0 asks to follow and flag 1 asks to unfollow, depending on
	 * isFollowed.
	 */
	public void clickToFollow(View v) {
		
		if (myApp.getIsLoggedin()) {
			
			if (isFollowed==false) {
			
				FollowAsynTask followAsynTask = new FollowAsynTask();
				followAsynTask.execute(userId,0L);
			
			} else {
				
				FollowAsynTask followAsynTask = new FollowAsynTask();
				followAsynTask.execute(userId,1L);
			}
		} else {
			Intent intent = new Intent(UserInfoActivity.this, LoginActivity.class);
			startActivity(intent); 
		}
		
	}
	
	/**
	 * Runs a follow or unfollow request with params of user id and flag. errCode ends as the
	 * server's "err" on HTTP 200, 101 for any other status, 102 for a JSON error and 103 for any
	 * other exception. type records which request was sent so onPostExecute can set the button to
	 * the matching state.
	 */
	class FollowAsynTask extends AsyncTask<Long, Void, Void> {
		
		private int errCode = 0;
		
		private int type;
		
		@Override
		protected Void doInBackground(Long ... params) {
			
			Long userId = params[0];
			Long flag = params[1];
			
			DefaultHttpClient httpclient = null;
			try {
				
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset","UTF-8");

				// 5 seconds to connect and 30 seconds to wait for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient(parms);
			
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/followAndLike");  
				
				// Sends the application's session id as a cookie.
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
	       
		        JSONObject json = new JSONObject();

		        // Flag 0 sends type 0, and any other flag sends type 2.
		        if (flag == 0) {
		        	type = 0;
		        	json.put("type", type);
		        }
		        else {
		        	type = 2;
		        	json.put("type", type);
		        }
		        
		        json.put("id",userId);
		       
		        List<NameValuePair> params1 = new ArrayList<NameValuePair>();  
		        // The body is one form field whose value is JSON, e.g.
		        // followAndLike={"type":0,"id":42}.
		        params1.add(new BasicNameValuePair("followAndLike", json.toString()));

		        httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
		        HttpResponse response = httpclient.execute(httppost);
		        if(response.getStatusLine().getStatusCode() == 200){     
		            // 正常返回  
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	// A 200 reply without an "err" key throws JSONException and ends as 102.
		        	errCode = jsonObj.getInt("err");
		        	
		        	
		        } else {
		        	errCode = 101;
		        }
				
		        
			} catch (JSONException e) {
				errCode = 102;
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					// Each task builds its own client, so its connections are released when the
					// task ends.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			bar.setVisibility(View.GONE);
			
			if (errCode==0) {
				
				// type reflects the request that was sent, so a success sets the button to
				// followed after type 0 and to unfollowed after type 2.
				if (type == 0) {
					
					Toast.makeText(UserInfoActivity.this, "加关注成功!", Toast.LENGTH_LONG).show();
					Resources res = getResources();
					isFollowed = true;
					btnFollow.setText("取消关注");
					Drawable remove_follow = res.getDrawable(R.drawable.remove_following);
					remove_follow.setBounds(0, 0, remove_follow.getMinimumWidth(), remove_follow.getMinimumHeight());
					btnFollow.setCompoundDrawables(remove_follow, null, null, null);
				} else {
					
					Toast.makeText(UserInfoActivity.this, "取消关注成功!", Toast.LENGTH_LONG).show();
					Resources res = getResources();
					isFollowed = false;
					btnFollow.setText("加关注");
					Drawable add_follow = res.getDrawable(R.drawable.add_following);
					add_follow.setBounds(0, 0, add_follow.getMinimumWidth(), add_follow.getMinimumHeight());
					btnFollow.setCompoundDrawables(add_follow, null, null, null);
				}
			} else {
				Toast.makeText(UserInfoActivity.this, "关注操作失败!", Toast.LENGTH_LONG).show();
			}
			
		}
		
	}
	
	/**
	 * Posts {"userid": id} as the form field getUserInfo and copies the reply into mUser and
	 * isFollowed on the background thread. On HTTP 200, nickname, head, likes, city, intro and
	 * isfollow are required, while username, sex, email, mobile, birthday and isvip are optional.
	 * errCode uses the same codes as FollowAsynTask: 101 for a non-200 status, 102 for JSON errors
	 * and 103 for I/O errors.
	 */
	class GetUserInfoAsynTask extends AsyncTask<Void, Void, Void> {
		
		private int errCode = 0;
		
		@Override
		protected Void doInBackground(Void ... params) {
			
			DefaultHttpClient httpclient = null;
			try {
				
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset","UTF-8");

				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient(parms);
			
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/getUserInfo");  
				
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
	       
		        JSONObject json = new JSONObject();
		        
		        json.put("userid",userId);
		       
		        List<NameValuePair> params1 = new ArrayList<NameValuePair>();  
		        params1.add(new BasicNameValuePair("getUserInfo", json.toString()));

		        httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));

		        HttpResponse response = httpclient.execute(httppost);
		        
		        int code = response.getStatusLine().getStatusCode();
		        if(code == 200){     
		            // 正常返回  
		        	String strResult = EntityUtils.toString(response.getEntity()).trim();
		        	JSONObject jsonObj = new JSONObject(strResult);
		        	Log.d("UserInfoActivity", strResult);
		        	
		        	// Unlike FollowAsynTask, a reply without "err" counts as success here, since
		        	// errCode keeps its initial 0.
		        	if (jsonObj.has("err")) {
		        	   errCode = jsonObj.getInt("err");
		        	}
		        	
		        	if (errCode==0) {
		        		
		        		String nickname = jsonObj.getString("nickname");
		        		mUser.setNickname(nickname);
			        	
			        	String head = jsonObj.getString("head");
			        	mUser.setHead(head);
			        	
			        	int likeCount = jsonObj.getInt("likes");
			        	mUser.setLikes(likeCount);
			        	
			        	String city = jsonObj.getString("city");
			        	mUser.setCity(city);
			        	
			        	String intro = jsonObj.getString("intro");
			        	mUser.setDescr(intro);
			        	
			        	if (jsonObj.has("username")) {
			        		String username = jsonObj.getString("username");
			        		mUser.setUsername(username);
			        	}
			        	
			        	if (jsonObj.has("sex")) {
			        		mUser.setSex(jsonObj.getInt("sex"));
			        	}
			        	
			        	if (jsonObj.has("email")) {
			        		mUser.setEmail(jsonObj.getString("email"));
			        	}
			        	
			        	if (jsonObj.has("mobile")) {
			        		mUser.setMobile(jsonObj.getString("mobile"));
			        	}
			        	
			        	if (jsonObj.has("birthday")) {
			        		mUser.setBirthday(jsonObj.getString("birthday"));
			        	}
			        	
			        	// A missing "isfollow" throws here, after the earlier fields were already
			        	// written into mUser, and the task ends as 102.
			        	int follow = jsonObj.getInt("isfollow");
			        	
			        	isFollowed = false;
			        	// Any positive value means followed: 1 or 2 gives true, while 0 or a
			        	// negative gives false.
			        	if (follow > 0) {
			        		isFollowed = true;
			        	}
			        	
			        	if (jsonObj.has("isvip")) {
			        		// Only exactly 1 marks VIP; 2 gives false.
			        		mUser.setIsVip(jsonObj.getInt("isvip")==1);
			        	}
			        	
		        	} 
		        	
		        } else {
		        	errCode = 101;
		        }
				
		        
			} catch (IOException e) {
				
				errCode = 103;
			} catch (JSONException e) {
				
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// On any error the views keep whatever onCreate showed, and only the bar is hidden.
			bar.setVisibility(View.GONE);
			
			if (errCode==0) {
				initUserData();				
			}
			
		}
		
	}
	
	/**
	 * Downloads the avatar off the UI thread, then shows it and builds the profile QR code. Any
	 * download or decode exception is logged and the result is null; BitmapFactory also returns
	 * null for data it cannot decode.
	 */
	private class DownLoadImage extends AsyncTask<String, Integer, Bitmap>{  
		 
        @Override  
        protected Bitmap doInBackground(String... params) {  
            String url = params[0];  
            System.out.println(url);
            Bitmap tmpBitmap = null;
            try{
            	// The inner finally closes the stream even when decoding throws.
            	InputStream is = new URL(url).openStream();
            	try {
            		tmpBitmap = BitmapFactory.decodeStream(is);
            	} finally {
            		is.close();
            	}
			}catch(Exception e){
				e.printStackTrace();
			}
            return tmpBitmap;  
        }  
      
        @Override  
        protected void onProgressUpdate(Integer... values) {  
        	super.onProgressUpdate(values);  
        }  
      
        @Override  
        protected void onPostExecute(Bitmap result) { 
        	
        	bar.setVisibility(View.GONE);
        	
        	Resources res = getResources();
        	Drawable bd = new BitmapDrawable(res, result);
			mIvHead.setImageDrawable(bd);
			
			// The QR code encodes a profile URL ending with the user id, e.g. "?id=42" for user
			// 42.
			String codeString = "http://www.classvideo.example/api/web/viewUser?id=" + UserInfoActivity.this.mUser.getUserId();
			// With the drawing cache on, getDrawingCache returns the avatar view as a bitmap, used
			// as the logo inside the 320 by 320 QR image.
			UserInfoActivity.this.mIvHead.setDrawingCacheEnabled(true);

			Bitmap logoBm = mIvHead.getDrawingCache();
			
			Bitmap bmp = QREncodeUtil.createQRImage(codeString, 320, 320, logoBm);
			ivQRCode.setImageBitmap(bmp);
        }
		
    }
	
	/**
	 * Fetches the user's group list by posting {"userid": id, "type": 5} as the form field
	 * getList. doInBackground returns the raw body on HTTP 200 and null otherwise, with 101, 102
	 * or 103 in errCode. onPostExecute reads "err" and, on 0, marks the tab loaded and refills the
	 * list.
	 */
	class GetGroupsAsynTask extends AsyncTask<Void, Void, String> {
		
		private int errCode = 0;
		
		@Override
		protected String doInBackground(Void ... params) {
			
			String resultString = null;
			DefaultHttpClient httpclient = null;
			try {
				
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset","UTF-8");

				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient(parms);
			
				HttpPost httppost = new HttpPost("https://www.lessonhub.example/api/user/getList");  
				
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
	       
				JSONObject json = new JSONObject();

				json.put("userid", userId);
				json.put("type", 5);
		       
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();  
		        paramList.add(new BasicNameValuePair("getList", json.toString()));

		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
		        HttpResponse response = httpclient.execute(httppost);
		        
		        if(response.getStatusLine().getStatusCode() == 200){     
		            // 正常返回  
		        	resultString = EntityUtils.toString(response.getEntity()).trim();
		        } else {
		        	errCode = 101;
		        }
				
		        
			} catch (JSONException e) {
				errCode = 102;
			} catch (IOException e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			
			bar.setVisibility(View.GONE);
			
			if (result != null) {
				
				try {
					JSONObject jsonObj = new JSONObject(result);
					
					// A body without "err" or with invalid JSON throws into the catch and becomes
					// 102.
					errCode = jsonObj.getInt("err");
					
					if (errCode==0) {
						groupLoaded = true;
						Toast.makeText(UserInfoActivity.this, "获得群列表成功!", Toast.LENGTH_LONG).show();
						
						// updateGroups parses the same body a second time to build the GroupInfo
						// list.
						updateGroups(result);
						// Required because updateGroups changes the adapter's list in place
						// instead of replacing it.
						mGroupAdapter.notifyDataSetChanged();
					} 
				} catch (Exception e) {
					errCode = 102;
				} 
			} 
			
			// Covers both failures from doInBackground and a nonzero "err" or parse failure here;
			// the tab stays unloaded, so selecting it again retries.
			if (errCode!=0) {
				Toast.makeText(UserInfoActivity.this, "获得群列表失败!", Toast.LENGTH_LONG).show();
			}	
		}
		
	}
	
	/**
	 * 更新群列表
	 * @param data
	 */	
	private void updateGroups(String data) {
		
		// The list is cleared before parsing, so when an entry fails the list keeps only the
		// groups before it; if the third entry lacks "title", two groups remain and the exception
		// is logged. catalog, info and keys are optional, and all other keys are required.
		mGroupList.clear();
		
		try {
			JSONObject jsonObj = new JSONObject(data);
        	JSONArray groupArray = jsonObj.getJSONArray("list");
        	
        	int length = groupArray.length();
            for (int i = 0; i < length; i++) {
            	
            	GroupInfo group = new GroupInfo();
            	JSONObject obj = groupArray.getJSONObject(i);
            	group.setId(obj.getLong("groupId"));
            	group.setOwnerId(obj.getLong("owner"));
            	group.setOwnerNickname(obj.getString("ownerNickname"));
            	group.setOwnerHead(obj.getString("ownerHead"));
            	group.setManagerId(obj.getLong("manager"));
            	group.setManagerNickname(obj.getString("managerNickname"));
            	group.setManagerHead(obj.getString("managerHead"));
            	group.setGroupName(obj.getString("title"));
            	group.setGroupHead(obj.getString("head"));
            	group.setMemberCount(obj.getInt("userNum"));
            	group.setGroupModeId(obj.getLong("groupModeId"));
            	group.setGroupType(obj.getInt("lvl"));
            	group.setMaxMemberCount(obj.getInt("maxUserNum"));
            	group.setCreateDate(obj.getLong("createDate"));
            	group.setExpireDate(obj.getLong("expireDate"));
            	int isClosed = obj.getInt("isClose");
            	// Only a positive isClose calls setIsClosed(true); otherwise the bean keeps its
            	// default.
            	if (isClosed >0) {
            		group.setIsClosed(true);
            	}
            	
            	if (obj.has("catalog")) {
            		group.setCatalogCode(obj.getString("catalog"));
            	}
            	
            	if (obj.has("info")) {
            		group.setDescr(obj.getString("info"));
            	}
            	
            	if (obj.has("keys")) {
            		group.setKeys(obj.getString("keys"));
            	}
            	mGroupList.add(group);
            	
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}

/*
 * Shows another user's profile: onCreate takes the user id from the launching intent, starts a
 * background fetch of that user's details and follow state, and builds four tabs. Three tabs show
 * portal pages in WebViews keyed by the user id, and the group tab fills a ListView from a JSON
 * API. Each tab loads only on first selection, guarded by a per-tab loaded flag; onStart clears
 * all flags and reloads the visible tab. Pages call back through a JavaScript bridge to open video
 * or user screens, and the follow button posts a follow or unfollow request and relabels itself.
 * The AsyncTasks share mUser, isFollowed, the group list and one progress overlay with the
 * activity.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.OthersGroupAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.group.GroupInfoActivity;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
 * The lint suppression covers the addJavascriptInterface calls below, which expose this activity
 * to page scripts under the name js2java.
 */
@SuppressLint("JavascriptInterface")
public class OthersActivity extends AppCompatActivity implements OnItemClickListener {

    private ImageView ivQRCode;
    /**
     * Tap target for the QR-code dialog; the click handler set in onCreate passes mUser to it.
     */
    private View vQRCode;

    private TextView mTvNickname;
    private TextView mTvPosition;
    private TextView mTvIntro;
    private CircularImage mIvHead;
    private WebView mWvWorks;
    /**
     * Follows and fans both live on the follow tab and are always loaded together.
     */
    private WebView mWvFollows;
    private WebView mWvFans;

    private WebView mWvActivity;
    /**
     * Supplies the login state, the signed-in user and the session id sent as the JSESSIONID
     * cookie on every API request.
     */
    private BaseApplication myApp;

    /**
     * Id of the profile owner; 0 until onCreate reads the extras, and every page URL and request
     * body below is built from it.
     */
    private long userId = 0;

    /**
     * Id of the tab last shown; onStart branches on it, so it must be non-null before onStart
     * runs, which initTabHost guarantees.
     */
    private String selectedTabId;
    /**
     * Written by GetUserInfoAsynTask from the server's isfollow value and by FollowAsynTask after
     * a successful toggle; clickToFollow reads it to pick follow or unfollow.
     */
    boolean isFollowed = false;
    private UserInfo mUser;

    private Button btnFollow;

    private ListView mGroupListView = null;

    /**
     * One progress overlay shared by the four WebViews and the group and profile tasks: each
     * WebView shows it on any progress tick and hides it at 100, and the tasks hide it when done,
     * so the latest event decides.
     */
    private RelativeLayout bar;
    /**
     * Per-tab loaded flags: set true when a page reports 100 percent progress or the group list
     * parses, checked by onTabChanged to avoid reloading, and all cleared in onStart.
     */
    private boolean worksLoaded = false;
    private boolean groupLoaded = false;
    private boolean followsLoaded = false;
    private boolean fansLoaded = false;
    private boolean activityLoaded = false;

    /**
     * Handed to the adapter at creation; updateGroups refills it in place and the adapter is then
     * notified, and onItemClick indexes it by row position.
     */
    private List<GroupInfo> mGroupList = new ArrayList<GroupInfo>();
    private OthersGroupAdapter mGroupAdapter;

    /**
     * Only http or https links to this host stay inside the WebView; everything else goes to the
     * system via openLink.
     */
    private static final String PORTAL_HOST = "www.school-portal.example";

    /**
     * Routes every link a page tries to open: same-host web links reload the same WebView,
     * anything else is offered to other apps. Returns true in both cases so the WebView never
     * follows the link on its own.
     */
    private boolean openLink(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // The host test is case-insensitive and fails on a null host, so a mailto: URI, which has
        // no host, goes to the external branch; an uppercase HTTPS link to the portal host stays
        // inside.
        if (PORTAL_HOST.equalsIgnoreCase(uri.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            view.loadUrl(url);
        } else {
            try {
                // If no installed app handles the URI, startActivity throws a RuntimeException
                // subclass; it is caught and logged so a bad link does not crash the screen.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException e) {
                Log.w("OthersActivity", "cannot open " + url);
            }
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up after setContentView, and the order below matters: userId must
        // be read from the extras before loadUserInfo and before any URL is built.
        setContentView(R.layout.activity_others);

        myApp = (BaseApplication)getApplication();

        mTvNickname = this.findViewById(R.id.tvMyNickname);
        mTvPosition = this.findViewById(R.id.tvMyPosition);
        mTvIntro = this.findViewById(R.id.tvMyIntro);
        mIvHead = this.findViewById(R.id.ivMyHead);

        mGroupListView = this.findViewById(R.id.listView);
        // The adapter is built while userId still holds 0, because the extras are read a few lines
        // further down.
        mGroupAdapter = new OthersGroupAdapter(this, userId, mGroupList);
        mGroupListView.setAdapter(mGroupAdapter);
        mGroupListView.setOnItemClickListener(this);


        Bundle bundle = getIntent().getExtras();
        // type 0 means the caller passed only a userId long; any other value means a full UserInfo
        // parcelable, which is how showUser relaunches this screen with type 1.
        int type = bundle.getInt("type");
        if (type==0) {
            userId = bundle.getLong("userId");
        } else {
            UserInfo user = bundle.getParcelable("userInfo");
            userId = user.getUserId();
        }

        // mUser starts with only the id; GetUserInfoAsynTask fills the other fields before
        // initUserData displays them.
        mUser = new UserInfo();
        mUser.setUserId(userId);
        // The task's onPostExecute runs on the main thread, which is busy in onCreate, so
        // btnFollow and the WebViews are assigned before it can touch them.
        loadUserInfo();
        btnFollow = this.findViewById(R.id.btnFollow);
        // Must run before onStart, since it sets selectedTabId that onStart reads.
        initTabHost();

        mWvWorks = this.findViewById(R.id.wvWorks);
        mWvFollows = this.findViewById(R.id.wvfollow);
        mWvFans = this.findViewById(R.id.wvFans);
        mWvActivity = this.findViewById(R.id.wvActivity);
        bar = this.findViewById(R.id.outframe);
        initWvWorks();
        initWvFollow();
        initWvActivity();

        ivQRCode = this.findViewById(R.id.ivQRCode);
        vQRCode = this.findViewById(R.id.vQRCode);
        // Opens the QR-code dialog for whatever mUser holds at tap time, so before the profile
        // fetch returns it carries only the id.
        vQRCode.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent i = new Intent(OthersActivity.this, UserQRCodeDialogActivity.class);
                Bundle b = new Bundle();
                b.putParcelable("userInfo", mUser);
                i.putExtras(b);
                startActivity(i);
            }

        });
    }

    /**
     * Copies the fetched profile into the views; called from GetUserInfoAsynTask.onPostExecute
     * only when the fetch reported error code 0.
     */
    public void initUserData() {
        mTvNickname.setText(mUser.getNickname());
        // A blank city (all spaces) leaves the layout's default text, while the intro below is
        // skipped only when null or exactly empty, not when it is whitespace.
        if (mUser.getCity()!=null && !mUser.getCity().trim().equals("")) {
            mTvPosition.setText(mUser.getCity());
        }
        if (this.mUser.getDescr()!=null && !this.mUser.getDescr().equals("")) {
            mTvIntro.setText(this.mUser.getDescr());
        }

        // The stub shows while loading, separate images cover an empty URL and a failed load, and
        // the head is cached in memory only, drawn with rounded corners of radius 5.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_head)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        TabsActivity.imageLoader.displayImage(mUser.getHead(), mIvHead, options);

        Resources res = getResources();
        // Shows the unfollow label and icon when already following, otherwise the follow label;
        // FollowAsynTask repeats the same two branches after a toggle.
        if (isFollowed) {
            btnFollow.setText("取消关注");
            Drawable remove_follow = res.getDrawable(R.drawable.remove_following);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its minimum size first.
            remove_follow.setBounds(0, 0, remove_follow.getMinimumWidth(), remove_follow.getMinimumHeight());
            btnFollow.setCompoundDrawables(remove_follow, null, null, null);

        } else {
            btnFollow.setText("加关注");
            Drawable add_follow = res.getDrawable(R.drawable.add_following);
            add_follow.setBounds(0, 0, add_follow.getMinimumWidth(), add_follow.getMinimumHeight());
            btnFollow.setCompoundDrawables(add_follow, null, null, null);
        }
    }

    /**
     * Builds four tabs in order mine, group, follow, activity, each with an inflated icon
     * indicator and a content view from the layout, then wires lazy loading.
     */
    @SuppressWarnings("deprecation")
    private void initTabHost() {
        TabHost tabHost = this.findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();

        TabSpec spec = tabHost.newTabSpec("tabMine");

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        ImageView icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_mine);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabMine);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tabGroup");

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_group);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabGroup);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tabFollow");

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_fans);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabFollow);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tabActivity");

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
        icon = tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.tabinfo_activity);
        spec.setIndicator(tabIndicator);
        spec.setContent(R.id.tabActivity);
        tabHost.addTab(spec);

        tabHost.getTabWidget().setStripEnabled(false);

        // The listener is registered after all tabs are added; loading work for a tab happens here
        // only when its loaded flag is still false.
        tabHost.setOnTabChangedListener(new OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId) {
                selectedTabId = tabId;
                if (selectedTabId.equals("tabMine")) {
                    if (worksLoaded==false) {
                        String url = "https://www.school-portal.example/mobile/userHome.jsp?userid="+String.valueOf(userId);
                        mWvWorks.loadUrl(url);
                    }
                } else if (selectedTabId.equals("tabGroup")) {
                    if (groupLoaded==false) {
                        // Group data comes from the API rather than a WebView, so the overlay is
                        // shown here and hidden by the task's onPostExecute.
                        bar.setVisibility(View.VISIBLE);
                        GetGroupsAsynTask getGroupsAsynTask = new GetGroupsAsynTask();
                        getGroupsAsynTask.execute();
                    }
                } else if (selectedTabId.equals("tabFollow")) {
                    // Each of the two pages has its own flag, so if only fans finished earlier,
                    // only the follows page reloads.
                    if (followsLoaded==false) {
                        String url = "https://www.school-portal.example/mobile/follows.jsp?userid="+String.valueOf(userId);
                        mWvFollows.loadUrl(url);
                    }
                    if (fansLoaded==false) {
                        String url = "https://www.school-portal.example/mobile/fans.jsp?userid="+String.valueOf(userId);
                        mWvFans.loadUrl(url);
                    }
                } else if (selectedTabId.equals("tabActivity")) {
                    if (activityLoaded==false) {
                        String url = "https://www.school-portal.example/mobile/activity.jsp?userid="+String.valueOf(userId);
                        mWvActivity.loadUrl(url);
                    }
                }
            }
        });
        // Starts on the first tab, matching the tab the TabHost shows by default, so onStart loads
        // the works page first.
        selectedTabId = "tabMine";
    }

    /**
     * Configures the works WebView: scripts, storage and caching, in-app link routing through
     * openLink, progress tracking into worksLoaded, and the js2java bridge.
     */
    private void initWvWorks() {
        mWvWorks.setVerticalScrollbarOverlay(true);
        mWvWorks.getSettings().setJavaScriptEnabled(true);
        mWvWorks.getSettings().setAllowFileAccess(true);
        mWvWorks.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWvWorks.getSettings().setSavePassword(false);
        // The cache mode is chosen once, from connectivity at setup time: online uses normal HTTP
        // caching, offline prefers cached copies and falls back to the network.
        if (NetworkDetector.detect(this)) {
            mWvWorks.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
			/*
			 * 网络不可用时
			 */
            mWvWorks.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWvWorks.getSettings().setDomStorageEnabled(true);
        mWvWorks.getSettings().setDatabaseEnabled(true);

        // All four WebViews share this database and app-cache directory under the app's private
        // files folder.
        String cacheDirPath = this.getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
        mWvWorks.getSettings().setDatabasePath(cacheDirPath);
        mWvWorks.getSettings().setAppCachePath(cacheDirPath);
        mWvWorks.getSettings().setAppCacheEnabled(true);
        mWvWorks.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(view, url);
            }
        });

        // Shows the shared overlay on every progress tick and hides it at 100; reaching 100 is
        // what marks the works tab loaded, so an unfinished load is retried on the next tab
        // switch.
        mWvWorks.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                    // 证明数据加载成功了
                    worksLoaded = true;
                }
            }
        });
        // Exposes this activity to page scripts as js2java; only the @JavascriptInterface methods
        // showVideo and showUser are callable from the page.
        mWvWorks.addJavascriptInterface(this, "js2java");
    }

    /**
     * Configures both WebViews of the follow tab with the same settings as initWvWorks, each with
     * its own loaded flag.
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
			/*
			 * 网络不可用时
			 */
            mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWvFollows.getSettings().setDomStorageEnabled(true);
        mWvFollows.getSettings().setDatabaseEnabled(true);

        String cacheDirPath = this.getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
        mWvFollows.getSettings().setDatabasePath(cacheDirPath);
        mWvFollows.getSettings().setAppCachePath(cacheDirPath);
        mWvFollows.getSettings().setAppCacheEnabled(true);
        mWvFollows.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(view, url);
            }
        });

        mWvFollows.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                    // 证明数据加载成功了
                    followsLoaded = true;
                }
            }
        });
        mWvFollows.addJavascriptInterface(this, "js2java");

        //wv fans
        mWvFans.setVerticalScrollbarOverlay(true);
        // The fans WebView reuses cacheDirPath computed above for the follows WebView.
        mWvFans.getSettings().setJavaScriptEnabled(true);
        mWvFans.getSettings().setAllowFileAccess(true);
        mWvFans.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWvFans.getSettings().setSavePassword(false);
        if (NetworkDetector.detect(this)) {
            mWvFans.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
			/*
			 * 网络不可用时
			 */
            mWvFans.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWvFans.getSettings().setDomStorageEnabled(true);
        mWvFans.getSettings().setDatabaseEnabled(true);

        Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
        mWvFans.getSettings().setDatabasePath(cacheDirPath);
        mWvFans.getSettings().setAppCachePath(cacheDirPath);
        mWvFans.getSettings().setAppCacheEnabled(true);
        mWvFans.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(view, url);
            }
        });

        mWvFans.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                    // 证明数据加载成功了
                    fansLoaded = true;
                }
            }
        });
        mWvFans.addJavascriptInterface(this, "js2java");
    }

    /**
     * Configures the activity-tab WebView like initWvWorks, with completion tracked in
     * activityLoaded.
     */
    private void initWvActivity() {
        mWvActivity.setVerticalScrollbarOverlay(true);
        mWvActivity.getSettings().setJavaScriptEnabled(true);
        mWvActivity.getSettings().setAllowFileAccess(true);
        mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWvActivity.getSettings().setSavePassword(false);
        if (NetworkDetector.detect(this)) {
            mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
			/*
			 * 网络不可用时
			 */
            mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWvActivity.getSettings().setDomStorageEnabled(true);
        mWvActivity.getSettings().setDatabaseEnabled(true);

        String cacheDirPath = this.getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
        mWvActivity.getSettings().setDatabasePath(cacheDirPath);
        mWvActivity.getSettings().setAppCachePath(cacheDirPath);
        mWvActivity.getSettings().setAppCacheEnabled(true);
        mWvActivity.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(view, url);
            }
        });

        mWvActivity.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int progress) {
                bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                    bar.setVisibility(View.GONE);
                    // 证明数据加载成功了
                    activityLoaded = true;
                }
            }
        });
        mWvActivity.addJavascriptInterface(this, "js2java");
    }

    /**
     * Runs after onCreate and again each time the screen returns to the foreground, so returning
     * from another screen always refreshes the visible tab.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // All flags are cleared, so content of hidden tabs also reloads on its next selection, not
        // only the visible one.
        worksLoaded = false;
        groupLoaded = false;
        followsLoaded = false;
        fansLoaded = false;
        activityLoaded = false;
        // Reloads only the tab that is showing; for example, coming back while on the follow tab
        // reloads both the follows and fans pages.
        if (selectedTabId.equals("tabMine")) {
            String url = "https://www.school-portal.example/mobile/userHome.jsp?userid="+String.valueOf(userId);
            mWvWorks.loadUrl(url);
        } else if (selectedTabId.equals("tabGroup")) {
            bar.setVisibility(View.VISIBLE);
            GetGroupsAsynTask getGroupsAsynTask = new GetGroupsAsynTask();
            getGroupsAsynTask.execute();
        } else if (selectedTabId.equals("tabFollow")) {
            String url = "https://www.school-portal.example/mobile/follows.jsp?userid="+String.valueOf(userId);
            mWvFollows.loadUrl(url);
            url = "https://www.school-portal.example/mobile/fans.jsp?userid="+String.valueOf(userId);
            mWvFans.loadUrl(url);
        } else if (selectedTabId.equals("tabActivity")){
            String url = "https://www.school-portal.example/mobile/activity.jsp?userid="+String.valueOf(userId);
            mWvActivity.loadUrl(url);
        }
    }

    /**
     * Called by page script with a JSON video description; unparseable input makes ParseUtil
     * return null and nothing happens.
     */
    @JavascriptInterface
    public void showVideo(String jsonString) {
        final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
        if (videoInfo!=null) {
            // Bridge calls arrive on a WebView background thread, so starting the activity is
            // posted to the UI thread.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // 跳转到VideoDetailActivity
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("videoInfo", videoInfo);
                    Intent intent = new Intent(OthersActivity.this, VideoDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Called by page script with a JSON user description; tapping your own entry shows a toast,
     * any other user replaces this screen with that user's profile.
     */
    @JavascriptInterface
    public void showUser(String jsonString) {
        final UserInfo user = ParseUtil.parseUserInfo(jsonString);
        if (user != null) {
            // The self-check needs a signed-in user; when logged out, every user, including one
            // with your id, opens a profile.
            if (myApp.getUserInfo()!=null && user.getUserId()==myApp.getUserInfo().getUserId()){
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        String text = OthersActivity.this.getResources().getString(R.string.tip_is_myself);
                        Toast toast = Toast.makeText(OthersActivity.this, text, Toast.LENGTH_SHORT);
                        toast.show();
                    }});
            } else {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // 跳转到OthersActivity
                        Bundle bundle = new Bundle();
                        // type 1 tells onCreate to read the id from the UserInfo parcelable.
                        bundle.putInt("type", 1);
                        bundle.putParcelable("userInfo", user);
                        Intent intent = new Intent(OthersActivity.this, OthersActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Finishing this screen keeps the back stack from growing while browsing
                        // from profile to profile.
                        OthersActivity.this.finish();
                    }
                });
            }
        }
    }

    /**
     * Starts the async profile fetch; the result lands in mUser and isFollowed and is shown by
     * initUserData.
     */
    private void loadUserInfo() {
        GetUserInfoAsynTask getUserInfoAsynTask = new GetUserInfoAsynTask();
        getUserInfoAsynTask.execute();
    }

    /**
     * Adds no items of its own; returning true keeps the options menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Row position indexes mGroupList directly, so the list and the adapter's rows must stay in
     * step, as updateGroups and notifyDataSetChanged keep them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        GroupInfo group = mGroupList.get(position);

        Intent i = new Intent(this, GroupInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("group", group);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Logged-out users go to the login screen; otherwise the current follow state picks the
     * request flag, 0 to follow and 1 to unfollow.
     */
    public void clickToFollow(View v) {
        if (myApp.getIsLoggedin()) {
            if (isFollowed==false) {
                FollowAsynTask followAsynTask = new FollowAsynTask();
                followAsynTask.execute(new Long[]{userId, (long)0});
            } else {
                FollowAsynTask followAsynTask = new FollowAsynTask();
                followAsynTask.execute(new Long[]{userId, (long)1});
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 更新群公开信息列表
     * @param data
     */
    private void updateGroups(String data) {
        // Clearing first means a failed parse leaves an empty list rather than the previous
        // groups.
        mGroupList.clear();
        try {
            JSONObject json = new JSONObject(data);
            // Each entry must carry every field read with get* below; a missing one throws
            // JSONException and aborts the whole list.
            JSONArray groupArray = json.getJSONArray("list");
            int length = groupArray.length();
            for (int i=0;i<length; i++) {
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
                // Only a value above 0 sets the closed flag; 0 or less leaves GroupInfo's default
                // untouched.
                int isClosed = obj.getInt("isClose");
                if (isClosed>0)
                    group.setIsClosed(true);
                // catalog, info and keys are optional and set only when present.
                if (obj.has("catalog"))
                    group.setCatalogCode(obj.getString("catalog"));
                if (obj.has("info"))
                    group.setDescr(obj.getString("info"));
                if (obj.has("keys"))
                    group.setKeys(obj.getString("keys"));
                mGroupList.add(group);

            }
        } catch (Exception e) {
            // The exception is rethrown wrapped, so the caller's catch in GetGroupsAsynTask turns
            // it into error code 102.
            e.printStackTrace();
            mGroupList.clear();
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts a follow or unfollow request for one user. Arguments are the target id and a flag; the
     * result is only an error code, which onPostExecute turns into a toast and a button update.
     */
    class FollowAsynTask extends AsyncTask<Long, Void, Void> {
        /**
         * 0 means success; 101 a non-200 status, 102 a malformed reply, 103 any other failure;
         * otherwise the server's err value.
         */
        private int errCode = 0;
        private int type;
        @Override
        protected Void doInBackground(Long... args) {
            // args[0] is the target user id and args[1] the flag from clickToFollow.
            Long userId = args[0];
            Long flag = args[1];
            // Flag 0 maps to request type 0, follow; any other flag maps to type 2, unfollow;
            // onPostExecute branches on the same type.
            if (flag.longValue()==0)
                type = 0;
            else
                type = 2;

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Connect timeout 5 seconds, read timeout 30 seconds, both in milliseconds.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.school-portal.example/api/user/followAndLike");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                JSONObject json = new JSONObject();
                json.put("id", userId);
                json.put("type", type);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The server expects the JSON request as a single form field named after the
                // endpoint, here followAndLike.
                NameValuePair nameValuePair = new BasicNameValuePair("followAndLike", json.toString());
                params.add(nameValuePair);
                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost);

                if(response.getStatusLine().getStatusCode() == 200){
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    Log.d("OtherActivity",strResult);
                    // A reply without an err field throws JSONException and becomes 102.
                    errCode = jsonObj.getInt("err");
                } else {
                    errCode = 101;
                }
            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                // The client is created per request and its connection manager shut down in every
                // path, including failures.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so touching btnFollow and isFollowed here is safe from thread
            // conflicts with onTabChanged and clickToFollow.
            if (errCode==0) {
                // type 0 was a follow, so the button switches to the unfollow label; type 2
                // switches it back.
                if (type==0) {
                    Toast.makeText(OthersActivity.this, "加关注成功!", Toast.LENGTH_LONG).show();
                    Resources res = getResources();
                    isFollowed = true;
                    btnFollow.setText("取消关注");
                    Drawable remove_follow = res.getDrawable(R.drawable.remove_following);
                    remove_follow.setBounds(0, 0, remove_follow.getMinimumWidth(), remove_follow.getMinimumHeight());
                    btnFollow.setCompoundDrawables(remove_follow, null, null, null);

                } else {
                    Toast.makeText(OthersActivity.this, "取消关注成功!", Toast.LENGTH_LONG).show();
                    Resources res = getResources();
                    isFollowed = false;
                    btnFollow.setText("加关注");
                    Drawable add_follow = res.getDrawable(R.drawable.add_following);
                    add_follow.setBounds(0, 0, add_follow.getMinimumWidth(), add_follow.getMinimumHeight());
                    btnFollow.setCompoundDrawables(add_follow, null, null, null);
                }
            } else {
                // On failure isFollowed and the button stay as they were.
                Toast.makeText(OthersActivity.this, "关注操作失败!", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Fetches the profile for userId and writes it straight into mUser and isFollowed from the
     * background thread; onPostExecute then displays it or reports failure.
     */
    class GetUserInfoAsynTask extends AsyncTask<Void, Void, Void> {
        /**
         * Unlike FollowAsynTask, a reply lacking err leaves this at 0 and counts as success.
         */
        private int errCode = 0;

        @Override
        protected Void doInBackground(Void... args) {

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.school-portal.example/api/user/getUserInfo");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                JSONObject json = new JSONObject();
                // The same form-field convention as the follow request, under the name
                // getUserInfo.
                json.put("userid", userId);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                NameValuePair nameValuePair = new BasicNameValuePair("getUserInfo", json.toString());
                params.add(nameValuePair);

                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    Log.d("OthersActivity",strResult);
                    if (jsonObj.has("err")) {
                        errCode = jsonObj.getInt("err");
                    }
                    // nickname, head, likes, city, intro and isfollow are required; username, sex,
                    // birthday and isvip are optional.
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
                        if (jsonObj.has("sex"))
                            mUser.setSex(jsonObj.getInt("sex"));
                        if (jsonObj.has("birthday"))
                            mUser.setBirthday(jsonObj.getString("birthday"));
                        // Any positive isfollow counts as following; for example 2 sets isFollowed
                        // true.
                        int follow = jsonObj.getInt("isfollow");
                        isFollowed = false;
                        if (follow>0) {
                            isFollowed = true;
                        }
                        if (jsonObj.has("isvip"))
                            mUser.setIsVip((jsonObj.getInt("isvip")==1));
                    }

                }
                else {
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
            // Hides the shared overlay even though this task never shows it.
            bar.setVisibility(View.GONE);
            if (errCode==0) {
                initUserData();
            } else {
                Toast.makeText(OthersActivity.this, "获得用户信息失败!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Fetches the raw JSON group list for userId; onPostExecute checks the server's err and hands
     * the body to updateGroups on the UI thread.
     */
    class GetGroupsAsynTask extends AsyncTask<Void, Void, String> {
        private int errCode = 0;

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(Void... args) {
            // Stays null when the status is not 200 or the request throws, which onPostExecute
            // treats as failure.
            String strResult = null;
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.school-portal.example/api/user/getList");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                JSONObject json = new JSONObject();
                json.put("userid", userId);
                // Request type 5 is sent with the user id to the list endpoint.
                json.put("type", 5);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                NameValuePair nameValuePair = new BasicNameValuePair("getList", json.toString());
                params.add(nameValuePair);

                HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                } else {
                    errCode = 101;
                }

            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // The body is returned unparsed so the list is built on the UI thread, where the
            // adapter reads it.
            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);
            // A null result skips parsing; errCode is already non-zero from doInBackground, so the
            // failure toast below shows.
            if (result!=null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // Only err 0 marks the group tab loaded; any other server code leaves
                    // groupLoaded false so the next tab switch retries.
                    errCode = json.getInt("err");
                    if (errCode==0) {
                        bar.setVisibility(View.GONE);
                        // updateGroups refills the list the adapter reads, so notifyDataSetChanged
                        // must follow it.
                        updateGroups(result);
                        groupLoaded = true;
                        Toast.makeText(OthersActivity.this, "获得群列表成功!", Toast.LENGTH_LONG).show();
                        mGroupAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // Reached when err is missing or updateGroups rethrows; updateGroups has
                    // already cleared the list, so the adapter is refreshed to show it empty.
                    errCode=102;
                    mGroupAdapter.notifyDataSetChanged();
                }
            }
            // One failure toast covers HTTP, network, parse and server errors.
            if (errCode!=0) {
                Toast.makeText(OthersActivity.this, "获得群列表失败!", Toast.LENGTH_LONG).show();
            }
        }

    }



}

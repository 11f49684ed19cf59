/*
 * Shows a course and album ranking web page in a WebView and passes page events back to native
 * screens. onCreate sets up the toolbar and calls initView, which hides the progress frame,
 * configures the WebView through initWebView and then loads the home page, so every setting and
 * client is in place before the first load. Links on the course host stay in the WebView, and
 * other links go to outside apps. Page scripts call showColumn and showUser through the js2java
 * object; these build a CourseInfo or UserInfo and open the course or user screen on the UI
 * thread.
 */
package com.qualazo.iteacherphone.course;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

import org.json.JSONObject;

public class CoursesActivity extends AppCompatActivity {
    /**
     * Id of the search menu item, matched again in onOptionsItemSelected.
     */
    public static final int MENUITEM_ID_SEARCH = 1;

    /**
     * Kept so showUser can read the logged-in user.
     */
    private BaseApplication myApp;
    private Toolbar toolbar;
    private MenuItem mnuSearch;

    /**
     * Progress frame toggled by the WebChromeClient while pages load.
     */
    private RelativeLayout bar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity);

        myApp = (BaseApplication) this.getApplication();

        toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle("课程/专辑排行");

        setSupportActionBar(toolbar);
        // The up arrow is shown and the home icon hidden; pressing up arrives as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        initView();
    }

    public void initView() {
        bar = this.findViewById(R.id.outframe);
        bar.setVisibility(View.GONE);

        mWebView = this.findViewById(R.id.wvActivity);
        // Must run before loadUrl so the first page already gets JavaScript, the cache settings
        // and both clients.
        initWebView();

        mWebView.loadUrl("https://www.courses.example/mobile/column/columnsHome.jsp");
    }

    private void initWebView() {
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSavePassword(false);
        // With a network, normal cache rules apply; offline, cached copies are used even when
        // expired, and the network is tried only when nothing is cached.
        if (NetworkDetector.detect(CoursesActivity.this)) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebView.getSettings().setDomStorageEnabled(true);//H5 localstorage
        mWebView.getSettings().setDatabaseEnabled(true);

        // The database and the app cache share one folder under the app's internal files
        // directory.
        String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
        Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL without a host, such as a bare scheme link, parses to a null host and is
                // also sent outside.
                if (!"www.courses.example".equals(Uri.parse(url).getHost())) {
                    try {
                        // If no app can open the URL, the exception is printed and the link is
                        // dropped; returning true keeps the WebView from loading it in either
                        // case.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
                //使用WebView加载显示url
                view.loadUrl(url);
                // 返回true
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Shown on every progress report and hidden only at 100, so reports of 30 then 70
                // keep it visible until the load completes.
                bar.setVisibility(View.VISIBLE);
                if(progress == 100) {
                    bar.setVisibility(View.GONE);
                }
            }

    });
        // Exposes this activity's @JavascriptInterface methods to page scripts under the name
        // js2java.
        mWebView.addJavascriptInterface(this, "js2java");
}

    @JavascriptInterface
    public void showColumn(String jsonString) {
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
            // Any nonzero value counts as true, so 2 also marks the course as subscribed.
            item.setSubscribed(obj.getInt("issubscribe") == 0 ? false : true);
            item.setJoined(obj.getInt("isjoin") == 0 ? false : true);

            // The activity start is posted to the UI thread because bridge calls arrive off it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("course", item);
                    Intent intent = new Intent(CoursesActivity.this, CourseActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showUser(String jsonString) {
        final UserInfo user = ParseUtil.parseUserInfo(jsonString);
        if (user != null) {
            // When no one is logged in, the self check is skipped and any user's page opens.
            if (myApp.getUserInfo() != null) {
                if (user.getUserId() == myApp.getUserInfo().getUserId()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(CoursesActivity.this, CoursesActivity.this.getResources().getString(R.string.tip_is_myself), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                    return;
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    bundle.putParcelable("userInfo", user);
                    Intent intent = new Intent(CoursesActivity.this, UserInfoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");
        mnuSearch.setIcon(R.drawable.search_white);
        mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENUITEM_ID_SEARCH:
                final Intent i = new Intent(this, CourseListActivity.class);
                startActivity(i);

                break;
            case android.R.id.home:
                this.finish();
                break;
        }
        // Both handled cases still reach the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes a View so it fits the signature of a layout onClick handler; it closes the activity.
     */
    public void clickClose(View v) {
        finish();
    }

}

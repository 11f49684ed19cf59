/*
 * Shows the signed-in user's messages page in a WebView and opens native screens from it. onCreate
 * reads the nickname and userId extras, sets up the toolbar and configures the WebView. The page
 * itself is loaded in onStart, and only while the application reports a logged-in user, so it is
 * fetched again each time the screen becomes visible. Links whose URL starts with the app's https
 * host stay in the view, and others go to the system. Page scripts call showVideo and showUser
 * through "js2java" to open video details or a user profile on the UI thread, and onDestroy
 * detaches and destroys the WebView.
 */
package com.qualazo.iteacherphone;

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

/**
 * 消息Activity
 * 显示消息界面
 * @see  android.support.v7.app.AppCompatActivity
 */
public class NotificationActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private WebView mWvNotification;
    private RelativeLayout bar;
    /**
     * Application object, queried for login state in onStart and for the current user in showUser.
     */
    private BaseApplication myApp;
    private String nickname;
    /**
     * Id sent as the userid query parameter of the messages page.
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        myApp = (BaseApplication) getApplication();

        // The starting Intent must carry extras: without them getExtras() returns null and reading
        // "nickname" throws.
        Bundle bundle = getIntent().getExtras();
        nickname = bundle.getString("nickname");
        // getLong returns 0 when "userId" is missing or not stored as a long, so the page would
        // then be asked for userid=0.
        userId = bundle.getLong("userId");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("消息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        bar = findViewById(R.id.outframe);
        mWvNotification = findViewById(R.id.wvNotification);
        //3.初始化WebView
        initWvNotification();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true keeps the menu enabled although no items are added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes the screen; super still runs and its result is
                // returned.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);

    }
    @Override
    public void onStart(){
        super.onStart();
        // When no one is logged in, nothing is loaded and the WebView stays blank.
        if(myApp.getIsLoggedin()){
            // With userId 42 the URL ends in "notify.jsp?userid=42". Loading here rather than in
            // onCreate refreshes the list whenever the user comes back, for example from a video
            // opened out of it.
            String url = "https://www.app-host.example/mobile/notify.jsp?userid="+String.valueOf(userId);
            mWvNotification.loadUrl(url);
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();

        //销毁回退栈的时候，要把回退栈中的页面的WebView全部销毁。
        ViewGroup vg = (ViewGroup) (mWvNotification.getParent());
        // The WebView is taken out of its parent before destroy(), because destroy() is meant to
        // run only after the view has left the view hierarchy.
        vg.removeView(mWvNotification);
        mWvNotification.removeAllViews();
        mWvNotification.destroy();
    }

    private void initWvNotification() {

        //webview的设置，解决不显示滚动条的问题。
        mWvNotification.setVerticalScrollbarOverlay(true);

        //设置支持javascript
        mWvNotification.getSettings().setJavaScriptEnabled(true);

        mWvNotification.getSettings().setAllowFileAccess(true);

        mWvNotification.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWvNotification.getSettings().setSavePassword(false);

        //配置缓存
        // LOAD_CACHE_ELSE_NETWORK    只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        // LOAD_DEFAULT               根据cache-control决定是否从网络上取数据。
        if (NetworkDetector.detect(this)) {
            // Cache mode follows the connection state at setup only; nothing in this class changes
            // it later.
            mWvNotification.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //有网络的时候，加载网络中的资源
        } else {
            mWvNotification.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //没有网络的时候，加载本地的资源
        }
        //开启DOM storage
        mWvNotification.getSettings().setDomStorageEnabled(true);
        //开启database storage
        mWvNotification.getSettings().setDatabaseEnabled(true);
        //设置application caches
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        Log.i("SetupFragment","cacheDirPath="+cacheDirPath);
        // Database and app cache use the same "webcache" folder under the app's files directory,
        // the same path the other web screens build.
        mWvNotification.getSettings().setDatabasePath(cacheDirPath);
        mWvNotification.getSettings().setAppCachePath(cacheDirPath);
        mWvNotification.getSettings().setAppCacheEnabled(true); //开启Application Cache功能

        mWvNotification.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("https://www.app-host.example/")) {
                    view.loadUrl(url);//使用当前WebView处理跳转
                    return true;//true表示此事件在此处被处理，不需要再广播
                }
                try {
                    // Links that no app can open are logged and dropped; only
                    // ActivityNotFoundException is caught here.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w("NotificationActivity", "no activity for url");
                }
                // Always returning true means every navigation is decided by this method, never by
                // the WebView's default handling.
                return true;
            }
        });

        mWvNotification.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged (WebView mWebView, int newProgress){
                // The bar is shown on each progress callback and hidden once progress reaches 100.
                bar.setVisibility(View.VISIBLE);
                if(newProgress == 100){
                    bar.setVisibility(View.GONE);
                }
            }
        });

        // Page scripts call showVideo and showUser on the object named js2java; both run on a
        // WebView thread, which is why they post their work with runOnUiThread.
        mWvNotification.addJavascriptInterface(this, "js2java");
    }

    /**
     * 通过js来获取videoInfo打开详情界面
     * @param jsonString json
     */
    @JavascriptInterface
    public void showVideo(String jsonString){
        // When ParseUtil returns null the call has no effect.
        final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
        if(videoInfo != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    // The Parcelable VideoInfo reaches VideoDetailActivity under the "videoInfo"
                    // key.
                    bundle.putParcelable("videoInfo",videoInfo);
                    Intent intent = new Intent(NotificationActivity.this,VideoDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            });
        }
    }

    /**
     * 通过js来获取userInfo打开分享人界面
     * @param jsonString json
     */
    @JavascriptInterface
    public void showUser(String jsonString){
        final UserInfo user = ParseUtil.parseUserInfo(jsonString);
        if(user != null){

            // An id equal to the logged-in user's means the user chose themselves; with no
            // logged-in user the profile screen opens instead.
            if(myApp.getUserInfo() != null && user.getUserId() == myApp.getUserInfo().getUserId()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tipstr = getResources().getString(R.string.tip_is_myself);
                        Toast toast = Toast.makeText(NotificationActivity.this,tipstr,Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        // UserInfoActivity receives type 1 and the parsed user under "type" and
                        // "userInfo".
                        bundle.putInt("type",1);
                        bundle.putParcelable("userInfo",user);
                        Intent intent = new Intent(NotificationActivity.this,UserInfoActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }

        }
    }
}

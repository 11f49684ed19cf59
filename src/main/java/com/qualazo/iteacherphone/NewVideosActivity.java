/*
 * Shows the latest-videos web page inside a WebView and links it back to native screens. onCreate
 * sets up the toolbar, configures the WebView through initWvHelp and then loads the page. The
 * WebViewClient keeps links to the app's own host in the same view and hands any other link to the
 * system. Page scripts reach the activity through the "js2java" interface. Its showVideo and
 * showUser parse a JSON string, then switch to the UI thread to open VideoDetailActivity or
 * UserInfoActivity, or to show a toast when the chosen user is the logged-in one.
 */
package com.qualazo.iteacherphone;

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

/**
 * 最新微课视频Activity
 * 最新微课视频
 * @see  android.support.v7.app.AppCompatActivity
 */
public class NewVideosActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private WebView mWvHelp;
    private RelativeLayout bar;
    /**
     * Application object, read in showUser to get the logged-in user's info.
     */
    private BaseApplication myApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("最新微课");
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran just before;
        // the up arrow it enables arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mWvHelp = findViewById(R.id.wvHelp);
        bar = findViewById(R.id.outframe);

        // Settings, clients and the JavaScript interface must be in place before loadUrl;
        // otherwise the first page would load without JavaScript or the chosen cache mode, and its
        // links would skip the custom client.
        initWvHelp();

        String url = "https://www.app-host.example/mobile/latestVideos.jsp";
        mWvHelp.loadUrl(url);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true keeps the options menu enabled even though no items are inflated into it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                // The up arrow closes the screen; the call still falls through to super, whose
                // result is returned.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //设置帮助界面
    private void initWvHelp() {

        mWvHelp.setVerticalScrollbarOverlay(true);

        //3.设置支持javascript
        mWvHelp.getSettings().setJavaScriptEnabled(true);

        mWvHelp.getSettings().setAllowFileAccess(true);

        mWvHelp.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWvHelp.getSettings().setSavePassword(false);
        //配置缓存
        // LOAD_CACHE_ELSE_NETWORK    只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        // LOAD_DEFAULT               根据cache-control决定是否从网络上取数据。
        if (NetworkDetector.detect(this)) {
            // Cache mode is chosen once, from the connection state at setup time; resetCacheMode
            // applies the same choice later for a given online flag.
            mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //有网络的时候，加载网络中的资源
        } else {
            mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //没有网络的时候，加载本地的资源
        }
        //开启DOM storage
        mWvHelp.getSettings().setDomStorageEnabled(true);
        //开启database storage
        mWvHelp.getSettings().setDatabaseEnabled(true);
        //设置application caches
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        // Database and app cache share one directory under the app's private files, so a files
        // directory of "/x/files" gives "/x/files/webcache".
        mWvHelp.getSettings().setDatabasePath(cacheDirPath);
        mWvHelp.getSettings().setAppCachePath(cacheDirPath);
        mWvHelp.getSettings().setAppCacheEnabled(true); //开启Application Cache功能

        mWvHelp.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (("http".equals(scheme) || "https".equals(scheme))
                        && "www.app-host.example".equals(uri.getHost())) {
                    view.loadUrl(url);//使用当前WebView处理跳转
                    return true;//true表示此事件在此处被处理，不需要再广播
                }
                try {
                    // Any other link is offered to whichever app handles ACTION_VIEW; if none does
                    // or the start fails, the exception is printed and the link is dropped.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning true in both branches means the WebView never navigates on its own;
                // every load goes through one of the two paths above.
                return true;
            }
        });

        mWvHelp.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged (WebView mWebView, int newProgress){
                // The loading bar is shown on every progress update and hidden only when progress
                // reaches 100, so it reappears for each new page.
                bar.setVisibility(View.VISIBLE);
                if(newProgress == 100){
                    bar.setVisibility(View.GONE);
                }
            }
        });

        // Exposes this activity to page scripts as js2java; on current Android versions only the
        // methods marked @JavascriptInterface, showVideo and showUser, can be called from the
        // page.
        mWvHelp.addJavascriptInterface(this, "js2java");
    }

    /**
     * Switches the cache mode for later loads: true follows Cache-Control, false uses any cached
     * copy and goes to the network only on a miss.
     */
    public void resetCacheMode(boolean isOnline) {
        if (isOnline) {
            mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //有网络的时候，加载网络中的资源
        }
        else {
            mWvHelp.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //没有网络的时候，加载本地的资源
        }
    }

    /**
     * 点击Close
     * @param v 当前View
     */
    public void clickClose(View v){
        // Takes a View so it matches the signature an XML onClick attribute needs.
        finish();
    }

    /**
     * 通过js来获取videoInfo打开详情界面
     * @param jsonString json
     */
    @JavascriptInterface
    public void showVideo(String jsonString){
        // Called from page JavaScript on a WebView thread, not the main thread; when ParseUtil
        // returns null the call does nothing.
        final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
        if(videoInfo != null){
            // Starting an activity is moved to the UI thread; a failure there is printed rather
            // than passed back to the page.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("videoInfo",videoInfo);
                        Intent intent = new Intent(NewVideosActivity.this,VideoDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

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

            // The chosen user is compared with the logged-in user by id; when no one is logged in
            // the check fails and the profile screen opens.
            if(myApp.getUserInfo() != null && user.getUserId() == myApp.getUserInfo().getUserId()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Choosing oneself shows a short toast instead of opening one's own
                        // profile.
                        String tipstr = getResources().getString(R.string.tip_is_myself);
                        Toast toast = Toast.makeText(NewVideosActivity.this,tipstr,Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        // UserInfoActivity receives type 1 and the parsed user under the "type"
                        // and "userInfo" keys.
                        bundle.putInt("type",1);
                        bundle.putParcelable("userInfo",user);
                        Intent intent = new Intent(NewVideosActivity.this,UserInfoActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }

        }
    }
}

/*
 * Shows the user's point order log page in a WebView. onCreate sets up the toolbar and configures
 * the WebView. onStart loads the page, so it is fetched again each time the screen becomes
 * visible. onDestroy clears the WebView's cache and history before detaching and destroying it.
 * Every link the page follows is loaded in the same view, and no JavaScript bridge is added.
 */
package com.qualazo.iteacherphone;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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

/**
 * 订单Activity
 * 查看点数订单
 * @see  android.support.v7.app.AppCompatActivity
 */
public class OrdersActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private WebView mWvOrders;
    private RelativeLayout bar;
    private BaseApplication myApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("帐单");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        bar = findViewById(R.id.outframe);

        mWvOrders = findViewById(R.id.wvOrders);

        // Setup must come before the first loadUrl in onStart; onCreate always runs first, so the
        // page loads with these settings.
        initOrderWebview();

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
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow closes the screen; super still runs and its result is returned.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onStart(){
        super.onStart();
        String url = "https://www.app-host.example/mobile/pointlogs.jsp";
        // Loaded on every onStart, so coming back from another screen or app refreshes the log.
        mWvOrders.loadUrl(url);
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
        // clearCache(true) also removes cached files on disk, and the WebView cache belongs to the
        // whole app, so pages cached by the other web screens go too.
        mWvOrders.clearCache(true);
        mWvOrders.clearHistory();

        //销毁回退栈的时候，要把回退栈中的页面的WebView全部销毁。
        ViewGroup vg = (ViewGroup) (mWvOrders.getParent());
        // The WebView leaves its parent before destroy(), which is meant to run only after it is
        // out of the view hierarchy.
        vg.removeView(mWvOrders);
        mWvOrders.removeAllViews();
        mWvOrders.destroy();
    }


    private void initOrderWebview() {

        //webview的设置，解决不显示滚动条的问题。
        mWvOrders.setVerticalScrollbarOverlay(true);

        //设置支持javascript
        mWvOrders.getSettings().setJavaScriptEnabled(true);

        mWvOrders.getSettings().setAllowFileAccess(true);

        mWvOrders.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWvOrders.getSettings().setSavePassword(false);

        //配置缓存
        // LOAD_CACHE_ELSE_NETWORK    只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        // LOAD_DEFAULT               根据cache-control决定是否从网络上取数据。
        if (NetworkDetector.detect(this)) {
            // Cache mode is chosen once from the connection state at setup; resetCacheMode can
            // change it later.
            mWvOrders.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //有网络的时候，加载网络中的资源
        } else {
            mWvOrders.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //没有网络的时候，加载本地的资源
        }
        //开启DOM storage
        mWvOrders.getSettings().setDomStorageEnabled(true);
        //开启database storage
        mWvOrders.getSettings().setDatabaseEnabled(true);
        //设置application caches
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        // Database and app cache share the "webcache" folder under the app's files directory.
        mWvOrders.getSettings().setDatabasePath(cacheDirPath);
        mWvOrders.getSettings().setAppCachePath(cacheDirPath);
        mWvOrders.getSettings().setAppCacheEnabled(true); //开启Application Cache功能

        mWvOrders.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL, whatever its host or scheme, is loaded in this WebView; returning
                // true stops the default handling.
                view.loadUrl(url);//使用当前WebView处理跳转
                return true;//true表示此事件在此处被处理，不需要再广播
            }
        });

        mWvOrders.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged (WebView mWebView, int newProgress){
                // The bar stays visible through each load and is hidden only when progress reaches
                // 100.
                bar.setVisibility(View.VISIBLE);
                if(newProgress == 100){
                    bar.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Changes the cache mode for loads made after the call: true follows Cache-Control, false
     * prefers any cached copy.
     */
    public void resetCacheMode(boolean isOnline) {
        if (isOnline) {
            mWvOrders.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //有网络的时候，加载网络中的资源
        }
        else {
            mWvOrders.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //没有网络的时候，加载本地的资源
        }
    }
}

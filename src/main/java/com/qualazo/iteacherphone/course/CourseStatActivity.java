/*
 * Shows statistics in two tabs, each backed by its own WebView that loads a remote page. onCreate
 * sets up the toolbar, reads the signed-in user's id from the application and builds the tabs. It
 * then configures both WebViews and loads only the subscribe page. The author page loads the first
 * time its tab is selected, guarded by teacherLoaded. Both WebViews share the same settings, the
 * same cache directory and the same progress bar, and they route link clicks through openOutside.
 * Page script can call showUser through the "js2java" bridge to open another user's profile.
 */
package com.qualazo.iteacherphone.course;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

public class CourseStatActivity extends AppCompatActivity {

	private BaseApplication myApp;
	private Toolbar toolbar;
    private WebView mWvSubscribe;
    private WebView mWvTeacher;
    private RelativeLayout bar;
	private long userId;
	/**
	 * Holds the tag of the most recently selected tab, as reported by the tab-change listener.
	 */
	private String selectedTabId;
	/**
	 * Becomes true when the author page load is first requested, and is set again when that page
	 * reports 100% progress; it prevents reloading on later tab switches.
	 */
	private boolean teacherLoaded = false;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_course_stat);  

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("统计");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        myApp = (BaseApplication) getApplication();
        
        mWvSubscribe = findViewById(R.id.wvSubscribe);
        mWvTeacher = findViewById(R.id.wvTeacher);
        bar = findViewById(R.id.outframe);
        
        // Requires the application to already hold a signed-in user; a null user info here would
        // stop onCreate.
        userId = myApp.getUserInfo().getUserId();
        
        initTabHost();
    	initWebView();

        String url = "https://www.courses.example/mobile/column/statSubscribe.jsp";
	    // Only the subscribe page is loaded up front; the author page waits for its tab.
	    mWvSubscribe.loadUrl(url);
    }  
    
    private void initTabHost() {
		TabHost tabHost = this.findViewById(android.R.id.tabhost);
	    tabHost.setup();
	    TabHost.TabSpec spec;
	    View tabIndicator;
		ImageView iv;
		final TextView tv1, tv2;

		// The tag strings "tabSubscribe" and "tabTeacher" must match the comparisons in the
		// tab-change listener below, or the colour swap and lazy load never happen.
		spec = tabHost.newTabSpec("tabSubscribe");
	    tabIndicator = LayoutInflater.from(this).inflate(
	    		R.layout.tab_indicator_kp, null);
	    iv = tabIndicator.findViewById(R.id.icon);
	    iv.setImageResource(R.drawable.tabinfo_subscribe);
	    tv1 = tabIndicator.findViewById(R.id.textView1);
	    tv1.setText("订阅");
	    // Opaque ARGB colours: 0xffce3b4d marks the selected tab and white the unselected one, so
	    // the first tab starts highlighted.
	    tv1.setTextColor(0xffce3b4d);
	    spec.setIndicator(tabIndicator);
	    spec.setContent(R.id.tabSubscribe);
	    tabHost.addTab(spec);
	    
	    spec = tabHost.newTabSpec("tabTeacher");
	    tabIndicator = LayoutInflater.from(this).inflate(
	    		R.layout.tab_indicator_kp, null);
	    iv = tabIndicator.findViewById(R.id.icon);
	    iv.setImageResource(R.drawable.tabinfo_people);
	    tv2 = tabIndicator.findViewById(R.id.textView1);
	    tv2.setText("作者");
	    tv2.setTextColor(0xffffffff);
	    spec.setIndicator(tabIndicator);
	    spec.setContent(R.id.tabTeacher);
	    tabHost.addTab(spec);
	    
	    TabWidget tabWidget = tabHost.getTabWidget();//返回一个table。
	    tabWidget.setStripEnabled(false); //Disabling the strip
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId) 
            {
            	selectedTabId=tabId;
            	if(selectedTabId.equals("tabSubscribe"))
            	{
            		tv1.setTextColor(0xffce3b4d);
            		tv2.setTextColor(0xffffffff);
            	} 
            	else if(selectedTabId.equals("tabTeacher"))
            	{
            		tv1.setTextColor(0xffffffff);
            		tv2.setTextColor(0xffce3b4d);
            		
            		// Lazy load: the first switch to the author tab issues loadUrl, and later
            		// switches only recolour the labels.
            		if(teacherLoaded == false) {
            	        String url = "https://www.courses.example/mobile/column/statTeacher.jsp";
            		    mWvTeacher.loadUrl(url);
            	        teacherLoaded = true;
            		}
            	} 
            	else if(selectedTabId.equals("tabHistory"))
            	{
            		tv1.setTextColor(0xffffffff);
            		tv2.setTextColor(0xffffffff);
            	} 
            }
        }); 
	    selectedTabId="tabCatalog";
    }
    
    private void initWebView() {
		mWvSubscribe.setVerticalScrollbarOverlay(true);
		mWvSubscribe.getSettings().setJavaScriptEnabled(true);
		
		mWvSubscribe.getSettings().setAllowFileAccess(true);
		mWvSubscribe.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
		mWvSubscribe.getSettings().setSavePassword(false);

        // Cache mode is chosen once, at setup. Online uses normal HTTP caching; offline prefers
        // cached copies, even stale ones, before trying the network.
        if (NetworkDetector.detect(this)) {
        	mWvSubscribe.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
        	mWvSubscribe.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  
        }

        mWvSubscribe.getSettings().setDomStorageEnabled(true);
        mWvSubscribe.getSettings().setDatabaseEnabled(true);   
        // Both WebViews use this one directory for their database and app cache.
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache"; 
        Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);  
        mWvSubscribe.getSettings().setDatabasePath(cacheDirPath);
	    mWvSubscribe.getSettings().setAppCachePath(cacheDirPath);  
	    mWvSubscribe.getSettings().setAppCacheEnabled(true); 

		mWvSubscribe.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true stops the WebView's own navigation. A same-host link is reloaded
				// here with loadUrl, and any other link is handed to openOutside, which has
				// already launched it.
				if (!openOutside(view, url))
					view.loadUrl(url);
				return true;
			}
		});

		mWvSubscribe.setWebChromeClient(new WebChromeClient(){
			@Override  
			public void onProgressChanged(WebView view, int progress)
			{
				// The shared bar is shown on every progress update and hidden only at 100. An
				// update from either WebView toggles the same bar.
				bar.setVisibility(View.VISIBLE);
				if(progress==100){
					bar.setVisibility(View.GONE);
				}

			}
		});

		// Exposes this activity's @JavascriptInterface methods, such as showUser, to page script
		// as the object js2java.
		mWvSubscribe.addJavascriptInterface(this, "js2java");
	    
	    // === 作者
		mWvTeacher.setVerticalScrollbarOverlay(true);
		mWvTeacher.getSettings().setJavaScriptEnabled(true);
		
		mWvTeacher.getSettings().setAllowFileAccess(true);
		mWvTeacher.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
		mWvTeacher.getSettings().setSavePassword(false);

        if (NetworkDetector.detect(this)) {
        	mWvTeacher.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
        	mWvTeacher.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  
        }

        mWvTeacher.getSettings().setDomStorageEnabled(true);
        mWvTeacher.getSettings().setDatabaseEnabled(true);   
        Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);  
        mWvTeacher.getSettings().setDatabasePath(cacheDirPath);
	    mWvTeacher.getSettings().setAppCachePath(cacheDirPath);  
	    mWvTeacher.getSettings().setAppCacheEnabled(true); 

		mWvTeacher.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (!openOutside(view, url))
					view.loadUrl(url);
				return true;
			}
		});

		mWvTeacher.setWebChromeClient(new WebChromeClient(){
			@Override  
			public void onProgressChanged(WebView view, int progress)
			{
				bar.setVisibility(View.VISIBLE);
				if(progress==100){
					bar.setVisibility(View.GONE);
					
					// Also marks the author page as loaded once it fully finishes.
					teacherLoaded = true;
				}

			}
		});

		mWvTeacher.addJavascriptInterface(this, "js2java");
	}   
    

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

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

		// Home already called finish; the superclass still gets the item for default handling.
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
	}

	private boolean openOutside(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String current = view.getUrl();
		if (current != null && uri.getHost() != null
				&& uri.getHost().equals(Uri.parse(current).getHost())) {
			return false;
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			Log.w("CourseStatActivity", "no activity for " + url);
		}
		return true;
	}

	/**
	 * Called from page JavaScript on the WebView's bridge thread rather than the UI thread, so
	 * both branches post their UI work with runOnUiThread.
	 */
	@JavascriptInterface
	public void showUser(String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		// If the JSON cannot be parsed into a user, the call does nothing.
		if(user!=null){
			// Clicking your own entry only shows a tip; any other user opens their profile screen.
			if(myApp.getUserInfo() != null && user.getUserId()==myApp.getUserInfo().getUserId()){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String text = getResources().getString(
								R.string.tip_is_myself);
						Toast toast = Toast.makeText(CourseStatActivity.this, text,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}
			else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
					    bundle.putInt("type", 1);
					    // The user is passed under "userInfo" together with type 1 for the profile
					    // screen to read.
					    bundle.putParcelable("userInfo", user);

						Intent intent = new Intent(CourseStatActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
					    startActivity(intent);
					}
				});
			}
		}
	}
    
}

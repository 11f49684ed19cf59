/*
 * Shows the portal's publication list in a WebView and lets a logged-in user contribute a video to
 * a publication. The page calls back into the activity through a JavaScript bridge named
 * "js2java". showMagazinePage and showMagazineListPage open MagazineActivity with a URL taken from
 * the JSON. showContribute records the publication id and then opens MyVideoSelectActivity for a
 * result. onActivityResult takes the first chosen video and passes it, with that stored id, to
 * SubmissionInfoActivity. A menu item toggles between all publications and the user's own list.
 */
package com.qualazo.iteacherphone.magazine;

import android.content.ActivityNotFoundException;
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

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class MagazineListActivity extends AppCompatActivity{
	private Toolbar toolbar;
	private RelativeLayout bar;
	private WebView mWvMagazine;
	public static final int MENUITEM_ID_SWITCH = Menu.FIRST;
	private BaseApplication myApp;
	private MenuItem mnuSwitch;
	/**
	 * isFav tracks which list page is showing and drives the menu title. loaded becomes true once
	 * any page reaches 100% progress, after which loadWeb reloads instead of loading the list URL.
	 */
	private boolean isFav = false, loaded = false;
	/**
	 * Set by showContribute from the page and read back in onActivityResult, so it must survive
	 * the round trip through the video picker.
	 */
	private long mSelectedPublicationId;
	private static final int REQUEST_CODE_SELECT_VIDEO = 1001;
	/**
	 * Only http or https URLs on this host stay inside the WebView; see shouldOverrideUrlLoading.
	 */
	private static final String PORTAL_HOST = "www.portal.example";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_list);

        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("微课期刊列表");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        mWvMagazine = findViewById(R.id.wvMagazine);
        bar = findViewById(R.id.outframe);
        
        // The WebView is configured before the first load so that JavaScript, caching and the
        // bridge are already active for the list page.
        initWebView();

        String url = "https://www.portal.example/mobile/publications.jsp";
		mWvMagazine.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// isFav starts false, so the initial title offers a switch to the favorites list.
		mnuSwitch = menu.add(Menu.NONE, MENUITEM_ID_SWITCH, Menu.NONE, "我的收藏");
		mnuSwitch.setTitle("我的收藏");
		mnuSwitch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// Flips isFav, loads the matching page, and sets the title to name the other view. For
			// example, the first tap from the full list loads mypublications.jsp and shows "全部".
			case MENUITEM_ID_SWITCH:
				isFav = !isFav;
				if (!isFav) {
					mnuSwitch.setTitle("我的收藏");
					String url = "https://www.portal.example/mobile/publications.jsp";
					mWvMagazine.loadUrl(url);
				} else {
					mnuSwitch.setTitle("全部");
					String url = "https://www.portal.example/mobile/mypublications.jsp";
					mWvMagazine.loadUrl(url);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the picker started in showContribute are handled, and a non-OK result
		// or an empty selection starts nothing. Only index 0 is used because the picker is opened
		// with multi-select off.
		if (requestCode == REQUEST_CODE_SELECT_VIDEO) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				ArrayList<VideoInfo> list = extras.getParcelableArrayList("selectVideos");
				if (list.size() > 0) {
					VideoInfo video = list.get(0);
					Intent i = new Intent(this, SubmissionInfoActivity.class);
					Bundle b = new Bundle();
					b.putParcelable("videoInfo", video);
					b.putLong("publicationid", mSelectedPublicationId);
					i.putExtras(b);
					startActivity(i);
				}
			}
		}
	}

	@Override 
	protected void onDestroy() { 
		super.onDestroy(); 
	} 
	
	@Override
	public void onResume() {
		super.onResume();
        StatService.onResume(this);
	}

	@Override 
	public void onPause() { 
		super.onPause(); 
		StatService.onPause(this);
	}
	
    /**
     * Cache mode depends on connectivity at setup time: with a network, pages load normally;
     * without one, cached copies are preferred and the network is used only when nothing is
     * cached. resetCacheMode applies the same rule later. The database and the app cache share the
     * webcache folder under the files dir.
     */
    private void initWebView() {
        mWvMagazine.setVerticalScrollbarOverlay(true);
        mWvMagazine.getSettings().setJavaScriptEnabled(true);
        mWvMagazine.getSettings().setAllowFileAccess(true);
        mWvMagazine.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWvMagazine.getSettings().setSavePassword(false);
		if (NetworkDetector.detect(this)){
			mWvMagazine.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}else{
			mWvMagazine.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		mWvMagazine.getSettings().setDomStorageEnabled(true);
        
        //配置缓存数据库存储路径
        mWvMagazine.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
        mWvMagazine.getSettings().setDatabasePath(cacheDirPath);
        
        //配置Application存储路径，使Application Cache可用
        mWvMagazine.getSettings().setAppCachePath(cacheDirPath);
        mWvMagazine.getSettings().setAppCacheEnabled(true);
        
        mWvMagazine.setWebViewClient(new WebViewClient() {
            // Every navigation is consumed by returning true. Portal pages load in this WebView,
            // and anything else, such as another host or a non-web scheme, is handed to the system
            // with ACTION_VIEW. When no app can take it, the error is only printed.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Uri uri = Uri.parse(url);
            	String scheme = uri.getScheme();
            	boolean isWeb = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
            	if (isWeb && PORTAL_HOST.equalsIgnoreCase(uri.getHost())) {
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
        
        mWvMagazine.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
            	MagazineListActivity.this.bar.setVisibility(View.VISIBLE);
                if (progress == 100) {
                	MagazineListActivity.this.bar.setVisibility(View.GONE);
                	loaded = true;
                }
            }
        });
        // Exposes this activity's @JavascriptInterface methods to page scripts under the name
        // js2java.
        mWvMagazine.addJavascriptInterface(this, "js2java");
    }
    
    public void resetCacheMode(boolean isConnect){
    	if (isConnect){
    		mWvMagazine.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    	}else{
    		mWvMagazine.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	}
    }
	 
	 @JavascriptInterface
    public void showMagazinePage(String jsonString){
   	 try {
   		 String urlString;
			JSONObject data = new JSONObject(jsonString);
			urlString = data.getString("url");
       	runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(MagazineListActivity.this, MagazineActivity.class);
		      	Bundle bundle = new Bundle();
		      	bundle.putString("urlString", urlString);
		      	intent.putExtras(bundle);
		      	startActivity(intent);
				}
       	});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	 
	 @JavascriptInterface
    public void showMagazineListPage(String jsonString){
   	 try {
   		String urlString;
			JSONObject data = new JSONObject(jsonString);
			urlString = data.getString("url");
       	runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(MagazineListActivity.this, MagazineActivity.class);
		      	Bundle bundle = new Bundle();
		      	bundle.putString("urlString", urlString);
		      	intent.putExtras(bundle);
		      	startActivity(intent);
				}
       	});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	 
	 @JavascriptInterface
    public void showSubmission(String jsonString){
    }
	 
	 @JavascriptInterface
   public void showContribute(String jsonString){
    	 try {
    		 JSONObject data = new JSONObject(jsonString);
    		 mSelectedPublicationId = data.getLong("publicationid");
	      	runOnUiThread(new Runnable() {
			      	public void run() {
				      	if (!myApp.getIsLoggedin()){
							Toast toast = Toast.makeText(MagazineListActivity.this, "请先登录!", Toast.LENGTH_SHORT);
							toast.show();		
				      	}else{
			      			Bundle bundle = new Bundle();
			      			bundle.putBoolean("multiSelectEnabled", false);
			      			bundle.putInt("selectType", 1);
			      			Intent intent = new Intent(MagazineListActivity.this, MyVideoSelectActivity.class);
			      			intent.putExtras(bundle);
			      			startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
				      	}
			      	}
	      	});
		} catch (Exception e) {
			e.printStackTrace();
		}
   }
	 
	 /**
	  * Reloads the current page once any page has fully loaded; before that, it loads the full
	  * publication list from scratch.
	  */
	 public void loadWeb(){
		 if (loaded){
			 mWvMagazine.reload();
		 } else {
		 	String url = "https://www.portal.example/mobile/publications.jsp";
		 	mWvMagazine.loadUrl(url);
		 }
	 }
}

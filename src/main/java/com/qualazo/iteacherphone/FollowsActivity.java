/*
 * Shows a two-tab screen for the logged-in user: the first tab lists the catalogs they follow in a
 * grid, the second shows follow and fan pages in two WebViews. The catalog list is fetched once on
 * create by a background task that posts with the session cookie and parses a JSON array, and
 * again whenever the interest picker, started with request code 257, returns OK. Both WebViews are
 * configured and loaded only when the second tab is first chosen, and the shared progress bar is
 * hidden when the fetch ends or a page reaches 100 percent. The pages call back through the
 * "js2java" bridge into showUser to open another user's profile.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.InsterestGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.CatalogItem;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class FollowsActivity extends AppCompatActivity {

	private WebView mWvFollows;
	private WebView mWvFans;
	private RelativeLayout bar;
	private BaseApplication myApp;
	/**
	 * Id of the logged-in user, read once in onCreate and appended to both page addresses.
	 */
	private long userId;
	/**
	 * Each flag turns true when its WebView reports 100 percent; the tab listener loads the pages
	 * only while both are still false.
	 */
	private boolean followsLoaded = false, fansLoaded = false;
	private TextView mTvNoInsterested;
	private GridView mGridView;	
	/**
	 * Shared with the grid adapter and rebuilt from each successful fetch.
	 */
	private List<CatalogItem> mList = new ArrayList<CatalogItem>();
	private InsterestGridViewAdapter mAdapter;	
	private Toolbar toolbar;
	/**
	 * Set to "tabCatalog", the first tab added, in initTabHost, then updated by the tab change
	 * listener.
	 */
	private String selectedTabId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follows);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("关注和粉丝");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        myApp = (BaseApplication)getApplication();  
        mWvFollows = findViewById(R.id.wvfollow); 
        mWvFans = findViewById(R.id.wvFans); 
        bar = findViewById(R.id.outframe);

		// Requires that the application already holds user info; getUserInfo returning null here
		// would throw.
		userId = myApp.getUserInfo().getUserId();
		
		//初始化Tab标签
		initTabHost();
		
		mTvNoInsterested = findViewById(R.id.tvNoInsterested);
        
		//设置Grid
		mGridView = findViewById(R.id.gridView1);
		mAdapter = new InsterestGridViewAdapter(this, mList);
		mGridView.setAdapter(mAdapter);
	    
		Button btnSetInsterest = findViewById(R.id.button1);
		btnSetInsterest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			     Intent intent = new Intent(FollowsActivity.this, InsterestActivity.class);
			     // The code of every catalog currently followed is sent to the picker under
			     // "insterested".
			     ArrayList<String> insterestedList = new ArrayList<String>();
			     for (int i = 0; i < mList.size(); i++) {
			    	 insterestedList.add(mList.get(i).getCode());
			     }
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("insterested", insterestedList);
					intent.putExtras(bundle);
			     // Request code 257 is the one onActivityResult checks before fetching the list
			     // again.
			     startActivityForResult(intent, 257);		 			
			}
		});
		
		// The bar stays visible until onPostExecute hides it, whether the fetch succeeds or fails.
		bar.setVisibility(View.VISIBLE);		
		GetInsterestAsynTask getInsterestAsynTask = new GetInsterestAsynTask();
		getInsterestAsynTask.execute();
	}

	private void initTabHost() {
		final TabHost tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup();
		View indicator = null;
		TabHost.TabSpec spec = null;

		// The tab ids "tabCatalog" and "tabPeople" must match the strings compared in the change
		// listener below.
		spec = tabHost.newTabSpec("tabCatalog");
		indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
		ImageView imageView = indicator.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.tabinfo_catalog);
		final TextView tab1TextView = indicator.findViewById(R.id.textView1);
		tab1TextView.setText("关注");
		// The selected tab's label uses the accent color and the other white; the listener swaps
		// the two colors on every change.
		tab1TextView.setTextColor(0xffce3b4d);
		spec.setIndicator(indicator);
		spec.setContent(R.id.tabCatalog);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tabPeople");
		indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_kp, null);
		imageView = indicator.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.tabinfo_people);
		final TextView tab2TextView = indicator.findViewById(R.id.textView1);
		tab2TextView.setText("粉丝");
		tab2TextView.setTextColor(0xffffffff);
		spec.setIndicator(indicator);
		spec.setContent(R.id.tabPeople);
		tabHost.addTab(spec);
		
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				selectedTabId = tabId;
				if (selectedTabId.equals("tabCatalog")) {						
					tab1TextView.setTextColor(0xffce3b4d);
					tab2TextView.setTextColor(0xffffffff);
				} else if (selectedTabId.equals("tabPeople")) {
					tab1TextView.setTextColor(0xffffffff);
					tab2TextView.setTextColor(0xffce3b4d);
					// Once either WebView has reached 100 percent, returning to this tab keeps the
					// pages already shown instead of loading them again.
					if (followsLoaded == false && fansLoaded == false) {
						initWvFollow();
						// The user id is appended in decimal as the userid query parameter.
						String url = "https://www.video-site.example/mobile/follows.jsp?userid=" + String.valueOf(userId);
						mWvFollows.loadUrl(url);
					    url = "https://www.video-site.example/mobile/fans.jsp?userid=" + String.valueOf(userId);
						mWvFans.loadUrl(url);
					}
				}
			}
		});	
		
		selectedTabId = "tabCatalog";
	}
	
	@SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
	private void initWvFollow() {
		mWvFollows.setVerticalScrollbarOverlay(true); 
		mWvFollows.getSettings().setJavaScriptEnabled(true);
		mWvFollows.getSettings().setAllowFileAccess(true);
		mWvFollows.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvFollows.getSettings().setSavePassword(false);
	
		// Online, the WebView uses normal caching; offline, it serves cached content even if
		// expired and only goes to the network when nothing is cached.
		if (NetworkDetector.detect(this)) {
			mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvFollows.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
			
		mWvFollows.getSettings().setDomStorageEnabled(true);
			
		mWvFollows.getSettings().setDatabaseEnabled(true);
			
		//设置数据库缓存路径
		String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
			
		mWvFollows.getSettings().setDatabasePath(cacheDirPath);
			 
		mWvFollows.getSettings().setAppCachePath(cacheDirPath);
		mWvFollows.getSettings().setAppCacheEnabled(true);

		// Every link the page navigates to is routed through openUrl.
		mWvFollows.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openUrl(view, url);
			}
		});
		
		mWvFollows.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// The bar is shown on every progress update and hidden only at 100, so with two
				// pages loading it follows whichever reported last.
				bar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					bar.setVisibility(View.GONE);
					followsLoaded = true;
				}
			}
		});
		
	    // Exposes this activity to page scripts as "js2java", which is how the pages reach
	    // showUser.
	    mWvFollows.addJavascriptInterface(this, "js2java");
		
        //////粉丝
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
			
		//设置数据库缓存路径
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
			
		mWvFans.getSettings().setDatabasePath(cacheDirPath);
			 
		mWvFans.getSettings().setAppCachePath(cacheDirPath);
		mWvFans.getSettings().setAppCacheEnabled(true);

		mWvFans.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return openUrl(view, url);
			}
		});
		
		mWvFans.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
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
	 * Http or https links to the site's own host load in the same WebView; any other link, such as
	 * a mailto: link, is handed to the system as a VIEW intent, and when no app can take it the
	 * link is only logged. Returning true tells the WebView not to navigate by itself.
	 */
	private boolean openUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.video-site.example".equalsIgnoreCase(uri.getHost())) {
			view.loadUrl(url);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Log.w("FollowsActivity", "no activity for " + url);
			}
		}
		return true;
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
	}
	
	class GetInsterestAsynTask extends AsyncTask<Void, Void, String> {
		/**
		 * Read in onPostExecute: 0 means success, 101 means a status other than 200, 103 means an
		 * I/O error, including one while reading the body.
		 */
		private int errCode = 0;
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				HttpParams parms = new BasicHttpParams();
			    parms.setParameter("charset", "UTF-8");
			    // Five seconds to connect and thirty seconds of read inactivity before the request
			    // fails with an IOException.
			    HttpConnectionParams.setConnectionTimeout(parms, 5000);
			    HttpConnectionParams.setSoTimeout(parms, 30*1000);
				DefaultHttpClient httpclient = new DefaultHttpClient(parms);				
				try {
				HttpPost httppost = new HttpPost("https://www.video-site.example/api/user/getFollowCatalog");
				// The server identifies the user from the session id sent as a cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				HttpResponse response = httpclient.execute(httppost);
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The trimmed body is expected to be a JSON array of followed catalogs.
					return EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101;
				}			
				} finally {
					// Runs on every path, including exceptions, so the client's connections are
					// released after each fetch.
					httpclient.getConnectionManager().shutdown();
				}
			} catch (IOException e) {
				errCode = 103;
			} 
			
			// Reached only after a failure, with errCode already set to 101 or 103.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			bar.setVisibility(View.GONE);	
			if (errCode == 0) {
				if (result != null) {
					try {
						// The list is cleared only when the request succeeded, so a network or
						// status failure keeps the previous items on screen.
						mList.clear();
						JSONArray array = new JSONArray(result);  
						for (int i = 0; i < array.length(); i++) {  
							CatalogItem item = new CatalogItem();
							// Each element needs "catalog" and "catalogname" string fields; a
							// missing field throws JSONException and shows the failure toast.
							item.setCode(array.getJSONObject(i).getString("catalog"));
							item.setName(array.getJSONObject(i).getString("catalogname"));
							mList.add(item);
						}  
				        
						mAdapter.notifyDataSetChanged(); 
						// The empty-state label is shown only when the server returned an empty
						// array.
						if (mList.size() == 0) {
							mTvNoInsterested.setVisibility(View.VISIBLE);
						} else { //有关注的
							mTvNoInsterested.setVisibility(View.GONE);							
						}
					} catch (JSONException e) {				 
						Toast toast = Toast.makeText(FollowsActivity.this, "获得关注点失败!", Toast.LENGTH_SHORT);
						toast.show();   	
					}
				}
			} else {
				Toast toast = Toast.makeText(FollowsActivity.this, "获得关注点失败!", Toast.LENGTH_SHORT);
				toast.show();   					
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {	
			case 257: {
				if (resultCode == RESULT_OK) {
					GetInsterestAsynTask getInsterestAsynTask = new GetInsterestAsynTask();
					getInsterestAsynTask.execute();					
				}
				break;
			}
		}
	}
	
	@JavascriptInterface
    public void showUser(String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);	
		if (user != null) {
			// With no logged-in user the comparison is skipped and the profile screen opens.
			if (myApp.getUserInfo() != null &&
				user.getUserId() == myApp.getUserInfo().getUserId()) {											
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String text = getResources().getString(R.string.tip_is_myself);
						Toast toast = Toast.makeText(FollowsActivity.this, text, Toast.LENGTH_SHORT);  
						toast.show();    
					}
				});
			} else {
						
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
			    		Bundle bundle = new Bundle();
			    		bundle.putInt("type", 1);
			    		bundle.putParcelable("userInfo", user);
			    		Intent intent = new Intent(FollowsActivity.this, UserInfoActivity.class);
			    		intent.putExtras(bundle);
			    		startActivity(intent);
					}
				});		
			}
		}
	}
}

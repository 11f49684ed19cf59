/*
 * Shows a subject's knowledge map in a WebView that loads a bundled HTML page. Each time a page
 * finishes loading, the subject's knowledge points are converted to JSON and passed to the page's
 * loadData function. The page calls back through the "js2java" bridge, and onNodeClick opens
 * KnowledgePointActivity for the tapped node, passing the course along. A progress frame covers
 * the page while it loads, and the WebView is detached and destroyed along with the activity.
 */
package com.qualazo.iteacherphone.course;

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
import android.widget.SearchView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

import java.util.Map;

import org.json.JSONObject;

public class KnowledgeMapActivity extends AppCompatActivity {

	public static final int MENUITEM_ID_SEARCH = 1;
	
	private BaseApplication myApp;
	private Toolbar toolbar;
	private MenuItem mnuSearch;
	private SearchView searchView;
	private CourseInfo mCourseInfo;
	
	private RelativeLayout bar;
	private WebView mWvActivity;
	private long mSubjectId;
	private String mKeyString;
	private String mSubjectName;

	/**
	 * Time of the last node-click callback, used to drop repeated clicks.
	 */
	private long prevStamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);

		// The caller supplies "subjectId", "subjectName" and the Parcelable "course"; the name
		// also appears in the toolbar title.
		Bundle bundle = getIntent().getExtras();
		mSubjectId = bundle.getLong("subjectId");
		mSubjectName = bundle.getString("subjectName");
		mCourseInfo = (CourseInfo) bundle.getParcelable("course");
		
		toolbar = findViewById(R.id.toolbar);
		String title = getResources().getString(R.string.title_activity_knowledge_map);
		toolbar.setTitle(title+"-"+mSubjectName);
        setSupportActionBar(toolbar);
        
        // 设置返回键可用 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        getSupportActionBar().setDisplayShowHomeEnabled(false); 
        
        myApp = (BaseApplication) getApplication();
		
		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.wvActivity);

		// The client and the bridge are installed before loadUrl so that onPageFinished already
		// fires for the first page and its data is delivered.
		initWvActivity();
		String url = "file:///android_asset/knowledgemap.html";
		mWvActivity.loadUrl(url);
	}

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case	android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public void loadKnowledgeMapData() {
		Map<Long, KnowledgePointInfo> map = MapManager.getInstance().getPointMapWithSubjectId(mSubjectId, true);
		SubjectInfo subject = new SubjectInfo();
		subject.setId(mSubjectId);
		subject.setName(mSubjectName);
		JSONObject json = MapManager.convertMapToJSONObject(map, subject);
		// Pass the JSON text as a properly quoted JavaScript string literal
		String call = "javascript:loadData(" + JSONObject.quote(json.toString()) + ");";
		mWvActivity.loadUrl(call);
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is taken out of the view hierarchy before destroy is called on it.
		ViewGroup vg = (ViewGroup)(mWvActivity.getParent());
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}
	
	private void initWvActivity() {
		mWvActivity.setVerticalScrollbarOverlay(true);
		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.getSettings().setAllowFileAccess(true);
		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvActivity.getSettings().setSavePassword(false);
		// Cached resources are used whenever present, even if stale; the network is tried only
		// when nothing is cached.
		mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWvActivity.getSettings().setDomStorageEnabled(true);
		mWvActivity.getSettings().setAppCacheEnabled(true);
		
		mWvActivity.setWebViewClient(new WebViewClient() {			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only bundled asset pages stay in this WebView; each finished page calls
				// loadKnowledgeMapData again. Other links open outside the app.
				if (url != null && url.startsWith("file:///android_asset/")) {
					view.loadUrl(url);
					return true;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.w("KnowledgeMapActivity", "No activity for " + url);
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadKnowledgeMapData();
			}
		});
		
		mWvActivity.setWebChromeClient(new WebChromeClient(){
			@Override
		    public void onProgressChanged(WebView view, int progress) {
				// The frame is shown again on every progress step below 100, so it stays up for
				// the whole load and hides only when progress reaches 100.
				bar.setVisibility(View.VISIBLE);
		        if(progress == 100){
		        	bar.setVisibility(View.GONE);
		        }
		    }
		});
		
		// Exposes this activity to page scripts as js2java. Only methods marked
		// @JavascriptInterface, here onNodeClick, are callable from the page.
		mWvActivity.addJavascriptInterface(this, "js2java");

	}
	
	// Called from the map page; clicks within 2 seconds of the previous one are ignored
	@JavascriptInterface
	public void onNodeClick(final long nodeId, final String nodeName) {
		// prevStamp is updated on every call, ignored ones included, so in a steady stream of
		// clicks less than 2 seconds apart only the first opens anything.
		long nowStamp = System.currentTimeMillis(); 
		if(System.currentTimeMillis()- prevStamp > 2000 ) {
			
			Log.w("KnowledgeMapActivity", "Start Point!!!!");
			// Bridge calls arrive on a WebView thread rather than the UI thread, so the activity
			// is started through runOnUiThread.
			runOnUiThread(new Runnable() {

				public void run() {					
					Intent i = new Intent(KnowledgeMapActivity.this, KnowledgePointActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("course", mCourseInfo);
					bundle.putLong("knowledgePointId", nodeId);
					bundle.putString("knowledgePointName", nodeName);
					i.putExtras(bundle);
					startActivity(i);
				}
			});	
		}
		prevStamp = nowStamp;	    
	}
}

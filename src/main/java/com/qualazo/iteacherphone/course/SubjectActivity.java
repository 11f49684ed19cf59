/*
 * Shows a subject tree in a WebView loaded from a bundled asset page and links it to native code
 * both ways. When the page finishes loading, the subjects JSON from MapManager is pushed into the
 * page's loadData JavaScript function. The page calls onNodeClick back through the js2java bridge,
 * which opens KnowledgeMapActivity for the chosen subject along with the course. Links that point
 * outside the app's assets are handed to other apps.
 */
package com.qualazo.iteacherphone.course;

import android.annotation.SuppressLint;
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

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

import org.json.JSONObject;

public class SubjectActivity extends AppCompatActivity{
	public final static int MENUITEM_ID_SEARCH = 1;
	private CourseInfo mCourseInfo;
	private Toolbar toolbar;
	private RelativeLayout bar;
	private WebView mWvActivity;
	/**
	 * Time of the previous node click, used to drop clicks that come less than 2 s apart.
	 */
	private long prevStamp = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);
		// The "course" extra is required; it is forwarded unchanged to KnowledgeMapActivity.
		mCourseInfo = getIntent().getExtras().getParcelable("course");

		// Toolbar
		toolbar = findViewById(R.id.toolbar);
		String title = getResources().getString(R.string.title_activity_knowledge_map);
		toolbar.setTitle(title + "(框架)");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.wvActivity);
		initWvActivity();
		String url = "file:///android_asset/subjects.html";
		// The data is not sent here; onPageFinished calls loadData once the page is ready.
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
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void loadData(){
		JSONObject json = MapManager.getInstance().convertSubjectsToJSON();
		// Escape for embedding inside a single-quoted JavaScript string literal
		String escaped = json.toString().replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25");
		String call = "javascript:loadData('" + escaped + "');";
		mWvActivity.loadUrl(call);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The WebView is detached from its parent before destroy(); if it has no parent,
		// getParent() returns null and this line throws.
		ViewGroup vg = (ViewGroup)mWvActivity.getParent();
		vg.removeView(mWvActivity);
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWvActivity(){
		mWvActivity.setVerticalScrollbarOverlay(true);
		mWvActivity.getSettings().setJavaScriptEnabled(true);
		mWvActivity.getSettings().setAllowFileAccess(true);
		mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWvActivity.getSettings().setSavePassword(false);
		mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWvActivity.getSettings().setDomStorageEnabled(true);
		mWvActivity.getSettings().setAppCacheEnabled(true);

		mWvActivity.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Asset pages stay in this WebView and any other URL goes to an ACTION_VIEW
				// intent; returning true means the WebView never navigates on its own.
				if(url != null && url.startsWith("file:///android_asset/")){
					view.loadUrl(url);
				}
				else if(url != null){
					try{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch(ActivityNotFoundException e){
						Log.w("SubjectActivity", "No activity for " + url);
					}
				}
				return true;
			}

			// 网页加载完毕回调
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Fires after every page load, so each navigation to an asset page pushes the data
				// again.
				loadData();
			}
		});

		mWvActivity.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress)
			{
				// Show the loading bar until the page is fully loaded
				bar.setVisibility(View.VISIBLE);
				if(progress == 100){
					bar.setVisibility(View.GONE);
				}
			}
		});

		// Exposes this activity to page scripts as js2java; on API 17 and above only methods
		// annotated with @JavascriptInterface can be called.
		mWvActivity.addJavascriptInterface(this, "js2java");
	}

	@JavascriptInterface
	public void onNodeClick(long nodeId, String nodeName){
		final long subjectId = nodeId;
		final String subjectName = nodeName;
		long nowStamp = System.currentTimeMillis();
		// prevStamp is updated on every call, including dropped ones; with clicks at 3000, 4500
		// and 6000 ms, only the first opens a map because each later gap is 1500 ms.
		if(System.currentTimeMillis() - prevStamp > 2000){
			Log.w("SubjectActivity","Start Point!!!!");
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// Negative node ids open nothing.
					if(subjectId >= 0){
						Intent i = new Intent(SubjectActivity.this,KnowledgeMapActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("course", mCourseInfo);
						bundle.putLong("subjectId",subjectId);
						bundle.putString("subjectName",subjectName);
						i.putExtras(bundle);
						startActivity(i);
					}
				}
			});
		}
		prevStamp = nowStamp;
	}

}

/*
 * Shows a three-tab course home screen: a grid of the user's subscribed courses, a web page of
 * recommendations, and a grid of courses the user created or co-authors, led by a fixed add-new
 * tile. Both grids are filled by background POSTs to the same list endpoint that differ only in
 * the type parameter, and parseCoursesList turns each JSON reply into course objects on the UI
 * thread. The web tab is loaded on its first selection and calls back into the activity through a
 * JavaScript bridge to open a course or a user profile. Login changes, course edits, creation
 * results and deletions all update the shared lists in place and then refresh the matching
 * adapter, while one progress dialog is shared by every network task.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.CourseGridViewAdapter;
import com.qualazo.iteacherphone.adapter.MyCourseGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.components.LineGridView;
import com.qualazo.iteacherphone.interfaces.OnCourseEventListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseItem;
import com.qualazo.iteacherphone.utils.ParseUtil;

import java.util.ArrayList;
import java.util.List;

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

public class CoursesHomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, 
		View.OnClickListener, OnSystemEventListener,OnCourseEventListener {	
	/**
	 * Menu item id for the search action added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	public final static int MENUITEM_ID_SEARCH = 1;
	/**
	 * Used both by the create button and by tapping the first managed tile; onActivityResult acts
	 * only on this code.
	 */
	public static final int REQUEST_CODE_CREATE_COURSE = 1001;
	/**
	 * Sent as "rows" together with page 1, so each list request asks for up to 1000 courses in one
	 * page; no later page is requested.
	 */
	public final static int MAX_ROWS_PER_PAGE = 1000;
	
	private MenuItem mnuSearch;
	private Toolbar toolbar;
	/**
	 * Progress frame for the web tab, hidden at start and shown only while WebChromeClient reports
	 * loading progress.
	 */
	private RelativeLayout bar;
	private WebView mWebView;	
	/**
	 * One indeterminate dialog shared by all three tasks, so whichever task finishes first
	 * dismisses it.
	 */
	private ProgressDialog dialog;
	private Button mBtnLogin1;
	private Button mBtnManaged;
	private TextView mTvSubscribed;
	private TextView mTvManaged;
	private LineGridView mGvSubscribed;
	private LineGridView mGvManaged;
	private View mViewSubscribed;
	private View mViewManaged;
	/**
	 * The adapter is built over this same list, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private List<CourseInfo> mSubscribedList = new ArrayList<CourseInfo>();
	/**
	 * Once loaded, index 0 holds a placeholder with course id 0 that stands for "create new", and
	 * real courses start at index 1; every loop over this list starts at 1 for that reason.
	 */
	private List<CourseItem> mManagedList = new ArrayList<CourseItem>();
	private CourseGridViewAdapter mSubscribedAdapter;
	private MyCourseGridViewAdapter mManagedAdapter;
	
	private BaseApplication myApp;
	
	private String selectedTabId;
	/**
	 * Set after the first loadUrl so later switches back to the recommend tab keep the page
	 * instead of reloading it.
	 */
	private boolean mRecommendLoaded = false;
	/**
	 * Set on the first visit to the author tab whether or not the user is logged in;
	 * onLoginStateChanged reads it to decide whether the managed list must be fetched.
	 */
	private boolean mManagedLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {	    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courses_home);
	    
	    myApp = (BaseApplication)getApplication();	    	    	
	    toolbar = findViewById(R.id.toolbar);
	    toolbar.setTitle("课程/专辑");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
            	    	        
	    dialog = new ProgressDialog(this);
	    dialog.setIndeterminate(true);
	    
	    // Must run before the login check below, because that check uses the views and buttons
	    // bound here.
	    initView();

	    // Logged in: hide the login button and fetch subscriptions; logged out: show the prompt
	    // and login button. The managed grid is not fetched here but waits until its tab is first
	    // selected.
	    if(myApp.getIsLoggedin()) {	
	    	mBtnLogin1.setVisibility(View.GONE);
	    	loadSubscribedDatas();
	    } else {
	    	mTvSubscribed.setText("登录后才能显示您订阅的课程/专辑");
	    	mViewSubscribed.setVisibility(View.VISIBLE);
	    	mBtnLogin1.setVisibility(View.VISIBLE);
	    }
	    
	    // Registered only after the views exist, since the callbacks touch them; both
	    // registrations are removed in onDestroy.
	    CourseEventManager.getManager().registerListener(this);
	    SystemEventManager.getManager().registerListener(this);
    }
    
    public void initView() {
		bar = findViewById(R.id.outframe);
		// Hidden until the web view starts reporting progress.
		bar.setVisibility(View.GONE);
		
	    mGvSubscribed = findViewById(R.id.gvSubscribed);
	    mTvSubscribed = findViewById(R.id.tvSubscribed);
		mViewSubscribed = findViewById(R.id.vSubscribed);
	    mBtnLogin1 = findViewById(R.id.btnLogin1);
	    mBtnLogin1.setOnClickListener(this);
	    // Adapters wrap the field lists directly, so notifyDataSetChanged is enough after any
	    // in-place change to them.
	    mSubscribedAdapter = new CourseGridViewAdapter(this,mSubscribedList);
	    mGvSubscribed.setAdapter(mSubscribedAdapter);
	    mGvSubscribed.setOnItemClickListener(this);
	    
	    mGvManaged = findViewById(R.id.gvManaged);
	    mTvManaged = findViewById(R.id.tvManaged);
		mViewManaged = findViewById(R.id.vManaged);
	    mBtnManaged = findViewById(R.id.btnLogin2);
	    mBtnManaged.setOnClickListener(this);
	    mManagedAdapter = new MyCourseGridViewAdapter(this,mManagedList);
	    mGvManaged.setAdapter(mManagedAdapter);
	    mGvManaged.setOnItemClickListener(this);
	    // Only the managed grid handles long presses, which toggle an item's selection in its
	    // adapter.
	    mGvManaged.setOnItemLongClickListener(this);
	    
	    initTabHost();  
	    
	    mWebView = findViewById(R.id.webView1);
	    initWebView();
	    // Assigned after initTabHost returns, so this replaces the id set at the end of that
	    // method and matches the first tab added, which is the one TabHost shows at start.
	    selectedTabId = "tabSubscribe";
    }
    
    private void initTabHost() {		
        final TabHost tabHost = findViewById(android.R.id.tabhost);
	    // Required before addTab when the TabHost is found by id rather than hosted by a
	    // TabActivity.
	    tabHost.setup();
	    
	    TabHost.TabSpec spec;
	    View view;
	    
	    spec = tabHost.newTabSpec("tabSubscribe");
        // All three tabs inflate the same indicator layout; each text view is kept as a final
        // local so the change listener can recolor it.
        view = LayoutInflater.from(this).inflate(R.layout.tab_indicator_home, null);
        final TextView subscribeText = view.findViewById(R.id.textView1);
        subscribeText.setText("我的订阅");
        // The selected tab's label uses this color literal and the others use topic_normal; the
        // listener below swaps them on every change.
        subscribeText.setTextColor(0xFFCE3B4D);
        spec.setIndicator(view);
        spec.setContent(R.id.tabSubscribe);
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("tabRecommend");
        view = LayoutInflater.from(this).inflate(R.layout.tab_indicator_home, null);
        final TextView recommendText = view.findViewById(R.id.textView1);
        recommendText.setText("推荐/排行");
        recommendText.setTextColor(getResources().getColor(R.color.topic_normal));
        spec.setIndicator(view);
        spec.setContent(R.id.tabRecommend);
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("tabAuthor");	// 作者专区
        view = LayoutInflater.from(this).inflate(R.layout.tab_indicator_home, null);
        final TextView authorText = view.findViewById(R.id.textView1);
        authorText.setText("作者专区");
        authorText.setTextColor(getResources().getColor(R.color.topic_normal));
        spec.setIndicator(view);
        spec.setContent(R.id.tabAuthor);
        tabHost.addTab(spec);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				selectedTabId = tabId;
				if(selectedTabId.equals("tabSubscribe")) {
					subscribeText.setTextColor(0xFFCE3B4D);
					authorText.setTextColor(getResources().getColor(R.color.topic_normal));
					recommendText.setTextColor(getResources().getColor(R.color.topic_normal));
				} else if(selectedTabId.equals("tabRecommend")) {
					subscribeText.setTextColor(getResources().getColor(R.color.topic_normal));
					authorText.setTextColor(getResources().getColor(R.color.topic_normal));
					recommendText.setTextColor(0xFFCE3B4D);
					// The recommendation page is fetched lazily on the first selection of this
					// tab, not at start.
					if(!mRecommendLoaded) {
						mWebView.loadUrl("https://www.app-server.example/mobile/column/columnsHome.jsp");
						mRecommendLoaded = true;
					}
				} else if(selectedTabId.equals("tabAuthor")) {	// 作者专区
					subscribeText.setTextColor(getResources().getColor(R.color.topic_normal));
					authorText.setTextColor(0xFFCE3B4D);
					recommendText.setTextColor(getResources().getColor(R.color.topic_normal));
					if(!mManagedLoaded) {
						// Logged in: fetch the managed list; logged out: show the prompt and turn
						// the shared button into a login button.
						if(myApp.getIsLoggedin()) {	
							loadManagedDatas();
					    } else {
					    	mViewManaged.setVisibility(View.VISIBLE);
					    	mTvManaged.setText("登录后才能显示创建或参与创作的课程/专辑");
					    	mBtnManaged.setText("立即登录");
					    	mBtnManaged.setVisibility(View.VISIBLE);
					    }
					    // Set in both branches, so a logged-out visit is not repeated; after a
					    // later login, onLoginStateChanged sees true and fetches the list.
					    mManagedLoaded = true;
					}
				}
			}
	    });
        selectedTabId = "tabVideos";
	}
    
  	private void initWebView() {
  		mWebView.setVerticalScrollbarOverlay(true);
  		mWebView.getSettings().setJavaScriptEnabled(true);
  		// File access is enabled for the web view, and the two annotated methods below are exposed
  		// to page scripts further down.
  		mWebView.getSettings().setAllowFileAccess(true);	  		
  		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

  		// 关闭密码保存提醒功能
  		mWebView.getSettings().setSavePassword(false);	
  		
  		// Online, the page loads normally; offline, cached copies are used even if stale so the
  		// tab can still show something.
  		if (NetworkDetector.detect(this)) {
  			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
  		} else {
  			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
  		}
  		mWebView.getSettings().setDomStorageEnabled(true);   // enable Local Storage
		mWebView.getSettings().setDatabaseEnabled(true);
		// One directory under the app's internal files dir serves as both the web database path
		// and the app cache path.
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
		Log.i("SetupFragment","cacheDirPath=" + cacheDirPath);
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);
				  		     
		mWebView.setWebViewClient(new WebViewClient(){  
		    @Override  
		    public boolean shouldOverrideUrlLoading(WebView view,String url) {
		    	Uri uri = Uri.parse(url);
		    	// Links on the app server stay inside the web view; any other host is handed to an
		    	// external app. Comparing from the literal side sends a URL with no host to the
		    	// external branch instead of throwing.
		    	if("www.app-server.example".equals(uri.getHost())) {
		    		view.loadUrl(url);
		    	} else {
		    		try {
		    			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    		} catch (ActivityNotFoundException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    	// Returning true tells the web view the URL was handled here, so it does not also
		    	// load it on its own.
		    	return true;  
		    }  
		});	      	
		mWebView.setWebChromeClient(new WebChromeClient() {	    
            @Override
            public void onProgressChanged(WebView view, int progress) {	
            	// The bar is shown on each progress report and hidden only when progress reaches
            	// 100.
            	bar.setVisibility(View.VISIBLE);
            	if (progress == 100) {  
            		bar.setVisibility(View.GONE);
            	}                  
            }  
        });	
		// Page script reaches showColumn and showUser through the name js2java.
		mWebView.addJavascriptInterface(this, "js2java");   
	}
      
    @JavascriptInterface
	@SuppressWarnings("unused")
    public void showColumn(final String jsonString) {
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
	    	if(obj.has("likeCount")) {
	    		item.setLikeCount(obj.getInt("likeCount"));
	    	}
	    	if(obj.has("commentCount")) {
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
	    	// Any nonzero value counts as true, e.g. 2 gives subscribed; only 0 gives false.
	    	item.setSubscribed(obj.getInt("issubscribe")==0?false:true);
	    	item.setJoined(obj.getInt("isjoin")==0?false:true);     
	    	
	    	// Activities are started on the UI thread because this method runs on the bridge
	    	// thread.
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle(); 
			    	bundle.putParcelable("course", item);
			    	Intent intent = new Intent(CoursesHomeActivity.this, CourseActivity.class);
			    	intent.putExtras(bundle);
			    	startActivity(intent);	
				}	    		
	    	});
		} catch (Exception e) {
			e.printStackTrace();
		}	    	
    }
    
    @JavascriptInterface
	@SuppressWarnings("unused")
    public void showUser(String jsonString) {
    	final UserInfo user = ParseUtil.parseUserInfo(jsonString);
    	if(user != null) {
    		if(myApp.getUserInfo() != null && user.getUserId() == myApp.getUserInfo().getUserId()) {
    			runOnUiThread(new Runnable() {
    				public void run() {	    		    	
    					String text = getResources().getString(R.string.tip_is_myself);
    					Toast toast = Toast.makeText(CoursesHomeActivity.this, text, Toast.LENGTH_SHORT);
    					toast.show();	
    				}
    			});          	
    		} else {
    			runOnUiThread(new Runnable() {
    				public void run() {	    		    	
    			    	Bundle bundle = new Bundle(); 
    			    	bundle.putInt("type", 1);
    			    	bundle.putParcelable("userInfo", user);	    	
    			    	Intent intent = new Intent(CoursesHomeActivity.this, UserInfoActivity.class);
    			    	intent.putExtras(bundle);
    			    	startActivity(intent);	        	
    				}
    			});  	
    		}    			
    	}
    }
    
    /**
     * The old subscribed items stay on screen until the reply arrives, because the list is cleared
     * only in onPostExecute.
     */
    private void loadSubscribedDatas() {
    	dialog.show();
    	GetSubscribedCoursesAsynTask getSubscribedCoursesAsynTask = new GetSubscribedCoursesAsynTask();
    	getSubscribedCoursesAsynTask.execute();	    	
    }
    
    /**
     * Resets the managed list to just the placeholder tile at once, so old courses vanish before
     * the reply arrives.
     */
    private void loadManagedDatas() {
    	// add the first "new course" item
        CourseInfo addNew = new CourseInfo();
        // Id 0 marks the placeholder; onClickDeleteCourse refuses to delete an item with this id.
        addNew.setCourseId(0);
        mManagedList.clear();
        mManagedList.add(new CourseItem(addNew));
        mManagedAdapter.notifyDataSetChanged();
    	dialog.show();
    	GetManagedCoursesAsynTask getManagedCoursesAsynTask = new GetManagedCoursesAsynTask();
    	getManagedCoursesAsynTask.execute();	
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");  
	    mnuSearch.setIcon(R.drawable.search_white);
	    mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	        
	    return true;
    }    
    
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
	    case MENUITEM_ID_SEARCH:
			Intent i = new Intent(this, CourseListActivity.class);
			startActivity(i);
	        break;
	    case android.R.id.home:
	        this.finish();
	        break;
	    }
	    // Handled items are still passed to the superclass, whose result is returned.
	    return super.onOptionsItemSelected(item);
    }
            
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared dialog is dismissed so it is not left showing after the activity is gone.
        dialog.dismiss();
        CourseEventManager.getManager().removeListener(this);
        SystemEventManager.getManager().removeListener(this);
    }
    
	public void clickClose(View v) {
		finish();
	}

    @Override
	public void onClick(View v) {
		// The first button only ever leads to login.
		if (v.getId() == R.id.btnLogin1) {
			Intent intent = new Intent(this, LoginActivity.class); 
			startActivity(intent);
		} else if(v.getId() == R.id.btnLogin2) {
			if (myApp.getIsLoggedin()){
				Intent i = new Intent(this, CreateCourseActivity.class);
				this.startActivityForResult(i, REQUEST_CODE_CREATE_COURSE);
			} else { 
				Intent intent = new Intent(this, LoginActivity.class); 
				startActivity(intent);
			}
		}
	}

    // clicked a course item
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grids are told apart by their view ids, since both use this activity as listener.
        if(parent.getId() == mGvSubscribed.getId()){
        	CourseInfo courseInfo = mSubscribedList.get(position);
    		Intent intent = new Intent(this, CourseActivity.class);					
    		Bundle b = new Bundle();
    		b.putParcelable("course", courseInfo);        		
    		intent.putExtras(b); 
    		startActivity(intent);
        }
        else if(parent.getId() == mGvManaged.getId()){
        	// Position 0 is the placeholder tile, so tapping it starts course creation instead of
        	// opening a course.
        	if(position == 0) {
        		// create a new course
        		Intent i = new Intent(this, CreateCourseActivity.class);
        		this.startActivityForResult(i, REQUEST_CODE_CREATE_COURSE);
        	} else {
        		// Managed courses open the manager screen, unwrapping the CourseInfo from its
        		// CourseItem.
        		CourseInfo courseInfo = mManagedList.get(position).getCourseInfo(); 
        		Intent intent = new Intent(this, CourseManagerActivity.class);	
        		Bundle b = new Bundle();
        		b.putParcelable("course", courseInfo);
        		intent.putExtras(b); 
        		startActivity(intent);
        	}
        }
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch(requestCode) {
			case REQUEST_CODE_CREATE_COURSE:
	            // Only a successful result is used, and its extras must carry a "course"
	            // parcelable.
	            if(resultCode == RESULT_OK)
	            {
	                CourseInfo newCourse = (CourseInfo) returnedIntent.getExtras().getParcelable("course");
	                // After an empty reply the grid is INVISIBLE and the empty message shows; the
	                // first created course flips both.
	                if(mGvManaged.getVisibility() != View.VISIBLE) {
	                	mGvManaged.setVisibility(View.VISIBLE);
	            		mViewManaged.setVisibility(View.GONE);
	            		mBtnManaged.setVisibility(View.GONE);
	                }
	                // Inserted right after the placeholder so the newest course comes first, e.g.
	                // [new, A, B] becomes [new, X, A, B]; this needs the placeholder to be
	                // present, which loadManagedDatas ensures.
	                mManagedList.add(1, new CourseItem(newCourse));
	        		mManagedAdapter.notifyDataSetChanged();
	            }
	            break;		
	        default:
	        	break;
		}
	}
	
	@Override
	public void onNetworkChanged(NetworkInfo info) {
	}
	
	@Override
	public void onLoginStateChanged(int logged) {
		// The argument is not read; the stored login flag decides, and only the logged-in case
		// changes anything.
		if(myApp.getIsLoggedin()) {
	    	mBtnLogin1.setVisibility(View.GONE);
	    	loadSubscribedDatas();
	    	// The managed list is refetched only if its tab was already visited, e.g. a logged-out
	    	// visit followed by a login.
	    	if(mManagedLoaded) {
	    		loadManagedDatas();
	    	}
	    }
	}
	
	@Override
	public void onUserInfoUpdate() {
	}
	
	@Override
	public void onNotifyCountChanged(int count) {
	}
	
	@Override
	public void onPointsChanged(long newPoints) {
	}
	
	
	@Override
	public void onCourseInfoChanged(CourseInfo course) {
		boolean bFound = false;
		// Starts at 1 to skip the placeholder; only the first course with a matching id is
		// replaced.
		for(int i = 1; i < mManagedList.size(); i++) {
			CourseItem item = mManagedList.get(i);
			if(course.getCourseId() == item.getCourseInfo().getCourseId()) {				
				mManagedList.remove(i);
				// The replacement keeps the old item's checked state so a selection survives the
				// update.
				mManagedList.add(i, new CourseItem(course, item.getChecked()));	
				bFound = true;
				break;
			}
		}
		// The adapter is notified only when a course was actually replaced.
		if(bFound) {
			mManagedAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == mGvManaged.getId()) {
			if(position == 0) {
				// Returning false for the placeholder leaves the long press unconsumed and no
				// selection changes.
				return false;
			}
			mManagedAdapter.changeSelection(view, position);
		}
		// Every other long press is reported as consumed.
		return true;
	}
	
	/**
	 * Asks for confirmation before deleting the managed course at the given position; the
	 * placeholder (id 0) and null items are ignored.
	 */
	public void onClickDeleteCourse(int position) {
		final CourseItem item = mManagedList.get(position);
		if(item==null || item.getCourseInfo().getCourseId()== 0) {
			return;
		}
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("提醒");
		builder.setMessage("课程删除后相关信息（如创作团队、知识地图等）将同时被删除，您确定要删除该课程吗？");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				// The dialog shows while the delete request runs, and the task removes the item
				// from the list only after the server confirms.
				dialog.show();	
    			DeleteCourseAsynTask deleteCourseAsynTask = new DeleteCourseAsynTask();
    	    	deleteCourseAsynTask.execute(item.getCourseInfo().getCourseId());
    	    	// The result is set when the user confirms, before the server has replied.
    	    	CoursesHomeActivity.this.setResult(RESULT_OK);
			}
		});
		builder.setNegativeButton("取消",null);
		builder.show();
	}
    
    /**
     * Type 0 appends to the subscribed list and any other type wraps items in CourseItem for the
     * managed list; callers clear the target list first. A missing key throws and stops the loop,
     * so items parsed before it stay, e.g. if the second of three lacks "thumb", only the first is
     * added.
     */
    private void parseCoursesList(int type, JSONObject json) {    	
	    try {
	    	JSONArray array = json.getJSONArray("list");
	    	int length = array.length();
	    	for(int i = 0; i < length; i++) {
	    		JSONObject obj = array.getJSONObject(i);
	    		final CourseInfo item = new CourseInfo();
            	item.setCourseId(obj.getLong("columnid"));
            	item.setName(obj.getString("title"));
            	item.setCatalogCode(obj.getString("catalog"));
            	item.setAuthor(obj.getString("author"));
            	item.setDescr(obj.getString("intro"));
            	item.setExerciseCount(obj.getInt("exercisenum"));
            	item.setVideoCount(obj.getInt("videonum"));
            	item.setSubscribeCount(obj.getInt("subscribenum"));
            	if(obj.has("likeCount")) {
            		item.setLikeCount(obj.getInt("likeCount"));
            	}
            	if(obj.has("commentCount")) {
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
            	// Any nonzero value counts as true; only 0 gives false.
            	item.setSubscribed(obj.getInt("issubscribe")==0?false:true);
            	item.setJoined(obj.getInt("isjoin")==0?false:true);     
	    	
                if(type == 0) {
                	mSubscribedList.add(item);			
                } else {
                	mManagedList.add(new CourseItem(item));	
                }
	    	}
		} catch (Exception e) {
			e.printStackTrace(); 
		}       	
    }
    
	/**
	 * Fetches the subscribed list off the UI thread and shows it in onPostExecute.
	 */
	class GetSubscribedCoursesAsynTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * 0 means success; 101 a non-200 status, 102 a JSON error, 103 any other failure,
		 * including timeouts.
		 */
		private int errCode = 0;
		
		private JSONObject jsonResult;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			DefaultHttpClient httpclient = null;
			try{
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				// Five seconds to connect and thirty to wait for data.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				httpclient = new DefaultHttpClient(httpParameters);  
				HttpPost httppost = new HttpPost("https://www.app-server.example/api/column/columns");
				// The current session id is sent as a cookie so the server knows whose courses to
				// return.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
 
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();   	
				paramList.add(new BasicNameValuePair("page","1"));																	
				paramList.add(new BasicNameValuePair("rows",String.valueOf(MAX_ROWS_PER_PAGE)));    	
				// Type 0 requests subscribed courses; the managed task sends 1 to the same
				// endpoint.
				paramList.add(new BasicNameValuePair("type","0"));    	
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));   

				HttpResponse response = httpclient.execute(httppost);
			            
				if(response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim(); 				
					JSONObject jsonObj = new JSONObject(strResult);
	            	// A count of 0 or less leaves jsonResult null, which onPostExecute treats as a
	            	// successful empty list; a missing "count" key is a JSON error.
	            	int count = jsonObj.getInt("count");
	            	if(count > 0) {
	            		jsonResult = jsonObj;
	            	}
				} else {
					errCode = 101;
				}
			}
			catch(JSONException ex){
				errCode = 102;
			}
			catch(Exception ex){
				errCode = 103;
			}
			finally{
				if(httpclient != null) {
					// The connection manager is shut down on every path, including failures.
					httpclient.getConnectionManager().shutdown();
				}
			}       
			return null;
		}
		
		/**
		 * Runs on the UI thread, so the shared list and views can be changed here.
		 */
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if(errCode == 0) {
				mSubscribedList.clear();
				if(jsonResult != null) {
					parseCoursesList(0, jsonResult);
				}
				// A non-empty list shows the grid; an empty one shows the message pointing to the
				// recommend tab and search.
				if(mSubscribedList.size() > 0) {
		    	    mGvSubscribed.setVisibility(View.VISIBLE);
		    	    mViewSubscribed.setVisibility(View.GONE);
		    	    mSubscribedAdapter.notifyDataSetChanged();
				} else {
		    	    mGvSubscribed.setVisibility(View.GONE);
			    	mViewSubscribed.setVisibility(View.VISIBLE);
		    	    mTvSubscribed.setText("您尚未订阅任何课程专辑。亲，立即行动吧！从推荐或者点击顶部右侧搜索按钮选择适合您的课程。");
				}
			} else {
	    		Toast toast=Toast.makeText(CoursesHomeActivity.this,"获得订阅课程列表失败!",Toast.LENGTH_SHORT);
	    		toast.show();	  
			}				
		}
	}
		
	/**
	 * Fetches the courses the user manages; the placeholder set by loadManagedDatas must already
	 * be at index 0.
	 */
	class GetManagedCoursesAsynTask extends AsyncTask<Void, Void, Void> {
		
		private JSONObject jsonResult;
			
		private int errCode = 0;
			
		@Override
		protected Void doInBackground(Void... params) 
		{
			DefaultHttpClient httpclient = null;
			try{
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				httpclient = new DefaultHttpClient(httpParameters);  
				HttpPost httppost = new HttpPost("https://www.app-server.example/api/column/columns");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
 
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();   	
				paramList.add(new BasicNameValuePair("page","1"));																	
				paramList.add(new BasicNameValuePair("rows",String.valueOf(MAX_ROWS_PER_PAGE)));    	
				// Type 1 requests managed courses from the same endpoint as the subscribed task.
				paramList.add(new BasicNameValuePair("type","1"));    	
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));   

				HttpResponse response = httpclient.execute(httppost);
			            
				if(response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim(); 				
					JSONObject jsonObj = new JSONObject(strResult);
	            	// As in the subscribed task, a count of 0 or less counts as success with an
	            	// empty list.
	            	int count = jsonObj.getInt("count");
	            	if(count > 0) {
	            		jsonResult = jsonObj;
	            	}		    
				} else {
					errCode = 101;
				}
			}
			catch(JSONException ex){
				errCode = 102;
			}
			catch(Exception ex){
				errCode = 103;
			}
			finally{
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
			
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if(errCode == 0) {
				// Clears everything after the placeholder, e.g. [new, A, B] becomes [new], before
				// the new page is parsed in.
				mManagedList.subList(1, mManagedList.size()).clear();
				if(jsonResult != null) {
					parseCoursesList(1, jsonResult);
				}
				// More than one item means at least one real course besides the placeholder.
				if(mManagedList.size() > 1) {
		    	    mGvManaged.setVisibility(View.VISIBLE);
		    	    mViewManaged.setVisibility(View.GONE);
		    	    mManagedAdapter.notifyDataSetChanged();
		    	    mBtnManaged.setVisibility(View.GONE);
				} else {
		    	    // INVISIBLE rather than GONE; onActivityResult checks for any non-VISIBLE
		    	    // state before showing the grid again.
		    	    mGvManaged.setVisibility(View.INVISIBLE);
			    	mViewManaged.setVisibility(View.VISIBLE);
		    	    mTvManaged.setText("您尚未创建或参与创作任何课程/专辑。");
		    	    mBtnManaged.setVisibility(View.VISIBLE);
		    	    // The shared button now opens course creation, since the user is logged in at
		    	    // this point.
		    	    mBtnManaged.setText("立即创建");
				}
			} else {
	    		Toast toast=Toast.makeText(CoursesHomeActivity.this,"获得我的课程列表失败!",Toast.LENGTH_SHORT);
	    		toast.show();	  
			}				
		}
	}
	
	/**
	 * Sends a delete request for one course id and, on success, removes that course from the
	 * managed list.
	 */
	class DeleteCourseAsynTask extends AsyncTask<Long, Void, Void> {
		
		private int errCode = 0;  
		
		/**
		 * Stored in doInBackground so onPostExecute knows which item to remove.
		 */
		private long courseId;
		
		@Override
		protected Void doInBackground(Long... params) {		
			courseId = params[0];
			DefaultHttpClient httpclient = null;
			try {       
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				// Connect timeout is ten seconds here, twice that of the list tasks.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);// 设置连接超时和 Socket 超时
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.app-server.example/api/column/delColumn");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId()); // set sessionId
		            	
				JSONObject json = new JSONObject();
				// The id travels inside a JSON string sent as the form field delColumn.
				json.put("columnid", courseId); 
				
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("delColumn", json.toString())); 	
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));   
					      
				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim(); 				
					JSONObject object = new JSONObject(strResult);
					// The server's "err" value becomes the code: 0 is success, and 1 to 3 are
					// mapped to messages in onPostExecute.
					errCode = object.getInt("err");
				} else {
					errCode = 101;
				}
			} catch (JSONException ex) {
				errCode = 102;
			} catch (Exception ex) {
				errCode = 103;
			} finally {
				if(httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {	
			dialog.dismiss();
			if(errCode==0) {
				// Starts at 1 to skip the placeholder and removes the first match; if none
				// matches, the list stays unchanged but the success toast still shows.
				for(int i = 1; i < mManagedList.size(); i++) {				
					if(mManagedList.get(i).getCourseInfo().getCourseId() == courseId) {
						mManagedList.remove(i);
						break;
					}
				}
				mManagedAdapter.notifyDataSetChanged();
				Toast toast=Toast.makeText(CoursesHomeActivity.this,"课程已删除!",Toast.LENGTH_SHORT);
	    		toast.show();	
			} else {
				String err="未知错误";
				// Server codes 1 to 3 and local codes 101 and 103 get specific texts; 102 and any
				// other code fall to the default unknown-error text.
				switch(errCode) {
	    		case 1:
	    			err="您尚未登录";
	    			break;
	    		case 2:
	    			err="您不是本课程的创建人，没有删除本课程的权限";
	    			break;
	    		case 3:
	    			err="本课程已有用户订阅，不允许被删除！";
	    			break;
	    		case 101:
	    			err="网络错误";
	    			break;
	    		case 103:
	    			err="网络超时";
	    			break;
	    		default:
	    			break;
				}
				Toast toast=Toast.makeText(CoursesHomeActivity.this,"删除课程失败!原因: "+err,Toast.LENGTH_SHORT);
	    		toast.show();		    			    		
			}    
		}
	}
}

/*
 * Lists schools in a WebView, lets the user search them or create one, and turns JavaScript calls
 * from the portal pages into native screens. Toolbar search swaps mUrl between the list page and a
 * search page. onStart reloads whatever mUrl holds each time the activity becomes visible.
 * Creating a school runs through startActivityForResult, and onActivityResult then offers a logo
 * upload with a second request code and reloads the page. The bridge methods run on a WebView
 * background thread: they parse JSON into bean objects and post navigation to the UI thread.
 */
package com.qualazo.iteacherphone.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.NetworkDetector;
import com.qualazo.iteacherphone.model.bean.SchoolInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

import org.json.JSONObject;

public class SchoolsActivity extends AppCompatActivity {
	public static final int MENUITEM_ID_SEARCH = 1;
	public static final int MENUITEM_ID_CREATE = 2;
	
	/**
	 * Both request codes are told apart in onActivityResult. The logo upload is started only from
	 * the dialog shown after a create succeeds.
	 */
	public final static int REQUEST_CODE_CREATE = 1001;
	public final static int REQUEST_CODE_UPLOAD_LOGO = 1002;
	
	private Toolbar toolbar;
	private MenuItem mnuSearch, mnuCreate;
	private SearchView searchView;
	
	private WebView mWvActivity;
	private RelativeLayout bar;
	
	/**
	 * Holds the last page requested, the list or a search. onStart reloads it, so coming back
	 * keeps the current search.
	 */
	private String mUrl = "https://www.courses-portal.example/mobile/schools.jsp";
	/**
	 * Holds the last submitted query, or is set to empty when the search box is cleared.
	 */
	private String mKeyString;
	
	private BaseApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity);

		toolbar = findViewById(R.id.toolbar);    
        toolbar.setTitle(getResources().getString(R.string.title_activity_schools));
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        myApp = (BaseApplication) getApplication();
        
		bar = findViewById(R.id.outframe);
		mWvActivity = findViewById(R.id.wvActivity);
		// Nothing is loaded here. The first load comes from onStart, which always follows
		// onCreate.
		initWvActivity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		String text = getResources().getString(R.string.search);
		// The SearchView becomes the action view of an always-visible search item, so its listener
		// below drives page loads.
		mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, text);
		searchView = new SearchView(this);
		mnuSearch.setActionView(searchView);
		mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		text = getResources().getString(R.string.create_school);
		// Selecting this item is handled in onOptionsItemSelected under MENUITEM_ID_CREATE.
		mnuCreate = menu.add(Menu.NONE, MENUITEM_ID_CREATE, Menu.NONE, text);
		mnuCreate.setTitle(text);
		mnuCreate.setIcon(R.drawable.add_white_64);
		mnuCreate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		searchView.setSubmitButtonEnabled(true);		
	    searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener(){ 
	        @Override 
	        public boolean onQueryTextChange(String newText) { 
				// Typing does nothing until submit. The full list is restored only when the text
				// becomes empty, as when the box is cleared.
				if(newText == null || newText.equals("")) { 
					mKeyString = "";
					// The overlay is shown at once, before the WebView reports progress, and the
					// chrome client hides it at 100.
					bar.setVisibility(View.VISIBLE);
		        	mUrl = "https://www.courses-portal.example/mobile/schools.jsp";
		        	mWvActivity.loadUrl(mUrl);
				} 
				return true;
	        } 
	        
	        @Override 
	        public boolean onQueryTextSubmit(String query) { 
				if(query!=null&&(!query.equals(""))) {
					mKeyString = query;
					bar.setVisibility(View.VISIBLE);
		        	// Uri.encode escapes the query, so "north high" becomes key=north%20high.
		        	mUrl = "https://www.courses-portal.example/mobile/searchSchool.jsp?key=" + Uri.encode(mKeyString);
		        	mWvActivity.loadUrl(mUrl);
				}
				// The keyboard is hidden and focus cleared even for an empty submit, which loads
				// nothing.
				if (searchView != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}
					searchView.clearFocus();
				}        
	            return true; 
	        }
	    }); 
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_ID_CREATE:
			
			// Creating a school needs a signed-in user. createSchool applies the same check for
			// requests from the page.
			if (myApp.getIsLoggedin()) {
				Intent i = new Intent(this, SchoolCreateActivity.class);
				startActivityForResult(i, REQUEST_CODE_CREATE);
			} else {
				String text = getResources().getString(R.string.tip_login_please);
	    		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
	    		toast.show();
			}
			
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every return to the foreground, including after SchoolCreateActivity or a detail
		// screen closes, so the shown page is refreshed.
		mWvActivity.loadUrl(mUrl);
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
		
		// Detaching and emptying the WebView before destroy() keeps the layout from holding a
		// destroyed view.
		ViewGroup vg = (ViewGroup)mWvActivity.getParent();
		vg.removeView(mWvActivity);
		
		mWvActivity.removeAllViews();
		mWvActivity.destroy();
	}
    
    @Override  
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        // When creation succeeds, the list is refreshed and the new school's "schoolInfo" extra is
        // read. The user is then asked to add a logo: OK opens the upload screen with that
        // SchoolInfo, and the skip button only dismisses the dialog.
        if (requestCode == REQUEST_CODE_CREATE) {
        	
        	if (resultCode == Activity.RESULT_OK) {
        		mWvActivity.reload();
        		Bundle extras = data.getExtras();
        		final SchoolInfo newSchool = extras.getParcelable("schoolInfo");
        		new AlertDialog.Builder(this)
        		.setTitle(getResources().getString(R.string.prompt))
        		.setMessage(getResources().getString(R.string.set_school_logo))
        		.setIcon(R.drawable.ic_launcher)
        		.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int whichButton)
        			{
        				Intent i = new Intent(SchoolsActivity.this, UploadSchoolLogoActivity.class);
        				Bundle b = new Bundle();
        				b.putParcelable("schoolInfo", newSchool);
        				i.putExtras(b);
        				SchoolsActivity.this.startActivityForResult(i, REQUEST_CODE_UPLOAD_LOGO);
        			}
        		})
        		.setNegativeButton(getResources().getString(R.string.button_jump), new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int whichButton)
        			{
        			}
        		})
        		.show();
        	}
        } else if (requestCode == REQUEST_CODE_UPLOAD_LOGO) {
        	// The upload result reloads the page whatever resultCode is, so a cancelled upload
        	// refreshes the list too.
        	mWvActivity.reload();
        	if (resultCode == Activity.RESULT_OK) {
        		mWvActivity.reload();
        	}
        }
    }
    
	private void initWvActivity()
	{
    	mWvActivity.setVerticalScrollbarOverlay(true);
        
        mWvActivity.getSettings().setJavaScriptEnabled(true);
		
        mWvActivity.getSettings().setAllowFileAccess(true);
        mWvActivity.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWvActivity.getSettings().setSavePassword(false);

		// offline: serve from the cache whenever possible
		if (NetworkDetector.detect(this)) {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			mWvActivity.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		
		mWvActivity.getSettings().setDomStorageEnabled(true);
		mWvActivity.getSettings().setDatabaseEnabled(true);
		// Database and app cache share the <filesDir>/webcache directory.
		String cacheDirPath = this.getFilesDir().getAbsolutePath() + "/webcache";
    	Log.i("SetupFragment","cacheDirPath="+cacheDirPath);
    	mWvActivity.getSettings().setDatabasePath(cacheDirPath);
    	mWvActivity.getSettings().setAppCachePath(cacheDirPath);
    	mWvActivity.getSettings().setAppCacheEnabled(true);
		
        mWvActivity.setWebViewClient( new WebViewClient(){ 
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
                // Portal links stay in this WebView. Any other URL opens through ACTION_VIEW, and
                // a missing handler is only logged.
                if (isPortalUrl(url)) {
                    view.loadUrl(url); 
                } else {
                    try {
                        SchoolsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true marks the navigation as handled in both branches.
                return true; 
            } 
        });
		
		mWvActivity.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The overlay shows during each load and is hidden only when progress reaches 100.
				bar.setVisibility(View.VISIBLE);
				if(progress == 100) {
					bar.setVisibility(View.GONE);
				}
			}
		});
		
		// Page scripts reach this activity as js2java. The @JavascriptInterface methods showVideo,
		// showUser, showSchool, createSchool and editSchool are callable.
		mWvActivity.addJavascriptInterface(this, "js2java");
	}

	/**
	 * Accepts only http or https URLs on the portal host, ignoring case. A null URL, a relative
	 * URL (null scheme) or another host returns false.
	 */
	private static boolean isPortalUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "www.courses-portal.example".equalsIgnoreCase(uri.getHost());
	}

	
	@JavascriptInterface
	public void showVideo(String jsonString) {
		try {
			final VideoInfo videoInfo = ParseUtil.parseVideoInfo(jsonString);
			
			if (videoInfo != null) {
				
				runOnUiThread(new Runnable() {
	
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putParcelable("videoInfo", videoInfo);
						Intent intent = new Intent(SchoolsActivity.this, VideoDetailActivity.class);
						intent.putExtras(bundle);
						SchoolsActivity.this.startActivity(intent);
					}
					
				});
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showUser(String jsonString) {
		final UserInfo user = ParseUtil.parseUserInfo(jsonString);
		if (user != null) {
			if (myApp.getUserInfo() == null || user.getUserId() != myApp.getUserInfo().getUserId()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putParcelable("userInfo", user);
						Intent intent = new Intent(SchoolsActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
						SchoolsActivity.this.startActivity(intent);
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String text = SchoolsActivity.this.getResources().getString(R.string.tip_is_myself);
		        		Toast toast = Toast.makeText(SchoolsActivity.this, text, Toast.LENGTH_SHORT);
		        		toast.show();
					}
				});
			}
		}
	}
	
	@JavascriptInterface
	public void showSchool(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			final SchoolInfo schoolInfo = new SchoolInfo();
			schoolInfo.setSchoolId(json.getLong("schoolid"));
			schoolInfo.setSchoolName(json.getString("title"));
			schoolInfo.setSimpleName(json.getString("simpletitle"));
			schoolInfo.setDescr(json.getString("content"));
			schoolInfo.setSchoolLogo(json.getString("head"));
			schoolInfo.setUserCount(json.getInt("usernum"));
			schoolInfo.setTeacherCount(json.getInt("teachernum"));
			schoolInfo.setVideoCount(json.getInt("videonum"));
			schoolInfo.setAuthStatus(json.getInt("authstatus"));
			// Any non-zero "isclose" counts as closed, so 1 and 2 both give true. "join" below is
			// read the same way.
			boolean isClosed = json.getInt("isclose") == 0 ? false : true;
			schoolInfo.setIsClosed(isClosed);
			// The joined state is not stored on SchoolInfo. It travels as the separate "isJoined"
			// extra.
			final boolean isJoined = json.getInt("join") == 0 ? false : true;
			schoolInfo.setCreateDate(json.getLong("createdate"));
			JSONObject creator = json.getJSONObject("manager");
			schoolInfo.setCreatorId(creator.getLong("userid"));
			schoolInfo.setCreatorNickname(creator.getString("nickname"));
			schoolInfo.setCreatorHead(creator.getString("head"));
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// An open school opens its detail screen for anyone. A closed school opens
					// only for its creator, and everyone else gets a toast.
					if (!schoolInfo.getIsClosed()) {
						Bundle bundle = new Bundle();
						bundle.putParcelable("schoolInfo", schoolInfo);
						bundle.putBoolean("isJoined", isJoined);
						Intent intent = new Intent(SchoolsActivity.this, SchoolDetailActivity.class);
						intent.putExtras(bundle);
						SchoolsActivity.this.startActivity(intent);
					} else {
						// getIsLoggedin is checked first, so getUserInfo is dereferenced only for
						// a signed-in user.
						if (myApp.getIsLoggedin() && myApp.getUserInfo().getUserId() == schoolInfo.getCreatorId()) {
							Bundle bundle = new Bundle();
							bundle.putParcelable("schoolInfo", schoolInfo);
							bundle.putBoolean("isJoined", isJoined);
							Intent intent = new Intent(SchoolsActivity.this, SchoolDetailActivity.class);
							intent.putExtras(bundle);
							SchoolsActivity.this.startActivity(intent);
						} else {
							String text = SchoolsActivity.this.getResources().getString(R.string.tip_school_is_closed);
			        		Toast toast = Toast.makeText(SchoolsActivity.this, text, Toast.LENGTH_SHORT);
			        		toast.show();
						}
					}
				}
				
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void createSchool() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (myApp.getIsLoggedin()) {
					Intent i = new Intent(SchoolsActivity.this, SchoolCreateActivity.class);
					startActivityForResult(i, REQUEST_CODE_CREATE);
				} else {
					String text = SchoolsActivity.this.getResources().getString(R.string.tip_login_please);
					Toast toast = Toast.makeText(SchoolsActivity.this, text, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			
		});
	}
	
	@JavascriptInterface
	public void editSchool(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			final SchoolInfo schoolInfo = new SchoolInfo();
			schoolInfo.setSchoolId(json.getLong("schoolid"));
			schoolInfo.setSchoolName(json.getString("title"));
			schoolInfo.setSimpleName(json.getString("simpletitle"));
			schoolInfo.setDescr(json.getString("content"));
			schoolInfo.setSchoolLogo(json.getString("head"));
			schoolInfo.setUserCount(json.getInt("usernum"));
			schoolInfo.setTeacherCount(json.getInt("teachernum"));
			schoolInfo.setVideoCount(json.getInt("videonum"));
			schoolInfo.setAuthStatus(json.getInt("authstatus"));
			boolean isClosed = json.getInt("isclose") == 0 ? false : true;
			schoolInfo.setIsClosed(isClosed);
			final boolean isJoined = json.getInt("join") == 0 ? false : true;
			schoolInfo.setCreateDate(json.getLong("createdate"));
			JSONObject creator = json.getJSONObject("manager");
			schoolInfo.setCreatorId(creator.getLong("userid"));
			schoolInfo.setCreatorNickname(creator.getString("nickname"));
			schoolInfo.setCreatorHead(creator.getString("head"));
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putParcelable("schoolInfo", schoolInfo);
					bundle.putBoolean("isJoined", isJoined);
					Intent intent = new Intent(SchoolsActivity.this, SchoolSettingsActivity.class);
					intent.putExtras(bundle);
					SchoolsActivity.this.startActivity(intent);
				}
				
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Lets the user search for other users by keyword and city. Until a search runs, it shows a fixed
 * web page instead of the results. onCreate wires up the toolbar, the city drawer, the
 * pull-to-refresh list and the web view. Picking a city, submitting or clearing a search, and
 * pulling the list all end in queryData. queryData runs SearchUserAsynTask, which posts the
 * filters with the session cookie. Its onPostExecute feeds the reply through processData into the
 * shared mUserList, mTotalCount and lastId, which the adapter and the pull-up handler read.
 * Scripts in the web page can open a user's profile through showUser.
 */
package com.qualazo.iteacherphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.CitiesExpandableListAdapter;
import com.qualazo.iteacherphone.adapter.UserListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.model.bean.City;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.utils.CitiesUtil;
import com.qualazo.iteacherphone.utils.ParseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.json.JSONObject;

public class UserSearchActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Id of the search item that onCreateOptionsMenu adds.
	 */
	public final static int MENUITEM_ID_SEARCH = Menu.FIRST;
	/**
	 * Sent as the "rows" form field, so each request asks the server for a page of at most 10
	 * users.
	 */
	public final static int MAX_PAGE_ROWS = 10;
	/**
	 * Loaded into the web view at startup; its host also decides which links isSiteUrl keeps
	 * inside the web view.
	 */
	private static final String TOP_USER_URL = "https://www.edu-video.example/mobile/topUser.jsp";
	private BaseApplication myApp;
	/**
	 * Shared with mAdapter, which reads it directly, so mAdapter.notifyDataSetChanged must follow
	 * any change. processData clears it when startId is 0 and appends to it otherwise.
	 */
	private List<UserInfo> mUserList = new ArrayList<UserInfo>();
	/**
	 * Set from the reply's "count" field; the pull-up handler stops paging once mUserList holds
	 * this many rows.
	 */
	private int mTotalCount = 0;
	/**
	 * userid of the last row that processData parsed; pull-up sends it as startId to fetch the
	 * next page.
	 */
	private long lastId = 0;
	private UserListViewAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Search keyword sent as "key"; the task turns null into "", and an empty string means no
	 * keyword.
	 */
	private String mKeyString;
	private ProgressDialog dialog;
	private MenuItem mnuSearch;
	private SearchView searchView;
	private Toolbar toolbar;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private List<String> mProvinceList;
	private Map<String, List<City>> mCityMap;
	private ExpandableListView mExpandableListView;
	private CitiesExpandableListAdapter mCitiesAdapter;
	/**
	 * City sent with each query; it starts from the optional "city" intent extra and changes in
	 * onCitySelected.
	 */
	private String mSelectedCity;
	private String mInitCity;
	private TextView tvCurrentCity;
	private View mResultView, mActiveUsersView;
	private WebView mWebView;
	private RelativeLayout bar;
	private TextView mTvTotalCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);

		myApp = (BaseApplication) getApplication();

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("city")) {
				mInitCity = b.getString("city");
			}
		}
		mSelectedCity = mInitCity;

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("用户搜索");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mDrawerLayout = findViewById(R.id.drawer);
		// 对DrawerToggle的设置来实现
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				toolbar, R.string.drawer_open, R.string.drawer_close);
		// syncState makes the toolbar's drawer icon match the drawer's current open or closed
		// state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();

		mTotalCount = 0;
		mTvTotalCount = findViewById(R.id.tvTotalCount);
		mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条用户纪录");
		mListView = findViewById(R.id.lvUsers);
		mAdapter = new UserListViewAdapter(this, mUserList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryData(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with mTotalCount 25 and 20 rows loaded, the next page starts after
				// lastId. With all 25 loaded, the handler only ends the refresh and shows a toast.
				// With 0 rows loaded, it restarts from the first page.
				int size = mUserList.size();
				if (size >= mTotalCount){
					mListView.onRefreshComplete();
					mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
					Toast.makeText(UserSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
				}else{
					if (size > 0){
						queryData(lastId);
					}else{
						queryData(0);
					}
				}
			}

		});

		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");

		// Must run before the cities adapter is created, because it fills mProvinceList and
		// mCityMap.
		initData();
		mExpandableListView = findViewById(R.id.expandableListView1);
		mCitiesAdapter = new CitiesExpandableListAdapter(this, mProvinceList,mCityMap);
		mExpandableListView.setAdapter(mCitiesAdapter);
		tvCurrentCity = findViewById(R.id.tvCurrentCity);
		mResultView = findViewById(R.id.vResult);
		mActiveUsersView = findViewById(R.id.vActiveUsers);
		mWebView = findViewById(R.id.webView1);
		bar = findViewById(R.id.outframe);
		
		// The web page shows first; the results view appears only after a city is picked or a
		// non-empty search is submitted.
		mResultView.setVisibility(View.INVISIBLE);
		mActiveUsersView.setVisibility(View.VISIBLE);
		
		initWebview();
		String url = TOP_USER_URL;
		mWebView.loadUrl(url);
	}

	private void initData() {
		CitiesUtil util = CitiesUtil.getInstance(this);
		mProvinceList = util.getProvinceList();
		mCityMap = util.getCityMap();
	}

	/**
	 * Switches to the results view, makes the city's name the filter and reloads from the first
	 * page. The current keyword in mKeyString is kept.
	 */
	public void onCitySelected(City city) {
		mResultView.setVisibility(View.VISIBLE);
		mActiveUsersView.setVisibility(View.INVISIBLE);
		tvCurrentCity.setText("当前城市：" + city.getName());
		mSelectedCity = city.getName();
		mDrawerLayout.closeDrawers();
		dialog.show();
		queryData(0);
	}

	@SuppressLint("JavascriptInterface")
	private void initWebview() {
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSavePassword(false);
		// setting up cache environment
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		// DOM storage, database and app cache all share one directory under the app's internal
		// files dir.
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ "/webcache";
		Log.i("SetupFragment", "cacheDirPath=" + cacheDirPath);
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links on the same http(s) host load in the web view; any other link goes to an
				// ACTION_VIEW intent. Returning true stops the web view from loading the link
				// itself. If no app can handle the intent, the link is only logged.
				Uri uri = Uri.parse(url);
				if (isSiteUrl(uri)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						Log.w("UserSearchActivity", "no activity for " + url);
					}
				}
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The progress frame is shown on every progress update and hidden once loading
				// reaches 100.
				bar.setVisibility(View.VISIBLE);
				if (newProgress == 100) {

					bar.setVisibility(View.GONE);

				}
			}
		});
		
		// Page scripts can call this activity's @JavascriptInterface methods, such as showUser,
		// through the name js2java.
		mWebView.addJavascriptInterface(this, "js2java");
	}

	private boolean isSiteUrl(Uri uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(TOP_USER_URL).getHost());
	}

	@JavascriptInterface
	public void showUser(String json) {
		final UserInfo user = ParseUtil.parseUserInfo(json);
		if (user != null) {
			BaseApplication myApp = (BaseApplication) getApplication();
			if (myApp.getUserInfo() != null) {
				if (user.getUserId() == myApp.getUserInfo()
						.getUserId()) { // current User is myself
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String strError = getResources().getString(
									R.string.tip_is_myself);
							Toast toast = Toast.makeText(UserSearchActivity.this,
									strError, Toast.LENGTH_SHORT);
							toast.show();
						}

					});
					return;
				}
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bundle bundle = new Bundle();
					// Same extras as onItemClick: type 0 plus the userId that UserInfoActivity
					// receives.
					bundle.putInt("type", 0);
					bundle.putLong("userId", user.getUserId());
					Intent intent = new Intent(UserSearchActivity.this,
							UserInfoActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * startId 0 asks for the first page and makes processData clear the list; any other value is
	 * the last userid already shown.
	 */
	private void queryData(long startId) {
		SearchUserAsynTask task = new SearchUserAsynTask();
		task.execute(startId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");
		searchView = new SearchView(this);
		mnuSearch.setActionView(searchView);
		mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchView.setSubmitButtonEnabled(true);

		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						// Clearing the search text resets the keyword and reloads from the first
						// page with the current city.
						if (newText == null || newText.equals("")){
							mKeyString = "";
							dialog.show();
							queryData(0);
						}
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						// An empty submit sends no query but still hides the keyboard and clears
						// focus.
						if (query != null && !query.equals("")) {
							if (mResultView.getVisibility() != View.VISIBLE){
								mResultView.setVisibility(View.VISIBLE);
								mActiveUsersView.setVisibility(View.INVISIBLE);
							}
							mKeyString = query;
							
							dialog.show();
							
							queryData(0);
						}
						if (searchView != null) {
							InputMethodManager imm = (InputMethodManager) UserSearchActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.hideSoftInputFromWindow(
										searchView.getWindowToken(), 0);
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
		// The toolbar's home button closes this screen; the item is still passed to super.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position is shifted down by one before indexing mUserList, so position 1 opens
		// the first user.
		UserInfo user = mUserList.get(position - 1);
		Intent i = new Intent(UserSearchActivity.this, UserInfoActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		bundle.putLong("userId", user.getUserId());
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * Parses one page of the reply and returns how many rows it had. userid, nickname, username,
	 * head, fans, videos, likes and follows are required. If any is missing, a JSONException
	 * propagates and onPostExecute records error 102. Rows parsed before the failure stay in the
	 * list.
	 */
	private int processData(long startId, String response) throws Exception {
		int count = 0;

		if (startId == 0){
			mUserList.clear();
		}
		JSONObject jsObj = new JSONObject(response);
		// The server's total sets the pull-up limit even when this page is empty.
		mTotalCount = jsObj.getInt("count");
		JSONArray jsonArray = jsObj.getJSONArray("list");
		count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			UserInfo item = new UserInfo();
			item.setUserId(jsonObj.getLong("userid"));
			item.setNickname(jsonObj.getString("nickname"));
			item.setUsername(jsonObj.getString("username"));
			if(jsonObj.has("email")){
				item.setEmail(jsonObj.getString("email"));
			}
			if (jsonObj.has("city")){
				item.setCity(jsonObj.getString("city"));
			}
			item.setHead(jsonObj.getString("head"));
			if(jsonObj.has("intro")){
				item.setDescr(jsonObj.getString("intro"));
			}
			item.setFans(jsonObj.getInt("fans"));
			item.setVideos(jsonObj.getInt("videos"));
			item.setLikes(jsonObj.getInt("likes"));
			item.setFollows(jsonObj.getInt("follows"));
			
			if (jsonObj.has("isvip")){
				// Only the value 1 marks a user as VIP; rows without "isvip" keep UserInfo's
				// default.
				item.setIsVip(jsonObj.getInt("isvip") == 1);
			}
			// Overwritten on each row, so after the loop it holds the last row's userid.
			lastId = item.getUserId();

			mUserList.add(item);
		}
		return count;
	}

	class SearchUserAsynTask extends AsyncTask<Long, Void, String> {
		/**
		 * Saved here so onPostExecute knows whether this was a first page or a later one.
		 */
		private long startId;
		/**
		 * 0 means success, 101 a non-200 status, 102 a parse failure and 103 any exception during
		 * the request.
		 */
		private int errCode = 0;

		@Override
		protected String doInBackground(Long... params) {
			startId = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// 5 seconds to connect, 30 seconds to wait for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				// 请求超时
				HttpConnectionParams.setSoTimeout(parms, 30000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.edu-video.example/api/web/searchUsers");
				// The server session is taken from the application and sent as a cookie.
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());
				List<NameValuePair> parm = new ArrayList<NameValuePair>();
				parm.add(new BasicNameValuePair("startId", String
						.valueOf(startId)));
				parm.add(new BasicNameValuePair("rows",String.valueOf(MAX_PAGE_ROWS)));
				// Null filters are replaced with "" in the activity's own fields, so later
				// requests also send "".
				if (mSelectedCity == null) {
					mSelectedCity = "";
				}
				parm.add(new BasicNameValuePair("city", String
						.valueOf(mSelectedCity)));
				if (mKeyString == null) {
					mKeyString = "";
				}
				parm.add(new BasicNameValuePair("key", String
						.valueOf(mKeyString)));

				httppost.setEntity(new UrlEncodedFormEntity(parm, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity());
					// A non-null, trimmed body means success; every failure path returns null and
					// leaves its reason in errCode.
					return result.trim();
				} else {
					errCode = 101; // 服务器返回的状态码不是200
				}
			} catch (Exception e) {
				errCode = 103; // Http请求出错
			} finally {
				if (httpclient != null) {
					// Each task creates its own client, and its connections are shut down here
					// whatever the outcome.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed on every outcome, including for pull refreshes that never showed it.
			dialog.dismiss();
			if (result != null) {
				try {
					long count = processData(startId, result);
					Message msg = new Message();
					// A page with rows updates the count and redraws the list. An empty later page
					// leaves the list as is and tells the user there is no more. An empty first
					// page redraws the cleared list and shows the same notice.
					if (count > 0) {
						mListView.onRefreshComplete();
						mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
						if (mUserList.size() < 1){
							Toast.makeText(UserSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
						}
						mAdapter.notifyDataSetChanged();
					}else{
						if (startId > 0){
							mListView.onRefreshComplete();
							mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
							Toast.makeText(UserSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
						}else{
							mListView.onRefreshComplete();
							mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
							if (mUserList.size() < 1){
								Toast.makeText(UserSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
							}
							mAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception ex) {
					errCode = 102; // 解析出错,说明返回的数据有异常
				}
			}
			// The refresh must end here too, or the pull-to-refresh spinner would keep running
			// after a failed request or parse.
			if (errCode != 0) {
				mListView.onRefreshComplete();
				mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
				Toast.makeText(UserSearchActivity.this, "获取搜索结果失败!",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/*
 * Lets the user find chat groups by catalog and keyword: a drawer of catalog entries and a toolbar
 * search box both start a paged POST search whose JSON results fill a pull-to-refresh list. Until
 * the first search, a WebView shows a page of active groups, and its JavaScript can call back into
 * showGroupPage to open one group. Each search request runs in SearchGroupAsynTask, whose results
 * pass through processData into mGroupList, using the catalog code, keyword and lastId cursor held
 * in activity fields. Tapping a list row or a web group opens GroupInfoActivity with a GroupInfo
 * parcel.
 */
package com.qualazo.iteacherphone.group;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CatalogExpandableListAdapter;
import com.qualazo.iteacherphone.adapter.GroupListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微群活动
 */
public class GroupSearchActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener{
    public static final int		MENUITEM_ID_SEARCH	= Menu.FIRST;
    /**
     * Sent as the "rows" form field, so the server returns at most this many groups per page.
     */
    public static final int	MAX_PAGE_ROWS			= 10;	// 分页数目
    private Toolbar toolbar;
    private BaseApplication myApp;
    private DrawerLayout 	mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;		// 抽屉型左列表
    private PullToRefreshListView mListView;
    private List<GroupInfo> mGroupList = new ArrayList<GroupInfo>();
    private RelativeLayout     bar;
    private MenuItem 		mnuSearch				= null;
    private GroupListViewAdapter mAdapter;
    private SearchView 	searchView;
    private TextView  	mTvTotalCount;
    /**
     * Replaced by the server's "count" on every parsed response; pull-up compares the loaded row
     * count to it to decide whether another page exists.
     */
    private int         mTotalCount = 0;        // 当前过滤条件下共多少条符合条件的记录
    /**
     * Id of the last group parsed by processData, sent as "startId" to fetch the page after it; a
     * startId of 0 means the first page.
     */
    private long lastId = 0;
    private View		mActiveGroupsView;	//最活跃的群组
    private View		mResultView;    	// 查询结果框
    private ExpandableListView	mExpandableListView;		//左侧导航栏目
    private	Map<String, List<CatalogInfo>> childMap;		
    /**
     * mKeyString stays null until the search box sets it, and the search task turns null into an
     * empty keyword; mSelectedCatalogCode is the catalog sent with every search.
     */
    private String mKeyString, mSelectedCatalogCode, mInitCatalogCode;
    private List<CatalogInfo> mParentList;
    private CatalogExpandableListAdapter	mTopicAdapter;
    private TextView tvCurrentTopic;
    private ProgressDialog dialog;
    private WebView	mWebView;	// 填充下端的区域
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_search);
        
		myApp	 	= (BaseApplication) this.getApplication();
		
        // The catalog code comes from the launching intent's extras, falling back to "000000" when
        // the extras lack "catalogCode".
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("catalogCode")) {
        	mInitCatalogCode = bundle.getString("catalogCode");
        } else {
        	mInitCatalogCode = "000000";
        }
        mSelectedCatalogCode = mInitCatalogCode;
        
		// 重设置工具栏
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("群搜索");
        setSupportActionBar(toolbar); 

        getSupportActionBar().setDisplayShowHomeEnabled(false);
		// 显示toolbar上的返回箭头
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true); 

		mDrawerLayout = findViewById(R.id.drawer);
        // The toggle links the toolbar's nav button to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();	
		
        mTotalCount			= 0;
        mTvTotalCount	= findViewById(R.id.tvTotalCount);
        mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条群组纪录");
        
		mListView= findViewById(R.id.lvGroups);
		mAdapter = new GroupListViewAdapter(this, mGroupList, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Pull-down always reloads from the first page, which makes processData clear the
            	// list first.
            	queryData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// With a total of 25 and 20 rows loaded, 20 < 25 asks for the page after lastId;
            	// at 25 rows the spinner is stopped and a toast says there is nothing more.
            	int length = mGroupList.size();	
            	if (length >= mTotalCount) {
            		mListView.onRefreshComplete();
            		Toast.makeText(GroupSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
            	} else if (length > 0) {
            		queryData(lastId);
            	} else {
            		// Reached only when nothing is loaded yet but the count is still positive, so
            		// it starts again from the first page.
            		queryData(0);
            	}
            }
		});	
		
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");
		
    	// Must run before the catalog adapter is built, because it fills mParentList and childMap,
    	// which the adapter takes as its data.
    	initCatalogData();
    	mExpandableListView = findViewById(R.id.expandableListView1);
    	mTopicAdapter = new CatalogExpandableListAdapter(this, mParentList, childMap);
    	mExpandableListView.setAdapter(mTopicAdapter);
    	
    	tvCurrentTopic	=	findViewById(R.id.tvCurrentTopic);
    	mResultView			= findViewById(R.id.vResult);
    	mActiveGroupsView		= findViewById(R.id.vActiveGroups);
		mWebView		= findViewById(R.id.webView1);
		bar = findViewById(R.id.outframe);
		
		// Until a catalog or keyword search happens, the result area is hidden and the
		// active-groups web page is shown in its place.
		mResultView.setVisibility(View.INVISIBLE);
		mActiveGroupsView.setVisibility(View.VISIBLE);
        
        initWebview();
        String url = "https://www.groupsite.example/mobile/topGroup.jsp";
        mWebView.loadUrl(url);        
    }
    
    /**
     * Builds the drawer data from the catalog tree: the root's children become the group rows, and
     * childMap maps each group's code to its own child list so the adapter can find a group's
     * entries by code.
     */
    private void initCatalogData() {
        childMap = new HashMap<String, List<CatalogInfo>>();
    	mParentList = CatalogManager.getInstance(this).getCatalog(null).getChildren();
    	for (int i = 0; i < mParentList.size(); i++) {
    		CatalogInfo ti = mParentList.get(i);
    		List<CatalogInfo> child = ti.getChildren();
    		String key = ti.getCode();
        	childMap.put(key, child);
        }
    }
    
    /**
     * Switches the screen from the web page to the result list, stores the picked catalog and
     * restarts the search at the first page with the current keyword still applied.
     */
    public void onCatalogCodeSelected(CatalogInfo ti) {
    	mResultView.setVisibility(View.VISIBLE);
    	mActiveGroupsView.setVisibility(View.INVISIBLE);
    	tvCurrentTopic.setText("当前类别：" + ti.getName());
    	mSelectedCatalogCode = ti.getCode();
		// The drawer is closed before the query starts so the progress dialog and results are
		// visible.
		mDrawerLayout.closeDrawers();
		dialog.show();
		queryData(0);        	
    }
        
	@SuppressLint("JavascriptInterface")
	private void initWebview() {
		// JavaScript and DOM storage are on so the page scripts can run and call js2java; the
		// cache mode uses any cached copy, even a stale one, before going to the network.
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);  
		// The database and app cache share one folder under the app's private files directory.
		String cacheDirPath = getFilesDir().getAbsolutePath()+"/webcache";
		Log.i("SetupFragment", "cacheDirPath="+cacheDirPath);
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
						&& "www.groupsite.example".equalsIgnoreCase(uri.getHost())) {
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
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				bar.setVisibility(View.VISIBLE);
				if(progress == 100){
					bar.setVisibility(View.GONE);
				}
			}
		});
		
		// Exposes this activity to page scripts under the name "js2java"; on newer platforms only
		// methods marked @JavascriptInterface, here showGroupPage, can be called from JavaScript.
		mWebView.addJavascriptInterface(this, "js2java");

	}
    
    // html中群信息点击处理
    @JavascriptInterface
    public void showGroupPage(String jsonString) {
    	try {
	        JSONObject obj = new JSONObject(jsonString);
	        String codeString = obj.getString("url");
	        if (codeString.contains("http://www.classvideo.example/api/web/viewGroup?id=")) {
		        int n = codeString.lastIndexOf("id=");
		        String sId = codeString.substring(n + 3);
		        GetGroupInfoAsynTask getGroupInfoAsynTask = new GetGroupInfoAsynTask();
		        // The group details are loaded off the UI thread, and GetGroupInfoAsynTask opens
		        // the detail screen once they arrive.
		        getGroupInfoAsynTask.execute(Long.parseLong(sId, 10));
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }    
    
    @Override
    public void onDestroy() {
    	// Dismissed before the activity goes away so the progress window is not left attached to a
    	// destroyed activity.
    	dialog.dismiss();
    	super.onDestroy();
    }
    
    
    /**
     * Every query runs in a new task, because an AsyncTask can be executed only once.
     */
    private void queryData(long startId) {
		SearchGroupAsynTask searchGroupAsynTask = new SearchGroupAsynTask();
		searchGroupAsynTask.execute(startId);
    }
    
    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE,
                "搜索");

        searchView = new SearchView(this);
        mnuSearch.setActionView(searchView);
        mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String queryText) {
				if (queryText == null || queryText.equals("")) {
					// 查询字段为空则列出所有群组
					mKeyString = "";
					dialog.show();
					queryData(0);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String queryText) {
				if (queryText != null && !queryText.equals("")) {
					if (mResultView.getVisibility() != View.VISIBLE) {
			    		mResultView.setVisibility(View.VISIBLE);
			    		mActiveGroupsView.setVisibility(View.INVISIBLE);
					}
					mKeyString = queryText;
					dialog.show();
					queryData(0);
				}
				if (searchView != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
					if (imm != null)
					  imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);  
					searchView.clearFocus();
				}
				// Returning true marks the submit as handled, so SearchView does not run its
				// default search action.
				return true;
			}
		});
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen; the search item needs no work here
            // because its SearchView handles input itself.
            case android.R.id.home:
                finish();
                break;
            case MENUITEM_ID_SEARCH:
				break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// The position counts one row ahead of the list index, so the row at position 1 opens
    	// mGroupList item 0.
    	GroupInfo item= mGroupList.get(position - 1);
		Intent i = new Intent(this, GroupInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("group", item);
		i.putExtras(bundle);
		startActivity(i);
	}
    
	/**
	 * Parses one page of search JSON into mGroupList and returns how many groups the page held. A
	 * startId of 0 means a fresh search, so the old rows are dropped first; later pages are
	 * appended. A missing required key throws JSONException, which the caller turns into error
	 * 102.
	 */
	private int processData(long startId, String data) throws Exception {
		if (startId == 0) {
			mGroupList.clear();
		}
		JSONObject json = new JSONObject(data);
		mTotalCount = json.getInt("count");
		JSONArray array = json.getJSONArray("list");
		int length = array.length();
		for (int i = 0; i < length; i++) {
			JSONObject obj = array.getJSONObject(i);
			GroupInfo item = new GroupInfo();
			item.setId(obj.getLong("groupId"));
			item.setOwnerId(obj.getLong("owner"));
			item.setOwnerNickname(obj.getString("ownerNickname"));
			item.setOwnerHead(obj.getString("ownerHead"));
			item.setManagerId(obj.getLong("manager"));
			item.setManagerNickname(obj.getString("managerNickname"));
			item.setManagerHead(obj.getString("managerHead"));
			
			item.setGroupName(obj.getString("title"));
			item.setDescr(obj.getString("info"));
			item.setKeys(obj.getString("keys"));
			item.setGroupHead(obj.getString("head"));
			item.setMemberCount(obj.getInt("userNum"));
			item.setIsClosed(obj.getInt("isClose") > 0);
			item.setCreateDate(obj.getLong("createDate"));
			// "catalog" is optional in each entry; when it is absent the group's catalog code is
			// left unset.
			if (obj.has("catalog")) {
				item.setCatalogCode(obj.getString("catalog"));				
			}
			
			// After the loop, lastId holds the id of the page's last group, which becomes the
			// cursor for the next pull-up.
			lastId = item.getId();
			mGroupList.add(item);
		}
		return length;
	}
	
	// 搜索群组
	class SearchGroupAsynTask extends AsyncTask<Long, Void, String> {
		/**
		 * Kept from doInBackground so onPostExecute can tell a first page from a later page.
		 */
		private long startId;
		/**
		 * 0 means success; 101 is a non-200 response, 103 an exception during the request, and 102
		 * a response that failed to parse.
		 */
		private	int		errCode = 0;

		@Override
		protected String doInBackground(Long... params) {
			// The catalog and keyword fields are read here on the background thread, so their
			// values are the ones set before the task began.
			startId = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Set the default socket timeout (SO_TIMEOUT) // in milliseconds
				// which is the timeout for waiting for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.groupsite.example/api/web/searchGroups");
				// The app's session id is sent as a JSESSIONID cookie so the server can link the
				// search to the logged-in session.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("startId", String.valueOf(startId)));
				paramList.add(new BasicNameValuePair("rows", String.valueOf(MAX_PAGE_ROWS)));
				paramList.add(new BasicNameValuePair("catalog", mSelectedCatalogCode));
				if (mKeyString == null) {
					mKeyString = "";
				}
				paramList.add(new BasicNameValuePair("key", String.valueOf(mKeyString)));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Only a 200 response returns its trimmed body; every other path returns null
					// and leaves errCode set.
					return EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101;
				}
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					// The client is shut down on every path, success or failure, to release its
					// connections.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Results that arrive after the activity has begun finishing are dropped without
			// touching views.
			if (isFinishing()) return;
			dialog.dismiss();
			if (result != null) {
				try {
					// Parsing runs on the UI thread because it changes mGroupList, the list the
					// adapter shows.
					long length = processData(startId, result);
					if (length > 0) {
						mListView.onRefreshComplete();
						mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
						if (mGroupList.size() < 1) {	// 第一页没有结果
							Toast.makeText(GroupSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
						}						
						mAdapter.notifyDataSetChanged();
					} else if (startId > 0) {
						mListView.onRefreshComplete();
						Toast.makeText(GroupSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
					} else {
						// An empty first page still updates the count label and redraws, because
						// processData has already cleared the old rows.
						mListView.onRefreshComplete();
						mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
						if (mGroupList.size() < 1) {	// 第一页没有结果
							Toast.makeText(GroupSearchActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
						}
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					errCode = 102;
				}
			}

			// Any failure, whether network, status or parse, stops the refresh spinner and shows
			// one error toast.
			if (errCode != 0) {
				mListView.onRefreshComplete();
				Toast.makeText(GroupSearchActivity.this, "获取搜索结果失败!", Toast.LENGTH_SHORT).show();
			}
			return;
		}
	}	
	
	// 查询微群信息
	class GetGroupInfoAsynTask extends AsyncTask<Long, Void, GroupInfo> {

		@Override
		protected GroupInfo doInBackground(Long... args) {
			// Looks up a single group by id on the same server and builds a GroupInfo from the
			// reply; it returns null on a non-200 status, a nonzero "err" value, an I/O error or
			// malformed JSON.
			long groupId = args[0];
			GroupInfo group = null;
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Set the default socket timeout (SO_TIMEOUT) // in milliseconds
				// which is the timeout for waiting for data.
				HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
				HttpConnectionParams.setSoTimeout(parms, 30 * 1000);

				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.groupsite.example/api/web/getGroupInfo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("groupId", String.valueOf(groupId)));
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = 0;
					// A reply with no "err" key counts as success, the same as "err" being 0.
					if (jsonObj.has("err")) {
						nResult = jsonObj.getInt("err");
					}
					if (nResult == 0) {
						group = new GroupInfo();
						group.setId(groupId);
						group.setOwnerId(jsonObj.getLong("owner"));
						group.setOwnerHead(jsonObj.getString("ownerHead"));
						group.setOwnerNickname(jsonObj.getString("ownerNickname"));
						group.setManagerId(jsonObj.getLong("manager"));
						group.setManagerHead(jsonObj.getString("managerHead"));
						group.setManagerNickname(jsonObj.getString("managerNickname"));
						group.setGroupName(jsonObj.getString("title"));
						group.setDescr(jsonObj.getString("info"));
						group.setKeys(jsonObj.getString("keys"));
						group.setGroupHead(jsonObj.getString("head"));
						group.setMemberCount(jsonObj.getInt("userNum"));
						if (jsonObj.has("catalog")) {
							group.setCatalogCode(jsonObj.getString("catalog"));
						}
						group.setCreateDate(jsonObj.getLong("createDate"));
						group.setIsClosed(jsonObj.getInt("isClose") > 0);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return group;
		}

		@Override
		protected void onPostExecute(GroupInfo group) {
			// A null group means some step of the lookup failed, so only an error toast is shown.
			if (group != null) {
				Intent i = new Intent(GroupSearchActivity.this, GroupInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("group", group);
				i.putExtras(bundle);
				startActivity(i);
			} else {
				Toast logToast = Toast.makeText(GroupSearchActivity.this, "读取群信息失败!", Toast.LENGTH_SHORT);
				logToast.show();
			}
		}
	}
	
}

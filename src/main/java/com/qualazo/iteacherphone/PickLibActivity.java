/*
 * Lets the user browse a remote library of micro-lesson videos, filtered by a catalog code and an
 * optional keyword, pick several, and return them to the caller. A catalog tree from
 * CatalogManager fills the drawer's expandable list and a spinner of sub-catalogs. Changing the
 * catalog, submitting a search or pulling the grid all go through queryData, which cancels any
 * running SearchVideoAsynTask and starts a new one for the requested page. The task posts the
 * filters to the search endpoint, and processData appends the parsed videos to mVideoList, which
 * the grid adapter shows. The add button returns every selected video as the activity result.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.CatalogExpandableListAdapter;
import com.qualazo.iteacherphone.adapter.RemoteVideoGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshGridView;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.json.JSONObject;

public class PickLibActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Declared message codes for search outcomes; the search task here reports through errCode and
	 * toasts instead of using them.
	 */
	public static final int WHAT_SEARCH_VIDEO_COMPLETED = 1001;
	public static final int WHAT_SEARCH_VIDEO_FAILED = 1002;
	public static final int WHAT_SEARCH_VIDEO_EMPTY = 1003;
	/**
	 * Page size sent as "rows" with every search; pull-up paging divides the loaded row count by
	 * it.
	 */
	public static final int MAX_PAGE_ROWS = 10;
    public static final int MENUITEM_ID_SEARCH = Menu.FIRST + 6; // 搜索按钮
	/**
	 * Maps each top-level catalog code to its children; built by initCatalogData and handed to the
	 * drawer's expandable list adapter.
	 */
	private Map<String, List<CatalogInfo>> childMap;
	private ExpandableListView mExpandableListView;
	private CatalogExpandableListAdapter mTopicAdapter;
	private BaseApplication myApp;
	/**
	 * Shared by the grid adapter, the search task and the selection code; queryData clears it for
	 * page 1, and processData appends to it.
	 */
	private List<VideoInfo> mVideoList = new ArrayList<VideoInfo>();
	private RemoteVideoGridViewAdapter mAdapter;
	private PullToRefreshGridView mVideoGridView;
	private ProgressDialog dialog;
	private TextView mTvTotalCount;
	private Button mBtnAddInto;
	private View mAddIntoView;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private Toolbar toolbar;
	/**
	 * Server-reported total number of matches, replaced on every successful response; pull-up
	 * compares the loaded size against it to stop paging.
	 */
	private int mTotalCount = 0;
	private long lastId = 0;
	private Spinner mSpinner;
	/**
	 * Catalog filter sent with each search; the drawer, the spinner and onCatalogCodeSelected
	 * change it before re-querying.
	 */
	private String mSelectedCatalogCode = "000000";
	/**
	 * Children of the selected catalog, in the same order as spinner entries 1..n; entry 0 is the
	 * catalog itself.
	 */
	private List<CatalogInfo> mChildTopicList;
	private List<CatalogInfo> mParentList;
	/**
	 * The latest search task, kept so a newer query or onDestroy can cancel it.
	 */
	private SearchVideoAsynTask mSearchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_lib);

		myApp = (BaseApplication) getApplication();
		toolbar=findViewById(R.id.toolbar);
		toolbar.setTitle("微课库");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mDrawerLayout = findViewById(R.id.drawer);
		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close); 
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		
		// Reset the counter before the first response arrives so the label starts at zero.
		mTotalCount = 0;
		mTvTotalCount = findViewById(R.id.tvTotalCount);
		mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条纪录");
		mVideoGridView = findViewById(R.id.gridView1);
		mAdapter = new RemoteVideoGridViewAdapter(this, mVideoList,true,false);
		mVideoGridView.setAdapter(mAdapter);
		mVideoGridView.setOnItemClickListener(this);

		mVideoGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
						// Pull-down always restarts from page 1; queryData also clears the list
						// for page 1.
						mVideoList.clear();
						PickLibActivity.this.queryData(1);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
						// Once every reported match is loaded, no request is sent; refresh is
						// closed and a "no more results" toast is shown.
						int totalRows = mVideoList.size();
						if (totalRows >= mTotalCount) {
							mVideoGridView.onRefreshComplete();
							mAdapter.notifyDataSetChanged();
							Toast.makeText(PickLibActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
						} else if (totalRows > 0) {
							// For a full last page, the next page is one past the loaded count,
							// e.g. 20 loaded rows give page 2 and a request for page 3.
							int x = totalRows % MAX_PAGE_ROWS;
							int page = 0;
							if (x == 0) {
								page = totalRows / MAX_PAGE_ROWS;
							}else{
								page = (totalRows - x) / MAX_PAGE_ROWS + 1;
							}
							PickLibActivity.this.queryData(page + 1);
						} else {
							// With nothing loaded, paging starts again from the first page.
							PickLibActivity.this.queryData(1);
						}
					}
				});
		
		dialog = new ProgressDialog(PickLibActivity.this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");

		// Catalog data must be built before the adapter below is created, because the adapter
		// takes mParentList and childMap.
		initCatalogData();
		mExpandableListView = findViewById(R.id.expandableListView1);
		mTopicAdapter = new CatalogExpandableListAdapter(this,mParentList, childMap);
		mExpandableListView.setAdapter(mTopicAdapter);
        // Shows the progress dialog for the first load; onPostExecute dismisses it.
        dialog.show();
        queryData(1);
        
        CatalogInfo topicTree = CatalogManager.getInstance(this).getCatalog(mSelectedCatalogCode);
        mChildTopicList = topicTree.getChildren();
        // Spinner entries: the selected catalog's own name first, then each child's name.
        String[] ss = new String[mChildTopicList.size() + 1];
        ss[0] = topicTree.getName();
        for (int i = 0; i < mChildTopicList.size(); i++) {
        	ss[i+1] = mChildTopicList.get(i).getName();
        }
        
        mSpinner = findViewById(R.id.spinner1);
        SpinnerAdapter adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, ss);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				// Index 0 selects the parent catalog, taken from the first child's parent, or the
				// current code when there are no children. Index i >= 1 selects child i-1.
				String catalogCode = mChildTopicList.isEmpty() ? mSelectedCatalogCode : mChildTopicList.get(0).getParent().getCode();
				if (index >= 1) {
					CatalogInfo tt = mChildTopicList.get(index-1);
					catalogCode = tt.getCode();
				}
				// Only re-queries when the code actually changes, so reselecting the same entry,
				// including the spinner's initial selection when it maps to the current code,
				// sends no request.
				if (!catalogCode.equals(mSelectedCatalogCode)) {
					mSelectedCatalogCode = catalogCode;
					dialog.show();
					queryData(1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        mBtnAddInto = findViewById(R.id.btnAddInto);
        mAddIntoView = findViewById(R.id.vAddInto);
        mBtnAddInto.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("rawtypes")
			@Override
			public void onClick(View v) {
				// Collects every video whose selected flag is set, in grid order.
				List<VideoInfo> selectedVideos = new ArrayList<VideoInfo>();
				for (int i = 0; i < mVideoList.size(); i++) {
					VideoInfo item = mVideoList.get(i);
					if (item.getSelected()) {
						selectedVideos.add(item);
					}
				}
				
				if (selectedVideos.size() > 0) {
					Intent data = new Intent();
					Bundle bundle = new Bundle();
					// The selected list is returned under the key "selectVideos" as a parcelable
					// list with RESULT_OK.
					bundle.putParcelableArrayList("selectVideos", (ArrayList) selectedVideos);
					data.putExtras(bundle);
					PickLibActivity.this.setResult(Activity.RESULT_OK, data);
					PickLibActivity.this.finish();
				}else{
			        Toast logToast = Toast.makeText(PickLibActivity.this, "未选中任何微课!", Toast.LENGTH_SHORT);
			        logToast.show();
				}
			}
        });
	}
	
	/**
	 * Builds the drawer data from the catalog tree's root (getCatalog(null)): its children become
	 * the group list, and each one's own children are stored under its code.
	 */
	private void initCatalogData() {
		childMap = new HashMap<String, List<CatalogInfo>>();
		CatalogInfo topicTree = CatalogManager.getInstance(PickLibActivity.this).getCatalog(null);
		mParentList = topicTree.getChildren();
		for (int i = 0; i< mParentList.size(); i++) {
			CatalogInfo tt = mParentList.get(i);
			List<CatalogInfo> child = tt.getChildren();
			String key = tt.getCode();
			childMap.put(key, child);
		}
	}
	
	/**
	 * Switches the filter to the given catalog, closes the drawer, rebuilds the spinner from that
	 * catalog's children as in onCreate, and loads page 1.
	 */
	public void onCatalogCodeSelected(CatalogInfo vp) {
		mSelectedCatalogCode = vp.getCode();
		mDrawerLayout.closeDrawers();
        CatalogInfo topicTree = CatalogManager.getInstance(this).getCatalog(mSelectedCatalogCode);
        mChildTopicList = topicTree.getChildren();
        String[] ss = new String[mChildTopicList.size() + 1];
        ss[0] = topicTree.getName();
        for (int i = 0; i < mChildTopicList.size(); i++) {
        	ss[i+1] = mChildTopicList.get(i).getName();
        }
        SpinnerAdapter adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, ss);
        mSpinner.setAdapter(adapter);
		dialog.show();
		queryData(1);
	}

	@Override
	public void onDestroy() {
		// Cancels a running search and dismisses the dialog so neither touches or stays attached
		// to the destroyed activity.
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
		dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 查询微课列表
	 */
	private void queryData(int page) {
		// A first-page query replaces the results, while later pages append to them.
		if (page == 1) {
			mVideoList.clear();
        }
        // Cancelling the previous task means, by AsyncTask rules, its onPostExecute will not run,
        // so stale results are not appended to the list.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
        SearchVideoAsynTask searchVideoAsynTask = new SearchVideoAsynTask();
        mSearchTask = searchVideoAsynTask;
        searchVideoAsynTask.execute(new Integer[] {page});
	}


	private MenuItem mnuSearch;
	private SearchView searchView; //搜索栏
	private String mKeyString;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The search item always shows a SearchView with a submit button as its action view.
		mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");
		searchView=new SearchView(this);
		mnuSearch.setActionView(searchView);
		mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); //设置搜索栏的样式
		searchView.setSubmitButtonEnabled(true);  //创建检索按钮
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String queryText) {
				 // Clearing the search text drops the keyword and reloads page 1 unfiltered.
				 if (queryText == null || queryText.equals("")) {
					 mKeyString = "";
					 dialog.show();
					 queryData(1);
				 }
				 return true;
			}

			@Override
			public boolean onQueryTextSubmit(String queryText) {
				 // An empty submit leaves the keyword unchanged and sends no query, but the
				 // keyboard is still hidden.
				 if (queryText != null && !queryText.equals("")) {
					 mKeyString = queryText;
					 dialog.show();
					 queryData(1);
				 }
				 if(searchView != null){
					 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					 if(imm != null){  
					 	imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);  //强制隐藏键盘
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
		case android.R.id.home:
			// The toolbar's up arrow closes the activity without setting a result.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The selected flag is read before changeSelection runs below, so it reflects the state
		// before this click.
		VideoInfo item = mVideoList.get(position);
		if (item.getSelected()) {
			int selectCount = 0;
			for (int i = 0; i < mVideoList.size(); i++) {
				item = mVideoList.get(i);
				if (item.getSelected()) {
					selectCount++;
				}
			}
			// Deselecting while at most one item is selected hides the add bar. Selecting any item
			// shows it.
			if (selectCount <=1 && mAddIntoView.getVisibility() == View.VISIBLE) {
				mAddIntoView.setVisibility(View.GONE);
			}
		}else {
			if (mAddIntoView.getVisibility() == View.GONE) {
				mAddIntoView.setVisibility(View.VISIBLE);
			}
		}
		mAdapter.changeSelection(view, position);
		
	}
	
	/**
	 * 搜索微课
	 */
	class SearchVideoAsynTask extends AsyncTask<Integer, Void, String> {
		private int errCode = 0;
		private int page;

		@Override
		protected String doInBackground(Integer... params) {
			// Kept in a field so onPostExecute can pass the page to processData.
			page = params[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter("charset", "UTF-8");
				// 5 seconds to connect and 30 seconds to wait for data; a timeout throws and ends
				// as errCode 103.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://www.app-host.example/api/web/searchVideo");
				// The application's session id is sent as the JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				// 向 Post 请求加入参数
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("page", String.valueOf(page)));
				paramList.add(new BasicNameValuePair("rows", String.valueOf(MAX_PAGE_ROWS)));
				paramList.add(new BasicNameValuePair("catalog", mSelectedCatalogCode));
				// A null keyword is sent as an empty "key" parameter.
				if (mKeyString == null) {
					mKeyString = "";
				}
				paramList.add(new BasicNameValuePair("key", String.valueOf(mKeyString)));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101;
				}
			} catch (Exception e) {
				errCode = 103;
			} finally {
				if (httpclient != null) {
					// The client's connection manager is shut down on every path, including
					// success and exceptions.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed on every outcome, success or failure.
			dialog.dismiss();
			if (result != null) {
				try {
					int count = processData(page, result);
					// A non-empty page updates the total label and grid. An empty page does the
					// same but also shows the "no more results" toast.
					if (count > 0) {
						mVideoGridView.onRefreshComplete();
						mTvTotalCount.setText("查询到" + String.valueOf(mTotalCount) + "条微课纪录");
						if (mVideoList.size() < 1) {
							Toast.makeText(PickLibActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
						}
						mAdapter.notifyDataSetChanged();
					}else {
						mVideoGridView.onRefreshComplete();
						mTvTotalCount.setText("查询到" + String.valueOf(mTotalCount) + "条微课纪录");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(PickLibActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					// Any parse or UI exception from processData is reported as errCode 102, which
					// shows the network failure toast below.
					errCode = 102;
				}
			}
			if (errCode != 0) {
				mVideoGridView.onRefreshComplete();
				Toast.makeText(PickLibActivity.this, "查询失败了!!!请检查您的网络是否正常连接.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Parses a response of the form {"count": total, "list": [...]} and stores count in
	 * mTotalCount. It appends one VideoInfo per list entry to mVideoList and returns the number of
	 * entries. A missing required key throws a JSONException.
	 */
	private int processData(int page, String data) throws Exception {
		JSONObject videos = new JSONObject(data);
		mTotalCount = videos.getInt("count");
		JSONArray jsonarray = videos.getJSONArray("list");
		int count = jsonarray.length();
		for (int i = 0; i < count; i++) {
			JSONObject jsondata = jsonarray.getJSONObject(i);
			VideoInfo item = new VideoInfo();
			item.setSdbId(jsondata.getLong("videoid"));
			item.setTitle(jsondata.getString("title"));
			item.setCatalogCode(jsondata.getString("catalog"));
			item.setDescription(jsondata.getString("descr"));
			item.setThumbUrl(jsondata.getString("thumbUrl"));
			// bigThumbUrl, commentNum and limits are optional. All other keys are required.
			if(jsondata.has("bigThumbUrl")) {
				item.setBigThumbUrl(jsondata.getString("bigThumbUrl"));
			}
			item.setRemoteUrl(jsondata.getString("playUrl"));
			item.setDuration(jsondata.getLong("duration"));
			item.setFilesize(jsondata.getLong("filesize"));
			item.setPlayCount(jsondata.getInt("views"));
			if (jsondata.has("commentNum")) {
				item.setCommentCount(jsondata.getInt("commentNum"));
			}
			item.setLikeCount(jsondata.getInt("likes"));
			int is_private = 0;
			if(jsondata.has("limits")) {
				is_private = jsondata.getInt("limits");
			}
			boolean isPrivate = false;
			// Any positive limits value, e.g. 1 or 2, marks the video private. A missing value or
			// 0 leaves it public.
			if (is_private > 0) {
				isPrivate = true;
			}
			item.setIsPrivate(isPrivate);
			// createDate must match "yyyy-MM-dd HH:mm". A parse failure surfaces as an exception
			// caught in onPostExecute.
			Date createDate = FormatUtils.stringToDate(jsondata.getString("createDate"), "yyyy-MM-dd HH:mm");
			item.setCreateTime(createDate.getTime());
			// Every parsed item is marked as uploaded.
			item.setIsUpload(true);
			item.setUserId(jsondata.getLong("userid"));
			item.setUserHead(jsondata.getString("head"));
			item.setNickname(jsondata.getString("nickname"));

			mVideoList.add(item);
		}
		return count;
	}
	
}

/*
 * Screen that searches remote video records by keyword and catalog code and pages the results into
 * a pull-to-refresh grid, with a grid of recent search terms shown when there are no results.
 * Every query goes through queryData, which starts a SearchVideoAsynTask; its background step
 * posts page, page size, catalog and keyword to the server, and onPostExecute feeds the JSON reply
 * to processData, which fills mVideoList. mVideoList, mTotalCount, mKeyString and
 * mSelectedCatalogCode are shared by the UI callbacks and the task. The catalog spinner, search
 * box, history grid and pull gestures all change these fields and then request page 1 or the next
 * page.
 */
package com.qualazo.iteacherphone;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.RemoteVideoGridViewAdapter;
import com.qualazo.iteacherphone.adapter.SearchHistoryGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshGridView;
import com.qualazo.iteacherphone.db.SearchHistoryService;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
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
import org.json.JSONObject;

/**
 * The activity also handles clicks for both grids; onItemClick tells them apart by the parent view
 * id.
 */
public class VideoSearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final int MENUITEM_ID_SEARCH = 1;
    public static final int MENUITEM_ID_SELECT = 2;
    /**
     * Page size: it is sent as the "rows" request parameter and is also used to work out the next
     * page number from how many items are loaded.
     */
    public static final int MAX_PAGE_ROWS = 10;
	 
	private Toolbar toolbar;
	private ProgressDialog dialog;
	private BaseApplication myApp;
	/**
	 * Backing list handed to mAdapter, so it is changed in place and then followed by
	 * notifyDataSetChanged rather than being replaced.
	 */
	private List<VideoInfo> mVideoList = new ArrayList<VideoInfo>();
    private RemoteVideoGridViewAdapter mAdapter;
    private PullToRefreshGridView mGridView;
    private TextView mTvTotalCount;
	/**
	 * Total reported by the server in the "count" field; pull-up paging stops once mVideoList
	 * holds this many items.
	 */
	private int mTotalCount=0;
	private GridView mSearchHistoryGridView;
	private SearchHistoryGridViewAdapter mHistoryAdapter;
	private Button mBtnClearHistory;
    private Spinner mSpinner;
    private View mViewSpinner;
    /**
     * Children of the start catalog; spinner position p > 0 maps to entry p - 1, and position 0 is
     * the start catalog itself.
     */
    private List<CatalogInfo> mChildCatalogList;
    /**
     * Read from the "selectEnabled" extra; it sets the title and whether the extra "选择" menu item
     * is added.
     */
    private boolean selectEnabled;
    /**
     * Catalog the screen was opened with, or "000000" when no "catalogCode" extra is given;
     * mSelectedCatalogCode starts equal to it and changes as the spinner moves.
     */
    private String mInitCatalogCode;
    private String mSelectedCatalogCode;
    private MenuItem mnuSearch;
    private MenuItem mnuSelect;
    private SearchView searchView;
    /**
     * Current search keyword; an empty or null value is sent as an empty "key" parameter.
     */
    private String mKeyString;
    private View mResultView;
    private View mSearchHistoryView;
    /**
     * Shared with mHistoryAdapter and kept at no more than 9 terms, newest first.
     */
    private List<String> mHistoryList;
    /**
     * Only the most recently started task is kept here, so onDestroy can cancel just that one.
     */
    private SearchVideoAsynTask mSearchTask;
    /**
     * Set in onDestroy so that tasks still finishing afterwards return before touching views.
     */
    private boolean mDestroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_search);
		
		myApp = (BaseApplication)this.getApplication();
        
        Bundle bundle=getIntent().getExtras();
        selectEnabled = bundle.getBoolean("selectEnabled");
        if (bundle.containsKey("catalogCode")) {
            mInitCatalogCode = bundle.getString("catalogCode");
        } else {
            mInitCatalogCode = "000000";
        }
        // Selected and initial codes begin equal, so the spinner's first selection callback
        // (position 0) sees no change and does not start a second query on top of the one at the
        // end of onCreate.
        mSelectedCatalogCode = mInitCatalogCode;
		
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
        if (selectEnabled) {
            setTitle("搜索结果选择");
        } else {
            setTitle("搜索结果");
        }
        
		
		mTotalCount=0;
        mTvTotalCount = findViewById(R.id.tvTotalCount);
        // Label shows 0 until a reply arrives; each reply path rewrites it from mTotalCount.
        mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条微课纪录");
		
	    mGridView = findViewById(R.id.gridView1);
	    
	    mAdapter = new RemoteVideoGridViewAdapter(this, mVideoList, true);
        mGridView.setAdapter(mAdapter);
	    mGridView.setOnItemClickListener(this);
	    
        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            	// Pull-down always reloads from page 1, which makes processData clear the list
            	// first.
            	queryData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            	int len = mVideoList.size();
            	// Everything the server reported is already loaded, so no request is sent; the
            	// gesture is ended and the empty or filled view is shown.
            	if (len >= mTotalCount) {
            	    mGridView.onRefreshComplete();
                    mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条微课纪录");
                    
                    Toast.makeText(VideoSearchActivity.this,"很抱歉，没有更多的搜索结果了!",Toast.LENGTH_SHORT).show();
                    
                    if (mVideoList.size() < 1) {
                        mResultView.setVisibility(View.INVISIBLE);
                        mSearchHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        mResultView.setVisibility(View.VISIBLE);
                        mSearchHistoryView.setVisibility(View.INVISIBLE);
                    }
            	    	
                } else if (len > 0) {
            		// Next page from the loaded count: for 20 items n is 0, page is 2 and 3 is
            		// requested; for 25 items n is 5, page is (25 - 5) / 10 + 1 = 3 and 4 is
            		// requested.
            		int page;
                    int n=len % MAX_PAGE_ROWS;
                    if (n == 0) {
                        page = len / MAX_PAGE_ROWS;
                    } else {
                        page = (len-n) / MAX_PAGE_ROWS + 1;
                    }
                    page++;
                    queryData(page);
            	} else {
            		// Nothing loaded yet while a total is still unknown or positive, so paging
            		// starts over at page 1.
            		queryData(1);
            	}
            }
        });
        
        mViewSpinner = findViewById(R.id.vSpinner);
        // The catalog spinner is only built when a real start catalog was passed in; with "000000"
        // it stays hidden.
        if (!mSelectedCatalogCode.equals("000000")) {
            
            CatalogManager catalogManager = CatalogManager.getInstance(this);
            CatalogInfo catalog = catalogManager.getCatalog(mSelectedCatalogCode);
            mChildCatalogList = catalog.getChildren();
            // Entry 0 holds the parent catalog name and entries 1..n the children, matching the
            // position mapping in onItemSelected.
            String[] items = new String[mChildCatalogList.size()+1];
            items[0] = catalog.getName();
            for (int i=0; i< mChildCatalogList.size(); i++) {
                items[i+1] = mChildCatalogList.get(i).getName();
            }
            
            mViewSpinner.setVisibility(View.VISIBLE);
            mSpinner = findViewById(R.id.spinner1);
            SpinnerAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
            mSpinner.setAdapter(adapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String oldCatalogCode = mSelectedCatalogCode;
                    String catalogCode;
                    if (position >= 1) {
                        CatalogInfo subCatalog = mChildCatalogList.get(position-1);
                        catalogCode = subCatalog.getCode();
                    } else {
                        catalogCode = mInitCatalogCode;
                    }
                    
                    // Querying only when the code actually changes stops a reselect of the current
                    // entry, including the initial position-0 callback, from reloading.
                    if (!catalogCode.equals(mSelectedCatalogCode)) {
                        mSelectedCatalogCode = catalogCode;
                        // dialog is only assigned further down in onCreate; this works because the
                        // selection callback runs after onCreate has returned.
                        dialog.show();
                        queryData(1);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    
                }

            });
        } else {
            
            mViewSpinner.setVisibility(View.GONE);
            
        }
        
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("请稍候...");
        
        mBtnClearHistory = findViewById(R.id.btnClearHistory);
        mBtnClearHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the shared list in memory and the stored history, then refreshes the grid
                // so both stay in step.
                mHistoryList.clear();
                SearchHistoryService service = new SearchHistoryService(VideoSearchActivity.this);
                service.deleteAll();
                mHistoryAdapter.notifyDataSetChanged();
                
            }
        });
        
        mResultView = findViewById(R.id.vResult);
        mSearchHistoryView = findViewById(R.id.vSearchHistory);
        
        mSearchHistoryGridView = findViewById(R.id.gridView2);
        SearchHistoryService service = new SearchHistoryService(this);
        // Loads at most 9 stored terms, the same limit enforced when a new term is added on
        // submit.
        mHistoryList = service.findSearchHistory(9);
        mHistoryAdapter = new SearchHistoryGridViewAdapter(this, mHistoryList);
        mSearchHistoryGridView.setAdapter(mHistoryAdapter);
        mSearchHistoryGridView.setOnItemClickListener(this);
        
        // The history panel is shown first; it is swapped for the results panel only once a reply
        // has been processed.
        mResultView.setVisibility(View.INVISIBLE);
        mSearchHistoryView.setVisibility(View.VISIBLE);
        // With a real start catalog the first page loads straight away without a keyword; with
        // "000000" nothing is queried until the user searches.
        if (!mSelectedCatalogCode.equals("000000")) {
            dialog.show();
            queryData(1);
        }

	}
	
    @Override
    public void onDestroy() {
        // Set before cancelling so that any older task that still reaches onPostExecute sees the
        // flag and returns.
        mDestroyed = true;
        dialog.dismiss();
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
        super.onDestroy();
    }
    
    /**
     * Starts a new task for the given 1-based page without cancelling one that is already running;
     * only the newest is tracked.
     */
    private void queryData(int page) {
        
        SearchVideoAsynTask searchVideoAsynTask = new SearchVideoAsynTask();
        mSearchTask = searchVideoAsynTask;
        searchVideoAsynTask.execute(page);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");
        searchView =new SearchView(this);
        mnuSearch.setActionView(searchView);
        
        mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView.setSubmitButtonEnabled(true);//设置是否显示搜索框展开时的提交按钮  
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override  
            public boolean onQueryTextChange(String queryText){
                // Only a cleared box triggers work; typing other text does nothing until submit.
                if (queryText == null || queryText.equals("")) {
                    mKeyString = "";
                    // Without a catalog there is nothing left to list, so the history shows; with
                    // a catalog, page 1 of that catalog is reloaded with an empty keyword.
                    if (mSelectedCatalogCode.equals("000000")) {
                        mResultView.setVisibility(View.INVISIBLE);
                        mSearchHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        dialog.show();
                        queryData(1);
                    }
                }
                return true;
            }

            @Override  
            public boolean onQueryTextSubmit(String queryText) {
                if (queryText != null && !queryText.equals("")) {
                    SearchHistoryService service = new SearchHistoryService(VideoSearchActivity.this);
                    // save returns whether the term was already stored, which decides if an older
                    // copy has to be removed from the list before the term goes to the front.
                    boolean bFound = service.save(queryText);
                    
                    mKeyString = queryText;
                    dialog.show();
                    queryData(1);
                    
                    if (bFound) {
                        if (mHistoryList.size() > 0) {
                            mHistoryList.remove(queryText);
                        }
                    }
                    // Newest term goes to index 0; when that pushes the list to 10 entries the
                    // oldest (last) one is dropped, keeping 9.
                    mHistoryList.add(0, queryText);
                    if (mHistoryList.size() > 9) {
                        mHistoryList.remove(mHistoryList.size()-1);
                    }
                    mHistoryAdapter.notifyDataSetChanged();
                }

                // 搜索结束后关闭软键盘并清除焦点  
                if (searchView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                    searchView.clearFocus();
                }

                return true;
            }
        });
        
        // The select item is added only in selection mode; this method does not handle clicks on
        // it.
        if (this.selectEnabled) {
            mnuSelect = menu.add(Menu.NONE, MENUITEM_ID_SELECT, Menu.NONE, "选择");
            mnuSelect.setTitle("选择");
            mnuSelect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mnuSelect.setVisible(true);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.gridView2) {
			// Tapping a history term makes it the keyword and reloads page 1; no progress dialog
			// is shown on this path.
			mKeyString = mHistoryList.get(position);
			queryData(1);
		} else {
    		Bundle bundle = new Bundle(); 
    		// The tapped position indexes mVideoList directly because mAdapter shows that same
    		// list.
    		VideoInfo videoInfo = mVideoList.get(position);
    		bundle.putParcelable("videoInfo", videoInfo);
    		Intent intent = new Intent(this, VideoDetailActivity.class);
    		intent.putExtras(bundle); 
    		startActivity(intent);
		}
	}
    
    /**
     * Parses one page of the reply into mVideoList and returns how many items that page held; any
     * missing required field or bad JSON throws to onPostExecute, which records error 102.
     */
    private int processData(int pageNo, String responseText) throws Exception {
        Log.w("VideoSearchActivity", responseText);
        
        // Page 1 replaces the results, while later pages are appended to what is already loaded.
        if (pageNo == 1) {
            mVideoList.clear();
        }
        
	    JSONObject jsonObject = new JSONObject(responseText);
	    mTotalCount = jsonObject.getInt("count");
	    JSONArray videoArray = jsonObject.getJSONArray("list");
	    int len = videoArray.length();
	    for(int i=0; i<len; i++) {
	    	jsonObject = videoArray.getJSONObject(i);
	    	VideoInfo videoInfo = new VideoInfo();
	    	videoInfo.setSdbId(jsonObject.getLong("videoid"));
	    	videoInfo.setTitle(jsonObject.getString("title"));
	    	videoInfo.setCatalogCode(jsonObject.getString("catalog"));
	    	videoInfo.setDescription(jsonObject.getString("descr"));
	    	videoInfo.setThumbUrl(jsonObject.getString("thumbUrl"));
	    	// bigThumbUrl, commentNum and limits are optional; every other field is read with a
	    	// getter that throws when it is absent.
	    	if (jsonObject.has("bigThumbUrl")) {
                videoInfo.setBigThumbUrl(jsonObject.getString("bigThumbUrl"));
            }
	    	videoInfo.setRemoteUrl(jsonObject.getString("playUrl"));
	    	videoInfo.setDuration(jsonObject.getLong("duration"));
	    	videoInfo.setFilesize(jsonObject.getLong("filesize"));
	    	videoInfo.setPlayCount(jsonObject.getInt("views"));
	    	if (jsonObject.has("commentNum")) {
	    	    videoInfo.setCommentCount(jsonObject.getInt("commentNum"));
            }
	    	videoInfo.setLikeCount(jsonObject.getInt("likes"));
            int visibility=0;
            if(jsonObject.has("limits")){
                visibility=jsonObject.getInt("limits");
            }
            boolean isPrivate = false;
            // A positive "limits" value marks the video private; a missing or zero value leaves it
            // public.
            if (visibility > 0) {
                isPrivate = true;
            }
            videoInfo.setIsPrivate(isPrivate);
	    	// The date must match "yyyy-MM-dd HH:mm" and is stored as epoch milliseconds.
	    	Date createDate = FormatUtils.stringToDate(jsonObject.getString("createDate"), "yyyy-MM-dd HH:mm"); 
	    	videoInfo.setCreateTime(createDate.getTime());
	    	videoInfo.setIsUpload(true);
	    	
	    	videoInfo.setUserId(jsonObject.getLong("userid"));
	    	videoInfo.setUserHead(jsonObject.getString("head"));
	    	videoInfo.setNickname(jsonObject.getString("nickname"));
	    	
	    	mVideoList.add(videoInfo);
	    }
	    
	    return len;
    }
    
    /**
     * Takes the page number as its single parameter and returns the trimmed reply body, or null
     * when the request failed.
     */
    class SearchVideoAsynTask extends AsyncTask<Integer, Void, String>  {
        /**
         * 0 means success; it is set to 101 for a non-200 status, 103 for any exception during the
         * request, and 102 when parsing fails in onPostExecute.
         */
        private int errCode = 0;
        private int page;
        
        @Override
        protected String doInBackground(Integer... params) {
            // The page is kept in a field because onPostExecute needs it to decide between the
            // paging and first-page branches.
            page = params[0].intValue();
            DefaultHttpClient httpclient = null;
            try {
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter("charset", "UTF-8");
                // Gives up after 5 seconds if no connection is made and after 30 seconds of
                // waiting on the socket.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                
                httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppost = new HttpPost("https://www.video-portal.example/api/web/searchVideo");
                // Sends the session id held by the application as a cookie.
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
                nameValuePairs.add(new BasicNameValuePair("rows", String.valueOf(MAX_PAGE_ROWS)));
                nameValuePairs.add(new BasicNameValuePair("catalog", mSelectedCatalogCode));
                // Normalized here because mKeyString is null until a search has happened.
                if (mKeyString == null) mKeyString="";
                nameValuePairs.add(new BasicNameValuePair("key", String.valueOf(mKeyString)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult.trim();
                    
                } else {
                    errCode = 101;        // 链接错误
                }
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    // Shut down on every path, including the early return of a successful body,
                    // since finally runs before the return completes.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // A destroyed activity's views and dialog must not be touched, so the reply is
            // dropped.
            if (mDestroyed) {
                return;
            }
            dialog.dismiss();
            if (result != null) {
                try {
                    int len = processData(page, result);
                    // A non-empty page ends the pull gesture, updates the total label and shows
                    // the results panel.
                    if (len > 0) {
                        mGridView.onRefreshComplete();
                        mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条微课纪录");
                        if (mVideoList.size() < 1) {
                            Toast.makeText(VideoSearchActivity.this,"很抱歉，没有更多的搜索结果了!",Toast.LENGTH_SHORT).show();
                            mResultView.setVisibility(View.INVISIBLE);
                            mSearchHistoryView.setVisibility(View.VISIBLE);
                        } else {
                            mResultView.setVisibility(View.VISIBLE);
                            mSearchHistoryView.setVisibility(View.INVISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                        
                    } else if (page > 1){
                        mGridView.onRefreshComplete();
                        mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条微课纪录");
                        Toast.makeText(VideoSearchActivity.this,"很抱歉，没有更多的搜索结果了!",Toast.LENGTH_SHORT).show();
                        if (mVideoList.size() < 1) {
                            mResultView.setVisibility(View.INVISIBLE);
                            mSearchHistoryView.setVisibility(View.VISIBLE);
                        } else {
                            mResultView.setVisibility(View.VISIBLE);
                            mSearchHistoryView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        
                        // An empty first page: processData has already cleared the list, so the
                        // history panel is shown again.
                        mGridView.onRefreshComplete();
                        mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条微课纪录");
                        if (mVideoList.size() < 1) {
                            Toast.makeText(VideoSearchActivity.this,"很抱歉，没有更多的搜索结果了!",Toast.LENGTH_SHORT).show();
                            mResultView.setVisibility(View.INVISIBLE);
                            mSearchHistoryView.setVisibility(View.VISIBLE);
                        } else {
                            mResultView.setVisibility(View.VISIBLE);
                            mSearchHistoryView.setVisibility(View.INVISIBLE);
                        }
                        
                        mAdapter.notifyDataSetChanged();
                        
                    }
                } catch(Exception e) {
                    errCode = 102;    // 数据解析错误
                }
            }
            // Runs after the branches above, so a parse failure still ends the pull gesture and
            // shows the failure message.
            if (errCode != 0) {
                mGridView.onRefreshComplete();
                mTvTotalCount.setText("共" + String.valueOf(mTotalCount) + "条微课纪录");
                Toast.makeText(VideoSearchActivity.this,"获取搜索结果失败!",Toast.LENGTH_SHORT).show();
            }
        }
    }

}

/*
 * Shows a paged, searchable list of users fetched from a server and hands a chosen user back to
 * the calling activity. onCreate reads the course from the intent and loads the first page.
 * Pull-down, pull-up and search changes each call queryData, which runs a SearchUserAsynTask that
 * posts startId, page size and keyword. Its onPostExecute passes the JSON to processData, which
 * rebuilds or extends mUserList and records the total count and the last id used to request the
 * next page. Tapping a row opens that user's profile, while onAdd returns the user as the activity
 * result and finishes.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.AuthorListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONObject;

public class AddAuthorActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

	/**
	 * Page size, sent as the "rows" form field on every request.
	 */
	public static final int MAX_PAGE_ROWS = 10; 

	private BaseApplication myApp;
	
	private Toolbar toolbar;
	private TextView mTvTotalCount;
	private PullToRefreshListView mListView;
	private AuthorListViewAdapter mAdapter;
	private ProgressDialog dialog;
	
	private CourseInfo mCourseInfo;
	private List<UserInfo> mUserList = new ArrayList<UserInfo>();
	/**
	 * Total number of matches reported by the server for the current keyword; pull-up compares it
	 * with mUserList.size() to decide whether another page exists.
	 */
	private int mTotalCount = 0;
	/**
	 * Userid of the last parsed user, sent as startId for the next page; a startId of 0 means the
	 * first page instead.
	 */
	private long lastId = 0;
	public static final int MENUITEM_ID_SEARCH = 0x01;
	private MenuItem mnuSearch;
	private SearchView searchView;
	
	/**
	 * Current search keyword; a null value is turned into "" before sending, so the "key" field is
	 * always present.
	 */
	private String mKeyString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_author);
		// The intent must carry extras holding a "course" Parcelable, because initView reads its
		// publisher id when a user is logged in.
		mCourseInfo = getIntent().getExtras().getParcelable("course");
		
		// Must be set before initView, which checks login state and the logged-in user id.
		myApp = (BaseApplication) getApplication();
				
		toolbar = findViewById(R.id.toolbar);           
		toolbar.setTitle("添加作者");           
		setSupportActionBar(toolbar);    
		        
		getSupportActionBar().setDisplayShowHomeEnabled(false);      
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
		getSupportActionBar().setHomeButtonEnabled(true); 
		
		initView();
		queryData(0);
	}   

	public void initView() {
		mTotalCount = 0;
		mTvTotalCount = findViewById(R.id.tvTotalCount);
		mTvTotalCount.setText("共"+String.valueOf(mTotalCount)+"条用户纪录");
		mListView = findViewById(R.id.lvUsers);
		// The adapter receives true only when a user is logged in and that user's id equals the
		// course publisher id; for example, publisher 7 with logged-in user 9 gives false.
		if ((!myApp.getIsLoggedin()) || mCourseInfo.getPublisherId().longValue() != myApp.getUserInfo().getUserId()) {
			mAdapter = new AuthorListViewAdapter(this, mUserList, false);
		}
		else {
			mAdapter = new AuthorListViewAdapter(this, mUserList, true);
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryData(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up with everything already loaded ends the refresh without a request; with
				// a total of 25, pages load 10, 20 and 25 rows, and the next pull-up stops here.
				int cnt = mUserList.size();
				if (cnt >= mTotalCount) {
					mListView.onRefreshComplete();
					mTvTotalCount.setText("共"+String.valueOf(mTotalCount)+"条纪录");
					Toast.makeText(AddAuthorActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
				}
				else {
					// If the list is empty while the total is larger, paging restarts from the
					// first page rather than sending a stale lastId.
					if (cnt > 0) {
						queryData(lastId);
					}
					else {
						queryData(0);
					}
				}
			}
			
		});
		
		// The search listener shows this dialog, and onPostExecute dismisses it after every
		// request.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");
	}
	
	/**
	 * Starts one background request; startId 0 also makes processData clear the list before adding
	 * the new rows.
	 */
	private void queryData(long startId) {
		SearchUserAsynTask task = new SearchUserAsynTask();
		task.execute(startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");
		searchView = new SearchView(this);
		mnuSearch.setActionView(searchView);
		mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextChange(String queryText) {				
				// Clearing the search box resets the keyword and reloads the unfiltered first
				// page.
				if ((queryText == null) || (queryText.equals(""))) {
					mKeyString = "";
					dialog.show();
					queryData(0);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String queryText) {
				// An empty submission sends no query, but the keyboard is still hidden and focus
				// cleared below.
				if ((queryText != null) && !(queryText.equals(""))) {
					mKeyString = queryText;
					dialog.show();
					queryData(0);
				}
				if (searchView != null) {
					InputMethodManager imm = (InputMethodManager)AddAuthorActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(),0);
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
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);   
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List click positions run one ahead of mUserList indexes, so one is subtracted.
		UserInfo item = mUserList.get(position-1);

		Intent i = new Intent(this, UserInfoActivity.class); 
		Bundle bundle = new Bundle();
		bundle.putParcelable("userInfo", item);
		bundle.putInt("type", 1);
		i.putExtras(bundle);
		startActivity(i);
	}
	
	/**
	 * Takes a direct mUserList index with no offset, unlike onItemClick, and returns the user
	 * under "user" with RESULT_OK before closing.
	 */
	public void onAdd(int position) {		
		UserInfo item = mUserList.get(position);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", item);
		intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
	}
	
	/**
	 * Returns how many users this page contained. The "count" and "list" keys and each user's
	 * userid, nickname, username, head, fans, videos, likes and follows are required; a missing
	 * one throws, and onPostExecute reports it as error 102. The remaining fields are read only
	 * when present.
	 */
	private int processData(long startId, String jsonStr) throws Exception {
		int ret = 0;
		if (startId == 0) {
			mUserList.clear();
		}
		JSONObject jo = new JSONObject(jsonStr);
		mTotalCount = jo.getInt("count");
		JSONArray videolist = jo.getJSONArray("list");
		int len = videolist.length();
		for (int i = 0; i < len; i++) {
			JSONObject jo1 = videolist.getJSONObject(i);
			UserInfo item = new UserInfo();
			item.setUserId(jo1.getLong("userid"));
			item.setNickname(jo1.getString("nickname"));
			item.setUsername(jo1.getString("username"));
			if (jo1.has("mobile")) item.setMobile(jo1.getString("mobile"));			
			if (jo1.has("realname")) item.setRealname(jo1.getString("realname"));			
			if (jo1.has("email")) item.setEmail(jo1.getString("email"));			
			if (jo1.has("city")) item.setCity(jo1.getString("city"));
			item.setHead(jo1.getString("head"));
			if (jo1.has("intro")) item.setDescr(jo1.getString("intro"));
			item.setFans(jo1.getInt("fans"));
			item.setVideos(jo1.getInt("videos"));
			item.setLikes(jo1.getInt("likes"));
			item.setFollows(jo1.getInt("follows"));
			// Any isvip value other than 1 becomes false.
			if (jo1.has("isvip")) item.setIsVip(jo1.getInt("isvip") == 1 ? true : false);
			// Ends as the userid of the page's last user; a page ending with userid 532 makes the
			// next pull-up send startId=532.
			lastId = item.getUserId();
			mUserList.add(item);
			ret++;
		}
		return ret;
	}
	
	class SearchUserAsynTask extends AsyncTask<Long, Void , String> {
		/**
		 * 0 means success, 101 a non-200 HTTP status, and 102 an exception during the request or
		 * during parsing.
		 */
		private int errCode = 0;
		/**
		 * Kept so that onPostExecute can tell a first page from a later one.
		 */
		private long startId;
        
        @Override
		protected String doInBackground(Long... params) {
        	startId = params[0];
        	DefaultHttpClient httpclient = null;
    		try {
    			HttpParams parms = new BasicHttpParams();  
    			parms.setParameter("charset", "UTF-8");  
    			HttpConnectionParams.setConnectionTimeout(parms, 5000); //Set the timeout in milliseconds until a connection is established  
    			HttpConnectionParams.setSoTimeout(parms, 30000); //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.  
    			httpclient = new DefaultHttpClient(parms); 
    			HttpPost httppost = new HttpPost("https://www.lessons.example/api/web/searchUsers");
    			// Sends the application's session id as a cookie so the server sees the current
    			// login session.
    			httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                List<NameValuePair> params1=new ArrayList<NameValuePair>();  
                params1.add(new BasicNameValuePair("startId", String.valueOf(startId)));
                params1.add(new BasicNameValuePair("rows", String.valueOf(MAX_PAGE_ROWS)));
                if (mKeyString == null) mKeyString = "";
                params1.add(new BasicNameValuePair("key", String.valueOf(mKeyString)));
                httppost.setEntity(new UrlEncodedFormEntity(params1,HTTP.UTF_8));
    			HttpResponse response = httpclient.execute(httppost);  
    	        // Only a 200 response returns a body; any other status sets 101 and falls through
    	        // to return null.
    	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
    				String strResult = EntityUtils.toString(response.getEntity()).trim();  
    				return strResult;
    			}
                else {
                	errCode = 101;
                }
            } catch (Exception e) {  
                errCode = 102;
            } finally {
                if (httpclient != null) {
                    // Runs on success too, after the body has already been read into a string, so
                    // the connection is released in every case.
                    httpclient.getConnectionManager().shutdown();
                }
            }
    		return null;
    	}

		@Override
		protected void onPostExecute(String result) {
	        // Dismissed for every result, including requests started without showing the dialog.
	        dialog.dismiss();
	        
			if (result != null) {
	            try {
	                int cnt = processData(startId, result);
	                mAdapter.notifyDataSetChanged();
	                if (cnt > 0) {
	        			mListView.onRefreshComplete();
	        			mTvTotalCount.setText("共"+String.valueOf(mTotalCount)+"条纪录");
	        			if (mUserList.size() < 1) {
	                		Toast.makeText(AddAuthorActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
	        			}
	        		}
	        		else {
	        			// An empty later page means the end of the results; an empty first page
	        			// shows the message only when the list is empty.
	        			if (startId > 0) {
		        			mListView.onRefreshComplete();
		        			mTvTotalCount.setText("共"+String.valueOf(mTotalCount)+"条纪录");
	        				Toast.makeText(AddAuthorActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
	        			}
	        			else {
		        			mListView.onRefreshComplete();
		        			mTvTotalCount.setText("共"+String.valueOf(mTotalCount)+"条纪录");
		        			if (mUserList.size() < 1) {
		                    	Toast.makeText(AddAuthorActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
		        			}
	        			}
	        		}
	            } catch (Exception e) {  
	                errCode = 102;
	            }
			}
			
			// Errors from the network step and from parsing both arrive here; the refresh ends and
			// the code is mapped to a message, with unknown codes shown as a generic error.
			if (errCode != 0) {
    			mListView.onRefreshComplete();
    			mTvTotalCount.setText("共"+String.valueOf(mTotalCount)+"条纪录");
				String errMsg = "未知错误";
				switch(errCode) {
				case 101: errMsg = "网络错误"; break;
				case 102: errMsg = "数据格式错误"; break;   
				case 103: errMsg = "网络连接超时"; break;   
				}
				Toast.makeText(AddAuthorActivity.this, "获取搜索结果失败: " + errMsg, Toast.LENGTH_SHORT).show();
    		}
		}		 
	}
}

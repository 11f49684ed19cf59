/*
 * Shows the exercises of one course in a pull-to-refresh list, filtered by a paper chosen in a
 * side drawer. onCreate reads the course from the intent, builds the views and starts
 * GetPapersAsynTask. When that succeeds, the task fills mPaperList, builds the drawer menu with an
 * "all" entry of id 0 and loads page 1. Choosing a drawer entry sets mCurrentPaperId and closes
 * the drawer, and closing the drawer reloads page 1. GetExercisesAsynTask fetches one page for the
 * current course and paper, then processData either replaces or extends mExerciseList, the same
 * list the adapter displays.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.ExerciseManagerListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.model.bean.course.ExerciseItem;
import com.qualazo.iteacherphone.model.bean.course.PaperInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class ExerciseListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final int WHAT_GET_PAPERS_SUCCESSED=1004;
	public static final int WHAT_GET_PAPERS_FAILED=1005;
	/**
	 * Page size: it is sent as the "rows" request field and is used to work out which page to
	 * request next when pulling up.
	 */
	public static final int MAX_PAGE_ROWS = 10;
	/**
	 * The adapter holds this same list instance, so it must be cleared and filled in place rather
	 * than replaced, followed by notifyDataSetChanged.
	 */
	private List<ExerciseItem> mExerciseList = new ArrayList<ExerciseItem>();
	private ExerciseManagerListViewAdapter mAdapter;
	private PullToRefreshListView mListView;
	private CourseInfo mCourseInfo;
	/**
	 * Total number of matching exercises, taken from the server's "count" field; paging stops once
	 * the loaded list reaches it.
	 */
	private int mTotalCount = 0;
	private TextView mTvTotalCount;
	private BaseApplication myApp;
	private ProgressDialog dialog;
	private List<PaperInfo> mPaperList;

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	/**
	 * Drawer option clicked most recently; onClick restores its unchecked style before
	 * highlighting a new one.
	 */
	private View ActiveOptionView=null;
	private ViewGroup root;
	private TextView tvCurrent;
	private Toolbar toolbar;
	/**
	 * Paper filter sent as "paperid"; 0 selects the "all" entry that loadMenus inserts with id 0.
	 */
	private long mCurrentPaperId=0l;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_list);
		mPaperList=new ArrayList<PaperInfo>();
		myApp = (BaseApplication)getApplication();
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("习题列表");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The launching intent must carry a CourseInfo parcelable under "course", because both
		// tasks send its course id.
		mCourseInfo = ((CourseInfo)this.getIntent().getExtras().getParcelable("course"));
		initView();
		// The dialog is created at the end of initView, so it can only be shown after initView
		// returns.
		dialog.show();
		GetPapersAsynTask getPapersAsynTask = new GetPapersAsynTask();
		getPapersAsynTask.execute();
	}

	public void initView() {
		mDrawerLayout=findViewById(R.id.drawer);
		// The drawer toggle both drives the hamburger icon and carries the reload hook below.
		mDrawerToggle=new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close){
			@Override
			public void onDrawerOpened(View drawerView) {

			}
			@Override
			public void onDrawerClosed(View view) {
				dialog.show();
				// Every close of the drawer reloads from page 1 with the current mCurrentPaperId,
				// including a close where no option was picked.
				queryData(1);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
		mTotalCount = 0;
		mTvTotalCount = findViewById(R.id.tvTotalCount);
		mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
		this.mListView = findViewById(R.id.lvItems);

		mAdapter = new ExerciseManagerListViewAdapter(this, mExerciseList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				int curSize = mExerciseList.size();
				// All rows are already loaded, so the pull is ended at once instead of sending
				// another request.
				if (curSize >= mTotalCount) {
					mListView.onRefreshComplete();
					mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
					Toast toast = Toast.makeText(ExerciseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					if (curSize > 0) {
						// Page number derived from the loaded count: 20 items gives mod 0 and page
						// 2, so page 3 is requested; 23 items gives mod 3 and page (23-3)/10+1 =
						// 3, so page 4 is requested.
						int mod=curSize%ExerciseListActivity.MAX_PAGE_ROWS;
						int page;
						if (mod==0){
							page=curSize/ExerciseListActivity.MAX_PAGE_ROWS;
						}else{
							page=(curSize-mod)/ExerciseListActivity.MAX_PAGE_ROWS+1;
						}
						queryData(page+1);
					}else{
						queryData(1);
					}
				}
			}
		});
		// The dialog is created here, after the listeners, but before onCreate shows it.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");
	}

	/**
	 * Must run after processPapersData, because it inserts the "all" entry at index 0 of the
	 * freshly filled list; each call adds one more such entry and more views to the menu
	 * container.
	 */
	private void loadMenus() {
		PaperInfo item = new PaperInfo();
		item.setId(0l);
		item.setTitle("全部");
		mPaperList.add(0,item);
		View viewTopic = LayoutInflater.from(this).inflate(R.layout.topic_option, null);
		// The PaperInfo is stored as the view tag so that onClick can read the chosen paper's id.
		viewTopic.setTag(mPaperList.get(0));
		final TextView tvTopic = viewTopic.findViewById(R.id.tvTopic);
		tvTopic.getPaint().setFakeBoldText(true);
		String txt = mPaperList.get(0).getTitle();
		tvTopic.setText(txt);
		root = findViewById(R.id.menus);
		tvTopic.setTextSize(20);
		root.addView(viewTopic);
		viewTopic.setOnClickListener(this);
		// Starts at 1 because index 0 is the "all" entry, which is styled separately above (bold,
		// size 20 instead of 18).
		for(int i=1; i<mPaperList.size(); i++) {
			PaperInfo ti = mPaperList.get(i);
			View v = LayoutInflater.from(this).inflate(R.layout.topic_option, null);
			v.setTag(ti);
			TextView tvTopic1 = v.findViewById(R.id.tvTopic);
			txt = ti.getTitle();
			tvTopic1.setText(txt);
			tvTopic1.setTextSize(18);
			root.addView(v);
			v.setOnClickListener(this);
		}

		tvCurrent=findViewById(R.id.tvCurrent);
		tvCurrent.setText("全部");
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each call starts a new independent task, so overlapping calls can run at the same time; the
	 * page travels as the task argument.
	 */
	private void queryData(int page) {
		dialog.show();
		GetExercisesAsynTask getExercisesAsynTask = new GetExercisesAsynTask();
    	getExercisesAsynTask.execute(page);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity is finished on back, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is shifted by one to index mExerciseList, so list position 1 maps to
		// the first exercise.
		ExerciseItem item = mExerciseList.get(position - 1);
		Intent i = new Intent(this, ExerciseDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("course", this.mCourseInfo);
		bundle.putParcelable("exercise", item.getExerciseInfo());
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * Page 1 replaces the list and later pages append to it. The return value is the number of
	 * rows in this response, which onPostExecute uses to decide what to report.
	 */
	private int processData(int page, String data) throws Exception{
		if (page == 1) {
			mExerciseList.clear();
		}
		
		JSONObject json = new JSONObject(data);
		// Overwritten on every response, so the total always reflects the most recent query.
		mTotalCount = json.getInt("count");
		JSONArray array = json.getJSONArray("list");
		final int len = array.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = array.getJSONObject(i);
			ExerciseInfo info = new ExerciseInfo();
			info.setId(obj.getLong("examid"));
			info.setPaperId(obj.getLong("paperid"));
			info.setPaperTitle(obj.getString("title"));
			// "userid" and "knowledges" are optional; every other key is read with a getter that
			// throws JSONException when it is absent, and the caller reports that as error 102.
			if(obj.has("userid")) info.setUserId(obj.getLong("userid"));
			info.setQNum1(obj.getInt("qnum1"));
			info.setQNum2(obj.getInt("qnum2"));
			info.setContent(obj.getString("content"));
			info.setAnswer(obj.getString("answer"));
			info.setType(obj.getInt("type"));
			info.setViewCount(obj.getInt("viewnum"));
			info.setCreateTimestamp(obj.getLong("createdate"));
			if(obj.has("knowledges")) {
				JSONArray knowledges = obj.getJSONArray("knowledges");
				for(int j=0; j<knowledges.length(); j++) {
					long pointId = knowledges.getLong(j);
					info.addKnowledgePointId(pointId);
				}
			}
			ExerciseItem item = new ExerciseItem(info);
			mExerciseList.add(item);
		}
		return len;
	}

	/**
	 * Expects a top-level JSON array of papers and clears the previous papers first; loadMenus
	 * then adds the "all" entry.
	 */
	private void processPapersData(String data)throws Exception{
		mPaperList.clear();
		JSONArray array=new JSONArray(data);
		for (int i=0;i<array.length();i++){
			JSONObject obj = array.getJSONObject(i);
			PaperInfo paper=new PaperInfo();
			paper.setId(obj.getLong("paperid"));
			paper.setTitle(obj.getString("title"));
			paper.setExerciseCount(obj.getInt("examnum"));
			mPaperList.add(paper);
		}
	}

	@Override
	public void onClick(View v) {
		// v is an inflated topic_option view, and its highlightable area is found by id.
		View newItemArea=v.findViewById(R.id.toppicItemArea);
		//恢复之前点击的
		if (ActiveOptionView!=null){
			// Any failure while restyling the previous option is ignored, so the new option is
			// still highlighted.
			try{
				View oldItemArea=ActiveOptionView.findViewById(R.id.toppicItemArea);
				oldItemArea.setBackgroundResource(R.drawable.my_menu_unchecked);
				TextView tv=oldItemArea.findViewById(R.id.tvTopic);
				tv.setTextColor(getResources().getColor(R.color.white_overlay));
			}catch (Exception e){

			}
		}

		//设置当前点击的
		newItemArea.setBackgroundResource(R.drawable.my_menu_checked);
		TextView tv=newItemArea.findViewById(R.id.tvTopic);
		tv.setTextColor(getResources().getColor(R.color.white));
		ActiveOptionView=v;

		PaperInfo clickPaper = (PaperInfo)v.getTag();
		// Only the id is recorded here; the reload happens in onDrawerClosed, which fires after
		// closeDrawers.
		mCurrentPaperId=clickPaper.getId();
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Fetches one page of exercises in the background and merges it into the list on the UI
	 * thread.
	 */
	class GetExercisesAsynTask extends AsyncTask<Integer, Void, String> {
		private int errCode = 0;
		/**
		 * Kept in a field so that onPostExecute passes processData the same page that was
		 * requested.
		 */
		private int page;
		@Override
		protected String doInBackground(Integer... params) {
			page = params[0].intValue();
			DefaultHttpClient httpclient = null;
			try {
 		        HttpParams parms = new BasicHttpParams();
		        parms.setParameter("charset", "UTF-8");
		        // The connection must open within 5 seconds, and each read may wait up to 30
		        // seconds.
		        HttpConnectionParams.setConnectionTimeout(parms, 5000);
		        HttpConnectionParams.setSoTimeout(parms, 30000);
		       
		        httpclient = new DefaultHttpClient(parms);
		        HttpPost httppost = new HttpPost("https://www.server.example/api/column/exams");
		        // Authenticates with the session id held by the application object, sent as a
		        // cookie.
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		        paramList.add(new BasicNameValuePair("page", String.valueOf(page)));
		        paramList.add(new BasicNameValuePair("rows", String.valueOf(ExerciseListActivity.MAX_PAGE_ROWS)));
		        paramList.add(new BasicNameValuePair("columnid", String.valueOf(mCourseInfo.getCourseId())));
		        paramList.add(new BasicNameValuePair("paperid", String.valueOf(mCurrentPaperId)));
		        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList, "UTF-8");
		        httppost.setEntity(entity);
		        HttpResponse response = httpclient.execute(httppost);
		        // Only status 200 returns a body; any other status sets 101, and any exception
		        // sets 103.
		        if (response.getStatusLine().getStatusCode() == 200) {
			        HttpEntity resEntity = response.getEntity();
	                String result = EntityUtils.toString(resEntity).trim();
	                return result;
		        } else {
		        	errCode = 101;
		        }
			} catch (Exception e) {
				errCode = 103;
			} finally {
				// Runs on every path and releases the client's connections whether or not the
				// request succeeded.
				if (httpclient != null) httpclient.getConnectionManager().shutdown();
			}
	        // A null result tells onPostExecute that errCode holds the reason.
	        return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				try {
					long length = processData(page, result);
					mAdapter.notifyDataSetChanged();
					// tvCurrent stays null until loadMenus has run after a successful papers
					// request, so the label is updated only once it exists.
					if (tvCurrent==null){
						// The paper list has not loaded, so there is no label to update.
					}else if (mCurrentPaperId==0){
						tvCurrent.setText("全部");
					}else {
						// Shows the title of the paper whose id matches the current filter.
						for (int i=0;i<mPaperList.size();i++){
							if (mPaperList.get(i).getId()==mCurrentPaperId){
								tvCurrent.setText(mPaperList.get(i).getTitle());
							}
						}
					}
					if (length > 0) {
						mListView.onRefreshComplete();
						mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
						if (mExerciseList.size() < 1) {
							Toast toast = Toast.makeText(ExerciseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
							toast.show();
						}
					} else if (page > 1){
						mListView.onRefreshComplete();
						mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
						Toast toast = Toast.makeText(ExerciseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						mListView.onRefreshComplete();
						mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
						if (mExerciseList.size() < 1) {
							Toast toast = Toast.makeText(ExerciseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				} catch (Exception e) {
					errCode = 102;
				}
			}
			
			// errCode may have been set in doInBackground or by a parse failure above; the refresh
			// indicator is stopped either way.
			if (errCode != 0) {
				mListView.onRefreshComplete();
				String errMsg = "未知错误";
				switch (errCode) {
				case 101:
					errMsg = "网络错误";
					break;
				case 102:
					errMsg = "数据格式错误";
					break;
				case 103:
					errMsg = "网络连接超时";
					break;
				}
				mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
				Toast toast = Toast.makeText(ExerciseListActivity.this, "获取搜索结果失败: " + errMsg, Toast.LENGTH_SHORT);
				toast.show();
			}
		}	
	}

	/**
	 * Loads the course's paper list, builds the drawer menu from it and only then triggers the
	 * first exercise query.
	 */
	class GetPapersAsynTask extends AsyncTask<Void, Void, String>{
		private int errCode=0;
		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
 		        HttpParams parms = new BasicHttpParams();
		        parms.setParameter("charset", "UTF-8");
		        HttpConnectionParams.setConnectionTimeout(parms, 5000);
		        HttpConnectionParams.setSoTimeout(parms, 30000);
		        httpclient = new DefaultHttpClient(parms);
		        HttpPost httppost = new HttpPost("https://www.server.example/api/column/examPapers");
		        httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
		        List<NameValuePair> params1=new ArrayList<NameValuePair>();
			    // Unlike the exercise request, the course id is wrapped in a JSON object and sent
			    // as the single form field "examPapers".
			    JSONObject json = new JSONObject();
			    json.put("columnid", mCourseInfo.getCourseId());
		        params1.add(new BasicNameValuePair("examPapers",json.toString()));
		        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params1, "UTF-8");
		        httppost.setEntity(entity);
		        HttpResponse response = httpclient.execute(httppost);
		        if (response.getStatusLine().getStatusCode() == 200) {
			        HttpEntity resEntity = response.getEntity();
	                String result = EntityUtils.toString(resEntity).trim();
	                return result;
		        } else {
		        	errCode = 101;
		        }
			}catch (IOException e) {
				errCode = 103;
			}
			catch(JSONException e){
				errCode=102;
			}
			catch (Exception e) {
				errCode = 102;
			}
			finally {
				if (httpclient != null) httpclient.getConnectionManager().shutdown();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed here, and queryData below shows it again for the exercise
			// request.
			dialog.dismiss();
			if (result != null) {
				try {
					// The order matters: the papers must be parsed before loadMenus reads them,
					// and the first exercise page is requested only after the menu exists. If this
					// request fails, no exercises load until the user pulls to refresh or closes
					// the drawer.
					processPapersData(result);
					loadMenus();
					queryData(1);
				}catch (Exception e){
					errCode=102;
				}
			}

			if (errCode != 0) {
				String errMsg = "未知错误";
				switch (errCode) {
					case 101:
						errMsg = "网络错误";
						break;
					case 102:
						errMsg = "数据格式错误";
						break;
					case 103:
						errMsg = "网络连接超时";
						break;
				}
				// Failure reasons use the same codes as the exercise task: 101 for a non-200
				// status, 102 for a bad format, 103 for a network failure.
				Toast toast = Toast.makeText(ExerciseListActivity.this, "很抱歉，获得习题集/试卷列表失败: " + errMsg, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
}

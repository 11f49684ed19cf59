/*
 * Lists the exercises of one course paper in a pull-to-refresh list and lets the user page through
 * them, open one for settings, add a new one, and delete a selected one. Each server call shown
 * runs in an inner AsyncTask that posts over HTTP with the session cookie on a worker thread, then
 * updates mExerciseList, the adapter and the total-count label in onPostExecute. The list,
 * mTotalCount and the single progress dialog are the state these tasks share with the activity.
 * Loading goes through queryData, whose fetched JSON processData turns into list items. A
 * successful add, or a delete of a listed item, reloads from the server and reports the new
 * exercise count through CourseEventManager. Leaving the screen hands mTotalCount back as the
 * result.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.ExerciseManagerListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.model.bean.course.ExerciseItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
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

public class ExercisesManagerActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, to tell the
	 * settings screen's result from the new-exercise screen's result.
	 */
	public static final int REQUEST_CODE_SETTINGS = 1002;
	public static final int REQUEST_CODE_ADD_EXERCISE = 1001;
	/**
	 * Page size sent to the server as "rows". It is also used to turn list sizes and positions
	 * into page numbers when paging up and after a delete.
	 */
	public static final int MAX_PAGE_ROWS = 10;

	private Toolbar toolbar;
	private BaseApplication myApp;

	private PullToRefreshListView mListView;
	private ExerciseManagerListViewAdapter mAdapter;
	/**
	 * Loaded exercises in server order. A page-1 load replaces the contents and later pages
	 * append. It is handed to the adapter in initView, so each change here is followed by
	 * notifyDataSetChanged.
	 */
	private List<ExerciseItem> mExerciseList = new ArrayList<ExerciseItem>();
	/**
	 * Total reported by the server in the "count" field. It decides whether a pull-up may fetch
	 * more, feeds the label, and is returned to the caller as "count" on leaving.
	 */
	private int mTotalCount = 0;
	private TextView mTvTotalCount;	
	
	private long mPaperId;
	private CourseInfo mCourseInfo;
	/**
	 * Zero means no knowledge-point filter: the "knowledgeid" parameter is only sent when this is
	 * greater than zero.
	 */
	private long mSelectedKpId = 0;
	/**
	 * One progress dialog shared by every load and add. It is shown by queryData and addExercise
	 * and dismissed in each task's onPostExecute and in onDestroy.
	 */
	private ProgressDialog dialog;
	
	// we differentiate them by IDs.
	public static final int MENUITEM_ID_ADD = 1;
	/**
	 * Item ids given to menu.add and switched on in onOptionsItemSelected.
	 */
	public static final int MENUITEM_ID_REMOVE = 2;

	// menu items objects
	private MenuItem mnuAdd, mnuRemove;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercises_manager);
        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("习题管理");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);      
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);   
 
        // The course and paper id come from the starting intent's extras and are read before
        // initView and the first query, which both depend on them.
        Bundle bundle = this.getIntent().getExtras();
        mCourseInfo = bundle.getParcelable("course");
        mPaperId = bundle.getLong("paperId");
        // The key is optional; when it is absent the field keeps 0, which disables the filter.
        if(bundle.containsKey("selectedKpId")) {
        	mSelectedKpId = bundle.getLong("selectedKpId");
        }
        initView();
        // The first fetch asks for page 1, so processData starts from an empty list.
        queryData(1);
    }

    public void initView() {
		// The label shows 0 until the first response arrives and sets the real total.
		mTotalCount = 0;
		mTvTotalCount = findViewById(R.id.tvTotalCount);
		mTvTotalCount.setText(this.getResources().getString(R.string.label_course_count) 
				+ String.valueOf(mTotalCount));
		
		mListView = findViewById(R.id.lvItems);
		
		// The adapter renders mExerciseList directly; clicks and long clicks come back to this
		// activity's listener methods.
		mAdapter = new ExerciseManagerListViewAdapter(this, mExerciseList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);	

		// SetOnRefreshListener 为刷新动作添加了一个监听器 
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pulling down always reloads page 1, and processData clears the list for page 1
				// before refilling it.
				queryData(1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				int page;
				int size;
				
				size = mExerciseList.size();
				// Once every reported row is loaded (for example 30 of 30), no request is made;
				// the refresh indicator is stopped and the user is told there is nothing more.
				if(size >= mTotalCount) {
					mListView.onRefreshComplete();
					mTvTotalCount.setText(getResources().getString(R.string.label_course_count) 
							+ String.valueOf(mTotalCount));
					Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
                    toast.show();   					
					return;
				}
				if(size > 0) {
					int mod = size % MAX_PAGE_ROWS;
					// For a size that is a whole number of pages the next page follows directly:
					// 20 rows give page 2, so page 3 is requested.
					if(mod == 0) {
						page = size/MAX_PAGE_ROWS;
					}else {						
						page = (size-mod)/MAX_PAGE_ROWS+1;
					}
					queryData(page+1);
				} else {
					// An empty list while the server reports rows starts again from page 1.
					queryData(1);					
				}							
			}
		});
		
		// The dialog only exists after initView, so queryData and addExercise must not run before
		// it.
		dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("正在处理,请稍候!");            	  
    } 
    
    @Override
    public void onDestroy(){
    	 // Dismissing here keeps the progress window from staying attached to an activity that is
    	 // being destroyed.
    	 dialog.dismiss();
    	 super.onDestroy();
    }
	
	private void queryData(int page) {
		// The dialog is shown before the task starts and dismissed in its onPostExecute.
		dialog.show();		
		GetExercisesAsynTask getExercisesAsynTask = new GetExercisesAsynTask();
		getExercisesAsynTask.execute(page);  		
	}

    /**
     * Builds the two toolbar actions in code. Remove stays hidden until a long press selects an
     * item, and the two are swapped as the selection changes.
     */
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        mnuAdd = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE, "新建");
        mnuAdd.setTitle("新建");
        mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT| MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuAdd.setIcon(R.drawable.add_white_64);
		
        mnuRemove = menu.add(Menu.NONE, MENUITEM_ID_REMOVE, Menu.NONE, "删除");
        mnuRemove.setTitle("删除");
        mnuRemove.setIcon(R.drawable.trush_white_64);
        mnuRemove.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT| MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuRemove.setVisible(false);                
        return true;
    }	
    
    private void removeItem() {
		ExerciseItem item = null;
		// A course with status 2 blocks every deletion; nothing is sent.
		if(mCourseInfo.getStatus() == 2) { // 正在上架
			Toast toast = Toast.makeText(ExercisesManagerActivity.this, "上架期间不能删除习题!", Toast.LENGTH_SHORT);
            toast.show(); 			
		} else {
			// A long press leaves at most one item checked, so the first checked item is the
			// selected one.
			for(int i=0; i<mExerciseList.size(); i++) {
				if(mExerciseList.get(i).getChecked()) {
					item = mExerciseList.get(i);
					break;
				}
			}

			// With nothing selected, the menu just returns to its add state.
			if(item == null) {
				mnuRemove.setVisible(false);
				mnuAdd.setVisible(true);
				return;
			}

			// Deletion is allowed only when the current user published the course or uploaded this
			// exercise; otherwise a toast explains and the selection stays.
			if(myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() && item.getExerciseInfo().getUserId() != myApp.getUserInfo().getUserId()) {
				Toast toast = Toast.makeText(ExercisesManagerActivity.this, "不是您上传的习题，没有删除权限!", Toast.LENGTH_SHORT);
	            toast.show(); 
				return;	
			}

			// The selection and menu are reset before the request, so the list no longer shows the
			// item as selected while the delete is in flight.
			item.setChecked(false);
			mAdapter.notifyDataSetChanged();
			mnuRemove.setVisible(false);
			mnuAdd.setVisible(true);
			
			long exerciseId = item.getExerciseInfo().getId();
			RemoveAsynTask removeAsynTask = new RemoveAsynTask();
			removeAsynTask.execute(exerciseId);
		}	    	
    }
    
    /**
     * Opens the create screen with the same course, paper and knowledge-point filter. Its result
     * arrives in onActivityResult under REQUEST_CODE_ADD_EXERCISE.
     */
    private void addNew() {
		Intent intent = new Intent(this, CreateExerciseActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("course", mCourseInfo);
		bundle.putLong("paperId", mPaperId);
		bundle.putLong("selectedKpId", mSelectedKpId);		
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_ADD_EXERCISE);
    }
    
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {         
            case MENUITEM_ID_ADD: {
            	addNew();
                break;            	
            }
            case MENUITEM_ID_REMOVE: {
            	removeItem();
                break;            	
            }            
            // Home and the back key both end the screen with RESULT_OK and the current total under
            // "count".
            case android.R.id.home:
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("count", mTotalCount);
				intent.putExtras(bundle);					
				setResult(RESULT_OK, intent);				
                finish();
                break;                 	
        }
        // The superclass is still called after any handled item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same result as the home action, so the caller gets the count whichever way the user
        // leaves.
        if(keyCode == KeyEvent.KEYCODE_BACK)   {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("count", mTotalCount);
			intent.putExtras(bundle);					
			setResult(RESULT_OK, intent);            
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions from the list are one higher than indexes into mExerciseList: position 1 is
		// the first exercise.
		ExerciseItem item = mExerciseList.get(position-1);
    	Intent i = new Intent(this, ExerciseSettingsActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putParcelable("course", mCourseInfo);
    	bundle.putParcelable("exercise", item.getExerciseInfo());
    	i.putExtras(bundle);
        // The settings screen returns the edited exercise, which onActivityResult merges by id.
        startActivityForResult(i, REQUEST_CODE_SETTINGS);    
	}
    
	/**
	 * Uploads an exercise built by the create screen; the dialog stays up until AddAsynTask
	 * finishes.
	 */
	private void addExercise(ExerciseInfo exercise) {
		 dialog.show();	
		 AddAsynTask addAsynTask = new AddAsynTask();
		 addAsynTask.execute(exercise);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		switch (requestCode) {
			case REQUEST_CODE_SETTINGS:
				if (resultCode == RESULT_OK) {
					// The returned exercise replaces the entry with the same id in place. If no id
					// matches, the list is left unchanged.
					ExerciseInfo item = returnedIntent.getExtras().getParcelable("exercise");
					for(int i=0; i<mExerciseList.size(); i++) {
						ExerciseItem old = mExerciseList.get(i);
						if(old.getExerciseInfo().getId() == item.getId()) {
							old.setExerciseInfo(item);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
			case REQUEST_CODE_ADD_EXERCISE:
				if (resultCode == RESULT_OK) {		
					// A successful create result is uploaded here rather than by the create
					// screen.
					ExerciseInfo exercise = returnedIntent.getExtras().getParcelable("exercise");
					addExercise(exercise);
				}				
				break;			
		}
	}   
	
	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles a single selection. Pressing an unchecked item unchecks all others, checks it
		// and swaps the menu to remove. Pressing the checked item clears it and swaps the menu
		// back to add.
		ExerciseItem item = mExerciseList.get(position-1);
		if(!item.getChecked()) {
			mnuRemove.setVisible(true);
			mnuAdd.setVisible(false);
			for(int i=0; i<mExerciseList.size(); i++) {
				if(mExerciseList.get(i).getChecked()) {
					mExerciseList.get(i).setChecked(false);
				}
			}
			item.setChecked(true);
			mAdapter.notifyDataSetChanged();
		} else {
			item.setChecked(false);
			mnuRemove.setVisible(false);
			mnuAdd.setVisible(true);
			mAdapter.notifyDataSetChanged();
		}		
		// Returning true marks the long press as handled.
		return true;
	}		
    
	/**
	 * Turns one page of the server's JSON into ExerciseItems and returns how many rows that page
	 * held. Page 1 replaces the list; any other page appends. A missing required key makes the
	 * JSONObject getter throw, which the caller reports as a parse failure.
	 */
	private int processData(int page, String data) throws Exception {
		int i, len;
        if(page == 1) {
        	mExerciseList.clear();
        } 
        JSONObject json = new JSONObject(data);
        // The total is updated from every page, not only the first.
        mTotalCount = json.getInt("count");
        JSONArray array = json.getJSONArray("list");
        len = array.length();
        for(i=0; i<len; i++) {
        	JSONObject obj = array.getJSONObject(i);
        	ExerciseInfo info = new ExerciseInfo();
        	info.setId(obj.getLong("examid"));
        	info.setPaperId(obj.getLong("paperid"));
        	info.setPaperTitle(obj.getString("title"));
        	// "userid" and "knowledges" are optional; without them the info keeps whatever
        	// defaults ExerciseInfo has.
        	if(obj.has("userid")) {
            	info.setUserId(obj.getLong("userid"));        		
        	}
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
		// The row count of this page, not the list size, is what onPostExecute uses to tell an
		// empty page from a full one.
		return len;
	}
	
	/**
	 * Shows a two-button prompt after an exercise is created, asking whether to enter its answer
	 * now or later.
	 */
	private void setAnswer(long exerciseId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 设置Content来显示一个信息
		builder.setMessage(
				"习题创建完成，是否立即为习题输入答案？您也可以在以后再为本习题追加答案和解析过程。");
		// 设置Title的内容
		builder.setTitle("提示");
		// 设置一个PositiveButton
		builder.setPositiveButton("立即输入", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// 设置一个NegativeButton
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});	
		builder.create().show();		
	}
	
	/**
	 * Shows a two-button prompt after an answer is uploaded, asking whether to enter its worked
	 * solution now or later.
	 */
	private void addThink(long exerciseId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 设置Content来显示一个信息
		builder.setMessage(
				"答案上传完成，是否立即为习题输入解析过程？您也可以在以后再为本习题添加解析过程。");
		// 设置Title的内容
		builder.setTitle("提示");
		// 设置一个PositiveButton
		builder.setPositiveButton("立即输入", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		// 设置一个NegativeButton
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});	
		builder.create().show();		
	}	
	
    /**
     * Fetches one page of exercises. The page and error code are fields because doInBackground
     * sets them on the worker thread and onPostExecute reads them on the UI thread. Codes: 101 for
     * a non-200 status, 103 for any request exception, 102 for a response that fails to parse.
     */
    class GetExercisesAsynTask extends AsyncTask<Integer, Void, String> {
    	private int errCode = 0;
    	private int page;
    	
 		@Override
 		protected String doInBackground(Integer... pages) {
 			page = pages[0];
 			DefaultHttpClient httpclient = null;
 			try {
 	 			HttpParams parms = new BasicHttpParams();
 				parms.setParameter("charset", HTTP.UTF_8); 				
 				// The connection must open within 5 seconds, and each read may wait up to 30
 				// seconds.
 				HttpConnectionParams.setConnectionTimeout(parms, 5000);
 				HttpConnectionParams.setSoTimeout(parms, 30000);
 				httpclient = new DefaultHttpClient(parms);
 				HttpPost httppost = new HttpPost("https://www.course-server.example/api/column/exams");
 				// Requests are tied to the logged-in user by sending the application's session id
 				// as the JSESSIONID cookie.
 				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
 				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
 				paramList.add(new BasicNameValuePair("page", String.valueOf(page)));
 				paramList.add(new BasicNameValuePair("rows", String.valueOf(MAX_PAGE_ROWS)));
 				paramList.add(new BasicNameValuePair("columnid", String.valueOf(mCourseInfo.getCourseId())));
 				paramList.add(new BasicNameValuePair("paperid", String.valueOf(mPaperId)));
 				if(mSelectedKpId > 0) {
 					paramList.add(new BasicNameValuePair("knowledgeid", String.valueOf(mSelectedKpId)));
 				}
 					
				httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));	
				HttpResponse response = httpclient.execute(httppost);
				// Only a 200 response returns a body; every other path returns null, which
				// onPostExecute treats as failure.
				if (response.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101;	
				}
 			}catch (Exception e) {
 				errCode = 103;
 			} finally {
 				// Each task builds its own client, and shutting down its connection manager in
 				// finally releases its connections on success and failure alike.
 				if(httpclient != null) {
 					httpclient.getConnectionManager().shutdown();
 				}
 			}			
 			return null;
 		}   	
		
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			if(result != null) {				
				try {
					// Parsing runs here on the UI thread, so the list the adapter reads is only
					// changed on that thread.
					long len = processData(page, result);
					
					mAdapter.notifyDataSetChanged();				
					Message msg = new Message();		
					// A page with rows updates the label. The empty-list toast can only show if
					// the list is still empty after the append.
					if (len > 0) { // 请求到了数据
						mListView.onRefreshComplete();
						mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));							
						
						if(mExerciseList.size() < 1) {
							Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						// An empty page beyond the first means paging has reached the end.
						if(page > 1) { // 不是第一页，没有更多数据了
							mListView.onRefreshComplete();
							mTvTotalCount.setText(getResources().getString(R.string.label_course_count) + String.valueOf(mTotalCount));							
							Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
							toast.show();
						} else { // 第一页，无搜索结果					
							mListView.onRefreshComplete();
							mTvTotalCount.setText("习题数：" + String.valueOf(mTotalCount));
							
							if(mExerciseList.size() < 1) {
								Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					}					
				} catch (Exception e) {
					// Parse failures set 102 so the shared failure branch below stops the refresh
					// and shows the error toast.
					errCode = 102;
				}				
			}
			
			// Also reached with result null, where errCode was already set to 101 or 103 in
			// doInBackground.
			if (errCode != 0) {
				mListView.onRefreshComplete();
				mTvTotalCount.setText(getResources().getString(R.string.label_course_count) + String.valueOf(mTotalCount));							
				Toast toast = Toast.makeText(ExercisesManagerActivity.this, "获取搜索结果失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
    } 

	/**
	 * Deletes one exercise on the server. On success it drops the deleted row and every later row
	 * starting from that row's page, then reloads that page so the list matches the server. Server
	 * "err" values pass through unchanged; 101, 102 and 103 mean a bad status, a bad JSON reply,
	 * or an I/O failure.
	 */
	class RemoveAsynTask extends AsyncTask<Long, Void, Void> {
    	private long exerciseId;
    	private int errCode = 0;
    	
		@Override
		protected Void doInBackground(Long... ids) {
			exerciseId = ids[0];
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", HTTP.UTF_8); 				
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);			
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.course-server.example/api/column/delExam");

				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				// The id is wrapped in a JSON object sent as the value of a single form field,
				// "delExam".
				json.put("examid", exerciseId);			
				params.add(new BasicNameValuePair("delExam", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));	
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					json = new JSONObject(EntityUtils.toString(response.getEntity()).trim());	
		        	// The server's own "err" value becomes the result, so any nonzero value counts
		        	// as failure.
		        	errCode = json.getInt("err");
				} else {
					errCode = 101;
				}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	dialog.dismiss();
	    	
	    	// The removed row is looked up by id, since the list may have changed while the
	    	// request ran.
	    	if(errCode == 0) {
        		boolean bFound = false;
        		int page = 0;

        		for(int i=0; i<mExerciseList.size(); i++) {
	        		if(mExerciseList.get(i).getExerciseInfo().getId() == exerciseId) {
	        			// Index i is turned into a 1-based position and then a page: index 13
	        			// gives position 14 and page (14-1)/10+1 = 2.
	        			int pos = i+1; // position
	        			page = (pos-1)/MAX_PAGE_ROWS + 1; // page number
	        			mExerciseList.remove(i);
	        			bFound = true;
	            		break;
	        		}
        		}
        		if(bFound) {
					Toast toast = Toast.makeText(ExercisesManagerActivity.this, "该习题已从本课程的习题库中删除!", Toast.LENGTH_SHORT);
		            toast.show(); 
		            // drop everything from the start of that page on, it is reloaded below
        			for(int i=(page-1)*MAX_PAGE_ROWS; i<mExerciseList.size(); ) {
        				mExerciseList.remove(i);
        			}	
        			mAdapter.notifyDataSetChanged();
        			// Reloading that page appends to the truncated list, because processData only
        			// clears for page 1. Page 1 clears anyway.
        			queryData(page);        	
        			// The course's exercise count is kept in step locally and announced to other
        			// listeners.
        			mCourseInfo.setExerciseCount(mCourseInfo.getExerciseCount()-1);
        			CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);        		
        		}
	    	} else {
            	Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，从习题库中删除本习题失败!", Toast.LENGTH_SHORT);
            	toast.show(); 	    		
	    	}
	    }			
    }	    

	/**
	 * Uploads a new exercise as a multipart form, with the image file under "cbfile" and the
	 * numeric fields as UTF-8 text parts. On success it reads the new "examid" and reloads page 1.
	 */
	class AddAsynTask extends AsyncTask<ExerciseInfo, Void, Void> {
    	private long exerciseId;
    	private int errCode = 0;
    	
		@Override
		protected Void doInBackground(ExerciseInfo... exercises) {
    		ExerciseInfo newExercise = exercises[0];

   			DefaultHttpClient httpclient = null;
   			try {
				// The file part is built from the exercise's image path before any network setup.
				FileBody cbfile = new FileBody(new File(newExercise.getImgPath()));
   				HttpParams parms = new BasicHttpParams();
   		   		parms.setParameter("charset", HTTP.UTF_8);   					
   				HttpConnectionParams.setConnectionTimeout(parms, 5000);
   				HttpConnectionParams.setSoTimeout(parms, 30000);
   				httpclient = new DefaultHttpClient(parms);
   				HttpPost httppost = new HttpPost("https://www.course-server.example/api/column/addExam");
   				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
   				
   				MultipartEntity entity = new MultipartEntity();
	            StringBody courseId = new StringBody(String.valueOf(mCourseInfo.getCourseId()), Charset.forName("UTF-8"));
	            StringBody paperId = new StringBody(String.valueOf(newExercise.getPaperId()), Charset.forName("UTF-8"));
	            StringBody qnum1 = new StringBody(String.valueOf(newExercise.getQNum1()), Charset.forName("UTF-8"));	
	            StringBody qnum2 = new StringBody(String.valueOf(newExercise.getQNum2()), Charset.forName("UTF-8"));
	            StringBody type = new StringBody(String.valueOf(newExercise.getType()), Charset.forName("UTF-8")); 
	            // Knowledge-point ids are joined with semicolons: [3, 7] becomes "3;7". An empty
	            // list leaves kpIds null, which is sent as an empty string.
	            String kpIds = null;
	            for(int i=0; i<newExercise.getKnowledgePointIdList().size(); i++) {
	            	long kpId = newExercise.getKnowledgePointIdList().get(i);
	            	if(kpIds == null) {
	            		kpIds = String.valueOf(kpId);
	            	} else {
	            		kpIds += ";"+String.valueOf(kpId);	            		
	            	}
	            }
	            StringBody knowledges = new StringBody(kpIds == null ? "" : kpIds, Charset.forName("UTF-8"));	
	            entity.addPart("columnid", courseId); 	            
	            entity.addPart("paperid", paperId);
	            entity.addPart("qnum1", qnum1); 
	            entity.addPart("qnum2", qnum2); 
	            entity.addPart("type", type); 
	            entity.addPart("knowledges", knowledges);  
	            entity.addPart("cbfile", cbfile);
				httppost.setEntity(entity);
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
	            if(code == 200) {
	            	String strResult = EntityUtils.toString(response.getEntity()).trim();	
	        		JSONObject jsonObj = new JSONObject(strResult);
	    			// The id is read only when the server reports success.
	    			errCode = jsonObj.getInt("err");
	    			if(errCode == 0) {
	    				exerciseId = jsonObj.getLong("examid");	 
	    			}	
	            } else {
	    			errCode = 101;
	            }	        		
   			} catch (IOException e) {
 				errCode = 103;
 			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}			 				
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	dialog.dismiss();
	    	if(errCode == 0) {	   
	    		// Reloading page 1 clears and refills the list, so the new exercise appears in
	    		// server order.
	    		queryData(1);
        		mCourseInfo.setExerciseCount(mCourseInfo.getExerciseCount()+1);
    			CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo); 
				Toast toast = Toast.makeText(ExercisesManagerActivity.this, "新增习题成功，您可以点击该习题项为其输入 标准答案及其解析过程。", Toast.LENGTH_SHORT);
	            toast.show(); 	    			    		
	    	}else {
	    		String errMsg = "未知错误";
				// Known server codes and the local 101/103 codes get specific text. Any other
				// code, including 102, keeps the generic message.
				switch(errCode) {
					case 1: errMsg = "未登录"; break;
					case 2: errMsg = "课程不存在";break;
					case 3: errMsg = "没有权限"; break;
					case 4: errMsg = "习题类型错误";break;
					case 5: errMsg = "输入内容或上传图片错误"; break;
					case 6: errMsg = "上传失败"; break;
					case 101: errMsg = "网络错误"; break;
					case 103: errMsg = "网络超时"; break;
				}
            	Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，添加习题失败："+errMsg, Toast.LENGTH_SHORT);
            	toast.show(); 	    		
	    	}
	    }			
    }	    
    
	/**
	 * Sends an exercise's edited fields as one JSON object in the form field "editExam". On
	 * success it replaces the list entry with the same id and refreshes the adapter. The exercise
	 * is kept as a field so onPostExecute can do that merge.
	 */
	class EditAsynTask extends AsyncTask<ExerciseInfo, Void, Void> {
    	private ExerciseInfo exercise;
    	private int errCode = 0;
    	
		@Override
		protected Void doInBackground(ExerciseInfo... exercises) {
			exercise = exercises[0];

   			DefaultHttpClient httpclient = null;
   			try {
   				HttpParams parms = new BasicHttpParams();
   		   		parms.setParameter("charset", HTTP.UTF_8);   					
   				HttpConnectionParams.setConnectionTimeout(parms, 5000);
   				HttpConnectionParams.setSoTimeout(parms, 30000);
   				httpclient = new DefaultHttpClient(parms);
   				HttpPost httppost = new HttpPost("https://www.course-server.example/api/column/editExam");
   				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
   				
   				List<NameValuePair> params = new ArrayList<NameValuePair>();
   				JSONObject json=new JSONObject();
   				// The server identifies the exercise by "examid"; the other keys carry the new
   				// values.
   				json.put("examid", exercise.getId());
   				json.put("paperid", exercise.getPaperId());
   				json.put("qnum1", exercise.getQNum1());
   				json.put("qnum2", exercise.getQNum2());
   				json.put("type", exercise.getType());
   				json.put("content", exercise.getContent());
   				params.add(new BasicNameValuePair("editExam", json.toString()));
   				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
   				
   				HttpResponse response = httpclient.execute(httppost);
   				if (response.getStatusLine().getStatusCode() == 200) {
   					String strResult = EntityUtils.toString(response.getEntity()).trim();
   					json = new JSONObject(strResult);
   		        	errCode = json.getInt("err");
   				} else {
   					errCode = 101;
   				}
   			} catch (IOException e) {
 				errCode = 103;
 			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}			 				
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Void result) {
	    	dialog.dismiss();
	    	// If no entry matches the id, nothing is replaced, but the success toast still shows.
	    	if(errCode == 0) {
	    		for(int i=0; i<mExerciseList.size(); i++) {
					if(mExerciseList.get(i).getExerciseInfo().getId() == exercise.getId()) {
						mExerciseList.get(i).setExerciseInfo(exercise);
						break;
					}
				}      
				mAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(ExercisesManagerActivity.this, "修改习题成功!", Toast.LENGTH_SHORT);
	            toast.show(); 	    					    		
	    	}else {
            	Toast toast = Toast.makeText(ExercisesManagerActivity.this, "很抱歉，修改习题失败!", Toast.LENGTH_SHORT);
	            toast.show(); 	    		
	    	}
	    }			
    }	      
}

/*
 * Walks the user through creating a knowledge point in three steps that share one container:
 * entering a name, choosing a leaf catalog category, and optionally picking existing knowledge
 * points as its uppers. Each step's layout is inflated once in onCreate and swapped into
 * mViewGroup by setView1, setView2 and setView3; steps 2 and 3 wire their widgets on first display
 * only. The name, catalog code and upper list live in fields that the final step reads when it
 * posts everything to the server on a background task. A successful reply is handed back to the
 * caller as the activity result, and the activity then finishes.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CatalogViewAdapter;
import com.qualazo.iteacherphone.adapter.KPSimpleGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the catalog grid and for the remove icons on the
 * selected-category chips.
 */
public class CreateKnowledgePointActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener{

	private Toolbar toolbar;
	private BaseApplication myApp;
	private CatalogInfo mRootCatalog;
	private CatalogInfo mParentCatalog;
	private CourseInfo mCourseInfo;
	private long mSubjectId;
	
	private CatalogViewAdapter mAdapter;
	private KPSimpleGridViewAdapter mUpperAdapter;
	
	/**
	 * Backing list for the catalog grid adapter; it is refilled in place, so callers must notify
	 * mAdapter afterwards.
	 */
	private List<CatalogInfo> mCatalogList = new ArrayList<CatalogInfo>();
	/**
	 * Knowledge points chosen as uppers; onActivityResult keeps their ids unique.
	 */
	private List<KnowledgePointInfo> mUpperList = new ArrayList<KnowledgePointInfo>();
	
	private ViewGroup mViewGroup;
	private View layout1;
	private View layout2;
	private View layout3;
	private ViewGroup mSelectedRoot;
	private GridView  mTopicGridView;
	private GridView mUpperGridView;
	
	/**
	 * Set once the step's widgets are wired, so a later visit keeps earlier chips and selections
	 * instead of rebuilding them.
	 */
	boolean view2Loaded = false;
	boolean view3Loaded = false;
	
	/**
	 * Current step (1 to 3), used by the toolbar's up button to decide where to go back.
	 */
	private int selectedViewIndex = 1;
	private String mName;
	private ProgressDialog dialog;
	/**
	 * Starts at the root code that backTo maps to mRootCatalog; it holds the code of the deepest
	 * category chosen so far.
	 */
	private String mSelectedCatalogCode = "000000";
	
	private static final int	REQUEST_CODE_SELECT_UPPER = 1001;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_group);
		
		myApp = (BaseApplication) this.getApplication();

		Bundle extras = getIntent().getExtras();
		// getExtras is dereferenced directly, so the caller must supply "course" and "subjectId".
		mCourseInfo = extras.getParcelable("course");
		mSubjectId = extras.getLong("subjectId");
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("新建知识点");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		
		//读取初始化业务目录，准备供选择
		mRootCatalog = CatalogManager.getInstance(this).getCatalog(null);

		mViewGroup =  this.findViewById(R.id.viewGroup);

		LayoutInflater mInflater = LayoutInflater.from(this);
		// Layouts are inflated without a parent; they get their parent only when a setView method
		// adds them to mViewGroup.
		layout1 = mInflater.inflate(R.layout.view_create_point_1, null);
		layout2 = mInflater.inflate(R.layout.view_create_point_2, null);
		layout3 = mInflater.inflate(R.layout.view_create_point_3, null);

		setView1();

		final EditText etName = layout1.findViewById(R.id.etName);
		final Button btnNext = layout1.findViewById(R.id.btnNext);

		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action advances; returning true consumes every editor action,
				// including the ones that are ignored.
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					InputMethodManager imm = (InputMethodManager) CreateKnowledgePointActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
				        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    }

					String name = etName.getText().toString();
					// An empty name keeps the user on step 1 with a toast; a name of only spaces
					// is accepted.
					if (!name.isEmpty()) {
						mName = name;
						setView2();
					}else {
						Toast.makeText(CreateKnowledgePointActivity.this, "知识点名不能为空", Toast.LENGTH_LONG).show();
					}
					break;
				}
				return true;
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = etName.getText().toString();
				if (!name.isEmpty()) {
					mName = name;
					
					InputMethodManager imm = (InputMethodManager) CreateKnowledgePointActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
				        imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
				    }
					
					setView2();
				}else {
					Toast.makeText(CreateKnowledgePointActivity.this, "知识点名不能为空", Toast.LENGTH_LONG).show();
				}
			};
		});
		
	}
	//
	// ActionBar - items event
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
			case android.R.id.home:
				// Up on the first step cancels the whole flow; on later steps it returns to the
				// previous step without finishing.
				if (selectedViewIndex==1) {  // head
					this.setResult(RESULT_CANCELED);
					this.finish();
				}else if (selectedViewIndex==2) {
					this.setView1();
				}else if (selectedViewIndex==3) {
					this.setView2();
				}else if (selectedViewIndex==4) {
					this.setView3();
				}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity window if the task
		// is still running.
		dialog.dismiss();
		super.onDestroy();
	}

	private void setView1() {
		
		selectedViewIndex = 1;
		
		// Clearing first ensures only one step's layout is ever attached.
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout1);
	}

	private void setView2() {
		
		selectedViewIndex = 2;
		
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout2);
		find2();
	}
	
	private void setView3() {
		selectedViewIndex = 3;
		
		mViewGroup.removeAllViews();
		mViewGroup.addView(layout3);
		find3();
	}
	private void find2() {
		
		// Guards against re-adding listeners and the initial chips, and against resetting
		// mSelectedCatalogCode to the course's catalog.
		if (view2Loaded) {
			return;
		}
		
		mTopicGridView = layout2.findViewById(R.id.gvTopics);
		mAdapter = new CatalogViewAdapter(this, mCatalogList);
		mTopicGridView.setAdapter(mAdapter);
		mTopicGridView.setOnItemClickListener(this);
		
		mSelectedRoot = layout2.findViewById(R.id.selectedArea);
		final Button btnPrev = layout2.findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreateKnowledgePointActivity.this.setView1();
			}
		});
		
		final Button btnNext = layout2.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CatalogInfo catalog = CatalogManager.getInstance(CreateKnowledgePointActivity.this).getCatalog(mSelectedCatalogCode);
				// Only a leaf category may be chosen; while the selected catalog still has
				// children, the user must go deeper first.
				if (catalog.getChildren().size()>0) {
					Toast.makeText(CreateKnowledgePointActivity.this, "请设置好知识点的类别后再继续...", Toast.LENGTH_LONG).show();
				}else {
					setView3();
				}
			}
		});
		
		// Step 2 starts preselected at the course's own catalog, so the user can only refine below
		// it unless they remove chips.
		mSelectedCatalogCode  = mCourseInfo.getCatalogCode();
		CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(mSelectedCatalogCode);
		
		mParentCatalog = catalog;
		
		// The grid is filled only when the preselected catalog has children; for a leaf it stays
		// empty and Next is allowed at once.
		if (catalog.getChildren()!=null && catalog.getChildren().size()>0) {
			readCatalog(mParentCatalog);
			mAdapter.notifyDataSetChanged();
		}
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		View catalogView = layoutInflater.inflate(R.layout.topic_selected, null);
		// Chip views are tagged with the code string, which onClick parses as hex; the remove icon
		// inside is tagged with the CatalogInfo itself.
		catalogView.setTag(catalog.getCode());
		
		TextView tvTopic = catalogView.findViewById(R.id.tvSlectedTopic);
		tvTopic.setText(catalog.getName());
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		catalogView.setLayoutParams(param);
		// Inserting at index 0 puts each ancestor before its descendants, so the chips read
		// grandparent, parent, catalog from left to right.
		mSelectedRoot.addView(catalogView, 0);
		
		ImageView removeView = catalogView.findViewById(R.id.ivRemove);
		removeView.setTag(catalog);
		removeView.setOnClickListener(this);

		CatalogInfo parent = catalog.getParent();
		// Ancestors with the root code get no chip, so at most three chips are shown and the root
		// itself is never listed.
		if (parent!=null && !parent.getCode().equals("000000")) {
			catalogView = layoutInflater.inflate(R.layout.topic_selected, null);
			catalogView.setTag(parent.getCode());
			
			TextView tvTopic1 = catalogView.findViewById(R.id.tvSlectedTopic);
			tvTopic1.setText(parent.getName());
			
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			catalogView.setLayoutParams(param1);
			mSelectedRoot.addView(catalogView, 0);
			
			removeView = catalogView.findViewById(R.id.ivRemove);
			removeView.setTag(parent);
			removeView.setOnClickListener(this);
		}
		
		CatalogInfo parentParent = parent != null ? parent.getParent() : null;
		if (parentParent!=null&& !parentParent.getCode().equals("000000")) {
			catalogView = layoutInflater.inflate(R.layout.topic_selected, null);
			catalogView.setTag(parentParent.getCode());
			
			TextView tvTopic1 = catalogView.findViewById(R.id.tvSlectedTopic);
			tvTopic1.setText(parentParent.getName());
			
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			catalogView.setLayoutParams(param1);
			mSelectedRoot.addView(catalogView, 0);
			
			removeView = catalogView.findViewById(R.id.ivRemove);
			removeView.setTag(parentParent);
			removeView.setOnClickListener(this);
		}
		
		view2Loaded = true;
	}
	private void find3() {
		
		if (view3Loaded) {
			return;
		}
		
		Button btnPrev = layout3.findViewById(R.id.btnPrev);
		Button btnComplete = layout3.findViewById(R.id.btnComplete);

		mUpperGridView = layout3.findViewById(R.id.gridView1);
		// The upper grid adapter holds this activity, and onItemRemoveClick removes items by
		// position.
		mUpperAdapter = new KPSimpleGridViewAdapter(this, mUpperList);
		mUpperGridView.setAdapter(mUpperAdapter);
		
		Button btnAddUpper = layout3.findViewById(R.id.btnAddUpper);
		btnAddUpper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(CreateKnowledgePointActivity.this,  KPSelectActivity.class);    
				Bundle bundle = new Bundle();
				bundle.putParcelable("course", mCourseInfo);
				intent.putExtras(bundle);
				// The picker's reply arrives in onActivityResult under this request code.
				startActivityForResult(intent, REQUEST_CODE_SELECT_UPPER);
			}
		});
		
		btnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CreateKnowledgePointActivity.this.setView2();
			}
		});

		btnComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Joins the upper ids with commas, e.g. ids 7 and 12 give "7,12"; with no uppers
				// it stays null.
				String upperIds=null;
				if (mUpperList.size()>0) {
					for (int i=0;i<mUpperList.size();i++) {
						KnowledgePointInfo kp = mUpperList.get(i);
						long kpid = kp.getId();
						if (upperIds==null) {
							upperIds = String.valueOf(kpid);
						}else {
							upperIds += ","+String.valueOf(kpid);
						}
					}
				}

				// The dialog stays up until onPostExecute dismisses it.
				CreateKnowledgePointActivity.this.dialog.show();
				CreateAsynTask createAsynTask = new CreateAsynTask();
				createAsynTask.execute(upperIds);
			}
		});
		
		view3Loaded = true;
	}
	public void backTo(String code) {
		
		mCatalogList.clear();
		
		// Removing the root chip resets the walk to the root's children; any other code moves up
		// to that catalog's parent, so the removed level can be chosen again.
		if (code.equals("000000")) {
			
			mParentCatalog = mRootCatalog;
			mSelectedCatalogCode= "000000";
			readCatalog(mParentCatalog);
			
		}else {
			CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(code);
			mParentCatalog = catalog.getParent();
			// Assumes a non-root catalog always has a parent.
			mSelectedCatalogCode = mParentCatalog.getCode();
			
			readCatalog(mParentCatalog);
		}
	}
	public void readCatalog(CatalogInfo parent) {
		
		// Replaces the grid contents with parent's direct children, keeping their order; an empty
		// children list leaves the grid empty.
		mCatalogList.clear();

		List<CatalogInfo> items = parent.getChildren();
		for(int i=0;i<items.size();i++) {

			CatalogInfo catalogInfo = items.get(i);
	        mCatalogList.add(catalogInfo);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Descends one level: the tapped child becomes the current parent, its children fill the
		// grid, and a chip for it is appended after the existing ones.
		CatalogInfo item = mCatalogList.get(position);
		String newCode = item.getCode();
		
		// Relies on the tapped item being a child of mParentCatalog, which holds because the grid
		// only ever lists mParentCatalog's children.
		mParentCatalog = mParentCatalog.getChild(newCode);
		readCatalog(mParentCatalog);
		mAdapter.notifyDataSetChanged();
		
		mSelectedCatalogCode = newCode;
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View selectedTopicView = layoutInflater.inflate(R.layout.topic_selected, null);

		selectedTopicView.setTag(item.getCode());
		
		TextView tvSlectedTopic = selectedTopicView.findViewById(R.id.tvSlectedTopic);
		tvSlectedTopic.setText(item.getName());

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		selectedTopicView.setLayoutParams(param);
		mSelectedRoot.addView(selectedTopicView);
		
		ImageView removeView = selectedTopicView.findViewById(R.id.ivRemove);
		removeView.setTag(item);
		removeView.setOnClickListener(this);
	}

	/**
	 * Invoked with a grid position; the position must be valid in mUpperList.
	 */
	public void onItemRemoveClick(int position) {
		
		mUpperList.remove(position);
		mUpperAdapter.notifyDataSetChanged();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) { 
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        
        switch (requestCode) {
		case REQUEST_CODE_SELECT_UPPER:
			if (resultCode == RESULT_OK) {
				
				Bundle bundle = returnedIntent.getExtras();
				// A cancelled picker or a reply without "kpIds" leaves the list untouched.
				if (bundle.containsKey("kpIds")) {
					
					long[] selectedIds = bundle.getLongArray("kpIds");
					if (selectedIds.length>0) {
						
						boolean bChanged = false;
						// For each returned id, a match already in the list triggers a toast and
						// is skipped, so repeated picks never create duplicates.
						for (int j=0;j<selectedIds.length;j++) {
							
							boolean bExisted = false;
							for (int i=0;i<mUpperList.size();i++) {
								if (selectedIds[j]==mUpperList.get(i).getId()) {
									bExisted = true;
									
									Toast toast = Toast.makeText(this, "知识点\""+mUpperList.get(i).getName()+"\"已存在", Toast.LENGTH_SHORT);
									toast.show();
									break;
								}
							}
							
							if (!bExisted) {
								// Ids that MapManager cannot resolve are dropped silently.
								KnowledgePointInfo kp = MapManager.getInstance().getPointById(selectedIds[j]);
								if (kp!=null) {
									mUpperList.add(kp);
									bChanged = true;
								}
							}
						}

						// The adapter is refreshed only when at least one point was added.
						if (bChanged) {
							mUpperAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		}
    }

	@Override
	public void onClick(View v) {
		// Removing a chip also removes every chip whose hex code is numerically not below it. For
		// example, with chips 0A0000, 0A0100 and 0A0102, removing 0A0100 drops the last two.
		if (v.getId()==R.id.ivRemove) {
			
			CatalogInfo item = (CatalogInfo)v.getTag();
			String code = item.getCode();
			int length = mSelectedRoot.getChildCount();
			
			List<View> removeList = new ArrayList<View>();
			for(int i=0;i<length;i++){
				View vv = mSelectedRoot.getChildAt(i);
				// Views are collected first and removed afterwards, because removing children
				// while indexing would shift the positions being read.
				int icode = Integer.parseInt((String)vv.getTag(), 16);
				if (icode>=Integer.parseInt(code, 16)) {
					removeList.add(vv);
				}
			}

			for(int i=0;i<removeList.size();i++){
				View vv = removeList.get(i);
				mSelectedRoot.removeView(vv);
			}
			
			backTo(code);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Posts the new knowledge point on a worker thread and turns the reply or error into either a
	 * finished activity with a result or a failure toast.
	 */
	class CreateAsynTask extends AsyncTask<String, Void, String> {

		/**
		 * Holds 101 for a non-200 status, 103 for any exception during the request, 102 for a
		 * reply that cannot be parsed, or the server's "err" value.
		 */
		int errCode = 0;
		@Override
		protected String doInBackground(String... params) {
			
			String responseString = null;

			String upperIds = params[0];
			org.apache.http.impl.client.DefaultHttpClient httpclient = null;
			
			try {

				//http请求
				org.apache.http.params.HttpParams param= new org.apache.http.params.BasicHttpParams();
		        param.setParameter("charset", "UTF-8");
		        // Allows 5 seconds to connect and 30 seconds waiting for data; a timeout lands in
		        // the catch block as 103.
		        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(param, 5000);
		        org.apache.http.params.HttpConnectionParams.setSoTimeout(param,30000);
		        
		        httpclient=new org.apache.http.impl.client.DefaultHttpClient(param);

				org.apache.http.client.methods.HttpPost httppost = new org.apache.http.client.methods.HttpPost("https://www.school.example/api/column/addKnowledge");
				
				// The session from BaseApplication is sent as a cookie, so a missing or expired
				// session shows up as server error 1.
				httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("columnid", mCourseInfo.getCourseId());
				json.put("title", mName);
				json.put("catalog", mSelectedCatalogCode);
				json.put("ktopicid", mSubjectId);
				// org.json's put removes the key when the value is null, so with no uppers "base"
				// is omitted from the request.
				json.put("base", upperIds);

				
				List<org.apache.http.NameValuePair> paramList = new java.util.ArrayList<org.apache.http.NameValuePair>();
				// The whole JSON goes as a single form field named "addKnowledge", URL-encoded as
				// UTF-8.
				paramList.add(new org.apache.http.message.BasicNameValuePair("addKnowledge", json.toString()));
				httppost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(paramList, "UTF-8"));
				org.apache.http.HttpResponse response  = httpclient.execute(httppost);
				
				if(response.getStatusLine().getStatusCode()==200) {

					String result = org.apache.http.util.EntityUtils.toString(response.getEntity()).trim();
				
					responseString = result;
				}else {
					errCode = 101;  //网络错误
				}
											
			}catch(Exception e){
				errCode = 103;  //网络连接超时
				e.printStackTrace();
			}finally {
				if (httpclient!=null) {
					// Shutting down the connection manager releases the connection on both success
					// and failure.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			// Null means no usable reply; errCode then says why.
			return responseString;
		}
			
		protected void onPostExecute(String result){

			dialog.dismiss();
			
			// On success the method returns early, and every other path falls through to the
			// failure toast with errCode as set above.
			if (result!=null) {
				
				try {
					JSONObject jsonObj;
					jsonObj = new JSONObject(result);
					errCode = jsonObj.getInt("err");
					
					if (errCode==0) {
						
						Intent intent =new Intent();    
						Bundle bundle =new Bundle();

						long kpId = jsonObj.getLong("knowledgeid");
						// Defaults to 0 when the reply has no "ktopicid".
						long subjectId = 0;
						
						if (jsonObj.has("ktopicid")) {
							subjectId = jsonObj.getLong("ktopicid");
						}
						
						String kpName = jsonObj.getString("title");
						String catalogCode = jsonObj.getString("catalog");
						
						bundle.putLong("id", kpId);
						bundle.putLong("subjectId", subjectId);
						bundle.putString("name", kpName);
						bundle.putString("catalog", catalogCode);
						
						if (jsonObj.has("base")) {
							
							JSONArray array = jsonObj.getJSONArray("base");
							// The "upper" extra is added only when the server lists at least one
							// base id, so callers must handle it being absent.
							if (array.length()>0) {
								
								long upperArray[] = new long[array.length()];
								for (int i=0;i<array.length();i++) {
									long upperId = array.getLong(i);
									upperArray[i] = upperId;
								}
								
								bundle.putLongArray("upper", upperArray);
							}
						}
						
						intent.putExtras(bundle);
						
						CreateKnowledgePointActivity.this.setResult(RESULT_OK, intent);
						
	                	Toast toast = Toast.makeText(CreateKnowledgePointActivity.this, "知识点创建成功!", Toast.LENGTH_SHORT);
	                	toast.show();
						
						CreateKnowledgePointActivity.this.finish();
						return;
					}
				} catch (Exception e) {
					// This also catches success replies that lack "knowledgeid", "title" or
					// "catalog".
					errCode = 102;  //请求数据格式错误
				}
			}

			// 提交知识点创建失败。
			String errMsg = "未知错误";
			
			// Codes 1 to 5 come from the server; 101 to 103 are set locally. Any other value keeps
			// the generic message.
			switch (errCode) {
			case 0:
				break;
			case 1:
				errMsg = "请先登录";
				break;
			case 2:
				errMsg = "没有权限";
				break;
			case 3:
				errMsg = "类别错误";
				break;
			case 4:
				errMsg = "名称不能为空";
				break;
			case 5:
				errMsg = "名称重复，新建知识点的名称在本课程中已存在。";
				break;
			case 101:
				errMsg = "网络错误";
				break;
			case 102:
				errMsg = "数据格式错误";
				break;
			case 103:
				errMsg = "网络连接超时";
				break;
			default:
				break;
			}

        	Toast toast = Toast.makeText(CreateKnowledgePointActivity.this, "知识点创建失败: "+errMsg, Toast.LENGTH_SHORT);
        	toast.show();
		}
	}
}

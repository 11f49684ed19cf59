/*
 * Shows one course's subjects in a grid and lets the user add, rename and delete them, and opens a
 * subject's knowledge-point manager on tap. The list comes from the MapManager singleton. If
 * MapManager already holds this course, the list is copied at once; otherwise a load starts and
 * onMapDataLoaded fills it when the KnowledgeMapEventManager callback arrives. Each edit runs in
 * an AsyncTask that posts a form field "topic" holding JSON with a type of 0 (add), 2 (delete) or
 * 1 (rename), plus the session cookie. On success the task patches mSubjectList, and for add and
 * delete MapManager too. Index 0 of the list is never edited.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.SubjectGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnKnowledgeMapEventListener;
import com.qualazo.iteacherphone.manager.KnowledgeMapEventManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;
import com.qualazo.iteacherphone.model.bean.course.SubjectItem;

import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for grid taps and long-presses and for knowledge-map load events; the adapter calls back
 * into onItemRemoveClick and onItemRenameClick with grid positions.
 */
public class SubjectManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnKnowledgeMapEventListener {
	/**
	 * Course passed in the "course" extra; its id decides whether MapManager's cache can be used
	 * and is sent when adding.
	 */
	private CourseInfo mCourseInfo;
	public static final int MENUITEM_ID_ADD = 1;
	public static final int MENUITEM_ID_PREVIEW = 2;
	private SubjectGridViewAdapter mAdapter;
	private GridView mGvSubjects;
    /**
     * The same list instance is handed to the adapter, so it must be changed in place and followed
     * by notifyDataSetChanged.
     */
    private List<SubjectItem> mSubjectList = new ArrayList<SubjectItem>();
	/**
	 * One progress dialog, shown only while MapManager loads and dismissed by the load callbacks
	 * and by every task's onPostExecute.
	 */
	private ProgressDialog dialog;
	private BaseApplication myApp;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_manager);
	    // Requires extras with a "course" parcelable; loadMapData dereferences mCourseInfo without
	    // a check.
	    Bundle b = getIntent().getExtras();
	    mCourseInfo = b.getParcelable("course");
		
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("专题管理");
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		// Supplies the session id that every task sends as the JSESSIONID cookie.
		myApp = (BaseApplication) getApplication();
	    
	    // Must run before loadMapData, which uses mAdapter and dialog created there.
	    initView();

	    // Registered before loadMapData so the load it starts can report back through
	    // onMapDataLoaded or onLoadMapDataFailed.
	    KnowledgeMapEventManager.getManager().registerListener(this);

        loadMapData();
	}

	private void initView() {
		mGvSubjects = findViewById(R.id.gridView1);
		mAdapter = new SubjectGridViewAdapter(this, mSubjectList);
		mGvSubjects.setAdapter(mAdapter);
		mGvSubjects.setOnItemClickListener(this);
		mGvSubjects.setOnItemLongClickListener(this);

	    dialog = new ProgressDialog(this);
	    dialog.setIndeterminate(true); 
	}
	
	@Override
	public void onResume(){
		super.onResume();
        // Reloads on every resume so changes other screens make to MapManager's list show up;
        // loadMapData clears the list first, so repeated calls do not duplicate entries.
        loadMapData();
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		// Pairs with the registration in onCreate.
		KnowledgeMapEventManager.getManager().removeListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		super.onCreateOptionsMenu(menu);
		// Item ids match the cases in onOptionsItemSelected.
		MenuItem mnuAdd = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE, "添加专题");
		mnuAdd.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuAdd.setIcon(R.drawable.add_white_64);
		
		MenuItem mnuPreview = menu.add(Menu.NONE, MENUITEM_ID_PREVIEW, Menu.NONE, "预览");
		mnuPreview.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuPreview.setIcon(R.drawable.preview_white_64);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final EditText etContent;
		
	    switch(item.getItemId()) { 
	  	case MENUITEM_ID_ADD:
			// Reuses the nickname-reset layout only for its EditText.
			View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
			etContent = dv.findViewById(R.id.etNickname);
			etContent.setHint("专题名称");

			new AlertDialog.Builder(this)
			.setTitle("请输入要新建的专题名称")//设置对话框标题
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(dv)
			.setPositiveButton("提交",  
        		new DialogInterface.OnClickListener(){  
                    public void onClick(DialogInterface dialog, int which){
                    	// The name is sent untrimmed; the rename path trims it.
                    	String contentText = etContent.getText().toString();
                    	AddSubjectAsynTask addSubjectAsynTask = new AddSubjectAsynTask();
                    	addSubjectAsynTask.execute(contentText);
                    }  
        		}
			)
			.setNegativeButton("取消", null)
			.show();
			break;
	  	case MENUITEM_ID_PREVIEW:
	  		Intent intent = new Intent(this, SubjectActivity.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putParcelable("course", mCourseInfo);
	    	intent.putExtras(bundle);
	    	startActivity(intent);
	  		break;
	  	case android.R.id.home:  
	  	    finish();
			break;
	    }   
	    // Falls through to super for every item, including the ones handled above.
	    return super.onOptionsItemSelected(item); 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions index mSubjectList directly because the adapter is backed by it; unlike the
		// edit paths, position 0 is accepted here.
		SubjectInfo item = mSubjectList.get(position).getSubjectInfo();
    	Intent intent = new Intent(this, KnowledgePointManagerActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putParcelable("course", mCourseInfo);
    	bundle.putLong("subjectId", item.getId());
    	bundle.putString("subjectName", item.getName());
    	intent.putExtras(bundle);
    	startActivity(intent);
		
	}

	private void loadMapData() {
		// Clearing first keeps repeated calls from onCreate and onResume from stacking copies.
		if(mSubjectList.size()>0){
			mSubjectList.clear();
		}
		// Cache hit: MapManager already holds this course, so the copy is synchronous. On a miss
		// the list stays empty until onMapDataLoaded fills it.
		if(MapManager.getInstance().getCourseId()== mCourseInfo.getCourseId()){
			List<SubjectInfo> subjectList = MapManager.getInstance().getSubjectList();
			for (int i = 0; i< subjectList.size(); i++) {
				SubjectItem item = new SubjectItem(subjectList.get(i));
		        mSubjectList.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else{
			dialog.show();
			MapManager.getInstance().loadMapData(mCourseInfo.getCourseId(),mCourseInfo.getName());

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 cannot be selected; returning true consumes the long-press so onItemClick
		// does not also fire.
		if(position!=0){
			mAdapter.changeSelection(view, position);
		}
		return true;
	}
	
	public void onItemRemoveClick(int position){
		if(position!=0){
			// Course status 2 blocks deletion with a toast saying subjects cannot be deleted in
			// that state.
			if(mCourseInfo.getStatus()==2){
				Toast toast = Toast.makeText(this, "上架期间不能删除专题!", Toast.LENGTH_SHORT);
	    		toast.show();
	    		
			}
			else{
				final SubjectItem item = mSubjectList.get(position);
				
				new AlertDialog.Builder(this)
					.setTitle("提醒")
					.setMessage("专题删除后，该专题内的知识点将被释放到\"无专题\"中，您需要为那些知识点重新设定专题。您确定要删除该专题吗？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定",  
		        		new DialogInterface.OnClickListener(){  
	                        public void onClick(DialogInterface dlg, int whichButton) {                        

	                        	DeleteSubjectAsynTask deleteSubjectAsynTask = new DeleteSubjectAsynTask();
	                        	// The task gets only the subject id. RESULT_OK is set as soon as
	                        	// the user confirms, whatever the server later returns.
	                        	deleteSubjectAsynTask.execute(item.getSubjectInfo().getId());
	                        	setResult(RESULT_OK);
	                        }  
		        		}
					)
					.setNegativeButton("取消", null)
					.show();
			}

		}
	}
	
	public void onItemRenameClick(int position){
		if(position!=0){
			final EditText etContent;
			final SubjectItem item = mSubjectList.get(position);
			
			View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
			etContent = dv.findViewById(R.id.etNickname);
			etContent.setText(item.getSubjectInfo().getName());
			etContent.setHint("专题名称");

			new AlertDialog.Builder(this)
					.setTitle("请输入新的专题名称")//设置对话框标题
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(dv)
					.setPositiveButton("提交",
							new DialogInterface.OnClickListener(){  
		                        public void onClick(DialogInterface dialog, int which){
		                        	String contentText = etContent.getText().toString();
		                        	ModifySubjectAsynTask modifySubjectAsynTask = new ModifySubjectAsynTask();
		                        	// A fresh SubjectInfo carries just the id and trimmed name;
		                        	// the listed item keeps its old name until the server
		                        	// confirms.
		                        	SubjectInfo subject = new SubjectInfo();
		                			subject.setId(item.getSubjectInfo().getId());
		                			subject.setName(contentText.trim());
		                        	modifySubjectAsynTask.execute(subject);
		                        }  
							}
					)
					.setNegativeButton("取消", null)
					.show();
			// Called after show so the prefilled name is selected and typing replaces it.
			etContent.selectAll();
		}
	}

	/**
	 * Appends without clearing and ignores courseId; it relies on loadMapData having emptied the
	 * list before requesting the load.
	 */
	@Override
    public void onMapDataLoaded(long courseId){
        List<SubjectInfo> subjectList = MapManager.getInstance().getSubjectList();
        for (int i = 0; i< subjectList.size(); i++) {
            SubjectItem item = new SubjectItem(subjectList.get(i));
            mSubjectList.add(item);
        }
        mAdapter.notifyDataSetChanged();
        dialog.dismiss();
	}

    @Override
    public void onLoadMapDataFailed(long courseId, String info){
        // On failure only the dialog goes away; the grid stays empty.
        dialog.dismiss();
	}
	
    /**
     * Creates a subject on the server. Fields written in doInBackground are read in onPostExecute
     * on the UI thread. errCode is 0 on success, the server's "err" value, 101 for a non-200
     * status, 102 for unparsable JSON and 103 for an IOException.
     */
    class AddSubjectAsynTask extends AsyncTask<String, Void, Void> {  
		private String subjectName;
		private long   subjectId;
		private int    errCode = 0;
			
        @Override  
        protected Void doInBackground(String... args) {
        	String contentText = args[0];

    		try {  
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Waits 5 s to connect and 30 s for each read.
                HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
                HttpConnectionParams.setSoTimeout(parms, 30 * 1000);                               

    			DefaultHttpClient httpclient = new DefaultHttpClient(parms);  
                HttpPost httppost = new HttpPost("https://www.courses-host.example/api/column/topic");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());                 
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("type", 0);
                try {
                json.put("columnid", mCourseInfo.getCourseId());
                json.put("title", contentText);
                // The whole request is a single form field, e.g.
                // topic={"type":0,"columnid":<course id>,"title":"<name>"}.
                params.add(new BasicNameValuePair("topic", json.toString()));

                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));                      
                HttpResponse response = httpclient.execute(httppost);
                
    			// Only a 200 response is parsed; 101 has no case below, so it shows the
    			// unknown-error text.
    			if(response.getStatusLine().getStatusCode()==200){  
    				String strResult = EntityUtils.toString(response.getEntity());
    				strResult = strResult.trim();
    				JSONObject jsonObj = new JSONObject(strResult);
    				errCode = jsonObj.getInt("err");
    				if(errCode==0){
    					// The id and title come from the response, so the list shows what the
    					// server stored.
    					subjectId   = jsonObj.getLong("ktopicid");
    					subjectName = jsonObj.getString("title");
    				}
    			}
    			else{
    				errCode = 101;
    			}
                } finally {
                    // Runs on every path, including exceptions, so the client's connections are
                    // released.
                    httpclient.getConnectionManager().shutdown();
                }
    		} catch (IOException e) {
    			// Every IOException, timeout or not, is reported with the network-timeout text.
    			errCode = 103;
    		}catch (JSONException e) {
    			errCode = 102;
    		}
            return null;  
        }

        @Override  
        protected void onPostExecute(Void result) {
        	// Dismissing here is harmless if the dialog is not showing.
        	dialog.dismiss();
        	if(errCode==0){
        		SubjectInfo subject = new SubjectInfo();
        		subject.setId(subjectId);
        		subject.setName(subjectName);
    	    	// Also added to MapManager so the next loadMapData, for example on resume, still
    	    	// shows it.
    	    	MapManager.getInstance().addSubject(subject);
    			// Inserted at 1 so index 0 stays first and the new subject appears right after it.
    			mSubjectList.add(1, new SubjectItem(subject));
    	        mAdapter.notifyDataSetChanged();
    	        
    	        Toast toast = Toast.makeText(SubjectManagerActivity.this, "专题已创建!", Toast.LENGTH_SHORT);
    	    		toast.show();
        	}
        	else{
				String err = "未知错误";
				// Maps server and local codes to messages; any code without a case, such as 101 or
				// 102, keeps the unknown-error text.
				switch(errCode){
				case 1:
					err = "您尚未登录";
					break;
				case 2:
					err = "类型错误";
					break;
				case 3:
					err = "没有权限";
					break;
				case 4:
					err = "名称不能为空";
					break;
				case 5:
					err = "专题已存在";
					break;
				case 103:
					err = "网络超时";
					break;
				}
	        	Toast toast = Toast.makeText(SubjectManagerActivity.this, "创建专题失败!原因: "+err, Toast.LENGTH_SHORT);
        		toast.show();
        	}
        }
    }

    /**
     * Deletes a subject on the server with type 2 and only "ktopicid"; the response is read for
     * "err" alone.
     */
    class DeleteSubjectAsynTask extends AsyncTask<Long, Void, Void> {  
		private long   subjectId;
		private int    errCode = 0;
			
        @Override  
        protected Void doInBackground(Long... args) {
        	// Kept in a field so onPostExecute can find the matching list entry.
        	subjectId = args[0];

    		try {  
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
                HttpConnectionParams.setSoTimeout(parms, 30 * 1000);                               

    			DefaultHttpClient httpclient = new DefaultHttpClient(parms);  
                HttpPost httppost = new HttpPost("https://www.courses-host.example/api/column/topic");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());                 
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("type", 2);
                try {
                json.put("ktopicid", subjectId);
                params.add(new BasicNameValuePair("topic", json.toString()));

                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));                      
                HttpResponse response = httpclient.execute(httppost);
                
    			if(response.getStatusLine().getStatusCode()==200){  
    				String strResult = EntityUtils.toString(response.getEntity());
    				strResult = strResult.trim();
    				JSONObject jsonObj = new JSONObject(strResult);
    				errCode = jsonObj.getInt("err");
    			}
    			else{
    				errCode = 101;
    			}
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
    		} catch (IOException e) {
    			errCode = 103;
    		}catch (JSONException e) {
    			errCode = 102;
    		}
            return null;  
        }

        @Override  
        protected void onPostExecute(Void result) {
        	dialog.dismiss();
        	if(errCode==0){
                // 从列表中移除
                for (int i=1 ;i<mSubjectList.size(); i++) {
                    if (mSubjectList.get(i).getSubjectInfo().getId()==subjectId) {
                        mSubjectList.remove(i);
                        MapManager.getInstance().removeSubject(subjectId);
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
    	        Toast toast = Toast.makeText(SubjectManagerActivity.this, "专题已删除!", Toast.LENGTH_SHORT);
        		toast.show();
        	}
        	else{
				String err = "未知错误";
				switch(errCode){
				case 1:
					err = "您尚未登录";
					break;
				case 2:
					err = "类型错误";
					break;
				case 3:
					err = "没有权限";
					break;
				case 6:
					err = "专题已存在";
					break;
					case 103:
					err = "网络超时";
					break;
				}
	        	Toast toast = Toast.makeText(SubjectManagerActivity.this, "删除专题失败!原因: "+err, Toast.LENGTH_SHORT);
        		toast.show();
        	}
        }
    }

    /**
     * Renames a subject on the server with type 1, sending its id and new title.
     */
    class ModifySubjectAsynTask extends AsyncTask<SubjectInfo, Void, Void> {
		private long   subjectId;
		private String subjectName;
		private int    errCode = 0;

		@Override
        protected Void doInBackground(SubjectInfo... args) {
			SubjectInfo newSubject = args[0];

			try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5 * 1000);
                HttpConnectionParams.setSoTimeout(parms, 30 * 1000);                               

    			DefaultHttpClient httpclient = new DefaultHttpClient(parms);  
                HttpPost httppost = new HttpPost("https://www.courses-host.example/api/column/topic");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());                 
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("type", 1);
                try {
                json.put("ktopicid", newSubject.getId());
                json.put("title",    newSubject.getName());
                params.add(new BasicNameValuePair("topic", json.toString()));

                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));                      
                HttpResponse response = httpclient.execute(httppost);
                
    			if(response.getStatusLine().getStatusCode()==200){  
    				String strResult = EntityUtils.toString(response.getEntity());
    				strResult = strResult.trim();
    				JSONObject jsonObj = new JSONObject(strResult);
    				errCode = jsonObj.getInt("err");
    				if(errCode==0){
    					// Id and name come back from the server and are used to find and update
    					// the list entry.
    					subjectId   = jsonObj.getLong("ktopicid");
    					subjectName = jsonObj.getString("title");
    				}
    			}
    			else{
    				errCode = 101;
    			}
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
    		} catch (IOException e) {
    			errCode = 103;
    		}catch (JSONException e) {
    			errCode = 102;
    		}
            return null;
		}

        @Override  
        protected void onPostExecute(Void result) {
        	dialog.dismiss();
        	if(errCode==0){
        		// 修改列表数据
        		for(int i=1; i<mSubjectList.size(); i++) {
        			if(mSubjectList.get(i).getSubjectInfo().getId()==subjectId){
        				mSubjectList.get(i).getSubjectInfo().setName(subjectName);
        				break;
        			}
        		}
    	        mAdapter.notifyDataSetChanged();
    	        Toast toast = Toast.makeText(SubjectManagerActivity.this, "专题已修改!", Toast.LENGTH_SHORT);
        		toast.show();
        	}
        	else{
				String err = "未知错误";
				switch(errCode){
				case 1:
					err = "您尚未登录";
					break;
				case 2:
					err = "类型错误";
					break;
				case 3:
					err = "没有权限";
					break;
				case 4:
					err = "名称不能为空";
					break;
				case 6:
					err = "专题已存在";
					break;
				case 103:
					err = "网络超时";
					break;
				}
	        	Toast toast = Toast.makeText(SubjectManagerActivity.this, "修改专题失败!原因: "+err, Toast.LENGTH_SHORT);
        		toast.show();
        	}
        }
    }
}

/*
 * Shows the authoring team of one course, passed in as the "course" parcelable, and lets the
 * course's publisher add or remove members. On creation it builds the list adapter.
 * GetAuthorsAsynTask then posts the course id to the server, and processData turns the returned
 * JSON array into UserInfo entries in mAuthorList, the list the adapter displays. Adding goes
 * through AddAuthorActivity, whose returned user is sent by AddAuthorAsynTask and appended on
 * success; removal goes through a confirmation dialog and RemoveAuthorAsynTask. Both change tasks
 * update the course's author count from the list size and broadcast the changed course through
 * CourseEventManager, and every task sends the session id as a cookie and turns failures into
 * error codes shown in a toast.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.AuthorListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list item click listener, so tapping a row opens that member's profile.
 */
public class AuthorManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Request code matched in onActivityResult to recognise the result coming back from
	 * AddAuthorActivity.
	 */
	public static final int REQUEST_CODE_ADD_AUTHOR = 1001;
	/**
	 * Id given to the add item created in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	public static final int MENUITEM_ID_ADD = Menu.FIRST;

	private Toolbar toolbar;
	private BaseApplication myApp;
	private MenuItem mnuAdd;
	private ListView mListView;
	private CourseInfo mCourseInfo;
	private AuthorListViewAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; the tasks change it only in onPostExecute, on the UI
	 * thread, and then call notifyDataSetChanged.
	 */
	private List<UserInfo> mAuthorList = new ArrayList<UserInfo>();
	/**
	 * One progress dialog reused for the initial load and for adding a member; the removal path
	 * never shows it.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_author_manager);

	    // The caller must supply extras holding a "course" parcelable; without extras, data is
	    // null and this line throws.
	    Bundle data = this.getIntent().getExtras();
	    mCourseInfo = data.getParcelable("course");
	    
		myApp = (BaseApplication) getApplication();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("团队管理");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// initView must run before queryData, because queryData shows the dialog that initView
		// creates.
		initView();
		queryData();
	}
	
	public void initView(){
		mListView = findViewById(R.id.listView);
		// Only the course publisher gets an adapter built with true; that flag passed to
		// AuthorListViewAdapter is the sole difference between the two branches.
		if ( myApp.getUserInfo().getUserId() == mCourseInfo.getPublisherId() ){
			mAdapter = new AuthorListViewAdapter(this, mAuthorList,true);
		}else{
			mAdapter = new AuthorListViewAdapter(this, mAuthorList,false);			
		}
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("请稍候...");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Loads the member list; GetAuthorsAsynTask fills mAuthorList, and its onPostExecute dismisses
	 * the dialog shown here.
	 */
	private void queryData(){
		dialog.show();
		GetAuthorsAsynTask task = new GetAuthorsAsynTask();
		task.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The add item is always created, then hidden for anyone but the publisher.
		mnuAdd = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE, "添加作者");
		mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuAdd.setIcon(R.drawable.add_white_64);
		if ( myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() ){
			mnuAdd.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {  
	        case android.R.id.home:  
	        	finish();  
	            break;  
	        case MENUITEM_ID_ADD:
	        	// Repeats the publisher check from onCreateOptionsMenu, so a non-publisher gets a
	        	// toast instead of reaching AddAuthorActivity.
	        	if ( myApp.getUserInfo().getUserId() != mCourseInfo.getPublisherId() ){
		    		Toast.makeText(this, "只有课程创建人才能添加创作团队成员!", Toast.LENGTH_SHORT).show();
		    		break;
		    	}
	        	Intent intent = new Intent(this,AddAuthorActivity.class);
	        	Bundle bundle = new Bundle();
	        	// AddAuthorActivity receives the same course under the "course" key.
	        	bundle.putParcelable("course", mCourseInfo);
	        	intent.putExtras(bundle);
        		startActivityForResult(intent, REQUEST_CODE_ADD_AUTHOR );
	        	break;
	     }  
		// Both handled cases still fall through to the superclass after their break.
		return super.onOptionsItemSelected(item);  
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle data = new Bundle();
		// The position indexes mAuthorList directly, which holds because the adapter was built
		// over that same list.
		UserInfo userInfo = mAuthorList.get(position);
		data.putInt("type", 1);
		data.putParcelable("userInfo", userInfo);
		Intent intent = new Intent(this,UserInfoActivity.class);
		intent.putExtras(data);
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation before removing the member at a position in mAuthorList. The warning
	 * differs when that member is the signed-in user leaving the team, compared with the publisher
	 * removing someone else, and both texts say that member's micro-lessons are deleted from the
	 * course.
	 */
	public void onItemRemove(int position){
		final UserInfo userInfo = mAuthorList.get(position);
		String warning;
		if ( myApp.getUserInfo().getUserId() == userInfo.getUserId() ){
			warning = "退出本课程创作团队后，您创作的微课会重本课程中删除，并且不再拥有向本课程中添加微课和习题的权限。您确定要从创作团队中退出吗？";
		} else {
			warning = "移除作者删除后，该作者创作的微课也将被从本课程中删除。您确定要从创作团队中删除该作者吗？";
		}
		new AlertDialog.Builder(this).setTitle("提醒").setMessage( warning ).setIcon(R.drawable.ic_launcher) 
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dlg, int whichButton) {
					// 确定按钮事件
					RemoveAuthorAsynTask removeTask = new RemoveAuthorAsynTask();
	            	// The user id is boxed to Long for the task's varargs, and the result is set
	            	// to RESULT_OK as soon as removal is confirmed, before the server replies.
	            	removeTask.execute(userInfo.getUserId());
	            	AuthorManagerActivity.this.setResult(RESULT_OK);
				}
		}).setNegativeButton("取消", null).show();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) { 
        super.onActivityResult(requestCode, resultCode, returnedIntent);  
        switch (requestCode) {
        case REQUEST_CODE_ADD_AUTHOR:
        	// Only a successful return carries a "user" extra; a cancelled AddAuthorActivity
        	// leaves without any request.
        	if ( resultCode == RESULT_OK ){
	            Bundle data = returnedIntent.getExtras();
	            UserInfo user = data.getParcelable("user");
	            dialog.show();
	            AddAuthorAsynTask task = new AddAuthorAsynTask();
	            task.execute(user);
        	}
        	break;
        }
    }  

    /**
     * doInBackground returns the trimmed response body, or null with errCode saying why: 101 for a
     * non-200 status, and 103 for any exception, including timeouts.
     */
    class GetAuthorsAsynTask extends AsyncTask<Void, Void, String> {
    	private int errCode = 0;
		@Override
		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
	        	HttpParams httpParameters = new BasicHttpParams();    	  
	        	httpParameters.setParameter("charset", "UTF-8");
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  //Set the timeout in milliseconds until a connection is established.  
	            HttpConnectionParams.setSoTimeout(httpParameters, 30000); //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.  
	            httpclient = new DefaultHttpClient(httpParameters); 
	            
	            // The course id goes under the key columnid in a JSON string, sent as the single
	            // form field columnTeachers.
	            HttpPost httppost = new HttpPost("https://www.api-host.example/api/column/columnTeachers");
	            httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId() );
	            
	            JSONObject json = new JSONObject();
		        json.put("columnid", mCourseInfo.getCourseId());   
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();                           
		        paramList.add(new BasicNameValuePair("columnTeachers", json.toString()));  
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));             
		        HttpResponse response = httpclient.execute(httppost);  
		        if (response.getStatusLine().getStatusCode() == 200) {  
		            return EntityUtils.toString(response.getEntity()).trim();  
		        } else {   
		        	errCode = 101; //网络错误
		        	return null;  
		        }  
	        }catch (Exception e) {  
	        	errCode = 103; //connection time out
	        	return null;  
	        } finally {
	        	// Shutting down the connection manager here releases the connection on every path,
	        	// including both early returns.
	        	if (httpclient != null) {
	        		httpclient.getConnectionManager().shutdown();
	        	}
	        }
		}
		
        @Override  
        protected void onPostExecute(String result) {
        	dialog.dismiss();
            // A null result skips parsing, so errCode keeps the 101 or 103 set in doInBackground.
            if( result != null ){
				try {
					JSONArray jsonArray = new JSONArray( result );
					processData( jsonArray );
					mAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					mAdapter.notifyDataSetChanged();
					errCode = 102; //数据格式错误
				}
            }
            
            // The code maps to a message: 102 is a data format error, 101 a network error, 103 a
            // connection timeout, and anything else an unknown error.
            if(errCode != 0) {
            	String errInfo = "未知错误";
            	switch( errCode ){
            	case 102:
            		errInfo = "数据格式错误";
            		break;
            	case 101:
            		errInfo = "网络错误";
            		break;
            	case 103:
            		errInfo = "网络连接超时";
            	}
            	Toast.makeText(AuthorManagerActivity.this, "很抱歉，获得团队成员列表失败: " + errInfo, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Posts userid and columnid to the exit endpoint. On a 200 response, errCode becomes the
     * server's err field, so 0 means success; otherwise it is 101, or 103 for non-JSON exceptions.
     */
    class RemoveAuthorAsynTask extends AsyncTask<Long, Void, Void> {
    	private int errCode = 0;
    	private long userId;
		@Override
		protected Void doInBackground(Long... params) {
			// userId is kept in a field so onPostExecute can find the member to drop.
			userId = params[0];
			DefaultHttpClient httpclient = null;
			try {
	        	HttpParams httpParameters = new BasicHttpParams();    	  
	        	httpParameters.setParameter("charset", "UTF-8");
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  //Set the timeout in milliseconds until a connection is established.  
	            HttpConnectionParams.setSoTimeout(httpParameters, 30000); //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.  
	            httpclient = new DefaultHttpClient(httpParameters); 
	            
	            HttpPost httppost = new HttpPost("https://www.api-host.example/api/column/exitColumn");
	            httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId() );
	            
	            JSONObject json = new JSONObject();
		        json.put("userid", userId);
		        json.put("columnid", mCourseInfo.getCourseId());   
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();                           
		        paramList.add(new BasicNameValuePair("exitColumn", json.toString()));  
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));             
		        HttpResponse response = httpclient.execute(httppost);  
		        if (response.getStatusLine().getStatusCode() == 200) {  
		            String strResult = EntityUtils.toString(response.getEntity()).trim();
		            // A body that is not a JSON object, or one without an integer err, throws
		            // JSONException and yields 102.
		            JSONObject jsonRet = new JSONObject(strResult);
		            errCode = jsonRet.getInt("err");
		        } else {   
		        	errCode = 101; //网络错误
		        }  
	        }catch (JSONException e) {  
	        	errCode = 102; //Json异常
	        } catch (Exception e) {  
	        	errCode = 103; //connection time out
	        } finally {
	        	if (httpclient != null) {
	        		httpclient.getConnectionManager().shutdown();
	        	}
	        }
			return null;
		}
		
        @Override  
        protected void onPostExecute(Void result) {
        	// Only the first entry with a matching id is removed. If none matches, the list is
        	// unchanged but the count is still reset to its size. Example: with 3 members and a
        	// match, the course's author count becomes 2 before the change event goes out.
        	if( errCode == 0 ){
                for( int i=0; i<mAuthorList.size(); i++ ){
                	if( userId == mAuthorList.get(i).getUserId() ){
                		mAuthorList.remove(i);
                		break;
                	}
                }
                mAdapter.notifyDataSetChanged();
    			mCourseInfo.setAuthorCount(mAuthorList.size());
    			CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
        	}
        	else{
            	// Server err values go through the same switch as local codes, so any value other
            	// than 101, 102 or 103 is reported as unknown.
            	String errInfo = "未知错误";
            	switch( errCode ){
            	case 102:
            		errInfo = "数据格式错误";
            		break;
            	case 101:
            		errInfo = "网络错误";
            		break;
            	case 103:
            		errInfo = "网络连接超时";
            	}
            	Toast.makeText(AuthorManagerActivity.this, "很抱歉，从团队中删除作者失败:" + errInfo, Toast.LENGTH_SHORT).show();
        	}
        }
    }
    
    /**
     * Follows the same steps and error codes as RemoveAuthorAsynTask, but against the join
     * endpoint, and keeps the user so it can be appended on success.
     */
    class AddAuthorAsynTask extends AsyncTask<UserInfo, Void, Void> {
    	private int errCode = 0;
    	private UserInfo user;
		@Override
		protected Void doInBackground(UserInfo... params) {
			user = params[0];
			DefaultHttpClient httpclient = null;
			try {
	        	HttpParams httpParameters = new BasicHttpParams();    	  
	        	httpParameters.setParameter("charset", "UTF-8");
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  //Set the timeout in milliseconds until a connection is established.  
	            HttpConnectionParams.setSoTimeout(httpParameters, 30000); //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.  
	            httpclient = new DefaultHttpClient(httpParameters); 
	            
	            HttpPost httppost = new HttpPost("https://www.api-host.example/api/column/joinColumn");
	            httppost.setHeader("Cookie","JSESSIONID=" + myApp.getSessionId() );
	            
	            JSONObject json = new JSONObject();
		        json.put("userid", user.getUserId());
		        json.put("columnid", mCourseInfo.getCourseId());   
		        List<NameValuePair> paramList = new ArrayList<NameValuePair>();                           
		        paramList.add(new BasicNameValuePair("joinColumn", json.toString()));  
		        httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));             
		        HttpResponse response = httpclient.execute(httppost);  
		        if (response.getStatusLine().getStatusCode() == 200) {  
		            String strResult = EntityUtils.toString(response.getEntity()).trim();
		            JSONObject jsonRet = new JSONObject(strResult);
		            errCode = jsonRet.getInt("err");
		        } else {   
		        	errCode = 101; //网络错误
		        }  
	        } catch (JSONException e) {  
	        	errCode = 102; //Json异常
	        } catch (Exception e) {  
	        	errCode = 103; //connection time out
	        } finally {
	        	if (httpclient != null) {
	        		httpclient.getConnectionManager().shutdown();
	        	}
	        }
			return null;
		}
		
        @Override  
        protected void onPostExecute(Void result) {  
        	// Dismisses the dialog shown in onActivityResult, whichever branch follows.
        	dialog.dismiss();
        	if( errCode == 0 ){
    			// Appends the user returned by AddAuthorActivity as is, then recomputes the count
    			// from the list size: 2 members become 3.
    			mAuthorList.add(user);
    			mAdapter.notifyDataSetChanged();
    			mCourseInfo.setAuthorCount(mAuthorList.size());
    			CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
        	}
        	else{
            	String errInfo = "未知错误";
            	switch( errCode ){
            	case 102:
            		errInfo = "数据格式错误";
            		break;
            	case 101:
            		errInfo = "网络错误";
            		break;
            	case 103:
                	errInfo = "网络连接超时";
            	}
            	Toast.makeText(AuthorManagerActivity.this, "很抱歉，添加作者到创作团队失败: " + errInfo, Toast.LENGTH_SHORT).show();
        	}
        }
    }
    
    /**
     * Appends one UserInfo per array element to mAuthorList without clearing it, so entries add to
     * whatever the list already holds. userid, nickname, head and intro are required, and getLong
     * or getString throws if one is missing; the other keys are copied only when present. Any
     * failure is printed and rethrown as RuntimeException for the caller's catch.
     */
    void processData(JSONArray jsonArray){
    	try {
			for( int i=0; i<jsonArray.length(); i++ ){
				JSONObject json = jsonArray.getJSONObject(i);
				UserInfo user = new UserInfo();
				user.setUserId( json.getLong("userid") );
				user.setNickname( json.getString("nickname") );
				user.setHead( json.getString("head") );
				user.setDescr( json.getString("intro") );
				if( json.has("mobile") ){
					user.setMobile( json.getString("mobile") );
		        }
				if( json.has("realname") ){
					user.setRealname( json.getString("realname") );
		        }
		        if( json.has("city") ){
		        	user.setCity( json.getString("city") );
		        }
		        if( json.has("username") ){
			        user.setUsername( json.getString("username") );
			    }
				if( json.has("email") ){
					user.setEmail( json.getString("email") );
				}
				if( json.has("city") ){
		            user.setCity( json.getString("city") );
		        }
		        if( json.has("fans") ){
		        	user.setFans( json.getInt("fans") );
		        }
		        if( json.has("videos") ){
		        	user.setVideos (json.getInt("videos") );
		        }
		        if( json.has("likes") ){
		        	user.setLikes( json.getInt("likes") );
		        }
		        if( json.has("follows") ){
		        	user.setFollows( json.getInt("follows") );
		        }
		        if( json.has("isvip") ){
		        	// isvip counts as true only for the value 1; 0 or any other number gives
		        	// false.
		        	user.setIsVip( json.getInt("isvip") == 1 );
		        }
		        mAuthorList.add( user );
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}  
    }
}

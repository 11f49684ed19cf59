/*
 * Lets a logged-in user pick previously uploaded videos from a grid and share them to one group
 * with a recommendation text. The grid adapter wraps myVideoList directly, so the first load and
 * each search refill that same list from RecordVideoService and then notify the adapter. Pressing
 * OK collects the ids of the selected items and asks for the text in a dialog. It then starts
 * AddGroupVideoAsynTask, which posts the ids, group id and text as JSON. The task reports back
 * through the Handler, which on success returns the selected count to the caller and finishes.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.ShareVideoGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFromActivity extends Activity{
	
	/**
	 * These two message codes are the ones the handler checks and the upload task sends.
	 */
	private static final int WHAT_ADD_GROUPVIDEO_SUCCESSED = 9; 
	private static final int WHAT_ADD_GROUPVIDEO_FAILED = 10; 
	private GridView mGridView;
	private List<VideoInfo> myVideoList = new ArrayList<VideoInfo>();
	private BaseApplication myApp;
	private SearchView searchView;
	private String mContent = "";
	private Button btnOK ;
	/**
	 * Server ids of the videos chosen at the last OK press; rebuilt on each press and read both by
	 * the background task and by the success handler for the result count.
	 */
	private List<Long> selectedVideoList = new ArrayList<Long>();
	private GroupInfo mGroupInfo;
	private ShareVideoGridViewAdapter mAdapter;
	
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may show
	 * toasts and finish. The failure branch reads only what, so the err code in the message data
	 * does not change the toast.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what==WHAT_ADD_GROUPVIDEO_SUCCESSED)
			{
				Toast toast = Toast.makeText(ShareFromActivity.this, "添加群视频成功!", Toast.LENGTH_SHORT);
				toast.show();
				Intent intent = new Intent();
		        // The caller receives the number of videos shared in the extra count, for example
		        // 2 when two boxes were ticked.
		        intent.putExtra("count", selectedVideoList.size());		
		     // 设置结果，并进行传送
		     setResult(Activity.RESULT_OK, intent);  
				finish();
			}
			else if(msg.what==WHAT_ADD_GROUPVIDEO_FAILED)
			{
				Toast toast = Toast.makeText(ShareFromActivity.this, "添加群视频失败了,请检查您的网络连接是否正常!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_from);
		myApp = (BaseApplication)getApplication();
		// The launching intent must carry the target group as a Parcelable extra named group; it
		// supplies the single group id sent to the server.
		mGroupInfo = (GroupInfo)getIntent().getExtras().getParcelable("group");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		setTitle("请选择要分享到群的微课");
        mGridView = findViewById(R.id.gridView1);
        btnOK = findViewById(R.id.button1);
        btnOK.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clearing first keeps ids from an earlier press from being sent again; nCount
				// ends equal to selectedVideoList.size().
				selectedVideoList.clear();
				int nCount = 0;
				for(int i=0;i<myVideoList.size();i++)
				{
					VideoInfo item = myVideoList.get(i);
					if(item.getSelected())
					{
						selectedVideoList.add(item.getSdbId());
						nCount++;
					}
				}
				if(nCount<1)
				{
					Toast toast = Toast.makeText(ShareFromActivity.this, "请为要分享的视频打勾!", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					LayoutInflater factory = LayoutInflater.from(ShareFromActivity.this);
					// Reuses the nickname-reset dialog layout and its text field to collect the
					// recommendation text.
					final View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
					final EditText etContent = dv.findViewById(R.id.etNickname);
					// Prefills the last submitted text, so a retry after a failed upload keeps
					// what the user typed.
					etContent.setText(mContent);
	    	        new AlertDialog.Builder(ShareFromActivity.this).setTitle("请输入您的推荐语：")
	    	        .setIcon(android.R.drawable.ic_dialog_info)
	    	        .setView(dv)
	    	        .setPositiveButton("提交", new DialogInterface.OnClickListener() {
	    	        @Override
					public void onClick(DialogInterface dialog, int which) {
	    	        	// mContent is stored before the task starts because doInBackground reads
	    	        	// it from the field.
	    	        	mContent = etContent.getText().toString();
	    	        	AddGroupVideoAsynTask addGroupVideoAsynTask = new AddGroupVideoAsynTask();
	    				addGroupVideoAsynTask.execute();
					}
				   })
	    	        .setNegativeButton("取消", null)
	    	        .show();
					etContent.setSelectAllOnFocus(true);
				}
				
			}
        	
        });
        
        // The list must be filled before the adapter is built; the adapter holds this same list
        // object, which later searches clear and refill in place.
        initVideoList();
        mAdapter = new ShareVideoGridViewAdapter(this, myVideoList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.changeSelection(view, position);
			}
        });
	}
	private void initVideoList()
	{
		//初始化视频
		myVideoList.clear();
		// When logged out, the login screen opens and the grid stays empty; only a later search
		// refills it.
		if(myApp.getIsLoggedin())
		{
			RecordVideoService recordVideoService = new RecordVideoService(this);
			recordVideoService.findUploaded(myVideoList, myApp.getUserId_2(),null);
		}
		else
		{
			//需要登陆
			Intent intent = new Intent(this,LoginActivity.class);
			this.startActivity(intent);
		}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // Item id 1 is the search entry that onOptionsItemSelected matches; its action view is the
      // SearchView built here.
      MenuItem searchItem = menu.add(Menu.NONE,1,Menu.NONE,"搜索");
      searchView = new SearchView(this);
      searchItem.setActionView(searchView);
      searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String queryText) {
				// Only clearing the query triggers a reload, here of all uploaded videos; other
				// text waits for submit.
				if(queryText==null||queryText.equals(""))
				{
					//搜索全部视频
					findVideos(myApp.getUserId_2(),null);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String queryText) {
				// Filters by the submitted text, then hides the keyboard and drops focus so the
				// grid is fully visible again.
				findVideos(myApp.getUserId_2(),queryText);
				if (searchView != null) {
				// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}
					searchView.clearFocus();
				}
				return true;
			}
      });


     return true;
  }

	private void findVideos(long userId,String searchKey)
	{
		if(myApp.getIsLoggedin())
		{
			myVideoList.clear();
			RecordVideoService recordVideoService = new RecordVideoService(this);
			recordVideoService.findUploaded(myVideoList, myApp.getUserId_2(),searchKey);
			// Needed because the adapter reads myVideoList directly and must redraw after it is
			// refilled.
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			//需要登陆
			Intent intent = new Intent(this,LoginActivity.class);
			this.startActivity(intent);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{   
		case 1: 
			Toast.makeText(this, "搜索菜单被点击", Toast.LENGTH_LONG).show();
			break;
			// The up arrow closes this screen; both cases still pass on to the superclass.
			case android.R.id.home:
				finish();
				break;
		}  
		return super.onOptionsItemSelected(item);
	}
	class AddGroupVideoAsynTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) {
			
			DefaultHttpClient httpclient = null;
			try 
			{
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connect and read timeouts are 8000 ms each; a timeout surfaces as an IOException
				// and is reported with err 103.
				HttpConnectionParams.setConnectionTimeout(parms, 8000);
				HttpConnectionParams.setSoTimeout(parms,8000); 
				httpclient = new DefaultHttpClient(parms); 
				HttpPost httppost = new HttpPost("https://www.school.example/api/user/groupVideo");
				httppost.setHeader("Cookie","JSESSIONID="+myApp.getSessionId());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				 // Payload for two videos looks like
				 // {"type":0,"videoid":[5,8],"groupid":[12],"content":"..."}, sent as the form
				 // field groupVideo.
				 JSONObject json = new JSONObject();
				json.put("type", 0);
				 JSONArray arrayVideo = new JSONArray();
			     for(int i=0;i<selectedVideoList.size();i++)
			     {
			    	 long videoId = selectedVideoList.get(i);
			    	 arrayVideo.put(videoId);
			     }
			     json.put("videoid", arrayVideo);
			     JSONArray arrayGroup = new JSONArray();
			     arrayGroup.put(mGroupInfo.getId());
			     json.put("groupid", arrayGroup);
			      json.put("content", mContent);
				nameValuePairs.add(new BasicNameValuePair("groupVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8")); 
				//解析返回的内容 
				HttpResponse response = httpclient.execute(httppost);
				int nStatuCode = response.getStatusLine().getStatusCode();
				 // Only HTTP 200 is parsed; its body must be JSON whose err field is 0 for
				 // success, and any other value is passed on as the failure code.
				 if(nStatuCode==200)
			        {
					 String strResult = EntityUtils.toString(response.getEntity()).trim();
					 JSONObject jsonObj = new JSONObject(strResult);
						 int nResult = jsonObj.getInt("err");
					  if(nResult == 0)
			            {
						  //发送handler通知添加结果
						  Message msg = new Message();
   	            		  msg.what = WHAT_ADD_GROUPVIDEO_SUCCESSED;
   	            		  handler.sendMessage(msg);
			            }
			            else
			            {
			            	Message msg = new Message();
							Bundle b = new Bundle();
							b.putInt("err",  nResult);
							msg.setData(b);
			            	msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
			            	handler.sendMessage(msg);
			            }
			        }
			        else
			        {
			        	Message msg = new Message();
	            		Bundle b = new Bundle();
		           		// Local failure codes: 101 for a non-200 status, 102 for an unparseable
		           		// response, 103 for a network error.
		           		b.putInt("err",  101);
		            	msg.setData(b);
			        	msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
			            handler.sendMessage(msg);
			        }
			} 
			catch (IOException e) 
			{
				Message msg = new Message();
        		Bundle b = new Bundle();
           		b.putInt("err",  103);
            	msg.setData(b);
	        	msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
	            handler.sendMessage(msg);
			} 
			catch (JSONException e) 
			{
				Message msg = new Message();
        		Bundle b = new Bundle();
           		b.putInt("err",  102);
            	msg.setData(b);
	        	msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
	            handler.sendMessage(msg);
			}
			finally
			{
				if(httpclient != null)
				{
					// Runs on every path to release the client's connections.
					httpclient.getConnectionManager().shutdown();
				}
			}
			// The outcome reaches the UI only through the handler, so onPostExecute has nothing to
			// do.
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {

		}
	}
}

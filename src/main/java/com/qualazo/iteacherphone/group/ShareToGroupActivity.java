/*
 * Lets the user share one video to several groups. The group list is built by cloning each entry
 * of GroupFragment's static group list, and tapping a row toggles its selection unless the group
 * is closed. The OK button gathers the ticked group ids and asks for a recommendation text.
 * Submitting that dialog starts one AddMissionAsynTask per selected group. Each task posts a topic
 * carrying the video as its attachment and, on success, publishes a locally built MissionInfo to
 * GroupEventManager. The first task that succeeds finishes the activity.
 */
package com.qualazo.iteacherphone.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.GroupListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.MissionAttachInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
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

public class ShareToGroupActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	
	private Toolbar toolbar;
	private BaseApplication myApp;
	private GroupListViewAdapter mAdapter;
	private ListView mListView;
	private ArrayList<GroupInfo> myGroupList;
	private Button btnOK;
	private RelativeLayout bar;

	
	/**
	 * Ids of the groups that were ticked when OK was last pressed. The list is cleared and rebuilt
	 * on each press, and the dialog's submit handler reads it.
	 */
	private ArrayList<Long> selectedGroupList;
	/**
	 * Recommendation text. It is kept between dialog openings so the last entry is prefilled, and
	 * every task sends it as "info".
	 */
	private String mContent = "";
	private VideoInfo mVideoInfo;

	public ShareToGroupActivity() {
		selectedGroupList = new ArrayList<Long>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_to_group);
		
		myApp = ((BaseApplication) this.getApplication());
		// The launching intent must carry extras with a parcelable under "videoInfo".
		mVideoInfo = getIntent().getExtras().getParcelable("videoInfo");
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("请选择要分享微课的群");
		setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        bar = findViewById(R.id.outframe);
        mListView = findViewById(R.id.gridView1);
        btnOK = findViewById(R.id.button1);
        btnOK.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int nCount = 0;
				selectedGroupList.clear();
				
				// nCount always ends equal to selectedGroupList.size(); it only counts the ids
				// added here.
				for (int i = 0; i < myGroupList.size(); i++) {
					GroupInfo group = myGroupList.get(i);
					if (group.getSelected()) {
						selectedGroupList.add(group.getId());
						nCount++;
					}
				}
				
				// With nothing ticked, only a toast appears and no request is made.
				if (nCount < 1) {
					Toast toast = Toast.makeText(ShareToGroupActivity.this, "请给您要分享的群打上勾!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					
					// 修改推荐语
					LayoutInflater factory = LayoutInflater.from(ShareToGroupActivity.this);
					// Reuses the nickname-reset dialog layout, whose etNickname field holds the
					// recommendation text.
					final View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
					final EditText etContent = dv.findViewById(R.id.etNickname);
					etContent.setText(mContent);
					etContent.setHint("推荐语");

					new AlertDialog.Builder(ShareToGroupActivity.this)
							.setTitle("请输入您的推荐语：")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(dv)
							.setPositiveButton("提交",
									new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Stored in the field because each background task reads
									// mContent when it builds its request.
									mContent = etContent.getText().toString();
									
									// Ticking three groups starts three tasks, one per id. Every
									// task's onPostExecute hides the progress bar shown here.
									for (int i = 0; i < selectedGroupList.size(); i++) {
										bar.setVisibility(View.VISIBLE);
										
										AddMissionAsynTask addMissionAsynTask = new AddMissionAsynTask();
										addMissionAsynTask.execute(selectedGroupList.get(i));
									}
								}
							}).setNegativeButton("取消", null).show();
					
					// Runs after show(), so it only changes focus behaviour on the open dialog's
					// field.
					etContent.setSelectAllOnFocus(true);
				}
			}
        	
		});

		// The adapter and the OK handler read selection flags from these cloned objects, not from
		// the entries in GroupFragment.mGroupList.
		myGroupList = new ArrayList<GroupInfo>(GroupFragment.mGroupList.size());
		for (int i = 0; i < GroupFragment.mGroupList.size(); i++) {
			myGroupList.add(GroupFragment.mGroupList.get(i).clone());
		}
		
		mAdapter = new GroupListViewAdapter(this, myGroupList, true);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows for closed groups ignore taps, so they can never be selected.
		GroupInfo groupInfo = myGroupList.get(position);
		if (!groupInfo.getIsClosed())
			mAdapter.changeSelection(view, position);
	}
	
	
	/**
	 * Posts one topic for the single group id given to execute(). On success it returns a
	 * MissionInfo built from the request data plus the server's topicId; on any failure it returns
	 * null.
	 */
	class AddMissionAsynTask extends AsyncTask<Long, Void, MissionInfo> {
		private long groupId;
		/**
		 * 0 on success or the server's "err" value, 101 for a non-200 status, 102 for a JSON
		 * error, 103 for an I/O error.
		 */
		private int errCode = 0;
		
		@Override
		protected MissionInfo doInBackground(Long... args) {
			
			// Saved in the field so onPostExecute knows which group to notify.
			groupId = args[0];

			DefaultHttpClient httpclient = null;
			try {
				
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Allows 5 s to connect and 30 s of socket inactivity.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				
				httpclient = new DefaultHttpClient(parms);
				
				HttpPost httppost = new HttpPost("https://www.host.example/api/user/addTopic");
				// The request is tied to the user's session through the JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID="+ myApp.getSessionId());
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();		
				JSONObject json = new JSONObject();
				
				json.put("deviceid", myApp.getDeviceId_2());
				json.put("type", 0);
				json.put("groupid", groupId);
				json.put("info", mContent);
				
				JSONArray attachGroup = new JSONArray();
				JSONObject aobj = new JSONObject();
				
				// Format 3 here matches the attachType 3 given to the local MissionAttachInfo
				// below.
				aobj.put("format", 3);
				aobj.put("thumb", mVideoInfo.getThumbUrl());
				aobj.put("fileUrl", mVideoInfo.getRemoteUrl());
				aobj.put("videoid", mVideoInfo.getSdbId());
				attachGroup.put(aobj);
				json.put("attrs", attachGroup);
				
				// The whole JSON object is sent as the value of the single form field "addTopic",
				// URL-encoded as UTF-8.
				params.add(new BasicNameValuePair("addTopic", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				
				HttpResponse response = httpclient.execute(httppost);
				
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					
					// getInt throws if "err" is missing, which lands in the JSONException branch
					// (102). A non-zero err skips the block and returns null.
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						long missionId = jsonObj.getLong("topicId");
						
						// Only topicId comes from the response. The content, author details and
						// attachment mirror what was sent, and createTime is the device clock.
						MissionInfo info = new MissionInfo();
						info.setContent(mContent);
						info.setCreateTime(System.currentTimeMillis());
						info.setMissionType(0);
						info.setNickname(myApp.getUserInfo().getNickname());
						info.setStatusCode(0);
						info.setUserHead(myApp.getUserInfo().getHead());
						info.setUserId(myApp.getUserInfo().getUserId());
						
						MissionAttachInfo attach = new MissionAttachInfo();
						attach.setAttachType(3);
						attach.setAttachUrl(mVideoInfo.getRemoteUrl());
						attach.setSdbId(mVideoInfo.getSdbId());
						attach.setThumbUrl(mVideoInfo.getThumbUrl());
						info.addAttachItem(attach);
						
						info.setMissionId(missionId);
						
						return info;					
					}
					
				} else {
					errCode = 101;
				}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;			
			} finally {
				// Runs on every path, including early returns and exceptions, so each task's
				// connection manager is shut down.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}			
				
			return null;
		}
				
		@Override
		protected void onPostExecute(MissionInfo result) {
			// Each finishing task hides the bar, whether or not other share tasks are still
			// running.
			bar.setVisibility(View.GONE);
			
			if (result != null) {
				Toast toast = Toast.makeText(ShareToGroupActivity.this, "添加群视频成功!", Toast.LENGTH_SHORT);
				toast.show();
				
				// Announces the new mission for this task's group before the activity closes.
				GroupEventManager.getManager().groupNewMission(groupId, result);
				
				ShareToGroupActivity.this.finish();
			} else {
				Toast toast = Toast.makeText(ShareToGroupActivity.this, "添加群视频失败了,请检查您的网络连接是否正常!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}	
	}
}

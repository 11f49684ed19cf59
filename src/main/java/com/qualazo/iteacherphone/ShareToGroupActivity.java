/*
 * Lets the user share one video, passed in the launching intent, to some of their groups. onCreate
 * builds the grid and starts GetGroupsAsynTask, which posts the server reply as a message; the
 * handler turns it into myGroupList through updateGroups, and the grid adapter shows that list.
 * The OK button reads each group's selection flag, asks for a recommendation text, then starts
 * AddGroupVideoAsynTask to post the selected group ids, the video id and the text. The handler
 * reports the outcome and, on success, records the event and closes the screen. Background threads
 * reach the UI only through the handler.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.ShareGroupGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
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

public class ShareToGroupActivity extends Activity {

	/**
	 * Message codes: the two tasks set them as msg.what and the handler branches on them, so each
	 * value must stay distinct.
	 */
	private static final int WHAT_ADD_GROUPVIDEO_SUCCESSED = 9;
	private static final int WHAT_ADD_GROUPVIDEO_FAILED = 10;
	private static final int WHAT_GET_GROUPS_COMPLETED = 21;
	private static final int WHAT_GET_GROUPS_FAILED = 22;
	private Button btnOK;
	/**
	 * The adapter is built with this same list object, so updateGroups must change it in place
	 * (clear and add) rather than assign a new list, or the grid would keep showing the old one.
	 */
	private List<GroupInfo> myGroupList = new ArrayList<GroupInfo>();
	private GridView mGridView;
	private ShareGroupGridViewAdapter mAdapter;
	private VideoInfo mVideoInfo;
	private BaseApplication myApp;
	/**
	 * Kept across dialog openings, so a second OK press prefills the earlier text;
	 * AddGroupVideoAsynTask reads it on its background thread.
	 */
	private String mContent = "";
	/**
	 * Waiting overlay: shown when the share request starts and hidden by the handler on both
	 * success and failure.
	 */
	private RelativeLayout bar;
	/**
	 * Ids of the checked groups, rebuilt on each OK press; read by AddGroupVideoAsynTask in the
	 * background and by the handler after a successful share.
	 */
	private ArrayList<Long> selectedGroupList = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_to_group);
		this.myApp = (BaseApplication) getApplication();

		Bundle args = getIntent().getExtras();
		// The caller must supply a "videoInfo" parcelable extra; its getSdbId value is the video
		// id sent to the server.
		mVideoInfo = args.getParcelable("videoInfo");

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		setTitle("请选择要分享微课的群");

		bar = (RelativeLayout)this.findViewById(R.id.outframe);
		mGridView = (GridView) findViewById(R.id.gridView1);
		btnOK = (Button) findViewById(R.id.button1);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared first so a repeated press does not keep ids from an earlier press: with
				// A and B checked, then A unchecked, the second press yields only B.
				selectedGroupList.clear();
				
				int nCount = 0;
				for(int i=0;i<myGroupList.size();i++)
				{
					GroupInfo info = myGroupList.get(i);
					if(info.getSelected()==true)
					{
						selectedGroupList.add(info.getId());
						nCount++;
					}
				}
				
				// nCount always equals selectedGroupList.size() here.
				if(nCount<1)
				{
					Toast toast = Toast.makeText(ShareToGroupActivity.this,
							"请给您要分享的群打上勾!", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					//弹框输入
					LayoutInflater l1 = LayoutInflater.from(ShareToGroupActivity.this);
					// The dialog's etNickname field holds the recommendation text.
					View dv = l1.inflate(R.layout.dialog_nickname_reset, null);
					final EditText etContent = (EditText) dv
							.findViewById(R.id.etNickname);
					etContent.setText(mContent);
					new AlertDialog.Builder(ShareToGroupActivity.this)
					.setTitle("请输入您的推荐语：")
					.setIcon(android.R.drawable.ic_dialog_info).setView(dv)
					.setPositiveButton("提交", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The text is stored before the task starts, because the task reads
							// mContent rather than the field.
							mContent = etContent.getText().toString();
							
							// 显示等待框
							bar.setVisibility(View.VISIBLE);
							
							//处理请求
							AddGroupVideoAsynTask addGroupVideoAsynTask = new AddGroupVideoAsynTask();
							// A new task is made on each confirmation, since an AsyncTask instance
							// can run only once.
							addGroupVideoAsynTask.execute();
						}
					}).setNegativeButton("取消", null).show();
					// Runs after show(), so the prefilled text is selected when the field gains
					// focus and typing replaces it.
					etContent.setSelectAllOnFocus(true);
				}
				
			}
		});

		// 注意,这里是新new出来的
		mAdapter = new ShareGroupGridViewAdapter(this, myGroupList);
		mGridView.setAdapter(mAdapter);
		
		// 去获取我所有的群信息
		GetGroupsAsynTask getGroupsAsynTask = new GetGroupsAsynTask();
		// Until the handler delivers the reply, the grid shows the empty list.
		getGroupsAsynTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Refills myGroupList from the reply's "list" array. Each getter throws on a missing or
	 * mistyped key; the catch stops parsing there, so groups parsed before that entry stay in the
	 * list.
	 */
	private void updateGroups(String data) {
		myGroupList.clear();
		
		try {
			JSONObject jsonObj = new JSONObject(data);
			JSONArray videoArray = jsonObj.getJSONArray("list");
			int nCount = videoArray.length();
			for (int i = 0; i < nCount; i++) {
				GroupInfo group = new GroupInfo();
				JSONObject obj = videoArray.getJSONObject(i);
				group.setId(obj.getLong("groupId"));
				group.setOwnerId(obj.getLong("owner"));
				group.setOwnerNickname(obj.getString("ownerNickname"));
				group.setOwnerHead(obj.getString("ownerHead"));
				group.setManagerId(obj.getLong("manager"));
				group.setManagerNickname(obj.getString("managerNickname"));
				group.setManagerHead(obj.getString("managerHead"));
				group.setGroupName(obj.getString("title"));
				group.setGroupHead(obj.getString("head"));
				group.setVideoCount(obj.getInt("videoNum"));
				group.setMemberCount(obj.getInt("userNum"));
				group.setGroupModeId(obj.getLong("groupModeId"));
				group.setGroupType(obj.getInt("lvl"));
				group.setMaxVideoCount(obj.getInt("maxVideoNum"));
				group.setMaxMemberCount(obj.getInt("maxUserNum"));
				group.setCreateDate(obj.getLong("createDate"));
				group.setExpireDate(obj.getLong("expireDate"));
				// Any positive value marks the group closed; 0 or a negative value leaves the
				// GroupInfo default.
				int isClosed = obj.getInt("isClose");
				if (isClosed > 0) {
					group.setIsClosed(true);
				}

				myGroupList.add(group);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if(myGroupList.size()>0){
			mAdapter.notifyDataSetChanged();
		}
		
		
	}

	// 处理消息
	private Handler handler = new Handler() {
		// The Handler is created with the activity on the main thread, so this runs there and may
		// touch views and the adapter.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == WHAT_GET_GROUPS_COMPLETED) {
				String data = msg.getData().getString("data");
				updateGroups(data);
			} else if (msg.what == WHAT_GET_GROUPS_FAILED) {
				Toast toast = Toast.makeText(ShareToGroupActivity.this,
						"获得群列表失败!", Toast.LENGTH_SHORT);
				toast.show();
			} else if (msg.what == WHAT_ADD_GROUPVIDEO_SUCCESSED) {
				Toast toast = Toast.makeText(ShareToGroupActivity.this,
						"添加群视频成功!", Toast.LENGTH_SHORT);
				toast.show();
				
				//添加记录
				if(myApp.getIsLoggedin())
				{
					long userId = myApp.getUserId_2();
					long[] idgroups = new long[selectedGroupList.size()];
					for(int i=0;i<selectedGroupList.size();i++)
					{
						idgroups[i] = selectedGroupList.get(i);
					}
					EventManager eventManager = EventManager.getManager(ShareToGroupActivity.this);
					eventManager.groupVideoAdded(userId, idgroups);
				}
				
				bar.setVisibility(View.GONE);
				// Closes the screen only on success; the failure branch below keeps it open with
				// the selection intact, so the user can press OK again.
				finish();
			} else if (msg.what == WHAT_ADD_GROUPVIDEO_FAILED) {
				bar.setVisibility(View.GONE);
				Toast toast = Toast.makeText(ShareToGroupActivity.this,
						"添加群视频失败了,请检查您的网络连接是否正常!", Toast.LENGTH_SHORT);
				toast.show();
			}
		};
	};

	// 获取群列表的异步
	class GetGroupsAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Starts as null so the finally block shuts down only a client that was actually
			// built.
			DefaultHttpClient httpclient = null;
			try {
				HttpParams h1 = new BasicHttpParams();
				h1.setParameter("charset", "UTF-8");
				// Connect and read timeouts are both 60 seconds.
				HttpConnectionParams.setConnectionTimeout(h1, 60 * 1000);
				HttpConnectionParams.setSoTimeout(h1, 60 * 1000);
				httpclient = new DefaultHttpClient(h1);

				HttpPost httppost = new HttpPost(
						"https://www.school-video.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				JSONObject json = new JSONObject();
				// The request is one form field, "getList", whose value is this JSON text.
				json.put("userid", myApp.getUserId_2());
				json.put("type", 5);

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(paramList,
						"UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				// Three failure paths post WHAT_GET_GROUPS_FAILED: a nonzero "err" carries that
				// value, a non-200 status carries 101, and any exception carries 103.
				if (response.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();

					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {
						Message msg = new Message();
						// The whole trimmed reply is passed on; updateGroups parses it again to
						// reach "list".
						msg.getData().putString("data", strResult);
						msg.what = WHAT_GET_GROUPS_COMPLETED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_GET_GROUPS_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					// 不是200错误
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_GROUPS_FAILED;
					handler.sendMessage(msg);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				Message msg = new Message();
				msg.getData().putInt("err", 103);
				msg.what = WHAT_GET_GROUPS_FAILED;
				handler.sendMessage(msg);
			} finally {
				if (httpclient != null) {
					// Runs on every path, including exceptions, so the client's connections are
					// released.
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		/**
		 * Left empty: results reach the UI through the handler messages sent in doInBackground.
		 */
		@Override
		protected void onPostExecute(Void result) {

		}
	}
	
	// 添加群视频异步
	class AddGroupVideoAsynTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams h1 = new BasicHttpParams();
				h1.setParameter("charset", "UTF-8");
				// Shorter 8-second timeouts than the group fetch, so a stalled share fails sooner
				// and the overlay is hidden sooner.
				HttpConnectionParams.setConnectionTimeout(h1, 8 * 1000);
				HttpConnectionParams.setSoTimeout(h1, 8 * 1000);
				httpclient = new DefaultHttpClient(h1);

				HttpPost httppost = new HttpPost(
						"https://www.school-video.example/api/user/groupVideo");
				httppost.setHeader("Cookie", "JSESSIONID="
						+ myApp.getSessionId());

				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("type", 0);
				JSONArray arrayGroup = new JSONArray();
				// The server gets a "groupid" array holding every selected id and a "videoid"
				// array holding the one video's id; with groups 5 and 7 selected, "groupid" is [5,
				// 7].
				for(int i=0;i<selectedGroupList.size();i++)
				{
					long groupId = selectedGroupList.get(i);
					arrayGroup.put(groupId);
				}
				json.put("groupid", arrayGroup);
				JSONArray arrayVideo = new JSONArray();
				arrayVideo.put(mVideoInfo.getSdbId());
				json.put("videoid", arrayVideo);
				json.put("content", mContent);

				params1.add(new BasicNameValuePair("groupVideo", json.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				int nStatusCode = response.getStatusLine().getStatusCode();
				if (nStatusCode == 200) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					strResult = strResult.trim();

					JSONObject jsonObj = new JSONObject(strResult);
					// Logs the raw reply before "err" is read, so replies with a nonzero code are
					// also logged.
					Log.d("ShareToGroupActivity", strResult);

					int nResult = jsonObj.getInt("err");
					if (nResult == 0) {// 操作成功
						Message msg = new Message();
						msg.what = WHAT_ADD_GROUPVIDEO_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("err", nResult);
						msg.setData(b);
						msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("err", 101);
					msg.setData(b);
					msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
					handler.sendMessage(msg);
				}

			} catch (IOException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 103);
				msg.setData(b);
				msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("err", 102);
				msg.setData(b);
				msg.what = WHAT_ADD_GROUPVIDEO_FAILED;
				handler.sendMessage(msg);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}
}

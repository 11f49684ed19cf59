/*
 * Shows a group's members in a grid, loaded from the server by GetMembersAsynTask, whose result
 * reaches the UI thread through handler and is parsed by resetMemberList into mMemberList, the
 * list the adapter draws. When the current user is the group owner or manager, an entry with id 0
 * is appended as an add-member tile. A long press then enters check mode, where other ordinary
 * members get checkboxes. Confirming the delete menu item sends the selected ids through
 * DelGroupMemberAsynTask, and the handler then removes them and fires a deletion event per id.
 * Members added elsewhere arrive through onGroupMemberAdd from EventManager, registered in
 * onCreate and removed in onDestroy.
 */
package com.qualazo.iteacherphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.GroupMemberGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnEventListener;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;

import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends Activity implements OnEventListener{
	/**
	 * Message codes the background tasks post to handler; each one selects a branch in
	 * handleMessage.
	 */
	private static final int WHAT_DEL_GROUPMEMBER_SUCCESSED = 0;
	private static final int WHAT_DEL_GROUPMEMBER_FAILED = 1;
	private static final int WHAT_GET_MEMBERS_SUCCESSED = 5;
	private static final int WHAT_GET_MEMBERS_FAILED = 6;
	
	private GroupInfo groupInfo;
	/**
	 * Shared by reference with the adapter, so changes show after notifyDataSetChanged. For an
	 * owner or manager, the last element is the id-0 tile, which is why several loops stop at
	 * size() - 1.
	 */
	private List<GroupMemberInfo> mMemberList = new ArrayList<GroupMemberInfo>();
	private GroupMemberGridViewAdapter mMemberAdapter;
	private GridView mMemberListView;
	private BaseApplication myApp;
	private MenuItem add;
	private MenuItem del;
	/**
	 * True while members can be ticked for deletion; it stops taps from opening profiles and makes
	 * Back leave check mode.
	 */
	private boolean isInCheckMode = false;
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch mMemberList and the adapter.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if (msg.what == WHAT_DEL_GROUPMEMBER_SUCCESSED){
				Toast toast = Toast.makeText(GroupMemberActivity.this, "删除群成员成功!", Toast.LENGTH_SHORT);
				toast.show();
				// JSON text of the ids the delete request sent, placed in the bundle by
				// DelGroupMemberAsynTask.
				String arrayJson = msg.getData().getString("array");
				try {
					JSONArray jsonArray = new JSONArray(arrayJson);
					for (int i = 0; i < jsonArray.length(); ++i){
						long userId = jsonArray.getLong(i);
						// Stops before the last element to skip the add tile. With [A, B, tile]
						// (size 3), only j = 0 and 1 are checked.
						for (int j = 0; j < mMemberList.size() - 1; ++j){
							GroupMemberInfo item = mMemberList.get(j);
							if (item.getId() == userId){
								mMemberList.remove(j);
								break;
							}
						}
						//发出事件
						EventManager.getManager(GroupMemberActivity.this).groupMemberDeleted(groupInfo.getId(), userId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				add.setVisible(true);
				del.setVisible(false);
				isInCheckMode = false;
				mMemberAdapter.notifyDataSetChanged();
			} else if (msg.what == WHAT_DEL_GROUPMEMBER_FAILED){
				Toast toast = Toast.makeText(GroupMemberActivity.this, "删除群成员失败!", Toast.LENGTH_SHORT);
				toast.show();
				add.setVisible(true);
				del.setVisible(false);
				isInCheckMode = false;
				mMemberAdapter.notifyDataSetChanged();
			}
			
			// A second if chain, but the codes are distinct, so each message matches one branch at
			// most.
			if (msg.what == WHAT_GET_MEMBERS_SUCCESSED){
				// msg.obj holds the whole response object; resetMemberList reads its "list" array.
				resetMemberList((JSONObject)msg.obj);
				isInCheckMode = false;
				mMemberAdapter.notifyDataSetChanged();
			} else if (msg.what == WHAT_GET_MEMBERS_FAILED){
				Toast toast = Toast.makeText(GroupMemberActivity.this, "获得群成员列表失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		
		myApp = (BaseApplication)this.getApplication();
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		Intent intent = this.getIntent();
		Bundle data = intent.getExtras();
		// The "group" parcelable extra is required; the title and both requests depend on it.
		groupInfo = (GroupInfo)data.getParcelable("group");
		
		setTitle(groupInfo.getGroupName());
		
		mMemberListView = (GridView)findViewById(R.id.gridView1);
		mMemberAdapter = new GroupMemberGridViewAdapter(GroupMemberActivity.this, mMemberList);
		mMemberListView.setAdapter(mMemberAdapter);
		mMemberListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupMemberInfo member = mMemberList.get(position);
				// Id 0 marks the add tile. Real members open a profile only outside check mode, so
				// in check mode this listener ignores them.
				if (member.getId() != 0){
					if (!isInCheckMode){
						Bundle bundle = new Bundle();
						// OthersActivity gets type 0 and the member's id.
						bundle.putInt("type", 0);
						bundle.putLong("userId", member.getId());
						Intent intent = new Intent(GroupMemberActivity.this, OthersActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					addMember();
				}
			}
		});
		
		// Long press, and so deletion, is offered only to the group owner or manager.
		if (myApp.getUserId_2() == groupInfo.getOwnerId() || myApp.getUserId_2() == groupInfo.getManagerId()){
			mMemberListView.setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The last position is the add tile, which cannot be selected.
							if (position != mMemberList.size() - 1){
								CheckBox cb = (CheckBox)view.findViewById(R.id.checkBox1);
								cb.setChecked(true);
								add.setVisible(false);
								del.setVisible(true);
								
								// The current user, the owner and the manager get no checkbox;
								// every other member does. The pressed item is marked selected
								// even if it gets no checkbox, and deleteMembers filters such ids
								// out again.
								for (int i = 0; i < mMemberList.size() - 1; ++i){
									GroupMemberInfo item = mMemberList.get(i);
									if (item.getId() == myApp.getUserId_2()){
										item.setIsCheckMode(false);
									} else if (item.getId() == groupInfo.getOwnerId() ||
											item.getId() == groupInfo.getManagerId()){
										item.setIsCheckMode(false);
									} else {
										item.setIsCheckMode(true);
									}
									if (i == position){
										item.setSelected(true);
									}
								}
								mMemberAdapter.notifyDataSetChanged();
								// Set after the pass so later taps on members no longer open
								// profiles.
								isInCheckMode = true;
							}
							// Returning false leaves the long press unconsumed by this listener.
							return false;
						}
			});
		}
		
		// The member list is fetched once per creation. Later additions come only through
		// onGroupMemberAdd.
		GetMembersAsynTask getMembersAsynTask = new GetMembersAsynTask();
		getMembersAsynTask.execute();
		
		EventManager.getManager(this).registerListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both items exist only for the owner or manager. Ids 1 and 2 match the cases in
		// onOptionsItemSelected.
		if (myApp.getUserId_2() == groupInfo.getOwnerId() || myApp.getUserId_2() == groupInfo.getManagerId()){
			add = menu.add(0, 1, 0, "添加群成员");
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			add.setIcon(R.drawable.add_member_small);
			add.setVisible(true);
			
			del = menu.add(0, 2, 0, "删除群成员");
			del.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			del.setIcon(R.drawable.del_member_small);
			del.setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case 1:{
			addMember();
			break;
		}
		case 2:{
			deleteMembers();
			break;
		}
		case android.R.id.home:{
			finish();
			break;
		}
		}
		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		EventManager.getManager(this).removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * 触发群成员列表改变
	 */
	public void resetMemberList(JSONObject json){
		// The list is cleared first. If parsing throws partway, the members parsed so far stay,
		// and the add tile is still appended below.
		mMemberList.clear();
		try {
			JSONArray memberArray = json.getJSONArray("list");
	
			for (int i = 0, len = memberArray.length(); i < len; ++i){
				JSONObject obj = memberArray.getJSONObject(i);
				GroupMemberInfo member = new GroupMemberInfo();
				member.setId(obj.getLong("userid"));
				member.setNickname(obj.getString("nickname"));
				member.setHead(obj.getString("head"));
				// The server key is read as "videonnum", exactly as spelled.
				member.setVideoCount(obj.getInt("videonnum"));
				mMemberList.add(member);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The add tile is appended last so it stays at the end. onGroupMemberAdd inserts before
		// it.
		if (myApp.getUserId_2() == groupInfo.getOwnerId() || myApp.getUserId_2() == groupInfo.getManagerId()){
			GroupMemberInfo member = new GroupMemberInfo();
			member.setId(0);
			mMemberList.add(member);
		}
	}
	
	/**
	 * 添加群成员
	 */
	private void addMember(){
		Bundle bundle = new Bundle();
		bundle.putLong("groupId", groupInfo.getId());
		Intent intent = new Intent(GroupMemberActivity.this, AddMemberActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	public void deleteMembers(){
		AlertDialog.Builder builder = new AlertDialog.Builder(GroupMemberActivity.this);
		builder.setMessage("确认删除您选择的群成员吗？");
		builder.setTitle("提示");
		
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				//开始删除群成员
				DelGroupMemberParams params = new DelGroupMemberParams();
				// Every delete also asks the server to delete the members' videos (delvideo 1).
				params.isDelvideo = true;

				// Clears each checkbox flag but leaves the selected flags set. It collects only
				// selected members who are not the owner, the manager or the current user. If none
				// qualify, the request is still sent with an empty id array.
				for (int i = 0; i < mMemberList.size() - 1; ++i){
					GroupMemberInfo item = mMemberList.get(i);
					item.setIsCheckMode(false);
					if (item.getSelected()){
						if (item.getId() != groupInfo.getOwnerId() &&
								item.getId() != groupInfo.getManagerId() &&
								item.getId() != myApp.getUserId_2()){
							Long userId = item.getId();
							params.userIdList.add(userId);
						}
					}
				}
				DelGroupMemberAsynTask delGroupMemberAsynTask = new DelGroupMemberAsynTask();
				delGroupMemberAsynTask.execute(params);
				
				//隐藏删除按钮
				GroupMemberActivity.this.del.setVisible(false);
				isInCheckMode = false;
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Leaves check mode by clearing the checkbox and selected flags on every entry but the last,
	 * and by restoring the add item.
	 */
	public void resetCheckMode(){
		add.setVisible(true);
		del.setVisible(false);

		for (int i = 0; i < mMemberList.size() - 1; ++i){
			GroupMemberInfo item = mMemberList.get(i);
			item.setIsCheckMode(false);
			item.setSelected(false);
		}
		mMemberAdapter.notifyDataSetChanged();
		isInCheckMode = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back in check mode only clears the selection and keeps the activity open. Otherwise the
		// default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK  
	            && isInCheckMode) {
			resetCheckMode();  
            ret = false;  
        } else {  
        	ret = super.onKeyDown(keyCode, event);
        }
		return ret;
	}
	
	/**
	 * 删除群成员
	 */
	private static class DelGroupMemberParams{
		public List<Long> userIdList = new ArrayList<Long>();
		public boolean isDelvideo;
	}
	class DelGroupMemberAsynTask extends AsyncTask<DelGroupMemberParams, Void, Void>{

		@Override
		protected Void doInBackground(DelGroupMemberParams... arg0) {
			// Only the first parameter is used.
			DelGroupMemberParams gmParams = arg0[0];
			DefaultHttpClient httpclient = null;
			
			try {
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter("charset", HTTP.UTF_8);
				// Connect and read timeouts are 8 seconds each, against 60 seconds for the member
				// fetch.
				HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
				HttpConnectionParams.setSoTimeout(httpParams, 8000);
				httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost("https://www.school.example/api/user/groupUser");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();

				int delVideoFlag;
				if (gmParams.isDelvideo){
					delVideoFlag = 1;
				} else {
					delVideoFlag = 0;
				}
				
				// Form field "groupUser" carries {type 0, groupid, userid: [ids], delvideo: 0 or
				// 1} as JSON text.
				json.put("type", 0); //删除
				json.put("groupid", groupInfo.getId());
				JSONArray array = new JSONArray();
				for (int i = 0; i < gmParams.userIdList.size(); ++i)
					array.put(gmParams.userIdList.get(i).longValue());
				json.put("userid", array);
				json.put("delvideo", delVideoFlag);
				
				params.add(new BasicNameValuePair("groupUser", json.toString()));
			
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				// A success message goes only when the HTTP status is 200 and "err" is 0.
				// Otherwise a failure message goes with err set to the server's value, 101 for
				// another status, 103 for an I/O error or 102 for bad JSON. The handler does not
				// read err.
				if (code == HttpStatus.SC_OK){
					String strResult = EntityUtils.toString(response.getEntity()).trim(); 
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					
					if (nResult == 0){
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("array", array.toString());
						msg.setData(bundle);
						msg.what = WHAT_DEL_GROUPMEMBER_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putInt("err", nResult);
						msg.setData(bundle);
						msg.what = WHAT_DEL_GROUPMEMBER_FAILED;
						handler.sendMessage(msg);						
					}
				} else {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("err", 101);
					msg.setData(bundle);
					msg.what = WHAT_DEL_GROUPMEMBER_FAILED;
					handler.sendMessage(msg);						
				}
			} catch (IOException e) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("err", 103);
				msg.setData(bundle);
				msg.what = WHAT_DEL_GROUPMEMBER_FAILED;
				handler.sendMessage(msg);
			} catch (JSONException e) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("err", 102);
				msg.setData(bundle);
				msg.what = WHAT_DEL_GROUPMEMBER_FAILED;
				handler.sendMessage(msg);
			} finally {
				// Shuts the connection manager down on every path, including after exceptions.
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
	
	
	/**
	 * 获得群成员
	 */
	class GetMembersAsynTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... args) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter("charset", HTTP.UTF_8);
				// Allows up to a minute for connecting and reading.
				HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);
				httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost("https://www.school.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				// Form field "getList" carries {type 7, groupid} as JSON text.
				json.put("type", 7);
				json.put("groupid", groupInfo.getId());
				
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("getList", json.toString()));
			
				httppost.setEntity(new UrlEncodedFormEntity(paramList, HTTP.UTF_8));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					String strResult = EntityUtils.toString(response.getEntity()).trim(); 
					Log.d("GroupActivity", strResult);
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = jsonObj.getInt("err");
					
					if (nResult == 0){
						Message msg = new Message();
						msg.obj = jsonObj;
						msg.what = WHAT_GET_MEMBERS_SUCCESSED;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						// The err code is stored in the message's own data bundle.
						msg.getData().putInt("err", nResult);
						msg.what = WHAT_GET_MEMBERS_FAILED;
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.getData().putInt("err", 101);
					msg.what = WHAT_GET_MEMBERS_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = WHAT_GET_MEMBERS_FAILED;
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

	/**
	 * The callbacks with empty bodies are part of OnEventListener; this screen acts only on
	 * onGroupMemberAdd.
	 */
	@Override
	public void onNewVideo(String uid) {
		
	}

	@Override
	public void onVideoTitleUpdate(String uid, String title, String description) {
		
	}

	@Override
	public void onVideoPropertyEditMenuClick(int nVideoIndex) {
		
	}

	@Override
	public void onVideoShareMenuClick(int nVideoIndex) {
		
	}

	@Override
	public void onVideoDeleteMenuClick(int nVideoIndex) {
		
	}

	@Override
	public void onVideoFileModified(int videoType, long itemVideoID,
			long videoSize) {
		
	}

	@Override
	public void onVideoUpload(String uid, int result, boolean nextLevel) {
		
	}

	@Override
	public void onLoginStateChanged(int loginStatus) {
		
	}

	@Override
	public void onUserInfoUpdate() {
		
	}

	@Override
	public void onNetworkChanged(NetworkInfo networkInfo) {
		
	}

	@Override
	public void onNotifyCountChanged(int count) {
		
	}

	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo member) {
		//判断groupId是否为当前群
		if (groupId == groupInfo.getId()){
			// Inserts just before the last element, where the add tile sits. With [A, B, tile]
			// (size 3) the member goes to index 2; Math.max keeps an empty list at index 0.
			mMemberList.add(Math.max(0, mMemberList.size() - 1), member);
			mMemberAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The delete handler already removes members locally before firing this event, so the list is
	 * left alone here.
	 */
	@Override
	public void onGroupMemberDel(long groupId, long userId) {
		
	}

	@Override
	public void onGroupAdd(GroupInfo groupInfo) {
		
	}

	@Override
	public void onGroupInfoChanged(GroupInfo groupInfo) {
		
	}

	@Override
	public void onGroupVideoAdd(long groupId, long[] ids) {
		
	}

	@Override
	public void onGroupVideoCommentAdd(long videoId, CommentInfo mComment) {
		
	}

}

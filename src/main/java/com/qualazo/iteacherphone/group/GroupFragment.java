/*
 * Shows the logged-in user's groups in a list fetched from a server, and keeps that list in step
 * with group events. onCreateView builds the list over the static mGroupList and, when logged in,
 * starts GetGroupsAsynTask, which posts the user id on a background thread. Its onPostExecute
 * parses the reply through updateGroups and switches between the groups view and the create-group
 * view. GroupEventManager calls the listener methods while the fragment is registered; they edit
 * mGroupList entries in place and notify the adapter. Tapping a row opens GroupActivity, unless
 * the group is closed and the user is neither its owner nor its manager.
 */
package com.qualazo.iteacherphone.group;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.GroupListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;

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
import org.json.JSONObject;

public class GroupFragment extends Fragment implements OnGroupEventListener, AdapterView.OnItemClickListener{
	private static final String TAG = GroupFragment.class.getSimpleName();
    
	private ListView mGroupListView = null;
	private GroupListViewAdapter mGroupAdapter;
	/**
	 * Static, so every GroupFragment instance reads and changes the same list. The adapter is
	 * built on this same object, so in-place edits followed by notifyDataSetChanged redraw the
	 * rows.
	 */
	public static List<GroupInfo> mGroupList = new ArrayList<GroupInfo>();
	private Button mBtnCreateGroup;
	private View mVGroups;
	private View mVCreateGroups;
	/**
	 * Made visible whenever a fetch starts and hidden again in onPostExecute.
	 */
	private RelativeLayout bar;
	private BaseApplication myApp;
	
    
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_group, container, false);
		myApp = (BaseApplication)getActivity().getApplication();
		bar = view.findViewById(R.id.outframe);
		
		mGroupListView = view.findViewById(R.id.listView);
		mVGroups = view.findViewById(R.id.vGroups);
		mVCreateGroups = view.findViewById(R.id.vCreateGroups);
		// Clearing before the adapter is built means a new view starts empty until the fetch
		// returns, instead of showing rows left in the static list.
		initGroupList();
		mGroupAdapter = new GroupListViewAdapter(getActivity(), mGroupList,false);
		mGroupListView.setAdapter(mGroupAdapter);
		mGroupListView.setOnItemClickListener(this);
		
		mBtnCreateGroup = view.findViewById(R.id.btnToCreateGroup);
		mBtnCreateGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is checked at click time, so a login made after the view was built leads
				// to group creation, not to the login screen.
				if (myApp.getIsLoggedin()) { 
					Intent intent = new Intent(getActivity(), CreateGroupActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
				
			}
		});

		// When logged out, no request is sent, and the button gets the logged-out label instead.
		if(myApp.getIsLoggedin()){
			bar.setVisibility(View.VISIBLE);
			GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
			getGroupAsynTask.execute();	
		}else{
			mBtnCreateGroup.setText("请先登录");
		}	
		
		return view;
	}
	
	 @Override
	 public void onStart() 
	 {
		super.onStart();
	 }
	 
	 @Override
	 public void onResume() 
	 {
		 super.onResume();
	 }

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Registration lasts from onCreate to onDestroy, which is longer than the view's life.
		 // The callbacks use mGroupAdapter, which is assigned in onCreateView.
		 GroupEventManager.getManager().registerListener(this);
		 setHasOptionsMenu(true);		
	}
	 
    @Override
    public void onDestroy() {
		super.onDestroy();
		GroupEventManager.getManager().removeListener(this);
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    
    }

    /* 
     * Called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        // The reload runs only while the fragment is visible and logged in; otherwise nothing is
        // done here.
        case Menu.FIRST + 2:
        	// Reload the group list
        	if(isVisible()){
        		if(myApp.getIsLoggedin()){
        			bar.setVisibility(View.VISIBLE);
        			GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
        			getGroupAsynTask.execute();
        		}
        	}
			break;
        }
        
        // The superclass is called even after handling the item, so its return value is what gets
        // returned.
        return super.onOptionsItemSelected(item);

    }
    
    @Override
    public void onGroupInfoChanged(GroupInfo group) {
    	// Finds the entry with the same id, copies each differing field onto it, and redraws only
    	// if something changed. It stops at the first match; an unknown id changes nothing.
    	boolean isRefresh = false;
    	for (int i = 0; i < mGroupList.size(); i++) {
    		GroupInfo g = mGroupList.get(i);
    		if (g.getId() == group.getId()) {
    			if (!g.getGroupName().equals(group.getGroupName())) {
    				g.setGroupName(group.getGroupName());
    				isRefresh = true;
    			}
    			// Three cases update the description: both are set but differ, only the old one is
    			// set, or only the new one is set. When both are null, the description is left
    			// unchanged.
    			if ((g.getDescr() != null && group.getDescr() != null)) {
    				if (!g.getDescr().equals(group.getDescr())) {
    					g.setDescr(group.getDescr());
    					isRefresh = true;
    				}
    			} else if (g.getDescr() != null && group.getDescr() == null) {
    				g.setDescr(group.getDescr());
    				isRefresh = true;
    			} else if (g.getDescr() == null && group.getDescr() != null) {
    				g.setDescr(group.getDescr());
    				isRefresh = true;
    			}
    			if (!g.getGroupHead().equals(group.getGroupHead())) {
    				g.setGroupHead(group.getGroupHead());
    				isRefresh = true;
    			}

    			if (g.getIsClosed() != group.getIsClosed()) {
    				g.setIsClosed(group.getIsClosed());
    				isRefresh = true;
    			}
    			if (!g.getGroupHead().equals(group.getGroupHead())) {
    				g.setGroupHead(group.getGroupHead());
    				isRefresh = true;
    			}
    			if (!g.getCatalogCode().equals(group.getCatalogCode())) {
    				g.setCatalogCode(group.getCatalogCode());
    				isRefresh = true;
    			}
    			if (isRefresh) {
					mGroupAdapter.notifyDataSetChanged();
				}
    			break;
    		}
    	}
    }

	@Override
	public void onGroupAdd(GroupInfo group) {
		// New groups go in at index 0, so they show first.
		mGroupList.add(0, group);
		mGroupAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo groupMember) {
    	for (int i = 0; i < mGroupList.size(); i++) {
    		GroupInfo g = mGroupList.get(i);
    		if (g.getId() == groupId) {
    			// One event adds one member, so a count of 5 becomes 6.
    			g.setMemberCount(g.getMemberCount() + 1);
    			mGroupAdapter.notifyDataSetChanged();
    			break;
    		}
    	}
	}

	@Override
	public void onGroupMemberDel(long groupId, long userId) {
    	for (int i = 0; i < mGroupList.size(); i++) {
    		GroupInfo g = mGroupList.get(i);
    		if (g.getId() == groupId) {
    			// If the removed user is the current user, the whole group leaves the list;
    			// otherwise its count drops by one. The loop breaks right after remove(i), so the
    			// index shift never matters.
    			if (userId == myApp.getUserInfo().getUserId()) {
    				mGroupList.remove(i);
    	    	}else {
    	    		g.setMemberCount(g.getMemberCount() - 1);
				}
    			mGroupAdapter.notifyDataSetChanged();
    			break;
    		}
    	}	
    	
	}

	@Override
	public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo) {
		
	}
	
	public void onLoginStateChanged() {
		// The list is cleared before branching, so logging out empties it. The notify at the end
		// redraws the list in both cases.
		mGroupList.clear();
		if(myApp.getIsLoggedin()){
			mBtnCreateGroup.setText("点击开启免费群组服务");
			bar.setVisibility(View.VISIBLE);
			GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
			getGroupAsynTask.execute();
		}else{
			mBtnCreateGroup.setText("请先登录");
		}
		
		mGroupAdapter.notifyDataSetChanged();
	}
	
	private void initGroupList(){
		mGroupList.clear();
	}	
	
	/**
	 * Rebuilds the list from the reply's "list" array. Required fields are read with getLong,
	 * getString and getInt, which throw when a key is missing. The catch then ends the loop, and
	 * entries parsed before the bad element stay in the list.
	 */
	private void updateGroups(String json) {
		initGroupList();
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONArray groupJsonArray = jsonObj.getJSONArray("list");
			int len = groupJsonArray.length();
			for (int i = 0; i < len; i++) {
				GroupInfo gi = new GroupInfo();
				JSONObject obj = groupJsonArray.getJSONObject(i);
				gi.setId(obj.getLong("groupId"));
				gi.setOwnerId(obj.getLong("owner"));
				gi.setOwnerNickname(obj.getString("ownerNickname"));
				gi.setOwnerHead(obj.getString("ownerHead"));
				gi.setManagerId(obj.getLong("manager"));
				gi.setManagerNickname(obj.getString("managerNickname"));
				gi.setManagerHead(obj.getString("managerHead"));
				gi.setGroupName(obj.getString("title"));
				gi.setGroupHead(obj.getString("head"));
				gi.setMemberCount(obj.getInt("userNum"));
				gi.setGroupModeId(obj.getLong("groupModeId"));
				gi.setGroupType(obj.getInt("lvl"));
				gi.setMaxMemberCount(obj.getInt("maxUserNum"));
				gi.setCreateDate(obj.getLong("createDate"));
				gi.setExpireDate(obj.getLong("expireDate"));
				int isClose = obj.getInt("isClose");
				// Any positive isClose marks the group closed; 0 or a negative value leaves the
				// GroupInfo default.
				if (isClose > 0) {
					gi.setIsClosed(true);
				}
				
				// catalog, info and keys are optional and are set only when the key is present.
				if (obj.has("catalog"))
					gi.setCatalogCode(obj.getString("catalog"));
				
				if (obj.has("info"))
					gi.setDescr(obj.getString("info"));
				
				if (obj.has("keys"))
					gi.setKeys(obj.getString("keys"));

				mGroupList.add(gi);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(mGroupList.size()>0) mGroupAdapter.notifyDataSetChanged();
	}
	
	class GetGroupsAsynTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set to 0 on success. It becomes 101 for a non-200 status, 103 when the request throws,
		 * 102 when the reply cannot be parsed, or the server's own "err" value. Any nonzero value
		 * shows the failure toast.
		 */
		private int errCode = 0;
		

		protected String doInBackground(Void... params) {
			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// Connection timeout is 5 seconds and read timeout is 30 seconds; on expiry the
				// exception path sets 103.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);
				HttpPost httppost = new HttpPost("https://www.school-service.example/api/user/getList"); 
				// The app's session id is sent as the JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				
				JSONObject json = new JSONObject();
				json.put("userid", 
						((BaseApplication)getActivity().getApplication()).getUserInfo().getUserId());
				// The body is a single form field "getList" holding JSON, for example
				// {"userid":42,"type":5}.
				json.put("type", 5);
				
				List<NameValuePair> postValues = new ArrayList<NameValuePair>();
				postValues.add(new BasicNameValuePair("getList", json.toString()));
				
				httppost.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == 200) {
					// Only a 200 reply returns its trimmed body; every other path returns null.
					return EntityUtils.toString(response.getEntity()).trim();
				} else {
					errCode = 101; /* error http */
				}


			} catch (Exception e) {
				errCode = 103; /* 提交失败 */
			} finally {
				if (httpclient != null) {
					// Running in finally releases the connection on success, on an error status
					// and on an exception alike.
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}



		protected void onPostExecute(String json) {
			// When the fragment is no longer attached, it returns before touching views or showing
			// a toast.
			if (getActivity() == null) return;
			bar.setVisibility(View.GONE);
			if (json != null) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					// The server's "err" replaces errCode, so a nonzero value skips the update and
					// shows the toast.
					errCode = jsonObj.getInt("err");
					if (errCode == 0) {
						GroupFragment.this.updateGroups(json);
						// A nonempty list shows the groups view; an empty one shows the
						// create-group view instead.
						if(GroupFragment.mGroupList.size()>0){
							mVGroups.setVisibility(View.VISIBLE);
							mVCreateGroups.setVisibility(View.INVISIBLE);						
						}else{
							mVGroups.setVisibility(View.INVISIBLE);
							mVCreateGroups.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception ex) {
					errCode = 102;
				}
			}
			
			if (errCode != 0) {
				Toast toast = Toast.makeText(getActivity(), "获得群列表失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	@Override
	public void onGroupNewMission(long groupId, MissionInfo missionItem) {

		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mGroupList directly, which relies on the adapter showing this list
		// in its own order.
		GroupInfo groupinfo = mGroupList.get(position);
		// 关闭的组只有注册者和管理者才能访问
		if (groupinfo.getIsClosed()
				&& myApp.getUserInfo().getUserId() != groupinfo.getOwnerId()
				&& myApp.getUserInfo().getUserId() != groupinfo.getManagerId()) {
			Toast toast = Toast.makeText(getActivity(), "该群组为关闭状态!",
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			Bundle bundle = new Bundle();
			// The group is passed as a Parcelable under the key "group".
			bundle.putParcelable("group", groupinfo);
			Intent intent = new Intent(getActivity(), GroupActivity.class);
			intent.putExtras(bundle);
			getActivity().startActivity(intent);
		}
		
	}  	
}

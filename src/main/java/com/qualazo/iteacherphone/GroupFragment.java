/*
 * Shows the signed-in user's groups in a grid and keeps that list in step with later group events.
 * On view creation, GetGroupsAsynTask posts a request off the main thread and reports back through
 * the handler, which parses the JSON reply into the shared mGroupList and refreshes the adapter.
 * The on... callbacks edit the same list in place, and each calls notifyDataSetChanged so the grid
 * redraws. Tapping a group opens MyGroupActivity with that group, unless it is expired or closed
 * and the user is neither its owner nor its manager.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.GroupGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;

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

public class GroupFragment extends Fragment {
	private final static String TAG = "GroupFragment";
	private GridView mGroupGridView = null;
	/**
	 * Static, so every instance of this fragment shares one list; the adapter holds this same
	 * reference, so edits here show up after notifyDataSetChanged.
	 */
	private static List<GroupInfo> mGroupList = new ArrayList<GroupInfo>();
	private GroupGridViewAdapter mGroupAdapter;
	private BaseApplication myApp;	
	private static final int WHAT_GET_GROUPS_COMPLETED 			= 21;
	private static final int WHAT_GET_GROUPS_FAILED 			= 22;
	private RelativeLayout bar;
	/**
	 * Created with no looper argument, so it runs on the thread that builds the fragment; the
	 * background task sends its result messages here so that views are only touched on that
	 * thread.
	 */
	private Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	if(msg.what == WHAT_GET_GROUPS_COMPLETED)
	    	{
	    	    // The data string is the whole response body, which holds the "list" array that
	    	    // updateGroups parses.
	    	    String data = msg.getData().getString("data");
	    	    updateGroups(data); 
	    		bar.setVisibility(View.GONE);
	    	}
	    	else if(msg.what == WHAT_GET_GROUPS_FAILED)
	    	{   
	    		bar.setVisibility(View.GONE);
				// The fragment may have been detached by the time the reply arrives, so the toast
				// needs an activity check.
				if (getActivity() != null) {
					Toast toast = Toast.makeText(getActivity(),"获得群列表失败!", Toast.LENGTH_SHORT);
					toast.show();
				}
	    	}
	    }
    };	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
			View view = inflater.inflate(R.layout.fragment_group, container, false);
			myApp = (BaseApplication) getActivity().getApplication();
			// This outframe layout is shown while a load is pending and hidden by the handler on
			// success or failure.
			bar = (RelativeLayout)view.findViewById(R.id.outframe);
			
			mGroupGridView = (GridView) view.findViewById(R.id.gvGroup);
			// Empties the shared list before the adapter is attached, so rows from an earlier view
			// are not shown again.
			initGroupList();
			mGroupAdapter = new GroupGridViewAdapter(getActivity(), mGroupList);
			mGroupGridView.setAdapter(mGroupAdapter);
			mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
				{
					GroupInfo item = mGroupList.get(position);
					// An expireDate of 0 skips both the expiry check and the closed check, so such
					// a group always opens.
					if(item.getExpireDate() != 0){
						long expireDate = item.getExpireDate();
						// Whole days left, truncated toward zero: 1.5 days ahead gives 1, so 1+1=2
						// passes; half a day past gives 0, so 0+1=1 still passes; 1.5 days past
						// gives -1, so -1+1=0 is blocked.
						long dd = (expireDate - System.currentTimeMillis() )/(1000 * 60 * 60 *24);
						if(dd + 1 <= 0){
							// The owner and the manager may still open an expired group; every
							// other user only gets a toast.
							if((myApp.getUserId_2() != item.getOwnerId()) && (myApp.getUserId_2() != item.getManagerId())){
						    	Toast toast = Toast.makeText(getActivity(),"该群组已到期!", Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
						}
						if(item.getIsClosed()){
							if((myApp.getUserId_2() != item.getOwnerId()) && (myApp.getUserId_2() != item.getManagerId())){
						    	Toast toast = Toast.makeText(getActivity(),"该群组为关闭状态!", Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
						}
					}

					Bundle bundle = new Bundle();
					// GroupInfo goes through the bundle as a Parcelable, which MyGroupActivity
					// reads back under the key "group".
					bundle.putParcelable("group", item);
					Intent intent = new Intent(getActivity(),MyGroupActivity.class);
					intent.putExtras(bundle);
					getActivity().startActivity(intent);
				}
			});
			bar.setVisibility(View.VISIBLE);
			// Groups are only fetched for a logged-in user; onLoginStateChanged starts the same
			// fetch after a later login.
			if(myApp.getIsLoggedin()){
				bar.setVisibility(View.VISIBLE);
				GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
				getGroupAsynTask.execute();
			}	
			return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onOptionsItemSelected would not be invoked for menu
		// taps.
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	    case 3:
	    	// Menu item id 3 opens the create-group screen; the call then still falls through to
	    	// the superclass.
	    	Intent intent = new Intent(getActivity(),CreateGroupActivity.class);
			getActivity().startActivity(intent);
	        break;
	    }
		return super.onOptionsItemSelected(item);	
	}
	/**
	 * Replaces the entry with the same id at the same position, so the grid order is kept; if no
	 * id matches, nothing changes.
	 */
	public void onGroupInfoChanged(GroupInfo group){
		for(int i=0; i<mGroupList.size(); i++){
			GroupInfo item = mGroupList.get(i);
			if(item.getId() == group.getId()){
				mGroupList.remove(i);
				mGroupList.add(i, group);
		        mGroupAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	public void onGroupAdd(GroupInfo groupInfo){
        // New groups go to index 0, so they appear first in the grid.
        mGroupList.add(0, groupInfo);
        mGroupAdapter.notifyDataSetChanged();
	}
	public void onGroupMemberAdd(long groupId,GroupMemberInfo userInfo){
		for(int i=0; i<mGroupList.size(); i++){
			GroupInfo group = mGroupList.get(i);
			if(group.getId() == groupId){
				// Only the count changes; the member passed in is not stored.
				group.setMemberCount(group.getMemberCount() + 1);
		        mGroupAdapter.notifyDataSetChanged();
		        break;
			}
		}
	}
	public void onGroupMemberDel(long groupId,long userId){
		for(int i=0; i<mGroupList.size(); i++){
			GroupInfo group = mGroupList.get(i);
			if(group.getId() == groupId){
				// The current user left the group: drop it from the list
				if(userId == myApp.getUserId_2()){
					// Removing inside the loop is fine only because the break right after it stops
					// the iteration.
					mGroupList.remove(i);
				}
				else{
					group.setMemberCount(group.getMemberCount() - 1);					
				}
		        mGroupAdapter.notifyDataSetChanged();
		        break;
			}
		}
	}
	/**
	 * Each id in groupIds adds one video to the first group with that id; ids not in the list are
	 * skipped, and the adapter is notified once after all of them.
	 */
	public void onGroupVideoAdd(long ownerId,long[] groupIds){	
		for(int j=0; j<groupIds.length; j++){
			long groupId = groupIds[j];
			for(int i=0; i<mGroupList.size(); i++){
				GroupInfo group = mGroupList.get(i);
				if(group.getId() == groupId){
					group.setVideoCount(group.getVideoCount() + 1);
					break;
				}
			}
		}
		mGroupAdapter.notifyDataSetChanged();
	}
	public void onLoginStateChanged(){
		// The list is cleared and the grid refreshed at once, so a logged-out user sees an empty
		// grid while a logged-in one waits for the new fetch.
		mGroupList.clear();
		if(myApp.getIsLoggedin()){
			bar.setVisibility(View.VISIBLE);
			GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
			getGroupAsynTask.execute();
		}
		mGroupAdapter.notifyDataSetChanged();
	}
	private void initGroupList()
	{
		mGroupList.clear();
	}
	private void updateGroups(String data){
		// The list is cleared before parsing, so a reply replaces the old list rather than adding
		// to it.
		initGroupList();
		try {
            JSONObject json = new JSONObject(data);
            JSONArray videoArray = json.getJSONArray("list");
            int count = videoArray.length();
            for (int i = 0; i < count; i++) {
            	GroupInfo  item = new GroupInfo();
            	JSONObject ob = videoArray.getJSONObject(i);
        		item.setId(ob.getLong("groupId"));
        		item.setOwnerId(ob.getLong("owner"));
        		item.setOwnerNickname(ob.getString("ownerNickname"));
        		item.setOwnerHead(ob.getString("ownerHead"));
        		item.setManagerId(ob.getLong("manager"));
        		item.setManagerNickname(ob.getString("managerNickname"));
        		item.setManagerHead(ob.getString("managerHead"));
        		item.setGroupName(ob.getString("title"));
        		item.setGroupHead(ob.getString("head"));
        		item.setVideoCount(ob.getInt("videoNum"));
        		item.setMemberCount(ob.getInt("userNum"));
        		item.setGroupModeId(ob.getLong("groupModeId"));
        		item.setGroupType(ob.getInt("lvl"));
        		item.setMaxVideoCount(ob.getInt("maxVideoNum"));
        		item.setMaxMemberCount(ob.getInt("maxUserNum"));
        		item.setCreateDate(ob.getLong("createDate"));
        		item.setExpireDate(ob.getLong("expireDate"));
        		int  isClosed = ob.getInt("isClose");
        		// isClose greater than 0 marks the group closed; otherwise the flag keeps whatever
        		// value a new GroupInfo starts with.
        		if(isClosed > 0){
        			item.setIsClosed(true);
        		}
        		mGroupList.add(item);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mGroupAdapter.notifyDataSetChanged();
	}
	/**
	 * Runs the network call off the main thread and reports only through the handler;
	 * onPostExecute is left empty.
	 */
	class GetGroupsAsynTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			DefaultHttpClient httpclient = null;
			try 
			{
				HttpParams parms = new BasicHttpParams(); 
		        parms.setParameter("charset", "UTF-8");
		        // Both the connect timeout and the read timeout are 60 seconds, so a stalled
		        // server reaches the catch block and then the failure message.
		        HttpConnectionParams.setConnectionTimeout(parms, 60000); 
		        HttpConnectionParams.setSoTimeout(parms, 60000);
				httpclient = new DefaultHttpClient(parms);
	            HttpPost httppost = new HttpPost("https://www.service.example/api/user/getList");
	            // The session is sent as a JSESSIONID cookie taken from the application object.
	            httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
	            JSONObject json = new JSONObject();
	            json.put("userid", ((BaseApplication)getActivity().getApplication()).getUserId_2());
	            json.put("type", 5);
	            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
	            // The server reads a single form field named getList whose value is a JSON object
	            // holding userid and type 5.
	            paramList.add(new BasicNameValuePair("getList", json.toString()));    
	            httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
	            HttpResponse response = httpclient.execute(httppost);
	            
	            if(response.getStatusLine().getStatusCode() == 200)
	            {   
	            	String strResult = EntityUtils.toString(response.getEntity()).trim();
	                // HTTP 200 alone is not success: the body's err field must also be 0; any
	                // other value goes to the failure branch.
	                int nResult = new JSONObject(strResult).getInt("err");		                
	                if(nResult == 0)
	                {
	                	Message msg = new Message();
						msg.getData().putString("data", strResult); 
						msg.what = WHAT_GET_GROUPS_COMPLETED;
						handler.sendMessage(msg);
	                }
	                else
	                {
	                	Message msg = new Message();
						msg.getData().putInt("err", nResult); 
						msg.what = WHAT_GET_GROUPS_FAILED;
						handler.sendMessage(msg);
	                }
	            }
	            else
	            {
	            	Message msg = new Message();
					msg.getData().putInt("err", 101); 
					msg.what = WHAT_GET_GROUPS_FAILED;
					handler.sendMessage(msg);
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	            handler.sendEmptyMessage(WHAT_GET_GROUPS_FAILED);
	        }
	        finally
	        {
	            if (httpclient != null) {
	                // Shutting down the connection manager in finally frees the connection on
	                // every path, including exceptions.
	                httpclient.getConnectionManager().shutdown();
	            }
	        }
	        return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
		}
	}
}

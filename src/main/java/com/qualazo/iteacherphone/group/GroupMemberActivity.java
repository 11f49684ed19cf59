/*
 * Shows the members of one group, passed in as the "group" extra, in a grid, and lets the group's
 * owner or manager add and remove members. onCreate builds the grid, then GetMembersAsynTask posts
 * the group id with the session cookie, and resetMemberList rebuilds mMemberList from the reply on
 * the UI thread. For the owner or manager the list ends with a placeholder of id 0 that opens the
 * add-member screen, so several loops stop one short of the end to skip it. A long press enters
 * check mode, and the delete menu item asks for confirmation and runs DelGroupMemberAsynTask,
 * whose result removes the deleted ids and reports each one to GroupEventManager. The activity
 * stays registered with GroupEventManager from onCreate to onDestroy, and member additions it
 * announces are inserted before the last entry.
 */
package com.qualazo.iteacherphone.group;

import android.app.AlertDialog;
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
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.GroupMemberGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;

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

public class GroupMemberActivity extends AppCompatActivity implements OnGroupEventListener {
	private Toolbar toolbar;
    private GridView mMemberGridView;
	private GroupMemberGridViewAdapter mMemberAdapter;
    /**
     * Passed to the adapter at creation; every change made here is followed by
     * notifyDataSetChanged so the grid shows it.
     */
    private List<GroupMemberInfo> mMemberList = new ArrayList<GroupMemberInfo>();

	private BaseApplication myApp;
	private GroupInfo groupInfo;
	/**
	 * Assigned only in onCreateOptionsMenu, and only for the owner or manager, so add and del stay
	 * null otherwise; the code that toggles them runs only on paths those roles can reach.
	 */
	private MenuItem add;
	private MenuItem del;
    /**
     * True while members can be selected for deletion. A long press sets it, and back, a finished
     * delete or a reload clears it.
     */
    private boolean isInCheckMode = false;

	/**
	 * Carries the delete request into DelGroupMemberAsynTask. isDelvideo becomes the delvideo flag
	 * 1 or 0, and userIdList holds the ids to remove.
	 */
	private static class DelGroupMemberParams {
		public boolean isDelvideo;
		public List<Long> userIdList = new ArrayList<Long>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_member);
		
		myApp = (BaseApplication)getApplication();

		// Requires a parcelable "group" extra; when the intent has no extras, getExtras returns
		// null and this line throws.
		groupInfo = (GroupInfo) getIntent().getExtras().getParcelable("group");
        toolbar= findViewById(R.id.toolbar);
        toolbar.setTitle(groupInfo.getGroupName());
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);


        mMemberGridView = findViewById(R.id.gridView1);

		mMemberAdapter = new GroupMemberGridViewAdapter(GroupMemberActivity.this, mMemberList);

        mMemberGridView.setAdapter(mMemberAdapter);
        mMemberGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				GroupMemberInfo member = mMemberList.get(position);
				// Id 0 marks the placeholder cell. A real member opens its profile only outside
				// check mode, so a tap here does nothing while members are being selected.
				if (member.getId() != 0L) {
					if (!isInCheckMode) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 0);
						bundle.putLong("userId", member.getId());
						Intent intent = new Intent(GroupMemberActivity.this, UserInfoActivity.class);
						intent.putExtras(bundle);
						GroupMemberActivity.this.startActivity(intent);
					}
				} else {
					// id 0 is the trailing "add member" placeholder
					addMember();
				}
			}
		});
		
		// Only the owner or manager may select members for removal, so the long-press handler is
		// attached only for them.
		if (myApp.getUserInfo().getUserId() == groupInfo.getOwnerId() || myApp.getUserInfo().getUserId() == groupInfo.getManagerId()) {
			mMemberGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					// The last position is excluded because for these roles it holds the add
					// placeholder appended by resetMemberList.
					if (position != mMemberList.size()-1) {
						CheckBox checkBox = v.findViewById(R.id.checkBox1);
                        checkBox.setChecked(true);

						// Swaps the toolbar from add to delete while selecting; this needs
						// onCreateOptionsMenu to have run already.
						add.setVisible(false);
						del.setVisible(true);

						// Self, owner and manager get no checkbox and so cannot be picked, while
						// every other member becomes selectable. The pressed cell is marked
						// selected even when it is one of those three, which is why deleteMembers
						// filters them out again.
						for (int i = 0; i < mMemberList.size()-1; i++) {
							GroupMemberInfo member = mMemberList.get(i);
							if (member.getId() == myApp.getUserInfo().getUserId()) {
								member.setIsCheckMode(false);
							} else if ((member.getId() == groupInfo.getOwnerId())
									|| (member.getId() == groupInfo.getManagerId())) {
								member.setIsCheckMode(false);
							} else {
								member.setIsCheckMode(true);
							}
							if (i == position) {
								member.setSelected(true);
							}
						}
						
						mMemberAdapter.notifyDataSetChanged();
                        isInCheckMode = true;
					}
					return false;
				}
			});
		}
		
		// Loads the members in the background; the grid stays empty until onPostExecute refills
		// the list.
		GetMembersAsynTask getMembersAsynTask = new GetMembersAsynTask();
		getMembersAsynTask.execute();

        // Registered here and removed in onDestroy, so group events reach only a live activity.
        GroupEventManager.getManager().registerListener(this);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
		if (myApp.getUserInfo().getUserId() == groupInfo.getOwnerId() || myApp.getUserInfo().getUserId() == groupInfo.getManagerId()) {

			// Item ids 0x01 and 0x02 are matched in onOptionsItemSelected. Delete starts hidden
			// and only a long press shows it.
			add = menu.add(Menu.NONE, 0x01, Menu.NONE, "添加群成员");
	        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        add.setIcon(R.drawable.add_member_small);
			add.setVisible(true);
			
			del = menu.add(Menu.NONE, 0x02, Menu.NONE, "删除群成员");
			del.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			del.setIcon(R.drawable.del_member_small);
			del.setVisible(false);
		}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0x01:
                addMember();
                break;
            case 0x02:
                deleteMembers();
                break;
            // The up arrow enabled in onCreate closes the screen.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onDestroy() {
		GroupEventManager.getManager().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Rebuilds the list from the reply's "list" array, reading userid, nickname, head and
	 * videonnum for each entry. A missing key or a bad entry stops parsing but keeps the members
	 * read so far, and the placeholder is still appended. An empty array leaves only the
	 * placeholder.
	 */
	public void resetMemberList(JSONObject json) {
		mMemberList.clear();

		try {
			JSONArray jsonArray = json.getJSONArray("list");

			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				GroupMemberInfo member = new GroupMemberInfo(); 
				member.setId(jsonObject.getLong("userid"));
				member.setNickname(jsonObject.getString("nickname"));
				member.setHead(jsonObject.getString("head"));
				member.setVideoCount(jsonObject.getInt("videonnum"));
				mMemberList.add(member);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (myApp.getUserInfo().getUserId() == groupInfo.getOwnerId() || myApp.getUserInfo().getUserId() == groupInfo.getManagerId()) {
			// placeholder entry shown as the "add member" cell
			GroupMemberInfo member = new GroupMemberInfo(); 
			member.setId(0);
			mMemberList.add(member);
		}
	}

	/**
	 * Opens AddMemberActivity with just the group id. This screen does not reload when it resumes,
	 * so its list grows only through onGroupMemberAdd.
	 */
	private void addMember() {
		Bundle bundle = new Bundle();
		bundle.putLong("groupId", groupInfo.getId());
		Intent intent = new Intent(GroupMemberActivity.this, AddMemberActivity.class);
		intent.putExtras(bundle);
		GroupMemberActivity.this.startActivity(intent);
	}

    /**
     * Nothing changes until the user confirms; cancel only closes the dialog and leaves check mode
     * on.
     */
    public void deleteMembers() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除您选择的群成员吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

				DelGroupMemberParams params = new DelGroupMemberParams();
				// Always asks the server to remove the members' videos as well, sent as delvideo
				// 1.
				params.isDelvideo = true;
                // Skips the trailing placeholder and clears every checkbox on the way. If nothing
                // is selected, nothing is added and an empty userid array is sent.
                for (int i = 0; i < mMemberList.size()-1; i++) {
                    GroupMemberInfo item = mMemberList.get(i);
                    item.setIsCheckMode(false);

                    // Owner, manager and self are dropped even when selected, since a long press
                    // can mark them.
                    if (item.getSelected()) {
                        if ((item.getId() != groupInfo.getOwnerId())
                                && (item.getId() != groupInfo.getManagerId())
                                && (item.getId() != myApp.getUserInfo().getUserId())) {
                            Long userId = item.getId();
							params.userIdList.add(userId);
                        }
                    }
                }
                
                // The request runs in the background. Delete is hidden and check mode ends at
                // once, but the add item comes back only in onPostExecute.
                DelGroupMemberAsynTask delGroupMemberAsynTask = new DelGroupMemberAsynTask();
                delGroupMemberAsynTask.execute(params);
				
				del.setVisible(false);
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
     * Leaves check mode without deleting: it restores the menu and clears the check and selection
     * flags on every entry except the placeholder.
     */
    public void resetCheckMode() {
        add.setVisible(true);
        del.setVisible(false);
        
        for (int i = 0; i < mMemberList.size()-1; i++) {
            GroupMemberInfo member = mMemberList.get(i);
            member.setIsCheckMode(false);
            member.setSelected(false);
        }

        mMemberAdapter.notifyDataSetChanged();
        isInCheckMode = false;
    }

	/**
	 * In check mode, back only leaves check mode. super is skipped, so the press is not tracked
	 * and the activity does not close.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExit = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && isInCheckMode) {
            resetCheckMode();
            isExit = false;
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }
        
        return isExit;
    }


    /**
     * Fetches the member list by posting a getList form field that holds JSON with type 7 and the
     * group id. errCode records the failure cause: 101 for a non-200 status or an unreadable
     * reply, 103 for an exception while sending, and otherwise the server's err value.
     */
    class GetMembersAsynTask extends AsyncTask<Void, Void, String> {
		private int errCode = 0;

		@Override
		protected String doInBackground(Void... paramsArray) {

			DefaultHttpClient httpclient = null;
			try {
				HttpParams httpParams = new BasicHttpParams();  
				httpParams.setParameter("charset", "UTF-8");
				// Connections time out after 5 s and socket reads after 30 s.
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);  
				HttpConnectionParams.setSoTimeout(httpParams, 30000);  

				httpclient = new DefaultHttpClient(httpParams);  
				HttpPost httppost = new HttpPost("https://www.school-app.example/api/user/getList");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("type", 7);
				json.put("groupid", groupInfo.getId());

				List<NameValuePair> params= new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("getList", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() != 200) {
					errCode = 101;
					return null;
				} else {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					return strResult;
				}

			} catch (Exception e) {
				errCode = 103;
				return null;
			} finally {
				// Shuts down the client's connection manager on every path, including the early
				// returns.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means doInBackground has already set errCode, so only the failure
			// toast below runs.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					errCode = jsonObj.getInt("err");

					if (errCode == 0) {
						Message msg= new Message();

						resetMemberList(jsonObj);
						isInCheckMode = false;
						mMemberAdapter.notifyDataSetChanged();
					} 
				} catch (Exception e) {
					errCode = 101;
				}
			}

			if (errCode != 0) {
				Toast toast = Toast.makeText(GroupMemberActivity.this, "获得群成员列表失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Posts a groupUser field holding JSON with type 0, the group id, the userid array and
	 * delvideo. On success it returns the sent id array as text so onPostExecute knows which
	 * members to drop. errCode becomes 101 for a non-200 status, 102 for bad JSON, 103 for an I/O
	 * failure, or the server's nonzero err.
	 */
	class DelGroupMemberAsynTask extends AsyncTask<DelGroupMemberParams, Void, String> {
		private int errCode = 0;

		@Override
		protected String doInBackground(DelGroupMemberParams... paramsArray) {
			DelGroupMemberParams gmParams = paramsArray[0];
			int toDelMyGroupVideos = gmParams.isDelvideo ? 1 : 0;
			DefaultHttpClient httpclient = null;
			try {
				HttpParams httpParams = new BasicHttpParams();  
				httpParams.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);  
				HttpConnectionParams.setSoTimeout(httpParams, 30000);  

				httpclient = new DefaultHttpClient(httpParams);
				HttpPost httppost = new HttpPost("https://www.school-app.example/api/user/groupUser");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> params= new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("type", 0);
				json.put("groupid", groupInfo.getId());

				JSONArray jsonArray = new JSONArray();
				int len = gmParams.userIdList.size();
				for (int i = 0; i < len; i++) {
					jsonArray.put(gmParams.userIdList.get(i).longValue());
				}
				json.put("userid", jsonArray);
				json.put("delvideo", toDelMyGroupVideos);

				params.add(new BasicNameValuePair("groupUser", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				if (status == 200) {
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
					if (errCode != 0)
						return null;

					// For example, ids 12 and 15 give the result [12,15], which onPostExecute
					// parses back into longs.
					return jsonArray.toString();
				} else {
					errCode = 101;
					return null;
				} 
			} catch (IOException e) {
				errCode = 103;
				return null;
			} catch (JSONException e) {
				errCode = 102;
				return null;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
		} 

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				Toast toast = Toast.makeText(GroupMemberActivity.this, "删除群成员成功!", Toast.LENGTH_SHORT);
				toast.show();

				try {
					JSONArray jsonArray = new JSONArray(result);

					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						long userId = jsonArray.getLong(i);
						// Searches every entry but the placeholder and removes only the first
						// match. Each id is still reported to GroupEventManager even when no entry
						// matched.
						for (int j = 0; j < mMemberList.size()-1; j++) {
							GroupMemberInfo item = mMemberList.get(j);
							if (item.getId() == userId) {
								mMemberList.remove(j);
								break;
							}
						}
						
						GroupEventManager.getManager().groupMemberDeleted(groupInfo.getId(), userId);
					}
					
					add.setVisible(true);
					del.setVisible(false);
                    isInCheckMode = false;
					mMemberAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					errCode = 102;
				}
			} 

			// The failure path resets the menu, check mode and grid just as success does, so the
			// screen leaves check mode after any delete attempt.
			if (errCode != 0) {
				Toast toast = Toast.makeText(GroupMemberActivity.this, "删除群成员失败!", Toast.LENGTH_SHORT);
				toast.show();

				add.setVisible(true);
				del.setVisible(false);
				isInCheckMode = false;
				mMemberAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onGroupInfoChanged(GroupInfo item) {
	}

	@Override
	public void onGroupAdd(GroupInfo item) {
	}

	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo item) {
		// Only events for this group are used. The member goes before the last entry, which for
		// the owner or manager is the placeholder: with 4 entries it is inserted at index 3.
		// Math.max keeps the index at 0 when the list is empty.
		if (groupId == groupInfo.getId()) {
			mMemberList.add(Math.max(0, mMemberList.size()-1), item);
			mMemberAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onGroupMemberDel(long groupId, long userId) {
	}

	@Override
	public void onGroupVideoCommentAdd(long gvid, CommentInfo item) {
	}

	@Override
	public void onGroupNewMission(long groupId, MissionInfo item) {
	}
}

/*
 * Shows the signed-in user's groups in a list and keeps that list in step with group and login
 * events. onCreate reads the optional "createEnabled" extra, builds the views and, when logged in,
 * starts GetGroupsAsynTask, which posts the user id to the server; its result is parsed by
 * updateGroups into mGroupList. Listener callbacks from GroupEventManager and SystemEventManager
 * then edit mGroupList in place and refresh the adapter. Tapping a row opens GroupActivity with
 * the group as a parcelable extra, unless the group is closed and the user is neither its owner
 * nor its manager.
 */
package com.qualazo.iteacherphone.group;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.GroupListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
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

public class GroupsActivity extends android.support.v7.app.AppCompatActivity implements OnGroupEventListener, AdapterView.OnItemClickListener, OnSystemEventListener {
    private static final String TAG = "GroupsActivity";

    /**
     * Menu id for the toolbar action that opens CreateGroupActivity; onOptionsItemSelected matches
     * on it.
     */
    public final static int MENUITEM_ID_CREATE_NEW_GROUP = Menu.FIRST + 2;

    private Toolbar toolbar;
    private BaseApplication myApp;

    private View mVCreateGroups;
    private TextView mTvNoGroup;
    private Button mBtnCreateGroup;
    private ListView mGroupListView = null;

    /**
     * Each instance of this activity keeps its own list. The adapter reads it directly,
     * so each change must be followed by notifyDataSetChanged.
     */
    private final List<GroupInfo> mGroupList = new ArrayList<GroupInfo>();
    private GroupListViewAdapter mGroupAdapter;
    private MenuItem mnuCreateGroup;

    private RelativeLayout bar;
    /**
     * Set only from the "createEnabled" intent extra; it decides whether the toolbar create item
     * is visible and, with an empty list, whether the create button or the no-group text shows.
     */
    private boolean mCreateEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        myApp = (BaseApplication) getApplication();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("我的群组");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Without the extra, creating stays disabled.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("createEnabled"))
            mCreateEnabled = bundle.getBoolean("createEnabled");

        initView();

        // Logged in: the progress bar shows until onPostExecute hides it. Logged out: the
        // empty-state panel shows with the button relabelled as a login prompt, and its click
        // handler sends the user to LoginActivity.
        if (myApp.getIsLoggedin()) {
            bar.setVisibility(View.VISIBLE);
            GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
            getGroupAsynTask.execute();
        } else {
            bar.setVisibility(View.GONE);
            mVCreateGroups.setVisibility(View.VISIBLE);
            mBtnCreateGroup.setText("请先登录");
            mTvNoGroup.setVisibility(View.INVISIBLE);
        }

        // Paired with the removals in onDestroy, so the activity leaves both managers when it is
        // destroyed.
        GroupEventManager.getManager().registerListener(this);
        SystemEventManager.getManager().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GroupEventManager.getManager().removeListener(this);
        SystemEventManager.getManager().removeListener(this);
    }

    private void initView() {
        bar = findViewById(R.id.outframe);
        mGroupListView = findViewById(R.id.listView);
        mVCreateGroups = findViewById(R.id.vCreateGroups);
        mTvNoGroup = findViewById(R.id.tvNoGroup);
        // Clears the list before the adapter is built.
        initGroupList();

        // The adapter gets the same list instance, not a copy, which is why every later edit to
        // mGroupList ends with notifyDataSetChanged.
        mGroupAdapter = new GroupListViewAdapter(this, mGroupList, false);
        mGroupListView.setAdapter(mGroupAdapter);
        mGroupListView.setOnItemClickListener(this);

        mBtnCreateGroup = findViewById(R.id.btnToCreateGroup);
        mBtnCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login flag is read at click time, so the button follows the current state
                // rather than the one at creation.
                if (myApp.getIsLoggedin()) {
                    Intent intent = new Intent(GroupsActivity.this, CreateGroupActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(GroupsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        bar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mnuCreateGroup = menu.add(Menu.NONE, MENUITEM_ID_CREATE_NEW_GROUP, Menu.NONE, "新建群组");
        mnuCreateGroup.setTitle("新建群组");
        mnuCreateGroup.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mnuCreateGroup.setIcon(R.drawable.create_group_white);

        // The item is always added but hidden unless creating is enabled, so
        // MENUITEM_ID_CREATE_NEW_GROUP can only be selected when mCreateEnabled is true.
        if (mCreateEnabled) mnuCreateGroup.setVisible(true);
        else mnuCreateGroup.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen; the superclass is still called for every item.
            case android.R.id.home:
                finish();
                break;
            case MENUITEM_ID_CREATE_NEW_GROUP:
                startActivity(new Intent(this, CreateGroupActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
    }

    @Override
    public void onLoginStateChanged(int state) {
        // The state argument is not read; the application's login flag decides. On login the panel
        // is hidden, the button label reset and the list reloaded, so a user who logged in from
        // this screen sees their groups without reopening it.
        if (myApp.getIsLoggedin()) {
            mVCreateGroups.setVisibility(View.INVISIBLE);
            mBtnCreateGroup.setText("创建免费群组");
            mTvNoGroup.setVisibility(View.INVISIBLE);
            bar.setVisibility(View.VISIBLE);

            GetGroupsAsynTask getGroupAsynTask = new GetGroupsAsynTask();
            getGroupAsynTask.execute();
        }
    }

    @Override
    public void onUserInfoUpdate() {
    }

    @Override
    public void onNotifyCountChanged(int count) {
    }

    @Override
    public void onPointsChanged(long newPoints) {
    }

    @Override
    public void onGroupNewMission(long groupId, MissionInfo item) {
    }

    @Override
    public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo) {
    }

    @Override
    public void onGroupInfoChanged(GroupInfo info) {
        // Matches by id and swaps the new object into the same index, keeping list order; an
        // unknown id changes nothing.
        for (int i = 0; i < mGroupList.size(); i++) {
            GroupInfo item = mGroupList.get(i);
            if (item.getId() == info.getId()) {
                mGroupList.remove(i);
                mGroupList.add(i, info);
                mGroupAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onGroupAdd(GroupInfo info) {
        // New groups go to the top, and the empty-state panel is hidden since the list now has at
        // least one entry.
        mGroupList.add(0, info);
        mGroupAdapter.notifyDataSetChanged();
        mVCreateGroups.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onGroupMemberAdd(long groupId, GroupMemberInfo member) {
        for (int i = 0; i < mGroupList.size(); i++) {
            GroupInfo group = mGroupList.get(i);
            // Only the count is adjusted locally, for example 5 members becomes 6; the member
            // itself is not stored.
            if (group.getId() == groupId) {
                group.setMemberCount(group.getMemberCount() + 1);
                mGroupAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onGroupMemberDel(long groupId, long userId) {
        for (int i = 0; i < mGroupList.size(); i++) {
            GroupInfo group = mGroupList.get(i);
            if (group.getId() == groupId) {
                // When the removed member is the current user, the whole group leaves the list;
                // for anyone else the count drops by one, for example 6 becomes 5.
                if (userId == myApp.getUserInfo().getUserId())
                    mGroupList.remove(i);
                else
                    group.setMemberCount(group.getMemberCount() - 1);
                mGroupAdapter.notifyDataSetChanged();
                break;
            }
        }
        // Once the list is empty, the empty-state panel shows as after a load with no group.
        if (mGroupList.size() == 0) {
            mVCreateGroups.setVisibility(View.VISIBLE);
            mTvNoGroup.setVisibility(mCreateEnabled ? View.INVISIBLE : View.VISIBLE);
            mBtnCreateGroup.setVisibility(mCreateEnabled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void initGroupList() {
        mGroupList.clear();
    }

    /**
     * Loads the group list off the main thread. errCode records why a load failed: 101 for a
     * non-200 status, 103 for an exception during the request, 102 for an unparsable reply,
     * otherwise the server's "err" value; any non-zero value ends in a failure toast.
     */
    class GetGroupsAsynTask extends AsyncTask<Void, Void, String> {
        private int errCode = 0;

        protected String doInBackground(Void... params) {
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Gives up after 5 seconds without a connection or 30 seconds without data.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);

                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.portal.example/api/user/getList");

                // The session id from the application goes in as a cookie, so the request is tied
                // to the logged-in session.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                //Post Data
                JSONObject json = new JSONObject();
                json.put("userid", myApp.getUserInfo().getUserId());
                json.put("type", 5);
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                // The JSON with the user id and type is sent as the value of one form field named
                // "getList".
                paramList.add(new BasicNameValuePair("getList", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                // Only status 200 returns a body; for example a 404 leaves errCode at 101 and
                // falls through to return null.
                if (response.getStatusLine().getStatusCode() == 200)
                    return EntityUtils.toString(response.getEntity()).trim();
                errCode = 101;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    // Runs on every path, so the client's connections are released whether the
                    // request succeeded, failed or threw.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread, so views and mGroupList can be touched here. A null result
         * skips parsing and keeps the errCode set in doInBackground.
         */
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A server reply with a non-zero "err" leaves the current list untouched and
                    // still shows the toast below.
                    errCode = json.getInt("err");
                    if (errCode == 0) {
                        updateGroups(result);
                        // An empty list shows the panel with either the create button or the
                        // no-group text, chosen by mCreateEnabled.
                        if (mGroupList.size() > 0)
                            mVCreateGroups.setVisibility(View.INVISIBLE);
                        else {
                            mVCreateGroups.setVisibility(View.VISIBLE);
                            if (mCreateEnabled) {
                                mTvNoGroup.setVisibility(View.INVISIBLE);
                                mBtnCreateGroup.setVisibility(View.VISIBLE);
                            } else {
                                mTvNoGroup.setVisibility(View.VISIBLE);
                                mBtnCreateGroup.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    errCode = 102;
                }
            }
            if (errCode != 0) {
                Toast toast = Toast.makeText(
                        GroupsActivity.this,
                        "获得群列表失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Replaces the whole list with the groups in the reply's "list" array. Every field read with
     * getLong, getInt or getString without a has check is required: a missing or mistyped one
     * throws, stopping the loop, and the groups parsed before it stay in the list. The adapter is
     * notified in every case, including after an exception.
     */
    private void updateGroups(String data) {
        initGroupList();
        try {
            JSONObject json = new JSONObject(data);
            JSONArray groupArray = json.getJSONArray("list");
            int length = groupArray.length();
            for (int i = 0; i < length; i++) {
                GroupInfo group = new GroupInfo();
                JSONObject obj = groupArray.getJSONObject(i);
                group.setId(obj.getLong("groupId"));
                group.setOwnerId(obj.getLong("owner"));
                group.setOwnerNickname(obj.getString("ownerNickname"));
                group.setOwnerHead(obj.getString("ownerHead"));
                group.setManagerId(obj.getLong("manager"));
                group.setManagerNickname(obj.getString("managerNickname"));
                group.setManagerHead(obj.getString("managerHead"));
                group.setGroupName(obj.getString("title"));
                group.setGroupHead(obj.getString("head"));
                group.setMemberCount(obj.getInt("userNum"));
                group.setGroupModeId(obj.getLong("groupModeId"));
                group.setGroupType(obj.getInt("lvl"));
                group.setMaxMemberCount(obj.getInt("maxUserNum"));
                group.setCreateDate(obj.getLong("createDate"));
                group.setExpireDate(obj.getLong("expireDate"));
                // Any value above zero marks the group closed; otherwise the setter is not called.
                int isClosed = obj.getInt("isClose");
                if (isClosed > 0) group.setIsClosed(true);

                // catalog, info and keys are optional and are only read when present.
                if (obj.has("catalog"))
                    group.setCatalogCode(obj.getString("catalog"));
                if (obj.has("info"))
                    group.setDescr(obj.getString("info"));
                if (obj.has("keys"))
                    group.setKeys(obj.getString("keys"));
                mGroupList.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupInfo item = mGroupList.get(position);
        // A closed group opens only for its owner or manager; everyone else gets a toast and stays
        // here.
        if (item.getIsClosed() && myApp.getUserInfo().getUserId() != item.getOwnerId() && myApp.getUserInfo().getUserId() != item.getManagerId()) {
            Toast toast = Toast.makeText(this, "该群组为关闭状态!", Toast.LENGTH_SHORT);
            toast.show();
        }else {
            Bundle bundle = new Bundle();
            bundle.putParcelable("group", item);
            Intent intent = new Intent(this, GroupActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

    }
}

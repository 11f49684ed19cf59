/*
 * Shows one group's shared topics in a pull-to-refresh list and lets the user post or retry
 * topics, delete them, open their attachments, reach the member and settings screens, and leave
 * the group. Every server call runs in an inner AsyncTask. Each one posts a single form field
 * holding JSON text with the session cookie and applies its result on the UI thread to the shared
 * mMissionList and its adapter. Paging is driven by mLastId: each fetch sends it as the start id
 * and then moves it to the last topic received. A topic created on this device moves from status 1
 * to 2 while it is being sent, then to 0 once the server accepts it, or back to 1 on failure. The
 * activity registers with GroupEventManager on create and unregisters on destroy, so group, member
 * and new-topic events keep its copy of the group and the list current.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.qualazo.iteacherphone.CartActivity;
import com.qualazo.iteacherphone.ImageActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.adapter.MissionListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionAttachInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;

import java.io.IOException;
import java.lang.reflect.Field;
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
 * Acts as the event listener for GroupEventManager and as the click and long-click handler of the
 * topic list, so one instance owns both the data and its reactions.
 */
public class GroupActivity extends AppCompatActivity implements OnGroupEventListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Read from the "group" extra in onCreate and then updated in place by group events, so the
	 * screens opened from the menu receive the current values.
	 */
	private GroupInfo groupInfo;
	private BaseApplication myApp;
	private MissionListViewAdapter mAdapter;
    /**
     * Backing list handed to MissionListViewAdapter by reference; every change to it must be
     * followed by notifyDataSetChanged for the list view to show it.
     */
    private List<MissionInfo> mMissionList = new ArrayList<MissionInfo>();
    private PullToRefreshListView mListView;
	/**
	 * Progress frame that loadData shows; each task's onPostExecute hides it again.
	 */
	private RelativeLayout bar;
	private Toolbar toolbar;
	/**
	 * Paging cursor sent as "startid". Zero asks for the newest page and also makes the next
	 * result replace confirmed topics instead of adding to them.
	 */
	private long mLastId = 0;
	/**
	 * Number of topics requested per fetch; it also decides when a short list is scrolled to its
	 * end after loading.
	 */
	private final static int MAX_PAGE_ROWS = 5;

	/**
	 * 视频请求码
	 */
	private final static int REQUEST_CODE_ADD_VIDEO = 1002;

    /**
     * Menu.FIRST is 1, so these ids are 2 to 5 and cannot clash with android.R.id.home, which the
     * same switch handles.
     */
    private final static int MENUITEM_ID_ADD_VIDEO = Menu.FIRST + 1;
	private final static int MENUITEM_ID_MEMBERS = Menu.FIRST + 2;
	private final static int MENUITEM_ID_SETTINGS = Menu.FIRST + 3;
	private final static int MENUITEM_ID_QUIT = Menu.FIRST + 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);

		myApp = (BaseApplication) getApplication();
		// Requires the starting intent to carry a GroupInfo parcelable under "group". Without it
		// the title and every request below have no group to work with.
		groupInfo = getIntent().getExtras().getParcelable("group");
		// Registered here and removed in onDestroy, so group events reach this screen for its
		// whole lifetime.
		GroupEventManager.getManager().registerListener(this);

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(groupInfo.getGroupName());
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Runs before the options menu is built, so the overflow button is already enabled when
		// the toolbar lays out its items.
		getOverflowMenu();

        mListView = findViewById(R.id.listView1);
        mAdapter = new MissionListViewAdapter(this, mMissionList);
        mListView.setAdapter(mAdapter);
        bar = findViewById(R.id.outframe);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Keeps the current mLastId, so the request continues from the last topic already
				// loaded.
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor makes onPostExecute drop every confirmed topic before
				// inserting the fresh page.
				mLastId = 0;	//全部刷新
				loadData();
			}
		});

        // First load runs with mLastId still 0, so the list starts from the newest page.
        loadData();
	}

    public void loadData() {
        // Shown before the fetch starts; GetGroupMissionsAsynTask hides it whatever the outcome.
        bar.setVisibility(View.VISIBLE);

        GetGroupMissionsAsynTask getGroupMissionsAsynTask = new GetGroupMissionsAsynTask();
        getGroupMissionsAsynTask.execute();
    }

	/**
	 * Uses reflection to force the cached ViewConfiguration to report no hardware menu key, which
	 * makes the toolbar show its overflow button. If the private field is absent or inaccessible,
	 * the exception is only printed and the default behaviour stays.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

        MenuItem add = menu.add(Menu.NONE, MENUITEM_ID_ADD_VIDEO, Menu.NONE, "添加群微课");
        // The add action is always shown as a toolbar icon; the members item only when there is
        // room.
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        add.setIcon(R.drawable.add_video);

		MenuItem membersMenu = menu.add(Menu.NONE, MENUITEM_ID_MEMBERS, Menu.NONE, "群成员");
		membersMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		membersMenu.setIcon(R.drawable.group_member);

        MenuItem groupDetail = menu.add(Menu.NONE, MENUITEM_ID_SETTINGS, Menu.NONE, "群设置");
        groupDetail.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		groupDetail.setIcon(R.drawable.settings_white_48);

        MenuItem quitGroup = menu.add(Menu.NONE, MENUITEM_ID_QUIT, Menu.NONE, "退群");
        quitGroup.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case breaks out to the super call, and its return value is what the menu framework
		// receives.
		switch (item.getItemId()) {
			case (MENUITEM_ID_ADD_VIDEO):
                Intent intent = new Intent(this, CartActivity.class);
                Bundle bundle = new Bundle();
                // Only the group id is passed to the cart screen; topics that come back as
                // new-mission events are appended through onGroupNewMission.
                bundle.putLong("groupId", groupInfo.getId());
                intent.putExtras(bundle);
                startActivity(intent);
			break;
            case MENUITEM_ID_SETTINGS:
                //进入群信息
                bundle = new Bundle();
                bundle.putParcelable("group", groupInfo);
                // The "self" flag is always true when the settings screen is opened from here.
                bundle.putBoolean("self", true);
                intent = new Intent(this, GroupInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            break;
            case MENUITEM_ID_QUIT:
                quitGroup();
            break;
            // Delivered because setDisplayHomeAsUpEnabled(true) is set in onCreate; it simply
            // closes this screen.
            case android.R.id.home:
                finish();
            break;
			case MENUITEM_ID_MEMBERS: 
				bundle = new Bundle();
                bundle.putParcelable("group", groupInfo);
                intent = new Intent(this, GroupMemberActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			break;
            default:
            break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GroupEventManager.getManager().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the statistics service can measure time spent on this
		// screen.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //listView中有header，因此需要位置减1
        MissionInfo item = mMissionList.get(position - 1);

        // Only a topic in status 1 (never sent or failed) is resent. Marking it 2 first means a
        // second tap while the request is in flight does nothing.
        if (item.getStatusCode() == 1) {
            item.setStatusCode(2);
            mAdapter.notifyDataSetChanged();

            AddMissionAsynTask addMissionAsynTask = new AddMissionAsynTask();
            addMissionAsynTask.execute(item);
        }
    }

    /**
     * The position is used as an index into mMissionList without the header adjustment, so callers
     * must pass a list index. The topic is removed locally only after the server confirms the
     * deletion.
     */
    public void deleteMission(int position) {
        long id = mMissionList.get(position).getMissionId();
        DelMissionAsynTask delMissionAsynTask = new DelMissionAsynTask();
        delMissionAsynTask.execute(id);
    }

	//退群
	private void quitGroup() {
		// The group manager and the owner are refused with a toast; every other member gets a
		// confirmation dialog first.
		if (myApp.getUserInfo().getUserId() != groupInfo.getManagerId() &&
				myApp.getUserInfo().getUserId() != groupInfo.getOwnerId()) {
			new AlertDialog.Builder(this).setTitle("提醒")
					.setMessage("您确定不再成为本群的成员并且删除您在本群分享的群微课链接吗？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//提交至服务器
							QuitGroupAsynTask quitGroupAsynTask = new QuitGroupAsynTask();
							// The true flag becomes "delvideo": 1, so leaving also asks the server
							// to remove this user's shared links in the group.
							quitGroupAsynTask.execute(true);
						}
					}).setNegativeButton("取消",null).show();
		} else {
			Toast.makeText(this, "亲，群主或管理员是不能退群滴!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGroupInfoChanged(GroupInfo info) {
		// Events for other groups are ignored; matching is by id, and only fields that differ are
		// copied into the held instance.
		if (info.getId() == groupInfo.getId()) {
			//群组信息发生改变了
			//改名称
			if (!groupInfo.getGroupName().equals(info.getGroupName())) {
				toolbar.setTitle(info.getGroupName());
				groupInfo.setGroupName(info.getGroupName());
			}

			// Null-safe copy of the description. For example, held "a" and incoming null takes the
			// second branch and clears it; when both are null nothing changes.
			if (groupInfo.getDescr() != null && info.getDescr() != null) {
				if (!groupInfo.getDescr().equals(info.getDescr())) {
					groupInfo.setDescr(info.getDescr());
				}
			}
			else if (groupInfo.getDescr() != null && info.getDescr() == null) {
				groupInfo.setDescr(info.getDescr());
			}
			else if (groupInfo.getDescr() == null && info.getDescr() != null) {
				groupInfo.setDescr(info.getDescr());
			}

			if(!groupInfo.getGroupHead().equals(info.getGroupHead())) {
				groupInfo.setGroupHead(info.getGroupHead());
			}

			// isClosed is compared with != and so is a primitive value.
			if (groupInfo.getIsClosed() != info.getIsClosed()) {
				groupInfo.setIsClosed(info.getIsClosed());
			}

			if (!groupInfo.getGroupHead().equals(info.getGroupHead())) {
				groupInfo.setGroupHead(info.getGroupHead());
			}

			if (!groupInfo.getCatalogCode().equals(info.getCatalogCode())) {
				groupInfo.setCatalogCode(info.getCatalogCode());
			}
		}
	}

	@Override
	public void onGroupAdd(GroupInfo info) {

	}

	@Override
	public void onGroupMemberAdd(long groupId, GroupMemberInfo member) {
		if (groupId == groupInfo.getId()) {
			// Only the count is adjusted, by one per event; the member list itself is not kept
			// here.
			groupInfo.setMemberCount(groupInfo.getMemberCount() + 1);
		}
	}

	@Override
	public void onGroupMemberDel(long groupId, long userId) {
		if (groupId == groupInfo.getId()) {
			groupInfo.setMemberCount(groupInfo.getMemberCount() - 1);
		}
	}

	@Override
	public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo) {

	}

    @Override
    public void onGroupNewMission(long groupId, MissionInfo item) {
        // A topic for this group is appended at the end, the opposite end from where fetched pages
        // are inserted.
        if (groupId == groupInfo.getId()) {
            //是本群的，在结尾添加
            mMissionList.add(item);

            // Status 1 means the topic was created on this device and still has to be posted;
            // topics shared by others are only displayed.
            if (item.getStatusCode() == 1) {
                //我自己的分享，则先标记为 正在发送
                item.setStatusCode(2);
                mAdapter.notifyDataSetChanged();

                //开始发送
                AddMissionAsynTask addMissionAsynTask = new AddMissionAsynTask();
                addMissionAsynTask.execute(item);
            } else {
                //别人分享，刷新即可
                mAdapter.notifyDataSetChanged();
            }

            // Scrolls to the last row of the underlying list view, including any header, so the
            // new topic is visible.
            mListView.getRefreshableView().smoothScrollToPosition(mListView.getRefreshableView().getCount() - 1);
        }
    }

    /**
     * Attachment type 1 opens the image viewer directly with its URL. Type 3 first fetches the
     * video details from the server, and other types do nothing.
     */
    public void onAttachClick(MissionInfo mission, MissionAttachInfo attach) {
        if (attach.getAttachType() == 1) {
            Intent intent = new Intent(this, ImageActivity.class);
            intent.putExtra("imageUrl", attach.getAttachUrl());
            startActivity(intent);
        } else if (attach.getAttachType() == 3) {
			//点了视频，首先要先读取视频的信息
			long sdbId = attach.getSdbId();
			GetVideoInfoAsynTask getVideoInfoAsynTask = new GetVideoInfoAsynTask();
			// The three ids are passed in the order the task reads them: video id, attachment id,
			// topic id.
			getVideoInfoAsynTask.execute(sdbId, attach.getAttachId(), mission.getMissionId());
        }
    }

    /**
     * 解析返回的JSON值
     */
    private ArrayList<MissionInfo> parseList(JSONArray array) throws Exception {
        // Builds topics in the order the server sent them. A missing key in any entry throws, so
        // the caller discards the whole page and reports a parse failure.
        ArrayList<MissionInfo> list = new ArrayList<>();
        int length = array.length();
        for(int i = 0; i < length; i++) {
            JSONObject obj = array.getJSONObject(i);
            //生成话题对象
			MissionInfo mission = new MissionInfo();
			mission.setMissionId(obj.getLong("topicId"));
			mission.setMissionType(obj.getInt("topicType"));
			mission.setContent(obj.getString("info"));
			mission.setCreateTime(obj.getLong("createDate"));
			mission.setReplyCount(obj.getInt("replyNum"));
			// Sharer data is nested under "user"; topic fields sit at the top level of each entry.
			JSONObject sharer = obj.getJSONObject("user");
			mission.setUserId(sharer.getLong("userid"));
			mission.setNickname(sharer.getString("nickname"));
			mission.setUserHead(sharer.getString("head"));

			// "attrs" must be present even when a topic has no attachments, or getJSONArray
			// throws.
			JSONArray attachArray = obj.getJSONArray("attrs");

			for (int j = 0; j < attachArray.length(); j++) {
				JSONObject aobj = attachArray.getJSONObject(j);
				long attachId = aobj.getLong("attrId");
				long sdbId = aobj.getLong("videoId");
				String thumbUrl = aobj.getString("thumb");
				String attachUrl = aobj.getString("fileUrl");
				int attachType = aobj.getInt("format");

				MissionAttachInfo attach = new MissionAttachInfo();
				attach.setAttachType(attachType);
				attach.setAttachId(attachId);
				attach.setSdbId(sdbId);
				attach.setAttachUrl(attachUrl);
				attach.setThumbUrl(thumbUrl);
				mission.addAttachItem(attach);
			}

            list.add(mission);
        }

        return list;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //已登录
        if (myApp.getIsLoggedin()) {
            //listView中有header，因此需要位置减1
            MissionInfo mission = mMissionList.get(position - 1);

            //群组分享人，或者是群主，可以删除和举报
            if (mission.getUserId() == myApp.getUserInfo().getUserId()) {
                mAdapter.changeSelection(view, position - 1);
            } else if (groupInfo.getOwnerId() == myApp.getUserInfo().getUserId()) {
                //群主
                mAdapter.changeSelection(view, position - 1);
            }
        }

        // Returning true consumes the long press, so onItemClick is not also fired for the same
        // touch.
        return true;
    }

    /**
     * Posts one topic with its attachments. The local item is later found again by creation time,
     * because the server id is not known until the reply arrives.
     */
    class AddMissionAsynTask extends AsyncTask<MissionInfo, Void, Void> {
        private int errCode = 0;
        /**
         * Creation time of the topic being sent, set on every path of doInBackground so
         * onPostExecute can always look the item up.
         */
        private long timestamp;

        @Override
        protected Void doInBackground(MissionInfo... missions) {
            MissionInfo mission = missions[0];

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Five seconds to connect and thirty seconds to wait for data; the same limits are
                // used by every task here.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.teach-portal.example/api/user/addTopic");
                // The server session is carried only by this cookie, taken from the application at
                // request time.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
				json.put("deviceid", myApp.getDeviceId_2());
                json.put("type", mission.getMissionType());
                json.put("groupid", groupInfo.getId());
                json.put("info", mission.getContent());
				JSONArray attachGroup = new JSONArray();

				for (int i = 0; i < mission.getAttachList().size(); i++) {
					MissionAttachInfo attach = mission.getAttachList().get(i);
					JSONObject aobj = new JSONObject();
					aobj.put("format", attach.getAttachType());
					aobj.put("thumb", attach.getThumbUrl());
					aobj.put("fileUrl", attach.getAttachUrl());
					aobj.put("videoid", attach.getSdbId());
					attachGroup.put(aobj);
				}

				json.put("attrs", attachGroup);
                // The whole request is one form field named "addTopic" whose value is the JSON
                // text, URL-encoded as UTF-8.
                pairs.add(new BasicNameValuePair("addTopic", json.toString()));

                httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();

                    JSONObject jsonObj = new JSONObject(strResult);
                    // A 200 reply still carries its own "err" code; only 0 counts as success and
                    // yields the new "topicId".
                    errCode = jsonObj.getInt("err");
                    if (errCode == 0){
                        long missionId = jsonObj.getLong("topicId");
                        mission.setMissionId(missionId);
						Message msg = new Message();
						timestamp = mission.getCreateTime();
                    } else {
						timestamp = mission.getCreateTime();
					}
                } else {
                    // Local error codes: 101 for a non-200 status, 102 for an unparsable reply,
                    // 103 for a network failure. Any non-zero code leads to the same failure
                    // toast.
                    errCode = 101;
					timestamp = mission.getCreateTime();
                }
            } catch (IOException e) {
                errCode = 103;
				timestamp = mission.getCreateTime();
            } catch (JSONException e) {
                errCode = 102;
				timestamp = mission.getCreateTime();
            } finally {
                if (httpclient != null) {
                    // Shuts down the client's connection manager on every path, including after
                    // exceptions.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            bar.setVisibility(View.GONE);
			Toast toast;

			//刷新处理
			if (errCode == 0) {
				//修改原信息
				for (int i = mMissionList.size() - 1; i >= 0; i--) {
					if (mMissionList.get(i).getCreateTime() == timestamp) {
						mMissionList.get(i).setStatusCode(0);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else {
				toast = Toast.makeText(GroupActivity.this, "分享群视频失败了,请检查您的网络连接是否正常!", Toast.LENGTH_SHORT);
				toast.show();
				//按时间找到，并修改
				for (int i = mMissionList.size() - 1; i >= 0; i--) {
					if (mMissionList.get(i).getCreateTime() == timestamp) {
						// Setting status 1 again lets a tap on the item in onItemClick retry the
						// post.
						mMissionList.get(i).setStatusCode(1);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
        }
    }

	/**
	 * Loads the details of one video attachment and then opens the video screen. The attachment
	 * and topic ids are kept only so they can be passed along.
	 */
	class GetVideoInfoAsynTask extends AsyncTask<Long, Void, VideoInfo> {
		private long mAttachId;
		private long mMissionId;

		@Override
		protected VideoInfo doInBackground(Long... params) {
			VideoInfo video = null;
			// Parameters are positional: video id, attachment id, topic id.
			long sdbId = params[0];
			mAttachId = params[1];
			mMissionId = params[2];

			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.teach-portal.example/api/user/getVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				JSONObject json = new JSONObject();
				json.put("videoid", sdbId);

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("getVideo", json.toString()));

				httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);

				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					int nResult = 0;

					// A reply without "err" is treated as success.
					if (jsonObj.has("err")) {
						nResult = jsonObj.getInt("err");
					}

					if (nResult == 0) {
						video = new VideoInfo();
						video.setSdbId(sdbId);
						video.setRemoteUrl(jsonObj.getString("playUrl"));
						video.setIsUpload(true);
						video.setTitle(jsonObj.getString("title"));
						video.setDescription(jsonObj.getString("descr"));
						video.setLikeCount(jsonObj.getInt("likes"));
						video.setPlayCount(jsonObj.getInt("views"));

						// These keys are optional; the required ones read with get throw when
						// absent, and the task then returns no video.
						if (jsonObj.has("shares")) {
							video.setShareCount(jsonObj.getInt("shares"));
						}

						if (jsonObj.has("commentNum")) {
							video.setCommentCount(jsonObj.getInt("commentNum"));
						}

						if (jsonObj.has("catalog")) {
							video.setCatalogCode(jsonObj.getString("catalog"));
						}

						video.setUserId(jsonObj.getLong("userid"));
						String dateString = jsonObj.getString("createDate");
						// createDate arrives as text in "yyyy-MM-dd HH:mm" and is stored as epoch
						// milliseconds.
						video.setCreateTime(FormatUtils.stringToDate(dateString, "yyyy-MM-dd HH:mm").getTime());
						video.setDuration(jsonObj.getLong("duration"));
						video.setFilesize(jsonObj.getLong("filesize"));

						if (jsonObj.has("limits")) {
							// Any non-zero "limits" marks the video as private.
							video.setIsPrivate((jsonObj.getInt("limits") != 0));
						}

						video.setThumbUrl(jsonObj.getString("thumbUrl"));
						if(jsonObj.has("bigThumbUrl")) {
							video.setBigThumbUrl(jsonObj.getString("bigThumbUrl"));
						}

						//视频发表人信息
						video.setUserHead(jsonObj.getString("head"));
						video.setNickname(jsonObj.getString("nickname"));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();	//网络连接错误默认为无网络
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			// Null on any failure: network, parse, non-200 or non-zero "err". onPostExecute shows
			// one message for all of them.
			return video;
		}

		@Override
		protected void onPostExecute(VideoInfo video) {
			bar.setVisibility(View.GONE);
			if (video != null) {
				//打开VideoDetailActivity，用以传递参数
				Intent i = new Intent(GroupActivity.this, VideoDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("videoInfo", video);
				bundle.putLong("attachId", mAttachId);
				bundle.putLong("missionId", mMissionId);
				i.putExtras(bundle);
				startActivity(i);
			} else {
				Toast logToast = Toast.makeText(GroupActivity.this, "读取微课信息失败，网络未连接或该视频已被作者删除!", Toast.LENGTH_SHORT);
				logToast.show();
			}
		}
	}

    /**
     * 获取本页话题的异步线程
     */
    class GetGroupMissionsAsynTask extends AsyncTask<Void, Void, String> {
        /**
         * Stays 0 on success. 101 or 103 is set in the background, and 102 on the UI thread if the
         * reply cannot be parsed.
         */
        private int errCode = 0;

        @Override
        protected String doInBackground(Void... params) {
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.teach-portal.example/api/user/getTopicList");
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                JSONObject json = new JSONObject();
                json.put("groupid", groupInfo.getId());
				// Type -1 is sent for every fetch, together with the paging cursor and page size.
				json.put("type", -1);
				json.put("startid", mLastId);
                json.put("rows", MAX_PAGE_ROWS);
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("getTopicList",json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    // Only the raw text is returned; parsing and list changes happen in
                    // onPostExecute on the UI thread.
                    return strResult.trim();
                } else {
                    errCode = 101;
                }
            } catch (Exception e) {
                // Any exception, not only network errors, is reported as 103.
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);

            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
					// "count" must be present in the reply, or the whole page is treated as a
					// parse failure.
					int totalCount = jsonObj.getInt("count");
                    JSONArray array = jsonObj.getJSONArray("list");
                    ArrayList<MissionInfo> list = parseList(array);
					MissionInfo mission = null;

					if (mLastId == 0) {		//全部刷新：本机尚未发出（发送中、发送失败）的分享留在列表里
						// Iterates backwards so each removal does not shift entries that have not
						// been checked yet.
						for (int i = mMissionList.size() - 1; i >= 0; i--) {
							if (mMissionList.get(i).getStatusCode() == 0) {
								mMissionList.remove(i);
							}
						}
					}

                    // Each topic is inserted at index 0, which reverses the page. For example, a
                    // reply of ids 30, 29, 28 ends up ordered 28, 29, 30 ahead of the existing
                    // rows.
                    for (int i = 0; i < list.size(); i++) {
                        mission = list.get(i);
                        mMissionList.add(0, mission);
                    }

					if (mission != null) {
						// The cursor becomes the id of the last topic in the reply, 28 in the
						// example above. An empty page leaves it unchanged.
						mLastId = mission.getMissionId();
					}

                    mListView.onRefreshComplete();
                    mAdapter.notifyDataSetChanged();
					// An empty list after a refresh only shows a hint; a list no longer than one
					// page is scrolled to its last row.
					if (mMissionList.size() == 0) {
						Toast.makeText(GroupActivity.this,"本群还没有任何话题哦，群友们要加油了!", Toast.LENGTH_SHORT).show();
					} else if (mMissionList.size() <= MAX_PAGE_ROWS) {
						mListView.getRefreshableView().smoothScrollToPosition(mListView.getRefreshableView().getCount() - 1);
					}
                } catch (Exception e) {
                    errCode = 102;
                }
            }

            // Covers both failures from doInBackground and parse errors from the block above. The
            // refresh indicator is still cleared so the pull gesture can be used again.
            if (errCode != 0) {
                Toast toast = Toast.makeText(GroupActivity.this, "从网络获得数据失败!", Toast.LENGTH_SHORT);
                toast.show();
                mListView.onRefreshComplete();
                mAdapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * 异步删除群话题按钮
	 */
	class DelMissionAsynTask extends AsyncTask<Long, Void, Void> {
		/**
		 * Holds the server "err" value or one of the local codes 101, 102, 103. Only 0, 1 and 2
		 * produce any feedback.
		 */
		private int errCode = 0;
		private long topicId = 0;

		@Override
		protected Void doInBackground(Long... params) {
			// The topic id is stored in the task so onPostExecute can find the row to remove after
			// the server replies.
			topicId = params[0];

			DefaultHttpClient httpclient = null;
			try {
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.teach-portal.example/api/user/delTopic");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				JSONObject json = new JSONObject();
				json.put("topicid", topicId);

				pairs.add(new BasicNameValuePair("delTopic", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					String strResult = EntityUtils.toString(response.getEntity());
					strResult = strResult.trim();
					JSONObject jsonObj = new JSONObject(strResult);
					errCode = jsonObj.getInt("err");
				} else {
					errCode = 101;
				}
			} catch (IOException e) {
				errCode = 103;
			} catch (JSONException e) {
				errCode = 102;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			bar.setVisibility(View.GONE);
			switch (errCode) {
				case 0:
					// An id of 0 skips the lookup; otherwise the first row with that id is removed
					// and the loop stops.
					if (topicId != 0) {
						//从列表中移除已删除的话题
						for (int i = 0; i < mMissionList.size(); i++) {
							if (mMissionList.get(i).getMissionId() == topicId) {
								mMissionList.remove(i);
								mAdapter.notifyDataSetChanged();
								Toast.makeText(GroupActivity.this, "该项成功删除!", Toast.LENGTH_SHORT).show();
								break;
							}
						}
					}
				break;
				// A server code of 1 asks the user to log in, and 2 reports missing permission;
				// every other failure is silent.
				case 1:
					Toast.makeText(GroupActivity.this, "请先登录!", Toast.LENGTH_SHORT).show();
				break;
				case 2:
					Toast.makeText(GroupActivity.this, "权限不足!", Toast.LENGTH_SHORT).show();
				break;
				default:
				break;
			}
		}
	}

    /**
     * Removes the current user from the group on the server. On success it broadcasts the change
     * and closes the screen.
     */
    class QuitGroupAsynTask extends AsyncTask<Boolean, Void, Void> {
        private int errCode = 0;

        @Override
        protected Void doInBackground(Boolean... params) {
            // The Boolean parameter becomes 0 or 1 for the "delvideo" field.
            int toDelMyGroupVideos = 0;

            if (params[0]) {
                toDelMyGroupVideos = 1;
            }

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.teach-portal.example/api/user/groupUser");
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                // Type 0 with a one-element "userid" array asks the server to remove just this
                // user.
                json.put("type", 0);
                json.put("groupid", groupInfo.getId());

                JSONArray array = new JSONArray();
                array.put(myApp.getUserInfo().getUserId());

                json.put("userid", array);
                json.put("delvideo", toDelMyGroupVideos);
                pairs.add(new BasicNameValuePair("groupUser",json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                int code = response.getStatusLine().getStatusCode();
                if (code == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();

                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");
                } else {
                    errCode = 101;
                }
            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            bar.setVisibility(View.GONE);
            Toast toast;

            if (errCode == 0) {
                //修改原信息
                GroupEventManager.getManager().groupMemberDeleted(groupInfo.getId(), myApp.getUserInfo().getUserId());

                new AlertDialog.Builder(GroupActivity.this).setTitle("提醒")
                        .setMessage("退群操作成功, 您将不再是本群的成员。")
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // RESULT_OK is set before finishing, so a caller that started this
                                // screen for a result can tell the user left.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();
            } else {
                toast = Toast.makeText(GroupActivity.this, "退群操作失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}

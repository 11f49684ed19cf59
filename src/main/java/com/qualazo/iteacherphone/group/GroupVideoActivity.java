/*
 * Shows one video shared into a group, with its creator, sharer, counters and latest comment, and
 * lets the user play, like, comment on or browse comments for it. onCreate fills every view from
 * the launching intent's extras and registers for group events. onStart then fetches the latest
 * comment in the background, and parseLastComment and displayLastComment share the mLastComment
 * field to move that result into the comment panel. Three AsyncTask subclasses each post a JSON
 * payload as one form field with the session cookie and report the outcome through toasts. Posting
 * a comment or receiving a matching group event both raise mCommentCount and redraw the panel, and
 * menu items reuse the same click methods.
 */
package com.qualazo.iteacherphone.group;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.interfaces.OnGroupEventListener;
import com.qualazo.iteacherphone.manager.GroupEventManager;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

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

/**
 * Implements OnGroupEventListener so the group event manager can push new comments for this share;
 * all other group callbacks are left empty.
 */
public class GroupVideoActivity extends AppCompatActivity implements OnGroupEventListener {

    /**
     * Keys every comment request and filters incoming comment events; liking uses the video's own
     * sdb id instead.
     */
    private long        mGroupVideoId;
    /**
     * Starts from the count passed in the intent and rises by one for each comment posted here or
     * announced by a matching group event; it is handed on to CommentsActivity.
     */
    private int         mCommentCount = 0;
    private VideoInfo   mVideoInfo;
    private UserInfo    mCreator;
    private GroupMemberInfo mSharer;
    private BaseApplication myApp;
    private Toolbar toolbar;
    private TextView    tvCommentCount;
    private View mNoCommentView;
    private View mLastCommentView;
    private ImageView   mIvCommentorHead;
    private TextView    mTvCommentorNickname;
    private TextView    mTvCommentTime;
    private TextView    mTvCommentContent;
    private ImageView   mIvThumb;
    /**
     * Latest comment known for this share, or null when none has been loaded. parseLastComment
     * writes it on the background thread of GetLastCommentAsynTask and the UI thread reads it, so
     * volatile makes that write visible; displayLastComment chooses which panel to show from
     * whether it is null.
     */
    private volatile CommentInfo mLastComment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_video);

        myApp = (BaseApplication) getApplication();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("群视频");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // All of these extras must be present, because the views below dereference mVideoInfo,
        // mCreator and mSharer directly.
        Bundle bundle = getIntent().getExtras();
        mGroupVideoId = bundle.getLong("groupVideoId");
        mCommentCount = bundle.getInt("commentCount");
        String shareComment = bundle.getString("shareComment");
        long timestamp = bundle.getLong("shareTime");
        String shareTime = "分享时间：" + FormatUtils.timestampToString(timestamp, "yyyy-MM-dd HH:mm");
        mVideoInfo = bundle.getParcelable("videoInfo");
        mCreator = bundle.getParcelable("creator");
        mSharer = bundle.getParcelable("sharer");

        mNoCommentView = findViewById(R.id.vNoComment);
        mLastCommentView = findViewById(R.id.vLastComment);
        tvCommentCount = findViewById(R.id.tvCommentCount);
        // Shown at once from the extras; later increments rewrite this same view.
        tvCommentCount.setText(String.valueOf(mCommentCount));

        TextView tvShareComment = findViewById(R.id.tvShareComment);
        tvShareComment.setText("推荐语：" + shareComment);
        TextView tvShareTime = findViewById(R.id.tvShareTime);
        tvShareTime.setText(String.valueOf(shareTime));
        TextView tvVideoName = findViewById(R.id.tvVideoName);
        tvVideoName.setText(mVideoInfo.getTitle());
        TextView tvVideoDescr = findViewById(R.id.tvVideoDescr);
        tvVideoDescr.setText(mVideoInfo.getDescription());
        TextView tvCreator = findViewById(R.id.tvCreator);
        tvCreator.setText("作者：" + mCreator.getNickname());
        TextView tvLikeCount = findViewById(R.id.tvLikeCount);
        tvLikeCount.setText(String.valueOf(mVideoInfo.getLikeCount()));
        TextView tvPlayCount = findViewById(R.id.tvPlayCount);
        tvPlayCount.setText(String.valueOf(mVideoInfo.getPlayCount()));
        TextView tvShareCount = findViewById(R.id.tvShareCount);
        tvShareCount.setText(String.valueOf(mVideoInfo.getShareCount()));
        TextView tvDuration = findViewById(R.id.tvDuration);
        String duration = FormatUtils.formatTimeDuration(mVideoInfo.getDuration());
        tvDuration.setText(duration);
        TextView tvCreatorDescr = findViewById(R.id.tvCreatorDescr);
        tvCreatorDescr.setText(mCreator.getDescr());
        // timestamp is reused for the video's creation time once the share time has been
        // formatted, with the same minute-precision pattern.
        timestamp = mVideoInfo.getCreateTime();
        String createTime = FormatUtils.timestampToString(timestamp,"yyyy-MM-dd HH:mm");
        TextView tvCreateTime = findViewById(R.id.tvCreateTime);
        tvCreateTime.setText(createTime);
        TextView tvSharer = findViewById(R.id.tvSharer);
        tvSharer.setText(mSharer.getNickame());
        final ImageView ivCreatorHead = findViewById(R.id.ivCreatorHead);
        final ImageView ivSharerHead = findViewById(R.id.ivSharerHead);
        // Options for user heads: a default head stands in while loading, for an empty URI and on
        // failure. Bitmaps are cached in memory only, drawn with 5 px rounded corners and decoded
        // as RGB_565, which takes 2 bytes per pixel instead of 4, so a 100 x 100 head needs 20,000
        // bytes rather than 40,000.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_head)   //加载开始显示的图片
                .showImageForEmptyUri(R.drawable.default_user_head)
                .showImageOnFail(R.drawable.default_user_head) //加载图片出现问题，会显示该图片
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        TabsActivity.imageLoader.displayImage(mCreator.getHead(), ivCreatorHead, options);
        TabsActivity.imageLoader.displayImage(mSharer.getHead(), ivSharerHead, options);

        // Tapping a head opens that user's profile with type 0 and the user id, unless it is the
        // logged-in user, who gets a toast instead.
        ivCreatorHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myApp.getUserInfo().getUserId() == mCreator.getUserId()) {
                    Toast toast = Toast.makeText(GroupVideoActivity.this,"亲，那是你自己哦!",Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                bundle.putLong("userId", mCreator.getUserId());
                Intent intent = new Intent(GroupVideoActivity.this, UserInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        ivSharerHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sharer is matched through getId while the creator above is matched through
                // getUserId, following their different bean types.
                if (myApp.getUserInfo().getUserId() == mSharer.getId()) {
                    Toast toast = Toast.makeText(GroupVideoActivity.this,"亲，那是你自己哦!",Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                bundle.putLong("userId", mSharer.getId());
                Intent intent = new Intent(GroupVideoActivity.this, UserInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // These comment-panel views are kept in fields because displayLastComment fills them
        // later, after the fetch in onStart or after a new comment.
        mIvCommentorHead = findViewById(R.id.ivMemberHead);
        mTvCommentorNickname = findViewById(R.id.tvMemberNickname);
        mTvCommentTime = findViewById(R.id.tvCommentTime);
        mTvCommentContent = findViewById(R.id.tvCommentContent);

        mIvThumb = findViewById(R.id.ivThumb);

        // Thumbnail options differ from the head options only in caching to disk as well as
        // memory.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_user_head)   //加载开始显示的图片
                .showImageForEmptyUri(R.drawable.default_user_head)
                .showImageOnFail(R.drawable.default_user_head) //加载图片出现问题，会显示该图片
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        TabsActivity.imageLoader.displayImage(mVideoInfo.getThumbUrl(), mIvThumb, options);

        // Registered last, after every view field is assigned, since onGroupVideoCommentAdd writes
        // to tvCommentCount and the comment panel.
        GroupEventManager.getManager().registerListener(this);
    }

    /**
     * Hands the whole parcelable VideoInfo to the player; no request is made here.
     */
    public void clickPlay(View v) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("videoInfo", mVideoInfo);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reuses the nickname dialog layout, relabelling its text field as the comment body.
     * Submitting starts a CommentGroupVideoAsynTask with the text exactly as typed, empty text
     * included; cancelling does nothing.
     */
    public void clickComment(View v) {
        final View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
        final EditText etContent = dv.findViewById(R.id.etNickname);
        etContent.setHint("正文");
        new AlertDialog.Builder(this)
                .setTitle("请输入您的评论")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(dv)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String contentText = etContent.getText().toString();

                        CommentGroupVideoAsynTask commentGroupVideoAsynTask = new CommentGroupVideoAsynTask();
                        commentGroupVideoAsynTask.execute(contentText);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Passes the current count, so comments added on this screen are already included in the list
     * screen's starting count.
     */
    public void clickViewComments(View v) {
        Bundle bundle = new Bundle();
        bundle.putLong("groupVideoId", mGroupVideoId);
        bundle.putInt("commentCount", mCommentCount);
        Intent intent = new Intent(this, CommentsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Logged-out users are sent to the login screen. When logged in, a like is sent only if the
     * video has a nonzero sdb id; with id 0 the tap has no visible effect.
     */
    public void clickLike(View v) {
        if (myApp.getIsLoggedin()) {
            if (mVideoInfo.getSdbId() != 0) {
                LikeAsynTask likeTask = new LikeAsynTask();
                likeTask.execute(mVideoInfo.getSdbId());
            }
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 菜单、返回键响应
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids are Menu.FIRST plus 0, 1 and 2; onOptionsItemSelected relies on these exact ids
        // to map them to like, comment and view comments.
        MenuItem mnuLike = menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, "点赞");
        mnuLike.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuLike.setIcon(R.drawable.likeit);

        MenuItem add = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "评论");
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        add.setIcon(R.drawable.add_comment_small);

        MenuItem comments = menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, "查看评论");
        comments.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        comments.setIcon(R.drawable.comments);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case calls the matching click handler with a null view, which those handlers never
        // read. The up arrow closes the screen. Every item, handled or not, is still passed on to
        // the superclass.
        switch (item.getItemId()) {
            case Menu.FIRST:
                clickLike(null);
                break;
            case Menu.FIRST + 1:
                clickComment(null);
                break;
            case Menu.FIRST + 2:
                clickViewComments(null);
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onGroupNewMission(long groupId, MissionInfo item) {
    }

    @Override
    public void onGroupInfoChanged(GroupInfo item) {
    }

    @Override
    public void onGroupAdd(GroupInfo item) {
    }

    @Override
    public void onGroupMemberAdd(long groupId, GroupMemberInfo member) {
    }

    @Override
    public void onGroupMemberDel(long groupId, long userId) {

    }

    public void onNotifyCountChanged(int count) {
    }

    @Override
    public void onGroupVideoCommentAdd(long groupVideoId, CommentInfo commentInfo) {
        // Events for other shares are ignored. For a match, the pushed comment replaces
        // mLastComment, the count rises by one (say 4 to 5) and the panel is redrawn.
        if (groupVideoId == mGroupVideoId) {
            mLastComment = commentInfo;
            mCommentCount++;
            tvCommentCount.setText(String.valueOf(mCommentCount));
            displayLastComment();
        }
    }

    /**
     * Shows the comment panel and hides the placeholder when mLastComment is set, otherwise the
     * reverse; both use INVISIBLE, so the hidden view still keeps its layout space.
     */
    private void displayLastComment() {
        if (mLastComment != null) {
            mNoCommentView.setVisibility(View.INVISIBLE);
            mLastCommentView.setVisibility(View.VISIBLE);
            mTvCommentorNickname.setText(mLastComment.getNickname());
            mTvCommentTime.setText(FormatUtils.timestampToString(mLastComment.getCreateDate(), "yyyy-MM-dd HH:mm"));
            mTvCommentContent.setText(mLastComment.getContent());
            // Same head options as in onCreate, rebuilt on each call.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.default_user_head)   //加载开始显示的图片
                    .showImageForEmptyUri(R.drawable.default_user_head)
                    .showImageOnFail(R.drawable.default_user_head) //加载图片出现问题，会显示该图片
                    .cacheInMemory(true)
                    .cacheOnDisc(false)
                    .displayer(new RoundedBitmapDisplayer(5))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            TabsActivity.imageLoader.displayImage(mLastComment.getHead(), mIvCommentorHead, options);
        } else {
            mLastCommentView.setVisibility(View.INVISIBLE);
            mNoCommentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects the getList reply to hold a list array and reads only its first element, the one row
     * requested. An empty list leaves mLastComment as it was, so a comment set earlier stays
     * shown. Any missing field or type error is caught and printed, so the task still reports
     * success and draws whatever mLastComment holds.
     */
    private void parseLastComment(JSONObject json) {
        try {
            JSONArray commentArray = json.getJSONArray("list");
            int length = commentArray.length();
            JSONObject obj;
            if (length > 0) {
                obj = commentArray.getJSONObject(0);
                // The comment is built completely before being assigned, so a parse failure
                // partway through leaves mLastComment unchanged.
                CommentInfo comment = new CommentInfo();
                comment.setCommentId(obj.getLong("commentid"));
                comment.setContent(obj.getString("content"));
                comment.setCreateDate(obj.getLong("createdate"));
                comment.setHead(obj.getString("head"));
                comment.setNickname(obj.getString("nickname"));
                comment.setUserId(obj.getLong("userid"));
                mLastComment = comment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a new comment for this share. doInBackground returns the raw reply text only on HTTP
     * 200 with err 0 and null otherwise, and onPostExecute treats a non-null result as success.
     */
    class CommentGroupVideoAsynTask extends AsyncTask<String, Void, String> {
        /**
         * Stays 0 unless something fails: 101 for a non-200 status, 102 for unparsable JSON, 103
         * for an I/O error, or the server's own err value.
         */
        private int errCode = 0;

        @Override
        protected String doInBackground(String... args) {
            String contentText = args[0];

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // 5 seconds to connect, then up to 30 seconds waiting for data; a timeout surfaces
                // as an IOException and ends as code 103.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);	//设置连接超时
                HttpConnectionParams.setSoTimeout(parms, 30000);		//设置请求超时
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.videoserver.example/api/user/groupVideo");
                // The server session travels in the JSESSIONID cookie, taken from the application
                // object on each request.
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());

                //把json字符串变成键值对
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The payload is a JSON object with type 2, the share id and the text, sent as the
                // single form field groupVideo; for share 42 and text hi the field holds the
                // URL-encoded form of {"type":2,"groupvideoid":42,"content":"hi"}, with key order
                // left to JSONObject.
                JSONObject json = new JSONObject();
                json.put("type", 2);
                json.put("groupvideoid", mGroupVideoId);
                json.put("content", contentText);
                params.add(new BasicNameValuePair("groupVideo", json.toString()));

                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                //使用execute方法发送HTTP Post请求，并返回HttpResponse对象
                HttpResponse response = httpclient.execute(httppost);
                // A 200 reply still fails unless its err field is 0; err is copied into errCode
                // either way.
                if (response.getStatusLine().getStatusCode() == 200){//200代表执行成功
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    json = new JSONObject(strResult);
                    errCode = json.getInt("err");
                    if (errCode == 0) {
                        return strResult;
                    }
                } else {
                    errCode = 101;
                }
            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                // Shuts the connection manager down on every exit, including the early return of
                // the reply text.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the reply's top-level fields fill mLastComment, reusing the existing
            // object when there is one; then the count rises by one and the panel is redrawn. A
            // reply missing any of these fields is caught here and only sets errCode.
            if (result != null) {
                Toast toast = Toast.makeText(GroupVideoActivity.this,"发布评论成功!",Toast.LENGTH_SHORT);
                toast.show();

                try {
                    JSONObject commentObj = new JSONObject(result);
                    if (mLastComment == null) {
                        mLastComment = new CommentInfo();
                    }
                    mLastComment.setCommentId(commentObj.getLong("commentid"));
                    mLastComment.setContent(commentObj.getString("content"));
                    mLastComment.setCreateDate(commentObj.getLong("createdate"));
                    mLastComment.setHead(commentObj.getString("head"));
                    mLastComment.setNickname(commentObj.getString("nickname"));
                    mLastComment.setUserId(commentObj.getLong("userid"));
                    mCommentCount++;
                    tvCommentCount.setText(String.valueOf(mCommentCount));
                    displayLastComment();
                } catch (Exception e) {
                    errCode = 102;
                }
            }

            // null covers every failure from doInBackground: bad status, nonzero err, I/O or JSON
            // errors.
            if (result == null) {
                Toast toast = Toast.makeText(GroupVideoActivity.this,"发布评论失败!",Toast.LENGTH_SHORT);
                toast.show();
            }


        }
    }

    /**
     * Fetches the single latest comment for this share and parses it on the background thread,
     * leaving onPostExecute to draw it or to toast a failure based on errCode.
     */
    class GetLastCommentAsynTask extends AsyncTask<Void, Void, Void> {
        private int errCode = 0;

        @Override
        protected Void doInBackground(Void... args) {
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);	//设置连接超时
                HttpConnectionParams.setSoTimeout(parms, 30000);		//设置请求超时
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.videoserver.example/api/user/getList");
                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());
                JSONObject json = new JSONObject();
                // type 6 with startid 0 and rows 1 asks getList for one row from the start, which
                // parseLastComment takes as the comment to show.
                json.put("type", 6);
                json.put("groupvideoid", mGroupVideoId);
                json.put("startid", 0);
                json.put("rows", 1);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("getList", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                //使用execute方法发送HTTP Post请求，并返回HttpResponse对象
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {//200代表执行成功
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");
                    if (errCode == 0) {
                        parseLastComment(jsonObj);
                    }
                } else {
                    errCode = 101;
                }
            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Any nonzero code, from the server or from the catches, shows the failure toast; a
            // success with an empty list and no earlier comment shows the placeholder.
            if (errCode == 0) {
                displayLastComment();
            } else {
                Toast toast = Toast.makeText(GroupVideoActivity.this,"获得评论失败!",Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs the fetch on every start, so coming back from the comments screen or the player
        // reloads the panel.
        GetLastCommentAsynTask getLastCommentsAsynTask = new GetLastCommentAsynTask();
        getLastCommentsAsynTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the listener registration made in onCreate.
        GroupEventManager.getManager().removeListener(this);
        super.onDestroy();
    }

    private boolean isOnForeground() {
        // Compares the class name of the top activity in the most recent task with this class; it
        // returns false when no task is reported or another activity is on top.
        ActivityManager activeManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activeManager.getRunningTasks(1);
        if(tasksInfo.size() > 0) {
            String className = GroupVideoActivity.class.getName();
            String topClassName = tasksInfo.get(0).topActivity.getClassName();
            if(topClassName.equals(className)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reads the orientation still held by the current resources and compares it with the new
        // one only to log a switch between landscape and portrait; the keyboard checks have empty
        // branches, so nothing else changes.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                Log.d("GRoupVideoActivity", "横屏转竖屏");
            }
        }else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                Log.d("GRoupVideoActivity", "竖屏转横屏");
            }
        }
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
        } else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
        }
    }

    /**
     * Sends a like for the video's sdb id and maps the server's err code to a toast.
     */
    class LikeAsynTask extends AsyncTask<Long, Void, Void> {
        private int errCode = 0;

        @Override
        protected Void doInBackground(Long... args) {
            Long videoId = args[0];

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);	//设置连接超时
                HttpConnectionParams.setSoTimeout(parms, 30000);		//设置请求超时
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.videoserver.example/api/user/followAndLike");

                httppost.setHeader("Cookie", "JSESSIONID="+myApp.getSessionId());

                JSONObject json = new JSONObject();
                // type 1 with the id is sent as the form field followAndLike; for sdb id 7 the
                // field value is a JSON object with type 1 and id 7.
                json.put("type", 1);
                json.put("id", videoId);

                //把json字符串变成键值对
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("followAndLike", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                //使用execute方法发送HTTP Post请求，并返回HttpResponse对象
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200){//200代表执行成功
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    json = new JSONObject(strResult);
                    // Any 200 reply is parsed only for its err value, which is copied into
                    // errCode; the reply text is not kept.
                    errCode = json.getInt("err");
                } else {
                    errCode = 101;
                }
            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Server codes 1, 2 and 3 get their own messages (not logged in, object missing, own
            // work); every other code, including the local 101 to 103, falls through to the
            // generic busy-network message.
            if (errCode == 0) {
                Toast.makeText(GroupVideoActivity.this, "点赞成功!", Toast.LENGTH_LONG).show();
            } else {
                switch (errCode) {
                    case 1:
                        Toast.makeText(GroupVideoActivity.this, "您尚未登录，请登录后重试!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(GroupVideoActivity.this, "对象（视频、用户）不存在!", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(GroupVideoActivity.this, "您自己的作品，就不要王婆卖瓜了吧! :)", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(GroupVideoActivity.this, "点赞失败，可能网络繁忙，请稍候重试!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}

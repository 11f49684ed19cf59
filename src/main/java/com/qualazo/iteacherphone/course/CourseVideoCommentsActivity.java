/*
 * Shows the comments on one course video as a paged, pull-to-refresh list and lets a logged-in
 * user post a new comment. onCreate reads the course and video from the intent extras, binds the
 * shared mCommentList to the list adapter and starts the first page load. GetCommentsAsynTask
 * sends the video id, the cursor mLastCommentId and a page size to the server; its result goes
 * through updateList, which either replaces or extends the list. CommentVideoAsynTask posts the
 * typed text and puts the returned comment at the head of the list. mLastCommentId and
 * mCommentCount are shared by the refresh listener, updateList and both tasks, and resetting the
 * cursor to 0 before loadData is what turns a load into a full refresh.
 */
package com.qualazo.iteacherphone.course;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.VideoCommentListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseVideoCommentsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private Toolbar toolbar;

    private final static int MENUITEM_COMMENT = Menu.FIRST + 1;
    /**
     * Progress overlay made visible before each request and hidden at the start of each task's
     * onPostExecute.
     */
    private RelativeLayout bar;
    private EditText etComment;
    private ImageView ivAddComment;
    private View mNoCommentView;
    private BaseApplication myApp;

    /**
     * Handed to the adapter in onCreate; every change made to it in this class is followed by
     * notifyDataSetChanged so the list redraws.
     */
    private List<CommentInfo> mCommentList;
    private VideoCommentListViewAdapter mCommentAdapter;
    private PullToRefreshListView mListView;
    /**
     * Sent as "rows", the number of comments asked for per request.
     */
    private final static int MAX_COMMENT_COUNT_PER_PAGE = 10;
    /**
     * Total number of comments reported by the server's "count"; pull-up loads another page only
     * while fewer than this are held, and a successful post adds one to it.
     */
    private int mCommentCount = 0;
    /**
     * Cursor sent as "startid": the id of the last comment appended by updateList. A value of 0
     * makes updateList clear the list first, so a load with 0 starts over; for example, if a page
     * ends with commentid 41, the next request sends startid 41.
     */
    private long mLastCommentId = 0;
    private ImageView mIvThumb;
    private VideoInfo mVideoInfo;
    private CourseInfo mCourseInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video_comments);
        myApp = (BaseApplication) getApplication();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("微课信息");
        setSupportActionBar(toolbar);
        // The back arrow raises android.R.id.home, which onOptionsItemSelected turns into
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //左上角添加返回图标
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        bar = findViewById(R.id.outframe);

        mCommentList = new ArrayList<>();

        // The intent must carry "course" and "videoInfo" parcelables; getExtras returns null when
        // there are no extras, and the tasks later need mVideoInfo for the "videoid" field.
        Bundle extras = getIntent().getExtras();
        mCourseInfo = (CourseInfo) extras.getParcelable("course");
        mVideoInfo = (VideoInfo) extras.getParcelable("videoInfo");
        mNoCommentView = findViewById(R.id.vNoComment);

        mListView = findViewById(R.id.lvComments);
        mListView.setOnItemClickListener(this);
        mCommentAdapter = new VideoCommentListViewAdapter(this, mCommentList);
        mListView.setAdapter(mCommentAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets the cursor so updateList clears the list and the first page is
                // fetched again.
                mLastCommentId = 0;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Example: with 10 comments held and a count of 23 another page is requested; with
                // 23 of 23 nothing is loaded and the spinner is simply stopped.
                if (mCommentList.size() < mCommentCount) {
                    loadData();
                } else {
                    mListView.onRefreshComplete();
                }
            }
        });

        etComment = findViewById(R.id.etComment);
        ivAddComment = findViewById(R.id.ivAddComment);
        ivAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on both paths, before the login check.
                hideSoftInput();
                // A user who is not logged in is sent to LoginActivity and the typed text stays in
                // the field.
                if (myApp.getIsLoggedin()) {
                    clickComment(v);
                } else {
                    Intent intent = new Intent(CourseVideoCommentsActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Initial load runs with mLastCommentId still 0, so it fetches the first page.
        loadData();
    }

    /**
     * Any Throwable from getting the input method service or hiding the keyboard is only printed,
     * so a failure here never stops the click handler.
     */
    private void hideSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once.
     */
    public void loadData() {
        bar.setVisibility(View.VISIBLE);
        GetCommentsAsynTask getCommentsAsynTask = new GetCommentsAsynTask();
        getCommentsAsynTask.execute();
    }

    /**
     * Only an empty field is rejected; text made of spaces is not equal to "" and is posted.
     */
    public void clickComment(View view) {
        if (etComment.getText() == null || etComment.getText().toString().equals("")) {
            Toast toast = Toast.makeText(this, "评论不能为空!", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        String contentText = etComment.getText().toString();
        // The field is cleared before the request is sent, so the text is carried only by the task
        // parameter.
        etComment.setText("");
        //调发表评论的接口
        bar.setVisibility(View.VISIBLE);
        CommentVideoAsynTask commentVideoAsynTask = new CommentVideoAsynTask();
        commentVideoAsynTask.execute(contentText);
    }

    /**
     * No items are added; returning true still lets the options menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // After finish() the item still falls through to the superclass handler.
            case android.R.id.home:
                // *** android.R.id.home is the ID that the system provides for the Home button of title bar ***
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Parses a body of the form {"count":n,"list":[...]} and returns n. Each entry must hold all
     * six keys read below, or a JSONException leaves the entries already added in the list and
     * propagates to onPostExecute. The cursor is moved on every entry so it ends at the last one;
     * an empty "list" leaves it unchanged.
     */
    private int updateList(String jsonData) throws Exception {
        // Cleared only on a fresh load; a nonzero cursor means this page is appended after the
        // existing comments.
        if (mLastCommentId == 0) {
            mCommentList.clear();
        }
        JSONObject jsonobj = new JSONObject(jsonData);
        int totallength = jsonobj.getInt("count");
        JSONArray jsonArray = jsonobj.getJSONArray("list");
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject entry = jsonArray.getJSONObject(i);
            CommentInfo commentInfo = new CommentInfo();
            commentInfo.setCommentId(entry.getLong("commentid"));
            commentInfo.setContent(entry.getString("content"));
            commentInfo.setCreateDate(entry.getLong("createdate"));
            commentInfo.setHead(entry.getString("head"));
            commentInfo.setNickname(entry.getString("nickname"));
            commentInfo.setUserId(entry.getLong("userid"));
            mCommentList.add(commentInfo);
            mLastCommentId = commentInfo.getCommentId();
        }
        return totallength;
    }

    /**
     * errCode records the failure kind: 101 for a non-200 status, 103 for any exception during the
     * request, 102 for a failure while parsing in onPostExecute.
     */
    class GetCommentsAsynTask extends AsyncTask<Void, Void, String> {
        private int errCode = 0;

        @Override
        protected String doInBackground(Void... params) {
            HttpPost httppost;
            HttpResponse response;
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                // Five seconds to connect and thirty seconds to wait for data.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                String uriAPI = "https://www.edu-platform.example/api/user/findVideoComments";
                httppost = new HttpPost(uriAPI);

                // The request is tied to the app's current login session through the JSESSIONID
                // cookie.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                JSONObject infobody = new JSONObject();
                infobody.put("videoid", mVideoInfo.getSdbId());
                infobody.put("startid", mLastCommentId);
                infobody.put("rows", MAX_COMMENT_COUNT_PER_PAGE);
                infobody.put("dir", 0);

                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                // The JSON body travels as the value of a single form field named after the
                // endpoint.
                params2.add(new BasicNameValuePair("findVideoComments", infobody.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params2, HTTP.UTF_8));

                response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    return strResult;
                } else {
                    errCode = 101;
                }
            } catch (Exception e) {
                errCode = 103;
            } finally {
                // Runs on every path, including the early return, so the client's connections are
                // released after each request.
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the list and views can be changed here.
            bar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    int totallength = updateList(result);
                    // Stops the pull-to-refresh spinner started by either pull direction.
                    mListView.onRefreshComplete();
                    mCommentCount = totallength;
                    // Switches the empty-state view only between VISIBLE and INVISIBLE; a view in
                    // any other state is left as it is.
                    if (mCommentList.size() > 0) {
                        if (mNoCommentView.getVisibility() == View.VISIBLE) mNoCommentView.setVisibility(View.INVISIBLE);
                    } else {
                        if (mNoCommentView.getVisibility() == View.INVISIBLE) mNoCommentView.setVisibility(View.VISIBLE);
                    }
                    mCommentAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    errCode = 102;
                }
            }
            // Covers both a null result (101 or 103) and a parse failure (102); the spinner is
            // stopped and the adapter refreshed so any partly added entries are shown.
            if (errCode != 0) {
                mListView.onRefreshComplete();
                mCommentAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(CourseVideoCommentsActivity.this, "获得评论失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * The server reply carries "err"; 0 means success, and the new comment's fields then sit at
     * the top level of the same object.
     */
    class CommentVideoAsynTask extends AsyncTask<String, Void, CommentInfo> {
        private int errCode = 0;

        @Override
        protected CommentInfo doInBackground(String... params) {
            String contentText = params[0];
            HttpPost httppost;
            HttpResponse response;
            DefaultHttpClient httpclient = null;
            try {

                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                String uriAPI = "https://www.edu-platform.example/api/user/commentVideo";
                httppost = new HttpPost(uriAPI);
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                JSONObject infobody = new JSONObject();
                infobody.put("videoid", mVideoInfo.getSdbId());
                infobody.put("content", contentText);
                params2.add(new BasicNameValuePair("commentVideo", infobody.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params2, HTTP.UTF_8));

                response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonobj = new JSONObject(strResult);
                    // A nonzero server error code leaves the method with null, which onPostExecute
                    // reports with a failure toast.
                    errCode = jsonobj.getInt("err");
                    if (errCode == 0) {
                        CommentInfo commentInfo = new CommentInfo();
                        commentInfo.setCommentId(jsonobj.getLong("commentid"));
                        commentInfo.setContent(jsonobj.getString("content"));
                        commentInfo.setCreateDate(jsonobj.getLong("createdate"));
                        commentInfo.setHead(jsonobj.getString("head"));
                        commentInfo.setNickname(jsonobj.getString("nickname"));
                        commentInfo.setUserId(jsonobj.getLong("userid"));
                        return commentInfo;
                    }
                } else {
                    errCode =101;
                }
            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(CommentInfo result) {
            bar.setVisibility(View.GONE);
            if (result != null) {
                // The new comment goes to the head of the list and the cursor is not moved, so
                // paging continues from where it was.
                mCommentList.add(0, result);
                // Keeps the pull-up check consistent: with 10 of 23 held, a post gives 11 of 24.
                ++mCommentCount;
                mNoCommentView.setVisibility(View.INVISIBLE);
                mCommentAdapter.notifyDataSetChanged();
            } else {
                Toast toast = Toast.makeText(CourseVideoCommentsActivity.this, "发布评论失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        super.onDestroy();
    }

    private boolean isOnForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            String className = CourseVideoCommentsActivity.class.getName();
            if (tasksInfo.get(0).topActivity.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the orientation in the current resources with the new one and logs a switch from
     * landscape to portrait or from portrait to landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d("CourseVideoCommentsActivity", "横屏转竖屏");
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("CourseVideoCommentsActivity", "竖屏转横屏");
            }
        }
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        } else if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
        }
    }
}

/*
 * Shows the logged-in user's subscribed courses in a grid and opens a course or user page when one
 * is picked. On creation it binds the views and registers for system events. If the user is logged
 * in, it starts a background POST that fetches one page of courses; otherwise it shows a prompt
 * and a login button. The task's result is parsed on the main thread into the list that the grid
 * adapter shares, so the adapter only needs a change notification. A later login event triggers
 * the same load, and the JavaScript-facing methods build course or user objects from JSON and open
 * the matching screen.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.LoginActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.adapter.CourseGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.LineGridView;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.utils.ParseUtil;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedCoursesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, OnSystemEventListener {

    /**
     * Sent as the rows parameter together with page 1, so one request asks for up to 1000 courses
     * and no further pages are requested.
     */
    public final static int MAX_ROWS_PER_PAGE = 1000;

    private BaseApplication myApp;
    private Toolbar toolbar;
    private LineGridView mGvSubscribed;
    private TextView mTvSubscribed;
    private View mViewSubscribed;
    private Button mBtnLogin1;

    private CourseGridViewAdapter mSubscribedAdapter;

    private ProgressDialog dialog;

    /**
     * Shared by reference with the grid adapter built in initView. It is changed in place rather
     * than replaced, so the adapter keeps seeing the current contents.
     */
    private List<CourseInfo> mSubscribedList = new ArrayList<CourseInfo>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribed_courses);

        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("订阅的课程");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Indeterminate spinner shown by loadSubscribedDatas and dismissed when the task finishes
        // or the activity is destroyed.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);

        // Views must be bound before the login check below, which touches the login button and may
        // start a load that fills the adapter.
        initView();
        // Registration is undone in onDestroy; while registered, a login event reloads the list.
        SystemEventManager.getManager().registerListener(this);

        if (myApp.getIsLoggedin()) {
            mBtnLogin1.setVisibility(View.GONE);
            loadSubscribedDatas();
        } else {
            mTvSubscribed.setText("登录后才能显示您订阅的课程/专辑");
            mViewSubscribed.setVisibility(View.VISIBLE);
            mBtnLogin1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the grid, its empty-state view and text, and the login button. It hooks the adapter to
     * mSubscribedList, so later changes to that list only need notifyDataSetChanged.
     */
    public void initView() {
        mGvSubscribed = findViewById(R.id.gvSubscribed);
        mTvSubscribed = findViewById(R.id.tvSubscribed);
        mViewSubscribed = findViewById(R.id.vSubscribed);
        mBtnLogin1 = findViewById(R.id.btnLogin1);
        mBtnLogin1.setOnClickListener(this);

        mSubscribedAdapter = new CourseGridViewAdapter(this, mSubscribedList);
        mGvSubscribed.setAdapter(mSubscribedAdapter);
        mGvSubscribed.setOnItemClickListener(this);
    }

    /**
     * Builds a CourseInfo from a JSON object using the same keys as parseCoursesList and opens
     * CourseActivity with it under the key course. If any required key is missing, the exception
     * is only logged and nothing opens; likeCount and commentCount are optional.
     */
    @JavascriptInterface
    public void showColumn(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            final CourseInfo item = new CourseInfo();
            item.setCourseId(obj.getLong("columnid"));
            item.setName(obj.getString("title"));
            item.setCatalogCode(obj.getString("catalog"));
            item.setAuthor(obj.getString("author"));
            item.setDescr(obj.getString("intro"));
            item.setExerciseCount(obj.getInt("exercisenum"));
            item.setVideoCount(obj.getInt("videonum"));
            item.setSubscribeCount(obj.getInt("subscribenum"));
            if (obj.has("likeCount")) {
                item.setLikeCount(obj.getInt("likeCount"));
            }
            if (obj.has("commentCount")) {
                item.setCommentCount(obj.getInt("commentCount"));
            }
            item.setFaceUrl(obj.getString("bigthumb"));
            item.setFaceThumbUrl(obj.getString("thumb"));
            item.setAuthorCount(obj.getInt("teachernum"));
            item.setPrice(obj.getInt("fee"));
            item.setPublisherId(obj.getLong("userid"));
            item.setSaleTimestamp(obj.getLong("saledate"));
            item.setAuditTimestamp(obj.getLong("auditdate"));
            item.setApplyTimestamp(obj.getLong("applydate"));
            item.setCreateTimestamp(obj.getLong("createdate"));
            item.setAuditMessage(obj.getString("reason"));
            item.setStatus(obj.getInt("status"));
            // Any nonzero flag counts as true, so a value of 2 is treated as subscribed, the same
            // as 1.
            item.setSubscribed(obj.getInt("issubscribe") == 0 ? false : true);
            item.setJoined(obj.getInt("isjoin") == 0 ? false : true);

            // WebView calls methods marked for JavaScript on a background thread, so starting the
            // activity is posted to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("course", item);

                    Intent intent = new Intent(SubscribedCoursesActivity.this, CourseActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a user from JSON. If the id matches the logged-in user's, a toast is shown instead of
     * opening that user's own page; otherwise UserInfoActivity opens with type 1. A null parse
     * result does nothing.
     */
    @JavascriptInterface
    public void showUser(String jsonString) {
        final UserInfo user = ParseUtil.parseUserInfo(jsonString);
        if (user != null) {
            // When no user info is cached, the comparison is skipped and the profile is opened.
            if (myApp.getUserInfo() != null && user.getUserId() == myApp.getUserInfo().getUserId()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(R.string.tip_is_myself);
                        Toast toast = Toast.makeText(SubscribedCoursesActivity.this, text, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 1);
                        bundle.putParcelable("userInfo", user);

                        Intent intent = new Intent(SubscribedCoursesActivity.this, UserInfoActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Shows the spinner before the task starts; the task's onPostExecute dismisses it on every
     * outcome, success or error.
     */
    private void loadSubscribedDatas() {
        dialog.show();
        GetSubscribedCoursesAsynTask getSubscribedCoursesAsynTask = new GetSubscribedCoursesAsynTask();
        getSubscribedCoursesAsynTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, reports this id, so it simply closes
            // the screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters so the manager stops calling back into this activity, and removes the spinner
     * window if it is still showing.
     */
    public void onDestroy() {
        super.onDestroy();
        SystemEventManager.getManager().removeListener(this);
        dialog.dismiss();
    }

    public void clickClose(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLogin1) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The position indexes mSubscribedList directly because the adapter is backed by that same
        // list.
        CourseInfo courseInfo = mSubscribedList.get(position);

        Intent intent = new Intent(this, CourseActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("course", courseInfo);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {

    }

    /**
     * Only a change to logged-in is acted on: the login button hides and the list reloads. A
     * logout leaves the current grid as it is.
     */
    @Override
    public void onLoginStateChanged(int istate) {
        if (myApp.getIsLoggedin()) {
            mBtnLogin1.setVisibility(View.GONE);
            loadSubscribedDatas();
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

    /**
     * Appends one CourseInfo for each element of the list array. A missing key or wrong type in
     * any element jumps to the catch, so items parsed before it remain and the rest are dropped.
     * The caller clears the list first, so reloads do not add duplicates.
     */
    private void parseCoursesList(int type, JSONObject json) {
        try {
            JSONArray array = json.getJSONArray("list");
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                CourseInfo item = new CourseInfo();
                item.setCourseId(obj.getLong("columnid"));
                item.setName(obj.getString("title"));
                item.setCatalogCode(obj.getString("catalog"));
                item.setAuthor(obj.getString("author"));
                item.setDescr(obj.getString("intro"));
                item.setExerciseCount(obj.getInt("exercisenum"));
                item.setVideoCount(obj.getInt("videonum"));
                item.setSubscribeCount(obj.getInt("subscribenum"));
                if (obj.has("likeCount")) {
                    item.setLikeCount(obj.getInt("likeCount"));
                }
                if (obj.has("commentCount")) {
                    item.setCommentCount(obj.getInt("commentCount"));
                }
                item.setFaceUrl(obj.getString("bigthumb"));
                item.setFaceThumbUrl(obj.getString("thumb"));
                item.setAuthorCount(obj.getInt("teachernum"));
                item.setPrice(obj.getInt("fee"));
                item.setPublisherId(obj.getLong("userid"));
                item.setSaleTimestamp(obj.getLong("saledate"));
                item.setAuditTimestamp(obj.getLong("auditdate"));
                item.setApplyTimestamp(obj.getLong("applydate"));
                item.setCreateTimestamp(obj.getLong("createdate"));
                item.setAuditMessage(obj.getString("reason"));
                item.setStatus(obj.getInt("status"));
                item.setSubscribed(obj.getInt("issubscribe") == 0 ? false : true);
                item.setJoined(obj.getInt("isjoin") == 0 ? false : true);

                mSubscribedList.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the course JSON off the main thread. errCode and coursesJson are written in
     * doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread.
     */
    class GetSubscribedCoursesAsynTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 means success; 101 means a non-200 status, 102 a JSON parse failure, and 103 any other
         * exception, such as a network error or timeout.
         */
        private int errCode = 0;
        /**
         * Stays null when the response count is zero or less, which onPostExecute shows as the
         * empty state rather than as an error.
         */
        private JSONObject coursesJson;

        @Override
        protected Void doInBackground(Void... params) {
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");

                // Allows 5000 ms to connect and 30000 ms of waiting for data; exceeding either
                // throws and is reported as 103.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);

                httpclient = new DefaultHttpClient(parms);

                // 设置访问URI
                HttpPost httppost = new HttpPost("https://www.courses.example/api/column/columns");
                // 设置请求的Cookie
                String sessionid = myApp.getSessionId();
                // The session id held by the application identifies the request as coming from the
                // logged-in user.
                httppost.setHeader("Cookie", "JSESSIONID=" + sessionid);

                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("page", "1"));
                paramList.add(new BasicNameValuePair("rows", String.valueOf(MAX_ROWS_PER_PAGE)));
                // Requests page 1 with at most MAX_ROWS_PER_PAGE rows, for example 1000.
                paramList.add(new BasicNameValuePair("type", "0"));

                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    // getInt throws if count is absent, which lands in the JSONException branch
                    // and sets 102.
                    int count = jsonObj.getInt("count");
                    if (count > 0) {
                        coursesJson = jsonObj;
                    }
                } else {
                    errCode = 101;
                }
            } catch (JSONException e) {
                errCode = 102;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                // The shutdown runs on every path, including failures after the client was built,
                // so its connections are released.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            dialog.dismiss();

            // On error the previous list is left untouched and only a toast appears; on success
            // the list is replaced, even when the new result is empty.
            if (errCode == 0) {
                mSubscribedList.clear();
                if (coursesJson != null) {
                    parseCoursesList(0, coursesJson);
                }
                // Chooses between the grid and the empty-state view by how many items survived
                // parsing.
                if (mSubscribedList.size() > 0) {
                    mGvSubscribed.setVisibility(View.VISIBLE);
                    mViewSubscribed.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSubscribedAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    mGvSubscribed.setVisibility(View.GONE);
                    mViewSubscribed.setVisibility(View.VISIBLE);
                    mTvSubscribed.setText("您尚未订阅任何课程专辑。亲，立即行动吧！在首页点击微课专辑选择适合您的课程。");
                }
            } else {
                Toast toast = Toast.makeText(SubscribedCoursesActivity.this, "获得订阅课程列表失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}

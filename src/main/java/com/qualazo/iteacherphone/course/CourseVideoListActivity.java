/*
 * Shows one course's videos as a paged list, with a drawer of subject filters and a search box in
 * the toolbar. onCreate builds the subject list, then the views, then asks for page 1. Every
 * request goes through queryData, which shows the progress dialog and starts a background task;
 * the task posts the page number, row count, course id, keyword and subject id. onPostExecute
 * passes the reply to processData, which fills mVideoList, the list the adapter holds. The search
 * box sets mKeyString and the drawer sets mCurrentSubjectId, and both are read when the next
 * request is built; mTotalCount from the reply decides whether pulling up fetches another page.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CourseVideoListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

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

public class CourseVideoListActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Rows asked for per request; pull-up paging also divides the number of loaded rows by it to
     * work out the next page number.
     */
    public static final int MAX_PAGE_ROWS=10;
    public static final int MENUITEM_ID_SEARCH = Menu.FIRST;
    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private CourseVideoListViewAdapter mAdapter;
    private PullToRefreshListView mListView;
    private ProgressDialog dialog;
    private TextView mTvTotalCount;
    /**
     * The adapter gets this same list object, so processData changes what is shown and only needs
     * notifyDataSetChanged afterwards.
     */
    private List<CourseVideoItem> mVideoList = new ArrayList<CourseVideoItem>();
    /**
     * Null until the search box is first cleared or submitted; sent as the "key" form field.
     */
    private String mKeyString;
    /**
     * Total number of matches reported in the reply's "count"; pull-up stops asking once the
     * loaded list holds at least this many.
     */
    private int mTotalCount = 0;
    private BaseApplication myApp;
    private MenuItem mnuSearch;
    private SearchView searchView;
    /**
     * Drawer row highlighted by the last click; null until a row is clicked, so the first click
     * has nothing to un-highlight.
     */
    private View ActiveOptionView=null;
    /**
     * Subject filter sent as ktopicid; 0 is the "全部" row and also selects the "全部" label after a
     * load.
     */
    private long mCurrentSubjectId=0;
    private ViewGroup root;
    private CourseInfo mCourseInfo;
    private TextView tvCurrentSubject;
    private List<SubjectInfo> mSubjectList = new ArrayList<SubjectInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video_list);
        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("课程微课列表");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The course must arrive as a Parcelable under "course"; its id goes into every request
        // and its subscribed and joined flags decide which videos can be opened.
        mCourseInfo = getIntent().getExtras().getParcelable("course");

        // Order matters: initView reads mSubjectList.get(0), so getSubjects must run first, and
        // queryData shows the dialog that initView creates.
        this.getSubjects();
        this.initView();
        this.queryData(1);
    }

    public void getSubjects() {
        List<SubjectInfo> subjectList = MapManager.getInstance()
                .getSubjectList();

        // References are appended, so calling this again would duplicate the subjects. The first row is
        // "全部" (id 0, sent as ktopicid 0); the default topic also has id 0, so it is not listed again.
        SubjectInfo all = new SubjectInfo();
        all.setName("全部");
        mSubjectList.add(all);
        // Entries with id 0 are skipped, so the only id-0 row is the "全部" entry added above.
        for (int i = 0; i < subjectList.size(); i++)
            if (subjectList.get(i).getId() != 0)
                mSubjectList.add(subjectList.get(i));

    }

    /**
     * Builds the drawer toggle, count label, pull-to-refresh list, progress dialog and one drawer
     * row per subject, in mSubjectList order.
     */
    public void initView() {
        root = findViewById(R.id.subjectMenus);

        mDrawerLayout = findViewById(R.id.drawer);
        // Closing the drawer always reloads page 1 with the current subject id, including when it
        // is closed without a new row being picked.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,R.string.drawer_open,R.string.drawer_close){
            @Override
            public void onDrawerClosed(View v) {
                dialog.show();
                queryData(1);
            }

            @Override
            public void onDrawerOpened(View v) {
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // The label starts at 0 and is rewritten from mTotalCount after each reply.
        mTotalCount = 0;
        mTvTotalCount = findViewById(R.id.tvTotalCount);
        mTvTotalCount.setText(
                getResources().getString(R.string.label_course_count)
                        + String.valueOf(mTotalCount));

        mListView = findViewById(R.id.lvVideos);

        mAdapter = new CourseVideoListViewAdapter(this, mVideoList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);
        // Pulling down reloads page 1, which clears the list; pulling up asks for the page after
        // the ones already loaded.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            //下拉刷新
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                queryData(1);
            }
            //上提翻页
            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                int length=mVideoList.size();
                // Once everything is loaded, no request is made: the spinner is stopped and a
                // toast says there is nothing more.
                if(length>=mTotalCount) {
                    mListView.onRefreshComplete();
                    mTvTotalCount.setText(getResources()
                            .getString(R.string.label_course_count)
                            + String.valueOf(mTotalCount));
                    Toast.makeText(CourseVideoListActivity.this, "很抱歉，没有更多的搜索结果了!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    if(length>0) {
                        // Counts the pages already loaded, rounding a partly filled page up. With
                        // 20 rows, rest is 0, so page is 2 and page 3 is requested; with 25 rows,
                        // rest is 5, so page is 20/10+1 = 3 and page 4 is requested.
                        int rest=length%MAX_PAGE_ROWS;
                        int page;
                        if(rest==0)
                            page = length / MAX_PAGE_ROWS;
                        else
                            page=(length-rest)/MAX_PAGE_ROWS + 1;
                        queryData(page+1);
                    }
                    else
                        queryData(1);
                }
            }
        });

        // Created here, so no query can run before initView; every queryData call shows it and
        // onPostExecute dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("请稍候...");

        View rowView;
        TextView tvTopic;

        // Each row's tag holds its SubjectInfo, which onClick reads to learn the subject id.
        rowView = LayoutInflater.from(this).inflate(R.layout.topic_option, null);
        // The first row ("全部") is bold and larger.
        rowView.setTag(mSubjectList.get(0));
        tvTopic = rowView.findViewById(R.id.tvTopic);
        tvTopic.getPaint().setFakeBoldText(true);
        String subjectName = mSubjectList.get(0).getName();
        tvTopic.setText(subjectName);
        root = findViewById(R.id.subjectMenus);
        tvTopic.setTextSize(20);

        root.addView(rowView);
        rowView.setOnClickListener(this);

        // Starts at 1 because index 0, the "全部" row, was added above with its own bold style and
        // larger text.
        for (int i = 1; i < mSubjectList.size() ; i++) {
            SubjectInfo ti = mSubjectList.get(i);
            rowView = LayoutInflater.from(this).inflate(R.layout.topic_option, null);
            rowView.setTag(ti);
            tvTopic = rowView.findViewById(R.id.tvTopic);
            subjectName = ti.getName();
            tvTopic.setText(subjectName);
            tvTopic.setTextSize(18);
            root.addView(rowView);
            rowView.setOnClickListener(this);
        }

        tvCurrentSubject = this.findViewById(R.id.tvCurrentSubject);
        tvCurrentSubject.setText("全部");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each call starts a separate task; no earlier task is cancelled, and each one applies its own
     * reply when it finishes.
     */
    private void queryData(int page) {
        dialog.show();

        GetCourseVideosAsynTask getVideosAsynTask = new GetCourseVideosAsynTask();
        getVideosAsynTask.execute(page);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE,
                "搜索");
        searchView=new SearchView(this);

        mnuSearch.setActionView(searchView);
        mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        searchView.setSubmitButtonEnabled(true);
        // Editing the text triggers nothing until it is cleared; clearing resets the keyword and
        // reloads page 1 without any filter text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String queryText) {
                if(queryText == null || queryText.equals("")) {
                    mKeyString = "";
                    dialog.show();
                    queryData(1);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Empty submissions start no query, but the keyboard is still hidden and focus
                // cleared below.
                if(queryText != null && !queryText.equals("")) {
                    mKeyString = queryText;
                    dialog.show();
                    queryData(1);
                }

                if (searchView != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                    searchView.clearFocus();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the drawer when it is open and otherwise leaves the screen; the item is
        // still passed to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(findViewById(R.id.drawer_view))) {
                    mDrawerLayout.closeDrawers();
                } else {
                    this.finish();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back is consumed only to close an open drawer; every other key, and back with the drawer
        // shut, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout.isDrawerOpen(findViewById(R.id.drawer_view))) {
                mDrawerLayout.closeDrawers();
                flag = true;
            }
        }
        if (!flag) {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The clicked position is one ahead of the list index: position 1 is mVideoList index 0.
        CourseVideoItem vi = mVideoList.get(position - 1);
        // A video opens if it is free or the course is subscribed or joined; otherwise a toast
        // explains why, depending on whether the user is logged in.
        if( !vi.getIsFree()
                && !mCourseInfo.getSubscribed()
                && !mCourseInfo.getJoined() ) {
            //非免费微课，且尚未订阅/免费加入课程，则不能点击观看
            if(!myApp.getIsLoggedin()) {
                Toast toast = Toast.makeText(this, "请先登录哦!", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = Toast.makeText(this, "您尚未订阅本课程/专辑，不能观看非赠阅的微课!",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            // The detail screen gets both the video item and the course under the keys
            // "courseVideo" and "course".
            Intent intent = new Intent(CourseVideoListActivity.this,
                    CourseVideoDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("courseVideo", vi);
            bundle.putParcelable("course", mCourseInfo);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Moves the highlight from the previous row to the clicked one; failures while restoring
        // the old row are ignored so the new row still gets highlighted.
        View newItemArea=v.findViewById(R.id.toppicItemArea);
        if(ActiveOptionView!=null){
            try{
                View oldItemArea=ActiveOptionView.findViewById(R.id.toppicItemArea);
                oldItemArea.setBackgroundResource(R.drawable.my_menu_unchecked);
                TextView tv=oldItemArea.findViewById(R.id.tvTopic);
                tv.setTextColor(getResources().getColor(R.color.white_overlay));
            }catch(Exception e){
            }
        }
        newItemArea.setBackgroundResource(R.drawable.my_menu_checked);
        TextView tv=newItemArea.findViewById(R.id.tvTopic);
        tv.setTextColor(getResources().getColor(R.color.white));
        ActiveOptionView=v;

        SubjectInfo clickSubject = (SubjectInfo)v.getTag();
        // Only the id is stored here; the reload happens in onDrawerClosed once closeDrawers below
        // has run.
        mCurrentSubjectId = clickSubject.getId();

        mDrawerLayout.closeDrawers();
    }


    /**
     * Turns a JSON reply into CourseVideoItems appended to mVideoList, after clearing it for page
     * 1, and returns how many rows this reply held, not the total. Missing required fields make
     * the org.json getters throw, which onPostExecute reports as a format error; commentNum, sort
     * and knowledges are optional.
     */
    private int processData(int page, String res) throws Exception {
        if( page == 1 )
            mVideoList.clear();

        JSONObject json = new JSONObject(res);
        // Stored before the rows are parsed, so a later parse failure still leaves the new total
        // in mTotalCount.
        mTotalCount = json.getInt("count");

        JSONArray list = json.getJSONArray("list");
        int length = list.length();

        for (int i = 0; i < length; i++) {
            JSONObject obj = list.getJSONObject(i);

            VideoInfo vi = new VideoInfo();
            vi.setSdbId(obj.getLong("videoid"));
            vi.setTitle(obj.getString("title"));
            vi.setCatalogCode(obj.getString("catalog"));
            vi.setDescription(obj.getString("descr"));
            vi.setThumbUrl(obj.getString("thumburl"));
            vi.setRemoteUrl(obj.getString("playurl"));
            vi.setDuration(obj.getLong("duration"));
            vi.setFilesize(obj.getLong("filesize"));
            vi.setPlayCount(obj.getInt("views"));
            if(obj.has("commentNum"))
                vi.setCommentCount(obj.getInt("commentNum"));
            vi.setLikeCount(obj.getInt("likes"));
            vi.setIsPrivate(true);
            vi.setCreateTime(obj.getLong("createdate"));
            vi.setIsUpload(true);
            vi.setUserId(obj.getLong("userid"));
            vi.setUserHead(obj.getString("head"));
            vi.setNickname(obj.getString("nickname"));

            CourseVideoItem cvi = new CourseVideoItem(vi);
            // Without "sort", an item takes its insertion index: the first item of an empty list
            // gets 0, the third gets 2.
            if( obj.has("sort") )
                cvi.setSort( obj.getInt("sort") );
            else
                cvi.setSort( mVideoList.size() );
            cvi.setViewDur( obj.getLong("viewdur") );
            // Only the value 1 marks a video free; any other number makes it paid.
            if( obj.getInt("isfree") == 1 )
                cvi.setIsFree(true);
            else
                cvi.setIsFree(false);
            if( obj.has("knowledges") ) {
                JSONArray arr = obj.getJSONArray("knowledges");
                for(int j = 0; j < arr.length(); j++)
                    cvi.addKnowledgePointId(arr.getLong(j));
            }

            mVideoList.add(cvi);
        }
        return length;
    }


    /**
     * Runs one page request off the UI thread. The page is kept in a field so onPostExecute knows
     * whether it was page 1. errCode 0 means success, 101 a non-200 status, 103 an exception
     * during the request, and 102 a reply that could not be parsed.
     */
    class GetCourseVideosAsynTask extends AsyncTask<Integer, Void, String> {
        private int page;
        private int errCode = 0;

        @Override
        protected String doInBackground(Integer... params) {
            page = (int) params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Allows 5 seconds to connect and 30 seconds to wait for data.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);

                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.videosite.example/api/column/columnVideos");

                // The session id from the application is sent as a cookie with every request.
                httppost.setHeader("Cookie", "JSESSIONID="
                        + myApp.getSessionId());

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("page", String.valueOf(page)));
                nvps.add(new BasicNameValuePair("rows", String
                        .valueOf(MAX_PAGE_ROWS)));
                nvps.add(new BasicNameValuePair("columnid", String
                        .valueOf(mCourseInfo.getCourseId())));
                nvps.add(new BasicNameValuePair("key", mKeyString));
                nvps.add(new BasicNameValuePair("ktopicid", String
                        .valueOf(mCurrentSubjectId)));

                httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                // The body is read only on status 200; any other status records 101 and falls
                // through to return null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    return strResult.trim();
                } else
                    errCode = 101;
            } catch (Exception e) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    // Runs on both success and failure, so each task shuts down its own client's
                    // connections.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread, so it can change the list, the labels and the dialog directly.
         */
        protected void onPostExecute(String result) {
            dialog.dismiss();

            if (result != null) {
                try {
                    // If parsing throws part-way, the list may already be cleared or partly
                    // filled; the catch block notifies the adapter so the view still matches the
                    // list.
                    long length = processData(page, result);
                    mAdapter.notifyDataSetChanged();

                    // Sets the current-subject label by finding the stored id in mSubjectList; if
                    // no entry matches, the label keeps its previous text.
                    if(mCurrentSubjectId!=0) {
                        for (int i=0;i< mSubjectList.size();i++ ) {
                            if (mSubjectList.get(i).getId()==mCurrentSubjectId) {
                                tvCurrentSubject.setText(mSubjectList.get(i).getName());
                                break;
                            }
                        }
                    } else {
                        tvCurrentSubject.setText("全部");
                    }

                    // length is the row count of this reply alone, so 0 means either no matches on
                    // page 1 or no more rows past the last page.
                    if(length > 0) {
                        mListView.onRefreshComplete();

                        mTvTotalCount.setText("课程数："
                                + String.valueOf(mTotalCount));
                        if(mVideoList.size()<1)
                            Toast.makeText(CourseVideoListActivity.this, "很抱歉，没有更多的搜索结果了!",
                                Toast.LENGTH_SHORT).show();

                    } else {
                        // An empty later page means paging has reached the end.
                        if (page > 1) { //如果是翻页查询
                            mListView.onRefreshComplete();

                            mTvTotalCount.setText(getResources().getString(R.string.label_course_count)
                                    + String.valueOf(mTotalCount));
                            Toast.makeText(CourseVideoListActivity.this, "很抱歉，没有更多的搜索结果了!",
                                    Toast.LENGTH_SHORT).show();
                        }
                        else {
                            mListView.onRefreshComplete();

                            mTvTotalCount.setText("课程数："
                                    + String.valueOf(mTotalCount));
                            if(mVideoList.size()<1)
                                Toast.makeText(CourseVideoListActivity.this, "很抱歉，没有更多的搜索结果了!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    mAdapter.notifyDataSetChanged();
                    errCode = 102;
                }
            }

            // Reached when the request returned null or parsing failed; the spinner is stopped and
            // the count label refreshed before the error toast.
            if (errCode != 0) {
                mListView.onRefreshComplete();
                mTvTotalCount.setText(getResources().getString(R.string.label_course_count)
                        + String.valueOf(mTotalCount));

                String errMsg = "未知错误";

                switch (errCode) {
                    case 101:
                        errMsg = "网络错误";
                        break;
                    case 102:
                        errMsg = "数据格式错误";
                        break;
                    // Falls into default, which does nothing, so the message keeps its timeout
                    // text.
                    case 103:
                        errMsg = "网络连接超时";
                    default:
                        break;
                }
                Toast.makeText(CourseVideoListActivity.this,
                        "获取搜索结果失败: " + errMsg, Toast.LENGTH_SHORT).show();
            }

        }
    }

}

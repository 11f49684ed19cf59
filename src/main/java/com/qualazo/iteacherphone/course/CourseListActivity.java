/*
 * Shows a paged, searchable list of courses that a drawer of catalog entries can filter. Picking
 * an entry in the drawer updates mCurrentCode and rebuilds the drawer around the new parent;
 * closing the drawer then reloads page 1. Search text sets mKeyString, and pulling the list down
 * or up also calls queryData. Each queryData call starts a SearchCoursesAsynTask that posts the
 * page, keyword and catalog code to the server, then parses the JSON reply into mCourseList. The
 * task is tracked in mSearchTasks so that onDestroy can cancel it.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CourseListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;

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

/**
 * Acts as its own click listener for two kinds of views: course rows (onItemClick) and the catalog
 * entry views it inflates into the drawer (onClick).
 */
public class CourseListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Page size, sent to the server as "rows" and also used when the next page number is worked
     * out from the number of loaded rows.
     */
    public static final int MAX_PAGE_ROWS = 10;
    public static final int MENUITEM_ID_SEARCH = 1;
    private BaseApplication myApp;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private PullToRefreshListView mListView;
    private ProgressDialog dialog;
    private CourseListViewAdapter mAdapter;
    /**
     * Backing list shared with mAdapter; processData fills it in place, so the adapter must be
     * notified after every change.
     */
    private List<CourseInfo> mCourseList = new ArrayList<>();
    private long lastId = 0;
    private TextView mTvTotalCount;
    /**
     * Total number of matches as reported by the last reply's "count" field; pull-up paging stops
     * once mCourseList.size() reaches it.
     */
    private int mTotalCount = 0;
    /**
     * Search keyword sent as "key"; set by the search view and cleared when its text is emptied.
     */
    private String mKeyString;
    private MenuItem mnuSearch;
    private SearchView searchView;
    private ViewGroup root;
    /**
     * Drawer entry currently shown as selected, so the next click can restore its unchecked style.
     */
    private View ActiveOptionView = null;
    private TextView tvCurrentCatalog;
    /**
     * Hex catalog code sent as "catalog" in every search; it starts at a value that parses to zero
     * and changes on each drawer click.
     */
    private String mCurrentCode = "000000";
    /**
     * Catalog whose children are currently listed in the drawer; onClick replaces it when
     * navigating, and its code is compared against clicked codes.
     */
    private CatalogInfo mParentCatalog;
    private Toolbar toolbar;
    /**
     * Tasks that have started and not yet delivered a result; each adds itself through queryData
     * and removes itself in onPostExecute.
     */
    private final List<SearchCoursesAsynTask> mSearchTasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        myApp = (BaseApplication) getApplication();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_course_list));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mParentCatalog = CatalogManager.getInstance(this).getCatalog(null);
        // initView must run before queryData, because queryData shows the ProgressDialog that
        // initView creates.
        initView();

        queryData(1);
    }

    public void initView() {
        root = findViewById(R.id.catalogMenus);
        mDrawerLayout = findViewById(R.id.drawer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close
        ) {
            // Closing the drawer is what applies a catalog choice: onClick only updates
            // mCurrentCode and closes the drawer, and this callback reloads from page 1.
            public void onDrawerClosed(View view) {
                CourseListActivity.this.dialog.show();
                queryData(1);
            }

            public void onDrawerOpened(View drawerView) {
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        mTotalCount = 0;
        mTvTotalCount = findViewById(R.id.tvTotalCount);
        // The count label is rebuilt from mTotalCount in several places; here it starts at zero
        // until the first reply arrives.
        mTvTotalCount.setText(new StringBuilder().append(getResources().getString(R.string.label_course_count)).append(String.valueOf(mTotalCount)).toString());

        mListView = this.findViewById(R.id.lvCourses);
        // The adapter holds the same list object that processData clears and fills, so mCourseList
        // must never be reassigned.
        mAdapter = new CourseListViewAdapter(this, mCourseList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down always reloads page 1, and processData clears the list when page is
                // 1.
                queryData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int curr_query_count = mCourseList.size();
                // Everything the server counted is already loaded, so no request is made and the
                // refresh indicator is simply stopped.
                if (curr_query_count >= mTotalCount) {
                    mListView.onRefreshComplete();
                    mTvTotalCount.setText(new StringBuilder().append(getResources().getString(R.string.label_course_count)).append(String.valueOf(mTotalCount)).toString());
                    Toast.makeText(CourseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
                } else if (curr_query_count > 0) {
                    // Work out how many pages are already loaded, then fetch the next one
                    int rest = curr_query_count % MAX_PAGE_ROWS;
                    int pg;
                    // Example: 20 loaded rows give rest 0 and pg 2, so page 3 is requested; 25
                    // rows give rest 5 and pg (25-5)/10+1 = 3, so page 4 is requested.
                    if (rest == 0) {
                        pg = curr_query_count / MAX_PAGE_ROWS;
                    } else {
                        pg = (curr_query_count - rest) / MAX_PAGE_ROWS + 1;
                    }
                    queryData(pg + 1);
                } else {
                    // An empty list (for instance after a failed first load) falls back to a fresh
                    // page 1.
                    queryData(1);
                }
            }
        });


        // Shared by every load; onPostExecute dismisses it and onDestroy dismisses it if it is
        // still showing.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("请稍候...");

        TextView tvTopic;
        String txt;
        // The first drawer entry stands for mParentCatalog itself in bold, and its children follow
        // in order; each view's tag holds its CatalogInfo, which onClick reads back.
        View viewTopic = LayoutInflater.from(this).inflate(R.layout.topic_option, null);
        viewTopic.setTag(mParentCatalog);
        tvTopic = viewTopic.findViewById(R.id.tvTopic);
        tvTopic.getPaint().setFakeBoldText(true);
        txt = getCatalogText(mParentCatalog.getCode(), mParentCatalog.getName());
        tvTopic.setText(txt);
        root = findViewById(R.id.catalogMenus);
        tvTopic.setTextSize(getCatalogTextSize(mParentCatalog.getCode()));
        root.addView(viewTopic);
        viewTopic.setOnClickListener(this);
        for (int i = 0; i < mParentCatalog.getChildren().size(); i++) {
            CatalogInfo ti = mParentCatalog.getChildren().get(i);
            View v1 = LayoutInflater.from(this).inflate(R.layout.topic_option, null);
            v1.setTag(ti);
            TextView tvTopic1 = v1.findViewById(R.id.tvTopic);
            txt = getCatalogText(ti.getCode(), ti.getName());
            tvTopic1.setText(txt);
            tvTopic1.setTextSize(getCatalogTextSize(ti.getCode()));
            root.addView(v1);
            v1.setOnClickListener(this);
        }

        // Starts with the all-courses label; onClick replaces it with the chosen catalog's name.
        tvCurrentCatalog = findViewById(R.id.tvCurrentCatalog);
        tvCurrentCatalog.setText(getResources().getString(R.string.info_all_courses));
    }

    @Override
    public void onDestroy() {
        // Cancels pending loads so they are not left running after the activity is gone, and
        // dismisses the dialog so it does not outlive the window.
        for (SearchCoursesAsynTask task : mSearchTasks) {
            task.cancel(true);
        }
        mSearchTasks.clear();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }



    private void queryData(int page) {
        // A new task starts on every call, even when one is still running; whichever finishes
        // updates the list with its own page.
        dialog.show();
        SearchCoursesAsynTask searchCoursesAsynTask = new SearchCoursesAsynTask();
        mSearchTasks.add(searchCoursesAsynTask);
        searchCoursesAsynTask.execute(page);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a search item to the menu in code, with a SearchView as its action view and the
        // submit button enabled.
        mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");
        searchView = new SearchView(this);
        mnuSearch.setActionView(searchView);
        mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the search field drops the keyword and reloads page 1 for the current
                // catalog alone.
                if (newText == null || newText.equals("")) {
                    mKeyString = "";
                    dialog.show();
                    queryData(1);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit leaves the keyword and list unchanged, but the keyboard is still
                // hidden below.
                if (query != null && !query.equals("")) {
                    mKeyString = query;
                    dialog.show();
                    queryData(1);
                }
                if (searchView != null) {
                    InputMethodManager inputMethodMan = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodMan != null)
                        inputMethodMan.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    searchView.clearFocus();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button closes an open drawer first and finishes the activity only when
                // the drawer is already closed.
                if (mDrawerLayout.isDrawerOpen(findViewById(R.id.drawer_view))) {
                    mDrawerLayout.closeDrawers();
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed;
        // Back closes an open drawer and consumes the key; otherwise normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawerLayout.isDrawerOpen(findViewById(R.id.drawer_view))) {
            mDrawerLayout.closeDrawers();
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are offset by one from mCourseList indexes, so position 0 maps to no
        // course; the chosen course is passed as a Parcelable extra named "course".
        CourseInfo item = mCourseList.get(position - 1);
        Intent i = new Intent(this, CourseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("course", item);
        i.putExtras(bundle);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // Every drawer entry is inflated from topic_option, so each one has this item area and its
        // tvTopic text.
        View newItemArea = v.findViewById(R.id.toppicItemArea);
        // Any failure while restyling the previous entry is ignored, so the new selection is
        // always applied.
        if (ActiveOptionView != null) {
            try {
                View oldItemArea = ActiveOptionView.findViewById(R.id.toppicItemArea);
                oldItemArea.setBackgroundResource(R.drawable.my_menu_unchecked);
                TextView tv = oldItemArea.findViewById(R.id.tvTopic);
                tv.setTextColor(getResources().getColor(R.color.white_overlay));
            } catch (Exception ex) {
            }
        }
        newItemArea.setBackgroundResource(R.drawable.my_menu_checked);
        TextView tv = newItemArea.findViewById(R.id.tvTopic);
        tv.setTextColor(getResources().getColor(R.color.white));
        // The selection style is applied before any navigation, so it holds even when the clicked
        // entry is the current parent and nothing else changes.
        ActiveOptionView = v;
        CatalogInfo clickCatalog = (CatalogInfo) v.getTag();
        String sCode = clickCatalog.getCode();
        mCurrentCode = sCode;
        // Codes are compared numerically as hex; for example "000100" parses to 256. A code that
        // is not valid hex throws NumberFormatException here.
        int code = Integer.parseInt(sCode, 16);
        // Clicking the entry for the current parent only changes the style and mCurrentCode; the
        // drawer stays open and nothing reloads until it is closed.
        if (!mCurrentCode.equals(mParentCatalog.getCode())) {
            tvCurrentCatalog.setText(new StringBuilder().append(getResources().getString(R.string.label_current_catalog)).append(clickCatalog.getName()).toString());
            LayoutInflater inflater;
            if (code < Integer.parseInt(mParentCatalog.getCode(), 16)) {
                // Moving up the catalog tree: drop deeper entries and show the new parent's children
                mParentCatalog = clickCatalog;
                // Removes every entry whose code is numerically greater than the clicked one,
                // which keeps the clicked entry and anything with a smaller code.
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    CatalogInfo info = (CatalogInfo) child.getTag();
                    if (Integer.parseInt(info.getCode(), 16) > code) {
                        root.removeView(child);
                        // Removing a view shifts later children down by one, so the index is
                        // stepped back to avoid skipping the next entry.
                        i--;
                    }
                }
                // ivLeft is the marker shown on the entry that leads up a level; the new parent
                // entry hides it, and the parent's own parent added below shows it.
                ImageView ivLeft = v.findViewById(R.id.ivLeft);
                ivLeft.setVisibility(View.INVISIBLE);
                inflater = LayoutInflater.from(this);
                // The new parent's parent goes in at index 0, so the first entry always leads one
                // level up; at the top of the tree nothing is inserted.
                if (mParentCatalog.getParent() != null) {
                    View nv = inflater.inflate(R.layout.topic_option, null);
                    CatalogInfo parent = mParentCatalog.getParent();
                    nv.setTag(parent);
                    TextView tvTopic = nv.findViewById(R.id.tvTopic);
                    String txt = getCatalogText(parent.getCode(), parent.getName());
                    tvTopic.setText(txt);
                    tvTopic.setTextSize(getCatalogTextSize(parent.getCode()));
                    root.addView(nv, 0);
                    nv.setOnClickListener(this);
                    ImageView ivLeft1 = nv.findViewById(R.id.ivLeft);
                    ivLeft1.setVisibility(View.VISIBLE);
                }

                // The new parent's children are added after the kept entries, in the order
                // returned by getChildren.
                for (int i = 0; i < mParentCatalog.getChildren().size(); i++) {
                    CatalogInfo catalogInfo = mParentCatalog.getChildren().get(i);
                    View nv = inflater.inflate(R.layout.topic_option, null);
                    nv.setTag(catalogInfo);
                    TextView tvTopic = nv.findViewById(R.id.tvTopic);
                    String txt = getCatalogText(catalogInfo.getCode(), catalogInfo.getName());
                    tvTopic.setText(txt);
                    tvTopic.setTextSize(getCatalogTextSize(catalogInfo.getCode()));
                    root.addView(nv);
                    nv.setOnClickListener(this);
                }
                // Closing the drawer runs onDrawerClosed, which reloads page 1 with the new
                // mCurrentCode.
                mDrawerLayout.closeDrawers();
            } else {
                // Only entries that have children change the drawer's structure; a leaf just sets
                // the code and closes the drawer.
                if (clickCatalog.getChildren() != null && clickCatalog.getChildren().size() >= 1) {
                    // Moving down the catalog tree: remove siblings and show the clicked entry's children
                    mParentCatalog = clickCatalog;
                    CatalogInfo parentParentCatalog = mParentCatalog.getParent();
                    // When the new parent's code has a nonzero middle byte, the entry at index 0
                    // is dropped first.
                    if (parentParentCatalog != null && (Integer.parseInt(mParentCatalog.getCode(), 16) & 0xff00) > 0) {
                        root.removeViewAt(0);
                    }
                    // Removes the clicked entry's siblings (nonzero code, same parent, different
                    // code); entries with code zero are skipped before getParent is dereferenced.
                    for (int i = 0; i < root.getChildCount(); i++) {
                        View child = root.getChildAt(i);
                        CatalogInfo info = (CatalogInfo) child.getTag();
                        if (Integer.parseInt(info.getCode(), 16) != 0
                                && info.getParent().getCode().equals(mParentCatalog.getParent().getCode())
                                && !info.getCode().equals(sCode)) {
                            root.removeView(child);
                            i--;
                        }
                    }

                    // The clicked entry stays in the drawer as the new parent heading, so it is
                    // bolded like the first entry built in initView.
                    TextView tvTopic = v.findViewById(R.id.tvTopic);
                    tvTopic.getPaint().setFakeBoldText(true);
                    // After the removals, index 0 is the entry that leads up a level, so its
                    // ivLeft marker is made visible.
                    View parentParent = root.getChildAt(0);
                    ImageView ivLeft = parentParent.findViewById(R.id.ivLeft);
                    ivLeft.setVisibility(View.VISIBLE);
                    inflater = LayoutInflater.from(this);
                    for (int i = 0; i < mParentCatalog.getChildren().size(); i++) {
                        CatalogInfo catalogInfo = mParentCatalog.getChildren().get(i);
                        View nv = inflater.inflate(R.layout.topic_option, null);
                        nv.setTag(catalogInfo);
                        TextView tvTopic1 = nv.findViewById(R.id.tvTopic);
                        String txt = getCatalogText(catalogInfo.getCode(), catalogInfo.getName());
                        tvTopic1.setText(txt);
                        tvTopic1.setTextSize(getCatalogTextSize(catalogInfo.getCode()));
                        root.addView(nv);
                        nv.setOnClickListener(this);
                    }
                    mDrawerLayout.closeDrawers();
                } else {
                    // A leaf entry keeps the drawer as it is, but mCurrentCode has already
                    // changed, so closing the drawer still reloads the list.
                    mDrawerLayout.closeDrawers();
                }
            }
        }

    }

    // Catalog codes are hex; deeper levels are set in lower bytes and get smaller text
    private int getCatalogTextSize(String catalogCode) {
        // The highest nonzero byte of the hex code sets the size: 0 gives 18, "010203" gives 16
        // because its high byte is set, "000100" gives 14 and "000001" gives 12.
        int value = Integer.parseInt(catalogCode, 16);
        int size;
        if (value == 0) {
            size = 18;
        } else {
            if ((value & 0xff0000) > 0) {
                size = 16;
            } else {
                if ((value & 0xff00) > 0) {
                    size = 14;
                } else {
                    if ((value & 0xff) > 0) {
                        size = 12;
                    } else {
                        // Reached only when the value is nonzero but its low three bytes are all
                        // zero, which needs bits above the 24th.
                        size = 10;
                    }
                }
            }
        }
        return size;
    }

    // Indents the name by catalog level
    private String getCatalogText(String catalogCode, String name) {
        // Uses the same byte tests as getCatalogTextSize: code 0 gets a fixed label and ignores
        // name; a nonzero high, middle or low byte adds one, two or three leading spaces.
        int value = Integer.parseInt(catalogCode, 16);
        String txt;
        if (value == 0) {
            txt = "全部";
        } else {
            if ((value & 0xff0000) > 0) {
                txt = " " + name;
            } else {
                if ((value & 0xff00) > 0) {
                    txt = "  " + name;
                } else {
                    if ((value & 0xff) > 0) {
                        txt = "   " + name;
                    } else {
                        txt = name;
                    }
                }
            }
        }
        return txt;
    }

    /**
     * Runs one search request off the UI thread and applies its result on the UI thread; errCode
     * carries any failure from doInBackground to onPostExecute.
     */
    class SearchCoursesAsynTask extends AsyncTask<Integer, Void, String> {
        private int page;
        /**
         * 0 means success; 101 marks a non-200 status, 102 a reply that could not be parsed, 103
         * any exception thrown during the request.
         */
        private int errCode = 0;

        @Override
        protected String doInBackground(Integer... args) {
            // page is kept on the task so onPostExecute knows whether to replace or append and how
            // to report an empty reply.
            page = args[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Waits up to 5 seconds to connect and up to 30 seconds between reads; a timeout
                // throws and is reported as error 103.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.courses.example/api/column/searchColumn");
                // The request is tied to the user's session by sending the application's session
                // id as the JSESSIONID cookie.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("page", String.valueOf(page)));
                paramList.add(new BasicNameValuePair("rows", String.valueOf(MAX_PAGE_ROWS)));
                paramList.add(new BasicNameValuePair("key", mKeyString));
                paramList.add(new BasicNameValuePair("catalog", mCurrentCode));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
                // The form body holds page, rows, key and catalog, encoded as UTF-8.
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String result = EntityUtils.toString(response.getEntity()).trim();
                    return result;
                } else {
                    // A non-200 status returns null without reading the body, and the error is
                    // reported in onPostExecute.
                    errCode = 101;
                }
            } catch (Exception ex) {
                errCode = 103;
            } finally {
                // Runs on every path, including the early return of the body, so each request's
                // connections are released.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Removing itself keeps mSearchTasks limited to unfinished tasks, so onDestroy cancels
            // only those.
            mSearchTasks.remove(this);
            dialog.dismiss();
            if (result != null) {
                int length = 0;
                try {
                    // processData clears the list first on page 1, so even an empty first page
                    // clears the old rows.
                    length = processData(page, result);
                    mAdapter.notifyDataSetChanged();
                    // A non-empty page updates the count label; the extra size check shows a toast
                    // only when the list is still empty.
                    if (length > 0) {
                        mListView.onRefreshComplete();
                        mTvTotalCount.setText(new StringBuilder().append(getResources().getString(R.string.label_course_count)).append(String.valueOf(mTotalCount)).toString());
                        if(mCourseList.size()<1){
                            Toast.makeText(CourseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
                        }
                    } else if (page > 1) {
                        mListView.onRefreshComplete();
                        mTvTotalCount.setText(new StringBuilder().append(getResources().getString(R.string.label_course_count)).append(String.valueOf(mTotalCount)).toString());
                        Toast.makeText(CourseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
                    } else {
                        mListView.onRefreshComplete();
                        mTvTotalCount.setText(new StringBuilder().append(getResources().getString(R.string.label_course_count)).append(String.valueOf(mTotalCount)).toString());
                        if (mCourseList.size() < 1) {
                            Toast.makeText(CourseListActivity.this, "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    // A parse error can leave the list cleared or partly filled, so the adapter is
                    // still told to redraw before the error is reported.
                    mAdapter.notifyDataSetChanged();
                    errCode = 102;
                }
            }
            // Errors from the request (101, 103) and from parsing (102) all end here: the refresh
            // indicator stops, the label is refreshed and a toast is built from the code.
            if (errCode != 0) {
                mListView.onRefreshComplete();
                mTvTotalCount.setText(new StringBuilder().append(getResources().getString(R.string.label_course_count)).append(String.valueOf(mTotalCount)).toString());
                String errMsg = "未知错误";
                // Any code other than 101, 102 or 103 keeps the default unknown-error message.
                switch (errCode) {
                    case 101:
                        errMsg = "网络错误";
                        break;
                    case 102:
                        errMsg = "数据格式错误";
                        break;
                    case 103:
                        errMsg = "网络连接超时";
                        break;
                }
                Toast.makeText(CourseListActivity.this, "获取搜索结果失败: " + errMsg, Toast.LENGTH_SHORT).show();

            }
        }
    }

    private int processData(int page, String data) throws Exception {
        // Page 1 replaces the list and later pages append to it, which is what the pull-up page
        // calculation depends on.
        if (page == 1) {
            mCourseList.clear();
        }
        JSONObject json = new JSONObject(data);
        // "count" is the total across all pages, not this page's size; it is stored before the
        // rows are read.
        mTotalCount = json.getInt("count");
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
            // likeCount and commentCount are optional; every other field is read with a getter
            // that throws JSONException when it is missing, which ends the parse as error 102.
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
            // The server sends these flags as integers, and any nonzero value counts as true.
            item.setSubscribed(obj.getInt("issubscribe") != 0);
            item.setJoined(obj.getInt("isjoin") != 0);
            mCourseList.add(item);
        }
        // Returns this page's row count, not the list size; onPostExecute uses zero to tell an
        // empty page apart.
        return length;
    }
}

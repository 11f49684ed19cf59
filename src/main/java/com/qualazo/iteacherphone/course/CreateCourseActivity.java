/*
 * A four-page wizard that creates a course and returns it to the calling activity. The pages are
 * inflated once and swapped into a single container by the setView methods. Each page's find
 * method attaches that page's listeners the first time it is shown. The name, catalog code and
 * description collected along the way are held in fields. The last page reads them in a background
 * task that posts them to the server, and on success the parsed course is set as the activity
 * result.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CatalogViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the catalog grid, so onItemClick drives the
 * drill-down through the catalog tree on the third page.
 */
public class CreateCourseActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private BaseApplication myApp;
    private Toolbar toolbar;
    private ProgressDialog dialog;

    /**
     * The wizard pages are inflated once in onCreate and reused, so text typed on a page survives
     * moving back and forth between pages.
     */
    private View layout0;
    private View layout1;
    private View layout2;


    /**
     * Set by find1, find2 and find3 so each page's listeners are attached only once, even though
     * its setView method can run many times.
     */
    boolean view1Loaded = false;
    boolean view2Loaded = false;
    boolean view3Loaded = false;
    private View layout3;




    private ViewGroup mViewGroup;
    /**
     * Index of the page now shown, from 0 to 3; the toolbar home button reads it to step back one
     * page.
     */
    private int selectedViewIndex = 0;

    private GridView mTopicGridView;

    /**
     * mRootCatalog is the top of the tree; mParentCatalog is the level whose children the grid is
     * currently listing.
     */
    private CatalogInfo mRootCatalog;
    private CatalogInfo mParentCatalog;
    private List<CatalogInfo> mCatalogList = new ArrayList<>();

    private String mCourseName;
    private String mDescr;
    /**
     * "000000" doubles as the root code in backTo and as the "nothing chosen" value that the third
     * page's next button refuses to pass.
     */
    private String mSelectedCatalogCode = "000000";

    private CatalogViewAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        myApp = (BaseApplication) this.getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("新建课程");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);

        // Passing null to getCatalog yields the catalog root that every later drill-down starts
        // from.
        mRootCatalog = CatalogManager.getInstance(this).getCatalog(null);
        mParentCatalog = mRootCatalog;

        // Fills mCatalogList now, before find2 builds the adapter over it, so the grid already has
        // the top-level entries when page 2 first opens.
        readCatalog(mParentCatalog);

        mViewGroup = findViewById(R.id.viewGroup);

        LayoutInflater inflater = LayoutInflater.from(this);
        layout0 = inflater.inflate(R.layout.view_create_course_0, null);
        layout1 = inflater.inflate(R.layout.view_create_course_1, null);
        layout2 = inflater.inflate(R.layout.view_create_course_2, null);
        layout3 = inflater.inflate(R.layout.view_create_course_3, null);


        setView0();

        // The first page only advances when the agreement checkbox is ticked; otherwise a toast is
        // shown and the page stays.
        Button btnNext = layout0.findViewById(R.id.btnNext);
        final CheckBox cbNext = layout0.findViewById(R.id.cbNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbNext.isChecked()) {
                    setView1();
                } else {
                    Toast.makeText(CreateCourseActivity.this, "同意本协议后方能创建课程!", Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The toolbar up arrow steps back one page; only on page 0 does it cancel and close the
     * activity with RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (selectedViewIndex == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else if (selectedViewIndex == 1) {
                    setView0();
                } else if (selectedViewIndex == 2) {
                    setView1();
                } else if (selectedViewIndex == 3) {
                    setView2();
                }
                break;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing here keeps the progress dialog from outliving the activity if it is destroyed
     * while the upload is running.
     */
    @Override
    public void onDestroy() {
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Each setView method records the index, clears the container and adds the one cached layout,
     * so exactly one page is attached at a time.
     */
    private void setView0() {
        selectedViewIndex = 0;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout0);
    }

    private void setView1() {
        selectedViewIndex = 1;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout1);
        find1();
    }

    private void setView2() {
        selectedViewIndex = 2;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout2);
        find2();
    }

    private void setView3() {
        selectedViewIndex = 3;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout3);
        find3();
    }

    /**
     * Wires page 1, where the course name is entered; the keyboard Done action and the next button
     * both validate it the same way.
     */
    private void find1() {
        if (!view1Loaded) {
            final EditText etName = layout1.findViewById(R.id.etName);

            Button btnNext = layout1.findViewById(R.id.btnNext);
            Button btnPrev = layout1.findViewById(R.id.btnPrev);

            // Done hides the soft keyboard first and then, if the name is non-empty, stores it in
            // mCourseName and moves on; an empty name only shows a toast.
            etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_DONE:
                            //收起键盘
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                            String courseName = etName.getText().toString();
                            if (!courseName.isEmpty()) {
                                mCourseName = courseName;
                                setView2();
                            } else {
                                Toast.makeText(CreateCourseActivity.this, "课程名不能为空", Toast.LENGTH_LONG).show();
                            }
                            break;

                        default:
                            break;
                    }
                    // Returning true for every action, not just Done, tells the editor that all
                    // its actions were handled here.
                    return true;
                }
            });

            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView0();
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String courseName = etName.getText().toString();
                    if (!courseName.isEmpty()) {
                        mCourseName = courseName;
                        //收起键盘
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                        }
                        setView2();
                    } else {
                        Toast.makeText(CreateCourseActivity.this, "课程名不能为空", Toast.LENGTH_LONG).show();
                    }
                }
            });
            view1Loaded = true;
        }
    }

    /**
     * Wires page 2, the catalog picker; the adapter is built over mCatalogList, the same list
     * object readCatalog refills, so later refills only need notifyDataSetChanged.
     */
    private void find2() {
        if (!view2Loaded) {

            mTopicGridView = layout2.findViewById(R.id.gvTopics);
            mAdapter = new CatalogViewAdapter(this, mCatalogList);
            mTopicGridView.setAdapter(mAdapter);
            mTopicGridView.setOnItemClickListener(this);

            Button btnPrev = layout2.findViewById(R.id.btnPrev);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView1();
                }
            });
            Button btnNext = layout2.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advancing requires that a catalog entry has been tapped, since
                    // mSelectedCatalogCode keeps its initial value until onItemClick or backTo
                    // changes it.
                    if (mSelectedCatalogCode.equals("000000")) {
                        Toast.makeText(CreateCourseActivity.this, "请设置好微课的类别后再继续...", Toast.LENGTH_LONG).show();
                    } else {
                        setView3();
                    }
                }
            });

            view2Loaded = true;
        }
    }

    /**
     * Wires page 3, where the description is entered and the course is submitted.
     */
    private void find3() {
        if (!view3Loaded) {

            Button btnPrev = layout3.findViewById(R.id.btnPrev);
            Button btnComplete = layout3.findViewById(R.id.btnComplete);

            final EditText etDescr = layout3.findViewById(R.id.etDescr);

            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView2();
                }
            });

            btnComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A description made only of whitespace trims to empty and is rejected like a
                    // blank one.
                    String descr = etDescr.getText().toString().trim();
                    if (descr.isEmpty()) {
                        Toast.makeText(CreateCourseActivity.this, "课程简介不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        mDescr = descr.trim();
                        // The dialog stays up until onPostExecute dismisses it, covering the whole
                        // network request.
                        dialog.show();
                        CreateCourseAsynTask createCourseAsynTask = new CreateCourseAsynTask();
                        createCourseAsynTask.execute();
                    }
                }
            });

            view3Loaded = true;
        }
    }

    /**
     * Rewinds the catalog picker after a selected chip is removed; for the root code it restarts
     * at the top, otherwise it moves up to the parent of the removed entry and treats that parent
     * as the selection.
     */
    public void backTo(String code) {
        mCatalogList.clear();
        if (code.equals("000000")) {
            mParentCatalog = mRootCatalog;
            mSelectedCatalogCode = "000000";
            readCatalog(mParentCatalog);
        } else {
            // Looks the removed entry up by its code to reach its parent, so the grid then lists
            // the removed entry together with its siblings again.
            CatalogInfo catalog = CatalogManager.getInstance(this).getCatalog(code);
            mParentCatalog =  catalog.getParent();
            mSelectedCatalogCode = mParentCatalog.getCode();
            readCatalog(mParentCatalog);
        }
    }

    /**
     * Clears mCatalogList and copies in the children of the given node, refilling the same list
     * object in place rather than swapping in a new one.
     */
    public void readCatalog(CatalogInfo parent) {
        mCatalogList.clear();
        List<CatalogInfo> items = parent.getChildren();
        for (int i=0; i<items.size(); i++) {
            CatalogInfo catalogInfo = items.get(i);
            mCatalogList.add(catalogInfo);
        }
    }

    /**
     * Tapping a grid entry descends into it: the grid is refilled with that entry's children, its
     * code becomes the selection, and a removable chip naming it is appended to the selected area.
     */
    @Override
    public  void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CatalogInfo item = mCatalogList.get(position);
        String newCode = item.getCode();
        // The tapped entry is looked up as a child of the current level, so mParentCatalog follows
        // the path the user has tapped down the tree.
        mParentCatalog = mParentCatalog.getChild(newCode);
        readCatalog(mParentCatalog);

        mAdapter.notifyDataSetChanged();

        mSelectedCatalogCode = newCode;
        // Each chip is tagged with its catalog code as a String, which the remove handler below
        // parses to decide which chips to drop.
        View selectedTopicView = LayoutInflater.from(this).inflate(R.layout.topic_selected, null);
        selectedTopicView.setTag(item.getCode());
        final   ViewGroup root = findViewById(R.id.selectedArea);
        TextView tvSlectedTopic = selectedTopicView.findViewById(R.id.tvSlectedTopic);
        tvSlectedTopic.setText(item.getName());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        selectedTopicView.setLayoutParams(param);
        root.addView(selectedTopicView);

        ImageView removeView = selectedTopicView.findViewById(R.id.ivRemove);
        removeView.setTag(item);
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CatalogInfo item = (CatalogInfo) v.getTag();
                String code = item.getCode();
                int length = root.getChildCount();
                List<View> removeList = new ArrayList<>();
                int i;
                for (i=0; i<length; i++) {
                    View vv = root.getChildAt(i);
                    // Tags are compared as hexadecimal numbers; every chip whose value is at least
                    // the removed code's is dropped. For example, with chips tagged "1A" (26) and
                    // "1A05" (6661), removing "1A" drops both, because 6661 >= 26.
                    int icode = Integer.parseInt((String) vv.getTag(), 16);
                    if (icode >= Integer.parseInt(code, 16)) {
                        removeList.add(vv);
                    }
                }
                for (i=0; i<removeList.size(); i++) {
                    View vv = removeList.get(i);
                    root.removeView(vv);
                }
                // Chips are removed first, and then backTo refills the list so that the grid and
                // the selection match what is still shown.
                backTo(code);
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Sends the collected name, description and catalog code to the server off the UI thread and
     * returns the created course, or null on any failure.
     */
    class CreateCourseAsynTask extends AsyncTask<Void, Void, CourseInfo> {
        /**
         * Left at 0 on success; 101 means a non-200 reply, 102 a JSON error, and 103 any other
         * exception; a non-zero "err" from the server is stored as it came.
         */
        private int errCode = 0;
        @Override
        protected CourseInfo doInBackground(Void... params) {

            DefaultHttpClient httpclient = null;
            try {

                HttpParams parms = new BasicHttpParams();
                //设置连接超时和 Socket 超时
                parms.setParameter("charset", "UTF-8");
                // The timeouts are in milliseconds: 5 seconds to connect and 30 seconds waiting
                // for socket data.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.course-service.example/api/column/addColumn");
                // The request is tied to the user's login by sending the session id kept by
                // BaseApplication as the JSESSIONID cookie.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
                // The three fields are sent as one JSON string held in a single form field named
                // addColumn, encoded as UTF-8.
                JSONObject json = new JSONObject();
                json.put("title", mCourseName);
                json.put("intro", mDescr);
                json.put("catalog", mSelectedCatalogCode);

                List<NameValuePair> paramList = new ArrayList<>();
                paramList.add(new BasicNameValuePair("addColumn", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                // Only an HTTP 200 reply is parsed; its body must be a JSON object whose "err"
                // value is 0 before a course is built from it.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity()).trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    // Any missing key read with a getXxx call here throws JSONException, so that
                    // request ends with null and errCode 102.
                    errCode = jsonObj.getInt("err");
                    if (errCode == 0) {
                        Message msg = new Message();
                        CourseInfo info = new CourseInfo();
                        info.setCourseId(jsonObj.getLong("columnid"));
                        info.setName(jsonObj.getString("title"));
                        // catalog is the only optional key in the reply; every other field is
                        // required.
                        if (jsonObj.has("catalog")) {
                            info.setCatalogCode(jsonObj.getString("catalog"));
                        }
                        info.setDescr(jsonObj.getString("intro"));
                        info.setPublisherId(jsonObj.getLong("userid"));
                        info.setAuthor(jsonObj.getString("nickname"));
                        info.setStatus(jsonObj.getInt("status"));
                        info.setCreateTimestamp(jsonObj.getLong("createdate"));
                        // A new course starts with one author, the creator.
                        info.setAuthorCount(1);
                        return info;
                    }
                } else {
                    errCode = 101;
                }
            } catch (JSONException ex) {
                errCode = 102;
            } catch (Exception ex) {
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            // Reached for a non-200 status, a non-zero server err, or a caught exception; the
            // finally block has already shut the client's connection manager down.
            return null;
        }

        @Override
        protected void onPostExecute(CourseInfo result) {
            dialog.dismiss();
            if (result != null) {
                Intent intent = new Intent();
                Bundle bundle   =   new Bundle();
                // The caller reads the new course from the "course" extra, as a Parcelable, in the
                // RESULT_OK intent.
                bundle.putParcelable("course", result);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                Toast toast = Toast.makeText(CreateCourseActivity.this,
                        "课程创建成功!", Toast.LENGTH_SHORT);

                toast.show();
                CreateCourseActivity.this.finish();
            } else {
                dialog.dismiss();
                Toast toast = Toast.makeText(CreateCourseActivity.this,
                        "课程创建失败!", Toast.LENGTH_SHORT);

                toast.show();
            }
        }
    }


}

/*
 * Shows the knowledge points of one subject of a course in a grid and lets the user add, open,
 * preview and delete them. onCreate reads the course and subject from the intent extras, fills
 * mPointList from MapManager and binds it to the grid adapter, and onResume refills it on every
 * return to the screen. New points come back from CreateKnowledgePointActivity through
 * onActivityResult and go into both MapManager and the list. Deletion starts in onItemRemoveClick,
 * which runs DeleteAsynTask; only a zero error code from the server removes the point locally.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.KnowledgePointGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointItem;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the grid's click and long-click listener: a tap opens the point's settings
 * screen, and a long press hands selection display to the adapter.
 */
public class KnowledgePointManagerActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    public static final int MENUITEM_ID_ADD = 1;
    public static final int MENUITEM_ID_PREVIEW = 2;
    /**
     * Matched in onActivityResult so that only results from the create screen are turned into new
     * points.
     */
    public static final int REQUEST_CODE_CREATE_NEW = 1001;

    private Toolbar toolbar;
    private TextView mTvSubject, mTvTip;
    private View mViewNoSubject;

    private GridView mGvPoints;
    private KnowledgePointGridViewAdapter mAdapter;

    /**
     * Parcelable taken from the "course" extra; it is forwarded to every screen started from here,
     * and its status gates deletion.
     */
    private CourseInfo mCourseInfo;

    private List<KnowledgePointItem> mPointList = new ArrayList<>();

    /**
     * Zero is used when the intent carries no "subjectId", together with a name for the collection
     * of points outside any subject.
     */
    private long mSubjectId = 0;
    private String mSubjectName;
    private BaseApplication myApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_knowledge_point_manager);

        Bundle bundle = getIntent().getExtras();
        // Assumes the starting intent always has extras, since getExtras() is dereferenced without
        // a check.
        mCourseInfo = bundle.getParcelable("course");

        if (bundle.containsKey("subjectId")) {
            mSubjectId = bundle.getLong("subjectId");
            mSubjectName = bundle.getString("subjectName");
        } else {
            mSubjectId = 0;
            mSubjectName = "非专题知识点集合";
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("知识点管理");
        setSupportActionBar(toolbar);

        // The up arrow shown here is handled as android.R.id.home in onOptionsItemSelected, which
        // finishes the activity.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        myApp = (BaseApplication) getApplication();

        // The grid works on its own list of KnowledgePointItem wrappers, built here and again on resume;
        // additions and deletions made here update both this list and MapManager.
        List<KnowledgePointInfo> list =
                MapManager.getInstance().getPointListBySubjectId(mSubjectId);

        for (int i = 0; i < list.size(); i++) {
            KnowledgePointItem item = new KnowledgePointItem(list.get(i));
            mPointList.add(item);
        }

        // Must run after mPointList is filled, because the adapter is built over this list, and
        // later changes only become visible through notifyDataSetChanged.
        initView();
    }

    private void initView() {
        mGvPoints = findViewById(R.id.gridView1);
        mAdapter = new KnowledgePointGridViewAdapter(this, mPointList);
        mGvPoints.setAdapter(mAdapter);

        mGvPoints.setOnItemClickListener(this);
        mGvPoints.setOnItemLongClickListener(this);

        mViewNoSubject = findViewById(R.id.vNoSubject);
        mTvTip = findViewById(R.id.tvTip);
        mTvSubject = findViewById(R.id.tvSubject);
        mTvSubject.setText("当前专题：" + mSubjectName);

        // The same empty-state check recurs in onResume, onActivityResult and onPostExecute, so
        // the "no points" view tracks the list after every change.
        if (mPointList.size() > 0) {
            mViewNoSubject.setVisibility(View.GONE);
        } else {
            mViewNoSubject.setVisibility(View.VISIBLE);
            mTvTip.setText("本专题尚未包含任何知识点...");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mPointList is rebuilt from MapManager on resume, so a point moved to another subject in
        // its settings screen leaves this grid.
        mPointList.clear();
        for (KnowledgePointInfo kp : MapManager.getInstance().getPointListBySubjectId(mSubjectId)) {
            mPointList.add(new KnowledgePointItem(kp));
        }
        // Clearing and refilling the same list instance, rather than replacing it, lets the
        // existing adapter pick up the new contents.
        mAdapter.notifyDataSetChanged();

        if (mPointList.size() > 0) {
            mViewNoSubject.setVisibility(View.GONE);
        } else {
            mViewNoSubject.setVisibility(View.VISIBLE);
            mTvTip.setText("本专题尚未包含任何知识点...");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both items are built in code with ids that onOptionsItemSelected switches on, and they
        // are always shown in the toolbar.
        MenuItem mnuAdd = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE, "添加知识点");
        mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuAdd.setIcon(R.drawable.add_white_64);

        MenuItem mnuPreview = menu.add(Menu.NONE, MENUITEM_ID_PREVIEW, Menu.NONE, "预览");
        mnuPreview.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuPreview.setIcon(R.drawable.preview_white_64);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENUITEM_ID_ADD:
                intent = new Intent(KnowledgePointManagerActivity.this,
                        CreateKnowledgePointActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("course", mCourseInfo);
                // The create screen returns a subjectId, and onActivityResult adds the new point
                // here only if that id equals this screen's subject.
                bundle.putLong("subjectId", mSubjectId);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_CREATE_NEW);
                break;
            case MENUITEM_ID_PREVIEW:
                intent = new Intent(KnowledgePointManagerActivity.this,
                        KnowledgeMapActivity.class);
                bundle = new Bundle();
                bundle.putParcelable("course", mCourseInfo);
                bundle.putLong("subjectId", mSubjectId);
                // The map preview also gets the subject name, which the create screen does not.
                bundle.putString("subjectName", mSubjectName);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case android.R.id.home:
                this.finish();
                break;
        }
        // All three cases fall through to the superclass result rather than returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The grid position indexes mPointList directly, which relies on the adapter showing items
        // in list order.
        KnowledgePointItem item = mPointList.get(position);

        Intent intent = new Intent(KnowledgePointManagerActivity.this,
                KnowledgePointSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("course", mCourseInfo);
        // Only the point's id is sent, not the point object.
        bundle.putLong("knowledgePointId", item.getKnowledgePointInfo().getId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        mAdapter.changeSelection(view, position);
        // Returning true consumes the long press, so Android does not also deliver it as an
        // ordinary item click.
        return true;
    }

    /**
     * Takes a grid position, which must still be valid in mPointList; while the course has status
     * 2, the user is only told with a toast and nothing is removed.
     */
    public void onItemRemoveClick(int position) {
        // status 2: course is online
        if (mCourseInfo.getStatus() == 2) {
            Toast toast = Toast.makeText(this, "上架期间不能删除知识点!", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The item is captured before the dialog opens because the anonymous listener can only
            // use a final local.
            final KnowledgePointItem item = mPointList.get(position);
            new AlertDialog.Builder(this)
                    .setTitle("提醒")
                    .setMessage("知识点删除后，该知识点与其它知识点之间的关联也将被删除。您确定要删除该知识点吗？")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dlg,
                                                    int whichButton) {
                                    DeleteAsynTask deleteAsynTask = new DeleteAsynTask();
                                    // The point's id is passed as the task's single Long parameter
                                    // and read back as params[0].
                                    deleteAsynTask.execute(item.getKnowledgePointInfo().getId());

                                    // The OK result is set as soon as the user confirms, without
                                    // waiting for the server's reply to the delete request.
                                    setResult(RESULT_OK);
                                }
                            }).setNegativeButton("取消", null).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
            case REQUEST_CODE_CREATE_NEW:
                // Cancelled or failed returns from the create screen are ignored.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = returnedIntent.getExtras();
                    long subjectId = bundle.getLong("subjectId");

                    // A point created for another subject is not added here or to MapManager; for
                    // example, a returned subjectId of 7 while viewing subject 0 changes nothing.
                    if (subjectId == mSubjectId) {
                        long kpId = bundle.getLong("id");
                        String kpName = bundle.getString("name");
                        String catalogCode = bundle.getString("catalog");

                        KnowledgePointInfo newKP = new KnowledgePointInfo();
                        newKP.setId(kpId);
                        newKP.setSubjectId(subjectId);
                        newKP.setName(kpName);
                        newKP.setCatalogCode(catalogCode);

                        // "upper" holds ids of prerequisite points, each resolved through
                        // MapManager; unknown ids are skipped, so for [5, 9] with 9 missing, only
                        // point 5 becomes a dependency.
                        if (bundle.containsKey("upper")) {
                            long upperArray[] = bundle.getLongArray("upper");
                            for (int i = 0; i < upperArray.length; i++) {
                                KnowledgePointInfo kp = MapManager.getInstance()
                                        .getPointById(upperArray[i]);
                                if (kp != null) {
                                    newKP.addDependencePoint(kp);
                                }
                            }
                        }

                        // The point goes into MapManager before the list, because onResume runs
                        // after onActivityResult and rebuilds mPointList from MapManager, which
                        // keeps the new point.
                        MapManager.getInstance().addKnowledgePoint(newKP);

                        mPointList.add(new KnowledgePointItem(newKP));
                        mAdapter.notifyDataSetChanged();

                        if (mPointList.size() > 0) {
                            mViewNoSubject.setVisibility(View.GONE);
                        } else {
                            mViewNoSubject.setVisibility(View.VISIBLE);
                            mTvTip.setText("本专题尚未包含任何知识点...");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Posts the delete request off the UI thread; errCode and kpId are written in doInBackground
     * and read in onPostExecute on the UI thread.
     */
    class DeleteAsynTask extends AsyncTask<Long, Void, Void> {
        /**
         * Local failure codes 101 to 103 sit apart from the server's own err values, such as 1 and
         * 2, that onPostExecute also interprets.
         */
        private static final int ERR_NETWORK = 101;
        private static final int ERR_DATA = 102;
        private static final int ERR_IO = 103;

        /**
         * Zero means success; it is either left at zero or overwritten with the server's err field
         * or a local failure code.
         */
        private int errCode = 0;

        /**
         * Kept so onPostExecute knows which point to remove once the server confirms.
         */
        private long kpId;

        @Override
        protected Void doInBackground(Long... params) {
            kpId = params[0];

            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                // Allows 5 seconds to connect and 30 seconds of socket inactivity before an
                // IOException, which maps to ERR_IO.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.courses.example/api/column/delKnowledge");
                // The session id held by BaseApplication is sent as the JSESSIONID cookie so the
                // server can identify the logged-in user.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                // The form carries one field, "delKnowledge", whose value is a JSON object such as
                // {"knowledgeid":42}.
                json.put("knowledgeid", kpId);

                params1.add(new BasicNameValuePair("delKnowledge", json.toString()));

                httppost.setEntity(new UrlEncodedFormEntity(params1, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                // On HTTP 200 the server's "err" value becomes errCode unchanged; any other status
                // is reported as ERR_NETWORK.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity()).trim();

                    JSONObject jsonResult = new JSONObject(strResult);

                    this.errCode = jsonResult.getInt("err");
                } else {
                    this.errCode = ERR_NETWORK;
                }

            } catch(IOException e){
                // Only IO and JSON failures are caught; each leaves a distinct local code for
                // onPostExecute.
                this.errCode = ERR_IO;
            } catch(JSONException e){
                this.errCode = ERR_DATA;
            } finally {
                if (httpclient != null) {
                    // Runs on every path through the try, releasing the client's connections once
                    // it was created.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure the list and MapManager stay untouched and only a toast explains why.
            if (this.errCode != 0) {
                String errMsg = "未知错误";

                // Only server codes 1 and 2 and ERR_NETWORK get specific messages; ERR_IO,
                // ERR_DATA and other server codes fall to the default "unknown error" text.
                switch(this.errCode){
                    case 1:
                        errMsg = "请先登录";
                        break;
                    case 2:
                        errMsg = "没有权限";
                        break;
                    case ERR_NETWORK:
                        errMsg = "网络错误";
                        break;
                    default:
                        break;
                }

                Toast toast = Toast.makeText(KnowledgePointManagerActivity.this, "删除知识点失败：" + errMsg, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Removes the first entry with a matching id; for example, kpId 42 at index 3 is
                // removed there and then from MapManager. If no entry matches, MapManager is left
                // unchanged as well.
                for (int i = 0; i < mPointList.size(); i++) {
                    if (mPointList.get(i).getKnowledgePointInfo().getId() == kpId) {
                        mPointList.remove(i);

                        MapManager.getInstance().removeKnowledgePoint(kpId);

                        break;
                    }
                }
                // Runs whether or not a match was found, so the grid and the empty-state view are
                // refreshed either way.
                mAdapter.notifyDataSetChanged();

                if (mPointList.size() > 0) {
                    mViewNoSubject.setVisibility(View.GONE);
                } else {
                    mViewNoSubject.setVisibility(View.VISIBLE);
                    mTvTip.setText("本专题尚未包含任何知识点...");
                }
            }
        }
    }
}

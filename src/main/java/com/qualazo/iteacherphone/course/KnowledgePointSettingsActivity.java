/*
 * Shows and edits one knowledge point of a course: its name, catalog, subject, upstream points and
 * linked video and exercise counts. onCreate resolves the point by id through MapManager, copies
 * its dependence list into mUpperList for the grid and requests the current video count. Each edit
 * comes from a text dialog or from a picker activity answered in onActivityResult. It then starts
 * one inner AsyncTask that POSTs a JSON form field with the session cookie off the UI thread. Back
 * on the UI thread each task updates the shared point objects, mUpperList and the views, and
 * closes the shared ProgressDialog.
 */
package com.qualazo.iteacherphone.course;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.CatalogPickDialogActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.KPSimpleGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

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

//知识点设置
public class KnowledgePointSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult in onClick; onActivityResult switches on them
     * to decide how to read the returned extras.
     */
    public static final int REQUEST_CODE_ADD_UPPER = 1001;
	public static final int REQUEST_CODE_CHANGE_SUBJECT = 1002;
    public static final int REQUEST_CODE_CHANGE_CATALOG = 1003;
    public static final int REQUEST_CODE_MANAGER_VIDEOS = 1004;
    public static final int REQUEST_CODE_MANAGER_EXERCISES = 1005;

    private Toolbar toolbar;
	
	private TextView mTvName;           //知识点名称
    private TextView mTvCatalogName;    //知识点类别名称
    private TextView mTvSubject;    //知识点所属的专题名称

    private GridView mGvUpper;
    /**
     * Backing list of the upstream-point grid. It is filled from the point's dependence list but
     * is a separate list, so every add or remove has to change both lists and then notify
     * mUpperAdapter.
     */
    private List<KnowledgePointInfo> mUpperList = new ArrayList<KnowledgePointInfo>();
    private KPSimpleGridViewAdapter mUpperAdapter;

    private Button mBtnVideos;
    private Button mBtnExercises;
    private TextView mTvVideosCount;
    private TextView mTvExercisesCount;

    /**
     * One progress dialog shared by all tasks; each task dismisses it when it finishes, though
     * only removing an upstream point shows it. It is created in initView, and onDestroy relies on
     * that.
     */
    private ProgressDialog dialog;

    /**
     * Course taken from the launching Intent; its course id goes into every request, and the whole
     * object is forwarded to the picker and manager screens.
     */
    private CourseInfo  mCourseInfo;
	/**
	 * The knowledge point being edited, looked up in MapManager rather than unparcelled from the
	 * Intent, so changes made here through its setters and lists go to the object MapManager
	 * returned.
	 */
	private KnowledgePointInfo mPoint;

    /**
     * Application object that supplies the session id every request sends as its JSESSIONID
     * cookie.
     */
    BaseApplication myApp;
	
	/**
	 * Reads the extras, resolves the point and fills the views before starting the count request,
	 * because that request reads mPoint and mCourseInfo in the background. The extras and the
	 * resolved point are used without null checks, so the launching Intent must carry both keys
	 * and the id must resolve.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_point_settings);

        myApp = (BaseApplication)getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("知识点设置");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        
        
        Bundle bundle = getIntent().getExtras();
         mCourseInfo = bundle.getParcelable("course");

        // getLong yields 0 when the knowledgePointId key is absent.
        long id = bundle.getLong("knowledgePointId");
        mPoint = MapManager.getInstance().getPointById(id);

        // Copies the dependences one by one so mUpperList is its own list; later adds and removes
        // update both lists explicitly.
        for(int i=0; i<mPoint.getDependenceList().size(); i++) {
            mUpperList.add(mPoint.getDependenceList().get(i));
        }
        initView();

        // 初始化页面信息
        GetCourseVideosCountAsynTask getCourseVideosCountAsynTask = new GetCourseVideosCountAsynTask();
        // Fetches the server's video count for this point; on success it replaces the count stored
        // on the point and rewrites the label initView set from the local value.
        getCourseVideosCountAsynTask.execute();
    }
	
	/**
	 * Binds the views to the point's current values and wires the click handlers. It must run
	 * after mPoint is set, since it reads it, and before any task finishes, since every
	 * onPostExecute touches these views and the dialog.
	 */
	public void initView() {

        mTvName = findViewById(R.id.tvName);
        mTvCatalogName = findViewById(R.id.tvCatalogName);
        mTvSubject = findViewById(R.id.tvSubject);


        mTvName.setText(mPoint.getName());

        // The catalog label comes from CatalogManager by the point's catalog code; ModifyAsynTask
        // repeats the same lookup after a successful edit.
        String catalogName = CatalogManager.getInstance(this).getName2ByCode(mPoint.getCatalogCode());
        mTvCatalogName.setText(catalogName);

        // A subject id MapManager cannot resolve is shown as the no-subject placeholder text;
        // ModifyAsynTask applies the same rule.
        SubjectInfo subjectInfo = MapManager.getInstance().findBySubjectId(mPoint.getSubjectId());
        if (subjectInfo != null) {
            mTvSubject.setText(subjectInfo.getName());
        } else {
            mTvSubject.setText("未设专题");
        }

        mGvUpper = findViewById(R.id.gridView1);
        mUpperAdapter = new KPSimpleGridViewAdapter(this, mUpperList);
        mGvUpper.setAdapter(mUpperAdapter);

        // The three modify rows and btnAdd all use this activity as listener; onClick tells them
        // apart by view id.
        View vModifyName = findViewById(R.id.vModifyName);
        vModifyName.setOnClickListener(this);

        View vModifyCatalog = findViewById(R.id.vModifyCatalog);
        vModifyCatalog.setOnClickListener(this);

        View vModifySubject = findViewById(R.id.vModifySubject);
        vModifySubject.setOnClickListener(this);

        Button btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);

         mTvVideosCount = findViewById(R.id.tvVideosCount);
         mTvVideosCount.setText("关联微课数：" + String.valueOf(mPoint.getVideoCount()));

        mTvExercisesCount = findViewById(R.id.tvExercisesCount);
        mTvExercisesCount.setText("关联习题数：" + String.valueOf(mPoint.getExerciseCount()));

        // The two manager buttons are matched in onClick by reference, not by id, so these fields
        // must be assigned before any click arrives.
        mBtnVideos = findViewById(R.id.btnVideos);
        mBtnExercises = findViewById(R.id.btnExercises);

        mBtnVideos.setOnClickListener(this);
        mBtnExercises.setOnClickListener(this);

    }
	
	// 这里是菜单栏相关代码
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the empty menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }
	
	/**
	 * The Up arrow closes the screen; super is still called afterwards and its result returned.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 处理ActionBar的返回键
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Dismisses the shared dialog before the window goes away; dialog must already have been
	 * created in initView.
	 */
	@Override
    public void onDestroy() {
        dialog.dismiss();
        super.onDestroy();
    }
	
	/**
	 * Closes the screen; the View argument is not used.
	 */
	public void clickClose(View v) {
		finish();
	}

	// 修改知识点名称
    public void modifyName() {

        // Inflates the dialog_nickname_reset layout and prefills its EditText with the current
        // name, so the user edits it rather than retyping it.
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
        final EditText etContent = dv.findViewById(R.id.etNickname);
        etContent.setHint("知识点名称");
        etContent.setText(mPoint.getName());

        new AlertDialog.Builder(this)
                .setTitle("请输入新的知识点名称")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(dv)
                .setPositiveButton("提交",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field is ignored and the dialog simply closes. Only the name
                        // changes; catalog and subject are resent from mPoint because the edit
                        // request always carries all four fields.
                        if (etContent.getText().length() > 0) {
                            String contentText = etContent.getText().toString();


                            String id = String.valueOf(mPoint.getId());
                            String name = contentText;
                            String catalogCode = mPoint.getCatalogCode();
                            String subjectId = String.valueOf(mPoint.getSubjectId());

                            // Parameters must be in the order id, name, catalog code, subject id,
                            // all as strings; ModifyAsynTask reads them by position.
                            ModifyAsynTask modifyAsynTask = new ModifyAsynTask();
                            modifyAsynTask.execute(id, name, catalogCode, subjectId);
                        }
                    }
                })
                .setNegativeButton("取消",null)
                .show();

    }


    /**
     * Routes every click. The three modify rows open the name dialog or a picker, btnAdd opens the
     * point selector, and the two manager buttons open the video or exercise manager. Each
     * picker's result comes back to onActivityResult under its request code.
     */
    @Override
	public void onClick(View v) {

        if (v.getId() == R.id.vModifyName) {
            modifyName();
        } else if (v.getId() == R.id.vModifyCatalog) {
            Intent intent = new Intent(this, CatalogPickDialogActivity.class);
            Bundle bundle = new Bundle();
            // Asks the catalog picker for leaf entries only and preselects the current code.
            bundle.putBoolean("isLeaf", true);
            bundle.putString("selectedCatalogCode", mPoint.getCatalogCode());
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_CATALOG);
        }
        else if (v.getId() == R.id.vModifySubject) {
            Intent intent = new Intent(this, SubjectPickDialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("course", mCourseInfo);
            bundle.putLong("oldSubjectId", mPoint.getSubjectId());
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_SUBJECT);
        } else if (v.getId() == R.id.btnAdd) {
            Intent intent = new Intent(this, KPSelectActivity.class);
            Bundle bundle = new Bundle();

            bundle.putParcelable("course", mCourseInfo);

            // 排除自己和自己已有的依赖知识点
            long [] exceptArray = new long[mPoint.getDependenceList().size() + 1];
            // The array has one slot more than the dependence list: the dependences fill the front
            // and the point's own id goes last. With dependences 7 and 9 on point 4, the selector
            // gets [7, 9, 4].
            for (int i=0; i<mPoint.getDependenceList().size(); i++) {
                exceptArray[i] = mPoint.getDependenceList().get(i).getId();
            }
            exceptArray[exceptArray.length-1] = mPoint.getId();
            bundle.putLongArray("except", exceptArray);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_ADD_UPPER);
        }  else if (v == mBtnVideos) {
            Intent intent = new Intent(this, CourseVideosManagerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("course", mCourseInfo);
            bundle.putLong("selectedKpId", mPoint.getId());
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_MANAGER_VIDEOS);
        } else if (v == mBtnExercises) {
            Intent intent = new Intent(this, ExercisesManagerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("course", mCourseInfo);
            bundle.putLong("selectedKpId", mPoint.getId());
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_MANAGER_EXERCISES);
        }

	}

    /**
     * Takes a position in mUpperList, shows the progress dialog and asks the server to drop that
     * dependence; the local lists change only after the server reports success.
     */
    public void onItemRemoveClick(int position) {
        KnowledgePointInfo item = mUpperList.get(position);

        long upperId = item.getId();
        dialog.show();
        RemoveUpperAsynTask removeUpperAsynTask = new RemoveUpperAsynTask();
        removeUpperAsynTask.execute(upperId);


    }

	/**
	 * Every branch acts only on RESULT_OK and reads the returned extras without a null check, so a
	 * picker returning RESULT_OK must also return an Intent with extras.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
        case REQUEST_CODE_ADD_UPPER:
            if(resultCode == RESULT_OK){
                Bundle bundle = returnedIntent.getExtras();
                // Nothing happens when the selector returns no kpIds key or an empty array.
                if (bundle.containsKey("kpIds")) {
                    long [] selectedIds = bundle.getLongArray("kpIds");

                    if (selectedIds.length > 0) {
                        String upperIds = null;

                        // Builds a comma-separated list of the new selections. An id already in
                        // mUpperList gets a toast and is skipped, and an id MapManager cannot
                        // resolve is dropped silently. Selecting 3, 5 and 8 when 5 is already
                        // upstream gives "3,8".
                        for (int j=0; j<selectedIds.length; j++) {
                            boolean bExisted = false;
                            for (int i=0; i<mUpperList.size(); i++) {
                                if (selectedIds[j] == mUpperList.get(i).getId()) {
                                    bExisted = true;
                                    Toast.makeText(this, new StringBuilder("知识点\"").append(mUpperList.get(i).getName()).append("\"已存在").toString(), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }

                            if (!bExisted) {
                                KnowledgePointInfo kp = MapManager.getInstance().getPointById(selectedIds[j]);
                                if (kp != null) {
                                    // upperIds stays null until the first accepted id, so the
                                    // first id is written without a leading comma.
                                    if (upperIds == null) {
                                        upperIds = String.valueOf(kp.getId());
                                    } else {
                                        upperIds = new StringBuilder(upperIds).append(",").append(String.valueOf(kp.getId())).toString();
                                    }
                                }
                            }
                        }

                        // No request is sent when every selection was a duplicate or unresolved.
                        if (upperIds != null) {
                            AddUpperAsynTask addUpperAsynTask = new AddUpperAsynTask();
                            addUpperAsynTask.execute(upperIds);
                        }
                    }
                }
            }
            break;
		case REQUEST_CODE_CHANGE_SUBJECT:
			if(resultCode == RESULT_OK){
				Bundle bundle = returnedIntent.getExtras();
				 // The chosen subject is sent even when it equals the current one; a missing
				 // subjectId key reads as 0.
				 long newSubjectId = bundle.getLong("subjectId");

                String id = String.valueOf(mPoint.getId());
                String name = mPoint.getName();
                String catalogCode = mPoint.getCatalogCode();
                String subjectId = String.valueOf(newSubjectId);

                ModifyAsynTask modifyAsynTask = new ModifyAsynTask();
                modifyAsynTask.execute(id, name, catalogCode, subjectId);

			}
			break;
        case REQUEST_CODE_CHANGE_CATALOG:
            if(resultCode == RESULT_OK){
                Bundle bundle = returnedIntent.getExtras();
                String newCatalogCode = bundle.getString("catalogCode");

                // Unlike the subject branch, an unchanged catalog code sends nothing. The
                // comparison calls equals on the current code, so mPoint must hold a non-null
                // catalog code.
                if (!mPoint.getCatalogCode().equals(newCatalogCode)) {
                    String id = String.valueOf(mPoint.getId());
                    String name = mPoint.getName();
                    String catalogCode = newCatalogCode;
                    String subjectId = String.valueOf(mPoint.getSubjectId());

                    ModifyAsynTask modifyAsynTask = new ModifyAsynTask();
                    modifyAsynTask.execute(id, name, catalogCode, subjectId);
                }
            }
			break;
       case REQUEST_CODE_MANAGER_VIDEOS:
           if(resultCode == RESULT_OK){
               Bundle bundle = returnedIntent.getExtras();
               // The manager reports the new total, which is stored on mPoint as well as shown; a
               // missing count key reads as 0 and is stored as 0.
               int count = bundle.getInt("count");

               mPoint.setVideoCount(count);

               mTvVideosCount.setText("关联微课数：" + String.valueOf(count));
            }
            break;
       case REQUEST_CODE_MANAGER_EXERCISES:
           if(resultCode == RESULT_OK){
               Bundle bundle = returnedIntent.getExtras();
               int count = bundle.getInt("count");

               mPoint.setExerciseCount(count);

               mTvExercisesCount.setText("关联习题数：" + String.valueOf(count));
           }
           break;
       default:
           break;
        }
    }

    /**
     * Adds upstream points: takes one comma-separated id string, posts it as the base field of the
     * addKnowledgeMap JSON, and reads back the ids the server says it added; onPostExecute links
     * only those ids.
     */
    class AddUpperAsynTask extends AsyncTask<String, Void, Void> {

        /**
         * 0 means success and server err values are kept as they are. The task itself uses 101 for
         * a non-200 status, 102 for unparseable JSON and 103 for an I/O failure, which includes
         * connect and read timeouts.
         */
        private int errCode = 0; // 错误码, 没有错误为0
        /**
         * Ids confirmed by the server. It stays null when err is nonzero or the reply has no base
         * array, and then nothing is linked locally.
         */
        private long [] upperArray;

        @Override
        protected Void doInBackground(String... params) {

            String upperIds = params[0];

            DefaultHttpClient httpclient = null;
            try {

                HttpParams parms = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                parms.setParameter("charset", "UTF-8");
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(parms,
                        timeoutConnection);

                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(parms, timeoutSocket);

                httpclient = new DefaultHttpClient(parms);
                // 实例化HTTP方法
                HttpPost httppost = new HttpPost(
                        "https://www.server.example/api/column/addKnowledgeMap");

                // Authenticates by sending the application's session id as the JSESSIONID cookie.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("columnid",mCourseInfo.getCourseId());
                json.put("knowledgeid",mPoint.getId());
                json.put("base",upperIds);

                // The whole request is one url-encoded form field named after the endpoint, whose
                // value is the JSON text.
                nameValuePairs.add(new BasicNameValuePair("addKnowledgeMap", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());

                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    // getInt throws JSONException when err is missing, which ends up as code 102.
                    errCode = jsonObj.getInt("err");

                    // 添加上游知识点成功
                    if (errCode == 0 && jsonObj.has("base")) {
                        JSONArray array = jsonObj.getJSONArray("base");
                        upperArray = new long[array.length()];

                        for (int i=0; i<array.length(); i++) {
                            upperArray[i] = array.getLong(i);
                        }
                    }
                } else {
                    errCode = 101;
                }

            } catch (IOException e) {
                // Both catches leave upperArray unset, so onPostExecute links nothing.
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                // Shuts the connection manager down on every path, since each task builds its own
                // client.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread, so it can change mUpperList and the adapter directly.
            dialog.dismiss();  // 关掉Loading页面

            if (errCode == 0) {

                if (upperArray != null) {
                    for (int i=0; i<upperArray.length; i++) {
                        KnowledgePointInfo upper = MapManager.getInstance().getPointById(upperArray[i]);
                        if (upper != null) {
                            // Links the pair in both directions: the upper point records this
                            // point as extending it, and this point records the upper point as a
                            // dependence. mUpperList gets the same object so the grid matches.
                            upper.addExtendPoint(mPoint);
                            mPoint.getDependenceList().add(upper);

                            mUpperList.add(upper);
                        }
                    }
                }

                // Notifies even when nothing was linked; the grid then simply redraws the same
                // items.
                mUpperAdapter.notifyDataSetChanged();

            } else {

                // Maps the add endpoint's err values to messages; 102 and any unlisted value fall
                // through to the default unknown-error text.
                String errMsg = "未知错误";
                switch (errCode) {
                case 1:
                    errMsg = "请先登录";
                    break;
                case 2:
                    errMsg = "没有权限";
                    break;
                case 3:
                    errMsg = "知识点不存在";
                    break;
                case 4:
                    errMsg = "上游知识点不存在";
                    break;
                case 5:
                    errMsg = "已存在依赖关系";
                    break;
                case 101:
                    errMsg = "网络错误";
                    break;
                case 103:
                    errMsg = "网络超时";
                    break;
                default:
                    break;
                }
                Toast toast = Toast.makeText(KnowledgePointSettingsActivity.this, "添加上游知识点失败：" + errMsg,
                        Toast.LENGTH_SHORT);
                toast.show();

            }
        }
    }

    /**
     * Removes one upstream link: posts the point id and the upstream id as parentid to
     * delKnowledgeMap and, on err 0, unlinks the pair locally by id.
     */
    class RemoveUpperAsynTask extends AsyncTask<Long, Void, Void> {

        private int errCode = 0; // 错误码, 没有错误为0
        /**
         * Saved from the parameter on the worker thread so onPostExecute can find the same point
         * by id.
         */
        private long   upperId;

        @Override
        protected Void doInBackground(Long... params) {

            upperId = params[0];

            DefaultHttpClient httpclient = null;
            try {

                HttpParams parms = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                parms.setParameter("charset", "UTF-8");
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(parms,
                        timeoutConnection);

                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(parms, timeoutSocket);

                httpclient = new DefaultHttpClient(parms);
                // 实例化HTTP方法
                HttpPost httppost = new HttpPost(
                        "https://www.server.example/api/column/delKnowledgeMap");

                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("columnid",mCourseInfo.getCourseId());
                json.put("knowledgeid",mPoint.getId());
                json.put("parentid",upperId);

                nameValuePairs.add(new BasicNameValuePair("delKnowledgeMap", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());

                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    // Only err is read; a removal returns no other data that is used.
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
        protected void onPostExecute(Void result) {

            dialog.dismiss();  // 关掉Loading页面

            if (errCode == 0) {
                int i;
                // Searches both lists by id rather than reusing the clicked grid position, since
                // they are separate lists.
                for(i=0; i<mPoint.getDependenceList().size(); i++) {

                    if (mPoint.getDependenceList().get(i).getId() == upperId) {
                        KnowledgePointInfo upper = mPoint.getDependenceList().get(i);
                        // Removes by index from this point, then removes this point from the upper
                        // point's extensions, undoing both sides set up by AddUpperAsynTask. If no
                        // dependence has the id, the loop ends without change.
                        mPoint.RemoveDependencePoint(i);
                        upper.RemoveExtendPoint(mPoint);

                        break;
                    }
                }

                // The grid list is updated separately; an id absent from it leaves the list
                // unchanged.
                for(i=0; i<mUpperList.size(); i++) {
                    if (mUpperList.get(i).getId() == upperId) {

                        mUpperList.remove(i);
                        break;
                    }
                }

                mUpperAdapter.notifyDataSetChanged();

            } else {

                // Only 1, 2, 101 and 103 have messages here; any other code, including 102, shows
                // the unknown-error text.
                String errMsg = "未知错误";
                switch (errCode) {
                case 1:
                    errMsg = "请先登录";
                    break;
                case 2:
                    errMsg = "没有权限";
                    break;
                case 101:
                    errMsg = "网络错误";
                    break;
                case 103:
                    errMsg = "网络超时";
                    break;
                default:
                    break;
                }
                Toast toast = Toast.makeText(KnowledgePointSettingsActivity.this, "移除上游知识点失败：" + errMsg,
                        Toast.LENGTH_SHORT);
                toast.show();

            }
        }
    }

    /**
     * Asks columnVideos for this point's videos within the course and uses only the count field of
     * the reply to refresh the video-count label; the video list itself is not read.
     */
    class GetCourseVideosCountAsynTask extends AsyncTask<Void, Void, String> {

        /**
         * Set to 101 for a non-200 status, 103 for any exception while sending, and 102 when the
         * reply cannot be parsed; any nonzero value shows one generic toast.
         */
        int errCode = 0; // 错误码, 没有错误为0

        @Override
        protected String doInBackground(Void... params) {

            String strResult = null;
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                parms.setParameter("charset", "UTF-8");
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(parms,
                        timeoutConnection);

                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(parms, timeoutSocket);

                httpclient = new DefaultHttpClient(parms);
                // 实例化HTTP方法
                HttpPost httppost = new HttpPost(
                        "https://www.server.example/api/column/columnVideos");

                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                // Requests page 1 with a single row, because only the total count in the reply is
                // used.
                paramList.add(new BasicNameValuePair("page", "1"));
                paramList.add(new BasicNameValuePair("rows", "1"));

                paramList.add(new BasicNameValuePair("columnid", String.valueOf(mCourseInfo.getCourseId())));
                paramList.add(new BasicNameValuePair("knowledgeid", String.valueOf(mPoint.getId())));


                httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                } else {
                    errCode = 101;
                }

            } catch (Exception e) {
                // Catches every exception, not only I/O, and reports it as 103; strResult then
                // stays null.
                errCode = 103;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // Returns the trimmed body, or null after a non-200 status or an exception, which
            // makes onPostExecute skip parsing.
            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();  // 关掉Loading页面

            if (result != null) {
                // 解析返回结果
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    // A reply without count throws and becomes error 102; mPoint and the label
                    // change only when parsing succeeds.
                    int totalCount = jsonObj.getInt("count");
                    mPoint.setVideoCount(totalCount);
                    mTvVideosCount.setText("关联微课数：" + String.valueOf(totalCount));


                } catch (Exception e) {
                    errCode = 102;
                }
            }

            if (errCode != 0) {
                Toast toast = Toast.makeText(KnowledgePointSettingsActivity.this, "获得关联微课数失败", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Sends all four editable fields of the point to editKnowledge and, on err 0, applies the
     * server's echoed values to mPoint and the labels. Callers change one field and copy the other
     * three from mPoint.
     */
    class ModifyAsynTask extends AsyncTask<String, Void, Void> {

        private int errCode = 0; // 错误码, 没有错误为0
        private long id;
        private String name;
        private String catalogCode;
        private long subjectId;

        @Override
        protected Void doInBackground(String... params) {

            // Parses the positional string parameters back into numbers; params must hold id,
            // name, catalog code and subject id in that order.
            id =  Long.valueOf(params[0]);
            name = params[1];
            catalogCode = params[2];
            subjectId =  Long.valueOf(params[3]);

            DefaultHttpClient httpclient = null;
            try {

                HttpParams parms = new BasicHttpParams();

                // Set the timeout in milliseconds until a connection is
                // established.
                parms.setParameter("charset", "UTF-8");
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(parms,
                        timeoutConnection);

                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(parms, timeoutSocket);

                httpclient = new DefaultHttpClient(parms);
                // 实例化HTTP方法
                HttpPost httppost = new HttpPost("https://www.server.example/api/column/editKnowledge");
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("knowledgeid",id);
                json.put("title",name);
                json.put("catalog",catalogCode);
                json.put("ktopicid",subjectId);

                nameValuePairs.add(new BasicNameValuePair("editKnowledge", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());

                    strResult = strResult.trim();
                    // On err 0 the reply's knowledgeid, title, catalog and ktopicid overwrite the
                    // sent values, so the screen shows what the server stored. A missing field
                    // throws and becomes 102.
                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");

                    // 修改知识点信息成功
                    if (errCode == 0) {
                        id = jsonObj.getLong("knowledgeid");
                        name = jsonObj.getString("title");
                        catalogCode = jsonObj.getString("catalog");
                        subjectId =  jsonObj.getLong("ktopicid");
                    }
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
        protected void onPostExecute(Void result) {

            dialog.dismiss();  // 关掉Loading页面

            if (errCode == 0) {
                // The echoed id must match the open point; otherwise the result is dropped with no
                // message.
                if (mPoint.getId() == id) {
                    mPoint.setName(name);
                    mPoint.setCatalogCode(catalogCode);
                    // Only a changed subject calls switchSubjectForPoint. It gets the old id, read
                    // before the setter runs, and the new one; reading it after setSubjectId would
                    // pass the new id twice.
                    if (subjectId != mPoint.getSubjectId()) {
                        long oldSubjectId = mPoint.getSubjectId();
                        mPoint.setSubjectId(subjectId);

                        //更新管理类中的专题知识点列表
                        MapManager.getInstance().switchSubjectForPoint(id, oldSubjectId, subjectId);
                    }
                    mTvName.setText(mPoint.getName());

                    // Looks up the label by the returned catalog code, the value just stored on
                    // mPoint.
                    String catalogName = CatalogManager.getInstance(KnowledgePointSettingsActivity.this).getName2ByCode(catalogCode);
                    mTvCatalogName.setText(catalogName);

                    SubjectInfo subjectInfo = MapManager.getInstance().findBySubjectId(mPoint.getSubjectId());
                    if (subjectInfo != null) {
                        mTvSubject.setText(subjectInfo.getName());
                    } else {
                        mTvSubject.setText("未设专题");
                    }

                }

            } else {

                // Codes here follow the edit endpoint, where 2 is a missing point and 3 is missing
                // permission, the reverse of the add endpoint's 2 and 3. 102 and unlisted codes
                // show the unknown-error text.
                String errMsg = "未知错误";
                switch (errCode) {
                case 1:
                    errMsg = "请先登录";
                    break;
                case 2:
                    errMsg = "知识点不存在";
                    break;
                case 3:
                    errMsg = "没有权限";
                    break;
                case 4:
                    errMsg = "类别为空或不存在";
                    break;
                case 5:
                    errMsg = "名称不能为空";
                    break;
                case 6:
                    errMsg = "知识点名称已存在";
                    break;
                case 101:
                    errMsg = "网络错误";
                    break;
                case 103:
                    errMsg = "网络超时";
                    break;
                default:
                    break;
                }
                Toast toast = Toast.makeText(KnowledgePointSettingsActivity.this, "修改知识点失败：" + errMsg,
                        Toast.LENGTH_SHORT);
                toast.show();

            }
        }
    }
}

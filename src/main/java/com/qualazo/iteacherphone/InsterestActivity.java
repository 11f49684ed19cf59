/*
 * Lets the signed-in user pick catalog categories to follow and sends the choice to the server.
 * onCreate builds a two-level list from the catalog under root code "000000", with top categories
 * as groups and their children as checkable items. Any child whose code was passed in the
 * "insterested" extra starts checked. The adapter gets mParentList and childMap, and OK reads the
 * checked state from those same objects, joins the checked codes with ";" and posts them on an
 * AsyncTask. A server code of 0 finishes with RESULT_OK; cancel or up finishes with
 * RESULT_CANCELED.
 */
package com.qualazo.iteacherphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.CatalogCheckExpandableListAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.CatalogItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InsterestActivity extends AppCompatActivity implements OnClickListener {
    /**
     * Message code that the handler turns into RESULT_OK followed by finish.
     */
    private static final int WAHT_SET_INSTEREST_SUCCESSED = 1001;

    private Toolbar toolbar;

    private long userId;
    private BaseApplication myApp;

    private ExpandableListView mExpandableListView;
    private CatalogCheckExpandableListAdapter mAdapter;
    private List<CatalogItem> mParentList;
    private Map<String, List<CatalogItem>> childMap;
    private ArrayList<String> mInsterestedList;

    private ProgressDialog dialog;

    /**
     * Created during construction on the main thread, so handleMessage runs on the main thread's
     * looper.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WAHT_SET_INSTEREST_SUCCESSED:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);
        
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("insterested")) {
            mInsterestedList = b.getStringArrayList("insterested");
        }

        myApp = (BaseApplication)getApplication();
        // Needs a signed-in user, since getUserInfo() is dereferenced directly. The title check
        // below compares userId with the value it was just read from.
        userId = myApp.getUserInfo().getUserId();

        toolbar = findViewById(R.id.toolbar);
        if (userId == myApp.getUserInfo().getUserId()) {
            toolbar.setTitle("设置关注点");
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);

        // Runs before the adapter is built, because it fills mParentList and childMap.
        initData();

        mExpandableListView = findViewById(R.id.expandableListView1);
        mAdapter = new CatalogCheckExpandableListAdapter(this, mParentList, childMap);
        mExpandableListView.setAdapter(mAdapter);

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        Button btnOK = findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
    }

    private void initData() {
        childMap = new HashMap<String, List<CatalogItem>>();
        // Groups come from the children of catalog "000000"; each group's own children become its
        // items, and childMap is keyed by the group code.
        List<CatalogInfo> list = CatalogManager.getInstance(this).getCatalog("000000").getChildren();

        mParentList = new ArrayList<CatalogItem>();
        for (int i = 0; i < list.size(); i++) {
            CatalogItem item = new CatalogItem();
            item.setCode(list.get(i).getCode());
            item.setName(list.get(i).getName());
            mParentList.add(item);

            List<CatalogInfo> child = list.get(i).getChildren();
            String key = list.get(i).getCode();
            List<CatalogItem> ll = new ArrayList<CatalogItem>();
            for (int j = 0; j < child.size(); j++) {
                CatalogItem childItem = new CatalogItem();
                childItem.setCode(child.get(j).getCode());
                childItem.setName(child.get(j).getName());

                // Linear scan over the passed codes for each child, stopping at the first match;
                // with no extra, every child starts unchecked.
                if (mInsterestedList != null) {
                    for (int k = 0; k < mInsterestedList.size(); k++) {
                        if (childItem.getCode().equals(mInsterestedList.get(k))) {
                            childItem.setChecked(true);
                            break;
                        }
                    }
                }
                ll.add(childItem);
            }
            childMap.put(key, ll);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog so it does not outlive the window.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();

        } else if (v.getId() == R.id.btnOK) {
            dialog.show();

            // Stays null when nothing is checked. org.json's put with a null value removes the
            // key, so the posted JSON is then an empty object.
            String ins = null;

            for (int i = 0; i < mParentList.size(); i++) {
                CatalogItem ci = mParentList.get(i);
                // The key is looked up by group code as a String, matching how initData keyed the
                // map.
                List<CatalogItem> child = childMap.get(String.valueOf(ci.getCode()));
                for (int j = 0; j < child.size(); j++) {
                    CatalogItem item = child.get(j);
                    if (item.getChecked()) {
                        if (ins == null) {
                            ins = item.getCode();
                        } else {
                            // Codes are appended in list order; checking A and then B yields
                            // "A;B".
                            ins += ";" + item.getCode();
                        }
                    }
                }
            }

            SetInsterestAsynTask setInsterestAsynTask = new SetInsterestAsynTask();
            setInsterestAsynTask.execute(ins);
        }
    }

    /**
     * Leaves errCode at 0 only if the server's "err" field is 0. Otherwise it holds the server's
     * code, 101 for a non-200 HTTP status, 102 for unparsable JSON or a missing "err", or 103 for
     * an I/O failure.
     */
    class SetInsterestAsynTask extends AsyncTask<String, Void, Void> {
        private int errCode;
        private String insterests;

        @Override
        protected Void doInBackground(String... args) {
            insterests = args[0];
            DefaultHttpClient httpclient = null;

            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", "UTF-8");
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                HttpPost httppost = new HttpPost("https://www.lessons.example/api/user/followCatalog");
                // The session is passed as a JSESSIONID cookie taken from the application object.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("catalog", insterests);
                // The form has a single field whose value is JSON text such as {"catalog":"A;B"},
                // URL-encoded as UTF-8.
                params.add(new BasicNameValuePair("followCatalog", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim(); // 去掉返回结果中的"\r\n"，否则会转换失败。
                    JSONObject jsonResult = new JSONObject(strResult);
                    // getInt throws JSONException when "err" is missing, which maps to 102.
                    errCode = jsonResult.getInt("err");
                } else {
                    errCode = 101; // HTTP error;
                }
            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                // Shuts down the connection manager on every path, including failures.
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the request, so the dialog and toasts can be touched
            // here.
            dialog.dismiss();

            if (errCode == 0) {
                Toast toast = Toast.makeText(InsterestActivity.this, "关注类别已设置!", Toast.LENGTH_SHORT);
                toast.show();
                // Finishing goes through the handler message, which sets RESULT_OK before finish.
                handler.sendEmptyMessage(WAHT_SET_INSTEREST_SUCCESSED);

            } else {
                Toast toast = Toast.makeText(InsterestActivity.this, "设置关注类别失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}

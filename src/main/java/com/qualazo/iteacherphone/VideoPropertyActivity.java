/*
 * Edits a recorded lesson video's title, description, catalog, custom folder and privacy through a
 * four-page wizard that swaps one of four pre-inflated layouts into a single container. Each
 * page's widgets are wired the first time it is shown and then kept, so entered values survive
 * moving back and forth between pages. The catalog chosen on page two decides which folders page
 * three lists and whether page four offers the private option. On completion, an uploaded video of
 * a logged-in user is first sent to the server by an AsyncTask and saved locally only after the
 * server accepts it. Otherwise the change goes straight to the local store and the event manager.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.CatalogViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.db.CustomFolderService;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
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

/**
 * Serves as the item-click listener for the catalog grid and as the click listener for the remove
 * icons on the selected-catalog chips.
 */
public class VideoPropertyActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * mViewGroup hosts whichever page is showing; mSelectedRoot holds one chip per catalog on the
     * selected path, ordered from the top-most catalog to the deepest.
     */
    private ViewGroup mViewGroup, mSelectedRoot;
    private GridView mTopicGridView;
    /**
     * Current page, from 1 to 4, set only by the setView methods and read by the toolbar Up
     * handler to step back one page.
     */
    private int selectedViewIndex = 1;
    View layout1, layout2, layout3, layout4;
    /**
     * Guard flags so find2, find3 and find4 bind listeners and seed values only once per activity
     * instance.
     */
    boolean view2Loaded = false, view3Loaded = false, view4Loaded = false;
    private VideoInfo mVideoInfo;
    private Button mBtnNext;
    private EditText mEtTitle, mEtDescription;
    private RadioGroup radioGroup;
    private RadioButton mRadioPublic = null, mRadioPrivate = null;
    /**
     * mRootCatalog comes from getCatalog(null); mParentCatalog is the catalog whose children the
     * grid lists, and it moves down on a grid tap and up on a chip removal.
     */
    private CatalogInfo mRootCatalog, mParentCatalog;
    private CatalogViewAdapter mAdapter;
    /**
     * Backing list of the grid adapter; it is cleared and refilled in place, followed by
     * notifyDataSetChanged, so it must never be replaced by a new list.
     */
    private List<CatalogInfo> mCatalogList = new ArrayList<CatalogInfo>();
    private Toolbar toolbar;
    private Spinner mFolderSpinner;
    private ArrayAdapter<String> mFolderAdapter;
    private List<String> mFolderList = new ArrayList<String>();
    /**
     * Maps a spinner position to a folder id; position 0 always maps to 0L for the catalog's own
     * root entry, and positions 1..n map to custom folder ids in list order.
     */
    private Map<Integer, Long> mFolderMap = new HashMap<Integer, Long>();
    private String mSelectedCatalogCode;
    /**
     * Folder id that is submitted; it starts from the saved video and follows the spinner
     * selection.
     */
    private long mSelectedCustomFolderId;
    private BaseApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("修改微课属性");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        myApp = (BaseApplication) getApplication();

        // The launching intent must carry a VideoInfo parcel under "videoInfo"; nothing below
        // checks for its absence.
        Bundle bundle = getIntent().getExtras();
        mVideoInfo = bundle.getParcelable("videoInfo");

        mViewGroup = findViewById(R.id.viewGroup);
        // A null code asks the manager for the root of the catalog tree, which backTo uses when
        // the "000000" chip is removed.
        mRootCatalog = CatalogManager.getInstance(this).getCatalog(null);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent so each page can be attached and detached from mViewGroup
        // repeatedly.
        layout1 = inflater.inflate(R.layout.view_save_1, null);
        layout2 = inflater.inflate(R.layout.view_save_2, null);
        layout3 = inflater.inflate(R.layout.view_save_3, null);
        layout4 = inflater.inflate(R.layout.view_save_4, null);

        // Must run before the title and description lookups below: those use the activity's
        // findViewById, which finds them only once layout1 is attached to the window.
        setView1();
        Button btnNext = layout1.findViewById(R.id.btnNext);
        mEtTitle = findViewById(R.id.etTitle);
        mEtDescription = findViewById(R.id.etDescription);
        String s = mVideoInfo.getTitle();
        // Pre-fills a field only when the stored value is non-empty, so the layout's own empty
        // state stays otherwise.
        if (s != null && !s.equals("")) mEtTitle.setText(s);
        s = mVideoInfo.getDescription();
        if (s != null && !s.equals("")) mEtDescription.setText(s);

        // The Done key hides the keyboard and then clicks Next, so the Done key and the button
        // share one validation path.
        mEtDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        layout1.findViewById(R.id.btnNext).performClick();
                        break;
                }
                // Returns true for every action id, so the editor consumes all actions, not just
                // Done.
                return true;
            }

        });
        // Both fields must be non-empty before they are written into mVideoInfo and page two is
        // shown; an empty field only shows a toast and the page stays.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = mEtTitle.getText().toString();
                if (title == null || title.equals("")) {
                    Toast.makeText(VideoPropertyActivity.this, "微课名称不能为空", Toast.LENGTH_LONG).show();
                } else {
                    String descr = mEtDescription.getText().toString();
                    if (descr == null || descr.equals("")) {
                        Toast.makeText(VideoPropertyActivity.this, "微课介绍不能为空", Toast.LENGTH_LONG).show();
                    } else {
                        mVideoInfo.setTitle(title);
                        mVideoInfo.setDescription(descr);
                        setView2();
                    }
                }
            }
        });
        // Gives the title field focus on entry so typing can start at once.
        mEtTitle.setFocusable(true);
        mEtTitle.setFocusableInTouchMode(true);
        mEtTitle.requestFocus();
        mEtTitle.requestFocusFromTouch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up steps back exactly one page and leaves the activity only from page one.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (selectedViewIndex == 1) finish();
                else if (selectedViewIndex == 2) setView1();
                else if (selectedViewIndex == 3) setView2();
                else if (selectedViewIndex == 4) setView3();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every page switch first clears the container, so exactly one page layout is attached at a
     * time.
     */
    private void setView1() {
        selectedViewIndex = 1;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout1);
    }

    private void setView2() {
        selectedViewIndex = 2;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout2);
        // find2 runs after the layout is attached, and repeats on each visit but does its setup
        // only once.
        find2();
    }

    private void setView3() {
        selectedViewIndex = 3;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout3);
        find3();
    }

    private void setView4() {
        selectedViewIndex = 4;
        mViewGroup.removeAllViews();
        mViewGroup.addView(layout4);
        find4();
    }

    /**
     * The hardware back key ends the activity from any page, unlike the Up arrow; a zero repeat
     * count keeps a held key from triggering this again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The grid starts with whatever mCatalogList holds and refills only when onItemClick or backTo
     * calls readCatalog.
     */
    private void find2() {
        if (!view2Loaded) {
            mTopicGridView = layout2.findViewById(R.id.gvTopics);
            mAdapter = new CatalogViewAdapter(this, mCatalogList);
            mTopicGridView.setAdapter(mAdapter);
            mTopicGridView.setOnItemClickListener(this);
            mSelectedRoot = layout2.findViewById(R.id.selectedArea);
            Button btnPrev = layout2.findViewById(R.id.btnPrev);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView1();
                }
            });
            mBtnNext = layout2.findViewById(R.id.btnNext);
            mBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Page three opens only when the selected catalog has no children, so a video
                    // is always filed under a leaf catalog.
                    CatalogInfo info = CatalogManager.getInstance(VideoPropertyActivity.this).getCatalog(mSelectedCatalogCode);
                    if (info.getChildren().size() > 0) {
                        Toast.makeText(VideoPropertyActivity.this, "请设置好微课的类别后再继续...", Toast.LENGTH_LONG).show();
                    } else {
                        setView3();
                    }
                }
            });

            // Seeds the selection from the saved video, so an untouched page two keeps its current
            // catalog and folder.
            mSelectedCustomFolderId = mVideoInfo.getCustomFolderId();
            String code = mVideoInfo.getCatalogCode();
            mSelectedCatalogCode = code;
            CatalogInfo info = CatalogManager.getInstance(this).getCatalog(code);
            mParentCatalog = info;

            LayoutInflater inflater = LayoutInflater.from(this);
            // Each chip carries its catalog code as a string tag, which onClick parses as hex,
            // while its remove icon carries the CatalogInfo object itself.
            View topicView = inflater.inflate(R.layout.topic_selected, null);
            topicView.setTag(info.getCode());
            TextView tvSlectedTopic = topicView.findViewById(R.id.tvSlectedTopic);
            tvSlectedTopic.setText(info.getName());
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            topicView.setLayoutParams(param);
            // Inserting at index 0 puts ancestors in front: the leaf goes in first, then its
            // parent before it, then the grandparent, giving grandparent, parent, leaf.
            mSelectedRoot.addView(topicView, 0);
            ImageView removeView = topicView.findViewById(R.id.ivRemove);
            removeView.setTag(info);
            removeView.setOnClickListener(this);

            // At most two ancestors get chips, and the walk stops before the "000000" root, which
            // never gets one, so at most three chips appear here.
            info = info.getParent();
            if (info != null && !info.getCode().equals("000000")) {
                topicView = inflater.inflate(R.layout.topic_selected, null);
                topicView.setTag(info.getCode());
                tvSlectedTopic = topicView.findViewById(R.id.tvSlectedTopic);
                tvSlectedTopic.setText(info.getName());
                param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                topicView.setLayoutParams(param);
                mSelectedRoot.addView(topicView, 0);
                removeView = topicView.findViewById(R.id.ivRemove);
                removeView.setTag(info);
                removeView.setOnClickListener(this);
            }

            info = info.getParent();
            if (info != null && !info.getCode().equals("000000")) {
                topicView = inflater.inflate(R.layout.topic_selected, null);
                topicView.setTag(info.getCode());
                tvSlectedTopic = topicView.findViewById(R.id.tvSlectedTopic);
                tvSlectedTopic.setText(info.getName());
                param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                topicView.setLayoutParams(param);
                mSelectedRoot.addView(topicView, 0);
                removeView = topicView.findViewById(R.id.ivRemove);
                removeView.setTag(info);
                removeView.setOnClickListener(this);
            }

            view2Loaded = true;
        }
    }

    /**
     * Builds the spinner list: entry 0 is the catalog's own folder named by getName2ByCode with id
     * 0, followed by the logged-in user's custom folders for that catalog, each labelled with a "-
     * " prefix.
     */
    private void find3() {
        if (!view3Loaded) {
            String rootFolderName = CatalogManager.getInstance(this).getName2ByCode(mSelectedCatalogCode);
            mFolderList.add(rootFolderName);
            mFolderMap.put(0, 0L);
            CustomFolderService folderService = new CustomFolderService(this);
            if (myApp.getIsLoggedin()) {
                List<CustomFolderInfo> customFolders = folderService.findByCatalog(myApp.getUserInfo().getUserId(), mSelectedCatalogCode);
                for(int i=0;i<customFolders.size();i++){
                    mFolderList.add("- " + customFolders.get(i).getFolderName());
                    mFolderMap.put(i+1, customFolders.get(i).getFolderId());
                }
            }

            mFolderSpinner = layout3.findViewById(R.id.spinner1);
            // Records which catalog the list was built for, so a later visit can tell whether page
            // two changed it.
            mFolderSpinner.setTag(new String(mSelectedCatalogCode));
            mFolderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFolderList);
            mFolderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFolderSpinner.setAdapter(mFolderAdapter);
            // Preselects the entry whose id equals the saved folder id; the Long unboxes, so this
            // is a numeric compare, and with no match the spinner stays on entry 0.
            for (int i = 0; i < mFolderList.size(); i++) {
                if (mFolderMap.get(i) == mSelectedCustomFolderId) mFolderSpinner.setSelection(i);
            }
            mFolderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps the submitted folder id in step with the spinner, including selections
                    // made in code by setSelection.
                    mSelectedCustomFolderId = mFolderMap.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            Button btnCreateFolder = layout3.findViewById(R.id.btnCreateFolder);
            // Creating a folder needs a logged-in session, so the button is hidden otherwise;
            // INVISIBLE keeps its space in the layout.
            if (myApp.getIsLoggedin()){
                btnCreateFolder.setVisibility(View.VISIBLE);
            }else{
                btnCreateFolder.setVisibility(View.INVISIBLE);
            }
            btnCreateFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFolder();
                }
            });

            Button btnPrev = layout3.findViewById(R.id.btnPrev);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView2();
                }
            });
            Button btnNext = layout3.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView4();
                }
            });
            view3Loaded = true;
        }else{
            // reload the folder list when the selected catalog has changed
            String sCode = (String)mFolderSpinner.getTag();
            // The rebuild reuses the same list and map, which the adapter already holds, then
            // resets the choice to the root entry with id 0, because folder ids belong to one
            // catalog.
            if (!sCode.equals(mSelectedCatalogCode)){
                mFolderList.clear();
                mFolderMap.clear();
                mFolderSpinner.setTag(mSelectedCatalogCode);
                String rootFolderName = CatalogManager.getInstance(this).getName2ByCode(mSelectedCatalogCode);
                mFolderList.add(rootFolderName);
                mFolderMap.put(0, 0L);
                CustomFolderService folderService = new CustomFolderService(this);
                if (myApp.getIsLoggedin()) {
                    List<CustomFolderInfo> customFolders = folderService.findByCatalog(myApp.getUserInfo().getUserId(), mSelectedCatalogCode);
                    for (int i = 0; i < customFolders.size(); i++) {
                        mFolderList.add("- " + customFolders.get(i).getFolderName());
                        mFolderMap.put(i + 1, customFolders.get(i).getFolderId());
                    }
                }
                mFolderAdapter.notifyDataSetChanged();
                mFolderSpinner.setSelection(0);
                mSelectedCustomFolderId = 0L;
            }
        }
    }

    /**
     * Listener wiring happens once, but the privacy rule after the if block runs on every visit
     * because page two may have changed the catalog.
     */
    private void find4() {
        if (!view4Loaded) {
            radioGroup = layout4.findViewById(R.id.radioGroup);
            mRadioPublic = layout4.findViewById(R.id.radioPublic);
            mRadioPrivate = layout4.findViewById(R.id.radioPrivate);
            // Starts from the saved privacy flag; a radio group keeps the two buttons exclusive.
            mRadioPrivate.setChecked(mVideoInfo.getIsPrivate());
            Button btnPrev = layout4.findViewById(R.id.btnPrev);
            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setView3();
                }
            });
            Button btnComplete = layout4.findViewById(R.id.btnComplete);
            btnComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Privacy is read from the radio group at submit time, not from mVideoInfo.
                    boolean isPrivate = false;
                    int checkedId = radioGroup.getCheckedRadioButtonId();
                    if(checkedId==R.id.radioPrivate) isPrivate=true;

                    // A plain snapshot of the form, so the background task never reads widgets; id
                    // is the server id from getSdbId, while local updates use getId.
                    EditVideoInfo evi = new EditVideoInfo();
                    evi.id= mVideoInfo.getSdbId();
                    evi.title=mEtTitle.getText().toString();
                    evi.descr=mEtDescription.getText().toString();
                    evi.catalogCode=mSelectedCatalogCode;
                    evi.isPrivate=isPrivate;
                    evi.customFolderId=mSelectedCustomFolderId;

                    // Only an uploaded video of a logged-in user goes to the server; that task's
                    // onPostExecute saves locally and finishes, so this branch stays on the page.
                    if (myApp.getIsLoggedin() && mVideoInfo.getIsUpload()) {
                        VideoPropertyActivity.EditVideosAsynTask editVideosAsynTask = new VideoPropertyActivity.EditVideosAsynTask();
                        editVideosAsynTask.execute(evi);
                        Toast.makeText(VideoPropertyActivity.this, "正在同步服务器端微课信息，请稍候...", Toast.LENGTH_LONG).show();
                    }
                    else{
                        RecordVideoService recordVideoService = new RecordVideoService(VideoPropertyActivity.this);
                        recordVideoService.ModifyProperty(mVideoInfo.getId(),evi.title,evi.descr,evi.isPrivate,evi.catalogCode, evi.customFolderId);
                        VideoEventManager manager = VideoEventManager.getManager();
                        // Reads the old catalog and folder from mVideoInfo before the setters
                        // below overwrite them, so listeners get both old and new values.
                        manager.videoPropertyUpdate(mVideoInfo.getId(), mVideoInfo.getCatalogCode(), evi.catalogCode,
                                mVideoInfo.getCustomFolderId(), evi.customFolderId, evi.title, evi.descr);
                        mVideoInfo.setTitle(evi.title);
                        mVideoInfo.setDescription(evi.descr);
                        mVideoInfo.setIsPrivate(evi.isPrivate);
                        mVideoInfo.setCatalogCode(evi.catalogCode);
                        mVideoInfo.setCustomFolderId(evi.customFolderId);
                        Toast.makeText(VideoPropertyActivity.this, "修改微课信息成功!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
            view4Loaded = true;
        }
        // Needs a catalog code of at least two characters. Only codes starting with "0b" may be
        // private: "0b0102" keeps both options, while "010203" forces public and hides the private
        // button.
        if (!mSelectedCatalogCode.substring(0, 2).equals("0b")) {
            radioGroup.setEnabled(false);
            mRadioPublic.setChecked(true);
            mRadioPrivate.setChecked(false);
            mRadioPrivate.setEnabled(false);
            mRadioPrivate.setEnabled(false);
            mRadioPrivate.setVisibility(View.INVISIBLE);
        } else {
            radioGroup.setEnabled(true);
            mRadioPrivate.setEnabled(true);
            mRadioPrivate.setEnabled(true);
            mRadioPrivate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only remove icons reach here; the grid uses onItemClick instead.
        if (v.getId() == R.id.ivRemove) {
            CatalogInfo item = (CatalogInfo) v.getTag();
            String code = item.getCode();
            int length = mSelectedRoot.getChildCount();
            // remove the tapped catalog and every selected catalog with a higher (deeper) hex code
            List<View> removeList = new ArrayList<View>();
            for (int i = 0; i < length; i++) {
                View vv = mSelectedRoot.getChildAt(i);
                // Compares the hex value of each chip's code with the tapped one: with "0a0000"
                // tapped (655360), a chip "0a0100" (655616) is removed and a chip "090000"
                // (589824) is kept.
                int icode = Integer.parseInt((String) vv.getTag(), 16);
                if (icode >= Integer.parseInt(code, 16)) removeList.add(vv);
            }
            // Removal happens in a second loop, because removing inside the index loop would shift
            // the remaining children.
            for (int i = 0; i < removeList.size(); i++) {
                View vv = removeList.get(i);
                mSelectedRoot.removeView(vv);
            }
            // Moves the grid to the removed catalog's parent, then refreshes it.
            backTo(code);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Descends one level: the tapped child becomes the parent whose children fill the grid, and
     * its chip is appended at the end as the deepest.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
        CatalogInfo item = mCatalogList.get(idx);
        String newCode = item.getCode();
        mParentCatalog = mParentCatalog.getChild(newCode);
        readCatalog(mParentCatalog);
        mAdapter.notifyDataSetChanged();
        mSelectedCatalogCode = newCode;

        View selectedTopicView = LayoutInflater.from(this).inflate(R.layout.topic_selected, null);
        selectedTopicView.setTag(item.getCode());
        TextView tvSlectedTopic = selectedTopicView.findViewById(R.id.tvSlectedTopic);
        tvSlectedTopic.setText(item.getName());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        selectedTopicView.setLayoutParams(param);
        mSelectedRoot.addView(selectedTopicView);

        ImageView removeView = selectedTopicView.findViewById(R.id.ivRemove);
        removeView.setTag(item);
        removeView.setOnClickListener(this);
    }

    /**
     * The removed catalog's parent becomes the selection; removing the "000000" chip resets to the
     * root instead.
     */
    public void backTo(String code) {
        mCatalogList.clear();
        if (code.equals("000000")) {
            mParentCatalog = mRootCatalog;
            mSelectedCatalogCode = "000000";
            readCatalog(mParentCatalog);
        } else {
            CatalogInfo item = CatalogManager.getInstance(this).getCatalog(code);
            mParentCatalog = item.getParent();
            mSelectedCatalogCode = mParentCatalog.getCode();
            readCatalog(mParentCatalog);
        }
    }

    /**
     * Copies the children into the shared adapter list in place; callers must call
     * notifyDataSetChanged afterwards for the grid to redraw.
     */
    public void readCatalog(CatalogInfo parent) {
        mCatalogList.clear();
        List<CatalogInfo> items = parent.getChildren();
        for (int i = 0; i < items.size(); i++) {
            CatalogInfo item = items.get(i);
            mCatalogList.add(item);
        }
    }

    /**
     * Creates a folder on the server under the current catalog, then stores it locally on the
     * background thread; onPostExecute, on the UI thread, then adds it to the spinner.
     */
    class AddFolderAsynTask extends AsyncTask<String, Void, Void> {
        /**
         * Zero means success. Non-zero is the server's "err" value or a local code: 101 for a
         * non-200 status, 102 for a JSON error, 103 for an I/O error.
         */
        private int errCode = 0;
        private long folderId;
        private String newName;

        @Override
        protected Void doInBackground(String... params) {
            newName = params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                // Allows 5 seconds to connect and 30 seconds of socket inactivity.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.app.example/api/user/videoFolder");
                // Authenticates with the app's stored session id sent as a JSESSIONID cookie.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                JSONObject json = new JSONObject();
                json.put("type", 0);// folder type
                json.put("catalog", mSelectedCatalogCode);
                json.put("title", newName);
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                // The server expects the JSON as a single form field named "videoFolder",
                // form-encoded in UTF-8.
                paramList.add(new BasicNameValuePair("videoFolder", json.toString()));
                HttpEntity he = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
                httppost.setEntity(he);

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");
                    if (errCode == 0) {
                        // The server's id for the new folder is what gets stored locally and
                        // mapped in the spinner.
                        folderId = jsonObj.getLong("videofolderid");
                        CustomFolderService folderService = new CustomFolderService(VideoPropertyActivity.this);
                        folderService.addFolder(myApp.getUserInfo().getUserId(), folderId, newName, mSelectedCatalogCode);
                    }
                } else errCode = 101;
            } catch (JSONException e) {
                errCode = 102;
            } catch (IOException e) {
                errCode = 103;
            } finally {
                // Runs on every path, so the connection manager is released even after an
                // exception.
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (errCode == 0) {
                mFolderList.add("- " + newName);
                // The new entry's position is the list size after the add: with root plus two
                // folders (size 3), the new folder becomes size 4 and is mapped at position 3.
                mFolderMap.put(mFolderList.size() - 1, folderId);
                mFolderAdapter.notifyDataSetChanged();
                // Selecting it fires the spinner listener, which makes the new folder the
                // submitted one.
                mFolderSpinner.setSelection(mFolderList.size()-1);
                Toast toast = Toast.makeText(VideoPropertyActivity.this, "文件夹创建成功!", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Toast toast = Toast.makeText(VideoPropertyActivity.this, "文件夹创建失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * The name is posted as typed, and the task starts only from the positive button; cancel does
     * nothing.
     */
    public void addFolder() {
        LayoutInflater factory = LayoutInflater.from(this);
        View dv = factory.inflate(R.layout.dialog_nickname_reset, null);
        final EditText etContent = dv.findViewById(R.id.etNickname);
        etContent.setHint("文件夹名称");
        // Reuses the nickname dialog layout and relabels its field with a folder hint.
        new AlertDialog.Builder(this).setTitle("新建文件夹").setIcon(android.R.drawable.ic_dialog_info).setView(dv).setPositiveButton("提交", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String contentText = etContent.getText().toString();
                VideoPropertyActivity.AddFolderAsynTask addAsynTask = new VideoPropertyActivity.AddFolderAsynTask();
                addAsynTask.execute(contentText);
            }
        }).setNegativeButton("取消", null).show();
        etContent.selectAll();//默认选种内容
    }

    /**
     * Carries the edited values from the UI thread into EditVideosAsynTask.
     */
    private class EditVideoInfo {
        public long id;
        public String title;
        public String descr;
        public boolean isPrivate;
        public String catalogCode;
        public long customFolderId;
    }

    /**
     * Sends the edits to the server; the values are copied into these fields only on success, and
     * onPostExecute then applies them locally and closes the activity.
     */
    class EditVideosAsynTask extends AsyncTask<VideoPropertyActivity.EditVideoInfo, Void, Void> {
        private int errCode = 0;
        private long sdbId;
        private String title;
        private String descr;
        private boolean isPrivate;
        private String catalogCode;
        private long customFolderId;

        @Override
        protected Void doInBackground(VideoPropertyActivity.EditVideoInfo... params) {
            VideoPropertyActivity.EditVideoInfo evi = params[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                HttpPost httppost = new HttpPost("https://www.app.example/api/user/editVideo");
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                JSONObject json = new JSONObject();
                json.put("videoid", evi.id);
                json.put("title", evi.title);
                json.put("descr", evi.descr);
                int nIsPrivate=0;
                // The server takes privacy as the integer 1 or 0, not as a boolean.
                if(evi.isPrivate)nIsPrivate=1;
                json.put("isprivate", nIsPrivate);
                json.put("catalog", evi.catalogCode);
                json.put("videofolderid", evi.customFolderId);
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                // As with folder creation, the JSON travels in one form field, here named
                // "editVideo".
                paramList.add(new BasicNameValuePair("editVideo", json.toString()));
                HttpEntity he = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
                httppost.setEntity(he);

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    JSONObject jsonObj = new JSONObject(strResult);
                    errCode = jsonObj.getInt("err");
                    if (errCode == 0) {
                        sdbId = evi.id;
                        title = evi.title;
                        descr = evi.descr;
                        isPrivate = evi.isPrivate;
                        catalogCode = evi.catalogCode;
                        customFolderId = evi.customFolderId;
                    }
                } else errCode = 101;
            } catch (JSONException e) {
                errCode = 102;
            } catch (IOException e) {
                errCode = 103;
            } finally {
                if (httpclient != null) httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure only a toast shows, and the activity stays open so the user can retry.
            if (errCode == 0) {
                RecordVideoService recordVideoService = new RecordVideoService(VideoPropertyActivity.this);
                // Local changes happen only after the server accepted the edit, so a failed
                // request leaves local data as it was.
                recordVideoService.ModifyProperty(mVideoInfo.getId(),title,descr,isPrivate,catalogCode, customFolderId);
                VideoEventManager manager = VideoEventManager.getManager();
                // Old catalog and folder are read from mVideoInfo before the setters below change
                // it.
                manager.videoPropertyUpdate(mVideoInfo.getId(), mVideoInfo.getCatalogCode(), catalogCode,
                        mVideoInfo.getCustomFolderId(), customFolderId, mEtTitle.getText().toString(), mEtDescription.getText().toString());

                mVideoInfo.setTitle(title);
                mVideoInfo.setDescription(descr);
                mVideoInfo.setIsPrivate(isPrivate);
                mVideoInfo.setCatalogCode(catalogCode);
                mVideoInfo.setCustomFolderId(customFolderId);

                Toast toast = Toast.makeText(VideoPropertyActivity.this, "修改微课信息成功!", Toast.LENGTH_SHORT);
                toast.show();
                finish();
            } else {
                Toast toast = Toast.makeText(VideoPropertyActivity.this, "修改微课信息失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}

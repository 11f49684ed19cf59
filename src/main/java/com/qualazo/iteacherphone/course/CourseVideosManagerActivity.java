/*
 * Lets a user manage the ordered list of videos attached to one course. It pages that list from a
 * server into mVideoList, which the list adapter displays directly. A long press selects one row
 * at a time, which can then be moved or removed, and new videos are added through picker
 * activities. Every server call runs in an AsyncTask that posts a form field with the session
 * cookie and handles the reply on the UI thread. After an add or a remove, the affected page and
 * every row after it are dropped, and that page is fetched again. Closing the screen hands the
 * server's total count back to the caller.
 */
package com.qualazo.iteacherphone.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.MyVideoSelectActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.adapter.CourseVideoManagerListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.manager.CourseEventManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;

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

/**
 * Menu visibility follows the selection: with no row checked only Add shows, and with one row
 * checked Move and Remove show instead. The mnu fields are assigned in onCreateOptionsMenu, so the
 * selection handlers below assume the menu has already been built.
 */
public class CourseVideosManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,View.OnClickListener {
    /**
     * Page size. It is sent as the rows parameter and is used by every page-number calculation in
     * this class.
     */
    public static final int MAX_PAGE_ROWS = 10;
    public static final int MENUITEM_ID_ADD = 1,
            MENUITEM_ID_REMOVE = 2,
            MENUITEM_ID_MOVE = 3;
    /**
     * Request codes that onActivityResult switches on to tell the settings, video-picker and
     * knowledge-point-picker results apart.
     */
    public static final int REQUEST_CODE_SETTINGS = 1002,
            REQUEST_CODE_MULTI_PICK_VIDEO = 1003,
            REQUEST_CODE_SINGLE_PICK_VIDEO = 1004,
            REQUEST_CODE_PICK_KPS = 1005;

    /**
     * Backing list shared with the adapter and mutated in place, so each change is followed by
     * notifyDataSetChanged. onItemLongClick keeps at most one item with its checked flag set.
     */
    private List<CourseVideoItem> mVideoList = new ArrayList<CourseVideoItem>();
    private PullToRefreshListView mListView;
    private CourseVideoManagerListViewAdapter mAdapter;
    private Toolbar toolbar;
    private ProgressDialog dialog;
    private TextView mTvTotalCount;
    /**
     * Total row count from the server's latest page response. Pull-up compares it with
     * mVideoList.size() to decide whether more pages exist, and queryClose returns it to the
     * caller.
     */
    private int mTotalCount = 0;
    private MenuItem mnuAdd, mnuRemove, mnuMove;
    private BaseApplication myApp;
    private CourseInfo mCourseInfo;
    /**
     * Knowledge point filter. 0 means none: the list is unfiltered, and Add goes through a single
     * video pick followed by a knowledge point pick.
     */
    private long mSelectedKpId=0;
    /**
     * Video chosen in the single-pick step, held here until the knowledge point picker returns.
     */
    private VideoInfo mNewVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_videos_manager);

        myApp = (BaseApplication)this.getApplication();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("微课库管理");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The launching intent must carry extras with a "course" parcelable. With no extras,
        // getExtras returns null and the next line throws.
        Bundle bundle = getIntent().getExtras();
        mCourseInfo = (CourseInfo) bundle.getParcelable("course");
        if(bundle.containsKey("selectedKpId"))
            mSelectedKpId=bundle.getLong("selectedKpId");

        // initView creates the progress dialog, so it has to run before the first queryData call.
        initView();
        queryData(1);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds the list view to mVideoList and wires pull-to-refresh. Pulling down reloads page 1;
     * pulling up asks for the next page unless all mTotalCount rows are already loaded.
     */
    public void initView(){
        mTotalCount = 0;
        mTvTotalCount = findViewById(R.id.tvTotalCount);
        mTvTotalCount.setText(getResources().getString(R.string.label_course_count) + String.valueOf(mTotalCount));
        mListView = findViewById(R.id.lvVideos);
        mAdapter = new CourseVideoManagerListViewAdapter(this,mVideoList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The number of loaded rows decides the next page. Once it reaches the server
                // total, the refresh spinner is stopped and only a "no more results" toast is
                // shown.
                int iCount = mVideoList.size();
                if(iCount >= mTotalCount){
                    mListView.onRefreshComplete();
                    mTvTotalCount.setText(getResources().getString(R.string.label_course_count) + String.valueOf(mTotalCount));
                    Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                            "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else if(iCount > 0){
                    // Worked values: with 20 rows loaded, 20 % 10 is 0, so iPage is 2 and page 3
                    // is requested. With 25 rows, the remainder 5 gives (25 - 5) / 10 + 1 = 3, and
                    // page 4 is requested.
                    int iPage = iCount % MAX_PAGE_ROWS;
                    if(iPage == 0)
                        iPage = iCount / MAX_PAGE_ROWS;
                    else
                        iPage = (iCount - iPage) / MAX_PAGE_ROWS + 1;
                    queryData(iPage + 1);
                }else {
                    // An empty list falls back to the first page.
                    queryData(1);
                }

            }
        });

        // One dialog serves every request. queryData, onMoveFinushed and the add paths show it,
        // and each task's onPostExecute dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("请稍候...");
    }

    /**
     * Shows the blocking dialog and fetches one page in the background. processData replaces the
     * list for page 1 and appends for any later page.
     */
    private void queryData(int page){
        dialog.show();

        GetCourseVideosAsynTask getVideosAsynTask = new GetCourseVideosAsynTask();
        getVideosAsynTask.execute(page);
    }

    /**
     * Builds the three action items. Move and Remove start hidden and appear only once a row is
     * selected by a long press.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mnuAdd = menu.add(Menu.NONE, MENUITEM_ID_ADD, Menu.NONE, "添加");
        mnuAdd.setTitle("添加");
        mnuAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mnuAdd.setIcon(R.drawable.add_white_64);

        mnuMove = menu.add(Menu.NONE, MENUITEM_ID_MOVE, Menu.NONE, "调序");
        mnuMove.setTitle("调序");
        mnuMove.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mnuMove.setIcon(R.drawable.sort_white_64);
        mnuMove.setVisible(false);

        mnuRemove = menu.add(Menu.NONE, MENUITEM_ID_REMOVE, Menu.NONE, "移除");
        mnuRemove.setTitle("移除");
        mnuRemove.setIcon(R.drawable.trush_white_64);
        mnuRemove.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mnuRemove.setVisible(false);

        return true;
    }

    /**
     * Moves the first checked row to index 0, in the local list only; the server hears of the new
     * order in onMoveFinushed. With no row checked, the loop ends with i equal to the size and
     * bFound false, so nothing changes. The i > 0 test skips a row that is already first.
     */
    public void moveTop(){
        CourseVideoItem item = null;
        boolean bFound = false;
        int i;
        for(i=0;i<mVideoList.size();i++){
            item = mVideoList.get(i);
            if(item.getChecked()){
                bFound = true;
                break;
            }
        }

        if(bFound && i>0){
            mVideoList.remove(i);
            mVideoList.add(0,item);
            mAdapter.notifyDataSetChanged();
            // Scrolls the list so the moved row is visible at the top.
            mListView.getRefreshableView().setSelection(0);
        }
    }

    /**
     * Moves the first checked row to the end of the rows loaded so far. The test i < size - 1
     * skips a row that is already last, and no row checked means no change.
     */
    public void moveBottom(){
        CourseVideoItem item = null;
        boolean bFound = false;
        int i;
        for(i=0;i<mVideoList.size();i++){
            item = mVideoList.get(i);
            if(item.getChecked()){
                bFound = true;
                break;
            }
        }

        if(bFound && i<mVideoList.size()-1){
            mVideoList.remove(i);
            mVideoList.add(item);
            mAdapter.notifyDataSetChanged();
            // Scrolls to the new last position so the moved row stays in view.
            mListView.getRefreshableView().setSelection(mVideoList.size() - 1);
        }
    }

    /**
     * Swaps the checked row with the one above it. For example, a checked row at index 3 is
     * removed and re-inserted at index 2. Nothing happens for the first row or when no row is
     * checked.
     */
    public void moveUp(){
        CourseVideoItem item = null;
        boolean bFound = false;
        int i;
        for(i=0;i<mVideoList.size();i++){
            item = mVideoList.get(i);
            if(item.getChecked()){
                bFound = true;
                break;
            }
        }

        if(bFound && i>0){
            mVideoList.remove(i);
            mVideoList.add(i-1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps the checked row with the one below it. After the removal the list is one shorter, so
     * inserting at i + 1 lands the row exactly one place lower than before.
     */
    public void moveDown(){
        CourseVideoItem item = null;
        boolean bFound = false;
        int i;
        for(i=0;i<mVideoList.size();i++){
            item = mVideoList.get(i);
            if(item.getChecked()){
                bFound = true;
                break;
            }
        }

        if(bFound && i<mVideoList.size()-1){
            mVideoList.remove(i);
            mVideoList.add(i + 1, item);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the selected row from the course on the server, after two local checks: the course
     * status and ownership of the video.
     */
    private void removeItem(){

        // A course with status 2 refuses any removal, and the else branch tells the user so.
        if(mCourseInfo.getStatus()!= 2){
            CourseVideoItem item=null;
            for(int i=0;i<mVideoList.size();i++){
                if(mVideoList.get(i).getChecked()){
                    item = mVideoList.get(i);
                    break;
                }
            }
            if(item == null){ // a refresh has dropped the selection
                onUnSelect(0);
                return;
            }
            // Removal is allowed only to the course's publisher or to the user who owns that
            // video.
            if(myApp.getUserInfo().getUserId()!=mCourseInfo.getPublisherId() && item.getVideoInfo().getUserId()!=myApp.getUserInfo().getUserId()){
                Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                        "不是您本人的微课，不能删除!", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // The selection and menu are reset before the request goes out. RemoveAsynTask finds
            // its row by video id, not by the checked flag, so clearing the flag here does not
            // affect it.
            item.setChecked(false);
            mAdapter.notifyDataSetChanged();
            mnuMove.setVisible(false);
            mnuRemove.setVisible(false);
            mnuAdd.setVisible(true);

            long videoid = item.getVideoInfo().getSdbId();
            RemoveAsynTask removeAsynTask = new RemoveAsynTask();
            removeAsynTask.execute(videoid);

        }else{
            Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                    "上架期间不能删除微课!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returns RESULT_OK with the latest server total under "count", then closes. Both the Up
     * button and the Back key route through here.
     */
    private void queryClose(){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("count",mTotalCount);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Ends move mode and saves the checked row's new place. Only a row whose stored sort differs
     * from its 1-based position is sent. For example, a row with sort 3 moved to index 0 sends
     * position 1.
     */
    public void onMoveFinushed(){
        mAdapter.setIsMoving(false);

        long videoid=0;
        int sortIndex = 0;
        boolean bFound = false;
        for(int i=0;i<mVideoList.size();i++){
            if(mVideoList.get(i).getChecked()){
                if(mVideoList.get(i).getSort() != (i + 1)){
                    videoid = mVideoList.get(i).getVideoInfo().getSdbId();
                    sortIndex = i+1;
                    bFound = true;
                }
                // The row is unchecked whether or not it moved, so the screen always leaves move
                // mode with no selection.
                mVideoList.get(i).setChecked(false);
                break;
            }
        }


        mAdapter.notifyDataSetChanged();
        mnuMove.setVisible(false);
        mnuRemove.setVisible(false);
        mnuAdd.setVisible(true);

        if(bFound){
            dialog.show();
            EditAsynTask editAsynTask = new EditAsynTask();
            // Edit type 5 carries the new 1-based position as its info. EditAsynTask sends that
            // value as an integer and renumbers every row when the request succeeds.
            editAsynTask.execute(String.valueOf(videoid), "5", String.valueOf(sortIndex));
        }
    }

    /**
     * Dispatches the toolbar actions. Add opens the video picker, Remove and Move act on the
     * single checked row, and Home closes with a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle;
        Intent intent ;
        switch(item.getItemId()){
            case MENUITEM_ID_ADD:
                // Without a knowledge point filter, one video is picked and then its knowledge
                // points are chosen. With a filter, several videos can be picked, and each is
                // attached to mSelectedKpId.
                if(mSelectedKpId==0) {
                    bundle = new Bundle();
                    bundle.putBoolean("multiSelectEnabled", false);
                    bundle.putInt("selectType",3);
                    intent = new Intent(CourseVideosManagerActivity.this, MyVideoSelectActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE_SINGLE_PICK_VIDEO);
                }else{
                    bundle = new Bundle();
                    bundle.putBoolean("multiSelectEnabled", true);
                    bundle.putInt("selectType",3);
                    intent = new Intent(CourseVideosManagerActivity.this, MyVideoSelectActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE_MULTI_PICK_VIDEO);
                }
                break;
            case MENUITEM_ID_REMOVE:
                removeItem();
                break;
            case MENUITEM_ID_MOVE:
                // Enters move mode. The adapter is switched over, and the Move and Remove items
                // are hidden until onMoveFinushed restores Add.
                mnuMove.setVisible(false);
                mnuRemove.setVisible(false);
                mAdapter.setIsMoving(true);
                mAdapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                queryClose();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        // Back also goes through queryClose, so the caller gets the count. The key is then still
        // passed on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            queryClose();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions from the pull-to-refresh list run one above mVideoList indices, so position 1
        // maps to index 0. onItemLongClick uses the same shift.
        CourseVideoItem item = mVideoList.get(position - 1);
        Intent i = new Intent(CourseVideosManagerActivity.this,CourseVideoSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("course",mCourseInfo);
        bundle.putParcelable("courseVideo", item);
        i.putExtras(bundle);
        // The edited item comes back in onActivityResult under REQUEST_CODE_SETTINGS.
        startActivityForResult(i, REQUEST_CODE_SETTINGS);
    }

    /**
     * Starts one AddAsynTask per picked id. Each uses sort index 0 and the current knowledge point
     * filter, so each success reloads page 1.
     */
    private void addVideos(long[] idArray){
        for(int j=0;j<idArray.length;j++) {
            for(int i=0;i<mVideoList.size();i++){
                if(mVideoList.get(i).getVideoInfo().getSdbId() == idArray[j]){
                }
            }

            dialog.show();
            AddAsynTask addAsynTask = new AddAsynTask();
            addAsynTask.execute(String.valueOf(idArray[j]),"0",String.valueOf(mSelectedKpId));

        }
    }

    /**
     * Adds one video with the chosen knowledge points, unless the video is already among the
     * loaded rows. Only rows currently held in mVideoList are compared.
     */
    private void addVideo(VideoInfo video,long[] kpIds){
        for(int i=0;i<mVideoList.size();i++){
            if(mVideoList.get(i).getVideoInfo().getSdbId() == video.getSdbId()){
                Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                        "该微课已在本课程的微课库中存在!", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
        }

        // Joins the knowledge point ids with semicolons; for example {3, 7} becomes "3;7". With an
        // empty array, sIds stays null.
        String sIds=null;
        for(int i=0;i<kpIds.length;i++){
            if(sIds==null){
                sIds = String.valueOf(kpIds[i]);
            }else{
                sIds += ";" + String.valueOf(kpIds[i]);
            }
        }
        dialog.show();
        AddAsynTask addAsynTask = new AddAsynTask();
        // Sort index "0" places the new row so that AddAsynTask reloads the first page.
        addAsynTask.execute(String.valueOf(video.getSdbId()),"0",sIds);
    }

    /**
     * Routes each picker result. Settings replace an edited row, multi-pick adds directly, and
     * single-pick chains to the knowledge point picker before adding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch(requestCode) {
            case REQUEST_CODE_SETTINGS:
                if(resultCode == RESULT_OK){
                    // The returned item replaces the row with the same video id. If no loaded row
                    // matches, the result is ignored.
                    CourseVideoItem item = returnedIntent.getExtras().getParcelable("courseVideo");
                    CourseVideoItem old;
                    long oldId,newId;
                    for(int i=0;i<mVideoList.size();i++){
                        old = mVideoList.get(i);
                        oldId = old.getVideoInfo().getSdbId();
                        newId = item.getVideoInfo().getSdbId();
                        if(oldId == newId){
                            // Keeps the old checked flag so that an active selection survives the
                            // edit.
                            item.setChecked(old.getChecked());
                            mVideoList.set(i, item);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case REQUEST_CODE_MULTI_PICK_VIDEO:

                if(resultCode == RESULT_OK){
                    // Collects the picked video ids; an empty pick does nothing.
                    ArrayList<VideoInfo> list = returnedIntent.getExtras().getParcelableArrayList("selectVideos");
                    if(list.size()>0){
                        long[] idArray = new long[list.size()];
                        for(int i=0;i<list.size();i++){
                           idArray[i] = list.get(i).getSdbId();
                        }
                        addVideos(idArray);
                    }

                }
                break;
            case REQUEST_CODE_SINGLE_PICK_VIDEO:

                if(resultCode == RESULT_OK){
                    ArrayList<VideoInfo> list = returnedIntent.getExtras().getParcelableArrayList("selectVideos");
                    if(list.size()>0){
                        // The video must be stored before the knowledge point picker opens,
                        // because REQUEST_CODE_PICK_KPS reads mNewVideo when that picker returns.
                        mNewVideo=list.get(0);

                        Intent intent = new Intent(this, KPSelectActivity.class);
                        Bundle b = new Bundle();
                        b.putParcelable("course",mCourseInfo);
                        intent.putExtras(b);
                        startActivityForResult(intent, REQUEST_CODE_PICK_KPS);
                    }
                }
                break;
            case REQUEST_CODE_PICK_KPS:
                if(resultCode == RESULT_OK){
                    // Adds the video held from the earlier single pick, together with the chosen
                    // knowledge point ids.
                    long[] kpIds = returnedIntent.getExtras().getLongArray("kpIds");
                    addVideo(mNewVideo,kpIds);
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Restores the no-selection menu only. The position argument is not read, and no checked flags
     * are touched.
     */
    public void onUnSelect(int position){

        mnuMove.setVisible(false);
        mnuRemove.setVisible(false);
        mnuAdd.setVisible(true);
    }

    /**
     * Toggles the selection of the pressed row. Selecting a row clears any other checked row
     * first, which keeps the rule of at most one checked item that the move and remove code relies
     * on.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CourseVideoItem item = mVideoList.get(position - 1);
        if(!item.getChecked()){
            mnuMove.setVisible(true);
            mnuRemove.setVisible(true);
            mnuAdd.setVisible(false);

            CourseVideoItem tmpItem;
            for(int i=0;i<mVideoList.size();i++){
                tmpItem = mVideoList.get(i);
                if(tmpItem.getChecked()){
                    tmpItem.setChecked(false);
                }
            }
            item.setChecked(true);
            mAdapter.notifyDataSetChanged();

        }else{
            // While in move mode, a long press on the checked row is ignored, so it stays the row
            // being moved.
            if(!mAdapter.getIsMoving()){
                item.setChecked(false);
                mnuMove.setVisible(false);
                mnuRemove.setVisible(false);
                mnuAdd.setVisible(true);

                mAdapter.notifyDataSetChanged();
            }
        }

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Parses one page of the server reply into mVideoList and returns how many rows that page
     * held, not the list size. Any required field that is missing throws, and the caller reports
     * that as a failure.
     */
    private int processData(int page,String data) throws Exception {

        int iLength=0;

        // Page 1 replaces the list; any other page is appended after the rows already loaded.
        if(page == 1)
            mVideoList.clear();

        CourseVideoItem item;
        VideoInfo videoInfo;
        JSONObject json = new JSONObject(data);
        // The server's total is refreshed on every page, not just the first.
        mTotalCount = json.getInt("count");
        JSONArray jsonArray = json.getJSONArray("list");
        iLength = jsonArray.length();
        for (int i = 0; i < iLength; i++) {

            JSONObject jsonObj = jsonArray.getJSONObject(i);
            videoInfo = new VideoInfo();
            videoInfo.setSdbId(jsonObj.getLong("videoid"));
            videoInfo.setTitle(jsonObj.getString("title"));
            videoInfo.setCatalogCode(jsonObj.getString("catalog"));
            videoInfo.setDescription(jsonObj.getString("descr"));
            videoInfo.setThumbUrl(jsonObj.getString("thumburl"));
            videoInfo.setRemoteUrl(jsonObj.getString("playurl"));
            videoInfo.setDuration(jsonObj.getLong("duration"));
            videoInfo.setFilesize(jsonObj.getLong("filesize"));
            videoInfo.setPlayCount(jsonObj.getInt("views"));
            // commentNum is optional. Every other field read here is required, and getInt or
            // getString throws if it is absent.
            if(jsonObj.has("commentNum"))
                videoInfo.setCommentCount(jsonObj.getInt("commentNum"));
            videoInfo.setLikeCount(jsonObj.getInt("likes"));
            // Every row loaded here is marked private and uploaded, regardless of the reply.
            videoInfo.setIsPrivate(true);
            videoInfo.setCreateTime(jsonObj.getLong("createdate"));
            videoInfo.setIsUpload(true);
            videoInfo.setUserId(jsonObj.getLong("userid"));
            videoInfo.setUserHead(jsonObj.getString("head"));
            videoInfo.setNickname(jsonObj.getString("nickname"));

            item = new CourseVideoItem(videoInfo);
            // Without "ind", the sort falls back to the list size before this row is added. The
            // first row of page 1 then gets 0, and the first row of page 2 gets 10 if page 1 held
            // 10 rows.
            if(jsonObj.has("ind")){
                item.setSort(jsonObj.getInt("ind"));
            }else{
                item.setSort(mVideoList.size());
            }
            item.setViewDur(jsonObj.getLong("viewdur"));

            // isfree is free only when it equals 1; any other value means not free.
            if(jsonObj.getInt("isfree")==1){
                item.setIsFree(true);
            }else{
                item.setIsFree(false);
            }

            // Optional array of knowledge point ids attached to this video.
            if(jsonObj.has("knowledges")){
                JSONArray knowledges = jsonObj.getJSONArray("knowledges");
                for(int j=0;j<knowledges.length();j++){
                    long pointId = knowledges.getLong(j);
                    item.addKnowledgePointId(pointId);
                }
            }

            mVideoList.add(item);
        }

        return iLength;
    }

    /**
     * Fetches one page of the course's videos off the UI thread and applies it to the list in
     * onPostExecute.
     */
    class GetCourseVideosAsynTask extends AsyncTask<Integer,Void,String>
    {
        /**
         * Kept so that onPostExecute knows whether to replace or append, and whether an empty page
         * means the end of the list.
         */
        private int page;
        /**
         * 0 means success, 101 a non-200 status, and 103 any exception while sending. 102 is set
         * later in onPostExecute when parsing fails.
         */
        private int errCode=0;
        @Override
        protected String doInBackground(Integer...params)
        {
            page = params[0];
            String result = null;
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                // 5-second connect timeout and 30-second read timeout.
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);

                String sUrl = "https://www.course-portal.example/api/column/columnVideos";
                HttpPost httppost = new HttpPost(sUrl);
                // The server session is carried in the JSESSIONID cookie held by the application.
                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("page",String.valueOf(page)));
                paramList.add(new BasicNameValuePair("rows",String.valueOf(MAX_PAGE_ROWS)));
                paramList.add(new BasicNameValuePair("columnid",String.valueOf(mCourseInfo.getCourseId())));
                // The knowledge point id is sent only when a filter is active.
                if(mSelectedKpId>0){
                    paramList.add(new BasicNameValuePair("knowledgeid",String.valueOf(mSelectedKpId)));
                }
                UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
                httppost.setEntity(postEntity);
                HttpResponse response = httpclient.execute(httppost);

                // Only a 200 reply yields a body; otherwise result stays null and onPostExecute
                // skips parsing.
                if (response.getStatusLine().getStatusCode() == 200)
                {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    result = strResult;
                }
                else{
                    errCode=101;
                }

            } catch (Exception e) {
                errCode=103;
            } finally {
                // Each request builds its own client, and shutting down its connection manager
                // here releases that client's connections.
                if (httpclient != null)
                    httpclient.getConnectionManager().shutdown();
            }

            return result;

        }

        /**
         * Parses and shows the page, then reports errors. Both the spinner and the dialog are
         * stopped on success and on failure.
         */
        @Override
        protected void onPostExecute(String results)
        {
            dialog.dismiss();
            if(results!=null){
                try {
                    // A throw in processData leaves the rows it had already added in place and
                    // sets errCode to 102.
                    long count = processData(page, results);
                    mListView.onRefreshComplete();
                    mAdapter.notifyDataSetChanged();

                    new Message();

                    // A positive count means the page held rows.
                    if (count > 0) {
                        mTvTotalCount.setText("课程数：" + String.valueOf(mTotalCount));
                        if (mVideoList.size() < 1) {
                            Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                                    "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else {
                        // An empty page after the first means the list has been read to its end.
                        if (page > 1) {
                            mListView.onRefreshComplete();
                            mTvTotalCount.setText(getResources().getString(R.string.label_course_count) + String.valueOf(mTotalCount));
                            Toast toast = Toast.makeText(CourseVideosManagerActivity.this, "很抱歉，没有更多的搜索结果了!",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }else{
                            mTvTotalCount.setText("课程数：" + String.valueOf(mTotalCount));
                            if (mVideoList.size() < 1) {
                                Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                                        "很抱歉，没有更多的搜索结果了!", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }

                    }

                } catch (Exception e) {
                    errCode=102;
                }
            }
            // Covers both the network failures (101, 103) and a parse failure (102). The spinner
            // is stopped and the count label redrawn before the error toast.
            if(errCode != 0 ){
                mListView.onRefreshComplete();
                mTvTotalCount.setText(getResources().getString(R.string.label_course_count) + String.valueOf(mTotalCount));

                Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                        "获取搜索结果失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Deletes one video from the course on the server. On success it reloads from the page that
     * held the video, so later rows move up in server order.
     */
    class RemoveAsynTask extends AsyncTask<Long, Void, Void> {
        private long videoId;
        private int errCode=0;
        @Override
        protected Void doInBackground(Long... args) {
            videoId = args[0];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                String sUrl = "https://www.course-portal.example/api/column/delColumnVideo";
                HttpPost httppost = new HttpPost(sUrl);

                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                // The request is a JSON object sent as the single form field "delColumnVideo".
                json.put("videoid", videoId);
                json.put("columnid", mCourseInfo.getCourseId());

                params1.add(new BasicNameValuePair("delColumnVideo", json.toString()));

                UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params1, HTTP.UTF_8);

                httppost.setEntity(postEntity);

                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    json = new JSONObject(strResult);
                    // The server's "err" value decides the outcome, and 0 is success. Local codes
                    // 101–103 cover transport and parse failures.
                    errCode = json.getInt("err");
                }
                else{
                    errCode = 101;
                }

            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null)
                    httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();

            if(errCode == 0){

                CourseVideoItem tmpItem;
                boolean bFound=false;
                int page = 0;
                for(int i=0;i<mVideoList.size();i++){
                    tmpItem = mVideoList.get(i);
                    if(tmpItem.getVideoInfo().getSdbId() == videoId){
                        // 1-based page of the removed row, from its 0-based index i. For example,
                        // i = 4 gives (5 - 5) / 10 + 1 = 1, and i = 14 gives (15 - 5) / 10 + 1 =
                        // 2.
                        page = ((i + 1) - ((i + 1) % MAX_PAGE_ROWS)) / MAX_PAGE_ROWS + 1;
                        mVideoList.remove(i);
                        bFound=true;
                        break;
                    }
                }

                if(bFound){
                    Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                            "该微课已从本课程的微课库中删除!", Toast.LENGTH_SHORT);
                    toast.show();

                    // Drops every row from the start of that page onward. For page 2 this keeps
                    // indices 0–9, and queryData then appends a fresh page 2 in its place.
                    int iStartIndex = (page-1)*MAX_PAGE_ROWS;
                    for(int i=iStartIndex;i<mVideoList.size();){
                        mVideoList.remove(i);
                    }
                    mAdapter.notifyDataSetChanged();

                    queryData(page);

                    // Keeps the shared course's video count in step and tells CourseEventManager
                    // listeners that the course changed.
                    mCourseInfo.setVideoCount(mCourseInfo.getVideoCount()-1);
                    CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);
                }
            }else {
                Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                        "很抱歉，从微课库中删除本微课失败!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Sends one edit of a course video. args are the video id, the edit type and the info value,
     * in that order.
     */
    class EditAsynTask extends AsyncTask<String, Void, Void> {
        private long videoId;
        private int type;
        private String info;
        private int errCode=0;
        @Override
        protected Void doInBackground(String... args) {
            videoId = Long.valueOf(args[0]);
            type = Integer.valueOf(args[1]);
            info = args[2];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                String sUrl = "https://www.course-portal.example/api/column/editColumnVideo";
                HttpPost httppost = new HttpPost(sUrl);

                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("videoid", videoId);
                json.put("type", type);
                json.put("columnid", mCourseInfo.getCourseId());

                // Types 2 and 5 send info as an integer; types 0, 1, 3 and 4 send it as a string.
                // Any other type sends no info.
                switch(type){
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        json.put("info", info);
                        break;
                    case 2:
                    case 5:
                        json.put("info", Integer.valueOf(info));
                        break;
                }

                params1.add(new BasicNameValuePair("editColumnVideo", json.toString()));

                UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params1, HTTP.UTF_8);

                httppost.setEntity(postEntity);

                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    json = new JSONObject(strResult);
                    errCode = json.getInt("err");
                }
                else{
                    errCode = 101;
                }

            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null)
                    httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();

            if(errCode == 0){
                // Type 5 is the reordering sent by onMoveFinushed; every other type reports a
                // general edit.
                if(type!=5) {
                    Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                            "修改微课成功!", Toast.LENGTH_SHORT);
                    toast.show();
                }else{
                    // 调序成功：按新的位置更新楼层，下次调序与此比较
                    for(int i=0;i<mVideoList.size();i++){
                        mVideoList.get(i).setSort(i+1);
                    }
                    mAdapter.notifyDataSetChanged();
                    Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                            "微课调序成功!", Toast.LENGTH_SHORT);
                    toast.show();
                }


            }else{
                if(type!=5) {
                    Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                            "很抱歉，修改微课失败!", Toast.LENGTH_SHORT);
                    toast.show();
                }else {
                    Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                            "很抱歉，微课调序失败!", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * Adds one video to the course with a sort index and a semicolon-joined knowledge point list,
     * then reloads from the page that index falls on.
     */
    class AddAsynTask extends AsyncTask<String, Void, Void> {
        private long videoId;
        private int sortIndex;
        private String sIds;
        private int errCode=0;
        @Override
        protected Void doInBackground(String... args) {
            videoId = Long.valueOf(args[0]);
            // args are the video id, the sort index and the knowledge id string, in that order.
            sortIndex = Integer.valueOf(args[1]);
            sIds = args[2];
            DefaultHttpClient httpclient = null;
            try {
                HttpParams parms = new BasicHttpParams();
                parms.setParameter("charset", HTTP.UTF_8);
                HttpConnectionParams.setConnectionTimeout(parms, 5000);
                HttpConnectionParams.setSoTimeout(parms, 30000);
                httpclient = new DefaultHttpClient(parms);
                String sUrl = "https://www.course-portal.example/api/column/addColumnVideo";
                HttpPost httppost = new HttpPost(sUrl);

                httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                JSONObject json = new JSONObject();
                json.put("videoid", videoId);
                json.put("columnid", mCourseInfo.getCourseId());
                // sIds is sent as one string under "knowledges", for example "3;7".
                json.put("knowledges", sIds);
                json.put("ind",sortIndex);

                params1.add(new BasicNameValuePair("addColumnVideo", json.toString()));

                UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params1, HTTP.UTF_8);

                httppost.setEntity(postEntity);

                HttpResponse response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    strResult = strResult.trim();
                    json = new JSONObject(strResult);
                    errCode = json.getInt("err");
                }
                else{
                    errCode = 101;
                }

            } catch (IOException e) {
                errCode = 103;
            } catch (JSONException e) {
                errCode = 102;
            } finally {
                if (httpclient != null)
                    httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();

            if(errCode == 0){
                // With the sort index 0 used by both add paths, the page is (1 - 1) / 10 + 1 = 1
                // and the start index is 0. The whole list is cleared and page 1 is fetched again.
                int page = ((sortIndex + 1) - ((sortIndex + 1) % MAX_PAGE_ROWS)) / MAX_PAGE_ROWS + 1;
                int iStartIndex = (page-1)*MAX_PAGE_ROWS;
                for(int i=iStartIndex;i<mVideoList.size();){
                    mVideoList.remove(i);
                }
                mAdapter.notifyDataSetChanged();
                queryData(page);

                // Increments the shared course's video count and notifies listeners, mirroring the
                // decrement done on removal.
                mCourseInfo.setVideoCount(mCourseInfo.getVideoCount()+1);
                CourseEventManager.getManager().notifyCourseInfoChanged(mCourseInfo);

            }
            else {
                // Turns the server's err codes 1–5 and the local codes 101 and 103 into a reason
                // for the toast. Parse failure 102 and any other code show the generic
                // unknown-error text.
                String errMsg="未知错误";
                switch(errCode){
                    case 1:
                        errMsg="未登录";
                        break;
                    case 2:
                        errMsg="微课不存在";
                        break;
                    case 3:
                        errMsg="课程不存在";
                        break;
                    case 4:
                        errMsg="没有权限";
                        break;
                    case 5:
                        errMsg="重复添加";
                        break;
                    case 101:
                        errMsg="网络错误";
                        break;
                    case 103:
                        errMsg="网络超时";
                        break;
                    default:
                        break;
                }
                Toast toast = Toast.makeText(CourseVideosManagerActivity.this,
                        "很抱歉，添加微课到微课库失败："+errMsg, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}

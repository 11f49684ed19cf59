/*
 * Shows the user's recorded videos grouped by catalog code as a grid of folders, and offers three
 * ways to add a video: record one, build one from images, or import a picked file. onCreate fills
 * the grid from the local database through loadMineList, then registers this screen with four
 * event managers. Their callbacks edit mineFolderList in place, changing counts and the new and
 * uploading flags, and then redraw through the adapter. When the user is logged in, remote sync
 * runs folders first and then videos, chained through onFolderSyncFinished. Two static flags,
 * shared by every instance, guard that chain.
 */
package com.qualazo.iteacherphone;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.FolderGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.images2video.pick.StepsActivity;
import com.qualazo.iteacherphone.interfaces.OnSyncListener;
import com.qualazo.iteacherphone.interfaces.OnSystemEventListener;
import com.qualazo.iteacherphone.interfaces.OnUploadListener;
import com.qualazo.iteacherphone.interfaces.OnVideoEventListener;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.SyncManager;
import com.qualazo.iteacherphone.manager.SystemEventManager;
import com.qualazo.iteacherphone.manager.UploadManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MyWorksActivity extends AppCompatActivity implements
        OnSystemEventListener
        , AdapterView.OnItemClickListener, OnVideoEventListener, OnUploadListener, OnSyncListener {

    /**
     * Request code for the system video picker opened by the import view; onActivityResult matches
     * it to pass the chosen file on to importVideo.
     */
    public static final int PICK_IMPORT_VIDEO = 101;
    private static final String TAG = "MyWorksActivity";

    private BaseApplication myApp;
    private FolderGridViewAdapter mMineAdapter;
    /**
     * Each instance of this screen keeps its own list. The adapter holds this same list, so every
     * change must be followed by notifyDataSetChanged on the main thread.
     */
    private final ArrayList<VideoFolderInfo> mineFolderList=new ArrayList<VideoFolderInfo>();

    private GridView mMineFolderGridView = null;
    private View mineView;

    private Toolbar toolbar;
    private MenuItem mnuSync;
    /**
     * Item id of the sync action added in onCreateOptionsMenu; onOptionsItemSelected switches on
     * it.
     */
    private static final int MENUITEM_ID_SYNC = 100 + 4;

    /**
     * Static, so a finished sync is remembered when this screen is closed and reopened in the same
     * process: a later onCreate or login skips folder sync once isFolderSynced is true. Only the
     * sync menu item sets both back to false.
     */
    private static boolean isVideoSynced = false;
    private static boolean isFolderSynced = false;

    private Context ctx;
    @Override
    public void onLoginStateChanged(int logged) {
        if(myApp.getIsLoggedin()) {
            mnuSync.setVisible(true);

            if (!isFolderSynced)
                SyncManager.getManager().syncRemoteFolder();
        }else{
            mnuSync.setVisible(false);
        }
    }

    @Override
    public void onUserInfoUpdate() {

    }

    @Override
    public void onPointsChanged(long newPoints) {

    }

    @Override
    public void onNotifyCountChanged(int count) {

    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {

    }

    @Override
    public void onUploadProgress(int vid, String catalogCode, long uploadedSize, long totalSize) {

        for(int i=0; i<mineFolderList.size(); ++i){
            VideoFolderInfo vf = mineFolderList.get(i);
            if(vf.getCatalogCode().equals(catalogCode)){
                //only do something if status changed
                if(!vf.getHasUploading()){
                    vf.setHasUploading(true);
                    mMineAdapter.notifyDataSetChanged();
                }
                break;
            }
        }

    }

    @Override
    public void onUploadSuccessed(VideoInfo videoInfo) {
        for(int i=0; i<mineFolderList.size(); ++i){
            VideoFolderInfo vf = mineFolderList.get(i);
            if(vf.getCatalogCode().equals(videoInfo.getCatalogCode())){
                //change status iff changed from uploading to not
                if(vf.getHasUploading()) {
                    vf.setHasUploading(false);
                    mMineAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onUploadError(int vid, String catalogCode, String error) {
        for(int i=0; i<mineFolderList.size(); ++i){
            VideoFolderInfo vf = mineFolderList.get(i);
            if(vf.getCatalogCode().equals(catalogCode)){
                //change status iff changed from uploading to not
                if(vf.getHasUploading()) {
                    vf.setHasUploading(false);
                    mMineAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_works);

        myApp = (BaseApplication) getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("我的作品");
        setSupportActionBar(toolbar);

        // Shows the up arrow; its clicks arrive as android.R.id.home in onOptionsItemSelected,
        // which finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // initView runs before the listeners are registered, so any callback finds mMineAdapter
        // and mineFolderList already set up.
        initView();

        // Registered here and removed in onDestroy, so this screen gets video, system, upload and
        // sync events for its whole lifetime, even while another activity covers it.
        VideoEventManager.getManager().registerListener(this);
        SystemEventManager.getManager().registerListener(this);
        UploadManager.getManager().registerListener(this);
        SyncManager.getManager().registerListener(this);

        // Folder sync is started on a new thread here, while onLoginStateChanged and the sync menu
        // item call it on the calling thread.
        if(myApp.getIsLoggedin()) {
            //sync remote here
            if (!isFolderSynced)
                new Thread(new Runnable() {

                    @Override
                    public void run(){
                        SyncManager.getManager().syncRemoteFolder();
                    }
                }).start();
        }
    }


    private View mLlRecordNew;
    private View mLlImages2Video;
    private View mLlImportExist;
    /**
     * Binds the three add buttons and the grid, then fills the list and picks between the grid and
     * the empty view.
     */
    private void initView(){
        mineView = findViewById(R.id.mineView);

        vNoWorks = findViewById(R.id.new_start);
        mLlRecordNew = findViewById(R.id.ll_record_new);
        mLlImages2Video = findViewById(R.id.ll_images_to_video);
        mLlImportExist = findViewById(R.id.ll_import_exist);


        // Recording and images-to-video both start with catalog code 000000 and custom folder 0,
        // the same pair that importVideo passes to VideoConvertActivity.
        mLlRecordNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MyWorksActivity.this, RecordActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("catalogCode", "000000");
                bundle.putLong("customFolderId", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mLlImages2Video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MyWorksActivity.this, StepsActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("catalogCode", "000000");
                bundle.putLong("customFolderId", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mLlImportExist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("video/*");
                startActivityForResult(i, PICK_IMPORT_VIDEO);
            }
        });

        mMineFolderGridView = this.findViewById(R.id.mineFolderGridView);
        mMineAdapter = new FolderGridViewAdapter(MyWorksActivity.this, mineFolderList, false);
        mMineFolderGridView.setAdapter(mMineAdapter);
        mMineFolderGridView.setOnItemClickListener(this);
        // loadMineList must run before showMineView, because showMineView picks grid or empty view
        // from the list size.
        loadMineList();

        showMineView();

    }

    private View vNoWorks;

    /**
     * Called after every change in the number of folders. With 0 folders the grid becomes
     * invisible and vNoWorks visible; otherwise the reverse. INVISIBLE keeps the hidden view's
     * layout space.
     */
    public void showMineView(){
        mineView.setVisibility(View.VISIBLE);

        if (mineFolderList.size() == 0) {
            mMineFolderGridView.setVisibility(View.INVISIBLE);
            vNoWorks.setVisibility(View.VISIBLE);
        }else {
            mMineFolderGridView.setVisibility(View.VISIBLE);
            vNoWorks.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        VideoEventManager.getManager().removeListener(this);
        SystemEventManager.getManager().removeListener(this);
        UploadManager.getManager().removeListener(this);
        SyncManager.getManager().removeListener(this);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        mnuSync = menu.add(Menu.NONE, MENUITEM_ID_SYNC, Menu.NONE, "同步"); // create a new menu item
        mnuSync.setTitle("同步");
        mnuSync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuSync.setIcon(R.drawable.refresh_white);

        if(myApp.getIsLoggedin()) {
            mnuSync.setVisible(true);
        }else {
            mnuSync.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            // Clearing both flags first forces a full re-sync: folder sync runs now, and because
            // isVideoSynced is false, onFolderSyncFinished then starts video sync.
            case MENUITEM_ID_SYNC:
                //sync with remote
                isVideoSynced = false;
                isFolderSynced = false;
                SyncManager.getManager().syncRemoteFolder();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
        VideoFolderInfo vi = mineFolderList.get(idx);

        if (vi.getHasNew()) {
            vi.setHasNew(false);
            mMineAdapter.notifyDataSetChanged();
        }

        String catalogCode = vi.getCatalogCode();

        Intent intent = new Intent(this, MyWorkListActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("catalogCode", catalogCode);
        String name = CatalogManager.getInstance(this).getNameByCode(catalogCode);
        bundle.putString("folderName", name);
        bundle.putLong("customFolderId", 0);

        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    public void onNewVideo(int vid, String catalogCode, long customFolderId, boolean editQuery) {
        boolean found = false;
        for(int i=0; i<mineFolderList.size(); ++i){
            VideoFolderInfo vf = mineFolderList.get(i);
            if(vf.getCatalogCode().equals(catalogCode)){
                found = true;
                int count = vf.getCount();
                vf.setCount(count+1);
                vf.setHasNew(true);

                mMineAdapter.notifyDataSetChanged();
                break;
            }
        }

        if(!found){
            VideoFolderInfo vf = new VideoFolderInfo();
            vf.setCatalogCode(catalogCode);
            vf.setCount(1);
            vf.setHasNew(true);
            mineFolderList.add(0, vf);
            mMineAdapter.notifyDataSetChanged();
        }

        showMineView();
    }

    @Override
    public void onVideoPropertyChanged(int vid, String oldCatalogCode, String newCatalogCode, long oldCustomFolderId, long newCustomFolderId, String title, String description) {
        // only catalog changes are handled here
        if(!oldCatalogCode.equals(newCatalogCode)){
            onVideoDeleted(vid, oldCatalogCode, 0);
            onNewVideo(vid, newCatalogCode, 0, false);
        }
    }

    @Override
    public void onVideoFileModified(int vid, long duration, long filesize) {
        //not used here
    }

    @Override
    public void onVideoDeleted(int vid, String catalogCode, long customFolderId) {
        for(int i=0; i<mineFolderList.size(); ++i){
            VideoFolderInfo vf = mineFolderList.get(i);
            if(vf.getCatalogCode().equals(catalogCode)){
                int count = vf.getCount();
                if(count > 1){
                    vf.setCount(count-1);
                }else{
                    mineFolderList.remove(i);
                }
                vf.setHasNew(false);

                mMineAdapter.notifyDataSetChanged();
                break;
            }
        }

        showMineView();
    }

    @Override
    public void onVideoFavorite(long sdbId, String catalogCode, boolean bRemove) {
        //not used here
    }

    /**
     * Records are counted per user id, with 0 for a logged-out user, and the same id selects the
     * folders below.
     */
    private void loadMineList() {

        RecordVideoService recordVideoService = new RecordVideoService(this);
        int totalCount = 0;
        if (myApp.getIsLoggedin()) {
            totalCount = recordVideoService.getRecordCount(myApp.getUserInfo().getUserId());
        } else {
            totalCount = recordVideoService.getRecordCount(0);
        }

        // 第一次启动本地媒体信息未同步，容易出现问题
        // 所以如果db中记录有0条，需要手动到本地媒体搜索并保存
        if (totalCount == 0) {
            queryVideosFromMidiaStore();
        }

        // Cleared only after the possible media-store import, so folders built from newly imported
        // records show up in the same pass.
        mineFolderList.clear();

        if (myApp.getIsLoggedin()) {
            recordVideoService.findFolderList(mineFolderList, false, myApp.getUserInfo().getUserId());
        } else {
            recordVideoService.findFolderList(mineFolderList, false, 0);
        }

        mMineAdapter.notifyDataSetChanged();
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity, the
     * main thread; importVideo and the syncRemoteVideo post from onFolderSyncFinished therefore
     * run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(msg.what==MSG_IMPORT_VIDEO_PICKED){
                String vf = msg.getData().getString("videoFilePath");
                importVideo(vf);
            }
        }
    };

    /**
     * Finds media-store videos whose DATA path starts with Constants.RECORD_PATH, sorted by title
     * descending, and saves each one to the database with a generated thumbnail. The column
     * indexes below follow the projection order: 1 display name, 3 duration, 4 size, 5 date
     * modified, 6 path.
     */
    private void queryVideosFromMidiaStore() {
        ContentResolver contentResolver = getContentResolver();
        String[] projection = {MediaStore.Video.Media._ID,
                               MediaStore.Video.Media.DISPLAY_NAME
                             , MediaStore.Video.Media.TITLE
                             , MediaStore.Video.Media.DURATION
                             , MediaStore.Video.Media.SIZE
                             , MediaStore.Video.Media.DATE_MODIFIED
                             , MediaStore.Video.Media.DATA};

        String selection = MediaStore.Video.Media.DATA + " like ?";
        String[] selectionArgs = {Constants.RECORD_PATH+"%"};
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Video.Media.TITLE + " desc");
        // The loop runs by count rather than by the result of moveToNext, so each skip branch must
        // call moveToNext itself before continue, as the two below do.
        cursor.moveToFirst();

        int fileNum = cursor.getCount();
        VideoInfo item;
        RecordVideoService recordVideoService = new RecordVideoService(this);
        for (int counter = 0; counter < fileNum; counter++) {
            String path = cursor.getString(6); // 路径
            Log.w(TAG, "----------------------file is: "+ path);
            Log.w(TAG, "----------------------Constants.RECORD_PATH is: "+ Constants.RECORD_PATH);
            String filename = cursor.getString(1);// 文件名
            // Existence is checked at RECORD_PATH plus the display name, not at the DATA path;
            // entries whose file is gone get no record.
            File videoFile = new File(Constants.RECORD_PATH + "/" + filename);
            if (!videoFile.exists()) {
                cursor.moveToNext();
                continue;
            }
            item = new VideoInfo();
            item.setFilename(filename);
            item.setTitle("");
            int duration = cursor.getInt(3); // 持续时间
            // Media-store duration is in milliseconds; dividing by 1000.0f and casting cuts it to
            // whole seconds, so 65432 ms becomes 65.
            item.setDuration((long) (duration / 1000.0f));
            item.setFilesize(cursor.getInt(4)); // 大小
            // DATE_MODIFIED is in seconds and is scaled to milliseconds for the record.
            item.setCreateTime(cursor.getLong(5)*1000); // 最近修改时间

            //生成缩略图
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(Constants.RECORD_PATH + "/" + filename, MediaStore.Video.Thumbnails.MINI_KIND);
            // A video whose frame cannot be extracted gets no database record at all.
            if(bitmap == null) {
                cursor.moveToNext();
                continue;
            }

            int thumbHeight = 240;
            // Scales to a fixed height of 240 px while keeping the aspect ratio: a 640×480 frame
            // gives width floor(640 × 240/480) = 320.
            int thumbWidth = (int)Math.floor(bitmap.getWidth() * ((float)thumbHeight/bitmap.getHeight()));
            Bitmap thumbBitmap = ImageUtil.swscale(bitmap, thumbWidth, thumbHeight);
            // The source is recycled only when swscale returned a different bitmap, because
            // recycling a shared one would also destroy the thumbnail.
            if(thumbBitmap != bitmap)
                bitmap.recycle();

            // The thumbnail name is the part before the first dot, so clip.v1.mp4 becomes
            // clip.png.
            String thumbFilename = filename.split("[.]")[0] + ".png";
            createThumbFile(thumbBitmap, thumbFilename);
            item.setThumb(thumbFilename);
            thumbBitmap.recycle();

            item.setId(recordVideoService.newCreate(item.getFilename(), item.getThumb(), item.getDuration(), item.getFilesize(), item.getCreateTime()).getId());

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Writes the bitmap as PNG into Constants.THUMB_PATH under thumbFilename, creating that
     * directory if it is missing; mkdir creates only the last level. The bitmap is recycled on
     * success and when the file cannot be opened, so callers must not draw with it afterwards. PNG
     * is lossless, so the quality value 100 has no effect.
     */
    public void createThumbFile(Bitmap thumbBitmap, String thumbFilename){
        File fp = new File(Constants.THUMB_PATH);
        if(!fp.exists()){
            fp.mkdir();
        }
        File thumbFile = new File(thumbFilename);
        FileOutputStream fos = null;
        try {
            // thumbFile holds only the bare name and its toString returns that name, so the path
            // here is THUMB_PATH/thumbFilename.
            fos = new FileOutputStream(Constants.THUMB_PATH+"/"+thumbFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            thumbBitmap.recycle();
            return;
        }

        thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        thumbBitmap.recycle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case PICK_IMPORT_VIDEO:
                if(resultCode == RESULT_OK){
                    // The picked content Uri is turned into a file path and sent to the handler
                    // rather than imported at once, so importVideo runs in a later main-thread
                    // message, after this callback returns.
                    String inFilePath = ImageUtil.getImagePathFromUri(MyWorksActivity.this, data.getData());

                    //import video in handler
                    Message msg = new Message();
                    msg.what = MSG_IMPORT_VIDEO_PICKED;
                    msg.getData().putString("videoFilePath", inFilePath);
                    handler.sendMessage(msg);
                }
        }
    }


    /**
     * A missing file shows a toast, and so does a file of RECORD_PATH that is already in the
     * database. Any other path opens VideoConvertActivity. contains matches anywhere in the path,
     * not only as a prefix.
     */
    private void importVideo(String filePath){
        File file = new File(filePath);

        if(!file.exists()) {
            Toast logToast = Toast.makeText(MyWorksActivity.this, "视频文件已不存在，请检查是否已被删除", Toast.LENGTH_SHORT);
            logToast.show();
        }else if(filePath.contains(Constants.RECORD_PATH)
                && new RecordVideoService(MyWorksActivity.this).findByFilename(filePath.substring(Constants.RECORD_PATH.length()+1))!=null){
            Toast logToast = Toast.makeText(MyWorksActivity.this, "视频文件已经存在", Toast.LENGTH_SHORT);
            logToast.show();
        }else {

            Intent i = new Intent(MyWorksActivity.this, VideoConvertActivity.class);
            Bundle b = new Bundle();

            b.putString("filePath", filePath);
            b.putString("catalogCode", "000000");
            b.putLong("customFolderId", 0);

            i.putExtras(b);
            startActivity(i);
        }
    }

    /**
     * Reloads folders from the database without the media-store scan of loadMineList. It repeats
     * showMineView's choice between grid and empty view inline, but leaves mineView's own
     * visibility unchanged.
     */
    public void refreshMyWorks() {
        mineFolderList.clear();

        RecordVideoService recordVideoService = new RecordVideoService(MyWorksActivity.this);
        if (myApp.getIsLoggedin()) {
            recordVideoService.findFolderList(mineFolderList, false, myApp.getUserInfo().getUserId());
        } else {
            recordVideoService.findFolderList(mineFolderList, false, 0);
        }

        mMineAdapter.notifyDataSetChanged();

        if (mineFolderList.size() == 0) {
            mMineFolderGridView.setVisibility(View.INVISIBLE);
            vNoWorks.setVisibility(View.VISIBLE);
        }else {
            mMineFolderGridView.setVisibility(View.VISIBLE);
            vNoWorks.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onVideoSyncFinished() {
        isVideoSynced = true;
        Toast logToast = Toast.makeText(MyWorksActivity.this, "微课列表同步完成，正在刷新显示....", Toast.LENGTH_SHORT);
        logToast.show();

        refreshMyWorks();
    }

    @Override
    public void onFavSyncFinished() {

    }

    @Override
    public void onFolderSyncFinished() {
        isFolderSynced = true;
        Toast logToast = Toast.makeText(MyWorksActivity.this, "目录同步完成，正在同步微课列表....", Toast.LENGTH_SHORT);
        logToast.show();

        if (myApp.getIsLoggedin()) {
            if(!isVideoSynced) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                //sync remote here
                                SyncManager.getManager().syncRemoteVideo();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * The what code of the message that onActivityResult sends and that handler passes on to
     * importVideo.
     */
    public static final int MSG_IMPORT_VIDEO_PICKED = 4001;
}

/*
 * Lists one catalog's works: the user's custom folders first, then recorded videos paged ten at a
 * time from RecordVideoService. Tapping a folder reloads the list inside it, and tapping a video
 * opens VideoMenuActivity, whose result code picks play, upload, delete, share, edit or
 * properties. mList and mFolders hold the data, and refreshList rebuilds mWorkList, the adapter's
 * list, from them, so every change goes to those lists before refreshList runs. The activity
 * listens to UploadManager and VideoEventManager between onCreate and onDestroy and patches
 * matching rows as events arrive. Server calls run in AsyncTasks that post JSON in a form field
 * with the session cookie.
 */
package com.qualazo.iteacherphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.MyWorkListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.db.CustomFolderService;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.interfaces.OnUploadListener;
import com.qualazo.iteacherphone.interfaces.OnVideoEventListener;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.UploadManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.MyWorkItem;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ShareTo;

import java.io.File;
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

public class MyWorkListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
    OnUploadListener, OnVideoEventListener{
	
	/**
	 * Page size for loadVideos; a pull-up fetches the next ten, starting at mList.size().
	 */
	private static final int MAX_PAGE_ROWS = 10;
	
	private Toolbar toolbar;
	private PullToRefreshListView mListView;
	private MyWorkListViewAdapter mAdapter;
	/**
	 * Videos loaded so far, in page order, plus new videos inserted at the front by onNewVideo.
	 */
	private List<VideoInfo> mList = new ArrayList<VideoInfo>();
	/**
	 * Folders shown above the videos; filled only at catalog level (mFolderId 0) for a signed-in
	 * user.
	 */
	private List<CustomFolderInfo> mFolders = new ArrayList<CustomFolderInfo>();
	/**
	 * The adapter's rows, rebuilt by refreshList: folder rows (type 1), then video rows (type 0).
	 * ListView position p maps to index p-1 here because of the pull-to-refresh header.
	 */
	private List<MyWorkItem> mWorkList = new ArrayList<MyWorkItem>();
	/** 打开的自定义文件夹，0为分类一级 */
	private long mFolderId;
	
	/**
	 * Read only by onCreateOptionsMenu, which adds the folder item when this is non-zero and the
	 * user is signed in.
	 */
	private long customFolderId = 0;
	
	private BaseApplication myApp;
	
	/**
	 * Title restored when Up leaves a folder; replaced when a shown video moves to another
	 * catalog.
	 */
	private String mFolderName;
	/**
	 * Catalog being listed; incoming new-video events are compared with it to decide whether the
	 * video belongs here.
	 */
	private String mCatalogCode;
	
	private final static int REQUEST_CODE_ACTION_OPTION = 1001;
	private final static int REQUEST_CODE_VIDEO_SETTINGS = 1002;
	
	private final static int MENUITEM_ID_CREATE_NEW_FOLDER = 1;
	private final static int MENUITEM_ID_CREATE_NEW_VIDEO = 2;
	
	/**
	 * Video chosen by the last tap; the menu result handlers and dialogs all act on it.
	 */
	private VideoInfo selectedItem;
	
	private MenuItem mnuCreateFolder;
	private MenuItem mnuCreateVideo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_work_list);
		
		// Paired with removeListener in onDestroy, so events stop reaching this activity once it
		// is destroyed.
		UploadManager.getManager().registerListener(this);
		VideoEventManager.getManager().registerListener(this);

		myApp = (BaseApplication)getApplication();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller must supply these extras; if getExtras() returns null this line throws. A
		// missing customFolderId reads as 0, the catalog level.
		mFolderName = bundle.getString("folderName");
		mCatalogCode = bundle.getString("catalogCode");
		mFolderId = bundle.getLong("customFolderId");

		toolbar = findViewById(R.id.toolbar);  
	    toolbar.setTitle(mFolderName);
	    setSupportActionBar(toolbar);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(false);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
	    
		mListView = findViewById(R.id.prListView);
		mAdapter = new MyWorkListViewAdapter(this, mWorkList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 长按文件夹显示/隐藏删除按钮
				if (position - 1 < mFolders.size())
					mAdapter.toggleDelButton(view);
				// Consumes every long press, so it never also fires onItemClick. Only rows whose
				// header-adjusted index is below mFolders.size() toggle their delete button.
				return true;
			}
		});
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Ends the refresh animation at once, then reloads from the first page
				// synchronously on the UI thread.
				mListView.onRefreshComplete();
				initVideoList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The next page starts at the number of videos already loaded, and the list is
				// rebuilt only when rows came back.
				if(loadVideos(mList.size()) > 0)
					refreshList();
				mListView.onRefreshComplete();
			}
		});
	
		initVideoList();
	}
	
	@Override
	public void onDestroy(){
        super.onDestroy();
        
        UploadManager.getManager().removeListener(this);
        VideoEventManager.getManager().removeListener(this);
	}
	
	/** 本分类（或打开的自定义文件夹）的第一页：文件夹在前（只在分类一级），视频在后 */
	private void initVideoList(){
		// Clearing both lists also resets paging, because the next pull-up starts at mList.size(),
		// which is 0.
		mList.clear();
		mFolders.clear();
		// A guest uses user id 0, which skips folders and queries videos with user id 0.
		long userId = myApp.getIsLoggedin() ? myApp.getUserInfo().getUserId() : 0;
		// Folders exist only at catalog level; inside a folder, mFolders stays empty and every row
		// is a video.
		if (mFolderId == 0 && userId > 0)
			mFolders.addAll(new CustomFolderService(this).findByCatalog(userId, mCatalogCode));
		loadVideos(0);
		refreshList();
	}

	/** 从第start个视频起读一页，返回读到的个数 */
	private int loadVideos(int start) {
		List<MyWorkItem> page = new ArrayList<MyWorkItem>();
		// The service fills page and returns the count, which onPullUpToRefresh checks against 0.
		// Each item wraps a VideoInfo that is unwrapped into mList.
		int n = new RecordVideoService(this).findByCustomFolderId(page, mCatalogCode, mFolderId, start, MAX_PAGE_ROWS,
				false, myApp.getIsLoggedin() ? myApp.getUserInfo().getUserId() : 0);
		for (MyWorkItem w : page)
			mList.add((VideoInfo) w.getObject());
		return n;
	}

	private void refreshList() {
		// Folders go first, so indices below mFolders.size() are folders and index i beyond them
		// is mList.get(i - mFolders.size()).
		mWorkList.clear();
		for (CustomFolderInfo f : mFolders)
			mWorkList.add(new MyWorkItem(1, f));
		for (VideoInfo v : mList)
			mWorkList.add(new MyWorkItem(0, v));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

        // Its id routes to onOptionsItemSelected, which starts RecordActivity.
        mnuCreateVideo = menu.add(Menu.NONE, MENUITEM_ID_CREATE_NEW_VIDEO, Menu.NONE, "新建微课");
        mnuCreateVideo.setTitle("新建微课");
        mnuCreateVideo.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
        		| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mnuCreateVideo.setIcon(R.drawable.ic_menu_add_video);
        mnuCreateVideo.setVisible(true);
        
        if(customFolderId != 0 && myApp.getIsLoggedin()){
	        mnuCreateFolder = menu.add(Menu.NONE, MENUITEM_ID_CREATE_NEW_VIDEO, Menu.NONE, "新建目录");
	        mnuCreateFolder.setTitle("新建目录");
	        mnuCreateFolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
	        		| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	        mnuCreateFolder.setIcon(R.drawable.ic_menu_new_folder);
	        mnuCreateFolder.setVisible(true);
        }

        return true;
        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_ID_CREATE_NEW_VIDEO:
			Intent intent = new Intent(this, RecordActivity.class);
			Bundle bundle = new Bundle();
			// New recordings start with catalog 000000 and no folder. toUpload treats 000000 as
			// uncategorised and sends the user to SaveActivity first.
			bundle.putString("catalogCode", "000000");
			bundle.putLong("customFolderId", 0);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case android.R.id.home:
			// Up first leaves an open folder and returns to the catalog level; only at catalog
			// level does it close the screen.
			if (mFolderId != 0) {
				// 从自定义文件夹回到分类一级
				mFolderId = 0;
				toolbar.setTitle(mFolderName);
				initVideoList();
			} else
				finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表的第一行是下拉刷新的表头
		int index = position - 1;
		// Tapping the header (index -1) does nothing.
		if (index < 0)
			return;
		// A folder tap opens the folder in place: mFolderId switches and the list reloads without
		// starting a new activity.
		if (index < mFolders.size()) {
			CustomFolderInfo folder = mFolders.get(index);
			mFolderId = folder.getFolderId();
			toolbar.setTitle(folder.getFolderName());
			initVideoList();
			return;
		}
		// With 2 folders, position 3 gives index 2, which becomes mList.get(0), the first video.
		selectedItem = mList.get(index - mFolders.size());
		Intent intent = new Intent(this, VideoMenuActivity.class);
		// The menu returns a RESULT_CLICK_MENU_* code, which onActivityResult dispatches.
		startActivityForResult(intent, REQUEST_CODE_ACTION_OPTION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the SaveActivity started by toUpload when a name or catalog was missing.
		if(requestCode == REQUEST_CODE_VIDEO_SETTINGS){
			if(resultCode == RESULT_OK){
				// Uploads the returned copy rather than selectedItem, then closes this list.
				VideoInfo vi = data.getExtras().getParcelable("videoInfo");
				Toast.makeText(this, "微课上传中，请从\"创作--我的作品\"中查看上传进程...", Toast.LENGTH_LONG).show();
				UploadManager.getManager().toUpload(vi, null, false);
				finish();
			}
			else
				Toast.makeText(this, "请先设置微课的名称和分类...", Toast.LENGTH_LONG).show();
		}
		else if (requestCode == REQUEST_CODE_ACTION_OPTION){
			// result codes chosen in VideoMenuActivity
			switch (resultCode){
			case VideoMenuActivity.RESULT_CLICK_MENU_PLAY:
				// Guests always play locally. A signed-in user sees the detail page only for a
				// video that is uploaded and has a server id; otherwise it also plays locally.
				if(!myApp.getIsLoggedin())
					toPlay();
				else {
					if(selectedItem.getSdbId() != 0 && selectedItem.getIsUpload()){
						Bundle bundle = new Bundle();
						bundle.putParcelable("videoInfo", selectedItem);
						Intent intent = new Intent(this, VideoDetailActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					else
						toPlay();
				}
				break;
			case VideoMenuActivity.RESULT_CLICK_MENU_UPLOAD:
				toUpload();
				break;
			case VideoMenuActivity.RESULT_CLICK_MENU_DELETE:
				toDelete();
				break;
			case VideoMenuActivity.RESULT_CLICK_MENU_SHARE:
				toShare();
				break;
			case VideoMenuActivity.RESULT_CLICK_MENU_PROPERTY:
				editProperty();
				break;
			case VideoMenuActivity.RESULT_CLICK_MENU_EDIT:
				toEditVideo();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Adds a newly saved video at the top only when both its catalog and its folder match what is
	 * shown.
	 */
	@Override
	public void onNewVideo(int vid, String catalogCode, long customFolderId, boolean editQuery){
		RecordVideoService recordService = new RecordVideoService(this);
		VideoInfo item = recordService.findById(vid);
		if(item != null &&item.getCatalogCode().equals(mCatalogCode) && customFolderId == mFolderId){
			// Cleared so the new row does not start in the uploading state.
			item.setUploading(false);
			mList.add(0, item);
			refreshList();
		}
	}
	
	/**
	 * When a shown video's catalog changes, the screen switches to the new catalog and reloads.
	 * Otherwise the row's title and description are patched in place.
	 */
	@Override
	public void onVideoPropertyChanged(int vid, String oldCatalogCode, String newCatalogCode,
			long oldCustomFolderId, long newCustomFolderId, String title, String description) {
		for(int i=0; i<mList.size(); ++i){
			VideoInfo item = mList.get(i);
			if(item.getId() == vid){
				// TextUtils.equals treats two nulls as equal, so a null-to-null change is not a
				// catalog change.
				if(!TextUtils.equals(newCatalogCode, oldCatalogCode)){
					Toast toast = Toast.makeText(this, "微课视频分类已改变，将重新加载本页!", Toast.LENGTH_SHORT);
					toast.show();
					mFolderName = CatalogManager.getInstance(this).getNameByCode(newCatalogCode);
					mCatalogCode = newCatalogCode;
					setTitle(mFolderName);
	
					initVideoList();
				}
				else{
					item.setCatalogCode(newCatalogCode);
					item.setDescription(description);
					item.setTitle(title);
					refreshList();
				}
				break;
			}
		}
	}
	
	/**
	 * Deletions made from this screen already update mList directly, in deleteVideoFromLocal and
	 * DeleteVideosAsynTask.
	 */
	@Override
	public void onVideoDeleted(int vid, String catalogCode, long customFolderId){
		
	}
	
	@Override
	public void onVideoFavorite(long sdbId, String catalogCode, boolean bRemove){
		
	}
	
	@Override
	public void onVideoFileModified(int vid, long duration, long filesize){
		for(int i=0; i<mList.size(); ++i){
			VideoInfo item = mList.get(i);
			if(item.getId() == vid){
				// A non-positive duration keeps the old value, but the file size is always
				// replaced.
				if(duration > 0)
					item.setDuration(duration);
				item.setFilesize(filesize);
				// the server keeps the old file of an uploaded video: it must be uploaded again
				if(item.getIsUpload()){
					// Set on both the row and the database, so the flag survives a reload.
					item.setNeedReupload(true);
					new RecordVideoService(this).updateAsNeedReupload(vid, true);
				}
				refreshList();
				break;
			}
		}
	}
	
	
	/**
	 * Marks the row as uploading on the first progress event and stores the bytes sent; totalSize
	 * is not kept.
	 */
	@Override
	public void onUploadProgress(int vid, String catalogCode, 
			long uploadedSize, long totalSize){
		for(int i=0; i<mList.size(); ++i){
			VideoInfo item = mList.get(i);
			if(item.getId() == vid){
				if(!item.getUploading())
					item.setUploading(true);
				item.setUploadedSize(uploadedSize);
				refreshList();
				break;
			}
		}
	}
	
	/**
	 * Replaces the matching row, found by local id, with the manager's VideoInfo, so whatever the
	 * upload changed on it is shown.
	 */
	@Override
	public void onUploadSuccessed(VideoInfo videoInfo){
		for(int i=0; i<mList.size(); ++i){
			VideoInfo item = mList.get(i);
			if(item.getId() == videoInfo.getId()){
				videoInfo.setUploading(false);
				mList.set(i, videoInfo);
				refreshList();
				break;
			}
		}
	}
	
	/**
	 * Clears the uploading flag and resets progress to 0, then shows the manager's error text.
	 */
	@Override
	public void onUploadError(int vid, String catalogCode, String error){
		for(int i=0; i<mList.size(); ++i){
			VideoInfo item = mList.get(i);
			if(item.getId() == vid){
				if(item.getUploading())
					item.setUploading(false);
				item.setUploadedSize(0);
				refreshList();
				Toast.makeText(this, "视频上传失败：" + error, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	/**
	 * Plays the selected video in VideoActivity; selectedItem must already be set by a tap.
	 */
	private void toPlay(){
		Bundle bundle = new Bundle();
		bundle.putParcelable("videoInfo", selectedItem);
		Intent intent = new Intent(MyWorkListActivity.this, VideoActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * The checks run in order. The file must be on this device and the user signed in. A video
	 * flagged for re-upload goes straight up, and one with a server id asks before re-uploading.
	 * One with catalog 000000 or no title goes to SaveActivity first, and anything else uploads at
	 * once. The third toUpload argument is true only for re-uploads.
	 */
	private void toUpload(){
		if(selectedItem.getFilename() == null){
			Toast.makeText(this, "视频文件不在本设备上，无法上传!", Toast.LENGTH_LONG).show();
		}
		else if(!myApp.getIsLoggedin()){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		else{
			if(selectedItem.getNeedReupload()){
				UploadManager.getManager().toUpload(selectedItem, null, true);
			}
			else if(selectedItem.getSdbId() != 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("视频文件已经上传, 需要重新上传吗?");
				builder.setTitle("提示");
				builder.setPositiveButton("立即重传", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Sets the flag before re-uploading, matching the needReupload
								// branch above.
								selectedItem.setNeedReupload(true);
								UploadManager.getManager().toUpload(selectedItem, null, true);
							}
						});

				builder.setNegativeButton("取消", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
			else if(selectedItem.getCatalogCode().equals("000000") || 
					selectedItem.getTitle() == null || selectedItem.getTitle().equals("")){
				// name and catalog must be set before uploading
				Bundle bundle = new Bundle();
				bundle.putParcelable("videoInfo", selectedItem);
				Intent intent = new Intent(MyWorkListActivity.this, SaveActivity.class);
				intent.putExtras(bundle);
				// The result arrives under REQUEST_CODE_VIDEO_SETTINGS, where the returned
				// VideoInfo is uploaded.
				startActivityForResult(intent, REQUEST_CODE_VIDEO_SETTINGS);
			}
			else{
				Toast.makeText(this, "微课上传中，请从\"创作--我的作品\"的相关目录中查看上传进程...", Toast.LENGTH_LONG).show();
				UploadManager.getManager().toUpload(selectedItem, null, false);
			}
		}
	}
	
	/**
	 * Only an uploaded video can be shared, using its play page built from sdbId. Guests are sent
	 * to login first.
	 */
	private void toShare(){
		if(!myApp.getIsLoggedin()){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		else if(selectedItem != null){
			if(selectedItem.getIsUpload()){
				String playUrl = "http://www.microlesson.example/mobile/video.jsp?id="
						+ selectedItem.getSdbId();
				
				ShareTo.shareRemoteVideo(this, selectedItem, playUrl);
				// Runs alongside the share sheet; its errors are only logged and nothing on screen
				// changes.
				NotifyShareAsynTask notifyShareAsynTask = new NotifyShareAsynTask();
				notifyShareAsynTask.execute(selectedItem.getSdbId());
			}
			else{
				Toast toast = Toast.makeText(this, "请先将视频上传到云端后才能分享!", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
		}
	}
	
	/**
	 * Editing properties needs a server copy: the video must be uploaded and have a non-zero
	 * sdbId.
	 */
	private void editProperty(){
        Intent intent;
		if(!myApp.getIsLoggedin()){
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		else if(!selectedItem.getIsUpload() || selectedItem.getSdbId() == 0){
			Toast.makeText(this, "请先将微课视频上传到云端!", Toast.LENGTH_LONG).show();
		}
		else{
            intent = new Intent(this, VideoPropertyActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("videoInfo", selectedItem);
            intent.putExtras(b);
            startActivity(intent);
		}
	}
	
	/**
	 * Editing needs the local file, so a remote-only video (null filename) shows a toast instead.
	 */
	private void toEditVideo(){
		if(!myApp.getIsLoggedin()){
			Intent intent = new Intent(MyWorkListActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		else if(selectedItem.getFilename() != null){
			Bundle bundle = new Bundle();
			bundle.putParcelable("videoInfo", selectedItem);
			Intent intent = new Intent(MyWorkListActivity.this, EditOptionActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else{
			Toast.makeText(this, "视频文件不在本设备上，无法进行编辑!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * For a signed-in user, an uploaded video with a server id is deleted on the server. Guests
	 * and local-only videos take the local delete.
	 */
	private void toDelete(){
		if(selectedItem != null){
			if(!myApp.getIsLoggedin()){
				deleteVideoFromLocal();
			}
			else if(selectedItem.getIsUpload() && selectedItem.getSdbId() != 0){
				deleteVideoFromRemote();
			}
			else
				deleteVideoFromLocal();
		}
	}
	
	/**
	 * Asks for confirmation, then posts the delete. The row changes only after the server reports
	 * success in DeleteVideosAsynTask.onPostExecute.
	 */
	public void deleteVideoFromRemote(){
		if(myApp.getIsLoggedin()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认删除您选择的微课吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("删除", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(selectedItem.getIsUpload()){
								DeleteVideosAsynTask deleteVideosAsynTask = new DeleteVideosAsynTask();
								deleteVideosAsynTask.execute(new Long[] {selectedItem.getSdbId()});
							}
						}
					});

			builder.setNegativeButton("取消", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}
	
	/**
	 * After confirmation, deletes the video file under RECORD_PATH and the thumbnail under
	 * THUMB_PATH. A never-uploaded video also loses its database row and list entry, and a delete
	 * event is broadcast. An uploaded one keeps its record as remote-only, with filename and thumb
	 * cleared.
	 */
	public void deleteVideoFromLocal(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认删除您选择的微课吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("删除", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						String filename = selectedItem.getFilename();
						// Null or empty names are skipped, so a path made of just the directory is
						// never passed to delete.
						if(filename != null && !filename.equals("")){
							File file = new File(Constants.RECORD_PATH + "/" + filename);
							if(file.exists())
								file.delete();
						}
						
						String thumbFile = selectedItem.getThumb();
						if(thumbFile != null && !thumbFile.equals("")){
							File file = new File(Constants.THUMB_PATH + "/" + thumbFile);
							if(file.exists())
								file.delete();
						}
						if(!selectedItem.getIsUpload()){
							int vid = selectedItem.getId();
							long customFolderId = selectedItem.getCustomFolderId();
							RecordVideoService recordVideoService = new RecordVideoService(MyWorkListActivity.this);
							recordVideoService.delete(vid);
							// Removed before selectedItem is cleared on the next line, so the
							// selected object leaves mList.
							mList.remove(selectedItem);
							selectedItem = null;
							// Broadcasts after the local change so other listeners can drop the
							// video; onVideoDeleted in this class does nothing.
							VideoEventManager.getManager().deleteVideo(vid, mCatalogCode, customFolderId);
						}
						else{
							// keep the record as a remote-only video
							RecordVideoService recordVideoService = new RecordVideoService(MyWorkListActivity.this);
							recordVideoService.setAsRemote(selectedItem.getId());
							selectedItem.setFilename(null);
							selectedItem.setThumb(null);
						}
						refreshList();
					}
				});

		builder.setNegativeButton("取消", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/** 重命名自定义文件夹（pos为列表中的位置，文件夹在前） */
	public void renameFolder(int pos) {
		// pos must index mFolders (0 to size-1); only folder rows have a folder at that index.
		final CustomFolderInfo folder = mFolders.get(pos);
		View dv = LayoutInflater.from(this).inflate(R.layout.dialog_nickname_reset, null);
		final EditText etContent = dv.findViewById(R.id.etNickname);
		etContent.setText(folder.getFolderName());
		new AlertDialog.Builder(this)
			.setTitle("重命名文件夹")
			.setView(dv)
			.setPositiveButton("提交", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Sends the name as typed, with no trimming or checks here; the result is
					// reported in FolderAsynTask.onPostExecute.
					new FolderAsynTask(folder, etContent.getText().toString()).execute();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	/** 删除自定义文件夹，其中的微课回到分类一级 */
	public void deleteFolder(View v, int pos) {
		// pos indexes mFolders directly; v is not read.
		final CustomFolderInfo folder = mFolders.get(pos);
		new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("确认删除文件夹\"" + folder.getFolderName() + "\"吗？其中的微课将移到上一级。")
			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A null new name puts FolderAsynTask in delete mode.
					new FolderAsynTask(folder, null).execute();
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	/** 服务器端改名（type 1）或删除（type 2）文件夹，成功后改本地记录 */
	class FolderAsynTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Folder to rename or delete; newName is null for a delete.
		 */
		private CustomFolderInfo folder;
		private String newName;

		FolderAsynTask(CustomFolderInfo folder, String newName) {
			this.folder = folder;
			this.newName = newName;
		}

		/**
		 * Returns the server's err, or a local code: 101 for a non-200 reply, 102 for bad JSON,
		 * 103 for an I/O error.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			HttpParams parms = new BasicHttpParams();
			// Connect timeout 5 s and read timeout 30 s, the same values the other tasks use.
			HttpConnectionParams.setConnectionTimeout(parms, 5000);
			HttpConnectionParams.setSoTimeout(parms, 30000);
			DefaultHttpClient httpclient = null;
			try {
				HttpPost httppost = new HttpPost("https://www.microlesson.example/api/user/videoFolder");
				// Authenticates with the app's session id as a JSESSIONID cookie.
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
				JSONObject json = new JSONObject();
				// type 2 deletes and 1 renames. For a delete, title is put as null, which
				// JSONObject.put treats as removing the key, so no title is sent.
				json.put("type", newName == null ? 2 : 1);
				json.put("videofolderid", folder.getFolderId());
				json.put("title", newName);
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// The JSON travels as one form field named videoFolder, URL-encoded as UTF-8.
				paramList.add(new BasicNameValuePair("videoFolder", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
				httpclient = new DefaultHttpClient(parms);
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() != 200)
					return 101;
				// Only err 0 changes local data; any other value is returned unchanged.
				int err = new JSONObject(EntityUtils.toString(response.getEntity()).trim()).getInt("err");
				if (err == 0 && newName == null) {
					// Deletes the local folder and moves its videos to folder 0, matching the
					// dialog's message that they move up a level.
					new CustomFolderService(MyWorkListActivity.this).delFolder(folder.getFolderId());
					new RecordVideoService(MyWorkListActivity.this).resetCustomFolderId(folder.getFolderId(), 0);
				} else if (err == 0) {
					new CustomFolderService(MyWorkListActivity.this).renameFolder(folder.getFolderId(), newName);
				}
				return err;
			} catch (JSONException e) {
				return 102;
			} catch (IOException e) {
				return 103;
			} finally {
				if (httpclient != null) {
					// Runs on every path, including errors, to shut down the client's connections.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer err) {
			// On success the list reloads to show the renamed or removed folder; the toast reports
			// either outcome.
			if (err == 0) {
				initVideoList();
			}
			Toast.makeText(MyWorkListActivity.this, (newName == null ? "删除文件夹" : "重命名文件夹") + (err == 0 ? "成功!" : "失败!"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes a video on the server by its server id and leaves the outcome in errCode for
	 * onPostExecute. It uses the same 101/102/103 local codes as FolderAsynTask.
	 */
	class DeleteVideosAsynTask extends AsyncTask<Long, Void, Void> 
	{
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private int errCode = 0;
		private long videoId;

		@Override
		protected Void doInBackground(Long... params) {
			videoId = params[0];

			HttpParams parms = new BasicHttpParams();
			parms.setParameter("charset", "UTF-8");
			HttpConnectionParams.setConnectionTimeout(parms, 5000);
			HttpConnectionParams.setSoTimeout(parms, 30000);
			DefaultHttpClient httpclient = new DefaultHttpClient(parms);
			try
			{
				HttpPost httppost = new HttpPost("https://www.microlesson.example/api/user/deleteVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("videoid", videoId);

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("deleteVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode()==200){
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject resultJson = new JSONObject(strResult);
					errCode = resultJson.getInt("err");
				}
				else
					errCode = 101;
			}
			catch (JSONException e){
				errCode = 102;
			}
			catch (IOException e)
			{
				errCode = 103;
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(errCode == 0){
				for(int i=0; i<mList.size(); ++i){
					VideoInfo item = mList.get(i);
					// Matches by server id. A remote-only row (null filename) is removed entirely
					// and announced. A row with a local file stays, marked not uploaded with sdbId
					// 0.
					if(item.getSdbId() == videoId){
						RecordVideoService recordVideoService = new RecordVideoService(MyWorkListActivity.this);
						if(item.getFilename() == null){
							long customFolderId = item.getCustomFolderId();
							recordVideoService.delete(item.getId());
							// The loop breaks right after this removal, so the shifted indices are
							// never visited.
							mList.remove(i);
							VideoEventManager.getManager().deleteVideo(item.getId(), mCatalogCode, customFolderId);
						}
						else{
							item.setIsUpload(false);
							item.setSdbId((long) 0);
							recordVideoService.setUnupload(item.getId());
						}
						refreshList();
						break;
					}
				}

				Toast toast = Toast.makeText(MyWorkListActivity.this, "删除服务器端视频记录成功!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else{
				Toast toast = Toast.makeText(MyWorkListActivity.this, "删除服务器端视频记录失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	
	/**
	 * Tells the server a video was shared. The reply body is drained and discarded, and any
	 * exception is only logged.
	 */
	class NotifyShareAsynTask extends AsyncTask<Long, Void, Void> 
	{
		@Override
		protected Void doInBackground(Long... params) {
			long videoId = params[0];
			try{
				HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				HttpConnectionParams.setConnectionTimeout(parms, 5000);
				HttpConnectionParams.setSoTimeout(parms, 30000);
				DefaultHttpClient httpclient = new DefaultHttpClient(parms);

				HttpPost httppost = new HttpPost("https://www.microlesson.example/api/user/shareVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("videoid", videoId);

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("shareVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				// Drains the body before the connection manager shuts down.
				if(response.getEntity() != null)
					response.getEntity().consumeContent();
				httpclient.getConnectionManager().shutdown();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Request payload for EditVideosAsynTask: server id, new title and description, and privacy
	 * flag.
	 */
	private class EditVideoInfo{
		public long id;
		public String title;
		public String descr;
		public boolean isPrivate;
	}
	
	/**
	 * Posts a new title, description and privacy setting for a server video. Only on err 0 are the
	 * values copied into fields, which onPostExecute applies to the matching row and the database.
	 */
	class EditVideosAsynTask extends AsyncTask<EditVideoInfo, Void, Void> 
	{
		private int errCode = 0;
		private long sdbId;
		private String title;
		private String descr;
		private boolean isPrivate;

		@Override
		protected Void doInBackground(EditVideoInfo... params) {
			EditVideoInfo evi = params[0];

			HttpParams parms = new BasicHttpParams();
			parms.setParameter("charset", "UTF-8");
			HttpConnectionParams.setConnectionTimeout(parms, 5000);
			HttpConnectionParams.setSoTimeout(parms, 30000);
			DefaultHttpClient httpclient = new DefaultHttpClient(parms);
			try
			{
				HttpPost httppost = new HttpPost("https://www.microlesson.example/api/user/editVideo");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());

				JSONObject json = new JSONObject();
				json.put("videoid", evi.id);
				json.put("title", evi.title);
				json.put("descr", evi.descr);
				// Privacy is sent as 1 for private and 0 otherwise.
				int nIsPrivate = evi.isPrivate ? 1 : 0;
				json.put("isprivate", nIsPrivate);

				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("editVideo", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				if(response.getStatusLine().getStatusCode()==200){
					String strResult = EntityUtils.toString(response.getEntity()).trim();
					JSONObject resultJson = new JSONObject(strResult);
					errCode = resultJson.getInt("err");
					if(errCode == 0){
						sdbId = evi.id;
						title = evi.title;
						descr = evi.descr;
						isPrivate = evi.isPrivate;
					}
				}
				else
					errCode = 101;
			}
			catch (JSONException e){
				errCode = 102;
			}
			catch (IOException e)
			{
				errCode = 103;
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(errCode == 0){
				for(int i=0; i<mList.size(); ++i){
					VideoInfo item = mList.get(i);
					// Matches by server id, not by local id.
					if(item.getSdbId() == sdbId){
						item.setTitle(title);
						item.setDescription(descr);
						item.setIsPrivate(isPrivate);
						RecordVideoService recordVideoService = new RecordVideoService(MyWorkListActivity.this);
						recordVideoService.ModifyRemoteInfo(sdbId, title, descr, isPrivate);
						refreshList();
						break;
					}
				}
				Toast toast = Toast.makeText(MyWorkListActivity.this, "修改微课信息成功!", Toast.LENGTH_SHORT);
				toast.show();
			}
			else{
				Toast toast = Toast.makeText(MyWorkListActivity.this, "修改微课信息失败!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	
}

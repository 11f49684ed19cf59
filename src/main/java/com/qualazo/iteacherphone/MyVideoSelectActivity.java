/*
 * Lets the user pick recorded videos and hands them back to the calling screen. A grid of video
 * catalogs is shown first. Tapping a catalog swaps in a pull-to-refresh list that holds that
 * catalog's custom folders first, then its videos, loaded ten rows at a time. Tapping a custom
 * folder narrows the list to that folder's videos. Tapping a video toggles its selection and shows
 * the action bar. The action button returns the selected videos with RESULT_OK. Home navigation
 * steps back from folder to catalog, then from catalog to grid, and finally cancels.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.FolderGridViewAdapter;
import com.qualazo.iteacherphone.adapter.MyWorkSelectListViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshListView;
import com.qualazo.iteacherphone.db.CustomFolderService;
import com.qualazo.iteacherphone.db.RecordVideoService;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.MyWorkItem;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A single onItemClick serves both the catalog grid and the video list, and tells them apart by
 * the parent's view id.
 */
public class MyVideoSelectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	public static final int MAX_PAGE_ROWS = 10; // 每页最多记录数
	
	/**
	 * The value comes from the "selectType" extra and only changes the action button's label;
	 * anything unmatched falls back to the generic label.
	 */
	public static final int SELECT_TYPE_ANY = 0;  // 任意
	public static final int SELECT_TYPE_SUBMISSION = 1;  // 投稿
	public static final int SELECT_TYPE_SHARE = 2; // 分享到群组
	public static final int SELECT_TYPE_COURSE = 3; // 添加到课程

	private BaseApplication myApp;

	private Toolbar toolbar;
	private View mVideosView;
	private GridView mFolderGridView;
	/**
	 * The grid adapter shares this list, so grid click positions index it directly.
	 */
	private ArrayList<VideoFolderInfo> mFolderList;
	private FolderGridViewAdapter mFolderGridViewAdapter;
	private PullToRefreshListView mVideoListView;
	private MyWorkSelectListViewAdapter mVideoListViewAdapter;
	/**
	 * Holds type 1 items (custom folders) ahead of type 0 items (videos); the list adapter shares
	 * it and displays it.
	 */
	private List<MyWorkItem> mWorkList = new ArrayList<MyWorkItem>();
	/**
	 * Zero means the catalog level, showing folders then videos. Non-zero is the id of the open
	 * custom folder, showing only its videos.
	 */
	private long mSelectedCustomFolderId = 0;
	/**
	 * Set by initWorkList. Pull-up paging uses it to split folder rows from video rows when
	 * computing the video offset.
	 */
	private int mFolderCount = 0; // 本分类下自定义文件夹数目
	private Button mBtnAddInto;
	private View mAddIntoView;
	private String mSelectedCatalogCode;
	private boolean mMultiSelectEnabled = false;  // 是否允许多选
	private int mSelectType = SELECT_TYPE_ANY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_video_select);

		myApp = (BaseApplication) getApplication();
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			if (bd.containsKey("multiSelectEnabled"))
				mMultiSelectEnabled = bd.getBoolean("multiSelectEnabled");
			if (bd.containsKey("selectType"))
				mSelectType = bd.getInt("selectType");
		}

		// 加载ToolBar
		this.toolbar = this.findViewById(R.id.toolbar);
		this.toolbar.setTitle("挑选微课");
		setSupportActionBar(toolbar);

		// 为toolbar增加向上导航
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// 微课列表View
		mVideosView = this.findViewById(R.id.vVideoList);

		// 微课分类GridView
		mFolderList = new ArrayList<VideoFolderInfo>();
		RecordVideoService dbService = new RecordVideoService(MyVideoSelectActivity.this);
		// When no user is logged in, folders are looked up with user id 0.
		if(myApp.getIsLoggedin())
			dbService.findFolderList(mFolderList, true, myApp.getUserInfo().getUserId());
		else
			dbService.findFolderList(mFolderList, true, 0L);
		mFolderGridView = this.findViewById(R.id.gridView1);
		mFolderGridViewAdapter = new FolderGridViewAdapter(this, mFolderList, false);
		mFolderGridView.setAdapter(mFolderGridViewAdapter);
		mFolderGridView.setOnItemClickListener(this);

		// 挑选微课列表
		mVideoListView = this.findViewById(R.id.prListView);
		// mMultiSelectEnabled is passed straight to the adapter, which owns how selection toggling
		// behaves.
		mVideoListViewAdapter = new MyWorkSelectListViewAdapter(MyVideoSelectActivity.this, mWorkList, mMultiSelectEnabled);
		mVideoListView.setAdapter(mVideoListViewAdapter);
		mVideoListView.setOnItemClickListener(this);
		// 增加刷新功能
		mVideoListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				int count = 0;
				// 首先清空
				mWorkList.clear();
				// 如果处于微课分类列表则刷新自定义文件夹在前，视频在后
				if (mSelectedCustomFolderId == 0) {
					CustomFolderService folderDbService = new CustomFolderService(MyVideoSelectActivity.this);
					List<CustomFolderInfo> folderList = folderDbService.findByCatalog(myApp.getUserInfo().getUserId(),
							mSelectedCatalogCode);
					for (int i = 0; i < folderList.size(); i++) {
						MyWorkItem wi = new MyWorkItem(1, folderList.get(i));
						mWorkList.add(wi);
					}

					int len = folderList.size();
					if (len < MAX_PAGE_ROWS) {
						RecordVideoService videoDbService = new RecordVideoService(MyVideoSelectActivity.this);
						count = videoDbService.findByCustomFolderId(mWorkList, mSelectedCatalogCode, mSelectedCustomFolderId,
								0, MAX_PAGE_ROWS - len, true, myApp.getUserInfo().getUserId());
					}
					// 返回刷新全部
					count += len;
				} else {
					// 有自定义文件夹，则只显示该文件夹内容
					RecordVideoService videoDbService = new RecordVideoService(MyVideoSelectActivity.this);
					count = videoDbService.findByCustomFolderId(mWorkList, mSelectedCatalogCode, mSelectedCustomFolderId, 0,
							MAX_PAGE_ROWS, true, myApp.getUserInfo().getUserId());
				}
				mVideoListViewAdapter.notifyDataSetChanged();
				// The spinner is closed one second later rather than right away; the list data has
				// already been reloaded synchronously.
				mVideoListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mVideoListView.onRefreshComplete();
					}
				}, 1000);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				int count = 0;
				// Inside a folder, the next page starts at the current list size, because every
				// row is a video.
				if (mSelectedCustomFolderId != 0) {
					// 在Item中的，则只显示该item内容
					RecordVideoService videoDbService = new RecordVideoService(MyVideoSelectActivity.this);
					count = videoDbService.findByCustomFolderId(mWorkList, mSelectedCatalogCode, mSelectedCustomFolderId,
							mWorkList.size(), MAX_PAGE_ROWS, true, myApp.getUserInfo().getUserId());
				} else {
					// At catalog level, the video offset skips the folder rows. For example, 3
					// folders plus 7 videos give size 10, so videos load from offset 7, ten at a
					// time. Nothing loads while the list holds fewer rows than mFolderCount.
					if (mWorkList.size() >= mFolderCount) {
						// 在文件夹列表中，则只显示视频内容
						RecordVideoService videoDbService = new RecordVideoService(MyVideoSelectActivity.this);
						count = videoDbService.findByCustomFolderId(mWorkList, mSelectedCatalogCode, mSelectedCustomFolderId,
								mWorkList.size() - mFolderCount, MAX_PAGE_ROWS, true, myApp.getUserInfo().getUserId());
					}
				}
				// The adapter is only refreshed when the query reports new rows.
				if (count > 0)
					mVideoListViewAdapter.notifyDataSetChanged();
				mVideoListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mVideoListView.onRefreshComplete();
					}
				}, 1000);
			}

		});
		
		mBtnAddInto = this.findViewById(R.id.btnAddInto);
		mAddIntoView = this.findViewById(R.id.vAddInto);
		switch (mSelectType) {
		case SELECT_TYPE_SUBMISSION: // 投稿
			mBtnAddInto.setText("投稿");
			break;
		case SELECT_TYPE_SHARE: // 分享到群组
			mBtnAddInto.setText("分享到群组");
			break;
		case SELECT_TYPE_COURSE: // 添加到课程
			mBtnAddInto.setText("添加到课程");
			break;
		default:
			mBtnAddInto.setText("选择");
			break;
		}

		mBtnAddInto.setOnClickListener(new View.OnClickListener() {    
			        
			@Override    
			public void onClick(View v) {    
				returnSelected();
			}    
		}); 

	}

	// 选择完成，返回关闭
	private void returnSelected() {
		// Only rows already loaded into mWorkList are checked. Selected videos on pages not yet
		// pulled in are never returned.
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
		for (int i = 0; i < mWorkList.size(); i++) {
			MyWorkItem wi = mWorkList.get(i);
    		if(wi.getType()==0){
    			VideoInfo vi=(VideoInfo)wi.getObject();
    			if(vi.getSelected()){
    				videos.add(vi);
    			}
    		}
		}
		
		// With nothing selected, the screen stays open and shows a toast instead of returning an
		// empty result.
		if(videos.size()<1){
			Toast msgToast=Toast.makeText(MyVideoSelectActivity.this, "未选中任何微课!", Toast.LENGTH_SHORT);
			msgToast.show();
		}else{
			Intent it = new Intent();
			Bundle bd = new Bundle();
			// The caller reads the picked videos under the key "selectVideos".
			bd.putParcelableArrayList("selectVideos", videos);
			it.putExtras(bd);
			setResult(RESULT_OK, it);
			finish();
		}
		
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Home steps back one level. From inside a custom folder it reloads the catalog level.
		// From the catalog list, where the grid is hidden, it shows the grid again. From the grid
		// it cancels and closes.
		case android.R.id.home:
			// 返回前一个界面
			if (mSelectedCustomFolderId != 0) {
				// 如果在某个自定义文件夹中，则返回上级界面
				mSelectedCustomFolderId = 0;
				initWorkList();
			} else {
				if (mSelectedCustomFolderId == 0 && mFolderGridView.getVisibility() == View.INVISIBLE)
					returnCatalogList();
				else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void returnCatalogList() {
		// 从微课列表返回分类列表
		if (mVideoListView.getVisibility() == View.VISIBLE) {
			// Leaving the catalog also hides the action bar. Entries in mWorkList and their
			// selection flags stay until the next catalog is entered.
			mSelectedCustomFolderId = 0;
			mVideosView.setVisibility(View.INVISIBLE);
			mFolderGridView.setVisibility(View.VISIBLE);
			mAddIntoView.setVisibility(View.GONE);
		}
	}

	private void enterCatalog() {
		// 进入分类
		if (mFolderGridView.getVisibility() == View.VISIBLE) {
			mSelectedCustomFolderId = 0;
			mVideosView.setVisibility(View.VISIBLE);
			mFolderGridView.setVisibility(View.INVISIBLE);
			initWorkList();
		}
	}


	/**
	 * Rebuilds the first page from scratch for the current catalog and folder, discarding any
	 * earlier selection state held in mWorkList.
	 */
	private void initWorkList() {
		mWorkList.clear();
		if (mSelectedCustomFolderId == 0) {
			CustomFolderService folderDbService = new CustomFolderService(MyVideoSelectActivity.this);
			List<CustomFolderInfo> folderList = folderDbService.findByCatalog(myApp.getUserInfo().getUserId(),
					mSelectedCatalogCode);
			for (int i = 0; i < folderList.size(); i++) {
				MyWorkItem wi = new MyWorkItem(1, folderList.get(i));
				mWorkList.add(wi);
			}

			// 记录自定义区文件夹数目
			mFolderCount = folderList.size();
			// 如果自定义文件未满10条则补齐微课列表
			if (mFolderCount < MAX_PAGE_ROWS) {
				RecordVideoService videoDbService = new RecordVideoService(MyVideoSelectActivity.this);
				videoDbService.findByCustomFolderId(mWorkList, mSelectedCatalogCode, mSelectedCustomFolderId, 0,
						MAX_PAGE_ROWS - mFolderCount, true, myApp.getUserInfo().getUserId());
			}
		} else {
			// 仅仅显示自定义文件夹中的内容
			RecordVideoService videoDbService = new RecordVideoService(MyVideoSelectActivity.this);
			videoDbService.findByCustomFolderId(mWorkList, mSelectedCatalogCode, mSelectedCustomFolderId, 0,
					MAX_PAGE_ROWS, true, myApp.getUserInfo().getUserId());
		}

		mVideoListViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.gridView1) {
			VideoFolderInfo vi = mFolderList.get(position);
			mSelectedCatalogCode = vi.getCatalogCode();
			enterCatalog();
		}else{
			// List click positions run one ahead of mWorkList, so the item is read at position
			// minus one. Grid positions need no such shift.
			MyWorkItem wi = mWorkList.get(position-1);
			if(wi.getType()==0){
				// 视频选取
    			VideoInfo vi=(VideoInfo)wi.getObject();
    			// The check runs before the toggle. An unselected video is about to become
    			// selected, so the bar is shown. If the tapped video is selected and the count is
    			// at most 1, it is the last selection, so the bar is hidden.
    			if(!vi.getSelected()){
    				mAddIntoView.setVisibility(View.VISIBLE);
    			}else{
    				if(getSelectedCount()<=1)
    					mAddIntoView.setVisibility(View.GONE);
    			}
    			mVideoListViewAdapter.toggleSelectFlag(view, position - 1);
			}else{
				// 自定义文件夹选取
				CustomFolderInfo ci = (CustomFolderInfo)wi.getObject();
				mSelectedCustomFolderId = ci.getFolderId();
				initWorkList();
			}
		}
	}
	
    /**
     * Counts selected videos among the loaded rows; folder rows are skipped.
     */
    private int getSelectedCount(){
    	int count=0;
		for (int i = 0; i < mWorkList.size(); i++) {
			MyWorkItem wi = mWorkList.get(i);
    		if(wi.getType()==0){
    			VideoInfo vi=(VideoInfo)wi.getObject();
    			if(vi.getSelected()){
    				count++;
    			}
    		}
		}
		return count;
    }
	
}

/*
 * Shows the user's favorite videos for one catalog in a pull-to-refresh grid, loaded ten rows at a
 * time from the local favorites store and optionally filtered by a keyword typed into the toolbar
 * search view. Every load fills mVideoList in place through findByCatalogCode and then notifies
 * the adapter that renders that same list. The activity registers for video events in onCreate and
 * unregisters in onDestroy; on those events it drops unfavorited items or reloads when a favorite
 * is added to this catalog. Tapping an item opens the video detail screen.
 */
package com.qualazo.iteacherphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualazo.iteacherphone.adapter.RemoteVideoGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshGridView;
import com.qualazo.iteacherphone.db.FavVideoService;
import com.qualazo.iteacherphone.db.SearchHistoryService;
import com.qualazo.iteacherphone.interfaces.OnVideoEventListener;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnVideoEventListener {
	
	
	/**
	 * The adapter is given this same list, so every change made here must be followed by
	 * notifyDataSetChanged before the grid shows it.
	 */
	private List<VideoInfo> mVideoList = new ArrayList<VideoInfo>();
	private RemoteVideoGridViewAdapter mAdapter;
	private PullToRefreshGridView mGridView;
	private VideoInfo mSelectedItem;
	private BaseApplication myApp;
	private Toolbar toolbar;
	private MenuItem mnuSearch;

	private String mCatalogCode; 
	private String mFolderName;
	/**
	 * Keyword filter passed as the last argument of every query: null means no filter, otherwise
	 * the typed text wrapped in percent signs, e.g. "math" is stored as "%math%".
	 */
	private String mKeyString;

    public static final int MENUITEM_ID_SEARCH = 1;
	
	public final static int MAX_PAGE_ROWS = 10;
	
	public static final int WHAT_CANCEL_FAV_SUCCESSED = 1;
	public static final int WHAT_CANCEL_FAV_FAILED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);
		
		// Paired with removeListener in onDestroy so the manager stops calling back into a
		// destroyed activity.
		VideoEventManager.getManager().registerListener(this);

        myApp = (BaseApplication)getApplication();
        
        // The launching intent must carry extras with "folderName" and "catalogCode"; getExtras
        // returns null when it has none, and the next line would then throw.
        Bundle bundle = getIntent().getExtras();
        mFolderName = bundle.getString("folderName");
        mCatalogCode = bundle.getString("catalogCode");
        
        
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(mFolderName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        
		mGridView = findViewById(R.id.gridView1);
		mAdapter = new RemoteVideoGridViewAdapter(this, mVideoList, true);
		mGridView.setAdapter(mAdapter);		
		mGridView.setOnItemClickListener(this);
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {	
				// The refresh indicator is stopped first; the list is then emptied and the first
				// page queried again from offset 0.
				mGridView.onRefreshComplete();	
				mVideoList.clear();
				mAdapter.notifyDataSetChanged();
				FavVideoService favVideoService = new FavVideoService(FavoriteListActivity.this);
				int nrows = favVideoService.findByCatalogCode(mVideoList, mCatalogCode, 0, MAX_PAGE_ROWS, mKeyString);
				if (nrows > 0) { //取得了新数据
					mAdapter.notifyDataSetChanged();	
				}								
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				mGridView.onRefreshComplete();	
				FavVideoService favVideoService = new FavVideoService(FavoriteListActivity.this);
				// The offset is the current list size, so with 20 rows shown the next request
				// starts at row 20 and appends up to 10 more.
				int nrows = favVideoService.findByCatalogCode(mVideoList, mCatalogCode, mVideoList.size(), MAX_PAGE_ROWS, mKeyString);
				// A zero count means there are no further rows, so the grid is left unchanged.
				if (nrows > 0) { //取得了新数据
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
		initVideoList(mKeyString);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		VideoEventManager.getManager().removeListener(this);
	}
	
	/**
	 * After the clear, mVideoList.size() is 0, so this always loads the first page; the adapter is
	 * notified even when nothing was found, so an empty result redraws as an empty grid.
	 */
	private void initVideoList(String keyString) {
		mVideoList.clear();
		FavVideoService favVideoService = new FavVideoService(this);
		favVideoService.findByCatalogCode(mVideoList, mCatalogCode, mVideoList.size(), 
				MAX_PAGE_ROWS, keyString);	
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem mnuSearch = menu.add(Menu.NONE, MENUITEM_ID_SEARCH, Menu.NONE, "搜索");				
		final SearchView searchView = new SearchView(this);
		mnuSearch.setActionView(searchView);
		mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String queryContent) {			
				//当字符串被清空时，重新查询
				if (queryContent == null || queryContent.equals("")) {
			        mKeyString = null;
					initVideoList(mKeyString);
				}
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String queryContent) {			
		        // A non-empty submitted query is stored in search history before it becomes the
		        // filter.
		        if (queryContent != null && !queryContent.equals("")) {													
					SearchHistoryService service = new SearchHistoryService(FavoriteListActivity.this);
					service.save(queryContent);
					
			        mKeyString = "%" + queryContent + "%";
					initVideoList(mKeyString);
		        }
		        // The keyboard is hidden and focus cleared on every submit, including an empty
		        // one.
		        if (searchView != null) {
					InputMethodManager inputMethodManager =  
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputMethodManager != null) {
					    inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					}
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
        		finish();
        		break;
        }
 
        // The home arrow closes the screen; the event is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
		
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes mVideoList directly, and the item travels to the detail
		// screen as a Parcelable under "videoInfo".
		mSelectedItem = mVideoList.get(position);
		
		//跳转到详情页面
		Intent intent = new Intent(FavoriteListActivity.this, VideoDetailActivity.class);								
    	Bundle b = new Bundle();
    	b.putParcelable("videoInfo", mSelectedItem);
    	intent.putExtras(b);
		startActivity(intent);
	}		

	//收藏状态变化：取消收藏时移除，新增收藏时加入列表
	@Override
	public void onVideoFavorite(long sdbId, String catalogCode, boolean bRemove) {
		// Removal matches on sdbId and removes only the first match; an add reloads the first page
		// with the current filter, but only when catalogCode, which must be non-null here, equals
		// this screen's catalog.
		if (bRemove) {
			for (int i = 0; i < mVideoList.size(); i++) {
				if (mVideoList.get(i).getSdbId() == sdbId) {	
					mVideoList.remove(i);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		} else {
			if (catalogCode.equals(mCatalogCode)) {
				initVideoList(mKeyString);
			}
		}
	}

	/**
	 * The remaining events do not affect this list and are ignored.
	 */
	@Override
	public void onNewVideo(int vid, String catalogCode, long customFolderId, boolean editQuery) {}
	
	@Override
	public void onVideoDeleted(int vid, String catalogCode, long customFolderId) { }

	@Override
	public void onVideoPropertyChanged(int vid, String oldCatalogCode, String newCatalogCode,
			long oldCustomFolderId, long newCustomFolderId, String title, String description) { }

	@Override
	public void onVideoFileModified(int vid, long duration, long filesize) { }
}

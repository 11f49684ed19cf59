/*
 * Lets the user pick favourite videos in two steps: a grid of favourite folders, then a
 * pull-to-refresh grid of the videos in the chosen folder's catalog. Both grids share onItemClick
 * and are told apart by the parent view id; a folder tap stores its catalog code in
 * mSelectedCatalogCode and swaps the folder grid for the video view. Videos are read from
 * FavVideoService in pages of MAX_PAGE_ROWS into mVideoList, which the video adapter shares. The
 * add button returns the selected videos to the caller as a parcelable list and finishes the
 * activity.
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
import android.widget.Toast;

import com.qualazo.iteacherphone.adapter.FolderGridViewAdapter;
import com.qualazo.iteacherphone.adapter.RemoteVideoGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.PullToRefreshBase;
import com.qualazo.iteacherphone.components.PullToRefreshGridView;
import com.qualazo.iteacherphone.db.FavVideoService;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class MyFavsSelectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Page size for each findByCatalogCode call; each pull-up appends at most this many more
     * videos.
     */
    public static final int MAX_PAGE_ROWS = 10;
    private BaseApplication myApp;
    private Toolbar toolbar;
    private GridView mFolderGridView;
    private RemoteVideoGridViewAdapter mVideoGridViewAdapter;
    private ArrayList<VideoFolderInfo> mFolderList = new ArrayList<VideoFolderInfo>();
    private FolderGridViewAdapter mFolderGridViewAdapter;
    private List<VideoInfo> mVideoList = new ArrayList<VideoInfo>();
    private PullToRefreshGridView mVideoGridView;
    private Button mBtnAddInto;
    /**
     * Replaced by the tapped folder's catalog code before enterFolder loads any videos.
     */
    private String mSelectedCatalogCode = "000000";
    private View mAddIntoView;
    private View mVideoListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favs_select);
        myApp = (BaseApplication) this.getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("挑选微课");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mVideoListView = findViewById(R.id.vVideoList);
        FavVideoService favVideoService = new FavVideoService(this);

        favVideoService.findFolderList(mFolderList);
        mFolderGridView = findViewById(R.id.gridView1);
        mFolderGridViewAdapter = new FolderGridViewAdapter(this, mFolderList, true);
        mFolderGridView.setAdapter(mFolderGridViewAdapter);
        mFolderGridView.setOnItemClickListener(this);

        mVideoGridView = findViewById(R.id.prGridView);
        mVideoGridViewAdapter = new RemoteVideoGridViewAdapter(this, mVideoList, true, false);
        mVideoGridView.setAdapter(mVideoGridViewAdapter);

        mVideoGridView.setOnItemClickListener(this);
        mVideoGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                mVideoGridView.onRefreshComplete();
                // Pull-down starts over: the list is emptied, the grid is notified of the empty
                // list, and the first page is read from offset 0.
                mVideoList.clear();
                mVideoGridViewAdapter.notifyDataSetChanged();
                FavVideoService favVideoService = new FavVideoService(MyFavsSelectActivity.this);
                int count = favVideoService.findByCatalogCode(mVideoList, mSelectedCatalogCode, 0, MAX_PAGE_ROWS, null);
                if(count > 0) {
                    mVideoGridViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                FavVideoService favVideoService = new FavVideoService(MyFavsSelectActivity.this);
                // Pull-up pages by using the current size as the offset. For example, after 10
                // rows it asks for rows from 10 onwards, up to 10 more, and the adapter is
                // notified only if any came back.
                int count = favVideoService.findByCatalogCode(mVideoList, mSelectedCatalogCode, mVideoList.size(), MAX_PAGE_ROWS, null);
                if(count > 0) {
                    mVideoGridViewAdapter.notifyDataSetChanged();
                }
                mVideoGridView.onRefreshComplete();
            }
        });

        mBtnAddInto = findViewById(R.id.btnAddInto);
        mAddIntoView = findViewById(R.id.vAddInto);
        mBtnAddInto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects every video whose selected flag is set. With none selected, a toast is
                // shown and the activity stays open; otherwise the list goes back under the key
                // selectVideos with RESULT_OK.
                ArrayList<VideoInfo> list = new ArrayList<VideoInfo>();
                for(int i=0;i<mVideoList.size();i++) {
                    VideoInfo video = mVideoList.get(i);
                    if(video.getSelected()) {
                        list.add(video);
                    }
                }
                if(list.size() > 0) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("selectVideos", list);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast logToast = Toast.makeText(MyFavsSelectActivity.this, "未选中任何微课!", Toast.LENGTH_SHORT);
                    logToast.show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initVideoList() {
        mVideoList.clear();
        FavVideoService favVideoService = new FavVideoService(this);
        favVideoService.findByCatalogCode(mVideoList, mSelectedCatalogCode, mVideoList.size(), MAX_PAGE_ROWS, null);
        mVideoGridViewAdapter.notifyDataSetChanged();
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
                // Up navigation first steps back from the video view to the folder grid, and only
                // finishes when the folder grid is already showing.
                if(mFolderGridView.getVisibility() == View.INVISIBLE) {
                    returnFolder();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnFolder(){
        // Also hides the add-into bar. The loaded videos and their selection flags stay in
        // mVideoList until the next enterFolder clears them.
        if(mVideoGridView.getVisibility() == View.VISIBLE) {
            mVideoListView.setVisibility(View.INVISIBLE);
            mFolderGridView.setVisibility(View.VISIBLE);
            mAddIntoView.setVisibility(View.GONE);
        }
    }

    private void enterFolder() {
        // The guard stops a repeat call from reloading while a folder is already open. After the
        // clear, the offset mVideoList.size() is 0, so this loads the first page.
        if(mFolderGridView.getVisibility() == View.VISIBLE) {
            mVideoListView.setVisibility(View.VISIBLE);
            mFolderGridView.setVisibility(View.INVISIBLE);

            mVideoList.clear();
            FavVideoService favVideoService = new FavVideoService(this);
            favVideoService.findByCatalogCode(mVideoList, mSelectedCatalogCode, mVideoList.size(), MAX_PAGE_ROWS, null);
            mVideoGridViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Folder taps come from gridView1; any other parent is treated as the video grid.
        if(parent.getId() == R.id.gridView1) {
            VideoFolderInfo vi = mFolderList.get( position );
            mSelectedCatalogCode = vi.getCatalogCode();
            enterFolder();
        } else {
            VideoInfo item = mVideoList.get(position);
            // getSelected is read before changeSelection runs at the end, so it gives the state
            // before this tap. Tapping a selected video while it is the only one (count 1) hides
            // the add-into bar; with two selected, count is 2 and the bar stays. Tapping an
            // unselected video shows the bar.
            if(item.getSelected()) {
                int count = 0;
                for(int i=0;i<mVideoList.size();i++) {
                    VideoInfo temp = mVideoList.get(i);
                    if(temp.getSelected()) {
                        count++;
                    }
                }
                if(count <= 1) {
                    if(mAddIntoView.getVisibility() == View.VISIBLE) {
                        mAddIntoView.setVisibility(View.GONE);
                    }
                }
            } else {
                if(mAddIntoView.getVisibility() == View.GONE) {
                    mAddIntoView.setVisibility(View.VISIBLE);
                }
            }
            mVideoGridViewAdapter.changeSelection(view, position);
        }
    }
}

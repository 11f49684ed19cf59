/*
 * Shows the user's favourite videos grouped into catalog folders in a grid, with a text
 * placeholder when there are none. The folders are loaded through FavVideoService into one list
 * that the grid adapter shares, so every change is made in place and followed by
 * notifyDataSetChanged and a visibility update. Favourite events adjust folder counts one at a
 * time, while a finished favourite sync reloads the whole list; the sync menu item starts that
 * sync only when the user is logged in. Tapping a folder clears its new-mark and opens
 * FavoriteListActivity for that catalog code.
 */
package com.qualazo.iteacherphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualazo.iteacherphone.adapter.FolderGridViewAdapter;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.db.FavVideoService;
import com.qualazo.iteacherphone.interfaces.OnSyncListener;
import com.qualazo.iteacherphone.interfaces.OnVideoEventListener;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.SyncManager;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;

import java.util.ArrayList;

public class MyFavsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnVideoEventListener, OnSyncListener {
    private static final String TAG = "MyFavsActivity";
    private Context ctx;

    private TextView tvNoFavs;
    private BaseApplication myApp;

    private static final int MENUITEM_ID_SYNC = 1;

    private Toolbar toolbar;
    private FolderGridViewAdapter mFavAdapter;
    private GridView mFavFolderGridView = null;

    private View popupView;
    private PopupWindow popupWindow;
    /**
     * Each instance keeps its own list, and the adapter holds this same reference.
     * Reloads clear and refill it in place rather than assigning a new list.
     */
    private final ArrayList<VideoFolderInfo> favFolderList = new ArrayList<VideoFolderInfo>();

    /**
     * Registers with both event managers and removes itself only in onDestroy, so events keep
     * arriving for the activity's whole lifetime, including while another activity is on top.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favs);

        myApp = (BaseApplication) this.getApplication();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("收藏夹");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        initView();

        VideoEventManager.getManager().registerListener(this);
        SyncManager.getManager().registerListener(this);
    }

    /**
     * Must run after setContentView because it looks views up. The adapter is bound to
     * favFolderList before loadFavList fills it, so the loaded rows reach the grid through the
     * notify call rather than through a new adapter.
     */
    private void initView() {
        tvNoFavs = this.findViewById(R.id.tvNoFavs);
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        mFavFolderGridView = findViewById(R.id.favFolderGridView);
        mFavAdapter = new FolderGridViewAdapter(this, favFolderList, true);
        mFavFolderGridView.setAdapter(mFavAdapter);
        mFavFolderGridView.setOnItemClickListener(this);

        loadFavList();
        showFavView();
    }

    /**
     * Keeps the grid and the placeholder mutually exclusive: an empty list hides the grid and
     * shows tvNoFavs, and any other size does the reverse.
     */
    public void showFavView() {
        if(favFolderList.size() == 0)
        {
            mFavFolderGridView.setVisibility(View.INVISIBLE);
            tvNoFavs.setVisibility(View.VISIBLE);
        } else {
            mFavFolderGridView.setVisibility(View.VISIBLE);
            tvNoFavs.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoEventManager.getManager().removeListener(this);
        SyncManager.getManager().removeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem mnuSync = menu.add(Menu.NONE, MENUITEM_ID_SYNC, Menu.NONE, "同步");
        mnuSync.setTitle("同步");
        mnuSync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mnuSync.setIcon(R.drawable.refresh_white);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENUITEM_ID_SYNC:
                // Logged-out users get no sync and no message; the list is refreshed later by
                // onFavSyncFinished, not here.
                if(myApp.getIsLoggedin()) {
                    SyncManager.getManager().syncRemoteFav();
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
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
        VideoFolderInfo vi = favFolderList.get( idx );
        // Clears the new-mark before leaving, so the tile shows as seen when the user returns; the
        // adapter is notified only when the flag actually changed.
        if( vi.getHasNew() ) {
            vi.setHasNew(false);
            mFavAdapter.notifyDataSetChanged();
        }

        String catalogCode = vi.getCatalogCode();
        Intent intent = new Intent(this, FavoriteListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("catalogCode", catalogCode);

        // The folder's display name is looked up from its catalog code and sent along with the
        // code.
        String name = CatalogManager.getInstance(this).getNameByCode(catalogCode);
        bundle.putString("folderName", name);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onNewVideo(int vid, String catalogCode, long customFolderId, boolean editQuery) {
        // do nothing here
    }

    @Override
    public void onVideoFavorite(long sdbId, String catalogCode, boolean bRemove) {
        // The grid is shown up front; the showFavView calls below hide it again if the change
        // leaves the list empty.
        tvNoFavs.setVisibility(View.INVISIBLE);
        mFavFolderGridView.setVisibility(View.VISIBLE);

        boolean found = false;
        // Linear search by catalog code that returns after the first match. Adding raises the
        // count and sets the new-mark. Removing drops the folder once its count would fall below
        // one: count 1 with bRemove gives 0, so the folder is removed, while count 3 becomes 2.
        for(int i=0;i<favFolderList.size();i++) {
            VideoFolderInfo vf = favFolderList.get( i );
            if( vf.getCatalogCode().equals(catalogCode) ) {
                int count = vf.getCount();
                if( !bRemove ) {
                    vf.setCount(count+1);
                    vf.setHasNew(true);

                } else {
                    if( count-1 < 1 ) {
                        favFolderList.remove(i);
                    } else {
                        vf.setCount(count-1);
                    }
                }
                mFavAdapter.notifyDataSetChanged();
                showFavView();
                return;
            }
        }

        // No folder matched. An added favourite creates a folder with count 1 at the front of the
        // list; a removal for an unknown catalog changes nothing.
        if (!bRemove && !found) {
            VideoFolderInfo vf = new VideoFolderInfo();
            vf.setCatalogCode(catalogCode);
            vf.setCount(1);
            vf.setHasNew(true);

            favFolderList.add(0, vf);
            mFavAdapter.notifyDataSetChanged();
        }
        showFavView();
    }

    @Override
    public void onVideoPropertyChanged(int vid, String oldCatalogCode, String newCatalogCode, long oldCustomFolderId,
                                       long newCustomFolderId, String title, String description) {
        // do nothing here
    }

    @Override
    public void onVideoFileModified(int vid, long duration, long filesize) {
        // do nothing here
    }

    @Override
    public void onVideoDeleted(int vid, String catalogCode, long customFolderId) {
        // do nothing here
    }

    @Override
    public void onVideoSyncFinished() {
        // do nothing here
    }

    /**
     * After a favourite sync, the incremental updates are replaced by a full reload from the
     * database.
     */
    @Override
    public void onFavSyncFinished() {
        refreshMyFavs();
    }

    @Override
    public void onFolderSyncFinished() {
        // do nothing here
    }

    /**
     * Shows the grid only when something was loaded; the empty case is left to showFavView, which
     * initView calls right after this.
     */
    private void loadFavList() {
        FavVideoService favVideoService = new FavVideoService(this);
        favFolderList.clear();
        favVideoService.findFolderList(favFolderList);
        if(favFolderList.size() > 0) {
            tvNoFavs.setVisibility(View.INVISIBLE);
            mFavFolderGridView.setVisibility(View.VISIBLE);
        }
        mFavAdapter.notifyDataSetChanged();
    }

    /**
     * Does the same reload as loadFavList but also sets the empty-state views itself, so it can be
     * called on its own from a sync callback.
     */
    public void refreshMyFavs() {
        favFolderList.clear();
        FavVideoService favVideoService = new FavVideoService(this);
        favVideoService.findFolderList(favFolderList);

        mFavAdapter.notifyDataSetChanged();

        if(favFolderList.size() == 0)
        {
            mFavFolderGridView.setVisibility(View.INVISIBLE);
            tvNoFavs.setVisibility(View.VISIBLE);
        } else {
            mFavFolderGridView.setVisibility(View.VISIBLE);
            tvNoFavs.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Binds a list of VideoFolderInfo entries to grid cells, showing each folder's video count and a
 * catalog name looked up from the folder's catalog code. The isFav flag, fixed at construction,
 * chooses between two cell layouts. When it is false it also drives looping badge animations for
 * folders with new content or uploads in progress. Callers replace the whole list through
 * refreshData, which redraws the grid, and getView reuses cells through a ViewHolder kept in each
 * view's tag.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.VideoFolderInfo;

import java.util.List;

/**
 * FolderGridView适配器
 */
public class FolderGridViewAdapter extends BaseAdapter {

    private static final String TAG = FolderGridViewAdapter.class.getSimpleName();

    private Context ctx;
    private List<VideoFolderInfo> coll;
    private LayoutInflater mInflater;
    /**
     * Set once in the constructor, so every cell this adapter inflates uses the same layout and a
     * recycled view always matches the holder fields that getView reads.
     */
    private boolean isFav = false;

    public FolderGridViewAdapter(Context context, List<VideoFolderInfo> coll, boolean isFav) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
        this.isFav = isFav;
    }

    /**
     * Keeps the passed list reference instead of copying it, then asks the grid to rebind every
     * visible cell.
     */
    public void refreshData(List<VideoFolderInfo> coll) {
        this.coll = coll;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return coll.size();

    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);

    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id names a slot rather than a folder and
        // changes meaning after refreshData.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VideoFolderInfo item = coll.get(position);
        ViewHolder viewHolder;
        // A cell is inflated only when no recycled view is offered; otherwise the holder saved in
        // its tag is reused, which avoids repeating the findViewById lookups.
        if (convertView == null) {
            if (isFav) {
                convertView = mInflater.inflate(R.layout.fav_folder_item, null);
            } else {
                convertView = mInflater.inflate(R.layout.video_folder_item, null);
            }
            viewHolder = new ViewHolder();
            viewHolder.tvVideoCount = convertView.findViewById(R.id.tvVideoCount);
            viewHolder.tvFolderName = convertView.findViewById(R.id.tvFolderName);
            // Badge views are looked up only for the non-favorite layout; in favorite mode these
            // holder fields stay null and the badge block below is skipped, so they are never
            // touched.
            if (!isFav) {
                viewHolder.ivNew = convertView.findViewById(R.id.ivNew);
                viewHolder.ivUploading = convertView.findViewById(R.id.ivUploading);
            }
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvVideoCount.setText("微课数:" + String.valueOf(item.getCount()));
        // The folder title is not stored on the item; it is resolved from the catalog code on
        // every bind.
        String name = CatalogManager.getInstance(ctx).getName2ByCode(item.getCatalogCode());
        viewHolder.tvFolderName.setText(name);

        if(!isFav) {
            // On every bind the background is reset to the animation resource, stopped if already
            // running, and started again, looping because setOneShot is false.
            if (item.getHasNew()) {
                viewHolder.ivNew.setVisibility(View.VISIBLE);
                viewHolder.ivNew.setBackgroundResource(R.anim.anim_new);
                final AnimationDrawable _animaition = (AnimationDrawable) viewHolder.ivNew.getBackground();
                _animaition.setOneShot(false);
                if (_animaition.isRunning()) {
                    _animaition.stop();
                }
                _animaition.start();
            } else {
                // A recycled cell may still run the animation of the item it showed before, so it
                // is stopped before the badge is hidden; INVISIBLE keeps the badge's space in the
                // layout.
                AnimationDrawable _animaition = (AnimationDrawable) viewHolder.ivNew.getBackground();
                if (_animaition != null && _animaition.isRunning()) {
                    _animaition.stop();
                }
                viewHolder.ivNew.setVisibility(View.INVISIBLE);
            }

            // Same show, restart and hide pattern as the new-content badge, driven here by the
            // item's uploading flag.
            if (item.getHasUploading()) {
                viewHolder.ivUploading.setVisibility(View.VISIBLE);
                viewHolder.ivUploading.setBackgroundResource(R.anim.anim_uploding);
                final AnimationDrawable _animaition = (AnimationDrawable) viewHolder.ivUploading.getBackground();
                _animaition.setOneShot(false);
                if (_animaition.isRunning()) {
                    _animaition.stop();
                }
                _animaition.start();
            } else {
                AnimationDrawable _animaition = (AnimationDrawable) viewHolder.ivUploading.getBackground();
                if (_animaition != null && _animaition.isRunning()) {
                    _animaition.stop();
                }
                viewHolder.ivUploading.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public static class ViewHolder {
        public ImageView ivNew;
        public ImageView ivUploading;
        public TextView tvVideoCount;
        public TextView tvFolderName;
    }
}

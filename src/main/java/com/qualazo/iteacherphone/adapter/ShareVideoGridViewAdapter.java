/*
 * Binds VideoInfo records to select_video_item grid cells showing title, duration, like and play
 * counts, a thumbnail and a selection marker that is always active. The caller toggles selection
 * through changeSelection, which flips the flag on the list item and updates the marker of the
 * given row. getView re-applies the flag on every bind, so recycled cells match their item. The
 * play button opens VideoActivity for the bound video when a local recording exists or the video
 * is marked uploaded.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;

public class ShareVideoGridViewAdapter extends BaseAdapter {
    
    private static final String TAG = ShareVideoGridViewAdapter.class.getSimpleName();
    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * Held by reference; selection flags are written directly into these items.
     */
    private List<VideoInfo> coll;
    
    public ShareVideoGridViewAdapter(Context context, List<VideoInfo> coll) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
    }
    
    public void refreshData(List<VideoInfo> coll) {
        this.coll = coll;
        notifyDataSetChanged();
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * There is no mode check: every call flips the item's flag and updates the row's marker. v
     * must be a row built by getView, because its tag is cast to ViewHolder.
     */
    public void changeSelection(View v, int position) {
        
        if (coll.get(position).getSelected()) {
            coll.get(position).setSelected(false);
        } else {
            coll.get(position).setSelected(true);
        }
        ((ViewHolder) v.getTag()).imgQueueMultiSelected.setSelected(coll.get(position).getSelected());
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final VideoInfo item = coll.get(position);
        
        if (convertView == null) {
                convertView = mInflater.inflate(R.layout.select_video_item, null);
                
                viewHolder = new ViewHolder();
                viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle);
                viewHolder.tvDuration = convertView.findViewById(R.id.tvDuration);
                viewHolder.ivThumb = convertView.findViewById(R.id.ivThumb);
                viewHolder.tvLikeCount = convertView.findViewById(R.id.tvLikeCount);
                viewHolder.tvPlayCount = convertView.findViewById(R.id.tvPlayCount);
                viewHolder.imgQueueMultiSelected = convertView.findViewById(R.id.imgQueueMultiSelected);
                convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(); 
        }
        // Applied on every bind so a recycled cell does not keep the marker state of its previous
        // item.
        viewHolder.imgQueueMultiSelected.setSelected(item.getSelected());
        // Looked up on each bind, and its listener is replaced each time so the click refers to
        // the current item.
        ImageView ivPlay = convertView.findViewById(R.id.ivPlay);

        ivPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local recording is looked up by file name under RECORD_PATH when the click
                // happens, not at bind time.
                String filePath = Constants.RECORD_PATH + "/" + item.getFilename();
                File file = new File(filePath);
                // Plays the local recording, or the uploaded copy when no local file exists
                if (!file.exists() ) {
                    // With no local file and no upload flag, the click does nothing.
                    if (item.getIsUpload()) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("videoInfo", item);
                        Intent intent = new Intent(ctx, VideoActivity.class);
                        intent.putExtras(bundle);
                        ctx.startActivity(intent);
                    }
                    
                } else {
                    
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("videoInfo", item);
                    Intent intent = new Intent(ctx, VideoActivity.class);
                    intent.putExtras(bundle);
                    ctx.startActivity(intent);
                }
            }
        });
        
        viewHolder.tvTitle.setText(item.getTitle());
        viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item.getDuration()));
        viewHolder.tvLikeCount.setText(String.valueOf(item.getLikeCount()));
        viewHolder.tvPlayCount.setText(String.valueOf(item.getPlayCount()));
        if (item.getThumb() != null) {
            // Cancels a pending network load on this ImageView, so an image started for the cell's
            // previous item cannot replace the local one.
            TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
            File thumbFile = new File(Constants.THUMB_PATH + "/" + item.getThumb());
            if (thumbFile.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;                     //Disable Dithering mode
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inScaled = false;
                Bitmap bitmap = BitmapFactory.decodeFile(Constants.THUMB_PATH + "/" + item.getThumb(), opts); 
                viewHolder.ivThumb.setImageBitmap(bitmap);
            } else {
                // For a missing file, the default drawable is scaled to 240 px high with its
                // aspect ratio kept; for example, a 320 by 160 drawable gives ww = 240 * 320 / 160
                // = 480.
                Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.thumb_default);
                float ww = 240.0F*bitmap.getWidth()/bitmap.getHeight();
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, (int) ww, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                bitmap.recycle();
                viewHolder.ivThumb.setImageBitmap(thumb);
            }
            
        } else {
            // With no local name, the shared loader fetches getThumbUrl, showing a stub while
            // loading and separate images for an empty URL or a failure. It caches in memory and
            // on disk and rounds corners by 5 px.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.thumb_default)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .displayer(new RoundedBitmapDisplayer(5))
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
        TabsActivity.imageLoader.displayImage(item.getThumbUrl(), viewHolder.ivThumb, options);
        }

        return convertView;
    }

    /**
     * Cached child views for one cell, stored as its tag; the play button is not among them.
     */
    public static class ViewHolder {
        public TextView tvTitle;
        public TextView tvDuration;
        public TextView tvLikeCount;
        public TextView tvPlayCount;
        public ImageView ivThumb;
        public ImageView imgQueueMultiSelected;
    }
    
}

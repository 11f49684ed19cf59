/*
 * Binds a list of VideoInfo records to remote_video_item grid cells, filling each with title,
 * catalog name, duration, size, creation time, like and play counts, thumbnail and uploader
 * avatar. The constructor picks the mode: the three-argument one sets whether the play button
 * opens VideoDetailActivity, and the four-argument one turns on a multi-select marker and a delete
 * button while leaving play enabled. Each row's child views are cached in a ViewHolder stored as
 * the row's tag, so recycled rows skip the lookups and changeSelection can reach the marker from a
 * row view. Clicks either start activities or, for delete, call into the hosting CartActivity.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import com.qualazo.iteacherphone.CartActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RemoteVideoGridViewAdapter extends BaseAdapter {
    
    private static final String TAG = RemoteVideoGridViewAdapter.class.getSimpleName();
    private Context ctx;
    private LayoutInflater mInflater;
    /**
     * Held by reference, not copied; changeSelection writes selection flags straight into these
     * items, so the caller's list sees them.
     */
    private List<VideoInfo> coll;
    /**
     * Defaults to true, so the four-argument constructor leaves play clicks active.
     */
    private boolean mPlayEnabled = true;
    /**
     * Both flags are read only when a row is first inflated; rows built with them false have no
     * delete or marker view in their holder.
     */
    private boolean mAllowDelete;
    private boolean mAllowSelect;
    
    /**
     * Selection is turned off, and delete keeps its default of false.
     */
    public RemoteVideoGridViewAdapter(Context context, List<VideoInfo> coll, boolean playEnabled) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
        mAllowSelect = false;
        mPlayEnabled = playEnabled;
    }
    
    public RemoteVideoGridViewAdapter(Context context, List<VideoInfo> coll, boolean isAllowSelect, boolean isAllowDelete) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
        mAllowSelect = isAllowSelect;
        mAllowDelete = isAllowDelete;
    }
    
    /**
     * Swaps the list reference and asks attached views to rebind; the previous list is no longer
     * read or written.
     */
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

    /**
     * Ids are plain positions, so they shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    /**
     * Flips the item's selected flag and mirrors it onto the marker's selected state, so the
     * marker redraws without a full rebind. v must be a row produced by getView, because its tag
     * is cast to ViewHolder; with selection off the call does nothing.
     */
    public void changeSelection(View v, int position) {
        if (mAllowSelect) {
            if (coll.get(position).getSelected()) {
                coll.get(position).setSelected(false);
            } else {
                coll.get(position).setSelected(true);
            }
            ((ViewHolder) v.getTag()).imgQueueMultiSelected.setSelected(coll.get(position).getSelected());
        }
        
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder viewHolder;
        // Final so the click listeners below capture the video bound in this call.
        final VideoInfo item = coll.get(position);
        
        int index = position;
        if (convertView == null) {
                convertView = mInflater.inflate(R.layout.remote_video_item, null);
                
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle);
            viewHolder.tvTopicName = convertView.findViewById(R.id.tvTopicName);
            viewHolder.tvDuration = convertView.findViewById(R.id.tvDuration);
            viewHolder.tvFilesize = convertView.findViewById(R.id.tvFilesize);
            viewHolder.tvCreateTime = convertView.findViewById(R.id.tvCreateTime);
            viewHolder.ivThumb = convertView.findViewById(R.id.ivThumb);
            viewHolder.tvLikeCount = convertView.findViewById(R.id.tvLikeCount);
            viewHolder.tvPlayCount = convertView.findViewById(R.id.tvPlayCount);
            viewHolder.tvUserNickname = convertView.findViewById(R.id.tvUserNickname);
            viewHolder.ivUserHead = convertView.findViewById(R.id.ivUserHead);
            // The delete listener is attached once per inflated row and reads the position from
            // the view's tag. That tag is refreshed on every bind below, so a recycled row removes
            // its current item rather than the one it was first built for.
            if (mAllowDelete) {
                viewHolder.ivDelete = convertView.findViewById(R.id.ivDel);
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
                viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The cast assumes ctx is an Activity; only a CartActivity host receives
                        // the removal, and any other host ignores the click.
                        Activity activity = (Activity) ctx;
                        if (activity instanceof CartActivity) {
                            CartActivity act = (CartActivity) ctx;
                            int p = (Integer) v.getTag();
                            act.onItemRemove(p);
                        }
                        
                    }
                });
            }
            if (mAllowSelect) {
                viewHolder.imgQueueMultiSelected = convertView.findViewById(R.id.imgQueueMultiSelected);
            }
            convertView.setTag(viewHolder);
        } else {
          viewHolder = (ViewHolder) convertView.getTag(); 
        }
        
        
        // ivDelete is null in rows built without delete, hence the check.
        if (null != viewHolder.ivDelete) {
            viewHolder.ivDelete.setTag(index);
        }
        
        // Looked up on each bind rather than cached in the holder. With play disabled no listener
        // is set, but the button is still made visible.
        ImageView ivPlay = convertView.findViewById(R.id.ivPlay);
        if (mPlayEnabled) {
            
            // A new listener on every bind replaces the one left from the row's previous item.
            ivPlay.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    
                    Intent intent = new Intent(ctx, VideoDetailActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("videoInfo", item);
                    intent.putExtras(b);
                    ctx.startActivity(intent);
                }
            });
            
        }
        ivPlay.setVisibility(View.VISIBLE);

        final String title = item.getTitle();
        // A null or empty title falls back to a fixed placeholder text.
        if (title != null && !title.equals("")) {
            viewHolder.tvTitle.setText(item.getTitle());
        } else {
            viewHolder.tvTitle.setText("未命名");
        }
        
        final String topicName = CatalogManager.getInstance(ctx).getNameByCode(item.getCatalogCode());
        viewHolder.tvTopicName.setText(topicName);
        viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item.getDuration()));
        viewHolder.tvFilesize.setText(FormatUtils.getDataSize(item.getFilesize()));
        // getCreateTime is treated as epoch milliseconds and shown as year-month-day hour:minute
        // in the device's time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        viewHolder.tvCreateTime.setText(df.format(new Date(item.getCreateTime())));
        viewHolder.tvLikeCount.setText(String.valueOf(item.getLikeCount()));
        viewHolder.tvPlayCount.setText(String.valueOf(item.getPlayCount()));
        // A non-null local thumbnail name means the file path is used; otherwise the shared image
        // loader fetches getThumbUrl.
        if (item.getThumb() != null) {
            // Cancels any pending loader task on this ImageView, so a download started for the
            // row's previous item cannot land after the local image is set.
            TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
            File thumbFile = new File(Constants.THUMB_PATH + "/" + item.getThumb());
            if (thumbFile.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;                     //Disable Dithering mode
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inScaled = false;
                // Decoded as 32-bit colour without density scaling or dithering.
                Bitmap bitmap = BitmapFactory.decodeFile(Constants.THUMB_PATH + "/" + item.getThumb(), opts); 
                viewHolder.ivThumb.setImageBitmap(bitmap);
            } else {
                // When the named file is missing, the default drawable is scaled to 240 px high
                // with its aspect ratio kept: a 400 by 300 drawable gives ww = 240 * 400 / 300 =
                // 320, so the thumbnail is 320 by 240.
                Resources res = ctx.getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.thumb_default);
                float ww = 240.0F*bitmap.getWidth()/bitmap.getHeight();
                
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, (int) ww, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                bitmap.recycle();
                viewHolder.ivThumb.setImageBitmap(thumb);
            }
            
        } else {
            // Remote thumbnail shows a stub while loading and separate images for an empty URL or
            // a failed load. It is cached in memory and on disk and drawn in 16-bit colour with
            // corners rounded by 5 px.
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
        
        viewHolder.tvUserNickname.setText(item.getUserNickname());
        // Tapping the avatar opens UserInfoActivity with type 0 and the uploader's id.
        viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                bundle.putLong("userId", item.getUserId());
                Intent intent = new Intent(ctx, UserInfoActivity.class);
                intent.putExtras(bundle);
                ctx.startActivity(intent);
            }
        });
        
        // Avatars show the default head both while loading and for an empty URL, and are cached in
        // memory only.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_user_head)
        .showImageForEmptyUri(R.drawable.default_user_head)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory(true)
        .cacheOnDisc(false)
        .displayer(new RoundedBitmapDisplayer(5))
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    TabsActivity.imageLoader.displayImage(item.getUserHead(), viewHolder.ivUserHead, options);
    // The avatar view's tag holds its URL.
    viewHolder.ivUserHead.setTag(item.getUserHead());
    
    
    // The marker is shown and synced with the item's flag only in select mode, since its holder
    // field is null otherwise.
    if (mAllowSelect) {
        viewHolder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
        viewHolder.imgQueueMultiSelected.setSelected(item.getSelected());
    }
    
    return convertView;
    }

    /**
     * Caches one row's child views and is stored as the row tag, then read back in getView and
     * changeSelection. ivDelete and imgQueueMultiSelected stay null unless their mode was on when
     * the row was inflated.
     */
    public static class ViewHolder {
        public TextView tvTitle;
        public TextView tvTopicName;
        public TextView tvDuration;
        public TextView tvFilesize;
        public TextView tvCreateTime;
        public TextView tvLikeCount;
        public TextView tvPlayCount;
        public TextView tvUserNickname;
        public ImageView ivThumb;
        public ImageView ivDelete;
        public ImageView imgQueueMultiSelected;
        public CircularImage ivUserHead;
    }
    
}

/*
 * Binds CourseVideoItem records to grid cells built from remote_video_item. Each cell can carry a
 * multi-select marker, a delete icon and a play button that opens VideoDetailActivity. The two
 * constructors fix these modes for the adapter's lifetime: one switches play on or off and leaves
 * selection off, the other sets selection and delete and leaves play on. getView reuses cached
 * holders and rewrites every field. The thumbnail comes from a local file under
 * Constants.THUMB_PATH when the item names one, and otherwise from its URL through TabsActivity's
 * image loader. changeSelection flips the checked flag stored on the item itself and repaints the
 * tapped cell.
 */
package com.qualazo.iteacherphone.adapter;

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

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.VideoDetailActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CourseVideoGridViewAdapter extends BaseAdapter {

    private static final String TAG = CourseVideoGridViewAdapter.class
            .getSimpleName();
    private Context ctx;
    /**
     * When true, cells show the selection marker and changeSelection toggles items; set only by
     * the constructors.
     */
    private boolean mAllowSelect;
    /**
     * When true, each cell's delete icon is made visible and tagged with its current position.
     */
    private boolean mAllowDelete;
    /**
     * Starts as true, so the four-argument constructor, which never assigns it, leaves play
     * enabled.
     */
    private boolean mPlayEnabled = true;

    private LayoutInflater mInflater;

    // 视频列表
    private List<CourseVideoItem> coll;

    /**
     * Play-mode constructor: selection stays off and mAllowDelete keeps its default false.
     */
    public CourseVideoGridViewAdapter(Context context,
            List<CourseVideoItem> coll, boolean playEnabled) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
        this.mAllowSelect = false;
        this.mPlayEnabled = playEnabled;
    }

    /**
     * Selection and delete mode; mPlayEnabled keeps its initial true, so the play button still
     * opens the detail screen.
     */
    public CourseVideoGridViewAdapter(Context context,
            List<CourseVideoItem> coll, boolean isAllowSelect,
            boolean isAllowDelete) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
        this.mAllowSelect = isAllowSelect;
        this.mAllowDelete = isAllowDelete;
    }
	
    /**
     * Replaces the list reference and redraws visible cells; call on the UI thread.
     */
    public void refreshData(List<CourseVideoItem> coll){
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
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * v must be a cell returned by getView, since its tag is cast to ViewHolder. The marker view
     * is only looked up when selection is allowed, which matches this guard. Example: an unchecked
     * item becomes checked and the marker's selected state becomes true; when selection is off
     * nothing changes.
     */
    public void changeSelection(View v, int position) {
        if (mAllowSelect) {
            if (coll.get(position).getChecked()) {
                coll.get(position).setChecked(false);
            } else {
                coll.get(position).setChecked(true);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.imgQueueMultiSelected.setSelected(coll.get(position)
                    .getChecked());
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final CourseVideoItem item = coll.get(position);

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.remote_video_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = convertView
                    .findViewById(R.id.tvTitle);
            viewHolder.tvTopicName = convertView
                    .findViewById(R.id.tvTopicName);
            viewHolder.tvDuration = convertView
                    .findViewById(R.id.tvDuration);
            viewHolder.tvFilesize = convertView
                    .findViewById(R.id.tvFilesize);
            viewHolder.tvCreateTime = convertView
                    .findViewById(R.id.tvCreateTime);
            viewHolder.ivThumb = convertView
                    .findViewById(R.id.ivThumb);
            viewHolder.tvLikeCount = convertView
                    .findViewById(R.id.tvLikeCount);
            viewHolder.tvPlayCount = convertView
                    .findViewById(R.id.tvPlayCount);
            viewHolder.tvUserNickname = convertView
                    .findViewById(R.id.tvUserNickname);
            viewHolder.ivUserHead = convertView
                    .findViewById(R.id.ivUserHead);

            // The delete icon is looked up and made visible only in delete mode; otherwise the
            // holder's ivDelete stays null, which the null check below depends on.
            if (mAllowDelete) {
                viewHolder.ivDelete = convertView
                        .findViewById(R.id.ivDel);
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
            }

            if (mAllowSelect) {
                viewHolder.imgQueueMultiSelected = convertView
                        .findViewById(R.id.imgQueueMultiSelected);
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The tag is rewritten on every bind because a recycled cell may now stand for a different
        // position, so reading it always gives the current one.
        if (viewHolder.ivDelete != null) {
            viewHolder.ivDelete.setTag(Integer.valueOf(position));
        }

        // Looked up on every bind instead of being cached in the holder.
        final ImageView ivPlay = convertView
                .findViewById(R.id.ivPlay);
        // A fresh listener is set on each bind so the click captures this bind's item, which
        // travels to VideoDetailActivity as a Parcelable under the key "videoInfo".
        if (mPlayEnabled == true) {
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
        String title = item.getVideoInfo().getTitle();
        // A null or empty title shows the fixed placeholder text instead.
        if((title != null) && !title.equals(""))
        	viewHolder.tvTitle.setText(item.getVideoInfo().getTitle());
        else
        	viewHolder.tvTitle.setText("未命名");
        // 设置知识体系分类名称
        String topicName = CatalogManager.getInstance(ctx).getNameByCode(item.getVideoInfo().getCatalogCode());
        viewHolder.tvTopicName.setText(topicName);

        viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item
                .getVideoInfo().getDuration()));

        viewHolder.tvFilesize.setText(FormatUtils.getDataSize(item
                .getVideoInfo().getFilesize()));

        // Create time is read as epoch milliseconds and printed in the device's default time zone;
        // a new formatter is built on each bind.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String createTime = df.format(new Date(item.getVideoInfo()
                .getCreateTime()));
        viewHolder.tvCreateTime.setText(createTime);

        viewHolder.tvLikeCount.setText(String.valueOf(item.getVideoInfo()
                .getLikeCount()));

        viewHolder.tvPlayCount.setText(String.valueOf(item.getVideoInfo()
                .getPlayCount()));

        // 设置缩略图
        if (item.getVideoInfo().getThumb() != null) {
            // Cancels any loader task still pending on this ImageView from a previous item, so a
            // late network image cannot replace the local bitmap set below.
            TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
            File file = new File(Constants.THUMB_PATH + "/"
                    + item.getVideoInfo().getThumb());
            // An existing local file is decoded at ARGB_8888 without dithering or density scaling,
            // keeping its stored pixel size.
            if (file.exists()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inScaled = false;

                Bitmap bitmap = BitmapFactory.decodeFile(Constants.THUMB_PATH
                        + "/" + item.getVideoInfo().getThumb(), opts);
                viewHolder.ivThumb.setImageBitmap(bitmap);
            } else {
                // 获取资源图片
                Resources res = ctx.getResources();
                // When the named file is missing, the bundled default thumbnail is used instead of
                // a network load.
                Bitmap bitmap = BitmapFactory.decodeResource(res,
                        R.drawable.thumb_default);

                // 按原图宽高比缩放到 240 高
                float scaleWidth = 240.f * bitmap.getWidth() / bitmap
                        .getHeight();

                // Example: a 320×180 default image gives a width of 240×320/180 = 426.67,
                // truncated to 426, so the cell gets a 426×240 bitmap with the original aspect
                // ratio.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
                        (int) scaleWidth, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                bitmap.recycle();

                viewHolder.ivThumb.setImageBitmap(thumbnail);
            }
        } else {
            // With no local file name, the thumbnail is fetched from the URL. It is cached in
            // memory and on disc, ic_empty shows for a missing URL and ic_error for a failed load.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.thumb_default)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)	
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

            TabsActivity.imageLoader.displayImage(item.getVideoInfo().getThumbUrl(),viewHolder.ivThumb, options);
        }
        viewHolder.tvUserNickname.setText(item.getVideoInfo()
                .getUserNickname());
        // Opens UserInfoActivity with type 0 and the video owner's userId, both taken from the
        // item captured at this bind.
        viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                bundle.putLong("userId", item.getVideoInfo().getUserId());

                Intent intent = new Intent(ctx, UserInfoActivity.class);
                intent.putExtras(bundle);
                
                ctx.startActivity(intent);    
            }
        });
        
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_user_head) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_user_head) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片
		.bitmapConfig(Bitmap.Config.RGB_565) // 图片压缩质量
		.build(); // 创建配置过得DisplayImageOption对象
		
        // Loads the uploader's head with the default-head image while loading and when the URL is
        // empty.
        TabsActivity.imageLoader.displayImage(item.getVideoInfo()
                .getUserHead(), viewHolder.ivUserHead, options);

        viewHolder.ivUserHead.setTag(item.getVideoInfo().getUserHead());

        // Both the visibility and the selected state are set on each bind, so a recycled cell
        // shows this item's checked flag rather than the previous one's.
        if (mAllowSelect) {
            viewHolder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
            viewHolder.imgQueueMultiSelected.setSelected(item.getChecked());
        }

        return convertView;
    }


    /**
     * ivDelete and imgQueueMultiSelected stay null unless their mode was on when the cell was
     * inflated.
     */
    public static class ViewHolder {

        public TextView tvTitle, tvTopicName, tvDuration, tvFilesize, tvCreateTime, tvPlayCount, tvLikeCount, tvUserNickname;
        public ImageView ivDelete, ivThumb, imgQueueMultiSelected;
        public CircularImage ivUserHead;
    }
    
}

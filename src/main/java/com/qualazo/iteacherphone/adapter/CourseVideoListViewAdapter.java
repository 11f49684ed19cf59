/*
 * Binds CourseVideoItem records to rows from course_video_item for a course's video list. getView
 * reuses cached holders and fills the title, catalog name, counts, author and duration from each
 * item's video info. It shows or hides a free badge and loads the thumbnail and the author's head
 * through TabsActivity's static image loader. It also builds a knowledge-point label by looking
 * each of the item's ids up in MapManager. refreshData replaces the whole list and redraws.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/***
 * 用于课堂的视频列表呈现
 *
 */
public class CourseVideoListViewAdapter extends BaseAdapter {

    private static final String TAG = CourseVideoListViewAdapter.class
            .getSimpleName();
    private Context ctx;

    private LayoutInflater mInflater;

    // 课程视频列表
    private List<CourseVideoItem> coll;

    BaseApplication myApp;

    /**
     * The list is held by reference and must be non-null, since getCount and getView read it
     * directly.
     */
    public CourseVideoListViewAdapter(Context context, List<CourseVideoItem> coll) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
        this.myApp = BaseApplication.getInstance();
    }
	
    /**
     * Swaps the list reference and redraws the visible rows; call on the UI thread.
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
        // Position doubles as the id, so ids do not follow videos across refreshData.
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final CourseVideoItem item = coll.get(position);

        ViewHolder viewHolder = null;
        if (convertView == null) {            
            // Inflated with a null parent, so layout_* attributes on the layout's root are not
            // applied.
            convertView = mInflater.inflate(R.layout.course_video_item, null);

            viewHolder = new ViewHolder();
            viewHolder.tvTitle = convertView
                    .findViewById(R.id.tvTitle);
            viewHolder.tvCatalogName = convertView
                    .findViewById(R.id.tvCatalogName);
            viewHolder.tvAuthor = convertView
            		.findViewById(R.id.tvAuthor);
            viewHolder.ivThumb = convertView
                    .findViewById(R.id.ivThumb);
            viewHolder.tvLikeCount = convertView
                    .findViewById(R.id.tvLikeCount);
            viewHolder.tvPlayCount = convertView
                    .findViewById(R.id.tvPlayCount);
            viewHolder.tvCommentCount = convertView.findViewById(R.id.tvCommentCount);
            viewHolder.ivUserHead = convertView
                    .findViewById(R.id.ivUserHead);
            viewHolder.tvDuration = convertView.findViewById(R.id.tvDuration);
            viewHolder.ivFree = convertView.findViewById(R.id.ivFree);
            viewHolder.tvKnowledges = convertView.findViewById(R.id.tvKnowledges);
            // Keeping the holder on the row lets recycled rows skip the lookups above.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTitle.setText(item.getVideoInfo().getTitle());
        String catalogName = CatalogManager.getInstance(ctx).getName2ByCode(item.getVideoInfo().getCatalogCode());
        viewHolder.tvCatalogName.setText(catalogName);
        
        viewHolder.tvLikeCount.setText(String.valueOf(item.getVideoInfo()
                .getLikeCount()));
        viewHolder.tvPlayCount.setText(String.valueOf(item.getVideoInfo().getPlayCount()));
        viewHolder.tvCommentCount.setText(String.valueOf(item.getVideoInfo()
                .getCommentCount()));
        viewHolder.tvAuthor.setText(item.getVideoInfo().getUserNickname());
        viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item
                .getVideoInfo().getDuration()));
        
        // Both branches set visibility, so a recycled row never keeps the previous item's free
        // badge.
        if(item.getIsFree()){
            viewHolder.ivFree.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.ivFree.setVisibility(View.GONE);
        }
   
        // Thumbnail options: thumb_default shows while loading, ic_empty for a missing URL,
        // ic_error on failure, cached in memory and on disc with 5-pixel rounded corners.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.thumb_default)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)	
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(5))
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Only a null big-thumbnail URL falls back to the small one; an empty string is still
		// passed to the loader.
		if(item.getVideoInfo().getBigThumbUrl() != null)
			TabsActivity.imageLoader.displayImage(item.getVideoInfo().getBigThumbUrl(), viewHolder.ivThumb, options);
		else
			TabsActivity.imageLoader.displayImage(item.getVideoInfo().getThumbUrl(), viewHolder.ivThumb, options);

		// The same variable is reused for the author's head, which is cached in memory only.
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_user_head) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_user_head) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片	
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片
		.bitmapConfig(Bitmap.Config.RGB_565) // 图片压缩质量
		.build(); // 创建配置过得DisplayImageOption对象
		
        TabsActivity.imageLoader.displayImage(item.getVideoInfo().getUserHead(), viewHolder.ivUserHead, options);
        viewHolder.ivUserHead.setTag(item.getVideoInfo().getUserHead());

        // 设置知识点标签 知识点名称本地读取
        String knowledges = null;
        // Joins the knowledge point names into one label, e.g. names A and B give "知识点：A, B".
        // Ids that MapManager does not hold are skipped: a course opened from a video's author page
        // (UserInfoActivity) leaves its own map there when the user comes back.
        for(int i=0; i< item.getKnowledgePointIdList().size(); i++){
        	long kpId = item.getKnowledgePointIdList().get(i);
        	KnowledgePointInfo kp = MapManager.getInstance().getPointById(kpId);
        	if(kp == null) continue;
        	// The prefix is added only with the first name found, so the label never starts with a
        	// separator.
        	if(knowledges == null) knowledges = "知识点：" + kp.getName();
        	else knowledges = knowledges + ", " + kp.getName();
        }
        
        // Still null when the id list is empty or no id was found in MapManager, in which case the
        // row shows the no-tags text.
        if(knowledges != null){
        	viewHolder.tvKnowledges.setText(knowledges);
        }else{
        	viewHolder.tvKnowledges.setText("无知识点标签");
        }

        return convertView;
    }


    /**
     * Holds the row's child views, found once per inflated row.
     */
    public static class ViewHolder {

        public TextView tvTitle, tvCatalogName, tvLikeCount, tvPlayCount, tvAuthor, tvDuration, tvKnowledges,  tvCommentCount;
        public ImageView ivThumb, ivFree;
        public CircularImage ivUserHead;
    }
    
}

/*
 * Binds a list of CourseInfo records to rows built from the course_info_item layout for an Android
 * list widget. The widget calls getCount and then getView for each visible position. getView
 * reuses the ViewHolder stored on a recycled row and rewrites every field from the item at that
 * position: it resolves the catalog name through CatalogManager, formats the price and sale date
 * through FormatUtils, and loads the cover thumbnail through the static image loader on
 * TabsActivity. refreshData swaps in a whole new list and asks the widget to redraw.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class CourseListViewAdapter extends BaseAdapter {

    private static final String TAG = CourseListViewAdapter.class
            .getSimpleName();
    /**
     * Used for string resources, for CatalogManager lookups and, through mInflater, for building
     * rows.
     */
    private Context ctx;

    private LayoutInflater mInflater;

    // 课程数据列表
    private List<CourseInfo> coll;

    BaseApplication myApp;

    /**
     * The list is held by reference, not copied, so the caller's later changes to it appear only
     * after notifyDataSetChanged or refreshData; coll must be non-null because getCount reads its
     * size directly.
     */
    public CourseListViewAdapter(Context context, List<CourseInfo> coll) {
        this.ctx = context;
        this.coll = coll;
        this.mInflater = LayoutInflater.from(context);
        this.myApp = BaseApplication.getInstance();
    }
	
    /**
     * Replaces the list reference and redraws the visible rows; like any notifyDataSetChanged call
     * it belongs on the UI thread.
     */
    public void refreshData(List<CourseInfo> coll){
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
        // The id is only the position, so it does not follow a course once refreshData reorders or
        // replaces the list.
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        final CourseInfo item = coll.get(position);

        ViewHolder viewHolder = null;
        if (convertView == null) {
            // With a null parent the layout_* attributes on the layout's root view are not applied
            // to the inflated row.
            convertView = mInflater.inflate(R.layout.course_info_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvCourseName = convertView
                    .findViewById(R.id.tvCourseName);
            viewHolder.tvCatalogName = convertView
                    .findViewById(R.id.tvCatalogName);
            viewHolder.tvAuthor = convertView
                    .findViewById(R.id.tvAuthor);
            viewHolder.ivFace = convertView
                    .findViewById(R.id.ivFace);
            viewHolder.tvDescr = convertView
                    .findViewById(R.id.tvDescr);
            viewHolder.tvVideoCount = convertView.findViewById(R.id.tvVideoCount);
            viewHolder.tvExerciseCount = convertView.findViewById(R.id.tvExerciseCount);
            viewHolder.tvSubscribeCount = convertView.findViewById(R.id.tvSubscribeCount);
            viewHolder.tvPrice = convertView.findViewById(R.id.tvPrice);
            viewHolder.tvStatus = convertView.findViewById(R.id.tvStatus);
            viewHolder.btnFreeProbation = convertView.findViewById(R.id.btnFreeProbation);

            // Storing the holder on the row lets a recycled row skip all the findViewById lookups
            // above.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is written on every bind, because a recycled row still shows the previous
        // course's content until overwritten.
        viewHolder.tvCourseName.setText(item.getName());
        String catalogName = CatalogManager.getInstance(ctx).getName2ByCode(item.getCatalogCode());
        viewHolder.tvCatalogName.setText(catalogName);
        
        String descr = item.getDescr();
        // A null or empty description still sets empty text rather than leaving the view alone,
        // which would let a recycled row keep the last course's description.
        if(descr!= null && !descr.equals(""))
        	viewHolder.tvDescr.setText(descr);
        else{
        	viewHolder.tvDescr.setText("");
        }
        // Each count line is a localized label with the raw number appended, so twelve videos show
        // the video-count label followed by 12.
        viewHolder.tvVideoCount.setText(ctx.getResources().getString(R.string.label_school_video_count) + item.getVideoCount());
        viewHolder.tvExerciseCount.setText(ctx.getResources().getString(R.string.label_exercise_count) + item.getExerciseCount());
        viewHolder.tvSubscribeCount.setText(ctx.getResources().getString(R.string.label_subscribe_count) + item.getSubscribeCount());
        viewHolder.tvAuthor.setText(ctx.getResources().getString(R.string.label_author) + item.getAuthor());

        String price = FormatUtils.moneyFormatWithSymbol(item.getPrice());
        viewHolder.tvPrice.setText(ctx.getResources().getString(R.string.label_price) + price);
        
        // 课程状态更新
        if(item.getStatus() == 2){
        	// Status 2 (on sale) shows the sale date, formatted as yy-MM-dd.
        	String sDate = FormatUtils.timestampToString(item.getSaleTimestamp(), "yy-MM-dd");
        	viewHolder.tvStatus.setText(ctx.getResources().getString(R.string.label_on_date) + sDate);
        }else if(item.getStatus() == 0){
        	// Any status other than 2 or 0 falls through to the ready text below.
        	viewHolder.tvStatus.setText(ctx.getResources().getString(R.string.info_course_status_off));
        }else{
        	viewHolder.tvStatus.setText(ctx.getResources().getString(R.string.info_course_status_ready));
        }
        
   
        // These options are rebuilt on every bind; the face image is cached in memory only, drawn
        // with 5-pixel rounded corners and decoded as RGB_565, two bytes per pixel instead of
        // four.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_course_face_small) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_course_face_small) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片	
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片
				.bitmapConfig(Bitmap.Config.RGB_565) // 图片压缩质量
				.build(); // 创建配置过得DisplayImageOption对象
		
		// Relies on the static loader held by TabsActivity, so that loader must be initialised
		// before this list binds; a null thumbnail URL shows the small default face set above.
		TabsActivity.imageLoader.displayImage(item.getFaceThumbUrl(), viewHolder.ivFace, options);

        return convertView;
    }


    /**
     * Caches a row's child views so they are looked up once per inflated row rather than on every
     * bind.
     */
    public static class ViewHolder {

        public TextView tvCourseName, tvCatalogName, tvDescr,tvPrice, tvStatus;
        public ImageView ivFace;
        public Button btnFreeProbation;
        public TextView tvVideoCount, tvExerciseCount, tvSubscribeCount, tvAuthor;
    }
    
}

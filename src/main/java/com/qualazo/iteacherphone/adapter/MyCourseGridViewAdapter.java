/*
 * Binds a list of CourseItem objects to grid cells. Position 0 shows an add-new tile, and every
 * later position shows a course's name, catalog name, author, creation date, status and cover
 * thumbnail. Cells are inflated once and reused through a ViewHolder stored as the view's tag.
 * Each bind refreshes the remove button's tag with the current position, so the single click
 * listener made at inflation reports the row the cell now shows. changeSelection and getView both
 * set the remove button from the item's checked flag, so that flag on the shared list decides the
 * button's state across recycling.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.course.CoursesManagerActivity;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.course.CourseItem;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class MyCourseGridViewAdapter extends BaseAdapter{

	private static final String TAG = MyCourseGridViewAdapter.class.getSimpleName();
    /**
     * Held by reference: refreshData swaps it, and the remove button's click handler reaches rows
     * by position in whatever list is current.
     */
    private List<CourseItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	BaseApplication myApp;

	public MyCourseGridViewAdapter(Context context, List<CourseItem> coll){
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.myApp = BaseApplication.getInstance();
	}

	public void refreshData(List<CourseItem> coll){
		// Replaces the backing list and asks the grid to rebind its visible cells.
		this.coll = coll;
		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */

	public int getCount(){
		return coll.size();
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */

	public Object getItem(int position){
		return coll.get(position);
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	
	public long getItemId(int position){
		return position;
	}

	public int getViewTypeCount(){
		return 2;
	}

	/**
	 * Toggles the item's checked flag and the remove button together. v must be a cell produced by
	 * getView, since its tag is cast to ViewHolder.
	 */
	public void changeSelection(View v, int position) {
		if(coll.get(position).getChecked()) {
			coll.get(position).setChecked(false);
			((ViewHolder) v.getTag()).ibRemove.setVisibility(View.GONE);
		}
		else {
			coll.get(position).setChecked(true);
			((ViewHolder) v.getTag()).ibRemove.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View,android.view.ViewGroup)
	 */
	
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder viewHolder;
		CourseItem item = coll.get(position);
		
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.my_course_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.tvCourseName = convertView.findViewById(R.id.tvCourseName);
			viewHolder.tvCatalogName = convertView.findViewById(R.id.tvCatalogName);
			viewHolder.tvAuthor = convertView.findViewById(R.id.tvAuthor);
			viewHolder.tvCreateDate = convertView.findViewById(R.id.tvCreateDate);
			viewHolder.tvStatus = convertView.findViewById(R.id.tvStatus);
			viewHolder.ivFace = convertView.findViewById(R.id.ivFace);
			viewHolder.vItem = convertView.findViewById(R.id.vItem);
			viewHolder.vAddNew = convertView.findViewById(R.id.vAddNew);
			viewHolder.ibRemove = convertView.findViewById(R.id.ibRemove);
			viewHolder.ibRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The activity is resolved from the adapter's context at click time. The
					// delete is forwarded only when that context is a CoursesManagerActivity;
					// otherwise the click does nothing.
					Activity activity = (Activity) ctx;
					if (activity instanceof CoursesManagerActivity)
					{
						CoursesManagerActivity act = (CoursesManagerActivity) ctx;
						// Reads the position stored on the button by the latest bind, not the one
						// current at inflation.
						int p = (Integer) v.getTag();
						act.onClickDeleteCourse(p);
					}
				}
			});
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind because a recycled cell may now show a different position than the one
		// it was inflated for.
		viewHolder.ibRemove.setTag(position);
		// Position 0 is reserved for the add-new tile, so the list's first element is never shown
		// as a course.
		if (position>0)
		{	
			viewHolder.vItem.setVisibility(View.VISIBLE);
			viewHolder.vAddNew.setVisibility(View.GONE);
			viewHolder.tvCourseName.setText(item.getCourseInfo().getName());
			String catalogName = CatalogManager.getInstance(ctx).getName2ByCode(item.getCourseInfo().getCatalogCode());
			viewHolder.tvCatalogName.setText(catalogName);
			viewHolder.tvAuthor.setText(ctx.getResources().getString(R.string.label_author)+item.getCourseInfo().getAuthor());
			String createDate = FormatUtils.timestampToString(item.getCourseInfo().getCreateTimestamp(), "yyyy-MM-dd");
			viewHolder.tvCreateDate.setText("创建日期："+createDate);
			String status = "状态：";
			// Codes 0 through 3 each append a fixed label to the prefix. Any other code leaves
			// only the prefix.
			switch (item.getCourseInfo().getStatus())
			{
			case 0:
				status += "未上架";
				break;
			case 1:
				status += "申请上架中";
				break;
			case 2:
				status += "已上架";
				break;
			case 3:
				status += "审核未通过";
				break;
			}
			viewHolder.tvStatus.setText(status);
			// Restores the remove button from the checked flag, so a reused cell does not carry
			// over the previous row's state.
			if (item.getChecked()) {
				viewHolder.ibRemove.setVisibility(View.VISIBLE);
			}	
			else
				viewHolder.ibRemove.setVisibility(View.GONE);
			// Shows a stub image while loading and for an empty URL, and an error drawable on
			// failure. Caches in memory only, rounds corners with radius 5 and uses the lighter
			// RGB_565 pixel format.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showStubImage(R.drawable.default_course_face_small)
													.showImageForEmptyUri(R.drawable.default_course_face_small)
													.showImageOnFail(R.drawable.ic_error)
													.cacheInMemory(true)
													.cacheOnDisc(false)
													.displayer(new RoundedBitmapDisplayer(5))
													.bitmapConfig(Bitmap.Config.RGB_565)
													.build();
												
			TabsActivity.imageLoader.displayImage(item.getCourseInfo().getFaceThumbUrl(), viewHolder.ivFace, options);
		}	
		else
		{
			// INVISIBLE keeps vItem's layout space, unlike GONE. The texts and remove button of a
			// reused cell are left as they were.
			viewHolder.vItem.setVisibility(View.INVISIBLE);
			viewHolder.vAddNew.setVisibility(View.VISIBLE);
		}	
		
		return convertView;
	}	
	
	/**
	 * Cached child views of one cell, found once at inflation and kept as the cell's tag.
	 */
	public static class ViewHolder {
        public TextView tvCourseName;
        public ImageView ivFace;
        public TextView tvCatalogName;
        public TextView tvAuthor;
        public TextView tvCreateDate;
        public TextView tvStatus;
        public ImageButton ibRemove;
        public View vItem;
        public View vAddNew;
    }
}

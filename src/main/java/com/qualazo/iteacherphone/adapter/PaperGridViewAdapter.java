/*
 * Binds PaperItem records to grid cells showing each paper's title and exercise count on a colored
 * background. A cell's remove icon is shown when its item is checked. changeSelection flips that
 * flag and the icon together, and getView restores the icon from the flag. Taps on the title or
 * remove icon are passed by position to PaperManagerActivity when it is the hosting context.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.PaperManagerActivity;
import com.qualazo.iteacherphone.model.bean.course.PaperItem;

import java.util.List;

public class PaperGridViewAdapter extends BaseAdapter {
	private static final String TAG = PaperGridViewAdapter.class.getSimpleName();
	private List<PaperItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	
	/**
	 * Six ARGB background colors; one is picked at random for each inflated cell.
	 */
	private static final int[] colorArray = {
		0xff3399cc,
		0xff880000,
		0xff0000ff,
		0xff008888,
		0xff008800,
		0xff880088
	};
	
	public static class ViewHolder {
		public ImageView ivRemove;
		public TextView tvTitle;
		public TextView tvExerciseCount;
		public View vContent;
	}

	public PaperGridViewAdapter(Context context,List<PaperItem> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}
	
	public void refreshData(List<PaperItem> coll) {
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

	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Flips the item's checked flag and shows or hides the remove icon on v right away; v must be
	 * a cell from getView, since its tag is read as a ViewHolder.
	 */
	public void changeSelection(View v, int position) {
		if (coll.get(position).getChecked()){
			coll.get(position).setChecked(false);
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			viewHolder.ivRemove.setVisibility(View.GONE);
		} else {
			coll.get(position).setChecked(true);
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			viewHolder.ivRemove.setVisibility(View.VISIBLE);
		}
	}
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		PaperItem paperItem = coll.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.paper_item, null);

			viewHolder = new ViewHolder();
			viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle);
			viewHolder.tvExerciseCount = convertView.findViewById(R.id.tvExerciseCount);
			viewHolder.ivRemove = convertView.findViewById(R.id.ivRemove);
			viewHolder.vContent = convertView.findViewById(R.id.vContent);

			viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ctx must be an Activity, or this cast throws; only PaperManagerActivity acts
					// on the tap.
					Activity activity = (Activity)ctx;
					if (activity instanceof PaperManagerActivity){
						PaperManagerActivity act = (PaperManagerActivity)ctx;
						int position = (Integer)v.getTag();
						act.onItemRenameClick(position);
					}
				}
			});
			
			viewHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Activity activity = (Activity)ctx;
					if (activity instanceof PaperManagerActivity){
						PaperManagerActivity act = (PaperManagerActivity)ctx;
						int position = (Integer)v.getTag();
						act.onItemRemoveClick(position);
					}
				}
			});
			
			// Picked only when a cell is inflated, so a recycled cell keeps its color whichever
			// paper it later shows.
			int colorIndex = (int)(Math.random() * colorArray.length);
			viewHolder.vContent.setBackgroundColor(colorArray[colorIndex]);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both listeners read the position from these tags, so they must be refreshed on every
		// bind of a recycled cell.
		viewHolder.tvTitle.setTag(position);
		viewHolder.ivRemove.setTag(position);
		
		viewHolder.tvTitle.setTextColor(0xffffffff);
		// setFlags replaces all paint flags, so anti-aliasing has to be turned back on afterwards.
		viewHolder.tvTitle.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		viewHolder.tvTitle.getPaint().setAntiAlias(true);
		viewHolder.tvTitle.setText(paperItem.getPaperInfo().getTitle());
		
		int count = paperItem.getPaperInfo().getExerciseCount();
		viewHolder.tvExerciseCount.setText("习题数量：" + String.valueOf(count));
		
		// Re-applied on each bind so a recycled cell shows the remove icon only for checked items.
		if (paperItem.getChecked()){
			viewHolder.ivRemove.setVisibility(View.VISIBLE);
		}else{
			viewHolder.ivRemove.setVisibility(View.GONE);
		}
		

		return convertView;

	}
	
}

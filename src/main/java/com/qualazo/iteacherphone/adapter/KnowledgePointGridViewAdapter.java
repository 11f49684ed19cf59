/*
 * Supplies grid cells for a list of knowledge-point items. Each cell shows the point's name, its
 * catalog name looked up through CatalogManager, its video and exercise counts, and the sizes of
 * its dependence and extend lists. Each item's checked flag decides whether the cell's remove icon
 * is visible. changeSelection flips that flag and the icon together. A tap on the icon sends the
 * cell's position back to the hosting activity. The adapter keeps the caller's list by reference,
 * so positions it reports index that same list.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.CreateKnowledgePointActivity;
import com.qualazo.iteacherphone.course.KnowledgePointManagerActivity;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointItem;

import java.util.List;

public class KnowledgePointGridViewAdapter extends BaseAdapter {

	private static final String TAG = KnowledgePointGridViewAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	private Context ctx;
	private List<KnowledgePointItem> coll;
	/**
	 * Nine opaque colours; getView picks one at random as the background of each newly inflated
	 * cell.
	 */
	private static final int [] colorArray = {
		0xff3399cc, 0xff33cc99, 0xff9933cc,
		0xff99cc33, 0xffcc3399, 0xffcc9933,
		0xffff0000, 0xff00ff00, 0xff0000ff
	};
	
	/**
	 * The list is kept, not copied. The context must be an Activity, because the remove listener
	 * casts it to one.
	 */
	public KnowledgePointGridViewAdapter(Context context, List<KnowledgePointItem> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Swaps in a new list and asks the grid to rebind every visible cell from it.
	 */
	public void refreshData(List<KnowledgePointItem> coll) {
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
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Keeps model and view in step. It flips the item's checked flag, then shows or hides the icon
	 * on the given cell, whose tag must be the ViewHolder set in getView. A later rebind in
	 * getView reads the same flag and so shows the same state.
	 */
	public void changeSelection(View content,int index) {
		if(coll.get(index).getChecked()) {
			coll.get(index).setChecked(false);
			ViewHolder vh = (ViewHolder)content.getTag();
			vh.ivRemove.setVisibility(View.GONE);
		} else {
			coll.get(index).setChecked(true);
			ViewHolder vh = (ViewHolder)content.getTag();
			vh.ivRemove.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		KnowledgePointItem item = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.knowledge_point_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = convertView.findViewById(R.id.tvName);
			viewHolder.tvCatalog = convertView.findViewById(R.id.tvCatalog);
			viewHolder.tvVideoCount = convertView.findViewById(R.id.tvVideoCount);
			viewHolder.tvExerciseCount = convertView.findViewById(R.id.tvExerciseCount);
			viewHolder.tvDependenceCount = convertView.findViewById(R.id.tvDependenceCount);
			viewHolder.tvExtendCount = convertView.findViewById(R.id.tvExtendCount);
			viewHolder.ivRemove = convertView.findViewById(R.id.ivRemove);
			viewHolder.vContent = convertView.findViewById(R.id.vContent);
			// The listener is attached once per inflated cell. It reads the position from the
			// icon's tag at click time, so a reused cell reports its current row.
			viewHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	Activity activity = (Activity)ctx;
		    		// Only these two activity types receive the click; any other Activity ignores
		    		// it.
		    		if(activity instanceof KnowledgePointManagerActivity) {
		    			KnowledgePointManagerActivity act = (KnowledgePointManagerActivity)ctx;
						int p = (Integer) v.getTag();
						act.onItemRemoveClick(p);
		    		} else if(activity instanceof CreateKnowledgePointActivity) {
		    			CreateKnowledgePointActivity act = (CreateKnowledgePointActivity)ctx;
						int p = (Integer) v.getTag();
						act.onItemRemoveClick(p);
		    		}
				}
            });
			// Math.random() is in [0,1), so k is 0 to 8. For example, 0.95 * 9 = 8.55 truncates to
			// 8. A reused cell keeps the colour chosen when it was first inflated.
			int k = (int)(Math.random()*9);
			viewHolder.vContent.setBackgroundColor(colorArray[k]);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Re-tagged on every bind because the same cell may now show a different row.
		viewHolder.ivRemove.setTag(position);
		
		viewHolder.tvName.setText(item.getKnowledgePointInfo().getName());
		viewHolder.tvVideoCount.setText("微课："+String.valueOf(item.getKnowledgePointInfo().getVideoCount()));
		viewHolder.tvExerciseCount.setText("习题："+String.valueOf(item.getKnowledgePointInfo().getExerciseCount()));
		viewHolder.tvDependenceCount.setText("上游："+String.valueOf(item.getKnowledgePointInfo().getDependenceList().size())+"个");
		viewHolder.tvExtendCount.setText("下游："+String.valueOf(item.getKnowledgePointInfo().getExtendList().size())+"个");
		
		// Both branches are needed; a reused cell may still show the icon state of the item it
		// held before.
		if(item.getChecked()) {
			viewHolder.ivRemove.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivRemove.setVisibility(View.GONE);
		}
		// The item's catalog code is turned into a display name by CatalogManager.
		String catalogName = CatalogManager.getInstance(ctx).getName2ByCode(item.getKnowledgePointInfo().getCatalogCode());
		viewHolder.tvCatalog.setText(catalogName);

		return convertView;
	}

	public static class ViewHolder {
		public TextView tvName;
		public TextView tvCatalog;
		public TextView tvVideoCount;
		public TextView tvExerciseCount;
		public TextView tvDependenceCount;
		public TextView tvExtendCount;
		public View vContent;
		public ImageView ivRemove;
	}
}

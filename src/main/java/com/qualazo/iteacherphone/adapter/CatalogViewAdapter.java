/*
 * Adapts CatalogInfo entries to rows of the topic_item layout, writing each entry's name into the
 * tvTopic view. Rows are recycled through a private ViewHolder kept in the view tag, and
 * refreshData swaps the held list and then notifies the attached view to rebind.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import java.util.List;

public class CatalogViewAdapter extends BaseAdapter {

	private static final String TAG = CatalogViewAdapter.class.getSimpleName();
	private Context ctx;
	private LayoutInflater mInflater;
	private List<CatalogInfo> coll;

	public CatalogViewAdapter(Context context, List<CatalogInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<CatalogInfo> coll) {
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
	 * Ids equal positions, so an id identifies a row slot rather than a catalog entry and shifts
	 * when refreshData supplies a different list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogInfo item = coll.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.topic_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTopic = convertView
					.findViewById(R.id.tvTopic);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String topic = item.getName();
		viewHolder.tvTopic.setText(topic);
		return convertView;
	}

	/**
	 * Private here, unlike the holders of the other adapters in this package, so only this adapter
	 * can create or read it.
	 */
	private static class ViewHolder {
		public TextView tvTopic;
	}
}

/*
 * Shows a list of topic names, one TextView per row, setting each row's text from
 * TopicInfo.getName. Rows are inflated only when no recycled view is given, and the TextView is
 * cached in a ViewHolder stored in the row's tag.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.TopicInfo;

import java.util.List;

public class TopicViewAdapter extends BaseAdapter {

	private static final String TAG = TopicViewAdapter.class.getSimpleName();

	private LayoutInflater mInflater;
	private List<TopicInfo> coll;
	private Context ctx;

	public TopicViewAdapter(Context context, List<TopicInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the backing list and notifies observers so visible rows rebind to the new topics.
	 */
	public void refreshData(List<TopicInfo> coll) {
		this.coll = coll;
		this.notifyDataSetChanged();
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		TopicInfo item = coll.get(position);
		// A null convertView means inflate a new row; otherwise reuse the holder from its tag and
		// only reset the text.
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

	private static class ViewHolder {
		public TextView tvTopic;
	}

}

/*
 * Grid adapter listing SubjectInfo items with their name and knowledge-point count, using the
 * subject cell layout with the remove icon hidden. It holds the caller's list by reference and
 * handles no taps.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

import java.util.List;

/**
 * 可选的专题：名称和知识点数量，用 SubjectGridViewAdapter 的格子（subject_item），不显示删除图标。
 * 点击由界面处理。
 */
public class SubjectPickGridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<SubjectInfo> coll;

	public SubjectPickGridViewAdapter(Context context, List<SubjectInfo> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.subject_item, null);
			// Hidden once at inflation; recycled cells come from this adapter, so the icon stays
			// hidden on reuse.
			convertView.findViewById(R.id.ivRemove).setVisibility(View.GONE);
		}
		// The count shown is the size of the item's knowledge point list; for example, three
		// points display "知识点数量：3".
		SubjectInfo item = coll.get(position);
		((TextView) convertView.findViewById(R.id.tvName)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.tvPointCount))
				.setText("知识点数量：" + String.valueOf(item.getKnowledgePointList().size()));
		return convertView;
	}
}

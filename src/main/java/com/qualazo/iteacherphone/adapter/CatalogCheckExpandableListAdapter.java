package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;

import com.qualazo.iteacherphone.model.bean.CatalogItem;

import java.util.List;
import java.util.Map;

/**
 * 可勾选的两级类目：每组是一个一级类目，子项是它的二级类目，点一下勾上或取消（CatalogItem.checked），
 * 界面从同一批 CatalogItem 读回勾选结果。
 */
public class CatalogCheckExpandableListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private List<CatalogItem> parentList;
	private Map<String, List<CatalogItem>> childMap;

	public CatalogCheckExpandableListAdapter(Context context, List<CatalogItem> parentList,
			Map<String, List<CatalogItem>> childMap) {
		this.parentList = parentList;
		this.childMap = childMap;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return parentList.size();
	}

	public int getChildrenCount(int groupPosition) {
		return childMap.get(parentList.get(groupPosition).getCode()).size();
	}

	public Object getGroup(int groupPosition) {
		return parentList.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childMap.get(parentList.get(groupPosition).getCode()).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return CatalogExpandableListAdapter.groupView(mInflater, parentList.get(groupPosition).getName(),
				convertView, parent);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CatalogItem item = (CatalogItem) v.getTag();
					item.setChecked(!item.getChecked());
					((CheckedTextView) v).setChecked(item.getChecked());
				}
			});
		}
		CatalogItem item = (CatalogItem) getChild(groupPosition, childPosition);
		// 行被复用时，点击改的是行上现在显示的那一项
		convertView.setTag(item);
		((CheckedTextView) convertView).setText(item.getName());
		((CheckedTextView) convertView).setChecked(item.getChecked());
		return convertView;
	}
}

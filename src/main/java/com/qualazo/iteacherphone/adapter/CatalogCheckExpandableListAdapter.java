/*
 * Checkable list of catalog categories: groups are first-level items, each child row is one
 * second-level item, and tapping a row flips that item's checked flag. The screen reads the
 * selection back from the same CatalogItem objects it passed in.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.qualazo.iteacherphone.model.bean.CatalogItem;

import java.util.List;
import java.util.Map;

/**
 * 可勾选的两级类目：每组是一个一级类目，子项是它的二级类目，点一下勾上或取消（CatalogItem.checked），
 * 界面从同一批 CatalogItem 读回勾选结果。
 */
public class CatalogCheckExpandableListAdapter extends TwoLevelListAdapter<CatalogItem, CatalogItem> {

	public CatalogCheckExpandableListAdapter(Context context, List<CatalogItem> parentList,
			Map<String, List<CatalogItem>> childMap) {
		super(context, parentList, childMap);
	}

	protected String key(CatalogItem group) {
		return group.getCode();
	}

	protected String name(CatalogItem group) {
		return group.getName();
	}

	/**
	 * One row per second-level item, unlike the grid-based adapters, which report a single row per
	 * group.
	 */
	public int getChildrenCount(int groupPosition) {
		return children(groupPosition).size();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children(groupPosition).get(childPosition);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			// Attached only once, when the row is inflated. It updates both the model flag and the
			// check mark, and getChildView re-reads the flag, so the state survives scrolling.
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

/*
 * Two-level catalog list whose expanded group shows all of its second-level categories in a single
 * grid row. A tap on a grid cell is passed to a method that is looked up by name on the host
 * context.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 两级类目：每组是一个一级类目，展开后是一行二级类目的网格（CatalogGridViewAdapter）。
 * 点中二级类目时调用宿主界面的 onCatalogCodeSelected 或 setSelectedCatalogCode：
 * 参数是 String 的传类目代码，否则传 CatalogInfo。
 */
public class CatalogExpandableListAdapter extends TwoLevelListAdapter<CatalogInfo, CatalogInfo>
		implements AdapterView.OnItemClickListener {

	public CatalogExpandableListAdapter(Context context, List<CatalogInfo> parentList,
			Map<String, List<CatalogInfo>> childMap) {
		super(context, parentList, childMap);
	}

	protected String key(CatalogInfo group) {
		return group.getCode();
	}

	protected String name(CatalogInfo group) {
		return group.getName();
	}

	/** 每组只有一行：整组二级类目的网格。 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children(groupPosition);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// convertView is not used; each call builds a fresh grid over the group's current child
		// list.
		return childGrid(new CatalogGridViewAdapter(ctx, children(groupPosition)), this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CatalogInfo catalog = (CatalogInfo) parent.getItemAtPosition(position);
		// If the host has neither method, the tap is ignored.
		Method m = hostMethod("onCatalogCodeSelected", "setSelectedCatalogCode");
		if (m != null) {
			// The argument follows the found method's parameter type: a host with
			// setSelectedCatalogCode(String) receives the code, while a host with
			// onCatalogCodeSelected(CatalogInfo) receives the whole item.
			invoke(m, m.getParameterTypes()[0] == String.class ? catalog.getCode() : catalog);
		}
	}
}

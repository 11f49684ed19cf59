package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 两级类目：每组是一个一级类目，展开后是一行二级类目的网格（CatalogGridViewAdapter）。
 * 点中二级类目时调用宿主界面的 onCatalogCodeSelected 或 setSelectedCatalogCode，
 * 参数是 String 的传类目代码，否则传 CatalogInfo（同 android:onClick，按名字找方法）。
 */
public class CatalogExpandableListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener {

	private Context ctx;
	private LayoutInflater mInflater;
	private List<CatalogInfo> parentList;
	private Map<String, List<CatalogInfo>> childMap;

	public CatalogExpandableListAdapter(Context context, List<CatalogInfo> parentList,
			Map<String, List<CatalogInfo>> childMap) {
		this.ctx = context;
		this.parentList = parentList;
		this.childMap = childMap;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return parentList.size();
	}

	/** 每组只有一行：整组二级类目的网格。 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return parentList.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childMap.get(parentList.get(groupPosition).getCode());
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
		return groupView(mInflater, parentList.get(groupPosition).getName(), convertView, parent);
	}

	@SuppressWarnings("unchecked")
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		List<CatalogInfo> list = (List<CatalogInfo>) getChild(groupPosition, childPosition);
		if (convertView == null) {
			return childGrid(ctx, new CatalogGridViewAdapter(ctx, list), this);
		}
		((CatalogGridViewAdapter) ((GridView) convertView).getAdapter()).refreshData(list);
		return convertView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CatalogInfo catalog = (CatalogInfo) parent.getItemAtPosition(position);
		Method m = hostMethod(ctx, "onCatalogCodeSelected", "setSelectedCatalogCode");
		if (m != null) {
			invoke(ctx, m, m.getParameterTypes()[0] == String.class ? catalog.getCode() : catalog);
		}
	}

	/** 组标题：系统的展开列表行，显示名称。 */
	static View groupView(LayoutInflater inflater, String name, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView).setText(name);
		return convertView;
	}

	/** 放在列表行里的网格：按全部单元格的高度量出自己，不在行内滚动。 */
	static GridView childGrid(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		GridView grid = new GridView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
			}
		};
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(listener);
		return grid;
	}

	/** 宿主界面上以 names 之一为名、只有一个参数的公开方法，没有时为 null。 */
	static Method hostMethod(Object host, String... names) {
		for (Method m : host.getClass().getMethods()) {
			if (m.getParameterTypes().length == 1 && Arrays.asList(names).contains(m.getName())) {
				return m;
			}
		}
		return null;
	}

	/** 调用宿主界面的回调；回调里的异常照样抛出。 */
	static void invoke(Object host, Method m, Object arg) {
		try {
			m.invoke(host, arg);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}

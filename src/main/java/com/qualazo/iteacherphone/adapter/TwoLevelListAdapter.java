/*
 * Base class for the expandable list adapters: groups come from parentList, and each group's
 * children are the childMap entry stored under key(group). Subclasses supply key and name and
 * decide how children are shown. childGrid, hostMethod and invoke let them show children as a grid
 * and pass taps to a method on the host context, found by name.
 */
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 两级列表的共同部分：组是 parentList，组的子项是 childMap 里以 key(组) 为键的列表；
 * 组标题用系统的展开列表行，显示 name(组)。
 */
abstract class TwoLevelListAdapter<G, C> extends BaseExpandableListAdapter {

	protected Context ctx;
	protected LayoutInflater mInflater;
	private List<G> parentList;
	private Map<String, List<C>> childMap;

	TwoLevelListAdapter(Context context, List<G> parentList, Map<String, List<C>> childMap) {
		this.ctx = context;
		this.parentList = parentList;
		this.childMap = childMap;
		this.mInflater = LayoutInflater.from(context);
	}

	protected abstract String key(G group);

	protected abstract String name(G group);

	protected List<C> children(int groupPosition) {
		// Returns null when the map has no entry for the group's key.
		return childMap.get(key(parentList.get(groupPosition)));
	}

	public int getGroupCount() {
		return parentList.size();
	}

	public Object getGroup(int groupPosition) {
		return parentList.get(groupPosition);
	}

	public long getGroupId(int groupPosition) {
		// Positions serve as ids, which matches hasStableIds returning false.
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
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView).setText(name(parentList.get(groupPosition)));
		return convertView;
	}

	/** 放在列表行里的网格：按全部单元格的高度量出自己，不在行内滚动。 */
	protected GridView childGrid(BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		GridView grid = new GridView(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// AT_MOST with a very large size makes the grid report the height of all its rows
				// rather than one row's worth inside a list row. The shift keeps the size within
				// the bits MeasureSpec leaves for size beside its two mode bits.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
			}
		};
		// Three columns, so for example seven cities fill three rows.
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(listener);
		return grid;
	}

	/** 宿主界面上以 names 之一为名、只有一个参数的公开方法（同 android:onClick，按名字找），没有时为 null。 */
	protected Method hostMethod(String... names) {
		// getMethods covers public methods, inherited ones included, in no set order, so when
		// several names match, which one is returned is not fixed.
		for (Method m : ctx.getClass().getMethods()) {
			if (m.getParameterTypes().length == 1 && Arrays.asList(names).contains(m.getName())) {
				return m;
			}
		}
		return null;
	}

	/** 调用宿主界面的回调；回调里的异常照样抛出。 */
	protected void invoke(Method m, Object arg) {
		try {
			m.invoke(ctx, arg);
		} catch (InvocationTargetException e) {
			// Rethrows the callback's own exception, wrapped, rather than the reflection wrapper.
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}

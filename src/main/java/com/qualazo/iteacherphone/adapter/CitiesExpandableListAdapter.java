package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;

import com.qualazo.iteacherphone.model.bean.City;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 省份和城市：每组是一个省，展开后是一行该省城市的网格（CityGridViewAdapter）。
 * 点中城市时调用宿主界面的 onCitySelected(City)（按名字找方法，同 CatalogExpandableListAdapter）。
 */
public class CitiesExpandableListAdapter extends BaseExpandableListAdapter implements AdapterView.OnItemClickListener {

	private Context ctx;
	private LayoutInflater mInflater;
	private List<String> provinceList;
	private Map<String, List<City>> cityMap;

	public CitiesExpandableListAdapter(Context context, List<String> provinceList, Map<String, List<City>> cityMap) {
		this.ctx = context;
		this.provinceList = provinceList;
		this.cityMap = cityMap;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getGroupCount() {
		return provinceList.size();
	}

	/** 每组只有一行：全省城市的网格。 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return provinceList.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return cityMap.get(provinceList.get(groupPosition));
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
		return CatalogExpandableListAdapter.groupView(mInflater, provinceList.get(groupPosition), convertView, parent);
	}

	@SuppressWarnings("unchecked")
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		List<City> list = (List<City>) getChild(groupPosition, childPosition);
		if (convertView == null) {
			return CatalogExpandableListAdapter.childGrid(ctx, new CityGridViewAdapter(ctx, list), this);
		}
		((CityGridViewAdapter) ((GridView) convertView).getAdapter()).refreshData(list);
		return convertView;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Method m = CatalogExpandableListAdapter.hostMethod(ctx, "onCitySelected");
		if (m != null) {
			CatalogExpandableListAdapter.invoke(ctx, m, parent.getItemAtPosition(position));
		}
	}
}

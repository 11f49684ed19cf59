/*
 * Province and city picker: groups are province names, each used both as the title and as the key
 * into the city map, and an expanded province shows all its cities in one grid row. A tap on a
 * city calls the host's one-argument onCitySelected method with that City.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.qualazo.iteacherphone.model.bean.City;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 省份和城市：每组是一个省，展开后是一行该省城市的网格（CityGridViewAdapter）。
 * 点中城市时调用宿主界面的 onCitySelected(City)。
 */
public class CitiesExpandableListAdapter extends TwoLevelListAdapter<String, City>
		implements AdapterView.OnItemClickListener {

	public CitiesExpandableListAdapter(Context context, List<String> provinceList, Map<String, List<City>> cityMap) {
		super(context, provinceList, cityMap);
	}

	protected String key(String province) {
		return province;
	}

	protected String name(String province) {
		return province;
	}

	/** 每组只有一行：全省城市的网格。 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children(groupPosition);
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// As in the catalog list, a new grid is built on each call, and convertView is not used.
		return childGrid(new CityGridViewAdapter(ctx, children(groupPosition)), this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// If the host has no such method, the tap is ignored.
		Method m = hostMethod("onCitySelected");
		if (m != null) {
			invoke(m, parent.getItemAtPosition(position));
		}
	}
}

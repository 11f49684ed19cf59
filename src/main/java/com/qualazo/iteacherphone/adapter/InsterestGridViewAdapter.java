/*
 * Shows each CatalogItem's name in one grid cell. It reads straight from the caller's list
 * reference on every call, so changes appear once notifyDataSetChanged is called.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.CatalogItem;

import java.util.List;

/**
 * 关注的类目，每格一个名称。与 CatalogGridViewAdapter 同一个格子（catalog_item_level2），只是数据为 CatalogItem。
 * 列表由界面持有并改动，改完调 notifyDataSetChanged。
 */
public class InsterestGridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<CatalogItem> coll;

	public InsterestGridViewAdapter(Context context, List<CatalogItem> coll) {
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	/**
	 * The position is the id, so ids shift when items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell only needs its text reset.
		if (convertView == null) {
			// Inflated without a parent, so the layout's root layout parameters are not applied
			// and the grid supplies its own.
			convertView = mInflater.inflate(R.layout.catalog_item_level2, null);
		}
		((TextView) convertView.findViewById(R.id.tvCatalogName)).setText(coll.get(position).getName());
		return convertView;
	}
}

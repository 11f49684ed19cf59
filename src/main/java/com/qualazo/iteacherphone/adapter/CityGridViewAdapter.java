/*
 * Adapts a list of City objects to grid cells that show the city name, reusing catalog_item_level2
 * and its tvCatalogName view, so city and catalog grids share one cell layout. A ViewHolder in the
 * cell tag keeps the found view across recycling, and refreshData replaces the list and asks the
 * grid to redraw.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.City;

import java.util.List;

public class CityGridViewAdapter extends BaseAdapter {

	private static final String TAG = CityGridViewAdapter.class
			.getSimpleName();
	private Context ctx;
	private LayoutInflater mInflater;
	private List<City> coll;

	public CityGridViewAdapter(Context context, List<City> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<City> coll) {
		this.coll = coll;
		notifyDataSetChanged();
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
		City item = coll.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			// With a null parent the root's layout attributes are not applied at inflation, and
			// the grid gives the cell default layout parameters when it adds it.
			convertView = mInflater.inflate(R.layout.catalog_item_level2,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tvCatalogName = convertView
					.findViewById(R.id.tvCatalogName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvCatalogName.setText(item.getName());
		return convertView;
	}

	public static class ViewHolder {
		public TextView tvCatalogName;
	}
}

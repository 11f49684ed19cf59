/*
 * Binds a list of UserInfo records to grid cells showing nickname, description and a rounded head
 * image. getView recycles cells through a ViewHolder kept in the view tag, so view lookups happen
 * only when a cell is inflated. refreshData swaps in a new list reference and asks the grid to
 * redraw.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class AuthorGridViewAdapter extends BaseAdapter {

	private static final String TAG = AuthorGridViewAdapter.class
			.getSimpleName();
	private Context ctx;
	private LayoutInflater mInflater;
	private List<UserInfo> coll;
	private BaseApplication myApp;

	public AuthorGridViewAdapter(Context context, List<UserInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.myApp = BaseApplication.getInstance();
	}

	/**
	 * Replaces the list reference rather than copying it; notifyDataSetChanged makes the grid call
	 * getCount and getView again for the new contents.
	 */
	public void refreshData(List<UserInfo> coll) {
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
		UserInfo item = coll.get(position);
		ViewHolder viewHolder;
		// A null convertView means no recycled cell is offered, so one is inflated with a null
		// parent and its subviews are looked up once and cached in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.author_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvNickname = convertView
					.findViewById(R.id.tvNickname);
			viewHolder.ivHead = convertView
					.findViewById(R.id.ivHead);
			viewHolder.tvDescr = convertView
					.findViewById(R.id.tvDescr);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvNickname.setText(item.getNickname());
		String cityName = item.getCity();
		String descr = item.getDescr();
		// Null and empty both clear the text explicitly, so a recycled cell never keeps the
		// description of the user it showed before.
		if (descr == null || descr.equals("")) {
			viewHolder.tvDescr.setText("");
		} else {
			viewHolder.tvDescr.setText(descr);
		}
		// Shows the default head while loading or when the URL is empty and an error icon on
		// failure; caches only in memory, rounds corners with radius 5 and decodes as RGB_565, two
		// bytes per pixel instead of four.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_group_head)
				.showImageForEmptyUri(R.drawable.default_group_head)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		TabsActivity.imageLoader.displayImage(item.getHead(), viewHolder.ivHead,
				options);
		return convertView;
	}

	public static class ViewHolder {
		public TextView tvNickname;
		public TextView tvDescr;

		public CircularImage ivHead;
	}
}

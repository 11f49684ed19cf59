/*
 * Binds a list of UserInfo records to list rows, one user_info_item layout per row. The adapter
 * keeps the caller's list by reference; getCount, getItem and getView read it directly, so it must
 * not be null, and refreshData swaps it and asks the view to redraw. getView reuses recycled rows
 * through a ViewHolder stored as the row's tag. It then fills the nickname, city, description,
 * three labelled counters and a rounded avatar that the shared image loader in TabsActivity
 * fetches in the background.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class UserListViewAdapter extends BaseAdapter {
	private static final String TAG = UserListViewAdapter.class.getSimpleName();
	private List<UserInfo> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	BaseApplication myApp;

	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups; one instance
	 * is attached to each newly inflated row with setTag.
	 */
	public static class ViewHolder {
		public TextView tvNickname;
		public TextView tvDescr;
		public ImageView ivHead;
		public TextView tvCityName;
		public TextView tvVideoCount;
		public TextView tvLikeCount;
		public TextView tvFansCount;
	}

	public UserListViewAdapter(Context context, List<UserInfo> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	/**
	 * Keeps the passed list itself rather than a copy, so later edits to that list also show after
	 * the next redraw.
	 */
	public void refreshData(List<UserInfo> coll) {
		this.coll = coll;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever refreshData replaces the list.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserInfo item = coll.get(position);

		ViewHolder viewHolder = null;
		// A null convertView means there is no recycled row to reuse; a non-null one already
		// carries the holder built when it was first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_info_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvNickname = convertView.findViewById(R.id.tvNickname);
			viewHolder.ivHead = convertView.findViewById(R.id.ivHead);
			viewHolder.tvCityName = convertView.findViewById(R.id.tvCityName);
			viewHolder.tvDescr = convertView.findViewById(R.id.tvDescr);
			viewHolder.tvVideoCount = convertView.findViewById(R.id.tvVideoCount);
			viewHolder.tvLikeCount = convertView.findViewById(R.id.tvLikeCount);
			viewHolder.tvFansCount = convertView.findViewById(R.id.tvFansCount);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvNickname.setText(item.getNickname());
		
		String city = item.getCity();
		// Null and empty both clear the field; the explicit clear matters because a recycled row
		// may still show the previous user's city.
		if (city!=null && !city.equals("")) {
			viewHolder.tvCityName.setText(city);
		} else {
			viewHolder.tvCityName.setText("");
		}
		
		String descr = item.getDescr();
		if (descr!=null && !descr.equals("")) {
			viewHolder.tvDescr.setText(descr);
		} else {
			viewHolder.tvDescr.setText("");
		}
		
		viewHolder.tvVideoCount.setText("上传微课数：" + item.getVideos());
		viewHolder.tvLikeCount.setText("被赞数：" + item.getLikes());
		viewHolder.tvFansCount.setText("粉丝数：" + item.getFans());

		/* 显示圆角头像 */
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_group_head) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_group_head) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
				.displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片，圆角半径为5 pixel
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置成RGB 565
				.build();
		// The options are rebuilt on every bind; default_group_head shows while the avatar loads
		// and for an empty URI, and ic_error shows if loading fails.
		TabsActivity.imageLoader.displayImage(item.getHead(), viewHolder.ivHead, options);

		return convertView;
	}
}

/*
 * Binds a list of CourseVideoItem objects to list rows, where each row is either a plain subject
 * heading or a video entry with thumbnail, title, author, duration and author avatar. getView
 * inflates a row only when no recycled view is given, and keeps the looked-up child views in a
 * ViewHolder stored as the row's tag. Both row kinds share one layout, and the video's sdbId
 * decides which part is visible. Images load through the static TabsActivity.imageLoader. Tapping
 * the avatar opens UserInfoActivity for the video's user.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SimpleCourseVideoListViewAdapter extends BaseAdapter {

	BaseApplication myApp;
	private static final String TAG = SimpleCourseVideoListViewAdapter.class
			.getSimpleName();

	private LayoutInflater mInflater;
	private List<CourseVideoItem> coll;
	private Context ctx;

	/**
	 * Keeps the caller's list by reference, so later changes to it show up after
	 * notifyDataSetChanged; getCount and getView need it non-null.
	 */
	public SimpleCourseVideoListViewAdapter(Context context,
			List<CourseVideoItem> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	/**
	 * Replaces the backing list and notifies observers so the list view calls getCount and getView
	 * again with the new data.
	 */
	public void refreshData(List<CourseVideoItem> coll) {
		this.coll = coll;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	/**
	 * The row index doubles as its id, so ids follow positions rather than items.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final CourseVideoItem item = coll.get(position);
		// A null convertView means no recycled row is available: inflate one and cache its child
		// views in a ViewHolder in the tag, so later binds skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.simple_course_video_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tvSubject = convertView
					.findViewById(R.id.tvSubject);
			viewHolder.vVideoInfo = convertView
					.findViewById(R.id.vVideoInfo);
			viewHolder.tvTitle = convertView
					.findViewById(R.id.tvTitle);
			viewHolder.tvAuthor = convertView
					.findViewById(R.id.tvAuthor);
			viewHolder.ivThumb = convertView
					.findViewById(R.id.ivThumb);
			viewHolder.ivUserHead = convertView
					.findViewById(R.id.ivUserHead);
			viewHolder.tvDuration = convertView
					.findViewById(R.id.tvDuration);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind so a recycled row opens the user of its current item
		viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener captures this bind's item, so the extras carry type 0 and the user
				// id of the video shown now, not of whatever the row held earlier.
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0); // 用户信息
				bundle.putLong("userId", item.getVideoInfo().getUserId());
				Intent intent = new Intent(ctx, UserInfoActivity.class);
				intent.putExtras(bundle);
				ctx.startActivity(intent);
			}

		});
		// sdbId 0 marks a subject heading row, shown on the textview_color background; any other
		// value shows the video block on white. Both branches set visibility and background,
		// because a recycled row may come from the other kind.
		if (item.getVideoInfo().getSdbId() == 0) {
			viewHolder.vVideoInfo.setVisibility(View.GONE);
			viewHolder.tvSubject.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(ctx.getResources().getColor(
					R.color.textview_color));
			viewHolder.tvSubject.setText(item.getVideoInfo().getTitle());
		} else {
			viewHolder.vVideoInfo.setVisibility(View.VISIBLE);
			viewHolder.tvSubject.setVisibility(View.GONE);
			convertView.setBackgroundColor(ctx.getResources().getColor(
					R.color.white));
			viewHolder.tvTitle.setText(item.getVideoInfo().getTitle());
			viewHolder.tvAuthor.setText(item.getVideoInfo().getUserNickname());
			viewHolder.tvDuration.setText(FormatUtils
					.formatTimeDuration(item.getVideoInfo().getDuration()));
			// Thumbnail options: a stub while loading, separate images for an empty URI and a
			// failed load, memory and disk caching, corners rounded by 5, and RGB_565 at 2 bytes
			// per pixel instead of 4.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.thumb_default)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			// Uses the big thumbnail when its URL is non-null and otherwise falls back to
			// thumbUrl; an empty big URL still counts as present and reaches the empty-URI image.
			if (item.getVideoInfo().getBigThumbUrl() != null) {
				TabsActivity.imageLoader.displayImage(item.getVideoInfo()
						.getBigThumbUrl(), viewHolder.ivThumb, options);
			} else {
				TabsActivity.imageLoader.displayImage(item.getVideoInfo()
						.getThumbUrl(), viewHolder.ivThumb, options);
			}
			// The avatar uses default_user_head both while loading and for an empty URI, and is
			// cached in memory but not on disk.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_user_head)
					.showImageForEmptyUri(R.drawable.default_user_head)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(item.getVideoInfo()
					.getUserHead(), viewHolder.ivUserHead, options);
			viewHolder.ivUserHead.setTag(item.getVideoInfo().getUserHead());
		}
		return convertView;
	}

	/**
	 * Holds the child views of one inflated row, found once and reused for every later bind of
	 * that row.
	 */
	public static class ViewHolder {
		public TextView tvSubject;
		public View vVideoInfo;
		public TextView tvTitle;
		public TextView tvAuthor;
		public TextView tvDuration;
		public ImageView ivThumb;
		public CircularImage ivUserHead;
	}

}

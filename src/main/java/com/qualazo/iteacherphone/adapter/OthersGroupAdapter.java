/*
 * Binds a list of GroupInfo records to group rows, showing the group name, head image, manager
 * head and nickname, member count, description and catalog name. Row views are recycled through a
 * ViewHolder kept in the row's tag. Each head ImageView's tag remembers the URL last requested for
 * it, so getView starts a new image load only when a row's URL changes. Images come from the
 * shared image loader in TabsActivity, and the catalog name comes from CatalogManager.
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
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class OthersGroupAdapter extends BaseAdapter {
	private static final String TAG = OthersGroupAdapter.class
			.getSimpleName();
	/**
	 * Held by reference; refreshData replaces it and redraws the list.
	 */
	private List<GroupInfo> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	private long mUserId;

	BaseApplication myApp;

	public static class ViewHolder {
		public ImageView ivGroupHead;
		public TextView tvGroupName;
		public CircularImage ivManagerHead;
		public TextView tvManagerName;
		public TextView tvMemberCount;
		public TextView tvDescr;
		public TextView tvCatalog;
	}

	public OthersGroupAdapter(Context context, long userId,
			List<GroupInfo> coll) {
		ctx = context;
		this.coll = coll;
		mUserId = userId;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	public void refreshData(List<GroupInfo> coll) {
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

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		GroupInfo groupInfo = coll.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_show_item, null);

			viewHolder = new ViewHolder();

			viewHolder.tvGroupName = convertView
					.findViewById(R.id.tvGroupName);
			viewHolder.ivGroupHead = convertView
					.findViewById(R.id.ivGroupHead);
			viewHolder.ivManagerHead = convertView
					.findViewById(R.id.ivManagerHead);
			viewHolder.tvManagerName = convertView
					.findViewById(R.id.tvManagerName);
			viewHolder.tvMemberCount = convertView
					.findViewById(R.id.tvMemberCount);
			viewHolder.tvDescr = convertView
					.findViewById(R.id.tvDescr);
			viewHolder.tvCatalog = convertView
					.findViewById(R.id.tvCatalog);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Forced visible on each bind, so a recycled row can never stay hidden.
		viewHolder.ivManagerHead.setVisibility(View.VISIBLE);

		// 显示班级名称
		String groupName = groupInfo.getGroupName();
		viewHolder.tvGroupName.setText(groupName);

		// getGroupHead must not be null, since equals is called on it. A recycled view whose tag
		// already holds the same URL skips the reload, avoiding a stub flicker on rebinds.
		if (!groupInfo.getGroupHead().equals(viewHolder.ivGroupHead.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_group_head)
					.showImageForEmptyUri(R.drawable.default_group_head)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			TabsActivity.imageLoader.displayImage(groupInfo.getGroupHead(),
					viewHolder.ivGroupHead, options);
			// Recorded right after the load starts, so the next bind of the same URL into this
			// view is skipped.
			viewHolder.ivGroupHead.setTag(groupInfo.getGroupHead());
		}

		// Same tag check as the group head; getManagerHead must not be null.
		if (!groupInfo.getManagerHead().equals(
				viewHolder.ivManagerHead.getTag())) {

			// Manager heads are cached in memory only, not on disc, like the group heads.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_user_head)
					.showImageForEmptyUri(R.drawable.default_user_head)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			TabsActivity.imageLoader.displayImage(
					groupInfo.getManagerHead(),
					viewHolder.ivManagerHead, options);

			viewHolder.ivManagerHead.setTag(groupInfo.getManagerHead());
		}

		viewHolder.tvManagerName.setText(groupInfo.getManagerNickname());
		// Member count is appended to a fixed label prefix.
		viewHolder.tvMemberCount
				.setText("成员" + String.valueOf(groupInfo.getMemberCount()));

		// A null or empty description clears the view's current text.
		if (groupInfo.getDescr() != null && !groupInfo.getDescr().equals(""))
			viewHolder.tvDescr.setText(groupInfo.getDescr());
		else
			viewHolder.tvDescr.setText("");

		// The catalog code is resolved to a display name on every bind through the CatalogManager
		// singleton.
		String catalogName = CatalogManager.getInstance(ctx).getNameByCode(
				groupInfo.getCatalogCode());
		viewHolder.tvCatalog.setText(catalogName);

		return convertView;

	}

}

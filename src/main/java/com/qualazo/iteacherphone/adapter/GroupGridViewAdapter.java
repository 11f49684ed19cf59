/*
 * Binds a list of GroupInfo records into grid cells built from group_item, loading the group head,
 * manager head and group-type icon through the shared TabsActivity.imageLoader. Each cell's child
 * views are looked up once and kept in a ViewHolder stored as the cell's tag, so recycled cells
 * skip findViewById. When the logged-in user owns or manages a group, the cell also shows the
 * manager controls and an expiry banner computed from the group's expiry timestamp. refreshData
 * swaps in a new list and asks the grid to call getCount and getView again.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualazo.iteacherphone.OthersActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupType;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class GroupGridViewAdapter extends BaseAdapter {
	private static final String TAG = GroupGridViewAdapter.class
			.getSimpleName();
	private LayoutInflater mInflater;
	private Context ctx;
	/**
	 * Backing list, replaced as a whole by refreshData; getItem and getView index into it
	 * directly, so positions must lie in 0..size()-1.
	 */
	private List<GroupInfo> coll;
	/**
	 * Application singleton, read in getView for the login state and the current user id.
	 */
	BaseApplication myApp;

	public GroupGridViewAdapter(Context context, List<GroupInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	/**
	 * Keeps the given list reference rather than copying its items, then notifyDataSetChanged
	 * makes the grid rebind every visible cell against it.
	 */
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

	/**
	 * The position itself serves as the id, so an item's id changes if it moves within the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Caches one cell's child views; a single instance is built per inflated cell and stored in
	 * that cell's tag.
	 */
	public static class ViewHolder {
		public TextView tvGroupName;
		public ImageView ivGroupManagerHead, ivGroupHead, ivType;
		public View vWarn;
		public TextView tvWarnInfo;
		public TextView tvVideoCount;
		public TextView tvMemberCount;
		public TextView tvExpireDate;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final GroupInfo item = coll.get(position);
		ViewHolder viewHolder = null;
		// A null convertView means the grid has no cell to recycle, so a new one is inflated and
		// its holder filled; otherwise the holder is read back from the tag set here earlier.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.group_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvGroupName = convertView
					.findViewById(R.id.tvGroupName);
			viewHolder.ivGroupHead = convertView
					.findViewById(R.id.ivGroupHead);
			viewHolder.ivGroupManagerHead = convertView
					.findViewById(R.id.ivManagerHead);
			viewHolder.ivType = convertView
					.findViewById(R.id.ivType);
			viewHolder.vWarn = convertView.findViewById(R.id.vWarn);
			viewHolder.tvWarnInfo = convertView
					.findViewById(R.id.tvWarnInfo);
			viewHolder.tvVideoCount = convertView
					.findViewById(R.id.tvVideoCount);
			viewHolder.tvMemberCount = convertView
					.findViewById(R.id.tvMemberCount);
			viewHolder.tvExpireDate = convertView
					.findViewById(R.id.tvExpireDate);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The listener is replaced on every bind so that it captures the current item; a recycled
		// cell would otherwise open the previous group's manager. A click starts OthersActivity
		// with type 0 and the manager's id.
		viewHolder.ivGroupManagerHead
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("type", 0);
						bundle.putLong("userId", item.getManagerId()); // 用户id
						Intent intent = new Intent(ctx, OthersActivity.class);
						intent.putExtras(bundle);
						ctx.startActivity(intent);
					}
				});
		RelativeLayout managerController = convertView
				.findViewById(R.id.groupManagerController);
		ImageView groupMenu = convertView
				.findViewById(R.id.groupMenu);
		View infoPanel = convertView.findViewById(R.id.infoPanel);

		// ivType is made visible again on each bind because the null-type branch below may have
		// hidden it for an earlier item shown in this cell.
		infoPanel.setVisibility(View.VISIBLE);
		viewHolder.ivGroupManagerHead.setVisibility(View.VISIBLE);
		viewHolder.ivType.setVisibility(View.VISIBLE);
		viewHolder.tvGroupName.setText(item.getGroupName());
		// The image view's tag holds the URL last requested for it, so a recycled cell already
		// showing this URL skips a new load. getGroupHead must not return null, since equals is
		// called on it. Memory and disk caching are turned off for these requests.
		if (!item.getGroupHead().equals(viewHolder.ivGroupHead.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_group_head)
					.showImageForEmptyUri(R.drawable.default_group_head)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(false)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(item.getGroupHead(),
					viewHolder.ivGroupHead, options);
			viewHolder.ivGroupHead.setTag(item.getGroupHead());
		}
		if (!item.getManagerHead().equals(viewHolder.ivGroupManagerHead.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.head_default)
					.showImageForEmptyUri(R.drawable.head_default)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(false)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(item.getManagerHead(),
					viewHolder.ivGroupManagerHead, options);
			viewHolder.ivGroupManagerHead.setTag(item.getManagerHead());
		}
		// An item whose type has no matching GroupType gets null here, which hides and clears
		// ivType and drops its tag, so a later item with a real type loads its icon afresh.
		String groupTypeHead = getGroupTypeHead(item.getGroupType());
		if (null != groupTypeHead
				&& !groupTypeHead.equals(viewHolder.ivType.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_menu_3d_globe)
					.showImageForEmptyUri(R.drawable.ic_menu_3d_globe)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(false)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(groupTypeHead,
					viewHolder.ivType, options);
			viewHolder.ivType.setTag(groupTypeHead);
		} else if (null == groupTypeHead) {
			viewHolder.ivType.setVisibility(View.INVISIBLE);
			viewHolder.ivType.setImageDrawable(null);
			viewHolder.ivType.setTag(null);
		}

		// The manager controls and expiry banner are set only while a user is logged in, and the
		// controls are shown only when that user is the group's owner or manager.
		if (myApp.getIsLoggedin()) {
			long userId = myApp.getUserId_2();
			if (item.getOwnerId() == userId || item.getManagerId() == userId) {
				managerController.setVisibility(View.VISIBLE);
				if (item.getExpireDate() != 0) {
					long time = item.getExpireDate();
					// Whole days left, truncated toward zero by long division: an expiry 2.5 days
					// ahead gives 2, one 1.5 days past gives -1, and anything within 24 hours
					// either side of now gives 0 and shows the due-today text.
					long day = (time - System.currentTimeMillis())
							/ (24 * 60 * 60 * 1000);
					// Days from 1 to 7 show a countdown, 0 shows the due-today notice, and
					// negative values report how many days ago the group expired using Math.abs.
					if (day <= 7) {
						if (day > 0) {
							viewHolder.tvWarnInfo.setText("您的群组还有"
									+ String.valueOf(day) + "天到期，请及时续费！");
							viewHolder.vWarn.setVisibility(View.VISIBLE);
						} else if (day == 0) {
							viewHolder.tvWarnInfo
									.setText("您的群组今日到期，请及时续费！");
							viewHolder.vWarn.setVisibility(View.VISIBLE);
						} else {
							viewHolder.tvWarnInfo
									.setText("您的群组已过期"
											+ String.valueOf(Math.abs(day))
											+ "天，如需重新开通，请进入群组后进行续费操作！");
							viewHolder.vWarn.setVisibility(View.VISIBLE);
						}
					} else {
						// 剩余时间大于7天，不显示过期提醒条框
						viewHolder.vWarn.setVisibility(View.INVISIBLE);
					}
				} else {
					// 无到期时间，不显示过期提醒条框
					viewHolder.vWarn.setVisibility(View.INVISIBLE);
				}
			} else {
				managerController.setVisibility(View.INVISIBLE);
			}
		}
		viewHolder.tvMemberCount.setText("成员：" + item.getMemberCount());
		viewHolder.tvVideoCount.setText("微课：" + item.getVideoCount());

		// An expiry of 0 is treated as no expiry and blanks the date line; any other value is
		// formatted as yyyy-MM-dd after the prefix.
		if (item.getExpireDate() == 0) {
			viewHolder.tvExpireDate.setText("");
		} else {
			String s_expiredate = "到期："
					+ FormatUtils.timestampToString(item.getExpireDate(),
							"yyyy-MM-dd");
			viewHolder.tvExpireDate.setText(s_expiredate);
		}

		return convertView;
	}

	/**
	 * Linear scan of the application's group type list that returns the head URL of the first
	 * entry whose lvl equals the given value, or null when none matches or the list is empty.
	 */
	private String getGroupTypeHead(int lvl) {
		for (int i = 0; i < BaseApplication.getGroupTypeList().size(); i++) {
			GroupType gt = BaseApplication.getGroupTypeList()
					.get(i);
			if (gt.getLvl() == lvl) {
				return gt.getHead();
			}
		}
		return null;
	}
}

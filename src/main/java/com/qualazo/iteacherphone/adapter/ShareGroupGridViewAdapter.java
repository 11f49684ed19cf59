/*
 * Binds GroupInfo records into selectable grid cells built from select_group_item, showing the
 * group name, group and manager heads and a group-type icon. Each cell's checkbox writes its state
 * straight back to the item's selected flag, so callers read the choice from the list items
 * themselves. Closed or expired groups have their checkbox hidden. Child views are cached in a
 * ViewHolder kept in the cell's tag, and refreshData swaps in a new list and triggers a rebind.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.GroupInfo;
import com.qualazo.iteacherphone.model.bean.GroupType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ShareGroupGridViewAdapter extends BaseAdapter {
	private static final String TAG = ShareGroupGridViewAdapter.class
			.getSimpleName();
	private LayoutInflater mInflater;
	private Context ctx;
	/**
	 * Backing list; the checkbox listener in getView changes the selected flag on these GroupInfo
	 * objects directly.
	 */
	private List<GroupInfo> coll;

	public ShareGroupGridViewAdapter(Context context, List<GroupInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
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

	public static class ViewHolder {
		public TextView tvGroupName;
		public ImageView ivGroupManagerHead, ivGroupHead, ivType;
		public CheckBox cbSelect;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		final GroupInfo item = coll.get(position);
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.select_group_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvGroupName = convertView
					.findViewById(R.id.tvGroupName);
			viewHolder.ivGroupHead = convertView
					.findViewById(R.id.ivGroupHead);
			viewHolder.ivGroupManagerHead = convertView
					.findViewById(R.id.ivManagerHead);
			viewHolder.ivType = convertView
					.findViewById(R.id.ivType);
			viewHolder.cbSelect = convertView
					.findViewById(R.id.checkBox1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A group counts as expired when it has a nonzero expiry timestamp earlier than now, since
		// 0 means no expiry; closed or expired groups get an invisible checkbox.
		if(item.getIsClosed()
				|| (item.getExpireDate() != 0 && item.getExpireDate() < System
						.currentTimeMillis())){
			viewHolder.cbSelect.setVisibility(View.INVISIBLE);
		}else{	
			viewHolder.cbSelect.setVisibility(View.VISIBLE);
		}
		
		// The listener is replaced before setChecked runs at the end of getView, so restoring this
		// item's checkbox state writes to this item and not to the item that last used the
		// recycled cell.
		viewHolder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.setSelected(isChecked);
			}
		});
		// ivType is reset to visible because the null-type branch below may have hidden it for an
		// earlier item in this cell.
		viewHolder.ivGroupManagerHead.setVisibility(View.VISIBLE);
		viewHolder.ivType.setVisibility(View.VISIBLE);
		viewHolder.tvGroupName.setText(item.getGroupName());
		// The tag holds the last URL requested for the view, so an unchanged URL skips reloading;
		// getGroupHead and getManagerHead must not return null, as equals is called on them.
		if (!item.getGroupHead().equals(viewHolder.ivGroupHead.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_group_head)
					.showImageForEmptyUri(R.drawable.default_group_head)
					.showImageOnFail(R.drawable.default_group_head)
					.cacheInMemory(false)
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
					.showImageOnFail(R.drawable.head_default)
					.cacheInMemory(false)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(item.getManagerHead(),
					viewHolder.ivGroupManagerHead, options);
			viewHolder.ivGroupManagerHead.setTag(item.getManagerHead());
		}
		String groupTypeHead = getGroupTypeHead(item.getGroupType());
		// No matching type: the icon is hidden and cleared and its tag reset, so a later item with
		// a real type triggers a fresh load.
		if (null == groupTypeHead) {
			viewHolder.ivType.setVisibility(View.INVISIBLE);
			viewHolder.ivType.setImageDrawable(null);
			viewHolder.ivType.setTag(null);
		} else if (!groupTypeHead.equals(viewHolder.ivType.getTag())) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_menu_3d_globe)
					.showImageForEmptyUri(R.drawable.ic_menu_3d_globe)
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(false)
					.cacheOnDisc(false)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(groupTypeHead,
					viewHolder.ivType, options);
			viewHolder.ivType.setTag(groupTypeHead);
		}
		// Runs last, after this item's listener is attached; if the state changes, the listener
		// stores the same value back into item.
		viewHolder.cbSelect.setChecked(item.getSelected());
	
		return convertView;
	}

	/**
	 * Linear scan of the application's group type list returning the head URL of the first entry
	 * whose lvl matches, or null when none does or the list is empty.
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

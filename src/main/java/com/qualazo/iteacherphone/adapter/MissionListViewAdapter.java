/*
 * Supplies list rows for missions. Each row shows the author's head image, nickname, content, a
 * formatted creation time, attachment thumbnails laid out in a three-column table, and a
 * send-status indicator. Row taps are routed by position, stored in view tags on every bind. A
 * head tap opens UserInfoActivity for the author. A cancel tap removes the mission from the
 * adapter's list. A remove-icon tap calls GroupActivity.deleteMission. An attachment tap calls
 * GroupActivity.onAttachClick. Images load through the shared TabsActivity.imageLoader.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.group.GroupActivity;
import com.qualazo.iteacherphone.model.bean.MissionAttachInfo;
import com.qualazo.iteacherphone.model.bean.MissionInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class MissionListViewAdapter extends BaseAdapter {

	private static final String TAG = MissionListViewAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	private Context ctx;
	/**
	 * Held by reference; the cancel button removes entries from it directly, so it must be
	 * mutable.
	 */
	private List<MissionInfo> coll;
	BaseApplication myApp;
	
	public MissionListViewAdapter(Context context, List<MissionInfo> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(ctx);
		myApp = BaseApplication.getInstance();
	}
	
	public void refreshData(List<MissionInfo> coll) {
		this.coll = coll;
		this.notifyDataSetChanged();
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
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Only the remove icon's visibility changes here; no flag is stored on the item. getView hides
	 * the icon on every bind, so the toggle lasts only until the row is rebound.
	 */
	public void changeSelection(View content,int index) {
		ImageView ivRemove = ((ViewHolder)content.getTag()).ivRemove;
		if(ivRemove.getVisibility() == View.GONE) {
			ivRemove.setVisibility(View.VISIBLE);
		} else {
			ivRemove.setVisibility(View.GONE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MissionInfo item = coll.get(position);

		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.mission_item, null);

			viewHolder = new ViewHolder();
			viewHolder.tvNickname = convertView
					.findViewById(R.id.tvNickname);
			viewHolder.ivHead = convertView
					.findViewById(R.id.ivHead);
			viewHolder.tvTime = convertView
					.findViewById(R.id.tvTime);
			viewHolder.tvContent = convertView
					.findViewById(R.id.tvContent);
			viewHolder.ivWarn = convertView
					.findViewById(R.id.ivWarn);
			viewHolder.btnCancel = convertView
					.findViewById(R.id.btnCancel);
			viewHolder.tableLayout = convertView
					.findViewById(R.id.tableLayout);
			viewHolder.progressBar = convertView
					.findViewById(R.id.progressBar1);
			viewHolder.ivRemove = convertView.findViewById(R.id.ivRemove);
			// Removes the tagged row from the shared list, then notifies so the list redraws
			// without it.
			viewHolder.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					coll.remove(p);
					notifyDataSetChanged();
				}
			});

			// Opens the author's profile; the bundle carries type 0 and the userId of the item at
			// the tagged position.
			viewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					bundle.putLong("userId", coll.get(p).getUserId());
					Intent intent = new Intent(ctx, UserInfoActivity.class);
					intent.putExtras(bundle);
					ctx.startActivity(intent);
				}
			});
			
			viewHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					// The context must be a GroupActivity here. After delegating, the icon hides
					// itself.
					GroupActivity act = (GroupActivity)ctx;
					act.deleteMission(p);
					v.setVisibility(View.GONE);
				}
			});

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Positions are refreshed on each bind so that listeners attached at inflation act on the
		// row currently shown.
		viewHolder.ivHead.setTag(position);
		viewHolder.btnCancel.setTag(position);
		viewHolder.ivRemove.setTag(position);
		viewHolder.ivRemove.setVisibility(View.GONE);

		// 头像
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_user_head)
				.showImageForEmptyUri(R.drawable.default_user_head)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The avatar is cached in memory but not on disk, drawn with rounded corners of radius 5,
		// and falls back to the default head image while loading or when the URI is empty.
		TabsActivity.imageLoader.displayImage(item.getUserHead(),
				viewHolder.ivHead, options);

		viewHolder.tvNickname.setText(item.getNickname());
		viewHolder.tvContent.setText(item.getContent());
		String timeString = FormatUtils.timestampToChatString(item
				.getCreateTime());
		viewHolder.tvTime.setText(timeString);

		// 图片附件
		loadAttachThumb(item, viewHolder);

		// 状态 0：正常，2：发送中，其他：发送失败
		if (item.getStatusCode() == 0) {
			viewHolder.ivWarn.setVisibility(View.GONE);
			viewHolder.progressBar.setVisibility(View.GONE);
			viewHolder.btnCancel.setVisibility(View.GONE);
		} else {
			// Any non-zero status shows the warning icon. Status 2 adds the spinner; every other
			// non-zero code shows the cancel button instead.
			if (item.getStatusCode() == 2) {
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.btnCancel.setVisibility(View.GONE);
			} else {
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.btnCancel.setVisibility(View.VISIBLE);
			}
			viewHolder.ivWarn.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * All three table rows are emptied first because a reused row still holds the previous
	 * mission's thumbnails. Attachments are then appended in order, each with its own click
	 * listener and thumbnail load.
	 */
	private void loadAttachThumb(final MissionInfo item, ViewHolder viewHolder) {
		// 任务发布的图片缩略图
		TableRow tableRow1 = viewHolder.tableLayout
				.findViewById(R.id.tableRow1);
		TableRow tableRow2 = viewHolder.tableLayout
				.findViewById(R.id.tableRow2);
		TableRow tableRow3 = viewHolder.tableLayout
				.findViewById(R.id.tableRow3);
		tableRow1.removeAllViews();
		tableRow2.removeAllViews();
		tableRow3.removeAllViews();
		int attachCount = item.getAttachList().size();
		for (int i = 0; i < attachCount; i++) {
			final MissionAttachInfo mai = item.getAttachList().get(i);

			View attachView = mInflater.inflate(R.layout.attach_item, null);
			ImageView ivThumb = attachView
					.findViewById(R.id.ivThumb);
			ImageView ivPlay = attachView.findViewById(R.id.ivPlay);

			// Type 3 attachments get a play overlay on their thumbnail.
			if (mai.getAttachType() == 3) {
				ivPlay.setVisibility(View.VISIBLE);
			} else {
				ivPlay.setVisibility(View.GONE);
			}

			attachView.setClickable(true);
			// item and mai are final so the listener reports the mission and attachment it was
			// built for.
			attachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupActivity act = (GroupActivity)ctx;
					act.onAttachClick(item, mai);
				}
			});
			// Fills three per row. For example, i = 4 gives col 1 and row (4 - 1) / 3 = 1, so it
			// goes into tableRow2. Any i of 6 or more has row 2 or higher and lands in tableRow3.
			int col = i % 3;
			int row = (i - col) / 3;
			// 放置图片
			if (row == 0) {
				tableRow1.addView(attachView);
			} else if (row == 1) {
				tableRow2.addView(attachView);
			} else {
				tableRow3.addView(attachView);
			}

			// Unlike the avatar, thumbnails are also cached on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_empty)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(mai.getThumbUrl(), ivThumb,
					options);
		}
	}

	public static class ViewHolder {
		public CircularImage ivHead;
		public TextView tvNickname;
		public TextView tvTime;
		public ImageView ivWarn;
		public TextView tvContent;
		public Button btnCancel;
		public TableLayout tableLayout;
		public ProgressBar progressBar;
		/**
		 * Private, yet the enclosing adapter can still reach it because ViewHolder is a nested
		 * class.
		 */
		private ImageView ivRemove;
	}

}

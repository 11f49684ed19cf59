/*
 * Binds course video items to rows of a list, showing each video's title, counts, author,
 * duration, free badge, thumbnail, author head, sort position and knowledge point names resolved
 * through MapManager. Rows are reused through a ViewHolder kept in the row's tag, and the current
 * position is written into the tags of the select mark and the user head on every bind, so
 * listeners attached once still act on the right item. The isMoving flag, set by the host, decides
 * whether checked rows show the move panel and whether tapping the select mark unchecks an item.
 * Move, finish and unselect actions are forwarded to the hosting CourseVideosManagerActivity, and
 * a tap on the author head opens UserInfoActivity.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.components.CircularImage;
import com.qualazo.iteacherphone.course.CourseVideosManagerActivity;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.CourseVideoItem;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class CourseVideoManagerListViewAdapter extends BaseAdapter {
	private static final String TAG = CourseVideoManagerListViewAdapter.class
			.getSimpleName();
	/**
	 * When true, checked rows show the move panel and taps on the select mark are ignored; it is
	 * read only while a row is bound, so a change reaches rows bound afterwards.
	 */
	private boolean isMoving = false;
	private Context ctx = null;
	/**
	 * Backing list, held by reference and replaced as a whole by refreshData; getView reads the
	 * item's checked state from here on every bind.
	 */
	private List<CourseVideoItem> coll = null;
	private LayoutInflater mInflater = null;
	BaseApplication myApp = null;

	/**
	 * The context is later cast to Activity in every button listener and is used to start
	 * activities, so it must be an Activity or those casts throw ClassCastException.
	 */
	public CourseVideoManagerListViewAdapter(Context context,
			List<CourseVideoItem> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	/**
	 * Swapping the reference alone would leave stale rows; notifyDataSetChanged makes the list
	 * call getView again against the new data.
	 */
	public void refreshData(List<CourseVideoItem> coll) {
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

	/**
	 * The id is just the position, so after a move the same id refers to a different video.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseVideoItem item = coll.get(position);
		ViewHolder viewHolder = null;
		// Listeners are attached only here, once per inflated row, and they rely on the position
		// tags refreshed below rather than on the position captured at creation time.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.course_video_manager_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = convertView
					.findViewById(R.id.tvTitle);
			viewHolder.tvAuthor = convertView
					.findViewById(R.id.tvAuthor);
			viewHolder.ivThumb = convertView
					.findViewById(R.id.ivThumb);
			viewHolder.tvLikeCount = convertView
					.findViewById(R.id.tvLikeCount);
			viewHolder.tvPlayCount = convertView
					.findViewById(R.id.tvPlayCount);
			viewHolder.tvCommentCount = convertView
					.findViewById(R.id.tvCommentCount);
			viewHolder.ivUserHead = convertView
					.findViewById(R.id.ivUserHead);
			viewHolder.tvDuration = convertView
					.findViewById(R.id.tvDuration);
			viewHolder.tvKnowledges = convertView
					.findViewById(R.id.tvKnowledges);
			viewHolder.tvSort = convertView.findViewById(R.id.tvSort);
			viewHolder.ivSelect = convertView
					.findViewById(R.id.ivSelect);
			viewHolder.movePanel = convertView
					.findViewById(R.id.movePanel);
			viewHolder.ibTop = convertView
					.findViewById(R.id.ibTop);
			viewHolder.ibUp = convertView.findViewById(R.id.ibUp);
			viewHolder.ibDown = convertView
					.findViewById(R.id.ibDown);
			viewHolder.ibBottom = convertView
					.findViewById(R.id.ibBottom);
			viewHolder.btnFinish = convertView
					.findViewById(R.id.btnFinish);
			viewHolder.ivFree = convertView.findViewById(R.id.ivFree);
			// Opens the author's profile, passing type 0 and the userId of the item whose position
			// was last written into this view's tag.
			viewHolder.ivUserHead.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putInt("type", 0);
					int p = (Integer) v.getTag();
					data.putLong("userId", coll.get(p).getVideoInfo()
							.getUserId());
					Intent intent = new Intent(
							CourseVideoManagerListViewAdapter.this.ctx,
							UserInfoActivity.class);
					intent.putExtras(data);
					CourseVideoManagerListViewAdapter.this.ctx
							.startActivity(intent);
				}
			});
			// Each move button forwards the request to the host activity; this adapter does not
			// change the order of coll itself.
			viewHolder.ibUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) ctx;
					if (activity instanceof CourseVideosManagerActivity) {
						CourseVideosManagerActivity act = (CourseVideosManagerActivity) ctx;
						act.moveUp();
					}
				}
			});

			viewHolder.ibDown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) ctx;
					if (activity instanceof CourseVideosManagerActivity) {
						CourseVideosManagerActivity act = (CourseVideosManagerActivity) ctx;
						act.moveDown();
					}
				}
			});

			viewHolder.ibTop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) ctx;
					if (activity instanceof CourseVideosManagerActivity) {
						CourseVideosManagerActivity act = (CourseVideosManagerActivity) ctx;
						act.moveTop();
					}
				}
			});

			viewHolder.ibBottom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) ctx;
					if (activity instanceof CourseVideosManagerActivity) {
						CourseVideosManagerActivity act = (CourseVideosManagerActivity) ctx;
						act.moveBottom();
					}
				}
			});

			// Ends the move mode by handing control to the host through onMoveFinushed.
			viewHolder.btnFinish.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) ctx;
					if (activity instanceof CourseVideosManagerActivity) {
						CourseVideosManagerActivity act = (CourseVideosManagerActivity) ctx;
						act.onMoveFinushed();
					}
				}
			});

			viewHolder.ivSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// the view may be recycled, so the current position is read from its tag
					CourseVideoItem video = coll.get((Integer) v.getTag());
					// Only a checked item can be unchecked here, and never while moving; an
					// unchecked row hides the mark, so in practice only visible, checked marks
					// react.
					if (video.getChecked() && !isMoving) {
						video.setChecked(false);
						v.setSelected(false);
						v.setVisibility(View.GONE);
						Activity activity = (Activity) ctx;
						if (activity instanceof CourseVideosManagerActivity) {
							CourseVideosManagerActivity act = (CourseVideosManagerActivity) ctx;
							int p = (Integer) v.getTag();
							act.onUnSelect(p);
						}
					}
				}
			});

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Written on every bind, not only on inflation, because a recycled row keeps the tags of
		// the item it showed before.
		viewHolder.ivSelect.setTag(position);
		viewHolder.ivUserHead.setTag(position);

		viewHolder.tvTitle.setText(item.getVideoInfo().getTitle());

		viewHolder.tvLikeCount.setText(String.valueOf(item.getVideoInfo()
				.getLikeCount()));
		viewHolder.tvPlayCount.setText(String.valueOf(item.getVideoInfo()
				.getPlayCount()));
		viewHolder.tvCommentCount.setText(String.valueOf(item.getVideoInfo()
				.getCommentCount()));
		viewHolder.tvAuthor.setText(item.getVideoInfo().getUserNickname());

		viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item
				.getVideoInfo().getDuration()));
		
		if(item.getIsFree() == true) {
			viewHolder.ivFree.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivFree.setVisibility(View.GONE);
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.thumb_default) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();// 设置图片的解码类型
		// The big thumbnail is preferred; the plain thumbnail URL is used only when the big one is
		// null, so an empty big URL still goes to the loader and shows the empty-URI image.
		if (item.getVideoInfo().getBigThumbUrl() != null) {
			TabsActivity.imageLoader.displayImage(item.getVideoInfo()
					.getBigThumbUrl(), viewHolder.ivThumb, options);
		} else {
			TabsActivity.imageLoader.displayImage(item.getVideoInfo()
					.getThumbUrl(), viewHolder.ivThumb, options);
		}
		// Head images use their own placeholder and are cached in memory only, not on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_user_head) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_user_head) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true).cacheOnDisc(false)
				.displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();// 设置图片的解码类型
		TabsActivity.imageLoader.displayImage(item.getVideoInfo().getUserHead(),
				viewHolder.ivUserHead, options);

		// For example, a sort value of 3 gives the label "第3楼".
		viewHolder.tvSort.setText("第" + String.valueOf(item.getSort()) + "楼");

		// Joins the names of known knowledge points and skips ids MapManager cannot resolve; for
		// ids [4, 8, 9] where 8 is unknown the text is the prefix, name 4, ", ", name 9, and if
		// none resolve the fixed fallback text is shown.
		String knowledges = null;
		for (int i = 0; i < item.getKnowledgePointIdList().size(); i++) {
			long kpId = item.getKnowledgePointIdList().get(i);
			KnowledgePointInfo kp = MapManager.getInstance().getPointById(kpId);
			if (kp == null) {
				continue;
			}
			if (knowledges == null) {
				knowledges = "知识点：" + kp.getName();
			} else {
				knowledges = knowledges + ", " + kp.getName();
			}
		}
		if (knowledges != null) {
			viewHolder.tvKnowledges.setText(knowledges);
		} else {
			viewHolder.tvKnowledges.setText("无知识点标签");
		}
		// The checked branch shows and selects the mark and shows the move panel only while
		// moving; the unchecked branch hides both, which resets rows recycled from checked items.
		if (item.getChecked()) {
			viewHolder.ivSelect.setVisibility(View.VISIBLE);
			viewHolder.ivSelect.setSelected(true);
			if (this.isMoving) {
				viewHolder.movePanel.setVisibility(View.VISIBLE);
			} else {
				viewHolder.movePanel.setVisibility(View.GONE);
			}
		} else {
			viewHolder.ivSelect.setSelected(false);
			viewHolder.ivSelect.setVisibility(View.GONE);
			viewHolder.movePanel.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Set is Moving.
	 */
	public void setIsMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}

	/**
	 * Get is Moving.
	 */
	public boolean getIsMoving() {
		return this.isMoving;
	}

	/**
	 * View holder.
	 */
	public static class ViewHolder {
		public TextView tvTitle;
		public TextView tvAuthor;
		public TextView tvLikeCount;
		public TextView tvPlayCount;
		public TextView tvCommentCount;
		public CircularImage ivUserHead;
		public TextView tvDuration;
		public TextView tvKnowledges;
		public TextView tvSort;
		public ImageView ivThumb;
		public View movePanel;
		public ImageButton ibTop, ibUp, ibDown, ibBottom;
		public Button btnFinish;
		public ImageView ivSelect;
		public ImageView ivFree;
	}
}

/*
 * Binds a list of the user's work items to list rows, where each item is either a folder (type 1)
 * or a video (any other type, handled as type 0 when selecting). getView fills each row from the
 * item and loads the video thumbnail from a local file or through the shared image loader. It also
 * wires the play button to open VideoActivity and the folder title to the rename action of
 * MyWorkListActivity. toggleSelectFlag changes the selected flag stored on each VideoInfo, and
 * getView redraws the check mark from that flag. The selected state therefore lives in the model,
 * not in the recycled views.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.MyWorkListActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.MyWorkItem;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyWorkSelectListViewAdapter extends BaseAdapter {
	private static final String TAG = MyWorkSelectListViewAdapter.class
			.getSimpleName();
	/**
	 * Held by reference, so selection flags set here are visible to whoever owns the list;
	 * refreshData swaps in a new list and redraws.
	 */
	private List<MyWorkItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;
	/**
	 * Fixed at construction; decides whether toggleSelectFlag keeps one selected video or lets
	 * several accumulate.
	 */
	private boolean multiSelectEnabled = false;

	public static class ViewHolder {
		public TextView tvTitle;
		public TextView tvDuration;
		public TextView tvFilesize;
		public TextView tvCreateTime;
		public ImageView ivPlay;
		public ImageView ivThumb;
		public ImageView ivFolder;
		public View vVideoProperties;
		public ImageView ivSelectFlag;
	}

	public MyWorkSelectListViewAdapter(Context context, List<MyWorkItem> coll,
			boolean multiSelectEnabled) {
		this.multiSelectEnabled = multiSelectEnabled;
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<MyWorkItem> coll) {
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

	/**
	 * v must be a row returned by getView, because its tag is read as a ViewHolder.
	 */
	public void toggleSelectFlag(View v, int position) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		ImageView ivSelectFlag = viewHolder.ivSelectFlag;

		if (ivSelectFlag != null) {
			if (ivSelectFlag.isSelected()) {
				ivSelectFlag.setSelected(false);

				// Casts without checking the type, so position must point at a video; folder rows
				// hide the flag.
				MyWorkItem item = coll.get(position);
				VideoInfo video = (VideoInfo) (item.getObject());
				video.setSelected(false);
			} else {
				// In single-select mode the model is rewritten and the list redrawn instead of
				// touching v. For example, with item 0 selected, tapping item 2 clears item 0,
				// marks item 2, and notifies once.
				if (!multiSelectEnabled) {
					boolean bClear = false;
					// 单选模式下，清除其他选中的项
					for (int i = 0; i < coll.size(); i++) {
						MyWorkItem aItem = coll.get(i);
						// Only videos carry a selected flag; folders are skipped so their objects
						// are never cast to VideoInfo.
						if (aItem.getType() == 0) {
							final VideoInfo aVideo = (VideoInfo) (aItem
									.getObject());
							if (i == position) {
								if (!aVideo.getSelected()) {
									aVideo.setSelected(true);
									bClear = true;
								} else {
									aVideo.setSelected(false);
									bClear = true;
								}
							} else {
								if (aVideo.getSelected()) {
									aVideo.setSelected(false);
									bClear = true;
								}
							}
						}
					}
					// Redraws only if some flag changed, and getView then copies each VideoInfo
					// flag onto its check mark.
					if (bClear)
						notifyDataSetChanged();
				} else {
					// In multi-select mode the view and the model are updated directly, without a
					// full redraw.
					ivSelectFlag.setSelected(true);

					MyWorkItem item = coll.get(position);
					VideoInfo video = (VideoInfo) (item.getObject());
					video.setSelected(true);
				}
			}
		}
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		MyWorkItem myWorkItem = coll.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_work_select_item, null);

			viewHolder = new ViewHolder();

			viewHolder.tvTitle = convertView
					.findViewById(R.id.tvTitle);
			viewHolder.tvDuration = convertView
					.findViewById(R.id.tvDuration);
			viewHolder.tvFilesize = convertView
					.findViewById(R.id.tvFilesize);
			viewHolder.tvCreateTime = convertView
					.findViewById(R.id.tvCreateTime);
			viewHolder.ivThumb = convertView
					.findViewById(R.id.ivThumb);
			viewHolder.ivFolder = convertView
					.findViewById(R.id.ivFolder);
			viewHolder.ivPlay = convertView
					.findViewById(R.id.ivPlay);
			viewHolder.vVideoProperties = convertView
					.findViewById(R.id.vVideoProperties);
			viewHolder.ivSelectFlag = convertView
					.findViewById(R.id.ivSelectFlag);

			// Listeners are created once per inflated view, so they read the row position from the
			// view's tag, not from the captured parameter, which would be stale after recycling.
			viewHolder.ivPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					MyWorkItem item = coll.get(position);
					VideoInfo video = (VideoInfo) (item.getObject());
					// A video still uploading cannot be played; the user only gets a long toast.
					if (video.getUploading()) {
						Toast.makeText(ctx, "上传中，请等待上传完成后再播放...",
								Toast.LENGTH_LONG).show();
					} else {
						String filePath = Constants.RECORD_PATH + "/"
								+ video.getFilename();
						File file = new File(filePath);
						// With no local recording, playback opens only if the video is marked as
						// uploaded; otherwise the tap does nothing.
						if (!file.exists()) {
							if (video.getIsUpload()) {
								Bundle bundle = new Bundle();
								bundle.putParcelable("videoInfo", video);
								// 点击播放，跳转到播放视频界面
								Intent intent = new Intent(ctx,
										VideoActivity.class);
								intent.putExtras(bundle);
								ctx.startActivity(intent);
							}
						} else {
							Bundle bundle = new Bundle();
							bundle.putParcelable("videoInfo", video);
							// 点击播放，跳转到播放视频界面
							Intent intent = new Intent(ctx, VideoActivity.class);
							intent.putExtras(bundle);
							ctx.startActivity(intent);
						}
					}
				}
			});

			viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					MyWorkItem item = coll.get(position);
					// Only folder rows (type other than 0) react, and only when hosted by
					// MyWorkListActivity.
					if (item.getType() != 0) {
						// 点击文件夹
						if (ctx instanceof MyWorkListActivity) {
							// 重命名文件夹
							MyWorkListActivity act = (MyWorkListActivity) ctx;
							act.renameFolder(position);
						}
					}
				}
			});

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Refreshed on every bind so the listeners above resolve the row currently shown by this
		// recycled view.
		viewHolder.ivPlay.setTag(position);
		viewHolder.tvTitle.setTag(position);

		// Every visibility is set in both branches because a recycled view may last have shown the
		// other kind of item.
		if (myWorkItem.getType() == 1) {

			viewHolder.ivSelectFlag.setVisibility(View.GONE);
			viewHolder.ivThumb.setVisibility(View.GONE);
			viewHolder.ivFolder.setVisibility(View.VISIBLE);
			viewHolder.ivPlay.setVisibility(View.GONE);
			viewHolder.vVideoProperties.setVisibility(View.GONE);

			viewHolder.ivThumb.setImageResource(R.drawable.custom_folder_128);

			CustomFolderInfo cfi = (CustomFolderInfo) myWorkItem.getObject();
			viewHolder.tvTitle.setText(cfi.getFolderName());
		} else {
			viewHolder.ivSelectFlag.setVisibility(View.VISIBLE);
			viewHolder.ivThumb.setVisibility(View.VISIBLE);
			viewHolder.ivFolder.setVisibility(View.GONE);
			viewHolder.ivPlay.setVisibility(View.VISIBLE);
			viewHolder.vVideoProperties.setVisibility(View.VISIBLE);

			// Non-folder items are cast to VideoInfo.
			VideoInfo video = (VideoInfo) myWorkItem.getObject();

			// The check mark mirrors the model flag on each bind, so selections made via
			// toggleSelectFlag survive scrolling.
			if (video.getSelected())
				viewHolder.ivSelectFlag.setSelected(true);
			else
				viewHolder.ivSelectFlag.setSelected(false);

			String title = video.getTitle();
			if (title != null && !title.equals(""))
				viewHolder.tvTitle.setText(video.getTitle());
			else
				viewHolder.tvTitle.setText("未命名");

			viewHolder.tvDuration.setText(FormatUtils
					.formatTimeDuration(video.getDuration()));
			viewHolder.tvFilesize.setText(FormatUtils.getDataSize(video
					.getFilesize()));
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// getCreateTime is treated as milliseconds since the epoch.
			String createTimeText = df.format(new Date(video.getCreateTime()));
			viewHolder.tvCreateTime.setText(createTimeText);

			if (video.getThumb() != null) {
				// Cancels any pending network load for this ImageView so it cannot later overwrite
				// the local bitmap set below.
				TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
				// 显示截取的缩略图
				String thumbFilepath = Constants.THUMB_PATH + "/"
						+ video.getThumb();
				File thumbFile = new File(thumbFilepath);
				if (thumbFile.exists()) {
					// The local thumbnail is decoded at its stored size in ARGB_8888, with no
					// density scaling.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = false;
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opts.inScaled = false;
					Bitmap bitmap = BitmapFactory.decodeFile(thumbFilepath,
							opts);
					viewHolder.ivThumb.setImageBitmap(bitmap);
				} else {
					Resources res = ctx.getResources();
					Bitmap bitmap = BitmapFactory.decodeResource(res,
							R.drawable.thumb_default);
					// Width keeps the default image's aspect ratio at a height of 240; a 400×300
					// resource gives a 320×240 thumbnail.
					float thumbHeight = 240.0f;
					float thumbWidth = thumbHeight * bitmap.getWidth()
							/ bitmap.getHeight();
					Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap,
							(int) thumbWidth, (int) thumbHeight,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					bitmap.recycle();
					viewHolder.ivThumb.setImageBitmap(thumb);
				}
			} else {
				// 后台下载缩略图
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.thumb_default)
						.showImageForEmptyUri(R.drawable.ic_empty)
						.showImageOnFail(R.drawable.ic_error)
						.cacheInMemory(true).cacheOnDisc(true)
						.displayer(new RoundedBitmapDisplayer(5))
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				// With no local thumbnail name, the image is fetched from getThumbUrl, showing
				// thumb_default meanwhile and caching in memory and on disc.
				TabsActivity.imageLoader.displayImage(video.getThumbUrl(),
						viewHolder.ivThumb, options);
			}
		}

		return convertView;

	}

}

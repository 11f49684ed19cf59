/*
 * Fills a grid with the user's video records, one myvideo_item cell each, reading the caller's
 * list by reference and redrawing when refreshData swaps it. getView reuses a ViewHolder from the
 * cell's tag and fills title, duration, size, creation time and counters. It chooses a thumbnail
 * from a local file, a default drawable or a network URL, and wires a play button that opens
 * VideoActivity with the item as a Parcelable. Three overlay layouts show the item's upload state.
 * A cancel tap changes the item's upload flags directly, so the next bind of that item shows the
 * reload overlay.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VideoFileGridViewAdapter extends BaseAdapter {
	private static final String TAG = VideoFileGridViewAdapter.class.getSimpleName();
	private List<VideoInfo> coll;
	private LayoutInflater mInflater;
	private Context ctx;

	/**
	 * The three overlay layouts and the play and cancel buttons are not cached here and are looked
	 * up again on each bind.
	 */
	public static class ViewHolder {
		public TextView tvTitle;
		public TextView tvDuration;
		public TextView tvFilesize;
		public TextView tvCreateTime;
		public ImageView ivThumb;
		public TextView tvPlayCount;
		public TextView tvLikeCount;
		public ProgressBar uploadbar;
	}

	public VideoFileGridViewAdapter(Context context, List<VideoInfo> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<VideoInfo> coll) {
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
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final VideoInfo item = coll.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.myvideo_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle);
			viewHolder.tvDuration = convertView.findViewById(R.id.tvDuration);
			viewHolder.tvFilesize = convertView.findViewById(R.id.tvFilesize);
			viewHolder.tvCreateTime = convertView.findViewById(R.id.tvCreateTime);
			viewHolder.ivThumb = convertView.findViewById(R.id.ivThumb);
			viewHolder.tvLikeCount = convertView.findViewById(R.id.tvLikeCount);
			viewHolder.tvPlayCount = convertView.findViewById(R.id.tvPlayCount);
			viewHolder.uploadbar = convertView.findViewById(R.id.uploadbar);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Of videoController, reloadController and uploadController, the branches at the end of
		// getView leave exactly one visible: upload while uploading, video once uploaded, reload
		// otherwise.
		final RelativeLayout videoController = convertView.findViewById(R.id.videoController);
		final RelativeLayout reloadController = convertView.findViewById(R.id.reloadController);
		final RelativeLayout uploadController = convertView.findViewById(R.id.uploadController);

		final ImageView ivPlay = convertView.findViewById(R.id.ivPlay);
		ImageView ivCancelUpload = convertView.findViewById(R.id.ivCancelUpload);

		// If the recorded file exists under RECORD_PATH, playback opens at once; if it is missing,
		// playback opens only for an uploaded item, and otherwise the tap does nothing.
		ivPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String filePath = Constants.RECORD_PATH + "/" + item.getFilename();
				File file = new File(filePath);
				if (!file.exists()) {
					if (item.getIsUpload()) {
						Bundle bundle = new Bundle();
						bundle.putParcelable("videoInfo", item);
						Intent intent = new Intent(ctx, VideoActivity.class);
						intent.putExtras(bundle);
						ctx.startActivity(intent);						
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putParcelable("videoInfo", item);
					Intent intent = new Intent(ctx, VideoActivity.class);
					intent.putExtras(bundle);
					ctx.startActivity(intent);
				}
			}
		});

		// Reset on every bind because a recycled cell may come from an uploading item that hid the
		// button.
		ivPlay.setVisibility(View.VISIBLE);

		String title = item.getTitle();
		if (title!=null && !title.equals("")) {
			viewHolder.tvTitle.setText(item.getTitle());
		} else {
			// A null or empty title falls back to this fixed placeholder label.
			viewHolder.tvTitle.setText("未命名");
		}
		
		viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item.getDuration()));
		viewHolder.tvFilesize.setText(FormatUtils.getDataSize(item.getFilesize()));

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The creation time is read as epoch milliseconds by Date(long) and printed to the minute.
		viewHolder.tvCreateTime.setText(df.format(new Date(item.getCreateTime())));

		viewHolder.tvLikeCount.setText(String.valueOf(item.getLikeCount()));
		viewHolder.tvPlayCount.setText(String.valueOf(item.getPlayCount()));

		// A non-null thumb name means a local thumbnail; any pending loader task for this
		// ImageView is cancelled first so that a late network image meant for the cell's previous
		// item cannot overwrite it.
		if (item.getThumb() != null) {
			TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
			// 加载本地图片
			File thumbFile = new File(Constants.THUMB_PATH + "/" + item.getThumb());
			if (thumbFile.exists()) {
				// The file is decoded at full size in ARGB_8888 with no density scaling or
				// dithering.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inScaled = false;

				Bitmap bitmap = BitmapFactory.decodeFile(Constants.THUMB_PATH + "/" + item.getThumb(), opts);
				viewHolder.ivThumb.setImageBitmap(bitmap);
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.thumb_default);
				// The width keeps the drawable's aspect ratio at a height of 240; a 320x180
				// drawable gives 240*320/180 = 426.67, cut to 426 by the int cast.
				float ww = 240.0F * bitmap.getWidth() / bitmap.getHeight();
				Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, (int) ww, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				bitmap.recycle();
				viewHolder.ivThumb.setImageBitmap(thumb);
			}
		} else {
			// 使用ImageLoader显示图片
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.thumb_default) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.ic_error) // 设置图片加载/解码过程中错误时候显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
					.displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片，圆角半径为5
					.bitmapConfig(Bitmap.Config.RGB_565) // 设置成RGB 565
					.build();
			// With no local thumb name, the URL is loaded through the image loader and cached both
			// in memory and on disc.
			TabsActivity.imageLoader.displayImage(item.getThumbUrl(), viewHolder.ivThumb, options);
		}
		
		if (item.getUploading()) {
			ivPlay.setVisibility(View.INVISIBLE);
			reloadController.setVisibility(View.INVISIBLE);
			videoController.setVisibility(View.INVISIBLE);
			uploadController.setVisibility(View.VISIBLE);
			
			// The bar's maximum is the file size cast to int and is reset only when it differs; a
			// 5,000,000-byte file with 1,250,000 uploaded shows a quarter-full bar.
			if (viewHolder.uploadbar.getMax() != item.getFilesize()) {
				viewHolder.uploadbar.setMax((int)item.getFilesize());
			}
			
			viewHolder.uploadbar.setProgress((int)item.getUploadedSize());
			
			// Cancelling clears both flags on the item and switches this cell to the reload
			// overlay without notifying the adapter.
			ivCancelUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.setUploading(false);
					item.setIsUpload(false);
					reloadController.setVisibility(View.VISIBLE);
					uploadController.setVisibility(View.INVISIBLE);
					ivPlay.setVisibility(View.VISIBLE);					
				}
			});			
		} else {
			uploadController.setVisibility(View.INVISIBLE);
			// Uploaded items show the normal video controls; items neither uploading nor uploaded
			// show the reload overlay.
			if (item.getIsUpload()) {
				reloadController.setVisibility(View.INVISIBLE);
				videoController.setVisibility(View.VISIBLE);
			} else {
				videoController.setVisibility(View.INVISIBLE);
				uploadController.setVisibility(View.INVISIBLE);
				reloadController.setVisibility(View.VISIBLE);
			}			
		}

		return convertView;
	}
}

/*
 * Binds VideoInfo submissions to grid cells showing title, duration, like and play counts and a
 * thumbnail, plus a play button and a radio button. The thumbnail comes from a local file when the
 * item names one, from a scaled default image when that file is missing, or from thumbUrl through
 * TabsActivity.imageLoader when no local name is set. The play button opens VideoActivity with the
 * item as a parcel. Radio taps keep at most one item selected by clearing the flag on all other
 * items and rebinding the whole grid.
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
import android.widget.RadioButton;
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
import java.util.List;

public class SubmissionVideoGridViewAdapter extends BaseAdapter {

	private static final String TAG = SubmissionVideoGridViewAdapter.class.getSimpleName();

	private LayoutInflater mInflater;
	private List<VideoInfo> coll;
	private Context ctx;

	public SubmissionVideoGridViewAdapter(Context context, List<VideoInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<VideoInfo> coll) {
		this.coll = coll;
		this.notifyDataSetChanged();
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final VideoInfo item = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.submission_video_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = convertView
					.findViewById(R.id.tvTitle);
			viewHolder.tvDuration = convertView
					.findViewById(R.id.tvDuration);
			viewHolder.ivThumb = convertView
					.findViewById(R.id.ivThumb);
			viewHolder.tvLikeCount = convertView
					.findViewById(R.id.tvLikeCount);
			viewHolder.tvPlayCount = convertView
					.findViewById(R.id.tvPlayCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The radio button and play icon are looked up on every bind instead of being cached, and
		// rdBtn is reassigned to the current cell's radio each time.
		final RadioButton radio = convertView
				.findViewById(R.id.radioBtn);
		viewHolder.rdBtn = radio;
		ImageView ivPlay = convertView.findViewById(R.id.ivPlay);
		// Opens the player when the recording exists under RECORD_PATH; if the file is missing, it
		// opens only for items marked as uploaded, and otherwise the tap does nothing.
		ivPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filePath = Constants.RECORD_PATH + "/"
						+ item.getFilename();
				File file = new File(filePath);
				if (file.exists() == false) {
					if (item.getIsUpload() == true) {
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
		viewHolder.tvTitle.setText(item.getTitle());
		viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(item
				.getDuration()));
		viewHolder.tvLikeCount.setText(String.valueOf(item.getLikeCount()));
		viewHolder.tvPlayCount.setText(String.valueOf(item.getPlayCount()));
		// Cancels any remote load still pending for this ImageView from an earlier item, so it
		// cannot overwrite the local bitmap set below.
		if (item.getThumb() != null) {
			TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
			File file_thumb = new File(Constants.THUMB_PATH + "/"
					+ item.getThumb());
			if (file_thumb.exists() == true) {
				// Decodes the local thumbnail at 4 bytes per pixel, with no density scaling and no
				// dithering.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opts.inScaled = false;
				Bitmap bitmap = BitmapFactory.decodeFile(Constants.THUMB_PATH
						+ "/" + item.getThumb(), opts);
				viewHolder.ivThumb.setImageBitmap(bitmap);
			} else {
				// Scales the default image to a height of 240 while keeping its aspect ratio: a
				// 320x160 source gives w = 240 * 320 / 160 = 480, and extractThumbnail
				// centre-crops to 480x240.
				Bitmap bitmap = BitmapFactory.decodeResource(
						ctx.getResources(), R.drawable.thumb_default);
				float w_base = bitmap.getWidth();
				float w = 240.0F * w_base
						/ bitmap.getHeight();
				Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap,
						(int) w, 240,
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				bitmap.recycle();
				viewHolder.ivThumb.setImageBitmap(thumb);
			}
		} else {
			// With no local thumbnail name, the image is fetched from thumbUrl with rounded
			// corners, a stub while loading, and memory and disk caching.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.thumb_default)
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new RoundedBitmapDisplayer(5))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(item.getThumbUrl(),
					viewHolder.ivThumb, options);
		}
		// Walks the whole list: the tapped item takes the radio's checked state and every other
		// selected item is cleared. For example, with item 2 selected, tapping item 5 sets item 5
		// and clears item 2, and notifyDataSetChanged then rebinds every radio.
		viewHolder.rdBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				for (int i = 0; i < coll.size(); i++) {
					VideoInfo vi = coll.get(i);
					if (i == position) {
						vi.setSelected(radio.isChecked());
					} else {
						if (vi.getSelected() == true) {
							vi.setSelected(false);
						}
					}
				}
				notifyDataSetChanged();
			}
		});
		// The radio state is restored from the model on every bind, because recycled cells keep
		// whatever checked state they had before.
		if (coll.get(position).getSelected() == true) {
			viewHolder.rdBtn.setChecked(true);
		} else {
			viewHolder.rdBtn.setChecked(false);
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView tvTitle;
		public TextView tvDuration;
		public TextView tvLikeCount;
		public TextView tvPlayCount;
		public ImageView ivThumb;
		RadioButton rdBtn;
	}

}

/*
 * Binds a list of MusicInfo entries to rows. Each row shows the song's index and name, the singer,
 * album art fetched by MusicUtils from the song and album ids, and a formatted duration. The
 * entry's checked flag sets the row's radio button and decides whether its progress bar is shown.
 * The list is held by reference.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.MusicInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.iteacherphone.utils.MusicUtils;

import java.util.List;

public class MusicAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<MusicInfo> musicList;

	public MusicAdapter(Context context, List<MusicInfo> musicList) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.musicList = musicList;
	}

	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MusicInfo music = musicList.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.music_item, null);
			viewHolder.songName = convertView
					.findViewById(R.id.listName);
			viewHolder.singerName = convertView
					.findViewById(R.id.list_Singer);
			viewHolder.songImage = convertView
					.findViewById(R.id.listImage);
			viewHolder.progressBar = convertView
					.findViewById(R.id.progressBar1);
			viewHolder.tvDuration = convertView
					.findViewById(R.id.textView1);
			viewHolder.radio = convertView
					.findViewById(R.id.radioButton1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			convertView.setTag(viewHolder);
		}

		int musicIndex = music.getMusicIndex();// 获得index
		String musicName = music.getMusicName();// 获得musicName
		String musciSinger = music.getMusicSinger();// 获得musicSinger
		// A singer string containing the "<unknown>" marker is replaced by a fixed placeholder for
		// display.
		if (musciSinger.contains("<unknown>")) {
			musciSinger = "<未知>";
		}
		viewHolder.songName.setText(musicIndex + ". " + musicName);
		viewHolder.singerName.setText(musciSinger);

		Bitmap img = MusicUtils.getArtwork(context, music.getMusicId(),
				music.getAlubmId(), true);// 根据歌曲ID和专辑ID获得专辑封面图
		// When no artwork is returned the image view is left untouched, so a reused row keeps
		// whatever image it showed before.
		if (img != null) {
			viewHolder.songImage.setImageBitmap(img);
		}

		// Duration is divided by 1000 before formatting, so 215000 is passed as 215. The bar's
		// maximum keeps the undivided value, cast to int, so progress set on this bar must use
		// that same unit.
		long duration = music.getDuration();// 获得Duration 转换成分 秒
		viewHolder.tvDuration
				.setText(FormatUtils.formatTimeDuration(duration / 1000));
		viewHolder.progressBar.setMax((int) duration);// 设置进度条最大值
		viewHolder.radio.setChecked(music.getChecked());
		// Only the checked song shows its bar. INVISIBLE rather than GONE keeps the row height the
		// same either way.
		if (music.getChecked()) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public static class ViewHolder {
		public ImageView songImage;
		public TextView singerName;
		public TextView songName;
		public TextView tvDuration;
		public ProgressBar progressBar;
		public RadioButton radio;
	}
}

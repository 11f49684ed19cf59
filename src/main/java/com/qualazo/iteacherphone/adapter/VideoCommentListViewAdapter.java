/*
 * Shows the comments of a video as list rows, one video_comment_item layout per comment. It keeps
 * the caller's list by reference, refreshData swaps it and triggers a redraw, and recycled rows
 * reuse a ViewHolder kept in the row's tag. Each bind fills nickname, content, formatted time and
 * a 1-based index. It requests the rounded avatar only when the row is not already showing that
 * URL. It also attaches a click handler that either shows a toast for the logged-in user's own
 * comment or opens UserInfoActivity for the author.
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
import android.widget.Toast;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.UserInfoActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.CommentInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class VideoCommentListViewAdapter extends BaseAdapter {

	private static final String TAG = VideoCommentListViewAdapter.class.getSimpleName();
	
	private List<CommentInfo> coll;
	private LayoutInflater mInflater;
	private Context ctx;

	/**
	 * Holds the row's child views so a recycled row skips the lookups; one instance is attached to
	 * each newly inflated row.
	 */
	public static class ViewHolder {
		public TextView tvMemberNickname;
		public ImageView ivMemberHead;
		public TextView tvCommentTime;
		public TextView tvIndex;
		public TextView tvCommentContent;		
	}
 
	public VideoCommentListViewAdapter(Context context, List<CommentInfo> coll) {
		ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the passed list itself, not a copy; positions and the shown indexes are recomputed on
	 * the redraw.
	 */
	public void refreshData(List<CommentInfo> coll) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommentInfo item = coll.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.video_comment_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvMemberNickname = convertView.findViewById(R.id.tvMemberNickname);
			viewHolder.ivMemberHead = convertView.findViewById(R.id.ivMemberHead);
			viewHolder.tvCommentTime = convertView.findViewById(R.id.tvCommentTime);
			viewHolder.tvCommentContent = convertView.findViewById(R.id.tvCommentContent);
			viewHolder.tvIndex = convertView.findViewById(R.id.tvIndex);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvMemberNickname.setText(item.getNickname());
		viewHolder.tvCommentContent.setText(item.getContent());
		// The create date goes through FormatUtils with minute precision, for example "2020-03-05
		// 14:07" in this pattern.
		viewHolder.tvCommentTime.setText(FormatUtils.timestampToString(item.getCreateDate(), "yyyy-MM-dd HH:mm"));
		// Positions are 0-based, so the first comment is labelled "1".
		viewHolder.tvIndex.setText(String.valueOf(position+1));
		
		// The last requested avatar URL is stored as the ImageView's own tag, separate from the
		// holder tag on the row, so a recycled row already showing this author's avatar is not
		// reloaded.
		if (!item.getHead().equals(viewHolder.ivMemberHead.getTag())) {
			/* 显示圆角头像 */
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.default_user_head) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.default_user_head) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.ic_error) // 设置图片加载/解码过程中错误时候显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisc(false) // 设置下载的图片是否缓存在SD卡中
					.displayer(new RoundedBitmapDisplayer(5)) // 设置成圆角图片，圆角半径为5 pixel
					.bitmapConfig(Bitmap.Config.RGB_565) // 设置成RGB 565
					.build();
			TabsActivity.imageLoader.displayImage(item.getHead(), viewHolder.ivMemberHead, options);
			// The URL is recorded only after the request, so the next bind of this row can compare
			// against it.
			viewHolder.ivMemberHead.setTag(item.getHead());
		}
		
		// The listener is replaced on every bind so that it captures the current item; a recycled
		// row would otherwise open the previous author.
		viewHolder.ivMemberHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApplication myApp = BaseApplication.getInstance();
				// Comparing IDs only when logged in avoids reading the user info of a guest
				// session; guests always go to the profile screen.
				if (myApp.getIsLoggedin() && myApp.getUserInfo().getUserId()==item.getUserId()) {
					Toast toast = Toast.makeText(ctx, "亲，那是你自己哦!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Bundle bundle = new Bundle();
					// The type 0 and userId extras are what UserInfoActivity receives from this
					// screen.
					bundle.putInt("type", 0);
					bundle.putLong("userId", item.getUserId());
					Intent intent = new Intent(ctx, UserInfoActivity.class);
					intent.putExtras(bundle);
					ctx.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
}

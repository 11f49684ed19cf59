/*
 * Binds UserInfo records to list rows with nickname, city, description, three counters, a head
 * image and one action button whose meaning depends on the hosting screen. getView recycles rows
 * through a ViewHolder in the view tag. Each button listener is attached once at inflation and
 * reads its row position from the button tag, which every bind refreshes. Clicks go to
 * onItemRemove on AuthorManagerActivity or onAdd on AddAuthorActivity, so the constructor's
 * context must be an Activity or the casts throw.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.course.AddAuthorActivity;
import com.qualazo.iteacherphone.course.AuthorManagerActivity;
import com.qualazo.iteacherphone.model.bean.UserInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class AuthorListViewAdapter extends BaseAdapter {

	private static final String TAG = AuthorListViewAdapter.class
			.getSimpleName();
	private Context ctx;
	private LayoutInflater mInflater;
	private List<UserInfo> coll;
	private BaseApplication myApp;
	/**
	 * Together with whether a row belongs to the user held by BaseApplication, decides whether
	 * AuthorManagerActivity rows show the button and with which label.
	 */
	private boolean isCreator;

	public AuthorListViewAdapter(Context context, List<UserInfo> coll,boolean isCreator) {
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.myApp = BaseApplication.getInstance();
		this.isCreator=isCreator;
	}

	public void refreshData(List<UserInfo> coll) {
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

	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfo item = coll.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.author_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvNickname = convertView
					.findViewById(R.id.tvNickname);
			viewHolder.ivHead = convertView
					.findViewById(R.id.ivHead);
			viewHolder.tvCityName = convertView
					.findViewById(R.id.tvCityName);
			viewHolder.tvDescr = convertView
					.findViewById(R.id.tvDescr);
			viewHolder.tvVideoCount = convertView
					.findViewById(R.id.tvVideoCount);
			viewHolder.tvLikeCount = convertView
					.findViewById(R.id.tvLikeCount);
			viewHolder.tvFansCount = convertView
					.findViewById(R.id.tvFansCount);
			viewHolder.btnAction = convertView
					.findViewById(R.id.btnAction);
			// Attached only when a row is inflated, so a recycled button keeps this listener; it
			// resolves its row from the button tag at click time instead of capturing a position.
			viewHolder.btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity=(Activity)ctx;
					if (activity instanceof AuthorManagerActivity) {
						AuthorManagerActivity act = (AuthorManagerActivity) ctx;
						int p = (Integer) v.getTag();
						act.onItemRemove(p);
					} else if (activity instanceof AddAuthorActivity) {
						AddAuthorActivity act = (AddAuthorActivity) ctx;
						int p = (Integer) v.getTag();
						act.onAdd(p);
					}
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Must be refreshed on every bind, because a recycled button would otherwise report the
		// position of the row it was first created for.
		viewHolder.btnAction.setTag(position);
		viewHolder.tvNickname.setText(item.getNickname());
		String cityName = item.getCity();
		// Null and empty clear the city so a recycled row does not keep the previous user's city;
		// the description below follows the same rule.
		if (cityName == null || cityName.equals("")) {
			viewHolder.tvCityName.setText("");
		} else {
			viewHolder.tvCityName.setText(cityName);
		}
		String descr = item.getDescr();
		if (descr == null || descr.equals("")) {
			viewHolder.tvDescr.setText("");
		} else {
			viewHolder.tvDescr.setText(descr);
		}

		// Labels read uploaded micro-lesson count, likes received and fan count, each followed
		// directly by the value from the record.
		viewHolder.tvVideoCount.setText("上传微课数：" + item.getVideos());
		viewHolder.tvLikeCount.setText("被赞数：" + item.getLikes());
		viewHolder.tvFansCount.setText("粉丝数：" + item.getFans());
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_group_head)
				.showImageForEmptyUri(R.drawable.default_group_head)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		TabsActivity.imageLoader.displayImage(item.getHead(), viewHolder.ivHead,
				options);

		// On AuthorManagerActivity the user's own row hides the button when isCreator is true and
		// otherwise shows the quit label; any other user's row shows the remove label only when
		// isCreator is true. For example, with isCreator true another member's row offers remove,
		// while with it false that same row shows no button.
		Activity activity = (Activity) ctx;
		if (activity instanceof AuthorManagerActivity) {
			if (myApp.getUserInfo().getUserId() == item.getUserId()) {
				if(isCreator){
					viewHolder.btnAction.setVisibility(View.GONE);
				}
				else{
					viewHolder.btnAction.setVisibility(View.VISIBLE);
					viewHolder.btnAction.setText("退出");
				}
			
			} else{
				if(isCreator){
				viewHolder.btnAction.setVisibility(View.VISIBLE);
				viewHolder.btnAction.setText("移除");}
				else
				{
					viewHolder.btnAction.setVisibility(View.GONE);
				}
			}
		} else if (activity instanceof AddAuthorActivity) {
			viewHolder.btnAction.setVisibility(View.VISIBLE);
			viewHolder.btnAction.setText("添加");
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView tvNickname;
		public TextView tvCityName;
		public TextView tvDescr;
		public TextView tvVideoCount;
		public TextView tvLikeCount;
		public TextView tvFansCount;
		public ImageView ivHead;
		public Button btnAction;
	}
}

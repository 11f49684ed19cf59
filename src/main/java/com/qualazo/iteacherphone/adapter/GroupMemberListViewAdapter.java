/*
 * Binds GroupMemberInfo records into list rows built from group_member_listview_item, showing each
 * member's nickname, group video count, a marker when the member is selected, and a head image
 * loaded through TabsActivity.imageLoader. Row child views are looked up once and kept in a
 * ViewHolder stored as the row's tag. Tapping the head on any row after the first opens that
 * member's profile, unless the member is the logged-in user.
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

import com.qualazo.iteacherphone.OthersActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.GroupMemberInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class GroupMemberListViewAdapter extends BaseAdapter{
	private static final String TAG = GroupMemberListViewAdapter.class.getSimpleName();
	private List<GroupMemberInfo> coll;
	private LayoutInflater mInflater;
	private Context ctx;

	public GroupMemberListViewAdapter(Context context, List<GroupMemberInfo> coll) {
		this.ctx=context;
		this.coll=coll;
		mInflater=LayoutInflater.from(context);
	}
	
	/**
	 * Keeps the given list reference without copying it and triggers a rebind of the visible rows.
	 */
	public void refreshData(List<GroupMemberInfo> coll){
		this.coll=coll;		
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
	 * Caches one row's child views; built once per inflated row and kept in its tag.
	 */
	public static class ViewHolder {
		public ImageView ivMemberHead, ivLeft;
        public TextView tvMemberNickname;
        public TextView tvVideoCount;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		final GroupMemberInfo item=coll.get(position);		
		ViewHolder viewHolder=null;
		// With no row to recycle a new one is inflated and its holder filled; otherwise the holder
		// comes back from the tag.
		if(null==convertView) {
			convertView=mInflater.inflate(R.layout.group_member_listview_item, null);
			viewHolder=new ViewHolder();
			viewHolder.tvMemberNickname=convertView.findViewById(R.id.tvMemberNickname);
			viewHolder.ivMemberHead=convertView.findViewById(R.id.ivMemberHead);
			viewHolder.ivLeft=convertView.findViewById(R.id.ivLeft);
			viewHolder.tvVideoCount=convertView.findViewById(R.id.tvVideoCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		viewHolder.tvMemberNickname.setText(item.getNickame());
		// Both branches set ivLeft's visibility so a recycled row never keeps the selection marker
		// of the member it showed before.
		if(item.getSelected())
			viewHolder.ivLeft.setVisibility(View.VISIBLE);
		else
			viewHolder.ivLeft.setVisibility(View.INVISIBLE);
		viewHolder.tvVideoCount.setText("群微课："+item.getVideoCount());
		
		if(position>0){// 除第一项外，头像可点击查看成员资料
		viewHolder.ivMemberHead.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Compares the member with the logged-in user's id; a match only shows a toast,
				// otherwise OthersActivity starts with type 0 and the member's id.
				if(BaseApplication.getInstance().getUserId_2()==item.getId()){
					Toast toast=Toast.makeText(ctx, "亲，那是你自己哦!", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					Bundle bundle = new Bundle();
	                bundle.putInt("type", 0);
					bundle.putLong("userId", item.getId()); // 用户id
					Intent intent = new Intent(ctx, OthersActivity.class);
					intent.putExtras(bundle);
					ctx.startActivity(intent);   
				}				
			}
			
		});
		} else {
			// 复用的视图可能带有其他成员的点击事件
			viewHolder.ivMemberHead.setOnClickListener(null);
		}
		// The head is loaded only when its URL differs from the one stored in the tag; getHead
		// must not return null. The default group head serves as placeholder, empty-URL and
		// failure image alike.
		if(!item.getHead().equals(viewHolder.ivMemberHead.getTag())){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_group_head)
			.showImageForEmptyUri(R.drawable.default_group_head)
			.showImageOnFail(R.drawable.default_group_head)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.displayer(new RoundedBitmapDisplayer(5))
			.bitmapConfig(Bitmap.Config.RGB_565).build();
			TabsActivity.imageLoader.displayImage(item.getHead(), viewHolder.ivMemberHead, options);		
			viewHolder.ivMemberHead.setTag(item.getHead());
		}		
		
		return convertView;
	}

}

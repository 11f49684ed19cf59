/*
 * Shows subjects as grid cells for SubjectManagerActivity: an underlined white name, a knowledge
 * point count, and a remove icon visible only while the item is checked. changeSelection flips an
 * item's checked flag and its icon directly on the given cell. Taps on the name or remove icon
 * send the cell's position to the activity. Listeners are attached once per inflated cell, and the
 * position is written into the views' tags on every bind so recycled cells report the item they
 * show now.
 */
package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.SubjectManagerActivity;
import com.qualazo.iteacherphone.model.bean.course.SubjectItem;

import java.util.List;

public class SubjectGridViewAdapter extends BaseAdapter {

	private static final String TAG = SubjectGridViewAdapter.class
			.getSimpleName();

	/**
	 * Six opaque ARGB colours; one is picked at random for a cell's background when the cell is
	 * inflated, and a recycled cell keeps it whatever subject it later shows.
	 */
	private static final int[] colorArray = new int[] { 0xff3399cc, 0xff880000,
			0xff0000ff, 0xff008888, 0xff008800, 0xff880088 };
	private LayoutInflater mInflater;
	private List<SubjectItem> coll;
	private Context ctx;

	public SubjectGridViewAdapter(Context context, List<SubjectItem> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<SubjectItem> coll) {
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

	/**
	 * Toggles the item's checked flag and updates the remove icon of cell v, whose tag must be
	 * this adapter's ViewHolder. It calls no notifyDataSetChanged, so only v changes on screen
	 * until the next rebind.
	 */
	public void changeSelection(View v, int index) {
		if (coll.get(index).getChecked()) {
			coll.get(index).setChecked(false);
			((ViewHolder) v.getTag()).ivRemove.setVisibility(View.GONE);
		} else {
			coll.get(index).setChecked(true);
			((ViewHolder) v.getTag()).ivRemove.setVisibility(View.VISIBLE);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		SubjectItem item = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.subject_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = convertView.findViewById(R.id.tvName);
			viewHolder.tvPointCount = convertView
					.findViewById(R.id.tvPointCount);
			viewHolder.ivRemove = convertView
					.findViewById(R.id.ivRemove);
			viewHolder.vContent = convertView
					.findViewById(R.id.vContent);
			// Reads the position from the tag set in each bind. It does nothing unless ctx is a
			// SubjectManagerActivity, and ctx must be an Activity for the cast to succeed.
			viewHolder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = 0;
					Activity activity = (Activity) ctx;
					if (activity instanceof SubjectManagerActivity) {
						SubjectManagerActivity act = (SubjectManagerActivity) ctx;
						position = (Integer) v.getTag();
						act.onItemRenameClick(position);
						return;
					}
				}
			});
			viewHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = 0;
					Activity activity = (Activity) ctx;
					if (activity instanceof SubjectManagerActivity) {
						SubjectManagerActivity act = (SubjectManagerActivity) ctx;
						position = (Integer) v.getTag();
						act.onItemRemoveClick(position);
						return;
					}
				}
			});
			// Math.random() is in [0, 1), so k is in 0 to 5, always a valid index; for example
			// 0.99 * 6 = 5.94 truncates to 5.
			int k = (int) (Math.random() * 6);
			viewHolder.vContent.setBackgroundColor(colorArray[k]);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Refreshed on every bind, since the click listeners above were created for whichever item
		// first used this cell.
		viewHolder.tvName.setTag(position);
		viewHolder.ivRemove.setTag(position);
		viewHolder.tvName.setTextColor(0xffffffff);
		// setFlags replaces every paint flag with underline only, which is why anti-aliasing is
		// switched back on right after.
		viewHolder.tvName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		viewHolder.tvName.getPaint().setAntiAlias(true);
		viewHolder.tvName.setText(item.getSubjectInfo().getName());
		int count = item.getSubjectInfo().getKnowledgePointList().size();
		viewHolder.tvPointCount.setText("知识点数量：" + String.valueOf(count));
		// Visibility is set in both cases because a recycled cell may still show the icon from a
		// previously checked item.
		if (item.getChecked() == true) {
			viewHolder.ivRemove.setVisibility(View.VISIBLE);
		} else {
			viewHolder.ivRemove.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView tvName;
		public TextView tvPointCount;
		public ImageView ivRemove;
		public View vContent;
	}

}

/*
 * Binds exercise entries to simple read-only rows that show the paper title, the question number,
 * a type label and the names of the exercise's knowledge points resolved through MapManager. Rows
 * are reused through a ViewHolder stored in the row's tag, and each bind rewrites all four texts.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.ExerciseInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;

import java.util.List;

public class ExerciseListViewAdapter extends BaseAdapter {
	private static final String TAG = ExerciseListViewAdapter.class
			.getSimpleName();
	private Context ctx = null;
	private List<ExerciseInfo> coll = null;
	private LayoutInflater mInflater = null;
	BaseApplication myApp = null;

	public ExerciseListViewAdapter(Context context, List<ExerciseInfo> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	/**
	 * Replaces the backing list by reference and asks the list to redraw its rows.
	 */
	public void refreshData(List<ExerciseInfo> coll) {
		this.coll = coll;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	/**
	 * The id is the position, so it is only stable while the list order does not change.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ExerciseInfo item = coll.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.exercise_simple_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvPaper = convertView
					.findViewById(R.id.tvPaper);
			viewHolder.tvQNum = convertView
					.findViewById(R.id.tvQNumber);
			viewHolder.tvType = convertView
					.findViewById(R.id.tvType);
			viewHolder.tvKnowledges = convertView
					.findViewById(R.id.tvKnowledges);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvPaper.setText("题集：" + item.getPaperTitle());
		// With QNum1 2 and QNum2 0 only "第2大题" is shown; with QNum2 3 the text becomes "第2大题
		// 第3小题".
		String sQNum = "第" + String.valueOf(item.getQNum1()) + "大题";
		if(item.getQNum2() > 0) {
			sQNum = sQNum + " 第" + String.valueOf(item.getQNum2()) + "小题";
		}
		viewHolder.tvQNum.setText(sQNum);
		String type = "题型：未知";
		// Type codes 0 to 3 each map to a fixed label; any other code keeps the default label.
		switch (item.getType()) {
		case 0:
			type = "题型：主观题";
			break;
		case 1:
			type = "题型：单选题";
			break;
		case 2:
			type = "题型：判断题";
			break;
		case 3:
			type = "题型：多选题";
			break;
		default:
			break;
		}
		
		viewHolder.tvType.setText(type);
		String knowledges = null;
		// Ids with no entry in MapManager are skipped; the first found name follows the prefix and
		// later names are appended after ", ".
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
		// A null result means no id resolved, including an empty id list, and the fixed fallback
		// text is shown.
		if (knowledges != null) {
			viewHolder.tvKnowledges.setText(knowledges);
		} else {
			viewHolder.tvKnowledges.setText("无知识点标签");
		}
		return convertView;
	}

	/**
	 * View holder.
	 */
	public static class ViewHolder {
		public TextView tvPaper;
		public TextView tvQNum;
		public TextView tvType;
		public TextView tvKnowledges;
	}
}

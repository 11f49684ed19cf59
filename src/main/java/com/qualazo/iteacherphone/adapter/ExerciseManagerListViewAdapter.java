/*
 * Binds exercise items to rows that, besides the paper title, question number, type label and
 * knowledge point names, show a checked mark and the exercise's HTML content. Each bind starts a
 * worker thread that parses the content with Html.fromHtml, downloading any embedded images
 * through an ImageGetter, and posts the result back through MyHandler. The bound item is stored as
 * the content view's tag, and the handler uses it to drop results for rows that have since been
 * rebound to another item. The handler holds the ViewHolder only weakly, so a pending result does
 * not keep the row's views alive.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.MapManager;
import com.qualazo.iteacherphone.model.bean.course.ExerciseItem;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ExerciseManagerListViewAdapter extends BaseAdapter {
	private static final String TAG = ExerciseManagerListViewAdapter.class
			.getSimpleName();
	private Context ctx = null;
	private List<ExerciseItem> coll = null;
	private LayoutInflater mInflater = null;
	BaseApplication myApp = null;

	public ExerciseManagerListViewAdapter(Context context,
			List<ExerciseItem> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
		myApp = BaseApplication.getInstance();
	}

	/**
	 * Replaces the backing list by reference and triggers a redraw; content threads already
	 * running still deliver for the old items, and those results are dropped by the tag check.
	 */
	public void refreshData(List<ExerciseItem> coll) {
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ExerciseItem item = coll.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.exercise_manager_item,
					null);
			viewHolder = new ViewHolder();
			viewHolder.tvPaper = convertView
					.findViewById(R.id.tvPaper);
			viewHolder.tvQNum = convertView
					.findViewById(R.id.tvQNumber);
			viewHolder.tvContent = convertView
					.findViewById(R.id.tvContent);
			viewHolder.tvType = convertView
					.findViewById(R.id.tvType);
			viewHolder.tvKnowledges = convertView
					.findViewById(R.id.tvKnowledges);
			viewHolder.ivSelect = convertView
					.findViewById(R.id.ivSelect);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvPaper.setText("题集：" + item.getExerciseInfo().getPaperTitle());
		String sQNum = "第" + String.valueOf(item.getExerciseInfo().getQNum1()) + "大题";
		// A second-level number of 0 or less is treated as absent, so only the first-level number
		// is shown.
		if(item.getExerciseInfo().getQNum2() > 0) {
			sQNum = sQNum + " 第" + String.valueOf(item.getExerciseInfo().getQNum2()) + "小题";
		}
		viewHolder.tvQNum.setText(sQNum);
		String type = "题型：未知";
		// Codes 0 to 3 map to fixed labels, and any other code leaves the default label in place.
		switch (item.getExerciseInfo().getType()) {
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
		// Ids unknown to MapManager are skipped, and a list with no resolvable id falls through to
		// the fallback text below.
		for (int i = 0; i < item.getExerciseInfo().getKnowledgePointIdList()
				.size(); i++) {
			long kpId = item.getExerciseInfo().getKnowledgePointIdList()
					.get(i);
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
		// Both branches set visibility and selection, so a recycled row never keeps the mark of a
		// previous item.
		if (item.getChecked()) {
			viewHolder.ivSelect.setVisibility(View.VISIBLE);
			viewHolder.ivSelect.setSelected(true);
		} else {
			viewHolder.ivSelect.setSelected(false);
			viewHolder.ivSelect.setVisibility(View.GONE);
		}
		// Lets content taller than the view scroll inside the TextView.
		viewHolder.tvContent.setMovementMethod(ScrollingMovementMethod
				.getInstance());
		// Created here on the UI thread, so the handler is bound to the main looper and
		// handleMessage runs where views may be touched.
		MyHandler myHandler = new MyHandler(viewHolder);
		viewHolder.tvContent.setTag(item);
		// Cleared first so a recycled row does not show the previous item's content while the new
		// one is parsed.
		viewHolder.tvContent.setText("");
		// the HTML content and its images are loaded off the UI thread
		Thread t = new Thread(new Runnable() {
			// Obtained once when the runnable is built and sent once at the end of run.
			Message msg = Message.obtain();

			@Override
			public void run() {
				ImageGetter imageGetter = new ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						URL url;
						try {
							url = new URL(source);
							try (InputStream is = url.openStream()) {
								drawable = Drawable.createFromStream(is, null);
							}
							// Bounds are set to the image's own size because a drawable with empty
							// bounds takes no space in the text.
							if (drawable != null)
								drawable.setBounds(0, 0, drawable
										.getIntrinsicWidth(), drawable
										.getIntrinsicHeight());
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return drawable;
					}
				};
				
				CharSequence content = Html.fromHtml(
						item.getExerciseInfo().getContent(), imageGetter, null);
				
				// The handler acts only on this code, and the array pairs the item the work was
				// started for with the parsed text.
				msg.what = 0x101;
				msg.obj = new Object[] { item, content };
				myHandler.sendMessage(msg);
			}
		});
		t.start();
		return convertView;
	}

	/**
	 * Static, with a weak reference, so a queued message holds neither the adapter nor the row's
	 * views.
	 */
	static private class MyHandler extends Handler {
		WeakReference<ViewHolder> mViewHolder = null;

		public MyHandler(ViewHolder viewHolder) {
			mViewHolder = new WeakReference<ViewHolder>(viewHolder);
		}

		public void handleMessage(Message msg) {
			ViewHolder viewHolder = mViewHolder.get();
			switch (msg.what) {
			// Replaces the row's content with the parsed HTML carried in msg.obj, if the row
			// still shows the same item.
			case 0x101:
				// The check compares references, so a result is applied only if the tag still
				// holds the very same object, not an equal copy loaded later.
				Object[] result = (Object[]) msg.obj;
				if (viewHolder != null // null: the row's views are gone
						&& viewHolder.tvContent.getTag() == result[0])
					viewHolder.tvContent.setText((CharSequence) result[1]);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * One instance per inflated row, kept in the row's tag so rebinding reuses the looked-up
	 * views.
	 */
	public static class ViewHolder {
		public TextView tvPaper;
		public TextView tvQNum;
		public TextView tvContent;
		public TextView tvType;
		public TextView tvKnowledges;
		public ImageView ivSelect;
	}
}

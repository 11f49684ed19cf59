package com.qualazo.iteacherphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.course.ExerciseSettingsActivity;
import com.qualazo.iteacherphone.model.bean.course.ThinkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Shows ThinkInfo items as grid cells whose HTML content is turned into styled text on a
 * background thread, with images fetched over the network, and then posted back through a per-cell
 * Handler. Each ViewHolder records the id of the item it shows; a new render starts only when a
 * recycled cell receives a different id, and results carrying another id are dropped. When enabled
 * at construction, a remove icon sends the cell's position to ExerciseSettingsActivity.
 */
public class ThinkGridViewAdapter extends BaseAdapter {

	private static final String TAG = ThinkGridViewAdapter.class.getSimpleName();

	private LayoutInflater mInflater;
	private List<ThinkInfo> coll;
	private Context ctx;
	/**
	 * Fixed at construction and applied only when a cell is inflated, so all cells share the same
	 * remove-icon setting.
	 */
	private boolean showRemove;

	public ThinkGridViewAdapter(Context context, List<ThinkInfo> coll,
			boolean showRemove) {
		this.ctx = context;
		this.coll = coll;
		this.showRemove = showRemove;
		mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<ThinkInfo> coll) {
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
		ThinkInfo item = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.think_item, null);
			viewHolder = new ViewHolder();
			// Recorded before showContent runs, because showContent captures this id to tag its
			// result.
			viewHolder.itemId = item.getId();
			viewHolder.tvContent = convertView
					.findViewById(R.id.tvContent);
			viewHolder.ivRemove = convertView
					.findViewById(R.id.ivRemove);
			if (showRemove == true) {
				viewHolder.ivRemove.setVisibility(View.VISIBLE);
				viewHolder.ivRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position;
						Activity activity = (Activity) ctx;
						if (activity instanceof ExerciseSettingsActivity) {
							ExerciseSettingsActivity act = (ExerciseSettingsActivity) ctx;
							// The position comes from the tag refreshed on each bind. Nothing
							// happens unless ctx is an ExerciseSettingsActivity, and ctx must be
							// an Activity for the cast to succeed.
							position = (Integer) v.getTag();
							act.onThinkRemoveClick(position);
							return;
						}
					}
				});
			} else {
				viewHolder.ivRemove.setVisibility(View.GONE);
			}
			// Created with the no-argument Handler constructor on the thread that calls getView,
			// so handleMessage runs on that thread's Looper, where the TextView may be changed.
			viewHolder.myHandler = new MyHandler(viewHolder);
			convertView.setTag(viewHolder);
			showContent(viewHolder, item.getContent());
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled cell renders again only when its item id changed; the same id keeps the
			// text already shown and starts no new thread.
			if (item.getId() != viewHolder.itemId) {
				viewHolder.itemId = item.getId();
				showContent(viewHolder, item.getContent());
			}
		}
		if (viewHolder.ivRemove != null) {
			viewHolder.ivRemove.setTag(position);
		}
		return convertView;
	}

	/**
	 * Starts one thread per call. The thread parses the HTML, and the ImageGetter blocks on a
	 * network download for each image source. A malformed URL or read failure only prints the
	 * stack trace and yields a null drawable. The parsed text and the itemId snapshot go to the
	 * holder's handler in a single message.
	 */
	private void showContent(final ViewHolder viewHolder, final String html) {
		final long itemId = viewHolder.itemId;
		Thread t = new Thread(new Runnable() {
			// The message is obtained when the Runnable is built, on the calling thread, and is
			// sent exactly once from run.
			Message msg = Message.obtain();

			@Override
			public void run() {
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						URL url;
						try {
							url = new URL(source);
							InputStream is = url.openStream();
							try {
								drawable = Drawable.createFromStream(
										is, null); // 获取网落图片
							} finally {
								is.close();
							}
							// Bounds are set to the image's intrinsic size because a drawable with
							// no bounds would be drawn with zero size.
							if (drawable != null) {
								drawable.setBounds(0, 0,
										drawable.getIntrinsicWidth(),
										drawable.getIntrinsicHeight());
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return drawable;
					}
				};
				CharSequence content = Html
						.fromHtml(html, imageGetter, null);
				// 257 is the only what value handleMessage acts on.
				msg.what = 257;
				msg.obj = content;
				msg.getData().putLong("itemId", itemId);
				viewHolder.myHandler.sendMessage(msg);
			}
		});
		t.start();
	}

	private static class MyHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not by itself keep the holder reachable.
		 */
		WeakReference<ViewHolder> mViewHolder;

		public MyHandler(ViewHolder viewHolder) {
			mViewHolder = new WeakReference<ViewHolder>(viewHolder);
		}

		@Override
		public void handleMessage(Message msg) {
			ViewHolder viewHolder = mViewHolder.get();
			if (msg.what == 257 && viewHolder != null // null: the row's views are gone
					&& msg.getData().getLong("itemId") == viewHolder.itemId) {
				viewHolder.tvContent.setText((CharSequence) msg.obj);
			}
			super.handleMessage(msg);
		}
	}

	public static class ViewHolder {
		public long itemId;
		public ImageView ivRemove;
		public TextView tvContent;
		public MyHandler myHandler;
	}

}

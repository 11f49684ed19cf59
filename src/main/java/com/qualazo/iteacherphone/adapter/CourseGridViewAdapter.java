/*
 * Adapts CourseInfo records to grid cells showing course name, a catalog name resolved from the
 * course's catalog code, an author line and a thumbnail. getView recycles cells through a
 * ViewHolder stored in the view tag, looks up the catalog name through CatalogManager on every
 * bind, and hands the thumbnail URL to the image loader held statically by TabsActivity.
 * refreshData replaces the held list reference and notifies the grid.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.manager.CatalogManager;
import com.qualazo.iteacherphone.model.bean.course.CourseInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class CourseGridViewAdapter extends BaseAdapter {
	private static final String TAG = CourseGridViewAdapter.class
			.getSimpleName();
	private Context ctx;
	private LayoutInflater mInflater;
	private List<CourseInfo> coll;
	BaseApplication myApp ;
	public CourseGridViewAdapter(Context context, List<CourseInfo> coll) {
		ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		this.myApp = BaseApplication.getInstance();
	}

	public void refreshData(List<CourseInfo> coll) {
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

	public View getView(int position, View convertView, ViewGroup parent) {
		CourseInfo item = coll.get(position);

		ViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.course_grid_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvCourseName = convertView
					.findViewById(R.id.tvCourseName);
			viewHolder.tvCatalogName = convertView
					.findViewById(R.id.tvCatalogName);
			viewHolder.tvAuthor = convertView
					.findViewById(R.id.tvAuthor);

			viewHolder.ivFace = convertView
					.findViewById(R.id.ivFace);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvCourseName.setText(item.getName());

		// Resolved on each bind through the CatalogManager instance for this context, so a cell
		// shows whatever name getName2ByCode returns for that code at draw time.
		String catalogName=CatalogManager.getInstance(ctx).getName2ByCode((item.getCatalogCode()));
		viewHolder.tvCatalogName.setText(catalogName);
		// The author line is the label_author string resource with the author value appended
		// directly, with no separator added here.
		viewHolder.tvAuthor.setText(ctx.getResources().getString(
				R.string.label_author)
				+ item.getAuthor());
		// Course thumbnails use the small default face while loading or for an empty URL and an
		// error icon on failure; they are cached only in memory, rounded with radius 5 and decoded
		// as RGB_565.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_course_face_small)
				.showImageForEmptyUri(R.drawable.default_course_face_small)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(false).displayer(new RoundedBitmapDisplayer(5))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Loads the thumbnail URL rather than a full-size face, asynchronously, with the stub
		// image shown until it arrives.
		TabsActivity.imageLoader.displayImage(item.getFaceThumbUrl(), viewHolder.ivFace,
				options);
		return convertView;
	}

	public static class ViewHolder {
		public TextView tvCourseName;
		public TextView tvCatalogName;
		public TextView tvAuthor;
		public ImageView ivFace;
	}

}

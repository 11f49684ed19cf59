/*
 * Binds MyWorkItem rows to a list. Type 1 rows show a custom folder, and all other rows show a
 * recorded video with its title, duration, size, creation time, thumbnail, upload state and upload
 * progress. Rows are inflated once and reused through a ViewHolder tag. Four click listeners are
 * attached at inflation, and each bind stamps the current position onto the clickable views so the
 * listeners look up the right item in coll at click time. Playing opens VideoActivity with the
 * item's VideoInfo, while renaming and deleting are forwarded to MyWorkListActivity when it is the
 * context. Cancelling an upload changes the shared VideoInfo objects in coll directly.
 */
package com.qualazo.iteacherphone.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.iteacherphone.MyWorkListActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.TabsActivity;
import com.qualazo.iteacherphone.VideoActivity;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.CustomFolderInfo;
import com.qualazo.iteacherphone.model.bean.MyWorkItem;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyWorkListViewAdapter extends BaseAdapter{

	private static final String TAG = MyWorkListViewAdapter.class.getSimpleName();
    /**
     * Backing items. The listeners index into whichever list refreshData last installed.
     */
    private List<MyWorkItem> coll;
	private LayoutInflater mInflater;
	private Context ctx;

	public MyWorkListViewAdapter(Context context, List<MyWorkItem> coll){
		this.ctx = context;
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
	}

	public void refreshData(List<MyWorkItem> coll){
		this.coll = coll;
		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */

	public int getCount(){
		return coll.size();
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */

	public Object getItem(int position){
		return coll.get(position);
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	
	public long getItemId(int position){
		return position;
	}

	public int getViewTypeCount(){
		return 2;
	}

	/**
	 * Flips the delete icon of row view v between shown and gone; v's tag must be a ViewHolder
	 * from getView. Video rows reset the icon to gone on their next bind, while folder rows keep
	 * the toggled state.
	 */
	public void toggleDelButton(View v) {
		ImageView ivDel = ((ViewHolder) v.getTag()).ivDel;
			
		if (ivDel != null) {
			if (ivDel.getVisibility() == View.VISIBLE) {
				ivDel.setVisibility(View.GONE);
			}
			else {
				ivDel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View,android.view.ViewGroup)
	 */
	
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder viewHolder;
		MyWorkItem item = coll.get(position);
		
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.my_work_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = convertView.findViewById(R.id.tvTitle);
			viewHolder.tvDuration = convertView.findViewById(R.id.tvDuration);
			viewHolder.tvFilesize = convertView.findViewById(R.id.tvFilesize);
			viewHolder.tvCreateTime = convertView.findViewById(R.id.tvCreateTime);
			viewHolder.ivThumb = convertView.findViewById(R.id.ivThumb);
			viewHolder.ivFolder = convertView.findViewById(R.id.ivFolder);
			viewHolder.ivPlay = convertView.findViewById(R.id.ivPlay);
			viewHolder.uploadbar = convertView.findViewById(R.id.uploadbar);
			viewHolder.vVideoProperties = convertView.findViewById(R.id.vVideoProperties);
			viewHolder.vUploadController = convertView.findViewById(R.id.uploadController);
			viewHolder.ivCancelUpload = convertView.findViewById(R.id.ivCancelUpload);
			viewHolder.ivDel = convertView.findViewById(R.id.ivDel);
			viewHolder.ivUploadFlag = convertView.findViewById(R.id.ivUploadFlag);
			viewHolder.vUploadFlag = convertView.findViewById(R.id.vUploadFlag);
			viewHolder.tvUploadFlag = convertView.findViewById(R.id.tvUploadFlag);

			
			viewHolder.ivPlay.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The position comes from the tag set at the latest bind. The item's object is
					// cast to VideoInfo, matching video rows, where the play icon is visible.
					int p = (Integer) v.getTag();
					MyWorkItem m = coll.get(p);
					VideoInfo video = (VideoInfo) m.getObject();
					
					// Playback is refused while the video is still uploading.
					if(video.getUploading()) {
						Toast.makeText(ctx, "上传中，请等待上传完成后再播放...", Toast.LENGTH_LONG).show();
					}
					else {
						String filePath = Constants.RECORD_PATH+"/"+video.getFilename();
						File file = new File(filePath);

						// When the local file is missing, VideoActivity is started only for a
						// video already marked uploaded; otherwise the click does nothing.
						if(!file.exists()){
							// 本地视频文件已经不存在
							if(video.getIsUpload()) {
								Bundle bundle = new Bundle();
								bundle.putParcelable("videoInfo", video);
								Intent intent = new Intent(ctx,VideoActivity.class);
								intent.putExtras(bundle);
								ctx.startActivity(intent);						
							}
						}
						else {
							// A local file exists, so the same VideoInfo is passed under the
							// videoInfo key.
							Bundle bundle = new Bundle();
							bundle.putParcelable("videoInfo", video);
							Intent intent = new Intent(ctx,VideoActivity.class);
							intent.putExtras(bundle);
							ctx.startActivity(intent);						
						}											
					} 	
				}
			});
			
			viewHolder.ivCancelUpload.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					MyWorkItem m = coll.get(p);
					VideoInfo video = (VideoInfo) m.getObject();	
					// Clears both flags on the shared VideoInfo, so later binds show it as not
					// uploaded and hide the progress area. Only the button's parent is hidden
					// right away, and the adapter is not notified.
					video.setUploading(false);
					video.setIsUpload(false);
					View parentView = (View) v.getParent();
					parentView.setVisibility(View.GONE);
				}
			});
				
			
			viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					MyWorkItem m = coll.get(p);
					
					// Type 0 items are ignored. Any other type asks the activity to rename the
					// item at p, but only when the context is a MyWorkListActivity.
					if (m.getType() != 0) {
						if (ctx instanceof MyWorkListActivity) {
							MyWorkListActivity act = (MyWorkListActivity) ctx;
							act.renameFolder(p);
						}
					}						
				}
			});

			viewHolder.ivDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					MyWorkItem m = coll.get(p);
		
					// Same type and context checks as the title listener, and the clicked view is
					// passed along with the position.
					if (m.getType() != 0) {
						if (ctx instanceof MyWorkListActivity) {
							MyWorkListActivity act = (MyWorkListActivity) ctx;
							act.deleteFolder(v, p);
						}
					}
				}
			});
			
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Tags are refreshed on every bind because a recycled row may now stand for a different
		// position.
		viewHolder.ivPlay.setTag(position);
		viewHolder.ivCancelUpload.setTag(position);
		viewHolder.tvTitle.setTag(position);
		viewHolder.ivDel.setTag(position);
		
		// Folder rows hide every video-only part. The folder image is set on ivThumb even though
		// it is hidden, and ivDel is not touched here.
		if (item.getType() == 1) {
			viewHolder.ivThumb.setVisibility(View.GONE);
			viewHolder.ivFolder.setVisibility(View.VISIBLE);
			viewHolder.ivPlay.setVisibility(View.GONE);
			viewHolder.vUploadFlag.setVisibility(View.GONE);
			viewHolder.vVideoProperties.setVisibility(View.GONE);
			viewHolder.vUploadController.setVisibility(View.GONE);
			viewHolder.ivThumb.setImageResource(R.drawable.custom_folder_128);
			CustomFolderInfo cfi = (CustomFolderInfo)item.getObject();
			viewHolder.tvTitle.setText(cfi.getFolderName());
		}
		else {		
			viewHolder.ivThumb.setVisibility(View.VISIBLE);
			viewHolder.ivFolder.setVisibility(View.GONE);
			viewHolder.ivPlay.setVisibility(View.VISIBLE);
			viewHolder.vUploadFlag.setVisibility(View.VISIBLE);
			viewHolder.vVideoProperties.setVisibility(View.VISIBLE);

			
			// Video rows always start with the delete icon hidden, whatever toggleDelButton left
			// on the recycled view.
			viewHolder.ivDel.setVisibility(View.GONE);
			
			VideoInfo video = (VideoInfo) item.getObject();
					
			String title = video.getTitle();
		    // A null or empty title falls back to a fixed placeholder label.
		    if (title==null || title.equals("")) {
		    	viewHolder.tvTitle.setText("未命名");
		    }
		    else {
		    	viewHolder.tvTitle.setText(video.getTitle());
		    }
			viewHolder.tvDuration.setText(FormatUtils.formatTimeDuration(video.getDuration()));
			
			viewHolder.tvFilesize.setText(FormatUtils.getDataSize(video.getFilesize()));
			
			// createTime is read as milliseconds since the epoch and formatted in the device's
			// default time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String createTimeText = df.format(new Date(video.getCreateTime()));
			viewHolder.tvCreateTime.setText(createTimeText);
			
			if(video.getThumb() != null){
				// Cancels any pending image-loader request for this recycled view, so a late
				// network thumbnail cannot overwrite the bitmap set below.
				TabsActivity.imageLoader.cancelDisplayTask(viewHolder.ivThumb);
				File tFile = new File(Constants.THUMB_PATH+"/"+video.getThumb());
				if(tFile.exists()){
					// Decodes the local thumbnail as ARGB_8888 with density scaling off, so its
					// pixel size matches the file.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither=false;
					opts.inPreferredConfig=Bitmap.Config.ARGB_8888;
					opts.inScaled=false;						
					Bitmap bitmap = BitmapFactory.decodeFile(Constants.THUMB_PATH+"/"+video.getThumb(),opts);		
					viewHolder.ivThumb.setImageBitmap(bitmap);
				} 
				else
				{
					Resources res = ctx.getResources();
					Bitmap	bmp = BitmapFactory.decodeResource(res, R.drawable.thumb_default);
					// When the named thumbnail file is missing, the default drawable is scaled to
					// height 240 keeping its aspect ratio. For example, a 320 by 180 decoded
					// bitmap gives width 240 * 320 / 180 = 426.67, truncated to 426.
					float scaleXY = 240;
					float realWidth = bmp.getWidth();				
					float scaledWidth = scaleXY * realWidth / bmp.getHeight();  //保持原始比例
					Bitmap thumb = ThumbnailUtils.extractThumbnail(bmp, (int) scaledWidth, (int) scaleXY, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);	
					bmp.recycle();
					viewHolder.ivThumb.setImageBitmap(thumb);
				}	
			}
			else
			{
				// With no local thumbnail name, the image comes from thumbUrl. It is cached in
				// memory and on disk, uses stub, empty-URL and failure drawables, and has corners
				// rounded with radius 5.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
														.showStubImage(R.drawable.thumb_default)
														.showImageForEmptyUri(R.drawable.ic_empty)
														.showImageOnFail(R.drawable.ic_error)
														.cacheInMemory(true)
														.cacheOnDisc(true)
														.displayer(new RoundedBitmapDisplayer(5))
														.bitmapConfig(Bitmap.Config.RGB_565)
														.build();
													
				TabsActivity.imageLoader.displayImage(video.getThumbUrl(), viewHolder.ivThumb, options);
			}
			
			// 上传与未上传状态图标显示
			if(video.getIsUpload()) {
				// The icon and label reflect only the isUpload flag, separate from any upload in
				// progress.
				viewHolder.ivUploadFlag.setImageResource(R.drawable.clound_uploaded_48);
				viewHolder.tvUploadFlag.setText("已上传");
			}
			else {
				viewHolder.ivUploadFlag.setImageResource(R.drawable.cloud_to_upload_48);
				viewHolder.tvUploadFlag.setText("未上传");
			}
			
			// 上传进度条显示
			if(video.getUploading()) {
				// The progress bar counts bytes. Its maximum is the file size, reset only when it
				// differs, and its progress is the uploaded byte count cast to int.
				viewHolder.vUploadController.setVisibility(View.VISIBLE);
				if(viewHolder.uploadbar.getMax() != video.getFilesize()) {
					viewHolder.uploadbar.setMax((int) video.getFilesize());
				}
				viewHolder.uploadbar.setProgress((int) video.getUploadedSize());
			}
			else {
				viewHolder.vUploadController.setVisibility(View.GONE);
			}
		}
		return convertView;
	}	
	
	/**
	 * Cached child views of one row, found at inflation and stored as the row's tag.
	 */
	public static class ViewHolder {

        public TextView tvTitle;
        public ImageView ivThumb;
        public ImageView ivFolder;
        public ImageView ivPlay;
        public TextView tvDuration;
        public TextView tvFilesize;
        public TextView tvCreateTime;
        public ProgressBar uploadbar;
        public View vVideoProperties;
        public View vUploadController;
        public ImageView ivCancelUpload;
        public ImageView ivDel;
        public ImageView ivUploadFlag;
        public View vUploadFlag;
        public TextView tvUploadFlag;
    }
}

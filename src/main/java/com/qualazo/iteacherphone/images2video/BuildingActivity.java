/*
 * Turns the gallery held in Images2VideoData into an MP4 on a background thread, then hands the
 * result to PreviewActivity. onCreate reads the optional catalog extras, names the output after
 * the current time, sizes the progress bar at 100 steps per image and starts ProcessThread. The
 * thread drives the native OpenCV effects one frame at a time and feeds each rendered 960x720
 * frame to the FFmpeg encoder. It then adds background music or copies the file, and reports
 * progress, success or failure through handler messages. On success the handler registers the
 * video with the media store, writes a 240-pixel-high PNG thumbnail and opens the preview;
 * onDestroy stops the thread through its isDone flag.
 */
package com.qualazo.iteacherphone.images2video;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.PreviewActivity;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.model.bean.ImageSize;
import com.qualazo.iteacherphone.utils.ImageUtil;
import com.qualazo.opencv.OpencvJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

public class BuildingActivity extends AppCompatActivity {
	private Toolbar toolbar;
	
	public static final int BUILD_RESULT_FAILED = 1001;
	private static final int MSG_SUCCESSED = 1001;
	private static final int MSG_FAILED = 1002;
	private static final int MSG_PROGRESS = 1003;

	/**
	 * Singleton the worker thread reads for the gallery list, music and title; its gallery must
	 * hold at least one image before this activity starts, since onCreate and run index into it.
	 */
	Images2VideoData m_data;
	private ProgressBar mProgressBar;
	private ProcessThread mProcessThread;
	/**
	 * Set in onCreate to the current milliseconds plus ".mp4"; the output video takes this name,
	 * and so does the thumbnail with ".png" in place of the extension.
	 */
	private String mNewFilename;
	/**
	 * Written in seconds by the worker thread before it posts MSG_SUCCESSED, and read by the
	 * handler when it builds the preview extras.
	 */
	private long mDuration = 0;
	private String mCatalogCode = "000000";
	private long mCustomFolderId = 0;

	private final static String TAG="BuildingActivity";
	
	/**
	 * Created on the main thread, so every MSG_ code from ProcessThread is handled there; all
	 * dialogs and the hand-off to PreviewActivity happen only in this handler.
	 */
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
		switch(msg.what){
			case MSG_SUCCESSED:
			{
				File file = new File(Constants.RECORD_PATH+"/"+mNewFilename);
				scanMediaFile(file);

				// The media scan runs asynchronously, and the thumbnail is read straight from the
				// file path, so it does not wait for the scan.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(Constants.RECORD_PATH+"/"+mNewFilename, MediaStore.Images.Thumbnails.MINI_KIND);
		        if(bitmap!=null){
		            //按照原视频的宽高比压缩
		            int width =(int)Math.floor(bitmap.getWidth()*(240.0f/(float)bitmap.getHeight()));
		            Bitmap thumbBitmap = ImageUtil.swscale(bitmap,width, 240);
		            // The original is recycled only when swscale returned a different bitmap;
		            // otherwise it is the thumbnail still to be written.
		            if(thumbBitmap != bitmap){
		            	bitmap.recycle();
		            }
		            
					// Keeps the part before the first dot, so "1234.mp4" becomes "1234.png".
					String thumbFilename = mNewFilename.split("[.]")[0]+".png";
		            createThumbFile(thumbBitmap, thumbFilename);
		            thumbBitmap.recycle();

		            Bundle bundle = new Bundle();
		            bundle.putString("file", mNewFilename);
		            bundle.putString("thumb", thumbFilename);
		            bundle.putLong("duration", mDuration);
		            bundle.putString("catalogCode", mCatalogCode); 
		            bundle.putLong("customFolderId", mCustomFolderId);
		            
		            Intent intent = new Intent(BuildingActivity.this, PreviewActivity.class);
		            intent.putExtras(bundle);
		            startActivity(intent);
		            
		            // Finishing here removes the build screen, so leaving the preview does not
		            // return to it.
		            finish();
		        }else{
		        	// 提示信息
		    		String info = "无法为新视频创建缩略图!";

		    		AlertDialog.Builder builder = new AlertDialog.Builder(BuildingActivity.this);
		    		builder.setMessage(info);
		    		builder.setTitle("提示");
		    		builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.dismiss();  
		    				
		    				finish();
		    			}
		    		});

		    		builder.create().show();
		        }
				break;
			}
			case MSG_FAILED:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(BuildingActivity.this);
	            builder.setMessage("很抱歉，生成新视频失败!");
	            builder.setTitle("提示");
	            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	finish();
	                }
	            });
	            builder.create().show();
	            break;
			}
			case MSG_PROGRESS:
			{
				// The value is the worker's loop counter, not a 0-100 figure; it fits because
				// onCreate set the maximum to 100 per image.
				Bundle data = msg.getData();
				int value = data.getInt("percent");

				mProgressBar.setProgress(value);
				break;
			}
		}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_building);


		// Both keys are optional; without them the defaults "000000" and 0 are passed on to the
		// preview unchanged.
		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("catalogCode"))
			mCatalogCode = bundle.getString("catalogCode");
		if(bundle.containsKey("customFolderId"))
			mCustomFolderId = bundle.getLong("customFolderId");

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("视频生成");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setDisplayShowHomeEnabled(false);
    	getSupportActionBar().setDisplayShowTitleEnabled(true);

		//保持屏幕常亮
		Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_data = Images2VideoData.getInstance();
		long timestamp = System.currentTimeMillis();
		mNewFilename = String.valueOf(timestamp)+".mp4";
		mDuration = 0;
	
		FFmpegJNI.naClearConvertProgress();

		mProgressBar = this.findViewById(R.id.progressBar1);
		// Each image takes 100 loop steps in ProcessThread and the step counter is sent as
		// progress, so three images give a maximum of 300.
		int max = m_data.getGalleryList().size();
		mProgressBar.setMax(max*100);
		mProgressBar.setProgress(0);

		// The thread starts last, after the file name and progress bar it relies on are set.
		mProcessThread = new ProcessThread();
		mProcessThread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
    		// The up arrow shows the cancel prompt instead of leaving at once.
    		case android.R.id.home:
    			dialog();
    			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Confirming only finishes the activity; onDestroy then sets isDone, which stops the worker
	 * before it writes any output.
	 */
	protected void dialog() 
	{  
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setMessage("确定要取消视频生成吗?");  
	    builder.setTitle("提示");  
	    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	            dialog.dismiss(); 
	            finish();
	        }  
	   });  
	   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	            dialog.dismiss();  
	        }  
	   });  
	   
	   builder.create().show();  
	}  
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
	    // Only the first back event opens the dialog, so holding the key does not stack dialogs;
	    // returning true for every key consumes all key presses, including the default back
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {  
	    	dialog();   
	    }  
	    
	    return true;  
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// If the frame loop is still running, it checks this flag at the top of each step and
		// stops; success stays false, no result message is posted, and the temporary file is still
		// deleted.
		mProcessThread.isDone = true;
	}
	
	private class ProcessThread extends Thread {
		public volatile boolean isDone = false;
		
		public ProcessThread() {
		}
		
		@Override
		public void run() {
			// Frames are encoded to a temporary file in TMP_PATH; only after a successful loop is
			// it combined with music or copied to this path in RECORD_PATH.
			String output_file = Constants.RECORD_PATH+"/"+mNewFilename;
			String music_file = null;
			if(m_data.getMusicInfo()!=null)
				music_file = m_data.getMusicInfo().getMusicPath();
			
			// Holds one 960x720 frame at four bytes per pixel, matching the sizes given to
			// initImages2Video and naInitOutput; a direct buffer lets native code write into it
			// without copying.
			ByteBuffer bmpBuffer = ByteBuffer.allocateDirect(960*720*4);
			long timestamp = System.currentTimeMillis();
			String tmpFilename = String.valueOf(timestamp)+".mp4";
			mDuration = 0;
			
			FFmpegJNI.initImages2Video(Constants.TMP_PATH+"/"+tmpFilename, 960, 720);
			int iret;
			String hff = DEFAULT_FONT_FILE ;
			String  dff = HANS_FONT_FILE;
			// From Lollipop on, each font path is switched to its newer system file only when that
			// file exists; otherwise the older Droid fonts stay.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Log.e(TAG, "Android version: "+String.valueOf(Build.VERSION.SDK_INT));
				File f = new File(HANS_FONT_FILE_ANDROID5);
				File f1 = new File(DEFAULT_FONT_FILE_ANDROID5);
				if(f.exists()){
					dff = HANS_FONT_FILE_ANDROID5;
				}
				if(f1.exists()){
					hff = DEFAULT_FONT_FILE_ANDROID5;
				}
			}
			OpencvJNI.naSetFontFile(hff,dff);
			
			// frameNum counts frames within the current image's effect, model is the transition
			// effect id and singleModel the single-image effect id.
			int frameNum = 1, model = 0, singleModel = 1000;
			boolean success = false;
			OpencvJNI.naInitOutput(960, 720, true);

			// Masks, watermark, font and title all reach native code before the first frame is
			// rendered.
			initOpenCVMask();

			// 水印
			Bitmap bitmap = BitmapFactory.decodeResource(BuildingActivity.this.getResources(), R.drawable.watermark);
			int []watermarkPixels = new int[bitmap.getWidth()*bitmap.getHeight()];
			bitmap.getPixels(watermarkPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			OpencvJNI.naSetWatermark(bitmap.getWidth(), bitmap.getHeight(), watermarkPixels);
			bitmap.recycle();
			OpencvJNI.naSetTitle(m_data.getTitle());
			long interval = 0;
			String sText="";
			int i = 1;
			// Each pass is one step i: steps 1-100 animate the title over the first image, and
			// each later block of 100 steps shows one more image.
			while(!isDone) {
				try{
					if( i> 100 ){
						// The next image loads at i = 101, 201, and so on, with index = (i-1)/100,
						// so i = 201 selects image 2; with three images, i = 301 gives index 3,
						// which ends the loop as a success.
						if(i%100 == 1) {
							int index = (i-1)/100;
							if(index >= m_data.getGalleryList().size()) {
								success = true;
								break;
							}
							
							Log.d("Images2VideoActivity", "Call naReplaceSrc1AsSrc2().");
							// For the first transition, slot one still holds image 0 from the
							// title phase, so slot two is loaded with image 1; for later images
							// the previous slot-two image becomes slot one through
							// naReplaceSrc1AsSrc2.
							if(index==1) {
								String imagePath = m_data.getGalleryList().get(1).getFilePath();
								model = m_data.getGalleryList().get(1).getEffectId();
								singleModel = m_data.getGalleryList().get(1).getSingleEffectId();
								if( m_data.getGalleryList().get(1).getText()!=null){
								   sText = m_data.getGalleryList().get(1).getText();
								}else{
								   sText="";
								}

								ImageSize imageSize = ImageUtil.getImageSize(imagePath);
								float rat1;
								float rat2;
								// A 90 or 270 degree rotation swaps width and height before they
								// are compared with the 960x720 output; a 4000x3000 photo at 90
								// degrees gives 3000/960 = 3.125 against 4000/720 ≈ 5.56.
								if(imageSize.degree ==90 || imageSize.degree ==270){
									rat1 = ((float)imageSize.height)/960f;
									rat2 = ((float)imageSize.width)/720f;
								}
								else {
									rat1 = ((float)imageSize.width)/960f;
									rat2 = ((float)imageSize.height)/720f;
								}
								
								if(rat1 > rat2){
									Random random = new Random();
									singleModel = (random.nextInt(1002)%3)+1000;
								}else{
									Random random = new Random();
									singleModel = (random.nextInt(1004)%2)+1003;
								}
								OpencvJNI.naSetSrcFile2(imagePath,imageSize.degree);
							}
							else {
								OpencvJNI.naReplaceSrc1AsSrc2();
							}
							
							String imagePath = m_data.getGalleryList().get(index).getFilePath();
							model = m_data.getGalleryList().get(index).getEffectId();
							singleModel = m_data.getGalleryList().get(index).getSingleEffectId();
							if( m_data.getGalleryList().get(index).getText()!=null){
							   sText = m_data.getGalleryList().get(index).getText();
							}else{
							   sText="";
							}

							ImageSize imageSize = ImageUtil.getImageSize(imagePath);
							float rat1;
							float rat2;
							if(imageSize.degree ==90 || imageSize.degree ==270){
								rat1 = ((float)imageSize.height)/960f;
								rat2 = ((float)imageSize.width)/720f;
							}
							else {
								rat1 = ((float)imageSize.width)/960f;
								rat2 = ((float)imageSize.height)/720f;
							}
							
							// The random value replaces the stored single effect: an image
							// relatively wider than the output gets 1000, 1001 or 1002
							// (nextInt(1002)%3 + 1000), any other gets 1003 or 1004.
							if(rat1 > rat2){
								Random random = new Random();
						        singleModel = (random.nextInt(1002)%3)+1000;
							}else{
								Random random = new Random();
								singleModel = (random.nextInt(1004)%2)+1003;
							}
							OpencvJNI.naSetSrcFile2(imagePath,imageSize.degree);
							// Restarting at 1 begins the transition effect for the newly loaded
							// image.
							frameNum = 1;
                        }
						Log.e("Images2VideoActivity", "model="+String.valueOf(model)+", frameNum="+String.valueOf(frameNum));
						// Frames 1-30 render the transition into the new image, 31-40 repeat it
						// with its text, and from 41 on the single effect runs with its own count
						// starting at 1.
						if (frameNum >=1 && frameNum <=30)
						{
                            // A frame is encoded, and frameNum advanced, only when the native step
                            // returns true; otherwise this loop step adds no frame.
                            if (OpencvJNI.naSwitchImage(model,	frameNum))
                            {
                            	bmpBuffer.clear();
                                OpencvJNI.naGetDestImage(sText,	bmpBuffer);
                                // interval is each frame's timestamp for the encoder and grows by
                                // 100 per imported frame across the whole video.
                                interval += 100;
                                Log.w("BuildingActivity", "准备importImageFrame()");
                                iret = FFmpegJNI.importImageFrame(bmpBuffer, 960, 720, interval);
                                Log.w("BuildingActivity", "iret=" + String.valueOf(iret));
                                
                                frameNum++;
                            }
						}else if (frameNum >=31 && frameNum <=40){
                        	bmpBuffer.clear();
                            OpencvJNI.naGetDestImage(sText, bmpBuffer);
                            interval += 100;
                            Log.w("BuildingActivity", "准备importImageFrame()");
                            iret = FFmpegJNI.importImageFrame(bmpBuffer, 960, 720, interval);
                            Log.w("BuildingActivity", "iret=" + String.valueOf(iret));
							
							frameNum++;
						}
						else
						{
                            if (OpencvJNI.naEffectSingle(singleModel, frameNum - 40 ))
                            {
                            	bmpBuffer.clear();
                                OpencvJNI.naGetDestImage(sText,bmpBuffer);
                                interval += 100;
                                Log.w("BuildingActivity", "准备importImageFrame()");
                                iret = FFmpegJNI.importImageFrame(bmpBuffer, 960, 720, interval);
                                Log.w("BuildingActivity", "iret=" + String.valueOf(iret));
                                
                                frameNum++;
                            }
						}
						try{
							Thread.sleep(30);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else{
						// The first image is loaded once, into slot one, at step 1; later title
						// steps reuse it.
						if(i == 1){
							String imagePath = m_data.getGalleryList().get(0).getFilePath();
							model = m_data.getGalleryList().get(0).getEffectId(); 
							singleModel =  m_data.getGalleryList().get(0).getSingleEffectId();
							if( m_data.getGalleryList().get(0).getText()!=null){
								   sText = m_data.getGalleryList().get(0).getText();
							 }else{
								   sText="";
							 }
							
							ImageSize imageSize = ImageUtil.getImageSize(imagePath);
							OpencvJNI.naSetSrcFile1(imagePath, imageSize.degree);
						}
						
						if(OpencvJNI.naEffectTitle(model, frameNum))
						{
							bmpBuffer.clear();
                            OpencvJNI.naGetDestImage(sText,	bmpBuffer);
                            interval += 100;
                            Log.w("BuildingActivity", "准备importImageFrame()");
                            iret = FFmpegJNI.importImageFrame(bmpBuffer, 960, 720, interval);
                            Log.w("BuildingActivity", "iret=" + String.valueOf(iret));
                            
                            frameNum++;
						}
						
						try {
							Thread.sleep(30);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					// 进度条
					int percent = i;
					Message msg = new Message();
					msg.what = MSG_PROGRESS;
					msg.getData().putInt("percent", percent);
					handler.sendMessage(msg);
					i++;
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// Only a loop that ran past the last image gets here; a stopped loop posts no result
			// at all.
			if(success) {
				FFmpegJNI.endImageImport();

				//判断音乐文件是否存在
				long ms = m_data.getGalleryList().size()*10000;	//当音乐文件不存在时，用来设定时长用
				if(music_file!=null) {
					ms = FFmpegJNI.insertBackMusic(music_file, Constants.TMP_PATH+"/"+tmpFilename, output_file);

					// A negative return means adding the music failed; the partial output is
					// deleted before failure is reported.
					if(ms>=0) {
						mDuration = ms/1000;
						handler.sendEmptyMessage(MSG_SUCCESSED);
					}
					else{
						File file = new File(output_file);
						if(file.exists())
							file.delete();

						handler.sendEmptyMessage(MSG_FAILED);
					}
				}
				else{
					// Without music the temporary video is copied byte for byte, 1024 bytes at a
					// time, to the record path.
					mDuration = ms/1000;
					int bytesum = 0;
					int byteread = 0;
					boolean copied = false;
					try {
						File oldfile = new File(Constants.TMP_PATH+"/"+tmpFilename);
						File newfile = new File(output_file);
						if(oldfile.exists()) {
							InputStream inStream = new FileInputStream(oldfile);
							FileOutputStream fs = null;
							try {
								fs = new FileOutputStream(newfile);
								byte[] buffer = new byte[1024];
								while((byteread = inStream.read(buffer)) != -1) {
									bytesum += byteread;
									System.out.println(bytesum);
									fs.write(buffer, 0, byteread);
								}
								copied = true;
							} finally {
								inStream.close();
								if(fs != null)
									fs.close();
							}
						}
					} 
					catch (Exception e) { 
						e.printStackTrace();
						copied = false;
					}
					
					// copied stays false when the temporary file is missing or the copy throws,
					// and either case reports failure.
					handler.sendEmptyMessage(copied ? MSG_SUCCESSED : MSG_FAILED);
				}
			}
			
			// delete the temporary file
			File file = new File(Constants.TMP_PATH+"/"+tmpFilename);
			if(file.exists())
				file.delete();
			// Native resources are released only after the last frame and the music step.
			OpencvJNI.naRelease();
			isDone = true;
		}
	}
	
	/**
	 * Loads five 320x240 mask images from assets, passes their pixels to native code in one call
	 * and recycles the bitmaps.
	 */
	public void initOpenCVMask(){
		Bitmap m1 = ImageUtil.getBitmapFromAsset(this, "mask/mask1.png");
		Bitmap m2 = ImageUtil.getBitmapFromAsset(this, "mask/mask2.png");
		Bitmap m3 = ImageUtil.getBitmapFromAsset(this, "mask/mask3.png");
		Bitmap m4 = ImageUtil.getBitmapFromAsset(this, "mask/mask4.png");
		Bitmap m5 = ImageUtil.getBitmapFromAsset(this, "mask/mask5.png");
		
		// getPixels throws if an asset is smaller than 320x240, so each mask must be at least that
		// size.
		int[] mask1 = new int[320*240];
		m1.getPixels(mask1, 0, 320, 0, 0, 320,240);
		int[] mask2 = new int[320*240];
		m2.getPixels(mask2, 0, 320, 0, 0, 320,240);
		int[] mask3 = new int[320*240];
		m3.getPixels(mask3, 0, 320, 0, 0, 320,240);
		int[] mask4 = new int[320*240];
		m4.getPixels(mask4, 0, 320, 0, 0, 320,240);
		int[] mask5 = new int[320*240];
		m5.getPixels(mask5, 0, 320, 0, 0, 320,240);
		
		OpencvJNI.naSetMask(320, 240, mask1, mask2,mask3,mask4,mask5);
		
		m1.recycle();
        m2.recycle();
        m3.recycle();
        m4.recycle();
        m5.recycle();
	}
	
	/**
	 * System font paths used by run: the two newer paths are tried from Lollipop on, and the two
	 * older ones are the fallback.
	 */
	private final static  String DEFAULT_FONT_FILE_ANDROID5  =
			"/system/fonts/Roboto-Regular.ttf";
	private final static  String HANS_FONT_FILE_ANDROID5  =
			"/system/fonts/NotoSansHans-Regular.otf";
	private final static String DEFAULT_FONT_FILE = "/system/fonts/DroidSans.ttf";
	private final static String HANS_FONT_FILE = "/system/fonts/DroidSansFallback.ttf" ;

	/**
	 * Writes the thumbnail as a PNG under THUMB_PATH with the given name, then recycles the
	 * bitmap.
	 */
	public void createThumbFile(Bitmap thumbBitmap, String thumbFilename){
		// mkdir creates only the last directory level, so the parent of THUMB_PATH must already
		// exist.
		File fp=new File(Constants.THUMB_PATH);
		if(!fp.exists()){
			fp.mkdir();
		}
		File f = new File(thumbFilename);
		FileOutputStream fileOS = null;
		try {
			// File.toString returns the name it was built from, so this writes to
			// THUMB_PATH/thumbFilename.
			fileOS = new FileOutputStream(Constants.THUMB_PATH+"/"+f);
			thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOS);
			fileOS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		thumbBitmap.recycle();
	}

	/**
	 * Asks the media scanner to index the new video, then corrects the date columns of the entry
	 * it created.
	 */
	private void scanMediaFile(File f){
		MediaScannerConnection.scanFile(BuildingActivity.this,new String[]{f.toString()},	null
				, new MediaScannerConnection.OnScanCompletedListener(){
					@Override
					public void onScanCompleted(String path, Uri uri)
					{
						ContentResolver cr = getContentResolver();
						ContentValues values = new ContentValues();
						long dateModified=0, dateAdded=0;
						Cursor cursor = cr.query(uri, null, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							dateModified  = cursor.getLong( cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
							dateAdded = cursor.getLong( cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
						}
						if (cursor != null) {
							cursor.close();
						}
						// timestamps stored in milliseconds are converted to seconds
						if (dateModified > 0 && String.valueOf(dateModified).length() > 10){
							values.put(MediaStore.Video.Media.DATE_MODIFIED, dateModified / 1000);
						}
						if (dateAdded > 0 && String.valueOf(dateAdded).length() > 13){
							values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded / 1000);
						}
						if (values.size() > 0){
							cr.update(uri, values, null, null);
						}
					}
				});
	}
}

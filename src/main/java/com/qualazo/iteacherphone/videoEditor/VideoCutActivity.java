/*
 * Lets the user preview a recorded video, mark time ranges to remove from it, and pass those
 * ranges to BuildProgressActivity to produce the shortened file. During playback, CacheThread
 * decodes source frames through FFmpegJNI into two shared lists, one of bitmaps and one of audio.
 * It skips any frame inside a marked range and stamps each kept frame with its post-cut time.
 * PlayVideoThread and PlayAudioThread drain those lists against a wall clock anchored at
 * resumeTM/resumePTS, and post pts messages to the main-thread handler, which updates the labels
 * and the thumbnail strip. CaptureThumbsThread draws one strip thumbnail every 10 seconds, sharing
 * mCaptureLock with jumpTo's seek preview. releaseResources must stop all worker threads before
 * the native capture and source are released.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.AudioFrame;
import com.qualazo.iteacherphone.model.bean.BitmapFrame;
import com.qualazo.iteacherphone.model.bean.VideoFragment;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoCutActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String TAG = "VideoCutActivity";

	/**
	 * Posted by the audio and video consumers, jumpTo and onPtsChanged, each carrying a "pts" long
	 * in milliseconds of source time.
	 */
	public static final int MSG_AUDIO_PTS_INDICATE_CHANGED = 1001;
	public static final int MSG_VIDEO_PTS_INDICATE_CHANGED = 1002;
	
	/**
	 * Owns the surface, the two shared frame lists and the cache, audio and video threads used for
	 * preview playback.
	 */
	private ReplayView mReplayView;

	/**
	 * Set once loadVideoThumbs has run, so thumbnail capture starts only on the first window-focus
	 * gain.
	 */
	private boolean thumbsInited = false;
	private PanThumbsView mPanThumbsView;
	private ImageView  mIvOprBtn;
	private TextView   mTvPts;
	private TextView   mTvVideoDuration;
	private TextView   mTvAudioDuration;
	private TextView   mTvPts1;
	private TextView mTvVideoDuration1;
	private TextView   mTvAudioDuration1;
	private View mCurrPointer;
	private View outFrame;
	private View overall;
	private ImageView ivUndo;

	/**
	 * Current position in source milliseconds, read and written by the handler, onClick and jumpTo
	 * on the main thread.
	 */
	private long       mPts = 0;
	
	/**
	 * Removed ranges kept in ascending start order by addFragmentIntoList. calcPtsAfterCut,
	 * isInCutArea and the cache thread all read this same list object.
	 */
	private List<VideoFragment> videoFragmentList;
	/**
	 * Range being edited; its start and end stay -1 until set through setPts.
	 */
	private VideoFragment currFragment;

	private Button btnOK;
	private Button btnCancel;

	private ViewGroup mDiv;
	private ViewGroup mSurfaceRoot;
	private ImageView ivEditCutPoint;
	private ImageView ivEditDelete;
	private TextView mTvThumbsPts;

	LayoutInflater mInflater;
	private VideoInfo mVideoInfo;
	private CaptureThumbsThread mCaptureThumbsThread;
	/**
	 * Serialises naDrawFrameAt calls between the thumbnail thread and jumpTo on the UI thread.
	 */
	private final Object mCaptureLock = new Object();
	/**
	 * Makes releaseResources run its body once, although OK, Cancel, Back and onDestroy can all
	 * call it.
	 */
	private boolean mResourcesReleased = false;
	public static final int BUILD_NEW_VIDEO = 102;
	
	public static final int MSG_CACHE_READYED  = 3001;
	public static final int MSG_CACHE_COMPLETED = 3002;
	public static final int MSG_WAIT_CACHE      = 3003;
	
	public static final int MSG_CAPTURE_FINISHED = 5001;
	public static final int MSG_JUMP_PTS = 2001;
	public static final int MSG_CAPTURE_ONE = 2002;
	
	/**
	 * Built with the no-argument constructor during activity construction, so it binds to the main
	 * looper; every worker thread posts here, so all view updates happen on the UI thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_AUDIO_PTS_INDICATE_CHANGED){
				// The label shows "post-cut/source" seconds; for example, source 12500 with a
				// removed range 5000–8000 displays "9.5/12.5".
				long newPts = msg.getData().getLong("pts");
				double p1 = (double)newPts / 1000.0;
				double p2 = p1;
				if (videoFragmentList.size() > 0) {
					long l_p2 = calcPtsAfterCut(newPts);
					p2 = (double)l_p2 / 1000.0;
				}
				mTvPts.setText(String.valueOf(p2) + "/" + String.valueOf(p1));
				mTvThumbsPts.setText(String.valueOf(p2) + "/" + String.valueOf(p1));
				// Audio and video both post each position, so the second message with the same pts
				// does not move the strip again.
				if(newPts!=mPts){
					mPts = newPts;
					mPanThumbsView.setPts(mPts);
					// Playback counts as finished only once the position reaches both stream
					// durations; the pan is then re-enabled for seeking.
					if(mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration){
						mReplayView.isPlaying = false;
						mIvOprBtn.setImageResource(R.drawable.play_video);
						mPanThumbsView.setPanEnable(true);
						mTvThumbsPts.setText(String.valueOf(p2) + "/" + String.valueOf(p1));
					}
				}
			}else if(msg.what == MSG_VIDEO_PTS_INDICATE_CHANGED){
				long newPts = msg.getData().getLong("pts");
				double p1 = (double)newPts / 1000.0;
				double p2 = p1;
				if (videoFragmentList.size() > 0) {
					long l_p2 = calcPtsAfterCut(newPts);
					p2 = (double)l_p2 / 1000.0;
				}
				mTvPts1.setText(String.valueOf(p2) + "/" + String.valueOf(p1));
				if(newPts!=mPts){
					mPts = newPts;
					mPanThumbsView.setPts(mPts);
					
					if(mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration){
						mReplayView.isPlaying = false;
						mIvOprBtn.setImageResource(R.drawable.play_video);
						mPanThumbsView.setPanEnable(true);
						mTvThumbsPts.setText(String.valueOf(p2) + "/" + String.valueOf(p1));
					}
				}
			}else if(msg.what == MSG_JUMP_PTS){
				mPts = msg.getData().getLong("pts");
			    jumpTo(mPts);
			}else if(msg.what == MSG_CAPTURE_ONE){
				mPanThumbsView.refreshView();
			}else if(msg.what == MSG_CACHE_READYED){				
				// Each batch filled by the cache resumes the consumer threads, but only if play
				// was requested (see startPlay).
				mReplayView.startPlay();
			}else if(msg.what == MSG_WAIT_CACHE){
				// The cache ran dry while the cache had not yet completed; startPlay hides this
				// view again when the next batch is ready.
				outFrame.setVisibility(View.VISIBLE);				
			}else if(msg.what == MSG_CACHE_COMPLETED){				
				mReplayView.cacheCompleted();
			}else if(msg.what == MSG_CAPTURE_FINISHED){
				// Hiding this view lets dispatchTouchEvent pass touches through again.
				overall.setVisibility(View.INVISIBLE);
			}
		}		
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video_cut);
		mInflater = LayoutInflater.from(this);
		
		Intent i = getIntent();
		// The launching intent must carry a parcelable "videoInfo" extra; its id and filename are
		// used for decoding, the build request and the result notification.
		mVideoInfo = i.getExtras().getParcelable("videoInfo");
		
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		initView();
	}
	
	private void initView(){
		
		outFrame = findViewById(R.id.outframe);
		overall = findViewById(R.id.overall);
		mDiv = findViewById(R.id.vDiv);
		mCurrPointer = findViewById(R.id.vCurrPointer);
		mTvThumbsPts = findViewById(R.id.tvThumbsPts);
		mTvAudioDuration = findViewById(R.id.tvAudioDuration);
		mTvVideoDuration = findViewById(R.id.tvVideoDuration);
		mTvAudioDuration1 = findViewById(R.id.tvAudioDuration1);
		mTvVideoDuration1 = findViewById(R.id.tvVideoDuration1);
		mIvOprBtn = findViewById(R.id.ivOprBtn);
		mTvPts = findViewById(R.id.tvPts);
		mTvPts1 = findViewById(R.id.tvPts1); 	
		
		ivUndo = findViewById(R.id.ivUndo);
		ivUndo.setOnClickListener(this);
		ivEditCutPoint = findViewById(R.id.ivCutPoint);
		ivEditCutPoint.setOnClickListener(this);
		ivEditDelete   = findViewById(R.id.ivDelete);
		ivEditDelete.setOnClickListener(this);
		btnOK = findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		mSurfaceRoot = findViewById(R.id.surfaceRoot);
		
		// Index 0 places the surface beneath the other children of the surface container.
		mReplayView = new ReplayView(this);
		mSurfaceRoot.addView(mReplayView, 0);
		
		// The same list object is handed to the pan view, so the fragments it draws stay in step
		// with additions and removals made here.
		if(mPanThumbsView == null){
			mPanThumbsView = new PanThumbsView(this);	
			
			videoFragmentList = new ArrayList<VideoFragment>();
			mPanThumbsView.setFragmentList(videoFragmentList);
		}
		mDiv.addView(mPanThumbsView, 0);
		mIvOprBtn.setOnClickListener(this);
	}

	public List<VideoFragment> getFragmentList() {
		return videoFragmentList;
	}

	/**
	 * Subtracts every removed range's length from both durations. For example, a 60000 ms video
	 * with ranges 5000–8000 and 20000–25000 shows "52.0".
	 */
	public void displayDurationAfterCut() {
		long mxVideoDuration = mReplayView.mVideoDuration;
		long mxAudioDuration = mReplayView.mAudioDuration;
		for(int i = 0; i < videoFragmentList.size(); i++){
			VideoFragment f = videoFragmentList.get(i);
			mxVideoDuration -= (f.getEndPts() - f.getStartPts());
			mxAudioDuration -= (f.getEndPts() - f.getStartPts());
		}
		mTvVideoDuration1.setText(String.valueOf((float)mxVideoDuration / 1000.0));
		mTvAudioDuration1.setText(String.valueOf((float)mxAudioDuration / 1000.0));
	}

	/**
	 * Maps a source time to its time in the cut video. Ranges wholly before srcPts subtract their
	 * full length, and a range containing srcPts snaps it back to that range's start. The first
	 * range starting after srcPts stops the walk, which relies on the list being sorted. Example
	 * with ranges [5000,8000) and [20000,25000): 22000 → 22000−3000 = 19000 → 19000−2000 = 17000.
	 */
	public long calcPtsAfterCut(long srcPts) {
		long newPts = srcPts;
		for(int i = 0; i < videoFragmentList.size(); i++){
			VideoFragment f = videoFragmentList.get(i);
			if(srcPts >= f.getStartPts() && srcPts < f.getEndPts()) {
				newPts -= srcPts - f.getStartPts();
			} else if (srcPts < f.getEndPts()){
				break;
			} else {
				newPts -= f.getEndPts() - f.getStartPts();
			}
		}
		return newPts;
	}

	/**
	 * The first pass drops stored ranges lying strictly inside the new one. For a neighbour whose
	 * end equals the new start, or whose start equals the new end, it passes the neighbour's outer
	 * boundary to f.setPts and drops the neighbour. Ranges that only partly overlap are left as
	 * they are. The i-- keeps the index on the element that slid into the removed slot.
	 */
	public void addFragmentIntoList(VideoFragment f) {
		if(videoFragmentList.size() < 1){
			videoFragmentList.add(f);
		}else{
			long x = f.getStartPts();
			long y = f.getEndPts();
			for(int i = 0; i < videoFragmentList.size(); i++){
				VideoFragment vf = videoFragmentList.get(i);
				if(vf.getStartPts() > x && vf.getEndPts() < y){
					videoFragmentList.remove(i);
					i--;
				}else if(vf.getEndPts() == x){
					f.setPts(vf.getStartPts());
					videoFragmentList.remove(i);
					i--;
				}else if(vf.getStartPts() == y){
					f.setPts(vf.getEndPts());
					videoFragmentList.remove(i);
					i--;
				}
			}

			// Inserts before the first range with a larger start, keeping the ascending order
			// calcPtsAfterCut and jumpOutCutArea depend on.
			boolean exist = false;
			for(int i = 0; i < videoFragmentList.size(); i++){
				VideoFragment vf = videoFragmentList.get(i);
				if(f.getStartPts() < vf.getStartPts()){
					videoFragmentList.add(i, f);
					exist = true;
					break;
				}
			}
			if(!exist){
				videoFragmentList.add(f);
			}
		}
	}

	public void setCutPointEnabled(boolean enabled) {
		if (enabled) {
			ivEditCutPoint.setVisibility(View.VISIBLE);
		} else {
			ivEditCutPoint.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Ranges are half-open: the start is inside, the end is not.
	 */
	private boolean isInCutArea(long pts) {
		boolean ret = false;
		for(int i = 0; i < videoFragmentList.size(); i++){
			VideoFragment f = videoFragmentList.get(i);
			if(pts >= f.getStartPts() && pts < f.getEndPts()){
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Moves pts to the end of the first range containing it, one step only; a pts outside every
	 * range is returned unchanged.
	 */
	private long jumpOutCutArea(long pts) {
		for(int i = 0; i < videoFragmentList.size(); i++){
			VideoFragment f = videoFragmentList.get(i);
			if(pts >= f.getStartPts() && pts < f.getEndPts()){
				pts = f.getEndPts();
				break;
			}
		}
		return pts;
	}

	/**
	 * For a build request, a successful result reports the new duration and file size for this
	 * video's id. The activity finishes whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data); 

	    switch(requestCode) { 
	    case BUILD_NEW_VIDEO:
	        if(resultCode == RESULT_OK){
	        	long newDuration = data.getExtras().getLong("duration");
				long newFilesize = data.getExtras().getLong("filesize");
	            VideoEventManager.getManager().notifyVideoFileModified(mVideoInfo.getId(), newDuration, newFilesize);
	        }
	        finish();
	    	break;
	    }
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == mIvOprBtn.getId()){
			// After pausing, the cut-point button reappears only when the position lies outside
			// every removed range.
			if(mReplayView.isPlaying()){
				mReplayView.toPause();
				mIvOprBtn.setImageResource(R.drawable.play_video);
				if(!isInCutArea(mPts)){
					ivEditCutPoint.setVisibility(View.VISIBLE);
				}
			}else{
				mReplayView.toPlay(mPts);
				mIvOprBtn.setImageResource(R.drawable.pause_video);
				ivEditCutPoint.setVisibility(View.INVISIBLE);
			}
		}else if(v.getId() == ivEditDelete.getId()){
			// The range is committed only when both ends are set. A fresh fragment then replaces
			// it in the pan view, and a position strictly inside the removed range is moved to its
			// end.
			ivEditDelete.setVisibility(View.INVISIBLE);
			if(currFragment != null){
				long x = currFragment.getStartPts();
				long y = currFragment.getEndPts();
				if(x != -1 && y != -1) {
					addFragmentIntoList(currFragment);
					currFragment = new VideoFragment();
					mPanThumbsView.setFragment(currFragment);
					displayDurationAfterCut();
					if(mPts > x && mPts < y){
						mPts = y;
					}
					mPanThumbsView.setPts(mPts);
				}
			}
		}else if(v.getId() == ivEditCutPoint.getId()){
			// Marking works only while paused. A fragment that already has both ends is reset, so
			// the next mark starts a new range.
			if(!mReplayView.isPlaying){
				if(currFragment == null){
					currFragment = new VideoFragment(); 
				}else{
					if(currFragment.getStartPts() != -1 && currFragment.getEndPts() != -1){
						currFragment.reset();
					}
				} 
				
				if(currFragment.setPts(mPts)) {
					mPanThumbsView.setFragment(currFragment);
				}
				
				// The delete button is offered only once both ends are set; the toast differs
				// between a finished range and a start point alone.
				if(currFragment.getStartPts() != -1 && currFragment.getEndPts() != -1){
					ivEditDelete.setVisibility(View.VISIBLE);
					
					String info = "裁剪区段设置完成，点击删除按钮将从源视频中删除该区段!";
					Toast logToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
					logToast.show();
				}else{
					ivEditDelete.setVisibility(View.INVISIBLE);
					
					String info = "裁剪起始点已设置, 请移动时间轴设置裁剪终止点!";
					Toast logToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
					logToast.show();
				}
			}
		}else if(v.getId() == ivUndo.getId()){
			// Removes the first fragment whose selected flag is set, then refreshes the totals and
			// the strip; during playback it only shows a toast.
			if(!mReplayView.isPlaying){
				for(int i = 0; i < videoFragmentList.size(); i++){
					VideoFragment vf = videoFragmentList.get(i);
					if(vf.getIsSelected()){
						videoFragmentList.remove(i);
						displayDurationAfterCut();
						mPanThumbsView.postInvalidate();
						break;
					}
				}
			}else{
				String info = "正在播放,请暂停后再试!";
				Toast logToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
				logToast.show();
			}
		}else if(v.getId() == btnOK.getId()){
			// At least one range is required. Playback is paused and every thread and native
			// handle is released before the build activity is launched.
			if(videoFragmentList.size() < 1){
				String info = "您还未设定要剪掉的视频片断!";
				Toast logToast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
				logToast.show();
			}else{
				if(mReplayView.isPlaying()){
					mReplayView.toPause();
					mIvOprBtn.setImageResource(R.drawable.play_video);
					if(!isInCutArea(mPts)){
						ivEditCutPoint.setVisibility(View.VISIBLE);
					}
				}
				
				releaseResources();
				
				cutVideo();											
			}
		}else if(v.getId() == btnCancel.getId()){
			releaseResources();
			finish();
		}
	}

	public void showUndo(){
		ivUndo.setVisibility(View.VISIBLE);
	}

	public void hideUndo() {
		ivUndo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Output goes to a temporary file named by the current millisecond time. The ranges are
	 * flattened in list order as [start0, end0, start1, end1, …], so two ranges give a
	 * four-element array.
	 */
	private void cutVideo(){	
		String outputFilename = Constants.TMP_PATH + "/" + String.valueOf(System.currentTimeMillis())+".mp4";
		long[] fragmentArray = new long[videoFragmentList.size()*2];
		for(int i = 0; i < videoFragmentList.size(); i++) {
			VideoFragment f = videoFragmentList.get(i);
			fragmentArray[i*2] = f.getStartPts();
			fragmentArray[i*2+1] = f.getEndPts();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("buildType", BuildProgressActivity.BUILD_TYPE_CUT_VIDEO);
		bundle.putString("srcFile", Constants.RECORD_PATH + "/" + mVideoInfo.getFilename());
		bundle.putInt("dbId", mVideoInfo.getId());
		bundle.putString("outFile", outputFilename);
		bundle.putLongArray("fragmentArray", fragmentArray);
		Intent intent = new Intent(this, BuildProgressActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, BUILD_NEW_VIDEO);
	}

	private void loadVideoThumbs() {
		// Thumbnail height follows the strip view, capped at 240 pixels.
		int mBmpHeight = mPanThumbsView.getThumbHeight();
		if(mBmpHeight > 240) mBmpHeight = 240;
		Integer v_w = new Integer(0);
		Integer v_h = new Integer(0);
		// v_w and v_h are handed to naStartCapture, and their values afterwards are used as the
		// video size for the thumbnail aspect ratio.
		FFmpegJNI.naStartCapture(Constants.RECORD_PATH + "/" + mVideoInfo.getFilename(), v_w, v_h);	

		// With a zero height no capture thread starts, yet thumbsInited is still set, so loading
		// is not retried on later focus gains.
		if(mBmpHeight > 0){
			// While this view is visible, dispatchTouchEvent swallows all touches until
			// MSG_CAPTURE_FINISHED hides it.
			if (overall.getVisibility() == View.INVISIBLE) {
				overall.setVisibility(View.VISIBLE);
			}
			mCaptureThumbsThread = new CaptureThumbsThread(mBmpHeight, v_w.intValue(), v_h.intValue());
			mCaptureThumbsThread.isDone = false;
			mCaptureThumbsThread.start();
			
			// Draws the first frame into the preview surface.
			jumpTo(0);
		}

		thumbsInited = true;	
	}

	/**
	 * Posts the same pts as both an audio and a video update so both label rows change.
	 */
	public void onPtsChanged(long newPts){
				
		Message msg = new Message();
		msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
		msg.getData().putLong("pts", newPts);	
		handler.sendMessage(msg);
		
		Message msg1 = new Message();
		msg1.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
		msg1.getData().putLong("pts", newPts);	
		handler.sendMessage(msg1);
	}
	
	/**
	 * Panning stays disabled until jumpTo, run on the UI thread through MSG_JUMP_PTS, re-enables
	 * it.
	 */
	public void onPanFinished(long pts){
		mPanThumbsView.setPanEnable(false);		
		
		Message msg = new Message();
		msg.what = MSG_JUMP_PTS;
		msg.getData().putLong("pts", pts);	
		handler.sendMessage(msg);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		// The first focus gain comes after layout, so the strip view has a measured height when
		// loadVideoThumbs reads it.
		if(hasFocus){
			if(!thumbsInited){
				mPanThumbsView.clearList();							
				
				loadVideoThumbs();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
		mPanThumbsView.clearList();
	}
	
	/**
	 * Order matters. Consumers are paused first, then the thumbnail thread is told to stop and
	 * polled every 20 ms until it exits, before naStopCapture runs. freeResources then stops the
	 * cache and player threads before releasing the source. All waits block the calling thread.
	 */
	public void releaseResources() {
		if (mResourcesReleased) {
			return;
		}
		mResourcesReleased = true;
		mReplayView.toPause();
		if(mCaptureThumbsThread != null){
			mCaptureThumbsThread.isDone = true;
			while(mCaptureThumbsThread.isAlive()){
				try{
					Thread.sleep(20);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "To call naStopCapture");
		FFmpegJNI.naStopCapture();
		mReplayView.freeResources();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back releases resources and finishes; the event is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			releaseResources();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Consumer for the audio list. The outer loop idles in 100 ms steps while isPlaying is false
	 * and ends when isDone is set by freeResources.
	 */
	private class PlayAudioThread extends Thread {
		private ReplayView replayView;
		public boolean isDone = false;
		public boolean isPlaying = false;
		private long lastPts = 0;
		private long lastNewPts = 0;
		public boolean cacheCompleted = false;
		
		public PlayAudioThread(ReplayView rv){
			this.replayView = rv;
		}
		
		/**
		 * Records the frame's source pts as the view's play position, writes the samples to native
		 * audio output, then posts the position.
		 */
		private void writeAudioBuffer(short[] buffer, int len, long pts){
			replayView.playPts = pts;
								
			Log.d(TAG, "write audio buffer, len = " + len + ",pts = " + pts);
			FFmpegJNI.naSrcAudioWrite(buffer, len);
			
			Log.d(TAG, "audio play pts = " + pts);
			Message msg = new Message();
			msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
			msg.getData().putLong("pts", pts);	
			handler.sendMessage(msg);
		}		
		
		/**
		 * Posting the audio duration as the position drives the handler's end-of-playback check.
		 */
		private void endPlay(){
			isPlaying = false;			
			Message msg = new Message();
			msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
			msg.getData().putLong("pts", replayView.mAudioDuration);	
			handler.sendMessage(msg);
		}
		
		public void run(){
			lastPts = replayView.playPts;
			lastNewPts = lastPts;
			//read audio buffer			
			AudioFrame aFrame = null;
			List<AudioFrame> aList = replayView.getAudioFrameList();
			
			while(!isDone){
				while(isPlaying){
					int listSize;
					synchronized(aList) {
						listSize = aList.size();
						if(aList.size() > 0){
							aFrame = aList.get(0);
						}
					}
					if(listSize!=0){
						boolean write = false;
						
						// delay is how far ahead of the wall clock the frame is, measured from the
						// resume anchor. Frames within 16 ms either side are written and frames
						// later than that are dropped. Earlier frames cause a sleep and a recheck.
						// Example: resumePTS 10000, newPts 10500, 480 ms elapsed → delay 20, so it
						// sleeps; at 530 ms elapsed → delay −30, so it is dropped.
						long diff = aFrame.getNewPts() - mReplayView.resumePTS;
		                long delay = diff - (System.currentTimeMillis()-mReplayView.resumeTM);
		                
		                if(delay<=0){
		                	if(Math.abs(delay)<=16){
		                		write = true;
		                	}else{
			                	synchronized(aList) {
			                		if(aList.size() > 0){
										aList.remove(0);
									}
			                	}
		                	}
		                }else if (delay<=16){
		                	write = true;
		                }else{
		                	try{
		                		Thread.sleep(delay);
		                	}catch(Exception e){
		                		e.printStackTrace();
		                	}
		                }
						if(write){
							lastPts = aFrame.getPts();
							lastNewPts = aFrame.getNewPts();
						
							writeAudioBuffer(aFrame.getBuffer(), aFrame.getLen(), lastPts);
							
							synchronized(aList) {
								if(aList.size() > 0){
									aList.remove(0);
								}
							}
						}
					}else{
						// An empty list ends playback only if the cache reported the end of the
						// source. Otherwise it shows the waiting view and stops until startPlay
						// restarts it.
						if(cacheCompleted){
							endPlay();
						}else{
							handler.sendEmptyMessage(MSG_WAIT_CACHE);
							isPlaying = false;
						}
						
						break;
					}
				}
				try{
					Thread.sleep(100);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Consumer for the bitmap list. Unlike audio, it never drops frames: each is drawn once its
	 * post-cut time has passed, otherwise the thread sleeps the remaining delay.
	 */
	private class PlayVideoThread extends Thread {
		public boolean isPlaying = false;
		public boolean isDone = false;
		private ReplayView replayView;
		private long lastPts = 0;
		private long lastNewPts = 0;
		public boolean cacheCompleted = false;
		
		public PlayVideoThread(ReplayView rv){
			this.replayView = rv;
		}
		
		/**
		 * Draws synchronously through updateFrame, so the bitmap can be recycled as soon as the
		 * position message is posted.
		 */
		private void drawFrameBitmap(Bitmap bmp, long pts){			
			mReplayView.updateFrame(bmp);
			
			Message msg = new Message();
			msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
			msg.getData().putLong("pts", pts);	
			handler.sendMessage(msg);
			
			if(bmp!=null) bmp.recycle();
		}		
		
		private void endPlay(){
			isPlaying = false;			
			Message msg = new Message();
			msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
			msg.getData().putLong("pts", replayView.mVideoDuration);	
			handler.sendMessage(msg);
		}
		
		public void run(){
			lastPts = replayView.playPts;
			lastNewPts = lastPts;
			
			BitmapFrame bFrame = null;
			List<BitmapFrame> vList = replayView.getBitmapFrameList();
			
			while(!isDone){
				while(isPlaying){
					int listSize;
					synchronized(vList) {
						listSize = vList.size();
						if(vList.size() > 0){
							bFrame = vList.get(0);
						}
					}
					if(listSize!=0){		
						if(bFrame.getNewPts() - mReplayView.resumePTS <= (System.currentTimeMillis()-mReplayView.resumeTM)){
														
							lastPts = bFrame.getPts();
							lastNewPts = bFrame.getNewPts();
							Bitmap b = bFrame.getBitmap();
							
							drawFrameBitmap(b, lastPts);
							synchronized(vList) {
								if(vList.size() > 0){
									vList.remove(0);
								}
							}
						}else{
							long diff = bFrame.getNewPts() - mReplayView.resumePTS;
							long delay = diff - (System.currentTimeMillis()-mReplayView.resumeTM);
							if(delay>0){
								try{
									Thread.sleep(delay);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
					}else{
						if(cacheCompleted){
						    endPlay();
						    
						}else{
		                	handler.sendEmptyMessage(MSG_WAIT_CACHE);
							isPlaying = false;
						}
					
						break;
					}
				}
				try{
					Thread.sleep(100);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}	
	}
	
	/**
	 * Produces the strip thumbnails from the capture session opened by naStartCapture, at a fixed
	 * height and a width derived from the video aspect ratio.
	 */
	private class CaptureThumbsThread extends Thread {	
		private int bmpHeight;
		private long videoWidth;
		private long videoHeight;
		public boolean isDone;		
		public boolean paused;

		
		public CaptureThumbsThread(int bmpHeight, long videoWidth, long videoHeight){
			this.bmpHeight = bmpHeight;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			isDone = false;
			paused = false;
		}
		
		public void run(){
			long duration = FFmpegJNI.naGetCaptureDuration();
			mPanThumbsView.setDuration(duration);
			// Example: height 120 for a 1280×720 video gives a width of 213.
			int bmpWidth = (int)((float)bmpHeight * videoWidth / videoHeight);
			
			mPanThumbsView.setThumbWidth(bmpWidth);
			int tms = 0; 
			while(!isDone){
				// jumpTo pauses this loop while it draws from the same session; paused checks run
				// once a second.
				if(!paused){
					Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);					
				    long realPts;
				    synchronized (mCaptureLock) {
				        realPts = FFmpegJNI.naDrawFrameAt(bmpWidth,bmpHeight,bitmap,tms);
				    }
				    // A negative pts from the native draw ends capture early and frees the unused
				    // bitmap.
				    if(realPts<0){
				    	bitmap.recycle();
				    	isDone = true;
				    	break;
				    }
				    
				    BitmapFrame bFrame = new BitmapFrame();
				    bFrame.setBitmap(bitmap);
				    
				    mPanThumbsView.addBitmapFrame(bFrame);
					handler.sendEmptyMessage(MSG_CAPTURE_ONE);

					// one thumbnail every 10 seconds
					tms += 10000;
					// Stops once the next time would exceed duration−10000. For a 35000 ms video,
					// thumbnails are taken at 0, 10000 and 20000, then tms becomes 30000 > 25000.
					if(tms <= duration-10000){						
						try{
							Thread.sleep(100);
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
                        isDone = true;
                        break;
					}
				}else{
					try{
						Thread.sleep(1000);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			// Reached on every exit from the loop, including a stop requested by releaseResources;
			// the message hides the touch-blocking overlay.
			isDone = true;
			handler.sendEmptyMessage(MSG_CAPTURE_FINISHED);
		}	
	}
	
	/**
	 * Producer for both frame lists, started by startCache after the lists are emptied; it decodes
	 * from the source opened in surfaceCreated.
	 */
	class CacheThread extends Thread {
		ReplayView replayView;
		public long startPts;
		private long mPrevSrcPts;
		public long lastPts;
		public volatile boolean isRun;
		private int mBmpWidth;
		private int mBmpHeight;
		private List<BitmapFrame> bitmapFrameList;
		private List<AudioFrame> audioFrameList;
		
		public CacheThread(ReplayView replayView, int bmpWidth, int bmpHeight, List<BitmapFrame> bitmapFrameList, List<AudioFrame> audioFrameList, long startPts){
			this.replayView = replayView;
			this.mBmpWidth = bmpWidth;
			this.mBmpHeight = bmpHeight;
			this.bitmapFrameList = bitmapFrameList;
			this.audioFrameList = audioFrameList;
			this.startPts = startPts;
			
			mPrevSrcPts = 0;
			lastPts = 0;
			isRun = true;
		}
			
		/**
		 * Fills until at least 4 bitmaps and 20 audio frames are queued or isRun is cleared;
		 * returns true only when the source reports a result other than video or audio. The
		 * scratch buffer is reused for every audio frame, so each frame gets its own copy sized to
		 * len.
		 */
		private boolean cacheBuffer(){
			Long pts;
			final short[] buffer = new short[1024*5*2];
			while(isRun && (bitmapFrameList.size()<4
					||audioFrameList.size()<20)){
				pts = new Long(0);
				int flags = FFmpegJNI.naGetSrcFrame(1, mPrevSrcPts, pts);
				// Frames whose source pts lies in a removed range are discarded before any bitmap
				// is made; this continue also skips the trailing yield.
				if ((flags == 0 || flags == 1) && isInCutArea(pts)) {
					continue;
				}
				switch(flags){
				case 0:
				    // Only video frames advance mPrevSrcPts, which is passed back to naGetSrcFrame
				    // on each call.
				    mPrevSrcPts = pts;
				    
				    Bitmap bitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight, Bitmap.Config.ARGB_8888);
				    FFmpegJNI.naGetSrcVideoBitmap(mBmpWidth, mBmpHeight, bitmap);
				    
					final BitmapFrame bFrame = new BitmapFrame();
					bFrame.setPts(pts);
					if (videoFragmentList.size() > 0) {
						long newPts = calcPtsAfterCut(pts);
						bFrame.setNewPts(newPts);
					} else {
						bFrame.setNewPts(pts);
					}
					bFrame.setBitmap(bitmap);

					// Bitmaps are inserted in ascending source pts order, while audio frames are
					// appended as decoded.
					synchronized (bitmapFrameList) {
						boolean insert = false;
						for(int i = 0; i < bitmapFrameList.size(); i++){
							BitmapFrame f = bitmapFrameList.get(i);
							if(bFrame.getPts() < f.getPts()){
								bitmapFrameList.add(i, bFrame);
								insert = true;
								break;
							}
						}
						if(!insert){
							bitmapFrameList.add(bFrame);
						}
					}
									
					break;
				case 1:
					int len = FFmpegJNI.naGetSrcAudioBuf(buffer);
					final AudioFrame audioFrame = new AudioFrame();
					audioFrame.setPts(pts);
					if (videoFragmentList.size() > 0) {
						long newPts = calcPtsAfterCut(pts);
						audioFrame.setNewPts(newPts);
					} else {
						audioFrame.setNewPts(pts);
					}
					
					short[] buf = new short[len];
					System.arraycopy(buffer, 0, buf, 0, len);
					audioFrame.setBuffer(buf);
					audioFrame.setLen(len);	
					lastPts = pts;
					synchronized (audioFrameList) {
						audioFrameList.add(audioFrame);
					}
					
					break;
				default:
					// End of source: the handler marks both consumers as cache-completed so an
					// empty list then ends playback instead of waiting.
					handler.sendEmptyMessage(MSG_CACHE_COMPLETED);

					return true;
				}
				
				try{
				  Thread.sleep(0);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			return false;
		}
		
		public void run(){
			// Seeks the source once before filling; the 2-bitmap and 10-audio refill thresholds
			// sit below cacheBuffer's 4 and 20 targets, so refills happen in batches.
			FFmpegJNI.naSeekSrcVideo(startPts);
			lastPts = startPts;
			
			while(isRun){
				if(bitmapFrameList.size()<2||
				   audioFrameList.size()<10){
					
					boolean isCompleted = cacheBuffer();
					
					if (isCompleted) {
						handler.sendEmptyMessage(MSG_CACHE_READYED);
						break;
					}
					else {
                        // Every batch, final or not, signals readiness so startPlay can resume
                        // consumers that stopped on an empty list.
                        handler.sendEmptyMessage(MSG_CACHE_READYED);						
					}
				}
				
				try{
					Thread.sleep(10);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			Log.d(TAG, "CacheThread is done!!!!");
		}
	}
	

	/**
	 * Preview surface plus the playback pipeline: it holds the shared frame lists, the sizes
	 * frames are decoded at, and the clock anchor both consumers use.
	 */
	private class ReplayView extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder holder;
		private int mBmpWidth;
		private int mBmpHeight;
		private boolean isPlaying;
		private List<BitmapFrame> bitmapFrameList;
		private List<AudioFrame> audioFrameList;
		public long playPts;
		private Paint mPaint;
		
		public long mVideoDuration;
		public long mAudioDuration;
		
		private PlayAudioThread mAudioThread;
		private PlayVideoThread mVideoThread;
		private CacheThread mCacheThread;
		
		/**
		 * Wall-clock time and post-cut pts at which playback last started; both consumers time
		 * frames as newPts − resumePTS against now − resumeTM.
		 */
		public long resumeTM = 0;
		public long resumePTS = 0;
		
		public ReplayView(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
			bitmapFrameList = new ArrayList<BitmapFrame>();
			audioFrameList = new ArrayList<AudioFrame>();	
			
			mPaint = new Paint();
		    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
		
		public int getBmpWidth(){
			return mBmpWidth;
		}
		
		public int getBmpHeight(){
			return mBmpHeight;
		}
		
		public List<BitmapFrame> getBitmapFrameList(){
			return bitmapFrameList;
		}
		
		public List<AudioFrame> getAudioFrameList(){
			return audioFrameList;
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public boolean isPlaying(){
			return isPlaying;
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The view size goes in through v_w and v_h, and their values after naInitSrc are used
			// as the video size in the fit below.
			int w = this.getWidth();
			int h = this.getHeight();

			Integer v_w = new Integer(w);
			Integer v_h = new Integer(h);
			Long a_duration = new Long(0);
			Long v_duration = new Long(0);
			FFmpegJNI.naInitSrc(Constants.RECORD_PATH+"/" + mVideoInfo.getFilename(), v_w, v_h, v_duration, a_duration);
						
			mVideoDuration = v_duration;
			mTvVideoDuration.setText(String.valueOf((float)mVideoDuration / 1000.0));
			
			mAudioDuration = a_duration;
			mTvAudioDuration.setText(String.valueOf((float)mAudioDuration / 1000.0));
			mTvVideoDuration1.setText(String.valueOf((float)mVideoDuration / 1000.0));
			mTvAudioDuration1.setText(String.valueOf((float)mAudioDuration / 1000.0));
						
			mBmpHeight = h;
			mBmpWidth = w;
			
			// fit the frame into the view, keeping the video aspect ratio
			if(mBmpHeight > 480) {
				mBmpHeight = 480;
				mBmpWidth = (int)((float)mBmpHeight * v_w.intValue()/v_h.intValue());
			} else if (v_w.intValue()/(float)w > v_h.intValue()/(float)h){
				mBmpWidth = w;
				mBmpHeight = (int)((float)w * v_h.intValue()/v_w.intValue());
			} else {
				mBmpHeight = h;
				mBmpWidth = (int)((float)h * v_w.intValue()/v_h.intValue());
			}
		}		
		
		/**
		 * Does nothing unless play was requested. The clock is re-anchored only when a consumer
		 * had stopped, using the post-cut time of the current position.
		 */
		public void startPlay(){
			if(isPlaying){
				if (outFrame.getVisibility() == View.VISIBLE) {
					outFrame.setVisibility(View.INVISIBLE);
				}
				if(!mVideoThread.isPlaying||!mAudioThread.isPlaying){
					resumeTM = System.currentTimeMillis();
					resumePTS = calcPtsAfterCut(mPts);

					mVideoThread.isPlaying = true;
					mAudioThread.isPlaying = true;
				}
				
			}
		}
		
		public void toPlay(long startPts){	
			isPlaying = true;
			outFrame.setVisibility(View.VISIBLE);
			mPanThumbsView.setPanEnable(false);		
			// Playback never starts inside a removed range; it starts from that range's end
			// instead.
			if (isInCutArea(startPts)) {
				startPts = jumpOutCutArea(startPts);
			}
			// Consumer threads are created on first play or after freeResources marked them done;
			// later plays reuse them by toggling isPlaying.
			if(mAudioThread == null||mAudioThread.isDone == true){
				mAudioThread = new PlayAudioThread(this);
				mAudioThread.isDone = false;
				mAudioThread.lastPts = startPts;
				mAudioThread.lastNewPts = calcPtsAfterCut(startPts);
				mAudioThread.cacheCompleted = false;
				mAudioThread.start();
			}
			
			if(mVideoThread == null||mVideoThread.isDone == true){
				mVideoThread = new PlayVideoThread(this);
				mVideoThread.isDone = false;
				mVideoThread.cacheCompleted = false;
				mVideoThread.lastPts = startPts;
				mVideoThread.lastNewPts = calcPtsAfterCut(startPts);
				mVideoThread.start();
			}		
			
			// A new position discards the queued frames and restarts the cache with a seek. At the
			// same position, a running cache is reused and playback resumes at once.
			if(playPts != startPts){
				playPts = startPts;
				
				mAudioThread.lastPts = startPts;
				mAudioThread.lastNewPts = calcPtsAfterCut(startPts);
				mVideoThread.lastPts = startPts;
				mVideoThread.lastNewPts = calcPtsAfterCut(startPts);
				
				mAudioThread.cacheCompleted = false;
				mVideoThread.cacheCompleted = false;
				
				startCache(startPts);
			}else{
				if(mCacheThread == null || (mCacheThread != null && !mCacheThread.isRun))
				{			 
					startCache(startPts);
				}else{
					startPlay();
				}
			}
		}
		
		/**
		 * Only the consumers stop; a running cache thread keeps filling until it reaches its
		 * targets.
		 */
		public void toPause(){
			if(mAudioThread!=null) mAudioThread.isPlaying = false;
			if(mVideoThread!=null) mVideoThread.isPlaying = false;

			isPlaying = false;
			mPanThumbsView.setPanEnable(true);
		}
		
		/**
		 * The cache thread stops first because it writes to the lists and the native source. The
		 * consumers stop next, then the queued bitmaps are recycled and the source is released.
		 * Each wait polls every 20 ms on the calling thread.
		 */
		public void freeResources(){
			if(mCacheThread!=null) mCacheThread.isRun = false;			
			if(mCacheThread!=null){
				while(mCacheThread.isAlive()){
					Log.d(TAG, "mCacheThread is living");
					try{
						Thread.sleep(20);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			if(mAudioThread != null){
				mAudioThread.isDone = true;
				mAudioThread.isPlaying = false;
				
				while(mAudioThread.isAlive()){
					Log.d(TAG, "mAudioThread is living");
					try{
						Thread.sleep(20);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			if(mVideoThread != null){
				mVideoThread.isDone = true;
				mVideoThread.isPlaying = false;
				
				while(mVideoThread.isAlive()){
					Log.d(TAG, "mVideoThread is living");
					try{
						Thread.sleep(20);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			isPlaying = false;	
			synchronized(bitmapFrameList) {
				for (int i = 0; i < bitmapFrameList.size(); i++) {
					Bitmap bitmap = bitmapFrameList.get(i).getBitmap();
					bitmap.recycle();
				}
			}			
			
			Log.d(TAG, "To call naReleaseSrc");
			FFmpegJNI.naReleaseSrc();			
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(isPlaying){
				toPause();
			}
		}
		
		/**
		 * Requires both consumer threads to exist; toPlay creates them before any cache thread
		 * starts.
		 */
		public void cacheCompleted(){
			mVideoThread.cacheCompleted = true;
			mAudioThread.cacheCompleted = true;
		}
		
		/**
		 * Locking the holder serialises drawing between the video thread and jumpTo on the UI
		 * thread. A null bitmap clears to black, otherwise the frame is centred: an 853×480 frame
		 * in a 1080×600 view is drawn at (113, 60).
		 */
		public void updateFrame(Bitmap bmp){
			synchronized(holder){
			 
			  try{
				Canvas canvas = holder.lockCanvas();
				if(canvas!=null){
					if(bmp==null)
						canvas.drawColor(Color.BLACK);	
					else {
						int left=(getWidth()-bmp.getWidth())/2;
						int top=(getHeight()-bmp.getHeight())/2;
                        canvas.drawBitmap(bmp,  left, top, mPaint); 						
					}
					holder.unlockCanvasAndPost(canvas);
				}
			  }catch(Exception e){
				  e.printStackTrace();
			  }
			}
		}
		
		public void startCache(long startPts){
			// stopCache clears the run flag and waits for the old thread to exit before the
			// reference is replaced.
			// Queued bitmaps are recycled before both lists are emptied, and the new thread seeks
			// to startPts.
			stopCache();
			
			synchronized(bitmapFrameList) {
				for (int i = 0; i < bitmapFrameList.size(); i++) {
					Bitmap bitmap = bitmapFrameList.get(i).getBitmap();
					bitmap.recycle();
				}
			}
			synchronized(bitmapFrameList) {
				bitmapFrameList.clear();
			}
			synchronized(audioFrameList) {
				audioFrameList.clear();
			}
			// Clearing the flags keeps an earlier end-of-source report from ending playback of the
			// new range.
			mAudioThread.cacheCompleted = false;
			mVideoThread.cacheCompleted = false;
			
			// The same list objects are passed in, so the consumer threads keep draining what the
			// new cache fills.
			mCacheThread = new CacheThread(this, mBmpWidth, mBmpHeight, bitmapFrameList, audioFrameList, startPts);
			mCacheThread.isRun = true;
			mCacheThread.start();
		}

		/**
		 * Blocks until the old cache thread exits, then drops any pending completion message it
		 * posted, so that message cannot mark the next cache as complete.
		 */
		public void stopCache() {
			if(mCacheThread != null){
				mCacheThread.isRun = false;
				
				try{
					mCacheThread.join();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				handler.removeMessages(MSG_CACHE_COMPLETED);
				mCacheThread = null;
			}
		}
	}

	/**
	 * Only sets the flag; in this class only jumpTo clears paused again.
	 */
	public void pauseCapture() {
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone)
			mCaptureThumbsThread.paused = true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is consumed while the capture overlay is visible.
		if (overall.getVisibility() == View.INVISIBLE)
			return super.dispatchTouchEvent(ev);
		else
			return true;
	}
	
	/**
	 * Pauses thumbnail capture and draws the frame at newPts into the preview under the shared
	 * capture lock. It then re-enables panning and resumes capture, even if the draw failed.
	 */
	private void jumpTo(long newPts) {
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
			mCaptureThumbsThread.paused = true;
		}

		int mBmpWidth = mReplayView.getBmpWidth();
		int mBmpHeight = mReplayView.getBmpHeight();
		try{
			Bitmap bitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight, Bitmap.Config.ARGB_8888);			
			long realPts;
			synchronized (mCaptureLock) {
				realPts = FFmpegJNI.naDrawFrameAt(mBmpWidth, mBmpHeight, bitmap,(int)newPts);
			}
			mPanThumbsView.setPanEnable(true);
			if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
				mCaptureThumbsThread.paused = false;
			}
			if(realPts<0){
				bitmap.recycle();
			}else{
				mReplayView.updateFrame(bitmap);
				
				// When the decoder lands on a different frame time, both label rows and the strip
				// are snapped to the frame actually shown.
				if(realPts!=newPts){
					Message msg = new Message();
					msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
					msg.getData().putLong("pts", realPts);	
					handler.sendMessage(msg);
					
					Message msg1 = new Message();
					msg1.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
					msg1.getData().putLong("pts", realPts);	
					handler.sendMessage(msg1);																	
				}
				if(!bitmap.isRecycled())bitmap.recycle();						
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	}
}

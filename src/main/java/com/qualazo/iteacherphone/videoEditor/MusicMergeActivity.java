/*
 * Previews a recorded video, lets the user pick a music file and see its waveform under a strip of
 * thumbnails, then hands the choice to BuildProgressActivity to write a merged file. All decoding
 * goes through native FFmpegJNI calls. CaptureThumbsThread grabs one thumbnail per 10 seconds of
 * video, and jumpTo draws a single still frame. During playback a CacheThread fills shared bitmap
 * and audio frame lists, which PlayVideoThread and PlayAudioThread drain against a wall clock
 * anchored at resumeTM/resumePTS. Worker threads report positions and progress by posting messages
 * to the handler, which updates labels, the thumbs view and buttons on the main thread.
 * releaseResources must run before leaving so that every thread stops before the native source and
 * music are released.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.app.Activity;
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
import android.os.AsyncTask;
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
import android.widget.ToggleButton;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.AudioFrame;
import com.qualazo.iteacherphone.model.bean.BackgroundMusic;
import com.qualazo.iteacherphone.model.bean.BitmapFrame;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicMergeActivity extends AppCompatActivity implements View.OnClickListener{

	private MusicThumbsView mMusicThumbsView;
	private ReplayView mReplayView;
	private VideoInfo mVideoInfo;
	private BackgroundMusic backgroundMusic;
	LayoutInflater mInflater;
	private ViewGroup mSurfaceRoot;
	private TextView mTvThumbsPts;
	private TextView mTvPts,mTvPts1;
	private TextView mTvAudioDuration;
	private TextView mTvVideoDuration;
	private TextView mTvAudioDuration1;
	private TextView mTvVideoDuration1;
	private ImageView mIvOprBtn;	
	private Button btnOK;
	private Button btnCancel;
	private ImageView ivInsert;
	private ImageView ivUndo;
	private ViewGroup mDiv;
	private View mCurrPointer;
	private CaptureThumbsThread mCaptureThumbsThread;
	/**
	 * Audio format of the source, filled in initVideoInfo and passed to naInitMusic so the
	 * background music is opened with the same sample rate, channel layout and channel count.
	 */
	private long mSrcChannelLayout;
	private int mSrcChannels;
	private int mSrcSampleRate;
	/**
	 * Passed to naInitMusic as is; initVideoInfo raises it to 0.4 when the source has fewer than
	 * two audio channels.
	 */
	private double m_f = 0.2;
	/**
	 * True when the source has no audio stream; CacheThread then builds its own audio frames
	 * instead of decoding them.
	 */
	private boolean mIsSrcVideoOnly;
	private ToggleButton toggleButton1;
	private View outFrame;
	private View overall;
	
	/**
	 * Makes loadVideoThumbs run only once, on the first window focus, even if that run captured
	 * nothing.
	 */
	private boolean thumbsInited = false;
	/**
	 * Makes releaseResources idempotent, because it is reached from Cancel, the back key, the
	 * build result and onDestroy, often more than once for the same exit.
	 */
	private boolean mResourcesReleased = false;
	/**
	 * Serialises naDrawFrameAt between jumpTo on the main thread and CaptureThumbsThread, so the
	 * two never draw through the native capture context at the same moment.
	 */
	private final Object mCaptureLock = new Object();
	/**
	 * Current position in milliseconds; it is shown divided by 1000 as seconds, and play resumes
	 * from it.
	 */
	private long mPts = 0;
	/**
	 * Set by ReadWaveDataAsynTask after naInitMusic, so naReleaseMusic is called only for music
	 * that was really opened.
	 */
	private boolean mBackgroundMusicInited = false;
	/**
	 * Last waveform load percent passed to the thumbs view, so the view is updated only when the
	 * value changes.
	 */
	private int mWaveReadPercent = 0; 
	
	public static final String TAG = "MusicMergeActivity";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	public static final int BUILD_NEW_VIDEO = 102;
	public static final int LOAD_MUSIC_AS_BACKGROUND = 101;
	/**
	 * Message codes handled by the handler below; worker threads send these instead of touching
	 * most views themselves.
	 */
	public static final int MSG_AUDIO_PTS_INDICATE_CHANGED = 1001;
	public static final int MSG_VIDEO_PTS_INDICATE_CHANGED = 1002;
	public static final int MSG_JUMP_PTS = 2001;
	public static final int MSG_CAPTURE_ONE = 2002;
	public static final int MSG_CACHE_READYED = 3001;
	public static final int MSG_CACHE_COMPLETED = 3002;
	public static final int MSG_WAIT_CACHE = 3003;
	public static final int MSG_INSERT_MUSIC = 4001;
	public static final int MSG_WAVE_READ_COMPLETED = 4002;
	public static final int MSG_WAVE_READ_PROGRESS = 4003;
	public static final int MSG_CAPTURE_FINISHED = 5001;
	/**
	 * Waveform points read per second of music, so each point covers 200 ms.
	 */
	public static final int WAVE_DATA_NUMBERS_PER_SECOND = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the preview is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_music_merge);
		mInflater = LayoutInflater.from(this);
		// The launching intent must carry a VideoInfo parcelable under "videoInfo"; with no
		// extras, getExtras() returns null and this line throws.
		mVideoInfo = getIntent().getExtras().getParcelable("videoInfo");
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		initView();
	}
	
	private void initView() {
		toggleButton1 = findViewById(R.id.toggleButton1);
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
		ivInsert = findViewById(R.id.ivInsert);
		ivInsert.setOnClickListener(this);
		btnOK = findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		mSurfaceRoot = findViewById(R.id.surfaceRoot);
		mReplayView = new ReplayView(this);
		// Index 0 places the surface first among surfaceRoot's children, so it is drawn beneath
		// its siblings.
		mSurfaceRoot.addView(mReplayView,0);
		if (mMusicThumbsView == null) {
			mMusicThumbsView = new MusicThumbsView(this);	
		}
		mDiv.addView(mMusicThumbsView,0);
		mIvOprBtn.setOnClickListener(this);
	}
	
	public BackgroundMusic getBackgroundMusic(){
		return backgroundMusic;
	}
	
	@Override
	public void onClick(View v) {
		// Toggles play and pause. Play resumes from mPts, and the insert button is hidden for as
		// long as playback runs.
		if (v.getId() == mIvOprBtn.getId()) {
			if (mReplayView.isPlaying()) {
				mReplayView.toPause();
				mIvOprBtn.setImageResource(R.drawable.play_video);
			} else {
				mReplayView.toPlay(mPts);			
				mIvOprBtn.setImageResource(R.drawable.pause_video);
				ivInsert.setVisibility(View.INVISIBLE);
			}
		} else if (v.getId() == ivInsert.getId()) {
			// Music can only be picked while paused; the chosen file comes back as
			// LOAD_MUSIC_AS_BACKGROUND.
			if (!mReplayView.isPlaying) {
				Intent intent = new Intent(this, MusicListActivity.class);
				startActivityForResult(intent,LOAD_MUSIC_AS_BACKGROUND);
			}
		} else if (v.getId() == ivUndo.getId()) {
			// Undo drops the chosen music, clears its waveform and progress, and frees the native
			// music only if the async task had opened it.
			ivUndo.setVisibility(View.INVISIBLE);
			backgroundMusic = null;
			mMusicThumbsView.setBackgroundMusic(null);
			mMusicThumbsView.setWaveLoadPercent(0);
			mWaveReadPercent = 0;
			ivInsert.setVisibility(View.VISIBLE);
			if (mBackgroundMusicInited) {
				FFmpegJNI.naReleaseMusic();
				mBackgroundMusicInited = false;
			}
			mMusicThumbsView.postInvalidate();
		} else if (v.getId() == btnOK.getId()) {
			// OK needs music to be chosen; playback is paused before the build starts so the
			// preview threads stop feeding audio.
			if (backgroundMusic == null) {
				String info = "您还未设定要要插入的背景音乐!";
				Toast logToast = Toast.makeText(MusicMergeActivity.this, info, Toast.LENGTH_SHORT);
				logToast.show();
			} else {
				if (mReplayView.isPlaying()) {
					mReplayView.toPause();
					mIvOprBtn.setImageResource(R.drawable.play_video);
				}
				mergeMusic();
			}
		} else if (v.getId() == btnCancel.getId()) {
			releaseResources();		
			finish();
		}
	}
	
	private void mergeMusic() {
		// The output name is the current time in milliseconds under TMP_PATH; the build activity
		// returns its result as BUILD_NEW_VIDEO.
		String tmpVideo = Constants.TMP_PATH +"/"+ String.valueOf(System.currentTimeMillis()) + ".mp4";
		Bundle bundle = new Bundle();
		bundle.putInt("buildType", BuildProgressActivity.BUILD_TYPE_MUSIC_MERGE);
		bundle.putString("srcFile",Constants.RECORD_PATH +"/"+ mVideoInfo.getFilename());
		bundle.putInt("dbId",mVideoInfo.getId());
		bundle.putString("outFile",tmpVideo);
		bundle.putBoolean("isSrcVideoOnly",this.mIsSrcVideoOnly);
		// Cover mode is the toggle's checked state, the same flag CacheThread passes to
		// naReadMusicFramePcm for preview.
		bundle.putBoolean("coverMode", toggleButton1.isChecked());
		Intent intent = new Intent(MusicMergeActivity.this, BuildProgressActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent,BUILD_NEW_VIDEO);
	}
	
	private void loadVideoThumbs() {
		// Thumbnail height follows the thumbs view but is capped at 240 pixels; the video size is
		// read back from the boxed values passed to naStartCapture.
		int bmpHeight =  mMusicThumbsView.getThumbHeight();
		if (bmpHeight > 240) {
			bmpHeight = 240;
		}
		Integer videoWidth = new Integer(0);
		Integer videoHeight = new Integer(0);
		FFmpegJNI.naStartCapture(Constants.RECORD_PATH+"/"+mVideoInfo.getFilename(), videoWidth,videoHeight);
		// A zero thumb height starts no capture thread, yet thumbsInited is still set below, so
		// capture is not retried.
		if (bmpHeight > 0) {
			// Showing the overlay makes dispatchTouchEvent swallow all touches until
			// MSG_CAPTURE_FINISHED hides it.
			if(overall.getVisibility() == View.INVISIBLE) {
				overall.setVisibility(View.VISIBLE);
			}
			mCaptureThumbsThread = new CaptureThumbsThread(bmpHeight,videoWidth.intValue(),videoHeight.intValue());
			mCaptureThumbsThread.isDone = false;
			mCaptureThumbsThread.start();
			// Draws the first frame into the preview surface.
			jumpTo(0);
		}
		thumbsInited = true;
	}
	
	/**
	 * Built in a field initialiser during construction on the main thread, so it runs on the main
	 * looper and may touch views.
	 */
	private Handler handler = new Handler () {
        public void handleMessage(Message msg) {
        	// Audio PTS update: both the main and thumbs labels show seconds, for example 12345 ms
        	// shows as 12.345, and a new value moves the thumbs view pointer.
        	if (msg.what == MSG_AUDIO_PTS_INDICATE_CHANGED) {
        		long lPts = msg.getData().getLong("pts");
        		double p = (double)(lPts)/1000;
        		mTvPts.setText(String.valueOf(p));
        		mTvThumbsPts.setText(String.valueOf(p));
        		if (lPts != mPts) {
        			mPts = lPts;
        			mMusicThumbsView.setPts(mPts);
        			//结束条件
        			if(mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration) {
        				mReplayView.isPlaying = false;
        				mIvOprBtn.setImageResource(R.drawable.play_video);
        				mMusicThumbsView.setPanEnable(true);
        				mTvThumbsPts.setText(String.valueOf(p));
        				ivInsert.setVisibility(backgroundMusic == null ? View.VISIBLE : View.INVISIBLE);
        			}
        		}
        	} else if (msg.what == MSG_VIDEO_PTS_INDICATE_CHANGED) {
        		// Video PTS update; it writes only the second label but shares mPts and the end
        		// check with the audio branch.
        		long lPts = msg.getData().getLong("pts");
        		double p = (double)(lPts)/1000;
        		mTvPts1.setText(String.valueOf(String.valueOf(p)));
        		if (lPts != mPts) {
        			mPts = lPts;
        			mMusicThumbsView.setPts(mPts);
        			
        			//结束条件
        			if(mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration) {
        				mReplayView.isPlaying = false;
        				mIvOprBtn.setImageResource(R.drawable.play_video);
        				mMusicThumbsView.setPanEnable(true);
        				mTvThumbsPts.setText(String.valueOf(p));
        				ivInsert.setVisibility(backgroundMusic == null ? View.VISIBLE : View.INVISIBLE);
        			}
        		}
        	} else if (msg.what == MSG_JUMP_PTS) {
        		// Seeks the preview to the pts where panning stopped; jumpTo re-enables panning
        		// when it is done.
        		mPts = msg.getData().getLong("pts");
        		jumpTo(mPts);
        	} else if (msg.what == MSG_CAPTURE_ONE) {
        		mMusicThumbsView.refreshView();
        	} else if (msg.what == MSG_WAIT_CACHE) {
        		// Shows the buffering overlay after a play thread ran out of frames before the
        		// cache finished.
        		outFrame.setVisibility(View.VISIBLE);
        	} else if (msg.what == MSG_CACHE_READYED) {
        		// Sent after each cache refill; startPlay acts only if the user is in the playing
        		// state.
        		mReplayView.startPlay();
        	} else if (msg.what == MSG_CACHE_COMPLETED) {
        		mReplayView.cacheCompleted();
        	} else if (msg.what == MSG_INSERT_MUSIC) {
        		// Controls are locked while the waveform loads. The async task reads the music,
        		// and the progress thread polls the native load percent in parallel.
        		mMusicThumbsView.setPanEnable(false);
        		mIvOprBtn.setVisibility(View.INVISIBLE);
        		ivUndo.setVisibility(View.INVISIBLE);
        		mWaveReadPercent = 0;
        		ReadWaveDataAsynTask task = new ReadWaveDataAsynTask();
    			task.execute();
    			WaveReadProgressThread t = new WaveReadProgressThread();
    			t.start();
        	} else if (msg.what == MSG_WAVE_READ_COMPLETED) {
        		// Undo may have cleared the music while the task was running, so only a surviving
        		// music object is handed to the view.
        		if (backgroundMusic != null) {
        			mMusicThumbsView.setBackgroundMusic(MusicMergeActivity.this.backgroundMusic);
        			mMusicThumbsView.postInvalidate();
        		}
        		mMusicThumbsView.setPanEnable(true);
        		mIvOprBtn.setVisibility(View.VISIBLE);
        		ivUndo.setVisibility(View.VISIBLE);
        	} else if (msg.what == MSG_WAVE_READ_PROGRESS) {
        		int percent = msg.getData().getInt("percent");
        		if (percent != mWaveReadPercent) {
        			mWaveReadPercent = percent;
        			mMusicThumbsView.setWaveLoadPercent(percent);
        		}
        	} else if (msg.what == MSG_CAPTURE_FINISHED) {
        		// Thumbnail capture has ended, so touches reach the UI again.
        		overall.setVisibility(View.INVISIBLE);
        	}
        }
   };
   
   /**
    * Posts the same pts as both an audio and a video update, so both labels and mPts move
    * together.
    */
   public void onPtsChanged(long newPts) {
	   Message msg = new Message();
	   msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
	   msg.getData().putLong("pts", newPts);
	   handler.sendMessage(msg);
	   
	   Message msg1 = new Message();
	   msg1.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
	   msg1.getData().putLong("pts", newPts);
	   handler.sendMessage(msg1);
   }
   
   public void onPanFinished(long pts) {
	   // Panning stays disabled until jumpTo has drawn the new frame and turns it back on.
	   mMusicThumbsView.setPanEnable(false);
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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on first focus, after layout, when the thumbs view has a measured height; clearList
		// empties the strip before capture starts.
		if (hasFocus && !thumbsInited) {
			mMusicThumbsView.clearList();
			loadVideoThumbs();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releaseResources is a no-op if Cancel, back or the build result already ran it.
		releaseResources();
		mMusicThumbsView.clearList();
	}
	
	public void releaseResources() {
		if (mResourcesReleased) {
			return;
		}
		mResourcesReleased = true;
		// Order matters. Playback is paused, the capture thread is stopped before naStopCapture,
		// and the replay view's threads stop before naReleaseSrc, so no thread is still calling
		// into a context being freed.
		mReplayView.toPause();
		if (mCaptureThumbsThread != null) {
			mCaptureThumbsThread.isDone = true;
			// Polls every 20 ms until the thread exits; the capture loop checks isDone once per
			// iteration, which may include a 1 s paused sleep.
			while(mCaptureThumbsThread.isAlive()) {
				try {
					Thread.sleep(20);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "To call naStopCapture");
		FFmpegJNI.naStopCapture();
		mReplayView.freeResources();	
		if (mBackgroundMusicInited) {
			FFmpegJNI.naReleaseMusic();
			mBackgroundMusicInited = false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back releases and finishes, then still passes the key to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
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
	
	private void jumpTo(long pts) {
		// Pauses thumbnail capture while this frame is drawn; jumpTo is the only code that clears
		// paused again.
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
			mCaptureThumbsThread.paused = true;
		}
		int bmpWidth = mReplayView.getBmpWidth();
		int bmpHeight = mReplayView.getBmpHeight();
		try {
			Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight,
						Bitmap.Config.ARGB_8888);
			long realPts;
			synchronized (mCaptureLock) {
				// Returns the pts of the frame actually drawn, or a negative value on failure, in
				// which case the bitmap is just recycled.
				realPts = FFmpegJNI.naDrawFrameAt(bmpWidth, bmpHeight, bitmap, (int)pts);
			}
			mMusicThumbsView.setPanEnable(true);
			if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
				mCaptureThumbsThread.paused = false;
			}
			if (realPts < 0) {
				bitmap.recycle();
			} else {
				mReplayView.updateFrame(bitmap);
				// When the nearest frame differs from the request, for example 5000 asked and 4960
				// drawn, both labels and mPts are corrected through the handler.
				if(realPts != pts) {
					Message msg1 = new Message();
			   	   	msg1.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
			   	   	msg1.getData().putLong("pts", realPts);
			   	   	handler.sendMessage(msg1);
			   	   	Message msg = new Message();
			   	   	msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
			   	   	msg.getData().putLong("pts", realPts);
			   	   	handler.sendMessage(msg);
				}
				// updateFrame has already copied the pixels onto the surface, so the temporary
				// bitmap can be freed.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();			
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only pauses; capture resumes the next time jumpTo runs.
	 */
	public void pauseCapture() {
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
			mCaptureThumbsThread.paused = true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		Toast toast;
		switch(requestCode) { 
		case LOAD_MUSIC_AS_BACKGROUND:
			// The music list returns the file path under "path"; a file that has vanished only
			// shows a toast and leaves the state unchanged.
			if(resultCode == Activity.RESULT_OK){         
				Bundle bundle = data.getExtras();
				String inFilePath = bundle.getString("path");
				File f = new File(inFilePath);
				if (!f.exists()) {
					toast = Toast.makeText(this, "该音乐文件已不存在，可能已被删除!", Toast.LENGTH_SHORT);
					toast.show();
					break;
				} else {
					backgroundMusic = new BackgroundMusic();
					backgroundMusic.setOrginFile(inFilePath);
					ivInsert.setVisibility(View.INVISIBLE);
					// Waveform loading starts through the handler as MSG_INSERT_MUSIC.
					handler.sendEmptyMessage(MSG_INSERT_MUSIC);
				}
			}         
			break;
		case BUILD_NEW_VIDEO:
			// Resources are released whatever the build result. Only RESULT_OK reports the new
			// duration and size to VideoEventManager, and the activity then closes in both cases.
			releaseResources();
			if(resultCode == Activity.RESULT_OK){
				Bundle bundle = data.getExtras();
				long duration =	bundle.getLong("duration");
				long filesize =	bundle.getLong("filesize");
				VideoEventManager.getManager().notifyVideoFileModified(mVideoInfo.getId(), duration, filesize);
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the capture overlay is visible, every touch is consumed here and never reaches the
		// views.
		if(overall.getVisibility() == View.INVISIBLE) {
			return super.dispatchTouchEvent(ev);
		} else {
			return true;
		}
	}
	
	/**
	 * Polls the native waveform load percent every 200 ms and posts it, stopping only when the
	 * percent reads exactly 100.
	 */
	private class WaveReadProgressThread extends Thread{
		public boolean isDone = false;
		
		public WaveReadProgressThread(){}
		
		public void run() {
			while(!isDone) {
				try {
					int percent = FFmpegJNI.naGetLoadWaveProgress();
					Message msg = new Message();
		        	msg.what = MSG_WAVE_READ_PROGRESS;
		        	msg.getData().putInt("percent", percent);
		        	handler.sendMessage(msg);
		        	if (percent != 100) {
		        		Thread.sleep(200);
		        	} else {
		        		isDone = true;
		        		break;
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens the chosen music in native code using the source audio format, then reads its whole
	 * waveform into left and right arrays and reports MSG_WAVE_READ_COMPLETED. It depends on
	 * initVideoInfo having already set mSrcSampleRate and the other format fields.
	 */
	class ReadWaveDataAsynTask extends AsyncTask<Void, Void, Integer> {
    	
        @Override
        protected Integer doInBackground(Void... params) {
        	String orginFile = backgroundMusic.getOrginFile();
			Long duration = new Long(0);
			int waveDataNumbers = 0;
			Log.d(TAG, "准备初始化背景音乐完成!");
			FFmpegJNI.naInitMusic(orginFile, mSrcSampleRate, mSrcChannelLayout, mSrcChannels, m_f, duration);
			// The duration is read back from the boxed Long passed to naInitMusic.
			backgroundMusic.setOrginDuration(duration);
			backgroundMusic.setChannels(mSrcChannels);
			backgroundMusic.setSampleRate(mSrcSampleRate);
			backgroundMusic.setWaveDataNumbersPerSecond(WAVE_DATA_NUMBERS_PER_SECOND);
			Log.d(TAG, "初始化背景音乐完成!");
			// One slot per 200 ms plus one extra second; for example, 200000 ms gives
			// 200000*5/1000 + 5 = 1005 slots.
			int waveBufferSize = (int)(duration * backgroundMusic.getWaveDataNumbersPerSecond()/1000)+backgroundMusic.getWaveDataNumbersPerSecond();
			Log.d(TAG, "waveBufferSize: "+String.valueOf(waveBufferSize));
			short[] leftBuffer = new short[waveBufferSize];
			short[] rightBuffer = new short[waveBufferSize];
			Log.d(TAG, "读背景音乐波形数据!");
			// Returns how many points were really written, which can be fewer than the buffer
			// size; the view is told that count.
			waveDataNumbers = FFmpegJNI.naReadMusicWave(backgroundMusic.getWaveDataNumbersPerSecond(),leftBuffer,rightBuffer);
			Log.d(TAG, "读背景音乐波形数据完成!");
			Log.d(TAG, "分配, waveBufferSize: "+String.valueOf(waveBufferSize));
			Log.d(TAG, "实际完成: "+String.valueOf(waveDataNumbers));
			backgroundMusic.setWaveDataNumbers(waveDataNumbers);
			backgroundMusic.setLeftBuf(leftBuffer);
			backgroundMusic.setRightBuf(rightBuffer);
			backgroundMusic.setIsCompleted(true);
			// Set on the background thread; Undo and releaseResources read it to decide whether
			// naReleaseMusic is needed.
			mBackgroundMusicInited = true;
			return MSG_WAVE_READ_COMPLETED;
        }
        @Override
        protected void onPostExecute(Integer result) {
        	// Runs on the main thread and forwards the code to the handler.
        	handler.sendEmptyMessage(result);
        }
    }
	
	/**
	 * Preview surface that owns the frame lists shared by CacheThread and the two play threads,
	 * each guarded by synchronising on the list itself. A frame with newPts n is due when n -
	 * resumePTS <= now - resumeTM.
	 */
	private class ReplayView extends SurfaceView implements SurfaceHolder.Callback{
		
		private SurfaceHolder holder;
		private PlayVideoThread mVideoThread;
		private PlayAudioThread mAudioThread;
		private CacheThread mCacheThread;
		private boolean isPlaying;
		private Paint mPaint;
		private List<BitmapFrame> bitmapFrameList;
		private List<AudioFrame> audioFrameList;
		private int mBmpWidth;
		private int mBmpHeight;
		private boolean mVideoInited = false;
		/**
		 * Pts of the last audio buffer written; toPlay compares it with the requested start to
		 * decide whether the cache must be rebuilt.
		 */
		public long playPts;
		public long mVideoDuration;
		public long mAudioDuration;
		
	    public long resumeTM = 0;
	    public long resumePTS = 0;
		
		public ReplayView(Context context) {
			super(context);
			holder = this.getHolder();
			holder.addCallback(this);
			bitmapFrameList = new ArrayList<BitmapFrame>();
			audioFrameList = new ArrayList<AudioFrame>();
			mPaint = new Paint(); 
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			mVideoInited = false;
		}
		
		public int getBmpWidth() {
			return mBmpWidth;
		}
		
		public int getBmpHeight() {
			return mBmpHeight;
		}
		
		public List<BitmapFrame> getBitmapFrameList() {
			return bitmapFrameList;
		}
		
		public List<AudioFrame> getAudioFrameList() {
			return audioFrameList;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
			
		}
		
		public boolean isPlaying() {
			return isPlaying;
		}
		
		/**
		 * Opens the source in native code, shows both durations in seconds, sizes the preview
		 * bitmap and records the source audio format; surfaceCreated runs it at most once.
		 */
		public void initVideoInfo() {
			int width = this.getWidth();
			int height = this.getHeight();
			Integer videoWidth = new Integer(width);
			Integer videoHeight = new Integer(height);
			Long videoDuration = new Long(0);
			Long audioDuration = new Long(0);
			FFmpegJNI.naInitSrc(Constants.RECORD_PATH+"/"+mVideoInfo.getFilename(), videoWidth,videoHeight,videoDuration,audioDuration);
			mVideoDuration = videoDuration;
			mTvVideoDuration.setText(String.valueOf((float)mVideoDuration/1000.0));
			mAudioDuration = audioDuration;
			mTvAudioDuration.setText(String.valueOf((float)mAudioDuration/1000.0));
			
			mTvVideoDuration1.setText(String.valueOf((float)mVideoDuration/1000.0));
			mTvAudioDuration1.setText(String.valueOf((float)mAudioDuration/1000.0));
			
			// If the view is taller than 480 px, height is capped at 480 and width follows the
			// video aspect; a 1280x720 video gives 480*1280/720 = 853.
			mBmpHeight = height;
			mBmpWidth = width;
			if (mBmpHeight > 480) {
				mBmpHeight = 480;
				mBmpWidth = (int)((float)mBmpHeight*videoWidth.intValue()/videoHeight.intValue());
			} else {
				// Otherwise the video is fitted inside the view. For example, a 400x300 view and a
				// 1280x720 video give 3.2 > 2.4, so the size is 400x225.
				if ((float)videoWidth.intValue()/width > (float)videoHeight.intValue()/height) {
					mBmpWidth = width;
					mBmpHeight = (int) ((float)width*videoHeight.intValue()/videoWidth.intValue());
				} else {
					mBmpHeight = height;
					mBmpWidth = (int) ((float)height*videoWidth.intValue()/videoHeight.intValue());
				}
			}
			mSrcSampleRate = FFmpegJNI.naGetSrcAudioSampleRate();
			// A zero sample rate means the source has no audio; stereo at 44100 Hz is assumed, and
			// CacheThread will build silent frames for the music.
			if (mSrcSampleRate == 0) { //只有视频
				mSrcSampleRate = 44100;
				mSrcChannelLayout = 3L; //AV_CH_LAYOUT_STEREO
				mSrcChannels = 2;
				mIsSrcVideoOnly = true;
			} else {
				mIsSrcVideoOnly = false;
				mSrcChannelLayout = FFmpegJNI.naGetSrcAudioChannelLayout();
				mSrcChannels =  FFmpegJNI.naGetSrcAudioChannels();
				if (mSrcChannels < 2) {
					m_f = 0.4;
				}
			}
			mVideoInited = true;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if(!mVideoInited) {
				initVideoInfo();
			}
		}
		
		/**
		 * Re-anchors the clock at the current time and mPts only if a play thread was idle, so
		 * repeated MSG_CACHE_READYED messages during steady playback leave timing untouched.
		 */
		public void startPlay() {
			if (isPlaying) {
				if (outFrame.getVisibility() == View.VISIBLE) {
					outFrame.setVisibility(View.INVISIBLE);
				}
				if (!mVideoThread.isPlaying || !mAudioThread.isPlaying) {
					resumeTM = System.currentTimeMillis();
					resumePTS = mPts;
					mVideoThread.isPlaying = true;
					mAudioThread.isPlaying = true;
				}
			}
		}
		
		/**
		 * New play threads start idle and wait until startPlay flips their flags. A start position
		 * that differs from playPts means a seek and rebuilds the cache. Otherwise a running cache
		 * just resumes, and a finished one is restarted.
		 */
		public void toPlay(long startPts) {
			isPlaying = true;
			outFrame.setVisibility(View.VISIBLE);
			mMusicThumbsView.setPanEnable(false);
			if (mAudioThread == null || mAudioThread.isDone)
			{
				mAudioThread = new PlayAudioThread(this);
				mAudioThread.isDone = false;
				mAudioThread.lastPts = startPts;
				mAudioThread.lastNewPts = startPts;
				mAudioThread.cacheCompleted = false;
				mAudioThread.start();
			}
			if (mVideoThread == null || mVideoThread.isDone) {
			    mVideoThread = new PlayVideoThread(this);
			    mVideoThread.isDone = false;
			    mVideoThread.cacheCompleted = false;
			    mVideoThread.lastPts = startPts;
			    mVideoThread.start();
			}
			if (this.playPts != startPts) {
				this.playPts = startPts;
				mAudioThread.lastPts = startPts;
				mAudioThread.lastNewPts = startPts;
				mVideoThread.lastPts = startPts;
				mAudioThread.cacheCompleted = false;
				mVideoThread.cacheCompleted = false;
				startCache(startPts);
			} else {
				if (mCacheThread != null && mCacheThread.isRun) {
					startPlay();
				} else {
					startCache(startPts);
				}
			}
		}
		
		/**
		 * Only idles the play threads; they stay alive, and the cache thread keeps filling until
		 * its lists are full.
		 */
		public void toPause() {
			if(mAudioThread != null) {
				mAudioThread.isPlaying = false;			
			}
			if(mVideoThread != null) {
				mVideoThread.isPlaying = false;
			}
			this.isPlaying = false;
			mMusicThumbsView.setPanEnable(true);
			if (backgroundMusic == null) 
				ivInsert.setVisibility(View.VISIBLE);
			else
				ivInsert.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Stops the cache thread, then the audio thread, then the video thread, waiting for each
		 * in turn. It then recycles queued bitmaps and releases the native source last, after
		 * nothing is decoding or writing audio.
		 */
		public void freeResources() {
			if (mCacheThread != null) {
				mCacheThread.isRun = false;
			}
			if (mCacheThread != null) {
				while (mCacheThread.isAlive()) {
					Log.d(TAG, "mCacheThread is living");
					try {
						Thread.sleep(20);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mAudioThread != null) {
				mAudioThread.isDone = true;
				mAudioThread.isPlaying = false;
				while (mAudioThread.isAlive()) {
					Log.d(TAG, "mAudioThread is living");
					try {
						Thread.sleep(20);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mVideoThread != null) {
				mVideoThread.isDone = true;
				mVideoThread.isPlaying = false;
				while(mVideoThread.isAlive()) {
					Log.d(TAG, "mVideoThread is living");
					try {
						Thread.sleep(20);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			isPlaying = false;
			synchronized (bitmapFrameList) {
				for(int i=0;i<bitmapFrameList.size();i++) {
					Bitmap bitmap =  bitmapFrameList.get(i).getBitmap();
					bitmap.recycle();
				}
			}
			 Log.d(TAG, "To call naReleaseSrc");
			 FFmpegJNI.naReleaseSrc();
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (isPlaying) {
				toPause();
			}
		}
		
		/**
		 * Lets the play threads end normally once their lists drain, instead of waiting for more
		 * frames.
		 */
		public void cacheCompleted() {
			mVideoThread.cacheCompleted = true;
			mAudioThread.cacheCompleted = true;
		}
		
		public void updateFrame(Bitmap bmp) {
			// Locked on the holder because jumpTo on the main thread and PlayVideoThread both draw
			// here. A null canvas means no surface is ready and the frame is skipped.
			synchronized (holder) {
				try {
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						if (bmp == null) {
							canvas.drawColor(Color.BLACK);
						}
						else
						{
							// Centres the bitmap; the SRC transfer mode overwrites the pixels
							// instead of blending them.
							int left = (this.getWidth() - bmp.getWidth())/2;
							int top = (this.getHeight() - bmp.getHeight())/2;
							canvas.drawBitmap(bmp, left, top, mPaint);
						}
						holder.unlockCanvasAndPost(canvas);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Queued bitmaps are recycled before the lists are cleared so that their pixel memory is
		 * freed. The old cache thread is stopped and waited for first.
		 */
		public void startCache(long startPts) {
			stopCache();
			synchronized (bitmapFrameList) {
				for(int i=0;i<bitmapFrameList.size();i++) {
					Bitmap bitmap =  bitmapFrameList.get(i).getBitmap();
					bitmap.recycle();
				}
				bitmapFrameList.clear();
			}
			synchronized (audioFrameList) {
				audioFrameList.clear();
			}
			// Requires both play threads to exist, which toPlay ensures before calling this.
			mAudioThread.cacheCompleted = false;
			mVideoThread.cacheCompleted = false;
			mCacheThread = new CacheThread(this,mBmpWidth,mBmpHeight,bitmapFrameList,audioFrameList,startPts);
			mCacheThread.isRun = true;
			mCacheThread.start();
		}
		
		public void stopCache() {
			if (mCacheThread != null) {
				mCacheThread.isRun = false;
				try {
					// Waits for the old thread to exit before the lists are reused; its pending
					// completion message is then removed, so it cannot mark the new run as
					// complete.
					mCacheThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.removeMessages(MSG_CACHE_COMPLETED);
				mCacheThread = null;
			}
		}
	}
	
	/**
	 * Shows cached video frames on time. The outer loop idles in 100 ms steps until isDone, and
	 * the inner loop runs while isPlaying.
	 */
	private class PlayVideoThread extends Thread {
		private ReplayView replayView;
		public boolean isPlaying = false;
		public boolean isDone = false;
		private long lastPts = 0;
		public boolean cacheCompleted = false;
		
		public PlayVideoThread(ReplayView replayView) {
			this.replayView = replayView;
		}
		
		/**
		 * Draws the frame, posts its pts, then recycles the bitmap; once taken from the list, the
		 * frame's bitmap belongs to this thread.
		 */
		private void drawFrameBitmap(Bitmap bmp,long pts) {
			mReplayView.updateFrame(bmp);
			Message msg = new Message();
	        msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
	        msg.getData().putLong("pts", pts);
	        handler.sendMessage(msg);
			if (bmp != null) {
				bmp.recycle();			
			}
		}
		
		/**
		 * Posts the video duration as the pts, so the handler's end check sees the end of the
		 * video.
		 */
		private void endPlay() {
			isPlaying = false;
			Message msg = new Message();
	       	msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
	      	msg.getData().putLong("pts", replayView.mVideoDuration);
	      	handler.sendMessage(msg);
		}
		
		public void run() {
			lastPts = replayView.playPts;
			BitmapFrame bFrame = null;
			List<BitmapFrame> vList = replayView.getBitmapFrameList();
			while(!isDone) {
				int listSize;
				while(isPlaying) {
					synchronized(vList) {
						listSize = vList.size();
						if (vList.size() > 0) {
							bFrame = vList.get(0);
						}
					}
					if (listSize != 0) {
						// For example, with resumePTS 4000 and a frame at 4040, 30 ms after
						// resumeTM, the thread sleeps 10 ms and then checks the same frame again.
						long nPts = bFrame.getNewPts();
						long dPts = nPts - mReplayView.resumePTS;
						long timeInterval = System.currentTimeMillis() - mReplayView.resumeTM;
						if (dPts <= timeInterval) {
							lastPts = bFrame.getPts();
							Bitmap b = bFrame.getBitmap();
							drawFrameBitmap(b,lastPts);
							synchronized(vList) {
								if (vList.size() > 0) {
									vList.remove(0);
								}
							}
						} else {
							long delay = dPts - timeInterval;
							if (delay > 0) {
								try {
									Thread.sleep(delay);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						//丢失了帧，或播放完毕
						if(cacheCompleted) {
							endPlay();
						} else {
							handler.sendEmptyMessage(MSG_WAIT_CACHE);
							isPlaying = false;
						}
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes cached audio frames to the native output on time; the outer and inner loops work as
	 * in PlayVideoThread.
	 */
	private class PlayAudioThread extends Thread {
		private ReplayView replayView;
		public boolean isDone = false;
		public boolean isPlaying = false;
		private long lastPts = 0;
		private long lastNewPts = 0;
		public boolean cacheCompleted = false;
		
		public PlayAudioThread(ReplayView replayView) {
			this.replayView = replayView;
		}
		
		private void writeAudioBuffer(short[] buffer,int len,long pts) {
			// playPts records how far audio playback has reached, which toPlay uses to detect a
			// seek.
			replayView.playPts = pts;
			FFmpegJNI.naSrcAudioWrite(buffer,len);
			Message msg = new Message();
			msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
	        msg.getData().putLong("pts", pts);
	       	handler.sendMessage(msg);
		}
		
		private void endPlay() {
			isPlaying = false;
			Message msg = new Message();
	       	msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
	      	msg.getData().putLong("pts", replayView.mAudioDuration);
	      	handler.sendMessage(msg);
		}
		
		public void run() {
			lastPts = replayView.playPts;
			lastNewPts = lastPts;
			long newPts;
			AudioFrame aFrame = null;
			List<AudioFrame> aList = replayView.getAudioFrameList();
			while(!isDone) {
				int listSize;
				while(isPlaying) {
					synchronized(aList) {
						listSize = aList.size();
						if (aList.size() > 0) {
							aFrame = aList.get(0);
						}
					}
					if (listSize != 0) {
						newPts = aFrame.getNewPts();
						long dPts = newPts - mReplayView.resumePTS;
						long timeInterval = System.currentTimeMillis() - mReplayView.resumeTM;
						boolean write = false;
						if (dPts <= timeInterval) {
							//落后超过8毫秒的帧丢掉不播放
							if (Math.abs(dPts - timeInterval) <= 8) {
								write = true;
							} else {
								synchronized(aList) {
									if (aList.size() > 0) {
										aList.remove(0);
									}
								}
							}							
						} else {
							long delay = dPts - timeInterval;
							// A frame due within 8 ms is written now. A later one causes a sleep
							// until it is due, and the loop then checks it again.
							if (delay > 8) {
								try {
									Thread.sleep(delay);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								write = true;
							}
						}
						
						if (write) {
							lastPts = aFrame.getPts();
							lastNewPts = aFrame.getNewPts();
							writeAudioBuffer(aFrame.getBuffer(),aFrame.getLen(),lastPts);
							synchronized(aList) {
								if (aList.size() > 0) {
									aList.remove(0);
								}
							}
						}						
					} else {
						//丢失了帧，或播放完毕
						if(cacheCompleted) {
							endPlay();
						} else {
							handler.sendEmptyMessage(MSG_WAIT_CACHE);
							isPlaying = false;
						}
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Decodes ahead from startPts into the shared lists and posts cache readiness after each
	 * refill. In a video-only source it builds its own audio frames on a synthetic clock.
	 */
	class CacheThread extends Thread{
		ReplayView replayView;
		private int mBmpWidth;
		private int mBmpHeight;
		private List<BitmapFrame> bitmapFrameList;
		private List<AudioFrame> audioFrameList;
		public volatile boolean isRun;
		/**
		 * Pts of the last video frame, passed back to naGetSrcFrame on each call.
		 */
		private long mPrevSrcPts;
		public long startPts;
		public long lastPts;
		/**
		 * Synthetic audio clock used only for sources without audio.
		 */
		private long synthAudioPts;
		
		public CacheThread (ReplayView replayView,int mBmpWidth,int mBmpHeight,List<BitmapFrame> bitmapFrameList,List<AudioFrame> audioFrameList,long startPts) {
			this.replayView = replayView;
			this.mBmpWidth = mBmpWidth;
			this.mBmpHeight = mBmpHeight;
			this.bitmapFrameList = bitmapFrameList;
			this.audioFrameList = audioFrameList;
			this.startPts = startPts;
			this.mPrevSrcPts = 0;
			this.lastPts = 0;
			this.isRun = true;
			synthAudioPts = 0;
		}
		
		/**
		 * Tops the lists up to 4 video and 20 audio frames. It returns true, after posting
		 * MSG_CACHE_COMPLETED, when the source returns an end or error code, and false after a
		 * normal refill.
		 */
		private boolean cacheBuffer() {
			int ret = 0;
			int len = 0;
			AudioFrame audioFrame;
			// Scratch buffer for naGetSrcAudioBuf; a new short array is all zeros, so frames
			// copied from it in the video-only branch start silent.
			short[] buffer = new short[1024*10];
			Bitmap bitmap = null;
			Long pts = new Long(0);
			// In this branch any nonzero result from naGetSrcFrame ends caching.
			if (mIsSrcVideoOnly) { //源视频只有视频帧(合成音乐视频)
				while (bitmapFrameList.size() < 4) {
					ret = FFmpegJNI.naGetSrcFrame(1, mPrevSrcPts, pts);
					if (ret != 0)	{
						handler.sendEmptyMessage(MSG_CACHE_COMPLETED);
						return true;
					} else if (ret == 0) {
						mPrevSrcPts = pts;					
						//处理视频帧
						try {
							bitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight,Bitmap.Config.ARGB_8888);
							if (bitmap == null) {
								Log.e(TAG, "cant't createBitmap!");
							} else {
								if (FFmpegJNI.naGetSrcVideoBitmap(mBmpWidth, mBmpHeight, bitmap) < 0) {
									Log.e(TAG, "获得源视频帧图片失败!");
									if (!bitmap.isRecycled()) {
										bitmap.recycle();
									}
								} else {
									BitmapFrame bFrame = new BitmapFrame();
									bFrame.setPts(pts);
									bFrame.setNewPts(pts);
									bFrame.setBitmap(bitmap);
									synchronized(bitmapFrameList) {
										bitmapFrameList.add(bFrame);
									}
								}
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
						//让出CPU
						try {
							// Sleeping 0 ms gives other threads a chance to run between decodes.
							Thread.sleep(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				//填充手工合成的音频帧
				while (audioFrameList.size() < 20) {
					audioFrame = new AudioFrame();
					audioFrame.setPts(synthAudioPts);
					audioFrame.setNewPts(synthAudioPts);
					// Each synthetic frame holds 1024 samples and is passed to naReadMusicFramePcm
					// with the cover-mode flag.
					len = 1024;
					short[] buf = new short[len];
					System.arraycopy(buffer, 0, buf, 0, len);
					audioFrame.setBuffer(buf);
					audioFrame.setLen(len);
					FFmpegJNI.naReadMusicFramePcm(buf,toggleButton1.isChecked());
					synchronized (this.audioFrameList) {
						this.audioFrameList.add(audioFrame);
					}
					// Advances by 1024 samples in milliseconds; at 44100 Hz that is 23.2,
					// truncated to 23 ms.
					synthAudioPts = synthAudioPts + (long)(1024*1000/(double)mSrcSampleRate);
				}
				return false;
			} else {
				while (isRun && (bitmapFrameList.size() < 4 || audioFrameList.size() < 20)) {
					ret = FFmpegJNI.naGetSrcFrame(1, mPrevSrcPts, pts);
					// A result of 0 means a video frame and 1 an audio frame; any other value ends
					// caching.
					if (ret < 0 || ret > 1)	{
						handler.sendEmptyMessage(MSG_CACHE_COMPLETED);
						return true;
					} else if (ret == 0) {
						mPrevSrcPts = pts;					
						//处理视频帧
						try {
							bitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight,Bitmap.Config.ARGB_8888);
							if (bitmap == null) {
								Log.e(TAG, "cant't createBitmap!");
							} else {
								if (FFmpegJNI.naGetSrcVideoBitmap(mBmpWidth, mBmpHeight, bitmap) < 0) {
									Log.e(TAG, "获得源视频帧图片失败!");
									if (!bitmap.isRecycled()) {
										bitmap.recycle();
									}
								} else {
									BitmapFrame bFrame = new BitmapFrame();
									bFrame.setPts(pts);
									bFrame.setNewPts(pts);
									bFrame.setBitmap(bitmap);
									synchronized(bitmapFrameList) {
										bitmapFrameList.add(bFrame);
									}
								}
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					} else if (ret == 1) {						
						//处理音频帧
						len = FFmpegJNI.naGetSrcAudioBuf(buffer);
						if (len > 0) {
							audioFrame = new AudioFrame();
							audioFrame.setPts(pts);
							audioFrame.setNewPts(pts);
							// Copied to an exact-length array because the scratch buffer is reused
							// for the next read.
							short[] buf = new short[len];
							System.arraycopy(buffer, 0, buf, 0, len);
							audioFrame.setBuffer(buf);
							audioFrame.setLen(len);
							lastPts = pts;
							// Music is applied to a frame only when a music file is chosen, using
							// the toggle's cover flag.
							if (backgroundMusic != null){
								FFmpegJNI.naReadMusicFramePcm(buf,toggleButton1.isChecked());
							}
							synchronized(audioFrameList) {
								audioFrameList.add(audioFrame);
							}
						}
					}
					//让出CPU
					try {
						Thread.sleep(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		}
		
		public void run() {			
			// Seeks the source to the start pts before decoding.
			FFmpegJNI.naSeekSrcVideo(startPts);
			if (backgroundMusic != null && backgroundMusic.getIsCompleted()) {
				//修正背景音乐位置
				if (backgroundMusic.getOrginDuration() < startPts) { //使用余数获取相应开始位置和对应的波形
					long bmPts = startPts % backgroundMusic.getOrginDuration();
					FFmpegJNI.naSeekMusic(bmPts);
				} else {
					FFmpegJNI.naSeekMusic(startPts);
				}
			}
			lastPts = startPts;
			while(isRun) {
				// Refills only when fewer than 2 video or 10 audio frames remain, checking every
				// 10 ms.
				if (bitmapFrameList.size() < 2 || audioFrameList.size() < 10) {
					boolean isCompleted = cacheBuffer();
					if (isCompleted) {
						// On completion, one last ready message still reaches startPlay, so the
						// play threads drain what is left and then end through cacheCompleted.
						handler.sendEmptyMessage(MSG_CACHE_READYED);
						break;
					} else {
						handler.sendEmptyMessage(MSG_CACHE_READYED);
					}
				} 
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG,"CacheThread is done!!!!");
		}
	}
	
	/**
	 * Captures thumbnails every 10 seconds of video into the thumbs view, pausing while jumpTo
	 * draws, and always finishes by posting MSG_CAPTURE_FINISHED.
	 */
	private class CaptureThumbsThread extends Thread {
		private int bmpHeight;
		private long videoWidth;
		private long videoHeight;		
		public boolean isDone;
		public boolean paused;
		
		public CaptureThumbsThread(int bmpHeight,long videoWidth,long videoHeight) {
			this.bmpHeight = bmpHeight;			
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			isDone = false;
			paused = false;
		}
		
		public void run() {
			BitmapFrame bFrame;
			long duration = FFmpegJNI.naGetCaptureDuration();
			mMusicThumbsView.setDuration(duration);
			// Width follows the video aspect; a 240 px height and a 1280x720 video give 426.
			int bmpWidth = (int)((float)bmpHeight * videoWidth / videoHeight);
			mMusicThumbsView.setThumbWidth(bmpWidth);
			int tms = 0;
			while (!isDone) {
				// While paused the thread only sleeps, in 1 s steps, until jumpTo clears the flag
				// or isDone is set.
				if (paused) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight,Bitmap.Config.ARGB_8888);	
				long ret;
				synchronized (mCaptureLock) {
					ret = FFmpegJNI.naDrawFrameAt(bmpWidth, bmpHeight, bitmap, tms);
				}
				// A negative result from naDrawFrameAt ends capture.
				if (ret < 0) {
					bitmap.recycle();
					isDone = true;
					break;
				} else {
					bFrame = new BitmapFrame();
					bFrame.setBitmap(bitmap);
					mMusicThumbsView.addBitmapFrame(bFrame);
					//刷视图
					handler.sendEmptyMessage(MSG_CAPTURE_ONE);
					tms = tms + 10000;
					// Capture stops when the next time would exceed duration - 10000; for 35000
					// ms, thumbnails are taken at 0, 10000 and 20000.
					if (tms > duration-10000) {
						isDone = true;
						break;
					} else {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			isDone = true;
			handler.sendEmptyMessage(MSG_CAPTURE_FINISHED);
		}
	}
}

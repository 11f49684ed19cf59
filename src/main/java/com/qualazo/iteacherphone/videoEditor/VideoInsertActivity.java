package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.qualazo.iteacherphone.model.bean.InsertVideoInfo;
import com.qualazo.iteacherphone.model.bean.VideoInfo;
import com.qualazo.iteacherphone.utils.ImageUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoInsertActivity extends AppCompatActivity implements View.OnClickListener{
	public static final String TAG = "VideoInsertActivity";
	LayoutInflater mInflater;
	private ViewGroup mDiv;
	private View mCurrPointer;
	private TextView mTvThumbsPts;
	private TextView mTvAudioDuration;
	private TextView mTvAudioDuration1;
	private TextView mTvVideoDuration;
	private TextView mTvVideoDuration1;
	private ImageView ivUndo;
	private ImageView mIvOprBtn;
	private ImageView ivInsert;
	private Button btnOK;
	private Button btnCancel;
	private TextView mTvPts;
	private TextView mTvPts1;
	private VideoInfo mVideoInfo;
	/**
	 * Set once loadVideoThumbs has run, so later focus changes do not restart thumbnail capture.
	 */
	private boolean thumbsInited = false;
	private ReplayView mReplayView;
	private InsertThumbsView mInsertThumbsView;
	private View overall;
	private View outFrame;
	/**
	 * Current position on the combined timeline in ms; pts messages and jumps update it, and it is
	 * the start point for playback and the point where a new insert is placed.
	 */
	private long mPts = 0;
	private int mVideoWidth;
	private int mVideoHeight;
	private CaptureThumbsThread mCaptureThumbsThread;
	/**
	 * Serializes naDrawFrameAt between the thumbnail capture thread and jumpTo on the main thread,
	 * so the two never draw at the same time.
	 */
	private final Object mCaptureLock = new Object();
	/**
	 * Makes releaseResources run only once, since OK, Cancel, the back key and onDestroy can all
	 * reach it.
	 */
	private boolean mResourcesReleased = false;
	public static final int MSG_AUDIO_PTS_INDICATE_CHANGED = 1001;
	public static final int MSG_VIDEO_PTS_INDICATE_CHANGED = 1002;
	public static final int MSG_JUMP_PTS = 2001;
	public static final int MSG_CAPTURE_ONE = 2002;
	public static final int MSG_CACHE_READYED = 3001;
	public static final int MSG_CACHE_COMPLETED = 3002;
	public static final int MSG_WAIT_CACHE = 3003;
	public static final int MSG_INSERT_VIDEO_SELECTED = 4001;
	public static final int MSG_INSERT_VIDEO_THUMBS_LOADED = 4002;
	public static final int MSG_CAPTURE_FINISHED = 5001;
	/**
	 * A Handler created with no Looper argument binds to the thread that constructs the activity,
	 * so each branch below runs on the main thread and may touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Audio progress: the first label shows the timeline position in seconds, then the
			// position mapped into the source or insert by calcSrcPts. With an insert at 5000 ms
			// lasting 3000 ms, pts 6500 gives "6.5/1.5"; the thumbs label shows the same two
			// values reversed.
			if (msg.what == MSG_AUDIO_PTS_INDICATE_CHANGED) {
				long lPts = msg.getData().getLong("pts");
				double srcPts = lPts / 1000.0;
				double newPts = srcPts;
				if (mInsertVideo != null) {
					newPts = calcSrcPts(lPts) / 1000.0;
				}
				mTvPts.setText(String.valueOf(srcPts) + "/"
						+ String.valueOf(newPts));
				mTvThumbsPts.setText(String.valueOf(newPts) + "/"
						+  String.valueOf(srcPts));
				// Only a real change moves the strip; both audio and video messages carry the same
				// pts, so the second of a pair usually stops here.
				if (lPts != mPts) {
					mPts = lPts;
					mInsertThumbsView.setPts(mPts);
					// Playback is over once the position reaches both durations; a source with no
					// audio has mAudioDuration 0, so only the video duration matters there.
					if (mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration) {
						if (mReplayView.isPlaying) {
							mIvOprBtn.setImageResource(R.drawable.play_video);
							mReplayView.isPlaying = false;
						}
						mInsertThumbsView.setPanEnable(true);
						if (mInsertVideo == null) {
							ivInsert.setVisibility(View.VISIBLE);
						}
						mTvThumbsPts.setText(String.valueOf(newPts) + "/"
								+  String.valueOf(srcPts));
						if (mInsertThumbsView.getIsSelected()) {
							ivUndo.setVisibility(View.VISIBLE);
						} else {
							ivUndo.setVisibility(View.INVISIBLE);
						}
					}
				}
			} else if (msg.what == MSG_VIDEO_PTS_INDICATE_CHANGED) {
				// Video progress updates only the second pts label and, unlike the audio branch,
				// leaves the undo button alone.
				long lPts = msg.getData().getLong("pts");
				double srcPts = lPts / 1000.0;
				double newPts = srcPts;
				if (mInsertVideo != null) {
					newPts = calcSrcPts(lPts) / 1000.0;
				}
				mTvPts1.setText(String.valueOf(srcPts) + "/"
						+ String.valueOf(newPts));
				if (lPts != mPts) {
					mPts = lPts;
					mInsertThumbsView.setPts(mPts);
					if (mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration) {
						if (mReplayView.isPlaying) {
							mIvOprBtn.setImageResource(R.drawable.play_video);
							mReplayView.isPlaying = false;
						}
						mInsertThumbsView.setPanEnable(true);
						if (mInsertVideo == null) {
							ivInsert.setVisibility(View.VISIBLE);
						}
						mTvThumbsPts.setText(String.valueOf(newPts) + "/"
								+  String.valueOf(srcPts));
					}
				}
			} else if (msg.what == MSG_JUMP_PTS) {
				// Posted by onPanFinished after the user drags the strip; jumpTo decodes and shows
				// a still frame at the new spot.
				mPts = msg.getData().getLong("pts");
				jumpTo(mPts);
			} else if (msg.what == MSG_CAPTURE_ONE) {
				mInsertThumbsView.refreshView();
			} else if (msg.what == MSG_CACHE_READYED) {
				// CacheThread posts this after every fill; startPlay does nothing unless the user
				// has pressed play, so repeated posts are harmless.
				mReplayView.startPlay();
			} else if (msg.what == MSG_WAIT_CACHE) {
				// A consumer thread ran out of frames before the cache finished; startPlay hides
				// this buffering frame again.
				outFrame.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_CACHE_COMPLETED) {
				// Tells the consumer threads that an empty list now means the end of the timeline
				// rather than a stall.
				mReplayView.cacheCompleted();
			} else if (msg.what == MSG_INSERT_VIDEO_SELECTED) {
				// The path comes from the gallery result in onActivityResult.
				String inVideoPath = msg.getData().getString("videoFilePath");
				loadInsertVideo(inVideoPath);
			} else if (msg.what == MSG_INSERT_VIDEO_THUMBS_LOADED) {
				mInsertThumbsView.postInvalidate();
				// Both thumbnail loaders hide the loading overlay when done, which also re-enables
				// touches in dispatchTouchEvent.
				overall.setVisibility(View.INVISIBLE);
			} else if (msg.what == MSG_CAPTURE_FINISHED) {
				overall.setVisibility(View.INVISIBLE);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while previewing.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video_insert);
		mInflater = LayoutInflater.from(this);
		// The launching intent must carry a "videoInfo" parcelable; its filename locates the
		// source under RECORD_PATH.
		mVideoInfo = getIntent().getExtras().getParcelable("videoInfo");
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		// Decoded here and only used when the build starts in insertVideo.
		watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
		initView();
	}

	/**
	 * Binds views and listeners and creates the two custom views; native decoding is not opened
	 * here but later in surfaceCreated and onWindowFocusChanged.
	 */
	private void initView() {
		outFrame = this.findViewById(R.id.outframe);
		overall = this.findViewById(R.id.overall);
		mDiv = findViewById(R.id.vDiv);
		mCurrPointer = findViewById(R.id.vCurrPointer);
		mTvThumbsPts = findViewById(R.id.tvThumbsPts);
		mTvAudioDuration = findViewById(R.id.tvAudioDuration);
		mTvVideoDuration = findViewById(R.id.tvVideoDuration);
		mTvAudioDuration1 = findViewById(R.id.tvAudioDuration1);
		mTvVideoDuration1 = findViewById(R.id.tvVideoDuration1);
		mIvOprBtn =  findViewById(R.id.ivOprBtn);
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
		// Index 0 puts the playback surface beneath any sibling views declared in the layout.
		mSurfaceRoot.addView(mReplayView, 0);

		// Reuses an existing strip view if one is already set; it always goes to index 0 of the
		// strip container.
		if (mInsertThumbsView == null) {
			mInsertThumbsView = new InsertThumbsView(this);
		} 
		mDiv.addView(mInsertThumbsView, 0);
		mIvOprBtn.setOnClickListener(this);
	}

	/**
	 * Maps a source-video time to the combined timeline: times at or after the insert point move
	 * later by the insert length. With an insert at 5000 ms lasting 3000 ms, 6000 becomes 9000 and
	 * 4000 stays 4000.
	 */
	public long calcNewPts(long srcPts) {
		long newPts = srcPts;
		if (mInsertVideo != null && srcPts >= mInsertVideo.getStartPts()) {
			newPts = srcPts + mInsertVideo.getDuration();
		}
		return newPts;
	}

	/**
	 * Inverse of calcNewPts, except that inside the insert it returns the offset into the insert
	 * video. With an insert at 5000 ms lasting 3000 ms, 6500 gives 1500 (insert), 9000 gives 6000
	 * (source) and 4000 stays 4000.
	 */
	public long calcSrcPts(long newPts) {
		long srcPts = newPts;
		if (mInsertVideo != null) {
			if (newPts >= mInsertVideo.getStartPts()
					&& newPts < (mInsertVideo.getStartPts() + mInsertVideo
							.getDuration())) {
				srcPts =  newPts - mInsertVideo.getStartPts();
			} else if (newPts >= (mInsertVideo.getStartPts() + mInsertVideo
					.getDuration())) {
				srcPts = newPts - mInsertVideo.getDuration();
			}
		}
		return srcPts;
	}
	
	/**
	 * Opens the chosen file as the insert, passing the source audio's sample rate, channel layout
	 * and channel count that initVideoInfo read; those stay zero when the source has no audio.
	 */
	public void loadInsertVideo(String filePath) {
		int ret = FFmpegJNI.naInitInsert(filePath, mSrcSampleRate, mSrcChannelLayout, mSrcChannels);
		// Marked before the result is checked, so releaseResources and removeInsertVideo call
		// naReleaseInsert even after a failed open.
		mInsertInited = true;
		if (ret < 0) {
			// On failure a toast shows a fixed message followed by the path, and no insert is
			// recorded.
			String info = "\u6253\u5f00\u63d2\u5165\u7684\u89c6\u9891\u6587\u4ef6\u5931\u8d25: " + filePath;
			Toast logToast = Toast.makeText(VideoInsertActivity.this,
					info, Toast.LENGTH_SHORT);
			logToast.show();
		} else {
			long duration = FFmpegJNI.naGetInsertVideoDuration();
			mInsertVideo = new InsertVideoInfo();
			// The insert is placed at the current position, so the user chooses the point by
			// panning or pausing first.
			mInsertVideo.setStartPts(mPts);
			mInsertVideo.setFilePath(filePath);
			mInsertVideo.setDuration(duration);
			mInsertThumbsView.setInsertVideo(mInsertVideo);
			// Audio duration is only extended when the source has audio, keeping 0 as the marker
			// for a video-only source everywhere else.
			if (mReplayView.mAudioDuration > 0) {
				mReplayView.mAudioDuration += duration;
			}
			mTvAudioDuration1.setText(String.valueOf(mReplayView.mAudioDuration / 1000.0));
			mReplayView.mVideoDuration += duration;
			mTvVideoDuration1.setText(String.valueOf(mReplayView.mVideoDuration / 1000.0));
			// Thumbnail positions after the insert point must shift now that the timeline is
			// longer.
			mInsertThumbsView.resetThumbsPts();
			ivInsert.setVisibility(View.INVISIBLE);
			mInsertThumbsView.postInvalidate();
			// The overlay blocks touches until CaptureInsertThumbsThread posts
			// MSG_INSERT_VIDEO_THUMBS_LOADED.
			if (overall.getVisibility() == View.INVISIBLE) {
				overall.setVisibility(View.VISIBLE);
			}
			CaptureInsertThumbsThread captureInsertThumbsThread = new CaptureInsertThumbsThread();
			captureInsertThumbsThread.start();
		}
	}
	
	/**
	 * Half-open range: with an insert at 5000 ms lasting 3000 ms, 5000 is inside and 8000 is
	 * already back in the source.
	 */
	private boolean isInInsertArea(long pts) {
		return (mInsertVideo != null && (pts >= mInsertVideo.getStartPts()
				&& pts < (mInsertVideo.getStartPts() + mInsertVideo
						.getDuration())));
	}
	
	/**
	 * Undoes an insert: shrinks both totals, maps the current position back onto the source
	 * timeline, resets the labels and closes the native insert. Does nothing when no insert is
	 * set.
	 */
	private void removeInsertVideo() {
		ivUndo.setVisibility(View.INVISIBLE);
		long durationWithoutInsert;
		if (mInsertVideo != null) {
			durationWithoutInsert = mReplayView.mVideoDuration - mInsertVideo
					.getDuration();
			mTvVideoDuration1.setText(String
					.valueOf((float) durationWithoutInsert / 1000.0F));
			if (mReplayView.mAudioDuration > 0) {
				durationWithoutInsert = mReplayView.mAudioDuration - mInsertVideo
						.getDuration();
				mTvAudioDuration1.setText(String
						.valueOf((float) durationWithoutInsert / 1000.0F));
			} else {
				mTvAudioDuration1.setText("0");
			}
			mReplayView.mVideoDuration -= mInsertVideo.getDuration();
			if (mReplayView.mAudioDuration > 0) {
				mReplayView.mAudioDuration -= mInsertVideo.getDuration();
			}
			// A position inside the removed insert snaps to its start point; a later position
			// shifts back by its length. With an insert at 5000 ms lasting 3000 ms, 6500 becomes
			// 5000 and 9000 becomes 6000.
			if (mPts >= mInsertVideo.getStartPts()
					&& mPts < (mInsertVideo.getStartPts() + mInsertVideo
							.getDuration())) {
				mPts = mInsertVideo.getStartPts();
				if (mReplayView.mAudioDuration > 0) {
					mReplayView.playAudioPts = mInsertVideo
							.getStartPts();
					mReplayView.playVideoPts = mInsertVideo
							.getStartPts();
				}
			} else if (mPts >= (mInsertVideo.getStartPts() + mInsertVideo
					.getDuration())) {
				mPts -= mInsertVideo.getDuration();
				if (mReplayView.mAudioDuration > 0) {
					mReplayView.playAudioPts -= mInsertVideo
							.getDuration();
					mReplayView.playVideoPts -= mInsertVideo
							.getDuration();
				}
			}
			// Forces the next toPlay to rebuild the cache even if the position did not change,
			// since cached frames carry timeline values that included the insert.
			mReplayView.toRecache = true;
			// Without an insert both halves of each label are the same value.
			final double newPts = mPts / 1000.0;
			double srcPts = newPts;
			mTvPts.setText(String
					.valueOf(srcPts) + "/" + String.valueOf(newPts));
			mTvThumbsPts.setText(String
					.valueOf(newPts) + "/" + String.valueOf(srcPts));
			mInsertVideo = null;
			mInsertThumbsView.setInsertVideo(null);
			mInsertThumbsView.setIsSelected(false);
			mInsertThumbsView.setPts(mPts);
			if (mInsertInited) {
				FFmpegJNI.naReleaseInsert();
				mInsertInited = false;
			}
			// Only one insert is allowed at a time, so the insert button returns only after
			// removal.
			ivInsert.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Play toggles pause; while playing the insert button is hidden so an insert cannot be
		// placed at a moving position.
		if (v.getId() == mIvOprBtn.getId()) {
			if (mReplayView.isPlaying()) {
				mReplayView.toPause();
				if (mInsertVideo == null) {
					ivInsert.setVisibility(View.VISIBLE);
				}
			} else {
				mReplayView.toPlay(mPts);
				ivInsert.setVisibility(View.INVISIBLE);
			}
		} else if (v.getId() == ivInsert.getId()) {
			// Picking is ignored during playback; the result arrives in onActivityResult with
			// LOAD_INSERT_VIDEO.
			if (!mReplayView.isPlaying) {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("video/*");  
				startActivityForResult(i, LOAD_INSERT_VIDEO);
			}
		} else if (v.getId() == btnOK.getId()) {
			// OK requires an insert; otherwise it only shows a fixed toast.
			if (mInsertVideo == null) {
				String info = "\u60a8\u8fd8\u672a\u8bbe\u5b9a\u8981\u63d2\u5165\u7684\u89c6\u9891\u7247\u65ad!";
				Toast logToast = Toast.makeText(VideoInsertActivity.this,
						info, Toast.LENGTH_SHORT);
				logToast.show();
			} else {
				if (mReplayView.isPlaying()) {
					mReplayView.toPause();
				}
				// All playback, capture and insert decoders are closed before the build activity
				// starts; only the watermark is loaded into the native side afterwards.
				releaseResources();
				insertVideo();
			}
		} else if (v.getId() == btnCancel.getId()) {
			releaseResources();
			finish();
		} else if (v.getId() == ivUndo.getId()) {
			removeInsertVideo();
		}
	}
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	public static final int LOAD_INSERT_VIDEO = 101;
	public static final int BUILD_NEW_VIDEO = 102;
	/**
	 * Loads the watermark pixels into the native side and starts BuildProgressActivity with
	 * source, output, insert file and insert point in ms; its result comes back as
	 * BUILD_NEW_VIDEO.
	 */
	private void insertVideo() {
		//add water mark
		ByteBuffer watermarkBuffer = ByteBuffer.allocateDirect(watermark.getWidth()*watermark.getHeight()*4);
		watermark.copyPixelsToBuffer(watermarkBuffer);
		FFmpegJNI.naLoadWaterMark(watermarkBuffer, watermark.getWidth(), watermark.getHeight());

		// The output file is named after the current time in ms, placed under TMP_PATH.
		String outputFilename = Constants.TMP_PATH + "/" + String.valueOf(System.currentTimeMillis()) + ".mp4";
		Bundle bundle = new Bundle();
		bundle.putInt("buildType", BuildProgressActivity.BUILD_TYPE_INSERT_VIDEO);
		bundle.putString("srcFile", Constants.RECORD_PATH + "/" + mVideoInfo.getFilename());
		bundle.putInt("dbId", mVideoInfo.getId());
		bundle.putString("outFile", outputFilename);
		bundle.putString("insertFile", mInsertVideo.getFilePath());
		bundle.putLong("insertMS", mInsertVideo.getStartPts());
		Intent intent = new Intent(this, BuildProgressActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, BUILD_NEW_VIDEO);
	}
	/**
	 * Opens the source for thumbnail capture and starts CaptureThumbsThread; thumbnails are at
	 * most 240 pixels high.
	 */
	private void loadVideoThumbs() {
		int thumbHeight = mInsertThumbsView.getThumbHeight();
		if (thumbHeight > 240) {
			thumbHeight = 240;
		}

		Integer videoWidth = new Integer(0);
		Integer videoHeight = new Integer(0);
		// The boxed width and height are read back after the call and used as the source frame
		// size.
		FFmpegJNI.naStartCapture(Constants.RECORD_PATH + "/" + mVideoInfo.getFilename(),  videoWidth, videoHeight);
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;

		// A strip height of 0 starts no capture, yet thumbsInited is still set below, so capture
		// is not retried on later focus changes.
		if(thumbHeight > 0) {
			if (overall.getVisibility() == View.INVISIBLE) {
				overall.setVisibility(View.VISIBLE);
			}
			mCaptureThumbsThread = new CaptureThumbsThread(
					thumbHeight, videoWidth, videoHeight);
			mCaptureThumbsThread.isDone = false;
			mCaptureThumbsThread.start();
			// Shows the first frame on the surface while thumbnails load.
			jumpTo(0);
		}
		thumbsInited = true;
	}

	/**
	 * Posts both kinds of pts message so the audio and video labels and the strip move together.
	 */
	public void onPtsChanged(long newPts) {
		Message msg = new Message();
		msg.what = VideoInsertActivity.MSG_AUDIO_PTS_INDICATE_CHANGED;
		msg.getData().putLong("pts", newPts);
		handler.sendMessage(msg);

		msg = new Message();
		msg.what = VideoInsertActivity.MSG_VIDEO_PTS_INDICATE_CHANGED;
		msg.getData().putLong("pts", newPts);
		handler.sendMessage(msg);
	}

	public void onPanFinished(long pts) {
		// Panning stays disabled until jumpTo finishes decoding the still frame and turns it back
		// on.
		mInsertThumbsView.setPanEnable(false);
		Message msg = new Message();
		msg.what = VideoInsertActivity.MSG_JUMP_PTS;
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
		// Thumbnails are loaded on the first focus gain rather than in onCreate; thumbsInited
		// keeps this to a single run.
		if (hasFocus && !thumbsInited) {
			mInsertThumbsView.clearList();
			loadVideoThumbs();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
		mInsertThumbsView.clearList();
	}

	/**
	 * Teardown order: stop playback, stop the thumbnail thread and wait for it, stop ReplayView's
	 * threads and release the source, release the insert, then stop capture. Native contexts are
	 * closed only after the threads that use them have exited.
	 */
	public void releaseResources() {
		if (mResourcesReleased) {
			return;
		}
		mResourcesReleased = true;
		mReplayView.toPause();
		if (mCaptureThumbsThread != null) {
			mCaptureThumbsThread.isDone = true;
			// Polls every 20 ms; the capture thread notices isDone at most one sleep later (up to
			// 1 s while paused).
			while(mCaptureThumbsThread.isAlive()) {
				try {
					Thread.sleep(20);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		mReplayView.freeResources();
		if (mInsertInited) {
			FFmpegJNI.naReleaseInsert();
			mInsertInited = false;
		}
		Log.d(TAG, "To call naStopCapture");
		FFmpegJNI.naStopCapture();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back releases and finishes, and the event is still passed to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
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
	 * The undo button is only offered while paused, matching how toPause and toPlay show and hide
	 * it.
	 */
	public void onSelectedChanged(boolean isSelected) {
		if (isSelected) {
			if (!mReplayView.isPlaying){
				ivUndo.setVisibility(View.VISIBLE);
			}
		} else {
			ivUndo.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Decodes one still frame at a timeline position and draws it on the surface. Thumbnail
	 * capture is paused meanwhile, and panning is re-enabled afterwards.
	 */
	private void jumpTo(long pts) {
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
			mCaptureThumbsThread.paused = true;
		}
		int bmpWidth = mReplayView.getBmpWidth();
		int bmpHeight = mReplayView.getBmpHeight();
		Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight,
				Bitmap.Config.ARGB_8888);
		long realPts = -1;
		// Inside the insert, the insert decoder is sought to the offset from calcSrcPts and read
		// until a video frame arrives; ret 1 means keep reading, and any other non-zero ret leaves
		// realPts at -1.
		if (isInInsertArea(pts)) {
			FFmpegJNI.naSeekInsertVideo(calcSrcPts(pts));
			Long pPts = new Long(0);
			int ret;
			// skip non-video packets until a video frame is decoded
			do {
				ret = FFmpegJNI.naGetInsertFrame(0, 0, pPts);
				if (ret == 0) {
					realPts = pPts;
					FFmpegJNI.naGetInsertBitmap(bmpWidth, bmpHeight, bitmap);
					// Insert frame times are offsets into the insert, so the start point is added
					// to place them on the timeline.
					realPts += mInsertVideo.getStartPts();
					break;
				}
			} while (ret == 1);
		} else {
			synchronized (mCaptureLock) {
				// Outside the insert the source time is drawn through the capture context, then
				// mapped back with calcNewPts; a negative result stays negative because it is
				// below any start point.
				realPts = FFmpegJNI.naDrawFrameAt(bmpWidth, bmpHeight, bitmap,
						(int) calcSrcPts(pts));
			}
			realPts = calcNewPts(realPts);
		}
		mInsertThumbsView.setPanEnable(true);
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
			mCaptureThumbsThread.paused = false;
		}
		// A negative realPts means nothing was decoded, so the frame is dropped and the surface
		// keeps its old image.
		if (realPts < 0) {
			bitmap.recycle();
		} else {
			mReplayView.updateFrame(bitmap);
			// The decoded frame can sit at a different time than requested, so the labels and
			// strip are moved to the time actually shown.
			if (realPts != pts) {
				Message msg = new Message();
				msg.what = VideoInsertActivity.MSG_VIDEO_PTS_INDICATE_CHANGED;
				msg.getData().putLong("pts", realPts);
				handler.sendMessage(msg);

				msg = new Message();
				msg.what = VideoInsertActivity.MSG_AUDIO_PTS_INDICATE_CHANGED;
				msg.getData().putLong("pts", realPts);
				handler.sendMessage(msg);
			}
			// updateFrame has already drawn the pixels onto the surface canvas, so the bitmap is
			// no longer needed.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Pauses thumbnail capture; jumpTo is what clears the flag again.
	 */
	public void pauseCapture() {
		if (mCaptureThumbsThread != null && !mCaptureThumbsThread.isDone) {
			mCaptureThumbsThread.paused = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LOAD_INSERT_VIDEO:
			if (resultCode == RESULT_OK) {
				// The gallery URI is turned into a file path and handed to the handler, which
				// opens it as the insert.
				String inFilePath = ImageUtil.getImagePathFromUri(this,
						data.getData());
				Message msg = new Message();
				msg.what = VideoInsertActivity.MSG_INSERT_VIDEO_SELECTED;
				msg.getData().putString("videoFilePath", inFilePath);
				handler.sendMessage(msg);
			}
			break;
		case BUILD_NEW_VIDEO:
			// On success the new duration and size are broadcast for this record's id; the screen
			// finishes whatever the build result.
			if (resultCode == RESULT_OK) {
				long newDuration = data.getExtras().getLong("duration");
				long newFilesize = data.getExtras().getLong("filesize");
				VideoEventManager.getManager().notifyVideoFileModified(
						mVideoInfo.getId(), newDuration, newFilesize);
			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// block touches while the loading overlay is shown
		return overall.getVisibility() == View.INVISIBLE ? super.dispatchTouchEvent(ev) : true;
	}

	/**
	 * Builds the insert's thumbnails by sampling the insert every 10 s, scaled to the strip height
	 * and to the source's aspect ratio. Each thumbnail keeps its insert offset and its timeline
	 * position. For a 25000 ms insert, frames at 0, 10000 and 20000 are taken, and the next step
	 * to 30000 ends the loop.
	 */
	private class CaptureInsertThumbsThread extends Thread {
		public boolean isDone = false;
		public boolean paused = false;

		public void run() {
			int thumbHeight = mInsertThumbsView.getThumbHeight();
			if (thumbHeight > 240){
				thumbHeight = 240;
			}
			int thumbWidth = (int) ((float) thumbHeight * mVideoWidth / mVideoHeight);
			Long pPts = new Long(0);
			int tms = 0;
			FFmpegJNI.naSeekInsertVideo(tms);
			while (!isDone) {
				if (paused) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight,
						Bitmap.Config.ARGB_8888);

				// Frames are read until one yields a video frame; a positive flag means keep
				// reading, a negative one ends capture.
				int flag = FFmpegJNI.naGetInsertFrame(0, 0, pPts);
				if (flag < 0) {
					isDone = true;
					break;
				}
				if (flag > 0) {
					continue;
				}
				if (FFmpegJNI.naGetInsertBitmap(thumbWidth, thumbHeight, bitmap) < 0) {
					bitmap.recycle();
					isDone = true;
					break;
				}
				BitmapFrame bFrame = new BitmapFrame();
				bFrame.setPts(tms);
				// Timeline position is the insert offset plus the insert point.
				bFrame.setNewPts(tms + mInsertVideo.getStartPts());
				bFrame.setBitmap(bitmap);
				mInsertVideo.getThumbList().add(bFrame);
				tms += 10000;
				if (tms < mInsertVideo.getDuration()) {
					FFmpegJNI.naSeekInsertVideo(tms);
				} else {
					isDone = true;
					break;
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isDone = true;
			// Posted on every exit path, so the overlay from loadInsertVideo is always hidden.
			handler.sendEmptyMessage(VideoInsertActivity.MSG_INSERT_VIDEO_THUMBS_LOADED);
		}
	}

	/**
	 * Builds the source's thumbnail strip by drawing one frame every 10 s through the capture
	 * context. The loop stops before the last 10 s: for a 35000 ms video frames at 0, 10000 and
	 * 20000 are taken, since the next step to 30000 exceeds 25000. A 10000 ms video gives only the
	 * frame at 0.
	 */
	private class CaptureThumbsThread extends Thread {
		public boolean isDone = false;
		public boolean paused = false;
		private int thumbHeight;
		private long videoWidth;
		private long videoHeight;

		public CaptureThumbsThread(int thumbHeight, long videoWidth, long videoHeight) {
			this.thumbHeight = thumbHeight;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;

			isDone = false;
			paused = false;
		}
		
		public void run() {
			long duration = FFmpegJNI
					.naGetCaptureDuration();
			mInsertThumbsView.setDuration(duration);
			// Width keeps the source aspect ratio; 240 pixels high for a 1280 by 720 source gives
			// 426.
			int thumbWidth = (int) ((float) thumbHeight * videoWidth / videoHeight);
			mInsertThumbsView.setThumbWidth(thumbWidth);
			int tms = 0;

			while (!isDone) {
				// While jumpTo is decoding, the loop polls the pause flag once a second instead of
				// drawing.
				if (paused) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight,
						Bitmap.Config.ARGB_8888);
				
				long drawn;
				// Shares mCaptureLock with jumpTo so the two never draw through the capture
				// context at once.
				synchronized (mCaptureLock) {
					drawn = FFmpegJNI.naDrawFrameAt(thumbWidth, thumbHeight,
							bitmap, tms);
				}
				if (drawn < 0) {
					bitmap.recycle();
					isDone = true;
					break;
				}
				BitmapFrame bFrame = new BitmapFrame();
				bFrame.setBitmap(bitmap);
				bFrame.setPts(tms);
				bFrame.setNewPts(tms);
				mInsertThumbsView.addBitmapFrame(bFrame);
				// Each new thumbnail triggers a strip redraw on the main thread.
				handler.sendEmptyMessage(VideoInsertActivity.MSG_CAPTURE_ONE);
				tms += 10000;
				if (tms > duration - 10000) {
					isDone = true;
					break;
				}

				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isDone = true;
			handler.sendEmptyMessage(VideoInsertActivity.MSG_CAPTURE_FINISHED);
		}
	}

	/**
	 * Producer for playback: decodes from the source or the insert, in timeline order, into the
	 * ReplayView's frame lists. It switches to the insert when a source packet falls inside the
	 * insert range and back to the source after the insert ends, unless the insert is at the tail.
	 * Each frame keeps its decoder pts and its timeline newPts.
	 */
	class CacheThread extends Thread {

		private int mBmpWidth;
		private int mBmpHeight;
		private List<BitmapFrame> bitmapFrameList;
		private List<AudioFrame> audioFrameList;
		private long startPts;
		private long videoLastPts;
		private long audioLastPts;
		/**
		 * Last decoded source video pts, passed back to naGetSrcFrame on each call.
		 */
		private long mPrevSrcPts;
		ReplayView replayView;
		/**
		 * Which decoder is read next; insertFinsished stops the switch into the insert from
		 * happening twice.
		 */
		boolean toReadFromInsert = false;
		boolean insertFinsished = false;
		public volatile boolean isRun;

		public CacheThread(ReplayView rView, int bmpWidth, int bmpHeight,
				List<BitmapFrame> bitmapFrameList,
				List<AudioFrame> audioFrameList, long startPts) {
			replayView = rView;
			mBmpWidth = bmpWidth;
			mBmpHeight = bmpHeight;
			this.bitmapFrameList = bitmapFrameList;
			this.audioFrameList = audioFrameList;
			this.startPts = startPts;
			videoLastPts = 0;
			audioLastPts = 0;
			mPrevSrcPts = 0;
			isRun = true;
		}

		/**
		 * Fills the lists up to 4 video frames (and 20 audio frames when there is audio). Returns
		 * true when both streams are exhausted, after posting MSG_CACHE_COMPLETED, and false when
		 * the targets are reached or isRun was cleared. Flag 1 is handled as audio, 0 as video,
		 * any other value as end of the stream being read.
		 */
		private boolean cacheBuffer() {
			short[] buffer = new short[10240];
			Long pPts = new Long(0);
			int len = 0;
			int flag = 0;
			boolean isInsert;
			long tmpPts;
			if (replayView.mAudioDuration > 0) {
				while (isRun && (bitmapFrameList.size() < 4 || audioFrameList.size() < 20)) {
					isInsert = false;
					if (!toReadFromInsert) {
						flag = FFmpegJNI.naGetSrcFrame(1, mPrevSrcPts, pPts);
						if (flag == 0) {
							mPrevSrcPts = pPts;
						}
						// The first source packet inside the insert range switches decoding to the
						// insert from its start; that source packet is not cached, and the
						// insert's first frame is read in its place.
						if (mInsertVideo != null && !insertFinsished) {
							if (pPts >= mInsertVideo.getStartPts()
									&& pPts < (mInsertVideo.getStartPts() + mInsertVideo
											.getDuration())) {
								FFmpegJNI.naSeekInsertVideo(0);
								toReadFromInsert = true;
								flag = FFmpegJNI.naGetInsertFrame(1, 0, pPts);
								isInsert = true;
							}
						}
					} else {
						// Offset into the insert of the last cached video frame, clamped at 0 for
						// the first read after the switch.
						long insertTms = videoLastPts - mInsertVideo.getStartPts();
						if (insertTms < 0) {
							insertTms = 0;
						}
						flag = FFmpegJNI.naGetInsertFrame(1, insertTms, pPts);
						isInsert = true;
					}
					switch (flag) {
					case 1:
						if (!isInsert) {
							// Source times pass through calcNewPts; insert times are offsets, so
							// the insert point is added instead.
							tmpPts = calcNewPts(pPts);
						} else {
							tmpPts = pPts + mInsertVideo.getStartPts();
						}

						// Frames not later than both the last cached frame and the position
						// already played are dropped, so the list stays in increasing timeline
						// order.
						if (tmpPts > audioLastPts && tmpPts > mReplayView.playAudioPts) {
							audioLastPts = tmpPts;
							if (!isInsert) {
								len = FFmpegJNI.naGetSrcAudioBuf(buffer);
							} else {
								len = FFmpegJNI.naGetInsertAudioBuf(buffer);
							}
							AudioFrame audioFrame = new AudioFrame();
							audioFrame.setPts(pPts);
							audioFrame.setNewPts(audioLastPts);
							// The shared decode buffer is reused on every call, so each frame gets
							// its own copy trimmed to len samples.
							short[] buf = new short[len];
							System.arraycopy(buffer, 0, buf, 0, len);
							audioFrame.setBuffer(buf);
							audioFrame.setLen(len);
							synchronized (audioFrameList) {
								audioFrameList.add(audioFrame);
							}
						} else {
							Log.w(TAG, "discard cache audio frame, new pts is" + tmpPts);
						}
						break;
					case 0:
						if (!isInsert) {
							tmpPts = calcNewPts(pPts);
						} else {
							tmpPts = pPts + mInsertVideo.getStartPts();
						}
						if (tmpPts > videoLastPts && tmpPts > mReplayView.playVideoPts) {
							videoLastPts = tmpPts;
							Bitmap bitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight, Bitmap.Config.ARGB_8888);
							if (!isInsert) {
								FFmpegJNI.naGetSrcVideoBitmap(mBmpWidth, mBmpHeight, bitmap);
							} else {
								FFmpegJNI.naGetInsertBitmap(mBmpWidth, mBmpHeight, bitmap);
							}
							BitmapFrame bFrame = new BitmapFrame();
							bFrame.setPts(pPts);
							bFrame.setNewPts(videoLastPts);
							bFrame.setBitmap(bitmap);
							synchronized (bitmapFrameList) {
								bitmapFrameList.add(bFrame);
							}
							videoLastPts = bFrame.getNewPts();
						} else {
							Log.w(TAG, "discard cache video frame, new pts is" + tmpPts);
						}
						break;
					default:
						if (mInsertVideo == null) {
							handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_COMPLETED);
							return true;
						}
						// The longer of the two durations decides whether the insert ends before
						// the timeline does.
						long videoTotalDuration;
						if (replayView.mAudioDuration > replayView.mVideoDuration) {
							videoTotalDuration = replayView.mAudioDuration;
						} else {
							videoTotalDuration = replayView.mVideoDuration;
						}
						// End of insert: if material follows it, decoding resumes on the source;
						// if the insert runs to the end of the timeline, caching is complete.
						if (toReadFromInsert) {
							if (mInsertVideo.getStartPts() + mInsertVideo.getDuration() < videoTotalDuration) {
								toReadFromInsert = false;
								insertFinsished = true;
								Log.w(TAG,"\u63d2\u5165\u89c6\u9891\u8bfb\u5b8c, \u6807\u8bb0\u4e3a\u4ece\u6e90\u89c6\u9891\u7ee7\u7eed\u8bfb");
								break;
							} else {
								Log.w(TAG,"\u63d2\u5165\u89c6\u9891\u5728\u65b0\u89c6\u9891\u7684\u5c3e\u90e8, \u8bfb\u5b8c\u5219\u6574\u4e2a\u89c6\u9891\u8bfb\u5b8c\u4e86");
								handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_COMPLETED);
								return true;
							}
						} else {
							// End of source: an insert point at or past the last cached frame
							// means the insert is appended at the tail and still has to be read;
							// otherwise everything has been read.
							if (mInsertVideo.getStartPts() >= videoLastPts) {
								Log.w(TAG,"\u6e90\u89c6\u9891\u8bfb\u5b8c\u4e86, \u63d2\u5165\u89c6\u9891\u5728\u65b0\u89c6\u9891\u7684\u5c3e\u90e8, \u7ee7\u7eed\u8bfb\u63d2\u5165\u89c6\u9891");
								FFmpegJNI.naSeekInsertVideo(0);
								toReadFromInsert = true;
								break;
							} else {
								Log.w(TAG,"\u6e90\u89c6\u9891\u8bfb\u5b8c\u4e86, \u63d2\u5165\u89c6\u9891\u4e5f\u8bfb\u5b8c\u4e86");
								handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_COMPLETED);
								return true;
							}	
						}
					}
					try {
						// Sleep(0) only yields to other threads between reads.
						Thread.sleep(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.w(TAG, "cache last audio pts is" + audioLastPts);
				Log.w(TAG, "cache last video pts is" + videoLastPts);
			} else {
				// Video-only source: same switching logic, with only the bitmap list as target and
				// no audio flags handled.
				while (bitmapFrameList.size() < 4) {
					isInsert = false;
					if (!toReadFromInsert) {
						flag = FFmpegJNI.naGetSrcFrame(1, mPrevSrcPts, pPts);
						if (flag == 0) {
							mPrevSrcPts = pPts;
						}
						if (mInsertVideo != null && !insertFinsished) {
							if (pPts >= mInsertVideo.getStartPts()
									&& pPts < (mInsertVideo.getStartPts() + mInsertVideo
											.getDuration())) {
								FFmpegJNI.naSeekInsertVideo(0);
								toReadFromInsert = true;
								flag = FFmpegJNI.naGetInsertFrame(1, 0, pPts);
								isInsert = true;
							}
						}
					} else {
						long insertTms = videoLastPts - mInsertVideo.getStartPts();
						if (insertTms < 0) {
							insertTms = 0;
						}
						flag = FFmpegJNI.naGetInsertFrame(1, insertTms, pPts);
						isInsert = true;
					}
					
					switch (flag) {
					case 0:
						if (!isInsert) {
							tmpPts = calcNewPts(pPts);
						} else {
							tmpPts = pPts + mInsertVideo.getStartPts();
						}
						if (tmpPts > videoLastPts && tmpPts > mReplayView.playVideoPts) {
							videoLastPts = tmpPts;
							Bitmap bitmap = Bitmap.createBitmap(mBmpWidth, mBmpHeight, Bitmap.Config.ARGB_8888);
							if (!isInsert) {
								FFmpegJNI.naGetSrcVideoBitmap(mBmpWidth, mBmpHeight, bitmap);
							} else {
								FFmpegJNI.naGetInsertBitmap(mBmpWidth, mBmpHeight, bitmap);
							}
							BitmapFrame bFrame = new BitmapFrame();
							bFrame.setPts(pPts);
							bFrame.setNewPts(videoLastPts);
							bFrame.setBitmap(bitmap);
							synchronized (bitmapFrameList) {
								bitmapFrameList.add(bFrame);
							}
							videoLastPts = bFrame.getNewPts();
						} else {
							Log.w(TAG, "discard cache video frame, new pts is" + tmpPts);
						}
						break;
					default:
						if (mInsertVideo == null) {
							handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_COMPLETED);
							return true;
						}
						// With no audio only the video duration counts as the timeline length.
						long videoTotalDuration = replayView.mVideoDuration;
						if (toReadFromInsert) {
							if (mInsertVideo.getStartPts() + mInsertVideo.getDuration() < videoTotalDuration) {
								toReadFromInsert = false;
								insertFinsished = true;
								Log.w(TAG,"\u63d2\u5165\u89c6\u9891\u8bfb\u5b8c, \u6807\u8bb0\u4e3a\u4ece\u6e90\u89c6\u9891\u7ee7\u7eed\u8bfb");
								break;
							} else {
								Log.w(TAG,"\u63d2\u5165\u89c6\u9891\u5728\u65b0\u89c6\u9891\u7684\u5c3e\u90e8, \u8bfb\u5b8c\u5219\u6574\u4e2a\u89c6\u9891\u8bfb\u5b8c\u4e86");
								handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_COMPLETED);
								return true;
							}
						} else {
							if (mInsertVideo.getStartPts() >= videoLastPts) {
								Log.w(TAG,"\u6e90\u89c6\u9891\u8bfb\u5b8c\u4e86, \u63d2\u5165\u89c6\u9891\u5728\u65b0\u89c6\u9891\u7684\u5c3e\u90e8, \u7ee7\u7eed\u8bfb\u63d2\u5165\u89c6\u9891");
								FFmpegJNI.naSeekInsertVideo(0);
								toReadFromInsert = true;
								break;
							} else {
								Log.w(TAG,"\u6e90\u89c6\u9891\u8bfb\u5b8c\u4e86, \u63d2\u5165\u89c6\u9891\u4e5f\u8bfb\u5b8c\u4e86");
								handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_COMPLETED);
								return true;
							}	
						}
					}
					try {
						Thread.sleep(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.w(TAG, "cache last audio pts is" + audioLastPts);
				Log.w(TAG, "cache last video pts is" + videoLastPts);
			}
			return false;
		}

		/**
		 * Seeks both decoders for the start position, then keeps the lists topped up: a refill
		 * starts when video drops under 2 frames (or audio under 10) and runs until cacheBuffer's
		 * higher targets, until the streams end or isRun is cleared.
		 */
		@Override
		public void run() {
			toReadFromInsert = false;
			insertFinsished = false;
			if (mInsertVideo != null) {
				// Starting inside the insert: seek the insert to the offset and the source to the
				// insert point, so the source is ready once the insert ends. With an insert at
				// 5000 ms lasting 3000 ms, start 6000 seeks the insert to 1000 and the source to
				// 5000.
				if (isInInsertArea(startPts)) {
					FFmpegJNI.naSeekInsertVideo(startPts
							- mInsertVideo.getStartPts());
					Log.d(TAG, "naSeekInsertVideo: " + String.valueOf(startPts
							- mInsertVideo.getStartPts()));
					FFmpegJNI.naSeekSrcVideo(mInsertVideo.getStartPts());
					Log.d(TAG, "naSeekSrcVideo: "
							+ String.valueOf(mInsertVideo.getStartPts()));
					toReadFromInsert = true;
				} else {
					FFmpegJNI.naSeekInsertVideo(0);
					Log.d(TAG, "naSeekInsertVideo: " + String.valueOf(0));
					// Before the insert the source is sought directly; after it the insert length
					// is removed first, so start 9000 seeks the source to 6000 and marks the
					// insert finished.
					if (startPts < mInsertVideo.getStartPts()) {
						FFmpegJNI.naSeekSrcVideo(startPts);
					} else {
						FFmpegJNI.naSeekSrcVideo(startPts
								- mInsertVideo.getDuration());
					}
					
					if (startPts >= (mInsertVideo.getStartPts() + mInsertVideo
							.getDuration())) {
						insertFinsished = true;
					}
					Log.d(TAG, "naSeekSrcVideo: " + String.valueOf(startPts));
				}
			} else {
				FFmpegJNI.naSeekSrcVideo(startPts);
				insertFinsished = true;
				Log.d(TAG, "naSeekSrcVideo: " + String.valueOf(startPts));
			}
			// Both last-cached positions start at the start point, so frames decoded before it are
			// dropped by the checks in cacheBuffer.
			videoLastPts = startPts;
			if (replayView.mAudioDuration > 0) {
				audioLastPts = startPts;
			}
			while (isRun) {
				if (replayView.mAudioDuration > 0) {
					if (bitmapFrameList.size() < 2 || audioFrameList.size() < 10) {
						Log.w(TAG, "To call cacheBuffer()!!!!");
						boolean isCompleted = cacheBuffer();
						if (isCompleted) {
							// Every fill posts MSG_CACHE_READYED, which lets startPlay begin or
							// resume playback; after completion the thread exits.
							handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_READYED);
							break;
						} else {
							handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_READYED);
						}
					}
				} else {
					if (bitmapFrameList.size() < 2) {
						Log.w(TAG, "To call cacheBuffer()!!!!");
						boolean isCompleted = cacheBuffer();
						if (isCompleted) {
							handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_READYED);
							break;
						} else {
							handler.sendEmptyMessage(VideoInsertActivity.MSG_CACHE_READYED);
						}
					}
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.e(TAG, "CacheThread is done!!!!");
		}
	}

	private ViewGroup mSurfaceRoot;
	/**
	 * Source audio parameters, read only when the source has audio, and passed to naInitInsert.
	 */
	private int mSrcSampleRate;
	private long mSrcChannelLayout;
	private int mSrcChannels;
	/**
	 * Null means no insert; every timeline conversion and the cache's switching depend on it.
	 */
	private InsertVideoInfo mInsertVideo = null;
	/**
	 * Tracks whether naReleaseInsert is still owed.
	 */
	private boolean mInsertInited = false;
	private Bitmap watermark;

	/**
	 * Surface that shows preview frames and owns playback state: timeline durations, the positions
	 * last played, the shared frame lists and the cache and player threads. A frame with timeline
	 * pts N is due at resumeTM + (N - resumePTS); with resumePTS 4000 set at time T, the frame at
	 * 4500 is due at T + 500.
	 */
	private class ReplayView extends SurfaceView implements
			SurfaceHolder.Callback {
		private int mBmpHeight;
		private int mBmpWidth;
		public long mAudioDuration;
		public long mVideoDuration;
		public long playAudioPts;
		public long playVideoPts;
		public long resumeTM = 0;
		public long resumePTS = 0;
		private SurfaceHolder holder;
		private List<BitmapFrame> bitmapFrameList;
		private List<AudioFrame> audioFrameList;
		private boolean isPlaying;
		private Paint mPaint;
		public boolean toRecache = false;
		private boolean mVideoInited = false;
		private CacheThread mCacheThread;
		private PlayAudioThread mAudioThread;
		private PlayVideoThread mVideoThread;

		public ReplayView(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
			bitmapFrameList = new ArrayList<BitmapFrame>();
			audioFrameList = new ArrayList<AudioFrame>();
			mPaint = new Paint();
			// SRC mode copies the bitmap's pixels over the canvas instead of blending them.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		public int getBmpWidth() {
			return mBmpWidth;
		}

		public int getBmpHeight() {
			return mBmpHeight;
		}
		
		public List<BitmapFrame> getBitmapFrameList(){
			return bitmapFrameList;
		}
		
		public List<AudioFrame> getAudioFrameList() {
			return audioFrameList;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		public boolean isPlaying() {
			return isPlaying;
		}
		
		/**
		 * Opens the source decoder at the view's size and reads durations and frame size back from
		 * the boxed arguments, then sizes preview bitmaps. Heights over 480 are capped at 480 with
		 * width from the aspect ratio: a 1280 by 720 source in a 600 pixel high view gives 853 by
		 * 480. Otherwise the video is fitted inside the view: in a 400 by 300 view, 1280/400 = 3.2
		 * beats 720/300 = 2.4, so the bitmap is 400 by 225.
		 */
		public void initVideoInfo() {
			int width = getWidth();
			int height = getHeight();
			
			Integer videoWidth = new Integer(width);
			Integer videoHeight = new Integer(height);
			Long videoDuration = new Long(0);
			Long audioDuration = new Long(0);
			FFmpegJNI.naInitSrc(Constants.RECORD_PATH
					+ "/" + mVideoInfo.getFilename(),
					videoWidth, videoHeight, videoDuration, audioDuration);
			mVideoDuration = videoDuration;
			mTvVideoDuration.setText(String.valueOf((float)mVideoDuration / 1000.0));
			mAudioDuration = audioDuration;
			mTvAudioDuration.setText(String.valueOf((float)mAudioDuration / 1000.0));
			mTvVideoDuration1.setText(String.valueOf((float)mVideoDuration / 1000.0));
			mTvAudioDuration1.setText(String.valueOf((float)mAudioDuration / 1000.0));

			mVideoWidth = videoWidth;
			mVideoHeight = videoHeight;
			mBmpHeight = height;
			mBmpWidth = width;
			if (mBmpHeight > 480) {
				mBmpHeight = 480;
				mBmpWidth = (int) ((float) mBmpHeight * videoWidth / videoHeight);
			} else {
				if (((float) videoWidth / width) > (float) videoHeight / height) {
					mBmpWidth = width;
					mBmpHeight = (int) ((float) width * videoHeight / videoWidth);
				} else {
					mBmpHeight = height;
					mBmpWidth = (int) ((float) height * videoWidth / videoHeight);
				}
			}
			if (mAudioDuration > 0) {
				mSrcSampleRate = FFmpegJNI.naGetSrcAudioSampleRate();
				mSrcChannelLayout = FFmpegJNI.naGetSrcAudioChannelLayout();
				mSrcChannels = FFmpegJNI.naGetSrcAudioChannels();
			}
			// Guards surfaceCreated, so the source is opened only once even if the surface is
			// recreated.
			mVideoInited = true;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (!mVideoInited) {
				initVideoInfo();
			}
		}

		/**
		 * Called when the cache has frames; only acts while the user wants playback. It re-anchors
		 * the clock at the current position whenever a player thread was stopped, so time spent
		 * paused or buffering is not counted as played.
		 */
		public void startPlay() {
			if (isPlaying) {
				if (outFrame.getVisibility() == View.VISIBLE) {
					outFrame.setVisibility(View.INVISIBLE);
				}
				if (mAudioDuration > 0) {
					if (!mVideoThread.isPlaying || !mAudioThread.isPlaying) {
						resumeTM = System.currentTimeMillis();
						resumePTS =mPts;
						mVideoThread.isPlaying = true;
						mAudioThread.isPlaying = true;
					}
				} else {
					if (!mVideoThread.isPlaying) {
						resumeTM = System.currentTimeMillis();
						resumePTS =mPts;
						mVideoThread.isPlaying = true;
					}
				}
			}
		}

		/**
		 * Starts playback from a timeline position. Player threads are created if absent or
		 * finished; the cache is rebuilt from startPts when the position differs from where
		 * playback stopped or toRecache is set, and otherwise the existing cache is reused.
		 * Players actually start in startPlay, triggered by MSG_CACHE_READYED or called directly
		 * below.
		 */
		public void toPlay(long startPts) {
			if (!isPlaying) {
				mIvOprBtn.setImageResource(R.drawable.pause_video);
				isPlaying = true;
			}
			ivUndo.setVisibility(View.INVISIBLE);
			outFrame.setVisibility(View.VISIBLE);
			mInsertThumbsView.setPanEnable(false);
			if (mAudioDuration > 0 && (mAudioThread == null || mAudioThread.isDone)) {
				mAudioThread = new PlayAudioThread(this);
				mAudioThread.isDone = false;
				mAudioThread.lastNewPts = startPts;
				mAudioThread.cacheCompleted = false;
				mAudioThread.start();
			}
			if (mVideoThread == null || mVideoThread.isDone) {
				mVideoThread = new PlayVideoThread(this);
				mVideoThread.isDone = false;
				mVideoThread.cacheCompleted = false;
				mVideoThread.lastNewPts = startPts;
				mVideoThread.start();
			}
			if (mAudioDuration > 0) {
				// Resetting lastNewPts makes the players skip frames at or before the new start.
				if (playAudioPts != startPts || playVideoPts!= startPts || toRecache) {
					playVideoPts = startPts;
					mVideoThread.lastNewPts = playVideoPts;
					playAudioPts = startPts;
					mAudioThread.lastNewPts = playAudioPts;
					mAudioThread.cacheCompleted = false;
					mVideoThread.cacheCompleted = false;
					toRecache = false;
					startCache(startPts);
				} else {
					if (mCacheThread == null || !mCacheThread.isRun) {
						startCache(startPts);
						return;
					}
					startPlay();
				}
			} else {
				if (playVideoPts!= startPts || toRecache) {
					playVideoPts = startPts;
					mVideoThread.lastNewPts = playVideoPts;
					mVideoThread.cacheCompleted = false;
					toRecache = false;
					startCache(startPts);
				} else {
					if (mCacheThread == null || !mCacheThread.isRun) {
						startCache(startPts);
						return;
					}
					startPlay();
				}
			}
		}

		/**
		 * Stops the player threads but keeps the cache thread and the lists, so resuming at the
		 * same position can reuse cached frames.
		 */
		public void toPause() {
			if (isPlaying) {
				mIvOprBtn.setImageResource(R.drawable.play_video);
				isPlaying = false;
			}
			if (mAudioThread != null) {
				mAudioThread.isPlaying = false;
			}
			if (mVideoThread != null) {
				mVideoThread.isPlaying = false;
			}
			if (mInsertThumbsView.getIsSelected()) {
				ivUndo.setVisibility(View.VISIBLE);
			} else {
				ivUndo.setVisibility(View.INVISIBLE);
			}
			mInsertThumbsView.setPanEnable(true);
		}

		/**
		 * Stops the cache thread, then the audio and video players, waiting for each to exit, and
		 * only then recycles cached bitmaps and releases the source decoder, since those threads
		 * call into it.
		 */
		public void freeResources() {
			if (mCacheThread != null) {
				mCacheThread.isRun = false;
			}
			if (mCacheThread != null) {
				while (mCacheThread.isAlive()) {
					Log.d(TAG,"mCacheThread is living");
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
					Log.d(TAG,"mAudioThread is living");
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
				while (mVideoThread.isAlive()) {
					Log.d(TAG,"mVideoThread is living");
					try {
						Thread.sleep(20);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			if (isPlaying) {
				mIvOprBtn.setImageResource(R.drawable.play_video);
				isPlaying = false;
			}
			synchronized (bitmapFrameList) {
				BitmapFrame bFrame;
				for (int i = 0; i < bitmapFrameList.size(); i++) {
					bFrame = bitmapFrameList.get(i);
					Bitmap bitmap = bFrame.getBitmap();
					bitmap.recycle();				
				}
			}
			Log.d(TAG, "To call naReleaseSrc");
			FFmpegJNI.naReleaseSrc();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Pausing here keeps the video thread from drawing onto a destroyed surface.
			if (isPlaying) {
				toPause();
			}
		}

		/**
		 * Expects the video thread to exist, which toPlay guarantees before any cache is started.
		 */
		public void cacheCompleted() {
			mVideoThread.cacheCompleted = true;
			if (mAudioThread != null) {
				mAudioThread.cacheCompleted = true;
			}
		}

		/**
		 * Draws a bitmap centered on the surface, or black for null. Synchronizing on the holder
		 * keeps jumpTo on the main thread and the video thread from locking the canvas at the same
		 * time.
		 */
		public void updateFrame(Bitmap bmp) {
			synchronized (holder) {
				Canvas canvas = holder.lockCanvas();
				try {
					if (canvas != null) {
						if (bmp == null) {
							canvas.drawColor(Color.BLACK);
						} else {
							if (!bmp.isRecycled()) {
								int left = (this.getWidth() - bmp.getWidth())/2;
								int top = (this.getHeight() - bmp.getHeight())/2;
								canvas.drawBitmap(bmp, left, top, mPaint);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		/**
		 * Stops any running cache thread before clearing, so no frame from the old position is
		 * added afterwards, then recycles old bitmaps and starts a new CacheThread from startPts.
		 * The player threads must already exist.
		 */
		public void startCache(long startPts) {
			stopCache();
			synchronized (bitmapFrameList) {
				BitmapFrame bFrame;
				for (int i = 0; i < bitmapFrameList.size(); i++) {
					bFrame = bitmapFrameList.get(i);
					Bitmap bitmap = bFrame.getBitmap();
					bitmap.recycle();
				}
				bitmapFrameList.clear();
			}
			synchronized (audioFrameList) {
				audioFrameList.clear();
			}
			if (mAudioDuration > 0) {
				mAudioThread.cacheCompleted = false;
			}
			mVideoThread.cacheCompleted = false;
			mCacheThread = new CacheThread(this, mBmpWidth, mBmpHeight,
					bitmapFrameList, audioFrameList, startPts);
			mCacheThread.isRun = true;
			mCacheThread.start();
		}

		/**
		 * Signals the thread and waits for it to leave its loop, so it adds no frame from the old
		 * position.
		 */
		public void stopCache() {
			if (mCacheThread != null) {
				mCacheThread.isRun= false;
				try {
					mCacheThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A completion message still queued from the old cache would otherwise mark the
				// new cache as complete.
				handler.removeMessages(MSG_CACHE_COMPLETED);
				mCacheThread = null;
			}
		}
	}
	
	/**
	 * Consumer for audio frames: writes each frame when it is due, within 16 ms either side, and
	 * drops frames that are more than 16 ms late. With resumePTS 4000 set at time T, a frame at
	 * 4500 is written at T + 490 (delay 10), dropped at T + 530 (delay -30) and waited for at T +
	 * 300 (sleep 200). An empty list ends playback if the cache completed, otherwise it reports
	 * buffering and stops until startPlay resumes it.
	 */
	private class PlayAudioThread extends Thread {
		public boolean isDone = false;
		public boolean isPlaying = false;
		private ReplayView replayView;
		private long lastNewPts = 0;
		public boolean cacheCompleted = false;

		public PlayAudioThread(ReplayView replayView) {
			this.replayView = replayView;
		}

		/**
		 * Each written frame reports its timeline pts so the labels and strip follow audio
		 * playback.
		 */
		private void writeAudioBuffer(short[] buffer, int len, long newPts) {
			FFmpegJNI.naSrcAudioWrite(buffer, len);
			// play audio done, refresh progress
			Message msg = new Message();
			msg.what = VideoInsertActivity.MSG_AUDIO_PTS_INDICATE_CHANGED;
			msg.getData().putLong("pts", newPts);
			handler.sendMessage(msg);
		}

		/**
		 * Reports the full audio duration, which lets the handler's end-of-playback check pass.
		 */
		private void endPlay() {
			isPlaying = false;
			// play audio done, refresh progress
			Message msg = new Message();
			msg.what = VideoInsertActivity.MSG_AUDIO_PTS_INDICATE_CHANGED;
			long newPts = replayView.mAudioDuration;
			msg.getData().putLong("pts", newPts);
			handler.sendMessage(msg);
		}

		public void run() {
			AudioFrame aFrame = null;
			lastNewPts = replayView.playAudioPts;
			List<AudioFrame> aList = replayView.getAudioFrameList();
			while (!isDone) {
				while (isPlaying) {
					int listSize;
					synchronized (aList) {
						listSize = aList.size();
						if (listSize > 0) {
							aFrame = aList.get(0);
						}
					}
					if (listSize != 0) {
						// Frames at or before the last played position are left over from before a
						// seek and are discarded unplayed.
						if (lastNewPts >= aFrame.getNewPts()) {
							synchronized (aList) {
								if (aList.size() > 0) {
									aList.remove(0);
								}
							}
							continue;
						}
						boolean shouldWrite = false;
						long delay = ((aFrame.getNewPts() - mReplayView.resumePTS) - (System.currentTimeMillis() - mReplayView.resumeTM));
						if(delay <= 0){
							if (Math.abs(delay) <= 16) {
								shouldWrite = true;
							} else {
								// Late frames still advance the play position so a later resume
								// starts after them.
								long newPts = aFrame.getNewPts();
								lastNewPts = newPts;
								replayView.playAudioPts = newPts;
								synchronized (aList) {
									if (aList.size() > 0) {
										aList.remove(0);
									}
								} 
							}
						} else {
							if (delay <= 16) {
								shouldWrite = true;
							} else {
								try {
									sleep(delay);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						if (shouldWrite) {
							long newPts = aFrame.getNewPts();
							lastNewPts = newPts;
							writeAudioBuffer(aFrame.getBuffer(),
									aFrame.getLen(),newPts);
							replayView.playAudioPts = newPts;
							synchronized (aList) {
								if (aList.size() > 0) {
									aList.remove(0);
								}
							}
						}
						continue;
					} else {
						if (cacheCompleted) {
							endPlay();
						} else {
							handler.sendEmptyMessage(VideoInsertActivity.MSG_WAIT_CACHE);
							isPlaying = false;
						}
						break;
					}
				}
				// Outer loop polls every 100 ms while paused or buffering until isDone is set.
				try {
					sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Consumer for video frames on the same clock as audio. A frame is due when its offset from
	 * resumePTS has elapsed since resumeTM; it is drawn only if it is at most 10 ms late,
	 * otherwise skipped while the position still advances. With a frame due at 500 ms elapsed, 505
	 * draws it and 520 skips it; before 500 the thread sleeps until it is due.
	 */
	private class PlayVideoThread extends Thread {
		public boolean isPlaying = false;
		public boolean isDone = false;
		private ReplayView replayView;
		private long lastNewPts = 0;
		public boolean cacheCompleted = false;

		public PlayVideoThread(ReplayView replayView) {
			this.replayView = replayView;
		}

		/**
		 * The bitmap is recycled right after drawing, since it is not shown again.
		 */
		private void drawFrameBitmap(Bitmap bmp, long newPts) {
			mReplayView.updateFrame(bmp);
			Message msg = new Message();
			msg.what = VideoInsertActivity.MSG_VIDEO_PTS_INDICATE_CHANGED;
			msg.getData().putLong("pts", newPts);
			handler.sendMessage(msg);
			if (bmp != null) {
				bmp.recycle();
			}
		}

		/**
		 * Reports the full video duration so the handler's end-of-playback check can pass.
		 */
		private void endPlay() {
			isPlaying = false;
			// play video done, refresh progress
			Message msg = new Message();
			msg.what = VideoInsertActivity.MSG_VIDEO_PTS_INDICATE_CHANGED;
			long newPts = replayView.mVideoDuration;
			msg.getData().putLong("pts", newPts);
			handler.sendMessage(msg);
		}
		
		public void run() {
			BitmapFrame bFrame = null;
			lastNewPts = replayView.playVideoPts;
			List<BitmapFrame> vList = replayView.getBitmapFrameList();
			while (!isDone) {
				while (isPlaying) {
					int listSize;
					synchronized (vList) {
						listSize = vList.size();
						if (listSize > 0) {
							bFrame = vList.get(0);
						}
					}
					if (listSize != 0) {
						if (lastNewPts >= bFrame.getNewPts()) {
							synchronized (vList) {
								if (vList.size() > 0) {
									vList.remove(0);
								}
							}
							continue;
						}
						if ((bFrame.getNewPts() - mReplayView.resumePTS) <= (System.currentTimeMillis() - mReplayView.resumeTM)) {
							if ((bFrame.getNewPts() - mReplayView.resumePTS) >= (System.currentTimeMillis() - mReplayView.resumeTM) - 10) {
								final Bitmap bmp = bFrame.getBitmap();
								drawFrameBitmap(bmp, bFrame.getNewPts());
							}
							lastNewPts = bFrame.getNewPts();
							replayView.playVideoPts = lastNewPts;
							synchronized (vList) {
								if (vList.size() > 0) {
									vList.remove(0);
								}
							}
							continue;
						} else {
							long delay = ((bFrame.getNewPts() - mReplayView.resumePTS) - (System.currentTimeMillis() - mReplayView.resumeTM));
							if (delay > 0) {
								try {
									sleep(delay);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							continue;
						}
					} else {
						if (cacheCompleted) {
							endPlay();
						} else {
							// Buffering: shows the wait frame and stops until startPlay re-anchors
							// the clock and sets isPlaying again.
							handler.sendEmptyMessage(VideoInsertActivity.MSG_WAIT_CACHE);
							isPlaying = false;
						}
						break;
					}
				}
				try {
					sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}

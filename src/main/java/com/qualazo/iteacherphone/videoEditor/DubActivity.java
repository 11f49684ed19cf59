/*
 * Lets the user record dubbed voice segments over a recorded video and then hands them to a build
 * activity. A cache thread decodes source video bitmaps and audio buffers into two shared lists
 * through native FFmpeg calls, and swaps in recorded AAC audio wherever a dub fragment covers the
 * position. Separate audio and video player threads drain those lists against a wall-clock anchor
 * and post position messages to a main-thread Handler. That Handler updates labels and the
 * thumbnail strip, and stops recording at the end or when playback enters an existing fragment. A
 * capture thread fills the thumbnail strip and shares the native frame drawer with jumpTo under
 * captureLock. The native source is opened in surfaceCreated, and releaseResources runs at most
 * once, stopping every thread before native state is released.
 */
package com.qualazo.iteacherphone.videoEditor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.MediaRecorder;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.manager.VideoEventManager;
import com.qualazo.iteacherphone.model.bean.AudioFragment;
import com.qualazo.iteacherphone.model.bean.AudioFrame;
import com.qualazo.iteacherphone.model.bean.BitmapFrame;
import com.qualazo.iteacherphone.model.bean.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DubActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code passed to startActivityForResult in dub and matched again in onActivityResult.
     */
    public static final int BUILD_NEW_VIDEO = 102;
    /**
     * Sent as "mixMode" when the mix switch is checked. The same switch also keeps source audio
     * audible while recording, as writeAudioBuffer shows.
     */
    public static final int DUBBING_MODE_OVERLAY = 1;
    /**
     * Sent as "mixMode" when the switch is unchecked. In this mode the source audio is not written
     * to the playback sink while the microphone records.
     */
    public static final int DUBBING_MODE_RECOVER = 0;
    /**
     * Position messages carry their value in milliseconds in the data bundle under the key "pts".
     */
    public static final int MSG_AUDIO_PTS_INDICATE_CHANGED = 1001;
    public static final int MSG_CACHE_COMPLETED = 3002;
    public static final int MSG_CACHE_READYED = 3001;
    public static final int MSG_CAPTURE_FINISHED = 5001;
    public static final int MSG_CAPTURE_ONE = 2002;
    public static final int MSG_JUMP_PTS = 2001;
    public static final int MSG_VIDEO_PTS_INDICATE_CHANGED = 1002;
    public static final int MSG_WAIT_CACHE = 3003;
    public static final String TAG = "DubActivity";
    private Button btnCancel;
    private Button btnOK;
    private ImageView ivDelete;
    private ImageButton ivRecordAudio;
    private CaptureThumbsThread mCaptureThumbsThread;
    private AudioFragment mCurrentFragment;
    private ViewGroup mDiv;
    private DubThumbsView mDubThumbsView;
    LayoutInflater mInflater;
    private ImageView mIvOprBtn;
    private MediaRecorder mMediaRecorder;
    private long mOrginAudioChannelLayout;
    private int mOrginAudioChannels;
    private int mOrginAudioSampleRate;
    /**
     * Current playback position in milliseconds. The Handler writes it, and the record button,
     * startPlay and getFragment lookups read it.
     */
    private long mPts = 0;
    private ReplayView mReplayView;
    private ViewGroup mSurfaceRoot;
    private Switch mSwitchMode;
    private TextView mTvAudioDuration;
    private TextView mTvAudioDuration1;
    private TextView mTvPts;
    private TextView mTvPts1;
    private TextView mTvThumbsPts;
    private TextView mTvVideoDuration;
    private TextView mTvVideoDuration1;
    private VideoInfo mVideoInfo;
    private View outFrame;
    private View overall;
    /**
     * Set once by loadVideoThumbs, so that thumbnails are only loaded on the first window focus.
     */
    private boolean thumbsInited = false;
    private boolean isAudioRecording = false;
    /**
     * Recording request set by the record button press. startPlay consumes it once the cache is
     * ready and then clears it.
     */
    private boolean mToAudioRecord = false;
    /**
     * Kept sorted by start pts by the insertion loop in startPlay. The same list object is given
     * to DubThumbsView and read by CacheThread.
     */
    private List<AudioFragment> fragmentList = new ArrayList<>();
    /**
     * Serialises naDrawFrameAt between the thumbnail thread and jumpTo on the main thread, because
     * both draw through the same native capture source.
     */
    private final Object captureLock = new Object();
    private boolean mResourcesReleased = false;
    /**
     * Created on the main thread with no Looper argument, so every message posted by the worker
     * threads is handled on the UI thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            double pts;
            if (msg.what == MSG_AUDIO_PTS_INDICATE_CHANGED) {
                long lPts = msg.getData().getLong("pts");
                // The position is shown in seconds. For example, 12345 ms is displayed as
                // "12.345".
                pts = ((double) lPts) / 1000.0d;
                mTvPts.setText(String.valueOf(pts));
                mTvThumbsPts.setText(String.valueOf(pts));
                // Repeated positions are ignored, so the end and fragment checks below run only
                // when the position moves.
                if (lPts != mPts) {
                    mPts = lPts;
                    mDubThumbsView.setPts(mPts);
                    // Playback has ended only once the position has passed both the audio and the
                    // video durations. The play button is then restored and panning is re-enabled.
                    if (mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration) {
                        mReplayView.isPlaying = false;
                        if (mIvOprBtn.getVisibility() == View.INVISIBLE) {
                            mIvOprBtn.setVisibility(View.VISIBLE);
                        }
                        mIvOprBtn.setImageResource(R.drawable.play_video);
                        mDubThumbsView.setPanEnable(true);
                        mTvThumbsPts.setText(String.valueOf(pts));
                        // A recording still running at the end is stopped, and the fragment is
                        // closed at the end position. For example, a start of 5000 and an end of
                        // 20000 give a duration of 15000.
                        if (isAudioRecording) {
                            stopAudioRecord();
                            if (mCurrentFragment != null) {
                                mCurrentFragment.setDuration(mPts - mCurrentFragment.getStartPts());
                            }
                            // The end position decides whether the record button or the delete
                            // button is offered.
                            if (getFragment(mReplayView.mAudioDuration) == null) {
                                ivRecordAudio.setVisibility(View.VISIBLE);
                                ivDelete.setVisibility(View.INVISIBLE);
                            } else {
                                ivRecordAudio.setVisibility(View.INVISIBLE);
                                ivDelete.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (isAudioRecording && getFragment(lPts) != null) {
                        stopAudioRecord();
                        if (mCurrentFragment != null) {
                            mCurrentFragment.setDuration(lPts - mCurrentFragment.getStartPts());
                        }
                        ivRecordAudio.setImageResource(R.drawable.microphone);
                        if (mIvOprBtn.getVisibility() == View.INVISIBLE) {
                            mIvOprBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (msg.what == MSG_VIDEO_PTS_INDICATE_CHANGED) {
                long lPts = msg.getData().getLong("pts");
                pts = ((double) lPts) / 1000.0d;
                mTvPts1.setText(String.valueOf(String.valueOf(pts)));
                if (lPts != mPts) {
                    mPts = lPts;
                    mDubThumbsView.setPts(mPts);
                    if (mPts >= mReplayView.mAudioDuration && mPts >= mReplayView.mVideoDuration) {
                        mReplayView.isPlaying = false;
                        mIvOprBtn.setImageResource(R.drawable.play_video);
                        mDubThumbsView.setPanEnable(true);
                        mTvThumbsPts.setText(String.valueOf(pts));
                    }
                }
            } else if (msg.what == MSG_JUMP_PTS) {
                // Sent by onPanFinished. The frame at the chosen position is drawn without
                // starting playback.
                mPts = msg.getData().getLong("pts");
                jumpTo(mPts);
            } else if (msg.what == MSG_CAPTURE_ONE) {
                mDubThumbsView.refreshView();
            } else if (msg.what == MSG_CACHE_READYED) {
                // The cache thread posts this after every refill round. startPlay only re-anchors
                // the clock if the player threads are not already playing.
                mReplayView.startPlay();
            } else if (msg.what == MSG_CACHE_COMPLETED) {
                mReplayView.cacheCompleted();
            } else if (msg.what == MSG_WAIT_CACHE) {
                // A player ran out of frames before the end of the source, so the waiting overlay
                // is shown until the next cache-ready message.
                outFrame.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_CAPTURE_FINISHED) {
                overall.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Plays cached audio frames in time with the wall clock. It runs until isDone is set and idles
     * while isPlaying is false.
     */
    private class PlayAudioThread extends Thread {
        private long lastNewPts = 0;
        private long lastPts = 0;
        public boolean cacheCompleted = false;
        public boolean isDone = false;
        public boolean isPlaying = false;
        private ReplayView replayView;

        public PlayAudioThread(ReplayView replayView) {
            this.replayView = replayView;
        }

        /**
         * Records the written position in playPts, which toPlay compares against the requested
         * start. During a recording in recover mode the source samples are skipped, so the
         * microphone does not pick them up.
         */
        private void writeAudioBuffer(short[] buffer, int len, long pts) {
            this.replayView.playPts = pts;
            if (isAudioRecording) {
                if (!mSwitchMode.isChecked()) {
                    FFmpegJNI.naSrcAudioWrite(buffer, len);
                }
            } else {
                FFmpegJNI.naSrcAudioWrite(buffer, len);
            }
            Message msg = new Message();
            msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
            msg.getData().putLong("pts", pts);
            handler.sendMessage(msg);
        }

        /**
         * Posts the audio duration as the position, so that the Handler's end-of-playback test can
         * pass even if the last frame was earlier.
         */
        private void endPlay() {
            isPlaying = false;
            Message msg = new Message();
            msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
            msg.getData().putLong("pts", this.replayView.mAudioDuration);
            handler.sendMessage(msg);
        }

        /**
         * The outer loop polls every 100 ms while paused. The inner loop handles one frame per
         * pass until isPlaying drops.
         */
        public void run() {
            this.lastPts = this.replayView.playPts;
            this.lastNewPts = this.lastPts;
            AudioFrame aFrame = null;
            List<AudioFrame> aList = this.replayView.getAudioFrameList();
            while (!isDone) {
                while (isPlaying) {
                    int listSize;
                    // Peeks at the head under the list lock, because the cache thread appends to
                    // the same list concurrently.
                    synchronized (aList) {
                        listSize = aList.size();
                        if (aList.size() > 0) {
                            aFrame = aList.get(0);
                        }
                    }
                    if (listSize != 0) {
                        boolean write = false;
                        // How early the frame is relative to the clock anchor. With resumePTS
                        // 10000, a frame at 10500 and 480 ms elapsed, the delay is 20 ms; with 520
                        // ms elapsed it is -20 ms.
                        long delay = (aFrame.getNewPts() - mReplayView.resumePTS) - (System.currentTimeMillis() - mReplayView.resumeTM);
                        // A frame within 8 ms either side is written. A frame more than 8 ms late
                        // is dropped, and a frame more than 8 ms early is slept on and re-examined
                        // on the next pass.
                        if (delay <= 0) {
                            if (Math.abs(delay) <= 8) {
                                write = true;
                            } else {
                                synchronized (aList) {
                                    if (aList.size() > 0) {
                                        aList.remove(0);
                                    }
                                }
                            }
                        } else if (delay <= 8) {
                            write = true;
                        } else {
                            try {
                                Thread.sleep(delay);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (write) {
                            this.lastPts = aFrame.getPts();
                            this.lastNewPts = aFrame.getNewPts();
                            writeAudioBuffer(aFrame.getBuffer(), aFrame.getLen(), this.lastPts);
                            synchronized (aList) {
                                if (aList.size() > 0) {
                                    aList.remove(0);
                                }
                            }
                        }
                    } else if (this.cacheCompleted) {
                        endPlay();
                    } else {
                        handler.sendEmptyMessage(MSG_WAIT_CACHE);
                        this.isPlaying = false;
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
     * Draws cached video frames in time with the same wall-clock anchor as the audio thread.
     * Unlike the audio thread, it never drops late frames and draws them at once.
     */
    private class PlayVideoThread extends Thread {
        public boolean cacheCompleted = false;
        public boolean isDone = false;
        public boolean isPlaying = false;
        private long lastPts = 0;
        private ReplayView replayView;

        public PlayVideoThread(ReplayView replayView) {
            this.replayView = replayView;
        }

        /**
         * The bitmap is recycled right after it has been drawn to the surface. The frame is
         * removed from the list afterwards by the caller.
         */
        private void drawFrameBitmap(Bitmap bmp, long pts) {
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
         * Posts the video duration so that the Handler's end test sees the video as finished.
         */
        private void endPlay() {
            this.isPlaying = false;
            Message msg = new Message();
            msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
            msg.getData().putLong("pts", this.replayView.mVideoDuration);
            handler.sendMessage(msg);
        }

        public void run() {
            this.lastPts = this.replayView.playPts;
            BitmapFrame bFrame = null;
            List<BitmapFrame> vList = this.replayView.getBitmapFrameList();
            while (!isDone) {
                while (this.isPlaying) {
                    int listSize;
                    synchronized (vList) {
                        listSize = vList.size();
                        if (vList.size() > 0) {
                            bFrame = vList.get(0);
                        }
                    }
                    if (listSize != 0) {
                        // The frame is not yet due: the thread sleeps for the remaining delay and
                        // re-checks on the next pass without removing the frame.
                        if (bFrame.getNewPts() - mReplayView.resumePTS > System.currentTimeMillis() - mReplayView.resumeTM) {
                            long delay = (bFrame.getNewPts() - mReplayView.resumePTS) - (System.currentTimeMillis() - mReplayView.resumeTM);
                            if (delay > 0) {
                                try {
                                    Thread.sleep(delay);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            this.lastPts = bFrame.getPts();
                            Bitmap b = bFrame.getBitmap();
                            drawFrameBitmap(b, this.lastPts);
                            synchronized (vList) {
                                if (vList.size() > 0) {
                                    vList.remove(0);
                                }
                            }
                        }
                    } else if (this.cacheCompleted) {
                        endPlay();
                    } else {
                        handler.sendEmptyMessage(MSG_WAIT_CACHE);
                        this.isPlaying = false;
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
     * Surface that shows playback. It owns the shared frame lists, the cache and player threads,
     * and the clock anchor they share.
     */
    private class ReplayView extends SurfaceView implements SurfaceHolder.Callback {
        private List<AudioFrame> audioFrameList;
        private List<BitmapFrame> bitmapFrameList;
        private CacheThread mCacheThread;
        private int mBmpHeight;
        private int mBmpWidth;
        public long mAudioDuration;
        public long mVideoDuration;
        private boolean mVideoInited = false;
        private SurfaceHolder holder = getHolder();
        private PlayAudioThread mAudioThread;
        private PlayVideoThread mVideoThread;
        private Paint mPaint;
        /**
         * Last audio position written by the audio thread. toPlay compares it with the requested
         * start to decide whether the cache must be rebuilt.
         */
        public long playPts;
        private boolean isPlaying;
        /**
         * Clock anchor. A frame whose newPts is N is due at resumeTM + (N - resumePTS) wall-clock
         * milliseconds.
         */
        public long resumeTM = 0;
        public long resumePTS = 0;

        public ReplayView(Context context) {
            super(context);
            this.holder.addCallback(this);
            this.bitmapFrameList = new ArrayList<>();
            this.audioFrameList = new ArrayList<>();
            this.mPaint = new Paint();
            this.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            this.mVideoInited = false;
        }

        public int getBmpWidth() {
            return this.mBmpWidth;
        }

        public int getBmpHeight() {
            return this.mBmpHeight;
        }

        public List<BitmapFrame> getBitmapFrameList() {
            return this.bitmapFrameList;
        }

        public List<AudioFrame> getAudioFrameList() {
            return this.audioFrameList;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public boolean isPlaying() {
            return this.isPlaying;
        }

        /**
         * Opens the native source and reads back the video size and the audio and video durations
         * from the boxed objects passed to naInitSrc. It must run before any caching or frame
         * drawing.
         */
        public void initVideoInfo() {
            int width = getWidth();
            int height = getHeight();
            Integer videoWidth = new Integer(width);
            Integer videoHeight = new Integer(height);
            Long videoDuration = new Long(0);
            Long audioDuration = new Long(0);
            FFmpegJNI.naInitSrc(Constants.RECORD_PATH + "/" + mVideoInfo.getFilename(), videoWidth, videoHeight, videoDuration, audioDuration);
            // The source audio format is kept so that dub AAC files are decoded into matching
            // samples in CacheThread.
            mOrginAudioSampleRate = FFmpegJNI.naGetSrcAudioSampleRate();
            mOrginAudioChannelLayout = FFmpegJNI.naGetSrcAudioChannelLayout();
            mOrginAudioChannels = FFmpegJNI.naGetSrcAudioChannels();
            this.mVideoDuration = videoDuration.longValue();
            mTvVideoDuration.setText(String.valueOf(((float) this.mVideoDuration) / 1000.0));
            this.mAudioDuration = audioDuration.longValue();
            mTvAudioDuration.setText(String.valueOf(((float) this.mAudioDuration) / 1000.0));
            mTvVideoDuration1.setText(String.valueOf(((float) this.mVideoDuration) / 1000.0));
            mTvAudioDuration1.setText(String.valueOf(((float) this.mAudioDuration) / 1000.0));
            this.mBmpHeight = height;
            this.mBmpWidth = width;
            // Bitmap size. A view taller than 480 caps the height at 480 and keeps the video
            // aspect, so 1280x720 gives 853x480. Otherwise the video is fitted inside the view: an
            // 800x400 view with 1280x720 video compares 1.6 to 1.8 and gets 711x400.
            if (this.mBmpHeight > 480) {
                this.mBmpHeight = 480;
                this.mBmpWidth = (int) (((float) this.mBmpHeight) * videoWidth.intValue() / videoHeight.intValue());
            } else if (((float) videoWidth.intValue()) / ((float) width) > ((float) videoHeight.intValue()) / ((float) height)) {
                this.mBmpWidth = width;
                this.mBmpHeight = (int) (((float) width) * videoHeight.intValue() / videoWidth.intValue());
            } else {
                this.mBmpHeight = height;
                this.mBmpWidth = (int) (((float) height) * videoWidth.intValue() / videoHeight.intValue());
            }
            Log.e(DubActivity.TAG, "bitmapWidth=" + String.valueOf(this.mBmpWidth) + ", bitmapHeight=" + String.valueOf(this.mBmpHeight));
            this.mVideoInited = true;
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // The guard stops a recreated surface from reopening the native source.
            if (!this.mVideoInited) {
                initVideoInfo();
            }
        }

        /**
         * Reached from toPlay and from every cache-ready message. The clock is re-anchored at mPts
         * only when the players are not both already running, so repeated ready messages do not
         * shift timing.
         */
        public void startPlay() {
            if (this.isPlaying) {
                if (outFrame.getVisibility() == View.VISIBLE) {
                    outFrame.setVisibility(View.INVISIBLE);
                }
                if (!(this.mVideoThread.isPlaying && this.mAudioThread.isPlaying)) {
                    this.resumeTM = System.currentTimeMillis();
                    this.resumePTS = mPts;
                    this.mVideoThread.isPlaying = true;
                    this.mAudioThread.isPlaying = true;
                }
            }
            // The recorder starts only once the cache is ready. If it fails to start, the request
            // is dropped and no fragment is added.
            if (mToAudioRecord && mMediaRecorder == null) {
                String accFile = startAudioRecord();
                if (accFile == null) {
                    mCurrentFragment = null;
                    mToAudioRecord = false;
                    return;
                }
                AudioFragment af = new AudioFragment();
                af.setFilePath(accFile);
                af.setStartPts(mPts);
                // Keep the fragment list ordered by start position
                boolean insert = false;
                // Example: with fragments starting at 0 and 8000, a new start of 5000 is inserted
                // at index 1. A start equal to an existing one goes after it.
                for (int i = 0; i < fragmentList.size(); i++) {
                    if (af.getStartPts() < fragmentList.get(i).getStartPts()) {
                        fragmentList.add(i, af);
                        insert = true;
                        break;
                    }
                }
                if (!insert) {
                    fragmentList.add(af);
                }
                mCurrentFragment = af;
                mToAudioRecord = false;
            }
        }

        /**
         * Starts or resumes playback from startPts. Player threads are recreated if they are
         * missing or finished. A changed position or a missing cache thread rebuilds the cache;
         * otherwise playback starts from the frames already cached.
         */
        public void toPlay(long startPts) {
            this.isPlaying = true;
            outFrame.setVisibility(View.VISIBLE);
            mDubThumbsView.setPanEnable(false);
            ivDelete.setVisibility(View.INVISIBLE);
            if (this.mAudioThread == null || this.mAudioThread.isDone) {
                this.mAudioThread = new PlayAudioThread(this);
                this.mAudioThread.isDone = false;
                this.mAudioThread.lastPts = startPts;
                this.mAudioThread.lastNewPts = startPts;
                this.mAudioThread.cacheCompleted = false;
                this.mAudioThread.start();
            }
            if (this.mVideoThread == null || this.mVideoThread.isDone) {
                this.mVideoThread = new PlayVideoThread(this);
                this.mVideoThread.isDone = false;
                this.mVideoThread.cacheCompleted = false;
                this.mVideoThread.lastPts = startPts;
                this.mVideoThread.start();
            }
            // A new position resets the player state and completion flags, because the cached
            // frames belong to the old position.
            if (this.playPts != startPts) {
                this.playPts = startPts;
                this.mAudioThread.lastPts = startPts;
                this.mAudioThread.lastNewPts = startPts;
                this.mVideoThread.lastPts = startPts;
                this.mAudioThread.cacheCompleted = false;
                this.mVideoThread.cacheCompleted = false;
                startCache(startPts);
            } else if (this.mCacheThread == null || !this.mCacheThread.isRun) {
                startCache(startPts);
            } else {
                startPlay();
            }
        }

        /**
         * Stops only the player threads; the cache thread keeps its frames. The record or delete
         * button is then chosen by whether mPts lies inside a fragment.
         */
        public void toPause() {
            if (this.mAudioThread != null) {
                this.mAudioThread.isPlaying = false;
            }
            if (this.mVideoThread != null) {
                this.mVideoThread.isPlaying = false;
            }
            this.isPlaying = false;
            mDubThumbsView.setPanEnable(true);
            if (getFragment(mPts) == null) {
                ivRecordAudio.setVisibility(View.VISIBLE);
                ivDelete.setVisibility(View.INVISIBLE);
                return;
            }
            ivRecordAudio.setVisibility(View.INVISIBLE);
            ivDelete.setVisibility(View.VISIBLE);
        }

        /**
         * Order matters here. The cache thread, which calls the native decoder, is stopped first,
         * then both players. Cached bitmaps are recycled next, and only after that is naReleaseSrc
         * called, so no thread still uses native state.
         */
        public void freeResources() {
            if (this.mCacheThread != null) {
                this.mCacheThread.isRun = false;
            }
            if (this.mCacheThread != null) {
                while (this.mCacheThread.isAlive()) {
                    Log.d(DubActivity.TAG, "mCacheThread is living");
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.mAudioThread != null) {
                this.mAudioThread.isDone = true;
                this.mAudioThread.isPlaying = false;
                while (this.mAudioThread.isAlive()) {
                    Log.d(DubActivity.TAG, "mAudioThread is living");
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.mVideoThread != null) {
                this.mVideoThread.isDone = true;
                this.mVideoThread.isPlaying = false;
                while (this.mVideoThread.isAlive()) {
                    Log.d(DubActivity.TAG, "mVideoThread is living");
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            this.isPlaying = false;
            synchronized (this.bitmapFrameList) {
                for (int i = 0; i < this.bitmapFrameList.size(); i++) {
                    this.bitmapFrameList.get(i).getBitmap().recycle();
                }
            }
            Log.d(DubActivity.TAG, "To call naReleaseSrc");
            FFmpegJNI.naReleaseSrc();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Losing the surface pauses playback, because the video thread can no longer lock a
            // canvas.
            if (this.isPlaying) {
                toPause();
            }
        }

        /**
         * Tells both players that an empty list now means the end of the source rather than
         * starvation.
         */
        public void cacheCompleted() {
            this.mVideoThread.cacheCompleted = true;
            this.mAudioThread.cacheCompleted = true;
        }

        public void updateFrame(Bitmap bmp) {
            // Locked on the holder because the video thread and jumpTo on the main thread both
            // draw to this surface.
            synchronized (this.holder) {
                try {
                    Canvas canvas = this.holder.lockCanvas();
                    if (canvas != null) {
                        if (bmp == null) {
                            // A null bitmap clears the surface to opaque black (Color.BLACK as an
                            // ARGB int).
                            canvas.drawColor(-16777216);
                        } else {
                            // Centres the bitmap. For example, a 1080-wide view and an 853-wide
                            // bitmap give x = 113.
                            canvas.drawBitmap(bmp, (float) ((getWidth() - bmp.getWidth()) / 2), (float) ((getHeight() - bmp.getHeight()) / 2), this.mPaint);
                        }
                        this.holder.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Cached bitmaps are recycled before the lists are cleared. The old cache thread is
         * stopped and waited for, and the new one fills the same list objects.
         */
        public void startCache(long startPts) {
            stopCache();
            synchronized (this.bitmapFrameList) {
                for (int i = 0; i < this.bitmapFrameList.size(); i++) {
                    this.bitmapFrameList.get(i).getBitmap().recycle();
                }
                this.bitmapFrameList.clear();
            }
            synchronized (this.audioFrameList) {
                this.audioFrameList.clear();
            }
            // Clearing the flags stops a completion from the previous range from ending playback
            // of the new one.
            this.mAudioThread.cacheCompleted = false;
            this.mVideoThread.cacheCompleted = false;
            this.mCacheThread = new CacheThread(this, this.mBmpWidth, this.mBmpHeight, this.bitmapFrameList, this.audioFrameList, startPts);
            this.mCacheThread.isRun = true;
            this.mCacheThread.start();
        }

        public void stopCache() {
            if (this.mCacheThread != null) {
                this.mCacheThread.isRun = false;
                try {
                    // join waits for cacheBuffer's loop to see isRun and return, so two threads
                    // never read the native source at once.
                    this.mCacheThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Drops any completion message the old thread posted but that has not yet been
                // handled, so it cannot mark the new cache complete.
                handler.removeMessages(MSG_CACHE_COMPLETED);
                this.mCacheThread = null;
            }
        }
    }

    /**
     * Decodes from the native source, starting at startPts, into the lists shared with the player
     * threads. It replaces audio with dub recordings inside fragment ranges.
     */
    class CacheThread extends Thread {
        private List<AudioFrame> audioFrameList;
        private List<BitmapFrame> bitmapFrameList;
        private int mBmpHeight;
        private int mBmpWidth;
        public long startPts;
        /**
         * Index where the next fragment search starts. The list is sorted by start and positions
         * only increase, so earlier fragments are not searched again.
         */
        private int accIndex = 0;
        /**
         * Fragment whose AAC decoder is currently open, or null when source audio is passed
         * through.
         */
        private AudioFragment readingFragment = null;
        public long lastPts;
        public volatile boolean isRun;
        /**
         * Last video position, passed back into naGetSrcFrame on each call.
         */
        private long mPrevSrcPts = 0;
        ReplayView replayView;

        public CacheThread(ReplayView replayView, int bmpWidth, int bmpHeight, List<BitmapFrame> bitmapFrameList, List<AudioFrame> audioFrameList, long startPts) {
            this.replayView = replayView;
            this.mBmpWidth = bmpWidth;
            this.mBmpHeight = bmpHeight;
            this.bitmapFrameList = bitmapFrameList;
            this.audioFrameList = audioFrameList;
            this.startPts = startPts;
            this.mPrevSrcPts = 0;
            this.lastPts = 0;
            this.isRun = true;
        }

        /** Fills the frame caches; returns true once the source has no more frames. */
        private boolean cacheBuffer() {
            // One scratch buffer is reused for every read; each stored frame gets its own copy of
            // exactly len samples.
            short[] buffer = new short[10240];
            Long pts = new Long(0);
            // Fills until at least 4 bitmaps and 20 audio frames are cached, while run only
            // refills below 2 and 10. This gap avoids a refill on every frame.
            while (this.isRun && (this.bitmapFrameList.size() < 4 || this.audioFrameList.size() < 20)) {
                int ret = FFmpegJNI.naGetSrcFrame(1, this.mPrevSrcPts, pts);
                int len;
                switch (ret) {
                    case 0:
                        // Video frame
                        Bitmap bitmap;
                        this.mPrevSrcPts = pts.longValue();
                        // When a bitmap cannot be allocated, the video frame is skipped and
                        // decoding continues with the next frame.
                        try {
                            bitmap = Bitmap.createBitmap(this.mBmpWidth, this.mBmpHeight, Bitmap.Config.ARGB_8888);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            break;
                        }
                        if (bitmap == null) {
                            Log.e(DubActivity.TAG, "cant't createBitmap!");
                            break;
                        }
                        // A failed conversion recycles the bitmap and skips the frame, so no blank
                        // bitmap reaches the list.
                        if (FFmpegJNI.naGetSrcVideoBitmap(this.mBmpWidth, this.mBmpHeight, bitmap) < 0) {
                            Log.e(DubActivity.TAG, "\u83b7\u5f97\u6e90\u89c6\u9891\u5e27\u56fe\u7247\u5931\u8d25!");
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            break;
                        }
                        BitmapFrame bFrame = new BitmapFrame();
                        bFrame.setPts(pts.longValue());
                        // The players time frames by newPts. It is set equal to pts here.
                        bFrame.setNewPts(pts.longValue());
                        bFrame.setBitmap(bitmap);
                        synchronized (this.bitmapFrameList) {
                            this.bitmapFrameList.add(bFrame);
                        }
                        break;
                    case 1:
                        // Audio frame, replaced by dubbed audio where a fragment covers it
                        AudioFrame audioFrame;
                        short[] buf;
                        len = FFmpegJNI.naGetSrcAudioBuf(buffer);
                        AudioFragment f;
                        long seekms;
                        boolean aacEof;
                        // Dub replacement is skipped while recording, so the cache plays the
                        // source audio under a live recording.
                        if (!isAudioRecording && fragmentList.size() > 0) {
                            if (this.readingFragment == null) {
                                for (int i = this.accIndex; i < fragmentList.size(); i++) {
                                    f = fragmentList.get(i);
                                    // A fragment covers [start, start + duration). Its AAC file is
                                    // opened in the source audio format and seeked to the offset
                                    // inside it. For example, start 5000 and pts 7300 give a seek
                                    // of 2300.
                                    if (pts.longValue() >= f.getStartPts() && pts.longValue() < f.getStartPts() + f.getDuration()) {
                                        this.accIndex = i + 1;
                                        this.readingFragment = f;
                                        FFmpegJNI.naInitAac(f.getFilePath(), mOrginAudioSampleRate, mOrginAudioChannelLayout, mOrginAudioChannels);
                                        seekms = pts.longValue() - f.getStartPts();
                                        if (seekms > 0) {
                                            Log.d(DubActivity.TAG, "Seek aac to: " + String.valueOf(seekms));
                                            FFmpegJNI.naSeekAac(seekms);
                                        }
                                        break;
                                    }
                                }
                            }
                            if (this.readingFragment != null) {
                                aacEof = false;
                                // Requests as many samples per channel as the source frame held;
                                // for example, 2048 stereo samples request 1024. len is replaced
                                // by the dub sample count.
                                len = FFmpegJNI.naReadAac(len / mOrginAudioChannels, buffer);
                                if (len < 0) {
                                    aacEof = true;
                                }
                                // At the end of the AAC file the decoder is released and len stays
                                // negative. That frame is not cached, and later frames search
                                // fragments from accIndex.
                                if (aacEof) {
                                    FFmpegJNI.naReleaseAac();
                                    this.readingFragment = null;
                                }
                            }
                        }
                        if (len > 0) {
                            audioFrame = new AudioFrame();
                            audioFrame.setPts(pts.longValue());
                            audioFrame.setNewPts(pts.longValue());
                            buf = new short[len];
                            System.arraycopy(buffer, 0, buf, 0, len);
                            audioFrame.setBuffer(buf);
                            audioFrame.setLen(len);
                            this.lastPts = pts.longValue();
                            synchronized (this.audioFrameList) {
                                this.audioFrameList.add(audioFrame);
                            }
                        }
                        break;
                    default:
                        // Any other return value means the source is exhausted. The completion
                        // message lets the players treat an empty list as the end.
                        handler.sendEmptyMessage(MSG_CACHE_COMPLETED);
                        return true;
                }
                try {
                    // A zero sleep only yields between frames, so other threads get the CPU during
                    // a long refill.
                    Thread.sleep(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        public void run() {
            this.accIndex = 0;
            // Seeks the native source to the requested start before any reads, so the first cached
            // frames begin there.
            FFmpegJNI.naSeekSrcVideo(this.startPts);
            this.lastPts = this.startPts;
            while (this.isRun) {
                // Refills only when either list falls low. The ready message after every round
                // restarts players that stopped on an empty list.
                if (this.bitmapFrameList.size() < 2 || this.audioFrameList.size() < 10) {
                    // When the source is exhausted, a final ready message lets stopped players
                    // drain what is left, and the thread exits.
                    if (cacheBuffer()) {
                        handler.sendEmptyMessage(MSG_CACHE_READYED);
                        break;
                    }
                    handler.sendEmptyMessage(MSG_CACHE_READYED);
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(DubActivity.TAG, "CacheThread is done!!!!");
            Log.d(DubActivity.TAG, "To Call naReleaseAAC()");
            // Runs on every exit path of the loop, including stopCache.
            FFmpegJNI.naReleaseAac();
            Log.d(DubActivity.TAG, "Call naReleaseAAC() OK");
        }
    }

    /**
     * Draws one thumbnail every 10 seconds into the thumbnail strip and stops at the end of the
     * video. It waits while paused is set.
     */
    private class CaptureThumbsThread extends Thread {
        private int bmpHeight;
        public boolean isDone;
        public boolean paused;
        private long videoHeight;
        private long videoWidth;

        public CaptureThumbsThread(int bmpHeight, long videoWidth, long videoHeight) {
            this.bmpHeight = bmpHeight;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.isDone = false;
            this.paused = false;
        }

        public void run() {
            int tms = 0;
            long duration = FFmpegJNI.naGetCaptureDuration();
            mDubThumbsView.setDuration(duration);
            // Width keeps the video aspect. For example, height 120 with 1280x720 video gives 213.
            int bmpWidth = (int) ((((float) this.bmpHeight) * ((float) this.videoWidth)) / ((float) this.videoHeight));
            mDubThumbsView.setThumbWidth(bmpWidth);
            while (!this.isDone) {
                if (this.paused) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Bitmap bitmap = Bitmap.createBitmap(bmpWidth, this.bmpHeight, Bitmap.Config.ARGB_8888);
                    long drawn;
                    // Locked because jumpTo draws through the same native capture on the main
                    // thread.
                    synchronized (captureLock) {
                        drawn = FFmpegJNI.naDrawFrameAt(bmpWidth, this.bmpHeight, bitmap, tms);
                    }
                    // A negative result means no frame could be drawn, so capturing ends.
                    if (drawn < 0) {
                        bitmap.recycle();
                        this.isDone = true;
                        break;
                    }
                    BitmapFrame bFrame = new BitmapFrame();
                    bFrame.setBitmap(bitmap);
                    mDubThumbsView.addBitmapFrame(bFrame);
                    handler.sendEmptyMessage(MSG_CAPTURE_ONE);
                    // One thumbnail every 10 seconds
                    tms += 10000;
                    // Stops when the next thumbnail would lie within 10 s of the end. For example,
                    // a duration of 35000 yields thumbnails at 0, 10000 and 20000; a duration
                    // under 10000 yields only one.
                    if (((long) tms) > duration - 10000) {
                        this.isDone = true;
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            this.isDone = true;
            // Sent whenever the loop ends. It hides the overlay that blocks touches in
            // dispatchTouchEvent.
            handler.sendEmptyMessage(MSG_CAPTURE_FINISHED);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on, and the audio mode is the normal one. The launching intent
        // must carry a "videoInfo" Parcelable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dub);
        this.mInflater = LayoutInflater.from(this);
        // getExtras must be non-null here, or onCreate fails.
        this.mVideoInfo = (VideoInfo) getIntent().getExtras().getParcelable("videoInfo");
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        initView();
    }

    /**
     * Binds views and listeners and inserts the playback surface and thumbnail strip at index 0 of
     * their parents, below the other children.
     */
    private void initView() {
        this.outFrame = findViewById(R.id.outframe);
        this.overall = findViewById(R.id.overall);
        this.mDiv = findViewById(R.id.vDiv);
        this.mTvThumbsPts = findViewById(R.id.tvThumbsPts);
        this.mTvAudioDuration = findViewById(R.id.tvAudioDuration);
        this.mTvVideoDuration = findViewById(R.id.tvVideoDuration);
        this.mTvAudioDuration1 = findViewById(R.id.tvAudioDuration1);
        this.mTvVideoDuration1 = findViewById(R.id.tvVideoDuration1);
        this.mSwitchMode = findViewById(R.id.switchMix);
        this.mIvOprBtn = findViewById(R.id.ivOprBtn);
        this.mTvPts = findViewById(R.id.tvPts);
        this.mTvPts1 = findViewById(R.id.tvPts1);
        this.ivDelete = findViewById(R.id.ivDelete);
        this.ivDelete.setOnClickListener(this);
        this.btnOK = findViewById(R.id.btnOK);
        this.btnOK.setOnClickListener(this);
        this.btnCancel = findViewById(R.id.btnCancel);
        this.btnCancel.setOnClickListener(this);
        this.mSurfaceRoot = findViewById(R.id.surfaceRoot);
        this.mReplayView = new ReplayView(this);
        this.mSurfaceRoot.addView(this.mReplayView, 0);
        if (this.mDubThumbsView == null) {
            this.mDubThumbsView = new DubThumbsView(this);
            // The strip gets the live fragment list, so deletions in onClick appear after
            // postInvalidate.
            this.mDubThumbsView.setFragmentList(this.fragmentList);
        }
        this.mDiv.addView(this.mDubThumbsView, 0);
        this.mIvOprBtn.setOnClickListener(this);
        this.ivRecordAudio = findViewById(R.id.ivRecordAudio);
        // A press (ACTION_DOWN) asks for a recording and starts playback. The recorder starts in
        // startPlay once the cache is ready. A release (ACTION_UP) pauses, stops the recorder and closes
        // the fragment at the current position. Returning false lets the button keep its own touch
        // handling.
        this.ivRecordAudio.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIvOprBtn.setVisibility(View.INVISIBLE);
                    ivRecordAudio.setImageResource(R.drawable.microphone_pressed);
                    mToAudioRecord = true;
                    mReplayView.toPlay(mPts);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ivRecordAudio.setImageResource(R.drawable.microphone);
                    mReplayView.toPause();
                    stopAudioRecord();
                    if (mCurrentFragment != null) {
                        // Closes the fragment at the release position. For example, a press at
                        // 5000 and a release at 9200 give a duration of 4200.
                        mCurrentFragment.setDuration(mPts - mCurrentFragment.getStartPts());
                    }
                    mIvOprBtn.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<AudioFragment> getAudioFragmentList() {
        return this.fragmentList;
    }

    /**
     * Handles the play/pause button, deleting the fragment under the current position, confirming
     * the dub, and cancelling.
     */
    public void onClick(View v) {
        if (v.getId() == this.mIvOprBtn.getId()) {
            if (this.mReplayView.isPlaying()) {
                this.mReplayView.toPause();
                this.mIvOprBtn.setImageResource(R.drawable.play_video);
                return;
            }
            // Plain playback hides the record button; toPause shows it again.
            this.mReplayView.toPlay(this.mPts);
            this.mIvOprBtn.setImageResource(R.drawable.pause_video);
            this.ivRecordAudio.setVisibility(View.INVISIBLE);
        } else if (v.getId() == this.ivDelete.getId()) {
            // Only the fragment covering mPts is removed; with no match, only the buttons are
            // reset.
            AudioFragment f = getFragment(this.mPts);
            if (f != null) {
                this.fragmentList.remove(f);
                this.mCurrentFragment = null;
            }
            this.ivDelete.setVisibility(View.INVISIBLE);
            this.ivRecordAudio.setVisibility(View.VISIBLE);
            this.mDubThumbsView.postInvalidate();
        } else if (v.getId() == this.btnOK.getId()) {
            // At least one fragment is required before building.
            if (this.fragmentList.size() < 1) {
                Toast logToast = Toast.makeText(this, "请按下红色配音按钮开始配音!", Toast.LENGTH_SHORT);
                logToast.show();
                return;
            }
            if (this.mReplayView.isPlaying()) {
                this.mReplayView.toPause();
                this.mIvOprBtn.setImageResource(R.drawable.play_video);
            }
            // The cache thread is stopped before the build activity starts, so it no longer reads
            // the native source.
            this.mReplayView.stopCache();
            dub();
        } else if (v.getId() == this.btnCancel.getId()) {
            releaseResources();
            finish();
        }
    }

    /**
     * Starts microphone capture into a new temporary ".aac" file under TMP_PATH, recorded as AAC
     * at 16000 Hz in 2 channels. It returns the file path, or null on any exception, in which case
     * the recorder is released. isAudioRecording is set only on success.
     */
    private String startAudioRecord() {
        String tmpFile = null;
        File fp = new File(Constants.TMP_PATH);
        try {
            File mRecAudioFile = File.createTempFile("test", ".aac", fp);
            // An existing recorder is reset and reused instead of creating a second one.
            if (this.mMediaRecorder == null) {
                this.mMediaRecorder = new MediaRecorder();
            } else {
                this.mMediaRecorder.reset();
            }
            this.mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            this.mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.mMediaRecorder.setAudioSamplingRate(16000);
            this.mMediaRecorder.setAudioChannels(2);
            this.mMediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
            this.mMediaRecorder.prepare();
            this.mMediaRecorder.start();
            tmpFile = mRecAudioFile.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            if (this.mMediaRecorder != null) {
                this.mMediaRecorder.release();
                this.mMediaRecorder = null;
            }
            return null;
        }
        this.isAudioRecording = true;
        return tmpFile;
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such as after
     * a very short press. The finally block still releases the recorder, and isAudioRecording is
     * cleared in every case.
     */
    private void stopAudioRecord() {
        if (this.mMediaRecorder != null) {
            try {
                this.mMediaRecorder.stop();
                this.mMediaRecorder.reset();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.mMediaRecorder.release();
                this.mMediaRecorder = null;
            }
        }
        this.isAudioRecording = false;
    }

    /**
     * Starts the build activity with the source file, a millisecond-timestamped output file and
     * the mix mode. Fragment start positions and AAC paths go in as two parallel arrays in list
     * order, sorted by start. Fragment durations are not passed.
     */
    private void dub() {
        String outputFilename = Constants.TMP_PATH + "/" + String.valueOf(System.currentTimeMillis()) + ".mp4";
        Bundle bundle = new Bundle();
        bundle.putInt("buildType", BuildProgressActivity.BUILD_TYPE_DUB);
        bundle.putString("srcFile", Constants.RECORD_PATH + "/" + this.mVideoInfo.getFilename());
        bundle.putInt("dbId", this.mVideoInfo.getId());
        bundle.putString("outFile", outputFilename);
        long[] posArray = new long[this.fragmentList.size()];
        String[] fileArray = new String[this.fragmentList.size()];
        for (int i = 0; i < this.fragmentList.size(); i++) {
            AudioFragment f = this.fragmentList.get(i);
            posArray[i] = f.getStartPts();
            fileArray[i] = f.getFilePath();
        }
        bundle.putLongArray("posArray", posArray);
        bundle.putStringArray("accFileArray", fileArray);
        if (this.mSwitchMode.isChecked()) {
            bundle.putInt("mixMode", DUBBING_MODE_OVERLAY);
        } else {
            bundle.putInt("mixMode", DUBBING_MODE_RECOVER);
        }
        Intent intent = new Intent(this, BuildProgressActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, BUILD_NEW_VIDEO);
    }

    /**
     * Opens the native capture source, which reads the video size back from the boxed objects, and
     * starts the thumbnail thread. Thumbnails are capped at 240 px high.
     */
    private void loadVideoThumbs() {
        int bmpHeight = this.mDubThumbsView.getThumbHeight();
        if (bmpHeight > 240) {
            bmpHeight = 240;
        }
        Integer videoWidth = new Integer(0);
        Integer videoHeight = new Integer(0);
        FFmpegJNI.naStartCapture(Constants.RECORD_PATH + "/" + this.mVideoInfo.getFilename(), videoWidth, videoHeight);
        // A height of zero or less starts no thread and does not show the blocking overlay.
        // thumbsInited is still set.
        if (bmpHeight > 0) {
            if (this.overall.getVisibility() == View.INVISIBLE) {
                this.overall.setVisibility(View.VISIBLE);
            }
            this.mCaptureThumbsThread = new CaptureThumbsThread(bmpHeight, (long) videoWidth.intValue(), (long) videoHeight.intValue());
            this.mCaptureThumbsThread.isDone = false;
            this.mCaptureThumbsThread.start();
            // Draws the first frame into the playback surface and syncs the buttons to position 0.
            jumpTo(0);
        }
        this.thumbsInited = true;
    }

    /**
     * Posts both audio and video position messages, so every label, mPts and the strip follow the
     * new position.
     */
    public void onPtsChanged(long newPts) {
        Message msg = new Message();
        msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
        msg.getData().putLong("pts", newPts);
        this.handler.sendMessage(msg);
        Message msg1 = new Message();
        msg1.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
        msg1.getData().putLong("pts", newPts);
        this.handler.sendMessage(msg1);
    }

    public void onPanFinished(long pts) {
        // Panning stays disabled until jumpTo has drawn the frame and re-enables it.
        this.mDubThumbsView.setPanEnable(false);
        Message msg = new Message();
        msg.what = MSG_JUMP_PTS;
        msg.getData().putLong("pts", pts);
        this.handler.sendMessage(msg);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waits for the first focus rather than onCreate, so the strip has been laid out when its
        // thumbnail height is read.
        if (hasFocus && !this.thumbsInited) {
            this.mDubThumbsView.clearList();
            loadVideoThumbs();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Safe to call after Cancel, Back or a build result, because releaseResources returns
        // early once it has run.
        releaseResources();
        this.mDubThumbsView.clearList();
    }

    /**
     * Runs at most once. It pauses the players, waits for the thumbnail thread to finish, stops
     * the native capture, and then frees the playback threads and the native source.
     */
    public void releaseResources() {
        if (this.mResourcesReleased) {
            return;
        }
        this.mResourcesReleased = true;
        this.mReplayView.toPause();
        if (this.mCaptureThumbsThread != null) {
            this.mCaptureThumbsThread.isDone = true;
            // Busy-waits in 20 ms steps so that naStopCapture is never called while a draw is in
            // progress.
            while (this.mCaptureThumbsThread.isAlive()) {
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "To call naStopCapture");
        FFmpegJNI.naStopCapture();
        this.mReplayView.freeResources();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Back, resources are released before finishing, and the event still goes to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            releaseResources();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Returns the first fragment in list order whose half-open range contains pts. For example,
     * start 5000 and duration 3000 match 5000 and 7999 but not 8000.
     */
    private AudioFragment getFragment(long pts) {
        for (int i = 0; i < this.fragmentList.size(); i++) {
            AudioFragment f = this.fragmentList.get(i);
            if (pts >= f.getStartPts() && pts < f.getStartPts() + f.getDuration()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Shows the frame at pts without playing. The thumbnail thread is paused while the native call
     * runs and resumed afterwards.
     */
    private void jumpTo(long pts) {
        if (this.mCaptureThumbsThread != null && !this.mCaptureThumbsThread.isDone) {
            this.mCaptureThumbsThread.paused = true;
        }
        int bmpWidth = this.mReplayView.getBmpWidth();
        int bmpHeight = this.mReplayView.getBmpHeight();
        try {
            Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            long realPts;
            synchronized (captureLock) {
                // The returned value is the position of the frame actually drawn, or negative on
                // failure.
                realPts = FFmpegJNI.naDrawFrameAt(bmpWidth, bmpHeight, bitmap, (int) pts);
            }
            this.mDubThumbsView.setPanEnable(true);
            if (!(this.mCaptureThumbsThread == null || this.mCaptureThumbsThread.isDone)) {
                this.mCaptureThumbsThread.paused = false;
            }
            // On failure nothing is drawn, and the buttons and position are left as they were.
            if (realPts < 0) {
                bitmap.recycle();
                return;
            }
            // Buttons follow the position actually drawn, not the requested one.
            if (getFragment(realPts) == null) {
                this.ivRecordAudio.setVisibility(View.VISIBLE);
                this.ivDelete.setVisibility(View.INVISIBLE);
            } else {
                this.ivRecordAudio.setVisibility(View.INVISIBLE);
                this.ivDelete.setVisibility(View.VISIBLE);
            }
            this.mReplayView.updateFrame(bitmap);
            // When the drawn frame differs from the request, both labels and mPts are corrected to
            // the real position.
            if (realPts != pts) {
                Message msg = new Message();
                msg.what = MSG_VIDEO_PTS_INDICATE_CHANGED;
                msg.getData().putLong("pts", realPts);
                this.handler.sendMessage(msg);
                msg = new Message();
                msg.what = MSG_AUDIO_PTS_INDICATE_CHANGED;
                msg.getData().putLong("pts", realPts);
                this.handler.sendMessage(msg);
            }
            // The bitmap has already been copied to the surface, so it is recycled here.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the pause flag; jumpTo is the only place that clears it.
     */
    public void pauseCapture() {
        if (this.mCaptureThumbsThread != null && !this.mCaptureThumbsThread.isDone) {
            this.mCaptureThumbsThread.paused = true;
        }
    }

    /**
     * Resources are released whatever the result. Only RESULT_OK reports the new duration and
     * size.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case BUILD_NEW_VIDEO:
                releaseResources();
                if (resultCode == RESULT_OK) {
                    // On success, data must carry extras with "duration" and "filesize".
                    VideoEventManager.getManager().notifyVideoFileModified(this.mVideoInfo.getId(), data.getExtras().getLong("duration"), data.getExtras().getLong("filesize"));
                }
                finish();
                return;
            default:
                return;
        }
    }

    /**
     * While the overlay is visible during thumbnail capture, every touch is consumed and none
     * reach the views. MSG_CAPTURE_FINISHED hides it.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (this.overall.getVisibility() == View.INVISIBLE) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }
}

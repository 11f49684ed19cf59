/*
 * Runs a drawing whiteboard that records itself to video with sound. The user can page through up
 * to 30 boards, choose pens and colours, import or paste pictures and export images. The UI thread
 * owns the slate views and the tool callbacks. A polling PlugFrameThread and the frame-capture
 * callback ask a looper-based RecordThread, through mChildHandler, to grab the slate's drawing
 * cache and pass each frame, with its pause-adjusted time offset, to the native encoder. The
 * isRecording, isPaused and isRecordThreadBusy flags are shared by these threads and gate those
 * requests. Stopping writes a last frame and thumbnail and closes the encoder; a later mux message
 * on the record looper joins the PCM audio and the video, and mMainHandler then opens the preview.
 */
package com.qualazo.iteacherphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.qualazo.camera.CropImageIntentBuilder;
import com.qualazo.ffmpeg.FFmpegJNI;
import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.common.Constants;
import com.qualazo.iteacherphone.utils.FormatUtils;
import com.qualazo.iteacherphone.utils.ImageUtil;
import com.qualazo.iteacherphone.utils.VoiceRecordUtils;
import com.qualazo.markers.DecorTracker;
import com.qualazo.markers.IViewFrameCapture;
import com.qualazo.markers.SlateData;
import com.qualazo.markers.SlateEx;
import com.qualazo.markers.ToolButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IViewFrameCapture; its onCatpureFrame sends frame requests under the same conditions
 * that PlugFrameThread uses.
 */
public class RecordActivity extends Activity implements IViewFrameCapture {
	private static final String TAG = "RecordActivity";
	/**
	 * Message codes for the record thread's handler (STOP, PAUSE, RESUME and WRITE_FRAME) and for
	 * mMainHandler (ALL_FINISHED, TIMER); new codes must not collide with these or with 10001,
	 * which the record handler also handles.
	 */
	public static final int RECORD_MESSAGE_STOP = 2;
	public static final int RECORD_MESSAGE_ALL_FINISHED = 3;
	public static final int RECORD_MESSAGE_PAUSE = 4;
	public static final int RECORD_MESSAGE_RESUME = 5;
	public static final int RECORD_MESSAGE_TIMER = 6;

	/**
	 * Set in onCreate to the newest activity and returned by getInstance.
	 */
	private static RecordActivity instance;
	/**
	 * Full slate bitmap, published by locationPaste just before DragImageActivity is started.
	 */
	public static Bitmap slateBitmapFull;
	private static final boolean DEBUG = true;
	private SlateEx mSlate;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Wall-clock milliseconds of the latest frame write and of the first frame; frame offsets are
	 * measured from startTimestamp.
	 */
	public long writeTimestamp;
	public long startTimestamp = 0;
	/**
	 * Frames written since recording began; while it is 0, the next write sets startTimestamp and
	 * sends offset 0.
	 */
	public long bmIndex = 0;
	private boolean isRecording = false;
	private boolean isPaused = false;
	/**
	 * Gate for frame requests: a requester sets it before sending RECORD_MESSAGE_WRITE_FRAME and
	 * the record thread clears it after handling, so a new request is only sent once the previous
	 * one is done. It is also held from clickRecord until the first frame is written, and during
	 * pause and stop.
	 */
	private boolean isRecordThreadBusy = false;
	public static final int RECORD_MESSAGE_WRITE_FRAME = 1;
	/**
	 * Handler bound to RecordThread's looper; null until the first recording starts and replaced
	 * by each new RecordThread.
	 */
	private Handler mChildHandler;
	private Handler mMainHandler;
	private Timer mTimer;
	private TextView mTimerView;
	/**
	 * Seconds recorded, counted by mTimer only while recording and not paused; reset to 0 when the
	 * preview opens.
	 */
	private long timerCount;
	private String thumbFilename = null;
	private PlugFrameThread plugThread = null;
	private Bitmap thumbBitmap = null;
	/**
	 * Temporary encoder output path and final muxed file name; the name is joined to RECORD_PATH
	 * only when muxing.
	 */
	private String videoFile;
	private String muxFilename;
	private Thread recordThread;
	private VoiceRecordUtils voiceRecordUtils;
	private Dialog dialog;
	/**
	 * Request codes for onActivityResult: the *_AS_BACKGROUND sources pass through cropPhoto and
	 * end as the slate background, while the *_AS_IMAGE sources pass through EditImageActivity and
	 * DragImageActivity and end pasted onto the slate.
	 */
	static final int LOAD_FROM_LOCAL_AS_BACKGROUND = 1001;
	static final int LOAD_CROP_IMAGE_AS_BACKGROUND = 2001;
	static final int LOAD_CROP_IMAGE_AS_IMAGE = 2002;
	static final int LOAD_FROM_REMOTE_AS_BACKGROUND = 1003;
	static final int LOAD_FROM_CAMERA_AS_BACKGROUND = 1002;
	static final int LOCATION_IMAGE = 2003;

	static final int LOAD_FROM_REMOTE_AS_IMAGE = 1006;
	static final int LOAD_FROM_LOCAL_AS_IMAGE = 1004;
	static final int LOAD_FROM_CAMERA_AS_IMAGE = 1005;
	/**
	 * Target file for the camera and crop flows; it is set before the camera is launched, because
	 * onActivityResult only receives the request code and the camera returns no path.
	 */
	private String mPhotoFile = null;
	private View popupView;
	private PopupWindow popupWindow;
	private TextView mPageView;
	/**
	 * True while the leaving or the entering slide animation runs; either one blocks further page
	 * changes.
	 */
	private boolean mLeaveAniming = false;
	private boolean mEnterAniming = false;
	/**
	 * Number of pages, so page indexes run from 0 to 29.
	 */
	public static final int SLATE_COUNT = 30;
	/**
	 * Saved state of pages that have been left, one entry per index, found by linear search.
	 */
	private List<SlateData> slateList = new ArrayList<SlateData>();
	/**
	 * Active and previous buttons for pen size, pen type and colour; the previous button is
	 * deactivated when the active one changes, and restore() clicks it back.
	 */
	private ToolButton mActiveTool;
	private ToolButton mActivePenType;
	private ToolButton mActiveColor;
	private ToolButton mLastTool;
	private ToolButton mLastPenType;
	private ToolButton mLastColor;
	private ToggleButton mToggleEraser;

	/**
	 * SharedPreferences keys for the last pen-size tag, pen-type tag and colour value.
	 */
	public static final String PREF_LAST_TOOL = "tool";
	public static final String PREF_LAST_TOOL_TYPE = "tool_type";
	public static final String PREF_LAST_COLOR = "xcolor";
	public static final String PREF_LAST_HUDSTATE = "hudup";
	private SharedPreferences mPrefs;
	private ImageButton mRecordBtn;
	private ImageButton mBtnDone;
	private View mComboHudView;
	private View mBrushView;
	private View mActionBarView;
	/**
	 * Catalog code and folder id, taken from the launching intent and forwarded to
	 * PreviewActivity.
	 */
	private String mCatalogCode = "000000";
	private long mCustomFolderId = 0;
	/**
	 * Last chosen pen colour, put back when the eraser is switched off.
	 */
	private int currColor;
	/**
	 * File the pasted picture is decoded from after DragImageActivity returns.
	 */
	private String mPasteFile;
	/**
	 * Overlay bitmaps handed to the native encoder in onResume; creatormark stays null unless the
	 * user's head picture is available.
	 */
	private Bitmap creatormark;
	private Bitmap watermark;
	/**
	 * Unedited source picture, used as a fallback when editing or cropping yields no output file.
	 */
	private String origFilePath;
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the slate before returning it, because a view can have only one parent and
        // onCreate adds it to the new root.
        ViewGroup root = (ViewGroup) mSlate.getParent();
        root.removeView(mSlate);
        return mSlate;
    }
	
	public interface ViewFunc {
        public void apply(View v);
    }
	
	/**
	 * Walks the tree depth first and applies func only to leaf views; ViewGroups are entered but
	 * never passed to func, so func must accept every leaf type in the tree.
	 */
	public static void descend(ViewGroup parent, ViewFunc func) {
        int childCount = parent.getChildCount();
        for (int i=0; i<childCount; i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                descend((ViewGroup) v, func);
            } else {
                func.apply(v);
            }
        }
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayers() {
        // On API 11 and later, software layers are used for the HUD (or the brush menu when the
        // layout has no HUD) and for the action bar.
        if (hasAnimations()) {
            if (mComboHudView != null) {
                mComboHudView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                mBrushView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            mActionBarView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
	
	public static RecordActivity getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// to get ffmpeg's version:
		FFmpegJNI.naGetAvcodecVersion();
		
		watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
		
		BaseApplication myApp = (BaseApplication) this.getApplication();
		
		// The creator overlay is taken only when the user is logged in, the head path differs from
		// the one tested here, and a decoded head drawable exists.
		if (myApp.getIsLoggedin() && !myApp.getUserInfo().getHead().equals("http://www.service.example/resources/upload/head/user.png") && myApp.getHeadDrawable() != null) {
			BitmapDrawable bd = (BitmapDrawable)myApp.getHeadDrawable();
			creatormark = bd.getBitmap();
		}
		
		// Optional extras override the default catalog code and the folder id of 0.
		Bundle bundle = getIntent().getExtras();  
		if(bundle.containsKey("catalogCode")) {
			mCatalogCode = bundle.getString("catalogCode");
		}
		
		if(bundle.containsKey("customFolderId")) {
			mCustomFolderId = bundle.getLong("customFolderId");
		}
		
	    // Force custom pixel format on screen to
	    // avoid dithering from blending of translucent overlay.
	    Window win = getWindow();
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(win.getAttributes());
	    lp.format = PixelFormat.RGBA_8888;
	    
	    win.setBackgroundDrawableResource(R.drawable.transparent);
	    win.setAttributes(lp);
	    // Must run before setContentView below, because the window rejects feature requests once
	    // content has been set.
	    win.requestFeature(Window.FEATURE_NO_TITLE);
	    // Keeps the screen on for the whole activity, so the display does not time out during a
	    // long recording.
	    win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // setup content view and slate
	    
	    setContentView(R.layout.activity_record);
	    instance = this;
	    // Page states from an earlier instance are dropped; only the slate view itself survives a
	    // configuration change.
	    slateList.clear();
	    
	    // After a configuration change the old slate comes back from
	    // onRetainNonConfigurationInstance and is reset to page 0; otherwise a fresh page-0 slate
	    // is created.
	    mSlate = (SlateEx) getLastNonConfigurationInstance();
        if (mSlate == null) {
            mSlate = new SlateEx(this, 0);
        } else {
            mSlate.setIndex(0);
        }
	    
	    ViewGroup root = findViewById(R.id.root);
	    root.addView(mSlate, 0); // must be first for proper z-order
	    
	    popupView = LayoutInflater.from(this).inflate(R.layout.overflow_menu, null);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //置空弹出框背景（设置空的背景会导致popupWindow弹出后消失是带动画）
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
		if (icicle != null) {
			onRestoreInstanceState(icicle);
		}
		mTimerView = findViewById(R.id.timerView);
		mActionBarView = findViewById(R.id.actionbar);
		mComboHudView = findViewById(R.id.hud);
		mColorsView = findViewById(R.id.overflow_color);
		mBrushView = findViewById(R.id.menus_brush);
		mPageView = findViewById(R.id.pageView);
		mRecordBtn = findViewById(R.id.record);
		mBtnDone = findViewById(R.id.btnSaveVideo);
		
		
		// Registers the top bars with the decor tracker for window insets, using the HUD when the
		// layout has one and the brush menu otherwise.
		DecorTracker dt = DecorTracker.get();
        dt.addInsettableView(mActionBarView);
        if (mComboHudView != null) {
            dt.addInsettableView(mComboHudView);
        } else {
            dt.addInsettableView(mBrushView);
        }
        
		setupLayers();

		// One callback is shared by every swatch and pen button. Each method hides the brush menu,
		// applies the choice to the current mSlate, swaps the active and last buttons, and writes
		// preferences only when the button changed. Choosing a pen also turns the eraser off by
		// simulating a tap on it.
		final ToolButton.ToolCallback toolCB = new ToolButton.ToolCallback() {
			@Override
            public void setPenMode(ToolButton tool, float min, float max) {
                hideBrushSelector();
                mSlate.setPenSize(min, max);
                // mLastTool must be non-null here; loadSettings sets it to the active tool before
                // the first click, which is why loadSettings runs before any button is clicked.
                mLastTool = mActiveTool;
                mActiveTool = tool;
                if (mLastTool != mActiveTool) {
                    mLastTool.deactivate();
                    mPrefs.edit().putString(PREF_LAST_TOOL,
                        (String) mActiveTool.getTag()).commit();
                }
                
                // Choosing a size while erasing leaves erase mode. When this runs from the
                // eraser's own off-listener, the toggle already reads unchecked, so the calls do
                // not loop.
                if (mToggleEraser != null && mToggleEraser.isChecked()) {
                	clickEraserAction();
                }
            }
            @Override
            public void setPenColor(ToolButton tool, int color) {
                hideBrushSelector();
                RecordActivity.this.setPenColor(color);
                // Kept so the eraser can restore this colour when it is switched off.
                currColor = color;
                mLastColor = mActiveColor;
                mActiveColor = tool;
                if (mLastColor != mActiveColor) {
                    mLastColor.deactivate();
                    mPrefs.edit().putInt(PREF_LAST_COLOR, color).commit();
                }
                
                if (mToggleEraser != null && mToggleEraser.isChecked()) {
                	clickEraserAction();
                }
            }
            
            @Override
            public void setPenType(ToolButton tool, int penType) {
                hideBrushSelector();
                RecordActivity.this.setPenType(penType);
                mLastPenType = mActivePenType;
                mActivePenType = tool;
                if (mLastPenType != mActivePenType) {
                    mLastPenType.deactivate();
                    mPrefs.edit().putString(PREF_LAST_TOOL_TYPE,
                        (String) mActivePenType.getTag()).commit();
                }
                
                if (mToggleEraser != null && mToggleEraser.isChecked()) {
                	clickEraserAction();
                }
            }

            @Override
            public void restore(ToolButton tool) {
                // Clicking the already active tool or swatch reverts to the previous one; the
                // colour branch stores the previous swatch's colour value.
                if (tool == mActiveTool && tool != mLastTool) {
                    mLastTool.click();
                    mPrefs.edit().putString(PREF_LAST_TOOL,
                        (String) mActiveTool.getTag()).commit();
                } else if (tool == mActiveColor && tool != mLastColor) {
                    mLastColor.click();
                    mPrefs.edit().putInt(PREF_LAST_COLOR,
                        ((ToolButton.SwatchButton)mLastColor).color).commit();
                }
            }

            @Override
            public void setBackgroundColor(ToolButton tool, int color) {
                mSlate.setDrawingBackground(color);
            }

            @Override
            public void resetZoom(ToolButton tool) {
                mSlate.resetZoom();
            }

		};
		
		// Hooks every leaf of the colour panel to the callback; the cast assumes that every leaf
		// is a SwatchButton.
		descend((ViewGroup) mColorsView, new ViewFunc() {
            @Override public void apply(View v) {
                ToolButton.SwatchButton swatch = (ToolButton.SwatchButton) v;
                if (swatch != null) {
                	swatch.setCallback(toolCB); 
                }
            }
        });
		
		// pen_thin, pen_thick and whiteboard_marker are used without null checks, while the other
		// buttons are optional and checked for null.
		ToolButton penThinButton = findViewById(R.id.pen_thin);
		penThinButton.setCallback(toolCB);
		
		ToolButton penMediumButton = findViewById(R.id.pen_medium);
		if (penMediumButton != null) {
			penMediumButton.setCallback(toolCB);
		}
		
		ToolButton penThickButton = findViewById(R.id.pen_thick);
		penThickButton.setCallback(toolCB);
		
		ToolButton fatMarkerButton = findViewById(R.id.fat_marker);
		if (fatMarkerButton != null) {
			fatMarkerButton.setCallback(toolCB);
		}
		
		ToolButton typeWhiteboardButton = findViewById(R.id.whiteboard_marker);
		typeWhiteboardButton.setCallback(toolCB);
		ToolButton typeFeltTipButton = findViewById(R.id.felttip_marker);
		if (typeFeltTipButton != null) {
			typeFeltTipButton.setCallback(toolCB);
        }
		
		ToolButton typeAirbrushButton = findViewById(R.id.airbrush_marker);
		if (typeAirbrushButton != null) {
			typeAirbrushButton.setCallback(toolCB);
        }
		
		ToolButton typeFountainPenButton = findViewById(R.id.fountainpen_marker);
		if (typeFountainPenButton != null) {
			typeFountainPenButton.setCallback(toolCB);
        }
		
		// Defaults in case loadSettings finds nothing; loadSettings overwrites both.
		mActivePenType = typeWhiteboardButton;
		mLastPenType = typeWhiteboardButton;
		
		// loadSettings assigns mPrefs, which the callbacks write to, so it must run before these
		// clicks; the clicks then apply the size and pen type to the slate.
		loadSettings();
		mActiveTool.click();
		mActivePenType.click();
		
		// handler for the messages from the child thread:
		 mMainHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.i(TAG, "Got an incoming message from the child thread - ");
						// On finish, dismisses the dialog and opens PreviewActivity with the muxed
						// file name, the thumbnail name, the duration in seconds and the catalog
						// extras. The duration is at least 1, so a recording under one second
						// reports 1. The button and timer label are then reset for a new
						// recording.
						if (msg.what == RECORD_MESSAGE_ALL_FINISHED) {
							if(dialog != null && dialog.isShowing()){
								dialog.dismiss();
							}
							Bundle bundle = new Bundle();
							bundle.putString("file", muxFilename);
							bundle.putString("thumb", thumbFilename);
							if(timerCount < 1) {
								bundle.putLong("duration", 1);
							} else {
								bundle.putLong("duration", timerCount);
							}
							mBtnDone.setImageResource(R.drawable.record_close);
							timerCount = 0;
							String timerString = FormatUtils.formatTimeDuration(timerCount);
							mTimerView.setText(timerString);
							isPaused = false;
							bundle.putString("catalogCode", mCatalogCode);
							bundle.putLong("customFolderId", mCustomFolderId);
							Intent intent = new Intent(RecordActivity.this, PreviewActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (msg.what == RECORD_MESSAGE_TIMER) {
							String timerString = FormatUtils.formatTimeDuration(timerCount);
							mTimerView.setText(timerString);
						}
				}
			};
		//plugin frame
		plugThread = new PlugFrameThread();
		// Polling starts at once, but requests are only sent once a recording is running.
		plugThread.start();
		// Using Timer	
		mTimer = new Timer();
		// Fires once a second, after a one-second delay, on the Timer's own thread. timerCount
		// only grows while recording and not paused, and the label is updated on the UI thread
		// through mMainHandler.
		mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if(isRecording && !isPaused) {
							timerCount++;
							mMainHandler.sendEmptyMessage(RECORD_MESSAGE_TIMER);
						}
					}
				}, 1000, 1000);
		
		mToggleEraser = findViewById(R.id.eraser);
		mToggleEraser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Erasing sets pen colour 0 and a fixed size range of 16 to 36.
				if (isChecked) {
					mSlate.setPenColor(0);
	                mSlate.setPenSize(16, 36);
				} else {
					// Clicking the active size button restores its size range through setPenMode,
					// which sees the toggle already unchecked.
					if (mActiveTool != null) {
						mActiveTool.click();
					}
					
					mSlate.setPenColor(currColor);
				}
			}
			
		});
	}
	
	private void loadSettings() {
		
        // Preferences private to this activity.
        mPrefs = getPreferences(Context.MODE_PRIVATE);

        String toolTag = mPrefs.getString(PREF_LAST_TOOL, null);
        if (toolTag != null) {
            // Looks up the saved tag inside the brush menu; a missing or unknown tag falls back to
            // pen_thin.
            ViewGroup rd = (ViewGroup) mBrushView;
            mActiveTool = (ToolButton) rd.findViewWithTag(toolTag);
        }
        if (mActiveTool == null) {
            mActiveTool = mBrushView.findViewById(R.id.pen_thin);
        }
        // With last equal to active, setPenMode neither deactivates nor stores anything on this
        // first click.
        mLastTool = mActiveTool;
        if (mActiveTool != null) {
            mActiveTool.click();
        }
        
        // Pen type defaults to the tag type_whiteboard; if no view carries the saved tag, the
        // active type becomes null.
        String typeTag = mPrefs.getString(PREF_LAST_TOOL_TYPE, "type_whiteboard");
        ViewGroup rd = (ViewGroup) mBrushView;
        mLastPenType = mActivePenType = (ToolButton) rd.findViewWithTag(typeTag);
        if (mActivePenType != null) {
        	mActivePenType.click();
        }

        // The swatch is matched by exact colour value, black by default; the last matching leaf
        // wins, and when none matches mActiveColor keeps its current value.
        final int color = mPrefs.getInt(PREF_LAST_COLOR, Color.BLACK);
        descend((ViewGroup) mColorsView, new ViewFunc() {
            @Override public void apply(View v) {
                ToolButton.SwatchButton swatch = (ToolButton.SwatchButton) v;
                if (swatch != null && color == swatch.color) { 
                    mActiveColor = swatch;
                }
            }
        });

        mLastColor = mActiveColor;
        if (mActiveColor != null) {
            mActiveColor.click();
        }
    }

	@Override
	public void onPause()  {
		super.onPause();
		// Reports the pause to the usage statistics service, paired with the call in onResume.
		StatService.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

	    // Orientation is read from a string resource, so resource qualifiers can choose it:
	    // "landscape" selects landscape and any other value selects portrait.
	    String orientation = getString(R.string.orientation);
	    boolean wantLandscape = "landscape".equals(orientation);
	    int androidOrient = wantLandscape ?
	            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
	            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	    setRequestedOrientation(androidOrient);
	    // On every resume, the watermark pixels are copied into a direct buffer of width × height
	    // × 4 bytes and handed to the encoder as the logo overlay; for example, a 200 × 50
	    // watermark needs 40000 bytes.
	    if (watermark != null) {
	    	ByteBuffer watermarkBuffer = ByteBuffer.allocateDirect(watermark.getWidth() * watermark.getHeight() * 4);
			watermark.copyPixelsToBuffer(watermarkBuffer);
			FFmpegJNI.naInitLogoOverlay(watermarkBuffer, watermark.getWidth(), watermark.getHeight());
	    }
	    
	    // The creator head picture is handed over the same way, but only when onCreate found one.
	    if (creatormark != null) {
	    	ByteBuffer creatorBuffer = ByteBuffer.allocateDirect(creatormark.getWidth() * creatormark.getHeight() * 4);
	    	creatormark.copyPixelsToBuffer(creatorBuffer);
	    	FFmpegJNI.naInitHeadOverlay(creatorBuffer, creatormark.getWidth(), creatormark.getHeight());
	    }
	    
	    StatService.onResume(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onAttachedToWindow() {

		// The screen size in pixels is cached here. It sizes recorded frames, restored pages,
		// imported pictures and crop targets, so those paths rely on the window being attached
		// first.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen while recording pauses it and shows the resume icon, so the user can
		// continue later.
		if(isRecording && !isPaused && mChildHandler != null) {
			mChildHandler.sendEmptyMessage(RECORD_MESSAGE_PAUSE);
			mRecordBtn.setImageDrawable(getResources().getDrawable(R.drawable.record_resume));
			mRecordBtn.setContentDescription("继续");
		}
	}
	
	@Override
	protected void onDestroy() {
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// The timer and the plug thread stop first; isRecording false then stops new frame
		// requests, and quitting the record looper ends RecordThread.run.
		mTimer.cancel();
		isRecording = false;
		if(plugThread.isAlive()) {
			plugThread.interrupt();
		}
		if(mChildHandler != null) {
			mChildHandler.getLooper().quit();
		}
		
		super.onDestroy();
	}
	
	
	//整理格式用
	private String dumpBundle(Bundle b) {
	    // Builds a log string such as "Bundle{a=(1 b=(2}" for keys a→1 and b→2; a null bundle
	    // gives "null".
	    if (b != null) {
	        final StringBuilder sb = new StringBuilder("Bundle{");
	        boolean first = true;
	        for (String key : b.keySet()) {
	            if (first == false) {
	                sb.append(" ");
	            }
	            first = false;
	            sb.append(key).append("=(").append(b.get(key));
	        }
	        sb.append("}");
	        return sb.toString();
	    }
	    return "null";
	}

	// Load image from Intent.
	@Override
	protected void onStart() {
	    super.onStart();
	    Intent startIntent = getIntent();
	    String action = startIntent.getAction();
	    Log.d(TAG, "starting with intent=" + startIntent +
	            " action=" + action + " extras=" + dumpBundle(startIntent.getExtras()));
	    // An edit intent loads its data URI as the background and a send intent loads its
	    // EXTRA_STREAM; the slate is cleared first. This runs on every start with the same
	    // launching intent.
	    if (action != null) {
	        if (action.equals(Intent.ACTION_EDIT)) {
	            mSlate.clear();
	            loadImageFromIntent(startIntent);
	        } else if (action.equals(Intent.ACTION_SEND)) {
	            mSlate.clear();
	            loadImageFromContentUri((Uri) startIntent.getParcelableExtra(Intent.EXTRA_STREAM));
	        }
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		toClose();
	}
	
	/**
	 * While recording, closing first finishes the video: a progress dialog appears and STOP goes
	 * to the record thread, and ALL_FINISHED later dismisses the dialog and opens the preview.
	 * When not recording, the activity simply finishes.
	 */
	private void toClose() {
		if(isRecording){
			dialog = ProgressDialog.show(this, "处理中...", "正在合成视频文件......请稍候！");
			try {
				mRecordBtn.setImageDrawable(getResources().getDrawable(R.drawable.record_start));
				mRecordBtn.setContentDescription("开始录制");
				mChildHandler.sendEmptyMessage(RECORD_MESSAGE_STOP);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}

	static final boolean hasAnimations() {
		return (Build.VERSION.SDK_INT >= 11);
	}

	static final boolean hasSystemUiFlags() {
		return (Build.VERSION.SDK_INT >= 16);
	}
	@Override
	public void onCatpureFrame() {
		// Uses the same conditions as PlugFrameThread and also requires the record thread to be
		// alive; when a write is pending, the request is dropped rather than queued.
		if (isRecording && !isPaused && !isRecordThreadBusy && mChildHandler != null && recordThread.isAlive()) {
			isRecordThreadBusy = true;
			mChildHandler.sendEmptyMessage(RECORD_MESSAGE_WRITE_FRAME);
		}
	}
	
	/**
	 * Changes visibility only during recording, and only when the state actually differs.
	 */
	public void setTimerVisible(boolean isVisible) {
		if(isRecording) {
			if (isVisible && mTimerView.getVisibility() == View.INVISIBLE)  {
				mTimerView.setVisibility(View.VISIBLE);
			} else if (!isVisible && mTimerView.getVisibility() == View.VISIBLE) {
				mTimerView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void clickRecord(View v) {
		// Busy is set so no frame request goes out until startVideoRecord writes the first frame.
		// Any earlier record looper is quit so its thread ends, and the new RecordThread sets
		// isRecording itself once it is ready.
		if(!isRecording) {
			mBtnDone.setImageResource(R.drawable.record_done);
			mTimerView.setVisibility(View.VISIBLE);
			startTimestamp = 0;
			bmIndex = 0;
			mRecordBtn.setImageDrawable(getResources().getDrawable(R.drawable.record_pause));
			mRecordBtn.setContentDescription("暂停");
			isRecordThreadBusy = true;
			if (mChildHandler != null) {
				mChildHandler.getLooper().quit();
			}
			recordThread = new RecordThread();
			recordThread.start();
		} else {
			// 暂停/继续
			if (isPaused) {
				// Pause and resume only send messages; the record thread sets isPaused after
				// writing the pause frame and clears it in resumeRecord.
				mChildHandler.sendEmptyMessage(RECORD_MESSAGE_RESUME);
				mRecordBtn.setImageDrawable(getResources().getDrawable(R.drawable.record_pause));
				mRecordBtn.setContentDescription("暂停");
			} else {
				mChildHandler.sendEmptyMessage(RECORD_MESSAGE_PAUSE);
				mRecordBtn.setImageDrawable(getResources().getDrawable(R.drawable.record_resume));
				mRecordBtn.setContentDescription("继续");
			}				
		}
	}

	public void clickClear(View v) {
		mSlate.clear();
	}
	
	/**
	 * Finds or appends the entry for this page index, then stores the strokes without background
	 * in a temp file, along with the background path, zoom and pan.
	 */
	private void savePage(SlateEx slate) {
    	SlateData slateData = null;
    	boolean exist = false;
    	for(int i=0; i<slateList.size(); i++) {
    		slateData = slateList.get(i);
    		if (slateData.getIndex() == slate.getIndex()) {
    			exist = true;
    			break;
    		}
    	}
    	
    	if (!exist) {
    		slateData = new SlateData();
    		slateData.setIndex(slate.getIndex());
    		slateList.add(slateData);
    	}

		String tmpFilePath = slate.saveAsBitmapWithoutBackground();
		slateData.setBgFilePath(slate.getBgFilePath());
		slateData.setTmpFilePath(tmpFilePath);
		slateData.setZoomMatrix(slate.getZoom());
		slateData.setPanX(slate.getZoomPosX());
		slateData.setPanY(slate.getZoomPosY());
    	
    }
	
	/**
	 * Returns null for a page that was never saved. The temp file is pasted back at screen size
	 * and then deleted, so each saved state restores once, and savePage writes a new file when the
	 * page is left again.
	 */
	private SlateEx restoreSlateFromData(int index) {
    	SlateEx newSlate = null;
    	SlateData slateData = null;
    	for(int i=0; i<slateList.size(); i++) {
    		slateData = slateList.get(i);
    		if (slateData.getIndex() == index) {
    			newSlate = new SlateEx(this, index);
    			newSlate.setZoom(slateData.getZoomMatrix());
    			newSlate.setZoomPos(slateData.getPanX(), slateData.getPanY());
    			
    			String bgFilePath = slateData.getBgFilePath();
    			newSlate.setBgFilePath(bgFilePath);
    			
    			String tmpFilePath = slateData.getTmpFilePath();
    			if (tmpFilePath != null) {
    				File tmpFile = new File(tmpFilePath);
    				if (tmpFile.exists()) {
		    			try {
                			// 为了清晰，图片采用分辨率大小
                			Bitmap thumb = ImageUtil.getThumbnail(this, Uri.fromFile(tmpFile), mScreenWidth, mScreenHeight);
                			newSlate.pasterBitmap(thumb, 0, 0, 0, mScreenWidth, mScreenHeight);
                		} catch (IOException ex) {
                			ex.printStackTrace();
                		}
    					
    					tmpFile.delete();
    				}
    			}
    			
    			break;
    		}
    	}
    	
    	return newSlate;
    }
	
	public void clickPrevPage(View v) { 
		// Page 0 has no previous page, and a previous page is shown only if it was saved; page
		// changes also wait for both slide animations to end.
		if (mSlate.getIndex() != 0 && !mLeaveAniming && !mEnterAniming) {
			int index = mSlate.getIndex() - 1;
			SlateEx prevSlate = restoreSlateFromData(index);
			if (prevSlate != null) {
				savePage(mSlate);
				mEnterAniming = true;
				mLeaveAniming = true;
				slideview(mSlate, prevSlate, true);
				mPageView.setText(String.valueOf(index + 1));
			}
		}
	}
	
	public void clickNextPage(View v) {
		int nextIndex = mSlate.getIndex() + 1;
		// Moving forward stops before SLATE_COUNT, and a page never visited starts as a blank
		// slate.
		if (nextIndex != SLATE_COUNT && !mLeaveAniming && !mEnterAniming) {
			SlateEx nextSlate = restoreSlateFromData(nextIndex);
			if (nextSlate == null) {
				nextSlate = new SlateEx(this, nextIndex);
			}
			if (nextSlate != null) {
				savePage(mSlate);
				mEnterAniming = true;
				mLeaveAniming = true;
				slideview(mSlate, nextSlate, false);
				mPageView.setText(String.valueOf(nextIndex + 1));
			}
		}
	}
	
	/**
	 * Both slates are disabled and flagged as animating during an 800 ms overshoot slide. The
	 * leaving slate moves width + 10 px out (right for previous, left for next) while the entering
	 * one arrives from the opposite side; for example, going forward on a 1080 px slate it travels
	 * from 1090 to 0.
	 */
	public void slideview(final SlateEx leaveView, final SlateEx enterView, boolean isPrev) {
		float width = mSlate.getWidth();
        final ViewGroup root = (ViewGroup) mSlate.getParent();
        leaveView.setEnabled(false);
        leaveView.setClickable(false);
        enterView.setEnabled(false);
        enterView.setClickable(false);
        leaveView.setIsAnimating(true);
        enterView.setIsAnimating(true);
        TranslateAnimation animationLeave;
        if (isPrev) {//滑动画面向右移出
        	animationLeave = new TranslateAnimation(0.0f, width + 10, 0.0f, 0.0f);
        } else {
        	animationLeave = new TranslateAnimation(0.0f, -width - 10, 0.0f, 0.0f);
        }
        animationLeave.setInterpolator(new OvershootInterpolator());
        animationLeave.setDuration(800);  
        animationLeave.setStartOffset(0);
        //動畫的監聽  
        animationLeave.setAnimationListener(new Animation.AnimationListener() { 
            //動畫的開始  
            public void onAnimationStart(Animation animation) {  
            } 
             //動畫的結束  
             public void onAnimationEnd(Animation animation) {  
             	// Once out of view, the old slate is removed from the layout and cleared; savePage
             	// has already stored its content.
             	leaveView.clearAnimation();
             	root.removeView(leaveView);
             	leaveView.setEnabled(true);
                leaveView.setClickable(true);
                leaveView.setIsAnimating(false);
                leaveView.clear();
                leaveView.destroyDrawingCache();
                mLeaveAniming = false;
            }  
              
            //動畫的重複  
            public void onAnimationRepeat(Animation animation) {  
                               
            }  
        }); 
        leaveView.startAnimation(animationLeave);
        
        TranslateAnimation animationEnter;
        
        if (isPrev) {//新画面从左侧移入
        	animationEnter = new TranslateAnimation(-(int)width - 10, 0.0f, 0.0f, 0.0f);
        } else {
        	animationEnter = new TranslateAnimation((int)width + 10, 0.0f, 0.0f, 0.0f);
        }
        try {
        	root.addView(enterView, 0);
        } catch (Exception e) {
        	
        }
        
        // mSlate switches to the new page at once, so tool callbacks and recording target it while
        // it slides in.
        mSlate = enterView;
        animationEnter.setInterpolator(new OvershootInterpolator());
        animationEnter.setDuration(800);  
        animationEnter.setStartOffset(0);
        //動畫的監聽  
        animationEnter.setAnimationListener(new Animation.AnimationListener() { 
            //動畫的開始  
            public void onAnimationStart(Animation animation) {  
            } 
             //動畫的結束  
             public void onAnimationEnd(Animation animation) { 
             	enterView.clearAnimation();
             	// Re-clicking the active size, type and colour applies them to the new mSlate
             	// through the tool callbacks.
             	mActiveTool.click();
             	mActivePenType.click();
                mActiveColor.click();
             	enterView.setEnabled(true);
             	enterView.setClickable(true);
             	enterView.setIsAnimating(false);
            	mEnterAniming = false;
            }  
              
            //動畫的重複  
            public void onAnimationRepeat(Animation animation) {  
                               
            }  
        }); 
        enterView.startAnimation(animationEnter);
	}
	
	/**
	 * Simulates a tap on the eraser toggle with a down event and an up event 10 px in from its
	 * left and top, so it switches off through its normal click handling and listener.
	 */
	private void clickEraserAction() {
		int x = mToggleEraser.getLeft() + 10;
	    int y = mToggleEraser.getTop() + 10;
	    long downTime = SystemClock.uptimeMillis();
	    MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, mToggleEraser.getTop() + 10, 0);
	    MotionEvent upEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
	    mToggleEraser.dispatchTouchEvent(downEvent);
	    mToggleEraser.dispatchTouchEvent(upEvent);
	    downEvent.recycle();
	    upEvent.recycle();
	}
	
	
	public void hideBrushSelector() {
        if (mComboHudView.getVisibility() == View.VISIBLE) {
            mComboHudView.setVisibility(View.INVISIBLE);
        }
    }
 
	public void clickBrush(View v) {
		if (mComboHudView.getVisibility() == View.INVISIBLE) {
			mComboHudView.setVisibility(View.VISIBLE);
		} else {
			mComboHudView.setVisibility(View.INVISIBLE);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
    public File getPicturesDirectory() {
        File dir;
        // On API 8 and later this is the shared public pictures directory; earlier versions use a
        // fixed path.
        if (Build.VERSION.SDK_INT >= 8) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            dir = new File("/sdcard/Pictures");
        }
        return dir;
    }
	
	public void clickClose(View v) {
		toClose();
	}
	
	/**
	 * Nothing is exported from an empty slate; the file is named by the current time in
	 * milliseconds with a .png suffix.
	 */
	public void clickExportImg(View v) {
		popupWindow.dismiss();
        if (!mSlate.isEmpty()) {
            String filename = System.currentTimeMillis() + ".png";
            v.setEnabled(false);
            saveAsImage(filename);
            v.setEnabled(true);
        }
	}
	
	public void saveAsImage(String filename) {
        // The drawing cache is copied to an immutable ARGB_8888 bitmap before the cache is
        // disabled and recycled; the background task then writes that copy as PNG into PHOTO_PATH.
        mSlate.setDrawingCacheEnabled(true);
        final Bitmap cacheBitmap = mSlate.getDrawingCache();
        if (cacheBitmap == null) {
            mSlate.setDrawingCacheEnabled(false);
            Toast.makeText(this, "抱歉，现在无法截取屏幕图像!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Bitmap newbm = cacheBitmap.copy(Bitmap.Config.ARGB_8888, false /*isMutable*/);
        mSlate.setDrawingCacheEnabled(false);
        cacheBitmap.recycle();

        final String fullFilename = Constants.PHOTO_PATH + File.separator + filename;
        
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Returns the written path, or null after an IOException, which skips both the media
            // scan and the toast.
            @Override protected String doInBackground(Void... params) {
                String fn = null;
                try {
                    File file = new File(fullFilename);
                    OutputStream os = new FileOutputStream(file);
                    newbm.compress(Bitmap.CompressFormat.PNG, 100, os);
                    newbm.recycle();
                    os.close();
                    fn = file.toString();
                } catch (IOException e) {
                    Log.e(TAG, "save: error: " + e);
                }
                return fn;
            }

            @Override protected void onPostExecute(String fn) {
                if (fn != null) {
                    // The scan adds the PNG to the media store, and the callback then corrects its
                    // stored dates.
                    File file = new File(fn);

                    // inform anyone that cares
                    MediaScannerConnection.scanFile(
                        RecordActivity.this,
                        new String[] { file.toString() },
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override public void onScanCompleted(String path, Uri uri) {
                                ContentResolver cr = getContentResolver();
                                long datemodified = 0;
                                long dateadded = 0;

                                // query added/modified: these are in *seconds*
                                Cursor cursor = cr.query(uri, null, null, null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    datemodified = cursor.getLong(cursor.getColumnIndex(
                                                MediaStore.Images.Media.DATE_MODIFIED));
                                    dateadded = cursor.getLong(cursor.getColumnIndex(
                                                MediaStore.Images.Media.DATE_ADDED));
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }

                                // if wrong, abandon the cause
                                ContentValues values = new ContentValues();
                                // A modified date with more than 10 digits is divided by 1000, so
                                // 13 digits become 10. An added date is divided only when it has
                                // more than 13 digits, and nothing is updated when neither test
                                // passes.
                                if (datemodified > 0 && String.valueOf(datemodified).length() > 10) {
                                    values.put(MediaStore.Images.Media.DATE_MODIFIED, datemodified / 1000);
                                }
                                if (dateadded > 0 && String.valueOf(dateadded).length() > 13) {
                                    values.put(MediaStore.Images.Media.DATE_ADDED, dateadded / 1000);
                                }
                                if (values.size() > 0) {
                                    cr.update(uri, values, null, null);
                                }
                            }
                        });
                }
                
                if (fn != null) {
                    Toast.makeText(RecordActivity.this, "已导出为图片并保存到媒体库中!", Toast.LENGTH_SHORT).show();
                }
            }
        };

        task.execute();
    }
	
	/**
	 * Enables or disables a View or a MenuItem; null and any other type are ignored.
	 */
	private void setThingyEnabled(Object v, boolean enabled) {
        if (v != null) {
            if (v instanceof View) {
                ((View)v).setEnabled(enabled);
            } else if (v instanceof MenuItem) {
                ((MenuItem)v).setEnabled(enabled);
            }
        }
    }
	
	
	/**
	 * Toggles the overflow menu anchored to the pressed view.
	 */
	public void clickLoadMenu(View v) {
		if (!popupWindow.isShowing()) {
			showAsDropDown(v);
        } else {
        	popupWindow.dismiss();
        }
	}
	
	public void hidePopup() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	public void showAsDropDown(View parent) {
        // Drops the menu 80 px left of the anchor; focus and outside touch are set after it is
        // shown, so update() is called to apply them.
        popupWindow.showAsDropDown(parent, -80, 0);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
	}
	
	public void clickAlbumAsBackground(View unused) {
		popupWindow.dismiss();
		
		// The album pick returns under LOAD_FROM_LOCAL_AS_BACKGROUND with the chosen image's URI.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, LOAD_FROM_LOCAL_AS_BACKGROUND);
	}
	
	public void clickLibAsBackground(View v) {
		popupWindow.dismiss();
		
		BaseApplication myApp = (BaseApplication) this.getApplication();
		// Library pictures need a login; without one the login screen opens and no result is
		// awaited.
		if (!myApp.getIsLoggedin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, LibraryActivity.class);
			startActivityForResult(intent, LOAD_FROM_REMOTE_AS_BACKGROUND);
		}
	}
	
	protected String getPhotoName() {
		Calendar c = Calendar.getInstance();
		// Gives names of the form IMG_yyyyMMdd_HHmmss.png with zero padding; Calendar months start
		// at 0, hence the + 1. Two calls within the same second return the same name.
		String photoName = String.format("IMG_%04d%02d%02d_%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		
		return photoName + ".png";
	}
	
	public void clickCameraAsBackground(View v) {	
		popupWindow.dismiss();
		
		Intent intent = new Intent();    
        // 指定开启系统相机的Action
        intent.setAction("android.media.action.IMAGE_CAPTURE");  
        // The camera writes its picture to this path, and the result handler reads it back from
        // mPhotoFile.
        mPhotoFile = Constants.PHOTO_PATH + "/" + getPhotoName();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoFile)));
        startActivityForResult(intent, LOAD_FROM_CAMERA_AS_BACKGROUND);
	}
	
	public void clickAlbumAsImage(View unused) {
		popupWindow.dismiss();
		
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, LOAD_FROM_LOCAL_AS_IMAGE);
	}
	
	public void clickLibAsImage(View v) {
		popupWindow.dismiss();
		
		BaseApplication myApp = (BaseApplication) this.getApplication();
		if (!myApp.getIsLoggedin()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, LibraryActivity.class);
			startActivityForResult(intent, LOAD_FROM_REMOTE_AS_IMAGE);
		}
	}
	
	public void clickCameraAsImage(View v) {	
		popupWindow.dismiss();
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
        // 指定开启系统相机的Action
        intent.setAction("android.media.action.IMAGE_CAPTURE");  
        mPhotoFile = Constants.PHOTO_PATH + "/" + getPhotoName();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoFile)));
        intent.putExtra("return-data", true);
        startActivityForResult(intent, LOAD_FROM_CAMERA_AS_IMAGE);
	}
	
	/**
	 * A LinearLayout that lays its children out horizontally when it is wider than tall and
	 * vertically otherwise, rechecked on every layout. It intercepts every touch, so touches go to
	 * the list itself rather than to its children.
	 */
	public static class ColorList extends LinearLayout {
        public ColorList(Context c, AttributeSet as) {
            super(c, as);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int nextOrient = (right - left) > (bottom - top) ?
                LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
            if (nextOrient != getOrientation()) {
                setOrientation(nextOrient);
            }
        }

        @Override
        public boolean onInterceptTouchEvent (MotionEvent ev) {
            return true;
        }
    }
	
	/**
	 * The colour panel, walked by descend in onCreate and in loadSettings.
	 */
	private View mColorsView;
	public void clickUndo(View unused) {
		mSlate.undo();
	}
	
	public void setPenColor(int color) {
        mSlate.setPenColor(color);
    }
	
	public void setPenType(int type) {
        mSlate.setPenType(type);
    }
	
	protected void loadImageFromIntent(Intent imageReturnedIntent) {
        Uri contentUri = imageReturnedIntent.getData();
        loadImageFromContentUri(contentUri);
    }
	
    /**
     * Reads the picture's rotation from its file path, scales the bitmap to the screen size and
     * paints it as the slate background; failures are only logged.
     */
    protected void loadImageFromContentUri(Uri contentUri) {
        Toast.makeText(this, "Loading from "+contentUri, Toast.LENGTH_SHORT).show();
        try {
            String imgPath = ImageUtil.getImagePathFromUri(this, contentUri);
            int degree = ImageUtil.readPictureDegree(imgPath);
            
            Bitmap thumb = ImageUtil.getThumbnail(this, contentUri, mScreenWidth, mScreenHeight);
            if (thumb != null) {
            	mSlate.paintBackGround(imgPath, thumb, degree);
            } else {
                Log.e(TAG, "couldn't get bitmap from " + contentUri);
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "error loading image from " + contentUri + ": " + ex);
        } catch (IOException ex) {
            Log.e(TAG, "error loading image from " + contentUri + ": " + ex);
        }
    }
    
    /**
     * Works like loadImageFromContentUri for a local file; every exception is logged and
     * swallowed.
     */
    protected void loadImageFromFile(File file) {
    	try {
        	
            String imgPath = file.getPath();
            int degree = ImageUtil.readPictureDegree(imgPath);
            Bitmap thumb = ImageUtil.getThumbnail(this, Uri.fromFile(file), mScreenWidth, mScreenHeight);
            if (thumb != null) {
            	Log.d(TAG, "getThumbnail from " + Uri.fromFile(file));
            	
                mSlate.paintBackGround(file.getPath(), thumb, degree);
            } else {
                Log.e(TAG, "couldn't get bitmap from " + Uri.fromFile(file));
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "error loading image from " + Uri.fromFile(file) + ": " + ex);
        } catch (IOException ex) {
            Log.e(TAG, "error loading image from " + Uri.fromFile(file) + ": " + ex);      
        } catch (Exception ex) {
       
        	Log.e(TAG, "error loading image from " + Uri.fromFile(file) + ": " + ex); 
        }
        
    	
    }
    
    /**
     * Needs a file path. Without a URI, one is built from the file, and a missing file returns
     * without cropping. The builder gets the larger screen side first and then 70% of each side;
     * for example, a 1080 × 1920 portrait screen gives 1920, 1080, 1344 and 756, plus the file's
     * rotation and PNG output.
     */
    public void cropPhoto(Uri uri, String inFilePath, String outFilePath) {
    	CropImageIntentBuilder cropImage;
    	
    	if (inFilePath != null) {
    		if (uri == null) {
    			File f = new File(inFilePath);
    			if (f.exists()) {
    				uri = Uri.fromFile(f);
    			} else {
    				return;
    			}
    		}
    		
    		int degree = ImageUtil.readPictureDegree(inFilePath);
    		Uri outUri = Uri.fromFile(new File(outFilePath));
    		if (mScreenWidth < mScreenHeight) {
		    	cropImage = new CropImageIntentBuilder(mScreenHeight, mScreenWidth, 
		        		(int)(mScreenHeight * 0.7), (int)(mScreenWidth * 0.7), outUri, degree);
	    	} else {
	    		cropImage = new CropImageIntentBuilder(mScreenWidth, mScreenHeight, 
		        		(int)(mScreenWidth * 0.7), (int)(mScreenHeight * 0.7), outUri, degree);
	    	}
		    cropImage.setOutputFormat(Bitmap.CompressFormat.PNG.toString());
		    cropImage.setDoFaceDetection(false);
		    cropImage.setSourceImage(uri);
		    
		    //打开应用本身的裁剪程序，手动实现代替
		    startActivityForResult(cropImage.getIntent(this), LOAD_CROP_IMAGE_AS_BACKGROUND);
    	}
    }
    
    /**
     * The editor is told where to write its output, and the result returns as
     * LOAD_CROP_IMAGE_AS_IMAGE.
     */
    private void startEditImage(Uri uri, String outFilePath) {
    	Intent intent = new Intent(this, EditImageActivity.class);
	    intent.putExtra("inUri", uri);
	    intent.putExtra("outFilePath", outFilePath);
	    intent.putExtra("fullScreenEnabled", true);
	    startActivityForResult(intent, LOAD_CROP_IMAGE_AS_IMAGE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		// Background sources lead to cropPhoto, and LOAD_CROP_IMAGE_AS_BACKGROUND loads the crop.
		// Image sources lead to startEditImage, then LOAD_CROP_IMAGE_AS_IMAGE, then locationPaste,
		// and finally LOCATION_IMAGE pastes the picture.
		switch(requestCode) { 
	    case LOAD_FROM_LOCAL_AS_BACKGROUND:
	        if(resultCode == RESULT_OK){
	            Log.d(TAG, "LOAD_FROM_LOCAL_AS_BACKGROUND return: " + imageReturnedIntent.getData());

	            if(imageReturnedIntent.getData()!=null) {
	                Uri uri = imageReturnedIntent.getData(); 
	                
	                String inFilePath = ImageUtil.getImagePathFromUri(this, uri);
	                // Remembered so that crop result code 257 can load the uncropped picture.
	                origFilePath = inFilePath;
	                mPhotoFile = Constants.PHOTO_PATH + "/" + this.getPhotoName();
	                
	                cropPhoto(uri, inFilePath, mPhotoFile);
		        } else {
		        	Toast.makeText(this, "选择图片返回空!", Toast.LENGTH_SHORT).show();
		        }
	        }
	        break;
	    case LOAD_FROM_CAMERA_AS_BACKGROUND: 
	    	if (resultCode == RESULT_OK) {
	    		if (mPhotoFile != null) {
	    			String filePath = mPhotoFile;
	    			origFilePath = mPhotoFile;
	    			File file = new File(filePath);
	    			if (file.exists()) {
	    				// Camera shots are cropped in place, with the same file as input and
	    				// output.
	    				cropPhoto(null, filePath, filePath);
	    			} else {
	    				Toast.makeText(this, "拍照失败!", Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    	}
	    	
	    	
	    	break;
	    case LOAD_FROM_REMOTE_AS_BACKGROUND:
	    	if (resultCode == RESULT_OK) {
	    		Bundle extras = imageReturnedIntent.getExtras(); 
            	// The library returns a local file path in the "file" extra.
            	mPhotoFile = extras.getString("file"); 
            	origFilePath = mPhotoFile;
            	
            	cropPhoto(null, mPhotoFile, mPhotoFile);
	    	}
	    	
	    	break;
	    case LOAD_FROM_LOCAL_AS_IMAGE:
	    	if (resultCode == RESULT_OK) {
	    		mPhotoFile = Constants.PHOTO_PATH + "/" + this.getPhotoName();
		        Uri uri = imageReturnedIntent.getData(); 
		        String inFilePath = ImageUtil.getImagePathFromUri(this, uri);
		        origFilePath = inFilePath;
		        
		        startEditImage(uri, mPhotoFile);

	    	}
	    	
	    	break;
	    case LOAD_FROM_CAMERA_AS_IMAGE: 
	    	if (resultCode == RESULT_OK) {
	    		if (mPhotoFile != null) {
	    			String filePath = mPhotoFile;
	    			File file = new File(filePath);
	    			if (file.exists()) {
	    				startEditImage(Uri.fromFile(file), filePath);
	    			} else {
	    				Toast.makeText(this, "拍照失败!", Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    	}
	    	
	    	break;
	    case LOAD_FROM_REMOTE_AS_IMAGE:
	    	if (resultCode == RESULT_OK) {
	    		Bundle extras = imageReturnedIntent.getExtras(); 
            	mPhotoFile = extras.getString("file");
            	File file = new File(mPhotoFile);
    			if (file.exists()) {
    				startEditImage(Uri.fromFile(file), mPhotoFile);
    			}
            	
	    	}
	    	
	    	break;
	    	
	    case LOAD_CROP_IMAGE_AS_BACKGROUND:
	    	if (resultCode == RESULT_OK) {
	    		Bundle extras = imageReturnedIntent.getExtras();
	    		// The crop activity reports its written file in "outputPath"; the file is loaded
	    		// as the background and added to the media store.
	    		mPhotoFile = extras.getString("outputPath");

				try {
					File file = new File(mPhotoFile);
	                if (file.exists()) {
	                	loadImageFromFile(file);
	                	scanMedia(file);
	                }
				} catch(Exception e) {
					Toast.makeText(this, "载入图片到slate失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
	    	} else if (resultCode == 257) {
	    		if (origFilePath != null) {
	    			try {
	    				File file = new File(origFilePath);
		                if (file.exists()) {
		                	Log.d(TAG,"载入图片:" + origFilePath);
		                	loadImageFromFile(file);
		                } else {
		                	Toast.makeText(this, "找不到图片文件:" + origFilePath, Toast.LENGTH_SHORT).show();
		                }
					} catch(Exception e) {
						Toast.makeText(this, "载入图片到slate失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
	    		}
	    	}
	    	
	    	break;
	    	
	    case LOAD_CROP_IMAGE_AS_IMAGE:
	    	if (resultCode == RESULT_OK) {
	    		locationPaste();
	    	}
	    	
	    	break;
	    case LOCATION_IMAGE:
	    	if (resultCode == RESULT_OK) {
	    		// The placement arrives as int extras x, y, width and height; the picture is
	    		// decoded again from mPasteFile as ARGB_8888 and pasted there.
	    		float x = imageReturnedIntent.getExtras().getInt("x");
		    	float y = imageReturnedIntent.getExtras().getInt("y");
		    	float width = imageReturnedIntent.getExtras().getInt("width");
		    	float height = imageReturnedIntent.getExtras().getInt("height");
		    	
		    	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		        // Optimization
		        bitmapOptions.inDither = true;
		        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		        bitmapOptions.inPurgeable = true;
		        bitmapOptions.inInputShareable = true;
		        Bitmap bmDest = BitmapFactory.decodeFile(mPasteFile, bitmapOptions);
		        
		        mSlate.pasterBitmap(bmDest, 0, x, y, width, height);
	    	}
	    	
	    	break;
		}
	}
    
    /**
     * Pastes the edited file if it exists and the original otherwise. The current slate bitmap is
     * published in slateBitmapFull before DragImageActivity starts, and its answer comes back as
     * LOCATION_IMAGE.
     */
    private void locationPaste() {
    	
    	try {
    		File file = new File(mPhotoFile);
            if (file.exists()) {
            	mPasteFile = mPhotoFile;
            } else {
            	mPasteFile = origFilePath;
            }
            
            slateBitmapFull = mSlate.getBitmap();
            
            Intent intent = new Intent(RecordActivity.this, DragImageActivity.class);
            intent.putExtra("dest", mPasteFile);
            startActivityForResult(intent, LOCATION_IMAGE);
		} catch(Exception e) {
			Toast.makeText(this, "粘贴图片失败!", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Performs the same scan and date correction as in saveAsImage, for the cropped background
     * file.
     */
    private void scanMedia(File file) {
        MediaScannerConnection.scanFile(
                this,
                new String[] { file.toString() },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override public void onScanCompleted(String path, Uri uri) {
                        ContentResolver cr = getContentResolver();
                        long datemodified = 0;
                        long dateadded = 0;

                        // query added/modified: these are in *seconds*
                        Cursor cursor = cr.query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            datemodified = cursor.getLong(cursor.getColumnIndex(
                                        MediaStore.Images.Media.DATE_MODIFIED));
                            dateadded = cursor.getLong(cursor.getColumnIndex(
                                        MediaStore.Images.Media.DATE_ADDED));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // if wrong, abandon the cause
                        ContentValues values = new ContentValues();
                        if (datemodified > 0 && String.valueOf(datemodified).length() > 10) {
                            values.put(MediaStore.Images.Media.DATE_MODIFIED, datemodified / 1000);
                        }
                        if (dateadded > 0 && String.valueOf(dateadded).length() > 13) {
                            values.put(MediaStore.Images.Media.DATE_ADDED, dateadded / 1000);
                        }
                        if (values.size() > 0) {
                            cr.update(uri, values, null, null);
                        }
                    }
                });
    }

	/**
	 * Polls every 50 ms; when recording, unpaused and idle, it takes the gate and sends a write
	 * request, so at most about 20 requests go out per second. An interrupt during sleep clears
	 * the interrupted flag, so the thread interrupts itself again to end the loop.
	 */
	class PlugFrameThread extends Thread {
		@Override
		public void run() {
			while(!isInterrupted()) {
				try {
					if(isRecording && !isPaused&& !isRecordThreadBusy && mChildHandler != null ) {
						isRecordThreadBusy = true;
						Log.d(TAG,"request plugin!");
						mChildHandler.sendEmptyMessage(RECORD_MESSAGE_WRITE_FRAME);
					}						
					sleep(50);
				} catch(InterruptedException e) {
					e.printStackTrace();
				this.interrupt();
				}
			}
		}
	}

	class RecordThread extends Thread{
		/**
		 * Per-recording state: a reusable pixel buffer at screen size, the encoded size, and pause
		 * bookkeeping.
		 */
		private ByteBuffer bmpBuffer;
		private int bmpWidth;
		private int bmpHeight;
		private int videoWidth;
		private int videoHeight;
		private Bitmap cacheBitmap;
		private static final String CHILD_TAG = "RecordThread";
		private long pauseTimestamp;
		private long pauseMillis;

		/**
		 * 开始音频录制
		 */
		private void startAudioRecord(){
				// Starts audio into test.pcm. VoiceRecordUtils receives mChildHandler, so this
				// must run after the handler exists; errors are only printed.
				pauseMillis = 0;
				try {
					voiceRecordUtils = new VoiceRecordUtils(mChildHandler);
					voiceRecordUtils.creatAudioRecord("test.pcm");
					voiceRecordUtils.startRecord();			         	
				} catch (Exception e) {         
		            e.printStackTrace();         
				}  
		}
		
		/**
		 * 开始视频录制
		 */
		
		private void startVideoRecord(){
			// The last argument to initialize264 is true when test.mp4 already exists in TMP_PATH.
			videoFile = Constants.TMP_PATH + "/test.mp4";
			File vfile = new File(videoFile);
			if(!vfile.exists()) {
				FFmpegJNI.initialize264(videoFile, bmpWidth, bmpHeight, videoWidth, videoHeight, false);
			} else {
				FFmpegJNI.initialize264(videoFile, bmpWidth, bmpHeight, videoWidth, videoHeight, true);
			}
			// The first frame is written with offset 0, and only then is the gate opened for
			// requests.
			writeVideoFrame(false);
			isRecordThreadBusy = false;
			Log.i(CHILD_TAG, "Send a finished frame message to the main thread - ");
		}
		/**
		 * 写视频画面到文件
		 * @param saveAsThumb 是否同时生成缩略图
		 */
		private void writeVideoFrame(boolean saveAsThumb){
			// Runs on the record thread: it grabs the slate's drawing cache, computes the frame
			// offset and passes the pixels to the encoder. The offset is the time since the first
			// frame minus all paused time; for example, a first frame at 10000, now at 17000 and
			// 2000 ms paused gives 5000.
			mSlate.setDrawingCacheEnabled(true);
			cacheBitmap = mSlate.getDrawingCache();
			long interval = 0;
			if (bmIndex == 0) {
				startTimestamp = System.currentTimeMillis();
				writeTimestamp = startTimestamp;
			} else {
				writeTimestamp = System.currentTimeMillis();
				interval = writeTimestamp - startTimestamp - pauseMillis; 
			}
			
			// The buffer is refilled from position 0 for every frame.
			bmpBuffer.clear();
			cacheBitmap.copyPixelsToBuffer(bmpBuffer);
			if(saveAsThumb) {
				// The thumbnail is 240 px high with proportional width; for example, 1920 × 1080
				// gives floor(1920 × 240 / 1080) = 426.
				int scalewidth = (int) Math.floor(cacheBitmap.getWidth() * ((float)240 / (float)cacheBitmap.getHeight()));
				thumbBitmap = ImageUtil.swscale(cacheBitmap,  scalewidth, 240);
			}
		
			mSlate.setDrawingCacheEnabled(false);			
			int ret = FFmpegJNI.writeframe(bmpBuffer, interval);
			if (ret != 0) {
				Log.i(TAG, "写视频帧失败,返回值: " + String.valueOf(ret));
			}
			// Because the count rises after the write, only the very first call sets
			// startTimestamp.
			bmIndex++;
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		
		
		/**
		 * 停止录制
		 */
		private void stopRecord(){
				// The final frame also produces the thumbnail; the encoder is then closed and the
				// counters reset. The mux name gets the current time in milliseconds only when
				// close returns 0; otherwise muxFilename keeps its earlier value.
				writeVideoFrame(true);
				isRecordThreadBusy = false;
				startTimestamp = 0;
				bmIndex = 0;
				int ret = FFmpegJNI.close();
				long timestamp = System.currentTimeMillis();
				if (ret == 0) {
					Log.i(TAG, "编码完成");
					muxFilename = String.valueOf(timestamp) + ".mp4";
				} else {
					Log.e(TAG, "结束视频编码时出现错误,返回值: " + String.valueOf(ret));
				}
				if (voiceRecordUtils != null) {
					voiceRecordUtils.stopRecord();
				}
				if(thumbBitmap != null) {
					// Thumbnail and video share the same millisecond stamp, as <timestamp>.png and
					// <timestamp>.mp4, so they can be paired.
					thumbFilename = String.valueOf(timestamp) + ".png";
					File thumbFile = new File(thumbFilename);
					FileOutputStream fos = null;
					try {
						// The PNG is written under THUMB_PATH using the bare file name.
						fos = new FileOutputStream(Constants.THUMB_PATH + "/" + thumbFile);
						thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					thumbBitmap.recycle();
					thumbBitmap = null;
				} 
		}
		
		/**
		 * 暂停录制
		 */
		private void pauseRecord() {
			// Writes one frame at the moment of pausing and records when the pause began.
			if (isRecording) {
				writeVideoFrame(false);
				pauseTimestamp = System.currentTimeMillis();
				voiceRecordUtils.pauseRecord();
			}
		}
		
		/**
		 * 继续录制
		 */
		private void resumeRecord() {
			// Adds this pause's length to pauseMillis so later offsets skip it; a pause from 20000
			// to 23000 adds 3000.
			voiceRecordUtils.continueRecord();
			long now = System.currentTimeMillis();
			pauseMillis += now - pauseTimestamp;
			writeVideoFrame(false);
			isPaused = false;
		}
		
		@Override
		public void run() {
			// Derives the encoded size from the screen: heights under 720 encode at 480, exactly
			// 720 keeps the screen size, and taller screens encode at 720. The width scales with
			// the height and is rounded up to even.
			setName(CHILD_TAG);
			bmpWidth = mScreenWidth;
			bmpHeight = mScreenHeight;
			// For example, 1024 × 600 gives a height of 480 and a width of floor(1024 × 0.8) =
			// 819, rounded up to 820.
			if (bmpHeight < 720) {            
			    videoHeight = 480;
				videoWidth = (int)Math.floor(bmpWidth * ((float)videoHeight / (float)(bmpHeight)));
				if((videoWidth % 2) == 1) {
					videoWidth = videoWidth + 1;
				}
			} else {
				if (bmpHeight == 720) {
					videoHeight = bmpHeight;
					videoWidth = bmpWidth;
					if((videoWidth % 2) == 1) {
						videoWidth = videoWidth + 1;
					}
				} else {
					// For example, 1920 × 1080 gives 720 × 1280, and 2400 × 1080 would give a
					// width of 1600, which is capped at 1280.
					videoHeight = 720;
					videoWidth = (int)Math.floor(bmpWidth * ((float)videoHeight / (float)(bmpHeight)));
					if(videoWidth > 1280) {
						videoWidth = 1280;
					} else {
						if((videoWidth % 2) == 1) {
							videoWidth = videoWidth + 1;
						}
					}
				}
			}				
			// Sized at 4 bytes per pixel for the full screen; for example, 1080 × 1920 needs
			// 8294400 bytes.
			bmpBuffer = ByteBuffer.allocateDirect(bmpWidth * bmpHeight * 4);	
			// Must come before the Handler below is created, because the Handler binds to this
			// thread's looper.
			Looper.prepare();
			// isRecording becomes true only here, after the sizes and the buffer are ready.
			isRecording = true;
			startTimestamp = 0;
			bmIndex = 0;
				
			mChildHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.i(CHILD_TAG, "Got an incoming message from the main thread - " + (String)msg.obj);
					try {
						switch (msg.what) {
							case RECORD_MESSAGE_WRITE_FRAME: {
								// A request that arrives after pause or stop is dropped, and the
								// gate is reopened either way.
								if (isRecording && !isPaused) {
									writeVideoFrame(false);
								}
								isRecordThreadBusy = false;
								break;
							}
							case RECORD_MESSAGE_STOP: {
								// STOP keeps the gate closed for good; an active recording is
								// paused first, so a last frame is written and audio paused before
								// closing.
								isRecordThreadBusy = true;
								if (isRecording && !isPaused) {
									pauseRecord();
								}
								isRecording = false;
								stopRecord();
								break;
							}
							
							case RECORD_MESSAGE_PAUSE: {
								// The gate stays closed for the whole pause, and RESUME reopens
								// it.
								isRecordThreadBusy = true;
								pauseRecord();
								isPaused = true;
								break;
							}
							
							case RECORD_MESSAGE_RESUME: {
								resumeRecord();
								isRecordThreadBusy = false;
								break;
							}
							
							// Muxes test.pcm with the temporary video into RECORD_PATH under
							// muxFilename, deletes both temporary files and tells the UI thread
							// that everything is finished.
							case 10001: {
								// 音频视频合并
								FFmpegJNI.muxVideoAndPCM(Constants.TMP_PATH + "/test.pcm", videoFile, Constants.RECORD_PATH + "/" + muxFilename);
								File afile = new File(Constants.TMP_PATH + "/test.pcm");
								afile.delete();
								File file = new File(videoFile);
								if (file.exists()) {
									file.delete();
								}
								mMainHandler.sendEmptyMessage(RECORD_MESSAGE_ALL_FINISHED);
							}
						}
					} catch (Exception e) {
						// Any failure while handling a message is printed, and the looper keeps
						// running.
						e.printStackTrace();
					}
				}
			};

			Log.i(CHILD_TAG, "Child handler is bound to - " + mChildHandler.getLooper().getThread().getName());
			
			// Audio starts before video, and both start after the handler exists.
			startAudioRecord();
			startVideoRecord();
			// Blocks until the next recording or onDestroy quits this looper.
			Looper.loop();
		}
	}
}

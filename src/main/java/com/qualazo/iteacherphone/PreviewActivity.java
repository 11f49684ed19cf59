/*
 * Plays back a freshly recorded video from Constants.RECORD_PATH and lets the user keep or discard
 * it. The MediaController sits inside the mcDiv frame, which a Handler hides 3 seconds after start
 * or after the last touch. Delete stops playback, removes the video and thumbnail files and closes
 * the screen. Save closes the running RecordActivity instance, if any, and forwards the file,
 * thumb, duration, catalog and folder extras to SaveActivity.
 */
package com.qualazo.iteacherphone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.qualazo.iteacherphone.common.Constants;

import java.io.File;

public class PreviewActivity extends AppCompatActivity {
	/**
	 * Handler and Runnable pair that hides the controller frame; showController cancels and
	 * re-posts it to restart the 3-second countdown.
	 */
	Handler hideControllerHandler = new Handler();
	Runnable hideControllerRunnable = new Runnable() {
		@Override
		public void run() {
			if (mcDiv.getVisibility() == View.VISIBLE) {
				mcDiv.setVisibility(View.INVISIBLE);
			}
		}
	};
	private VideoView mVideoView;
	private String mVideoFile;
	private String mThumbFile;
	/**
	 * Defaults used when the launching intent omits catalogCode or customFolderId; they are passed
	 * on unchanged to SaveActivity.
	 */
	private String mCatalogCode = "000000";
	private long mCustomFolderId = 0;
	private long mDuration;
	private Button mBtnSave;
	private Button mBtnDelete;
	private FrameLayout mcDiv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

		Bundle bundle = PreviewActivity.this.getIntent().getExtras();
		// The intent must carry extras; "file" and "thumb" are names relative to RECORD_PATH and
		// THUMB_PATH.
		mVideoFile = bundle.getString("file");
		mThumbFile = bundle.getString("thumb");
		mDuration = bundle.getLong("duration");
		if (bundle.containsKey("catalogCode")) {
			mCatalogCode = bundle.getString("catalogCode");
		}
		if (bundle.containsKey("customFolderId")) {
			mCustomFolderId = bundle.getLong("customFolderId");
		}

		mVideoView = findViewById(R.id.videoView1);
		// 创建一个 MediaController 对象
		MediaController mc = new MediaController(this);
		// The controller spans the frame's width at its bottom edge.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		mc.setLayoutParams(lp);
		// 将父类的子控件删除，否则重新设置布局后还是原来的布局内容！
		((ViewGroup) mc.getParent()).removeView(mc);
		mcDiv = findViewById(R.id.mcDiv);
		mcDiv.addView(mc);
		mVideoView.setMediaController(mc);
		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showController();
				// Returning false leaves the touch event unconsumed, so the VideoView still
				// handles it after the controller is shown.
				return false;
			}
		});
		File fout = new File(Constants.RECORD_PATH + "/" + mVideoFile);
		mVideoView.setVideoPath(fout.getAbsolutePath());
		mVideoView.start();

		mBtnDelete = findViewById(R.id.btnDelete);
		mBtnSave = findViewById(R.id.btnSave);

		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mVideoView.stopPlayback();
				File tmpFile = new File(Constants.RECORD_PATH + "/" + mVideoFile);
				tmpFile.delete();
				tmpFile = new File(Constants.THUMB_PATH + "/" + mThumbFile);
				tmpFile.delete();
				PreviewActivity.this.finish();
			}
		});
		
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the recording screen before opening SaveActivity and finishing this one.
				if (RecordActivity.getInstance() != null) {
					RecordActivity.getInstance().finish();
				}
				Bundle bundle = new Bundle();
				bundle.putString("file", mVideoFile);
				bundle.putString("thumb", mThumbFile);
				bundle.putLong("duration", mDuration);
				bundle.putString("catalogCode", mCatalogCode);
				bundle.putLong("customFolderId", mCustomFolderId);
				Intent intent = new Intent(PreviewActivity.this, SaveActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				PreviewActivity.this.finish();
			}
		});
		
		// Starts the first auto-hide countdown once the controller is in place.
		hideControllerHandler.postDelayed(hideControllerRunnable, 3000);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	
	public void showController() {
		if (mcDiv.getVisibility() == View.INVISIBLE) {
			mcDiv.setVisibility(View.VISIBLE);
		}
		hideControllerHandler.removeCallbacks(hideControllerRunnable);
		hideControllerHandler.postDelayed(hideControllerRunnable, 3000);
	}
}
